/*
 * Uninstalls an Android application package from the device behind the current ADB connection and
 * records the outcome in the _EXIT_CODE variable: 0 on success, 1 otherwise. test() resolves the
 * package the same way as the Stop command and checks that the connection is a live AdbClient with
 * a device. It then hands the device and package to run() on a worker thread through the device
 * and name fields. run() reports any failure through the exception field, which test() rethrows
 * after the thread ends; meanwhile test() polls for a stop request and interrupts the worker if
 * one arrives.
 */
package com.draroren.adb;

import com.android.ddmlib.IDevice;
import com.android.ddmlib.InstallException;
import com.android.ddmlib.ShellCommandUnresponsiveException;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.remoteclient.adb.AdbClient;
import com.draroren.robot.scripting.DefaultJavaTestScript;
import com.draroren.robot.scripting.ParametrizedTestScript;
import com.draroren.robot.scripting.StopRequestException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

/**
 * Uninstall an Android application package from the device. There is one
 * parameter - the full package name. If the package name is omitted the command
 * will uninstall the last application installed through the
 * <code>com.draroren.adb.Install</code> script.
 */
public class Uninstall extends DefaultJavaTestScript implements Constants, ParametrizedTestScript, Runnable {

    /**
     * The name of the parameter specifying the full name of the package.
     */
    public static final String PARAM_PACKAGE = "package";
    /** The reference to the device. */
    protected IDevice device;
    /** The name of the package. */
    protected String name;
    /** The exception thrown by the uninstallation thread. */
    protected Exception exception;

    @Override
    public void test() {
        // Starts as failure and is set to 0 only after the worker finished without an exception;
        // the finally block writes it on every path, including a rethrown stop request.
        int exitCode = 1;
        try {
            // This local variable shadows the name field, which is assigned from it just before
            // the worker starts.
            String name = getVariableAsString(PARAM_PACKAGE);
            if (name == null) {
                name = (String) getContext().get(Install.VAR_PACKAGE);
                // Same fallback order as Stop: the script variable, then the context variable,
                // then Install.lastPackage only during partial execution.
                if (name == null && getContext().getMasterInterpret().isPartiallyExecuting() && Install.lastPackage != null) {
                    name = Install.lastPackage;
                }
            }
            if (name == null) {
                // This exception is caught by the generic handler at the end of test() and only
                // printed, so the script goes on with _EXIT_CODE set to 1.
                throw new IllegalArgumentException("No package name was specified and no application has been recently installed through the " + Install.class.getName() + " script!");
            }

            RemoteDesktopClient client = getContext().getClient();
            // A connected client of another type reaches the second branch, and a missing or
            // disconnected client reaches the third; a connected AdbClient whose device is null
            // falls through with no message and exit code 1.
            if (client != null && client.isConnected() && client instanceof AdbClient) {
                AdbClient cl = (AdbClient) client;
                IDevice dev = (IDevice) cl.getIDevice();
                if (dev != null) {
                    try {
                        // The shared fields are set before start() so the worker sees them;
                        // clearing exception keeps an error from an earlier run from being
                        // rethrown here.
                        device = dev;
                        this.name = name;
                        exception = null;
                        // Uninstall in a separate thread so that a stop request can end the wait
                        Thread t = new Thread(this);
                        t.start();
                        while (t.isAlive()) {
                            if (getContext().getMasterInterpret().isStop()) {
                                t.interrupt();
                                // This stop is logged as a warning by the inner handler below
                                // and propagated.
                                throw new StopRequestException();
                            }
                            // Polling every 5 ms bounds how long a stop request waits before the
                            // worker is interrupted.
                            Thread.sleep(5);
                        }
                        if (exception != null) {
                            // Rethrowing the worker's exception routes it into the catch below,
                            // which picks the log message by the exception's type.
                            throw exception;
                        }
                        exitCode = 0;
                    } catch (Exception ex) {
                        // Timeouts get their own message. Everything else, including the
                        // InstallException built from the device's error text, gets the generic
                        // message with the exception class and text.
                        if ((ex instanceof ShellCommandUnresponsiveException) || ex instanceof TimeoutException) {
                            log("Failed to uninstall application package '" + name + "' from the Android device: Operation timed out", Level.SEVERE);
                        } else if (ex instanceof StopRequestException) {
                            log("The script was stopped while uninstalling application package '" + name + "' from the Android device. The uninstallation result is not known.", Level.WARNING);
                            throw ex;
                        } else {
                            log("Failed to uninstall application package '" + name + "' from the Android device: Operation failed with " + ex.getClass().getName() + ": " + ex.getMessage(), Level.SEVERE);
                        }
                    }
                }
            } else if (client != null && client.isConnected()) {
                log("Failed to uninstall application package '" + name + "' because the current connection (" + client.getConnectString() + ") is not an Android Over ADB one!", Level.SEVERE);
            } else {
                log("Failed to uninstall application package '" + name + "' because no Android device is connected!", Level.SEVERE);
            }

        } catch (StopRequestException ex) {
            // Stop requests propagate to end the script. Other failures, including the
            // missing-package error, only print a stack trace.
            throw ex;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            getContext().setVariable("_EXIT_CODE", exitCode);
        }
    }

    @Override
    public List<String> getParameters() {
        // Only the package parameter is exposed, unlike Stop, which also lists force and log.
        return Arrays.asList(new String[]{PARAM_PACKAGE});
    }

    @Override
    public List getParameterValues(String parameterName) {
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
        return "Uninstall an Android application from the device.";
    }

    @Override
    public void run() {
        try {
            // Runs on the worker thread. Fields set before Thread.start() are visible here. A
            // failure comes back as the error text, not as an exception.
            String error = device.uninstallPackage(name);
            // uninstallPackage returns null on success; any text it returns is wrapped in an
            // InstallException so test() logs it as a failure.
            if (error != null) {
                throw new InstallException(error);
            }
        } catch (Exception ex) {
            // The exception is stored rather than thrown, because a throw here would end only the
            // worker thread; test() reads the field after the thread is no longer alive.
            exception = ex;
        }
    }

    @Override
    public List<Preference> getVisualParameters() {
        List<Preference> l = new ArrayList<Preference>();
        String title = "ADB Uninstall";
        String desc = "<html><body><a href=\"http://developer.android.com/tools/help/adb.html#pm\">Uninstall</a> the specified application package from the Android device connected<br/>"
                + "over the <a href=\"" + ANDROID_OVER_ADB_URL + "\">Android Over ADB</a> connection. If the package name<br/>"
                + "is omitted the command will uninstall the last application installed through<br/>"
                + "the <code>com.draroren.adb.Install</code> script.<br/>"
                + "<br/>For details see the <a href=\"http://www.vendor.example/robot/docs/plugins/adbextension.html#" + this.getClass().getSimpleName().toLowerCase() + "\">"
                + this.getClass().getSimpleName() + " specification</a>.</body></html>";
        Preference p = new Preference(PARAM_PACKAGE, 22, "Application package (optional)", desc);
        // The package field gets a PackageListManager and is optional, so an empty value leads to
        // the fallback in test().
        p.setComponentManager(new PackageListManager());
        p.setPreferredContainerName(title);
        p.setAcceptEmptyValue(false);
        p.setMandatory(false);
        p.setHint(title, "<html><body><p>"
                + "Provide the application package to be uninstalled. You may use "
                + "the button on the right to browse the applications on the currectly"
                + " connected Android device. If you wish to uninstall the last "
                + "application installed using the <code>" + Install.class.getName()+ "</code> script you may"
                + " leave the package empty or specify it using the "
                + "<code>" + Install.VAR_PACKAGE + "</code> "
                + "variable as follows:</p><ul><code>{" + Install.VAR_PACKAGE + "}</code></ul>"
                + "</body></html>");

        l.add(p);
        return l;
    }
}
