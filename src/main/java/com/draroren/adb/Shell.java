/*
 * Runs a user-given ADB shell command on the device of the current Android connection and stores
 * its output in the _ADB_SHELL_OUTPUT context variable. test() reads the command, an optional
 * timeout and a log flag, and checks that the client is a connected AdbClient with a device. It
 * then runs run() on a worker thread, where executeShellCommand fills a CollectingOutputReceiver.
 * test() polls every 5 ms until the worker ends, the receiver is cancelled or a stop is requested.
 * _EXIT_CODE becomes 0 on success, 2 on a timeout and 1 otherwise.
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
import java.util.logging.Level;

/**
 * An ADB shell command.
 */
public class Shell extends DefaultJavaTestScript implements ParametrizedTestScript, Runnable, Constants {

    /**
     * Parameter names, read by test() as context variables.
     */
    public static final String PARAM_COMMAND = "command";
    public static final String PARAM_LOG     = "log";
    public static final String PARAM_TIMEOUT = "timeout";
    
    /** The name of the variable where the shell command output is stored. */
    public static final String VAR_SHELL_OUTPUT = "_ADB_SHELL_OUTPUT";
        
    /**
     * Hand-off state from test() to run(). All of these are assigned before the worker thread
     * starts. The worker writes exception.
     */
    IDevice device;
    String command;
    CollectingOutputReceiver receiver;       
    Integer timeout;
    Exception exception;
    
    
    /**
     * This method executes the shell command that the script was started with.
     */
    @Override
    public void test() {
        // Remains 1 on early returns and non-timeout failures. A timeout sets 2, and completion or
        // a cancelled run sets 0.
        int exitCode = 1;
        try {
            // Clears any output from an earlier command, so a failed or cancelled run leaves no
            // stale value in the variable.
            getContext().getVariables().remove(VAR_SHELL_OUTPUT);
            
            String cmd = getVariableAsString(PARAM_COMMAND);
            
            Boolean b = getVariableAsBoolean(PARAM_LOG);
            // A missing log parameter counts as false.
            boolean logResult = b != null && b.booleanValue();
            
            String stimeout = getVariableAsString(PARAM_TIMEOUT);
            // A blank or missing value gives null. A value such as "0" parses to 0, and run()
            // treats both null and 0 as no timeout.
            if (stimeout != null && !stimeout.trim().isEmpty()) {
                timeout = getContext().getParser().parseTime(stimeout, PARAM_TIMEOUT).intValue();
            } else {
                timeout = null;
            }
            
            // Here we retrieve the current device if any
            RemoteDesktopClient client = getContext().getClient();
            if (client == null || !client.isConnected() || !(client instanceof AdbClient)) {
                if (client != null && client.isConnected()) {
                    log("The shell command of '" + cmd + "' failed because the current connection ("
                            + client.getConnectString() + ") is not an Android Over ADB one!", Level.SEVERE);           
                } else {
                    log("The shell command of '" + cmd + "' failed because no Android device is connected!", Level.SEVERE);
                }
                // Goes through the finally block, so _EXIT_CODE is set to 1.
                return;
            }
            AdbClient cl = (AdbClient)client;
            IDevice dev = (IDevice)cl.getIDevice();
            // A connected ADB client with no device ends silently with exit code 1.
            if (dev == null) {
                return;
            }

            try {
                // A new receiver per run keeps the cancel flag and output of an earlier command
                // from carrying over.
                receiver = new CollectingOutputReceiver();
                device = dev;
                command = cmd;
                exception = null;
                
                // Here we execute the command in a separate thread because it can lag for a while and we 
                // want to be able to stop the script anytime.
                Thread t = new Thread(this);
                t.start();

                // Here we wait for the command termination or receiver cancellation or the script stop request
                while (t.isAlive() && !receiver.isCancelled()) {
                    // On a stop request, the receiver is cancelled and the loop is left without
                    // throwing StopRequestException. The worker thread is not waited for.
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
                    // Skipped when cancelled, so the variable stays removed. Set only after a
                    // complete run, with raw newlines.
                    String output = receiver.getOutput();
                    getContext().setVariable(VAR_SHELL_OUTPUT, output);
                    if (logResult) {
                        // Only the logged copy is changed. For example, "a\nb" is logged as
                        // "a<br/>b", while the variable keeps "a\nb".
                        output = output.replace("\n", "<br/>");
                        log("The shell command of '" + cmd + "' produced:\n" + output, Level.INFO);
                    }
                }
                exitCode = 0;
                
            } catch (Exception ex) {
                if (ex instanceof ShellCommandUnresponsiveException || ex instanceof TimeoutException) {
                    log("The shell command of '" + cmd + "' timed out (timeout=" + Utils.getTimePeriodForDisplay(timeout, false, true) + ")", Level.SEVERE);
                    // A ddmlib timeout or unresponsive-command exception gives exit code 2, the
                    // value the timeout hint promises.
                    exitCode = 2;
                } else {
                    log("The shell command of '" + cmd + "' failed with " + ex.getClass().getName() + ": " + ex.getMessage(), Level.SEVERE);
                }
            }

        } catch (StopRequestException ex) {
            // Passes a stop request on to the interpreter. The finally block still records the
            // exit code.
            throw ex;
            
        } catch (Exception e) {
            // Catches failures outside the inner try, such as parsing the timeout, with exit code
            // 1.
            e.printStackTrace();
        } finally {
            getContext().setVariable("_EXIT_CODE", exitCode);
        }
    }
    

    @Override
    public List<String> getParameters() {
        return Arrays.asList(new String[] {
            PARAM_COMMAND,
            PARAM_LOG,
            PARAM_TIMEOUT,
        });
    }

    @Override
    public List getParameterValues(String parameterName) {
        // Only the log flag has fixed values, offered as the strings true and false. The others
        // accept free input.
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
        String title = "ADB Shell Command";
        String desc = "<html><body>"
                + "Execute an <a href=\"" + ADB_SHELL_HELP_URL + "\">ADB shell command</a> on the Android device connected over<br/>"
                + "the <a href=\"" + ANDROID_OVER_ADB_URL + "\">Android Over ADB</a> connection. The command output will be stored<br/>"
                + "to the <code>" + VAR_SHELL_OUTPUT + "</code> variable. "
                + "For details see the <a href=\"http://www.vendor.example/robot/docs/plugins/adbextension.html#" + getClass().getSimpleName().toLowerCase() + "\">"
                + getClass().getSimpleName() + " specification</a>."
                + "</body></html>";
        
        p = new Preference(PARAM_COMMAND, 0, "Shell command", desc);
        p.setPreferredContainerName(title);
        p.setAcceptEmptyValue(false);
        p.setMandatory(true);
        p.setHint(title, "<html><body>"
                + "<p>Specify the shell command <b>without</b> the <code>\"adb shell\"</code> prefix. "
                + "For the list of available commands see the <a href=\"" + ADB_SHELL_HELP_URL + "\">ADB Documentation</a>.</p>"
                + "<p>For example, to list the contents of the <code>/sdcard</code> directory enter:</p>"
                + "<ul><code>ls /sdcard/*</code></ul>"
                + "<p>To print out the system log file:</p>"
                + "<ul><code>logcat -d</code></ul>"
                + "<p>To print out all application packages installed on the device:</p>"
                + "<ul><code>pm list packages</code></ul>"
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
                + "<ul><code>Log \"{" + VAR_SHELL_OUTPUT + "}\"</code></ul>"
                + "<a href=\"" + JAVA_SCRIPT_HELP_URL + "#log\">Java test scripts:</a>"
                + "<ul><code>log(getVariableAsString(\"" + VAR_SHELL_OUTPUT + "\"), java.util.logging.Level.INFO);</code></ul>"
                + "</html>");
        l.add(p);
        
        return l;
    }


    @Override
    public String getShortDescription() {
        return "Execute an ADB shell command on the Android device connected over the ADB connection.";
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
            // Chooses the executeShellCommand overload that takes the timeout only for a non-null,
            // non-zero value. For example, a timeout of 0 uses the overload without one.
            if (timeout != null && timeout != 0) {
                device.executeShellCommand(command, receiver, timeout);
            } else {
                device.executeShellCommand(command, receiver);
            }

        } catch (Exception ex) {
            // Saved for test() to rethrow, because this method runs on the worker thread.
            exception = ex;
        }
    }
}
