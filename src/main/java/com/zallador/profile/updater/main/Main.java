/*
 * Command-line entry point that takes all its settings from JVM system properties and one argument
 * naming the action. The argument help prints usage before any property is checked. The other
 * actions require installDir and build one ProfileUpdater, always in strict mode, that logs
 * through log4j. clearProfileMetadata also needs profileName to name an existing folder under
 * installDir/profiles, while reinstallFixes passes its optional properties through as they are.
 * Bad input prints usage and then throws IllegalArgumentException; the returned Status is only
 * logged.
 */
package com.zallador.profile.updater.main;

import static com.zallador.profile.updater.utils.ProfileUpdaterUtils.EMPOWER_PASS_PROP;
import static com.zallador.profile.updater.utils.ProfileUpdaterUtils.EMPOWER_USER_PROP;
import static com.zallador.profile.updater.utils.ProfileUpdaterUtils.IMAGE_LOCATION_PROP;
import static com.zallador.profile.updater.utils.ProfileUpdaterUtils.INSTALL_DIR_PROP;
import static com.zallador.profile.updater.utils.ProfileUpdaterUtils.PROFILE_NAME_PROP;
import static com.zallador.profile.updater.utils.ProfileUpdaterUtils.SERVER_PROP;
import static com.zallador.profile.updater.utils.ProfileUpdaterUtils.SUM_DIR_PROP;
import static com.zallador.profile.updater.utils.ProfileUpdaterUtils.isNullOrEmpty;

import com.zallador.profile.updater.ProfileUpdater;
import com.zallador.profile.updater.Status;
import com.zallador.profile.updater.utils.ProfileUpdaterUtils.LogConsumer;
import com.zallador.profile.updater.utils.ProfileUpdaterUtils.LogConsumer.LogLevel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Main {

    private static final Logger LOG = LogManager.getLogger(Main.class);

    /**
     * Forwards level, message and throwable to the class logger, translating the level with
     * toLog4jLevel.
     */
    private static final LogConsumer<String, Throwable> LOG4j_LOG_CONSUMER = (level, message, throwable) -> LOG.log(toLog4jLevel(level), message, throwable);

    private static final String CLEAR_PROFILE_METADATA_ARG = "clearProfileMetadata";
    private static final String REINSTALL_FIXES_ARG = "reinstallFixes";
    private static final String HELP_ARG = "help";
    private static final String PROFILES_FOLDER = "profiles";
    /**
     * Read once when the class initializes, so setting these properties later in the same JVM has
     * no effect; absent properties stay null.
     */
    private static String installDir = System.getProperty(INSTALL_DIR_PROP);
    private static String sumDir = System.getProperty(SUM_DIR_PROP);
    private static String profileName = System.getProperty(PROFILE_NAME_PROP);
    private static String imageLocation = System.getProperty(IMAGE_LOCATION_PROP);
    private static String server = System.getProperty(SERVER_PROP);
    private static String empowerUser = System.getProperty(EMPOWER_USER_PROP);
    private static String empowerPass = System.getProperty(EMPOWER_PASS_PROP);

    public static void main(String[] args) throws IOException, InterruptedException {
        // Both "no argument" and "help extra" fail here, because exactly one argument is allowed.
        if (args.length != 1) {
            printHelp();
            throw new IllegalArgumentException("There should be exactly one input argument. Please select: help, clearProfileMetadata or reinstallFixes");
        }

        // Checked before the installDir validation so usage can be shown without any properties;
        // matching is case-sensitive, so "Help" is not treated as help.
        if (args[0].equals(HELP_ARG)) {
            printHelp();
            return;
        }

        if (isNullOrEmpty(installDir)) {
            printHelp();
            throw new IllegalArgumentException("The system property 'installDir' is null or empty. Please set it.");
        }

        // Only a warning: a null or empty sumDir is still passed to ProfileUpdater.
        if (isNullOrEmpty(sumDir)) {
            LOG.warn("The system property '{}' is null or empty. A local SUM installation from '{}' will be used.", SUM_DIR_PROP, installDir);
        }

        // Created before the argument is matched, so an unknown argument still builds the updater
        // before failing; strict mode is fixed to true here, unlike the Ant default of false.
        ProfileUpdater profileUpdater = new ProfileUpdater(installDir, sumDir, true, LOG4j_LOG_CONSUMER);

        if (args[0].equals(CLEAR_PROFILE_METADATA_ARG)) {
            if (isNullOrEmpty(profileName)) {
                printHelp();
                throw new IllegalArgumentException("The system property 'profileName' is null or empty. Please set it.");
            }
            // For installDir=/opt/inst and profileName=default this checks
            // /opt/inst/profiles/default; exists() also accepts a plain file of that name.
            if (!profileExists(profileName)) {
                printHelp();
                throw new IllegalArgumentException("The system property 'profileName' doesn't have correct value. Please set it to an existing profile name.");
            }
            clearProfileMetadata(profileUpdater);
        } else if (args[0].equals(REINSTALL_FIXES_ARG)) {
            // None of imageLocation, server or the credential properties is required; missing ones
            // reach the updater as null.
            reinstallFixes(profileUpdater);
        } else {
            printHelp();
            throw new IllegalArgumentException("The input argument '" + args[0] + "' is unknown. Please select: help, clearProfileMetadata or reinstallFixes");
        }

    }

    private static void clearProfileMetadata(ProfileUpdater profileUpdater) throws IOException, InterruptedException {
        // Status is logged, not thrown, so main returns normally even when the action reports
        // failure.
        Status status = profileUpdater.clearProfileMetadata(profileName);
        LOG.info("Clearing of metadata for profile '{}' in installation dir: '{}' is with status: {}", profileName, installDir, status);
    }

    private static void reinstallFixes(ProfileUpdater profileUpdater) throws IOException, InterruptedException {
        Status status = profileUpdater.reinstallFixes(imageLocation, server, empowerUser, empowerPass);
        LOG.info("Reinstallation of fixes in installation dir: '{}' is with status: {}", installDir, status);
    }

    private static boolean profileExists(String profileName) {
        // Resolves installDir/profiles/profileName using the static installDir, so it must run
        // after installDir has been validated.
        File profileFolder = Paths.get(installDir, PROFILES_FOLDER, profileName).toFile();
        return profileFolder.exists();
    }

    /**
     * Usage text goes straight to standard output rather than through the logger.
     */
    private static void printHelp() {
        StringBuilder sb = new StringBuilder("Software AG Profile Updater");
        sb.append("\n\n");
        sb.append("Usage:");
        sb.append("\n\n");
        sb.append("  " + CLEAR_PROFILE_METADATA_ARG + " - Clears the OSGi fix installation metadata of the given profile");
        sb.append("\n");
        sb.append("    -D" + INSTALL_DIR_PROP + "={Absolute path to the installation directory which will be updated - required}");
        sb.append("\n");
        sb.append(
                "    -D" + SUM_DIR_PROP + "={Absolute path to the SUM installation which will be used for update - optional, default will be searched in the current installDir}");
        sb.append("\n");
        sb.append("    -D" + PROFILE_NAME_PROP + "={Name of the profile to clear the metadata for - required}");
        sb.append("\n\n");
        sb.append("  " + REINSTALL_FIXES_ARG + " - Reinstalls OSGi fixes in profiles that don't have them");
        sb.append("\n");
        sb.append("    -D" + INSTALL_DIR_PROP + "={Absolute path to the installation directory which will be updated - required}");
        sb.append("\n");
        sb.append(
                "    -D" + SUM_DIR_PROP + "={Absolute path to the SUM installation which will be used for update - optional, default is the SUM in the current installDir}");
        sb.append("\n");
        sb.append(
                "    -D" + IMAGE_LOCATION_PROP + "={Absolute path to the SUM image to use for fix reinstallation - optional, default is normally cached by SUM}");
        sb.append("\n");
        sb.append("    -D" + SERVER_PROP + "={URL of the server to use for fix reinstallation - optional, default is normally cached by SUM}");
        sb.append("\n");
        sb.append("    -D" + EMPOWER_USER_PROP + "={User name for Empower connection - optional, default is normally cached by SUM}");
        sb.append("\n");
        sb.append("    -D" + EMPOWER_PASS_PROP + "={Password for Empower connection - optional, default is normally cached by SUM}");
        sb.append("\n\n");
        sb.append("  " + HELP_ARG + " - Displays this usage information");
        System.out.println(sb);
    }

    /**
     * log4j has no VERBOSE level, so it maps to TRACE; a null level throws NullPointerException
     * from the switch.
     */
    public static Level toLog4jLevel(LogLevel internalLevel) {
        switch (internalLevel) {
            case VERBOSE:
                return Level.TRACE;
            case DEBUG:
                return Level.DEBUG;
            case INFO:
                return Level.INFO;
            case WARN:
                return Level.WARN;
            case ERROR:
                return Level.ERROR;
            default:
                return Level.INFO;
        }
    }

}
