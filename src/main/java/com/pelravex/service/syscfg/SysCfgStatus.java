/*
 * Status values for a configuration section, each tied to a non-null display string that toString
 * returns in place of the constant name, so DEFAULT prints as "Default".
 */
package com.pelravex.service.syscfg;

public enum SysCfgStatus {
    OK("OK"), 
    DEFAULT("Default"), 
    ERROR("Error"), 
    UNKNOWN("Unknown");

    private final String displayStr;

    private SysCfgStatus(final String displayStr) {
        if (displayStr == null) {
            throw new IllegalArgumentException("The display string cannot be null");
        }
        this.displayStr = displayStr;
    }

    @Override
    public String toString() {
        return this.displayStr;
    }
}
