/*
 * SCSI target identified by bus number and target ID, with its logical units returned as
 * ScsiDevice children.
 */
package com.pelravex.system.device.scsi;

import com.pelravex.system.SystemObject;

import java.util.List;

/**
 * A SCSI target device whose children are its logical units. Implementations are devices.
 */
public interface ScsiTarget
{
    /**
     * Identifies the target by bus and target ID, with the inquiry strings of its logical units.
     */
    public static interface Properties extends SystemObject.Properties
    {
        /**
         * Bus and target ID together locate the target; the product, vendor and revision strings
         * come from its logical units' inquiry data.
         */
        public int getBusNumber();

        public int getTargetID();

        public String getProductID();

        public String getVendorID();

        public String getRevision();
    }

    public Properties getProperties();

    public List<ScsiDevice> getLuns();
}
