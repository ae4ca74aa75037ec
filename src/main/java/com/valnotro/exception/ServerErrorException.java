package com.valnotro.exception;

/**
 * The web service answered with an error.
 */
public class ServerErrorException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerErrorException(String message) {
		super(message);
	}
}
