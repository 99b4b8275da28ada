package org.dalvetia.java.client.exceptions;

/**
 * Thrown when the server answers 401: the credentials are missing or rejected.
 */
public class UnauthorizedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnauthorizedException(String message){
		super(message);
	}
}
