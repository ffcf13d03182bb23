/*
 * Supplies the Windows driver object for the virtual multipath bus. A factory scores whether a
 * discovered driver matches. The driver exposes an MP ioctl provider and an MP event listener
 * registry. An inner dispatcher turns incoming IO notifications and matching WMI events into MP
 * events for those listeners. All three fields are created with the driver, and the dispatcher,
 * which getEventDispatcher hands to the base class, uses the shared event registry.
 */
package com.pelravex.hba.vbus;

import com.pelravex.hba.AttoDriver;
import com.pelravex.hba.IoctlProvider;
import com.pelravex.hba.mp.MpEventSupport;
import com.pelravex.hba.mp.MpIoctlSupport;
import com.pelravex.system.IONotificationDispatcher;
import com.pelravex.system.SystemObject;
import com.pelravex.system.WmiEventDispatcher;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.DeviceDriver;

import java.beans.IntrospectionException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AttoBusDriver extends AttoDriver implements MpIoctlSupport
  {
    /**
     * Created once per driver from the two name strings; getMpProvider returns this same instance
     * on every call.
     */
    private final IoctlProvider mpProvider = newMpIoctlProvider("AttoBus", "MP");
    /**
     * Listener registry shared by the add and remove methods and by the dispatcher; it is given
     * this driver when it is built.
     */
    private final MpEventSupport mpEvents = new MpEventSupport(this);
    private final EventDispatcher eventDispatcher = new EventDispatcher();
    
    AttoBusDriver(Device parent, SystemObject.Handle handle, DeviceDriver.Properties properties)
      {
        super(parent, handle, properties);
      }
    
    public String getName()
      {
        return "MultiPath Director";
      }

    public IoctlProvider getMpProvider()
      {
        return mpProvider;
      }
    
    public void addMpEventListener(MpIoctlSupport.EventListener l)
      {
        mpEvents.addMpEventListener(l);
      }

    public void removeMpEventListener(MpIoctlSupport.EventListener l)
      {
        mpEvents.removeMpEventListener(l);
      }
    
    protected Object getEventDispatcher()
      {
        return eventDispatcher;
      }
    
    
    protected class EventDispatcher implements WmiEventDispatcher, IONotificationDispatcher
      {
        /**
         * Any IO notification, whatever its id or payload, fires one MP event with code 0 and no
         * data, and is reported as handled.
         */
        public boolean dispatch(Number id, Object o)
          {
            mpEvents.fireMpEvent(0, null);
            return true;
          }
        
        public boolean dispatch(WmiEventDispatcher.WbemProxy proxy)
          {
            try
              {
                // Events of any other WMI class are left alone and answered with false.
                if (!"ATTOBUS_EVENT".equals(proxy.getClassName()))
                  return false;
                
                final Object data = proxy.getArray("Data");
                // Fires only when the Data property is a byte array whose first byte is 0; any
                // other type or first byte returns false without an event.
                if ((!(data instanceof byte[])) || (((byte[]) data)[0] != 0))
                  return false;
                
                mpEvents.fireMpEvent(0, null);
                return true;
              }
            catch (IntrospectionException ie)
              {
                // Proxy property lookups may fail with IntrospectionException; the event is then
                // logged as a warning and reported unhandled rather than thrown.
                final Logger logger = Logger.getLogger("com.pelravex.hba.vbus.AttoBusDriver");
                logger.log(Level.WARNING, "Unable to decode WMI event", ie);
                return false;
              }
          }
      }
    
    static final class Factory extends DeviceDriver.Factory
      {
        private static final Factory INSTANCE = new Factory();

        public static Factory getInstance()
          {
            return INSTANCE;
          }
        
        private Factory()
          { }

        /**
         * Returns null to reject, otherwise a Probe holding a new driver and its score. The device
         * must be an AttoVirtualBus, the OS must be Windows and the driver name must be AttoBus in
         * any letter case; together these give 4000 + 1000 = 5000. A vendor name containing the
         * checked string adds 2300, for 7300. A null vendor just skips the bonus.
         */
        protected DeviceDriver.Factory.Probe probe(Device parent, SystemObject.Handle handle, DeviceDriver.Properties driverProps)
          {
            final String name = driverProps.getName();
            int score = 0;
            
            if (!(driverProps.getControlledDevice() instanceof AttoVirtualBus))
              return null;
            
            score += 4000;
            
            if (!parent.getOperatingSystem().isWindows())
              return null;

            if (!"AttoBus".equalsIgnoreCase(name))
              return null;
          
            score += 1000;

            final String vendor = driverProps.getVendorName();
            
            if ((vendor != null) && (vendor.indexOf("ATTO Technology") != -1))
              score += 2300;

            final AttoBusDriver driver = new AttoBusDriver(parent, handle, driverProps);
            return new DeviceDriver.Factory.Probe(driver, score);
          }
      }
  }
