package com.pelravex.system.remote;

import java.nio.ByteBuffer;

class CfgdEvent extends Struct<CfgdEvent>
{
    /**
     * Event type codes found in the type field.
     */
    public static final short DEV_ADDED       = 1;
    public static final short DEV_REMOVED     = 2;
    public static final short VDA_EVENT       = 3;
    public static final short NVRAM_UPD       = 4;
    public static final short FLASH_UPD       = 5;
    public static final short NOTIFY_UPD      = 6;
    public static final short SHUTDOWN        = 7;
    public static final short SHUTABORT       = 8;
    public static final short DRVUPD          = 9;
    public static final short HEALTH          = 10;
    public static final short DRIVER_ADDED    = 11;
    public static final short DRIVER_REMOVED  = 12;
    public static final short MP_EVENT  = 13;

    private static final int TYPE_OFFSET = 0;
    private static final int LENGTH_OFFSET = 2;
    private static final int OBJ_ID_OFFSET = 4;
    /**
     * Event-specific data starts at byte 32 for every type; the accessors below differ only in how
     * they read it.
     */
    private static final int PAYLOAD_OFFSET = 32;


    private CfgdEvent(ByteBuffer data)
    {
        super(data);
    }
    
    /**
     * Wraps an event buffer received from the remote system; the event type is not checked here.
     */
    public static CfgdEvent wrap (ByteBuffer data)
    {
        return new CfgdEvent(data);
    }


    /**
     * Returns the type of this event.
     */
    public short getType()
    {
        return super.getShort(TYPE_OFFSET);
    }

    /**
     * Returns the system object id this event pertains to, if applicable.
     * This return value is only locally referential and is not inherently
     * unique when multiple connections to multiple systems are open.  The
     * application must associate events received to a particular connection.
     * <p>
     * Events that are system-wide only (such as shutdown) can be assumed
     * to be valid for all objects.
     * </p>
     */
    public int getSysObjId()
    {
        return super.getInt(OBJ_ID_OFFSET);
    }


    /**
     * Returns the data for the event.  This is only available for
     * CfgdEvent.DEV_ADDED and CfgdEvent.DEV_REMOVED event types and
     * will not work otherwise.
     */
    public CfgdSysObj getSysObj()
    {
        // Reads the payload as a system object; the caller must check for DEV_ADDED or
        // DEV_REMOVED, since this method does not.
        return CfgdSysObj.wrap(this.slice(PAYLOAD_OFFSET));
    }

    /**
     * Returns the data for a health notification event.
     */
    public CfgdHealthEvt getHealthEvent()
    {
        // Reads the payload as a health event, which only fits HEALTH events.
        return CfgdHealthEvt.wrap(this.slice(PAYLOAD_OFFSET), 0);
    }

    /**
     * Returns the VDA event payload.
     */
    public ByteBuffer getVdaEvent()
    {
        // Returns the raw payload from offset 32 for the caller to decode.
        return this.slice(PAYLOAD_OFFSET);
    }
}
