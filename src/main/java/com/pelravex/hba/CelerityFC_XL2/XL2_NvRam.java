package com.pelravex.hba.CelerityFC_XL2;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.CelerityFC;
import com.pelravex.hba.nvram.NvRamException;

/**
 * 
 * Celerity XL2 adapter NvRam, using the <code>CommonNvRam</code> attributes unchanged.
 *
 */
final class XL2_NvRam extends CelerityFC.CommonNvRam
{
    XL2_NvRam(AttoHBADriver attoDriver) throws NvRamException
    {
        // The class is declared final, so no adapter-specific overrides can be layered on it.
        super(attoDriver);
    }
}
