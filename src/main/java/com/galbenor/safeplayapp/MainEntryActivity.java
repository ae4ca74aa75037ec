package com.galbenor.safeplayapp;

import android.content.Intent;

import com.galbenor.safeplayapp.install.WelcomeActivity;
import com.valnotro.util.YLog;

/**
 * The launcher's entry: the welcome guide on the first run, the lock once it is set up, and the
 * splash that makes SafePlay the home screen in between.
 */
public class MainEntryActivity extends SetDefaultHomeActivity {

	private static final String TAG = "MainEntryActivity";
	private static final String END_TUTORIAL_ACTION = "endTutorialAction";
	private static final int WELCOME_REQUEST = 1;

	@Override
	protected void decideNextStep() {
		if (!ChildLock.hasCompletedWelcomeGuide(this)) {
			YLog.d(TAG, "welcome guide not done");
			startActivityForResult(new Intent(this, WelcomeActivity.class), WELCOME_REQUEST);
		} else if (ActivityUtils.checkIfDefaultHome(this).isDefaultHome) {
			YLog.d(TAG, "default home, going to the lock");
			ActivityUtils.goToHome(this);
		}
		// else the splash stays: activateLock is the way on
	}

	@Override
	protected void nextStepOnActivateLock(ActivityUtils.HomeResolutionInfo homeResInfo) {
		if (homeResInfo.isDefaultHome || homeResInfo.resolutionIntent == null) {
			// the lock itself, or, with no default home, the chooser that home shows
			ActivityUtils.goToHome(this);
		} else {
			startActivity(homeResInfo.resolutionIntent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == WELCOME_REQUEST && resultCode == WelcomeActivity.RESULT_LEAVING_TUTORIAL) {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (END_TUTORIAL_ACTION.equals(intent.getAction())) {
			decideNextStep();
		}
	}
}
