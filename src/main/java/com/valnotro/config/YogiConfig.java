/*
 * Holds the device's children, parsed from a JSON config with a "children" array. One shared
 * instance loads the stored copy on creation. refreshConfig downloads a new copy, parses it and
 * writes it to YogiStorage. Both paths go through parse, which replaces the children list and the
 * remembered text together. ScoreManager reads this list and changes the coins of its children.
 */
package com.valnotro.config;

import android.content.Context;

import com.valnotro.exception.ApplicationException;
import com.valnotro.exception.AuthorizationException;
import com.valnotro.exception.CommunicationException;
import com.valnotro.exception.NetworkUnavailableException;
import com.valnotro.exception.ServerErrorException;
import com.valnotro.exception.StorageException;
import com.valnotro.exception.SystemException;
import com.valnotro.util.WebServiceClient;
import com.valnotro.util.YLog;
import com.valnotro.util.YogiStorage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This device's config from the web service: its children. The last one downloaded is kept in
 * the SDK's storage.
 */
public class YogiConfig {

	private static final String TAG = "YogiConfig";
	private static final String CONFIG_FILENAME = "yogiconfig.json";
	private static final String CONFIG_URL_PATH = "/ws/config";

	private static YogiConfig mInstance = null;

	private Context mAppCtx;
	private YogiStorage mStorage;
	/**
	 * The text of the last config parsed, compared with each download to spot an unchanged config.
	 */
	private String mConfigText = null;
	private List<YogiChild> mChildren = new ArrayList<YogiChild>();

	private YogiConfig(Context ctx) throws StorageException {
		mAppCtx = ctx.getApplicationContext();
		mStorage = new YogiStorage(mAppCtx);
	}

	/**
	 * The first call loads the config stored last.
	 */
	public static synchronized YogiConfig getInstance(Context ctx) throws StorageException, ApplicationException {
		// A missing or unreadable stored config is only logged, so the first instance can start
		// with no children.
		if (mInstance == null) {
			if (ctx == null) {
				throw new ApplicationException("no context");
			}
			mInstance = new YogiConfig(ctx);
			try {
				mInstance.refreshFromLocalConfig();
			} catch (SystemException e) {
				YLog.e(TAG, "unable to load the local config", e);
			}
		}
		return mInstance;
	}

	/**
	 * Downloads the device's config and stores it.
	 * 
	 * @return true when it is the same as the one held before
	 */
	public synchronized boolean refreshConfig() throws ConnectTimeoutException, NetworkUnavailableException,
			SystemException, StorageException, ApplicationException {
		String configText;
		try {
			// Authorization, server and communication errors become SystemException; a timeout or
			// a missing network reaches the caller as it is.
			configText = WebServiceClient.call(mAppCtx, "GET", CONFIG_URL_PATH, null);
		} catch (AuthorizationException e) {
			throw new SystemException("unable to download the config", e);
		} catch (ServerErrorException e) {
			throw new SystemException("unable to download the config", e);
		} catch (CommunicationException e) {
			throw new SystemException("unable to download the config", e);
		}
		// Exact text comparison: the same children with different spacing count as a change.
		if (configText.equals(mConfigText)) {
			return true;
		}
		// Parsing comes first, so text that cannot be read is never stored; if storing fails, the
		// new children are already in memory.
		parse(configText);
		try {
			mStorage.writeString(CONFIG_FILENAME, configText);
		} catch (IOException e) {
			throw new StorageException("unable to store the config", e);
		}
		return false;
	}

	public synchronized void refreshFromLocalConfig() throws SystemException {
		try {
			parse(mStorage.readSmallTextFile(CONFIG_FILENAME).mFileContent);
		} catch (FileNotFoundException e) {
			// No stored file yet is normal on the first run and leaves the children as they were.
			YLog.d(TAG, "no local config yet");
		} catch (IOException e) {
			throw new SystemException("unable to read the local config", e);
		}
	}

	private void parse(String configText) throws SystemException {
		try {
			JSONArray children = new JSONObject(configText).getJSONArray("children");
			// Children go into a new list that replaces the old one only after every entry is
			// read, so a JSON error midway keeps the previous children and text.
			List<YogiChild> parsed = new ArrayList<YogiChild>();
			for (int i = 0; i < children.length(); i++) {
				parsed.add(YogiChild.fromJson(children.getJSONObject(i)));
			}
			mChildren = parsed;
			mConfigText = configText;
		} catch (JSONException e) {
			throw new SystemException("config unreadable", e);
		}
	}

	/**
	 * True before any config has loaded and when the "children" array is empty.
	 */
	public boolean isEmpty() {
		return mChildren.isEmpty();
	}

	public List<YogiChild> getChildren() {
		// The live list is returned, so callers see coin changes made by ScoreManager; a later
		// parse swaps in a new list and leaves references held by callers on the old one.
		return mChildren;
	}
}
