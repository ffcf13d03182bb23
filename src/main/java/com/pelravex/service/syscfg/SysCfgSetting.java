/*
 * Immutable record of a name, a value and a status for one driver setting, used both to ask for a
 * setting and to report or change one.
 */
package com.pelravex.service.syscfg;

/**
 * A named driver setting. A null value asks for the current value, or with DEFAULT status resets
 * the setting to its default.
 */
public class SysCfgSetting {
    private final String name;
    private final String value;
    private final SysCfgStatus status;

    public SysCfgSetting(final String name, final String value) {
        // Status defaults to OK, so a null value passed here asks for the current value and does
        // not reset the setting.
        this(name, value, SysCfgStatus.OK);
    }

    public SysCfgSetting(final String name, final String value, final SysCfgStatus status) {
        this.name = name;
        this.value = value;
        this.status = status;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

    public SysCfgStatus getStatus() {
        return this.status;
    }
}
