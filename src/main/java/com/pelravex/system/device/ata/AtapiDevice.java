/*
 * Models a device that speaks ATAPI over an ATA channel and selects the object that represents it.
 * Factories register under a device type, or under -1 for all types. Probing collects the
 * factories for the reported type together with the -1 set and keeps the best-scoring probe that
 * has an object. A generic object is used instead when nothing wins or, for a specific type, when
 * the winner scored below MATCH_DEVICE_TYPE. The generic choice maps each known type code to its
 * subclass, and the winning probe is started before its object is returned.
 */
package com.pelravex.system.device.ata;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class AtapiDevice
        extends AtaDevice {

    private static final String INTERFACE_TYPE = "ATAPI";
    /**
     * Same object as AtaDevice.properties, typed as AtapiDevice.Properties so getDeviceType can be
     * reached.
     */
    public final Properties properties;

    static {
        registerBaseClassFactory(AtapiDevice.class, new Factory());
    }


    AtapiDevice(Device parent, SystemObject.Handle handle, Properties properties) {
        super(parent, handle, properties);

        this.properties = properties;
    }

    @Override
    public String getDeviceType() {
        // For a reported type of 20 this returns "Unknown ATAPI device (type 20)".
        return "Unknown ATAPI device (type " + properties.getDeviceType() + ")";
    }

    @Override
    public final String getInterfaceType() {
        return INTERFACE_TYPE;
    }


    public static interface Properties
            extends AtaDevice.Properties {

        int getDeviceType();
    }

    protected static class Factory
            extends SystemObject.Factory {

        static final boolean DEBUG = AtaDevice.Factory.DEBUG;

        /**
         * Keyed by device type, with key -1 holding factories meant for every type; lists are
         * created on demand and are not synchronized.
         */
        private static final Map<Integer, Collection<AtapiDevice.Factory>> FACTORIES =
                new HashMap<Integer, Collection<Factory>>();

        public static final void register(Factory factory) {
            // Key -1 makes the factory a candidate for every device type.
            register(factory, -1);
        }

        public static final void register(Factory factory, int deviceType) {
            // The type is autoboxed as the map key; a type's list is created on its first
            // registration, and adding the same factory again duplicates it.
            Collection<AtapiDevice.Factory> c = FACTORIES.get(deviceType);
            if (c == null) {
                c = new ArrayList<Factory>();
                FACTORIES.put(deviceType, c);
            }

            c.add(factory);
        }

        @Override
        protected final SystemObject probe(SystemObject parent, SystemObject.Handle handle,
                SystemObject.Properties atapiProps) {

            final Properties props = (Properties)atapiProps;
            Collection<AtapiDevice.Factory> c = null;

            final int devType = props.getDeviceType();
            // A reported type of -1 looks only at the all-types list; any other type combines its
            // own list with the -1 list through merge.
            if (devType == -1) {
                // If we just want to check for all factories registered for
                // all device types.

                c = FACTORIES.get(-1);
            }
            else {
                // Check the registory against the 'device type' and then
                // look again against device type -1 (for all device types) to
                // make sure all our matching factories are included in
                // our factory search.

                c = merge(FACTORIES.get(devType), FACTORIES.get(-1));
            }

            Probe highest;
            // No list means no factory is tried, so the type-based generic object is started and
            // returned at once.
            if (c == null) {
                // No factories means this is a generic.
                final Factory.Probe probe = probe((Device)parent, handle, props);
                probe.start();

                return probe.getSystemObject();
            }

            highest = Probe.PROBE_EMPTY;
            for (Factory f : c) {
                try {
                    final Probe p1 = f.probe((Device)parent, handle, props);

                    // Replaces the best only on a strictly greater comparison, so the first of two
                    // equal probes is kept.
                    if (p1 != null && p1.compareTo(highest) > 0) {
                        if (p1.getSystemObject() != null) {
                            if (DEBUG) {
                                probeMessage(p1, highest, true);
                            }

                            highest = p1;
                        }
                        else {
                            System.err.println("Warning: Ignoring " +
                                  "ATAPI probe with score of "+p1.getScore() +
                                  " that has no object");
                        }
                    }
                    else if (DEBUG){
                        probeMessage(highest, p1, false);
                    }
                }
                catch (Throwable th) {
                    th.printStackTrace();
                }
            }

            // If the type is 5 and the best factory scored 1000 (MATCH_MODEL_NUMBER), then 1000 <
            // 2000 and a generic AtapiCdRomDevice replaces it. With type -1 that same 1000 probe
            // would be kept, since the threshold only applies to a specific type.
            if (highest == Probe.PROBE_EMPTY
                    || (highest.getScore() < Probe.MATCH_DEVICE_TYPE && devType != -1)) {

                // No one found anything or we didn't find devince type
                // based registration.  So make a generic device.
                // This will ensure that the user is aware that there is
                // a ATAPI device attached but just can't manage it.

                highest = probe((Device) parent, handle, props);
            }

            highest.start();

            return highest.getSystemObject();
        }

        /**
         * Picks the subclass from the reported type code, and codes not listed get a plain
         * AtapiDevice. Every result is scored DEFAULT, so the fallback always meets the
         * MATCH_DEVICE_TYPE threshold.
         */
        protected Probe probe(Device parent, SystemObject.Handle handle,
                Properties atapiProps) {

            final AtapiDevice device;
            switch (atapiProps.getDeviceType()) {
                case AtapiDirectAccessDevice.DEVICE_TYPE:
                    device = new AtapiDirectAccessDevice(parent, handle, atapiProps);
                    break;
                case 1:
                    device = new AtapiSequentialAccessDevice(parent, handle, atapiProps);
                    break;
                case 2:
                    device = new AtapiPrinterDevice(parent, handle, atapiProps);
                    break;
                case 3:
                    device = new AtapiProcessorDevice(parent, handle, atapiProps);
                    break;
                case 4:
                    device = new AtapiWormDevice(parent, handle, atapiProps);
                    break;
                case AtapiCdRomDevice.DEVICE_TYPE:
                    device = new AtapiCdRomDevice(parent, handle, atapiProps);
                    break;
                case 6:
                    device = new AtapiScannerDevice(parent, handle, atapiProps);
                    break;
                case AtapiOpticalMemoryDevice.DEVICE_TYPE:
                    device = new AtapiOpticalMemoryDevice(parent, handle, atapiProps);
                    break;
                case AtapiMediumChangerDevice.DEVICE_TYPE:
                    device = new AtapiMediumChangerDevice(parent, handle, atapiProps);
                    break;
                case AtapiCommunicationsDevice.DEVICE_TYPE:
                    device = new AtapiCommunicationsDevice(parent, handle, atapiProps);
                    break;
                case 14:
                    device = new AtapiSimplifiedDirectAccessDevice(parent, handle, atapiProps);
                    break;
                case AtapiOpticalCardReaderDevice.DEVICE_TYPE:
                    device = new AtapiOpticalCardReaderDevice(parent, handle, atapiProps);
                    break;
                case 31:
                    device = new AtapiUnknownDevice(parent, handle, atapiProps);
                    break;
                default:
                    if (DEBUG) {
                        // Only logged when ATA debugging is on; the device is still built as a
                        // plain AtapiDevice.
                        System.err.println("Unrecognized ATAPI device: " + handle);
                    }

                    device = new AtapiDevice(parent, handle, atapiProps);
                    break;
            }

            return new Probe(device, Probe.DEFAULT);
        }


        protected static final class Probe
                extends SystemObject.Factory.Probe {

            public static final int MATCH_DEVICE_TYPE = 2000;
            public static final int MATCH_MODEL_NUMBER = 1000;
            public static final int MATCH_REVISION = 500;

            /**
             * Equal to MATCH_DEVICE_TYPE (2000), the threshold the probe loop applies to specific
             * device types.
             */
            static final int DEFAULT = MATCH_DEVICE_TYPE;
            /**
             * Sentinel with no device and the lowest possible score, detected by identity after
             * the loop.
             */
            static final Probe PROBE_EMPTY = new Probe(null, Integer.MIN_VALUE);

            private final AtapiDevice atapiDevice;

            public Probe(AtapiDevice atapiDevice, int score) {
                super(atapiDevice, score);

                this.atapiDevice = atapiDevice;
            }
        }

    }

}
