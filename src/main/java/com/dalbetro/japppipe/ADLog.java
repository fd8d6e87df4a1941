package com.dalbetro.japppipe;

import android.util.Log;

/**
 * Writes the Java layer's messages to android.util.Log under the given tag.
 */
public class ADLog {
	public static void i(Object sender, String tag, String message) {
		Log.i(tag, message);
	}

	public static void d(Object sender, String tag, String message) {
		Log.d(tag, message);
	}

	public static void w(Object sender, String tag, String message) {
		Log.w(tag, message);
	}

	public static void e(Object sender, String tag, String message) {
		Log.e(tag, message);
	}
}
