package com.valvania.peekpics.phone.utils;

/**
 * String helpers for logs.
 */
public class MoreStrings {

	/**
	 * Log-safe form: every character but '-', '@' and '.' becomes 'x', so names and numbers do
	 * not reach the log while their shape stays visible. Null stays null.
	 */
	public static String toSafeString(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			builder.append(c == '-' || c == '@' || c == '.' ? c : 'x');
		}
		return builder.toString();
	}
}
