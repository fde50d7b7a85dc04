/*
 * Builds the Activity Manager shell command that stops an Android application, as one string of
 * the form "am force-stop <package>" or "am kill <package>", and describes the script's parameters
 * for the editor. The package comes from the script's own variable first, then from the context
 * variable stored under Install.VAR_PACKAGE, and then, only during partial execution, from
 * Install.lastPackage. If none of these yields a package, an IllegalArgumentException is thrown.
 * The force flag picks between the two sub-commands.
 */
package com.draroren.adb;

import com.draroren.robot.preferences.Preference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stops or kills an application on the Android device connected over ADB
 * through the Activity Manager <code>am force-stop</code> or <code>am kill</code>
 * shell command.
 */
public class Stop extends Start {

    /**
     * Parameter names; they double as the variable names read in createShellCommand and as the
     * preference names built in getVisualParameters.
     */
    public static final String PARAM_PACKAGE = "package";
    public static final String PARAM_FORCE = "force";
    
    @Override
    protected String createShellCommand() {

        // An explicitly given package always wins; the fallbacks below run only when this is null.
        String pkg = getVariableAsString(PARAM_PACKAGE);
        // Fall back to the package installed last through the Install script
        if (pkg == null) {
            pkg = (String) getContext().get(Install.VAR_PACKAGE);
            // The static Install.lastPackage is consulted only when the context variable is absent
            // and the master interpret reports partial execution.
            if (pkg == null && getContext().getMasterInterpret().isPartiallyExecuting() && Install.lastPackage != null) {
                pkg = Install.lastPackage;
            }
        }
        if (pkg == null) {
            throw new IllegalArgumentException("No package name was specified and no application has been recently installed through the " + Install.class.getName() + " script!");
        }
        Boolean force = getVariableAsBoolean(PARAM_FORCE);
        // A missing force value counts as true, so only an explicit false picks the softer kill;
        // for example force=false with package com.example.app yields "am kill com.example.app",
        // while an unset force yields "am force-stop com.example.app".
        String cmd = (force == null || force.booleanValue()) ? "force-stop" : "kill";
        return "am " + cmd + " " + pkg;
    }

    @Override
    public List<String> getParameters() {
        // The list order is package, force, log, matching the order of the preferences built in
        // getVisualParameters.
        return Arrays.asList(new String[]{PARAM_PACKAGE, PARAM_FORCE, PARAM_LOG});
    }

    @Override
    public List<Preference> getVisualParameters() {
        List<Preference> l = new ArrayList<Preference>();
        String title = "Stop Command";
        String desc = "<html><body>"
                + "Stop/kill an application on the Android device connected over<br/>" +
                "the <a href=\"" + ANDROID_OVER_ADB_URL + "\">Android Over ADB</a> connection. The command calls internally<br/>"
                + "the Activity Manager <code>am force-stop &lt;package&gt;</code> shell command on the device. If the package name<br/>"
                + "is omitted the command will stop the last application installed through<br/>"
                + "the <code>com.draroren.adb.Install</code> script.<br/>" +
                "The shell command output will be stored to the <code>" + Shell.VAR_SHELL_OUTPUT + "</code> variable.<br/> For details see the <a href=\"http://www.vendor.example/robot/docs/plugins/adbextension.html#" 
                + this.getClass().getSimpleName().toLowerCase() + "\">"+ this.getClass().getSimpleName() + " specification</a>."
                + "</body></html>";
        // The package is optional so that leaving it out lets createShellCommand fall back to the
        // installed package; a PackageListManager is attached as the component manager.
        Preference p = new Preference(PARAM_PACKAGE, 22, "Application package (optional)", desc);
        p.setComponentManager(new PackageListManager());
        p.setPreferredContainerName(title);
        p.setAcceptEmptyValue(false);
        p.setMandatory(false);
        p.setHint(title, "<html><body>"
                + "<p>Specify the package name (optional). If the package name<br/>"
                + "is omitted the command will kill the last application installed through<br/>"
                + "the <code>com.draroren.adb.Install</code> script.<br/>"
                + "For details see the <a href=\"" + ADB_SHELL_HELP_URL + "\"><code>am kill/force-stop</code> shell commands</a>."
                + "</p></body></html>");
        l.add(p);
        
        p = new Preference(PARAM_FORCE, 3, "Force the application stop", null);
        p.setPreferredContainerName(title);
        // The default of true mirrors createShellCommand, which treats an unset force as
        // force-stop.
        p.setDefaultValue(true);
        p.setHint(title, "<html><body>"
                + "<p>The optional <code>" + PARAM_FORCE + "</code> parameter switches between"
                + " the forced stop (<code>am force-stop</code>) and kill (<code>am kill</code>)."
                + " The kill mode is a softer variant which may or may not close the app depending on"
                + " whether <quote>it is safe to kill and that will not impact the user experience</quote>."
                + " The default value is <b>on</b> (use <code>force-stop</code>)."
                + "</p><p>For details see the <a href=\"" + ADB_SHELL_HELP_URL + "\">"
                + "<code>am kill</code> shell command</a>.</p></body></html>");
        l.add(p);

        p = new Preference(PARAM_LOG, 3, "Record the output to the execution log", null);
        p.setPreferredContainerName(title);
        // Writing the command output to the execution log is off unless the user enables it.
        p.setDefaultValue(false);
        p.setHint(title, "<html><body>"
                + "<p>The optional <code>" + PARAM_LOG + "</code> parameter allows to write the"
                + " command output to the <a href=\"" + EXEC_LOG_HELP_URL + "\">execution log</a>."
                + " It has the same effect as if you execute the <b>Log</b> command after the"
                + " shell one as follows:</p><br><a href=\"" + TPR_SCRIPT_HELP_URL + "#log\">TPR test scripts:</a>"
                + "<ul><code>Log \"{" + Shell.VAR_SHELL_OUTPUT + "}\"</code></ul>"
                + "<a href=\"" + JAVA_SCRIPT_HELP_URL + "#log\">Java test scripts:</a>"
                + "<ul><code>log(getVariableAsString(\"" + Shell.VAR_SHELL_OUTPUT + "\"), java.util.logging.Level.INFO);</code></ul>"
                + "</body></html>");
        l.add(p);
        return l;
    }

    @Override
    public String getShortDescription() {
        return "Kill an application identified by the package on the Android device connected over the ADB connection.";
    }
}
