package com.pelravex.system;

import com.pelravex.system.device.Device;

/**
 * Represents a (Host) driver.
 */
public class Driver extends SystemObject {

    /**
     * Obtains a set of properties for a particular driver.
     */
    public final Driver.Properties properties;
    /**
     * vendor and version fall back to "unknown" when the properties return null. Description and
     * file name are read live from properties with no default, so they may be null.
     */
    private final String vendor;
    private final String version;

    /**
     * Constructs new instance.
     *
     * @param handle the driver handle
     * @param properties the driver properties
     */
    protected Driver(Device parent, Handle handle, String name, Properties properties) {
        // properties must be non-null, since the constructor calls it directly.
        super(parent, handle, name, properties);
        this.properties = properties;
        String vendor = properties.getVendorName();
        this.vendor = vendor != null ? vendor : "unknown";
        String version = properties.getVersion();
        this.version = version != null ? version : "unknown";
    }

    /**
     * Returns the driver name.
     */
    @Override
    public String getName() {
        return super.getName();
    }

    /**
     * Returns the driver vendor name.
     */
    public String getVendorName() {
        return vendor;
    }

    /**
     * Returns a description for the driver.
     */
    public String getDescription() {
        return properties.getDescription();
    }

    /**
     * Returns the driver file name.
     */
    public final String getFileName() {
        return properties.getFileName();
    }

    /**
     * Returns the driver version.
     */
    public String getVersion() {
        return version;
    }

    /**
     * Returns the formatted string containing the driver information.
     */
    @Override
    public String toString() {
        String str = super.toString();
        // The initial capacity is the superclass string's length plus 1024 characters. It is only
        // a sizing hint, and the buffer still grows if needed.
        StringBuffer buffer = new StringBuffer(str.length() + 1 * 1024);
        buffer.append(str).append(" {Driver= Filename: ").append(getFileName());
        buffer.append(", Vendor: ").append(getVendorName()).append(", Description: ");
        buffer.append(getDescription()).append(", Version: ").append(getVersion());
        // Produces "<super> {Driver= Filename: f, Vendor: v, Description: d, Version: x}". A null
        // description or file name prints as "null".
        return buffer.append('}').toString();
    }

    /**
     * Returns null by default.
     */
    protected Object getEventDispatcher() {
        return null;
    }

    /**
     * Represents a type of driver.
     */
    public static class Type {

        /**
         * The type string is returned unchanged by toString, which is final so subclasses cannot
         * alter it.
         */
        private final String type;

        protected Type(String type) {
            this.type = type;
        }

        /**
         * Returns the string version of the driver type.
         */
        @Override
        public final String toString() {
            return type;
        }
    }

    /**
     * Represents properties of a driver.
     */
    public interface Properties extends com.pelravex.system.SystemObject.Properties {

        /**
         * Returns the name of the driver.
         */
        String getName();

        /**
         * Returns the vendor name for the driver.
         */
        String getVendorName();

        /**
         * Returns an optional description of the driver.
         */
        String getDescription();

        /**
         * Returns the name of the native driver module.
         */
        String getFileName();

        /**
         * Returns the version of the driver.
         */
        String getVersion();
    }

    /**
     * Determines the driver responsible for the newly added device.
     */
    protected static abstract class Factory extends SystemObject.Factory {

        /**
         * A probe associates a driver with a handle class, and a score.
         */
        protected static class Probe extends SystemObject.Factory.Probe {

            // Predetermined base values for calculating probe scores.
            public static final int VENDOR_NAME_MATCH = 2000;
            public static final int NAME_MATCH = 1000;
            public static final int VERSION_MATCH = 300;

            /**
             * The score constants rank VENDOR_NAME_MATCH 2000 above NAME_MATCH 1000 above
             * VERSION_MATCH 300. If they are added together, a name plus version match (1300)
             * still ranks below a vendor match alone.
             */
            protected Probe(Driver driver, int score) {
                super(driver, score);
            }
        }
    }
}
