/*
 * Reads a driver description whose header holds five 2-byte offsets, one each for name, version,
 * vendor, file name and description. Each getter reads its offset and returns null when it is 0.
 * Otherwise it reads the string at that offset and turns an empty result into null. toString joins
 * all five values into one line.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * Describes a driver installed on the remote system.
 */
public class CfgdDriverInfo extends Struct<CfgdDriverInfo>
{
    static final int SIZE = 32;

    private static final int NAME_OFFSET = 0;
    private static final int VERSION_OFFSET = 2;
    private static final int VENDOR_OFFSET = 4;
    private static final int FILENAME_OFFSET = 6;
    private static final int DESCRIPTION_OFFSET = 8;


    CfgdDriverInfo(ByteBuffer data)
    {
        super(data);
    }

    @Override
    public int getStructSize() 
    {
        return 0;
    }
    
    
    public String getName()
    {
        int offset = super.getShort(NAME_OFFSET);
        // An offset of 0 would point back at the header's own first field, so the getters treat it
        // as a field that is absent.
        if (offset != 0)
        {
            return unmaskNull(super.getString(offset, 0));
        }

        return null;
    }

    public String getVersion()
    {
        int offset = super.getShort(VERSION_OFFSET);
        if (offset != 0)
        {
            return unmaskNull(super.getString(offset, 0));
        }

        return null;
    }

    public String getVendor()
    {
        int offset = super.getShort(VENDOR_OFFSET);
        if (offset != 0)
        {
            return unmaskNull(super.getString(offset, 0));
        }

        return null;
    }

    public String getFilename()
    {
        int offset = super.getShort(FILENAME_OFFSET);
        if (offset != 0)
        {
            return unmaskNull(super.getString(offset, 0));
        }

        return null;
    }

    public String getDescription()
    {
        int offset = super.getShort(DESCRIPTION_OFFSET);
        if (offset != 0)
        {
            return unmaskNull(super.getString(offset, 0));
        }

        return null;
    }

    @Override
    public String toString()
    {
        // Absent fields print as null inside the quotes, because String.format renders a null
        // argument that way.
        return String.format("Driver: Name -> \"%s\", Version -> \"%s\", " +
                             "Vendor -> \"%s\", File -> \"%s\", Description -> " +
                             "\"%s\"",
                             getName(), getVersion(), getVendor(),
                             getFilename(), getDescription());
    }


    /**
     * Folds both null and empty strings into null, so callers test only one case. For example, an
     * offset that points at an empty string yields null, just as offset 0 does.
     */
    private static String unmaskNull(String str)
    {
        return (str == null || str.length() == 0) ? null : str;
    }
}
