/*
 * Drives the Swing form and the plug-in's dialogs end to end against the device that TestDevice
 * serves, and checks what the widgets show and what the scripts log. Each test opens a MainFrame
 * for a script class, or builds a dialog itself, and finds widgets by walking the component tree
 * with find. It then clicks buttons and polls with waitUntil until the UI or the log reaches the
 * expected state. Widget access goes through onEdt so that it runs on the event dispatch thread,
 * while buttons that open modal dialogs are pressed through clickLater so the test thread keeps
 * running. The frame field links showForm to close(), which disposes the form.
 */
package com.draroren.adb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.ddmlib.IDevice;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.components.StringComponent;
import com.draroren.robot.scripting.ScriptingContext;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 8-10 and 12: the command form and the plug-in's dialogs on the device stand-in. They need
 * an X display (xvfb-run).
 */
public class DialogsTest {

    /**
     * Each test gets a fresh folder; the device's file system is this machine's, so folders made
     * here also serve as device paths.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A new context is made before each test, over the client that TestDevice shares across the
     * whole JVM.
     */
    private ScriptingContext context;
    private MainFrame frame;

    @Before
    public void connect() throws Exception {
        // Only the first call in the JVM starts the server and connects; every call also sets the
        // adb.path preference again.
        context = new ScriptingContext(TestDevice.client());
    }

    @After
    public void close() throws Exception {
        // JUnit makes a new instance per test, so frame is null unless this test called showForm.
        if (frame != null) {
            onEdt(() -> {
                frame.dispose();
                return null;
            });
        }
    }

    /**
     * Runs the callable synchronously on the event dispatch thread and returns its value; an
     * Exception it throws is caught there and rethrown on the calling thread. Because
     * invokeAndWait is used, it must not be called from the event dispatch thread itself.
     */
    private static <T> T onEdt(Callable<T> call) throws Exception {
        // The references carry the value or the exception from the event thread back to the
        // caller.
        AtomicReference<T> result = new AtomicReference<T>();
        AtomicReference<Exception> error = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception ex) {
                error.set(ex);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    /**
     * Evaluates the condition on the event thread every 50 ms and fails after about 15 seconds. If
     * the condition holds on the first check, it returns at once; if it first holds on the third
     * check, it returns after about 100 ms.
     */
    private static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000L;
        while (!onEdt(condition)) {
            // Once the deadline has passed, this assertion fails the test with the description
            // given by the caller.
            assertTrue("Timed out waiting until " + what, System.currentTimeMillis() < end);
            Thread.sleep(50L);
        }
    }

    /** Waits for a showing window of the given type, and returns it. */
    private static <T extends Window> T waitForWindow(Class<T> type) throws Exception {
        AtomicReference<T> found = new AtomicReference<T>();
        // found keeps its value across polls; when several showing windows match, the last one in
        // getWindows order wins.
        waitUntil(type.getSimpleName() + " shows", () -> {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    found.set(type.cast(w));
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    /**
     * The single-method predicate that find applies to each candidate component.
     */
    interface Match<T> {
        boolean test(T component);
    }

    /** The first component of the type under root, depth first, that matches. */
    private static <T> T find(Component root, Class<T> type, Match<T> match) {
        // Pre-order: the root is tested before its children, and the first match in component
        // order is returned, or null when there is none.
        if (type.isInstance(root) && match.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof Container) {
            for (Component c : ((Container) root).getComponents()) {
                T found = find(c, type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Matches only on the exact button text, so a label change breaks the lookup.
     */
    private static AbstractButton button(Component root, String text) {
        return find(root, AbstractButton.class, b -> text.equals(b.getText()));
    }

    private MainFrame showForm(Class<?> script, Map<String, String> values) throws Exception {
        frame = onEdt(() -> {
            // The form gets the shared context, the script's class name and the initial field
            // values.
            MainFrame f = new MainFrame(context, script.getName(), values);
            f.setVisible(true);
            return f;
        });
        return frame;
    }

    private static void clickLater(AbstractButton button) {
        // The dialogs are modal: clicking from a later event keeps this thread free
        SwingUtilities.invokeLater(button::doClick);
    }

    /**
     * Selects the row first, then hands a synthetic MOUSE_CLICKED event straight to the viewer's
     * listener without going through the event queue. Its constructor arguments give the point (1,
     * 1) and a click count of 2, which make it a double-click.
     */
    private static void doubleClick(AndroidFileViewer viewer, int index) throws Exception {
        onEdt(() -> {
            viewer.list.setSelectedIndex(index);
            viewer.mouseClicked(new MouseEvent(viewer.list, MouseEvent.MOUSE_CLICKED, 0L, 0, 1, 1, 2, false));
            return null;
        });
    }

    @Test
    public void formRunsTheScriptWithItsValuesAndStopEndsIt() throws Exception {
        // With log set to true, the checkbox is expected to be ticked; the timeout is not given,
        // so its field should show the default.
        MainFrame form = showForm(Shell.class, Map.of("command", "echo from the form", "log", "true"));
        // The form's first text area is taken as the log, and its first checkbox as the log
        // option.
        JTextArea log = onEdt(() -> find(form, JTextArea.class, a -> true));
        assertTrue(onEdt(() -> find(form, JCheckBox.class, b -> true).isSelected()));
        // The timeout field shows the preference's default
        assertTrue(onEdt(() -> find(form, JTextField.class, f -> "0".equals(f.getText())) != null));
        AbstractButton run = button(form, "Run");
        onEdt(() -> {
            run.doClick();
            return null;
        });
        // Run is disabled while a script runs, so Run enabled again together with an exit code in
        // the log means the run has ended.
        waitUntil("the script ends", () -> run.isEnabled() && log.getText().contains("_EXIT_CODE="));
        String text = onEdt(log::getText);
        // The command's output lines are logged joined by <br/>, followed by the exit code 0.
        assertTrue(text, text.contains("INFO: The shell command of 'echo from the form' produced:\nfrom the form<br/>\n_EXIT_CODE=0\n"));

        // Stop cancels a silent command long before it ends
        onEdt(() -> {
            // The command field is found by its text starting with "echo", then given a command
            // that prints nothing for 4 seconds.
            find(form, JTextField.class, f -> f.getText().startsWith("echo")).setText("sleep 4");
            log.setText("");
            run.doClick();
            return null;
        });
        long start = System.currentTimeMillis();
        waitUntil("Stop is enabled", () -> button(form, "Stop").isEnabled());
        onEdt(() -> {
            button(form, "Stop").doClick();
            return null;
        });
        waitUntil("the script stops", () -> run.isEnabled() && log.getText().contains("_EXIT_CODE="));
        // Finishing under 3.5 s against a 4 s sleep shows that Stop cut the command short.
        assertTrue(System.currentTimeMillis() - start < 3500L);
        // A stopped command reports an exit code but no shell output variable.
        assertFalse(onEdt(log::getText), onEdt(log::getText).contains("_ADB_SHELL_OUTPUT="));
        // The stop request must not stay set on the master interpreter once the stopped run has
        // ended.
        assertFalse(context.getMasterInterpret().isStop());
    }

    @Test
    public void remoteFileButtonBrowsesTheDeviceFromTheFieldsPath() throws Exception {
        File dir = tmp.newFolder("device");
        File chosen = new File(dir, "chosen.txt");
        // The folder holds one subfolder and two files, so the listing order of folders before
        // files can be checked.
        assertTrue(chosen.createNewFile() && new File(dir, "other.txt").createNewFile() && new File(dir, "sub").mkdir());
        MainFrame form = showForm(Push.class, Map.of("remote", chosen.getPath()));
        // The field is located by the path that was passed in through the form's values.
        StringComponent remote = onEdt(() -> find(form, StringComponent.class, c -> chosen.getPath().equals(c.getText())));
        assertTrue(onEdt(() -> remote.getButton().isEnabled()));
        // A listing done before the modal dialog shows still fills the list
        AndroidFileViewer early = onEdt(() -> new AndroidFileViewer(remote.getButton(), (IDevice) TestDevice.client().getIDevice()));
        onEdt(() -> {
            early.pack();
            return null;
        });
        early.run();
        // The list becomes enabled once the listing has been put into it.
        waitUntil("the early listing fills the list", () -> early.list.isEnabled());
        onEdt(() -> {
            early.dispose();
            return null;
        });
        clickLater(remote.getButton());

        AndroidFileViewer viewer = waitForWindow(AndroidFileViewer.class);
        // It opens in the file's folder: "..", then the folders, then the files, the file selected
        waitUntil("the listing shows the file selected", () -> viewer.list.isEnabled() && "chosen.txt".equals(String.valueOf(viewer.list.getSelectedValue())));
        ListModel<?> model = onEdt(() -> viewer.list.getModel());
        // Expected order: "..", then the folders, then the files by name.
        assertEquals("[.., sub, chosen.txt, other.txt]", onEdt(() -> Collections.list(((javax.swing.DefaultListModel<?>) model).elements()).toString()));
        assertTrue(onEdt(() -> viewer.btnOk.isEnabled()));

        // ".." goes up and selects the folder it came from; a double-click on a folder enters it
        doubleClick(viewer, 0);
        waitUntil("the parent folder lists the folder", () -> "device".equals(String.valueOf(viewer.list.getSelectedValue())));
        // Double-clicking the selected "device" enters it again, which is seen by its four entries
        // with "sub" second.
        doubleClick(viewer, onEdt(() -> viewer.list.getSelectedIndex()));
        waitUntil("the folder is entered", () -> viewer.list.getModel().getSize() == 4 && viewer.list.getModel().getElementAt(1).toString().equals("sub"));
        onEdt(() -> {
            // Index 3 is other.txt; OK writes its full path back into the field.
            viewer.list.setSelectedIndex(3);
            viewer.btnOk.doClick();
            return null;
        });
        waitUntil("the viewer closes", () -> !viewer.isShowing());
        assertEquals(new File(dir, "other.txt").getPath(), onEdt(remote::getText));
    }

    @Test
    public void packageButtonListsTheDevicesPackagesAndReadsOneFromAnApk() throws Exception {
        // reinstall=true lets the install succeed even when the package is still on the server,
        // which keeps its packages for the whole JVM.
        TestDevice.run(context, new Install(), "file=" + TestDevice.apk(), "reinstall=true");
        assertEquals(0, TestDevice.exitCode(context));
        MainFrame form = showForm(Uninstall.class, Collections.emptyMap());
        StringComponent field = onEdt(() -> find(form, StringComponent.class, c -> true));

        clickLater(field.getButton());
        PackageDialog dialog = waitForWindow(PackageDialog.class);
        waitUntil("the packages are listed", () -> dialog.list.isEnabled() && dialog.list.getModel().getSize() > 0);
        // The installed package is expected at the top of the list.
        assertEquals(TestDevice.PACKAGE, onEdt(() -> dialog.list.getModel().getElementAt(0)));
        onEdt(() -> {
            dialog.list.setSelectedIndex(0);
            dialog.btnOk.doClick();
            return null;
        });
        waitUntil("the dialog closes", () -> !dialog.isShowing());
        assertEquals(TestDevice.PACKAGE, onEdt(field::getText));

        // Read from .apk: the chooser, then the package in a message whose first option chooses it
        onEdt(() -> {
            // The field is cleared so that the final assertion shows the .apk path wrote the name.
            field.setText("");
            return null;
        });
        clickLater(field.getButton());
        PackageDialog again = waitForWindow(PackageDialog.class);
        clickLater(button(again, "Read from .apk"));
        // showing() searches every showing window on each call, so the chooser is found however it
        // was opened.
        waitUntil("the chooser shows", () -> showing(JFileChooser.class) != null);
        onEdt(() -> {
            // The file is chosen through the chooser's API rather than by clicks.
            showing(JFileChooser.class).setSelectedFile(new File(TestDevice.apk()));
            showing(JFileChooser.class).approveSelection();
            return null;
        });
        waitUntil("the message shows", () -> showing(JOptionPane.class) != null);
        // The option pane's message is expected to be an array whose first element is a label
        // holding the HTML text.
        String message = onEdt(() -> ((JLabel) ((Object[]) showing(JOptionPane.class).getMessage())[0]).getText());
        assertTrue(message, message.contains("Package:  <code>" + TestDevice.PACKAGE + "</code>"));
        onEdt(() -> {
            // Setting the value to the option's text acts as pressing that option, which closes
            // the pane.
            showing(JOptionPane.class).setValue("Choose & Close");
            return null;
        });
        waitUntil("the dialog closes", () -> !again.isShowing());
        assertEquals(TestDevice.PACKAGE, onEdt(field::getText));
        // Removes the package again so that the server does not carry it into other tests.
        TestDevice.run(context, new Uninstall());
    }

    /** The first component of the type in a showing window, or null. */
    private static <T> T showing(Class<T> type) {
        for (Window w : Window.getWindows()) {
            // Windows are checked in getWindows order; hidden ones are skipped, and the first
            // match is returned.
            T c = w.isShowing() ? find(w, type, x -> true) : null;
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    @Test
    public void apkChooserShowsTheApplicationDetailsAndCopiesThem() throws Exception {
        // The chooser is never shown; Install adds the details accessory, which reacts to the
        // selected file.
        JFileChooser chooser = onEdt(() -> {
            JFileChooser c = new JFileChooser();
            new Install().setFileChooser(c);
            c.setSelectedFile(new File(TestDevice.apk()));
            return c;
        });
        JPanel details = (JPanel) chooser.getAccessory();
        // The details are polled because they can appear after the selection; labels 1 and 3 are
        // expected to hold the package and the activity.
        waitUntil("the details show", () -> TestDevice.PACKAGE.equals(((JLabel) details.getComponent(1)).getText()));
        assertEquals(TestDevice.ACTIVITY, onEdt(() -> ((JLabel) details.getComponent(3)).getText()));
        onEdt(() -> {
            button(details, "Copy").doClick();
            return null;
        });
        // Copy puts "package/activity" on the system clipboard, read back here as a string.
        assertEquals(TestDevice.PACKAGE + "/" + TestDevice.ACTIVITY,
                Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }
}
