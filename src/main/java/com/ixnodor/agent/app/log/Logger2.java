/*
 * Routes log calls at four levels to logcat when debugEnabled is set, and to files when
 * fileEnabled is set. Both default to false, so nothing is logged until a caller turns one on.
 */
package com.ixnodor.agent.app.log;

import android.os.Environment;
import android.util.Log;

public class Logger2 {
	public static boolean debugEnabled = false;
	public static boolean fileEnabled = false;
	/**
	 * Fixed at class load to a socket/log folder under external storage.
	 */
	private static String logDirectory = Environment
			.getExternalStorageDirectory() + "/socket/log/" ;


	public static void debug(String tag, String message) {
		if (debugEnabled)
			Log.d(tag, message);
		if (fileEnabled)
			Logger2.writeToFile(tag, message, null, "debug");
	}
	
	private static void writeToFile(String tag, String message,
			Throwable throwable,String levelInfo) {
	    // Each file write creates a FileLogWriter, whose constructor starts the background append.
	    new FileLogWriter(logDirectory, tag, message, throwable,levelInfo);
	}
	
	
	public static void info(String tag, String message){
		if (debugEnabled)
			Log.i(tag, message);
		if (fileEnabled)
			Logger2.writeToFile(tag, message, null, "INFO");
	}

	public static void warn(String tag, String message){
		if (debugEnabled)
			Log.w(tag, message);
		if (fileEnabled)
			Logger2.writeToFile(tag, message, null, "WARN");
	}
	
	public static void error(String tag, String message){
		if (debugEnabled)
			Log.e(tag, message);
		if (fileEnabled)
			Logger2.writeToFile(tag, message, null, "ERROR");
	}
}
