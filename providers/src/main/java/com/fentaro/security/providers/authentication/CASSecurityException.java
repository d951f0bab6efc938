/*
 * Checked exception with a message and an optional cause, thrown by the password policy checks to
 * report refusals and wrapped failures.
 */
package com.fentaro.security.providers.authentication;

public class CASSecurityException extends Exception {

	private static final long serialVersionUID = 1L;

	public CASSecurityException(String message) {
		super(message);
	}
	public CASSecurityException(String message,Throwable t) {
		super(message, t);
	}
}
