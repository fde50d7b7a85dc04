/*
 * Stand-in for the Robot host program, which loads this plug-in and is not served anywhere: the
 * start, a short runner that does the host's part.
 */
package com.draroren.robot;

import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.remoteclient.adb.AdbClient;
import com.draroren.robot.scripting.DefaultJavaTestScript;
import com.draroren.robot.scripting.ScriptingContext;

import java.awt.EventQueue;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Runs the plug-in's scripts as the host does:
 * <pre>
 * ScriptRunner [-n|--nodisplay] SCRIPT [name=value ...] [SCRIPT [name=value ...] ...]
 * </pre>
 * It loads the plug-in, connects to the Android device through the adb server and runs the
 * scripts in order in one context. With -n it prints, under a line with each script's name, what
 * the script logged and set, and ends with the last script's exit code; without it, it opens the
 * main window with the first script's command form.
 */
public class ScriptRunner {

    /** The variables that are printed after each script when they are set. */
    private static final String[] RESULT_VARIABLES = { "_ADB_SHELL_OUTPUT", "_ADB_INSTALLED_PACKAGE", "_ADB_INSTALLED_ACTIVITY" };

    /** The threads that the plug-in started while it was loaded. */
    private static final Set<Thread> loaderThreads = new HashSet<Thread>();

    public static void main(String[] args) throws Exception {
        List<Call> calls = parse(args);
        if (calls.isEmpty()) {
            System.err.println("Usage: ScriptRunner [-n|--nodisplay] SCRIPT [name=value ...] [SCRIPT [name=value ...] ...]");
            System.exit(1);
        }
        if (List.of(args).contains("-n") || List.of(args).contains("--nodisplay")) {
            int exitCode = run(args, System.out);
            // The plug-in's loader reports missing libraries from a thread of its own through the
            // event thread: let both finish
            for (Thread t : loaderThreads) {
                t.join();
            }
            EventQueue.invokeAndWait(() -> {});
            System.exit(exitCode);
        }
        ScriptingContext context = start(args);
        EventQueue.invokeLater(() -> new MainFrame(context, calls.get(0).name, calls.get(0).values).setVisible(true));
    }

    /**
     * Loads the plug-in, connects to the device and runs the scripts in one context, printing to
     * out what each logged and set.
     * @return the last script's exit code.
     */
    public static int run(String[] args, PrintStream out) {
        ScriptingContext context = start(args);
        int exitCode = 1;
        for (Call call : parse(args)) {
            out.println("== " + call.name);
            try {
                out.print(runScript(createScript(call.name, context), call.values));
                Object code = context.getVariables().get("_EXIT_CODE");
                exitCode = code instanceof Integer ? (Integer) code : 1;
            } catch (ReflectiveOperationException | LinkageError | ClassCastException ex) {
                out.println("SEVERE: Failed to create script " + call.name + ": " + ex);
                exitCode = 1;
            }
        }
        return exitCode;
    }

    /**
     * Loads the plug-in as the host does, then connects to the device.
     * @return the context for the scripts, with a client or, when no device answers, none.
     */
    private static ScriptingContext start(String[] args) {
        ApplicationSupport.inputArguments = args;
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        try {
            Class.forName("com.draroren.adb.AdbLoader");
        } catch (ClassNotFoundException ex) {
            System.err.println("The ADB Extension plug-in is not on the class path: " + ex);
        }
        loaderThreads.addAll(Thread.getAllStackTraces().keySet());
        loaderThreads.removeAll(before);
        return new ScriptingContext(connect());
    }

    /** A script to run and the variables to run it with. */
    private static class Call {
        final String name;
        final Map<String, String> values = new LinkedHashMap<String, String>();

        Call(String name) {
            this.name = name;
        }
    }

    /**
     * Creates a script of the given class in the given context.
     * @throws LinkageError if the script's class or a class it uses can't be loaded.
     */
    public static DefaultJavaTestScript createScript(String name, ScriptingContext context) throws ReflectiveOperationException {
        DefaultJavaTestScript script = (DefaultJavaTestScript) Class.forName(name).getDeclaredConstructor().newInstance();
        script.setContext(context);
        return script;
    }

    /** Splits the arguments into script names, each followed by its name=value pairs. */
    private static List<Call> parse(String[] args) {
        List<Call> calls = new ArrayList<Call>();
        for (String arg : args) {
            int i = arg.indexOf('=');
            if (arg.equals("-n") || arg.equals("--nodisplay")) {
                continue;
            } else if (i > 0 && !calls.isEmpty()) {
                calls.get(calls.size() - 1).values.put(arg.substring(0, i), arg.substring(i + 1));
            } else {
                calls.add(new Call(arg));
            }
        }
        return calls;
    }

    /**
     * Connects to the first device of the adb server, or returns null when no device answers or
     * the ADB libraries are missing.
     */
    private static RemoteDesktopClient connect() {
        try {
            return new AdbClient(null, null);
        } catch (Throwable t) {
            System.err.println("No Android device is connected: " + t);
            return null;
        }
    }

    /**
     * Runs a script with the given variables, which are set for this call only. The script's
     * context must be set.
     * @return the script's log records as LEVEL: message, then _EXIT_CODE and the result
     * variables that are set, as NAME=value, one a line.
     */
    public static String runScript(DefaultJavaTestScript script, Map<String, String> values) {
        ScriptingContext context = script.getContext();
        context.getVariables().remove("_EXIT_CODE");
        context.getVariables().putAll(values);
        StringBuilder sb = new StringBuilder();
        try {
            script.test();
        } catch (Throwable t) {
            script.log("The script failed with " + t, Level.SEVERE);
        } finally {
            context.getVariables().keySet().removeAll(values.keySet());
            context.getMasterInterpret().setStop(false);
        }
        for (LogRecord r : script.takeLogRecords()) {
            sb.append(r.getLevel()).append(": ").append(r.getMessage()).append('\n');
        }
        Object code = context.getVariables().get("_EXIT_CODE");
        sb.append("_EXIT_CODE=").append(code == null ? 1 : code).append('\n');
        for (String name : RESULT_VARIABLES) {
            Object value = context.getVariables().get(name);
            if (value != null) {
                sb.append(name).append('=').append(value).append('\n');
            }
        }
        return sb.toString();
    }
}
