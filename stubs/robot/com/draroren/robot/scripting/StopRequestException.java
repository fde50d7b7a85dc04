/*
 * Stand-in for the Robot host program, which loads this plug-in and is not served anywhere:
 * only the members that the plug-in calls.
 */
package com.draroren.robot.scripting;

/**
 * Thrown by a script to end its execution when the user asked it to stop.
 */
public class StopRequestException extends RuntimeException {
}
