package com.pelravex.system.device.scsi;

import com.pelravex.service.host.ScsiPassthruService;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A SCSI device.
 */
public class ScsiDevice extends Device {
  /**
   * getInterfaceType is final, so every subclass reports this value.
   */
  private static final String INTERFACE_TYPE = "SCSI";
  private final String location;
  private final String vendorID;
  private final String revision;
  public final Properties properties;
  /**
   * The (int) cast keeps only the low 32 bits of the handle ID. This value identifies the device
   * to ScsiPassthruService.
   */
  private final int sysobj;

  static {
    // Runs once when ScsiDevice is initialized, registering Factory with SystemObject for this
    // class.
    SystemObject.registerBaseClassFactory(ScsiDevice.class, new Factory());
  }

  /**
   * Constructs a SCSI device.
   *
   * @param parent the parent object
   * @param handle a native handle
   * @param properties the OS-independent properties of this device
   */
  ScsiDevice(final Device parent, final Handle handle, final Properties properties) {
    // The product ID doubles as the name. A null product ID falls back to "SCSI device".
    super(parent, handle, properties.getProductId() != null ? properties.getProductId() : "SCSI device", properties);
    sysobj = (int)handle.getId();
    final StringBuilder buf = new StringBuilder(50);
    // -1 means unknown. An unknown bus is omitted from the location, while unknown target or LUN
    // print "Unknown". Example: bus 2, target 5, LUN 0 gives "Bus: 2  Target: 5  LUN: 0".
    final int bus = properties.getBusNumber();
    if (bus != -1)
      buf.append("Bus: ").append(Integer.toString(bus)).append("  ");
    buf.append("Target: ");
    long t = properties.getTargetID();
    if (t != -1L)
      buf.append(Long.toString(t));
    else
      buf.append("Unknown");
    buf.append("  LUN: ");
    t = properties.getLun();
    if (t != -1L)
      buf.append(Long.toString(t));
    else
      buf.append("Unknown");
    location = buf.toString();
    // A null vendor ID or revision becomes "unknown", so the getters never return null.
    String prop = properties.getVendorId();
    vendorID = (prop != null) ? prop : "unknown";
    prop = properties.getRevision();
    revision = (prop != null) ? prop : "unknown";
    this.properties = properties;
  }

  /**
   * Returns the name of the vendor which manufactured this device.
   *
   * @return the name of the vendor
   */
  @Override
  public String getVendorName() {
    return vendorID;
  }

  /**
   * Returns the revision of this device.
   *
   * @return the revision of this device
   */
  @Override
  public String getRevision() {
    return revision;
  }

  /**
   * Returns this device's type.
   *
   * @return the type of this device
   */
  @Override
  public String getDeviceType() {
    // The type number is shown raw. Subclasses replace this with a fixed name.
    return "Unknown SCSI device (type " + properties.getDeviceType() + ")";
  }

  /**
   * Returns the interface used by this device.
   *
   * @return the interface used by this device
   */
  @Override
  public final String getInterfaceType() {
    return INTERFACE_TYPE;
  }

  /**
   * Returns the location of this device.
   *
   * @return the location of this device
   */
  @Override
  public final String getLocation() {
    return location;
  }

  /**
   * These direction codes go to SendCommand0: TRUE maps to XFER_TO_TARGET, FALSE to
   * XFER_TO_INITIATOR, and anything else to XFER_NONE.
   */
  private static final int XFER_TO_INITIATOR = -1, XFER_TO_TARGET = 1, XFER_NONE = 0;

  /**
   * Sends a SCSI command to this device.
   *
   * @param cdb the command to send as a series of bytes
   * @param data the data to send to, or retrieve from the device, based on the {@code direction} argument
   * @param direction the direction of the data
   * @param timeo the timeout
   * @return the result of the SCSI command
   * @throws IOException if an error occurs writing to or from the device
   */
  public final ScsiCommandResult sendCommand(final ByteBuffer cdb, final ByteBuffer data, final Boolean direction, final int timeo) throws IOException {
    // All remaining cdb bytes are consumed, leaving cdb's position at its limit. Direction TRUE
    // sends data and FALSE reads into data. Any other value, null included, means no data phase,
    // because the direction is compared by identity.
    final byte[] cdbArray = new byte[cdb.remaining()];
    cdb.get(cdbArray);
    // The transfer array is sized from data.remaining() in every direction. For reads, the
    // caller's remaining space caps what can come back; with null data the array is empty.
    final byte[] dataArray = new byte[data != null ? data.remaining() : 0];
    // Only outbound data is copied in here. For reads dataArray starts zeroed, and data's position
    // is left unchanged.
    if (direction == Boolean.TRUE)
      data.get(dataArray);
    ScsiPassthruService.DataPhase phase = ScsiPassthruService.DataPhase.NONE;
    if (direction == Boolean.TRUE)
      phase = ScsiPassthruService.DataPhase.OUT;
    else if (direction == Boolean.FALSE)
      phase = ScsiPassthruService.DataPhase.IN;
    System.err.printf("Phase is %s%n", phase);
    final ScsiCommandResult scr = getHost().getService(ScsiPassthruService.class).sendScsiCommand(sysobj, cdbArray, ByteBuffer.wrap(dataArray), phase, timeo);
    // At most the reported transfer count is copied, never more than the array length. With a
    // nonzero position the copy and the flip act on a slice, so data's own position and limit stay
    // put. With position 0, data ends with position 0 and its limit at the copied count: 36 bytes
    // into 512 remaining gives limit 36.
    if (direction == Boolean.FALSE)
          ((data.position() != 0) ? data.slice() : data).put(dataArray, 0, (int)Math.min(scr.getTransferCount(), dataArray.length)).flip();
    
    return scr;
  }

  /*
   * Sends a command through the Linux SCSI generic (sg) driver node of this device.
   */
  private ScsiCommandResult sendLinuxCommand(final ByteBuffer cdb, final ByteBuffer data, final Boolean direction, final int timeo) throws IOException {
    // Request written to the sg node: a 36-byte header in native byte order, then the cdb bytes,
    // then any outbound data. The reply read back is 20 status bytes, then 16 sense bytes, then
    // any inbound data.
    final ByteBuffer sgHeader = ByteBuffer.allocate(36).order(ByteOrder.nativeOrder());
    // The raw properties must map "sg" to a File. Without it the call throws IOException before
    // anything is opened.
    final File sgNode = (File)properties.getRawProperties().get("sg");
    if (sgNode == null)
      throw new IOException("The SCSI generic driver is not attached to this device");
    final RandomAccessFile file = new RandomAccessFile(sgNode, "rw");
    final ByteBuffer senseData;
    final long transfered;
    try {
      // Expected reply length is the 36 header bytes plus, for reads only, the caller's remaining
      // data space. Example: reading into 512 remaining bytes gives 548.
      final int reply_len = sgHeader.capacity() + (direction == Boolean.FALSE ? data.remaining() : 0);
      sgHeader.putInt(4, reply_len);
      // The int at offset 16 is set to 1 only for a cdb of exactly 12 bytes. After the reply, the
      // same offset is read back as packed status bits.
      sgHeader.putInt(16, cdb.remaining() == 12 ? 1 : 0);
      // Example with a 6-byte cdb: writing 512 bytes gives bufsize 554 and osize 554. Reading 512
      // bytes writes only 42, and io stays large enough to receive the 548-byte reply.
      final int bufsize = sgHeader.capacity() + cdb.remaining() + (data != null ? data.remaining() : 0);
      final int osize = direction == Boolean.FALSE ? bufsize - data.remaining() : bufsize;
      final byte[] io = new byte[bufsize];
      // The header goes in from position 0 to its limit of 36, because the absolute putInt calls
      // above do not move its position.
      final ByteBuffer composite = ByteBuffer.wrap(io).put(sgHeader).put(cdb);
      // Data follows the cdb only when osize reaches past it. For a read, or with null data,
      // nothing is appended; otherwise data's remaining bytes are consumed.
      if (osize > composite.position())
        composite.put(data);
      file.write(io, 0, osize);
      senseData = ByteBuffer.allocate(16);
      // Reuses the header buffer for the reply. clear() undoes the earlier put, and the limit
      // drops to 20, so reply bytes 0 to 19 land in sgHeader and 20 to 35 in senseData.
      sgHeader.clear().limit(sgHeader.limit() - senseData.capacity());
      final int in = file.read(io, 0, reply_len);
      // Any short read is an error, including an empty one or end of stream. No partial result is
      // returned.
      if (in != reply_len) {
        System.err.println("Expected SCSI reply length: " + reply_len + ", got: " + in);
        throw new IOException("Command result underrun");
      }
      sgHeader.put(io, 0, sgHeader.limit());
      senseData.put(io, sgHeader.limit(), senseData.remaining());
      // The unsigned int at reply offset 0 counts the whole reply, so subtracting the 36 header
      // bytes leaves the data count. Example: 548 gives 512.
      transfered = (sgHeader.getInt(0) & 0xFFFFFFFFL) - sgHeader.capacity();
      if (direction == Boolean.FALSE) {
        // Limits data to the transferred count and copies it from reply offset 36. The flip then
        // leaves position 0 and the limit at the end of the copied bytes.
        data.limit(data.position() + (int)transfered);
        data.put(io, sgHeader.limit() + senseData.limit(), data.remaining());
        data.flip();
      }
    }
    finally {
      // The finally block closes the node even when the write, the read or the length check
      // throws.
      file.close();
    }
    final int result = sgHeader.getInt(12);
    final int bitfield = sgHeader.getInt(16);
    // Five bits starting at bit 1 are shifted back left by one. Example: bitfield 0x02 yields 2.
    // Host status is bits 6 to 13, and driver status is bits 14 to 21.
    final byte target_status = (byte)(((bitfield >> 1) & 0x1F) << 1);
    final byte host_status = (byte)((bitfield >> 6) & 0xFF);
    final byte driver_status = (byte)((bitfield >> 14) & 0xFF);
    // Response is 2 only when both the result int and the host status are zero. Anything else
    // becomes 1 and is logged.
    final int response = result == 0 && host_status == 0 ? 2 : 1;
    if (response != 2)
      System.err.println("SCSI command result: " + result + ", host status: " + host_status + ", driver status: " + driver_status);

    // Sense data is made readable only for target status 2 or 34. Otherwise it is returned with
    // position and limit both 16, so nothing remains to read.
    if (target_status == 2 || target_status == 34)
      senseData.flip();
    return new ScsiCommandResult(response, target_status, transfered, senseData);
  }

  /**
   * Sends a SCSI command to this device.
   *
   * @param cdb the command to send as a series of bytes
   * @param data the data to send to, or retrieve from the device, based on the {@code direction} argument
   * @param direction the direction of the data
   * @param timeo the timeout
   * @return the result of the SCSI command
   * @throws IOException if an error occurs writing to or from the device
   */
  protected final ScsiCommandResult sendCommand(final byte[] cdb, final byte[] data, final Boolean direction, final int timeo) throws IOException {
    // On Windows the native call receives the physical parent instead of this device. Bus number,
    // target ID and LUN from this device's properties are passed in both cases.
    final Device target = getOperatingSystem().isWindows() ? (Device)getPhysicalParent() : this;
    final int dir = direction == Boolean.TRUE ? XFER_TO_TARGET : direction == Boolean.FALSE ? XFER_TO_INITIATOR : XFER_NONE;
    // Whole arrays are passed at offset 0, and null data is sent with length 0.
    return SendCommand0(target, cdb, 0, cdb.length, data, 0, data == null ? 0 : data.length, dir, timeo, properties.getBusNumber(), properties.getTargetID(), properties.getLun());
  }

  private static native ScsiCommandResult SendCommand0(Device target, byte[] cdb, int cdbOffset, int cdbLength, byte[] data, int dataOffset, int dataLength, int direction, int timeo, int busNumber, long targetId, long lun) throws IOException;

  /**
   * An interface representing a set of device properties that are OS-independent. Properties may be set to -1 or null if they cannot be represented or are not known.
   */
  public interface Properties extends SystemObject.Properties, Serializable {
    /**
     * Gets the product ID.
     *
     * @return the product ID
     */
    String getProductId();

    /**
     * Gets the vendor ID.
     *
     * @return the vendor ID
     */
    String getVendorId();

    /**
     * Gets the revision.
     *
     * @return the revision
     */
    String getRevision();

    /**
     * Gets the serial number.
     *
     * @return the serial number
     */
    String getSerialNumber();

    /**
     * Gets this device's type.
     *
     * @return the type of this device
     */
    int getDeviceType();

    /**
     * Gets the bus number.
     *
     * @return the bus number
     */
    int getBusNumber();

    /**
     * Gets the target ID.
     *
     * @return the target ID
     */
    long getTargetID();

    /**
     * Gets the LUN.
     *
     * @return the LUN
     */
    long getLun();

  }

  /**
   * A factory for {@link ScsiDevice} objects. New ScsiDevice are constructed by passing a parent object, an identifying native handle, and a {@link Properties} object to the {@link #probe(Device,
   * SystemObject.Handle, ScsiDevice.Properties)} method.
   */
  protected static class Factory extends SystemObject.Factory {
    /**
     * This is read once when the class is initialized. Setting it to true logs probe choices and
     * unrecognized device types.
     */
    private static final boolean DEBUG = Boolean.getBoolean("com.pelravex.system.device.scsi.verbose");
    /**
     * Keyed by peripheral device type, with -1 holding the factories for any type. Lists keep
     * registration order and may hold the same factory more than once.
     */
    private static final Map<Integer, Collection<Factory>> FACTORIES = new HashMap<Integer, Collection<Factory>>();

    /**
     * Registers a new factory for any device type. Registering more than one instance of a single factory class is permitted.
     *
     * @param factory the factory to register
     */
    public static final void register(final Factory factory) {
      // -1 is the wildcard key, and it is consulted for every device.
      register(factory, -1);
    }

    /**
     * Registers a new factory to support a specific device type. Registering more than one instance of a single factory class is permitted.
     *
     * @param factory the factory to register
     * @param deviceType the type that this factory can produce
     */
    public static final void register(final Factory factory, final int deviceType) {
      // The first registration for a type creates that type's list.
      Collection<Factory> c = FACTORIES.get(deviceType);
      if (c == null)
        FACTORIES.put(deviceType, c = new ArrayList<Factory>());
      c.add(factory);
    }

    /**
     * Adds specialized probing for SCSI devices.
     *
     * @see SystemObject.Factory#probe(SystemObject, Handle, SystemObject.Properties)
     */
    @Override
    protected final SystemObject probe(final SystemObject parent, final Handle handle, final SystemObject.Properties scsiProps) {
      // The properties must implement ScsiDevice.Properties. Otherwise ClassCastException is
      // thrown here, outside the per-factory catch.
      final Properties props = (Properties)scsiProps;
      Collection<Factory> c = null;
      // For a known type, the type-specific factories are merged with the wildcard ones. For type
      // -1 only the wildcard factories are asked.
      final int devType = props.getDeviceType();
      if (devType == -1)
        c = FACTORIES.get(-1);
      else
        c = merge(FACTORIES.get(devType), FACTORIES.get(-1));
      // With no registered factories, the built-in mapping decides the class, and its probe is
      // started directly.
      if (c == null) {// no factories available
        final Probe probe = probe((Device)parent, handle, props);
        probe.start();
        return probe.getSystemObject();
      }
      // PROBE_EMPTY starts at Integer.MIN_VALUE so any real probe can beat it. Only a strictly
      // greater compareTo replaces the best, so on a tie the earlier factory wins, and probes
      // without an object are skipped.
      Probe highest = Probe.PROBE_EMPTY;
      for (final Factory f : c)
        try {
          final Probe p = f.probe((Device)parent, handle, props);
          if (p != null && p.compareTo(highest) > 0) // only interested in higher scores
            if (p.getSystemObject() == null)
              System.err.println("Warning: Ignoring SCSI probe with score of " + p.getScore() + " that has no object"); // null probe
            else {
              if (DEBUG)
                probeMessage(p, highest, true);
              highest = p;
            }
          else if (DEBUG) // low score
            probeMessage(highest, p, false);
        }
        catch (final Throwable th) { // failure
          // A factory that throws is logged and skipped, and the remaining factories are still
          // asked.
          th.printStackTrace();
        }
      // This parses as "null, or (score below DEFAULT and type known)". A known type falls back to
      // the built-in mapping when no factory scored at least DEFAULT, including when all failed.
      // For type -1 there is no fallback, and an unmatched search returns PROBE_EMPTY's null
      // object.
      if (highest == null || highest.getScore() < Probe.DEFAULT && devType != -1) // no or bogus probe, so fall back on default
        highest = probe((Device)parent, handle, props);
      // Only the winning probe is started. Devices built by losing probes are never started here.
      highest.start();
      return highest.getSystemObject();
    }

    /**
     * Probes a device to determine the type of {@link ScsiDevice} that should be created as a result. Returns a new {@link ScsiDevice} object and a probe score of {@link Probe#DEFAULT}. Subclasses
     * may override this method to return a different object.
     *
     * @param parent the parent {@link Device} that contains this device
     * @param handle a handle to the native device
     * @param scsiProps the per-platform properties object
     * @return a probe object that determines which {@link ScsiDevice} object to create
     */
    protected Probe probe(final Device parent, final Handle handle, final Properties scsiProps) {
      // Types without a case become a plain ScsiDevice, which shows the raw type number. Every
      // result scores MATCH_DEVICE_TYPE, which equals DEFAULT, so the caller's fallback check
      // never replaces it.
      final int devType = scsiProps.getDeviceType();
      ScsiDevice device = null;
      switch (devType) {
        case ScsiDirectAccessDevice.DEVICE_TYPE:
          device = new ScsiDirectAccessDevice(parent, handle, scsiProps);
          break;
        case 5:
          device = new ScsiCdRomDevice(parent, handle, scsiProps);
          break;
        case ScsiMediumChangerDevice.DEVICE_TYPE:
          device = new ScsiMediumChangerDevice(parent, handle, scsiProps);
          break;
        case ScsiStorageArrayController.DEVICE_TYPE:
          device = new ScsiStorageArrayController(parent, handle, scsiProps);
          break;
        case ScsiOpticalCardReaderDevice.DEVICE_TYPE:
          device = new ScsiOpticalCardReaderDevice(parent, handle, scsiProps);
          break;
        case ScsiSequentialAccessDevice.DEVICE_TYPE:
          device = new ScsiSequentialAccessDevice(parent, handle, scsiProps);
          break;
        case ScsiPrinterDevice.DEVICE_TYPE:
          device = new ScsiPrinterDevice(parent, handle, scsiProps);
          break;
        case ScsiProcessorDevice.DEVICE_TYPE:
          device = new ScsiProcessorDevice(parent, handle, scsiProps);
          break;
        case ScsiWormDevice.DEVICE_TYPE:
          device = new ScsiWormDevice(parent, handle, scsiProps);
          break;
        case ScsiScannerDevice.DEVICE_TYPE:
          device = new ScsiScannerDevice(parent, handle, scsiProps);
          break;
        case ScsiOpticalMemoryDevice.DEVICE_TYPE:
          device = new ScsiOpticalMemoryDevice(parent, handle, scsiProps);
          break;
        case ScsiEnclosureServicesDevice.DEVICE_TYPE:
          device = new ScsiEnclosureServicesDevice(parent, handle, scsiProps);
          break;
        case 16:
          device = new ScsiBridgeDevice(parent, handle, scsiProps);
          break;
        case 9:
          device = new ScsiCommunicationsDevice(parent, handle, scsiProps);
          break;
        case ScsiSimplifiedDirectAccessDevice.DEVICE_TYPE:
          device = new ScsiSimplifiedDirectAccessDevice(parent, handle, scsiProps);
          break;
        case ScsiUnknownDevice.DEVICE_TYPE:
          device = new ScsiUnknownDevice(parent, handle, scsiProps);
          break;
        default:
          if (DEBUG)
            System.err.println("Unrecognized SCSI device: " + handle);
          device = new ScsiDevice(parent, handle, scsiProps);
          break;
      }
      return new Probe(device, Probe.MATCH_DEVICE_TYPE);
    }

    /**
     * A probe that determines which type of {@link ScsiDevice} should be created, if any.
     */
    protected static class Probe extends SystemObject.Factory.Probe {
      /**
       * Probe score set if the device type of a SCSI device is known.
       */
      public static final int MATCH_DEVICE_TYPE = 2400;
      /**
       * Probe score set if the vendor id of a SCSI device is known.
       */
      public static final int MATCH_VENDOR_ID = 1200;
      /**
       * Probe score set if the product id of a SCSI device is known.
       */
      public static final int MATCH_PRODUCT_ID = 600;
      /**
       * Probe score set if the revision level of a SCSI device is known.
       */
      public static final int MATCH_REVISION_LEVEL = 300;
      /**
       * DEFAULT equals MATCH_DEVICE_TYPE, so a known-type device needs a factory score at least
       * this high to escape the fallback. The three lower scores together total 2100, still below
       * 2400.
       */
      static final int DEFAULT = MATCH_DEVICE_TYPE;
      static final Probe PROBE_EMPTY = new Probe(null, Integer.MIN_VALUE); // dummy

      final ScsiDevice scsiDevice;

      /**
       * Constructs a new object with the given probe score.
       *
       * @param scsiDevice the device created by the probe
       * @param score the score
       */
      public Probe(final ScsiDevice scsiDevice, final int score) {
        super(scsiDevice, score);
        this.scsiDevice = scsiDevice;
      }
    }
  }
}
