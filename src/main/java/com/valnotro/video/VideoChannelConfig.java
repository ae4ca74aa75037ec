package com.valnotro.video;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The video channels of the device and, for each child, how many videos of a channel it may
 * watch.
 */
public class VideoChannelConfig {

	private Map<String, VideoChannel> mChannels = new LinkedHashMap<String, VideoChannel>();
	// child id -> channel name -> number of videos the child may watch
	private Map<String, Map<String, Integer>> mPermissions = new HashMap<String, Map<String, Integer>>();

	VideoChannelConfig(String configText) throws JSONException {
		JSONObject json = new JSONObject(configText);
		JSONArray channels = json.getJSONArray("channels");
		for (int i = 0; i < channels.length(); i++) {
			VideoChannel channel = new VideoChannel(channels.getJSONObject(i));
			mChannels.put(channel.getName(), channel);
		}
		JSONObject permissions = json.getJSONObject("permissions");
		for (Iterator<String> children = permissions.keys(); children.hasNext();) {
			String childId = children.next();
			JSONObject childPerms = permissions.getJSONObject(childId);
			Map<String, Integer> perms = new HashMap<String, Integer>();
			for (Iterator<String> names = childPerms.keys(); names.hasNext();) {
				String name = names.next();
				perms.put(name, childPerms.getInt(name));
			}
			mPermissions.put(childId, perms);
		}
	}

	public VideoChannel getChannel(String channelName) {
		return mChannels.get(channelName);
	}

	/**
	 * @return the channels open to the child, in the config's order; empty when there are none
	 */
	public synchronized ArrayList<ChannelPermission> getChannelPermissionsForChild(String childId) {
		ArrayList<ChannelPermission> result = new ArrayList<ChannelPermission>();
		Map<String, Integer> perms = mPermissions.get(childId);
		if (perms != null) {
			for (VideoChannel channel : mChannels.values()) {
				Integer permitted = perms.get(channel.getName());
				if (permitted != null) {
					result.add(new ChannelPermission(channel, permitted));
				}
			}
		}
		return result;
	}

	/**
	 * @return how many of the channel's videos the child may watch: the index of the next one to
	 *         buy
	 */
	public synchronized int getPermittedVideosIndex(String childId, String channelName) {
		Map<String, Integer> perms = mPermissions.get(childId);
		Integer permitted = perms == null ? null : perms.get(channelName);
		return permitted == null ? 0 : permitted;
	}

	/**
	 * The child bought the next video of the channel.
	 */
	public synchronized void addAllowedVideo(String channelName, String childId) {
		Map<String, Integer> perms = mPermissions.get(childId);
		if (perms == null) {
			perms = new HashMap<String, Integer>();
			mPermissions.put(childId, perms);
		}
		perms.put(channelName, getPermittedVideosIndex(childId, channelName) + 1);
	}
}
