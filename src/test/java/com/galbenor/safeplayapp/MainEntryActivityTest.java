/*
 * Tests MainEntryActivity as the app's launcher entry. On first run it opens WelcomeActivity and
 * closes itself if that screen is backed out of. Once the lock is set up it starts a HOME intent
 * that resolves to ChildLock. activateLock enables the ChildLock component and then acts on the
 * current home resolution: the app-details settings of another default launcher, or the HOME
 * chooser when only the system resolver answers.
 */
package com.galbenor.safeplayapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.galbenor.safeplayapp.install.TutorialSetupCompleteActivity;
import com.galbenor.safeplayapp.install.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainEntryActivityTest extends AppTestBase {

	@Test
	public void firstRunShowsTheWelcomeScreenAndBackFromItClosesTheApp() {
		MainEntryActivity main = launch(MainEntryActivity.class);
		Intent welcome = nextStarted(main);
		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());

		WelcomeActivity welcomeActivity = launch(WelcomeActivity.class, welcome);
		welcomeActivity.onBackPressed();
		// Back on the welcome screen sets its result code; handing that result to main makes main
		// finish.
		shadowOf(main).receiveResult(welcome, shadowOf(welcomeActivity).getResultCode(), null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void whenSafePlayIsDefaultHomeTheLauncherLeadsToTheLock() {
		setUpLock();
		MainEntryActivity main = launch(MainEntryActivity.class);
		assertLeadsToTheLock(nextStarted(main));
	}

	@Test
	public void activateLockEnablesTheLockAndLeadsOnByTheHomeResolution() {
		// Marking the guide complete keeps the first-run welcome screen from opening.
		ChildLock.completedWelcomeGuide(mApp);
		ComponentName lock = new ComponentName(mApp, ChildLock.class);
		// another launcher is the default: its settings screen is the way to clear it
		addHomeApp("com.example.launcher", "com.example.launcher.Home");
		MainEntryActivity main = launch(MainEntryActivity.class);
		assertNull("the splash stays", nextStarted(main));

		main.activateLock(null);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				mApp.getPackageManager().getComponentEnabledSetting(lock));
		Intent resolution = nextStarted(main);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, resolution.getAction());
		// The settings screen is opened for the launcher's package, where its default can be
		// cleared.
		assertEquals("package:com.example.launcher", resolution.getDataString());

		// no default: home shows the chooser
		shadowOf(mApp.getPackageManager()).removeResolveInfosForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(HOME), "com.example.launcher");
		// With only the system resolver answering HOME there is no default, and activateLock
		// starts HOME itself.
		addHomeApp("android", ActivityUtils.RESOLVER_ACTIVITY);
		main.activateLock(null);
		assertTrue(nextStarted(main).hasCategory(HOME));
	}

	@Test
	public void theTutorialsLastStepReturnsToTheLauncherWhichLeadsToTheLock() {
		setUpLock();
		// Clearing the preferences resets the guide flag, so this main first opens the welcome
		// guide, and that start is consumed on the next line.
		mApp.getSharedPreferences(ChildLock.SHARED_PREF_FILENAME, 0).edit().clear().commit();
		ActivityController<MainEntryActivity> main = Robolectric.buildActivity(MainEntryActivity.class).setup();
		nextStarted(main.get()); // the welcome guide

		TutorialSetupCompleteActivity complete = launch(TutorialSetupCompleteActivity.class);
		complete.nextStep(null);
		Intent back = nextStarted(complete);
		assertEquals(MainEntryActivity.class.getName(), back.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TOP lets the existing main receive the intent, which newIntent
		// delivers to the same instance.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		main.newIntent(back);
		assertLeadsToTheLock(nextStarted(main.get()));
	}

	/**
	 * Resolves the intent with MATCH_DEFAULT_ONLY, the way the system picks a home activity, and
	 * expects ChildLock.
	 */
	private void assertLeadsToTheLock(Intent home) {
		assertTrue(home.hasCategory(HOME));
		assertEquals(ChildLock.class.getName(),
				mApp.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
	}
}
