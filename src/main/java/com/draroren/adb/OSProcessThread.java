/*
 * Runs an external command and captures its output. The constructor launches the process. run()
 * starts a drain for stderr and for stdout, waits for the exit, then appends the collected text to
 * the caller's builders.
 */
package com.draroren.adb;

import com.draroren.robot.util.InputStreamDrain;

import java.io.IOException;
import java.util.List;

class OSProcessThread extends Thread {

    Process process;

    StringBuilder stdOut;
    StringBuilder errOut;

    /**
     * Stays -1 until waitFor returns.
     */
    int exitValue = -1;

    OSProcessThread(List<String> cmd, StringBuilder stdOut, StringBuilder errOut) throws IOException {
        super();
        this.stdOut = stdOut;
        this.errOut = errOut;
        String[] cmdArray = cmd.toArray(new String[cmd.size()]);
        this.process = Runtime.getRuntime().exec(cmdArray);
    }

    public void run() {
        try
        {
            InputStreamDrain errDrain = new InputStreamDrain(process.getErrorStream());
            InputStreamDrain stdDrain = new InputStreamDrain(process.getInputStream());
            errDrain.start(); stdDrain.start();
            exitValue = process.waitFor();
            // Make sure all data has been fetched
            while (errDrain.isAlive() || stdDrain.isAlive())
                try {Thread.sleep(1);}catch (InterruptedException ex) {}

            String output = stdDrain.getOutput();
            if (output!=null && !output.isEmpty()) {
                stdOut.append(output);
            }
            output = errDrain.getOutput();
            // errOut may be null, and stderr is then dropped. stdOut is appended without a null
            // check.
            if (output!=null && !output.isEmpty() && errOut!=null)
                errOut.append(output);
        }
        catch (InterruptedException ex)
        {
            // An interrupt during waitFor kills the process and appends nothing. This is how a
            // caller's timeout ends the command.
            process.destroy();
        }
    }
}
