package com.welvilio.agent.util;

public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** "a.b.Main" gives "Main"; a name without dots is returned as it is. */
	public static String getShortName(String className) {
		if (className == null) {
			return null;
		}
		return className.substring(className.lastIndexOf('.') + 1);
	}
}
