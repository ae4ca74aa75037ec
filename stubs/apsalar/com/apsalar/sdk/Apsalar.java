package com.apsalar.sdk;

import android.util.Log;

/**
 * Stand-in for the Apsalar analytics SDK, which no package registry serves: it only logs the
 * events that SafePlay reports.
 */
public class Apsalar {

	private static final String TAG = "Apsalar";

	public static void event(String eventName) {
		Log.d(TAG, "event: " + eventName);
	}
}
