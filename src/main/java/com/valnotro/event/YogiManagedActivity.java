package com.valnotro.event;

import android.app.Activity;
import android.os.Bundle;

import com.galbenor.safeplayapp.R;
import com.valnotro.util.AppUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An app screen whose events reach the web service. Unless a subclass clears mTrackSessions,
 * each start of the screen reports a session.
 */
public class YogiManagedActivity extends Activity {

	private static final String TAG = "YogiManagedActivity";
	public static final int EVENT_TYPE_SESSION = 0;

	protected boolean mTrackSessions = true;

	// sends this screen's events
	protected ExecutorService mREventService = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mREventService = Executors.newSingleThreadExecutor();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mTrackSessions) {
			registerEvent(EVENT_TYPE_SESSION, getResources().getInteger(R.integer.valnotro_firstLevel), 0);
		}
	}

	@Override
	protected void onDestroy() {
		mREventService.shutdown();
		super.onDestroy();
	}

	public void registerEvent(int eventType, int level, int completionRate) {
		ValnoTro.getInstance(this).registerExternalEvent(getPackageName(), AppUtils.getApplicationLabel(this), this,
				eventType, getResources().getInteger(R.integer.valnotro_totalLevels), level, completionRate,
				mREventService);
	}
}
