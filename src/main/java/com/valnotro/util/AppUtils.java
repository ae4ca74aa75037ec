/*
 * Static helpers that read the app's label and package name from a Context, and keep a sound
 * on/off setting in private SharedPreferences with a static in-memory copy.
 */
package com.valnotro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AppUtils {
	
	/**
	 * Null until the first read or write; once set, isSoundEnabled returns it without touching
	 * storage for the rest of the process.
	 */
	public static Boolean mAppSoundState = null;

	/**
	 * @param ctx
	 * @return application label. Never <code>null</code> always an
	 *         identification, in case not really identified, return
	 *         "unidentified".
	 */
	public static String getApplicationLabel(Context ctx) {
		ApplicationInfo appInfo = ctx.getApplicationInfo();
		PackageManager pm = ctx.getPackageManager();
		CharSequence appLabelSeq = pm.getApplicationLabel(appInfo);
		return (appLabelSeq != null) ? appLabelSeq.toString() : "unidentified";
	}

	/**
	 * Returns null when ctx is null, and the placeholder string only when the context reports no
	 * package name.
	 */
	public static String getPackageName(Context ctx) {
		String cPackageName = null;
		if (ctx != null) {
			cPackageName = ctx.getPackageName();
			if (cPackageName == null) {
				cPackageName = "unidentified";
			}
		}
		return cPackageName;
	}

	public static boolean isSoundEnabled(Context ctx) {
		if (mAppSoundState == null) {
			SharedPreferences settings = ctx.getSharedPreferences("yogiUserSettings", Context.MODE_PRIVATE);
			mAppSoundState = settings.getBoolean("soundState", true);
		}
		return mAppSoundState;
	}

	public static void setSoundPreference(boolean soundState, Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences("yogiUserSettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("soundState", soundState);
		// commit writes synchronously, so the stored value is in place before the cache is
		// updated.
		editor.commit();
		mAppSoundState = soundState;
	}

}
