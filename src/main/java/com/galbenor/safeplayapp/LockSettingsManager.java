package com.galbenor.safeplayapp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The parent's settings of the lock.
 */
public class LockSettingsManager {

	private static final String SETTINGS_FILENAME = "lockSettings";
	private static final String VIDEO_ON_3G_KEY = "videoAllowedOn3G";

	/**
	 * @return whether videos may play off Wi-Fi; false until a parent allows it
	 */
	public static boolean isVideoAllowedOn3G(Context ctx) {
		return ctx.getSharedPreferences(SETTINGS_FILENAME, Context.MODE_PRIVATE).getBoolean(VIDEO_ON_3G_KEY, false);
	}

	public static void setVideoAllowedOn3G(boolean allowed, Context ctx) {
		SharedPreferences.Editor editor = ctx.getSharedPreferences(SETTINGS_FILENAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean(VIDEO_ON_3G_KEY, allowed);
		editor.commit();
	}
}
