/*
 * Holds one shared instance that downloads the channel config from the web service and keeps the
 * last parsed one for later reads. getVideoChannelConfig sets two public loading flags for other
 * threads to poll. It replaces the cached config only when both the download and the parse
 * succeed, and it clears the flags however it ends. loadVideosThumbnails works from the cached
 * config alone, so it does nothing until a download has succeeded.
 */
package com.valnotro.video;

import android.content.Context;

import com.valnotro.exception.ApplicationException;
import com.valnotro.exception.AuthorizationException;
import com.valnotro.exception.CommunicationException;
import com.valnotro.exception.NetworkUnavailableException;
import com.valnotro.exception.ServerErrorException;
import com.valnotro.exception.StorageException;
import com.valnotro.exception.SystemException;
import com.valnotro.util.ImageCacheManager;
import com.valnotro.util.WebServiceClient;
import com.valnotro.util.YLog;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

/**
 * Downloads the video channel config and keeps the last one for the screens.
 */
public class VideoConfigManager {

	private static final String TAG = "VideoConfigManager";
	private static final String VIDEO_CONFIG_URL_PATH = "/ws/videoconfig";

	private static VideoConfigManager mInstance = null;

	// true while a download runs
	public volatile boolean mIsLoadingConfig = false;
	// true while a download runs and no config was had before it
	public volatile boolean mIsLoadingInitialConfig = false;

	private Context mAppCtx;
	private VideoChannelConfig mCachedConfig = null;

	private VideoConfigManager(Context ctx) {
		// The application context is kept because the shared instance outlives the caller's
		// activity.
		mAppCtx = ctx.getApplicationContext();
	}

	/**
	 * The context is needed only on the first call; later calls may pass null and get the existing
	 * instance.
	 */
	public static synchronized VideoConfigManager getInstance(Context ctx) throws ApplicationException {
		if (mInstance == null) {
			if (ctx == null) {
				throw new ApplicationException("no context");
			}
			mInstance = new VideoConfigManager(ctx);
		}
		return mInstance;
	}

	public VideoChannelConfig getVideoChannelConfig(Context ctx) throws ConnectTimeoutException,
			NetworkUnavailableException, ApplicationException, AuthorizationException, StorageException,
			SystemException {
		// Both flags are set together under the lock. The initial flag is true only when nothing
		// is cached, e.g. on the first download or after clearCachedVideoChannelConfig.
		synchronized (this) {
			mIsLoadingInitialConfig = mCachedConfig == null;
			mIsLoadingConfig = true;
		}
		try {
			// A failed download or parse throws before the assignment, so the previous cached
			// config stays in place.
			mCachedConfig = new VideoChannelConfig(WebServiceClient.call(ctx, "GET", VIDEO_CONFIG_URL_PATH, null));
			return mCachedConfig;
		} catch (ServerErrorException e) {
			// Server, communication and JSON failures all become SystemException; network,
			// timeout, authorization and storage exceptions pass through unchanged.
			throw new SystemException("unable to download the video config", e);
		} catch (CommunicationException e) {
			throw new SystemException("unable to download the video config", e);
		} catch (JSONException e) {
			throw new SystemException("video config unreadable", e);
		} finally {
			// Runs on success and on every failure, so the flags never stay set after the call
			// ends.
			mIsLoadingConfig = false;
			mIsLoadingInitialConfig = false;
		}
	}

	public VideoChannelConfig getCachedVideoChannelConfig() {
		return mCachedConfig;
	}

	public void clearCachedVideoChannelConfig() {
		mCachedConfig = null;
	}

	/**
	 * Puts the thumbnails of the channel's videos into the image cache.
	 */
	public void loadVideosThumbnails(String channelName, boolean bigThumbnails) throws StorageException {
		// When no config is cached or it has no channel of that name, only a warning is logged.
		VideoChannel channel = mCachedConfig == null ? null : mCachedConfig.getChannel(channelName);
		if (channel == null) {
			YLog.w(TAG, "no channel " + channelName);
			return;
		}
		ImageCacheManager imageCache = ImageCacheManager.getInstance(mAppCtx);
		for (YogiVideo video : channel.getVideos()) {
			try {
				// Picks the normal or the low resolution URL. A null URL makes getImage return
				// null, and a failed download is logged so the remaining thumbnails are still
				// fetched. A StorageException is not caught and stops the loop.
				imageCache.getImage(bigThumbnails ? video.getNormalResThumbnailUrl() : video.getLowResThumbnailUrl());
			} catch (SystemException e) {
				YLog.e(TAG, "unable to load thumbnail of video " + video.getId(), e);
			}
		}
	}
}
