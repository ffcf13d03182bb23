/*
 * Models the virtual multipath bus as a device with fixed location, type, interface, revision and
 * vendor strings, and wires itself into object discovery when the class is first initialized.
 */
package com.pelravex.hba.vbus;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class AttoVirtualBus extends Device
  {
    /**
     * Runs once, when the class is initialized, so both factories are registered only after
     * something loads this class; the second call ties the driver factory to this device class.
     */
    static
      {
        SystemObject.registerBaseClassFactory(AttoVirtualBus.class, new AttoVirtualBus.Factory());
        AttoBusDriver.Factory.register(AttoBusDriver.Factory.getInstance(), AttoVirtualBus.class);
      }
    
    protected AttoVirtualBus(Device parent, SystemObject.Handle handle, SystemObject.Properties p)
      {
        super(parent, handle, "MultiPath Director", p);
      }
    
    public String getLocation()
      {
        return "System";
      }

    public String getDeviceType()
      {
        return "Virtual Bus";
      }

    public String getInterfaceType()
      {
        return "Virtual";
      }

    public String getRevision()
      {
        return "N/A";
      }

    public String getVendorName()
      {
        return "ATTO Technology, Inc.";
      }

    private static class Factory extends SystemObject.Factory
      {
        protected Factory()
          { }

        /**
         * Builds a bus on every probe without checks; the parent must be a Device or the cast
         * throws ClassCastException.
         */
        protected SystemObject probe(SystemObject parent, SystemObject.Handle handle, SystemObject.Properties properties)
          {
            return new AttoVirtualBus((Device) parent, handle, properties);
          }
      }
  }
