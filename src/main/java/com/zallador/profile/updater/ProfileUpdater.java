package com.zallador.profile.updater;

import com.zallador.profile.updater.utils.ProfileUpdaterUtils;
import com.zallador.profile.updater.utils.ProfileUpdaterUtils.LogConsumer;
import com.zallador.profile.updater.utils.ProfileUpdaterUtils.LogConsumer.LogLevel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Class that is used for the profile update.
 */
public class ProfileUpdater {
    
    private static final String SUM_PATH_OLD = "UpdateManager";
    private static final String SUM_PATH_NEW = "SAGUpdateManager";
    private static final String BIN = "bin";

    
    private String installDir;
    private String installVersion;
    private String sumDir;
    private boolean enforceStrictMode;
    private File sumBin;
    private String sumStartupScript;
    
    /**
     * Should we continue to execute actions.
     */
    private boolean continueExecution = false;
    
    /**
     * Used for logging.
     */
    ProfileUpdaterUtils.LogConsumer<String, Throwable> logConsumer;
    
    /**
     * Constructs an ProfileUpdater.
     * 
     * @param installDir is the install dir of the SAG instance
     * @param sumDir is the SUM dir
     * @param enforceStrictMode should the actions be performed in strict mode
     * @param logConsumer used for logging
     */
    public ProfileUpdater(String installDir, String sumDir, boolean enforceStrictMode, 
            ProfileUpdaterUtils.LogConsumer<String,Throwable> logConsumer) {
        // Both installDir checks run before the logConsumer check, so a bad directory is reported
        // even when logConsumer is also null.
        if(ProfileUpdaterUtils.isNullOrEmpty(installDir)) {
            throw new IllegalArgumentException("The installDir should not be null or empty");
        }
        if(!installDirExists(installDir)) {
            throw new IllegalArgumentException(
                    String.format("The install dir with path '%s' does not exist.", installDir));
        }
        if(logConsumer == null) {
            throw new IllegalArgumentException("The logConsumer should not be null");
        }
        // The value returned by getOriginalInstallDir, not the raw argument, is used for every
        // path and SUM command line built later.
        this.installDir = ProfileUpdaterUtils.getOriginalInstallDir(installDir, logConsumer);
        this.sumDir = sumDir;
        this.enforceStrictMode = enforceStrictMode;
        this.logConsumer = logConsumer;
    }
    
    /**
     * Prepares the correct locations for SUM.
     * 
     * @param commandLine - used to display correct message in case
     *          SUM location cannot be found
     * @return status of the operation
     * @throws IOException - if there is any issue reading the install images
     */
    public Status prepareSumLocations(List<String> commandLine) throws IOException {
        // Reset first so that a success from an earlier call cannot leave the flag set; callers
        // read continueExecution right after this method returns, not the returned Status.
        continueExecution = false;
        
        // No fix folder returns a successful Status but leaves continueExecution false, so callers
        // return it without ever running SUM.
        if(!areAnyFixesInstalled()) {
            String message = String.format("There are no installed fixes in: '%s'. No need for profile update", 
                    installDir);
            logConsumer.log(LogConsumer.LogLevel.INFO, message, null);
            return new Status(message, true);
        }
        // Must run before any isStrictMode() call below, because isVersionBreaking() compares
        // installVersion.
        installVersion = getInstallationVersion();
        String sumStartupScriptName = ProfileUpdaterUtils.getSumStartupScriptName();
        
        File sumPath = getSumLocation();
        // ensure SUM location
        if(sumPath == null) {
            // Strict mode reports a failure. Non-strict mode reports success and prints the full
            // command so the user can run SUM manually.
            if(isStrictMode()) {
                String message = String.format(
                        "The SUM location could not be found in '%s'. "
                        + "Please specify a path to an existing SUM installation", sumDir);
                logConsumer.log(LogConsumer.LogLevel.ERROR, message, null);
                return new Status(message, false);
            } else {
                String message = 
                        String.format("The SUM location could not be found in '%s'. "
                            + "Please run SUM manually with '%s %s'", sumDir, sumStartupScriptName, 
                            String.join(" ", commandLine));
                logConsumer.log(LogConsumer.LogLevel.WARN, message, null);
                return new Status(message, true);
            }
        }
        
        logConsumer.log(LogConsumer.LogLevel.INFO, String.format("Using SUM installation from '%s'", sumPath), null);
        // sumBin is also the working directory that runSum passes to executeCommandLine.
        sumBin = new File(sumPath, BIN);
        File sumStartupScriptFile = new File(sumBin, sumStartupScriptName);
        // ensure sum startup script
        if(!sumStartupScriptFile.exists()) {
            if(isStrictMode()) {
                String message = String.format("The SUM startup script could not be found in '%s'", sumBin);
                logConsumer.log(LogConsumer.LogLevel.ERROR, message, null);
                return new Status(message, false);
            } else {
                String message = 
                        String.format("The SUM startup script could not be found in '%s'. "
                            + "Please run SUM manually with '%s %s'", sumBin, sumStartupScriptName, 
                            String.join(" ", commandLine));
                logConsumer.log(LogConsumer.LogLevel.WARN, message, null);
                return new Status(message, true);
            }
        }
        
        // sumStartupScript is assigned only here, so runSum depends on a prior call of this method
        // that reached this point.
        sumStartupScript = sumStartupScriptFile.getPath();
        continueExecution = true;
        return new Status("Initialization successful", true);
    }
    
    /**
     * Clears the profile metadata.
     * 
     * @param profileName is the name of the profile
     * @return status of the operation
     * @throws IOException
     *           if there is any error when running the SUM process
     * @throws InterruptedException
     *            if there is any interruptions for the running process
     */
    public Status clearProfileMetadata(String profileName) throws IOException, InterruptedException {
        if(ProfileUpdaterUtils.isNullOrEmpty(profileName)) {
            throw new IllegalArgumentException("The profile name should not be null or empty");
        }
        List<String> commandLineForClear = new ArrayList<>();
        // The parameters are flag/value pairs in this order. This same list is also used for the
        // manual-run hint.
        commandLineForClear.add(ProfileUpdaterUtils.CLEAR_PROFILE_METADATA_PARAM);
        commandLineForClear.add(profileName);
        commandLineForClear.add(ProfileUpdaterUtils.WITHOUT_UI_PARAM);
        commandLineForClear.add(ProfileUpdaterUtils.INSTALL_DIR_PARAM);
        commandLineForClear.add(installDir);
        Status initStatus = prepareSumLocations(commandLineForClear);
        // initStatus can be a success (no fixes installed, or non-strict fallback) or a failure;
        // either way SUM is not run.
        if(!continueExecution) {
            return initStatus;
        }
        
        int exitCode = runSum(commandLineForClear);
        
        if(exitCode == 0) {
            String message = 
                    String.format("The metadata for profile '%s' in '%s' is cleared successfully", 
                            profileName, installDir);
            logConsumer.log(LogConsumer.LogLevel.INFO, 
                    message, null);
            return new Status(message, true);
        }
        
        return new Status(
                String.format("Unable to delete metadata for profile '%s' in '%s'. "
                        + "Profile deletion will not be performed. See logs "
                        + "for more information.", profileName, installDir), false);
    }
    
    /**
     * Reinstalls the fixes in the profile.
     * 
     * <p>
     * The reinstall is performed in several modes, until success:
     * </p>
     * <ol>
     * <li>
     *      Offline installation. It assumes that everything needed to 
     *      perform the reinstall is cached locally.
     * </li>
     * <li>
     *      Online installation using the locally cached data.
     * </li>
     * <li>
     *      Online installation from the provided image, if it exists.
     * </li>
     * <li>
     *      Online installation. It assumes that the user has provided a server 
     *      to perform the fix calculation and will install the default fixes 
     *      in order to bring the product back to the original state.
     * </li>
     * <li>
     *      Online reinstall. It assumes that the user has provided credentials 
     *      to connect to empower and will reinstall the default fixes in order 
     *      to bring product back to the original state.
     * </li>
     * <li>
     *      Fail. There are no fixes that may be reinstalled and there is no 
     *      way to calculate default fixes. It will fail in strict mode and 
     *      will fallback to only log in non strict mode.
     * </li>
     * </ol>
     * 
     * @param imageLocation is the location of an existing SUM image
     * @param server is the server to be used in online installation
     * @param empowerUser is the name of empower user for online installation
     * @param empowerPass is empower user password
     * @return the status of the operation
     * @throws IOException
     *            if there is any error that occurs when trying to write the
     *            sum script
     * @throws InterruptedException
     *            if any of the sum executions were interrupted
     */
    public Status reinstallFixes(String imageLocation, String server, String empowerUser, String empowerPass) 
            throws IOException, InterruptedException {
        
        // The same list is handed to prepareSumLocations, so the manual-run hint shows this
        // installFromCache command.
        List<String> commandLineForReinstall = new ArrayList<>();
        commandLineForReinstall.add(ProfileUpdaterUtils.ACTION_PARAM);
        commandLineForReinstall.add(ProfileUpdaterUtils.INSTALL_FROM_CACHE_ACTION);
        commandLineForReinstall.add(ProfileUpdaterUtils.INSTALL_DIR_PARAM);
        commandLineForReinstall.add(installDir);
        Status initStatus = prepareSumLocations(commandLineForReinstall);
        if(!continueExecution) {
            return initStatus;
        }
        // 1. try to reinstall via SUM installFromCache action
        int exitCode = runSum(commandLineForReinstall);
        
        if(exitCode == 0) {
            String message = 
                    String.format("Offline reinstall of fixes in '%s' is successful", installDir);
            logConsumer.log(LogConsumer.LogLevel.INFO, message, null);
            return new Status(message, true);
        }

        logConsumer.log(LogConsumer.LogLevel.INFO, 
                String.format("Offline reinstall of fixes in '%s' is not successful. Trying online install", installDir),
                null);
        
        // 2. try to reinstall via online recommendation from cached data
        String reinstallScript = createSumReinstallScript(false);
        exitCode = runSum(getCommandLineForOnlineReinstall(reinstallScript, null, null, null, null));
        
        if(exitCode == 0) {
            String message = 
                    String.format("Reinstall of fixes in '%s' is successful with cached data", installDir);
            logConsumer.log(LogConsumer.LogLevel.INFO, message, null);
            return new Status(message, true);
        }
        
        logConsumer.log(LogConsumer.LogLevel.WARN, 
                String.format("Reinstall of fixes in '%s' failed from the cached data.", installDir),
                null);
        
        // 3. try to reinstall via online recommendation from provided image
        if(!ProfileUpdaterUtils.isNullOrEmpty(imageLocation)) {
            File image = new File(imageLocation);
            if(image.exists()) {
                // Rewrites the same reinstall.txt file with the image action.
                exitCode = runSum(getCommandLineForOnlineReinstall(createSumReinstallScript(true), 
                        imageLocation, null, null, null));
                if(exitCode == 0) {
                    String message = String.format(
                            "Reinstall of fixes in '%s' is successful from image '%s'", installDir, imageLocation);
                    logConsumer.log(LogConsumer.LogLevel.INFO, message, null);
                    return new Status(message, true);
                }
                logConsumer.log(LogConsumer.LogLevel.WARN, 
                        String.format("Reinstall of fixes in '%s' failed from image '%s'", installDir, imageLocation), 
                        null);
                // Step 3 replaced the non-image action in reinstall.txt, and steps 4 to 6 reuse
                // the same path, so the non-image script has to be written again.
                reinstallScript = createSumReinstallScript(false);
            } else {
                logConsumer.log(LogConsumer.LogLevel.WARN, 
                        String.format("The input image location '%s' does not exist", imageLocation), 
                        null);
            }
        }
        
        // 4. try to reinstall via online recommendation from provided server with credentials
        if(isServerValid(server) && areEmpowerCredentialsValid(empowerUser, empowerPass)) {
            exitCode = runSum(getCommandLineForOnlineReinstall(reinstallScript, null, server, empowerUser, empowerPass));
            if(exitCode == 0) {
                String message = String.format("Reinstall of fixes in '%s' is successful "
                        + "from server '%s' with input credentials for '%s'", installDir, server, empowerUser);
                logConsumer.log(LogConsumer.LogLevel.INFO, message, null);
                return new Status(message, true);
            }
            logConsumer.log(LogConsumer.LogLevel.WARN, String.format("Reinstall of fixes in '%s' "
                    + "failed from server '%s' with input credentials for '%s'", installDir, server, empowerUser), 
                    null);
        }
        
        // 5. try to reinstall via online recommendation from provided server with cached credentials
        if(isServerValid(server)) {
            exitCode = runSum(getCommandLineForOnlineReinstall(reinstallScript, null, server, null, null));
            if(exitCode == 0) {
                String message = String.format("Reinstall of fixes in '%s' is successful "
                        + "from server '%s' with cached credentials", installDir, server);
                logConsumer.log(LogConsumer.LogLevel.INFO, message, null);
                return new Status(message, true);
            }
            logConsumer.log(LogConsumer.LogLevel.WARN, String.format(
                    "Reinstall of fixes in '%s' failed from server '%s' "
                            + "with cached credentials", installDir, server), null);
        }

        // 6. try to reinstall with provided credentials from empower
        if(areEmpowerCredentialsValid(empowerUser, empowerPass)) {
            // With neither an image nor a server, the command line gets only the credential
            // parameters on top of the script and install dir.
            exitCode = runSum(getCommandLineForOnlineReinstall(reinstallScript, null, null, empowerUser, empowerPass));
            if(exitCode == 0) {
                String message = String.format("Reinstall of fixes in '%s' is successful "
                        + "with input credentials for '%s'", installDir, empowerUser);
                logConsumer.log(LogConsumer.LogLevel.INFO, message, null);
                return new Status(message, true);
            }
            logConsumer.log(LogConsumer.LogLevel.WARN, 
                    String.format("Reinstall of fixes in '%s' failed "
                            + "with input credentials for '%s'", installDir, empowerUser), null);
        }
        
        
        String commonMessage = "The reinstall of fixes in '" + installDir + "' is not successful.";
        // 7. reinstall failed at least we can display a failure
        if(isStrictMode()) {
            String message = commonMessage + " Please specify image path or empower credentials as an input.";
            logConsumer.log(LogConsumer.LogLevel.ERROR, message, null);
            return new Status(message, false);
        } else {
            String message = commonMessage + " Please run SUM manually to install fixes proposed for reinstall.";
            logConsumer.log(LogConsumer.LogLevel.WARN, message, null);
            return new Status(message, true);
        }
    }
    
    private boolean isServerValid(String server) {
        // Requires a colon anywhere in the value, e.g. "host:1234" passes but "host" does not; the
        // port is not parsed or checked.
        return !ProfileUpdaterUtils.isNullOrEmpty(server) && server.contains(":");
    }
    
    private boolean areEmpowerCredentialsValid(String empowerUser, String empowerPass) {
        // Values that still contain "${" or "}" are treated as not provided, the same as null or
        // empty ones.
        return !ProfileUpdaterUtils.isNullOrEmpty(empowerUser) && 
                !ProfileUpdaterUtils.isNullOrEmpty(empowerPass) &&
                !empowerUser.contains("${") && !empowerUser.contains("}") && 
                !empowerPass.contains("${") && !empowerPass.contains("}");
    }
    
    private boolean areAnyFixesInstalled() {
        Path fixDirectory = Paths.get(installDir, ProfileUpdaterUtils.INSTALL_FOLDER, ProfileUpdaterUtils.FIX_FOLDER);
        // Checks only that the fix folder exists; an empty folder still counts as having fixes.
        return fixDirectory.toFile().exists();
    }
    
    /**
     * Gets the location of SUM, either inside the installation or at the given SUM dir.
     * 
     * @return location of SUM or null if SUM is not found at the expected locations.
     */
    private File getSumLocation() {
        // Lookup order is UpdateManager, then SAGUpdateManager inside installDir, then sumDir. A
        // SUM inside the installation always wins over sumDir.
        File sumDirectory = Paths.get(installDir, SUM_PATH_OLD).toFile();
        if(sumDirectory.exists()) {
            return sumDirectory;
        }
        sumDirectory = Paths.get(installDir, SUM_PATH_NEW).toFile();
        if(sumDirectory.exists()) {
            return sumDirectory;
        }
        logConsumer.log(LogConsumer.LogLevel.INFO, 
                String.format("There is no SUM installation in '%s'. Checking for SUM input path", installDir),
                null);
        // A null or empty sumDir is skipped, and the method returns null.
        if(sumDir != null && !sumDir.isEmpty()) {
            sumDirectory = new File(sumDir);
            if(sumDirectory.exists()) {
                return sumDirectory;
            }
        }
        
        return null;
    }
    
    /**
     * Executes a SUM command line and returns the exit code.
     * 
     * @param commandLine
     *            is the command line
     * @return the exit code
     * @throws IOException
     *             if there is any error that occurs when trying to execute the
     *             command line
     * @throws InterruptedException
     *             if the execution was interrupted
     */
    public int runSum(List<String> commandLine) throws IOException, InterruptedException {
        List<String> finalCommandLine = new ArrayList<>();
        // The startup script must be the first element, followed by the caller's parameters in
        // their given order.
        finalCommandLine.add(sumStartupScript);
        finalCommandLine.addAll(commandLine);
        return ProfileUpdaterUtils.executeCommandLine(sumBin, finalCommandLine, 
                out -> logConsumer.log(LogLevel.INFO, "SUM execution resulted in: \n" + out, null),
                logConsumer);
    }
    
    /**
     * Gets the version of the current installation.
     * 
     * @return the installation version
     * @throws IOException
     *      if io error occurs
     */
    private String getInstallationVersion() throws IOException {
        Path osgiPropFile = Paths.get(installDir, ProfileUpdaterUtils.INSTALL_FOLDER, ProfileUpdaterUtils.PRODUCTS_FOLDER, 
                ProfileUpdaterUtils.OSGI_PROP_FILE);
        // try-with-resources closes the file stream. A missing or unreadable properties file
        // surfaces as the IOException declared by this method.
        try(Stream<String> propFileLines = Files.lines(osgiPropFile)) {
            // Only the first matching line is used. When none matches, the empty string fails the
            // regex below and the default version is kept.
            String productLine = propFileLines.filter(line -> line.contains("product=e2ei/11/OSGI_"))
                    .findFirst()
                    .orElse("");
            Pattern pattern = Pattern.compile("OSGI_(\\d+\\.\\d+)");
            Matcher matcher = pattern.matcher(productLine);
            String sagVersion = "10.7";
            if (matcher.find()) {
                sagVersion = matcher.group(1);
            } 
            logConsumer.log(LogConsumer.LogLevel.INFO, 
                    String.format("Software AG installation version is '%s'", sagVersion),
                    null);
            return sagVersion;
        }
    }
    
    public boolean isStrictMode() {
        // Strict when the flag is set or the installation is at or above BREAKING_VERSION. This
        // reads installVersion, which prepareSumLocations sets.
        return enforceStrictMode || isVersionBreaking();
    }
    
    private boolean isVersionBreaking() {
        int comparisonResult = ProfileUpdaterUtils.compareVersions(installVersion, ProfileUpdaterUtils.BREAKING_VERSION);
        return comparisonResult >= 0; // starting with 10.11
    }
    
    private boolean isSum11() {
        int comparisonResult = ProfileUpdaterUtils.compareVersions(installVersion, ProfileUpdaterUtils.SUM11_INSTALL_VERSION);
        return comparisonResult >= 0; // starting with 10.5
    }
    
    /**
     * Creates a SUM reinstall script.
     * 
     * @param installFromImage whether the fixes are installed from an image or from Empower
     * @return the location of the created reinstall script
     * @throws IOException
     *            if there is any error when writting the reinstall script
     */
    private String createSumReinstallScript(boolean installFromImage) throws IOException {
        // Always the same path, so every call overwrites the script written by the previous call.
        Path scriptLocation = Paths.get(installDir, ProfileUpdaterUtils.INSTALL_FOLDER, "reinstall.txt");
        List<String> scriptLines = new ArrayList<>();
        scriptLines.add("createEmpowerImage=N");
        String installFixes = "action=Install fixes from ";
        // The image variant uses a fixed action line. The other variant inserts an extra word
        // before "Empower" only when isSum11() is false.
        if(installFromImage) {
            scriptLines.add(installFixes + "image");
        } else { 
            if(!isSum11()) {
                installFixes += "Software AG ";
            }
            installFixes += "Empower";
            scriptLines.add(installFixes);
        }
        // The script always ends with an empty selectedFixes entry.
        scriptLines.add("selectedFixes=");
        // Files.write with no options creates the file or truncates an existing one.
        Files.write(scriptLocation, scriptLines, StandardCharsets.UTF_8);
        return scriptLocation.toString();
    }
    
    /**
     * Gets the command line for executing an online reinstall.
     * 
     * @param reinstallScript is the reinstall script
     * @param imageLocation is the location of the image
     * @param server is the server to perform query
     * @param empowerUser is the empower user from which to do the query
     * @param empowerPass is the password for the empoywer user
     * @return the command line to be executed
     * @throws IOException
     *       ioexception
     */
    private List<String> getCommandLineForOnlineReinstall(String reinstallScript, String imageLocation, 
            String server, String empowerUser, String empowerPass) throws IOException {

        List<String> commandLine = new ArrayList<>();
        commandLine.add(ProfileUpdaterUtils.READ_SCRIPT_PARAM);
        commandLine.add(reinstallScript);
        commandLine.add(ProfileUpdaterUtils.SHOW_ALL_PARAM);
        commandLine.add("true");
        commandLine.add(ProfileUpdaterUtils.INSTALL_DIR_PARAM);
        commandLine.add(installDir);
        // An image takes precedence over a server, and at most one of the two is added. User and
        // password are each added on their own whenever they are non-empty.
        if(!ProfileUpdaterUtils.isNullOrEmpty(imageLocation)) {
            commandLine.add(ProfileUpdaterUtils.IMAGE_PARAM);
            commandLine.add(imageLocation);
        } else if(!ProfileUpdaterUtils.isNullOrEmpty(server)) {
            commandLine.add(ProfileUpdaterUtils.SERVER_PARAM);
            commandLine.add(server);
        }
        if(!ProfileUpdaterUtils.isNullOrEmpty(empowerUser)) {
            commandLine.add(ProfileUpdaterUtils.EMPOWER_USER_PARAM);
            commandLine.add(empowerUser);
        }
        
        if(!ProfileUpdaterUtils.isNullOrEmpty(empowerPass)) {
            commandLine.add(ProfileUpdaterUtils.EMPOWER_PASS_PARAM);
            commandLine.add(empowerPass);
        }
        return commandLine;
    }
    
    private boolean installDirExists(String installDir) {
        return new File(installDir).exists();
    }
}
