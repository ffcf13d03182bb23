/*
 * Builds adapter objects for the UL4 and UL5 family, including two read-only UL5D device IDs, and
 * picks name, NVRAM and flash handling per device. The nested factory accepts two vendor IDs and
 * three device IDs in the required PCI class and scores the subsystem IDs. When the subsystem
 * vendor does not qualify, it falls back to the "name" property. The read-only device IDs are
 * checked first everywhere. They get a fixed name and the base class NVRAM and flash, while device
 * 0x30 gets UL4_NvRam and a custom flash size.
 */
package com.pelravex.hba.ExpressPCIProUL4D;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoMassStorageController;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.pci.PciDevice;

import java.util.Arrays;
import java.util.List;

public class ExpressPCIProUL4D extends AttoMassStorageController
{
  public static final int VENDOR_ID = 0x1000;
  public static final int VENDOR_ID2 = 0x117c;
  public static final int DEVICE_ID = 0x30;
  public static final int UL5D_RO_DEVICE_ID = 0x31;   // UL5D Read-only
  public static final int UL5D_RO_DEVICE_ID2 = 0x32;  // UL5D Read-only

  /* Supported Subsystem ID's */
  public static final int UL4S_SUBSYSTEM_ID     = 0x8014;  // UL4S
  public static final int UL4D_SUBSYSTEM_ID     = 0x8013;  // UL4D
  public static final int UL5D_SUBSYSTEM_ID     = 0x8027;  // UL5D
  public static final int UL5D_LP_SUBSYSTEM_ID  = 0x802f;  // UL5D Low Profile

  /* Manually corrupt subsystem id's */
  public static final int CORRUPT_SUBSYSTEM_VID = 0x1000;
  public static final int CORRUPT_SUBSYSTEM_ID  = 0x1000;

  /**
   * toHexString gives lowercase digits without leading zeros, e.g. "pci117c,8014", and the last
   * entry reads "pci1000,1000".
   */
  private static final List<String> CLASS_IDENTIFIERS = Arrays.asList("ATTO,ExpressPCIProUL4D",
                                                                      "pci" + Integer.toHexString(VENDOR_ID2) + "," + Integer.toHexString(UL4S_SUBSYSTEM_ID),
                                                                      "pci" + Integer.toHexString(VENDOR_ID2) + "," + Integer.toHexString(UL4D_SUBSYSTEM_ID),
                                                                      "pci" + Integer.toHexString(VENDOR_ID2) + "," + Integer.toHexString(UL5D_SUBSYSTEM_ID),
                                                                      "pci" + Integer.toHexString(VENDOR_ID2) + "," + Integer.toHexString(UL5D_LP_SUBSYSTEM_ID),
                                                                      "pci" + Integer.toHexString(CORRUPT_SUBSYSTEM_VID) + "," + Integer.toHexString(CORRUPT_SUBSYSTEM_ID));

  /*
   * The Constructor
   */
  protected ExpressPCIProUL4D(Device parent, SystemObject.Handle handle, PciDevice.Properties properties)
  {
    super(parent, handle, getAdapterName(properties), properties, CLASS_IDENTIFIERS);
  }

  @Override
  public AttoHBAFamily getAdapterFamily()
  {
    return AttoHBAFamily.EXPRESS2;
  }

  @Override
  protected NvRam createNvRam(AttoHBADriver driver) throws NvRamException
  {
    // The device ID, not the subsystem ID, decides here: 0x31 and 0x32 keep the base class NVRAM,
    // and device 0x30 gets UL4_NvRam.
    switch (properties.getDeviceID())
    {
    case UL5D_RO_DEVICE_ID:
    case UL5D_RO_DEVICE_ID2:
      return super.createNvRam(driver);  // Base class version
    default:
      return new UL4_NvRam(driver);
    }
  }

  @Override
  protected Flash createFlash(AttoHBADriver driver) throws FlashException
  {
    switch (properties.getDeviceID())
    {
    case UL5D_RO_DEVICE_ID:
    case UL5D_RO_DEVICE_ID2:
      return super.createFlash(driver);  // Base class version
    default:
      /* The custom flash size is used regardless of the OS. */
      return super.createFlash(driver, createCompatibleIDs(), 512*1024 + 2048);
    }
  }

  private static final String getAdapterName(PciDevice.Properties properties)
  {
    // This switch has no default and runs first, so a read-only device is named "ExpressPCI UL5D
    // RO" whatever its subsystem ID; otherwise the subsystem ID decides, and CORRUPT_SUBSYSTEM_ID
    // yields null.
    switch (properties.getDeviceID())
    {
    case UL5D_RO_DEVICE_ID:
    case UL5D_RO_DEVICE_ID2:  return("ExpressPCI UL5D RO");
    }

    switch (properties.getSubSystemID())
    {
    case ExpressPCIProUL4D.UL4S_SUBSYSTEM_ID:
      return("ExpressPCI UL4S");

    case ExpressPCIProUL4D.UL4D_SUBSYSTEM_ID:
      return("ExpressPCI UL4D");

    case ExpressPCIProUL4D.UL5D_SUBSYSTEM_ID:
      return("ExpressPCI UL5D");

    case ExpressPCIProUL4D.UL5D_LP_SUBSYSTEM_ID:
      return("ExpressPCI UL5D (LP)");

    default:
      return(null);
    }
  }

  private static final class Factory extends AttoMassStorageController.Factory
  {
    static
    {
      register(new ExpressPCIProUL4D.Factory(), 1);
    }

    @Override
    protected final PciDevice.Factory.Probe probe(Device parent, SystemObject.Handle handle, PciDevice.Properties pciProps)
    {
      /* In order to match these:
       *
       * 0x1000, 0x30
       * 0x1000, 0x31
       * 0x1000, 0x32
       * 0x117c, 0x30
       * 0x117c, 0x31
       * 0x117c, 0x32
       *
       * The following should cover the above. If not... Add.
       */
      int vid = pciProps.getVendorID();
      int did = pciProps.getDeviceID();

      if (pciProps.getClassCode() >> 16 != 0x01 ||
          (vid != ExpressPCIProUL4D.VENDOR_ID && vid != ExpressPCIProUL4D.VENDOR_ID2) ||
          (did != ExpressPCIProUL4D.DEVICE_ID && did != ExpressPCIProUL4D.UL5D_RO_DEVICE_ID && did != ExpressPCIProUL4D.UL5D_RO_DEVICE_ID2))
      {
        return null;
      }

      /* Match score */
      int score = 10700;

      /* Check the subsystem ID's */
      int ssvid = pciProps.getSubSystemVendorID();

      // Trace: vendor 0x117c, subsystem vendor 0x1000 and subsystem ID 0x1000 give 10700 + 5000 +
      // 2000 = 17700, while the same subsystem vendor under vendor 0x1000 goes to the name check
      // instead.
      if (ssvid == ExpressPCIProUL4D.VENDOR_ID2 || (ssvid == ExpressPCIProUL4D.CORRUPT_SUBSYSTEM_VID && vid == ExpressPCIProUL4D.VENDOR_ID2))
      {
        score += 5000;

        switch (pciProps.getSubSystemID())
        {
        case ExpressPCIProUL4D.CORRUPT_SUBSYSTEM_ID:
        case ExpressPCIProUL4D.UL4S_SUBSYSTEM_ID:
        case ExpressPCIProUL4D.UL4D_SUBSYSTEM_ID:
        case ExpressPCIProUL4D.UL5D_SUBSYSTEM_ID:
        case ExpressPCIProUL4D.UL5D_LP_SUBSYSTEM_ID:
          score += 2000;
          break;

        default:
          break;
        }
      }
      else
      {
        Object o = pciProps.getRawProperties().get("name");
        String s = "";
        if (o instanceof byte[])
        {
          byte[] b = (byte[])o;
          // Default charset decoding, then trim strips surrounding whitespace and NUL padding
          // before the comparison.
          s = new String(b).trim();
        }
        else if (o instanceof String)
        {
          s = (String)o;
        }


        // Only this one spelling passes; the spaced and SE variants that the UL2D and UL3D probes
        // accept are rejected here.
        if (!s.equals("ATTO,ExpressPCIProUL4D"))
        {
          return null;
        }
      }

      /* Create the adapter object. */
      PciDevice p = new ExpressPCIProUL4D(parent, handle, pciProps);

      return new PciDevice.Factory.Probe(p, score);
    }

  }

}
