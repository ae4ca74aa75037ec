package com.valnotro.exception;

/**
 * The SDK's files on external storage cannot be read or written.
 */
public class StorageException extends Exception {

	private static final long serialVersionUID = 1L;

	public StorageException(String message) {
		super(message);
	}

	public StorageException(String message, Throwable cause) {
		super(message, cause);
	}
}
