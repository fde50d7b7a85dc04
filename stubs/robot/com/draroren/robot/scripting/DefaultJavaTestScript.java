/*
 * Stand-in for the Robot host program, which loads this plug-in and is not served anywhere:
 * only the members that the plug-in calls.
 */
package com.draroren.robot.scripting;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * The base of the Java test scripts. The host hands the script its context, then calls test().
 */
public class DefaultJavaTestScript {

    private ScriptingContext context;
    private final List<LogRecord> logRecords = new ArrayList<LogRecord>();

    public void test() {
    }

    public ScriptingContext getContext() {
        return context;
    }

    public void setContext(ScriptingContext context) {
        this.context = context;
    }

    /** Returns null for a variable that is not set. */
    public String getVariableAsString(String name) {
        Object value = context.getVariables().get(name);
        return value == null ? null : value.toString();
    }

    /** Returns null for a variable that is not set. */
    public Boolean getVariableAsBoolean(String name) {
        return context.getVariableAsBoolean(name);
    }

    /** Records a message in the execution log. */
    public void log(String message, Level level) {
        synchronized (logRecords) {
            logRecords.add(new LogRecord(level, message));
        }
    }

    /** Returns the records logged since the last call and forgets them. */
    public List<LogRecord> takeLogRecords() {
        synchronized (logRecords) {
            List<LogRecord> l = new ArrayList<LogRecord>(logRecords);
            logRecords.clear();
            return l;
        }
    }
}
