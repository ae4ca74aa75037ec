/*
 * Sends requests to the web service. call builds the URL from the server base, a path and
 * URL-encoded query parameters. openConnection checks connectivity and signs the URL with the
 * device's OAuth consumer, and readResponse maps the status to exceptions and returns the UTF-8
 * body. openConnection only prepares the connection; the exchange itself happens in readResponse,
 * which disconnects it in every case. A device without access info fails at signing with
 * AuthorizationException, before any traffic.
 */
package com.valnotro.util;

import android.content.Context;

import com.valnotro.exception.ApplicationException;
import com.valnotro.exception.AuthorizationException;
import com.valnotro.exception.CommunicationException;
import com.valnotro.exception.NetworkUnavailableException;
import com.valnotro.exception.ServerErrorException;
import com.valnotro.exception.StorageException;
import com.valnotro.security.SecurityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import oauth.signpost.exception.OAuthException;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Requests to the maker's web service, signed with the device's OAuth access token.
 */
public class WebServiceClient {

	private static final String TAG = "WebServiceClient";
	/**
	 * Waits 15 s to connect and 30 s on each read; readResponse turns either timeout into
	 * ConnectTimeoutException.
	 */
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 30000;

	/**
	 * Sends a request with the given parameters in its query string.
	 * 
	 * @return the body of the answer
	 */
	public static String call(Context ctx, String method, String path, Map<String, String> params)
			throws NetworkUnavailableException, ConnectTimeoutException, AuthorizationException,
			ServerErrorException, CommunicationException, ApplicationException, StorageException {
		StringBuilder url = new StringBuilder(SDKConfig.getWSServerUrl()).append(path);
		if (params != null) {
			// The first parameter opens the query with ? and the rest join with &. For example,
			// {a=1, b=x y} gives path?a=1&b=x+y, in the map's iteration order.
			char separator = '?';
			try {
				for (Map.Entry<String, String> param : params.entrySet()) {
					url.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
					separator = '&';
				}
			} catch (IOException e) {
				// Java always supports UTF-8, so this branch is not expected to run.
				throw new ApplicationException("url encoding error", e);
			}
		}
		return readResponse(openConnection(ctx, method, url.toString()));
	}

	/**
	 * @return a connection to the signed url, not yet connected
	 */
	public static HttpURLConnection openConnection(Context ctx, String method, String url)
			throws NetworkUnavailableException, AuthorizationException, ApplicationException, StorageException,
			CommunicationException {
		// Checked first, so an offline device fails before storage is read or the request is
		// signed.
		if (!NetworkUtils.isOnline(ctx)) {
			throw new NetworkUnavailableException("device is offline");
		}
		String signedUrl;
		try {
			// sign returns the URL with the OAuth parameters added to its query, so the signature
			// covers the parameters that call encoded.
			signedUrl = SecurityUtils.getOAuthConsumer(ctx).sign(url);
		} catch (IOException e) {
			// Here an IOException can only come from reading the stored access info.
			throw new StorageException("unable to read the access info", e);
		} catch (OAuthException e) {
			throw new ApplicationException("unable to sign the request", e);
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(signedUrl).openConnection();
			// The method must be set before connecting. Nothing connects yet: the first traffic
			// comes from getResponseCode in readResponse.
			conn.setRequestMethod(method);
			conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
			conn.setReadTimeout(READ_TIMEOUT_MS);
			return conn;
		} catch (IOException e) {
			throw new CommunicationException("unable to reach " + url, e);
		}
	}

	/**
	 * @return the body of the answer; a refused token is an AuthorizationException
	 */
	public static String readResponse(HttpURLConnection conn) throws ConnectTimeoutException,
			AuthorizationException, ServerErrorException, CommunicationException {
		try {
			// getResponseCode connects and sends the request, so connect and read timeouts both
			// surface here as SocketTimeoutException.
			int status = conn.getResponseCode();
			// A 401 means the stored token was refused; it is told apart from other server errors
			// so callers can react to it.
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new AuthorizationException("access token refused");
			}
			if (status != HttpURLConnection.HTTP_OK) {
				throw new ServerErrorException("web service answered " + status);
			}
			InputStream in = conn.getInputStream();
			try {
				return new String(YogiStorage.readAll(in), "UTF-8");
			} finally {
				in.close();
			}
		} catch (SocketTimeoutException e) {
			// SocketTimeoutException is a subclass of IOException, so this catch must come before
			// the general one.
			throw new ConnectTimeoutException("web service timeout: " + e.getMessage());
		} catch (IOException e) {
			throw new CommunicationException("exchange with the web service failed", e);
		} finally {
			// Runs on every outcome, including after the body has been read and returned.
			conn.disconnect();
		}
	}
}
