/*
 * Stand-in for the Robot host program, which loads this plug-in and is not served anywhere:
 * only the members that the plug-in calls.
 */
package com.draroren.robot.scripting;

import com.draroren.robot.remoteclient.RemoteDesktopClient;

import java.util.HashMap;
import java.util.Map;

/**
 * The context that the scripts of one run share: a map of objects that the scripts hand on to
 * each other, the script variables, the connection, the interpret and the parser.
 */
public class ScriptingContext extends HashMap<String, Object> {

    private final Map<String, Object> variables = new HashMap<String, Object>();
    private final TestScriptInterpret interpret = new TestScriptInterpret();
    private final TokenParser parser = new TokenParser();
    private final RemoteDesktopClient client;

    public ScriptingContext(RemoteDesktopClient client) {
        this.client = client;
    }

    public RemoteDesktopClient getClient() {
        return client;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    /**
     * Returns null for a variable that is not set, else whether its text is "true".
     */
    public Boolean getVariableAsBoolean(String name) {
        Object value = variables.get(name);
        return value == null ? null : Boolean.valueOf(value.toString().trim());
    }

    public TestScriptInterpret getMasterInterpret() {
        return interpret;
    }

    public TokenParser getParser() {
        return parser;
    }
}
