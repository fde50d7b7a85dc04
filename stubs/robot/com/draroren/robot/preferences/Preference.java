/*
 * Stand-in for the Robot host program, which loads this plug-in and is not served anywhere:
 * only the members that the plug-in calls.
 */
package com.draroren.robot.preferences;

import com.draroren.robot.gui.components.FileChooserManager;

/**
 * One parameter of a command form: its name, type, label, description, hint and default value.
 * The types the plug-in uses are 0 text, 3 boolean, 8 file, 16 time and 22 text with a button.
 */
public class Preference {

    public static final int TYPE_TEXT = 0;
    public static final int TYPE_BOOLEAN = 3;
    public static final int TYPE_FILE = 8;
    public static final int TYPE_TIME = 16;
    public static final int TYPE_CUSTOM_STRING = 22;

    private final String name;
    private final int type;
    private final String label;
    private final String description;
    private PreferenceComponentManager componentManager;
    private FileChooserManager fileChooserManager;
    private String hint;
    private Object defaultValue;

    public Preference(String name, int type, String label, String description) {
        this.name = name;
        this.type = type;
        this.label = label;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public PreferenceComponentManager getComponentManager() {
        return componentManager;
    }

    public void setComponentManager(PreferenceComponentManager componentManager) {
        this.componentManager = componentManager;
    }

    public FileChooserManager getFileChooserManager() {
        return fileChooserManager;
    }

    public void setFileChooserManager(FileChooserManager fileChooserManager) {
        this.fileChooserManager = fileChooserManager;
    }

    /** The stand-in's form shows every preference in one container. */
    public void setPreferredContainerName(String name) {
    }

    /** The stand-in's form does not validate values; Run hands them to the script as they are. */
    public void setAcceptEmptyValue(boolean accept) {
    }

    public void setMandatory(boolean mandatory) {
    }

    public void setMinValue(int minValue) {
    }

    public String getHint() {
        return hint;
    }

    /** The hint becomes the tooltip of the preference's field; the title is not shown. */
    public void setHint(String title, String hint) {
        this.hint = hint;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
