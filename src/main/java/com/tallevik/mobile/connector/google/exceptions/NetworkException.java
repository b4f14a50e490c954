package com.tallevik.mobile.connector.google.exceptions;

/**
 * A Places web API request that could not be sent or did not get an HTTP 200 answer.
 */
public class NetworkException extends Exception {

	public NetworkException(String message) {
		super(message);
	}

	public NetworkException(Throwable cause) {
		super(cause.toString(), cause);
	}
}
