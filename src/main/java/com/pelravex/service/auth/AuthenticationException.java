/*
 * Failed-login exception carrying a cause, attached through initCause because FailedLoginException
 * accepts only a message.
 */
package com.pelravex.service.auth;

import javax.security.auth.login.FailedLoginException;

@SuppressWarnings("serial")
public class AuthenticationException extends FailedLoginException
{
    public AuthenticationException(String message, Throwable cause)
    {
        super(message);
        initCause(cause);
    }
}
