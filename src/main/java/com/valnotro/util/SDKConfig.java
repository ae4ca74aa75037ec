package com.valnotro.util;

import android.content.Context;

/**
 * Where the SDK finds its maker's servers. The base URL is a setting: the system property
 * valnotro.serverUrl, which runs and tests point at this machine.
 */
public class SDKConfig {

	private static final String SDK_VERSION = "1.0";
	private static final String SERVER_URL_PROPERTY = "valnotro.serverUrl";
	private static final String DEFAULT_SERVER_URL = "http://localhost";

	public static String getParentServerUrl() {
		return System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
	}

	public static String getWSServerUrl() {
		return System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
	}

	public static String getSDKVersion(Context ctx) {
		return SDK_VERSION;
	}

	/**
	 * @return the device id fault to simulate ("faultyandroidid", "faultyandroidid-noimei"), or
	 *         null: the system property valnotro.deviceIdSimulationMode
	 */
	public static String getDeviceIdSimulationMode() {
		return System.getProperty("valnotro.deviceIdSimulationMode");
	}
}
