/*
 * Decodes a temperature element from its 32-bit status word: bit 0x00400000 marks failure, bits 8
 * to 15 carry the reading, and the lowest four bits are over- and under-limit flags.
 */
package com.pelravex.hbaconfig.ses;

import java.math.BigDecimal;

class TempStatus extends ElementStatus {
    static final byte ELEMENT_TYPE = 0x04;

    private static final int FAIL       = 0x00400000;
    private static final int OT_FAILURE = 0x08;
    private static final int OT_WARNING = 0x04;
    private static final int UT_FAILURE = 0x02;
    private static final int UT_WARNING = 0x01;

    TempStatus(int status) {
        super(status);
    }

    @Override
    public boolean isOn() {
        return true;
    }

    @Override
    public boolean isFailed() {
        return (status & FAIL) != 0;
    }

    public Number getValue() {
        // The reading is that byte minus 20, so 0x2D (45) gives 25 and 0 gives -20.
        String val = Integer.toString(((status >> 8) & 0xFF) - 20);
        return new BigDecimal(val);
    }

    public RangeStatus getHealth() {
        // Flags are checked from over-limit failure down to under-limit warning, so with 0x08 and
        // 0x01 both set the result is a High failure.
        if ((status & OT_FAILURE) != 0) {
            return RangeStatus.newFailure("High");
        }

        if ((status & OT_WARNING) != 0) {
            return RangeStatus.newWarning("High");
        }

        if ((status & UT_FAILURE) != 0) {
            return RangeStatus.newFailure("Low");
        }

        if ((status & UT_WARNING) != 0) {
            return RangeStatus.newWarning("Low");
        }

        return RangeStatus.NORMAL;
    }
}
