/*
 * Builds a management ioctl with a fixed header and a VDA structure area at offset 32. The header
 * holds the sub-function at 16, the scan generation at 17, the device index at 18 and the
 * structure length at 20. Larger buffers also get a little-endian extended area at offset 272.
 * Constructors record the structure length for the chosen type, and the static factories choose
 * legacy or versioned info types by version number. The as* methods wrap the same buffer in typed
 * views, so they read the reply in place rather than a copy.
 */
package com.pelravex.hba.vda;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class IoctlMgtCmd extends HwVdaIoctl {
  private static final int VDA_OFFSET = 32;

  /**
   * Slice starting at the VDA structure, so views built on it address the structure from offset 0.
   */
  private final ByteBuffer vda;
  /**
   * Extended area after the 240-byte VDA structure; null when the buffer limit is 272 or less.
   */
  private final ByteBuffer dma;

  IoctlMgtCmd(byte func, Class<? extends VdaStruct> type, int scanGen) {
    this(func, type, 0, scanGen);
  }

  IoctlMgtCmd(byte func, Class<? extends VdaStruct> type, int dataLength,
      int scanGen) {
    super(0, HwVdaFunc.MGT, 128, dataLength);

    setMgtFunc(func); // offset 16
    setScanGen((byte) scanGen); // offset 17

    // Runs after the header bytes are set so offset 20 matches the type; an unknown type throws
    // here.
    updateLength(type);

    ByteBuffer tmp = data.duplicate();
    this.vda = ((ByteBuffer) tmp.position(VDA_OFFSET)).slice();
    // slice() always returns big-endian, so the parent's byte order is copied over explicitly.
    vda.order(data.order());
    // an extended data area, if present, follows the VDA structure
    if (tmp.limit() > VDA_OFFSET + 240) {
      // Example: a limit of 400 leaves 128 bytes in the extended area.
      tmp.position(VDA_OFFSET + 240);
      this.dma = tmp.slice().order(ByteOrder.LITTLE_ENDIAN);
    }
    else
      this.dma = null;
  }

  IoctlMgtCmd(byte func, VdaStruct structure, int scanGen) {
    // A null structure gives a command with structure length 0 and nothing copied.
    this(func, structure != null ? structure.getClass() : null, scanGen);
    if (structure != null) {
      setData(structure);
    }
  }

  static IoctlMgtCmd newDevInfoCmd(byte func, int version, int scanGen) {
    if (version == 0) {
      return new IoctlMgtCmd(func, VdaDevInfo.class, scanGen);
    }
    // The versioned struct is sized from its version, and the version is written through the
    // extended-area view that asDevInfo returns when dma exists.
    IoctlMgtCmd ioctl = new IoctlMgtCmd(func, VdaDevInfo2.class,
        VdaDevInfo2.getSize(version), scanGen);
    ((VdaDevInfo2)ioctl.asDevInfo()).setVersion(version);
    return ioctl;
  }

  static IoctlMgtCmd newGrpInfoCmd(byte func, int version, int scanGen) {
    if (version == 0) {
      return new IoctlMgtCmd(func, VdaGrpInfo.class, scanGen);
    }
    IoctlMgtCmd ioctl =  new IoctlMgtCmd(func, VdaGrpInfo2.class,
        VdaGrpInfo2.getSize(version), scanGen);
    ((VdaGrpInfo2)ioctl.asGrpInfo()).setVersion(version);
    return ioctl;
  }

  static IoctlMgtCmd newGrpInfoCmd(byte func, VdaGrpInfo struct, int scanGen) {
    int version = struct.getVersion();
    if (version == 0) {
      return new IoctlMgtCmd(func, struct, scanGen);
    }
    IoctlMgtCmd ioctl =  new IoctlMgtCmd(func, VdaGrpInfo2.class,
        VdaGrpInfo2.getSize(version), scanGen);
    // Unlike the class-based factory, no version is written here; the bytes of struct are copied
    // as they are.
    return ioctl.setData(struct);
  }

  @Override
  public int getLength() {
    // Reports the whole buffer, header and both data areas, not the structure length at offset 20.
    return data.capacity();
  }

  private void setMgtFunc(byte func) {
    data.put(16, func);
  }

  public int getScanGen() {
    // Masked to unsigned, so a stored byte of -1 reads as 255.
    return data.get(17) & 0xFF;
  }

  void setScanGen(byte gen) {
    data.put(17, gen);
  }

  void setDevIndex(short index) {
    data.putShort(18, index);
  }

  public int getDevIndex() {
    // Unsigned read: a stored 0xFFFF reads as 65535, not -1.
    return data.getShort(18) & 0xFFFF;
  }

  public VdaPartInfo copyPartInfo() {
    byte[] partInfo = new byte[88];
    // Indexes the backing array directly, giving a detached 88-byte copy that later writes to the
    // command do not affect.
    System.arraycopy(data.array(), VDA_OFFSET, partInfo, 0, partInfo.length);
    return new VdaPartInfo(ByteBuffer.wrap(partInfo).order(data.order()), 0);
  }

  public VdaDevInfo asDevInfo() {
    // Uses the versioned view when an extended area exists, otherwise the legacy view at offset
    // 32.
    if (dma == null)
      return new VdaDevInfo(getDevIndex(), data, VDA_OFFSET);
    else
      return new VdaDevInfo2(getDevIndex(), dma);
  }

  public VdaGrpInfo asGrpInfo() {
    if (dma == null)
      return new VdaGrpInfo(data, VDA_OFFSET);
    else
      return new VdaGrpInfo2(dma);
  }

  public VdaPartInfo asPartInfo() {
    return new VdaPartInfo(data, VDA_OFFSET);
  }

  public VdaErrInfo asErrInfo() {
    // The length field at offset 20 is passed along with the buffer.
    return new VdaErrInfo(data.getInt(20), data, VDA_OFFSET);
  }

  public VdaDhInfo asDhInfo() {
    return new VdaDhInfo(vda, 40 * 6);
  }

  public VdaMetricsInfo asMetricsInfo() {
    return new VdaMetricsInfo(vda, 40 * 6);
  }

  public VdaScheduleInfo asScheduleInfo() {
    return new VdaScheduleInfo(vda);
  }

  public VdaNvCacheInfo asNvCacheInfo() {
    return new VdaNvCacheInfo(vda);
  }

  public VdaBuzzerInfo asBuzzerInfo() {
    return new VdaBuzzerInfo(vda);
  }

  public VdaAdapterInfo asAdapterInfo() {
    return new VdaAdapterInfo(vda);
  }

  void updateLength(Class<? extends VdaStruct> type) {
    // Maps each known type to the value written at offset 20; null and the two versioned types get
    // 0, and any other type throws IllegalArgumentException.
    if (type == null)
      setStructLength(0);
    else if (VdaDevInfo.class.equals(type))
      setStructLength(112);
    else if (VdaDevInfo2.class.equals(type))
      setStructLength(0);
    else if (VdaGrpInfo2.class.equals(type))
      setStructLength(0);
    else if (VdaGrpInfo.class.equals(type))
      setStructLength(112);
    else if (VdaPartInfo.class.equals(type))
      setStructLength(88);
    else if (VdaErrInfo.class.equals(type))
      setStructLength(112);
    else if (VdaDhInfo.class.equals(type))
      setStructLength(48);
    else if (VdaMetricsInfo.class.equals(type))
      setStructLength(80);
    else if (VdaScheduleInfo.class.equals(type))
      setStructLength(112);
    else if (VdaNvCacheInfo.class.equals(type))
      setStructLength(112);
    else if (VdaBuzzerInfo.class.equals(type))
      setStructLength(112);
    else if (VdaAdapterInfo.class.equals(type))
      setStructLength(VdaAdapterInfo.SIZE);
    else 
      throw new IllegalArgumentException("Unknown structure: " + type);
  }

  private void setStructLength(int length) {
    data.putInt(20, length);
  }

  private IoctlMgtCmd setData(VdaStruct structure) {
    int size = structure.getSize();
    ByteBuffer dst;
    // Versioned group info goes to the extended area with length 0, devinfo2 is rejected, and
    // every other type goes to the VDA area with its own size as length.
    if (structure instanceof VdaGrpInfo2) {
      setStructLength(0);
      dst = dma;
    } else if (structure instanceof VdaDevInfo2) {
      throw new IllegalArgumentException("can't set devinfo2");
    } else {
      setStructLength(size);
      dst = vda;
    }
    ByteBuffer src = structure.buffer.duplicate();
    // Copies size bytes from the structure's offset, e.g. offset 32 and size 112 copies bytes 32
    // through 143.
    if (structure.offset != 0) {
      src.position(structure.offset).limit(structure.offset + size);
    }
    else {
      src.limit(size);
    }
    // clear() rewinds the destination so views built later read from its start.
    dst.put(src).clear();
    return this;
  }
}
