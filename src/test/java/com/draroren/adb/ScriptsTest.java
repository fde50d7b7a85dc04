/*
 * Runs each ADB script through TestDevice.run in a fresh context and checks the _EXIT_CODE
 * variable, the variables the script sets and the text it logs. The installed packages live in the
 * server that the whole JVM shares, so tests that install remove the package again. Pushes and
 * pulls use temporary folders, since device paths are this machine's paths. The final tests check
 * that every script fails with a SEVERE log when there is no client or the client is not an ADB
 * one.
 */
package com.draroren.adb;

import static com.draroren.adb.TestDevice.exitCode;
import static com.draroren.adb.TestDevice.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.remoteclient.adb.AdbClient;
import com.draroren.robot.scripting.DefaultJavaTestScript;
import com.draroren.robot.scripting.ScriptingContext;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 1-7: the scripts run through their own test() in one context against the device
 * stand-in.
 */
public class ScriptsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AdbClient client;
    private ScriptingContext context;

    @Before
    public void connect() throws Exception {
        client = TestDevice.client();
        context = new ScriptingContext(client);
    }

    /**
     * Lists the packages through Shell and returns the stored output; this overwrites the shell
     * output variable in the context.
     */
    private String packages() {
        run(context, new Shell(), "command=pm list packages");
        return (String) context.getVariables().get(Shell.VAR_SHELL_OUTPUT);
    }

    @Test
    public void installThenStartStopAndUninstallFallBackOnTheInstalledPackage() throws Exception {
        // Install stores the package and activity in the context, and the later Start, Stop and
        // Uninstall, given no package, fall back on them.
        run(context, new Install(), "file=" + TestDevice.apk(), "reinstall=true");
        assertEquals(0, exitCode(context));
        assertEquals(TestDevice.PACKAGE, context.getVariables().get(Install.VAR_PACKAGE));
        assertEquals(TestDevice.ACTIVITY, context.getVariables().get(Install.VAR_ACTIVITY));
        assertTrue(packages().contains("package:" + TestDevice.PACKAGE));

        run(context, new Start());
        assertEquals(0, exitCode(context));
        assertEquals("Starting: Intent { cmp=" + TestDevice.PACKAGE + "/" + TestDevice.ACTIVITY + " }\n",
                context.getVariables().get(Shell.VAR_SHELL_OUTPUT));

        // log=true makes Stop log its command: force-stop by default, and am kill when
        // force=false.
        String log = run(context, new Stop(), "log=true");
        assertEquals(0, exitCode(context));
        assertTrue(log, log.contains("'am force-stop " + TestDevice.PACKAGE + "'"));
        log = run(context, new Stop(), "force=false", "log=true");
        assertTrue(log, log.contains("'am kill " + TestDevice.PACKAGE + "'"));

        run(context, new Uninstall());
        assertEquals(0, exitCode(context));
        assertFalse(packages().contains("package:" + TestDevice.PACKAGE));
        // Uninstalling it again fails
        log = run(context, new Uninstall());
        assertEquals(1, exitCode(context));
        assertTrue(log, log.contains("DELETE_FAILED_INTERNAL_ERROR"));
    }

    @Test
    public void installOfAnInstalledPackageFailsUnlessReinstalling() throws Exception {
        run(context, new Install(), "file=" + TestDevice.apk(), "reinstall=true");
        assertEquals(0, exitCode(context));
        // Without reinstall, no -r is sent, so the second install meets the package already
        // present.
        String log = run(context, new Install(), "file=" + TestDevice.apk());
        assertEquals(1, exitCode(context));
        assertTrue(log, log.contains("SEVERE: Failed to install application") && log.contains("INSTALL_FAILED_ALREADY_EXISTS"));
        // A failed install leaves no package behind for the scripts that fall back on it
        assertNull(context.get(Install.VAR_PACKAGE));
        // Removes the package explicitly, because the failed install stored none to fall back on.
        run(context, new Uninstall(), "package=" + TestDevice.PACKAGE);
    }

    @Test
    public void withoutTheSdkPathInstallReadsThePackageFromTheArchive() throws Exception {
        // The finally block calls TestDevice.client(), which reuses the connection and sets
        // adb.path again.
        UserConfiguration.getInstance().setString("adb.path", null);
        try {
            String apk = new File(getClass().getResource("/plain/plain.apk").toURI()).getPath();
            run(context, new Install(), "file=" + apk, "reinstall=true");
            assertEquals(0, exitCode(context));
            // With no SDK path, the package name comes from the archive itself.
            assertEquals("com.example.plain2", context.get(Install.VAR_PACKAGE));
            // The app has no launchable activity
            assertFalse(context.containsKey(Install.VAR_ACTIVITY));
            run(context, new Uninstall());
            assertEquals(0, exitCode(context));
        } finally {
            TestDevice.client();
        }
    }

    @Test
    public void startStopAndUninstallWithNothingInstalledFail() throws Exception {
        // A fresh context holds no installed package, so each script has nothing to act on and
        // exits with 1.
        for (DefaultJavaTestScript script : new DefaultJavaTestScript[] { new Start(), new Stop(), new Uninstall() }) {
            run(context, script);
            assertEquals(script.getClass().getName(), 1, exitCode(context));
        }
    }

    @Test
    public void pushIntoAFolderTakesTheLocalName() throws Exception {
        File local = tmp.newFile("data.txt");
        Files.write(local.toPath(), "pushed".getBytes());
        File remote = tmp.newFolder("sdcard");
        // remote is an existing folder, so the file keeps its local name inside it.
        run(context, new Push(), "local=" + local, "remote=" + remote);
        assertEquals(0, exitCode(context));
        assertEquals("pushed", new String(Files.readAllBytes(new File(remote, "data.txt").toPath())));
        // A remote path that does not exist names the new file, and its folders are created
        run(context, new Push(), "local=" + local, "remote=" + remote + "/new/copy.txt");
        assertEquals("pushed", new String(Files.readAllBytes(new File(remote, "new/copy.txt").toPath())));
    }

    @Test
    public void pullIntoAFolderTakesTheRemoteName() throws Exception {
        File remote = tmp.newFile("log.txt");
        Files.write(remote.toPath(), "pulled".getBytes());
        File local = tmp.newFolder("here");
        run(context, new Pull(), "remote=" + remote, "local=" + local);
        assertEquals(0, exitCode(context));
        assertEquals("pulled", new String(Files.readAllBytes(new File(local, "log.txt").toPath())));

        // A remote file that does not exist makes the pull fail with exit code 1.
        String log = run(context, new Pull(), "remote=" + remote + ".missing", "local=" + local);
        assertEquals(1, exitCode(context));
        assertTrue(log, log.contains("SEVERE: Failed to pull file"));
    }

    @Test
    public void shellStoresTheOutputAndLogsIt() throws Exception {
        // Both echo commands run as one shell command; the stored output keeps the newlines, while
        // the log joins the lines with <br/>.
        String log = run(context, new Shell(), "command=echo one; echo two", "log=true");
        assertEquals(0, exitCode(context));
        assertEquals("one\ntwo\n", context.getVariables().get(Shell.VAR_SHELL_OUTPUT));
        assertTrue(log, log.contains("INFO: The shell command of 'echo one; echo two' produced:\none<br/>two<br/>"));
    }

    @Test
    public void shellSilentPastItsTimeoutEndsWithExitCode2() throws Exception {
        // A 3 s sleep against a 500 ms timeout ends with exit code 2, not the failure code 1, and
        // stores no output.
        String log = run(context, new Shell(), "command=sleep 3", "timeout=500");
        assertEquals(2, exitCode(context));
        assertTrue(log, log.contains("SEVERE: The shell command of 'sleep 3' timed out (timeout=500)"));
        assertNull(context.getVariables().get(Shell.VAR_SHELL_OUTPUT));
    }

    /** Every script fails with a SEVERE log and exit code 1 without a usable connection. */
    private void assertEveryScriptFails(ScriptingContext context, String message) throws Exception {
        // Every script gets the same pairs and reads the ones it needs, so each one reaches its
        // connection check.
        DefaultJavaTestScript[] scripts = { new Install(), new Uninstall(), new Push(), new Pull(), new Shell(), new Start(), new Stop() };
        for (DefaultJavaTestScript script : scripts) {
            String log = run(context, script, "file=" + TestDevice.apk(), "package=" + TestDevice.PACKAGE,
                    "local=/tmp", "remote=/tmp", "command=true", "activity=" + TestDevice.PACKAGE + "/.Main");
            assertEquals(script.getClass().getName(), 1, exitCode(context));
            // The SEVERE message must be the first thing logged.
            assertTrue(script.getClass().getName() + ": " + log, log.startsWith("SEVERE: ") && log.contains(message));
        }
    }

    @Test
    public void scriptsFailWithoutAClient() throws Exception {
        // A null client stands for no connection at all.
        assertEveryScriptFails(new ScriptingContext(null), "no Android device is connected");
    }

    @Test
    public void scriptsFailOnAConnectionThatIsNotAnAdbOne() throws Exception {
        // This client overrides only isConnected and getConnectString; the expected message quotes
        // the connect string.
        RemoteDesktopClient vnc = new RemoteDesktopClient() {
            public boolean isConnected() {
                return true;
            }

            public String getConnectString() {
                return "rfb://localhost:5900";
            }
        };
        assertEveryScriptFails(new ScriptingContext(vnc), "(rfb://localhost:5900) is not an Android Over ADB one");
    }
}
