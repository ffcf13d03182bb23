package com.pelravex.hba.mp;

import com.pelravex.system.device.scsi.ScsiDevice;
import com.pelravex.system.device.scsi.ScsiTarget;

/**
 * A SCSI target reached through more than one path.
 */
public interface MultipathedTarget extends ScsiTarget
{
	/**
	 * Returns the path(s) to the target itself.
	 */
	public DataPathSet getPathSet() ;

	/**
	 * Returns the paths to one of the target's LUNs, or null when there are none.
	 */
	public DataPathSet getPathSet( ScsiDevice lun ) ;
}
