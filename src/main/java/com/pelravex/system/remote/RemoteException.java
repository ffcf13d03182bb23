/*
 * java.rmi.RemoteException whose getMessage returns only its own message: it clears the inherited
 * detail cause while super.getMessage runs and restores it in finally.
 */
package com.pelravex.system.remote;

/**
 * RemoteException whose message leaves out the nested cause.
 */
class RemoteException extends java.rmi.RemoteException {
    RemoteException(final String message) {
        super(message);
    }

    RemoteException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public String getMessage() {
        Throwable cause = detail;
        try {
            detail = null;
            return super.getMessage();
        } finally {
            detail = cause;
        }
    }
}
