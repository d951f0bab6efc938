/*
 * Checked exception for a refused login or password change; it can carry the underlying cause.
 */
package com.fentaro.security.providers.authentication;

public class AuthenticationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public AuthenticationException(String message)
	{
		super(message);
	}
	
	public AuthenticationException(String message, Throwable e)
	{
		super(message, e);
	}
}
