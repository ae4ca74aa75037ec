/*
 * Parses one channel from its JSON object. The name and the videos array are required, while the
 * thumbnail is optional and stays null when absent. Each video entry becomes a YogiVideo, in array
 * order.
 */
package com.valnotro.video;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A channel of videos, in the order a child unlocks them.
 */
public class VideoChannel {

	private String mName;
	private String mThumbnailUrl;
	private ArrayList<YogiVideo> mVideos = new ArrayList<YogiVideo>();

	VideoChannel(JSONObject json) throws JSONException {
		mName = json.getString("name");
		mThumbnailUrl = json.optString("thumbnail", null);
		JSONArray videos = json.getJSONArray("videos");
		for (int i = 0; i < videos.length(); i++) {
			mVideos.add(new YogiVideo(videos.getJSONObject(i)));
		}
	}

	public String getName() {
		return mName;
	}

	public String getThumbnailUrl() {
		return mThumbnailUrl;
	}

	public ArrayList<YogiVideo> getVideos() {
		return mVideos;
	}
}
