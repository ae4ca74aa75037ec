package com.valnotro.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A player of the device: one of the children of its config, or the guest.
 */
public class YogiChild {

	public static final int ANONYMOUS_CHILD_ID = -1;
	private static final String ANONYMOUS_NAME = "Guest";

	public int mChildId;
	public String mName;
	public int mCoins;

	public YogiChild(int childId, String name, int coins) {
		mChildId = childId;
		mName = name;
		mCoins = coins;
	}

	public static YogiChild getAnonymousPlayer() {
		return new YogiChild(ANONYMOUS_CHILD_ID, ANONYMOUS_NAME, 0);
	}

	public String getName() {
		return mName;
	}

	static YogiChild fromJson(JSONObject json) throws JSONException {
		return new YogiChild(json.getInt("id"), json.getString("name"), json.optInt("coins"));
	}

	/**
	 * @return the child as the web pages read it: {"id":..,"name":..,"coins":..}
	 */
	public String toJson() {
		try {
			return new JSONObject().put("id", mChildId).put("name", mName).put("coins", mCoins).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
