package com.valnotro.util;

/**
 * What a web page of the SDK tells its screen through the JS hooks.
 */
public interface WebEventListener {

	void onDeviceRegistration();

	void onClose(int resultCode);

	void onLaunchedMarketPlace(String packageName);
}
