package com.valnotro.config;

import android.app.Activity;
import android.os.AsyncTask;

import com.valnotro.util.YLog;

/**
 * Downloads the device's config off the UI thread. Failures are only logged: the screen carries
 * on with the config stored before.
 */
public class DownloadConfigTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = "DownloadConfigTask";

	private Activity mActivity;

	public DownloadConfigTask(Activity activity) {
		mActivity = activity;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			YogiConfig.getInstance(mActivity).refreshConfig();
		} catch (Exception e) {
			YLog.e(TAG, "unable to download config", e);
		}
		return null;
	}
}
