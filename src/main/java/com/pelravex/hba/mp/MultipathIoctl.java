package com.pelravex.hba.mp;

import com.pelravex.hba.IoctlProvider;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*
 * This class represents an IOCTL that can be used to communicate with the drivers to obtain
 * or set multipath configuration information. Each IOCTL is made up of a 16 byte header that is
 * followed by optional data. The data structure that follows depends on the function being used.
 * The majority of the structures are just an extension to the IOCTL, and are not separate calls
 * to the driver.
 *
 * This class is basically a Java "wrapper" around an IOCTL buffer.
 */
class MultipathIoctl implements IoctlProvider.HwIoctl
{
    static final byte MPIO_FUNC_GET_CTRL_INFO = 0;
    static final byte MPIO_FUNC_GET_PATHSET = 1;
    static final byte MPIO_FUNC_SET_PATHSET = 2;
    static final byte MPIO_FUNC_RMV_PATHSET = 3;
    static final byte MPIO_FUNC_GET_PATH = 4;
    static final byte MPIO_FUNC_SET_PATH = 5;
    static final byte MPIO_FUNC_RMV_PATH = 6;
    static final byte MPIO_FUNC_CTRL_INIT = 7;
    static final byte MPIO_FUNC_IDENT_START = 8;
    static final byte MPIO_FUNC_IDENT_STOP = 9;
    static final byte MPIO_FUNC_RST_PATHSET = 10;
    static final byte MPIO_FUNC_RST_PATH = 11;
    static final byte MPIO_FUNC_DEF_PATHSET = 12;
    static final byte MPIO_FUNC_DEF_PATH = 13;
    static final byte MPIO_FUNC_COM_PATHSET = 14;
    static final byte MPIO_FUNC_SCAN_PATH_SET = 15;
    static final byte MPIO_FUNC_SPT_PATH = 16;
    static final byte MPIO_FUNC_CTRL_SCAN = 17;

    static final int MPIO_IDENT_MAX_LEN = 256;

    private static final byte MPIO_SUBFUNC_TARGET = 0;
    private static final byte MPIO_SUBFUNC_LUN = 1;

    static final byte MPIO_STS_SUCCESS = 0;
    static final byte MPIO_STS_FAILED = 1;
    static final byte MPIO_STS_INV_VERSION = 2;
    static final byte MPIO_STS_NOT_FOUND = 3;
    static final byte MPIO_STS_INV_PARAM = 4;
    static final byte MPIO_STS_RESCAN = 5;
    static final byte MPIO_STS_INV_FUNC = 6;
    static final byte MPIO_STS_INV_SUBFUNC = 7;
    static final byte MPIO_STS_OUT_OF_RSRC = 8;
    static final byte MPIO_STS_INV_ADAP_TYPE = 9;
    static final byte MPIO_STS_NO_CONFIG = 10;
    static final byte MPIO_STS_DATA_OVERRUN = 11;
    static final byte MPIO_STS_UNSUPP_PARAM = 12;
    static final byte MPIO_STS_ORPHAN_PATH = 13;

    /**
     * Header layout, little-endian: byte 0 version, 1 function, 2 subfunction, 3 driver status,
     * 4-5 virtual target, 6 LUN, 7 path index, 12-15 data length (version 2 and later only).
     * Structure data starts at byte 16.
     */
    private static final int DATA_OFFSET = 16;  // Size of MPIOCTL header
    /**
     * Base size for every explicit variable length and for version 2 paths.
     */
    private static final int FIXED_SIZE = 1296; // Size of MPIOCTL + PATH

    private ByteBuffer data;
    private final Class type;



    /**
     * Creates a new IOCTL with the specified parameters.
     *
     * @param func Multipath IOCTL function code
     * @param version Multipath IOCTL version.
     * @param variableDataLen either 0 to specify that the additional data size be determined
     *        based upon the data type or a non-zero value that contains the additional data
     *        size that will be added to the data structure size.
     * @param dataClass class of data (MpIoctlCtrlInfo, MpIoctlPath, or MpIoctlPathSet)
     * @param vTarget target ID
     * @param vLun LUN ID
     */
    MultipathIoctl(byte func, int version, int variableDataLen, Class dataClass,
        int vTarget, int vLun)
    {
        int len = 0;

        // Make sure the buffer is big enough to hold the requested length and the header
        if (variableDataLen == 0)
        {
            // Example sizes: a version 2 path is 1296 + 4096 = 5392 bytes, a version 1 path is 16
            // + 768 = 784, a path set 352 and controller info 112. A null class gives only the
            // 16-byte header.
            len = DATA_OFFSET;

            if (MpIoctlPath.class.equals(dataClass))
            {
                if (version >= 2)
                {
                    variableDataLen = 4096;
                    len = FIXED_SIZE + variableDataLen;
                }
                else
                {
                    len += 768;
                }
            }
            else if (MpIoctlPathSet.class.equals(dataClass))
            {
                len += 336;
            }
            else if (MpIoctlCtrlInfo.class.equals(dataClass))
            {
                len += 96;
            }
            else if (dataClass != null)
            {
                throw new IllegalArgumentException("Unsupported data type: " + dataClass);
            }
        }
        else
        {
            // An explicit length applies to any class, including null, and is always added to the
            // 1296-byte fixed part.
            len = FIXED_SIZE + variableDataLen;
        }

        type = dataClass;
        data = ByteBuffer.wrap(new byte[len]).order(ByteOrder.LITTLE_ENDIAN);

        // The version must be written first. setDataLength stores the length only when the version
        // is 2 or later, so for version 1 the length is dropped.
        setVersion((byte)version);
        data.put(1, func);
        setVirtualTarget(vTarget);
        // Also sets the subfunction byte: -1 selects the target itself.
        setVirtualLun(vLun);
        setPathIndex(0);
        setDataLength(variableDataLen);
    }


    /**
     * Creates a new IOCTL based upon the buffer returned by the driver.
     *
     * @param data driver IOCTL buffer
     */
    MultipathIoctl(ByteBuffer data)
    {
        // ByteBuffer.order changes the passed buffer itself, so the caller's buffer becomes
        // little-endian as well.
        this.data = data.order(ByteOrder.LITTLE_ENDIAN);
        this.type = null;
    }


    /**
     * Creates a new IOCTL based upon another, but changes the function code.
     *
     * @param copy IOCTL to copy
     * @param func new function code
     */
    MultipathIoctl(MultipathIoctl copy, byte func)
    {
        // Set up the data
        this.data = ByteBuffer.allocate(copy.data.capacity()).order(copy.data.order());
        // A read-only view lets the bytes be copied without moving the source's position. Every
        // byte except the function code is carried over, including status and generation.
        this.data.put(copy.data.asReadOnlyBuffer());
        this.data.put(1, func);
        this.type = copy.type;
        // Resets position to 0 and sets the limit to the number of bytes copied.
        this.data.flip();
    }


    /**
     * Returns the multipath version code
     *
     * @return multipath version code
     */
    public int getVersion()
    {
        return data.get(0);
    }


    /**
     * Sets the multipath version code
     *
     * @param version multipath version code
     */
    public MultipathIoctl setVersion(int version)
    {
        data.put(0, (byte)version);
        return this;
    }


    /**
     * Returns the virtual target code. For Windows, this is the concatenation of the target ID
     * and bus number.
     *
     * @return virtual target code
     */
    public int getVirtualTarget()
    {
        // Read as unsigned, 0 to 65535. setVirtualTarget keeps only the low 16 bits.
        return data.getShort(4) & 0xffff;
    }


    /**
     * Sets the virtual target code. For Windows, this is the concatenation of the target id
     * and bus number.
     *
     * @param target virtual target code
     */
    public void setVirtualTarget(int target)
    {
        data.putShort(4, (short)target);
    }


    /**
     * Returns the virtual target LUN, or -1 if a LUN was not specified.
     *
     * @return virtual LUN code code, or -1 if no LUN was specified
     */
    public int getVirtualLun()
    {
        // The LUN is unsigned, 0 to 255. A target-level IOCTL reports -1 whatever byte 6 holds.
        return (getSubFunction() == MPIO_SUBFUNC_LUN) ? (data.get(6) & 0xff) : -1;
    }


    /**
     * Sets the virtual LUN for a target. If a -1 is passed in, it is assumed that we are talking
     * about the target itself.
     *
     * @param lun virtual LUN code
     */
    public void setVirtualLun(int lun)
    {
        setSubFunction((lun == -1) ? MPIO_SUBFUNC_TARGET : MPIO_SUBFUNC_LUN);
        // -1 stores 0xFF in byte 6. Values above 255 lose their high bits.
        data.put(6, (byte)lun);
    }


    /**
     * Returns the path index of the devices.
     *
     * @return path index
     */
    public int getPathIndex()
    {
        return data.get(7) & 255;
    }


    /**
     * Sets the path index for the device.
     *
     * @param path index
     * @return this object
     */
    public MultipathIoctl setPathIndex(int path)
    {
        data.put(7, (byte)path);
        return this;
    }


    /**
     * Returns the configuration generation ID. This is basically a version of a pathset,
     * and is updated every time that the pathset is modified.
     *
     * @return generation ID
     */
    public byte getGeneration()
    {
        return data.get(10);
    }


    /**
     * Sets the configuration generation ID. This is basically a version of a pathset,
     * and is updated every time that the pathset is modified. This is only used when dealing
     * with a pathset.
     *
     * @param gen generation ID
     * @return this object
     */
    public MultipathIoctl setGeneration(byte gen)
    {
        data.put(10, gen);
        return this;
    }


    /**
     * Returns the length of the IOCTL's data portion.
     *
     * @return length of the data portion of the buffer, or 0 if not supported (e.g. v1)
     */
    public int getDataLength()
    {
        // Version 1 buffers have no length field, so 0 is reported.
        return (getVersion() >= 2) ? data.getInt(12) : 0;
    }


    /**
     * Sets the length of the IOCTL's data portion. This is ignored for MPIO V1 buffers.
     *
     * @param len data portion length
     * @return this object
     */
    public MultipathIoctl setDataLength(int len)
    {
        if (getVersion() >= 2)
        {
            data.putInt(12, len);
        }

        return this;
    }


    /**
     * Returns the data portion of the IOCTL instance as an MpIoctlCtrlInfo object.
     *
     * @return IOCTL data as controller info
     */
    public MpIoctlCtrlInfo asCtrlInfo()
    {
        // Checked only when assertions are enabled. An IOCTL built from a driver buffer has a null
        // type.
        assert (type == MpIoctlCtrlInfo.class);
        return new MpIoctlCtrlInfo(data, DATA_OFFSET);
    }


    /**
     * Returns the data portion of the IOCTL instance as an MpIoctlPath object.
     *
     * @return IOCTL data as a path object
     */
    public MpIoctlPath asPath()
    {
        assert (type == MpIoctlPath.class);
        return new MpIoctlPath(data, DATA_OFFSET);
    }


    /**
     * Returns the data portion of the IOCTL instance as an MpIoctlPathSet object.
     *
     * @return IOCTL data as a path set
     */
    public MpIoctlPathSet asPathSet()
    {
        assert (type == MpIoctlPathSet.class);
        return new MpIoctlPathSet(data, DATA_OFFSET);
    }


    /**
     * Returns the IOCTL's subfunction code, or 'MPIO_SUBFUNC_TARGET' if it is not specified.
     *
     * @return subfunction code
     */
    private byte getSubFunction()
    {
        return data.get(2);
    }


    /**
     * Sets the IOCTL's subfunction code.
     *
     * @param sub subfunction code (use MPIO_SUBFUNC_TARGET if no LUN)
     */
    private void setSubFunction(byte sub)
    {
        data.put(2, sub);
    }


    /**
     * Returns the driver's status code. This indicates whether or not the command successfully
     * returned. This method does not trigger an exception.
     *
     * @return status code
     */
    public byte getMpStatus()
    {
        return data.get(3);
    }


    @Override
    public int getStructLength()
    {
        // Both lengths cover the whole buffer, header included.
        return data.capacity();
    }


    @Override
    public int getCapacity()
    {
        return data.capacity();
    }


    @Override
    public ByteBuffer getBytes()
    {
        return data;
    }


    @Override
    public int getCmdStatus()
    {
        // Always 0. The driver's outcome is the status byte returned by getMpStatus.
        return 0;
    }


    @Override
    public void verify()
        throws IOException
    {
        // do nothing - no driver association
    }


    @Override
    public int getDriverError()
    {
        return 0;
    }
}
