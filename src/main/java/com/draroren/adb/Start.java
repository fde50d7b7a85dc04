/*
 * Starts an Android activity by running "am start -n <activity>" through ADB on the device of the
 * current connection. createShellCommand builds the command from the activity parameter. Without
 * one, it falls back to the package and activity that Install left in the context or in its static
 * fields. test() then follows the same worker-thread pattern as Shell: run() executes the command
 * into a CollectingOutputReceiver, and test() polls for completion or a stop. The output goes into
 * Shell's _ADB_SHELL_OUTPUT variable, and _EXIT_CODE becomes 0, 1 or 2.
 */
package com.draroren.adb;

import com.android.ddmlib.CollectingOutputReceiver;
import com.android.ddmlib.IDevice;
import com.android.ddmlib.ShellCommandUnresponsiveException;
import com.android.ddmlib.TimeoutException;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.remoteclient.adb.AdbClient;
import com.draroren.robot.scripting.DefaultJavaTestScript;
import com.draroren.robot.scripting.ParametrizedTestScript;
import com.draroren.robot.scripting.StopRequestException;
import com.draroren.robot.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * An ADB <code>am start</code> command.
 */
public class Start extends DefaultJavaTestScript implements ParametrizedTestScript, Runnable, Constants {
    /**
     * Parameter names. The log and timeout names are the same strings Shell uses.
     */
    public static final String PARAM_ACTIVITY = "activity";
    public static final String PARAM_LOG     = "log";
    public static final String PARAM_TIMEOUT = "timeout";
    
    /**
     * Hand-off state from test() to run(), assigned before the worker thread starts. The worker
     * writes exception.
     */
    IDevice device;
    String command;
    CollectingOutputReceiver receiver;       
    Integer timeout;
    Exception exception;
    
    
    /**
     * Returns the shell command to run, or throws when no activity can be determined.
     */
    protected String createShellCommand() {
        String activity = getVariableAsString(PARAM_ACTIVITY);
        // Only a null parameter triggers the fallbacks below.
        if (activity == null) {
            String pkg = (String)getContext().get(Install.VAR_PACKAGE);
            String act = (String)getContext().get(Install.VAR_ACTIVITY);
            // Both context values are needed. For example, package com.mycompany.myapp and
            // activity .MyStartActivity give com.mycompany.myapp/.MyStartActivity.
            if (pkg != null && act != null) {
                activity = pkg + "/" + act;
                
            } else if (getContext().getMasterInterpret().isPartiallyExecuting()) {
                // Used only during partial execution, when the context holds no package and
                // activity. It reads the static values last recorded by Install.
                if (Install.lastActivity != null && Install.lastPackage != null) {
                    activity = Install.lastPackage + "/" + Install.lastActivity;
                }
            }
        }
        if (activity == null) {
            // test() calls this inside its outer try, so the exception ends there with a stack
            // trace, exit code 1 and no log entry.
            throw new IllegalArgumentException("No activity name was specified and no application has been "
                    + "recently installed through the " + Install.class.getName() + " script!");
        }
        // For example, the activity com.mycompany.myapp/.MyStartActivity gives "am start -n
        // com.mycompany.myapp/.MyStartActivity".
        return "am start -n " + activity;
    }
    
    /**
     * This method executes the shell command that the script was started with.
     */
    @Override
    public void test() {
        // Remains 1 unless the command completes or is cancelled (0) or times out (2).
        int exitCode = 1;
        try {
            // Clears Shell's output variable, which this command shares, so a previous Shell or
            // Start result cannot survive a failed run.
            getContext().getVariables().remove(Shell.VAR_SHELL_OUTPUT);
            
            Boolean b = getVariableAsBoolean(PARAM_LOG);
            boolean logResult = b != null && b.booleanValue();
            
            // Get specified timeout and log
            String stimeout = getVariableAsString(PARAM_TIMEOUT);
            if (stimeout != null && !stimeout.trim().isEmpty()) {
                // A blank or missing value gives null. run() treats both null and 0 as no timeout.
                timeout = getContext().getParser().parseTime(stimeout, PARAM_TIMEOUT).intValue();
            } else {
                timeout = null;
            }
            
            // Determine the command
            String command = createShellCommand();
            
            // Here we retrieve the current device if any
            RemoteDesktopClient client = getContext().getClient();
            // The command is built before this check, so a missing activity fails even when no
            // device is connected.
            if (client == null || !client.isConnected() || !(client instanceof AdbClient)) {
                if (client != null && client.isConnected()) {
                    log("The shell command of '" + command + "' failed because the current connection ("
                            + client.getConnectString() + ") is not an Android Over ADB one!", Level.SEVERE);           
                } else {
                    log("The shell command of '" + command + "' failed because no Android device is connected!", Level.SEVERE);
                }
                return;
            }
            AdbClient cl = (AdbClient)client;
            IDevice dev = (IDevice)cl.getIDevice();
            // No device means no log entry and exit code 1.
            if (dev == null) {
                return;
            }

            try {
                // A new receiver per run, so an earlier cancellation does not end this loop at
                // once.
                receiver = new CollectingOutputReceiver();
                device = dev;
                this.command = command;
                exception = null;
                
                // Here we execute the command in a separate thread because it can lag for a while and we 
                // want to be able to stop the script anytime.
                Thread t = new Thread(this);
                t.start();

                // Here we wait for the command termination or receiver cancellation or the script stop request
                while (t.isAlive() && !receiver.isCancelled()) {
                    // A stop request cancels the receiver and leaves the loop without throwing
                    // StopRequestException. The worker thread is not waited for.
                    if (getContext().getMasterInterpret().isStop()) {
                        receiver.cancel();
                        break;                        
                    }
                    
                    // Let other threads, especially the shell thread run
                    Thread.sleep(5);
                }
                
                // Here we re-throw an exception that may have occurred in the shell thread
                if (exception != null) {
                    // Rethrows a failure saved by run(), so the catch below can classify it.
                    throw exception;
                }
                
                // Here we write the output to log if the execution was not cancelled and to the variable
                if (!receiver.isCancelled()) {
                    // Reached only when the run was not cancelled. A cancelled run leaves the
                    // variable removed but still gives exit code 0.
                    String output = receiver.getOutput();
                    getContext().setVariable(Shell.VAR_SHELL_OUTPUT, output);
                    if (logResult) {
                        // Only the logged text gets <br/> line breaks. The variable keeps the raw
                        // output.
                        output = output.replace("\n", "<br/>");
                        log("The shell command of '" + command + "' produced:\n" + output, Level.INFO);
                    }
                }
                exitCode = 0;
                
            } catch (Exception ex) {
                if (ex instanceof ShellCommandUnresponsiveException || ex instanceof TimeoutException) {
                    log("The shell command of '" + command + "' timed out (timeout=" + Utils.getTimePeriodForDisplay(timeout, false, true) + ")", Level.SEVERE);
                    // A ddmlib timeout or unresponsive-command exception gives exit code 2.
                    exitCode = 2;
                } else {
                    log("The shell command of '" + command + "' failed with " + ex.getClass().getName() + ": " + ex.getMessage(), Level.SEVERE);
                }
            }

        } catch (StopRequestException ex) {
            // Passes a stop request on to the interpreter. The finally block still records the
            // exit code.
            throw ex;
            
        } catch (Exception e) {
            // Catches failures outside the inner try, including the exception from
            // createShellCommand, and leaves exit code 1.
            e.printStackTrace();
        } finally {
            getContext().setVariable("_EXIT_CODE", exitCode);
        }
    }
    

    @Override
    public List<String> getParameters() {
        // The order of the parameters as reported to the caller.
        return Arrays.asList(new String[] {
            PARAM_ACTIVITY,
            PARAM_LOG,
            PARAM_TIMEOUT
        });
    }

    @Override
    public List getParameterValues(String parameterName) {
        // Only the log flag has fixed values, offered as the strings true and false.
        if (PARAM_LOG.equals(parameterName)) {
            return Arrays.asList(new String[] {
                "true",
                "false"
            });
        }
        return null;
    }

    @Override
    public void setParameters(Map<String, String> paramsAndValues) {
    }
    
    @Override
    public List<Preference> getVisualParameters() {
        List<Preference> l = new ArrayList<Preference>();
        Preference p;
        String title = "Start Command";
        String desc = "<html><body>"
                + "Start an activity (an application) on the Android device connected over<br/>"
                + "the <a href=\"" + ANDROID_OVER_ADB_URL + "\">Android Over ADB</a> connection. The command calls internally<br/>"
                + "the Activity Manager <code>am start -n &lt;activity&gt;</code> shell command on the device. If the activity name<br/>"
                + "is omitted the command will start the last application installed through<br/>"
                + "the <code>com.draroren.adb.Install</code> script.<br/>"
                + "The shell command output will be stored to the <code>" + Shell.VAR_SHELL_OUTPUT + "</code> variable.<br/> "
                + "For details see the <a href=\"http://www.vendor.example/robot/docs/plugins/adbextension.html#" + getClass().getSimpleName().toLowerCase() + "\">"
                + getClass().getSimpleName() + " specification</a>."
                + "</body></html>";
        
        // Here we define the activity parameter
        p = new Preference(PARAM_ACTIVITY, 0, "Activity (optional)", desc);
        p.setPreferredContainerName(title);
        p.setAcceptEmptyValue(false);
        // The activity is optional, because createShellCommand can fall back to Install's package
        // and activity.
        p.setMandatory(false);
        p.setHint(title, "<html><body>"
                + "<p>Specify the activity name (optional). It has the format of:"
                + "<ul><code>[package]/[activity_class]</code></ul>where <code>package</code> is the application package name "
                + "and <code>activity_class</code> is the name of the main (default) activity class. "
                + "The latter may be specified through a full name or a simple class name through the dot notation. "
                + "For example, the following notation is equivalent:<ul>"
                + "com.mycompany.myapp/com.mycompany.myapp.MyStartActivity<br/><br/>"
                + "com.mycompany.myapp/.MyStartActivity</ul>"
                + "For details see the <a href=\"" + ADB_SHELL_HELP_URL + "\"><code>am start</code> shell command</a>."
                + "</p>"
                + "</body></html>");
        l.add(p);
        
        p = new Preference(PARAM_TIMEOUT, 16, "Timeout (zero sets off)", null);
        // A minimum and default of 0 match run(), where 0 means no timeout.
        p.setMinValue(0);
        p.setDefaultValue(0);
        p.setPreferredContainerName(title);
        p.setHint(title, "<html><body>"
                + "<p>The optional <code>" + PARAM_TIMEOUT + "</code> parameter "
                + "will make the command time out and finish with the exit code of 2 if it lasts longer than the specified time value. "
                + "To disable the timeout leave the value on zero.</p>"
                + "</html>");
        l.add(p);
        
        p = new Preference(PARAM_LOG, 3, "Record the output to the execution log", null);
        p.setPreferredContainerName(title);
        // The default of false matches test(), which treats a missing flag as false.
        p.setDefaultValue(false);
        p.setHint(title, "<html><body>"
                + "<p>The optional <code>" + PARAM_LOG + "</code> parameter "
                + "allows to write the command output to the <a href=\"" + EXEC_LOG_HELP_URL + "\">execution log</a>. It has the same effect as if you execute "
                + "the <b>Log</b> command after the shell one as follows:</p>"
                + "<br>"
                + "<a href=\"" + TPR_SCRIPT_HELP_URL + "#log\">TPR test scripts:</a>"
                + "<ul><code>Log \"{" + Shell.VAR_SHELL_OUTPUT + "}\"</code></ul>"
                + "<a href=\"" + JAVA_SCRIPT_HELP_URL + "#log\">Java test scripts:</a>"
                + "<ul><code>log(getVariableAsString(\"" + Shell.VAR_SHELL_OUTPUT + "\"), java.util.logging.Level.INFO);</code></ul>"
                + "</html>");
        l.add(p);
        
        return l;
    }


    @Override
    public String getShortDescription() {
        return "Start an activity on the Android device connected over the ADB connection.";
    }

    @Override
    public String getLongDescription() {
        return getShortDescription();
    }
    
    /**
     * Executes the shell command on the device. Meant to be executed in a separate thread.
     */
    public void run() {
        try {
            if (timeout != null && timeout != 0) {
                // Unlike Shell, this uses the overload with an explicit unit, passing the parsed
                // timeout as milliseconds. Null or 0 selects the overload without a timeout.
                device.executeShellCommand(command, receiver, timeout, TimeUnit.MILLISECONDS);
            } else {
                device.executeShellCommand(command, receiver);
            }

        } catch (Exception ex) {
            // Saved for test() to rethrow, because this method runs on the worker thread.
            exception = ex;
        }
    }
}
