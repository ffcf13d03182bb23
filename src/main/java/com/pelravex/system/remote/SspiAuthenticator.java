/*
 * Wraps a native SSPI library behind static and instance native methods. A static initializer
 * loads the library and runs its native init once. If linking fails, the failure is logged and
 * AVAILABLE stays false, which isAvailable reports so callers can check before using the natives.
 */
package com.pelravex.system.remote;

import java.io.IOException;

/**
 * A remote SSPI-based authenticator interface. This class manages native
 * resources.
 */
class SspiAuthenticator {

    private static final java.util.logging.Logger LOGGER =
        java.util.logging.Logger.global;

    /**
     * Returns <code>true</code> if the <code>AttoSspi</code> native library is
     * present, otherwise <code>false</code>.
     */
    public static boolean isAvailable() {
        return AVAILABLE;
    }

    private static final boolean AVAILABLE;

    private final String targetName;
    private long handle = 0;

    static {
        // LinkageError covers both a missing library and a failed link of init, so the class
        // itself still loads.
        boolean available = false;
        try {
            System.loadLibrary("AttoSspi");
            init();
            available = true;
        } catch (final LinkageError le) {
            LOGGER.log(java.util.logging.Level.WARNING,
                "SSPI logins are unavailable on this platform.", le);
        }
        AVAILABLE = available;
    }

    /**
     * Initializes this SSPI authenticator.
     *
     * @param targetName the target name for this authenticator
     */
    SspiAuthenticator(final String targetName) {
        this.targetName = targetName;
    }

    /**
     * Native resources are released through free when the object is finalized, before the
     * superclass finalizer runs.
     */
    @Override
    protected void finalize()
        throws Throwable {
        free();
        super.finalize();
    }

    private static native void init();

    static native String makeSpn(String serviceClass, String hostName) throws IOException;

    native int acquireCredentials(String principal)
        throws java.security.NoSuchProviderException,
        javax.security.auth.login.LoginException;

    native boolean genClientContext(java.nio.ByteBuffer token)
        throws javax.security.auth.login.LoginException;

    native void free();
}
