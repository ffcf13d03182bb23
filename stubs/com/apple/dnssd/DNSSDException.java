// Stand-in written for this project from its callers: a failed DNS-SD call and its error code.
package com.apple.dnssd;

public class DNSSDException extends Exception
{
    public static final int SERVICE_NOT_RUNNING = -65563;

    private final int errorCode;

    DNSSDException(int errorCode, Throwable cause)
    {
        super(cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
