/*
 * Supplies the NVRAM for the 929 controller, inheriting all behaviour from the ExpressFC2 common
 * NVRAM unchanged.
 */
package com.pelravex.hba.ExpressPCIFC929;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.ExpressFC2;
import com.pelravex.hba.nvram.NvRamException;

final class FC929_NvRam extends ExpressFC2.CommonNvRam {

    FC929_NvRam(AttoHBADriver driver) throws NvRamException {
        super(driver);
    } // FC929_NvRam(...)
    
}
