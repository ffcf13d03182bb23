/*
 * Supplies NVRAM settings for the DE4 adapters on top of the common Celerity NVRAM, limiting data
 * rate choices and reporting the PCI memory write and latency timer settings as unsupported.
 */
package com.pelravex.hba.CelerityFC_DE4;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.CelerityFC;
import com.pelravex.hba.nvram.FibreNvRam;
import com.pelravex.hba.nvram.NvRamException;

class DE4_NvRam extends CelerityFC.CommonNvRam {
	/**
	 * One shared array is returned to every caller of getDataRateOptions.
	 */
	private static final FibreNvRam.DataRate[] DATA_RATE_SUPPORT = new FibreNvRam.DataRate[] { 
			FibreNvRam.DataRate._1_GIG,  FibreNvRam.DataRate._2_GIG, FibreNvRam.DataRate._4_GIG, FibreNvRam.DataRate.AUTO };
	
	DE4_NvRam(AttoHBADriver driver) throws NvRamException {
		super(driver);
	}

	@Override
	public FibreNvRam.DataRate[] getDataRateOptions() {
		return DATA_RATE_SUPPORT;
	}
	
	@Override
	public boolean supportsPciMemoryWrite() {
		return false;
	}
	@Override
	public boolean supportsPciLatencyTimer() {
		return false;
	}	
}
