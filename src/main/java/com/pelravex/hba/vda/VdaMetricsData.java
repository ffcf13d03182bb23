/*
 * Read-only view of one per-device record in the metrics reply; VdaMetricsInfo.getMetricsData
 * creates one per record at dataOffset + i*144. Each getter reads its fixed offset from the shared
 * buffer at call time, in the buffer's byte order. Values therefore change if the buffer is reused
 * for another request, and a record must not be read after that if its old values are wanted.
 */
package com.pelravex.hba.vda;

import java.nio.ByteBuffer;

/**
 * One 144-byte metrics record: device index (int) at 0, flags (int) at 4, then seventeen longs
 * from 8 in the order of the getters below.
 */
class VdaMetricsData extends VdaStruct {

  /**
   * Eight header bytes plus seventeen 8-byte longs: 8 + 17*8 = 144, so the last field,
   * miscompares, sits at 136.
   */
  public static final int SIZE = 144;

  VdaMetricsData(ByteBuffer buffer, int offset) {
    super(buffer, offset);
  }

  @Override
  public int getSize() {
    return SIZE;
  }

  public int getDeviceIndex() {
    return buffer.getInt(offset);
  }

  public int getFlags() {
    // Returned as a raw int; no flag bits are decoded here.
    return buffer.getInt(offset + 4);
  }

  public long getTotalReadData() {
    return buffer.getLong(offset + 8);
  }

  public long getTotalWriteData() {
    return buffer.getLong(offset + 16);
  }

  public long getTotalReadIO() {
    return buffer.getLong(offset + 24);
  }

  public long getTotalWriteIO() {
    return buffer.getLong(offset + 32);
  }

  public long getReadStartTime() {
    return buffer.getLong(offset + 40);
  }

  public long getReadStopTime() {
    return buffer.getLong(offset + 48);
  }

  public long getWriteStartTime() {
    return buffer.getLong(offset + 56);
  }

  public long getWriteStopTime() {
    return buffer.getLong(offset + 64);
  }

  public long getReadMaxIOTime() {
    return buffer.getLong(offset + 72);
  }

  public long getWriteMaxIOTime() {
    return buffer.getLong(offset + 80);
  }

  public long getReadTotalIOTime() {
    return buffer.getLong(offset + 88);
  }

  public long getWriteTotalIOTime() {
    return buffer.getLong(offset + 96);
  }

  public long getTotalReadErrors() {
    return buffer.getLong(offset + 104);
  }

  public long getTotalWriteErrors() {
    return buffer.getLong(offset + 112);
  }

  public long getRecoveredReadErrors() {
    return buffer.getLong(offset + 120);
  }

  public long getRecoveredWriteErrors() {
    return buffer.getLong(offset + 128);
  }

  public long getMiscompares() {
    return buffer.getLong(offset + 136);
  }
}
