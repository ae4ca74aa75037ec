/*
 * Loads the device's access token and secret from the file accessinfo in YogiStorage whenever
 * getInstance builds a new object, and keeps them in fields for the getters. setAccessInfo writes
 * the file first and only then updates the fields. Each getInstance call reads the file again, so
 * objects made earlier do not see values written later through another instance.
 */
package com.valnotro.security;

import android.content.Context;

import com.valnotro.exception.ApplicationException;
import com.valnotro.exception.StorageException;
import com.valnotro.util.StringUtils;
import com.valnotro.util.YLog;
import com.valnotro.util.YogiStorage;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The device's OAuth access token and secret, given by the web service at registration and kept
 * in the SDK's storage.
 */
public class SecurityConfig {

	private static final String TAG = "SecurityConfig";
	private static final String ACCESS_INFO_FILENAME = "accessinfo";

	private YogiStorage mStorage;
	private String mAccessToken = null;
	private String mAccessSecret = null;

	private SecurityConfig(YogiStorage storage) throws IOException {
		mStorage = storage;
		try {
			// The file holds the token and the secret on two lines. split drops trailing empty
			// strings, so a file written with an empty secret, such as "tok\n", gives one element
			// and leaves both fields null. Any count other than two is ignored in the same way.
			String[] accessInfo = storage.readSmallTextFile(ACCESS_INFO_FILENAME).mFileContent.split("\n");
			if (accessInfo.length == 2) {
				mAccessToken = accessInfo[0];
				mAccessSecret = accessInfo[1];
			}
		} catch (FileNotFoundException e) {
			// A device that never registered has no file; this is the normal unregistered state,
			// while any other IOException still propagates to the caller.
			YLog.d(TAG, "no access info stored");
		}
	}

	/**
	 * @return the access info as it is stored now
	 */
	public static SecurityConfig getInstance(Context ctx) throws StorageException, IOException,
			ApplicationException {
		if (ctx == null) {
			throw new ApplicationException("no context");
		}
		// Each call makes a new storage and a new object, so the file is read afresh. YogiStorage
		// throws StorageException when external storage cannot be used.
		return new SecurityConfig(new YogiStorage(ctx));
	}

	public boolean hasAccessInfo() {
		return !StringUtils.isEmpty(mAccessToken) && !StringUtils.isEmpty(mAccessSecret);
	}

	public void setAccessInfo(String accessToken, String accessSecret) throws IOException {
		// Written before the fields change, so an IOException leaves this object with its old
		// values; the newline gives the format the constructor splits.
		mStorage.writeString(ACCESS_INFO_FILENAME, accessToken + "\n" + accessSecret);
		mAccessToken = accessToken;
		mAccessSecret = accessSecret;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public String getAccessSecret() {
		return mAccessSecret;
	}
}
