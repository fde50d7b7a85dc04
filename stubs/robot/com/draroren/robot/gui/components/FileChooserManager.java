/*
 * Stand-in for the Robot host program, which loads this plug-in and is not served anywhere:
 * only the members that the plug-in calls.
 */
package com.draroren.robot.gui.components;

import javax.swing.JFileChooser;

/**
 * Configures the file chooser that a file preference opens before it is shown.
 */
public interface FileChooserManager {

    void setFileChooser(JFileChooser chooser);
}
