/*
 * Reads one video from its JSON object. The id becomes an empty string when absent, while the
 * stream URL and the two thumbnail URLs stay null.
 */
package com.valnotro.video;

import org.json.JSONObject;

public class YogiVideo {

	private String mId;
	private String mLowResStreamUrl;
	private String mLowResThumbnailUrl;
	private String mNormalResThumbnailUrl;

	YogiVideo(JSONObject json) {
		mId = json.optString("id");
		mLowResStreamUrl = json.optString("stream", null);
		mLowResThumbnailUrl = json.optString("thumbLow", null);
		mNormalResThumbnailUrl = json.optString("thumbNormal", null);
	}

	public String getId() {
		return mId;
	}

	public String getLowResStreamUrl() {
		return mLowResStreamUrl;
	}

	public String getLowResThumbnailUrl() {
		return mLowResThumbnailUrl;
	}

	public String getNormalResThumbnailUrl() {
		return mNormalResThumbnailUrl;
	}
}
