/*
 * An IOException that carries a driver's NPIV status byte, with a message chosen from that status
 * by getMessage.
 */
package com.pelravex.hba.npiv;

import java.io.IOException;

public class NpivException extends IOException {
    
    /**
     * Raw status byte as returned by NpivIoctl.getNpivStatus.
     */
    private final byte code;

    NpivException(byte code) {
        super(getMessage(code));
        this.code = code;
    }
    
    public byte getCode() {
        return code;
    }
    
    /**
     * Maps each NpivIoctl failure status to a fixed text. Any other value, SUCCESS included, falls
     * to the default, which prints the byte unsigned and unpadded: 0xF0 gives "(code: 0xf0)"
     * rather than fffffff0, and 0x0D gives "0xd".
     */
    static String getMessage(byte code) {
        switch (code) {
            case NpivIoctl.NPIV_STS_FAILED:
                return "The operation failed";
            case NpivIoctl.NPIV_STS_NOT_SUPPORTED_HOST:
                return "The host does not support NPIV";
            case NpivIoctl.NPIV_STS_NOT_SUPPORTED_FABRIC:
                return "The fabric does not support NPIV";
            case NpivIoctl.NPIV_STS_OUT_OF_RESOURCES:
                return "Out of resources";
            case NpivIoctl.NPIV_STS_MAX_VPORT_COUNT:
                return "The maximum number of virtual ports have already been created";
            case NpivIoctl.NPIV_STS_WWPN_IN_USE:
                return "The WWPN is already in use";
            case NpivIoctl.NPIV_STS_WWPN_INVALID_FORMAT:
                return "The WWPN is invalid";
            case NpivIoctl.NPIV_STS_LINK_DOWN:
                return "The FC link is down";
            case NpivIoctl.NPIV_STS_WWPN_NOT_FOUND:
                return "The WWPN does not exist";
            case NpivIoctl.NPIV_STS_INV_VERSION:
                return "The driver does not support this application";
            case NpivIoctl.NPIV_STS_INV_FUNCTION:
                return "Unsupported function";
            case NpivIoctl.NPIV_STS_INV_LENGTH:
                return "The buffer length is too small";
            default:
                return new StringBuilder("An unknown error occurred (code: 0x")
                        .append(Integer.toHexString(code & 0xFF)).append(')')
                        .toString();
        }
    }

}
