/*
 * Passes each call through to the matching android.util.Log method with the same tag, message and
 * throwable.
 */
package com.valnotro.util;

import android.util.Log;

/**
 * The SDK's logging, onto android.util.Log.
 */
public class YLog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable t) {
		Log.d(tag, msg, t);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}
}
