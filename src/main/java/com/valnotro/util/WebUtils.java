/*
 * Appends device and SDK details to a URL as query parameters, and caches the WebView user-agent
 * string for the process.
 */
package com.valnotro.util;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.valnotro.event.ValnoTro;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class WebUtils {

	private static String mUserAgent = null;
	private static final String TAG = "WebUtils";
	public static String getUserAgent(Context ctx){
		// A throwaway WebView is built only to read its default user-agent and is then destroyed;
		// later calls reuse the cached string.
		if (mUserAgent == null) {
			synchronized (WebUtils.class) {
				WebView wView = new WebView(ctx);
				WebSettings wSetting = wView.getSettings();
				mUserAgent = wSetting.getUserAgentString();
				wView.destroy();
			}
		}
		return mUserAgent;
	}

	public static String addExtraInfo(Context ctx, String urlStr) throws UnsupportedEncodingException,
			MalformedURLException {

		String urlWithInfo = urlStr;

		// check up front if url is proper
		URL url = new URL(urlStr);

		// add vsdk info
		String sdkVersion = SDKConfig.getSDKVersion(ctx);
		String androidVersion = Build.VERSION.RELEASE;
		String deviceType = Build.DEVICE;
		String deviceModel = Build.MODEL;
		String deviceBrand = Build.BRAND;

		String queryString = url.getQuery();
		if (StringUtils.isEmpty(queryString)) {
			urlWithInfo += "?" + "vsdk" + "=" + URLEncoder.encode(sdkVersion, "UTF8");
		} else if (!queryString.contains("vsdk")) {
			urlWithInfo += "&" + "vsdk" + "=" + URLEncoder.encode(sdkVersion, "UTF8");
		}
		
		// Each check is a substring test on the original query, so a key found anywhere in it,
		// even inside another name or value, skips that parameter.
		if (queryString == null || !queryString.contains("name_dev")) {

			try {
				String deviceID = ValnoTro.getInstance(ctx).getDeviceId();
				urlWithInfo += "&" + "name_dev" + "=" + URLEncoder.encode(deviceID, "UTF8");
			} catch (UnsupportedEncodingException e) {
				YLog.e(TAG, "unsupported encoding, can't add device id", e);
			}
		}	
		
		if (queryString == null || !queryString.contains("vos")) {

			urlWithInfo += "&" + "vos" + "=" + URLEncoder.encode(androidVersion, "UTF8");
		}

		// Prefixing '&' lets the test match os= at the very start but not vos=; for the query
		// 'a=1&vos=4', '&a=1&vos=4' has no '&os=', so os=android is added.
		if (queryString == null || !("&" + queryString).contains("&os=")) {
			urlWithInfo += "&" + "os" + "=" + "android";
		}
		
		if (queryString == null || !queryString.contains("devbrand")) {
			
			urlWithInfo += "&" + "devbrand" + "=" + URLEncoder.encode(deviceBrand, "UTF8");
		}
	
		if (queryString == null || !queryString.contains("devmodel")) {
			
			urlWithInfo += "&" + "devmodel" + "=" + URLEncoder.encode(deviceModel, "UTF8");
		}
		
		if (queryString == null || !queryString.contains("devtype")) {
			
			urlWithInfo += "&" + "devtype" + "=" + URLEncoder.encode(deviceType, "UTF8");
		}
		
	
		
		return urlWithInfo;

	}

}
