/*
 * Implements a script command that copies a file or directory from the Android device of the
 * current ADB connection to a local path, plus the preference form used to edit its two
 * parameters. test() reads the "local" and "remote" variables and copies them, with the device,
 * into fields. It then runs the copy on a worker thread via run() and polls for a stop request
 * while it waits. The worker stores any failure in the exception field, which test() rethrows and
 * logs, and the outcome is published as the _EXIT_CODE variable. The form browses device files
 * through AndroidFileViewer and accepts local files or folders.
 */
package com.draroren.adb;

import com.android.ddmlib.IDevice;
import com.android.ddmlib.ShellCommandUnresponsiveException;
import com.android.ddmlib.TimeoutException;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.components.FileChooserManager;
import com.draroren.robot.gui.components.StringComponent;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.preferences.PreferenceComponentManager;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.remoteclient.adb.AdbClient;
import com.draroren.robot.scripting.DefaultJavaTestScript;
import com.draroren.robot.scripting.ParametrizedTestScript;
import com.draroren.robot.scripting.StopRequestException;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.JFileChooser;

/**
 * This Robot script command transfers files from the currently connected
 * Android device to the local file system.
 */
public class Pull
    extends DefaultJavaTestScript
    implements ParametrizedTestScript, Runnable, PreferenceComponentManager, ActionListener, FileChooserManager, Constants {
    
    public static final String PARAM_LOCAL = "local";
    public static final String PARAM_REMOTE = "remote";
    
    protected IDevice device;
    protected String local;
    protected String remote;
    /**
     * Written by run() on the worker thread and read by test() after the thread ends; reset to
     * null before each start.
     */
    protected Exception exception;
    
    /**
     * Remote path field captured in componentCreated, then read and written by the browse button
     * action.
     */
    private StringComponent remoteFileComponent;
    
    @Override
    public void test() {
        // Stays 1 on every failure path, including a missing device, a wrong connection type and a
        // stop; only a completed pull sets it to 0.
        int exitCode = 1;
        try {
            String local = getVariableAsString(PARAM_LOCAL);
            String remote = getVariableAsString(PARAM_REMOTE);
            IDevice dev = null;
            RemoteDesktopClient client = getContext().getClient();
            if (client != null && client.isConnected() && client instanceof AdbClient) {
                AdbClient cl = (AdbClient)client;
                dev = (IDevice)cl.getIDevice();
                // A connected ADB client without a device falls through with no log entry, leaving
                // the exit code at 1.
                if (dev != null) {
                    try {
                        // Start the pull operation on a separate thread so we
                        // may check for the stop request
                        this.device = dev;
                        // The locals in test() shadow these fields, so they are copied over
                        // explicitly for run() to see.
                        this.local = local;
                        this.remote = remote;
                        this.exception = null;
                        Thread t = new Thread(this);
                        t.start();
                        // Checks for a stop request about every 5 ms; on a stop the worker is
                        // interrupted and the script stops at once, without waiting for the pull
                        // to end.
                        while (t.isAlive()) {
                            if (getContext().getMasterInterpret().isStop()) {
                                t.interrupt();
                                throw new StopRequestException();
                            }
                            Thread.sleep(5);
                        }
                        // Moves the worker's failure onto this thread so the catch below can
                        // classify it.
                        if (exception != null)
                            throw exception;
                        exitCode = 0;
                    } catch (Exception ex) {
                        // Timeouts get their own message, a stop is logged as a warning and
                        // rethrown so the script halts, and anything else is logged with its class
                        // and message.
                        if (ex instanceof ShellCommandUnresponsiveException || ex instanceof TimeoutException) {
                            log("Failed to pull file " + remote + " from the Android device: Operation timed out.", Level.SEVERE);
                        } else if (ex instanceof StopRequestException) {
                            log("The script was stopped while pulling file " + remote + " from the Android device to " + local + ". The result of the operation is not known.", Level.WARNING);                            
                            throw ex;
                        } else {
                            log("Failed to pull file " + remote + " from the Android device: Operation failed with " + ex.getClass().getName() + ": " + ex.getMessage(), Level.SEVERE);
                        }
                    }
                }
            } else if (client != null && client.isConnected()) {
                log("Failed to pull file " + remote + " from the Android device because the current connection (" + client.getConnectString() + ") is not an Android Over ADB one!", Level.SEVERE);
            } else {
                log("Failed to pull file " + remote + " because no Android device is connected!", Level.SEVERE);
            }
        } catch (StopRequestException ex) {
            // StopRequestException is rethrown here so the generic handler below does not swallow
            // it.
            throw ex;
        } catch (Exception e) {
            e.printStackTrace();
            // The finally block still runs after this return, so _EXIT_CODE is set on this path
            // too.
            return;
        } finally {
            getContext().setVariable("_EXIT_CODE", exitCode);
        }
    }

    @Override
    public List<String> getParameters() {
        return Arrays.asList(new String[] {PARAM_LOCAL, PARAM_REMOTE});

    }
    @Override
    public List getParameterValues(String parameterName) {
        // No predefined values are offered for either parameter.
        return null;
    }
    @Override
    public void setParameters(Map<String, String> paramsAndValues) {
    }
    
    @Override
    public String getLongDescription() {
        return getShortDescription();
    }
    
    @Override
    public String getShortDescription() {
        return "Pull (copy) a file from the device to the local computer over the ADB bridge.";
    }

    @Override
    public void run() {
        try {
            String target = local;
            File localFile = new File(local);
            // When the local path is an existing directory, the remote file name is appended:
            // local "/tmp" and remote "/sdcard/data.txt" give "/tmp" + separator + "data.txt". A
            // remote path without '/' leaves the directory itself as the target.
            if (localFile.exists() && localFile.isDirectory()) {
                int i = remote.lastIndexOf('/');
                if (i >= 0)
                    target += File.separator + remote.substring(i+1);
            }
            device.pullFile(remote, target);
        } catch (Exception ex) {
            exception = ex;
        }
    }
    
    @Override
    public List<Preference> getVisualParameters() {
        List<Preference> l = new ArrayList<Preference>();
        Preference p;
        String title = "ADB Pull File";
        String desc = new StringBuilder()
                         .append("<html><body><a href=\"").append(ADB_FILE_HELP_URL).append("\">Pull (copy)</a> the specified remote file or directory from the Android device connected")
                         .append("<br/>over the <a href=\"").append(ANDROID_OVER_ADB_URL).append("\">Android Over ADB</a> connection to the local file system.")
                         .append("<br/>For details see the <a href=\"http://docs.example/robot/docs/plugins/adbextension.html#")
                         .append(this.getClass().getSimpleName().toLowerCase()).append("\">")
                         .append(this.getClass().getSimpleName()).append(" specification</a>.")
                         .append("</body></html>").toString();
        p = new Preference(PARAM_REMOTE, 22, "Remote file/dir", desc);
        // Registering this class as component manager makes componentCreated wire the field's
        // browse button to actionPerformed.
        p.setComponentManager(this);
        p.setPreferredContainerName(title);
        p.setAcceptEmptyValue(false);
        p.setMandatory(true);
        p.setHint(title, "<html><body><p>Provide the full path of the target file (directory) in the Android file system. You may use the button on the right to browse the file system of the currectly connected Android device.</p></body></html>");
        l.add(p);
        p = new Preference(PARAM_LOCAL, 8, "Local file/dir", null);
        p.setPreferredContainerName(title);
        p.setAcceptEmptyValue(false);
        // The local field's chooser is configured through setFileChooser so that directories can
        // be picked as well.
        p.setFileChooserManager(this);
        p.setMandatory(true);
        p.setHint(title, new StringBuilder()
                        .append("<html><body><p>Provide the full path of the source local file (directory). To specify the file relatively to one of the standard paths use one of the default path variables such as:</p>")
                        .append("<ul>")
                        .append("<li><code>_INSTALL_DIR</code> - the Robot installation directory,</li>")
                        .append("<li><code>_PROJECT_DIR</code> - home folder of the project the script belongs to,</li>")
                        .append("<li><code>_SCRIPT_DIR</code> - the script folder (TPR scripts only).</li>")
                        .append("</ul>")
                        .append("<p>For example, to copy the <code>data.txt</code> file stored in the project home folder enter:</p><br/>")
                        .append("<ul>")
                        .append("<code>\"{_PROJECT_DIR}").append(File.separator).append("data.txt\"</code>")
                        .append("</ul>")
                        .append("</body></html>")
                        .toString());
        l.add(p);
        return l;
    }

    @Override
    public void setFileChooser(JFileChooser chooser) {
        // Directories are allowed because run() accepts a local directory and places the pulled
        // file inside it.
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
    }

    @Override
    public void componentCreated(Preference p, Object component, Object container) {
        if (component instanceof StringComponent) {
            remoteFileComponent = (StringComponent)component;
            remoteFileComponent.getButton().addActionListener(this);
            boolean enabled = false;
            RemoteDesktopClient client = MainFrame.getInstance().getClient();
            if (client != null && client.isConnected() && client instanceof AdbClient) {
                AdbClient cl = (AdbClient)client;
                IDevice dev = (IDevice)cl.getIDevice();
                if (dev != null) {
                    enabled = true;
                }
            }
            // The browse button is enabled only if a device was reachable when the form was built;
            // a later connection change does not update it.
            remoteFileComponent.getButton().setEnabled(enabled);
        }        
    }

    @Override
    public void goingToLoad(Preference p, Object component, Object container, Object configuration) {
    }

    @Override
    public void savePerformed(Preference p, Object component, Object container, Object configuration) {
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The connection is checked again on each click; without an ADB device the click does
        // nothing.
        RemoteDesktopClient client = MainFrame.getInstance().getClient();
        if (client != null && client.isConnected() && client instanceof AdbClient) {
            AdbClient cl = (AdbClient)client;
            IDevice dev = (IDevice)cl.getIDevice();
            if (dev != null) {
                Component owner = (Component)e.getSource();
                AndroidFileViewer dlg = new AndroidFileViewer(owner, dev);
                String selected = remoteFileComponent.getText();
                if (selected != null && !selected.isEmpty())
                        dlg.setSelectedFile(selected);
                // Blocks until the viewer closes; a null result leaves the field unchanged.
                dlg.setVisible(true);
                String s = dlg.getSelectedFile();
                if (s != null) {
                    remoteFileComponent.setText(s);
                }                
            }
        }
        
    }
}
