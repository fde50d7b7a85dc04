package com.draroren.adb;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.remoteclient.adb.LibLoader;
import com.draroren.robot.remoteclient.adb.TimeoutException;
import com.draroren.robot.util.Utils;

import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

/**
 * AdbLoaderHelper class is started as a dedicated thread in AdbLoader
 * when any of the ADB Ext libraries couldn't be loaded.
 */
public class AdbLoaderHelper implements WindowListener, Runnable {

	// The exception occurred during the attempt to load the libs
	private Throwable t;
	/**
	 * The same instance runs twice. First it waits for the main window on a plain thread, then it
	 * shows the dialog on the event dispatch thread.
	 */
	private boolean firstRun = true;

	AdbLoaderHelper(Throwable t) {
		this.t = t;
	}

	static void testLibs() throws Throwable {
		Class.forName("com.android.ddmlib.AndroidDebugBridge");
	}

	static void loadLibs() throws Throwable {
		LibLoader.loadLibs();
	}

	@Override
	public void run() {
		if(firstRun) {
			System.out.println("First run");
			// First start - invoked by the static intilializer as a dedicated thread
			try {
				String[] args = ApplicationSupport.getInputArguments();
				boolean cliMode = false;
				
				if(args != null) {
					List<String> largs = Arrays.asList(args);
					if(largs.contains("-n") || largs.contains("--nodisplay")) {
						cliMode = true;
					}
				}
				// CLI mode does not wait for a window. The second pass finds no main frame and
				// prints the error to standard error instead.
				if(cliMode || EventQueue.isDispatchThread()) {
					// Running in CLI mode or on the event dispatch thread - continue in the AWT thread
				} else {
					System.out.println("  ... waiting for the main frame to pop up");
					// Running in standard GUI mode - wait for the main frame
					// to show up for max 10 secs.
					long endTime = System.currentTimeMillis() + 10000L;
					MainFrame mf;
					// Polls every 50 ms for at most 10 s. mf stays null if the frame never
					// appears.
					while((mf = MainFrame.getInstance()) == null && System.currentTimeMillis() < endTime) {
						Utils.sleep(50L);
					}
					if(mf != null) {
						if(mf.isShowing()) {
							// Normal start - continue in the AWT thread
						} else {
							// The MainFrame instance is not yet visible - wait for the windowOpened event
							// to continue in the AWT thread.
							System.out.println("  ... not showing -> adding a window listener");
							// Returning skips the invokeLater below. windowOpened posts this
							// instance later, and the finally block still clears firstRun first.
							mf.addWindowListener(this);
							return;
						}
					} else {
						// Main frame not created - continue in the AWT thread which
						// reports the error on the standard error output.
					}
				}
			} finally {
				// Cleared in finally so that every later run, including one posted from a window
				// event, takes the dialog branch.
				firstRun = false;
			}
			EventQueue.invokeLater(this);
		} else { // AdbLoaderHelper started on the AWT Event Queue Thread 
			MainFrame frame = MainFrame.getInstance();
			if(frame == null) {
				// No main frame - report the error on the standard error output
				System.err.println("ERROR: The script uses the ADB Extension plugin but the path to the "
						+ "Android SDK is not configured or it is invalid. Please read the plugin "
						+ "documentation at " + Constants.PLUGIN_DOC_URL + " for the instructions on how to "
						+ "configure the path.");
				return;
			}
			
			// Sleep for additional 1 sec
			try {
				Thread.sleep(1000);
			} catch(InterruptedException ex) {}
			String[] options = { "Configure the path", "Ignore" };
			Icon[] icons = { 
					ApplicationSupport.getImageIcon("preferences16.gif"), 
					ApplicationSupport.getImageIcon("exit16.png") 
			};
			int option;
			boolean exit = false;
			// Shows the dialog again until the libraries load, loading times out or the user picks
			// Ignore. Any other failure replaces t, so the next dialog reports it.
			do {
				String path = UserConfiguration.getInstance().getString("adb.path");
				String msg = path == null || path.trim().isEmpty() ? 
						"is not configured" : "of <code>" + path + "</code> is invalid";
				option = Utils.showMessageDialog(frame, "ADB Extension Error", 
						"<html><body>This Robot instance uses the <b>ADB Extension</b> plugin but the path to the Android SDK " + msg + ". Please read " + 
								"the <a href=\"" + Constants.PLUGIN_DOC_URL + "\">plugin documentation</a> for the instructions " + 
								"on how to configure the path. Alternatively select the <b><i>" + options[0] + "</i></b> button, provide a valid path and then recompile the scripts to " +
								"resolve the syntax errors.</body></html>", t, options, icons, options[0]);
				if(option == 0) {
					// Pop up the options dialog and make user to configure the path
					String panelKey = ApplicationSupport.getString("adbClient.pluginName");
					frame.showOptionsDialog(panelKey, null);
					Cursor origCursor = frame.getCursor();
					try {
						frame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
						loadLibs();
						testLibs();
						exit = true;
					} catch(TimeoutException ex) {
						// Loading timed out - give up
						exit = true;
					} catch(Throwable ex) {
						// Some other error hapenned - report it
						t = ex;
					} finally {
						frame.setCursor(origCursor);
					}
				} else {
					exit = true;
				}
			} while(!exit);			
		}
	}
	
	@Override
	public void windowOpened(WindowEvent e) {
		// Removed before posting so that only the first of the open, activate or deiconify events
		// shows the dialog.
		e.getWindow().removeWindowListener(this);
		SwingUtilities.invokeLater(this);
	}
	
	@Override
	public void windowClosing(WindowEvent e) {}
	
	@Override
	public void windowClosed(WindowEvent e) {}
	
	@Override
	public void windowIconified(WindowEvent e) {}
	
	@Override
	public void windowDeiconified(WindowEvent e) {
		// Handled like opening the window. Whichever of these events arrives first triggers the
		// dialog.
		windowOpened(e);
	}
	
	@Override
	public void windowActivated(WindowEvent e) {
		windowOpened(e);
	}
	
	@Override
	public void windowDeactivated(WindowEvent e) {}

}
