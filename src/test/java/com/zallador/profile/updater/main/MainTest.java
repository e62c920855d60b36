/*
 * Runs Main in a separate JVM with the test's own Java runtime and classpath, passing settings as
 * -D system properties and the job name as the only argument, then checks the merged console
 * output and the exit code. The SUM scripts come from stubs/sum, while each test generates its own
 * installation tree.
 */
package com.zallador.profile.updater.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.profile.updater.TestInstallation;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts Main in a child JVM, as a user does, with the SUM stand-in from stubs/.
 */
class MainTest {

    /**
     * Resolved against the working directory, so the tests expect to run from the project root.
     */
    private static final String SUM_DIR = Paths.get("stubs", "sum").toAbsolutePath().toString();

    @TempDir
    Path tmp;

    private int exitCode;

    private String run(String job, String... properties) throws Exception {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        // The -D options go before the class name so the JVM takes them as system properties
        // instead of passing them to Main.
        command.addAll(Arrays.asList(properties));
        command.add(Main.class.getName());
        command.add(job);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read to the end before waitFor so a child that fills the pipe cannot block;
        // stderr is merged in, so usage text is found wherever it is printed.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        exitCode = process.waitFor();
        return output;
    }

    @Test
    void helpPrintsUsage() throws Exception {
        String output = run("help");

        assertEquals(0, exitCode);
        assertTrue(output.contains("Usage:"));
        assertTrue(output.contains("reinstallFixes - Reinstalls OSGi fixes in profiles that don't have them"));
    }

    @Test
    void clearProfileMetadataOfExistingAndUnknownProfile() throws Exception {
        Path install = TestInstallation.create(tmp.resolve("sag"), "10.15");

        String output = run("clearProfileMetadata", "-DinstallDir=" + install, "-DprofileName=default", "-DsumDir=" + SUM_DIR);
        assertEquals(0, exitCode);
        assertTrue(output.contains("UpdateManagerCMD.sh -clearProfileMetadata default -withoutUI -installDir " + install));
        assertTrue(output.contains("is with status: success - The metadata for profile 'default'"));

        output = run("clearProfileMetadata", "-DinstallDir=" + install, "-DprofileName=unknown", "-DsumDir=" + SUM_DIR);
        // An unknown profile ends with a non-zero exit and prints the usage with a hint instead of
        // a status.
        assertNotEquals(0, exitCode);
        assertTrue(output.contains("Usage:"));
        assertTrue(output.contains("Please set it to an existing profile name."));
    }

    @Test
    void reinstallFixesPrintsItsStatus() throws Exception {
        Path install = TestInstallation.create(tmp.resolve("sag"), "10.15");

        String output = run("reinstallFixes", "-DinstallDir=" + install, "-DsumDir=" + SUM_DIR);

        assertEquals(0, exitCode);
        assertTrue(output.contains(String.format("Reinstallation of fixes in installation dir: '%s' is with status: "
                + "success - Offline reinstall of fixes in '%s' is successful", install, install)));
    }
}
