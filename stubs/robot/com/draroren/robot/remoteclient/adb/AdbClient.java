/*
 * Stand-in for the Robot host program, which loads this plug-in and is not served anywhere:
 * only the members that the plug-in calls.
 */
package com.draroren.robot.remoteclient.adb;

import com.android.ddmlib.IDevice;
import com.draroren.robot.remoteclient.RemoteDesktopClient;

/**
 * The Android Over ADB connection: a connection to one device through the adb server.
 */
public class AdbClient implements RemoteDesktopClient {

    private final IDevice device;

    /**
     * Connects to the device with the given serial number, or to the first device when it is
     * null.
     * @throws TimeoutException if no such device comes online within the timeout (milliseconds,
     * null for the default).
     */
    public AdbClient(String serial, Long timeout) throws TimeoutException {
        device = AdbManager.getDevice(serial, timeout);
    }

    public boolean isConnected() {
        return device.isOnline();
    }

    public String getConnectString() {
        return "adb://" + device.getSerialNumber();
    }

    /** Returns the connected ddmlib IDevice. */
    public Object getIDevice() {
        return device;
    }
}
