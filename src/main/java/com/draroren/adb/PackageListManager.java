/*
 * Connects a string preference field to PackageDialog. When the field's button is pressed, the
 * dialog opens for the device of the current Android over ADB connection, preselects the field's
 * current text and writes the chosen package back. componentCreated must run first, because it
 * captures the field that the button action reads and writes.
 */
package com.draroren.adb;

import com.android.ddmlib.IDevice;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.components.StringComponent;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.preferences.PreferenceComponentManager;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.remoteclient.adb.AdbClient;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * This class uses the {@link PackageDialog} to allow the user to pick
 * a package name into a string preference component.
 */
class PackageListManager implements PreferenceComponentManager, ActionListener {

    private StringComponent packageComponent;
    
    public void componentCreated(Preference p, Object component, Object container) {
        if (component instanceof StringComponent) {
            packageComponent = (StringComponent)component;
            packageComponent.getButton().addActionListener(this);
        }
    }

    public void goingToLoad(Preference p, Object component, Object container, Object configuration) {
    }

    public void savePerformed(Preference p, Object component, Object container, Object configuration) {
    }

    public void actionPerformed(ActionEvent e) {
        // Stays null unless the main window's client is a connected AdbClient; the dialog then
        // shows its no-device message and only the .apk route works.
        IDevice dev = null;
        RemoteDesktopClient client = MainFrame.getInstance().getClient();
        if (client != null && client.isConnected() && client instanceof AdbClient) {
            AdbClient cl = (AdbClient)client;
            dev = (IDevice)cl.getIDevice();
        }
        
        Component owner = (Component)e.getSource();
        PackageDialog dlg = new PackageDialog(owner, dev);
        String selected = packageComponent.getText();
        if (selected != null && !selected.isEmpty())
                dlg.setSelectedPackage(selected);
        // Blocks until the modal dialog is disposed, so the result is ready on the next line.
        dlg.setVisible(true);
        String s = dlg.getSelectedPackage();
        // A null result after Cancel leaves the field's existing text untouched.
        if (s != null) {
            packageComponent.setText(s);
        }
    }
    
}
