/*
 * Runs ScriptRunner as a command-line user would: once in this JVM with two scripts in a row, and
 * once in a child JVM whose class path lacks ddmlib, to check the loader's error and exit code.
 */
package com.draroren.adb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draroren.robot.ScriptRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The start: ScriptRunner loads the plug-in and runs scripts against the device (jobs 1-7), and
 * the loader reports missing ADB libraries on the command line (job 11).
 */
public class ScriptRunnerTest {

    @Test
    public void runsInstallThenStartWithNoActivity() throws Exception {
        // Called only for its effects: it starts the server, sets the port property and sets
        // adb.path.
        TestDevice.client();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // After "-n", each script's class name is followed by its own name=value pairs; Start gets
        // none.
        int exitCode = ScriptRunner.run(new String[] { "-n", Install.class.getName(), "file=" + TestDevice.apk(), "reinstall=true",
                Start.class.getName() }, new PrintStream(out, true, "UTF-8"));
        String printed = out.toString("UTF-8");
        assertEquals(printed, 0, exitCode);
        assertTrue(printed, printed.startsWith("== " + Install.class.getName() + "\n_EXIT_CODE=0\n_ADB_INSTALLED_PACKAGE=" + TestDevice.PACKAGE
                + "\n_ADB_INSTALLED_ACTIVITY=" + TestDevice.ACTIVITY + "\n"));
        // Start, given no activity, uses the package and activity that Install just stored.
        assertTrue(printed, printed.contains("_ADB_SHELL_OUTPUT=Starting: Intent { cmp=" + TestDevice.PACKAGE + "/" + TestDevice.ACTIVITY + " }"));
    }

    @Test
    public void theLoaderReportsMissingLibrariesOnStandardError() throws Exception {
        // The plug-in and the host stand-in, without ddmlib
        String classes = new File(AdbLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", classes, "com.draroren.robot.ScriptRunner",
                "-n", Shell.class.getName(), "command=true").start();
        // Closing the child's input means it cannot wait on standard input.
        p.getOutputStream().close();
        String stdout = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String stderr = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        // The child must exit with 1; both streams are put in the message to help diagnose a
        // failure.
        assertEquals(stdout + stderr, 1, p.waitFor());
        assertTrue(stderr, stderr.contains("ERROR: The script uses the ADB Extension plugin but the path to the Android SDK is not configured or it is invalid."));
    }
}
