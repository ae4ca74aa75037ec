package com.valnotro.exception;

/**
 * The device has no network connection.
 */
public class NetworkUnavailableException extends Exception {

	private static final long serialVersionUID = 1L;

	public NetworkUnavailableException(String message) {
		super(message);
	}
}
