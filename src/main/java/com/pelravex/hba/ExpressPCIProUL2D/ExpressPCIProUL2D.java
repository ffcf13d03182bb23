/*
 * Builds an adapter object for a PCI function whose IDs match the UL2D card. The nested factory's
 * probe first rejects anything outside the required PCI class or with the wrong vendor or device
 * ID. It then either scores the subsystem IDs or, when the subsystem vendor differs, requires a
 * known "name" property. On success it constructs the controller and returns it with the score.
 * The constructor names the adapter from the subsystem ID and passes no class identifiers.
 */
package com.pelravex.hba.ExpressPCIProUL2D;

import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoMassStorageController;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.pci.PciDevice;

import java.util.Collections;

public class ExpressPCIProUL2D extends AttoMassStorageController
{
  public static final int VENDOR_ID = 0x1000;
  public static final int DEVICE_ID = 0x0b;

  /**
   * The subsystem ID values for the UL2D.
   */
  public static final int UL2D_SUBSYSTEM_ID  = 0x0004;
  public static final int UL2D_SUBSYSTEM_ID2 = 0x8004;

  /*
   * The Constructor
   */
  protected ExpressPCIProUL2D(Device parent, SystemObject.Handle handle, PciDevice.Properties properties)
  {
    // getAdapterName must be static because it runs inside the super call, before the instance
    // exists; an unlisted subsystem ID yields a null name.
    super(parent, handle, getAdapterName(properties), properties, Collections.<String>emptyList());
  }

  @Override
  public AttoHBAFamily getAdapterFamily()
  {
    return AttoHBAFamily.EXPRESS;
  }

  private static final String getAdapterName(PciDevice.Properties properties)
  {
    switch(properties.getSubSystemID())
    {
    case UL2D_SUBSYSTEM_ID:
    case UL2D_SUBSYSTEM_ID2:  return("ExpressPCI UL2D");
    default:                  return(null);
    }
  }

  private static final class Factory extends AttoMassStorageController.Factory
  {
    /**
     * Runs when the nested class is initialized, handing one factory instance to the base
     * registry; the probe is not offered before that happens.
     */
    static
    {
      register(new ExpressPCIProUL2D.Factory(), 1);
    }

    @Override
    protected final PciDevice.Factory.Probe probe(Device parent, SystemObject.Handle handle, PciDevice.Properties pciProps)
    {
      /* Check the PCI class and device ID */
      if (pciProps.getClassCode() >> 16 != 0x01 ||
          pciProps.getVendorID() != ExpressPCIProUL2D.VENDOR_ID ||
          pciProps.getDeviceID() != ExpressPCIProUL2D.DEVICE_ID)
      {
        return null;
      }

      /* Match score */
      int score = 10700;

      /* Check the subsystem ID's */
      if (pciProps.getSubSystemVendorID() == 0x117c)
      {
        // With subsystem vendor 0x117c the score is 10700 + 5000 = 15700, and a UL2D subsystem ID
        // adds 2000 for 17700; other subsystem IDs still match, at 15700.
        score += 5000;

        switch (pciProps.getSubSystemID())
        {
        case ExpressPCIProUL2D.UL2D_SUBSYSTEM_ID:
        case ExpressPCIProUL2D.UL2D_SUBSYSTEM_ID2:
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
          // new String decodes with the platform default charset, and trim drops leading and
          // trailing characters up to U+0020, NUL padding included, before comparison.
          s = new String(b).trim();
        }
        else if (o instanceof String)
        {
          s = (String)o;
        }

        // Only these four exact spellings pass; a missing property or one of another type leaves s
        // empty, so the probe returns null.
        if (!s.equals("ATTO,ExpressPCIProUL2D") &&
            !s.equals("ATTO,ExpressPCI ProUL2D") &&
            !s.equals("ATTO,ExpressPCIProUL2DSE") &&
            !s.equals("ATTO,ExpressPCI ProUL2DSE"))
        {
          return null;
        }
      }

      /* Create the adapter object. */
      PciDevice p = new ExpressPCIProUL2D(parent, handle, pciProps);

      return new PciDevice.Factory.Probe(p, score);
    }

  }

}
