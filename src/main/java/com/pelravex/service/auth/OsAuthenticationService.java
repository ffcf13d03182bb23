/*
 * Contract for logging into the operating system with a username and password, and for reporting
 * an open flag and a status message.
 */
package com.pelravex.service.auth;

import javax.security.auth.login.CredentialException;
import javax.security.auth.login.LoginException;

/**
 * Interface for logging into an OS.
 *
 */
public interface OsAuthenticationService extends AuthenticationService
{
    public void login(String username, char[] password)
        throws CredentialException, AuthorizationException, LoginException,
        InterruptedException;
    public boolean isOpen();
    public String getStatusMessage();
}
