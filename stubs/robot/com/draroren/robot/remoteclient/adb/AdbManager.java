/*
 * Stand-in for the Robot host program, which loads this plug-in and is not served anywhere:
 * only the members that the plug-in calls.
 */
package com.draroren.robot.remoteclient.adb;

import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.IDevice;
import com.draroren.robot.util.Utils;

/**
 * Finds Android devices through the ddmlib debug bridge. The bridge talks to an adb server that
 * is already running, on the port in ANDROID_ADB_SERVER_PORT (a system property, else the
 * environment), by default 5037.
 */
public class AdbManager {

    /** How long getDevice waits for the device when no timeout is given, in milliseconds. */
    public static final long DEFAULT_TIMEOUT = 5000L;

    /**
     * Returns the online device with the given serial number, or the first online device when
     * the serial is null.
     * @param timeout how long to wait for the device in milliseconds, null for DEFAULT_TIMEOUT.
     * @throws TimeoutException if no such device comes online in time.
     */
    public static IDevice getDevice(String serial, Long timeout) throws TimeoutException {
        AndroidDebugBridge.initIfNeeded(false);
        AndroidDebugBridge bridge = AndroidDebugBridge.createBridge();
        long end = System.currentTimeMillis() + (timeout == null ? DEFAULT_TIMEOUT : timeout);
        do {
            for (IDevice device : bridge.getDevices()) {
                if (device.isOnline() && (serial == null || serial.equals(device.getSerialNumber()))) {
                    return device;
                }
            }
            Utils.sleep(50L);
        } while (System.currentTimeMillis() < end);
        throw new TimeoutException("No Android device" + (serial == null ? "" : " '" + serial + "'")
                + " came online through the adb server at " + AndroidDebugBridge.getSocketAddress());
    }
}
