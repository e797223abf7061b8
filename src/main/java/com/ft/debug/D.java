package com.ft.debug;

/**
 * Logging hook; every call is discarded, so flags and messages have no effect.
 */
public class D {

	public static final boolean DEBUG_ALL = true;

	/**
	 * Debug log hook. Output is disabled, so nothing is printed.
	 * 
	 * @param flag
	 *            Whether to log.
	 * @param tag
	 *            Tag.
	 * @param msg
	 *            message.
	 */
	public static void d(boolean flag,
			String tag, String msg) {
	}
	
	/**
	 * Forces the flag on, but still prints nothing.
	 */
	public static void d(String tag, String msg) {
		d(true, tag, msg);
	}
}
