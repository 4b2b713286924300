package com.zenberel.utils;

/**
 * Application log: writes to android.util.Log while LOG_ENABLED and keeps every line for
 * AdvancedLogger, so a support request can carry the recent log.
 */
public class Log {
	public static boolean LOG_ENABLED = true;
	private static final String TAG = "zenberel";

	private static void log(int priority, String tag, String msg, Throwable t) {
		String text = t == null ? String.valueOf(msg) : msg + "\n" + android.util.Log.getStackTraceString(t);
		AdvancedLogger.add(priority, tag, text);
		if (LOG_ENABLED) android.util.Log.println(priority, tag, text);
	}

	public static void d(String msg) { log(android.util.Log.DEBUG, TAG, msg, null); }
	public static void d(String tag, String msg) { log(android.util.Log.DEBUG, tag, msg, null); }
	public static void e(String msg) { log(android.util.Log.ERROR, TAG, msg, null); }
	public static void e(String tag, String msg) { log(android.util.Log.ERROR, tag, msg, null); }
	public static void e(String msg, Throwable t) { log(android.util.Log.ERROR, TAG, msg, t); }
	public static void w(String msg) { log(android.util.Log.WARN, TAG, msg, null); }
	public static void w(String tag, String msg) { log(android.util.Log.WARN, tag, msg, null); }
	public static void w(String msg, Throwable t) { log(android.util.Log.WARN, TAG, msg, t); }
	public static void i(String msg) { log(android.util.Log.INFO, TAG, msg, null); }
	public static void v(String msg) { log(android.util.Log.VERBOSE, TAG, msg, null); }
}
