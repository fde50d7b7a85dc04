/*
 * Stand-in for the Robot host program, which loads this plug-in and is not served anywhere:
 * only the members that the plug-in calls.
 */
package com.draroren.robot.preferences;

/**
 * Gets hold of the component that the command editor creates for a preference.
 */
public interface PreferenceComponentManager {

    void componentCreated(Preference p, Object component, Object container);

    void goingToLoad(Preference p, Object component, Object container, Object configuration);

    void savePerformed(Preference p, Object component, Object container, Object configuration);
}
