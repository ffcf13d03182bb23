/*
 * An IOException for failed ioctl work that keeps both the given message and cause.
 */
package com.pelravex.system.remote;

import java.io.IOException;

@SuppressWarnings("serial")
class IoctlException extends IOException {
    
    public IoctlException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
    
}
