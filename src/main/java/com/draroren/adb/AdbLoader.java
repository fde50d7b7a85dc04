package com.draroren.adb;

/**
 * The static initializer of this class checks whether the ADB Ext core
 * libraries are available and tries to load them if they are not. If loading
 * fails the initializer starts a thread which waits until the main window
 * appears and then informs the user about the configuration process.
 */
public class AdbLoader {
	static {
		// Test whether the libs have been already loaded. If not, try to load them.
		try {
			// Throws when the ddmlib bridge class cannot be resolved, which is how missing
			// libraries are detected here.
			AdbLoaderHelper.testLibs();
		} catch(Throwable t) {
			try {
				// Load errors are ignored here. The second test decides the outcome, and its error
				// is the one shown to the user.
				AdbLoaderHelper.loadLibs();
			} catch (Throwable t1) {}
			try {
				AdbLoaderHelper.testLibs();
			} catch(Throwable t1) {
				// Error - start a new thread to show the dialog
				AdbLoaderHelper message = new AdbLoaderHelper(t1);
				Thread thread = new Thread(message);
				thread.start();
			}
		}
	}
}
