package com.pelravex.system.remote;

/**
 * Represents an error occurred during a communication period with a remote
 * system.  This exception encapsulates various errors that can occur either with
 * the internal logic of the remote system or with the underlying operating system
 * of the remote system.  This exception will also be raised when an error code
 * is reported by the remote system.
 */
public class CfgdException extends Exception
{
    /**
     * Enumeration of HOW the underlying error was derived.  There are several
     * different classes of which each can be determined under what event caused
     * the error to be created.
     */
    public static enum ErrorClass
    {
        /** Error occurred without prior state.  Status unknown. */
        NONE,
        /** Error occurred as a Windows API result.  Code is Windows code. */
        WIN32,
        /** Error occurred as a UNIX errno result.  Code is UNIX errno. */
        LIBC,
        /** Error occurred as a VDA result.  Code is VDA specific. */
        VDA,
        /** Error occurred as a hardware specific result. */
        HW,
        /** Error occurred as a driver-related result. */
        DRIVER,
        /** Error occurred as a Firmware related result. */
        FMAPI,
        /** Error occurred as a filesystem related result. */
        FSAPI,
        /** Error occured a PAM error */
        PAM,
        /**
         * Ordinals must match the numeric error type sent by the remote system, because CfgdError
         * indexes values() with it; inserting or reordering entries shifts every later mapping.
         */
        IOKIT,
        /**
         * For the diagnostic and installer errors, getMessage shows this class's exit code in
         * decimal.
         */
        EXEC, // a simple exec()
        /**
         * For installer errors, getMessage shows this class's exit code in hex.
         */
        SFX_EXEC, // any supported sfx archive executable
        /** Error occurred but was not listed or understood. */
        UNKNOWN,
    }


    /**
     * Protocol error codes reported by the remote system; getMessage chooses its text from some of
     * them.
     */
    public static final int CFGD_ERROR_SUCCESS                  = 0;
    public static final int CFGD_ERROR_ERROR                    = 1;
    public static final int CFGD_ERROR_HELLO_ERROR              = 2;
    public static final int CFGD_ERROR_NOT_CONNECTED            = 3;
    public static final int CFGD_ERROR_LOGIN_CRED               = 4;
    public static final int CFGD_ERROR_2_MANY_LOGONS            = 5;
    public static final int CFGD_ERROR_NO_POSITION              = 6;
    public static final int CFGD_ERROR_BAD_OPCODE               = 7;
    public static final int CFGD_ERROR_NO_SUCH_OBJID            = 8;
    public static final int CFGD_ERROR_OPEN_IOCTL_DEV           = 9;
    public static final int CFGD_ERROR_IOCTL                    = 10;
    public static final int CFGD_ERROR_NO_SUCH_FILE             = 11;
    public static final int CFGD_ERROR_FILE_IS_OPEN             = 12;
    public static final int CFGD_ERROR_FILEOPEN                 = 13;
    public static final int CFGD_ERROR_BAD_PARAMS               = 14;
    public static final int CFGD_ERROR_OUT_OF_RESOURCES         = 15;
    public static final int CFGD_ERROR_FILEIO                   = 16;
    public static final int CFGD_ERROR_DRVR_UPDFAILED           = 17;
    public static final int CFGD_ERROR_SYSCALL                  = 18;
    public static final int CFGD_ERROR_BUILD_LOG                = 19;
    public static final int CFGD_ERROR_FLASH_NOADAP             = 20;
    public static final int CFGD_ERROR_FLASH_NOTVALID           = 21;
    public static final int CFGD_ERROR_FLASH_BADARCH            = 22;
    public static final int CFGD_ERROR_FLASH_UNSUPVER           = 23;
    public static final int CFGD_ERROR_FLASH_UNEXTRINFO         = 24;
    public static final int CFGD_ERROR_FLASH_BADOS              = 25;
    public static final int CFGD_ERROR_FLASH_NOFS               = 26;
    public static final int CFGD_ERROR_FLASH_NOFSRD             = 27;
    public static final int CFGD_ERROR_FLASH_NOFM               = 28;
    public static final int CFGD_ERROR_FLASH_NOFMRD             = 29;
    public static final int CFGD_ERROR_FLASH_NOFSFM             = 30;
    public static final int CFGD_ERROR_FLASH_CHECKSUM           = 31;
    public static final int CFGD_ERROR_FLASH_FSSCRIPT           = 32;
    public static final int CFGD_ERROR_FLASH_IMGSIZE            = 33;
    public static final int CFGD_ERROR_REBOOT_ERROR             = 34;
    public static final int CFGD_ERROR_REBOOT_ABORT             = 35;
    public static final int CFGD_ERROR_REBOOT_NONPEND           = 36;
    public static final int CFGD_ERROR_REBOOT_PEND              = 37;
    public static final int CFGD_ERROR_DIR                      = 38;
    public static final int CFGD_ERROR_DRVR_ZIP                 = 39;
    public static final int CFGD_ERROR_DRVR_EXECSETUP           = 40;
    public static final int CFGD_ERROR_DRVR_CANTGETVER          = 41;
    public static final int CFGD_ERROR_DRVR_BADVER              = 42;
    public static final int CFGD_ERROR_NO_DEVICE                = 43;
    public static final int CFGD_ERROR_FILEPOS                  = 44;
    public static final int CFGD_ERROR_NOHEALTH                 = 45;
    public static final int CFGD_ERROR_XML                      = 46;
    public static final int CFGD_ERROR_EMAIL                    = 47;
    public static final int CFGD_ERROR_FILE_OPEN_LIMIT          = 48;
    public static final int CFGD_ERROR_NOPRIV_OP                = 49;
    public static final int CFGD_ERROR_IOCTL_UNSUPPORT          = 50;
    public static final int CFGD_ERROR_FLASH_ERROR              = 51;
    public static final int CFGD_ERROR_CMD_TIMEOUT              = 52;
    public static final int CFGD_ERROR_ZIP                      = 53;
    public static final int CFGD_ERROR_NOMPD                    = 54;
    public static final int CFGD_ERROR_BAD_SIGNATURE            = 55;
    public static final int CFGD_ERROR_NODEV_PATH               = 56;
    public static final int CFGD_ERROR_LOGIN_PERM               = 57;
    public static final int CFGD_ERROR_DIAG_PACKAGE             = 58;
    public static final int CFGD_ERROR_DIAG_EXEC                = 59;
    public static final int CFGD_ERROR_SNMP_TEST_FAILED         = 60;
    public static final int CFGD_ERROR_SNMP_CFG_FAILED          = 61;
    public static final int CFGD_ERROR_SNMP_INIT_FAILED         = 62;
    public static final int CFGD_ERROR_SNMP_TL_IN_USE           = 63;
    public static final int CFGD_ERROR_SERVICE_PAUSED           = 64;
    public static final int CFGD_ERROR_FILE_NOENT               = 65;
    public static final int CFGD_ERROR_NO_SNMP                  = 66;
    public static final int CFGD_ERROR_SNMP_CFG_INVALID         = 67;
    public static final int CFGD_ERROR_CFG_GENERATION           = 68;
    public static final int CFGD_ERROR_INSTALLER_EXEC           = 69;
    public static final int CFGD_ERROR_INSTALLER_UNSUPP         = 70;
    public static final int CFGD_ERROR_INSTALLER_NO_SIG         = 71;
    public static final int CFGD_ERROR_INSTALLER_INVAL          = 72;


    private final int protocolErr;
    private final long osErr;
    private final ErrorClass clazz;
    private final String protMsg;
    private final String osMsg;
    private final String additionalMessage;
    private final boolean fatal;


    /**
     * The opcode only affects how the message is built and is not kept in a field.
     */
    CfgdException(int protErr, String protocol, ErrorClass clazz,
                       long osErr, String os, boolean fatal, String extra, int opCode)
    {
        // The message is built by a static helper because instance fields cannot be used before
        // super() returns.
        super(getMessage(protErr, protocol, clazz, osErr, os, extra, opCode));

        this.protocolErr = protErr;
        this.protMsg = protocol;
        this.clazz = clazz;
        this.osErr = osErr;
        this.osMsg = os;
        this.fatal = fatal;
        this.additionalMessage = extra;
    }

    /**
     * Constructs a new CfgdException with the specified message, copying the
     * error details of the passed exception and using it as the cause.
     *
     * @param message Message string.
     * @param cause Existing CfgdException object.
     */
    CfgdException(String message, CfgdException cause)
    {
        super(message);

        // super(message) sets no cause, so it is attached here; initCause can succeed only once
        // per exception.
        super.initCause(cause);
        // All details are copied from the cause, so the wrapper reports the same codes and
        // messages as the exception it wraps.
        this.protocolErr = cause.getProtocolError();
        this.protMsg = cause.getProtocolMsg();
        this.clazz = cause.getErrorClass();
        this.osErr = cause.getOsError();
        this.osMsg = cause.getOsMsg();
        this.fatal = cause.isFatalError();
        this.additionalMessage = cause.getAdditionalMessage();
    }


    /**
     * Returns the protocol-level error code that was reported originally and
     * caused the exception.
     */
    public int getProtocolError()
    {
        return this.protocolErr;
    }

    /**
     * Returns the protocol-level error message that was reported originally
     * and caused the exception.
     */
    public String getProtocolMsg()
    {
        return this.protMsg;
    }

    /**
     * Returns the classification of error encapsulated by this exception.
     */
    public ErrorClass getErrorClass()
    {
        return this.clazz;
    }

    /**
     * Returns the operating system error code for this exception.  Not all
     * exceptions will have this error value.
     */
    public long getOsError()
    {
        return this.osErr;
    }

    /**
     * Returns the operating system error message for this exception.  Not
     * all exceptions will have this associated message value.
     */
    public String getOsMsg()
    {
        return this.osMsg;
    }

    /**
     * Returns the additional message reported with the error.  Some errors
     * will not have additional information represented.
     */
    public String getAdditionalMessage()
    {
        return this.additionalMessage;
    }

    /**
     * Returns the 'fatal' error flag status for the error.
     */
    public boolean isFatalError()
    {
        return this.fatal;
    }


    /**
     * Provides a tailored error message based on the specified error code and
     * classification and any message that was reported along with the code.
     */
    private static String getMessage(int protErr, String protocol, ErrorClass clazz,
                                     long osErr, String os, String extra, int opCode)
    {
        // Opcode 38 prefers the additional message, followed by the OS message.
        if (opCode == 38)
        {
            // For example, extra "Install failed" and os "Access denied" give "Install failed
            // (Access denied)"; without extra the protocol message is the base.
            String msg = protocol;
            if (extra != null)
            {
                msg = extra;
            }
            if (os != null)
            {
                msg += " (" + os + ')';
            }

            return msg;
        }

        // Otherwise, for other IOCTL calls, find a reasonable message to
        // work with depending on what was passed back by the server.
        switch (protErr)
        {
            /*
             * CFGD_ERROR_LOGIN_CRED
             * CFGD_ERROR_LOGIN_PERM
             *
             * Use the OS error string reported by the remote system.
             */
            case CFGD_ERROR_LOGIN_CRED:
            // If no OS message was reported, this falls through to the generic format at the end.
            case CFGD_ERROR_LOGIN_PERM:
                if (os != null)
                {
                    return os;
                }
                break;

            /*
             * CFGD_ERROR_2_MANY_LOGONS
             *
             * Use the additional message reported by the server.
             */
            case CFGD_ERROR_2_MANY_LOGONS:
                if (extra != null)
                {
                    return extra;
                }
                break;

            /*
             * CFGD_ERROR_DRVR_UPDFAILED
             *
             * Use the OS-level error message.
             */
            case CFGD_ERROR_DRVR_UPDFAILED:
                // Returns the OS message alone, with no fallback to the protocol message.
                return os;

            /*
             * CFGD_ERROR_REBOOT_NONPEND
             * CFGD_ERROR_REBOOT_PEND
             *
             * Use the protocol-level error message.
             */
            case CFGD_ERROR_REBOOT_NONPEND:
            case CFGD_ERROR_REBOOT_PEND:
                if (protocol != null)
                {
                    return protocol;
                }
                break;

            /*
             * CFGD_ERROR_SNMP_TEST_FAILED
             * CFGD_ERROR_SNMP_CFG_INVALID
             *
             * Use the additional information message.
             */
            case CFGD_ERROR_SNMP_TEST_FAILED:
            case CFGD_ERROR_SNMP_CFG_INVALID:
                if (extra != null)
                {
                    return extra;
                }

            // The SNMP cases fall through to here; without an extra message all three end at the
            // generic format below.
            case CFGD_ERROR_EMAIL:
                if (extra != null)
                {
                    return extra;
                }
                break;

            /*
             * CFGD_ERROR_DIAG_EXEC
             * CFGD_ERROR_DIAG_PACKAGE
             *
             * Use the protocol-level error message followed by the error
             * status of the script.
             */
            case CFGD_ERROR_DIAG_EXEC:
            case CFGD_ERROR_DIAG_PACKAGE:
                // Other error classes fall back to the generic format.
                if (clazz == ErrorClass.EXEC)
                {
                    // Script diagnostic error, use the output plus the status code.
                    return protocol + " (exit code: " + osErr + ')';
                }
                break;

            /*
             * CFGD_ERROR_INSTALLER_EXEC
             *
             * Use the protocol-level error message postfixed by the error
             * status of the installer.
             */
            case CFGD_ERROR_INSTALLER_EXEC:
                if (clazz == ErrorClass.SFX_EXEC)
                {
                    // Installer error, use the output plus the status code.
                    return protocol + " (exit code: 0x" + Long.toHexString(osErr) + ')';
                }
                if (clazz == ErrorClass.EXEC)
                {
                    // Installer error, use the output plus the status code.
                    return protocol + " (exit code: " + osErr + ')';
                }
                break;
        }

        // Generic format: the protocol message, then the OS message after a colon, as in "File
        // error: Access denied".
        if (os != null)
        {
            return protocol + ": " + os;
        }
        else
        {
            return protocol;
        }
    }
}
