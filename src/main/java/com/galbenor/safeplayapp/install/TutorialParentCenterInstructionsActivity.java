/*
 * Shows the parent-center instructions step of the setup tutorial and leads on to the
 * setup-complete screen. Both the back press and the forward action report an Apsalar event before
 * navigating, and nextStep takes a View so it fits the signature Android uses for a layout onClick
 * handler.
 */
package com.galbenor.safeplayapp.install;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.apsalar.sdk.Apsalar;
import com.galbenor.safeplayapp.R;

public class TutorialParentCenterInstructionsActivity extends Activity {

	private static final String TAG = "TutorialParentCenterInstructionsActivity";
	private static final String STARTED_TUTORIAL_COMPLETE_EVENT = "StartedTutorialComplete";
	private static final String WENT_BACK_FROM_PARENT_CENTER_INSTRUCTIONS_EVENT = "WentBackFromParentCenterInstructions";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.tutorialparentcenter);
		super.onCreate(savedInstanceState);
	}

	/**
	 * On press back, report event and let parent handle the back
	 */
	@Override
	public void onBackPressed() {
		Apsalar.event(WENT_BACK_FROM_PARENT_CENTER_INSTRUCTIONS_EVENT);
		super.onBackPressed();
	}

	public void nextStep(View view) {
		/* Report event and go to the setup complete screen */
		Intent nextStepIntent = new Intent(
				TutorialParentCenterInstructionsActivity.this,
				TutorialSetupCompleteActivity.class);
		Apsalar.event(STARTED_TUTORIAL_COMPLETE_EVENT);
		// This activity is not finished here, so pressing back on the setup-complete screen
		// returns to these instructions.
		startActivity(nextStepIntent);
	}
}
