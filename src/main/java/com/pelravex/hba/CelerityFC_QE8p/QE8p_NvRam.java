/*
 * Reuses CommonNvRam and overrides three answers: it offers the 2, 4 and 8 Gb data rates plus
 * AUTO, and it reports the PCI memory write and latency timer settings as unsupported.
 */
package com.pelravex.hba.CelerityFC_QE8p;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.CelerityFC;
import com.pelravex.hba.nvram.FibreNvRam;
import com.pelravex.hba.nvram.NvRamException;

/**
 * 
 * Extends the CommonNvRam class with QE8p specific attributes
 *
 */
class QE8p_NvRam extends CelerityFC.CommonNvRam
{
    /**
     * Every call returns this one shared array, so callers must not change its elements.
     */
    private static final FibreNvRam.DataRate[] DATA_RATE_SUPPORT = new FibreNvRam.DataRate[] { FibreNvRam.DataRate._2_GIG, FibreNvRam.DataRate._4_GIG, FibreNvRam.DataRate._8_GIG, FibreNvRam.DataRate.AUTO };

    QE8p_NvRam(AttoHBADriver attoDriver) throws NvRamException
    {
        super(attoDriver);
    }

    @Override
    public FibreNvRam.DataRate[] getDataRateOptions()
    {
        return DATA_RATE_SUPPORT;
    }

    @Override
    public boolean supportsPciMemoryWrite()
    {
        return false;
    }

    @Override
    public boolean supportsPciLatencyTimer()
    {
        return false;
    }
}
