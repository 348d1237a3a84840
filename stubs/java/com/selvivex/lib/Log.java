package com.selvivex.lib;

/**
 * Stand-in for the outside library's logger: one fixed tag, messages go to android.util.Log.
 */
public final class Log {
	private static final String TAG = "SelviVex";

	private Log() {
	}

	public static void v(String msg) {
		android.util.Log.v(TAG, msg);
	}

	public static void d(String msg) {
		android.util.Log.d(TAG, msg);
	}

	public static void e(String msg) {
		android.util.Log.e(TAG, msg);
	}

	public static void w(String msg, Throwable t) {
		android.util.Log.w(TAG, msg, t);
	}
}
