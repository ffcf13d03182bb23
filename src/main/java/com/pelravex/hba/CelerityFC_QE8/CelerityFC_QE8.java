/*
 * Describes one adapter model and, when the class is initialized, registers this class for one
 * vendor and device ID paired with six subsystem IDs. The constructor turns the subsystem ID into
 * a display name and passes it, the PCI properties and the class identifiers to the inherited
 * controller. createNvRam builds an NVRAM view whose T10 PI answer depends on the driver's
 * operating system, its version string and whether the subsystem ID is TL1082_SUBSYSTEM_ID.
 * createFlash hands createCompatibleIDs() and a fixed -1 to the inherited flash setup.
 */
package com.pelravex.hba.CelerityFC_QE8;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoSerialBusController;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PcieProperties;
import com.pelravex.system.device.pci.PciePropertySupport;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * 
 * Supports ATTO Celerity FC adapters.
 *
 */
public class CelerityFC_QE8 extends AttoSerialBusController implements PciePropertySupport
{
    /**
     * The static block registers this class under this vendor and device ID pair, and the
     * subsystem constants below select the model within it.
     */
    public static final int VENDOR_ID = 0x11F8;

    public static final int DEVICE_ID = 0x8032;
    
    public static final int FC81EN_SUBSYSTEM_ID = 0x3a;
    
    public static final int FC82EN_SUBSYSTEM_ID = 0x3b;
    
    public static final int FC84EN_SUBSYSTEM_ID = 0x3c;

    public static final int FC82ENM_SUBSYSTEM_ID = 0x47;
    
    public static final int FC84ENM_SUBSYSTEM_ID = 0x48;    
    
    /**
     * supportsT10_PI checks for this subsystem ID alone to pick its second set of thresholds. It
     * is registered in the static block but has no entry in CLASS_IDENTIFIERS.
     */
    public static final int TL1082_SUBSYSTEM_ID = 0x403b;
    
    /**
     * Class identifiers applied to this object.
     */
    private static final List<String> CLASS_IDENTIFIERS = Arrays.asList(
            "ATTO,CelerityFC_QE8",
            "pci117c," + Integer.toHexString(FC81EN_SUBSYSTEM_ID),
            "pci117c," + Integer.toHexString(FC82EN_SUBSYSTEM_ID),
            "pci117c," + Integer.toHexString(FC84EN_SUBSYSTEM_ID),
            "pci117c," + Integer.toHexString(FC82ENM_SUBSYSTEM_ID),
            "pci117c," + Integer.toHexString(FC84ENM_SUBSYSTEM_ID));

    
    /**
     * Registers a factory that will instantiate an <code>CelerityFC_QE8</code> instance for
     * the given properties.
     */
    static
    {           
        // Registration runs once, when the class is initialized, and covers all six subsystem IDs,
        // TL1082 included.
        final int[] ssids = 
        {
            FC81EN_SUBSYSTEM_ID,
            FC82EN_SUBSYSTEM_ID,
            FC84EN_SUBSYSTEM_ID,
            FC82ENM_SUBSYSTEM_ID,
            FC84ENM_SUBSYSTEM_ID,
            TL1082_SUBSYSTEM_ID
        };
        
        DefaultFactory.register(
                VENDOR_ID,
                DEVICE_ID,
                ssids,
                CelerityFC_QE8.class);
    }
    
    /**
     * The name passed up is null for any subsystem ID outside the six that getAdapterName knows.
     */
    protected CelerityFC_QE8(final Device parent, final SystemObject.Handle handle, final PciDevice.Properties properties)
    {
        // CLASS_IDENTIFIERS is built with Integer.toHexString, which writes lowercase digits
        // without leading zeros, so 0x3a becomes "pci117c,3a".
        super(parent,
              handle,
              getAdapterName(properties),
              properties,
              CLASS_IDENTIFIERS);
    }

    /**
     * Adds to the inherited properties, support of the {@link PcieProperties} interface.
     * 
     * @throws IOException
     */
    @Override
    public PcieProperties getPcieProperties() throws IOException
    {
        return super.getPcieProperties();
    }

    @Override
    public AttoHBAFamily getAdapterFamily()
    {
        return isThunderlink() ? AttoHBAFamily.THUNDERLINK_FC : AttoHBAFamily.CELERITY_FC8;
    }

    /**
     * Compares two version strings by passing them to {@link String#compareTo} and
     * returns the result.
     */
    private static int compareVersion(String left, String right)
    {
        // String.compareTo compares UTF-16 characters one by one, so the order is textual, not
        // numeric. For example, "1.90" against "1.85" first differs at '9' versus '8', gives a
        // positive value, and so counts as at or above the minimum.
        return left.compareTo(right);
    }
   
    @Override
    protected NvRam createNvRam(AttoHBADriver driver) throws NvRamException
    {
        // Return an NvRam instance which contains this adapters version support overrides...
        return new QE8_NvRam(driver) {
            /**
             * Reports T10 PI support from the following minimum driver versions:
             * <ul>
             * <li>Macintosh: 2.50 (ThunderLink: 1.30)
             * <li>Linux:     1.90
             * <li>Windows:   1.85 (ThunderLink: 1.15)
             * </ul>
             */
            @Override
            public boolean supportsT10_PI()
            {
                final OperatingSystem os = driver.getOperatingSystem();
                final String version = driver.getVersion();

                // Only report support when a driver version is provided...
                if((version != null) && !"".equals(version))
                {
                    // A null or empty version falls through to false, as does any OS that is not
                    // Windows, macOS or Linux. Example: Windows, FC-82EN board, version "1.90":
                    // compared with "1.85" the result is positive, so this returns true. On a
                    // TL1082 board the threshold is "1.15".
                    if(os.isWindows())
                    {
                        // The code runs inside the anonymous NvRam subclass, so it reaches the
                        // enclosing adapter's inherited properties field through
                        // CelerityFC_QE8.this.
                        return (CelerityFC_QE8.this.properties.getSubSystemID() != TL1082_SUBSYSTEM_ID)
                                ? CelerityFC_QE8.compareVersion(version, "1.85") >= 0
                                : CelerityFC_QE8.compareVersion(version, "1.15") >= 0;
                    }
                    else if(os.isMacOSX())
                    {
                        return (CelerityFC_QE8.this.properties.getSubSystemID() != TL1082_SUBSYSTEM_ID)
                                ? CelerityFC_QE8.compareVersion(version, "2.50") >= 0
                                : CelerityFC_QE8.compareVersion(version, "1.30") >= 0;
                    }
                    else if(os.isLinux())
                    {
                        // Linux uses one threshold for every subsystem ID, TL1082 included.
                        return CelerityFC_QE8.compareVersion(version, "1.90") >= 0;
                    }
                }

                return false;
            }
        };
    }
  
    @Override
    protected Flash createFlash(AttoHBADriver driver) throws FlashException
    {
        return super.createFlash(driver, createCompatibleIDs(), -1);
    }
    
    /**
     * The method must be static because it is evaluated in the constructor's super(...) argument
     * list, before the instance exists. An unknown subsystem ID yields null rather than an
     * exception.
     */
    private static final String getAdapterName(final PciDevice.Properties properties)
    {
        switch(properties.getSubSystemID())
        {
            case FC81EN_SUBSYSTEM_ID:
                return "Celerity FC-81EN";

            case FC82EN_SUBSYSTEM_ID:
                return "Celerity FC-82EN";
    
            case FC84EN_SUBSYSTEM_ID:
                return "Celerity FC-84EN";

            case FC82ENM_SUBSYSTEM_ID:
                return "Celerity FC-82ENM";
    
            case FC84ENM_SUBSYSTEM_ID:
                return "Celerity FC-84ENM";
    
            case TL1082_SUBSYSTEM_ID:
                return "ThunderLink FC 1082";
                
            default:
                return null;    
        }
    }
}
