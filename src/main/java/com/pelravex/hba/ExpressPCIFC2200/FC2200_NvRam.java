/*
 * Gives the 2200 controller its NVRAM, relying entirely on the inherited common behaviour without
 * overrides.
 */
package com.pelravex.hba.ExpressPCIFC2200;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.ExpressFC;
import com.pelravex.hba.nvram.NvRamException;

final class FC2200_NvRam extends ExpressFC.CommonNvRam {

	FC2200_NvRam(AttoHBADriver driver) throws NvRamException {
		super(driver);
	}

}
