/*
 * Stand-in for the Robot host program, which loads this plug-in and is not served anywhere:
 * only the members that the plug-in calls.
 */
package com.draroren.robot.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A thread that reads a stream to its end and keeps what it read.
 */
public class InputStreamDrain extends Thread {

    private final InputStream in;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public InputStreamDrain(InputStream in) {
        this.in = in;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        int len;
        try {
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException ex) {
            // The stream closed early: the output is what was read up to then
        }
    }

    public String getOutput() {
        return out.toString();
    }
}
