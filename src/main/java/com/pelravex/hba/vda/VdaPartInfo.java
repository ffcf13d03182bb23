/*
 * View of one partition record. It lives either inside a reply buffer at a given offset, or in its
 * own 88-byte native-order buffer used to build a request. The getters and setters read and write
 * fixed offsets in place. The name fields go through VdaStruct's NUL-terminated ASCII helpers.
 */
package com.pelravex.hba.vda;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 88-byte partition structure at offset: group name (16) at 0, partition number (int) at 16,
 * target id (short) at 20, LUN (short) at 22, start LBA (long) at 24, size in blocks (long) at 32,
 * block size (int) at 40, flags at 44 (0x01 mapped, 0x02 write caching), serial number (32) at 48.
 */
class VdaPartInfo extends VdaStruct {

  public static final int SIZE = 88;

  private static final byte FLAG_MAPPED = 0x01;
  private static final byte FLAG_WRITE_CACHE = 0x02;

  VdaPartInfo(ByteBuffer buffer, int offset) {
    super(buffer, offset);
  }

  VdaPartInfo(String group) {
    // A fresh zeroed array in platform byte order, so unset fields start as 0 and multi-byte
    // fields use native order; the record sits at offset 0.
    super(ByteBuffer.wrap(new byte[SIZE]).order(ByteOrder.nativeOrder()), 0);
    setGroupName(group);
  }

  @Override
  public int getSize() {
    return SIZE;
  }

  public String getGroupName() {
    return getString(offset, 16);
  }

  public void setGroupName(String name) {
    setString(name, offset, 16);
  }

  public int getPartNo() {
    return buffer.getInt(offset + 16);
  }

  public void setPartNo(int partNo) {
    buffer.putInt(offset + 16, partNo);
  }

  /**
   * Reads a signed short, so stored values above 32767 come back negative. setTargetId keeps only
   * the low 16 bits, so 65537 is stored as 1.
   */
  public int getTargetId() {
    return buffer.getShort(offset + 20);
  }

  public void setTargetId(int target) {
    buffer.putShort(offset + 20, (short) target);
  }

  public int getLun() {
    return buffer.getShort(offset + 22);
  }

  public void setLun(int lun) {
    buffer.putShort(offset + 22, (short) lun);
  }

  public long getStartLBA() {
    return buffer.getLong(offset + 24);
  }

  public long getPartSize() {
    return buffer.getLong(offset + 32);
  }

  public void setPartSize(long blocks) {
    buffer.putLong(offset + 32, blocks);
  }

  public int getBlockSize() {
    return buffer.getInt(offset + 40);
  }

  public boolean isMapped() {
    // Tests one bit of the flag byte; a flag byte of 0x03 reports both mapped and write caching.
    return (buffer.get(offset + 44) & FLAG_MAPPED) != 0;
  }

  public boolean getWriteCaching() {
    return (buffer.get(offset + 44) & FLAG_WRITE_CACHE) != 0;
  }

  public String getSerialNumber() {
    // The serial number spans bytes 48 to 79; the last 8 of the 88 bytes are not read by any
    // getter.
    return getString(offset + 48, 32);
  }
}
