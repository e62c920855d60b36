/*
 * Shared constants and helpers used by the command-line entry point and the Ant tasks. The
 * constants cover folder names, the switches passed to the update script, and the system-property
 * keys that Main reads. LogConsumer lets each caller plug in its own logging, such as log4j or
 * Ant's task log, which the helpers call with a level, a message and an optional throwable. The
 * helpers compare dotted versions and mask the password switch before a command line is logged.
 * They also run an external process and capture its output, choose the script name for the current
 * OS, and read the recorded install directory from install/etc/installconfig.prop.
 */
package com.zallador.profile.updater.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.function.Consumer;

public final class ProfileUpdaterUtils {

    public static final String COMMON_FOLDER = "common";

    public static final String INSTALL_FOLDER = "install";

    public static final String PRODUCTS_FOLDER = "products";

    public static final String FIX_FOLDER = "fix";

    public static final String OSGI_PROP_FILE = "OSGI.prop";

    public static final String CLEAR_PROFILE_METADATA_PARAM = "-clearProfileMetadata";

    public static final String WITHOUT_UI_PARAM = "-withoutUI";

    public static final String INSTALL_DIR_PARAM = "-installDir";

    public static final String ACTION_PARAM = "-action";

    public static final String EMPOWER_USER_PARAM = "-empowerUser";

    public static final String EMPOWER_PASS_PARAM = "-empowerPass";

    public static final String READ_SCRIPT_PARAM = "-readScript";

    public static final String SERVER_PARAM = "-server";

    public static final String IMAGE_PARAM = "-image";

    public static final String SHOW_ALL_PARAM = "-showAll";

    public static final String INSTALL_FROM_CACHE_ACTION = "installFromCache";

    public static final String BREAKING_VERSION = "10.11";

    public static final String SUM11_INSTALL_VERSION = "10.5";

    public static final String INSTALL_DIR_PROP = "installDir";

    public static final String SUM_DIR_PROP = "sumDir";

    public static final String PROFILE_NAME_PROP = "profileName";

    public static final String IMAGE_LOCATION_PROP = "imageLocation";

    public static final String SERVER_PROP = "server";

    public static final String EMPOWER_USER_PROP = "empowerUser";

    public static final String EMPOWER_PASS_PROP = "empowerPass";

    public static final String SYS_PROP_PREFIX = "-D";

    public static final String SYS_PROP_DELIMETER = "=";

    /**
     * Written in place of the value that follows -empowerPass whenever a command line is logged.
     */
    private static final String OBFUSCATED_PASS = "******";

    @FunctionalInterface
    public interface LogConsumer<S, T extends Throwable> {

        enum LogLevel {
            VERBOSE,
            DEBUG,
            INFO,
            WARN,
            ERROR;
        }

        void log(LogLevel level, S message, T throwable);

    }

    /**
     * No instances; every member is static.
     */
    private ProfileUpdaterUtils() {

    }

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Compares dot-separated segments as integers and treats missing segments as 0, so "10.5"
     * against "10.11" gives negative (5 < 11) and "10.5" against "10.5.0" gives 0. Only the sign
     * matters. A non-numeric segment such as "5a" throws NumberFormatException.
     */
    public static int compareVersions(String firstVersionString, String secondVersionString) {

        int comparisonResult = 0;
        String[] firstVersionSplits = firstVersionString.split("\\.");
        String[] secondVersionSplits = secondVersionString.split("\\.");
        int maxLengthOfVersionSplits = Math.max(firstVersionSplits.length, secondVersionSplits.length);
        for (int i = 0; i < maxLengthOfVersionSplits; i++) {
            Integer firstVersion = i < firstVersionSplits.length ? Integer.parseInt(firstVersionSplits[i]) : 0;
            Integer secondVersion = i < secondVersionSplits.length ? Integer.parseInt(secondVersionSplits[i]) : 0;
            int compare = firstVersion.compareTo(secondVersion);
            if (compare != 0) {
                comparisonResult = compare;
                break;
            }
        }
        return comparisonResult;

    }

    /**
     * Builds a new list and leaves the input untouched; after each -empowerPass the mask is added
     * and i++ skips the real value. If -empowerPass is the last element, the mask is still
     * appended.
     */
    public static List<String> obfuscatePasswordDetails(List<String> commandLine) {
        List<String> obfuscatedCommandLine = new ArrayList<>();
        for (int i = 0; i < commandLine.size(); i++) {
            String arg = commandLine.get(i);
            if (EMPOWER_PASS_PARAM.equals(arg)) {
                obfuscatedCommandLine.add(arg);
                obfuscatedCommandLine.add(OBFUSCATED_PASS);
                i++;
            } else {
                obfuscatedCommandLine.add(arg);
            }
        }
        return obfuscatedCommandLine;
    }

    /**
     * Logs the masked command and runs the unmasked one, so the real password reaches the process.
     * Output is read to the end before waitFor, so the child cannot stall on a full pipe. The exit
     * code is returned as is, and a non-zero code is not turned into an exception.
     */
    public static int executeCommandLine(File workingDir, List<String> commandLine, Consumer<String> commandOutputConsumer, LogConsumer<String, Throwable> logConsumer)
            throws IOException, InterruptedException {
        List<String> commandLineForPrinting = obfuscatePasswordDetails(commandLine);
        logConsumer.log(LogConsumer.LogLevel.INFO, String.format("Starting execution of command line '%s' from working dir '%s'", commandLineForPrinting, workingDir), null);
        // Merging stderr into stdout lets a single reader drain all output, and the combined text
        // keeps the order in which lines were read.
        Process process = new ProcessBuilder(commandLine).redirectErrorStream(true).directory(workingDir).start();

        try (BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line = null;
            String result = "";
            while ((line = stdInput.readLine()) != null) {
                System.out.println(line);
                // Each line is echoed as it arrives, but the consumer receives the whole text only
                // once, after the stream ends.
                result += line + System.lineSeparator();
            }
            if (commandOutputConsumer != null) {
                commandOutputConsumer.accept(result);
            }
            // Called after end of stream, so the process has normally closed its output and the
            // wait is short.
            int exitCode = process.waitFor();
            logConsumer.log(LogConsumer.LogLevel.INFO, String.format("Execution of command line '%s' from working dir '%s' finished with exit code '%s'.", commandLineForPrinting, workingDir, exitCode), null);
            return exitCode;
        }
    }

    /**
     * Yields "UpdateManagerCMD.bat" on Windows and "UpdateManagerCMD.sh" elsewhere.
     */
    public static String getSumStartupScriptName() {
        String startupScriptExtension = ".sh";
        if (isWindows()) {
            startupScriptExtension = ".bat";
        }
        return "UpdateManagerCMD" + startupScriptExtension;
    }

    public static boolean isWindows() {
        String osName = System.getProperty("os.name");
        // Locale.ENGLISH keeps lowercasing independent of the default locale, so "Windows 10"
        // matches "windows" under any locale.
        return osName.toLowerCase(Locale.ENGLISH).contains("windows");
    }

    /**
     * Returns the installDir key from <installDir>/install/etc/installconfig.prop. It falls back
     * to the given installDir, with a warning, when the file is missing or the key is absent or
     * empty.
     */
    public static String getOriginalInstallDir(String installDir, LogConsumer<String, Throwable> logConsumer) {
        Path installConfigProp = Paths.get(installDir, INSTALL_FOLDER, "etc", "installconfig.prop");
        File installConfigPropFile = installConfigProp.toFile();

        if (!installConfigPropFile.exists()) {
            logConsumer.log(LogConsumer.LogLevel.WARN, String.format("The '%s' does not exist", installConfigProp), null);
            return installDir;
        }

        Properties installProps = new Properties();
        try (InputStream inStream = new FileInputStream(installConfigPropFile)) {
            installProps.load(inStream);
        } catch (IOException ioException) {
            // A load failure is only logged; the key lookup below still runs and falls back if the
            // key is absent.
            logConsumer.log(LogConsumer.LogLevel.WARN, "The original installation path cannot be found", ioException);
        }

        String originalInstallDir = installProps.getProperty(INSTALL_DIR_PROP);

        if (isNullOrEmpty(originalInstallDir)) {
            logConsumer.log(LogConsumer.LogLevel.WARN, String.format("The %s property does not exist in '%s'", INSTALL_DIR_PROP, installConfigProp), null);
            return installDir;
        }

        return originalInstallDir;

    }

}
