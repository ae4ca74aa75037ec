package com.valnotro.exception;

/**
 * An unexpected error, such as an answer that cannot be read.
 */
public class SystemException extends Exception {

	private static final long serialVersionUID = 1L;

	public SystemException(String message) {
		super(message);
	}

	public SystemException(String message, Throwable cause) {
		super(message, cause);
	}
}
