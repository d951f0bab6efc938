package com.fentaro.security.providers.authentication;

/**
 * Subtype of AuthenticationException, so callers catching the parent also catch policy rejections.
 */
public class PasswordPolicyException extends AuthenticationException
{
	private static final long serialVersionUID = 1L;

	public PasswordPolicyException(String message)
	{
		super(message);
	}
	
	public PasswordPolicyException(String message, Throwable e)
	{
		super(message, e);
	}
}
