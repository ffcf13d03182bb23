/*
 * Common ExpressSAS NVRAM whose spin-up delay support is set by a constructor flag, so one class
 * serves models both with and without it.
 */
package com.pelravex.hba.ExpressSAS_IOC340;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.ExpressSasHba;
import com.pelravex.hba.nvram.NvRamException;

class SashaNvRam extends ExpressSasHba.CommonNvRam
{
    private final boolean spinupDelay;

    SashaNvRam(AttoHBADriver driver, boolean spinupDelay) throws NvRamException
    {
        super(driver);
        this.spinupDelay = spinupDelay;
    }

    public boolean supportsSpinupDelay()
    {
        return spinupDelay;
    }
}
