/*
 * Accepts drag-and-drop of unused disks from within the same Java VM and adds them to the hot
 * spare pool. A drag is accepted only when it carries an array of Unallocated objects. On drop,
 * each device is sorted by its SSD flag into one of two geometry builders. The new member devices
 * of both builders are merged into one set and passed to the RAID manager in a single call.
 * Outcomes and errors go to the status logger, and the drop is always reported complete or failed.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.RaidGeometryBuilder;
import com.pelravex.vda.RaidGeometryException;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.Unallocated;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HotSpareCreator extends DropTarget {
    private final RaidManager raidManager;

    private static final DataFlavor UNALLOCATED;

    private static final Logger LOG = Logger.getLogger("com.pelravex.hbaconfig.status");

    static {
        try {
            // This local object-reference flavor only carries object references within one VM,
            // which is why drop refuses non-local transfers.
            UNALLOCATED = new DataFlavor("application/x-java-jvm-local-objectref; class=\"" +
                                         Unallocated[].class.getName() + "\"");
        }
        catch (ClassNotFoundException cnfe) {
            // If the class cannot be resolved, class initialization fails and no instance can be
            // created.
            throw new ExceptionInInitializerError(cnfe);
        }
    }

    public HotSpareCreator(RaidManager raidManager)
    {
        this.raidManager = raidManager;
    }

    public void dragEnter(DropTargetDragEvent e)
    {
        // Only the flavor is checked here; the disks themselves are checked when dropped.
        if (!e.getTransferable().isDataFlavorSupported(UNALLOCATED)) {
            e.rejectDrag();
            LOG.severe("Only unused disks can be added to the hot spare pool.");
        }
        else {
            e.acceptDrag(DnDConstants.ACTION_COPY);
        }
    }

    public void drop(DropTargetDropEvent e)
    {
        if (!e.isLocalTransfer()) {
            // You should only be doing this from a Swing application
            // on the same Java VM.
            e.rejectDrop();
            return;
        }

        Transferable t = e.getTransferable();

        if (!t.isDataFlavorSupported(UNALLOCATED)) {
            e.rejectDrop();
            LOG.severe("Only unused disks can be added to the hot spare pool.");
        }
        else {
            // The drop must be accepted before getTransferData is called.
            e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

            // Stays false unless addHotSpares returns normally, so every caught exception reports
            // a failed drop.
            boolean complete = false;

            try {
                Object o =  t.getTransferData(UNALLOCATED);

                Unallocated[] unallocated = (Unallocated[])o;

                // The true builder collects the SSD devices and the false builder the others, as
                // the loop below shows.
                RaidGeometryBuilder ssd = raidManager.newGeometryBuilder(true);
                RaidGeometryBuilder hdd = raidManager.newGeometryBuilder(false);

                for (int i = 0; i < unallocated.length; i++) {
                    BlockDevice dev = unallocated[i].getDevice();

                    if (dev.isSsd()) {
                        ssd.addMemberDevice(dev);
                    }
                    else {
                        hdd.addMemberDevice(dev);
                    }
                }

                // Merging into a HashSet collapses any device reported by both builders.
                Set<BlockDevice> devices = new HashSet<BlockDevice>(ssd.getNewMemberDevices());
                devices.addAll(hdd.getNewMemberDevices());

                // Add all devices to the pool in a single call.
                raidManager.addHotSpares(null, devices);

                LOG.info("Updated hot spare pool.");
                complete = true;
            }
            catch (RaidGeometryException rge) {
                LOG.log(Level.SEVERE,
                        "Unable to add the selected devices to the hot spare pool.  " + rge.getMessage(),
                        rge);
            }
            catch (IOException ioe) {
                LOG.log(Level.SEVERE,
                        "Unable to add selected devices to the hot spare pool.",
                        ioe);
            }
            catch (UnsupportedFlavorException ufe) {
                LOG.log(Level.SEVERE, "Internal drag and drop error.", ufe);
            }
            finally {
                // Runs on every path after acceptDrop, so the drag source always learns the
                // outcome.
                e.dropComplete(complete);
            }
        }
    }
}
