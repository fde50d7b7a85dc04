/*
 * Stand-in for the Robot host program, which loads this plug-in and is not served anywhere:
 * only the members that the plug-in calls.
 */
package com.draroren.robot;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Application wide resources: the program arguments, icons and strings.
 */
public class ApplicationSupport {

    /** The arguments the program was started with, kept by the ScriptRunner. */
    static String[] inputArguments;

    public static String[] getInputArguments() {
        return inputArguments;
    }

    /**
     * The host's icons are not here, so every icon is a blank 16x16 placeholder.
     */
    public static ImageIcon getImageIcon(String name) {
        return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }

    /**
     * The host's string resources. The one key the plug-in asks for names its options panel.
     */
    public static String getString(String key) {
        return "adbClient.pluginName".equals(key) ? "ADB Extension" : key;
    }
}
