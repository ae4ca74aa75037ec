/*
 * Sends a purchase to the web service and returns the child's coin balance from its answer. One
 * instance is shared, built from the application context on the first getInstance call. Network,
 * timeout, storage and JSON failures are turned into CommunicationException or SystemException.
 */
package com.valnotro.commerce;

import android.content.Context;

import com.valnotro.exception.ApplicationException;
import com.valnotro.exception.AuthorizationException;
import com.valnotro.exception.CommunicationException;
import com.valnotro.exception.NetworkUnavailableException;
import com.valnotro.exception.ServerErrorException;
import com.valnotro.exception.StorageException;
import com.valnotro.exception.SystemException;
import com.valnotro.util.WebServiceClient;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buys videos with a child's coins at the web service.
 */
public class PurchaseManager {

	private static final String TAG = "PurchaseManager";
	private static final String PURCHASE_URL_PATH = "/ws/purchase";

	private static PurchaseManager mInstance = null;
	private Context mAppCtx;

	private PurchaseManager(Context ctx) {
		// Keeps the application context, so the shared instance does not hold on to the calling
		// screen.
		mAppCtx = ctx.getApplicationContext();
	}

	/**
	 * The context is needed only on the first call; later calls return the existing instance and
	 * ignore ctx, even when it is null.
	 */
	public static synchronized PurchaseManager getInstance(Context ctx) throws ApplicationException {
		if (mInstance == null) {
			if (ctx == null) {
				throw new ApplicationException("no context");
			}
			mInstance = new PurchaseManager(ctx);
		}
		return mInstance;
	}

	/**
	 * @param indexInChannel
	 *            the 1-based index of the video in its channel
	 * @return the child's coins after the purchase; negative when the child has too few
	 */
	public int purchaseVideo(String videoId, int indexInChannel, String channelName, String childId)
			throws SystemException, ApplicationException, CommunicationException, ServerErrorException,
			AuthorizationException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("videoId", videoId);
		// The index goes as a decimal string, so the third video is sent as "3".
		params.put("index", String.valueOf(indexInChannel));
		params.put("channel", channelName);
		params.put("childId", childId);
		try {
			// A missing or non-integer "balance" in the answer raises JSONException, reported as
			// SystemException below.
			return new JSONObject(WebServiceClient.call(mAppCtx, "POST", PURCHASE_URL_PATH, params)).getInt("balance");
		} catch (NetworkUnavailableException e) {
			// Authorization and server errors are not caught here and reach the caller unchanged.
			throw new CommunicationException("unable to reach the web service", e);
		} catch (ConnectTimeoutException e) {
			throw new CommunicationException("unable to reach the web service", e);
		} catch (StorageException e) {
			throw new SystemException("unable to read the access info", e);
		} catch (JSONException e) {
			throw new SystemException("purchase answer unreadable", e);
		}
	}
}
