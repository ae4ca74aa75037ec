package com.valnotro.exception;

/**
 * The web service could not be reached or the exchange broke off.
 */
public class CommunicationException extends Exception {

	private static final long serialVersionUID = 1L;

	public CommunicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
