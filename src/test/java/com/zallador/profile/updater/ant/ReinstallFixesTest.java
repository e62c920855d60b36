/*
 * Loads examples/reinstall-fixes.xml into an Ant project and runs its default target against a
 * generated 10.15 installation and SUM script, then reads the outcome from the reinstall.result
 * and reinstall.message properties that the build file sets.
 */
package com.zallador.profile.updater.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zallador.profile.updater.TestInstallation;

import java.io.File;
import java.nio.file.Path;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the example build file in Apache Ant.
 */
class ReinstallFixesTest {

    @TempDir
    Path tmp;

    private Project runExample(String failOn) throws Exception {
        Project project = new Project();
        project.init();
        // User properties are set before the build file is parsed, so its own property definitions
        // cannot override installDir and sumDir.
        project.setUserProperty("installDir", TestInstallation.create(tmp.resolve("sag"), "10.15").toString());
        project.setUserProperty("sumDir", TestInstallation.sum(tmp.resolve("sum"), failOn));
        ProjectHelper.configureProject(project, new File("examples/reinstall-fixes.xml"));
        project.executeTarget(project.getDefaultTarget());
        return project;
    }

    @Test
    void setsResultAndMessage() throws Exception {
        Project project = runExample("");

        assertEquals("true", project.getProperty("reinstall.result"));
        assertEquals(String.format("Offline reinstall of fixes in '%s' is successful", tmp.resolve("sag")),
                project.getProperty("reinstall.message"));
    }

    @Test
    void failsInStrictModeWhenEveryModeFails() throws Exception {
        // Failing on -installDir makes every SUM run fail, while the empty word list in the other
        // test lets the first, offline, run succeed.
        Project project = runExample("-installDir");

        assertEquals("false", project.getProperty("reinstall.result"));
        assertEquals(String.format("The reinstall of fixes in '%s' is not successful. "
                + "Please specify image path or empower credentials as an input.", tmp.resolve("sag")),
                project.getProperty("reinstall.message"));
    }
}
