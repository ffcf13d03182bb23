/*
 * Immutable pair of port names reported by the driver for one SCSI device, and both must be
 * non-null. hasVirtualMapping is true only when the two names differ. equals compares both names
 * and hashCode uses only the virtual name, which keeps the two consistent.
 */
package com.pelravex.hba.npiv;

import com.pelravex.system.device.WWN;

public final class NpivPortMapping {
    
    private final WWN physicalName;
    private final WWN virtualName;
    
    public NpivPortMapping(WWN physicalName, WWN virtualName) {
        if (physicalName == null) throw new IllegalArgumentException();
        if (virtualName == null) throw new IllegalArgumentException();
        this.physicalName = physicalName;
        this.virtualName = virtualName;
    }
    
    public boolean hasVirtualMapping() {
        return !physicalName.equals(virtualName);
    }
    
    public WWN getPhysicalPortName() {
        return physicalName;
    }
    
    public WWN getVirtualPortName() {
        return virtualName;
    }
    
    @Override
    public int hashCode() {
        return virtualName.hashCode();
    }
    
    @Override
    public boolean equals(Object o) {
        if (o instanceof NpivPortMapping) {
            NpivPortMapping pm = (NpivPortMapping)o;
            return physicalName.equals(pm.physicalName)
                    && virtualName.equals(pm.virtualName);
        } else {
            return false;
        }
    }
    
    @Override
    public String toString() {
        return String.format("PortMapping [phys=%s, virt=%s, hasMapping=%b]",
                physicalName, virtualName, hasVirtualMapping());
    }

}
