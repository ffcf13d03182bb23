/*
 * Models one SCSI target reached over several paths as a single Device that merges the LUNs seen
 * across those paths. Factory.probe asks the driver's multipath ioctl support for the target's
 * path set and uses its identifier to either reuse a known target on the same host or create a new
 * one, recording it in the shared static TARGETS set. Device ADDED and REMOVED events then flow
 * through processDeviceEvent into the Factory. There they grow or shrink the LUN list and create
 * or detach a per-LUN path set. Once the last LUN is removed, the target leaves TARGETS and its
 * own path set listener is detached.
 */
package com.pelravex.hba.mp;

import com.pelravex.system.OperatingSystem;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.scsi.ScsiDevice;
import com.pelravex.system.device.scsi.ScsiTarget;
import com.pelravex.system.event.DeviceEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents a SCSI target that is being accessed by more than one path. This object is only
 * created if the driver provides multipath support. The path set represents the target and
 * all of the paths available to it. The LUN list is a merged set of all of the LUNs for all
 * paths.
 */
final class MpScsiTarget extends Device implements MultipathedTarget
{
    private final DataPathSetImpl pathSet;
    private final ScsiTarget.Properties properties;
    /**
     * Copy-on-write: the Factory builds a new list and swaps in an unmodifiable copy instead of
     * mutating it, so a list returned by getLuns is never changed afterwards.
     */
    private List<ScsiDevice> luns = Collections.emptyList();
    /**
     * Maps each LUN to its own path set; entries are added in deviceConnected and removed in
     * deviceDisconnected.
     */
    private Map<ScsiDevice, DataPathSetImpl> lunPathSets =
        Collections.synchronizedMap(new HashMap<>());
    private static Logger LOG = Logger.getLogger("com.pelravex.hba.mp.MpScsiTarget");

    MpScsiTarget(Device parent, SystemObject.Handle handle, ScsiTarget.Properties properties,
        DataPathSetImpl pathSet)
    {
        super(parent, handle, properties.getProductID(), properties);
        this.properties = properties;
        this.pathSet = pathSet;
    }


    @Override
    public List<ScsiDevice> getLuns()
    {
        return luns;
    }


    @Override
    public String getName()
    {
        return pathSet.toString();
    }

    @Override
    public String getLocation()
    {
        return "Bus: " + properties.getBusNumber() + " Target ID: " + properties.getTargetID();
    }

    @Override
    public String getDeviceType()
    {
        return "SCSI Target";
    }

    @Override
    public String getInterfaceType()
    {
        return "SCSI";
    }

    @Override
    public ScsiTarget.Properties getProperties()
    {
        return properties;
    }

    @Override
    public String getRevision()
    {
        return properties.getRevision();
    }

    @Override
    public String getVendorName()
    {
        return properties.getVendorID();
    }

    /**
     * Returns the path(s) to the target itself.
     *
     * @return target paths
     */
    @Override
    public DataPathSet getPathSet()
    {
        return pathSet;
    }


    @Override
    public DataPathSet getPathSet(ScsiDevice lun)
    {
        // Only LUNs whose virtual parent is this exact target are accepted. A LUN whose path set
        // could not be created has no entry, so get returns null for it.
        if (lun.getVirtualParent() != this)
        {
            throw new IllegalArgumentException("Invalid lun: " + lun.getName());
        }

        return lunPathSets.get(lun);
    }


    @Override
    protected final void processDeviceEvent(DeviceEvent de)
    {
        switch (de.getType())
        {
            case ADDED:
                // The LUN bookkeeping runs before the superclass handles the event, so by then the
                // LUN list and path set map already reflect the change.
                Factory.deviceConnected(de);
                break;
            case REMOVED:
                Factory.deviceDisconnected(de);
                break;
        }

        super.processDeviceEvent(de);
    }


    protected static class Factory extends SystemObject.Factory
    {
        /**
         * Holds every target created by probe until its last LUN disconnects. probe scans it so
         * that one physical target seen through several paths maps to a single object.
         */
        static final Set<MpScsiTarget> TARGETS = new HashSet<>();


        @Override
        protected final SystemObject probe(SystemObject parent, SystemObject.Handle handle,
            SystemObject.Properties props)
        {
            ScsiTarget.Properties properties = (ScsiTarget.Properties)props;
            MpScsiTarget dev = null;

            if (parent instanceof Device)
            {
                DeviceDriver dd = ((Device)parent).getDriver();

                if (dd instanceof MpIoctlSupport)
                {
                    MpIoctlSupport mpio = (MpIoctlSupport)dd;

                    // Without a multipath provider no target object is built and null is returned.
                    if (mpio.getMpProvider() == null)
                    {
                        return dev;
                    }

                    try
                    {
                        int vTarget = getVirtualTargetID(parent.getOperatingSystem(), properties);
                        MultipathIoctl pathSetIoctl = DataPathSetImpl.getPathSet(mpio, vTarget);
                        byte[] id = pathSetIoctl.asPathSet().getIdentifier();
                        MpScsiTarget t;

                        // Check to see if the target has already been added. If it has, and
                        // it's on the same host, then return the existing one.
                        for (Iterator iter = TARGETS.iterator(); iter.hasNext(); )
                        {
                            // Identifiers are compared by byte content, since two path set queries
                            // yield distinct arrays for the same target.
                            if (Arrays.equals(id, (t = (MpScsiTarget)iter.next()).pathSet.getIdentifier()))
                            {
                                // Make sure it is on the same host
                                if (parent.getHost().equals(t.getHost()))
                                {
                                    return t;
                                }
                            }
                        }

                        // Not already known; create one
                        DataPathSetImpl paths = new DataPathSetImpl(mpio, pathSetIoctl);
                        dev = new MpScsiTarget((Device)parent, handle, properties, paths);

                        // The target is registered before its path set starts listening, so a
                        // later probe for another path finds it.
                        TARGETS.add(dev);
                        paths.attachSystemListener();
                    }
                    catch (IOException ioe)
                    {
                        // On failure dev is still null, so null is returned after the warning is
                        // logged.
                        LOG.log(Level.WARNING, "Unable to create target pathset for " + handle, ioe);
                    }
                }
            }

            return dev;
        }


        /**
         * Returns a virtual ID for the target. This stands in for the target when interacting
         * with the driver. On Windows, the virtual ID is the Bus Number and Target ID
         * "concatenated" in some manner.
         *
         * @param properties target properties
         * @return virtual target ID used for driver commands
         */
        private static int getVirtualTargetID(OperatingSystem os, ScsiTarget.Properties properties)
        {
            int vTarget = properties.getTargetID();

            if (os.isWindows())
            {
                // On Windows the target ID goes in the high bits and only the low four bits of the
                // bus number are kept. For example, target 3 on bus 2 gives (3 << 8) | 2 = 770.
                vTarget = (vTarget << 8) | (properties.getBusNumber() & 15);
            }

            return vTarget;
        }


        private static int getVirtualTargetID(OperatingSystem os, ScsiDevice.Properties properties)
        {
            // Same encoding as the target overload, but reads a LUN's properties, whose target ID
            // is narrowed to int.
            int vTarget = (int)properties.getTargetID();

            if (os.isWindows())
            {
                vTarget = (vTarget << 8) | (properties.getBusNumber() & 15);
            }

            return vTarget;
        }


        static void deviceConnected(DeviceEvent de)
        {
            Object source = de.getSource();
            Device device = de.getDevice();

            // Events from other sources, or for non-SCSI devices, are ignored.
            if (source instanceof MpScsiTarget && device instanceof ScsiDevice)
            {
                MpScsiTarget target = (MpScsiTarget)source;
                ScsiDevice sd = (ScsiDevice)device;

                // Add the LUN to the list
                List<ScsiDevice> luns = new ArrayList<>(target.luns);

                luns.add(sd);
                target.luns = Collections.unmodifiableList(luns);

                try
                {
                    // Add a path set for the LUN
                    int targetID = getVirtualTargetID(sd.getOperatingSystem(), sd.properties);
                    int lun = (int)sd.properties.getLun();
                    DataPathSetImpl paths = new DataPathSetImpl(target.pathSet, targetID, lun);

                    target.lunPathSets.put(sd, paths);
                    paths.attachSystemListener();
                }
                catch (IOException ioe)
                {
                    // The LUN stays in the list even when its path set fails, so getPathSet(lun)
                    // will return null for it.
                    LOG.log(Level.WARNING, "Unable to create pathset for LUN at " + device.getLocation(), ioe);
                }
            }
        }


        static void deviceDisconnected(DeviceEvent de)
        {
            Device dev = de.getDevice();
            Object src = de.getSource();

            if (src instanceof MpScsiTarget)
            {
                MpScsiTarget mpt = ((MpScsiTarget)src);
                List<ScsiDevice> luns = new ArrayList<>(mpt.luns);

                // If dev was never in the list, remove leaves the list unchanged, but the empty
                // check below still runs.
                luns.remove(dev);
                mpt.luns = Collections.unmodifiableList(luns);

                DataPathSetImpl set = mpt.lunPathSets.remove(dev);

                if (set != null)
                {
                    set.detachSystemListener();
                }

                // The target itself is forgotten only when no LUNs remain. After that, a later
                // probe with the same identifier builds a fresh object.
                if (luns.isEmpty())
                {
                    TARGETS.remove(mpt);
                    mpt.pathSet.detachSystemListener();
                }
            }
        }
    }
}
