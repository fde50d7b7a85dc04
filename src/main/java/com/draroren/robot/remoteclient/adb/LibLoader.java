package com.draroren.robot.remoteclient.adb;

/**
 * A helper class allowing to load Android related libraries to the class
 * loader.
 */
public class LibLoader {

    /**
     * Load the libraries.
     */
    public static void loadLibs() throws Throwable {
        // The result is discarded. The call serves only to initialize AdbManager and the classes
        // it uses.
        AdbManager.getDevice(null, null);
    }
}
