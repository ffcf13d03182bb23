/*
 * NvRam for the second device family, same as the common base except that it offers only 1, 2 and
 * 4 gigabit and auto data rates.
 */
package com.pelravex.hba.CelerityFC_DX4;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.CelerityFC;
import com.pelravex.hba.nvram.FibreNvRam;
import com.pelravex.hba.nvram.NvRamException;

class DX4_NvRam extends CelerityFC.CommonNvRam
{
	private static final FibreNvRam.DataRate[] DATA_RATE_SUPPORT =
	{
		FibreNvRam.DataRate._1_GIG, FibreNvRam.DataRate._2_GIG, FibreNvRam.DataRate._4_GIG, FibreNvRam.DataRate.AUTO
	};

	DX4_NvRam(final AttoHBADriver driver) throws NvRamException {super(driver);}

	@Override
	public FibreNvRam.DataRate[] getDataRateOptions() {return DATA_RATE_SUPPORT;}
}
