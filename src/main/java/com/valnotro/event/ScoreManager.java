/*
 * Fetches the coin counts from the web service and writes them into the children held by
 * YogiConfig, downloading the config first when asked. The counts change only those objects in
 * memory; nothing is stored.
 */
package com.valnotro.event;

import android.content.Context;

import com.valnotro.config.YogiChild;
import com.valnotro.config.YogiConfig;
import com.valnotro.exception.ApplicationException;
import com.valnotro.exception.AuthorizationException;
import com.valnotro.exception.CommunicationException;
import com.valnotro.exception.NetworkUnavailableException;
import com.valnotro.exception.ServerErrorException;
import com.valnotro.exception.StorageException;
import com.valnotro.exception.SystemException;
import com.valnotro.util.WebServiceClient;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The children's coins, as the web service counts them.
 */
public class ScoreManager {

	private static final String TAG = "ScoreManager";
	private static final String SCORES_URL_PATH = "/ws/scores";

	private static ScoreManager mInstance = null;
	private Context mAppCtx;

	private ScoreManager(Context ctx) {
		mAppCtx = ctx.getApplicationContext();
	}

	/**
	 * Unlike the other managers, a null context is not checked on the first call.
	 */
	public static synchronized ScoreManager getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new ScoreManager(ctx);
		}
		return mInstance;
	}

	/**
	 * Sets the coins of the config's children to the web service's count.
	 * 
	 * @param refreshConfig
	 *            download the config first
	 */
	public void refreshScores(boolean refreshConfig) throws ConnectTimeoutException, NetworkUnavailableException,
			SystemException, StorageException, ApplicationException {
		YogiConfig config = YogiConfig.getInstance(mAppCtx);
		if (refreshConfig) {
			// Downloading first means the coins land on the newest children, not on ones about to
			// be replaced.
			config.refreshConfig();
		}
		try {
			// The answer is expected as {"scores": {"<child id>": coins, ...}}.
			JSONObject scores = new JSONObject(WebServiceClient.call(mAppCtx, "GET", SCORES_URL_PATH, null))
					.getJSONObject("scores");
			for (YogiChild child : config.getChildren()) {
				// With children 4 and 7 and scores {"4":12}, child 4 gets 12 coins and child 7
				// keeps the coins it had.
				child.mCoins = scores.optInt(String.valueOf(child.mChildId), child.mCoins);
			}
		} catch (AuthorizationException e) {
			// Authorization, server and communication errors become SystemException, while a
			// timeout or a missing network is passed on as it is.
			throw new SystemException("unable to download the scores", e);
		} catch (ServerErrorException e) {
			throw new SystemException("unable to download the scores", e);
		} catch (CommunicationException e) {
			throw new SystemException("unable to download the scores", e);
		} catch (JSONException e) {
			throw new SystemException("scores unreadable", e);
		}
	}
}
