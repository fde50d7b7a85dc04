/*
 * Stand-in for the Robot host program, which loads this plug-in and is not served anywhere:
 * only the members that the plug-in calls.
 */
package com.draroren.robot.scripting;

/**
 * The state of the script execution that the scripts poll.
 */
public class TestScriptInterpret {

    private volatile boolean stop;

    /** True once the user asked the running script to stop. */
    public boolean isStop() {
        return stop;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

    /** The stand-in always runs whole scripts, never a selection of their lines. */
    public boolean isPartiallyExecuting() {
        return false;
    }
}
