package com.galbenor.safeplayapp.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

import com.galbenor.safeplayapp.AllowedAppsDatabase;
import com.valnotro.util.YLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Component dealing with apps-related tasks.
 * 
 */
public class AppManager {

	public static final String TAG = "AppManager";
	private static AppManager instance = null;
	private Context mAppCtx;
	private List<String> mDiscoveredAppsPackages = null;

	/**
	 * Keeps the application context rather than the caller's, so this long-lived singleton never
	 * holds on to an Activity.
	 */
	private AppManager(Context ctx) {
		this.mAppCtx = ctx.getApplicationContext();
	}

	/**
	 * Synchronized so concurrent first calls create a single instance; once it exists, the context
	 * argument of later calls is ignored.
	 */
	public static synchronized AppManager getInstance(Context appCtx) {
		if (instance == null) {
			instance = new AppManager(appCtx);
		}
		return instance;
	}

	/**
	 * App during the discovery process has added a discovered app.
	 */
	public void addDiscoveredApp(String packageName) {
		YLog.d(TAG, "adding discovered app:" + packageName);
		// Created lazily on the first add; duplicates are kept, since entries are appended without
		// a check.
		if (mDiscoveredAppsPackages == null) {
			mDiscoveredAppsPackages = new ArrayList<String>();
		}
		this.mDiscoveredAppsPackages.add(packageName);
	}

	/**
	 * Check if the given package was added as a discovered app.
	 * 
	 * @param packageName
	 *            : the package name
	 */
	public boolean hasDiscoveredApp(String packageName) {
		YLog.d(TAG, "has discovered app, checking:" + packageName);
		boolean result = false;
		// Null only means nothing was added yet; the answer is then false.
		if (this.mDiscoveredAppsPackages == null) {
			YLog.e(TAG, "discoveredAppsPackages is null");
		} else {
			result = this.mDiscoveredAppsPackages.contains(packageName);
		}

		return result;
	}

	/**
	 * Add the app's launch component to the white list.
	 * 
	 * @param packageName
	 *            : the package name of the app
	 */
	public void addAppToUserAppWhiteList(String packageName) {
		// Declared outside the try so the finally block can close it.
		SQLiteDatabase db = null;
		try {
			// get a reference to the approved apps database
			AllowedAppsDatabase dbHelper = new AllowedAppsDatabase(mAppCtx);
			db = dbHelper.getWritableDatabase();
			PackageManager pkgMgr = mAppCtx.getPackageManager();
			Intent launchIntent = pkgMgr.getLaunchIntentForPackage(packageName);
			if (launchIntent == null) {
				YLog.e(TAG, "no launch activity, not white listed:" + packageName);
				return;
			}
			// The white-list entry is keyed by the flattened "package/class" name of the launch
			// component.
			String compName = launchIntent.getComponent().flattenToString();
			dbHelper.addApp(db, compName, packageName);
		} finally {
			db.close();
		}
	}
}
