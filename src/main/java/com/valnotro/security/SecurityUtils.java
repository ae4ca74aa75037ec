package com.valnotro.security;

import android.content.Context;

import com.galbenor.safeplayapp.R;
import com.valnotro.exception.ApplicationException;
import com.valnotro.exception.AuthorizationException;
import com.valnotro.exception.StorageException;
import com.valnotro.util.AppUtils;

import java.io.IOException;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;

public class SecurityUtils {

	/**
	 * @return a consumer that signs with the device's access token; the consumer key is the
	 *         application's package
	 * @throws AuthorizationException when the device is not registered
	 */
	public static OAuthConsumer getOAuthConsumer(Context ctx) throws StorageException, IOException,
			ApplicationException, AuthorizationException {
		SecurityConfig securityConfig = SecurityConfig.getInstance(ctx);
		if (!securityConfig.hasAccessInfo()) {
			throw new AuthorizationException("device is not registered");
		}
		OAuthConsumer consumer = new DefaultOAuthConsumer(AppUtils.getPackageName(ctx),
				ctx.getString(R.string.valnotro_consumerSecret));
		consumer.setTokenWithSecret(securityConfig.getAccessToken(), securityConfig.getAccessSecret());
		return consumer;
	}
}
