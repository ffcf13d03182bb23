/*
 * Defines the popup severity levels, each carrying a display label that toString returns and
 * isLevel matches case-insensitively; the popup data classes store these ordinals, so constant
 * order matters.
 */
package com.pelravex.service.popups;

public enum PopupLevel {
    LOG_TRACE("Trace"),
    LOG_TESTMAIL("Test"),
    LOG_INFO("Info"),
    LOG_CONFIG("Config"),
    LOG_WARNING("Warning"),
    LOG_SECURITY("Security"),
    LOG_SEVERE("Critical");

    private final String value;

    PopupLevel(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    public boolean isLevel(String value) {
        return this.value.equalsIgnoreCase(value);
    }
}
