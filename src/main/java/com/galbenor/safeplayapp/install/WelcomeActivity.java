package com.galbenor.safeplayapp.install;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.apsalar.sdk.Apsalar;
import com.galbenor.safeplayapp.R;
import com.galbenor.safeplayapp.SelectApprovedApps;
import com.galbenor.safeplayapp.YogiPadWebViewActivity;
import com.galbenor.safeplayapp.util.ApplicationUtils;
import com.valnotro.config.YogiConfig;
import com.valnotro.exception.ApplicationException;
import com.valnotro.exception.AuthorizationException;
import com.valnotro.exception.NetworkUnavailableException;
import com.valnotro.exception.StorageException;
import com.valnotro.exception.SystemException;
import com.valnotro.security.SecurityConfig;
import com.valnotro.user.YogiUserRegActivity;
import com.valnotro.util.NetworkUtils;
import com.valnotro.util.Notifier;
import com.valnotro.util.SDKConfig;
import com.valnotro.util.StringUtils;
import com.valnotro.util.UserUtils;
import com.valnotro.util.YLog;
import com.valnotro.video.VideoConfigManager;

import java.io.IOException;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * A screen asking the user if it's ready to proceed with the welcome flow
 * 
 */
public class WelcomeActivity extends Activity {

	private static final String WENT_BACK_FROM_WELCOME_EVENT = "WentBackFromWelcome";
	private static final String STARTED_APP_SELECTION_EVENT = "StartedAppSelection";
	private static final String STARTED_REGISTRATION_EVENT = "StartedRegistration";
	private static final String USER_REGISTERED_EVENT = "UserRegistered";
	private static final String USER_DID_NOT_REGISTER_EVENT = "UserDidNotRegister";

	private static String TAG = "WelcomeActivity";

	/**
	 * Request codes tell the two results apart in onActivityResult.
	 */
	private static final int REGISTRATION_REQUEST = 1;
	private static final int SELECT_APPS_REQUEST = 2;
	/**
	 * Appended to the parent server URL by openWebView.
	 */
	private static final String TUTORIAL_WITH_REG_PATH = "/parent/discover/discover.php";
	private static String ORIGIN_TUTORIAL = "safeplaytutorial";

	/**
	 * Result set when the user presses back on the welcome activity.
	 */
	public final static int RESULT_LEAVING_TUTORIAL = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yogiwelcome);

		// setup YogiPad data
		if (NetworkUtils.isOnline(this)) {
			try {
				SecurityConfig sc = SecurityConfig.getInstance(this);
				if (sc.hasAccessInfo()) {
					// getting installation data if possible
					DownloadDeviceConfigTask downloadDevConfigTask = new DownloadDeviceConfigTask();
					// The two tasks are independent; neither waits for the other.
					downloadDevConfigTask.execute();
					// downloading video config
					DownloadVideoConfigTask downloadVideoConfigTask = new DownloadVideoConfigTask();
					downloadVideoConfigTask.execute();
				}
			} catch (StorageException e) {
				YLog.e(TAG, "getting accesskeys: local storage issue", e);
			} catch (IOException e) {
				YLog.e(TAG, "getting accesskeys: IO issue issue", e);
			} catch (ApplicationException e) {
				YLog.e(TAG, "getting accesskeys: app setup issue", e);
			}
		}
	}

	/**
	 * Check whether user is ready to proceed with the registration steps
	 * 
	 * @param view
	 *            , used when user clicks the button
	 */
	public void nextStep(View view) {
		try {
			// A device that needs registration must be online to open the registration web page;
			// offline, a toast is shown and the user stays here. A registered device goes straight
			// to app selection.
			if (UserUtils.needDeviceRegistration(this)) {
				if (NetworkUtils.isOnline(this)) {
					// registers/tutorials
					openWebView(TUTORIAL_WITH_REG_PATH);
				} else {
					Toast
							.makeText(
									this,
									"Please connect to the network to proceed with the setup",
									Toast.LENGTH_LONG).show();
				}
			} else {
				goToSelectApps();
			}
		} catch (StorageException e) {
			YLog.e(TAG, "storage issue", e);
			Notifier.sendSDCardUnavailableNotification(this);
		} catch (ApplicationException e) {
			YLog.e(TAG, "application setup error", e);
			Notifier.sendApplicationSetupIssueNotification(this);
		} catch (IOException e) {
			YLog.e(TAG, "IO error", e);
			Notifier.sendApplicationSetupIssueNotification(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is acted on; any other result from either request leaves the user on this
		// screen.
		if (resultCode == RESULT_OK) {
			if (requestCode == REGISTRATION_REQUEST) {
				try {
					// Registration is checked again instead of trusting RESULT_OK; if it is still
					// needed, only the event is reported and the user stays here.
					if (!UserUtils.needDeviceRegistration(this)) {
						Apsalar.event(USER_REGISTERED_EVENT);
						goToSelectApps();
					} else {
						Apsalar.event(USER_DID_NOT_REGISTER_EVENT);
					}
				} catch (StorageException e) {
					YLog.e(TAG, "storage issue", e);
					Notifier.sendSDCardUnavailableNotification(this);
				} catch (ApplicationException e) {
					YLog.e(TAG, "application setup issue", e);
					Notifier.sendApplicationSetupIssueNotification(this);
				} catch (IOException e) {
					YLog.e(TAG, "IO issue", e);
					Notifier.sendApplicationSetupIssueNotification(this);
				}
			} else if (requestCode == SELECT_APPS_REQUEST) {
				Intent nextStepIntent = new Intent(WelcomeActivity.this,
						TutorialDefaultHomeActivity.class);
				// This screen is not finished, so it stays below the default home step.
				startActivity(nextStepIntent);
			}
		}
	}

	private void goToSelectApps() {
		Intent nextStepIntent = new Intent();
		nextStepIntent.setClass(this, SelectApprovedApps.class);
		nextStepIntent.setAction(SelectApprovedApps.ACTION_SELECT_APP_WELCOME_FLOW);
		Apsalar.event(STARTED_APP_SELECTION_EVENT);
		// The result comes back to onActivityResult as SELECT_APPS_REQUEST.
		startActivityForResult(nextStepIntent, SELECT_APPS_REQUEST);
	}

	/**
	 * Download device configuration to establish setup data for installation
	 * 
	 */
	private class DownloadDeviceConfigTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Runs off the UI thread; each failure is logged and swallowed, and nothing is reported to
		 * the screen.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// getting configuration data
				YogiConfig.getInstance(WelcomeActivity.this).refreshConfig();
			} catch (ConnectTimeoutException e) {
				// just log, these are opportunistic statements
				YLog.e(TAG, "unable to download config, connection timeout", e);
			} catch (NetworkUnavailableException e) {
				// just log, these are opportunistic statements
				YLog.e(TAG, "unable to download config, network issue", e);
			} catch (SystemException e) {
				// just log, these are opportunistic statements
				YLog.e(TAG, "unable to download config, other error", e);
			} catch (StorageException e) {
				// just log, these are opportunistic statements
				YLog.e(TAG, "unable to download config, local storage issue", e);
			} catch (ApplicationException e) {
				YLog.e(TAG, "unable to download config, application setup issue", e);
			}
			return null;
		}
	}

	/**
	 * Download the video channel config.
	 * 
	 */
	private class DownloadVideoConfigTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Same pattern as the device config task: failures are only logged.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			// getting configuration data
			try {
				VideoConfigManager.getInstance(WelcomeActivity.this)
						.getVideoChannelConfig(WelcomeActivity.this);
			} catch (ConnectTimeoutException e) {
				// just log, these are opportunistic statements
				YLog.e(TAG, "unable to download video config, ,connection timeout", e);
			} catch (NetworkUnavailableException e) {
				// just log, these are opportunistic statements
				YLog.e(TAG, "unable to download video config, network issue", e);
			} catch (ApplicationException e) {
				// just log, these are opportunistic statements
				YLog.e(TAG, "unable to download video config, app setup issue", e);
			} catch (AuthorizationException e) {
				// just log, these are opportunistic statements
				YLog.e(TAG, "unable to download video config, auth issue", e);
			} catch (StorageException e) {
				// just log, these are opportunistic statements
				YLog.e(TAG, "unable to download video config, storage issue", e);
			} catch (SystemException e) {
				// just log, these are opportunistic statements
				YLog.e(TAG, "unable to download video config, other issue", e);
			}
			return null;
		}

		/**
		 * Only logs; the downloaded config is not used here.
		 */
		@Override
		protected void onPostExecute(Void result) {
			YLog.d(TAG, "done downloading video config");
			super.onPostExecute(result);
		}

	}

	private void openWebView(String path) {
		Intent intent = new Intent(this, YogiPadWebViewActivity.class);
		// go to the given url
		String url = SDKConfig.getParentServerUrl() + path;
		// add the marketplace param to the url if there is one
		try {
			// With a marketplace "m", the URL ends in
			// "/parent/discover/discover.php?marketplace=m"; without one, or if the package lookup
			// fails, the URL is sent as is.
			String marketPlace = ApplicationUtils
					.getRecommendationsMarketPlace(this);
			if (!StringUtils.isEmpty(marketPlace)) {
				url += "?" + "marketplace" + "=" + marketPlace;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// opportunistic, just log
			YLog.e(TAG, "package not found, can't add marketplace param if any");
		}
		// The web view gets the target URL and the tutorial origin as extras.
		intent.putExtra(YogiUserRegActivity.INTENT_KEY_URL, url);
		intent.putExtra(YogiUserRegActivity.INTENT_KEY_ORIGIN, ORIGIN_TUTORIAL);
		Apsalar.event(STARTED_REGISTRATION_EVENT);
		startActivityForResult(intent, REGISTRATION_REQUEST);
	}

	/**
	 * On press back, report event and let parent handle the back
	 */
	@Override
	public void onBackPressed() {
		// The result must be set before super.onBackPressed finishes the activity, or the caller
		// would not receive it.
		setResult(RESULT_LEAVING_TUTORIAL);
		Apsalar.event(WENT_BACK_FROM_WELCOME_EVENT);
		super.onBackPressed();
	}
}
