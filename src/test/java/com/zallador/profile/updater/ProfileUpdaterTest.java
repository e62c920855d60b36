/*
 * Drives ProfileUpdater against a throwaway installation and a generated SUM script, and checks
 * which SUM command lines it starts, in what order, and the Status it returns. Each updater logs
 * into the shared log list, and sumRuns and sumOutputs parse SUM arguments and printed output back
 * out of those messages, so the assertions depend on the exact log prefixes.
 */
package com.zallador.profile.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.profile.updater.utils.ProfileUpdaterUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfileUpdaterTest {

    /**
     * Every SUM command line carries -installDir, so a script told to fail on this word fails
     * every run and forces the updater through all its fallback modes.
     */
    private static final String FAIL_ALL = "-installDir";

    @TempDir
    Path tmp;

    private final List<String> log = new ArrayList<>();

    private ProfileUpdater updater(Path installDir, String sumDir, boolean enforceStrictMode) {
        // Level and throwable are dropped; only the message text is kept for the assertions.
        return new ProfileUpdater(installDir.toString(), sumDir, enforceStrictMode, (level, message, throwable) -> log.add(message));
    }

    /** The arguments of each SUM run, as logged before it starts, without the script. */
    private List<String> sumRuns() {
        // Takes the text between the first '[' and ']', splits it on ", " and drops the first
        // item, the script path: "[/s/bin/UpdateManagerCMD.sh, -action, installFromCache,
        // -installDir, /i]" gives "-action installFromCache -installDir /i".
        return log.stream().filter(m -> m.startsWith("Starting execution of command line"))
                .map(m -> Arrays.stream(m.substring(m.indexOf('[') + 1, m.indexOf(']')).split(", "))
                        .skip(1).collect(Collectors.joining(" ")))
                .collect(Collectors.toList());
    }

    private List<String> sumOutputs() {
        // Keeps what follows the first line break, trimmed; the script prints only for runs with
        // -readScript, so an installFromCache run yields an empty string.
        return log.stream().filter(m -> m.startsWith("SUM execution resulted in:"))
                .map(m -> m.substring(m.indexOf('\n') + 1).trim()).collect(Collectors.toList());
    }

    @Test
    void reinstallTriesEveryModeInOrderThenFailsOnlyInStrictMode() throws Exception {
        Path install = TestInstallation.create(tmp.resolve("sag"), "10.7");
        String sum = TestInstallation.sum(tmp.resolve("sum"), FAIL_ALL);
        String image = Files.createDirectories(tmp.resolve("image")).toString();

        Status strict = updater(install, sum, true).reinstallFixes(image, "host:8080", "user", "secret");

        // After the offline run, each online run reuses reinstall.txt with -showAll and then adds
        // an image, a server with credentials, a server alone, or credentials alone.
        String online = "-readScript " + install.resolve("install/reinstall.txt") + " -showAll true -installDir " + install;
        assertEquals(List.of("-action installFromCache -installDir " + install,
                online,
                online + " -image " + image,
                online + " -server host:8080 -empowerUser user -empowerPass ******",
                online + " -server host:8080",
                online + " -empowerUser user -empowerPass ******"), sumRuns());
        String empower = "action=Install fixes from Empower";
        // The action line grepped from reinstall.txt shows the file is rewritten per mode; only
        // the image run reads the image action.
        assertEquals(List.of("", empower, "action=Install fixes from image", empower, empower, empower), sumOutputs());
        // The password may appear only as ****** in the logged command lines.
        assertFalse(log.stream().anyMatch(m -> m.contains("secret")));
        assertFalse(strict.isSuccess());
        assertTrue(strict.getMessage().endsWith("Please specify image path or empower credentials as an input."));

        Status lenient = updater(install, sum, false).reinstallFixes(image, "host:8080", "user", "secret");
        assertTrue(lenient.isSuccess());
        assertTrue(lenient.getMessage().endsWith("Please run SUM manually to install fixes proposed for reinstall."));
    }

    @Test
    void invalidServerAndCredentialsAreSkipped() throws Exception {
        Path install = TestInstallation.create(tmp.resolve("sag"), "10.7");
        String sum = TestInstallation.sum(tmp.resolve("sum"), FAIL_ALL);

        updater(install, sum, true).reinstallFixes(null, "host", "${empower.user}", "secret");
        updater(install, sum, true).reinstallFixes(null, null, "user", "pass}");

        // The server 'host', the user '${empower.user}' and the password 'pass}' are rejected, so
        // each call makes only the offline and the plain online run: 2 + 2 = 4.
        assertEquals(4, sumRuns().size());
    }

    @Test
    void strictModeFromVersionAndEmpowerNameBefore105() throws Exception {
        String sum = TestInstallation.sum(tmp.resolve("sum"), FAIL_ALL);

        Status from1011 = updater(TestInstallation.create(tmp.resolve("sag1011"), "10.11"), sum, false).reinstallFixes(null, null, null, null);
        // Version 10.11 fails even with the flag off, so strictness also follows from the version.
        assertFalse(from1011.isSuccess());

        Status before105 = updater(TestInstallation.create(tmp.resolve("sag103"), "10.3"), sum, false).reinstallFixes(null, null, null, null);
        assertTrue(before105.isSuccess());
        // Outputs 0 and 1 come from the 10.11 run (offline empty, then online); index 3 is the
        // online run of the 10.3 tree, which names the older Empower action.
        assertEquals("action=Install fixes from Software AG Empower", sumOutputs().get(3));
    }

    @Test
    void noFixesOrNoSum() throws Exception {
        Path install = TestInstallation.create(tmp.resolve("sag"), "10.15");
        String missingSum = tmp.resolve("missing").toString();

        Status strict = updater(install, missingSum, false).reinstallFixes(null, null, null, null);
        assertFalse(strict.isSuccess());

        Path old = TestInstallation.create(tmp.resolve("old"), "10.7");
        Status lenient = updater(old, missingSum, false).reinstallFixes(null, null, null, null);
        assertTrue(lenient.isSuccess());
        assertTrue(lenient.getMessage().endsWith("Please run SUM manually with 'UpdateManagerCMD.sh -action installFromCache -installDir " + old + "'"));

        // Without the fix folder the updater reports success before touching SUM; across all three
        // calls no SUM command line is logged as started.
        Files.delete(install.resolve("install/fix"));
        Status noFixes = updater(install, missingSum, true).reinstallFixes(null, null, null, null);
        assertTrue(noFixes.isSuccess());
        assertTrue(noFixes.getMessage().startsWith("There are no installed fixes in"));
        assertEquals(List.of(), sumRuns());
    }

    @Test
    void clearProfileMetadataFailsWhenSumFails() throws Exception {
        Path install = TestInstallation.create(tmp.resolve("sag"), "10.15");
        String sum = TestInstallation.sum(tmp.resolve("sum"), "-clearProfileMetadata");

        Status status = updater(install, sum, true).clearProfileMetadata("default");

        assertFalse(status.isSuccess());
        assertTrue(status.getMessage().startsWith("Unable to delete metadata for profile 'default'"));
    }

    @Test
    void originalInstallDirComesFromInstallConfig() throws Exception {
        Path install = TestInstallation.create(tmp.resolve("sag"), "10.15");
        Path original = tmp.resolve("original");
        Files.createDirectories(install.resolve("install/etc"));
        Files.writeString(install.resolve("install/etc/installconfig.prop"), "installDir=" + original + "\n");

        Status status = updater(install, null, true).reinstallFixes(null, null, null, null);

        // The message names the installDir from installconfig.prop, not the tree passed in; that
        // folder has no fixes, so a null sumDir is accepted.
        assertEquals(String.format("There are no installed fixes in: '%s'. No need for profile update", original), status.getMessage());
    }

    @Test
    void compareVersionsOfUnequalLength() {
        // Parts compare numerically from the left and a missing part counts as zero: 10.5 equals
        // 10.5.0, 10.5.1 is newer than 10.5, and 10.4.9 is older.
        assertTrue(ProfileUpdaterUtils.compareVersions("10.5.1", "10.5") > 0);
        assertEquals(0, ProfileUpdaterUtils.compareVersions("10.5", "10.5.0"));
        assertTrue(ProfileUpdaterUtils.compareVersions("10.4.9", "10.5") < 0);
    }
}
