package com.valnotro.exception;

/**
 * The web service refused the device's access token.
 */
public class AuthorizationException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuthorizationException(String message) {
		super(message);
	}
}
