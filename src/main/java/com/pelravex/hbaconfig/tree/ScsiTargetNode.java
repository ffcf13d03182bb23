/*
 * Tree node for one SCSI target. It starts with the single-path icon, and the icon is switched to
 * a status light when the target is multipathed. For a multipathed target, the constructor adds a
 * multipath tab built from the target's path set and selects it. Nodes sort by bus number, then
 * target ID, and the label is the target's device name.
 */
package com.pelravex.hbaconfig.tree;

import com.pelravex.hba.mp.DataPathSet;
import com.pelravex.hba.mp.MultipathedTarget;
import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.panels.MultipathTabPanel;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.scsi.ScsiTarget;

import javax.swing.ImageIcon;

/**
 * Nodes to represent SCSI target devices
 */
public class ScsiTargetNode extends CustomNode implements Comparable<ScsiTargetNode>{

    public static final ImageIcon SINGLE_PATH_ICON = ImageCache.getScsiDeviceIcon();
    
    private static final ImageIcon MULTIPATHED_OK_ICON = ImageCache.getGreenLightIcon();
    private static final ImageIcon MULTIPATHED_WARN_ICON = ImageCache.getYellowLightIcon();
    private static final ImageIcon MULTIPATHED_FAIL_ICON = ImageCache.getRedLightIcon();
    protected final ScsiTarget target;
    /**
     * Holds the same object as target when it is a MultipathedTarget, otherwise null; getIconImage
     * relies on this null check.
     */
    protected final MultipathedTarget mpTarget;
    
    
    private final NodeHandler handler;
    /**
     * @param target
     * @param handler
     */
    public ScsiTargetNode(ScsiTarget target, NodeHandler handler) {
        super(target, SINGLE_PATH_ICON);

	this.target = target;
	this.handler = handler ;

	if (target instanceof MultipathedTarget) {
	    mpTarget = (MultipathedTarget)target;
	    panels.add(MultipathTabPanel.constructPanel(mpTarget.getPathSet()));
	    super.setSelectedTab(panels.size() - 1);
        }
	else {
	    mpTarget = null;
	}
    }

    /**
     * Compares bus numbers first, and target IDs only when the buses are equal; LUNs play no part.
     * For example, bus 0 target 5 sorts before bus 1 target 0.
     */
    public final int compareTo(ScsiTargetNode node) throws ClassCastException {
        ScsiTarget.Properties tst = target.getProperties();
	ScsiTarget.Properties ost = node.target.getProperties();

	// Sort by bus and target numbers
	int bDiff = tst.getBusNumber() - ost.getBusNumber();
	int tDiff = tst.getTargetID() - ost.getTargetID();
	if (bDiff == 0 ) {
	    if (tDiff != 0) {
		return (tDiff > 0) ? 1 : -1;
	    }
	    // Go no further
	    return 0;
	}
	else {
	    return (bDiff > 0) ? 1 : -1;
	}
    }
    
    /**
     * Chooses the icon fresh on each call. A target that is not multipathed, or whose path set has
     * one path or none, keeps the default icon. Otherwise ONLINE gives green and OFFLINE gives
     * red, and any other status gives yellow.
     */
    public ImageIcon getIconImage() {
	if ( mpTarget == null) {
	    return super.getIconImage();
	}
	else {
	    DataPathSet ps = mpTarget.getPathSet();
	    if (ps != null) {
		if (ps.getPaths().size() <= 1) {
		    return super.getIconImage();
		}
		else {
		    DataPathSet.Status status = ps.getAttributes().getStatus();
		    if (status == DataPathSet.Status.ONLINE) {
			return MULTIPATHED_OK_ICON;
		    }
		    else if (status != DataPathSet.Status.OFFLINE) {
			return MULTIPATHED_WARN_ICON;
		    }
		}
	    }
	    // Reached when the status is OFFLINE, or when the target returns no path set at all.
	    return MULTIPATHED_FAIL_ICON;
        }
    }
    
    /* (non-Javadoc)
     * @see com.pelravex.hbaconfig.tree.CustomNode#getHandler()
     */
    public NodeHandler getHandler() {
	return handler;
    }

    public String toString() {
	// Assumes every ScsiTarget here is also a Device, because the cast fails otherwise.
	return ((Device)target).getName();
    }
} // end ScsiTargetNode
