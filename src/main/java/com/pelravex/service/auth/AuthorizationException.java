/*
 * Failed-login exception for authorization failures, with the cause attached through initCause
 * because FailedLoginException accepts only a message.
 */
package com.pelravex.service.auth;

import javax.security.auth.login.FailedLoginException;

@SuppressWarnings("serial")
public class AuthorizationException extends FailedLoginException
{
    public AuthorizationException(String message, Throwable cause)
    {
        super(message);
        super.initCause(cause);
    }
}
