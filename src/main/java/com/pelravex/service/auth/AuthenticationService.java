package com.pelravex.service.auth;

/**
 * Common base for all authentication service interfaces.
 *
 */
public interface AuthenticationService
{}
