/*
 * Builds a driver bound to one controlled device and picks, among registered driver factories, the
 * one whose probe scores best for that device's class. A static initializer installs a Factory as
 * the base-class factory for DeviceDriver, and other factories join through register, each keyed
 * by the Device subclass it handles. When probing, every matching factory returns a scored Probe,
 * and the best one that carries an object wins. If nothing scored zero or more, a generic
 * DeviceDriver scored 0 is built instead. The winner is started and its object returned.
 */
package com.pelravex.system.device;

import com.pelravex.system.Driver;
import com.pelravex.system.SystemObject;

import java.util.ArrayList;
import java.util.Collection;

public class DeviceDriver
        extends Driver {

    /**
     * The device being controlled by this driver.
     */
    protected final Device controlledDevice;

    static {
        // Runs once at class load, so the top-level Factory is in place before any driver is
        // probed.
        SystemObject.registerBaseClassFactory(DeviceDriver.class, new Factory());
    }

    protected DeviceDriver(Device parent, SystemObject.Handle handle, String name,
            Properties driverProps) {

        super(parent, handle, name, driverProps);
        // The controlled device comes from the properties, not from the parent argument, so the
        // two need not be the same object.
        controlledDevice = driverProps.getControlledDevice();
    }

    protected DeviceDriver(Device parent, SystemObject.Handle handle, Properties driverProps) {
        this(parent, handle, driverProps.getName(), driverProps);
    }

    public final Device getControlledDevice() {
        return controlledDevice;
    }


    public static class Type
            extends Driver.Type {

        public static final Type MAIN = new Type("main");
        public static final Type UNKNOWN = new Type("unknown");
        public static final Type UPPER_FILTER = new Type("upper filter");
        public static final Type LOWER_FILTER = new Type("lower filter");

        protected Type(String type) {
            super(type);
        }
    }



    public interface Properties
            extends Driver.Properties {

        /**
         * Get the device to be controlled by this driver.
         *
         * @return  The <tt>Device</tt> managed by the driver.
         */
        public Device getControlledDevice();
    }

    public static class Factory
            extends Driver.Factory {

        /**
         * One list shared by every factory instance; Tuple's equals lets register skip an exact
         * factory/class pair already present.
         */
        private static final transient Collection<Tuple<?>> driverFactories = new ArrayList<Tuple<?>>();
        private static final boolean DEBUGGING =
                Boolean.getBoolean("com.pelravex.system.device.driver.verbose");


        protected Factory() {
        }

        /**
         * Registers the {@link DeviceDriver.Factory} to produce instances for every {@link Device}
         *
         * @param factory     The new <tt>DeviceDriver</tt> factory.
         */
        public static final void register(DeviceDriver.Factory factory) {
            // Every device class is assignable to Device, so a factory registered this way is
            // tried for every device.
            register(factory, Device.class);
        }

        /**
         * Registers the {@link DeviceDriver.Factory} to produce instances only for a
         * particular subclass of {@link Device}.
         *
         * @param factory     The new <tt>DeviceDriver</tt> factory.
         * @param deviceMatch Matching <tt>Device</tt> class to be registered.
         */
        public static <T> void register(DeviceDriver.Factory factory, Class<T> deviceMatch) {
            Tuple<T> t = new Tuple<T>(factory, deviceMatch);

            // Re-registering the same factory with the same class adds nothing, but the same
            // factory with a different class adds a second entry and can be probed twice.
            if (!driverFactories.contains(t)) {
                driverFactories.add(t);
            }
        }

        @Override
        protected final SystemObject probe(SystemObject parent, SystemObject.Handle handle,
                SystemObject.Properties driverProps) {

            final Properties properties = (Properties) driverProps;
            Probe highest = Probe.PROBE_EMPTY;

            // The controlled device's runtime class decides which entries apply: an entry for
            // AtaDevice matches an AtaStorage device, while an entry for AtapiDevice does not.
            final Class hostClass = properties.getControlledDevice().getClass();
            for (Tuple<?> entry : driverFactories) {

                if (entry.matchClass.isAssignableFrom(hostClass)) {
                    try {
                        final Probe p = entry.factory.probe(
                                (Device)parent, handle, properties);

                        // A probe replaces the current best only when it compares strictly
                        // greater, so when two compare equal the entry reached first keeps the
                        // win.
                        if (p != null && p.compareTo(highest) > 0) {
                            // A probe without an object is reported and skipped, so the result
                            // never ends up with nothing to start.
                            if (p.getSystemObject() != null) {
                                if (DEBUGGING) {
                                    probeMessage(p, highest, true);
                                }

                                highest = p;
                            }
                            else {
                                System.err.println("Warning: Ignoring driver " +
                                        "probe with score of " + p.getScore() +
                                        " that has no object");
                            }
                        }
                    }
                    catch (Throwable th) {
                        // Any throwable from one factory, errors included, is printed, and the
                        // loop goes on to the next entry.
                        th.printStackTrace();
                    }
                }
            }

            // True when no entry matched or the best accepted probe scored below zero, since
            // highest starts at Integer.MIN_VALUE.
            if (highest.getScore() < 0) {
                // No registered factory produced a driver, so fall back to
                // a generic driver.

                highest = probe((Device) parent, handle, properties);
            }

            // Only the winner is started; objects built by losing probes are never started.
            highest.start();

            return highest.getSystemObject();
        }

        /**
         * Generic fallback: a plain DeviceDriver named from the properties and scored DEFAULT (0),
         * which passes the below-zero test above.
         */
        protected Probe probe(Device parent, SystemObject.Handle handle,
                DeviceDriver.Properties driverProps) {
            final DeviceDriver driver = new DeviceDriver(parent, handle,
                    driverProps.getName(), driverProps);

            return new Probe(driver, Probe.DEFAULT);
        }


        protected static class Probe
                extends Driver.Factory.Probe {

            public static final int DEVICE_TYPE_MATCH = 4000;
            /**
             * Sentinel with no object and the lowest possible score, used as the starting best.
             */
            static final Factory.Probe PROBE_EMPTY = new Factory.Probe(null, Integer.MIN_VALUE);
            static final int DEFAULT = 0;


            public Probe(DeviceDriver driver, int score) {
                super(driver, score);
            }
        }

        /**
         * Pairs a factory with the Device class it was registered for; equals and hashCode cover
         * both fields.
         */
        private static final class Tuple<T> {

            final Factory factory;
            final Class<T> matchClass;

            Tuple(Factory factory, Class<T> matchClass) {
                this.factory = factory;
                this.matchClass = matchClass;
            }

            @Override
            public boolean equals(Object o) {
                if (o instanceof Tuple) {
                    final Tuple t = (Tuple) o;
                    return this.factory.equals(t.factory) &&
                            this.matchClass.equals(t.matchClass);
                }
                else {
                    return false;
                }
            }

            @Override
            public int hashCode() {
                // XOR of both field hashes, consistent with equals comparing both fields.
                return this.factory.hashCode() ^ this.matchClass.hashCode();
            }
        }

    }




}
