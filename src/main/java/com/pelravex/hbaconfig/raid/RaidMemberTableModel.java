/*
 * Presents the members of one RAID group as table rows and keeps them current by listening to the
 * group's manager. Each Column constant supplies its header, value class and the value read from a
 * member, so the table methods just index COLUMNS by column number. The listener is wrapped by
 * EventQueueTrampoline before it is registered, and events for members of other groups are
 * ignored.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidMember;
import com.pelravex.vda.RaidOperation;
import com.pelravex.vda.event.RaidMemberEvent;
import com.pelravex.vda.event.RaidMemberListener;
import com.pelravex.vda.event.RaidMemberRebuildEvent;
import com.pelravex.vda.event.RaidMemberStatusEvent;

public class RaidMemberTableModel extends ListTableModel<RaidMember> {
    /**
     * Ordinal order is the column order; RaidMemberStatusTableModel reads STATUS by its ordinal,
     * so reordering constants moves that lookup too.
     */
    public enum Column {
        MEMBER {
            @Override
            public String toString() {
                return "Member";
            }

            @Override
            public Class<?> getColumnClass() {
                return Number.class;
            }

            @Override
            public Number getValue(RaidMember member) {
                // Zero-based index as stored; the replacer adds one when it logs a member number.
                return member.getIndex();
            }
        },
        STATUS {
            @Override
            public String toString() {
                return "Status";
            }

            @Override
            public Class<?> getColumnClass() {
                return RaidMember.Status.class;
            }

            @Override
            public RaidMember.Status getValue(RaidMember member) {
                return member.getStatus();
            }
        },
        REBUILD {
            @Override
            public String toString() {
                return "Rebuild Status";
            }

            @Override
            public Class<?> getColumnClass() {
                return RaidOperation.class;
            }

            @Override
            public RaidOperation getValue(RaidMember member) {
                return member.getOperation();
            }
        };

        public abstract Object getValue(RaidMember member);
        public abstract Class<?> getColumnClass();
        @Override
        public abstract String toString();
    }

    /**
     * Cached once because values() returns a fresh array on every call, and getValueAt runs for
     * every cell.
     */
    private static final Column[] COLUMNS = Column.values();

    private final RaidGroup group;

    public RaidMemberTableModel(RaidGroup group) {
        // The initial rows come from the group's member list; later additions and removals arrive
        // only through the listener below.
        super(group.getMembers());
        this.group = group;

        RaidMemberListener l = new RaidMemberListener() {
            public void memberAdded(RaidMemberEvent e) {
                // Membership is tested by identity against this model's group, so events about
                // members of other groups change nothing.
                if (e.getMember().getGroup() == RaidMemberTableModel.this.group) {
                    add(e.getMember());
                }
            }

            public void memberRemoved(RaidMemberEvent e) {
                if (e.getMember().getGroup() == RaidMemberTableModel.this.group) {
                    remove(e.getMember());
                }
            }

            public void memberStatusChanged(RaidMemberStatusEvent e) {
                if (e.getMember().getGroup() != RaidMemberTableModel.this.group) {
                    return;
                }
                // The row is the member's list position, which is the model row, so only that row
                // is reported as updated.
                int row = items.indexOf(e.getMember());
                fireTableRowsUpdated(row, row);
            }

            public void memberRebuildStateChanged(RaidMemberRebuildEvent e) {
                if (e.getMember().getGroup() != RaidMemberTableModel.this.group) {
                    return;
                }
                int row = items.indexOf(e.getMember());
                fireTableRowsUpdated(row, row);
            }
        };
        // The wrapped listener, not the anonymous one, is what the manager holds.
        l = EventQueueTrampoline.newInstance(l, RaidMemberListener.class);
        group.getManager().addRaidMemberListener(l);
    }

    @Override
    public Object getValueAt(int row, int col) {
        // The row picks the member and the column picks the Column whose getValue extracts the
        // cell; for example (0, 1) gives the status of the first member.
        return COLUMNS[col].getValue(items.get(row));
    }

    @Override
    public Class<?> getColumnClass(int col) {
        return COLUMNS[col].getColumnClass();
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int col) {
        return COLUMNS[col].toString();
    }
}
