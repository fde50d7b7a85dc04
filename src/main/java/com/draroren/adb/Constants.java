/*
 * Groups string constants for this package; being a package-private interface, its fields are
 * implicitly public, static and final and are read by qualifying them with the interface name.
 */
package com.draroren.adb;

/** 
 * Constants is a collection of constant values used throughout the application.
 */
interface Constants {
	
	/**
	 * The loader helper uses this both in its standard error message when no main frame exists and
	 * as the hyperlink in its error dialog.
	 */
	public static final String PLUGIN_DOC_URL =	"http://plugins.example/docs/adbextension.html";
	public static final String EXEC_LOG_HELP_URL = "http://localdoc/gui/execlog.html";
	public static final String TPR_SCRIPT_HELP_URL = "http://localdoc/scripting/commref.html";
	public static final String JAVA_SCRIPT_HELP_URL = "http://localdoc/api/com/draroren/robot/scripting/DefaultJavaTestScript.html";
	public static final String ANDROID_OVER_ADB_URL = "http://localdoc/scripting/android.html";
	/**
	 * These four adb help addresses share one page and differ only in their anchor.
	 */
	public static final String ADB_FILE_HELP_URL = "http://developer.android.com/tools/help/adb.html#copyfiles";
	public static final String ADB_INSTALL_HELP_URL = "http://developer.android.com/tools/help/adb.html#pm";
	public static final String ADB_UNINSTALL_HELP_URL = "http://developer.android.com/tools/help/adb.html#move";
	public static final String ADB_SHELL_HELP_URL = "http://developer.android.com/tools/help/adb.html#shellcommands";

}
