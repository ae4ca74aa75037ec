/*
 * Acts as the device home screen in child mode. On creation it sends the user to a tutorial or
 * entry screen unless setup is complete and the app is the default home; otherwise it builds three
 * tabs whose contents are child activities. Parent-only actions (settings, parent center, exit)
 * each launch EnterParentMode for a result under a distinct request code, and onActivityResult
 * acts on that code once RESULT_OK returns. onResume re-enables the home component, re-checks
 * default-home status, starts the lock service, re-registers the package and shutdown receivers,
 * and reloads the app list, while exiting reverses the service, receivers and component.
 */
package com.galbenor.safeplayapp;

import android.app.Activity;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.apsalar.sdk.Apsalar;
import com.galbenor.safeplayapp.app.AppManager;
import com.galbenor.safeplayapp.install.TutorialDefaultHomeActivity;
import com.galbenor.safeplayapp.install.TutorialParentCenterInstructionsActivity;
import com.galbenor.safeplayapp.util.ApplicationUtils;
import com.valnotro.exception.ApplicationException;
import com.valnotro.exception.AuthorizationException;
import com.valnotro.exception.NetworkUnavailableException;
import com.valnotro.exception.StorageException;
import com.valnotro.exception.SystemException;
import com.valnotro.user.YogiUserRegActivity;
import com.valnotro.util.AppUtils;
import com.valnotro.util.Notifier;
import com.valnotro.util.SDKConfig;
import com.valnotro.util.StringUtils;
import com.valnotro.util.UserUtils;
import com.valnotro.util.YLog;
import com.valnotro.video.VideoConfigManager;

import java.io.IOException;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * The ChildLock acts as the home screen. It limits the activities the child
 * can launch and provides Parental Control over the actions of the ChildLock.
 * 
 */
public class ChildLock extends TabActivity implements View.OnClickListener {

	private static final String TAG = "ChildLock";
	/**
	 * Tab keys serve both as TabHost tab IDs and as tags on the indicator views, which lets
	 * onClick map a clicked indicator back to its tab.
	 */
	public static final String TAB_KEY_APPS = "apps";
	public static final String TAB_KEY_VIDEOS = "videos";
	public static final String TAB_KEY_YOGIWORLD = "yogiworld";
	/**
	 * Request codes for startActivityForResult. They are 1, 2, 3, 6 and 7, all distinct, so
	 * onActivityResult can tell the flows apart; results for 7 are ignored.
	 */
	public static final int INTENT_CODE_ENTER_PARENT_MODE = 1;
	public static final int INTENT_CODE_REQUEST_PARENT_MODE = 2;
	public static final int INTENT_CODE_REQUEST_EXIT_LOCK = 3;
	public static final int INTENT_CODE_REQUEST_PARENT_CENTER = 6;
	public static final int INTENT_RESET_LAUNCHER_DEFAULTS = 7;
	/**
	 * The preferences file and boolean key that record whether the welcome guide finished;
	 * hasCompletedWelcomeGuide reads it and completedWelcomeGuide sets it.
	 */
	public static final String SHARED_PREF_FILENAME = "yogilockState";
	public static final String SHARED_PREF_KEY = "welcomeTutorialCompleted";
	/**
	 * Appended to the parent server base URL by openWebViewWithSignature.
	 */
	private static final String PARENT_CENTER_URL_PATH = "/parent/discover/discover.php";

	/**
	 * Analytics event names sent on icon touches, tab switches and started flows.
	 */
	private static final String TOUCHED_SETTINGS_ICON_EVENT = "TouchedSettingsIcon";
	private static final String TOUCHED_EXIT_ICON_EVENT = "TouchedExitIcon";
	private static final String TOUCHED_PARENT_CENTER_ICON_EVENT = "TouchedParentCenterIcon";
	private static final String EXITED_APP_EVENT = "ExitedApp";
	private static final String STARTED_PARENT_CENTER_EVENT = "StartedParentCenter";
	private static final String STARTED_PARENT_CENTER_INSTRUCTIONS_EVENT = "StartedParentCenterInstructions";
	private static final String STARTED_SETTINGS_EVENT = "StartedSettings";
	private static final String SELECTED_GAMES_TAB_EVENT = "SelectedGamesTab";
	private static final String SELECTED_VIDEO_TAB_EVENT = "SelectedVideoTab";
	private static final String SELECTED_YOGIWORLD_TAB_EVENT = "SelectedYogiWorldTab";

	// if we detect the user has installed/uninstalled applications then
	// we will
	// need to reload our list of apps to display if we are already
	// visible.
	private static boolean mPackagesModified = false;

	// if we are exiting lock
	public static boolean mExitingLock = false;

	// true if we are in tutorial
	public static boolean mInTutorial = false;

	// True if we just launched parent center
	private boolean mJustLaunchedParentCenter = false;

	// used for application install and uninstall notifications
	private final BroadcastReceiver mApplicationsReceiver = new ApplicationsIntentReceiver();

	// used to detect when the device is shutting down which will
	// cause the need to stop the service.
	private final BroadcastReceiver mPresenceReceiver = new PresenceIntentReceiver();

	/**
	 * Assigned in onCreate only on the default-home path that builds the tabs; loadVideoConfig
	 * reads its mIsLoadingConfig flag, and LoadVideoConfigTask fetches through it.
	 */
	private VideoConfigManager mVConfigMgr = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The tutorial branch is taken if either the launching intent's extra or the static
		// mInTutorial is true, so a relaunch without the extra still counts while the static stays
		// set.
		boolean inTutorial = getIntent().getBooleanExtra(TutorialDefaultHomeActivity.INTENT_KEY_TUTORIAL, false);

		// first we check to see if we are the default home activity
		ActivityUtils.HomeResolutionInfo homeResInfo = ActivityUtils
				.checkIfDefaultHome(this);

		// only load tab stuff if we have completed the installation and welcome
		// tutorials
		if (inTutorial || mInTutorial) {
			// During the tutorial, not yet being default home sends the user back to the
			// default-home step; once default, the flow moves on to the parent center instructions
			// and clears mInTutorial so the next launch takes the normal path.
			if (!homeResInfo.isDefaultHome) {
				// this is default home check in tutorial
				Intent ch = new Intent(ChildLock.this,
						TutorialDefaultHomeActivity.class);
				// SINGLE_TOP with CLEAR_TOP reuses an existing instance of the target in the task
				// and drops activities above it, rather than stacking another copy.
				ch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				ch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(ch);
				finish();
			} else {
				Intent ch = new Intent(ChildLock.this,
						TutorialParentCenterInstructionsActivity.class);
				// trigger, used by apsalar
				Apsalar.event(STARTED_PARENT_CENTER_INSTRUCTIONS_EVENT);
				startActivity(ch);

				mInTutorial = false;
				finish();
			}
		} else {
			// check if we have completed the welcome guide
			if (!hasCompletedWelcomeGuide(this)) {
				// Welcome guide not finished: hand off to MainEntryActivity and finish, so no tabs
				// are built.
				YLog.d(TAG, "user needs to do tutorial first");
				Intent intent = new Intent();
				intent.setClass(ChildLock.this, MainEntryActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			} else {
				// Even with the guide done, tabs are built only while this activity is the default
				// home; otherwise the user returns to the entry screen.
				if (!homeResInfo.isDefaultHome) {
					// not default home and INSTALL phase done, we go back to
					// the
					// welcome screen
					Intent pintent = new Intent(ChildLock.this,
							MainEntryActivity.class);
					pintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					pintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(pintent);
					finish();
				} else {
					// start video ConfigManager
					try {
						// On ApplicationException the error is logged and finish() is requested.
						mVConfigMgr = VideoConfigManager
								.getInstance(ChildLock.this);
					} catch (ApplicationException e) {
						YLog.e(TAG, "application setup error", e);
						finish();
					}

					setContentView(R.layout.main);
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

					Resources res = getResources();
					TabHost tabHost = getTabHost();

					TabHost.TabSpec spec;
					Intent intent;
					View tabContent;

					// Games
					intent = new Intent().setClass(ChildLock.this,
							ChildLockAppsActivity.class);

					// Each indicator is a custom view holding only an icon, tagged with its tab
					// key; the spec's content is an Intent, so TabHost runs that activity embedded
					// inside this one.
					tabContent = prepareTabView(res
							.getDrawable(R.drawable.icon_games));

					spec = tabHost.newTabSpec(TAB_KEY_APPS)
							.setIndicator(tabContent);
					tabContent.setTag(TAB_KEY_APPS);
					spec.setContent(intent);
					tabHost.addTab(spec);

					// Videos
					intent = new Intent(ChildLock.this,
							ChildLockVideosActivity.class);
					tabContent = prepareTabView(res
							.getDrawable(R.drawable.icon_videos));

					spec = tabHost.newTabSpec(TAB_KEY_VIDEOS)
							.setIndicator(tabContent);
					tabContent.setTag(TAB_KEY_VIDEOS);
					spec.setContent(intent);
					tabHost.addTab(spec);

					// Yogi World
					intent = new Intent(ChildLock.this,
							ChildLockYogiWorldTabActivity.class);
					tabContent = prepareTabView(res
							.getDrawable(R.drawable.icon_yogiworld));

					spec = tabHost.newTabSpec(TAB_KEY_YOGIWORLD)
							.setIndicator(tabContent);
					tabContent.setTag(TAB_KEY_YOGIWORLD);
					spec.setContent(intent);
					tabHost.addTab(spec);
					// The games tab is selected before the listener is attached, so the video-tab
					// hook runs only on later switches.
					tabHost.setCurrentTab(0);
					tabHost.setOnTabChangedListener(new TabChangeListener());

					// Set up icon listener
					TabWidget tabWidget = getTabWidget();
					// Each indicator view gets this activity as its click listener, replacing the
					// widget's own handler, so every tab switch passes through onClick, which
					// sends the analytics event first.
					for (int i = 0; i < tabWidget.getChildCount(); i++) {
						View v = tabWidget.getChildAt(i);
						v.setOnClickListener(this);
						v.setClickable(true);
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		TabHost tabHost = getTabHost();
		View selTabView = tabHost.getCurrentTabView();
		String tag = (String) v.getTag();
		// Clicking the tab that is already selected does nothing. An unrecognised tag sends no
		// event but still switches by tag.
		if (!v.equals(selTabView)) {

			if (tag.equals(TAB_KEY_APPS)) {
				Apsalar.event(SELECTED_GAMES_TAB_EVENT);
			} else if (tag.equals(TAB_KEY_VIDEOS)) {
				Apsalar.event(SELECTED_VIDEO_TAB_EVENT);
			} else if (tag.equals(TAB_KEY_YOGIWORLD)) {
				Apsalar.event(SELECTED_YOGIWORLD_TAB_EVENT);
			}
			tabHost.setCurrentTabByTag(tag);
		}
	}

	/**
	 * Inflates the shared indicator layout and puts the given icon into its tabIcon view; called
	 * once per tab from onCreate.
	 */
	private View prepareTabView(Drawable image) {
		View view = LayoutInflater.from(this)
				.inflate(R.layout.tab_childmode, null);
		ImageView imageV = (ImageView) view.findViewById(R.id.tabIcon);
		imageV.setImageDrawable(image);
		return view;
	}

	/**
	 * Defaults to false when the key was never written, so a fresh install takes the tutorial
	 * route in onCreate.
	 */
	public static boolean hasCompletedWelcomeGuide(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(
				SHARED_PREF_FILENAME, Context.MODE_PRIVATE);
		return settings.getBoolean(SHARED_PREF_KEY, false);
	}

	public static void completedWelcomeGuide(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(
				SHARED_PREF_FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(SHARED_PREF_KEY, true);
		// commit writes synchronously and reports success, but its return value is ignored here.
		editor.commit();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		unregisterIntentReceivers();
		super.onDestroy();
	}

	@SuppressWarnings("unchecked")
	private void unregisterIntentReceivers() {
		// Each unregister has its own try because unregisterReceiver throws for a receiver that is
		// not registered; onResume calls this before registering, so the first resume hits that
		// case and the second receiver is still attempted.
		try {
			YLog.d(TAG, "UN-Registering ApplicationsReceiver");
			unregisterReceiver(mApplicationsReceiver);
		} catch (Exception e) {
			YLog.d(TAG, "Failed to unregister ApplicationsReceiver");
		}
		try {
			YLog.d(TAG, "UN-Registering PresenceReceiver");
			unregisterReceiver(mPresenceReceiver);
		} catch (Exception e) {
			YLog.d(TAG, "Failed to unregister PresenceReceiver");
		}

	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onStart() {
		try {
			// Registered devices start a background config fetch; unregistered ones have their
			// cached channel config cleared. Unlike loadVideoConfig, this path does not check
			// whether a load is already running.
			if (!UserUtils.needDeviceRegistration(this)) {
				LoadVideoConfigTask loadVideoConfTask = new LoadVideoConfigTask();
				loadVideoConfTask.execute();
			} else {
				// clear cached video config as the device needs registration
				VideoConfigManager.getInstance(this)
						.clearCachedVideoChannelConfig();
			}
		} catch (StorageException e) {
			YLog.e(TAG, "can't check registration state, storage error", e);
		} catch (ApplicationException e) {
			YLog.e(TAG, "can't check registration state, sdk setup error", e);
		} catch (IOException e) {
			YLog.e(TAG, "can't check registration state, I/O error", e);
		}
		super.onStart();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onResume() {
		Intent chooseMyLauncherIntent = new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_HOME);
		// Re-enables this activity's component as a home candidate on every resume, undoing
		// disableLockingSystems; DONT_KILL_APP keeps the process alive during the change.
		ComponentName homeapp = new ComponentName(this.getPackageName(),
				this.getPackageName() + ".ChildLock");
		PackageManager pm = this.getPackageManager();
		pm.setComponentEnabledSetting(homeapp,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);

		ActivityUtils.HomeResolutionInfo homeResInfo = ActivityUtils
				.checkIfDefaultHome(this);
		// If another launcher is the default, either run the resolution flow (its result is
		// ignored in onActivityResult) or go to the current home.
		if (!homeResInfo.isDefaultHome) {
			if (homeResInfo.resolutionIntent != null) {
				// we got an intent to start the launcher resolution
				// flow
				startActivityForResult(homeResInfo.resolutionIntent,
						INTENT_RESET_LAUNCHER_DEFAULTS);
			} else {
				// no resolution intent, we go to home
				ActivityUtils.goToHome(this);
			}
		}

		// reload video config if we are registered
		loadVideoConfig();

		// Unregistering before registering keeps exactly one registration per receiver across
		// repeated resumes.
		unregisterIntentReceivers();
		registerIntentReceivers();

		// The service start is skipped once, right after the parent center opened, because
		// onActivityResult stopped it for the web view; resetting the flag lets the next resume
		// start it again.
		if (!mJustLaunchedParentCenter) {
			YLog.d(TAG, "onResume(): starting service");
			Intent srvcIntent = new Intent(ChildLock.this, LockService.class);
			srvcIntent.setAction(LockService.START_APP_MONITORING_ACTION);
			startService(srvcIntent);
		} else {
			YLog.d(TAG,
					"just launched parent center, not relaunching lock service");
			mJustLaunchedParentCenter = false;
		}

		reloadApplications();
		super.onResume();
	}

	@SuppressWarnings("unchecked")
	private void loadVideoConfig() {
		try {
			// The mIsLoadingConfig check avoids starting a second fetch while one is still
			// running.
			if (!UserUtils.needDeviceRegistration(this)
					&& !mVConfigMgr.mIsLoadingConfig) {
				LoadVideoConfigTask loadVideoConfTask = new LoadVideoConfigTask();
				loadVideoConfTask.execute();
			}
		} catch (StorageException e) {
			YLog.e(TAG, "can't check registration state, storage error", e);
		} catch (ApplicationException e) {
			YLog.e(TAG, "can't check registration state, application setup error", e);
		} catch (IOException e) {
			YLog.e(TAG, "can't check registration state, I/O error", e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only RESULT_OK from the parent check acts: code 2 opens settings, 6 opens the parent
		// center and 3 exits the lock. The settings screen is itself started with code 1, which no
		// branch here handles.
		if (requestCode != INTENT_RESET_LAUNCHER_DEFAULTS) {
			if (resultCode == Activity.RESULT_OK) {
				if (requestCode == INTENT_CODE_REQUEST_PARENT_MODE) {
					// trigger, used by apsalar
					Apsalar.event(STARTED_SETTINGS_EVENT);
					Intent settingsIntent = new Intent(getApplicationContext(),
							LockAdminActivity.class);
					// forceload is true once any package broadcast has been handled in this
					// process, since the static flag is set by the receiver and not reset here.
					settingsIntent.putExtra("forceload", mPackagesModified);
					startActivityForResult(settingsIntent,
							INTENT_CODE_ENTER_PARENT_MODE);
				} else if (requestCode == INTENT_CODE_REQUEST_PARENT_CENTER) {
					// trigger, used by apsalar
					Apsalar.event(STARTED_PARENT_CENTER_EVENT);
					openWebViewWithSignature(PARENT_CENTER_URL_PATH,
							"YogiParentButton");
					
					// we stop the service as we launched webview
					stopService(new Intent(this, LockService.class));
					// Read by the next onResume so it does not restart the service just stopped.
					mJustLaunchedParentCenter = true;
				} else if (requestCode == INTENT_CODE_REQUEST_EXIT_LOCK) {
					// trigger, used by apsalar
					Apsalar.event(EXITED_APP_EVENT);
					exitChildLock();
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Consume the back key, we don't want anything to happen
		return;
	}

	/**
	 * The parent check comes first; its RESULT_OK under code 2 leads to the settings screen.
	 */
	public void onClickEnterSettings(View view) {
		// Enter settings mode for child lock which allows parents to specify
		// apps to exclude
		Intent checkcode = new Intent(getApplicationContext(),
				EnterParentMode.class);

		// trigger, used by apsalar
		Apsalar.event(TOUCHED_SETTINGS_ICON_EVENT);
		startActivityForResult(checkcode, INTENT_CODE_REQUEST_PARENT_MODE);
	}

	public void onClickEnterParentCenter(View view) {
		// Ask for parent mode before opening the parent center
		Intent checkcode = new Intent(getApplicationContext(),
				EnterParentMode.class);

		// trigger, used by apsalar
		Apsalar.event(TOUCHED_PARENT_CENTER_ICON_EVENT);
		startActivityForResult(checkcode, INTENT_CODE_REQUEST_PARENT_CENTER);
	}

	/**
	 * Builds base URL plus relUrlPath, then adds one query parameter when a marketplace value
	 * exists; for example a value m gives "<base>/parent/discover/discover.php?marketplace=m". If
	 * the package lookup fails, the URL is used without the parameter.
	 */
	private void openWebViewWithSignature(String relUrlPath, String originName) {
		Intent webIntent = new Intent(this, YogiPadWebViewActivity.class);

		// We need to append the path to the content URL before passing to the
		// WebView.
		String parentCenterURL = SDKConfig.getParentServerUrl() + relUrlPath;
		// look for any marketplace param
		try {
			String marketplace = ApplicationUtils
					.getRecommendationsMarketPlace(this);
			if (!StringUtils.isEmpty(marketplace)) {
				// append the param if there is one
				parentCenterURL += ("?" + "marketplace"
						+ "=" + marketplace);
			}

		} catch (PackageManager.NameNotFoundException e) {
			YLog.e(TAG, "package not found, can't add marketplace param if any");
		}

		webIntent.putExtra(YogiUserRegActivity.INTENT_KEY_URL, parentCenterURL);
		// Asks the web view to sign the request and passes originName so the page knows which
		// button opened it.
		webIntent.putExtra(YogiUserRegActivity.INTENT_KEY_SIGN_REQ, true);
		webIntent.putExtra(YogiUserRegActivity.INTENT_KEY_ORIGIN, originName);
		startActivity(webIntent);
	}

	public void onClickExitLock(View v) {
		// Ask for parent mode before exiting the lock
		Intent checkcode = new Intent(getApplicationContext(),
				EnterParentMode.class);

		// trigger, used by apsalar
		Apsalar.event(TOUCHED_EXIT_ICON_EVENT);
		startActivityForResult(checkcode, INTENT_CODE_REQUEST_EXIT_LOCK);
	}

	/**
	 * Stops the service, drops the receivers, then disables the component; a disabled component no
	 * longer resolves as a home candidate, so the home key stops leading here until onResume
	 * enables it again.
	 */
	public void disableLockingSystems() {
		// Stop the service as we exit lock
		stopService(new Intent(getApplicationContext(), LockService.class));

		// un-register from intents
		unregisterIntentReceivers();

		// make the lock not the default
		PackageManager pm = this.getPackageManager();
		ComponentName homeapp = new ComponentName(this.getPackageName(),
				this.getPackageName() + ".ChildLock");
		pm.setComponentEnabledSetting(homeapp,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);

		YLog.d(TAG, "disabled lock comp");
	}

	public void exitChildLock() {
		disableLockingSystems();

		// finish this activity
		finish();
		// The flag is set after finish(); finish only schedules destruction, so the code below
		// still runs.
		mExitingLock = true;

		// go to home if we are the root
		if (isTaskRoot()) {
			YLog.d(TAG, "sending user to home as we are exiting and this is the root of the task");
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
		}
	}

	/**
	 * When the videos tab becomes current, getCurrentActivity returns that tab's embedded
	 * activity; the cast relies on the videos tab content being ChildLockVideosActivity.
	 */
	private class TabChangeListener implements TabHost.OnTabChangeListener {

		@Override
		public void onTabChanged(String tabId) {
			// Videos tab selected
			if (TAB_KEY_VIDEOS.equals(tabId)) {
				// check last selected video
				ChildLockVideosActivity clAct = (ChildLockVideosActivity) getCurrentActivity();
				clAct.selectPlayer();
			}
		}

	}

	private void reloadApplications() {
		// Embedded tab activities are registered under their tab tag, so the apps activity is
		// found by TAB_KEY_APPS; it exists because the apps tab is added and selected first in
		// onCreate. Called from onResume and from the package receiver.
		ChildLockAppsActivity appsAct = (ChildLockAppsActivity) getLocalActivityManager()
				.getActivity(TAB_KEY_APPS);
		appsAct.loadApplications();
	}

	private void registerIntentReceivers() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		// Package broadcasts carry a package: URI, so the filter must declare that scheme or it
		// never matches; the shutdown filter is separate because its broadcast has no data.
		filter.addDataScheme("package");
		registerReceiver(mApplicationsReceiver, filter);

		filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
		registerReceiver(mPresenceReceiver, filter);
	}

	private class ApplicationsIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String lockPackageName = AppUtils.getPackageName(ChildLock.this);

			YLog.d(TAG, "ApplicationReceiver intent action" + action);

			YLog.d(TAG, "intent action=" + intent.getAction());

			if (Intent.ACTION_PACKAGE_ADDED.equals(action)
					|| Intent.ACTION_PACKAGE_REMOVED.equals(action)
					|| Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
				String appPackageData = intent.getDataString();
				YLog.d(TAG, "received package broadcast for:" + appPackageData);

				if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
					// The data string has the form "package:com.example.game"; taking everything
					// after the first colon gives "com.example.game", and with no colon the whole
					// string is used.
					int delimiterPos = appPackageData.indexOf(":");
					String pkgName;
					if (delimiterPos != -1) {
						pkgName = appPackageData.substring(delimiterPos + 1);
					} else {
						pkgName = appPackageData;
						YLog.w(TAG, "ApplicationReceiver: unable to find the : delimiter in the package data");
					}
					AppManager appMgr = AppManager.getInstance(ChildLock.this);
					// A newly installed app is whitelisted automatically only if AppManager
					// already recorded it as discovered.
					if (appMgr.hasDiscoveredApp(pkgName)) {
						appMgr.addAppToUserAppWhiteList(pkgName);
					}
				}
				// Added, removed and replaced broadcasts all mark packages as modified and reload
				// the app list.
				mPackagesModified = true;
				reloadApplications();

			} else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
				YLog.d(TAG, "received package changed broadcast");
				String[] compNames = intent
						.getStringArrayExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST);
				// A null or empty component list changes nothing.
				if (compNames == null) {
					YLog.d(TAG, "ApplicationsIntentReceiver: list of components is null, do nothing");
				} else if (compNames.length == 0) {
					YLog.d(TAG, "ApplicationsIntentReceiver: empty list of components");
				} else {
					for (int i = 0; i < compNames.length; ++i) {
						YLog.d(TAG, "pkg changed for component:" + compNames[i]);
					}

					// don't reload when lock component changes
					if ((compNames.length == 1)
							&& compNames[0].startsWith(lockPackageName)) {
						YLog.d(TAG, "pkg changed for childlock itself, skipping");
						return;
					}
					mPackagesModified = true;
					reloadApplications();
				}
			}
		}
	}

	private class PresenceIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// shutting down device so we stop the service
			if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
				YLog.d(TAG, "Shutting down device so we stop the service");
				disableLockingSystems();
			} else {
				YLog.w(TAG, "Not expecting this intent");
			}
		}
	}

	private class LoadVideoConfigTask extends AsyncTask<Void, Void, Void> {

		public LoadVideoConfigTask() {

		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				mVConfigMgr.getVideoChannelConfig(ChildLock.this);
			} catch (ConnectTimeoutException e) {
				YLog.e(TAG, "can't get videoConfig, timeout error", e);
			} catch (NetworkUnavailableException e) {
				YLog.e(TAG, "can't get videoConfig,, network error", e);
			} catch (ApplicationException e) {
				// send notification to user saying app is not setup correctly
				Notifier.sendApplicationSetupIssueNotification(ChildLock.this);
			} catch (AuthorizationException e) {
				YLog.e(TAG, "can't get videoConfig,, auth error", e);
			} catch (StorageException e) {
				// send notification to user saying sdcard is unavailable
				Notifier.sendSDCardUnavailableNotification(ChildLock.this);
			} catch (SystemException e) {
				YLog.e(TAG, "can't get videoConfig,", e);
			}
			return null;
		}
	}
}
