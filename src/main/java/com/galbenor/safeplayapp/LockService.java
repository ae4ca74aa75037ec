/*
 * Runs as a started service that polls the foreground app every half second on the main thread's
 * Handler. START_APP_MONITORING_ACTION starts the poll and SET_CHILD_ACTION records the playing
 * child. Each poll skips this app and the answer-phone app, looks the package up in
 * AllowedAppsDatabase, and calls ActivityUtils.goToHome when it is not there. The poll stops when
 * mMonitoring is cleared, when ChildLock.mExitingLock is set, or when the service is destroyed.
 */
package com.galbenor.safeplayapp;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.IBinder;

import com.valnotro.util.YLog;

import java.util.List;

/**
 * Watches the app in the foreground and brings the lock back over any app the parent did not
 * approve.
 */
public class LockService extends Service {

	private static final String TAG = "LockService";
	public static final String START_APP_MONITORING_ACTION = "START_APP_MONITORING_ACTION";
	public static final String SET_CHILD_ACTION = "SET_CHILD_ACTION";
	/**
	 * At 500 ms the foreground app is checked about twice a second.
	 */
	private static final long POLL_INTERVAL_MS = 500;

	private final Handler mHandler = new Handler();
	/**
	 * Guards against a second poll chain: each chain reposts itself, so two chains would double
	 * the checks.
	 */
	private boolean mMonitoring = false;
	// the child who plays
	private int mChildId = -1;

	private final Runnable mPollTask = new Runnable() {
		@Override
		public void run() {
			// Clearing mMonitoring here lets the next START_APP_MONITORING_ACTION post a fresh
			// chain.
			if (!mMonitoring || ChildLock.mExitingLock) {
				YLog.d(TAG, "stopped monitoring");
				mMonitoring = false;
				return;
			}
			checkForegroundApp();
			mHandler.postDelayed(this, POLL_INTERVAL_MS);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_STICKY the system may restart the service with a null intent, which falls
		// through to neither action.
		String action = intent == null ? null : intent.getAction();
		if (START_APP_MONITORING_ACTION.equals(action)) {
			// the lock is live again, so an earlier exit no longer stops the poll
			ChildLock.mExitingLock = false;
			if (!mMonitoring) {
				mMonitoring = true;
				mHandler.post(mPollTask);
			}
		} else if (SET_CHILD_ACTION.equals(action)) {
			// When the extra is missing, the id already held is kept.
			mChildId = intent.getIntExtra("childId", mChildId);
			YLog.d(TAG, "child playing: " + mChildId);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		mMonitoring = false;
		// Drops the pending poll so it does not run on a destroyed service.
		mHandler.removeCallbacks(mPollTask);
		super.onDestroy();
	}

	private void checkForegroundApp() {
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		String pkgName = tasks.get(0).topActivity.getPackageName();
		// The first task is the one in front; this app and the answer-phone app always pass
		// without a lookup.
		if (pkgName.equals(getPackageName()) || pkgName.equals(ActivityUtils.getAnswerPhonePackage(this))) {
			return;
		}
		// The database is opened for each poll and closed in finally, even when the lookup throws.
		AllowedAppsDatabase dbHelper = new AllowedAppsDatabase(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		boolean approved;
		try {
			approved = dbHelper.hasApp(db, pkgName);
		} finally {
			db.close();
		}
		if (!approved) {
			YLog.d(TAG, pkgName + " is not approved, bringing back the lock");
			// The new-task flag is passed because this call starts from a service, not an
			// activity.
			ActivityUtils.goToHome(this, Intent.FLAG_ACTIVITY_NEW_TASK);
		}
	}
}
