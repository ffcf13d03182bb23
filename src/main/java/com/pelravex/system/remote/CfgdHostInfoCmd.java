/*
 * Read-only view of a host description held in a byte buffer. The fixed header starts with four
 * 2-byte string offsets, followed by numeric OS fields, an architecture code and a flag word. Each
 * string getter reads its offset from the header and fetches the string found there. getOsType,
 * getArch and getFlags turn raw codes into OperatingSystem.Type, Architecture and Flag values, and
 * toString calls every getter to render the whole record. Nothing is ever written, so the getters
 * can be called in any order.
 */
package com.pelravex.system.remote;

import com.pelravex.system.Architecture;
import com.pelravex.system.OperatingSystem;

import java.nio.ByteBuffer;
import java.util.EnumSet;

public class CfgdHostInfoCmd extends Struct<CfgdHostInfoCmd> {

    /**
     * Header layout in bytes: 2-byte string offsets at 0, 2, 4 and 6, a 2-byte OS type code at 8,
     * 4-byte major, minor and update numbers at 10, 14 and 18, a 2-byte architecture code at 22
     * and a 2-byte flag word at 24.
     */
    private static final int OFF_HOSTNAME = 0;
    private static final int OFF_OSNAME = OFF_HOSTNAME + 2;
    private static final int OFF_OSNAME_EXTRA = OFF_OSNAME + 2;
    private static final int OFF_OSVERSION = OFF_OSNAME_EXTRA + 2;
    private static final int OFF_OSTYPE = OFF_OSVERSION + 2;
    private static final int OFF_OSMAJOR = OFF_OSTYPE + 2;
    private static final int OFF_OSMINOR = OFF_OSMAJOR + 4;
    private static final int OFF_OSUPDATE = OFF_OSMINOR + 4;
    private static final int OFF_OSARCH = OFF_OSUPDATE + 4;
    private static final int OFF_FLAGS = OFF_OSARCH + 2;

    /**
     * The constant at ordinal n stands for bit n of the flag word, so reordering or inserting
     * constants changes which bit decodes to which flag.
     */
    public static enum Flag {
        REBOOT_NEEDED("Reboot needed"),
        REBOOT_PENDING("Reboot pending"),
        BIG_ENDIAN("Big endian");

        private final String name;

        private Flag(String name) {
            this.name = name;
        }

        /**
         * Prints the readable label given to the constant instead of its identifier.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Type codes come in three blocks: 0x00 to 0x1F for the WIN types, 0x20 to 0x3F for the MAC
     * types and 0x40 to 0x5F for the LNX types. A code inside a block without its own case still
     * decodes to that block's unknown type.
     */
    private static final int OS_TYPE_WIN_UNKNWN = 0x00;
    private static final int OS_TYPE_WIN2K = 0x01;
    private static final int OS_TYPE_WINXP = 0x02;
    private static final int OS_TYPE_WINXP_X64 = 0x03;
    private static final int OS_TYPE_WIN2K3 = 0x04;
    private static final int OS_TYPE_WIN2K3_R2 = 0x05;
    private static final int OS_TYPE_WIN_VISTA = 0x06;
    private static final int OS_TYPE_WIN2K8 = 0x07;
    private static final int OS_TYPE_WIN2K8_R2 = 0x08;
    private static final int OS_TYPE_WIN7 = 0x09;
    private static final int OS_TYPE_WIN_2012 = 0x0A;
    private static final int OS_TYPE_WIN8 = 0x0B;
    private static final int OS_TYPE_WIN_2012_R2 = 0x0C;
    private static final int OS_TYPE_WIN8_1 = 0x0D;
    private static final int OS_TYPE_WIN10 = 0x0E;
    private static final int OS_TYPE_WIN_2016 = 0x0F;

    /**
     * The three *_LAST values are the inclusive upper bounds of the blocks, tested only in
     * getOsType's default branch.
     */
    private static final int OS_TYPE_WIN_LAST = 0x1F;
    private static final int OS_TYPE_MAC_UNKNWN = 0x20;
    private static final int OS_TYPE_TIGER = 0x21;
    private static final int OS_TYPE_LEOPARD = 0x22;
    private static final int OS_TYPE_SNOW_LEOPARD = 0x23;
    private static final int OS_TYPE_LION = 0x24;
    private static final int OS_TYPE_MOUNTAIN_LION = 0x25;
    private static final int OS_TYPE_MAVERICKS = 0x26;
    private static final int OS_TYPE_YOSMITE = 0x27;
    private static final int OS_TYPE_EL_CAPITAN = 0x28;

    private static final int OS_TYPE_MAC_LAST = 0x3F;
    private static final int OS_TYPE_LNX_UNKNWN = 0x40;
    private static final int OS_TYPE_LINUX = 0x41;

    private static final int OS_TYPE_LNX_LAST = 0x5F;

    /**
     * A zero offset marks an absent string and yields null. Otherwise the string is read at that
     * offset within the buffer, and the other three string getters follow the same rule.
     */
    public String getHostname() {
        int offset = super.getShort(OFF_HOSTNAME);
        return (offset != 0) ? super.getString(offset, 0) : null;
    }

    public String getOsName() {
        int offset = super.getShort(OFF_OSNAME);
        return (offset != 0) ? super.getString(offset, 0) : null;
    }

    public String getOsNameExtra() {
        int offset = super.getShort(OFF_OSNAME_EXTRA);
        return (offset != 0) ? super.getString(offset, 0) : null;
    }

    public String getOsVersion() {
        int offset = super.getShort(OFF_OSVERSION);
        return (offset != 0) ? super.getString(offset, 0) : null;
    }

    /**
     * Decodes in two stages: exact codes map straight to a type, and the default branch falls back
     * on the code's block. The short is sign-extended into the int, so a stored code of 0x8000 or
     * above becomes negative and ends as UNKNOWN.
     */
    public OperatingSystem.Type getOsType() {
        int val = super.getShort(OFF_OSTYPE);

        switch (val) {
            case OS_TYPE_WIN_UNKNWN:
                return OperatingSystem.Type.WIN_UNKNOWN;

            case OS_TYPE_WIN2K:
                return OperatingSystem.Type.WIN_2K;

            case OS_TYPE_WINXP:
                return OperatingSystem.Type.WIN_XP;

            case OS_TYPE_WINXP_X64:
                return OperatingSystem.Type.WIN_XP_X64;

            case OS_TYPE_WIN2K3:
                return OperatingSystem.Type.WIN_2K3;

            case OS_TYPE_WIN2K3_R2:
                return OperatingSystem.Type.WIN_2K3_R2;

            case OS_TYPE_WIN_VISTA:
                return OperatingSystem.Type.WIN_VISTA;

            case OS_TYPE_WIN2K8:
                return OperatingSystem.Type.WIN_2K8;

            case OS_TYPE_WIN2K8_R2:
                return OperatingSystem.Type.WIN_2K8_R2;

            case OS_TYPE_WIN7:
                return OperatingSystem.Type.WIN_7;

            case OS_TYPE_WIN_2012:
                return OperatingSystem.Type.WIN_2012;

            case OS_TYPE_WIN8:
                return OperatingSystem.Type.WIN_8;

            case OS_TYPE_WIN_2012_R2:
                return OperatingSystem.Type.WIN_2012_R2;

            case OS_TYPE_WIN8_1:
                return OperatingSystem.Type.WIN_8_1;

            case OS_TYPE_WIN10:
                return OperatingSystem.Type.WIN_10;

            case OS_TYPE_WIN_2016:
                return OperatingSystem.Type.WIN_2016;

            case OS_TYPE_MAC_UNKNWN:
                return OperatingSystem.Type.MAC_OSX_UNKNOWN;

            case OS_TYPE_TIGER:
                return OperatingSystem.Type.MAC_OSX_4;

            case OS_TYPE_LEOPARD:
                return OperatingSystem.Type.MAC_OSX_5;

            case OS_TYPE_SNOW_LEOPARD:
                return OperatingSystem.Type.MAC_OSX_6;

            case OS_TYPE_LION:
                return OperatingSystem.Type.MAC_OSX_7;

            case OS_TYPE_MOUNTAIN_LION:
                return OperatingSystem.Type.MAC_OSX_8;

            case OS_TYPE_MAVERICKS:
                return OperatingSystem.Type.MAC_OSX_9;

            case OS_TYPE_YOSMITE:
                return OperatingSystem.Type.MAC_OSX_10;

            case OS_TYPE_EL_CAPITAN:
                return OperatingSystem.Type.MAC_OSX_11;

            // Example: code 0x15 has no case but lies in 0x00 to 0x1F, so it gives WIN_UNKNOWN.
            // Code 0x41 with major 3 and minor 0 gives LINUX_30, and with major 4 it gives
            // LINUX_UNKNOWN.
            default:
                if (val >= OS_TYPE_WIN_UNKNWN && val <= OS_TYPE_WIN_LAST) {
                    return OperatingSystem.Type.WIN_UNKNOWN;
                } else if (val >= OS_TYPE_MAC_UNKNWN && val <= OS_TYPE_MAC_LAST) {
                    return OperatingSystem.Type.MAC_OSX_UNKNOWN;
                } else if (val >= OS_TYPE_LNX_UNKNWN && val <= OS_TYPE_LNX_LAST) {
                    // No LNX code has its own case, not even OS_TYPE_LINUX, so the release is
                    // taken from the major and minor fields; only 2.6 and 3.0 are recognised.
                    int major = getOsMajor();
                    int minor = getOsMinor();
                    if (major == 2 && minor == 6) {
                        return OperatingSystem.Type.LINUX_26;
                    } else if (major == 3 && minor == 0) {
                        return OperatingSystem.Type.LINUX_30;
                    } else {
                        return OperatingSystem.Type.LINUX_UNKNOWN;
                    }
                } else {
                    return OperatingSystem.Type.UNKNOWN;
                }
        }
    }

    public int getOsMajor() {
        return super.getInt(OFF_OSMAJOR);
    }

    public int getOsMinor() {
        return super.getInt(OFF_OSMINOR);
    }

    public int getOsUpdate() {
        return super.getInt(OFF_OSUPDATE);
    }

    /**
     * Codes 1, 2 and 3 name the three known architectures; zero and every other value give
     * Architecture.UNKNOWN.
     */
    public Architecture getArch() {
        short val = super.getShort(OFF_OSARCH);
        switch (val) {
            case 1:
                return Architecture.X86;

            case 2:
                return Architecture.X64;

            case 3:
                return Architecture.IA64;

            default:
                return Architecture.UNKNOWN;
        }
    }

    /**
     * Tests bit n of the flag word for the Flag at ordinal n and ignores bits above the last
     * constant. Example: 0x0005 sets bits 0 and 2, giving REBOOT_NEEDED and BIG_ENDIAN.
     */
    public EnumSet<Flag> getFlags() {
        short val = super.getShort(OFF_FLAGS);
        EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);
        for (Flag flag : Flag.values()) {
            if ((val & (1 << flag.ordinal())) != 0) {
                flags.add(flag);
            }
        }
        return flags;
    }

    /**
     * Major and minor are printed in hex, so a major of 10 shows as "a", while update is printed
     * in decimal. An absent string prints as null inside the quotes.
     */
    @Override
    public String toString() {
        return String.format(
                "CfgdHostInfoCmd:%n"
                + " host -> \"%s\"%n"
                + " OS name -> \"%s\"%n"
                + " OS extra -> \"%s\"%n"
                + " OS version -> \"%s\"%n"
                + " OS type %s%n"
                + " OS major -> %x%n"
                + " OS minor -> %x%n"
                + " OS update -> %d%n"
                + " OS arch -> %s%n"
                + " Flags -> %s%n",
                getHostname(), getOsName(), getOsNameExtra(), getOsVersion(),
                getOsType(), getOsMajor(),
                getOsMinor(), getOsUpdate(), getArch(), getFlags());
    }

    /**
     * The class has no setters, so the wrapped buffer must already hold the complete record.
     */
    CfgdHostInfoCmd(ByteBuffer struct) {
        super(struct);
    }

}
