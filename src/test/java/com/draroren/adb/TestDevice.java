package com.draroren.adb;

import com.draroren.robot.ScriptRunner;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.remoteclient.adb.AdbClient;
import com.draroren.robot.scripting.DefaultJavaTestScript;
import com.draroren.robot.scripting.ScriptingContext;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.AdbDeviceServer;

/**
 * The device stand-in for the tests: one adb server stand-in per test JVM, on a free loopback
 * port, and an AdbClient connected to it through ddmlib.
 */
class TestDevice {

    static final String PACKAGE = "com.example.hello";
    static final String ACTIVITY = "com.example.hello.MainActivity";

    private static AdbClient client;

    /** Starts the stand-in and connects to it, once per JVM. */
    static synchronized AdbClient client() throws Exception {
        if (client == null) {
            AdbDeviceServer server = new AdbDeviceServer(0);
            // ddmlib reads the port once, when the bridge is first initialised
            System.setProperty("ANDROID_ADB_SERVER_PORT", Integer.toString(server.getPort()));
            Thread t = new Thread(server, "adb server stand-in");
            t.setDaemon(true);
            t.start();
            client = new AdbClient(null, 20000L);
        }
        UserConfiguration.getInstance().setString("adb.path", "/usr/lib/android-sdk");
        return client;
    }

    /** The test .apk, built by aapt from src/test/resources/hello/AndroidManifest.xml. */
    static String apk() throws Exception {
        return new File(TestDevice.class.getResource("/hello/hello.apk").toURI()).getAbsolutePath();
    }

    /**
     * Runs a script in the context as the host does, with the given name=value variables.
     * @return what the script logged and set, as the ScriptRunner prints it.
     */
    static String run(ScriptingContext context, DefaultJavaTestScript script, String... pairs) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (String pair : pairs) {
            int i = pair.indexOf('=');
            values.put(pair.substring(0, i), pair.substring(i + 1));
        }
        script.setContext(context);
        return ScriptRunner.runScript(script, values);
    }

    static int exitCode(ScriptingContext context) {
        return (Integer) context.getVariables().get("_EXIT_CODE");
    }
}
