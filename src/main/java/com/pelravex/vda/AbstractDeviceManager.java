/*
 * Base implementation of DeviceManager that holds device maps and one listener registry, and turns
 * device changes into listener callbacks. Callers report changes through the protected process
 * methods, which hand off to private fire methods. Each fire method builds at most one event per
 * kind, on the first listener found, and passes it to every registered listener of that kind;
 * block devices get a second round for BlockDeviceListeners. NestedManagerClass lets helper
 * objects reach those hooks, DefaultSlot names an enclosure slot, and DefaultPTLun binds a
 * passthru device to a target and LUN and reports its unmapping when invalidated.
 */
package com.pelravex.vda;

import com.pelravex.vda.event.BlockDeviceEvent;
import com.pelravex.vda.event.BlockDeviceListener;
import com.pelravex.vda.event.BlockDevicePropertyEvent;
import com.pelravex.vda.event.BlockDeviceStatusChangeEvent;
import com.pelravex.vda.event.BlockDeviceUsageChangeEvent;
import com.pelravex.vda.event.DeviceEvent;
import com.pelravex.vda.event.DeviceListener;
import com.pelravex.vda.event.DevicePropertyEvent;
import com.pelravex.vda.event.DeviceStatusChangeEvent;
import com.pelravex.vda.event.EnclosureSlotEvent;
import com.pelravex.vda.event.EnclosureSlotListener;
import com.pelravex.vda.event.MapEvent;
import com.pelravex.vda.event.MapListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.event.EventListenerList;

public abstract class AbstractDeviceManager implements DeviceManager
{
  /**
   * One registry serves all four listener kinds, keyed by listener class; it is transient, so it
   * is not serialized with the manager.
   */
  protected transient EventListenerList listenerList = new EventListenerList();
  /**
   * Starts as the immutable empty map, so subclasses must assign a new map rather than put into
   * this one.
   */
  protected Map<Object, Device> devices = Collections.emptyMap();
  /**
   * Kept apart from devices and, like it, starts as the immutable empty map.
   */
  protected Map<Object, Device> ptDevices = Collections.emptyMap();
 
  protected AbstractDeviceManager()
  {

  }

  @Override
  public Set<Device> getDevices()
  {
    // Both branches return a new HashSet, so callers may change the result without affecting the
    // map; the empty branch only skips the copy.
    if (devices.size() == 0) return new HashSet<Device>();
    
    return new HashSet<Device>(devices.values());
  }

  @Override
  public void addDeviceListener(DeviceListener l)
  {
    // A null listener is ignored silently rather than registered; every add and remove method here
    // does the same.
    if (l != null) listenerList.add(DeviceListener.class, l);
  }

  @Override
  public void removeDeviceListener(DeviceListener l)
  {
    if (l != null) listenerList.remove(DeviceListener.class, l);
  }

  @Override
  public void addBlockDeviceListener(BlockDeviceListener l)
  {
    if (l != null) listenerList.add(BlockDeviceListener.class, l);
  }

  @Override
  public void removeBlockDeviceListener(BlockDeviceListener l)
  {
    if (l != null) listenerList.remove(BlockDeviceListener.class, l);
  }

  @Override
  public void addEnclosureSlotListener(EnclosureSlotListener l)
  {
    if (l != null) listenerList.add(EnclosureSlotListener.class, l);
  }

  @Override
  public void removeEnclosureSlotListener(EnclosureSlotListener l)
  {
    if(l != null)  listenerList.remove(EnclosureSlotListener.class, l);
  }

  @Override
  public void addMapListener(MapListener l)
  {
    if (l != null) listenerList.add(MapListener.class, l);
  }

  @Override
  public void removeMapListener(MapListener l)
  {
    if (l != null) listenerList.remove(MapListener.class, l);
  }
  
  /**
   * Lets helper objects holding a manager call its protected process hooks; each call is passed on
   * unchanged, so a subclass that overrides a hook also changes what these calls do.
   */
  protected static class NestedManagerClass
  {
    protected transient AbstractDeviceManager manager;
    
    protected NestedManagerClass(AbstractDeviceManager manager)
    {
      this.manager = manager;
    }
    
    protected void processDeviceRemoved(Device dev)
    {
      manager.processDeviceRemoved(dev);
    }
    
    protected void processBlockDeviceUsageChanged(BlockDevice dev, BlockDevice.Usage old,
                                                  BlockDevice.Usage current)
    {
      manager.processBlockDeviceUsageChanged(dev, old, current);
    }
    
    protected void processDeviceAttributeChanged(Device dev, Device.Attributes old)
    {
      manager.processDeviceAttributeChanged(dev, old);
    }
     
    protected void processDeviceMapped(Lun lun)
    {
      manager.processDeviceMapped(lun);
    }
    
    protected void processDeviceUnmapped(Mappable unmapped, Lun lun)
    {
      manager.processDeviceUnmapped(unmapped, lun);
    }
    
    protected void processEnclosureSlotFilled(EnclosureDevice.Slot slot, EnclosableDevice dev)
    {
      manager.processEnclosureSlotFilled(slot, dev);
    }
    
    protected void processEnclosureSlotCleared(EnclosureDevice.Slot slot, EnclosableDevice dev)
    {
      manager.processEnclosureSlotCleared(slot, dev);
    }
  } // end static NestedManagerClass 
  
  /**
   * A slot is identified by its enclosure and a non-negative index; equals compares the enclosure
   * by identity (==), not by equals.
   */
  protected static final class DefaultSlot implements EnclosureDevice.Slot,
          Comparable<DefaultSlot>
  {
    private final EnclosureDevice enc;
    private final int value;
    
    public DefaultSlot(EnclosureDevice enc, int value)
    {
      if (enc == null) throw new NullPointerException();
      if (value < 0) throw new IllegalArgumentException();
      
      this.enc = enc;
      this.value = value;
    }
    
    @Override
    public EnclosureDevice getEnclosure() { return enc; }

    @Override
    public int getValue() { return value; }

    /**
     * Orders by index alone without consulting the enclosure, so slot 2 sorts before slot 5
     * whatever their enclosures; the constructor keeps both values non-negative, so the
     * subtraction cannot overflow.
     */
    @Override
    public int compareTo(DefaultSlot s)
    {
      return value - s.getValue();
    }
    
    @Override
    public boolean equals(Object o)
    {
      if (o instanceof DefaultSlot)
      {
        DefaultSlot s = (DefaultSlot) o;
        
        return enc == s.enc && value == s.value;
      }
      else return false;
    }

    @Override
    public int hashCode()
    {
      // Equal slots share the same enclosure object and index, so they get the same hash.
      return enc.hashCode() + value;
    }
  } // end DefaultSlot
  
  /**
   * Stays valid while mapped is non-null; invalidate is the only code that clears it.
   */
  protected static class DefaultPTLun implements PassthruLun
  {
    protected final AbstractDeviceManager manager;
    private final int target;
    private final long lun;
    private PassthruDevice mapped;
    
    
    public DefaultPTLun(AbstractDeviceManager manager, PassthruDevice mapped, int target, long lun)
    {   
      // The target is not checked and the manager is not checked either, although invalidate uses
      // it; the LUN must be at least 0 and the device non-null.
      if (lun < 0) throw new IllegalArgumentException();
      if (mapped == null) throw new IllegalArgumentException();
      
      this.manager = manager;
      this.mapped = mapped;
      this.target = target;
      this.lun = lun;
    }
    
    @Override
    public boolean isValid() { return mapped != null; }

    @Override
    public int getTarget() { return target; }

    @Override
    public long getValue() { return lun; }

    @Override
    public PassthruDevice getMappedEntity() { return mapped; }
    
    @Override
    public String toString()
    {
      // Reads the field once so the null check and the formatting see the same reference; target 0
      // and LUN 3 give "Passthru LUN 0:3 -> Device name:address".
      PassthruDevice mapped = this.mapped;
      if (mapped != null)
      {
        return String.format("Passthru LUN %d:%d -> Device %s:%s", target, lun,
                             mapped.getName(), mapped.getAddress());
      }
      else return String.format("Invalid Passthru LUN %d:%d", target, lun);
    }

    /**
     * The assertion expects the device to have released its LUN before this call. The field is
     * cleared before the event goes out, so listeners already see isValid() as false; with
     * assertions disabled, a repeated call finds mapped null and fires nothing.
     */
    public void invalidate()
    {
      assert(mapped.getLun() == null);
      
      PassthruDevice mapped = this.mapped;
      if (this.mapped != null)
      {
        this.mapped = null;
        manager.processDeviceUnmapped(mapped, this); 
      }
     }
  }
  
  /**
   * Every event names this object as its source; a subclass can override this to present another
   * DeviceManager instead.
   */
  protected DeviceManager getEventSource()
  {
    return this;
  }
    
  protected void processDeviceAdded(Device dev)
  {
    fireDeviceAdded(dev);
  }
  
  protected void processDeviceRemoved(Device dev)
  {
    fireDeviceRemoved(dev);
  }
  
  /**
   * The property event always fires first, and a status event follows only when the status
   * differs: OK to FAULTED gives both, while a change of link speed alone gives only the property
   * event.
   */
  protected void processDeviceAttributeChanged(Device dev, Device.Attributes old)
  {
    fireDeviceAttributeChanged(dev, old);
    
    if (dev.getAttributes().getStatus() != old.getStatus())
    {
      fireDeviceStatusChanged(dev, old.getStatus());
    }
  }

  protected void processBlockDeviceUsageChanged(BlockDevice dev,
                                                BlockDevice.Usage old,
                                                BlockDevice.Usage current)
  {
    fireBlockDeviceUsageChanged(dev, old, current);
  }
  
  protected void processEnclosureSlotFilled(EnclosureDevice.Slot slot, EnclosableDevice dev)
  {
    fireEnclosureSlotFilled(slot, dev);
  }
  
  protected void processEnclosureSlotCleared(EnclosureDevice.Slot slot, EnclosableDevice dev)
  {
    fireEnclosureSlotCleared(slot, dev);
  }
  
  protected void processDeviceMapped(Lun lun)
  {
    fireDeviceMapped(lun);
  }

  protected void processDeviceUnmapped(Mappable unmapped, Lun lun)
  {
    fireDeviceUnmapped(unmapped, lun);
  }
  
  private void fireDeviceAdded(Device dev)
  {
    // The event is created only when a listener exists, and all listeners receive the same
    // instance.
    DeviceEvent de = null;
    DeviceManager src = getEventSource();
    
    // getListeners returns a new array, so listeners added or removed during a callback do not
    // affect the current round.
    for (DeviceListener l : listenerList.getListeners(DeviceListener.class))
    {
      if (de == null)
      {
        de = new DeviceEvent(src, dev);
      }

      l.deviceAdded(de);
    }
    
    // A block device is also announced to BlockDeviceListeners, after all DeviceListeners, with
    // its own event.
    if (dev instanceof BlockDevice)
    {
      BlockDeviceEvent bde = null;
      
      for (BlockDeviceListener l : listenerList.getListeners(BlockDeviceListener.class))
      {
        if (bde == null)
        {
          bde = new BlockDeviceEvent(src, (BlockDevice) dev);
        }
        
        l.deviceAdded(bde);
      }
    }
  }

  private void fireDeviceRemoved(Device dev)
  {
    DeviceEvent de = null;
    DeviceManager src = getEventSource();
    
    for (DeviceListener l : listenerList.getListeners(DeviceListener.class))
    {
      if (de == null)
      {
        de = new DeviceEvent(src, dev);
      }
      
      l.deviceRemoved(de);
    }
    
    if (dev instanceof BlockDevice)
    {
      BlockDeviceEvent bde = null;
      
      for (BlockDeviceListener l : listenerList.getListeners(BlockDeviceListener.class))
      {
        if (bde == null)
        {
          bde = new BlockDeviceEvent(src, (BlockDevice) dev);
        }
        
        l.deviceRemoved(bde);
      }
    }
  }

  private void fireEnclosureSlotFilled(EnclosureDevice.Slot slot, EnclosableDevice dev)
  {
    EnclosureSlotEvent ese = null;
    DeviceManager src = getEventSource();
    
    for (EnclosureSlotListener l : listenerList.getListeners(EnclosureSlotListener.class))
    {
      if (ese == null)
      {
        ese = new EnclosureSlotEvent(src, slot, dev);
      }
      
      l.enclosureSlotFilled(ese);
    }
  }

  private void fireEnclosureSlotCleared(EnclosureDevice.Slot slot, EnclosableDevice dev)
  {
    EnclosureSlotEvent ese = null;
    DeviceManager src = getEventSource();
    
    for (EnclosureSlotListener l : listenerList.getListeners(EnclosureSlotListener.class))
    {
      if (ese == null)
      {
        ese = new EnclosureSlotEvent(src, slot, dev);
      }

      l.enclosureSlotCleared(ese);
    }
  }
  
  /**
   * The two event types are built lazily and separately, one per listener kind.
   */
  private void fireDeviceStatusChanged(Device dev, Device.Status old)
  {
    BlockDeviceStatusChangeEvent de = null;
    DeviceStatusChangeEvent dsce = null;
    DeviceManager src = getEventSource();

    for (DeviceListener l : listenerList.getListeners(DeviceListener.class))
    {
      if (dsce == null)
      {
        dsce = new DeviceStatusChangeEvent(src, dev, old);
      }

      l.deviceStatusChanged(dsce);
    }

    if (dev instanceof BlockDevice)
    {
      BlockDevice bdev = (BlockDevice) dev;
      
      for (BlockDeviceListener l : listenerList.getListeners(BlockDeviceListener.class))
      {
        if (de == null)
        {
          de = new BlockDeviceStatusChangeEvent(src, bdev, old);
        }
        
        l.deviceStatusChanged(de);
      }
    }
  }
  
  private void fireBlockDeviceUsageChanged(BlockDevice dev,
                                            BlockDevice.Usage old,
                                            BlockDevice.Usage current)
  {
    BlockDeviceUsageChangeEvent de = null;
    DeviceManager src = getEventSource();
    
    // Usage changes go only to BlockDeviceListeners; DeviceListeners never see them.
    for (BlockDeviceListener l : listenerList.getListeners(BlockDeviceListener.class))
    {
      if (de == null)
      {
        de = new BlockDeviceUsageChangeEvent(src, dev, old, current);
      }
      
      l.deviceUsageChanged(de);
    }
  }

  private void fireDeviceAttributeChanged(Device dev, Device.Attributes old)
  {
    BlockDevicePropertyEvent bde = null;
    DevicePropertyEvent de = null;
    DeviceManager src = getEventSource();

    for (DeviceListener l : listenerList.getListeners(DeviceListener.class))
    {
      if (de == null)
      {
        de = new DevicePropertyEvent(src, dev, old);
      }

      l.devicePropertiesChanged(de);
    }

    if (dev instanceof BlockDevice)
    {
      BlockDevice bdev = (BlockDevice) dev;
      // For a block device, old must be a BlockDevice.Attributes, or this cast throws
      // ClassCastException.
      BlockDevice.Attributes oa = (BlockDevice.Attributes) old;

      for (BlockDeviceListener l : listenerList.getListeners(BlockDeviceListener.class))
      {
        if (bde == null)
        {
          bde = new BlockDevicePropertyEvent(src, bdev, oa);
        }

        l.devicePropertiesChanged(bde);
      }
    }
  }

  private void fireDeviceMapped(Lun lun)
  {
    MapEvent me = null;
    DeviceManager src = getEventSource();

    for (MapListener l : listenerList.getListeners(MapListener.class))
    {
      if (me == null)
      {
        me = new MapEvent(src, lun);
      }

      l.mapCreated(me);
    }
  }
 
  /**
   * The event carries the unmapped entity as well as the LUN, because after unmapping the LUN may
   * no longer point to it; DefaultPTLun, for one, clears its device before reporting.
   */
  private void fireDeviceUnmapped(Mappable unmapped, Lun lun)
  {
    MapEvent me = null;
    DeviceManager src = getEventSource();

    for (MapListener l : listenerList.getListeners(MapListener.class))
    {
      if (me == null)
      {
        me = new MapEvent(src, unmapped, lun);
      }

      l.mapRemoved(me);
    }
  }
}
