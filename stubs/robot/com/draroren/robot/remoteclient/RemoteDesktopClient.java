/*
 * Stand-in for the Robot host program, which loads this plug-in and is not served anywhere:
 * only the members that the plug-in calls.
 */
package com.draroren.robot.remoteclient;

/**
 * A connection to the system under test.
 */
public interface RemoteDesktopClient {

    boolean isConnected();

    String getConnectString();
}
