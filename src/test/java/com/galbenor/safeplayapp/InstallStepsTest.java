/*
 * Robolectric tests that walk the install tutorial. Each test launches one step, triggers nextStep
 * or skip with a null view, and uses assertStarts to check which activity that step starts next.
 * Whether SafePlay is the default home is simulated by adding or removing resolve infos for the
 * HOME intent: while another launcher answers HOME the step stays put, and once it is removed the
 * flow moves on. Completion of the welcome guide is read back through
 * ChildLock.hasCompletedWelcomeGuide and is cleared from shared preferences when a test needs it
 * unset.
 */
package com.galbenor.safeplayapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;

import com.galbenor.safeplayapp.install.TutorialDefaultHomeActivity;
import com.galbenor.safeplayapp.install.TutorialParentCenterInstructionsActivity;
import com.galbenor.safeplayapp.install.TutorialSetupCompleteActivity;
import com.valnotro.childlock.install.AppSelectionInstructionActivity;
import com.valnotro.childlock.install.CompletedAppSelectionInstructionActivity;
import com.valnotro.childlock.install.LockGeneralInstructionActivity;
import com.valnotro.childlock.install.VideoSettingsInstructionActivity;
import com.valnotro.childlock.install.VideoSignupInstructionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InstallStepsTest extends AppTestBase {

	@Test
	public void theTutorialGoesFromTheDefaultHomeStepToTheEnd() {
		addHomeApp("com.example.launcher", "com.example.launcher.Home");
		TutorialDefaultHomeActivity defaultHome = launch(TutorialDefaultHomeActivity.class);
		assertEquals(View.VISIBLE, defaultHome.findViewById(R.id.backButton).getVisibility());
		// Another launcher still answers HOME, so the step starts nothing.
		assertNull("not default yet: it stays", nextStarted(defaultHome));

		// Removing the launcher's resolve info means it no longer answers HOME; a fresh launch
		// then moves straight on and finishes the step.
		shadowOf(mApp.getPackageManager()).removeResolveInfosForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(HOME), "com.example.launcher");
		defaultHome = launch(TutorialDefaultHomeActivity.class);
		assertStarts(TutorialParentCenterInstructionsActivity.class, defaultHome);
		assertTrue(defaultHome.isFinishing());

		TutorialParentCenterInstructionsActivity center = launch(TutorialParentCenterInstructionsActivity.class);
		center.nextStep(null);
		assertStarts(TutorialSetupCompleteActivity.class, center);
		TutorialSetupCompleteActivity complete = launch(TutorialSetupCompleteActivity.class);
		complete.nextStep(null);
		// The last tutorial step records that the guide is complete and returns to
		// MainEntryActivity with the endTutorialAction action.
		assertTrue(ChildLock.hasCompletedWelcomeGuide(mApp));
		assertEquals("endTutorialAction", assertStarts(MainEntryActivity.class, complete).getAction());
	}

	@Test
	public void theOlderInstallStepsLeadFromAppSelectionToTheVideoSteps() throws Exception {
		AppSelectionInstructionActivity appSelection = launch(AppSelectionInstructionActivity.class);
		appSelection.nextStep(null);
		// App selection opens SelectApprovedApps in its welcome-flow mode, which is identified by
		// the intent action.
		assertEquals(SelectApprovedApps.ACTION_SELECT_APP_WELCOME_FLOW,
				assertStarts(SelectApprovedApps.class, appSelection).getAction());

		CompletedAppSelectionInstructionActivity completed = launch(CompletedAppSelectionInstructionActivity.class);
		completed.skip(null);
		assertStarts(VideoSignupInstructionActivity.class, completed);

		VideoSignupInstructionActivity signup = launch(VideoSignupInstructionActivity.class);
		signup.skip(null);
		assertStarts(LockGeneralInstructionActivity.class, signup);
		// After registration, merely launching the signup step forwards to the video settings step
		// and finishes itself, with no click needed.
		registerDevice();
		signup = launch(VideoSignupInstructionActivity.class);
		assertStarts(VideoSettingsInstructionActivity.class, signup);
		assertTrue(signup.isFinishing());
	}

	@Test
	public void theVideoSettingsStepKeepsTheThreeGChoiceAndCompletesTheGuide() {
		LockSettingsManager.setVideoAllowedOn3G(true, mApp);
		VideoSettingsInstructionActivity settings = launch(VideoSettingsInstructionActivity.class);
		CheckBox threeG = (CheckBox) settings.findViewById(R.id.threeGCheckbox);
		assertTrue(threeG.isChecked());
		// Unchecking the box before nextStep must be stored, as the assertion on
		// isVideoAllowedOn3G confirms.
		threeG.setChecked(false);
		settings.nextStep(null);
		assertFalse(LockSettingsManager.isVideoAllowedOn3G(mApp));
		assertTrue(ChildLock.hasCompletedWelcomeGuide(mApp));
		assertStarts(MainEntryActivity.class, settings);

		// Clearing the preferences resets the guide flag, and PHONE_TYPE_NONE makes the step
		// complete the guide and forward already during create.
		mApp.getSharedPreferences(ChildLock.SHARED_PREF_FILENAME, 0).edit().clear().commit();
		shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		settings = Robolectric.buildActivity(VideoSettingsInstructionActivity.class).create().get();
		assertTrue("no phone: the guide completes at once", ChildLock.hasCompletedWelcomeGuide(mApp));
		assertStarts(MainEntryActivity.class, settings);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void theGeneralInstructionsCompleteTheGuideAndOpenTheLockWhenItIsHome() {
		LockGeneralInstructionActivity instructions = launch(LockGeneralInstructionActivity.class);
		// The launcher is added after the launch, so the home check happens when nextStep is
		// clicked.
		addHomeApp("com.example.launcher", "com.example.launcher.Home");
		instructions.nextStep(null);
		assertTrue(ChildLock.hasCompletedWelcomeGuide(mApp));
		assertStarts(MainEntryActivity.class, instructions);

		// Once the lock is enabled and no other launcher is the default, the same click opens
		// ChildLock.
		setLockEnabled(true);
		shadowOf(mApp.getPackageManager()).removeResolveInfosForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(HOME), "com.example.launcher");
		instructions.nextStep(null);
		assertStarts(ChildLock.class, instructions);
	}

	/**
	 * Takes the next activity started from the given one, checks its class and returns the intent
	 * so callers can inspect its action.
	 */
	private static Intent assertStarts(Class<?> expected, Activity from) {
		Intent started = nextStarted(from);
		assertEquals(expected.getName(), started.getComponent().getClassName());
		return started;
	}
}
