/*
 * Shows the final screen of the setup tutorial and, on the forward action, records the welcome
 * guide as completed and returns to the main entry activity. Back presses report an Apsalar event
 * and then fall through to normal back handling.
 */
package com.galbenor.safeplayapp.install;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.apsalar.sdk.Apsalar;
import com.galbenor.safeplayapp.ChildLock;
import com.galbenor.safeplayapp.MainEntryActivity;
import com.galbenor.safeplayapp.R;

public class TutorialSetupCompleteActivity extends Activity {

	private static final String TAG = "TutorialSetupCompleteActivity";
	private static final String STARTED_SAFE_PLAY_AFTER_COMPLETING_TUTORIAL_EVENT = "StartedSafePlayAfterCompletingTutorial";
	private static final String WENT_BACK_FROM_TUTORIAL_COMPLETE_EVENT = "WentBackFromTutorialComplete";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.tutorialsetupcomplete);
		super.onCreate(savedInstanceState);
	}

	/**
	 * On press back, report event and let parent handle the back
	 */
	@Override
	public void onBackPressed() {
		Apsalar.event(WENT_BACK_FROM_TUTORIAL_COMPLETE_EVENT);
		super.onBackPressed();
	}

	/**
	 * The completion flag is stored before the main activity is started, so it is already set when
	 * that activity handles the intent.
	 */
	public void nextStep(View view) {
		/* Mark the user did complete the Welcome Guide */
		ChildLock.completedWelcomeGuide(this);

		/* Go to main activity */
		Intent nextStepIntent = new Intent(this, MainEntryActivity.class);
		// With CLEAR_TOP and SINGLE_TOP together, an existing MainEntryActivity in the task has
		// the tutorial screens above it removed and receives this intent through onNewIntent
		// instead of being recreated.
		nextStepIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		nextStepIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The custom action lets the receiving activity tell this end-of-tutorial launch apart
		// from its other starts.
		nextStepIntent.setAction("endTutorialAction");
		Apsalar.event(STARTED_SAFE_PLAY_AFTER_COMPLETING_TUTORIAL_EVENT);
		startActivity(nextStepIntent);
	}
}
