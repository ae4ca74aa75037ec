package com.valnotro.event;

import android.content.Context;
import android.content.SharedPreferences;

import com.valnotro.config.YogiChild;
import com.valnotro.config.YogiConfig;
import com.valnotro.exception.ApplicationException;
import com.valnotro.exception.StorageException;
import com.valnotro.exception.SystemException;
import com.valnotro.util.DeviceUtils;
import com.valnotro.util.WebServiceClient;
import com.valnotro.util.YLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's entry point: the device, the child who plays, and the reports to the web service.
 */
public class ValnoTro {

	private static final String TAG = "ValnoTro";
	private static final String CHILD_PREFS_FILENAME = "valnotroPlayer";
	private static final String CHILD_ID_KEY = "childId";
	private static final String EVENT_URL_PATH = "/ws/event";
	private static final String EVENT_TYPE_APP_LAUNCHED = "appLaunched";

	private static ValnoTro mInstance = null;

	public String mDeviceId;
	private Context mAppCtx;
	private final ExecutorService mReportService = Executors.newSingleThreadExecutor();

	private ValnoTro(Context ctx) {
		mAppCtx = ctx.getApplicationContext();
		mDeviceId = DeviceUtils.getDeviceId(mAppCtx);
	}

	/**
	 * @param ctx
	 *            may be null once the instance exists
	 */
	public static synchronized ValnoTro getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new ValnoTro(ctx);
		}
		return mInstance;
	}

	public String getDeviceId() {
		mDeviceId = DeviceUtils.getDeviceId(mAppCtx);
		return mDeviceId;
	}

	/**
	 * @return the id of the child who plays, YogiChild.ANONYMOUS_CHILD_ID for the guest
	 */
	public int getChildId() {
		return mAppCtx.getSharedPreferences(CHILD_PREFS_FILENAME, Context.MODE_PRIVATE).getInt(CHILD_ID_KEY,
				YogiChild.ANONYMOUS_CHILD_ID);
	}

	public void setChild(YogiChild child, Context ctx) {
		SharedPreferences.Editor editor = ctx.getSharedPreferences(CHILD_PREFS_FILENAME, Context.MODE_PRIVATE).edit();
		editor.putInt(CHILD_ID_KEY, child.mChildId);
		editor.commit();
	}

	/**
	 * @return the child who plays, as the device's config has it; null when the config has no
	 *         such child
	 */
	public YogiChild getSelectedChild(Context ctx) throws StorageException, SystemException {
		int childId = getChildId();
		if (childId == YogiChild.ANONYMOUS_CHILD_ID) {
			return YogiChild.getAnonymousPlayer();
		}
		try {
			for (YogiChild child : YogiConfig.getInstance(ctx).getChildren()) {
				if (child.mChildId == childId) {
					return child;
				}
			}
		} catch (ApplicationException e) {
			throw new SystemException("sdk setup error", e);
		}
		return null;
	}

	/**
	 * Reports that the child who plays opened an app.
	 */
	public void appLaunched(String packageName, String appLabel) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", EVENT_TYPE_APP_LAUNCHED);
		params.put("app_id", packageName);
		params.put("app_name", appLabel);
		report(params, mReportService);
	}

	/**
	 * Reports an event of an app (such as a level played) for the child who plays, sent by the
	 * given service.
	 */
	public void registerExternalEvent(String packageName, String appName, Context ctx, int eventType,
			int numLevels, int level, int completionRate, ExecutorService service) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", String.valueOf(eventType));
		params.put("app_id", packageName);
		params.put("app_name", appName);
		params.put("num_levels", String.valueOf(numLevels));
		params.put("level", String.valueOf(level));
		params.put("rate", String.valueOf(completionRate));
		report(params, service);
	}

	private void report(final Map<String, String> params, ExecutorService service) {
		params.put("childId", String.valueOf(getChildId()));
		params.put("name_dev", getDeviceId());
		service.execute(new Runnable() {
			@Override
			public void run() {
				try {
					WebServiceClient.call(mAppCtx, "POST", EVENT_URL_PATH, params);
				} catch (Exception e) {
					YLog.e(TAG, "unable to report event " + params.get("type"), e);
				}
			}
		});
	}
}
