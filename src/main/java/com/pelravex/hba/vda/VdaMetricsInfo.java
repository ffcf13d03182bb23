/*
 * Builds a metrics request in place and decodes its reply. The chained setters fill the header,
 * and setDeviceIndexes writes the count and the index list. After the adapter answers in the same
 * buffer, getMetricsData wraps each record as a VdaMetricsData view.
 */
package com.pelravex.hba.vda;

import java.nio.ByteBuffer;

/**
 * 80-byte metrics structure at offset 0: data version at 0, metrics action at 1 (1 start, 2 stop,
 * 3 read, 4 reset), drive test action at 2, device index count (short) at 4, record count (short,
 * set by the reply) at 6 and up to 32 device indexes (shorts) from 16. A count of 0 selects every
 * device. The 144-byte records start at dataOffset.
 */
class VdaMetricsInfo extends VdaStruct {

  public static final int SIZE = 80;

  private final int dataOffset;

  VdaMetricsInfo(ByteBuffer buffer, int dataOffset) {
    super(buffer, 0);
    this.dataOffset = dataOffset;
  }

  @Override
  public int getSize() {
    return SIZE;
  }

  VdaMetricsInfo setMetricsDataVersion(byte version) {
    buffer.put(0, version);
    return this;
  }

  VdaMetricsInfo setMetricsAction(byte action) {
    buffer.put(1, action);
    return this;
  }

  VdaMetricsInfo setDriveTestAction(byte action) {
    buffer.put(2, action);
    return this;
  }

  /**
   * null sends no list.
   */
  void setDeviceIndexes(short[] indexes) {
    // A null array and an empty array both write a count of 0, which selects every device.
    int count = (indexes == null) ? 0 : indexes.length;
    buffer.putShort(4, (short) count);
    for (int i = 0; i < count; i++) {
      buffer.putShort(16 + 2 * i, indexes[i]);
    }
  }

  /**
   * Returns null when the reply carries a data version other than 0.
   */
  VdaMetricsData[] getMetricsData() {
    if (buffer.get(0) != 0)
      return null;
    // The record count comes from offset 6, written by the reply. For example, a count of 3 yields
    // views at dataOffset, dataOffset+144 and dataOffset+288.
    VdaMetricsData[] data = new VdaMetricsData[buffer.getShort(6)];
    for (int i = 0; i < data.length; i++) {
      data[i] = new VdaMetricsData(buffer, dataOffset + i * VdaMetricsData.SIZE);
    }
    return data;
  }
}
