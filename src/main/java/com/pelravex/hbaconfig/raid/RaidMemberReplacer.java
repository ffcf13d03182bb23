/*
 * Lets a table of RAID members accept a drag of unallocated disks, swapping one disk into a
 * member's slot and starting a rebuild. While a drag hovers, dragOver checks that the transferable
 * carries the local Unallocated[] flavor and that the pointer is over a row backed by a member.
 * The drop itself is done in two static steps: getMemberForDrop resolves the row under the drop
 * point, then drop checks the device against the group's geometry and starts the rebuild.
 * getMember walks down through wrapping MappingTableModels, converting the row at each layer,
 * until it reaches the RaidMemberTableModel.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.RaidGeometryException;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.RaidMember;
import com.pelravex.vda.Unallocated;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetEvent;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTable;
import javax.swing.table.TableModel;

class RaidMemberReplacer extends DropTarget {
    private static final CapacityFormat CAP_FORMAT = CapacityFormat.getInstance();

    static {
        CAP_FORMAT.getNumberFormat().setMinimumFractionDigits(2);
        CAP_FORMAT.getNumberFormat().setMaximumFractionDigits(2);
    }
    
    /**
     * Matches only same-JVM object transfers whose payload class is Unallocated[]; dragOver tests
     * the transferable against it before looking at any row.
     */
    private static final DataFlavor UNALLOCATED;
    static {
        try {
            UNALLOCATED = new DataFlavor(
                    DataFlavor.javaJVMLocalObjectMimeType + "; class=\"" +
                    Unallocated[].class.getName() + '\"');
        } catch (ClassNotFoundException cnfe) {
            // A final static field must be assigned, so a bad flavor is rethrown as an initializer
            // error and the class fails to load.
            throw new ExceptionInInitializerError(cnfe);
        }
    }

    private static final Logger LOG = Logger.getLogger("com.pelravex.hbaconfig.status");

    RaidMemberReplacer() {
        super();
    }

    /**
     * A JTable with the right flavor always gets acceptDrag, with ACTION_COPY over a member row
     * and ACTION_NONE elsewhere; any other component or data is rejected outright.
     */
    @Override
    public void dragOver(DropTargetDragEvent e) {
        Component c = e.getDropTargetContext().getComponent();
        if ((c instanceof JTable) &&
                e.getTransferable().isDataFlavorSupported(UNALLOCATED)) {
            boolean supported = canReplace((JTable) c, e.getLocation());
            e.acceptDrag(supported ? DnDConstants.ACTION_COPY : DnDConstants.ACTION_NONE);
        } else {
            e.rejectDrag();
        }
    }

    @Override
    public void dragExit(DropTargetEvent e) {
        super.dragExit(e);
    }

    /**
     * Null means do not drop; only the no-table or no-row case is logged, while a member refused
     * by canReplace returns null silently.
     */
    static RaidMember getMemberForDrop(Component comp, Point point) {
        RaidMember member = null;
        if ((comp instanceof JTable) &&
                (member = getMember((JTable) comp, point)) != null) {
            if (!canReplace(member)) {
                return null;
            }
        } else {
            LOG.severe("An internal drop target error occurred.");
        }
        return member;
    }

    /**
     * Exactly one disk is required, otherwise it logs and returns false. A geometry builder for
     * the member's group vets the device first, so rebuild runs only if checkDevice does not
     * throw; RaidGeometryException becomes a logged false, while IOException propagates.
     */
    static boolean drop(RaidMember member, Unallocated[] unallocated) throws IOException {
        if (unallocated.length == 1) {
            RaidGroup group = member.getGroup();
            try {
                RaidManager manager = group.getManager();
                BlockDevice dev = unallocated[0].getDevice();
                manager.newGeometryBuilder(group).checkDevice(dev);
                manager.rebuild(member, dev);
                LOG.info("Replaced the disk for member " +
                        (member.getIndex() + 1) + ", and starting to rebuild \"" +
                        group.getName() + "\".");
                return true;
            } catch (RaidGeometryException rge) {
                LOG.log(Level.SEVERE, "The RAID member replacement failed.  " + rge.getMessage(), rge);
                return false;
            }
        }
        LOG.severe("The member can only be replaced with a single disk.");
        return false;
    }

    private static RaidMember getMember(JTable table, Point point) {
        TableModel model = table.getModel();
        int row = table.rowAtPoint(point);
        if (row == -1) {
            return null;
        }
        while (!(model instanceof RaidMemberTableModel)) {
            if (!(model instanceof MappingTableModel)) {
                return null;
            }
            MappingTableModel mtm = (MappingTableModel) model;
            model = mtm.delegate;
            // The row is translated before stepping down, so after the loop it indexes the
            // innermost model.
            row = mtm.convertRowIndexToModel(row);
        }
        return ((RaidMemberTableModel) model).get(row);
    }

    private static boolean canReplace(JTable table, Point point) {
        RaidMember member = getMember(table, point);
        return canReplace(member);
    }

    private static boolean canReplace(RaidMember member) {
        return member != null;
    }
}
