/*
 * Stand-in for the Robot host program, which loads this plug-in and is not served anywhere:
 * only the members that the plug-in calls.
 */
package com.draroren.robot.preferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's settings. A key that was never set answers the system property of that name, such
 * as -Dadb.path=/usr/lib/android-sdk.
 */
public class UserConfiguration {

    private static final UserConfiguration INSTANCE = new UserConfiguration();

    private final Map<String, String> values = new HashMap<String, String>();

    public static UserConfiguration getInstance() {
        return INSTANCE;
    }

    public synchronized String getString(String key) {
        return values.containsKey(key) ? values.get(key) : System.getProperty(key);
    }

    public synchronized void setString(String key, String value) {
        values.put(key, value);
    }
}
