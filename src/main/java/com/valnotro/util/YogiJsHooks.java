/*
 * Gives a hosting Activity a set of callable operations: closing with a result, opening player
 * selection, dashboard, rewards, recording and store screens, reporting events, reading the
 * selected child as JSON, and playing sounds. Both constructors cast the Context to Activity, so
 * it must be one. When a WebEventListener is set, close, registration and marketplace events go to
 * it; without one, the close methods set the result and finish the activity themselves. Sounds use
 * one static SoundPool shared by all instances, which initSoundPool must create before loads or
 * plays succeed, while each instance keeps its own pause flag and lazily created recorder.
 */
package com.valnotro.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;

import com.galbenor.safeplayapp.CheckComprehension;
import com.valnotro.config.YogiChild;
import com.valnotro.config.YogiConfig;
import com.valnotro.event.ScoreManager;
import com.valnotro.event.YogiManagedActivity;
import com.valnotro.event.ValnoTro;
import com.valnotro.exception.ApplicationException;
import com.valnotro.exception.StorageException;
import com.valnotro.exception.SystemException;
import com.valnotro.media.MessageRecorder;
import com.valnotro.media.YogiMediaRecorder;
import com.valnotro.security.SecurityConfig;
import com.valnotro.user.ChildWorldActivity;
import com.valnotro.user.PlayerSelectionActivity;
import com.valnotro.user.YogiUserRegActivity;

import java.io.IOException;

public class YogiJsHooks {
	protected Activity mCallingActivity;
	/**
	 * While true, playSound refuses to play; autoPause sets it, and resume and autoResume clear
	 * it.
	 */
	private boolean mIsPaused = false;
	private Resources mResources;
	private Context ctx;
	private static final String TAG = "YogiJsHooks";
	/**
	 * Static, so every instance and activity shares one pool; initSoundPool creates it only while
	 * it is null.
	 */
	private static SoundPool mSoundPool = null;
	private WebEventListener webEventListener = null;
	private YogiMediaRecorder mYogiMediaRecorder = null;
	
	public YogiJsHooks(Context ctx) {

		this.ctx = ctx;

		YLog.d(TAG, "Creating JsHooks:" + ctx.toString());
		// Throws ClassCastException if ctx is not an Activity.
		mCallingActivity = (Activity) ctx;
		mResources = mCallingActivity.getResources();
	}
	
	public YogiJsHooks(Context ctx, WebEventListener regListener) {

		this.ctx = ctx;

		YLog.d(TAG, "Creating JsHooks:" + ctx.toString());
		mCallingActivity = (Activity) ctx;
		mResources = mCallingActivity.getResources();
		
		webEventListener = regListener;
	}
	
	public void setEventListener (WebEventListener eventListener) {
		webEventListener = eventListener;
	}
	
	public void refreshConfig() {

		try {
			YogiConfig config = YogiConfig.getInstance(ctx);
			// Scores are refreshed only when refreshConfig returns true; an exception from either
			// step is logged and swallowed.
			boolean configUnchanged = config.refreshConfig();
			if (configUnchanged == true) {
				ScoreManager.getInstance(mCallingActivity).refreshScores(false);
			}
		} catch (Exception e) {
			YLog.e(TAG, "error loading config", e);
		}

	}

	public void setAuthInfo(String accessToken, String accessSecret) throws ApplicationException, StorageException,
			IOException {

		// The listener hears of the registration only after the access info is stored; if storing
		// throws, the exception reaches the caller and no callback fires.
		SecurityConfig.getInstance(ctx).setAccessInfo(accessToken, accessSecret);

		if (webEventListener != null) {
			webEventListener.onDeviceRegistration();
		}
		

	}

	public void loginUser() {

		YLog.d(TAG, "loginUser called");

		// launch player selection activity.
		Intent intent = new Intent(mCallingActivity, PlayerSelectionActivity.class);
		intent.putExtra("origin", "YogiPlayerSelectionButton");
		// Request code 1; the selection result comes back to the calling activity's
		// onActivityResult.
		mCallingActivity.startActivityForResult(intent, 1);
	}

	/**
	 * Returns the selected child as JSON, or null when none is selected or when a StorageException
	 * or SystemException occurred, both of which are only logged.
	 */
	public String getSelectedChild() {
		String jsonResponse = null;
		YogiChild child = null;
		try {
			child = ValnoTro.getInstance(ctx).getSelectedChild(ctx);
		} catch (StorageException e) {
			YLog.e(TAG, "storage issue", e);
		} catch (SystemException e) {
			YLog.e(TAG, "other error", e);
		}

		if (child == null) {
			YLog.d(TAG, "no child selected due to error");
		} else {

			jsonResponse = child.toJson();
		}

		if (jsonResponse != null)
			YLog.d(TAG, jsonResponse);

		return jsonResponse;
	}

	public void disableUserRegistrationOnPlay(boolean lowerRegistrationPrompts) {
		UserUtils.disableUserRegistrationOnPlay(lowerRegistrationPrompts, mCallingActivity);

	}

	public boolean isUserRegistrationOnPlayDisabled() {
		return UserUtils.isUserRegistrationOnPlayDisabled(mCallingActivity);
	}

	/**
	 * A registered listener takes over closing entirely, and the activity is then neither given a
	 * result nor finished here.
	 */
	public void closeOK() {
		if (webEventListener != null) {
			webEventListener.onClose(Activity.RESULT_OK);
		}
		else {
			mCallingActivity.setResult(Activity.RESULT_OK);
			mCallingActivity.finish();
		}
		
	}

	public void closeCanceled() {
	if (webEventListener != null) {
			webEventListener.onClose(Activity.RESULT_CANCELED);
		}
	else {
		mCallingActivity.setResult(Activity.RESULT_CANCELED);
		mCallingActivity.finish();
	}
	
	}

	public void close(int resultCode) {
		if (webEventListener != null) {
			webEventListener.onClose(resultCode);
		}
		else {
			mCallingActivity.setResult(resultCode);
			mCallingActivity.finish();
		}
	
	}

	public void parentDashboard() {
		String deviceId = ValnoTro.getInstance(mCallingActivity).getDeviceId();
		Intent intent = new Intent(mCallingActivity, YogiUserRegActivity.class);
		// The device id is appended to the URL as name_dev without URL encoding.
		intent.putExtra(YogiUserRegActivity.INTENT_KEY_URL, SDKConfig.getParentServerUrl() + "/parent/discover/discover.php?name_dev=" + deviceId);
		intent.putExtra(YogiUserRegActivity.INTENT_KEY_ORIGIN, "YogiParentButton");
		mCallingActivity.startActivity(intent);
	}

	public void childRewards() {
		Intent intent = new Intent(mCallingActivity, ChildWorldActivity.class);
		intent.putExtra("origin", "YogiRewardsButton");
		mCallingActivity.startActivity(intent);
	}

	public int EVENT_FAILURE() {
		return 0;
	}

	public int EVENT_SUCCESS() {
		return 100;
	}

	public void registerEvent(int eventType, int level, int completionRate) {

		try {
			// Any failure, including a calling activity that is not a YogiManagedActivity, is
			// logged and swallowed, so callers get no error signal.
			YogiManagedActivity yogiActivity = (YogiManagedActivity) mCallingActivity;
			yogiActivity.registerEvent(eventType, level, completionRate);
			YLog.d(TAG, "done registerEvent");
		} catch (Exception e) {
			YLog.e(TAG, "Failed to register event", e);
		}

	}

	public void initSoundPool(int maxStreams) {
		if (mSoundPool == null) {
			// The first call fixes the pool's maxStreams; later calls do nothing, even with a
			// different count.
			mSoundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);

			YLog.d(TAG, "Init sound pool: " + maxStreams);
		}
	}

	public int loadSound(String path, int priority) {
		// Any result of 0 or below, including -1 when no pool exists, falls back to a raw resource
		// named by path.
		int soundId = loadSoundFromPath(path, priority);
		if(soundId  <= 0)
			soundId = 	loadSoundFromResource(path , priority);
		return soundId;
			
	}
	public int loadSoundFromPath(String path, int priority) {
		int soundId = 0;
		if(mSoundPool==null)
			soundId = -1;
		else{
		YLog.d(TAG, "Loading sound: " + path);
		soundId = mSoundPool.load(path, priority);
		}
		return soundId;
	}

	public int loadSoundFromResource(String path, int priority) {

		int soundId;
		int resid;

		String callingPackage = mCallingActivity.getPackageName();
		// getIdentifier returns 0 when the activity's package has no raw resource with that name;
		// for example, path 'click' must match res/raw/click.*.
		resid = mResources.getIdentifier(path, "raw", callingPackage);

		// Results are 0 when the resource is missing (checked before the pool), -1 when there is
		// no pool, and otherwise the pool's sound ID.
		if (resid == 0) {
			soundId = 0;
			YLog.e(TAG, "Cannot find sound: " + path);
		} else if (mSoundPool == null) {
			soundId = -1;
		} else {
			soundId = mSoundPool.load(mCallingActivity, resid, priority);
		}
		return soundId;

	}

	/**
	 * Returns -1 when paused or without a pool, and otherwise what SoundPool.play returns: a
	 * stream ID, or 0 on failure.
	 */
	public int playSound(int soundID, float leftVolume, float rightVolume, int priority, int loop, float rate) {
		int success = -1;
		if ((mIsPaused == false) && (mSoundPool != null)) {
			YLog.d(TAG, "Playing soundid: " + soundID);
			success = mSoundPool.play(soundID, leftVolume, rightVolume, priority, loop, rate);
		} else {
			YLog.d(TAG, "mIsPaused:" + mIsPaused);
			if (mSoundPool == null) 
				YLog.d(TAG, "Sound pool is null");
		}
		return success;

	}

	/**
	 * true only means stop was sent to the pool, not that the ID was playing.
	 */
	public boolean stopSound(int soundID) {
		boolean result = false;

		if (mSoundPool == null) {
			result = false;
		} else {
			mSoundPool.stop(soundID);
			result = true;
		}
		return result;

	}

	public void autoResume() {
		mIsPaused = false;
		YLog.d(TAG, "Auto resuming");

		if (mSoundPool != null) {
			mSoundPool.autoResume();
		}
	}

	/**
	 * Unlike autoResume, this clears the flag only, so streams paused by autoPause stay paused in
	 * the pool.
	 */
	public void resume() {
		mIsPaused = false;

	}

	public void autoPause() {
		mIsPaused = true;
		YLog.d(TAG, "Auto pausing");
		if (mSoundPool != null) {
			// Pauses the active streams of the shared pool, so sounds started through other
			// instances pause too.
			mSoundPool.autoPause();
		}

	}

	public boolean isPaused() {

		return mIsPaused;

	}

	public void initateRecordIntent() {
		ValnoTro.getInstance(mCallingActivity).getDeviceId();
		Intent intent = new Intent(mCallingActivity, MessageRecorder.class);
		// The child id travels as an int extra named childid.
		int childid = ValnoTro.getInstance(mCallingActivity).getChildId();
		intent.putExtra("childid", childid);
		mCallingActivity.startActivity(intent);

	}

	public void startRecording() {
		// Without a microphone no recorder is created, so stopRecording then does nothing and
		// uploadRecording returns false.
		if (DeviceUtils.hasMicrophone(ctx)) {
			if (mYogiMediaRecorder == null) {
				mYogiMediaRecorder = new YogiMediaRecorder(ctx);
			}
			mYogiMediaRecorder.startRecording();
		}
	}

	public boolean hasMicrophone() {
		return (DeviceUtils.hasMicrophone(ctx));
	}

	public void stopRecording() {

		if (mYogiMediaRecorder != null) {
			mYogiMediaRecorder.stopRecording();
		}

	}

	/**
	 * Returns false when no recording was started on this instance; true only says the recorder's
	 * uploadRecording was called, not that the upload succeeded.
	 */
	public boolean uploadRecording(String childid, String coreskillid, String rewardType, String rewardValue) {

		boolean result = false;

		if (mYogiMediaRecorder == null) {
			result = false;
		} else {
			// The device id comes from the ValnoTro instance's mDeviceId field, not from
			// getDeviceId().
			mYogiMediaRecorder.uploadRecording(childid, coreskillid, rewardType, rewardValue, ValnoTro.getInstance(mCallingActivity).mDeviceId);
            result = true;		
		}

		return result;

	}
	
	public void LaunchAssesmentActivity (String chapterNum) {
		
		YLog.w(TAG, "launch assessment activity");
		String packageName = mCallingActivity.getPackageName();
		String appName = (String) mCallingActivity.getApplicationInfo().loadLabel(	mCallingActivity.getPackageManager());
		Intent intent = new Intent(mCallingActivity, CheckComprehension.class);
		intent.putExtra("app_name", appName);
		intent.putExtra("package_name", packageName);
		intent.putExtra("chapter_num", chapterNum);
		
		mCallingActivity.startActivity(intent);
		
	}

	public void launchMarketPlace(String packageName) {
		String brand = Build.BRAND;
		Intent intent = new Intent();
		if (brand.contains("nook")) {
			intent.setAction("com.bn.sdk.shop.details");
			intent.putExtra("product_details_ean", packageName);
		} else {

			intent.setAction(Intent.ACTION_VIEW);

			String marketUrl = "market://details?id=" + packageName;
			Uri mpUri = Uri.parse(marketUrl);
			intent.setData(mpUri);

		}
		try {
			mCallingActivity.startActivity(intent);
			// The listener hears of the launch only if startActivity did not throw; a missing
			// handler is logged and ignored.
			if (webEventListener != null) {
				webEventListener.onLaunchedMarketPlace(packageName);
			}
		} catch (ActivityNotFoundException e) {
			YLog.d(TAG, "no activity matched", e);
		}

	}

	public void launchNookMarketplace(String packageName) {
		Intent intent = new Intent();

		// No ActivityNotFoundException is caught here, so on a device without a handler for this
		// action the exception reaches the caller.
		intent.setAction("com.bn.sdk.shop.details");
		intent.putExtra("product_details_ean", "2940043350251");

		mCallingActivity.startActivity(intent);
	}
}
