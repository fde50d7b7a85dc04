/*
 * Stand-in for the Robot host program, which loads this plug-in and is not served anywhere:
 * only the members that the plug-in calls.
 */
package com.draroren.robot.util;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

/**
 * Helper methods of the host.
 */
public class Utils {

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Shows a modal message with the given options as buttons.
     * @param message the message, plain text or HTML.
     * @param t a throwable whose stack trace is shown below the message, or null.
     * @param icons the icons of the options; the stand-in's buttons show none.
     * @return the index of the chosen option, or -1 when the dialog was closed.
     */
    public static int showMessageDialog(Component parent, String title, String message, Throwable t,
            String[] options, Icon[] icons, String defaultOption) {
        return JOptionPane.showOptionDialog(parent, messageContent(message, t), title, JOptionPane.DEFAULT_OPTION,
                t == null ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE, null, options, defaultOption);
    }

    /**
     * Shows a modal error message with an OK button.
     * @param t a throwable whose stack trace is shown below the message, or null.
     * @param showDetails the stand-in always shows the stack trace when there is one.
     */
    public static void showErrorDialog(Component parent, String title, String message, Throwable t, boolean showDetails) {
        JOptionPane.showMessageDialog(parent, messageContent(message, t), title, JOptionPane.ERROR_MESSAGE);
    }

    private static Object[] messageContent(String message, Throwable t) {
        // Long HTML lines wrap at a width that fits the screen
        JLabel label = new JLabel(message.replace("<body>", "<body style='width: 500px'>"));
        if (t == null) {
            return new Object[] { label };
        }
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        JTextArea area = new JTextArea(trace.toString(), 8, 60);
        area.setEditable(false);
        return new Object[] { label, new JScrollPane(area) };
    }

    /**
     * Makes the Escape key click the given button of the dialog.
     */
    public static void registerDialogForEscape(JDialog dialog, JButton button) {
        dialog.getRootPane().registerKeyboardAction(e -> button.doClick(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Searches the folder tree under dir for files of the given name. The stand-in ignores the
     * other arguments, which the plug-in passes as null and false.
     * @return the files found, in the order of a depth-first search; empty when there are none.
     */
    public static List<File> findFile(File dir, String name, Object filter, boolean ignoreCase,
            boolean firstOnly, Object listener, Object cancel) {
        List<File> found = new ArrayList<File>();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    found.addAll(findFile(child, name, null, false, false, null, null));
                } else if (child.getName().equals(name)) {
                    found.add(child);
                }
            }
        }
        return found;
    }

    /**
     * Prints milliseconds the way that time values are written: in hours, minutes or seconds
     * where they divide evenly, else as a bare number of milliseconds.
     */
    public static String getTimePeriodForDisplay(Number millis, boolean longUnits, boolean showZero) {
        if (millis == null) {
            return "none";
        }
        long ms = millis.longValue();
        if (ms != 0 && ms % 3600000L == 0) {
            return (ms / 3600000L) + "h";
        } else if (ms != 0 && ms % 60000L == 0) {
            return (ms / 60000L) + "m";
        } else if (ms != 0 && ms % 1000L == 0) {
            return (ms / 1000L) + "s";
        }
        return Long.toString(ms);
    }
}
