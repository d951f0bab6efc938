/*
 * Subtype of AuthenticationException for password policy breaches, carrying a message and an
 * optional cause.
 */
package com.fentaro.security.providers.authentication;

public class PasswordPolicyException extends AuthenticationException{

	private static final long serialVersionUID = 1L;

	public PasswordPolicyException(String message) {
		super(message);
	}

	public PasswordPolicyException(String message, Throwable t) {
		super(message, t);
	}
}
