/*
 * Stand-in for the Robot host program, which loads this plug-in and is not served anywhere:
 * only the members that the plug-in calls.
 */
package com.draroren.robot.scripting;

/**
 * Parses the values of script parameters.
 */
public class TokenParser {

    /**
     * Parses a time value into milliseconds: a bare number is milliseconds, and the suffixes s, m
     * and h mean seconds, minutes and hours, for example 500, 2s, 1.5m or 1h.
     * @throws IllegalArgumentException if the value is not a time value.
     */
    public Number parseTime(String value, String paramName) {
        String s = value.trim().toLowerCase();
        long unit = 1;
        if (s.endsWith("s")) {
            unit = 1000L;
        } else if (s.endsWith("m")) {
            unit = 60000L;
        } else if (s.endsWith("h")) {
            unit = 3600000L;
        }
        if (unit > 1) {
            s = s.substring(0, s.length() - 1).trim();
        }
        try {
            return Math.round(Double.parseDouble(s) * unit);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Invalid time value of the '" + paramName + "' parameter: " + value);
        }
    }
}
