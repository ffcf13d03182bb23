/*
 * Supplies the NVRAM limits of U366 adapters on top of the common base: minimum single-ended
 * periods, thirteen sync rates, and offsets 1 to 62 for every target.
 */
package com.pelravex.hba.ExpressPCIProU366;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.Express;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.ScsiNvRam;
import com.pelravex.hba.nvram.SymbiosNvRam;

class U366_NvRam extends Express.CommonNvRam 
{
	private static final SymbiosNvRam.MinSEPeriod[] MIN_SE_PERIOD_OPTIONS = {SymbiosNvRam.MinSEPeriod._40, SymbiosNvRam.MinSEPeriod._20, SymbiosNvRam.MinSEPeriod._10};
	/**
	 * Holds every rate getSyncRate can return, in the same order as its cases.
	 */
	private static final SymbiosNvRam.SyncRate[] SYNC_RATE_OPTIONS = {SymbiosNvRam.SyncRate._160_DT, SymbiosNvRam.SyncRate._80_DT, SymbiosNvRam.SyncRate._80_ST, SymbiosNvRam.SyncRate._53_3_ST, SymbiosNvRam.SyncRate._40_DT, SymbiosNvRam.SyncRate._40_ST, SymbiosNvRam.SyncRate._26_7_DT, SymbiosNvRam.SyncRate._26_7_ST, SymbiosNvRam.SyncRate._20_DT, SymbiosNvRam.SyncRate._20_ST, SymbiosNvRam.SyncRate._16_ST, SymbiosNvRam.SyncRate._13_3_ST, SymbiosNvRam.SyncRate._10_ST};
	
	U366_NvRam(AttoHBADriver driver) throws NvRamException
	{
		super(driver);
	}

	@Override
	public boolean supportsMinSEPeriod() {
		return true;
	}
	
	@Override
	public boolean supportsSyncRate(int target) {
		return true;
	}

	@Override
	protected int getSyncOffsetMin(int target) {		
		return 1;
	}

	@Override
	protected int getSyncOffsetMax(int target) {		
		return 62;
	}
	
	@Override
	public ScsiNvRam.MinSEPeriod[] getMinSEPeriodOptions() {		
		return MIN_SE_PERIOD_OPTIONS;
	}

	@Override
	public ScsiNvRam.SyncRate[] getSyncRateOptions() {		
		return SYNC_RATE_OPTIONS;
	}

	@Override
	protected SymbiosNvRam.SyncRate getSyncRate(int period, boolean dtEnabled) 
	{
		// Periods 40, 48, 72 and 100 pick the DT or ST rate from dtEnabled; for example, 72 with
		// dtEnabled false gives _26_7_ST. Period 36 always gives _160_DT, while 44, 124, 148 and
		// 200 always give ST rates.
		switch (period) {
        case 36:
            return SymbiosNvRam.SyncRate._160_DT;
        case 40:
            return dtEnabled ? SymbiosNvRam.SyncRate._80_DT : SymbiosNvRam.SyncRate._80_ST;
        case 44:
            return SymbiosNvRam.SyncRate._53_3_ST;
        case 48:
            return dtEnabled ? SymbiosNvRam.SyncRate._40_DT : SymbiosNvRam.SyncRate._40_ST;
        case 72:
            return dtEnabled ? SymbiosNvRam.SyncRate._26_7_DT : SymbiosNvRam.SyncRate._26_7_ST;
        case 100:
            return dtEnabled ? SymbiosNvRam.SyncRate._20_DT : SymbiosNvRam.SyncRate._20_ST;
        case 124:
            return SymbiosNvRam.SyncRate._16_ST;
        case 148:
            return SymbiosNvRam.SyncRate._13_3_ST;
        case 200:
            return SymbiosNvRam.SyncRate._10_ST;
        }
        // Any period outside these nine values throws InternalError instead of falling back to a
        // default.
        throw new InternalError("Unmapped sync rate value: " + period);
	}
	
}
