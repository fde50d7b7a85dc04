/*
 * Shows the packages installed on an Android device in a modal list and returns the one the user
 * picks, or a package read from a local .apk file. Showing the dialog starts a background thread
 * that runs "pm list packages" in the device shell and fills a sorted list model. That thread then
 * passes run() itself to the Swing event thread, which installs the model and preselects the
 * requested package. The caller sets the package to preselect before showing the dialog and reads
 * getSelectedPackage() after it returns. Choose, Cancel and an accepted .apk each end the modal
 * wait by disposing the dialog.
 */
package com.draroren.adb;

import com.android.ddmlib.CollectingOutputReceiver;
import com.android.ddmlib.IDevice;
import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * This dialog displayes the list of packages installed on an Android device
 * and provides means to select one.
 */
class PackageDialog extends JDialog implements Runnable, ActionListener, ListSelectionListener {
    
    /**
     * Null when no device is connected; the dialog then shows only a message and offers the .apk
     * route.
     */
    IDevice device;
    /**
     * Holds the model built by the background fetch; null means the fetch has not started yet,
     * which is how run() tells its two passes apart.
     */
    ListModel packages;
    JList list = new JList<>();
    JButton btnOk = new JButton("Choose", ApplicationSupport.getImageIcon("ok15.gif"));
    private String selectedPackage = null;
    /**
     * Package to highlight once the list loads; while it stays null the first row is selected
     * instead.
     */
    private String packageToSelect = null;
    Component owningButton;

    PackageDialog(Component owningButton, IDevice device) {
        super(SwingUtilities.getWindowAncestor(owningButton), Dialog.ModalityType.APPLICATION_MODAL);
        this.owningButton = owningButton;
        String name = device == null ? "Package Viewer" : (device.getName() + " Packages");
        setTitle(name);
        this.device = device;
        JPanel pnl = new JPanel(new BorderLayout());
        pnl.add(new JScrollPane(list), BorderLayout.CENTER);
        
        JPanel south = new JPanel(new FlowLayout(FlowLayout.CENTER));
        btnOk.setEnabled(false);
        btnOk.setActionCommand("ok");
        btnOk.addActionListener(this);
        south.add(btnOk);
        
        JButton btnFromFile = new JButton("Read from .apk", ApplicationSupport.getImageIcon("open16.gif"));
        btnFromFile.setActionCommand("file");
        btnFromFile.addActionListener(this);
        south.add(btnFromFile);
        
        JButton btnCancel = new JButton("Cancel", ApplicationSupport.getImageIcon("cancel16.png"));        
        btnCancel.setActionCommand("cancel");
        btnCancel.addActionListener(this);        
        south.add(btnCancel);
        
        pnl.add(south, BorderLayout.SOUTH);
        setContentPane(pnl);
        // Closing the window frame does nothing, so the dialog ends only through the buttons or
        // the Escape handling registered with the cancel button.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        Utils.registerDialogForEscape(this, btnCancel);
        getRootPane().setDefaultButton(btnOk);
        list.setVisibleRowCount(12);
        // The list stays disabled while it holds the placeholder message, so that row can never
        // enable the Choose button.
        list.setEnabled(false);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        // Set some default wait message
        DefaultListModel model = new DefaultListModel();
        if (device != null) {
            model.add(0, "Wait while retrieving packages...");
        } else {
            model.add(0, "No device is currently connected.");
        }
        list.setModel(model);
        list.addListSelectionListener(this);
    }
    
    public void setVisible(boolean visible) {
        if (visible) {
            // Resetting the model makes each showing fetch a fresh package list.
            packages = null;
            pack();
            Dimension d = getSize();
            // Keeps the dialog at least 420 pixels wide, since pack() alone sizes it to the short
            // placeholder text.
            d.width = Math.max(d.width, 420);
            setSize(d);
            setLocationRelativeTo(getParent());
            // The thread must start before super.setVisible(true), because for this
            // application-modal dialog that call blocks until dispose.
            if (device != null) {
                new Thread(this).start();
            }
        }
        super.setVisible(visible);
    }
    
    @SuppressWarnings("unchecked")
	public void run() {
        if (packages == null) {
            CollectingOutputReceiver receiver = new CollectingOutputReceiver();
            DefaultListModel m = new DefaultListModel();
            // Assigned before the fetch so the event-thread pass finds a non-null model even when
            // the fetch throws; the list then shows whatever was added, possibly nothing.
            packages = m;

            try {
                device.executeShellCommand("pm list packages", receiver);
                BufferedReader reader = new BufferedReader(new StringReader(receiver.getOutput()));
                String line;
                List<String> l = new ArrayList<>();
                while ((line = reader.readLine()) != null) {
                    // Strips the prefix, so "package:com.example.app" becomes "com.example.app";
                    // lines without it are kept unchanged.
                    if (line.startsWith("package:")) {
                        line = line.substring("package:".length());
                    }
                    l.add(line);
                }
                Collections.sort(l);
                for (String s : l) {
                    m.add(m.getSize(), s);
                }
            } catch (Exception ex) {
                Utils.showErrorDialog(this, "Failed To Retrieve Packages", "Failed to retrieve packages from device " + device.getName(), ex, true);
            }

            // Skips the event-thread pass once the dialog has been disposed, for example after
            // Cancel during a slow fetch.
            if (isDisplayable())
                SwingUtilities.invokeLater(this);
        } else {
            list.setEnabled(true);
            list.setModel(packages);
            if (packages.getSize() > 0) {
                // Defaults to the first row; a packageToSelect that is not in the list also leaves
                // row 0 selected.
                int index = 0;
                if (packageToSelect != null) {
                    for (int i=0; i<packages.getSize(); i++) {
                        if (packageToSelect.equals(packages.getElementAt(i))) {
                            index = i;
                            break;
                        }
                    }
                }
                list.setSelectedIndex(index);
                Rectangle r = list.getUI().getCellBounds(list, index, index);
                if (r != null) {
                    // Doubling the height scrolls one extra row into view below the selected one.
                    r.height += r.height;
                    list.scrollRectToVisible(r);
                }
            }
        }
    }

    public void actionPerformed(ActionEvent e) {
        if ("ok".equals(e.getActionCommand())) {
            // The Choose button is enabled only while a row is selected, so a selected value is
            // expected here.
            selectedPackage = list.getSelectedValue().toString();
            dispose();
        } else if ("cancel".equals(e.getActionCommand())) {
            selectedPackage = null;
            dispose();
        } else if ("file".equals(e.getActionCommand())) {
            JFileChooser chooser = new JFileChooser();
            // The last chosen .apk is kept in a static field on Install, so the chooser reopens in
            // the same folder across dialogs.
            if (Install.lastAppFile != null) {
                    chooser.setCurrentDirectory(Install.lastAppFile.getParentFile());
                    chooser.setSelectedFile(Install.lastAppFile);
		}
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            FileFilter filter = new FileNameExtensionFilter("Android applications (*.apk)", "apk");
            chooser.setFileFilter(filter);
            chooser.setAcceptAllFileFilterUsed(false);

            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                File apk = chooser.getSelectedFile();
                Install.lastAppFile = apk;
                try {
                    // The first element is taken as the package name and the second as the
                    // activity shown in the confirmation.
                    String[] s = Install.readPackage(apk.getAbsolutePath());
                    String pkg = s[0];
                    if (pkg != null) {
                        String[] options = new String[] {"Choose & Close", "Cancel"};
                        Icon[] icons = new Icon[] { ApplicationSupport.getImageIcon("ok15.gif"), ApplicationSupport.getImageIcon("cancel16.png")};
                        int opt = Utils.showMessageDialog(this, "Package From APK", "<html><body>The " + apk.getName() + " file contains an application:<br/><br/><ul>"
                                + "Package:  <code>" + pkg + "</code><br/>"
                                + "Activity: <code>" + s[1] + "</code>"
                                + "</ul></body></html>", null, options, icons, options[0]);
                        // Only the first option, "Choose & Close", accepts the package and closes;
                        // the other choice leaves this dialog open.
                        if (opt == 0) {
                            selectedPackage = pkg;
                            dispose();
                        }
                    } else {
                        // A null package is routed into the same I/O error dialog as a read
                        // failure.
                        throw new IOException("Unknown .apk format! Please submit the app to the Acme support for review.");                                        
                    }
                } catch (IOException ex) {
                    Utils.showErrorDialog(this, "I/O Error", "Failed to retrieve the package from " + apk.getName() + ":\n" + ex.getMessage(), ex, true);
                }
            }
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Choose needs a device, the loaded and therefore enabled list, and a selected row.
        btnOk.setEnabled(device != null && list.isEnabled() && list.getSelectedIndex() >= 0);
    }

    public String getSelectedPackage() {
        return selectedPackage;
    }

    /**
     * Must be called before setVisible(true), because the modal call returns only after the dialog
     * has closed and the preselection has already happened.
     */
    public void setSelectedPackage(String packageToSelect) {
        this.packageToSelect = packageToSelect;
    }
    
}
