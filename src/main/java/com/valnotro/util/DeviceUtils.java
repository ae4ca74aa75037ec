package com.valnotro.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.valnotro.exception.StorageException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

public class DeviceUtils {

	private static final String TAG = DeviceUtils.class.getSimpleName();

	private static String mCachedDeviceId = "";
	private static final String DEVICEINFO_FILENAME = "deviceinfo";

	// Prefixes for device ids derived from the IMEI and from a generated UUID respectively.
	private static final String IMEI_PREFIX = "IMEI-";
	private static final String UUID_PREFIX = "AND-";

	public static final String ADOBE_FLASHPLAYER_PKG = "com.adobe.flashplayer";

	// Android ID bad/wrong device IDs.
	public static final String BAD_DEVICE_ID = "9774d56d682e549c";

	public static boolean hasEmbeddedFlashDevice(Context ctx) {
		boolean flashInstalled = false;
		try {
			ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(ADOBE_FLASHPLAYER_PKG, 0);
			if (appInfo != null)
				flashInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return flashInstalled;
	}

	public static boolean hasMicrophone(Context ctx) {
		return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
	}

	public static int getScreenSizeType(Context ctx) {
		Configuration conf = ctx.getResources().getConfiguration();
		return conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	public static int getScreenDensityType(Activity act) {
		DisplayMetrics metrics = act.getResources().getDisplayMetrics();
		return metrics.densityDpi;
	}

	public static DisplayMetrics getDisplayMetrics(Activity act) {
		return act.getResources().getDisplayMetrics();
	}

	/**
	 * @return indicates whether device has an inserted SD card. This will also
	 *         return true for direct data connected cards
	 */
	public static boolean hasSDCard() {
		String state = Environment.getExternalStorageState();
		return !Environment.MEDIA_REMOVED.equals(state) && !Environment.MEDIA_BAD_REMOVAL.equals(state);
	}

	/**
	 * @return indicate whether device has SD card that is in read only state.
	 *         If hasSD card returns false, then this call will also return
	 *         false.
	 * 
	 */
	public static boolean hasUnwritableSDCard() {
		String state = Environment.getExternalStorageState();
		return hasSDCard() && !Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_CHECKING.equals(state);
	}

	/**
	 * Obtains an unique device id. This is implemented to use Android ID which
	 * if available, is a reliable device identifier across reboots.
	 * 
	 * Apart from Android ID this algorithm also uses other ids like IMEI if
	 * making use of Android ID is not possible.
	 * 
	 * As a last resort, this API will generate a unique ID and then store it on
	 * permanent storage so that the same can be retrieved on next reboot.
	 * 
	 * 
	 * @param ctx
	 * @return a device ID, or null if a generated ID could not be read from or
	 *         written to storage.
	 */
	public static synchronized String getDeviceId(Context ctx) {
		if (StringUtils.isEmpty(mCachedDeviceId)) {
			String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			String simMode = SDKConfig.getDeviceIdSimulationMode();

			if (StringUtils.isEmpty(androidId) || BAD_DEVICE_ID.equals(androidId)
					|| "faultyandroidid".equals(simMode) || "faultyandroidid-noimei".equals(simMode)) {

				// buggy android id returned. don't use it.
				TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
				String imei = telephonyManager.getDeviceId();
				if (StringUtils.isEmpty(imei) || "faultyandroidid-noimei".equals(simMode)) {
					YLog.d(TAG, "no valid android id, no imei, generating our own unique device id");
					mCachedDeviceId = getDeviceIdFromStorage(ctx);
				} else {
					// android id is bad, use imei instead.
					YLog.d(TAG, "no valid android id, using imei");
					String md5Imei = StringUtils.md5Hex(imei);
					YLog.d(TAG, "md5 imei=" + md5Imei);
					mCachedDeviceId = IMEI_PREFIX + md5Imei;
				}
			} else {
				// android id is good, use it
				mCachedDeviceId = androidId;
			}
			YLog.d(TAG, "deviceId=" + mCachedDeviceId);
		}
		return mCachedDeviceId;
	}

	private static String getDeviceIdFromStorage(Context ctx) {
		String deviceId = null;
		try {
			YogiStorage storage = new YogiStorage(ctx);
			try {
				YogiStorage.FileInfo fileInfo = storage.readSmallTextFile(DEVICEINFO_FILENAME);
				deviceId = fileInfo.mFileContent;
			} catch (FileNotFoundException e) {
			}

			if (StringUtils.isEmpty(deviceId)) {
				String uuidStr = UUID.randomUUID().toString();
				YLog.d(TAG, "generated UUID=" + uuidStr);
				deviceId = UUID_PREFIX + uuidStr;
				storage.writeString(DEVICEINFO_FILENAME, deviceId);
			}
		} catch (StorageException e) {
			YLog.e(TAG, "getDeviceIdFromStorage():storage issue", e);
		} catch (IOException e) {
			YLog.e(TAG, "getDeviceIdFromStorage():IO issue", e);
		}
		return deviceId;
	}

}
