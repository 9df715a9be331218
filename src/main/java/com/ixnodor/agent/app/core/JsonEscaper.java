/*
 * Escapes a string for use inside a JSON string literal, and returns null for null input.
 */
package com.ixnodor.agent.app.core;

public final class JsonEscaper {

	public static String escape(String string) {
		if (string == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		escapeTo(string, sb);
		return sb.toString();
	}

	static void escapeTo(String string, StringBuffer sb) {
		for (int i = 0; i < string.length(); i++) {
			char ch = string.charAt(i);
			String t;
			switch (ch) {
			case '"':
				t = "\\\"";
				break;
			case '\\':
				t = "\\\\";
				break;
			case '/':
				t = "\\/";
				break;
			case '\b':
				t = "\\b";
				break;
			case '\f':
				t = "\\f";
				break;
			case '\n':
				t = "\\n";
				break;
			case '\r':
				t = "\\r";
				break;
			case '\t':
				t = "\\t";
				break;
			default:
				// Control characters, the 0x7F to 0x9F range and U+2000 to U+20FF become a
				// backslash-u escape with uppercase hex, left-padded to four digits. For example,
				// 0x1B gives hex "1b", then two zeros, then "1B". Other characters pass through
				// unchanged.
				if (ch >= 0x0 && ch <= 0x1F || ch >= 0x7F && ch <= 0x9F
						|| ch >= 0x2000 && ch <= 0x20FF) {
					String x = Integer.toHexString(ch);
					sb.append("\\u");
					for (int k = 0; k < 4 - x.length(); k++) {
						sb.append('0');
					}
					t = x.toUpperCase();
				} else {
					sb.append(ch);
					continue;
				}
			}
			sb.append(t);
		}
	}
}
