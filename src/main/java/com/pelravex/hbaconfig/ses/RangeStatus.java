/*
 * Holds the text and severity of a range reading, using a Boolean as three states: null for
 * normal, FALSE for warning and TRUE for failure. isFailure and isWarning compare by identity,
 * which holds because the factories only store Boolean.TRUE or Boolean.FALSE.
 */
package com.pelravex.hbaconfig.ses;

class RangeStatus {
    public static final RangeStatus NORMAL = new RangeStatus("Normal", null);

    private final String        tostring;
    private final Boolean failed;

    private RangeStatus(String tostring, Boolean failed) {
        this.tostring = tostring;
        this.failed   = failed;
    }

    public static RangeStatus newWarning(String text) {
        return new RangeStatus(text, Boolean.FALSE);
    }

    public static RangeStatus newFailure(String text) {
        return new RangeStatus(text, Boolean.TRUE);
    }

    public boolean isFailure() {
        return failed == Boolean.TRUE;
    }

    public boolean isWarning() {
        return failed == Boolean.FALSE;
    }

    @Override
    public String toString() {
        return tostring;
    }
}
