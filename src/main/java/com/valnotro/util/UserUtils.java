/*
 * Keeps two registration facts. One is whether the device still needs registering, read through
 * SecurityConfig. The other is a flag in the private shared preferences file yogiUserSettings that
 * disables user registration on play. The flag reads false until disableUserRegistrationOnPlay has
 * stored a value.
 */
package com.valnotro.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.valnotro.exception.ApplicationException;
import com.valnotro.exception.StorageException;
import com.valnotro.security.SecurityConfig;

import java.io.IOException;

public class UserUtils {

	private static final String USER_SETTINGS_FILENAME = "yogiUserSettings";
	private static final String REG_ON_PLAY_DISABLED_KEY = "userRegistrationOnPlayDisabled";

	/**
	 * @return true while the device holds no access info from the web service
	 */
	public static boolean needDeviceRegistration(Context ctx) throws StorageException, ApplicationException,
			IOException {
		return !SecurityConfig.getInstance(ctx).hasAccessInfo();
	}

	public static void disableUserRegistrationOnPlay(boolean disabled, Context ctx) {
		SharedPreferences.Editor editor = ctx.getSharedPreferences(USER_SETTINGS_FILENAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean(REG_ON_PLAY_DISABLED_KEY, disabled);
		// commit writes synchronously, so the value is saved before this method returns.
		editor.commit();
	}

	public static boolean isUserRegistrationOnPlayDisabled(Context ctx) {
		return ctx.getSharedPreferences(USER_SETTINGS_FILENAME, Context.MODE_PRIVATE).getBoolean(REG_ON_PLAY_DISABLED_KEY, false);
	}
}
