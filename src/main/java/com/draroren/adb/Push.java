/*
 * Defines a script command that copies a local file or directory to the Android device behind the
 * current ADB connection, together with its editor form. test() checks that the script's client is
 * a connected AdbClient with a device and stores the device and paths in fields. It then runs
 * run() on a worker thread, which calls pushFile. test() polls every 5 ms until the worker ends or
 * the interpreter asks to stop, rethrows any exception the worker saved, and records the outcome
 * in _EXIT_CODE. getVisualParameters, componentCreated and actionPerformed build the form and let
 * the remote path be picked by browsing the device's files.
 */
package com.draroren.adb;

import com.android.ddmlib.FileListingService;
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
 * A command to push a file to the Android device connected through the ADB bridge.
 */
public class Push extends DefaultJavaTestScript implements ParametrizedTestScript, Runnable, PreferenceComponentManager, ActionListener, FileChooserManager, Constants {

    /**
     * Names of the script parameters. test() reads them as context variables, and getParameters
     * and getVisualParameters list them.
     */
    public static final String PARAM_LOCAL = "local";
    public static final String PARAM_REMOTE = "remote";
    
    /**
     * Hand-off state between test() and run(). test() sets these fields before starting the worker
     * thread, and the worker reads them.
     */
    protected IDevice device;
    protected String local;
    protected String remote;
    /**
     * Set by run() when pushFile or the directory lookup throws. test() clears it before each push
     * and reads it after the worker ends.
     */
    protected Exception exception;
    
    /**
     * Null until componentCreated receives a StringComponent. actionPerformed reads and writes the
     * path text through it.
     */
    private StringComponent remoteFileComponent;
    
    /**
     * This method puts a file onto the Android device.
     */
    @Override
    public void test() {
        // Starts at 1, so every early return, logged failure or stray exception leaves 1 in
        // _EXIT_CODE through the finally block. Only a completed push reaches the assignment of 0.
        int exitCode = 1;
        try {
            String local = getVariableAsString(PARAM_LOCAL);
            String remote = getVariableAsString(PARAM_REMOTE);

            // Here we retrieve the current device if any
            RemoteDesktopClient client = getContext().getClient();
            // Passes only a connected AdbClient. A connected client of another kind gets its own
            // message, naming its connect string.
            if (client == null || !client.isConnected() || !(client instanceof AdbClient)) {
                if (client != null && client.isConnected()) {
                    log("Failed to push file " + local + " to the Android device because the current connection ("
                            + client.getConnectString() + ") is not an Android Over ADB one!", Level.SEVERE);           
                } else {
                    log("Failed to push file " + local + " because no Android device is connected!", Level.SEVERE);           
                }
                // Returning here still runs the finally block, so the exit code 1 is recorded.
                return;
            }
            AdbClient cl = (AdbClient)client;
            IDevice dev = (IDevice)cl.getIDevice();
            // A connected ADB client without a device ends the command with exit code 1 and no log
            // entry.
            if (dev == null) {
                return;
            }

            try {
                // These are assigned before t.start(), and Thread.start makes them visible to the
                // worker. Resetting exception keeps an error from an earlier push from being
                // rethrown for this one.
                device = dev;
                this.local = local;
                this.remote = remote;
                this.exception = null;
                
                // Here we execute the command in a separate thread because it can lag for a while and we 
                // want to be able to stop the script anytime.
                Thread t = new Thread(this);
                t.start();

                // Here we wait for the command termination or the script stop request
                while (t.isAlive()) {
                    // Interrupting does not ensure pushFile stops, so the result stays unknown.
                    // The StopRequestException thrown here is logged as a warning by the inner
                    // catch below and passed on, and the exit code stays 1.
                    if (getContext().getMasterInterpret().isStop()) {
                        t.interrupt();
                        throw new StopRequestException();
                    }

                    // Let other threads, especially the push thread run
                    Thread.sleep(5);
                }
                
                // Here we re-throw an exception that may have occurred in the push thread
                if (exception != null) {
                    // The loop ends only when isAlive() returns false, so the worker's write to
                    // exception is visible here. Rethrowing routes it into the catch below for
                    // classification.
                    throw exception;
                }
                exitCode = 0;
                
            } catch (Exception ex) {
                // Either ddmlib exception is reported as a timeout. Every other failure is logged
                // with its class and message. Both cases keep exit code 1.
                if (ex instanceof ShellCommandUnresponsiveException || ex instanceof TimeoutException) {
                    log("Failed to push file " + local + " to the Android device: Operation timed out.", Level.SEVERE);

                } else if (ex instanceof StopRequestException) {
                    log("The script was stopped while pushing file " + local + " to " + remote + " on the Android device. The result of the operation is not known.", Level.WARNING);
                    // A stop is logged as a warning rather than an error and then rethrown to the
                    // outer catch.
                    throw ex;
                    
                } else {
                    log("Failed to push file " + local + " to the Android device: Operation failed with " + ex.getClass().getName() + ": " + ex.getMessage(), Level.SEVERE);
                }
            }

        } catch (StopRequestException ex) {
            // A stop request goes on to the interpreter. The finally block still records the exit
            // code.
            throw ex;
            
        } catch (Exception e) {
            // Reached only by failures outside the inner try, such as reading the parameters.
            // These print a stack trace and leave exit code 1.
            e.printStackTrace();
        } finally {
            // Runs on every path, including a stop request, so _EXIT_CODE always reflects this
            // run.
            getContext().setVariable("_EXIT_CODE", exitCode);
        }
    }
    

    @Override
    public List<String> getParameters() {
        // The order here is the order of the parameters reported to the caller: local path first,
        // then remote.
        return Arrays.asList(new String[] {
            PARAM_LOCAL,
            PARAM_REMOTE,
        });
    }

    @Override
    public List getParameterValues(String parameterName) {
        // Neither parameter has a fixed list of allowed values.
        return null;
    }

    /**
     * Nothing is stored, because test() reads both values as context variables when it runs.
     */
    @Override
    public void setParameters(Map<String, String> paramsAndValues) {
    }

    @Override
    public String getLongDescription() {
        return getShortDescription();
    }

    @Override
    public String getShortDescription() {
        return "Push a local file to the device over the ADB bridge.";
    }
    
    /**
     * Pushes the local file to the device. Meant to be executed in a separate thread.
     */
    public void run() {
        try {
            // Works on a copy so that the remote field keeps the path the user gave, which test()
            // uses in its stop message.
            String target = remote;

            // Handle the case when the remote pathname is a directory and the local one is a file
            FileListingService.FileEntry fe = AndroidFileViewer.getEntryForPath(device, target);
            // If the remote path names an existing directory, the local file name is appended. For
            // example, local /tmp/data.txt with remote /sdcard becomes /sdcard/data.txt. A null
            // entry means the path is used exactly as given.
            if (fe != null && fe.isDirectory()) {
                target += "/" + new File(local).getName();
            }
            
            // Blocks this worker thread until the transfer ends. Any exception is saved rather
            // than thrown, because test() runs on another thread.
            device.pushFile(local, target);

        } catch (Exception ex) {
            // test() rethrows this once it sees the thread has ended.
            exception = ex;
        }
    }

    @Override
    public List<Preference> getVisualParameters() {
        // Builds two form fields, local and remote, grouped under the same container title.
        List<Preference> l = new ArrayList<Preference>();
        Preference p;
        String title = "ADB Push File";
        String desc = "<html><body>"
                + "<a href=\"" + ADB_FILE_HELP_URL + "\">Push (copy)</a> the specified local file or directory to the Android device connected<br/>"
                + "over the <a href=\"" + ANDROID_OVER_ADB_URL + "\">Android Over ADB</a> connection. "
                + "For details see the <a href=\"http://www.vendor.example/robot/docs/plugins/adbextension.html#" + getClass().getSimpleName().toLowerCase() + "\">"
                + getClass().getSimpleName() + " specification</a>."
                + "</body></html>";
        
        // Here we define the local file parameter (type 8)
        p = new Preference(PARAM_LOCAL, 8, "Local file/dir", desc);
        p.setPreferredContainerName(title);
        // Both settings together require a non-empty local path before the form is accepted.
        p.setAcceptEmptyValue(false);
        // Passes this object as the file chooser manager. Its setFileChooser lets the chooser
        // select directories as well as files.
        p.setFileChooserManager(this);
        p.setMandatory(true);
        p.setHint(title, "<html><body>"
                + "<p>Provide the full path of the target local file (directory). To specify the file relatively to one of the standard paths "
                + "use one of the default path variables such as:</p>"
                + "<ul>"
                    + "<li><code>_INSTALL_DIR</code> - the Robot installation directory,</li>"
                    + "<li><code>_PROJECT_DIR</code> - home folder of the project the script belongs to,</li>"
                    + "<li><code>_SCRIPT_DIR</code> - the script folder (TPR scripts only).</li>"
                + "</ul>"
                + "<p>For example, to copy the <code>data.txt</code> file into the project home folder enter:</p><br/>"
                + "<ul><code>\"{_PROJECT_DIR}" + File.separator + "data.txt\"</code></ul>"
                + "</body></html>");
        l.add(p);
        
        // Here we define the remote file parameter (type 22)
        p = new Preference(PARAM_REMOTE, 22, "Remote file/dir", null);
        // Registering this object as component manager is what lets componentCreated attach the
        // browse action to the remote field.
        p.setComponentManager(this);
        p.setPreferredContainerName(title);
        p.setAcceptEmptyValue(false);
        p.setMandatory(true);
        p.setHint(title, "<html><body>"
                + "<p>Provide the full path of the source file (directory) in the Android file system. You may use the button on the right to browse "
                + "the file system of the currectly connected Android device.</p>"
                 + "</body></html>");
        l.add(p);        
        
        return l;
    }

    @Override
    public void setFileChooser(JFileChooser chooser) {
        // Directories must be selectable because a whole local directory may be pushed.
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
    }

    @Override
    public void componentCreated(Preference p, Object component, Object container) {
        // Only a StringComponent is wired up. Other component types leave remoteFileComponent
        // unchanged.
        if (component instanceof StringComponent) {
            remoteFileComponent = (StringComponent)component;
            remoteFileComponent.getButton().addActionListener(this);
            
            // The browse button is enabled only if a connected ADB device exists when the field is
            // created. The state is not updated afterwards.
            boolean enabled = false;
            RemoteDesktopClient client = MainFrame.getInstance().getClient();
            if (client != null && client.isConnected() && (client instanceof AdbClient)) {
                AdbClient cl = (AdbClient)client;
                IDevice dev = (IDevice)cl.getIDevice();
                if (dev != null) {
                    enabled = true;
                }
            }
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
        // Checks the connection again on click, because it may have changed since the field was
        // created. Without a device, the click does nothing.
        RemoteDesktopClient client = MainFrame.getInstance().getClient();
        if (client != null && client.isConnected() && (client instanceof AdbClient)) {
            AdbClient cl = (AdbClient)client;
            IDevice dev = (IDevice)cl.getIDevice();
            if (dev != null) {
                Component owner = (Component)e.getSource();
                AndroidFileViewer dlg = new AndroidFileViewer(owner, dev);
                String selected = remoteFileComponent.getText();
                // Opens the browser at the path already typed, if there is one.
                if (selected != null && !selected.isEmpty()) {
                    dlg.setSelectedFile(selected);
                }
                dlg.setVisible(true);
                String s = dlg.getSelectedFile();
                // A null selection, such as a cancelled dialog, leaves the field text unchanged.
                if (s != null) {
                    remoteFileComponent.setText(s);
                }
            }
        }
    }
}
