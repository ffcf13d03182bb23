/*
 * NvRam for every dual-chip-family adapter, using the common base unchanged.
 */
package com.pelravex.hba.CelerityFC_DX2;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.CelerityFC;
import com.pelravex.hba.nvram.NvRamException;

final class DX2_NvRam extends CelerityFC.CommonNvRam
{
	DX2_NvRam(final AttoHBADriver driver) throws NvRamException {super(driver);}
}
