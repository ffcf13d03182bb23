/*
 * Builds adapter objects for PCI functions with the UL3 device ID and chooses their name, NVRAM
 * model and flash layout. The nested factory filters on PCI class, vendor and device ID and scores
 * by subsystem vendor and ID. When the subsystem vendor differs it falls back to the "name"
 * property, then constructs the controller. The controller derives its display name from the
 * subsystem ID and creates a UL3_NvRam unless that ID is -1. It picks its flash size by operating
 * system.
 */
package com.pelravex.hba.ExpressPCIProUL3D;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoMassStorageController;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.NvRamNotSupportedException;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.pci.PciDevice;

import java.util.Arrays;
import java.util.List;

public class ExpressPCIProUL3D extends AttoMassStorageController
{
  public static final int VENDOR_ID = 0x1000;
  public static final int DEVICE_ID = 0x20;

  /* SubsystemID values for the UL3 family */
  public static final int UL3S_SUBSYSTEM_ID  = 0x0009;
  public static final int UL3S_SUBSYSTEM_ID2 = 0x8009;
  public static final int UL3D_SUBSYSTEM_ID  = 0x0007;
  public static final int UL3D_SUBSYSTEM_ID2 = 0x8007;
  public static final int OEM_SUBSYSTEM_ID   = 0x000e;

  /**
   * Integer.toHexString writes lowercase digits without leading zeros, so the entries after the
   * first read "pci117c,9", "pci117c,8009", "pci117c,7" and "pci117c,8007"; the fixed-size list is
   * shared by every instance.
   */
  private static final List<String> CLASS_IDENTIFIERS = Arrays.asList("ATTO,ExpressPCIProUL3D",
                                                                      "pci" + Integer.toHexString(0x117c) + "," + Integer.toHexString(UL3S_SUBSYSTEM_ID),
                                                                      "pci" + Integer.toHexString(0x117c) + "," + Integer.toHexString(UL3S_SUBSYSTEM_ID2),
                                                                      "pci" + Integer.toHexString(0x117c) + "," + Integer.toHexString(UL3D_SUBSYSTEM_ID),
                                                                      "pci" + Integer.toHexString(0x117c) + "," + Integer.toHexString(UL3D_SUBSYSTEM_ID2));

  /*
   * The Constructor
   */
  protected ExpressPCIProUL3D(Device parent, SystemObject.Handle handle, PciDevice.Properties properties)
  {
    super(parent, handle, getAdapterName(properties), properties, CLASS_IDENTIFIERS);
  }

  @Override
  public AttoHBAFamily getAdapterFamily()
  {
    return AttoHBAFamily.EXPRESS;
  }

  @Override
  protected NvRam createNvRam(AttoHBADriver driver) throws NvRamException
  {
    switch (properties.getSubSystemID())
    {
    // Subsystem ID -1, the value getAdapterName labels OEM, raises NvRamNotSupportedException;
    // every other ID, including unnamed ones, gets a UL3_NvRam.
    case -1:  throw new NvRamNotSupportedException("There is no NVRAM to configure on this adapter");

    default:  return new UL3_NvRam(driver);
    }
  }

  @Override
  protected Flash createFlash(AttoHBADriver driver) throws FlashException
  {
    /* On Mac OS X a flash size of 512 KiB is used. */
    if (getOperatingSystem().isMacOSX())
    {
      // 512*1024 is 524288 bytes, passed together with the compatible IDs; on other systems the
      // base class chooses the size.
      return super.createFlash(driver, createCompatibleIDs(), 512*1024);
    }

    return super.createFlash(driver);
  }

  private static final String getAdapterName(PciDevice.Properties properties)
  {
    // Static because the constructor calls it inside super; IDs outside these cases, 0x000e among
    // them, give a null name.
    switch (properties.getSubSystemID())
    {
    case ExpressPCIProUL3D.UL3D_SUBSYSTEM_ID:
    case ExpressPCIProUL3D.UL3D_SUBSYSTEM_ID2:  return("ExpressPCI UL3D");

    case ExpressPCIProUL3D.UL3S_SUBSYSTEM_ID:
    case ExpressPCIProUL3D.UL3S_SUBSYSTEM_ID2:  return("ExpressPCI UL3S");

    case -1:                                    return("ExpressPCI UL3D (OEM)");

    default:                                    return(null);
    }
  }

  private static final class Factory extends AttoMassStorageController.Factory
  {
    /**
     * Registers one factory instance with the base class when this nested class is initialized.
     */
    static
    {
      register(new ExpressPCIProUL3D.Factory(), 1);
    }

    @Override
    protected final PciDevice.Factory.Probe probe(Device parent, SystemObject.Handle handle, PciDevice.Properties pciProps)
    {
      /* Check the PCI class and device ID */
      if (pciProps.getClassCode() >> 16 != 0x01 ||
          pciProps.getVendorID() != ExpressPCIProUL3D.VENDOR_ID ||
          pciProps.getDeviceID() != ExpressPCIProUL3D.DEVICE_ID)
      {
        return null;
      }

      /* Match score */
      int score = 10700;

      /* Check the subsystem ID's */
      if (pciProps.getSubSystemVendorID() == 0x117c)
      {
        // A 0x117c subsystem vendor gives 15700, and any of the five listed subsystem IDs adds
        // 2000 for 17700; unlisted IDs still match at 15700.
        score += 5000;

        switch (pciProps.getSubSystemID())
        {
        case ExpressPCIProUL3D.UL3S_SUBSYSTEM_ID:
        case ExpressPCIProUL3D.UL3S_SUBSYSTEM_ID2:
        case ExpressPCIProUL3D.UL3D_SUBSYSTEM_ID:
        case ExpressPCIProUL3D.UL3D_SUBSYSTEM_ID2:
        case ExpressPCIProUL3D.OEM_SUBSYSTEM_ID:
          score += 2000;
          break;

        default:
          break;
        }
      }
      else
      {
        /* Several different writings for the name property of an ATTO device */
        Object o = pciProps.getRawProperties().get("name");
        String s = "";
        if (o instanceof byte[])
        {
          byte[] b = (byte[])o;
          // Default charset decoding, then trim removes surrounding whitespace and NUL padding so
          // the comparisons below can match.
          s = new String(b).trim();
        }
        else if (o instanceof String)
        {
          s = (String)o;
        }

        // Only these four exact spellings are accepted; anything else, including an absent
        // property that leaves s empty, makes the probe return null.
        if (!s.equals("ATTO,ExpressPCIProUL3D") &&
            !s.equals("ATTO,ExpressPCI ProUL3D") &&
            !s.equals("ATTO,ExpressPCIProUL3DSE") &&
            !s.equals("ATTO,ExpressPCI ProUL3DSE"))
        {
          return null;
        }
      }

      /* Create the adapter object. */
      PciDevice p = new ExpressPCIProUL3D(parent, handle, pciProps);

      return new PciDevice.Factory.Probe(p, score);
    }

  }

}
