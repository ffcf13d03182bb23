/*
 * Table model over a list of block devices, one row per device, with the columns given by the
 * Column enum in declaration order. When it is built with a DeviceManager, it registers an event
 * listener wrapped by EventQueueTrampoline. That listener adds non-passthru devices, removes
 * devices, and fires cell or row updates when a device's usage or properties change. A device with
 * an enclosure slot is inserted at the position found by a binary search using EnclosureSlotOrder,
 * and any other device is appended, so slotted devices stay sorted ahead of unslotted ones.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.Device;
import com.pelravex.vda.DeviceManager;
import com.pelravex.vda.EnclosableDevice;
import com.pelravex.vda.EnclosureDevice;
import com.pelravex.vda.PassthruDevice;
import com.pelravex.vda.SasDevice;
import com.pelravex.vda.event.BlockDeviceAdapter;
import com.pelravex.vda.event.BlockDeviceEvent;
import com.pelravex.vda.event.BlockDeviceListener;
import com.pelravex.vda.event.BlockDevicePropertyEvent;
import com.pelravex.vda.event.BlockDeviceUsageChangeEvent;

import java.util.Collections;
import java.util.Comparator;

public class BlockDeviceTableModel extends ListTableModel<BlockDevice> {
    /**
     * Each constant's ordinal is its column index, both here and in the filter models that read
     * USAGE and DEVICE by ordinal, so reordering the constants moves columns everywhere.
     */
    public static enum Column {
        NAME {
            @Override public String toString() {
                return "Name";
            }

            @Override public Class<?> getColumnClass() {
                return String.class;
            }

            @Override public String getValue(BlockDevice blkdev) {
                return blkdev.getName();
            }
        },
        VENDOR {
            @Override public String toString() {
                return "Vendor";
            }

            @Override public Class<?> getColumnClass() {
                return String.class;
            }

            @Override public String getValue(BlockDevice blkdev) {
                return blkdev.getVendor();
            }
        },
        ADDRESS {
            @Override public String toString() {
                return "Address";
            }

            @Override public Class<?> getColumnClass() {
                return Device.Address.class;
            }

            @Override public Device.Address getValue(BlockDevice blkdev) {
                return blkdev.getAddress();
            }
        },
        USAGE {
            @Override public String toString() {
                return "Usage";
            }

            @Override public Class<?> getColumnClass() {
                return BlockDevice.Usage.class;
            }

            @Override public BlockDevice.Usage getValue(BlockDevice blkdev) {
                return blkdev.getUsage();
            }
        },
        CAPACITY {
            @Override public String toString() {
                return "Capacity";
            }

            @Override public Class<?> getColumnClass() {
                return Number.class;
            }

            @Override public Number getValue(BlockDevice blkdev) {
                return blkdev.getCapacity();
            }
        },
        STATUS {
            @Override public String toString() {
                return "Status";
            }

            @Override public Class<?> getColumnClass() {
                return Device.Status.class;
            }

            @Override public Object getValue(BlockDevice blkdev) {
                return blkdev.getStatus();
            }
        },
        /**
         * Returns the row's device object itself, which BlockDeviceTypeTableModel reads to decide
         * whether the disk is an SSD.
         */
        DEVICE {
            @Override public String toString() {
                return "Device";
            }

            @Override public Class<?> getColumnClass() {
                return Device.class;
            }

            @Override public Object getValue(BlockDevice blkdev) {
                return blkdev;
            }
        },
        SES_SLOT {
            @Override public String toString() {
                return "SES Slot";
            }

            @Override public Class<?> getColumnClass() {
                return Number.class;
            }

            // Null unless the device is enclosable and currently has a slot; otherwise it is the
            // slot's numeric value.
            @Override public Object getValue(BlockDevice blkdev) {
                EnclosureDevice.Slot slot = null;
                if (blkdev instanceof EnclosableDevice) {
                    slot = ((EnclosableDevice) blkdev).getEnclosureSlot();
                    if (slot != null) {
                        return slot.getValue();
                    }
                }
                return null;
            }
        };

        @Override public abstract String toString();
        public abstract Class<?> getColumnClass();
        public abstract Object getValue(BlockDevice blkdev);
    }

    /**
     * values() is cached once so column lookups do not build a new array on each call.
     */
    private static final Column[] COLUMNS = Column.values();

    /**
     * The no-argument form subscribes to no events, so its rows change only through the
     * ListTableModel methods.
     */
    public BlockDeviceTableModel() {}

    public BlockDeviceTableModel(DeviceManager manager) {
        Object trampoline =
            EventQueueTrampoline.newInstance(
                new BlockDeviceAdapter() {
                    @Override public void deviceAdded(BlockDeviceEvent bde) {
                        BlockDevice blkdev = bde.getDevice();
                        // Passthru devices never become rows, so later usage or property events
                        // for them find no row and are ignored.
                        if (!(blkdev instanceof PassthruDevice)) {
                            BlockDeviceTableModel.this.deviceAdded(blkdev);
                        }
                    }

                    @Override public void deviceRemoved(BlockDeviceEvent bde) {
                        BlockDeviceTableModel.this.remove(bde.getDevice());
                    }

                    @Override public void deviceUsageChanged(BlockDeviceUsageChangeEvent bduce) {
                        int row = BlockDeviceTableModel.this.indexOf(bduce.getDevice());
                        // A usage change repaints only the Usage cell, while a property change
                        // refreshes the whole row.
                        int col = Column.USAGE.ordinal();
                        // indexOf returns -1 for a device that is not in the list, and that case
                        // fires nothing.
                        if (row >= 0)
                            BlockDeviceTableModel.this.fireTableCellUpdated(row, col);
                    }

                    @Override public void devicePropertiesChanged(BlockDevicePropertyEvent bdpe) {
                        int row = BlockDeviceTableModel.this.indexOf(bdpe.getDevice());
                        if (row >= 0) {
                            BlockDeviceTableModel.this.fireTableRowsUpdated(row, row);
                        }
                    }
                },
                BlockDeviceListener.class);
        manager.addBlockDeviceListener((BlockDeviceListener)trampoline);
    }

    @Override public Object getValueAt(int row, int col) {
        return COLUMNS[col].getValue(items.get(row));
    }

    @Override public Class<?> getColumnClass(int col) {
        return COLUMNS[col].getColumnClass();
    }

    @Override public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override public String getColumnName(int col) {
        return COLUMNS[col].toString();
    }

    private static EnclosureSlotOrder SLOT_ORDER = new EnclosureSlotOrder();

    /**
     * The binary search relies on items being ordered by SLOT_ORDER; inserting here keeps that
     * order, because unslotted devices compare greater than slotted ones and are appended.
     */
    private void deviceAdded(BlockDevice dev) {
        if (dev instanceof EnclosableDevice) {
            EnclosureDevice.Slot slot = ((EnclosableDevice) dev).getEnclosureSlot();
            if (slot != null) {
                int index = Collections.binarySearch(items, dev, SLOT_ORDER);
                // A miss returns -(insertion point) - 1, so a result of -3 becomes index 2; a hit
                // inserts at the matching index, next to the equal slot.
                if (index < 0) index = -index - 1;
                add(index, dev);
                return;
            }
        }
        add(dev);
    }

    /**
     * Orders devices with a slot before devices without one. Devices in the same enclosure are
     * ordered by ascending slot value, devices in different enclosures with SAS addresses by their
     * device port bytes, and every other pair compares equal.
     */
    private static class EnclosureSlotOrder implements Comparator<BlockDevice> {
        @Override public int compare(BlockDevice one, BlockDevice two) {
            EnclosureDevice.Slot slotA = null;
            EnclosureDevice.Slot slotB = null;
            if (one instanceof EnclosableDevice) {
                slotA = ((EnclosableDevice) one).getEnclosureSlot();
            }
            if (two instanceof EnclosableDevice) {
                slotB = ((EnclosableDevice) two).getEnclosureSlot();
            }
            if (slotA == null && slotB == null) {
                return 0;
            } else if (slotA == null) {
                return 1;
            } else if (slotB == null) {
                return -1;
            }
            EnclosureDevice encA = slotA.getEnclosure();
            EnclosureDevice encB = slotB.getEnclosure();
            // Enclosures are compared by identity, so two distinct enclosure objects take the
            // address branch.
            if (encA != encB) {
                Device.Address addrA = encA.getAddress();
                Device.Address addrB = encB.getAddress();
                if (addrA instanceof SasDevice.Address && addrB instanceof SasDevice.Address) {
                    byte[] wwnOne = ((SasDevice.Address) addrA).getDevPort().getData();
                    byte[] wwnTwo = ((SasDevice.Address) addrB).getDevPort().getData();
                    for (int i = 0; i < wwnOne.length; i++) {
                        if (wwnOne[i] != wwnTwo[i]) {
                            // Masking with 0xFF compares the bytes as unsigned: 0x80 against 0x7F
                            // gives 128 - 127 = 1, so 0x80 sorts after 0x7F even though it is
                            // negative as a Java byte.
                            return (wwnOne[i] & 0xFF) - (wwnTwo[i] & 0xFF);
                        }
                    }
                    return 0;
                }
                return 0;
            }
            // Slot 3 against slot 5 gives -2, so slot 3 sorts first.
            return slotA.getValue() - slotB.getValue();
        }
    }
}
