/*
 * Tracks one host and keeps its device tree in step with discovery notifications. Each protected
 * notifier, such as deviceAdded, vdaEvent or driverUnloaded, wraps its arguments in a Runnable and
 * hands it to EventDispatcher.enqueue, so the matching *Impl method changes the DeviceTree later,
 * inside that queue. deviceAddedImpl and driverLoadedImpl copy the remote Cfgd* description into
 * an immutable Properties snapshot. They then ask a SystemObject.Factory to probe it, and the
 * result is added to the tree. Factories live in a static map filled through
 * addJavaBaseClassFactory, and the static initializer forces the device classes to load before the
 * dispatcher thread starts and before DRIVER_FACTORY is read.
 */
package com.pelravex.system;

import com.pelravex.system.device.Device;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PciTransferRate;
import com.pelravex.system.device.scsi.ScsiDevice;
import com.pelravex.system.event.DeviceDriverListener;
import com.pelravex.system.event.DeviceListener;
import com.pelravex.system.event.HostEvent;
import com.pelravex.system.event.HostListener;
import com.pelravex.system.plugin.HugeScsiProcessor;
import com.pelravex.system.remote.CfgdDriverInfo;
import com.pelravex.system.remote.CfgdException;
import com.pelravex.system.remote.CfgdPciDevice;
import com.pelravex.system.remote.CfgdScsiDevice;
import com.pelravex.system.remote.CfgdSysObj;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Identity rests only on the UUID: two Host objects with different addresses but the same UUID are
 * equal and share a hash code.
 */
public class Host {

  /**
   * Stages checked by getOperatingSystem and setPurgeOnDisconnect; getState in this class reports
   * LOGGED_IN unconditionally.
   */
  public static enum State {
    DISCONNECTED,
    TCP_CONNECTED,
    LOGGED_IN;
  }

  /**
   * Insertion-ordered set of addresses; both constructors seed it with the primary address.
   */
  private final Set<InetSocketAddress> addrs = new LinkedHashSet<InetSocketAddress>();
  private final UUID                   uuid;
  private final boolean                isLocal;

  private InetSocketAddress            primAddr;
  private String                       hostname;
  private volatile OperatingSystem     os;
  private volatile boolean             purgeOnDisconnect = false;
  /**
   * Synthetic top of the device tree with handle id 0. deviceAddedImpl uses it as the parent for
   * any object whose parent id is 0, and getHostImpl ties it back to the enclosing Host.
   */
  final Device                         rootDevice        =
                                                             new Device(null,
                                                                        new SystemObject.Handle(0,
                                                                                   "Root Device",
                                                                                   "Root Device"),
                                                                        "Root Device", null) {
                                                               @Override
                                                               public String getLocation() {
                                                                 return "N/A";
                                                               }

                                                               @Override
                                                               public String getDeviceType() {
                                                                 return "Motherboard";
                                                               }

                                                               @Override
                                                               public String getInterfaceType() {
                                                                 return "N/A";
                                                               }

                                                               @Override
                                                               public String getRevision() {
                                                                 return "Unknown";
                                                               }

                                                               @Override
                                                               public String getVendorName() {
                                                                 return "Unknown";
                                                               }

                                                               @Override
                                                               Host getHostImpl() {
                                                                 return Host.this;
                                                               }
                                                             };

  private final DeviceTree             deviceTree;

  /**
   * Builds a local host with a fresh random UUID, so each instance made this way is unequal to
   * every other.
   */
  private Host() {
    InetSocketAddress addr = new InetSocketAddress("localhost", 7373);
    primAddr = addr;

    uuid = UUID.randomUUID();

    addrs.add(addr);
    isLocal = true;

    InetAddress inet = addr.getAddress();
    String name = addr.getHostName();
    // Keeps only the first label of a dotted host name, so a name like a.b.c becomes a, but a
    // dotted numeric address is kept whole because it equals getHostAddress.
    int idx = name.indexOf('.');
    if (idx != -1)
      hostname = !name.equals(inet.getHostAddress()) ? name.substring(0, idx) : name;
    else
      hostname = name;

    // The tree is created last, after every other field is set, because it receives this before
    // the constructor returns.
    deviceTree = new DeviceTree(this);
  }

  protected Host(InetSocketAddress addr, UUID uuid) {
    primAddr = addr;
    hostname = addr.getHostName();
    this.uuid = uuid;

    addrs.add(addr);

    // An unresolved address never counts as local; a resolved one counts only if it is a loopback
    // address.
    boolean isLocal = !addr.isUnresolved() && addr.getAddress().isLoopbackAddress();
    this.isLocal = isLocal;

    deviceTree = new DeviceTree(this);
  }

  public UUID getUuid() {
    return uuid;
  }

  public String getHostName() {
    return hostname;
  }

  public InetSocketAddress getPrimaryAddress() {
    return primAddr;
  }

  public Logger getLogger() {
    return LOG;
  }

  public boolean isLocalHost() {
    return isLocal;
  }

  public boolean isAvailable() {
    return true;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof Host)
      return uuid.equals(((Host) o).uuid);
    return false;
  }

  @Override
  public int hashCode() {
    return uuid.hashCode();
  }

  @Override
  public String toString() {
    return "Host [{" + uuid + "} @ " + primAddr + "]";
  }

  public void addDeviceListener(DeviceListener l) {
    if (l != null)
      deviceTree.addDeviceListener(l);
  }

  public void removeDeviceListener(DeviceListener l) {
    if (l != null)
      deviceTree.removeDeviceListener(l);
  }

  public void addDeviceDriverListener(DeviceDriverListener l) {
    if (l != null)
      deviceTree.addDeviceDriverListener(l);
  }

  public void removeDeviceDriverListener(DeviceDriverListener l) {
    if (l != null)
      deviceTree.removeDeviceDriverListener(l);
  }

  final List<HostListener> hostListeners = new CopyOnWriteArrayList<HostListener>();

  public void addHostListener(HostListener l) {
    if (l != null)
      hostListeners.add(l);
  }

  public void removeHostListener(HostListener l) {
    if (l != null)
      hostListeners.remove(l);
  }

  /**
   * The event is created lazily, so nothing is allocated when there are no listeners, and one
   * instance is then shared by all of them; the copy-on-write list lets listeners add or remove
   * themselves during the loop without disturbing it.
   */
  protected void fireHostDisconnected() {
    HostEvent he = null;
    for (HostListener l : hostListeners) {
      if (he == null)
        he = new HostEvent(this);
      l.hostDisconnected(he);
    }
  }

  protected void fireHostConnected() {
    HostEvent he = null;
    for (HostListener l : hostListeners) {
      if (he == null)
        he = new HostEvent(this);
      l.hostConnected(he);
    }
  }

  public <S> S getService(Class<S> iface) {
    return null;
  }

  public boolean getPurgeOnDisconnect() {
    return purgeOnDisconnect;
  }

  /**
   * Enabling purge while already DISCONNECTED purges the tree at once; otherwise the flag is only
   * recorded.
   */
  public void setPurgeOnDisconnect(boolean purge) {
    purgeOnDisconnect = purge;
    if (purge && getState() == State.DISCONNECTED)
      purgeDeviceTree();
  }

  /**
   * The purge is queued through the same dispatcher as device events, so it is ordered with the
   * tree changes already queued there.
   */
  protected final void purgeDeviceTree() {
    EventDispatcher.enqueue(new Runnable() {
      @Override
      public void run() {
        deviceTree.purge();
      }
    });
  }

  /**
   * Outside LOGGED_IN this prints a notice to stderr and returns null rather than the stored
   * system.
   */
  public OperatingSystem getOperatingSystem() {
    if (getState() != State.LOGGED_IN) {
      System.err.printf("%n%n** NOT connected%n%n");
      return null;
    }

    return os;
  }

  protected void setOperatingSystem(OperatingSystem os) {
    this.os = os;
  }

  /**
   * Returns LOGGED_IN regardless of any connect or disconnect call.
   */
  public State getState() {
    return State.LOGGED_IN;
  }

  public void connect() throws IOException {}

  public void probe() throws IOException, CfgdException {}

  public void disconnect() {}

  final DeviceTree getDeviceTree() {
    return deviceTree;
  }

  protected static final Logger LOG;

  private static final Map<Class<? extends SystemObject>, SystemObject.Factory> ALL_CLASS_FACTORIES =
      new HashMap<Class<? extends SystemObject>, SystemObject.Factory>();

  private static final SystemObject.Factory DRIVER_FACTORY;

  private static final SystemObject.Factory BUS_FACTORY;

  /**
   * Message codes passed to IONotificationDispatcher.dispatch: the first with VDA payloads, the
   * second with the empty MP notification.
   */
  private final int IOKIT_VDA_MESSAGE = 0xE3FF8000;
  private final int IOKIT_MP_MESSAGE = 0xE3FF8001;

  static {
    // Class.forName with initialization runs each class's static initializer now, before the
    // dispatcher thread starts.
    initClass(PciDevice.class);
    initClass(ScsiDevice.class);
    initClass(HugeScsiProcessor.class);
    // Starting the thread also sets EventDispatcher.started; from here on addProbeTasks throws
    // because the thread is alive.
    EventDispatcherThread.getInstance().start();
    // DRIVER_FACTORY holds whatever the map has for DeviceDriver once that class is initialized; a
    // missing registration leaves it null.
    DRIVER_FACTORY = ALL_CLASS_FACTORIES.get(initClass(DeviceDriver.class));

    // LOG is assigned only after the class initializations and thread start above.
    LOG = Logger.global;
    SystemObject.Factory sf = null;
    // Loads a nested Factory class by name and calls its no-argument constructor, made accessible
    // first, so a non-public constructor still works.
    try {
      Class<?> cl = Class.forName("com.pelravex.hba.vbus.AttoVirtualBus$Factory");
      Constructor ctor = cl.getDeclaredConstructor();
      ctor.setAccessible(true);
      sf = (SystemObject.Factory) ctor.newInstance();
    } catch (Exception e) {
      LOG.log(Level.WARNING, "AttoVirtualBus cannot be created", e);
    }

    BUS_FACTORY = sf;
  }

  /**
   * Only the buffer reference is captured; its remaining bytes are copied when the queued task
   * runs, so its position and contents matter until then.
   */
  protected void vdaEvent(final int sysobjid, final ByteBuffer data) {
    EventDispatcher.enqueue(new Runnable() {
      public void run() {
        vdaEventImpl(sysobjid, data);
      }
    });
  }

  /**
   * Drops the event silently when the system object id has no device, or the device has no driver;
   * the driver's event dispatcher must be an IONotificationDispatcher, or the cast throws.
   */
  private void vdaEventImpl(int sysobjid, ByteBuffer data) {
    Device dev = deviceTree.getDevice(sysobjid);
    if (dev == null)
      return;

    DeviceDriver drv = dev.getDriver();
    if (drv == null)
      return;

    Object d = drv.getEventDispatcher();
    IONotificationDispatcher dispatch = (IONotificationDispatcher) d;
    // Copies exactly the remaining bytes into a new heap buffer so array() returns just the
    // payload; with position 4 and limit 20 the array has 16 bytes, and the source position ends
    // at 20.
    ByteBuffer tmp = ByteBuffer.allocate(data.remaining());
    tmp.put(data);
    tmp.flip();
    dispatch.dispatch(IOKIT_VDA_MESSAGE, tmp.array());
  }

  protected void mpEvent(final int sysobjid) {
    EventDispatcher.enqueue(new Runnable() {
      public void run() {
        mpEventImpl(sysobjid);
      }
    });
  }

  /**
   * Same lookup and drop rules as vdaEventImpl, but the dispatch carries an empty payload.
   */
  private void mpEventImpl(int sysobjid) {
    Device dev = deviceTree.getDevice(sysobjid);
    if (dev == null)
      return;

    DeviceDriver drv = dev.getDriver();
    if (drv == null)
      return;

    Object d = drv.getEventDispatcher();
    IONotificationDispatcher dispatch = (IONotificationDispatcher) d;
    dispatch.dispatch(IOKIT_MP_MESSAGE, new byte[0]);
  }

  protected void deviceAdded(final CfgdSysObj added) {
    EventDispatcher.enqueue(new Runnable() {
      public void run() {
        deviceAddedImpl(added);
      }
    });
  }

  /**
   * Called from the EventDispatcher thread.
   * 
   * @param added
   */
  private void deviceAddedImpl(CfgdSysObj added) {
    // Chooses the Properties snapshot and the factory from the runtime type: PCI objects map to
    // the PciDevice factory, SCSI objects to the ScsiDevice factory, and objects whose getType()
    // is 3 to BUS_FACTORY; anything else is reported and ignored.
    SystemObject.Factory factory;
    SystemObject.Properties props = null;
    if (added instanceof CfgdPciDevice) {
      // Maybe this should be cached on the first probe? Meh.
      if (((CfgdPciDevice) added).hasPcieLink())
        props = new PcieProperties((CfgdPciDevice) added);
      else
        props = new PciProperties((CfgdPciDevice) added);
      factory = ALL_CLASS_FACTORIES.get(PciDevice.class);
      System.err.printf("%nAdded -> %s%n%n", added);
    } else if (added instanceof CfgdScsiDevice) {
      props = new ScsiProperties((CfgdScsiDevice) added);
      factory = ALL_CLASS_FACTORIES.get(ScsiDevice.class);
      System.err.printf("%nAdded -> %s%n%n", added);
    } else if (added.getType() == 3) {
      // Objects of type 3 carry no attributes, so their raw property map is an immutable empty
      // map.
      props = new SystemObject.Properties() {
        public Map getRawProperties() {
          return Collections.emptyMap();
        }
      };
      factory = BUS_FACTORY;
      System.err.printf("%nAdded -> %s%n%n", added);
    } else {
      System.err.println("Unknown device added: " + added);
      return;
    }

    // A parent must already be in the tree: an unknown nonzero parent id drops the add with a
    // message, while parent id 0 attaches the object under rootDevice.
    SystemObject parent = deviceTree.getDevice(added.getParentId());
    if (parent == null)
      if (added.getParentId() != 0) {
        System.err.printf("%n%n No parent (%d) known for %d... known devices are %s%n%n",
                          added.getParentId(), added.getIdentifier(),
                          "<<Not listed>>");
        return;
      } else
        parent = rootDevice;

    int id = added.getIdentifier();
    // The handle's third argument is the decimal identifier, so id 42 gives "42"; the second
    // argument is null.
    SystemObject.Handle handle = new SystemObject.Handle(id, null, Integer.toString(id));
    // A factory may decline with null, in which case nothing is added and any driver info is
    // ignored; a non-null result must be a Device.
    SystemObject so = factory.probe(parent, handle, props);
    if (so != null) {
      deviceTree.addDevice((Device) so);

      // process any driver load info with the new device
      CfgdDriverInfo drv = added.getDriverInfo();
      if (drv != null)
        driverLoadedImpl(added.getIdentifier(), drv);
    }
  }

  protected void deviceRemoved(final int removed) {
    EventDispatcher.enqueue(new Runnable() {
      public void run() {
        deviceRemovedImpl(removed);
      }
    });
  }

  /**
   * Removal is delegated wholly to DeviceTree.removeDevice.
   */
  private void deviceRemovedImpl(int removed) {
    deviceTree.removeDevice(removed);
  }

  protected void driverLoaded(final int dev, final CfgdDriverInfo loaded) {
    EventDispatcher.enqueue(new Runnable() {
      public void run() {
        driverLoadedImpl(dev, loaded);
      }
    });
  }

  /**
   * Builds the driver on the device's own id and registers it with the tree; an unknown device id
   * only prints a warning.
   */
  private void driverLoadedImpl(int dev, CfgdDriverInfo loaded) {
    Device device = deviceTree.getDevice(dev);
    if (device != null) {
      System.err.printf("%nDriver loaded for: %s%n", device);

      // DriverProperties throws NullPointerException when the driver name is null, and the
      // exception leaves the queued task before anything is added.
      SystemObject.Properties props = new DriverProperties(device, loaded);
      SystemObject.Handle handle = new SystemObject.Handle(dev, null, Integer.toString(dev));
      SystemObject driver = DRIVER_FACTORY.probe(device, handle, props);

      System.err.printf("  Name \"%s\", vendor \"%s\", desc \"%s\" yielded class %s%n%n",
          loaded.getName(), loaded.getVendor(), loaded.getDescription(), driver.getClass());

      deviceTree.addDriver((DeviceDriver) driver);
    } else
      System.err.printf("Warning: Driver loaded event for unknown device %d%n", dev);
  }

  /**
   * Unlike the other notifiers, this queues the tree call directly, with no separate *Impl method.
   */
  protected void driverUnloaded(final int dev) {
    EventDispatcher.enqueue(new Runnable() {
      public void run() {
        deviceTree.removeDriver(dev);
      }
    });
  }

  /**
   * Link speed and width are read once at construction, so the snapshot does not follow later
   * changes in the remote object.
   */
  protected final static class PcieProperties extends PciProperties
      implements PciDevice.LinkProperties {
    private final PciTransferRate linkSpeedCur, linkSpeedMax;
    private final int linkWidthCur, linkWidthMax;

    PcieProperties(CfgdPciDevice pci) {
      super(pci);

      linkSpeedCur = pci.getLinkSpeedCur();
      linkSpeedMax = pci.getLinkSpeedMax();
      linkWidthCur = pci.getLinkWidthCur();
      linkWidthMax = pci.getLinkWidthMax();
    }

    @Override
    public PciTransferRate getLinkSpeedCur() {
      return linkSpeedCur;
    }

    @Override
    public PciTransferRate getLinkSpeedMax() {
      return linkSpeedMax;
    }

    @Override
    public int getLinkWidthCur() {
      return linkWidthCur;
    }

    @Override
    public int getLinkWidthMax() {
      return linkWidthMax;
    }
  }

  /**
   * Copies the PCI identification and location fields once at construction; getRawProperties
   * returns null instead of a map.
   */
  protected static class PciProperties implements PciDevice.Properties {
    private final int vendorID, deviceID, revision, cc, subsysID, ssvid;
    private final int busNum, devNum, funcNum;
    private final String slot;

    PciProperties(CfgdPciDevice pci) {
      vendorID = pci.getVendorID();
      deviceID = pci.getDeviceID();
      revision = pci.getRevision();
      cc = pci.getClassCode();
      subsysID = pci.getSubsysDID();
      ssvid = pci.getSubsysVID();
      busNum = pci.getBusNumber();
      devNum = pci.getDevNumber();
      funcNum = pci.getFuncNumber();
      slot = pci.getSlot();
    }

    @Override
    public Map<?, ?> getRawProperties() {
      return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelravex.system.device.pci.PciDevice.Properties#getVendorID()
     */
    @Override
    public int getVendorID() {
      return vendorID;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelravex.system.device.pci.PciDevice.Properties#getDeviceID()
     */
    @Override
    public int getDeviceID() {
      return deviceID;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelravex.system.device.pci.PciDevice.Properties#getRevision()
     */
    @Override
    public int getRevision() {
      return revision;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelravex.system.device.pci.PciDevice.Properties#getClassCode()
     */
    @Override
    public int getClassCode() {
      return cc;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelravex.system.device.pci.PciDevice.Properties#getSubSystemID()
     */
    @Override
    public int getSubSystemID() {
      return subsysID;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelravex.system.device.pci.PciDevice.Properties#getSubSystemVendorID()
     */
    @Override
    public int getSubSystemVendorID() {
      return ssvid;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelravex.system.device.pci.PciDevice.Properties#getBusNumber()
     */
    @Override
    public int getBusNumber() {
      return busNum;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelravex.system.device.pci.PciDevice.Properties#getDeviceNumber()
     */
    @Override
    public int getDeviceNumber() {
      return devNum;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelravex.system.device.pci.PciDevice.Properties#getFunctionNumber()
     */
    @Override
    public int getFunctionNumber() {
      return funcNum;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelravex.system.device.pci.PciDevice.Properties#getSlot()
     */
    @Override
    public String getSlot() {
      return slot;
    }
  }

  /**
   * Snapshot of the SCSI inquiry, addressing, name and serial fields taken at construction;
   * getRawProperties returns null.
   */
  protected final static class ScsiProperties implements ScsiDevice.Properties {
    private final String prodID, vendID, rev;
    private final int devType, busNum;
    private final long target, lun;
    private final String name, serial;

    ScsiProperties(CfgdScsiDevice scsi) {
      prodID = scsi.getProduct();
      vendID = scsi.getVendor();
      rev = scsi.getRevision();
      devType = scsi.getDevType();
      busNum = scsi.getScsiBus();
      target = scsi.getScsiTarget();
      lun = scsi.getScsiLun();
      name = scsi.getSymbolicName();
      serial = scsi.getSerialNumber();
    }

    @Override
    public Map<?, ?> getRawProperties() {
      return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelravex.system.device.scsi.ScsiDevice.Properties#getProductId()
     */
    @Override
    public String getProductId() {
      return prodID;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelravex.system.device.scsi.ScsiDevice.Properties#getVendorId()
     */
    @Override
    public String getVendorId() {
      return vendID;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelravex.system.device.scsi.ScsiDevice.Properties#getRevision()
     */
    @Override
    public String getRevision() {
      return rev;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelravex.system.device.scsi.ScsiDevice.Properties#getDeviceType()
     */
    @Override
    public int getDeviceType() {
      return devType;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelravex.system.device.scsi.ScsiDevice.Properties#getBusNumber()
     */
    @Override
    public int getBusNumber() {
      return busNum;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelravex.system.device.scsi.ScsiDevice.Properties#getTargetID()
     */
    @Override
    public long getTargetID() {
      return target;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelravex.system.device.scsi.ScsiDevice.Properties#getLun()
     */
    @Override
    public long getLun() {
      return lun;
    }

    public String getSymbolicName() {
      return name;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelravex.system.device.scsi.ScsiDevice.Properties#getSerialNumber()
     */
    @Override
    public String getSerialNumber() {
      return serial;
    }
  }

  /**
   * Couples a driver's descriptive strings with the device it controls, which getControlledDevice
   * returns.
   */
  protected static class DriverProperties implements DeviceDriver.Properties {
    private final Device device;
    private final String name, vendor, description, filename, version;

    DriverProperties(Device device, CfgdDriverInfo driver) {
      // The device is checked before the driver is read, so a null device fails first; a null
      // driver then fails at getName, and a null name fails after all fields are copied.
      if (device == null)
        throw new NullPointerException();

      name = driver.getName();
      vendor = driver.getVendor();
      description = driver.getDescription();
      filename = driver.getFilename();
      version = driver.getVersion();
      this.device = device;

      if (name == null)
        throw new NullPointerException();
    }

    @Override
    public Map<?, ?> getRawProperties() {
      return null;
    }

    @Override
    public Device getControlledDevice() {
      return device;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public String getVendorName() {
      return vendor;
    }

    @Override
    public String getDescription() {
      return description;
    }

    @Override
    public String getFileName() {
      return filename;
    }

    @Override
    public String getVersion() {
      return version;
    }
  }

  /**
   * Has the same four signatures as Host's protected notifiers deviceAdded, deviceRemoved,
   * driverLoaded and driverUnloaded.
   */
  public interface IDiscoveryCallback {
    public void deviceAdded(CfgdSysObj added);

    public void deviceRemoved(int removed);

    public void driverLoaded(int dev, CfgdDriverInfo loaded);

    public void driverUnloaded(int dev);
  }

  /**
   * Allows one factory per base class: registering a second non-null factory for the same class
   * throws IllegalStateException.
   */
  static final void addJavaBaseClassFactory(Class<? extends SystemObject> baseClass,
                                            SystemObject.Factory factory) {
    if (ALL_CLASS_FACTORIES.get(baseClass) != null)
      throw new IllegalStateException("A java class factory is already registered for " +
                                      baseClass.getName());

    ALL_CLASS_FACTORIES.put(baseClass, factory);
  }

  /**
   * Forces loading and static initialization of the class through its own class loader and returns
   * that same class object; a ClassNotFoundException is rethrown wrapped in an Error.
   */
  @SuppressWarnings("unchecked")
  private static <T extends SystemObject> Class<T> initClass(Class<T> clazz) {
    try {
      return (Class<T>) Class.forName(clazz.getName(), true, clazz.getClassLoader());
    } catch (ClassNotFoundException cnfe) {
      throw new Error("Should never be seen", cnfe);
    }
  }
}
