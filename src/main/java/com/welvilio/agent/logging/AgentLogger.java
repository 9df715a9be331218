package com.welvilio.agent.logging;

import android.util.Log;

import java.util.IllegalFormatException;

/** The agent's logger: printf-style messages to logcat under the tag "Welvilio". */
public class AgentLogger {

	private static final String TAG = "Welvilio";

	public void debug(String format, Object... args) {
		Log.d(TAG, format(format, args));
	}

	public void info(String format, Object... args) {
		Log.i(TAG, format(format, args));
	}

	public void error(String format, Object... args) {
		Throwable thrown = args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
				? (Throwable) args[args.length - 1] : null;
		Log.e(TAG, format(format, args), thrown);
	}

	/** A message with no arguments is printed as it is, so a bare '%' does not throw. */
	private static String format(String format, Object... args) {
		if (args == null || args.length == 0) {
			return format;
		}
		try {
			return String.format(format, args);
		} catch (IllegalFormatException e) {
			return format;
		}
	}
}
