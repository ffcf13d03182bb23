/*
 * Models a PCI function found during device discovery and chooses the concrete type that
 * represents it. Factory.probe reads the class code from the Properties and tries the factories
 * registered for that base class and for the wildcard key. It keeps the best-scoring Probe, and
 * falls back to its own switch on the base class when no candidate reaches MATCH_CLASS_CODE. The
 * chosen device's constructor builds a name from the vendor and device IDs, rejects a ClassCode
 * whose base class differs from getBaseClassCode, and precomputes the location text. ClassCode
 * splits the 24-bit code into base class, subclass and interface bytes, and the subclasses
 * override its description methods.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class PciDevice extends Device
{
    /*
     ************************************************************************************************
     * Constants
     ************************************************************************************************
     */
    public static final int AGILENT_VID = 0x15BC;
    /**
     * Vendor ID values in the same form as getVendorID and getSubSystemVendorID return.
     */
    public static final int ATTO_VID = 0x117C;
    public static final int HP_VID = 0x103C;
    public static final int INTEL_VID = 0x8086;
    public static final int LSI_VID = 0x1000;
    public static final int MELLANOX_VID = 0x15B3;
    public static final int PMC_VID = 0x11F8;
    public static final int QLOGIC_VID = 0x1077;
   
    /*
     ************************************************************************************************
     * Interfaces
     ************************************************************************************************
     */
    public interface Properties extends SystemObject.Properties, Serializable
    {
        /**
         * The code here treats -1 from getClassCode as unavailable and -1 or 0 from
         * getSubSystemVendorID as unset; toString prints a negative value as unpadded
         * two's-complement hex, so -1 shows as ffffffff.
         */
        public int getVendorID();
        public int getDeviceID();
        public int getRevision();
        public int getClassCode();
        public int getSubSystemID();
        public int getSubSystemVendorID();
        /**
         * Bus, device and function numbers feed the location string built in the constructor and
         * the toString output.
         */
        public int getBusNumber();
        public int getDeviceNumber();
        public int getFunctionNumber();
        public String getSlot();
    }
    
    /**
     * Adds link speed and link width, each given as a maximum and a current value.
     */
    public interface LinkProperties extends Properties
    {
        public PciTransferRate getLinkSpeedMax();
        public PciTransferRate getLinkSpeedCur();
        public int getLinkWidthMax();
        public int getLinkWidthCur();
    }
    
    /*
     ************************************************************************************************
     * Fields
     ************************************************************************************************
     */
    public final PciDevice.Properties properties;
    /**
     * Package-private so that classes in this package, such as PciPreStandardDevice, can compare
     * the stored code with the properties; it is assigned before the base-class check in the
     * constructor runs.
     */
    final PciDevice.ClassCode classCode;

    /*
     ************************************************************************************************
     * Private Fields
     ************************************************************************************************
     */
    private static final String INTERFACE_TYPE = "PCI";
    /**
     * Built once in the constructor, e.g. bus 0, device 31, function 2 gives "Bus 0 Device 31
     * Function 2".
     */
    private final String location;
    
    /*
     ************************************************************************************************
     * Static Initializers
     ************************************************************************************************
     */
    static
    {
        // Register the PCI factory when this class is initialized.
        registerBaseClassFactory(PciDevice.class, new PciDevice.Factory());
    }

    /*
     ************************************************************************************************
     * Constructors
     ************************************************************************************************
     */
    PciDevice(Device parent, Handle handle, PciDevice.ClassCode classCode, PciDevice.Properties properties)
    {
        // The object name is the vendor and device IDs in unprefixed lowercase hex, so vendor
        // 0xABC and device 0x12 give "pciabc,12"; properties must be non-null because they are
        // read before any field is set.
        super(parent, handle, String.format("pci%x,%x", properties.getVendorID(), properties.getDeviceID()), properties);
        // Must be assigned before the check below because the base getBaseClassCode reads this
        // field; in the other order a plain PciDevice would throw NullPointerException. The
        // subclasses override getBaseClassCode with a constant, so this virtual call during
        // construction never touches their own fields.
        this.classCode = classCode;
        // Stops a subclass from being built with a code of another base class. For example, a
        // PciDisplayController (0x03) given class code 0x020000 sees clazz 0x02 and throws. A
        // plain PciDevice always passes because its getBaseClassCode returns this same clazz.
        if (classCode.clazz != getBaseClassCode())
            throw new java.lang.IllegalStateException(getClass().getName() +
              " instantiation attempt for the wrong class code type (" + classCode.clazz + ").");
        this.properties = properties;
        location = "Bus " + properties.getBusNumber() + " Device " +
                        properties.getDeviceNumber() + " Function " + 
                        properties.getFunctionNumber();
    }
    
    /**
     * The base class byte this type accepts: subclasses return their fixed BASE_CLASS_CODE, while
     * the base returns whatever the stored code holds.
     */
    int getBaseClassCode()
    {
        return classCode.clazz;
    }

    /*
     ************************************************************************************************
     * Public Methods
     ************************************************************************************************
     */
    @Override
    public String getVendorName()
    {
        // Prefer the subsystem vendor ID; fall back to the vendor ID when it is unset.
        int id = properties.getSubSystemVendorID();
        // Both -1 and 0 count as unset; e.g. subsystem vendor 0 with vendor 0x1234 looks up
        // 0x1234.
        if (id == -1 || id == 0)
        {
            id = properties.getVendorID();
        }
        // IDs not listed fall to default, so 0x1234 gives "Unknown (VendorID: 0x1234)"; several
        // IDs map to the same name.
        switch(id)
        {
        case 0x0e11:
            return "Compaq Computer Corp.";
        case 0x1000:
            return "LSI Logic";
        case 0x1002:
            return "ATI Technology, Inc.";
        case 0x1011:
            return "Digital Equipment Corp.";
        case 0x1013:
            return "Cirrus Logic";
        case 0x1014:
            return "IBM Corp.";
        case 0x101e:
            return "American Megatrends Inc.";
        case 0x1022:
            return "Advanced Micro Devices";
        case 0x1028:
            return "Dell Computer Corporation";
        case 0x1032:
            return "Compaq";
        case 0x103c:
            return "Hewlett-Packard";
        case 0x1043:
            return "Asustek Computer Inc.";
        case 0x104c:
            return "Texas Instruments";
        case 0x104d:
            return "Sony Corporation";
        case 0x1057:
            return "Motorola";
        case 0x105a:
            return "Promise Technology";
        case 0x1069:
            return "IBM Corporation";
        case 0x106b:
            return "Apple Computer, Inc.";
        case 0x1077:
            return "QLogic Corp.";
        case 0x10de:
            return "NVIDIA Corporation";
        case 0x10df:
            return "Emulex Corporation";
        case 0x10fd:
            return "Soyo Technology Corp. Ltd.";
        case 0x1102:
            return "Creative Labs";
        case 0x1106:
            return "VIA Technologies Inc";
        case 0x113a:
            return "FWB Inc.";
        case 0x114f:
            return "Digi International";
        case 0x1166:
            return "Reliance Computer Corp.";
        case 0x117c:
            return "ATTO Technology, Inc.";
        case 0x1186:
            return "D-Link System Inc.";
        case 0x11af:
            return "Avid Technology, Inc.";
        case 0x11b7:
            return "Motorola";
        case 0x11f1:
            return "Symbios Logic Inc.";
        case 0x1242:
            return "JNI Corporation";
        case 0x12d2:
            return "NVidia / SGS Thomson";
        case 0x1462:
            return "MicroStar International Co Ltd.";
        case 0x147b:
            return "Abit Computer Corp.";
        case 0x15bc:
            return "Agilent Technologies";
        case 0x8086:
            return "Intel Corporation";
        case 0x9004:
        case 0x9005:
            return "Adaptec";
        case 0xa304:
            return "Sony";
        case 0xc0de:
            return "Motorola";
        case 0xec80:
            return "Belkin Components";
        default:
            return "Unknown (VendorID: 0x" + Integer.toHexString(id) + ")";
        }
    }
    
    @Override
    public final String getRevision()
    {
        // Lowercase hex with a 0x prefix and no padding, so revision 5 gives "0x5".
        return "0x" + Integer.toHexString(properties.getRevision());
    }

    @Override
    public String getDeviceType()
    {
        // Delegates to the stored ClassCode; subclasses that pass their own nested ClassCode get
        // subclass-specific text from the same call.
        return getClassCode().getDeviceType();
    }

    @Override
    public final String getInterfaceType()
    {
        return INTERFACE_TYPE;
    }

    public final PciDevice.ClassCode getClassCode()
    {
        return classCode;
    }
   
    @Override
    public final String getLocation()
    {
        return location;
    }

    /*
     ************************************************************************************************
     * Object overrides
     ************************************************************************************************
     */
    @Override
    public String toString()
    {
        // Appends the raw IDs in unpadded hex and the bus, device and function numbers in decimal
        // to the superclass text.
        return super.toString() + " {" +
               "PCI device= " +
               "device ID: 0x" + Integer.toHexString(properties.getDeviceID()) + ", " +
               "vendor ID: 0x" + Integer.toHexString(properties.getVendorID()) + ", " +
               "subsystem ID: 0x" + Integer.toHexString(properties.getSubSystemID()) + ", " +
               "subsystem vendor ID: 0x" + Integer.toHexString(properties.getSubSystemVendorID()) + ", " +
               "revision: 0x" + Integer.toHexString(properties.getRevision()) + ", " +
               "class code: 0x" + Integer.toHexString(properties.getClassCode()) + ", " +
               "bus number: " + properties.getBusNumber() + ", " +
               "device number: " + properties.getDeviceNumber() + ", " +
               "function number: " + properties.getFunctionNumber() + 
               "}";
    }
    
    /*
     ************************************************************************************************
     * Nested Classes
     ************************************************************************************************
     */
    public static class ClassCode implements Serializable
    {
        /**
         * The full code as given; only its low 24 bits feed the three byte fields below.
         */
        protected final int cc;
        protected final int clazz;
        protected final int subClass;
        protected final int iface;

        protected ClassCode(int cc)
        {
            this.cc = cc;
            // Splits, for example, 0x010601 into clazz 0x01, subClass 0x06 and iface 0x01.
            clazz = (cc & 0xFF0000) >> 16;
            subClass = (cc & 0xFF00) >> 8;
            iface = cc & 0xFF;
        }

        public final int getCode()
        {
            return cc;
        }

        /**
         * The base version names only class 0x00 and 0xFF, and every other byte reads as reserved
         * unless a subclass overrides this method.
         */
        public String getClassDefinition()
        {
            switch (clazz)
            {
                case 0x00:
                    return "Pre-standard PCI device";
                case 0xFF:
                    return "Undefined class of PCI device";
                default:
                    return "Reserved class of PCI device";
            }
        }

        public String getDeviceType()
        {
            // Only base classes 0x00 and 0xFF get specific text here; others report the full code,
            // e.g. 0x120000 gives "Unknown PCI device (Class Code: 0x120000)".
            switch (clazz)
            {
                case 0x00:
                    // Base class 0x00 branches on the subclass byte, e.g. 0x000100 gives the
                    // VGA-compatible text.
                    switch (subClass)
                    {
                        case 0x00:
                            return "Pre-standard, non-VGA compatible PCI device";
                        case 0x01:
                            return "Pre-standard, VGA compatible PCI device";
                        default:
                            return "Unknown, Pre-standard PCI device";
                    }
                case 0xFF:
                    return "Undefined type of PCI device";
                default:
                    return "Unknown PCI device (Class Code: 0x" + Integer.toHexString(cc) + ")";
            }
        }

        public final boolean baseClassIsEqual(ClassCode that)
        {
            // Compares only the base class byte, so 0x010601 and 0x010000 count as equal.
            return (this.cc & 0xff0000) == (that.cc & 0xff0000);
        }
        
        public final boolean subClassIsEqual(ClassCode that)
        {
            // Compares the base class and subclass but ignores the interface byte: 0x010601
            // matches 0x010600 but not 0x010500.
            return (this.cc & 0xffff00) == (that.cc & 0xffff00);
        }
 
        /**
         * Determines if the relevant part of the class code
         * matches the code specified.
         * @param code The desired code.
         * @param mask A bit mask indicating which part or parts of the
         *             class code are to be compared with the code parameter.
         * @return True if the relevant part of the class code matches
         *         the code specified.
         */
        public final boolean matches(int code, int mask)
        {
            // Both sides are masked, so mask 0xFF0000 with code 0x01FFFF matches every code whose
            // base class is 0x01.
            return (cc & mask) == (code & mask);
        }
        
        @Override
        public final boolean equals(Object that)
        {
            // Any ClassCode subtype qualifies, so instances of different nested classes that hold
            // the same code are equal, which is consistent with hashCode returning cc.
            if (that instanceof ClassCode)
            {
                return ((ClassCode) that).cc == cc;
            }
            return false;
        }
        
        @Override
        public final int hashCode()
        {
            return cc;
        }
    }
    
    protected static class Factory extends SystemObject.Factory
    {
        /**
         * Enabled by setting the system property com.pelravex.system.device.pci.verbose to true;
         * each probe comparison is then logged.
         */
        private static final boolean DEBUG = Boolean.getBoolean("com.pelravex.system.device.pci.verbose");
        
        /**
         * Shared static registry keyed by base class byte, with -1 as the key for factories that
         * apply to every class; each list keeps registration order.
         */
        private static final Map<Integer, Collection<PciDevice.Factory>> PCI_FACTORIES = 
                new HashMap<Integer, Collection<PciDevice.Factory>>();
        
        public final static void register(PciDevice.Factory factory)
        {
            // -1 registers the factory for every base class code.
            register(factory, -1);
        }
        
        /**
         * Creates the list for a key on first use. Registering the same factory twice adds it
         * twice. The classCode argument is the base class byte that probe looks up, not a full
         * 24-bit code.
         */
        public final static void register(PciDevice.Factory factory, int classCode)
        {
            Collection<PciDevice.Factory> factories = PCI_FACTORIES.get(classCode);
            if (factories == null)
            {
                factories = new LinkedList<PciDevice.Factory>();
                PCI_FACTORIES.put(classCode, factories);
            }
            factories.add(factory);
        }
        
        @Override
        protected final SystemObject probe(SystemObject parent, Handle handle, SystemObject.Properties pciProps)
        {
            // The cast assumes callers pass PciDevice.Properties; any other properties type throws
            // ClassCastException here.
            final PciDevice.Properties properties = (PciDevice.Properties) pciProps;
            final int classCode = properties.getClassCode();
            // An unavailable class code still yields a device. ClassCode(0xFFFFFF) has clazz 0xFF,
            // which is what the base getBaseClassCode returns, so the constructor check passes.
            if (classCode == -1)
            {
                System.err.println("Error: The class code is unavailable for the PCI device: " + handle);
                return new PciDevice((Device) parent, handle, new ClassCode(0xFFFFFF), properties);
            }
            // For a 24-bit code the shift leaves only the base class, e.g. 0x020000 gives 0x02.
            final int baseCode = classCode >> 16;
            // Combines the factories for this base class with the wildcard ones; a null result
            // means the built-in probe decides alone and its result is used whatever its score.
            Collection<PciDevice.Factory> factories = merge(PCI_FACTORIES.get(baseCode),
                                                            PCI_FACTORIES.get(-1));
            if (factories == null)
            {
                Probe probe = probe((Device) parent, handle, properties);
                probe.start();
                return probe.getSystemObject();
            }
            // PROBE_EMPTY starts as the best and carries the lowest possible score.
            Probe curProbe = Probe.PROBE_EMPTY;
            for (PciDevice.Factory factory: factories)
            {
                try
                {
                    Probe nextProbe = factory.probe((Device) parent, handle, properties);
                    // A candidate replaces the current best only when compareTo reports it as
                    // greater; null results are passed over.
                    if (nextProbe != null && nextProbe.compareTo(curProbe) > 0)
                    {
                        if (DEBUG) probeMessage(nextProbe, curProbe, true);
                        curProbe = nextProbe;
                    }
                    else
                    {
                        if (DEBUG) probeMessage(curProbe, nextProbe, false);
                    }
                }
                catch (Throwable throwable)
                {
                    // A failing factory is logged and skipped, so the remaining factories are
                    // still probed.
                    throwable.printStackTrace();
                }
            }
            // When no candidate reaches MATCH_CLASS_CODE (10000), the built-in probe replaces it;
            // this includes the case where every factory failed and PROBE_EMPTY remains. A
            // candidate scoring 10500 is kept, but one scoring 500 is not.
            if (curProbe.getScore() < Probe.MATCH_CLASS_CODE)
                curProbe = probe((Device) parent, handle, properties);
            // Only the probe finally chosen is started; discarded candidates are never started
            // here.
            curProbe.start();
            return curProbe.getSystemObject();
        }

        /**
         * Built-in mapping from the base class byte to a subclass. Known classes score
         * MATCH_CLASS_CODE, while unknown classes get a plain PciDevice scored 0, which the caller
         * still uses because it is the fallback.
         */
        protected Probe probe(Device parent, Handle handle, PciDevice.Properties pciProps)
        {
            final int cc = pciProps.getClassCode();
            int score = Probe.MATCH_CLASS_CODE;
            PciDevice dev = null;
            switch (cc >> 16)
            {
                case 0x00:
                    // The pre-standard and undefined classes receive their ClassCode from here,
                    // while every other subclass builds its own nested ClassCode from the
                    // properties.
                    dev = new PciPreStandardDevice(parent, handle, new ClassCode(cc), pciProps);
                    break;
                case 0x01:
                    dev = new PciMassStorageController(parent, handle, pciProps);
                    break;
                case 0x02:
                    dev = new PciNetworkController(parent, handle, pciProps);
                    break;
                case 0x03:
                    dev = new PciDisplayController(parent, handle, pciProps);
                    break;
                case 0x04:
                    dev = new PciMultimediaDevice(parent, handle, pciProps);
                    break;
                case 0x05:
                    dev = new PciMemoryController(parent, handle, pciProps);
                    break;
                case 0x06:
                    dev = new PciBridgeDevice(parent, handle, pciProps);
                    break;
                case 0x07:
                    dev = new PciSimpleComController(parent, handle, pciProps);
                    break;
                case 0x08:
                    dev = new PciSystemPeripheralDevice(parent, handle, pciProps);
                    break;
                case 0x09:
                    dev = new PciInputDevice(parent, handle, pciProps);
                    break;
                case 0x0A:
                    dev = new PciDockingStation(parent, handle, pciProps);
                    break;
                case 0x0B:
                    dev = new PciProcessorDevice(parent, handle, pciProps);
                    break;
                case 0x0C:
                    dev = new PciSerialBusController(parent, handle, pciProps);
                    break;
                case 0x0D:
                    dev = new PciWirelessController(parent, handle, pciProps);
                    break;
                case 0x0E:
                    dev = new PciIntelligentIOController(parent, handle, pciProps);
                    break;
                case 0x0F:
                    dev = new PciSatelliteComController(parent, handle, pciProps);
                    break;
                case 0x10:
                    dev = new PciCryptoController(parent, handle, pciProps);
                    break;
                case 0x11:
                    dev = new PciSignalProcessingController(parent, handle, pciProps);
                    break;
                case 0xFF:
                    dev = new PciUndefinedClass(parent, handle, new ClassCode(cc), pciProps);
                    break;
                default:
                    dev = new PciDevice(parent, handle, new ClassCode(cc), pciProps);
                    // Zero ranks the generic device below any dedicated subclass and below the
                    // acceptance threshold in probe.
                    score = 0;
                    break;
            }
            return new Probe(dev, score);
        }

        protected static class Probe extends SystemObject.Factory.Probe
        {
            /**
             * Score weights decrease from class code down to revision; MATCH_CLASS_CODE is also
             * the threshold probe uses to accept a factory's result.
             */
            public static final int MATCH_CLASS_CODE = 10000;
            public static final int MATCH_SUBSYS_VID = 5000;
            public static final int MATCH_SUBSYS_ID = 2000;
            public static final int MATCH_VENDOR_ID =  500;
            public static final int MATCH_DEVICE_ID =  200;
            public static final int MATCH_REVISION  =  100;
            /**
             * Equal to MATCH_CLASS_CODE, the score the built-in probe gives the dedicated
             * subclasses.
             */
            static final int DEFAULT = MATCH_CLASS_CODE;

            /**
             * Holds no device and the lowest int score. It is never started: if it is still the
             * best after the loop, its score is below the threshold and probe replaces it.
             */
            static final Probe PROBE_EMPTY = new Probe(null, Integer.MIN_VALUE);
            
            public Probe(PciDevice device, int score)
            {
                super(device, score);
            }
        }
    }
}
