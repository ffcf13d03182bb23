package com.pelravex.hba.flash;

import java.util.List;

/**
 * Constants and entry types describing the layout of a flash bundle; the private constructor keeps
 * it from being instantiated.
 */
public final class FlashBundle {

    private FlashBundle() {}

    /**
     * A flash bundling definition class for a target host platform.
     */
    public abstract static class Platform {
        /**
         * The name of the target host platform.
         */
        private final String name;

        /**
         * Construct a new instance of the target platform class.
         * 
         * @param name the name for the platform instance that this constructs
         */
        public Platform(final String name) {
            this.name = name;
        }

        /**
         * Obtain the algorithm entry for this platform.
         * @return the algorithm entry for this platform
         */
        public abstract AlgorithmEntry getAlgorithmEntry();

        /**
         * Obtain the firmware entry for this platform.
         * @return the firmware entry for this platform
         */
        public abstract FirmwareEntry getFirmwareEntry();

        /**
         * Obtain the version entry for this platform.
         * @return the version entry for this platform
         */
        public abstract VersionEntry getVersionEntry();

        /**
         * Obtain the revision entry for this platform.
         * @return the revision entry for this platform
         */
        public abstract RevisionEntry getRevisionEntry();

        final String getName() {
            return this.name;
        }
    }

    /**
     * Entry names. The compatibility directory ends in a slash because device names are appended
     * to it directly.
     */
    static final String COMPATIBLE_DIR = "Compatibility List/";
    static final String REVISION_LINK = "Revision.lnk";
    static final String FIRMWARE_LINK = "Firmware.lnk";
    static final String SCRIPT_LINK = "Script.lnk";
    static final String ALGORITHM_LINK = "Algorithm.lnk";
    static final String VERSION_LINK = "Version.lnk";

    /**
     * An entry specifying a compatible device, stored under the compatibility list directory.
     */
    public static final class CompatibleEntry extends DataEntry {
        public CompatibleEntry(final String name) {
            // The name gets the COMPATIBLE_DIR prefix, e.g. "X" becomes "Compatibility List/X";
            // the entry has no data.
            super(COMPATIBLE_DIR + name, null);
        }
    }

    protected static final int REV_UNSPECIFIED = -1;
    protected static final int REV_BASIC_RAW = 0;
    protected static final int REV_BASIC_FMAPI = 1;

    // entry types

    /**
     * A classification entry indicating the algorithm that must be used to flash this bundle.
     */
    public static final class AlgorithmEntry extends DataEntry {
        public AlgorithmEntry(final String name, final int alg) {
            // Non-negative values are stored as lowercase hex text, e.g. 67 becomes "0x43" and 70
            // becomes "0x46"; -1 is stored as "-1". Only -1, 67 and 70 are accepted, checked after
            // the super call.
            super(name, ( alg >= 0 ? ("0x" + Integer.toHexString(alg)).getBytes() : Integer.toString(alg).getBytes() ));
            if (alg != -1 && alg != 67 && alg != 70) throw new IllegalArgumentException("Illegal algorithm: " + alg);
        }
    }

    /**
     * The revision constant.  If a flash bundle is a raw bundle, then this entry will have a value of REV_BASIC_RAW
     * (0).  If the flash bundle is an FMAPI version, the revision entry will have the value REV_BASIC_FMAPI (1).
     */
    public static final class RevisionEntry extends DataEntry {
        public RevisionEntry(final String name, final FlashData flashData) {
            super(name, getRevision(flashData));
        }
    }

    /**
     * RAW gives "0" and FMAPI gives "1"; any other type, including UNTYPED, throws
     * IllegalStateException, and a null type throws NullPointerException.
     */
    private static byte[] getRevision(final FlashData flashData) {
        int revision;
        Object type = flashData.getType();
        if (type.equals(FlashData.Type.RAW)) revision = REV_BASIC_RAW;
        else if (type.equals(FlashData.Type.FMAPI)) revision = REV_BASIC_FMAPI;
        else throw new IllegalStateException("Unknown flash type: " + type);

        return Integer.toString(revision).getBytes();
    }

    static final int VERSION_UNSPECIFIED = -1;
    static final int VERSION_1 = 1;
    static final int VERSION_2 = 2;
    static final int VERSION_3 = 3;

    /**
     * The version entry.  This is the human-readable firmware version entry for this bundle.
     */
    public static final class VersionEntry extends DataEntry {
        public VersionEntry(final String name, final String version) {
            // Encoded with the platform default charset; a null version throws
            // NullPointerException.
            super(name, version.getBytes());
        }
    }

    /**
     * The raw firmware file binary entry.  This is the binary contents of the raw firmware to be flashed.
     */
    public static final class FirmwareEntry extends DataEntry {
        public FirmwareEntry(final String name, final byte[] data) {
            super(name, data);
        }
    }

    /**
     * Entries are equal when class and name match; the data is ignored, so a set holds one entry
     * per type and name. The byte array is stored and returned without copying.
     */
    static class DataEntry {
        private final String name;
        private final byte[] data;

        DataEntry(final String name, final byte[] data) {
            this.name = name;
            this.data = data;
        }

        public final String getName() {
            return this.name;
        }

        public final byte[] getValue() {
            return this.data;
        }

        public final boolean equals(final Object o) {
            return o != null && o.getClass().equals(this.getClass()) && (((DataEntry) o).name.equals(this.name));
        }

        public final int hashCode() {
            return this.name.hashCode();
        }

        public String toString() {
            return this.name;
        }
    }

    public interface Annotations {
        List getCompatibleList();
        List getOperatingSystems();
        String getVersion(String platformName);
    }
}
