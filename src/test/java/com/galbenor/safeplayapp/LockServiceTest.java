package com.galbenor.safeplayapp;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class LockServiceTest extends AppTestBase {

	@Test
	public void aForeignAppOnTopBringsBackTheLockUntilTheServiceStops() {
		ComponentName game = installApp("com.example.game", "Game");
		AllowedAppsDatabase db = new AllowedAppsDatabase(mApp);
		SQLiteDatabase writable = db.getWritableDatabase();
		db.addApp(writable, game.flattenToString(), game.getPackageName());
		writable.close();
		ResolveInfo phone = new ResolveInfo();
		phone.activityInfo = new ActivityInfo();
		phone.activityInfo.packageName = "com.example.phone";
		shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_CALL, Uri.parse("tel:5550100")), phone);

		ServiceController<LockService> service = Robolectric.buildService(LockService.class,
				new Intent(mApp, LockService.class).setAction("START_APP_MONITORING_ACTION")).create().startCommand(0, 1);
		for (String allowed : new String[] { mApp.getPackageName(), "com.example.game", "com.example.phone" }) {
			onTop(allowed);
			assertNull(allowed, shadowOf(mApp).getNextStartedActivity());
		}
		onTop("com.example.browser");
		Intent home = shadowOf(mApp).getNextStartedActivity();
		assertTrue(home.hasCategory(HOME));
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		shadowOf(mApp).clearNextStartedActivities();
		service.destroy();
		onTop("com.example.browser");
		assertNull(shadowOf(mApp).getNextStartedActivity());
	}

	private void onTop(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".Main");
		shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
