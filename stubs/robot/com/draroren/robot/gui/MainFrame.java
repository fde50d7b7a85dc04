/*
 * Stand-in for the Robot host program, which loads this plug-in and is not served anywhere:
 * only the members that the plug-in calls, and the command form that the host's editor builds.
 */
package com.draroren.robot.gui;

import com.draroren.robot.ScriptRunner;
import com.draroren.robot.gui.components.StringComponent;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.scripting.DefaultJavaTestScript;
import com.draroren.robot.scripting.ParametrizedTestScript;
import com.draroren.robot.scripting.ScriptingContext;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The host's main window, showing the command form of one script. Run hands the values of the
 * form to the script as its variables and runs it; Stop asks the running script to stop.
 */
public class MainFrame extends JFrame {

    private static MainFrame instance;

    private final ScriptingContext context;
    private DefaultJavaTestScript script;
    /** The field of each preference, by the preference name. */
    private final Map<String, JComponent> fields = new LinkedHashMap<String, JComponent>();
    private final JButton btnRun = new JButton("Run");
    private final JButton btnStop = new JButton("Stop");
    private final JTextArea log = new JTextArea(12, 60);

    /**
     * Creates the window with the command form of a script, a ParametrizedTestScript. When the
     * script can't be loaded, the window says why and Run stays disabled.
     * @param values the values to fill into the fields, by the preference name.
     */
    public MainFrame(ScriptingContext context, String scriptName, Map<String, String> values) {
        super("Robot - " + scriptName);
        this.context = context;
        // The plug-in's components ask for the main window while the form is built
        instance = this;
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        JPanel form = new JPanel(new GridBagLayout());
        String description;
        try {
            script = ScriptRunner.createScript(scriptName, context);
            description = createForm((ParametrizedTestScript) script, form, values);
        } catch (ReflectiveOperationException | LinkageError | ClassCastException ex) {
            description = "<html><body style='width: 500px'>The script " + scriptName + " could not be loaded: " + ex + "</body></html>";
            btnRun.setEnabled(false);
        }

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
        btnRun.addActionListener(e -> run());
        buttons.add(btnRun);
        btnStop.setEnabled(false);
        btnStop.addActionListener(e -> context.getMasterInterpret().setStop(true));
        buttons.add(btnStop);
        log.setEditable(false);

        JPanel south = new JPanel(new BorderLayout());
        south.add(buttons, BorderLayout.NORTH);
        south.add(new JScrollPane(log), BorderLayout.CENTER);
        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.add(new JLabel(description), BorderLayout.NORTH);
        content.add(form, BorderLayout.CENTER);
        content.add(south, BorderLayout.SOUTH);
        setContentPane(content);
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Adds a label and a field to the form for each preference of the script, filled with the
     * given value, else with the preference's default.
     * @return the description to show above the form: the first that a preference carries, else
     * the script's short description.
     */
    private String createForm(ParametrizedTestScript commands, JPanel form, Map<String, String> values) {
        String description = null;
        for (Preference p : commands.getVisualParameters()) {
            if (description == null) {
                description = p.getDescription();
            }
            JComponent field = createField(p, form);
            field.setToolTipText(p.getHint());
            String value = values.containsKey(p.getName()) ? values.get(p.getName())
                    : p.getDefaultValue() == null ? null : p.getDefaultValue().toString();
            setValue(field, value);
            int row = fields.size();
            fields.put(p.getName(), field);
            form.add(new JLabel(p.getLabel() + ":"), new GridBagConstraints(0, row, 1, 1, 0.0d, 0.0d,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            form.add(field, new GridBagConstraints(1, row, 1, 1, 1.0d, 0.0d,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        }
        return description == null ? commands.getShortDescription() : description;
    }

    /**
     * Creates the field for a preference: a check box for type 3, a text field with a file
     * chooser button for type 8, a StringComponent handed to the preference's component manager
     * for type 22, and a text field for the others.
     */
    private JComponent createField(Preference p, JPanel form) {
        if (p.getType() == Preference.TYPE_BOOLEAN) {
            return new JCheckBox();
        } else if (p.getType() == Preference.TYPE_CUSTOM_STRING) {
            StringComponent sc = new StringComponent();
            if (p.getComponentManager() != null) {
                p.getComponentManager().componentCreated(p, sc, form);
            }
            return sc;
        } else if (p.getType() == Preference.TYPE_FILE) {
            StringComponent sc = new StringComponent();
            sc.getButton().addActionListener(e -> {
                JFileChooser chooser = new JFileChooser();
                if (p.getFileChooserManager() != null) {
                    p.getFileChooserManager().setFileChooser(chooser);
                }
                if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                    sc.setText(chooser.getSelectedFile().getAbsolutePath());
                }
            });
            return sc;
        }
        return new JTextField(30);
    }

    private static void setValue(JComponent field, String value) {
        if (field instanceof JCheckBox) {
            ((JCheckBox) field).setSelected(Boolean.parseBoolean(value));
        } else if (field instanceof StringComponent) {
            ((StringComponent) field).setText(value);
        } else {
            ((JTextField) field).setText(value);
        }
    }

    /** Returns the field's value; null for an empty text, which leaves the variable unset. */
    private static String getValue(JComponent field) {
        String value;
        if (field instanceof JCheckBox) {
            value = Boolean.toString(((JCheckBox) field).isSelected());
        } else if (field instanceof StringComponent) {
            value = ((StringComponent) field).getText();
        } else {
            value = ((JTextField) field).getText();
        }
        return value == null || value.trim().isEmpty() ? null : value;
    }

    /** Runs the script off the event thread with the values of the form, then shows its log. */
    private void run() {
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (Map.Entry<String, JComponent> e : fields.entrySet()) {
            String value = getValue(e.getValue());
            if (value != null) {
                values.put(e.getKey(), value);
            }
        }
        btnRun.setEnabled(false);
        btnStop.setEnabled(true);
        log.append("Running " + script.getClass().getName() + " ...\n");
        new Thread(() -> {
            String result = ScriptRunner.runScript(script, values);
            SwingUtilities.invokeLater(() -> {
                log.append(result);
                btnRun.setEnabled(true);
                btnStop.setEnabled(false);
            });
        }, "Script").start();
    }

    /** Returns the main window, or null until it exists. */
    public static MainFrame getInstance() {
        return instance;
    }

    public RemoteDesktopClient getClient() {
        return context.getClient();
    }

    /**
     * Shows the options of a plug-in. The ADB Extension's one option is the Android SDK folder,
     * kept as adb.path in the user configuration.
     */
    public void showOptionsDialog(String panelKey, Object arg) {
        Object path = JOptionPane.showInputDialog(this, "Android SDK folder:", "Options - " + panelKey,
                JOptionPane.QUESTION_MESSAGE, null, null, UserConfiguration.getInstance().getString("adb.path"));
        if (path != null) {
            UserConfiguration.getInstance().setString("adb.path", path.toString().trim());
        }
    }
}
