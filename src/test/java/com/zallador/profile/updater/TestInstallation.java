package com.zallador.profile.updater;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A small Software AG installation tree and a SUM script, made by the tests in a temp folder.
 */
public final class TestInstallation {

    private TestInstallation() {

    }

    public static Path create(Path root, String version) throws IOException {
        Files.createDirectories(root.resolve("install/fix"));
        Files.createDirectories(root.resolve("install/products"));
        Files.createDirectories(root.resolve("profiles/default"));
        // The tests derive the version from this product line; "10.7" gives
        // "OSGI_10.7.0.0000-0001".
        Files.writeString(root.resolve("install/products/OSGI.prop"), "product=e2ei/11/OSGI_" + version + ".0.0000-0001\n");
        return root;
    }

    /**
     * Writes bin/UpdateManagerCMD.sh under sumDir: it prints the action line of the script it reads
     * and fails when one of its arguments equals a word of failOn.
     */
    public static String sum(Path sumDir, String failOn) throws IOException {
        Path script = sumDir.resolve("bin/UpdateManagerCMD.sh");
        Files.createDirectories(script.getParent());
        // Spaces around failOn and each argument make the case pattern match whole words only, so
        // "" fails nothing. grep prints the action= lines of the file that follows -readScript.
        Files.writeString(script, "#!/bin/sh\nprev=\nfor a in \"$@\"; do\n"
                + "  [ \"$prev\" = -readScript ] && grep action= \"$a\"\n"
                + "  case \" " + failOn + " \" in *\" $a \"*) failed=1;; esac\n"
                + "  prev=$a\ndone\nexit ${failed:-0}\n");
        // Without the executable bit the script cannot be started.
        script.toFile().setExecutable(true);
        return sumDir.toString();
    }
}
