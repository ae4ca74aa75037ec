/*
 * Tests the LockService guard. onTop replaces the running-task list with a single task whose top
 * activity belongs to the given package, then advances the main looper by one second so that
 * checks due in that time run. Foreground packages that belong to the app itself, an approved game
 * or the app handling tel: calls are left alone; any other package makes the service start a HOME
 * intent with FLAG_ACTIVITY_NEW_TASK. The scenario also exits the lock through the parent gate,
 * after which nothing is started, and reactivates it from MainEntryActivity, after which the guard
 * works again.
 */
package com.galbenor.safeplayapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
	public void aForeignAppOnTopBringsBackTheLockUntilItIsExitedAndAgainOnceItIsActivatedAgain() {
		ComponentName game = installApp("com.example.game", "Game");
		AllowedAppsDatabase db = new AllowedAppsDatabase(mApp);
		SQLiteDatabase writable = db.getWritableDatabase();
		db.addApp(writable, game.flattenToString(), game.getPackageName());
		writable.close();
		// Registering a handler for ACTION_CALL on a tel: URI makes com.example.phone the phone
		// app, which the loop below expects to be allowed.
		ResolveInfo phone = new ResolveInfo();
		phone.activityInfo = new ActivityInfo();
		phone.activityInfo.packageName = "com.example.phone";
		shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_CALL, Uri.parse("tel:5550100")), phone);
		setUpLock();
		// The top task is set before the lock starts the service, so the service's first check
		// sees the app's own package.
		onTop(mApp.getPackageName());

		ChildLock lock = launch(ChildLock.class);
		ServiceController<LockService> service = startedLockService();
		// None of the three allowed packages may cause an activity to start.
		for (String allowed : new String[] { mApp.getPackageName(), "com.example.game", "com.example.phone" }) {
			onTop(allowed);
			assertNull(allowed, shadowOf(mApp).getNextStartedActivity());
		}
		onTop("com.example.browser");
		Intent home = shadowOf(mApp).getNextStartedActivity();
		assertTrue(home.hasCategory(HOME));
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// the parent exits the lock through the gate, which stops the service
		lock.onClickExitLock(null);
		// A RESULT_OK from the gate confirms the exit, and the lock then stops the service.
		shadowOf((Activity) lock).receiveResult(nextStarted(lock), Activity.RESULT_OK, null);
		assertEquals(LockService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
		// Robolectric only records stopService, so the service built here is destroyed by hand to
		// end its checks.
		service.destroy();
		// Earlier starts are cleared so that the next assertNull reflects only what the new
		// foreground package causes.
		shadowOf(mApp).clearNextStartedActivities();
		onTop("com.example.browser");
		assertNull(shadowOf(mApp).getNextStartedActivity());

		// and activates it again from the launcher; home then shows the chooser, where SafePlay is made the default
		addHomeApp("android", ActivityUtils.RESOLVER_ACTIVITY);
		MainEntryActivity main = launch(MainEntryActivity.class);
		main.activateLock(null);
		assertTrue(nextStarted(main).hasCategory(HOME));
		shadowOf(mApp.getPackageManager()).removeResolveInfosForIntent(new Intent(Intent.ACTION_MAIN).addCategory(HOME), "android");
		launch(ChildLock.class);
		startedLockService();
		shadowOf(mApp).clearNextStartedActivities();
		onTop("com.example.browser");
		assertTrue("the lock guards again", shadowOf(mApp).getNextStartedActivity().hasCategory(HOME));
	}

	/** The service as the lock's onResume started it. */
	private ServiceController<LockService> startedLockService() {
		Intent started = shadowOf(mApp).getNextStartedService();
		// Other services started by the lock come first, so records are skipped until the
		// monitoring action turns up.
		while (!LockService.START_APP_MONITORING_ACTION.equals(started.getAction())) {
			started = shadowOf(mApp).getNextStartedService();
		}
		assertEquals(LockService.class.getName(), started.getComponent().getClassName());
		// The service is created from the recorded intent, with flags 0 and start id 1.
		return Robolectric.buildService(LockService.class, started).create().startCommand(0, 1);
	}

	private void onTop(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".Main");
		shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
