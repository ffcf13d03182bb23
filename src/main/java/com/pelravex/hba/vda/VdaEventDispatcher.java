/*
 * Decodes binary adapter events passed to eventReceived, logs each one as a hex and ASCII dump,
 * and turns it into calls on the registered VdaEventListener objects. The first byte gives the
 * event length, the third a layout version and the fourth an event type. The type picks one
 * private handler, and each handler accepts only version 0 and otherwise logs a warning. RAID
 * group and logical unit events are unpacked into the immutable RaidGroupState and LunState
 * holders, whose enum ordinals double as bit positions or code values in the event bytes. Firmware
 * text messages go to a per-adapter logger rather than to listeners, and only listeners already
 * added through addVdaListener hear of an event.
 */
package com.pelravex.hba.vda;

import com.pelravex.vda.Device;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidOperation;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("PMD.TooManyMethods")
class VdaEventDispatcher implements VdaProvider.VdaEventListener
{
    /**
     * Falls back to a bare line feed when the line.separator property is unset; used to put each
     * dump row on its own line.
     */
    private static final String newLine = java.lang.System.getProperty("line.separator", "\n");
    /**
     * Named with the unique ID passed to the constructor, so firmware messages from each adapter
     * land in a logger of their own, while the hex dumps go to the class logger below.
     */
    private final Logger mgtLog;
    private final Logger logger = Logger.getLogger(this.getClass().getName());

    /**
     * Notified in the order listeners were added; the list is only appended to, so a listener
     * added twice is called twice for every event.
     */
    private List<VdaEventListener> vdaListeners = new ArrayList<VdaEventListener>();
    private final BinaryCLIImpl eventSource;

    VdaEventDispatcher(final BinaryCLIImpl eventSource, final String uniqueID)
    {
        this.eventSource = eventSource;
        this.mgtLog = Logger.getLogger("com.pelravex.management.server.ManagementServer." + uniqueID + ".vda");
    }

    /**
     * The dump is written at INFO before any dispatching, so every event is logged even when its
     * type or version is later rejected.
     */
    @Override
    public void eventReceived(final byte[] event)
    {
        // Native byte order decides how the multi-byte fields are read later: the word at offset 4
        // and the target at offset 12 are decoded in the host's order. The array must hold at
        // least as many bytes as its first byte states, or limit throws IllegalArgumentException.
        final ByteBuffer evt = ByteBuffer.wrap(event).order(ByteOrder.nativeOrder());

        //Limit the buffer to the event length stored in the first byte
        evt.limit(evt.get(0) & 0xff);

        final StringBuilder string = new StringBuilder(2048);
        string.append(newLine);
        // The dump walks a separate read-only view, so evt keeps position zero and its limit for
        // the absolute reads done by the handlers.
        final ByteBuffer view = evt.asReadOnlyBuffer();

        int offset = 0;
        while (view.hasRemaining())
        {
            // Each row starts with its offset as eight hex digits: the offset string overwrites
            // the tail of the zero template, so offset 0x30 gives "00000030 ".
            final StringBuilder hex = new StringBuilder("00000000 ");
            final StringBuilder ascii = new StringBuilder(19);
            final String off = Integer.toHexString(offset);
            hex.replace(8 - off.length(), 8, off);
            ascii.append('|');

            // Each byte takes three hex columns, a separator and two digits, and the ninth byte
            // gets one extra space, so a full row's hex part after the offset is 49 characters;
            // bytes outside 0x20 to 0x7e show as dots in the ASCII column.
            for(int i = 0; i < 16; i++)
            {
                if(view.hasRemaining())
                {
                    final int val = 0xff & view.get();
                    final String s = Integer.toHexString(val);
                    if(i == 8)
                    {
                        hex.append("  ");
                    }
                    else
                    {
                        hex.append(" ");
                    }
                    if(s.length() == 1)
                    {
                        hex.append('0');
                    }
                    hex.append(s);
                    if(val >= 0x20 && val <= 0x7e)
                    {
                        ascii.append((char)val);
                    }
                    else
                    {
                        ascii.append('.');
                    }
                }
                else
                {
                    // A short last row is padded so the ASCII column stays aligned: with 5 bytes
                    // left, i is 5 and the hex part gets 1 + 11 * 3 = 34 spaces, the 1 standing
                    // for the unused extra gap before byte 8; with 10 bytes left it gets (16 - 10)
                    // * 3 = 18. The ASCII part gets one space per missing byte.
                    final char[] fill = new char[49];
                    Arrays.fill(fill, ' ');
                    hex.append(fill, 0, i <= 8 ? 1 + (16 - i) * 3 : (16 - i) * 3);
                    ascii.append(fill, 0, 16 - i);
                    break;
                }
            }

            ascii.append('|');
            string.append(hex).append("  ").append(ascii).append(newLine);
            offset += 0x10;
        }
        view.flip();

        this.logger.info(string.toString());

        // Byte 2 holds the layout version and byte 3 the event type, both read absolutely from
        // evt. Type 0x09 is accepted and dropped without a warning, while a type with no case is
        // logged and dropped.
        final int version = evt.get(2) & 0xff;
        switch (evt.get(3) & 0xff)
        {
            case 0x01:
            {
                this.handleRaidEvent(version, evt);
                break;
            }
            case 0x02:
            {
                this.handleLogicalUnitEvent(version, evt);
                break;
            }
            case 0x03:
            {
                this.handleDiskChangeEvent(version, evt);
                break;
            }
            case 0x0F:
            {
                this.handleDeviceChangeEvent(version, evt);
                break;
            }
            case 0x04:
            case 0x0D:
            {
                this.handleFirmwareEvent(version, evt);
                break;
            }
            case 0x05:
            case 0x06:
            case 0x07:
            case 0x08:
            {
                this.handleVdaMessage(version, evt);
                break;
            }
            case 0x09:
            {
                break;
            }
            default:
            {
                this.logger.warning("Ignoring unknown VDA event: " + (evt.get(3) & 0xff));

                break;
            }
        }
    }

    /**
     * A listener added now hears only later events; there is no matching removal method.
     */
    void addVdaListener(final VdaEventListener l)
    {
        this.vdaListeners.add(l);
    }

    private void handleRaidEvent(final int version, final ByteBuffer event)
    {
        if(0x00 == version)
        {
            final String group;
            try
            {
                // The group name is up to 15 ASCII bytes from offset 12, cut short if the event
                // ends sooner: with a limit of 20 only 8 bytes are read. trim then strips leading
                // and trailing spaces and control bytes such as NUL padding.
                final int len = Math.min(event.limit() - 12, 15);
                group = new String(event.array(), 12, len, "US-ASCII").trim();
            }
            catch (UnsupportedEncodingException uee)
            {
                this.logger.log(Level.SEVERE, "Internal error: no ASCII charset", uee);
                return;
            }
            // The 32-bit word at offset 4 becomes a flag set in which bit n selects the Flags
            // constant with ordinal n.
            final EnumSet<RaidGroupState.Flags> flags =
                    toSet(RaidGroupState.Flags.class, event.getInt(4));

            // Byte 8 is the group status; a value with no case, including any byte above 0x7f,
            // which compares as negative, leaves UNKNOWN.
            RaidGroup.Status status = RaidGroup.Status.UNKNOWN;
            switch (event.get(8))
            {
                case 0x08:
                {
                    status = RaidGroup.Status.RECOVERY_EXTREME;
                    break;
                }
                case 0x07:
                {
                    status = RaidGroup.Status.RECOVERY_BASIC;
                    break;
                }
                case 0x06:
                {
                    status = RaidGroup.Status.DELETED;
                    break;
                }
                case 0x05:
                {
                    status = RaidGroup.Status.OFFLINE;
                    break;
                }
                case 0x04:
                {
                    status = RaidGroup.Status.DEGRADED;
                    break;
                }
                case 0x03:
                {
                    status = RaidGroup.Status.ONLINE;
                    break;
                }
                case 0x02:
                {
                    status = RaidGroup.Status.WAITING;
                    break;
                }
                case 0x01:
                {
                    status = RaidGroup.Status.NEW;
                    break;
                }
                case 0x00:
                {
                    status = RaidGroup.Status.UNKNOWN;
                    break;
                }
            }
            // Byte 9 is the running operation: 0 means none and makes the operation built below
            // null, while an unlisted code keeps the UNKNOWN type and still yields an operation.
            RaidOperation.Type rebuild = RaidOperation.Type.UNKNOWN;
            switch (event.get(9))
            {
                case 0x00:
                {
                    rebuild = null;
                    break;
                }
                case 0x01:
                {
                    rebuild = RaidOperation.Type.REBUILD;
                    break;
                }
                case 0x02:
                {
                    rebuild = RaidOperation.Type.ERASE;
                    break;
                }
                case 0x03:
                {
                    rebuild = RaidOperation.Type.WRITE_PATTERN;
                    break;
                }
                case 0x04:
                {
                    rebuild = RaidOperation.Type.CONVERT;
                    break;
                }
                case 0x05:
                {
                    rebuild = RaidOperation.Type.INIT_ADVANCED;
                    break;
                }
                case 0x06:
                {
                    rebuild = RaidOperation.Type.INIT_EXPRESS;
                    break;
                }
                case 0x07:
                {
                    rebuild = RaidOperation.Type.SECTOR_SCAN;
                    break;
                }
                case 0x08:
                {
                    rebuild = RaidOperation.Type.PARITY_SCAN;
                    break;
                }
                case 0x09:
                {
                    rebuild = RaidOperation.Type.PARITY_FIX;
                    break;
                }
                case 0x0A:
                {
                    rebuild = RaidOperation.Type.RECOVERY_REBUILD;
                    break;
                }
                default:
                {
                    break;
                }
            }
            RaidOperation.State opState = RaidOperation.State.OK;
            EnumSet<RaidOperation.Action> actions = EnumSet.<RaidOperation.Action>noneOf(RaidOperation.Action.class);
            // Byte 11 packs the operation state in its low four bits and the allowed actions in
            // its high four. For 0x32 the low nibble 2 gives FAULTED and bits 0x10 and 0x20 add
            // RESTART and CANCEL.
            final byte opStatus = event.get(11);

            // Codes 0 and 1 both count as OK; codes 5 through 15 map to UNKNOWN.
            switch (opStatus & 0x0F)
            {
                case 0x04:
                {
                    opState = RaidOperation.State.INTERRUPTED;
                    break;
                }
                case 0x03:
                {
                    opState = RaidOperation.State.HALTED;
                    break;
                }
                case 0x02:
                {
                    opState = RaidOperation.State.FAULTED;
                    break;
                }
                case 0x00:
                case 0x01:
                {
                    opState = RaidOperation.State.OK;
                    break;
                }
                default:
                {
                    opState = RaidOperation.State.UNKNOWN;
                    break;
                }
            }
            if (0 != (opStatus & 0x10))
            {
                actions.add(RaidOperation.Action.RESTART);
            }

            if (0 != (opStatus & 0x20))
            {
                actions.add(RaidOperation.Action.CANCEL);
            }

            if (0 != (opStatus & 0x40))
            {
                actions.add(RaidOperation.Action.RESUME);
            }

            if (0 != (opStatus & 0x80))
            {
                actions.add(RaidOperation.Action.HALT);
            }

            // Byte 10 is passed on as the progress value, read as a signed byte.
            final int progress = event.get(10);

            final RaidOperation op = rebuild != null
                    ? new RaidOperation(rebuild, opState, progress, actions)
                    : null;
            // The same state object is handed to every listener.
            final RaidGroupState state = new RaidGroupState(group, flags, status, op);
            for (int i = 0; i < this.vdaListeners.size(); i++)
            {
                this.vdaListeners.get(i).groupUpdated(state);
            }
        }
        else
        {
            this.logger.warning("Unable to handle VDA RAID event version: " + version);
        }
    }

    private void handleLogicalUnitEvent(final int version, final ByteBuffer event)
    {
        if(0 == version)
        {
            LunState.State state = LunState.State.UNKNOWN;
            // Byte 8 is used directly as an ordinal of LunState.State, so the enum's order must
            // match the byte's codes; an index of 9 or more keeps UNKNOWN.
            final int stateIndex = event.get(8);
            final LunState.State[] states = LunState.State.values();
            if(stateIndex < states.length)
            {
                state = states[stateIndex];
            }
            // The word at offset 4 gives the set of LunState.Event bits, the 16-bit value at
            // offset 12 the target read as unsigned (0 to 65535), and byte 14 the LUN (0 to 255).
            final LunState lunState = new LunState(toSet(LunState.Event.class, event.getInt(4)),
                    state, 0xFFFF & event.getShort(12), 0xFF & event.get(14));
            for(int i = 0; i < this.vdaListeners.size(); i++)
            {
                this.vdaListeners.get(i).lunChanged(lunState);
            }
        }
        else
        {
            this.logger.warning("Unable to handle VDA logical unit event version: " + version);
        }
    }

    private void handleDiskChangeEvent(final int version, final ByteBuffer event)
    {
        if (0x00 == version)
        {
            // No payload bytes are read for a disk change; listeners get a bare notification.
            for (int i = 0; i < this.vdaListeners.size(); i++)
            {
                this.vdaListeners.get(i).disksChanged();
            }
        }
        else
        {
            this.logger.warning("Unable to handle VDA disk event version: " + version);
        }
    }

    private void handleDeviceChangeEvent(final int version, final ByteBuffer event)
    {
        if (0x00 == version)
        {
            for (int i = 0; i < this.vdaListeners.size(); i++)
            {
                // The address is decoded from offset 4 by VdaDevInfo.SasAddress.create, which is
                // called once per listener.
                this.vdaListeners.get(i).deviceChanged(VdaDevInfo.SasAddress.create(event, 4));
            }
        }
        else
        {
            this.logger.warning("Unable to handle VDA device event version: " + version);
        }
    }

    private void handleFirmwareEvent(final int version, final ByteBuffer event)
    {
        if (0x00 == version)
        {
            // Types 0x04 and 0x0D both arrive here and give the same notification; no payload
            // bytes are read.
            for (int i = 0; i < this.vdaListeners.size(); i++)
            {
                this.vdaListeners.get(i).firmwareReset();
            }
        }
        else
        {
            this.logger.warning("Unable to handle VDA firmware reset event version: " + version);
        }
    }

    private void handleVdaMessage(final int version, final ByteBuffer event)
    {
        if (0x00 == version)
        {
            final Level level;
            // The log level follows the type byte: 0x07 and 0x08 are SEVERE, 0x06 WARNING, 0x05
            // INFO. eventReceived routes only types 0x05 to 0x08 here, so FINEST covers any other
            // value.
            switch (event.get(3) & 0xff)
            {
                case 0x07:
                case 0x08:
                {
                    level = Level.SEVERE;
                    break;
                }
                case 0x06:
                {
                    level = Level.WARNING;
                    break;
                }
                case 0x05:
                {
                    level = Level.INFO;
                    break;
                }
                default :
                {
                    level = Level.FINEST;
                }
            }
            // The message text runs from offset 4 to the event length; the limit already equals
            // the length byte, so the min leaves it unchanged. This moves evt's position and
            // limit, which nothing reads after this handler returns.
            event.position(4).limit(Math.min(event.limit(), event.get(0) & 0xff));
            final byte[] raw = new byte[event.limit() - event.position()];

            event.get(raw);
            // The bytes are decoded with the platform default charset and trimmed, which drops
            // trailing NUL padding; {0} is a MessageFormat parameter filled with that text.
            this.mgtLog.log(level, "Firmware message: \"{0}\"", new String(raw).trim());
        }
        else
        {
            this.logger.warning("Unable to handle VDA message event version: " + version);
        }
    }

    /**
     * Maps each set bit of value to the constant whose ordinal equals the bit number, so the
     * constants must keep their declared order. For 0x0A and RaidGroupState.Flags, bits 1 and 3
     * give REBUILD_STATE and MEMBER_CHANGE; bits with no matching constant are ignored, and 0
     * yields an empty set.
     */
    private static <E extends Enum<E>> EnumSet<E> toSet(final Class<E> type, final int value)
    {
        final EnumSet<E> flags = EnumSet.<E>noneOf(type);
        for (E flag : type.getEnumConstants())
        {
            if (0 != (value & (1 << flag.ordinal())))
            {
                flags.add(flag);
            }
        }
        return flags;
    }

    /**
     * Immutable record of one logical unit event; its constructor is private, so only the
     * dispatcher creates instances.
     */
    static class LunState
    {
        /**
         * Ordinals are bit positions in the event word: DISCOVERED is bit 0, PASSTHROUGH bit 3.
         */
        enum Event
        {
            DISCOVERED, LOST, STATE, PASSTHROUGH
        }

        /**
         * Ordinals are the state byte's values, UNDEFINED being 0; UNKNOWN, ordinal 8, is also
         * what an index of 9 or more yields.
         */
        enum State
        {
            UNDEFINED, NOT_PRESENT, OFFLINE, ONLINE, DEGRADED, DISABLED, DELETED, BUSSCAN, UNKNOWN
        }

        private final EnumSet<Event> event;
        private final State state;
        private final int target;
        private final int lun;

        private LunState(final EnumSet<Event> event, final State state, final int target, final int lun)
        {
            this.event = event;
            this.state = state;
            this.target = target;
            this.lun = lun;
        }

        public EnumSet<Event> getEvents()
        {
            return this.event;
        }

        public State getState()
        {
            return this.state;
        }

        public int getTarget()
        {
            return this.target;
        }

        public int getLun()
        {
            return this.lun;
        }
    }

    /**
     * Immutable record of one RAID group event; the operation is null when byte 9 reports no
     * running operation.
     */
    static class RaidGroupState
    {
        /**
         * Ordinals are bit positions in the word at offset 4, GROUP_STATE being bit 0 and
         * MEMBER_STATE_CHANGE bit 5.
         */
        enum Flags
        {
            GROUP_STATE, REBUILD_STATE, REBUILD_PROG, MEMBER_CHANGE, PARTITION_CHANGE, MEMBER_STATE_CHANGE
        }

        private final String group;
        private final RaidOperation op;
        private final RaidGroup.Status status;
        private final EnumSet<Flags> flags;

        private RaidGroupState(final String group, final EnumSet<Flags> flags,
                               final RaidGroup.Status status, final RaidOperation op)
        {
            this.group = group;
            this.status = status;
            this.op = op;
            this.flags = flags;
        }

        public String getGroupName()
        {
            return this.group;
        }

        public EnumSet<Flags> getFlags()
        {
            return this.flags;
        }

        public RaidOperation getOperation()
        {
            return this.op;
        }

        public RaidGroup.Status getGroupStatus()
        {
            return this.status;
        }
    }

    /**
     * Callbacks run synchronously on the thread that calls eventReceived, one listener after
     * another, so a slow listener delays the rest and an exception from one stops the listeners
     * after it.
     */
    interface VdaEventListener
    {
        @SuppressWarnings("PMD.GodClass")
        public void groupUpdated(RaidGroupState state);

        public void disksChanged();

        public void firmwareReset();

        public void lunChanged(LunState lunEvent);

        public void deviceChanged(Device.Address address);
    }
}
