/*
 * Tree node for one SCSI device under a target, with an icon chosen by device kind and extra tabs
 * added in the constructor. When the device's virtual parent is a multipathed target, the node
 * keeps that target's path set for the device, adds a multipath tab and selects it, and then uses
 * the path set for ordering and for its label. Enclosure-services devices also get an SES status
 * tab. Sorting and labels both fall back to the device's own bus, target and LUN properties when
 * there is no path set.
 */
package com.pelravex.hbaconfig.tree;

import com.pelravex.hba.mp.DataPathSet;
import com.pelravex.hba.mp.MultipathedTarget;
import com.pelravex.hba.mp.UserAliasable;
import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.panels.ContainerTabPanel;
import com.pelravex.hbaconfig.panels.MultipathTabPanel;
import com.pelravex.hbaconfig.ses.SesPanel;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.scsi.ScsiDevice;
import com.pelravex.system.device.scsi.ScsiEnclosureServicesDevice;
import com.pelravex.system.device.scsi.ScsiProcessorDevice;
import com.pelravex.system.device.scsi.ScsiTarget;
import com.pelravex.system.device.storage.StorageDevice;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Nodes to represent SCSI devices
 */
public class ScsiDeviceNode extends DeviceNode<ScsiDeviceNode> {

    public static final ImageIcon STORAGE_ICON = ImageCache.getDisksIcon();
    public static final ImageIcon SCSI_PROCESSOR_ICON = ImageCache.getScsiProcessorIcon();    
    public static final ImageIcon SCSI_BASIC_ICON = ImageCache.getScsiDeviceIcon();
    
    /**
     * The same device passed to the superclass, kept with its concrete type so its bus, target and
     * LUN properties can be read.
     */
    private final ScsiDevice userObject;
    /**
     * Cached label, filled only when the parent node does not hold a ScsiTarget.
     */
    private String tostring = null;
    
    // pathSet not used unless the parent is a MultipathedTarget
    private DataPathSet pathSet;
    
    /**
     * @param device
     * @param handler
     */
    ScsiDeviceNode(ScsiDevice device, NodeHandler handler){
        super(device, getDeviceIcon(device), handler);
        
        userObject = device;
        Device parent = device.getVirtualParent();
        // Only a multipathed parent can supply a path set, and it may still return null for this
        // device, in which case no multipath tab is added.
        if (parent instanceof MultipathedTarget) {
	    MultipathedTarget mpTarget = (MultipathedTarget)parent;
	    pathSet = mpTarget.getPathSet(device);
	    if (pathSet != null) {
	        panels.add(MultipathTabPanel.constructPanel(pathSet));
	        // Selects the tab just added as the last one.
	        super.setSelectedTab(panels.size() - 1);
	    }
        }
        else {
            pathSet = null;
        }

	if (device instanceof ScsiEnclosureServicesDevice) {
	    JPanel sesPanel = new SesPanel((ScsiEnclosureServicesDevice)device);
	    panels.add(new ContainerTabPanel("SES", "SES status", sesPanel));
	}
    }

    /**
     * Orders nodes with a path set after nodes without one, so the two kinds never interleave. For
     * example, if this node has a path set and the other does not, the result is 1. Two nodes
     * without path sets compare by bus, then target ID, then LUN.
     */
    public final int compareTo(ScsiDeviceNode node) throws ClassCastException {

        if (node.pathSet == null || pathSet == null) {
            if (node.pathSet != null || pathSet != null) {
                // Reached when exactly one of the two nodes has a path set.
                return (pathSet != null) ? 1 : -1; // nodes w/ dataPathSet >>
                                                      // nodes w/o
                
            }
            
            ScsiDevice osd = node.userObject;
            ScsiDevice tsd = userObject;
            
            int bDiff = tsd.properties.getBusNumber() - osd.properties.getBusNumber();
            long tDiff = tsd.properties.getTargetID() - osd.properties.getTargetID();
            long lDiff = tsd.properties.getLun() - osd.properties.getLun();
            if (bDiff != 0) {
                // Each difference is reduced to its sign, so callers only ever see -1, 0 or 1.
                return (bDiff > 0) ? 1 : -1;
            }
            else if (tDiff != 0) {
                return (tDiff > 0) ? 1 : -1;
            }
            else if (lDiff != 0) {
                return (lDiff > 0) ? 1 : -1;
            }
            
            return 0;
        }

        // Both nodes are ScsiDevice nodes hidden behind a multipath target
        int diff = pathSet.getLun() - node.pathSet.getLun();
        // Both nodes have path sets, so only the LUN reported by each path set decides the order.
        if (diff != 0) {
           return (diff > 0) ? 1 : -1;
        }
        else {
           return 0;
        }
     
    } // end compareTo
    
    /**
     * The processor check comes first, so a device matching both kinds shows the processor icon.
     */
    private static ImageIcon getDeviceIcon(ScsiDevice device) {
	if (device instanceof ScsiProcessorDevice) {
	    return SCSI_PROCESSOR_ICON;
	}
	else if (device instanceof StorageDevice) {
	    return STORAGE_ICON;
	}
	else {
	    return SCSI_BASIC_ICON;
	}
    }

    /**
     * Under a ScsiTarget the label is rebuilt on every call and never cached, so a changed alias
     * or LUN is picked up. Under any other parent, the superclass label is computed once and kept.
     */
    public String toString() {
	if (tostring == null) {
	    Object parent = ((CustomNode)getParent()).getUserObject();
	    if (parent instanceof ScsiTarget) {
		return toString((ScsiTarget)parent);
	    }
	    else {
		tostring = super.toString();
	    }
	}
	return tostring;
    }

    /**
     * Uses a non-empty alias from the path set if there is one; otherwise builds "LUN n". For
     * example, a LUN of 3 gives "LUN 3", and a multipathed parent with no path set gives "LUN ??".
     */
    private String toString(ScsiTarget parent) {
        int lun;
	String str = "";
	UserAliasable ua = null;

	if (pathSet != null)
	    ua = pathSet.getUserAliasable();
        if (ua != null)
            str = ua.getAlias();

	if ("".equals(str)) {
	    if (parent instanceof MultipathedTarget) {
		if (pathSet != null) {
		    lun = pathSet.getLun();
		}
		else {
		    // A multipathed parent without a path set for this device has no known LUN, and the -1
		    // prints as "??".
		    lun = -1;
		}
	    }
	    else {
		// Narrowed to int here, and any negative result also prints as "??".
		lun = (int)userObject.properties.getLun();
	    }
	    str = "LUN " + ((lun >= 0) ? Integer.toString(lun) : "??");
	}
	return str;
    }
} // end ScsiDeviceNode
