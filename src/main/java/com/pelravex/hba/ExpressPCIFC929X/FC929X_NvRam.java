/*
 * Adds nothing to the shared NVRAM layout of its family; the FC929X controller creates one with
 * its driver.
 */
package com.pelravex.hba.ExpressPCIFC929X;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.ExpressFC2;
import com.pelravex.hba.nvram.NvRamException;

final class FC929X_NvRam extends ExpressFC2.CommonNvRam 
{

	FC929X_NvRam(AttoHBADriver driver) throws NvRamException
	{
		super(driver);
	}
	
}
