package com.galbenor.safeplayapp.install;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.apsalar.sdk.Apsalar;
import com.galbenor.safeplayapp.ActivityUtils;
import com.galbenor.safeplayapp.ChildLock;
import com.galbenor.safeplayapp.R;
import com.galbenor.safeplayapp.SetDefaultHomeActivity;
import com.valnotro.util.YLog;

/**
 * User sets the default launcher/home activity,
 * ChildLock.
 * 
 */
public class TutorialDefaultHomeActivity extends SetDefaultHomeActivity {

	private final String TAG = "TutorialDefaultHomeActivity";
	private static final String STARTED_DEFAULT_HOME_SELECTION_DIALOG_EVENT = "DefaultHomeSelectionDialog";
	private static final String STARTED_PARENT_CENTER_INSTRUCTIONS_EVENT = "StartedParentCenterInstructions";
	private static final String WENT_BACK_FROM_DEFAULT_HOME_SELECTION_EVENT = "WentBackFromDefaultHomeSelection";
	/**
	 * Extra put on the home intent by startHomeResolver, set to true while the tutorial runs.
	 */
	public static final String INTENT_KEY_TUTORIAL = "inTutorial";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		/* Calling parent */
		super.onCreate(savedInstanceState);

		/* Make back button visible */
		ImageView backButton = (ImageView) findViewById(R.id.backButton);
		backButton.setVisibility(View.VISIBLE);
	}

	@Override
	protected void decideNextStep() {

		/* Enable the home activity */
		PackageManager pm = getPackageManager();
		// ChildLock is enabled before the default-home check so that it can take part as a home
		// candidate; DONT_KILL_APP keeps this process running while the state changes.
		ComponentName homeapp = new ComponentName(getPackageName(),
				getPackageName() + ".ChildLock");
		pm.setComponentEnabledSetting(homeapp,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);

		/* Check if ChildLock is now the user default home activity */
		ActivityUtils.HomeResolutionInfo homeResInfo = ActivityUtils
				.checkIfDefaultHome(TutorialDefaultHomeActivity.this);
		// When ChildLock is not yet the default home, nothing happens and this screen stays open.
		if (homeResInfo.isDefaultHome) {
			YLog.d(TAG, "it's default home");
			Intent tutorialNextStepIntent = new Intent(
					TutorialDefaultHomeActivity.this,
					TutorialParentCenterInstructionsActivity.class);
			Apsalar.event(STARTED_PARENT_CENTER_INSTRUCTIONS_EVENT);
			startActivity(tutorialNextStepIntent);
			// Finished so that back from the instructions screen does not return here.
			finish();
		}
	}

	/**
	 * Just start the intent that is going to resolve the default home
	 * dialog/screen
	 */
	private void startHomeResolver() {
		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		homeIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		/* Let ChildLock know it's in the tutorial */
		homeIntent.putExtra(INTENT_KEY_TUTORIAL, true);

		/* Start the activity */
		Apsalar.event(STARTED_DEFAULT_HOME_SELECTION_DIALOG_EVENT);
		startActivity(homeIntent);
	}

	/**
	 * On user clicks back button report event and go back
	 */
	public void onClickBack(View view) {
		// Reports the same event as the system back key but finishes directly.
		Apsalar.event(WENT_BACK_FROM_DEFAULT_HOME_SELECTION_EVENT);
		finish();
	}

	/**
	 * On press back, report event and let parent handle the back
	 */
	@Override
	public void onBackPressed() {
		Apsalar.event(WENT_BACK_FROM_DEFAULT_HOME_SELECTION_EVENT);
		super.onBackPressed();
	}

	/**
	 * Three outcomes: already default, so move on; no resolution intent, so show the home chooser;
	 * otherwise start the given resolution screen.
	 */
	@Override
	protected void nextStepOnActivateLock(ActivityUtils.HomeResolutionInfo homeResInfo) {
		if (homeResInfo.isDefaultHome) {
			/* ChildLock is now the default, move to the next step */
			Apsalar.event(STARTED_PARENT_CENTER_INSTRUCTIONS_EVENT);
			Intent tutorialNextStepIntent = new Intent(this,
					TutorialParentCenterInstructionsActivity.class);
			// Unlike decideNextStep, this screen is not finished and stays below the instructions.
			startActivity(tutorialNextStepIntent);
		} else if (homeResInfo.resolutionIntent == null) {
			/* just show a chooser */
			startHomeResolver();
		} else {
			/* Show dialog/screen to resolve this */
			homeResInfo.resolutionIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivity(homeResInfo.resolutionIntent);
			// This path marks the tutorial through the static flag on ChildLock, not through the
			// INTENT_KEY_TUTORIAL extra that startHomeResolver adds.
			ChildLock.mInTutorial = true;
		}
	}
}
