/*
 * Extends the common NVRAM so that data-rate selection is reported as supported, using a fixed set
 * of three options.
 */
package com.pelravex.hba.ExpressPCIFC2312;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.ExpressFC;
import com.pelravex.hba.nvram.FibreNvRam;
import com.pelravex.hba.nvram.NvRamException;

final class FC2312_NvRam extends ExpressFC.CommonNvRam {

    /**
     * Shared by every instance and returned directly by getDataRateOptions, so callers must not
     * change its contents.
     */
    private static final FibreNvRam.DataRate[] DATA_RATE_SUPPORT = {
        FibreNvRam.DataRate._1_GIG,
        FibreNvRam.DataRate._2_GIG,
        FibreNvRam.DataRate.AUTO
    };

    FC2312_NvRam(AttoHBADriver driver) throws NvRamException {
        super(driver);
    } // FC2312_NvRam(...)

    @Override
    public boolean supportsDataRate() {
        return true;
    }

    @Override
    public DataRate[] getDataRateOptions() {
        return DATA_RATE_SUPPORT;
    }

}
