/*
 * Models a device on an ATA channel and selects which AtaDevice object represents it. The
 * constructor takes the display name from the model number, the vendor from the model number's
 * first space-separated word, and a location from the device number. The static initializer
 * installs a Factory as the base-class factory. Other factories join through register, and each is
 * asked in turn when probing, with the best-scoring probe that has an object winning. If none is
 * accepted, a generic AtaStorage is built; the chosen probe is started before its object is
 * returned.
 */
package com.pelravex.system.device.ata;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;

public abstract class AtaDevice
        extends Device {

    private static final String INTERFACE_TYPE = "ATA";

    public final Properties properties;
    private final String vendor;
    private final String location;


    static {
        registerBaseClassFactory(AtaDevice.class, new Factory());
    }

    AtaDevice(Device parent, SystemObject.Handle handle, Properties properties) {
        super(parent, handle, properties.getModelNumber(), properties);

        this.properties = properties;


        // For a model number "X100 DRIVE" the vendor is "X100"; an empty or all-space model number
        // yields no token and a null vendor.
        final StringTokenizer tokenizer = new StringTokenizer(
                properties.getModelNumber(), " ");

        if (tokenizer.hasMoreTokens()) {
            this.vendor = tokenizer.nextToken();
        }
        else {
            this.vendor = null;
        }

        // Device number 0 gives "Master", 1 gives "Slave", and any other, such as 2, gives "Device
        // 2".
        final int devNum = properties.getDeviceNumber();
        if (devNum == 0) {
            this.location = "Master";
        }
        else if (devNum == 1) {
            this.location = "Slave";
        }
        else {
            this.location = "Device " + devNum;
        }
    }

    @Override
    public String getVendorName() {
        return vendor;
    }

    @Override
    public String getRevision() {
        return properties.getRevision();
    }

    @Override
    public String getDeviceType() {
        return "ATA storage";
    }

    @Override
    public String getInterfaceType() {
        return INTERFACE_TYPE;
    }

    @Override
    public final String getLocation() {
        return location;
    }



    public static interface Properties
            extends SystemObject.Properties {

        String getModelNumber();
        String getRevision();

        /**
         * Retrieves which device on the ATA channel this device is.  This
         * value is usually 0 (master) or 1 (slave).
         *
         * @return The device number on the ATA channel.
         */
        int getDeviceNumber();
    }

    protected static class Factory
            extends SystemObject.Factory {

        static final boolean DEBUG = Boolean.
                        getBoolean("com.pelravex.system.device.ata.verbose");


        /**
         * A plain list, so registering one factory twice makes it probe twice.
         */
        private static final Collection<AtaDevice.Factory> FACTORIES = new ArrayList<Factory>();

        public static final void register(Factory factory) {
            FACTORIES.add(factory);
        }

        @Override
        protected final SystemObject probe(SystemObject parent, SystemObject.Handle handle,
                SystemObject.Properties ataProps) {

            final Properties properties = (Properties)ataProps;
            Probe highest = Probe.PROBE_EMPTY;

            if (FACTORIES.size() != 0) {
                for (Factory f : FACTORIES) {
                    try {
                        final Probe p1 = f.
                            probe((Device)parent, handle, properties);

                        // Replaces the best only on a strictly greater comparison; on an equal
                        // comparison the earlier factory keeps the win.
                        if (p1 != null && p1.compareTo(highest) > 0) {
                            // If this is a deeper probe.

                            if (p1.getSystemObject() != null) {
                                if (DEBUG) {
                                    probeMessage(p1, highest, true);
                                }

                                highest = p1;
                            }
                            else {
                                System.err.println("Warning: Ignoring " +
                                    "ATA probe with score of "+p1.getScore() +
                                    " that has no object.");
                            }
                        }
                        else if (DEBUG){
                            // Debug output for a probe that was null or did not beat the current
                            // best.
                            probeMessage(highest, p1, false);
                        }
                    }
                    catch (Throwable th) {
                        // Any throwable from a factory is printed and probing continues with the
                        // next one.
                        th.printStackTrace();
                    }
                }
            }

            // An identity test, true only when no probe was accepted; unlike DeviceDriver's score
            // test, an accepted probe with a negative score still wins here.
            if (highest == Probe.PROBE_EMPTY) {
                // No one found anything.  So make a generic.

                // This will ensure that the user is aware that there is an ATA
                // device attached but just can't manage it.

                highest = probe((Device) parent, handle, properties);
            }

            highest.start();

            return highest.getSystemObject();
        }

        protected Probe probe(Device parent, SystemObject.Handle handle,
                Properties ataProps) {

            // The generic fallback is always AtaStorage, so any ATA device no factory claims still
            // appears as storage.
            final AtaDevice device = new AtaStorage(parent, handle, ataProps);

            return new Probe(device, Probe.DEFAULT);
        }


        protected static final class Probe
                extends SystemObject.Factory.Probe {

            public static final int MATCH_MODEL_NUMBER = 1000;
            public static final int MATCH_REVISION = 500;

            /**
             * Generic fallback probes are scored MATCH_MODEL_NUMBER, 1000.
             */
            static final int DEFAULT = MATCH_MODEL_NUMBER;
            /**
             * Sentinel with no device and the lowest possible score; the probe method detects it
             * by identity.
             */
            static final Probe PROBE_EMPTY = new Probe(null, Integer.MIN_VALUE);


            private final AtaDevice ataDevice;

            public Probe(AtaDevice ataDevice, int score) {
                super(ataDevice, score);

                this.ataDevice = ataDevice;
            }
        }

    }

}
