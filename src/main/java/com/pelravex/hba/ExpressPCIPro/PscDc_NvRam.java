/*
 * Supplies the synchronous transfer limits of PSC and DC adapters on top of the common NVRAM base:
 * offsets 1 to 16 for every target, and three rates.
 */
package com.pelravex.hba.ExpressPCIPro;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.Express;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.ScsiNvRam;
import com.pelravex.hba.nvram.SymbiosNvRam;

class PscDc_NvRam extends Express.CommonNvRam 
{
	private static final SymbiosNvRam.SyncRate[] SYNC_RATE_OPTIONS = {SymbiosNvRam.SyncRate._40, SymbiosNvRam.SyncRate._20, SymbiosNvRam.SyncRate._10};

	PscDc_NvRam(AttoHBADriver driver) throws NvRamException
	{
		super(driver);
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
		return 16;
	}

	@Override
	public ScsiNvRam.SyncRate[] getSyncRateOptions() {		
		return SYNC_RATE_OPTIONS;
	}

	@Override
	protected SymbiosNvRam.SyncRate getSyncRate(int period, boolean dtEnabled) 
	{		
		// Maps a stored period to a rate: 48 gives _40, 100 gives _20 and 200 gives _10. dtEnabled
		// is ignored, and any other period throws InternalError.
		switch (period) {
        case 48:
            return SymbiosNvRam.SyncRate._40;
        case 100:
            return SymbiosNvRam.SyncRate._20;
        case 200:
            return SymbiosNvRam.SyncRate._10;
        }
        throw new InternalError("Unmapped sync rate value: " + period);
	}	
}
