/*
 * Contract for an SSPI login that takes no credentials, with failures signalled as login
 * exceptions or interruption.
 */
package com.pelravex.service.auth;

import javax.security.auth.login.CredentialException;
import javax.security.auth.login.LoginException;

/**
 * Interface for logging into SSPI services.
 *
 */
public interface SspiAuthenticationService extends AuthenticationService
{
    public void login() throws CredentialException, LoginException,
        InterruptedException;
}
