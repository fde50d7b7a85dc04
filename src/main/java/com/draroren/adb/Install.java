/*
 * Installs a local .apk on the Android device behind the script's ADB connection, then stores the
 * app's package and launchable activity in script variables. test() checks the connection and
 * hands the install to run() on a worker thread. It polls for a stop request, rethrows any
 * exception run() left in the shared exception field, and writes _EXIT_CODE. readPackage finds the
 * names with the SDK aapt tool, or by scraping AndroidManifest.xml from the archive when aapt
 * gives nothing. getVisualParameters, setFileChooser and the Accessory panel serve the GUI, where
 * choosing a file shows its names once they are read.
 */
package com.draroren.adb;

import com.android.ddmlib.IDevice;
import com.android.ddmlib.ShellCommandUnresponsiveException;
import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.components.FileChooserManager;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.remoteclient.adb.AdbClient;
import com.draroren.robot.scripting.DefaultJavaTestScript;
import com.draroren.robot.scripting.ParametrizedTestScript;
import com.draroren.robot.scripting.StopRequestException;
import com.draroren.robot.util.Utils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * test() sets device, file and reinstall before the worker thread starts, and run() reads them.
 * run() writes exception, and test() reads it only after that thread has ended.
 */
public class Install extends DefaultJavaTestScript implements Constants, ParametrizedTestScript, Runnable, FileChooserManager, ActionListener
{
    public static final String PARAM_FILE = "file";
    public static final String PARAM_REINSTALL = "reinstall";
    /**
     * Holds the installed package name. run() clears it before installing, so a failed install
     * leaves no stale value.
     */
    public static final String VAR_PACKAGE = "_ADB_INSTALLED_PACKAGE";
    public static final String VAR_ACTIVITY = "_ADB_INSTALLED_ACTIVITY";
    protected IDevice device;
    protected String file;

    protected Exception exception;
    protected boolean reinstall;

    /**
     * The exit code stays 1 on every path except a worker that finishes with no stored exception.
     * The finally block writes it even when a stop request propagates. Other failures are logged,
     * not thrown.
     */
    public void test() {
        int exitCode = 1;
        try {
            String file = getVariableAsString(PARAM_FILE);
            Boolean reinstallFlag = getContext().getVariableAsBoolean(PARAM_REINSTALL);
            // A missing reinstall variable counts as false, which matches the preference default.
            this.reinstall = reinstallFlag!=null && reinstallFlag.booleanValue();

            RemoteDesktopClient client = getContext().getClient();
            // All three checks must pass before the device is used. The else branches tell "no
            // connection" apart from "not an ADB connection". If the ADB client returns no device
            // object, nothing is logged and the exit code stays 1.
            if (client!=null && client.isConnected() && client instanceof AdbClient) {
                AdbClient adbClient = (AdbClient)client;
                Object obj = adbClient.getIDevice();
                if (obj!=null) {
                    try {
                        this.device = (IDevice)obj;
                        this.file = file;
                        // Cleared before each run, so an error left by an earlier call is not
                        // rethrown.
                        exception = null;
                        Thread t = new Thread(this);
                        t.start();

                        // Wait for operation end in a StopRequestException safe way
                        while (t.isAlive()) {
                            if (getContext().getMasterInterpret().isStop()) {
                                t.interrupt();
                                throw new StopRequestException();
                            }
                            Thread.sleep(5);
                        }

                        // Rethrow the exception if any
                        if (exception!=null)
                            throw exception;

                        exitCode = 0;
                    }
                    catch (Exception ex) {
                        // Timeouts get their own message. A StopRequestException is logged and
                        // rethrown so the outer catch passes it on. Every other exception is
                        // logged with its class name and message.
                        if (ex instanceof ShellCommandUnresponsiveException || ex instanceof TimeoutException)
                            log("Failed to install application " + file + " to the Android device: Operation timed out.", Level.SEVERE);
                        else if (ex instanceof StopRequestException) {
                            log("The script was stopped while installing application " + file + " to the Android device. The installation result is not known.", Level.WARNING);
                            throw ex;
                        }
                        else
                            log("Failed to install application " + file + " to the Android device: Operation failed with " + ex.getClass().getName() + ": " + ex.getMessage(), Level.SEVERE);
                    }
                }
            }
            else if (client==null || !client.isConnected())
                log("Failed to install application " + file + " because no Android device is connected!", Level.SEVERE);
            else
                log("Failed to install application " + file + " because the current connection (" + client.getConnectString() + ") is not an Android Over ADB one!", Level.SEVERE);
        }
        catch (StopRequestException ex) {
            // This catch must stay ahead of the generic one. Otherwise a stop request would be
            // swallowed and the script would keep running.
            throw ex;
        }
        catch (Exception e)
        {
            // Any other unexpected error is printed and ends the method. The finally block still
            // stores exit code 1.
            e.printStackTrace();
            return;
        }
        finally {
            getContext().setVariable("_EXIT_CODE", exitCode);
        }
    }

    public List<String> getParameters()
    {
        return Arrays.asList(new String[] {
                PARAM_FILE, PARAM_REINSTALL});
    }

    /**
     * Only the reinstall parameter has a fixed value list. For file and any other name the method
     * returns null.
     */
    public List getParameterValues(String parameterName)
    {
        if (PARAM_REINSTALL.equals(parameterName))
            return Arrays.asList("true", "false");
        else
            return null;
    }

    public void setParameters(Map<String,String> paramsAndValues)
    {
    }

    public String getLongDescription()
    {
        return getShortDescription();
    }

    public String getShortDescription()
    {
        return "Install an Android application (.apk) on the device.";
    }

    /**
     * Runs on the worker thread started by test().
     */
    @Override
    public void run() {
        try {
            // The names live both in the variable table and in the context map, so each is removed
            // from both places, and the static copies are reset, before installing. If
            // installation or reading fails, none of them keeps an old value.
            getContext().getVariables().remove(VAR_PACKAGE);
            getContext().remove(VAR_PACKAGE);
            lastPackage = null;
            getContext().getVariables().remove(VAR_ACTIVITY);
            getContext().remove(VAR_ACTIVITY);
            lastActivity = null;
            // No extra install arguments are passed, and reinstall goes straight through. A
            // failure here throws before the name lookup runs.
            device.installPackage(file, reinstall, new String[0]);

            // The names are read from the local file, not from the device, and only after the
            // install call has returned.
            String[] names = readPackage(file);
            String pkg = names[0];
            if (pkg!=null) {
                getContext().setVariable(VAR_PACKAGE, pkg);
                getContext().put(VAR_PACKAGE, pkg);
                lastPackage = pkg;
            }
            String act = names[1];
            if (act!=null) {
                getContext().setVariable(VAR_ACTIVITY, act);
                getContext().put(VAR_ACTIVITY, act);
                lastActivity = act;
            }
        }
        catch (Exception ex) {
            // Stored so that test() can rethrow it on the calling thread instead of losing it with
            // this thread.
            this.exception = ex;
        }
    }

    /**
     * Builds two preferences under one container title: the mandatory file path and the reinstall
     * checkbox.
     */
    public List<Preference> getVisualParameters() {
        List<Preference> l = new ArrayList<Preference>();

        String title = "ADB Install";
        String desc = "<html><body><a href=\"" + ADB_INSTALL_HELP_URL + "\">Install</a> a locally stored Android application (.apk) onto the Android device connected<br/>" +
                "over the <a href=\"" + ANDROID_OVER_ADB_URL + "\">Android Over ADB</a> connection. The application package name will be stored<br/>" +
                "to the <code>" + VAR_PACKAGE + "</code> variable which can be later used for uninstallation.<br/>" +
                "For details see the <a href=\"http://www.vendor.example/robot/docs/plugins/adbextension.html#" + this.getClass().getSimpleName().toLowerCase() + "\">" + this.getClass().getSimpleName() + " specification</a>." +
                "</body></html>";
        Preference p = new Preference(PARAM_FILE, 8, "Application file (.apk)", desc);
        // Makes the GUI call setFileChooser on this object, which adds the apk filter, the
        // remembered file and the Accessory panel.
        p.setFileChooserManager(this);
        p.setPreferredContainerName(title);
        // Shall the value be optional?
        p.setAcceptEmptyValue(false);
        // Mandatory preference?
        p.setMandatory(true);
        p.setHint(title, "<html><body>" +
            "<p>Provide the full path of the application file (.apk) in the local file system. To specify the file relatively to one of the standard paths use one of the default path variables such as:</p>" +
            "<ul>" +
            "<li><code>_INSTALL_DIR</code> - the Robot installation directory,</li>" +
            "<li><code>_PROJECT_DIR</code> - home folder of the project the script belongs to,</li>" +
            "<li><code>_SCRIPT_DIR</code> - the script folder (TPR scripts only).</li>" +
            "</ul>" +
            "<p>For example, to install the <code>myapp.apk</code> file stored in the project home folder enter:</p><br/>" +
            "<ul><code>\"{_PROJECT_DIR}" + File.separator +  "myapp.apk\"</code></ul>" +
            "</body></html>");
        l.add(p);

        p = new Preference(PARAM_REINSTALL, 3, "Reinstall the app if already installed", null);
        p.setPreferredContainerName(title);
        // Matches test(), which reads a missing value as false.
        p.setDefaultValue(Boolean.FALSE);
        p.setHint(title, "<html><body>" +
                "<p>Select this option if you want to reinstall the application even if the same version is already installed on the device. The default value is <code>false</code> (off; do not reinstall).</body></html>");
        l.add(p);
        
        return l;
    }

    // Hold the last selected file in the file chooser so it remains selected when opened again.
    static File lastAppFile = null;
    /**
     * Called for each chooser the GUI opens. Every call registers this object as an action
     * listener and attaches a new Accessory.
     */
    public void setFileChooser(JFileChooser chooser) {
        chooser.setFileFilter(new FileNameExtensionFilter("Android applications (*.apk)", "apk"));
        chooser.addActionListener(this);
        // lastAppFile is static, so the remembered file is shared by all instances of this script.
        if (lastAppFile!=null) {
            chooser.setCurrentDirectory(lastAppFile.getParentFile());
            chooser.setSelectedFile(lastAppFile);
        }
        chooser.setAccessory(new Accessory(chooser));
    }

    public void actionPerformed(ActionEvent e) {
        // Any action event from a chooser records that chooser's current selection.
        if (e.getSource() instanceof JFileChooser)
            lastAppFile = ((JFileChooser)e.getSource()).getSelectedFile();
    }

    /**
     * Static copies of the last names that run() stored. run() resets them to null before each
     * install.
     */
    static String lastPackage = null;
    static String lastActivity = null;

    /**
     * Obtain the package and activity names (if available) of the given application.
     * @param file  the full path to the apk file.
     * @return  an array where the first value is the package and the second value
     * is the activity. Values may be null. If the application contains no
     * manifest, null is returned.
     * @throws java.io.IOException
     */
    static String[] readPackage(String file) throws IOException {

        // First try to read through AAPT command
        String[] aaptResult = readPackageThroughAAPT(file);
        // aapt returns a non-null array even when it ran but printed neither name. So the ZIP
        // fallback runs only when aapt is absent, times out or fails.
        if (aaptResult!=null)
            return aaptResult;
        
        // If no aapt, try to read the file ZIP content and obtain the AndroidManifest.xml
        ZipFile zf = null;
        try {
            zf = new ZipFile(file);
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Only an entry named exactly AndroidManifest.xml at the archive root matches.
                if ("AndroidManifest.xml".equals(entry.getName())) {

                    long size = entry.getSize();

                    // This size is used for both the output stream and the read buffer. A
                    // 1000-byte entry gives 1001. An entry of 4095 bytes or more gives 4096.
                    int initSize = (int)Math.min(size+1, 4096);
                    ByteArrayOutputStream out = new ByteArrayOutputStream(initSize);
                    BufferedInputStream bin = new BufferedInputStream(zf.getInputStream(entry));
                    byte[] buffer = new byte[initSize];
                    int len;
                    while  ((len = bin.read(buffer)) != -1){
                         out.write(buffer, 0, len);
                    }
                    out.close();
                    // The bytes are decoded with the platform default charset and passed to
                    // retrievePackage, which keeps only identifier characters.
                    return retrievePackage(out.toString());
                }
            }
        }
        finally {
            // Close failures are ignored so they cannot replace the result or an exception already
            // thrown.
            if (zf!=null) try {zf.close();}catch (IOException ex) {}
        }
        // Reached when the archive has no manifest entry.
        return null;
    }

    /**
     * Read package and activity from the given application by using the AAPT command.
     * @param file  the path to the apk file.
     * @return an array of two strings, first value being the package name, second
     * being the activity name. Both values may be null. Null is also returned when
     * reading fails.
     */
    private static String[] readPackageThroughAAPT(String file) {
        // If the configured SDK has no aapt executable, this returns null and the caller falls
        // back to the archive.
        File aapt = getAapt();
        if (aapt!=null) {
            List<String> cmd = new ArrayList<String>();
            cmd.add(aapt.getAbsolutePath());
            cmd.add("dump");
            cmd.add("badging");
            cmd.add(file);
            StringBuilder out = new StringBuilder();
            try {

                // The constructor already launches the process. Stderr is discarded because errOut
                // is null.
                OSProcessThread thread = new OSProcessThread(cmd, out, null);
                // aapt gets 3000 ms. On timeout the interrupt makes the worker destroy the
                // process, and null sends the caller to the ZIP scan.
                long maxTime = System.currentTimeMillis() + 3000;
                thread.start();
                while (thread.isAlive()) {
                    Thread.sleep(2);
                    if (System.currentTimeMillis() >= maxTime) {
                        thread.interrupt();
                        return null;
                    }
                }
                
                String[] ret = new String[2];
                BufferedReader r = new BufferedReader(new StringReader(out.toString()));
                String line;
                while ((line = r.readLine())!=null) {
                    line = line.trim();
                    // Takes the text between name=' and the next quote. For example, the line
                    // package: name='com.example.app' versionCode='1' yields com.example.app.
                    if (line.startsWith("package:")) {
                        int index = line.indexOf("name='");
                        if (index>0) {
                            line = line.substring(index+"name='".length());
                            index = line.indexOf("'");
                            if (index>=0) {
                                line = line.substring(0, index);
                                ret[0] = line;
                            }
                        }
                    }
                    else if (line.startsWith("launchable-activity:")) {
                        // Same extraction for the launchable-activity line. A later matching line
                        // overwrites an earlier value only until both names are set.
                        int index = line.indexOf("name='");
                        if (index>0) {
                            line = line.substring(index+"name='".length());
                            index = line.indexOf("'");
                            if (index>=0) {
                                line = line.substring(0, index);
                                ret[1] = line;
                            }
                        }
                    }
                    // A small optimization to not read through all the file when both values are found
                    if (ret[0]!=null && ret[1]!=null)
                        break;
                }
                return ret;
            }
            catch (Exception ex) {
                // Any failure, including an interrupted wait or a failed launch, returns null so
                // readPackage tries the archive.
                ex.printStackTrace();
            }
        }
        return null;
    }
    
    /**
     * Find the AAPT executable under the SDK path stored in the user configuration.
     * @return the AAPT file or null if none found.
     */
    private static File getAapt() {
        // The SDK root comes from the adb.path setting. A missing value, or one that is not a
        // directory, means no aapt.
        String sdkPath = UserConfiguration.getInstance().getString("adb.path");
        if (sdkPath!=null) {
            File dir = new File(sdkPath);
            if (dir.isDirectory()) {
                // The executable name depends on the host OS.
                String name = System.getProperty("os.name").contains("Windows") ? "aapt.exe" : "aapt";

                // Step 1: Look into the build-tools folder
                File aaptFile = new File(dir, "build-tools");

                File[] dirs = aaptFile.listFiles();

                // Step 1.1: The build-tools folder exists. Choose the newest folder to get newest build-tools.
                if (dirs!=null) {
                    File newest = null;
                    for (File child : dirs) {
                        // The folder may be versioned one or the aapt file may be here directly
                        if (child.isDirectory()) 
                        {
                            // "Newest" means most recently modified, not highest version number.
                            if (newest==null || newest.lastModified() < child.lastModified())
                                newest = child;
                        }

                        // The aapt file may be here directly
                        else if (child.getName().equals(name) && child.canExecute())
                        {
                            // An executable aapt directly under build-tools is returned at once,
                            // even before all subfolders are compared.
                            return child;
                        }
                    }
                    // Step 1.1.1: Look for build-tools/{version}/aapt
                    if (newest!=null) {
                        // If the chosen folder has no executable aapt, older folders are not
                        // tried. The deep scan below runs instead.
                        aaptFile = new File(newest, name);
                        if (aaptFile.canExecute())
                            return aaptFile;
                    }
                }

                // Step 2: Provide a graceful fallback: perform a sloooow and deep search of aapt binary somewhere under the parent folder.
                List<File> l = Utils.findFile(dir, name, null, false, false, null, null);
                // The first executable match, in the order findFile returns them, wins.
                // Non-executable matches are skipped.
                if (l.size()>0) {                    
                    for (File child : l)
                        if (child.canExecute())
                            return child;
                }
            }
        }
        // Reached with no SDK path, no such directory or no executable aapt.
        return null;
    }
    
    // File chooser accessory showing the package and main activity of the selected application
    private class Accessory extends JPanel implements PropertyChangeListener, Runnable, ActionListener {

        /**
         * These labels are set on the event thread from the results of the reading thread.
         */
        JLabel pkg = new JLabel();
        JLabel act = new JLabel();

        /**
         * The file currently shown. It is written on the event thread and read by the reading
         * threads to detect a changed selection.
         */
        File file;
        Border border;
        JButton btnCopy = new JButton();

        public Accessory(JFileChooser owner) {
            super();
            setLayout(new GridBagLayout());
            add(new JLabel("Package: "),
                new GridBagConstraints(0, 0, 1, 1, 1.0d, 0.0d,
                    GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL,
                    new Insets(5, 5, 5, 5), 0, 0));
            add(pkg,
                new GridBagConstraints(0, 1, 1, 1, 1.0d, 0.0d,
                    GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL,
                    new Insets(5, 15, 5, 5), 0, 0));
            add(new JLabel("Main Activity: "),
                new GridBagConstraints(0, 2, 1, 1, 1.0d, 0.0d,
                    GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL,
                    new Insets(15, 5, 5, 5), 0, 0));
            add(act,
                new GridBagConstraints(0, 3, 1, 1, 1.0d, 0.0d,
                    GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL,
                    new Insets(5, 15, 5, 5), 0, 0));
            add(btnCopy,
                new GridBagConstraints(0, 4, 1, 1, 0.0d, 0.0d,
                    GridBagConstraints.CENTER,
                    GridBagConstraints.NONE,
                    new Insets(5, 15, 5, 5), 0, 0));

            border = BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), "Application Details");
            setBorder(border);
            btnCopy.setText("Copy");
            btnCopy.setToolTipText("Copy the package name and activity to the clipboard");
            btnCopy.setIcon(ApplicationSupport.getImageIcon("copy16.png"));
            btnCopy.addActionListener(this);
            // Listens on the chooser itself, so every selection or directory change reaches
            // propertyChange.
            owner.addPropertyChangeListener(this);
        }

        public void propertyChange(PropertyChangeEvent evt) {
            String prop = evt.getPropertyName();
            // Entering another directory hides the panel. Any other property leaves file unchanged
            // but still falls through, so the current file is read again.
            if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop))
                file = null;
            else if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop)) {
                file = (File)evt.getNewValue();
            }
            if (file!=null) {
                // Shows a reading placeholder and disables Copy until a result arrives. The
                // activity label keeps its old text meanwhile.
                setVisible(true);
                pkg.setText("Reading " + file.getName() + "...");
                btnCopy.setEnabled(false);
                // Each change starts a fresh reading thread. Older threads that are still running
                // drop their results through the checks in run().
                new Thread(this).start();
            }
            else {
                setVisible(false);
                pkg.setText(null);
                act.setText(null);
            }
        }

        public void run() {
            // Make a local copy in order for this variable not to be null'd during the operation
            File f = file;
            if (f!=null) {
                String pkg = null;
                String act = null;
                try {
                    // A null array from readPackage throws here and the exception is swallowed.
                    // Both labels then end up empty and Copy stays disabled.
                    String[] names = readPackage(f.getAbsolutePath());
                    // Thread safety: if the value was null'd or changed, do not bother
                    File current = file;
                    // If the selection changed while reading, the names stay null and the labels
                    // are left to the reader of the current file.
                    if (f.equals(current)) {
                        pkg = names[0];
                        act = names[1];
                    }
                }
                catch (Exception ex) {}

                // Final copies for the event-thread task. Both stay null if reading failed or the
                // selection moved on.
                final String pkgCopy = pkg;
                final String actCopy = act;

                // The labels are updated on the event thread. The check repeats there because the
                // selection can change again before this task runs.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (!f.equals(file))
                            return;
                        Accessory.this.pkg.setText(pkgCopy);
                        Accessory.this.act.setText(actCopy);
                        // Copy is enabled only when a package name was found.
                        btnCopy.setEnabled(pkgCopy!=null);
                    }
                });
            }
        }

        public void actionPerformed(ActionEvent e) {
            // Copies package and activity joined by a slash, e.g.
            // com.example.app/com.example.app.Main.
            String s = pkg.getText() + '/' + act.getText();
            StringSelection stringSelection = new StringSelection( s );
            Clipboard clpbrd = Toolkit.getDefaultToolkit ().getSystemClipboard ();
            clpbrd.setContents( stringSelection, null );
        }
    }
        
    // Reduce the manifest content to letters, digits, dots and underscores; runs of two or more other characters become a single space
    private static String filterText(String xml) {
        StringBuilder buf = new StringBuilder();
        char[] array = xml.toCharArray();
        int spaceCount = 0;
        for (char c : array) {
            if (Character.isLetter(c) || c=='.' || c=='_' || Character.isDigit(c)) {
                buf.append(c);
                spaceCount = 0;
            }
            else {
                // spaceCount counts consecutive non-identifier characters, and the space is added
                // at the second one. So a,b becomes ab, a,,b and a,,,,b both become a b, and no
                // space is added before the first kept character. Text with a single filler
                // character after every letter is thus joined back into words.
                if (spaceCount==1 && buf.length()>0)
                    buf.append(' ');
                spaceCount ++;
            }
        }
        return buf.toString();
    }

    /**
     * Returns a two-element array in which either entry may be null. The activity is set only when
     * an activity marker appears after the package and is followed by android.intent.action.MAIN.
     */
    private static String[] retrievePackage(String xml) {
        String content = filterText(xml);
        // The package name is what follows "package manifest " in the filtered text. Only letters,
        // digits, dots and underscores are copied, so the name ends at the first space or other
        // character. It can be an empty string, and it stays null when the prefix is absent.
        String prefix = "package manifest ";
        int index = content.indexOf(prefix);
        String[] ret = new String[2];
        if (index>=0) {
            // From here on, content starts after the package prefix, so the activity search below
            // looks only past the package name.
            content = content.substring(index + prefix.length());
            StringBuilder buf = new StringBuilder();
            for (char c : content.toCharArray())  {
                if (Character.isLetter(c) || Character.isDigit(c) || c=='.' || c=='_')
                    buf.append(c);
                else break;
            }
            ret[0] = buf.toString();
        }

        // Segment the content so we read only the first package/activity entry. Read activity
        prefix = " activity ";
        // The surrounding spaces keep identifiers that merely end in activity from matching.
        index = content.indexOf(prefix);
        if (index>=0) {
            content = content.substring(index + prefix.length());
            // Cuts at the last MAIN action, so the activity name is sought in the text before it.
            index = content.lastIndexOf("android.intent.action.MAIN");
            if (index>=0) {
                content = content.substring(0, index);
                // Try to segment the content to start at the last occurrence of the package name. Warning, the match may
                // be inaccurate as other identifiers containing the package name are matched too
                index = ret[0]!=null ? content.lastIndexOf(ret[0]) : -1;
                if (index>=0) {
                    content = content.substring(index);
                }

                StringBuilder buf = new StringBuilder();
                for (char c : content.toCharArray())  {
                    if (Character.isLetter(c) || Character.isDigit(c) || c=='.' || c=='_')
                        buf.append(c);
                    else break;
                }
                // Example: with package com.ex.app and text ending in com.ex.app.Main
                // android.intent.action.MAIN, reading starts at the last com.ex.app and stops at
                // the space, which gives com.ex.app.Main.
                ret[1] = buf.toString();
            }
        }

        
        return ret;
    }
}
