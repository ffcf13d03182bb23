/*
 * View of one SMART attribute inside the health reply buffer, created by VdaDhInfo.getSmartAttrs
 * at its offset. Each getter reads the buffer live.
 */
package com.pelravex.hba.vda;

import java.nio.ByteBuffer;

/**
 * One 16-byte SMART attribute: id at 0, current at 1, worst at 2, threshold at 3, raw value (6,
 * least significant byte first) at 4 and status flags at 10.
 */
class VdaDhSmart extends VdaStruct {

  public static final int SIZE = 16;

  VdaDhSmart(ByteBuffer buffer, int offset) {
    super(buffer, offset);
  }

  @Override
  public int getSize() {
    return SIZE;
  }

  public byte getAttributeID() {
    return buffer.get(offset);
  }

  public byte getCurrentVal() {
    return buffer.get(offset + 1);
  }

  public byte getWorstVal() {
    return buffer.get(offset + 2);
  }

  public byte getThreshold() {
    return buffer.get(offset + 3);
  }

  /**
   * Most significant byte first.
   */
  public byte[] getRawData() {
    byte[] raw = new byte[6];
    for (int i = 0; i < raw.length; i++) {
      // Reverses the byte order. Buffer bytes 01 02 03 04 05 06 at offset+4 come back as raw 06 05
      // 04 03 02 01, so raw[0] holds the byte from offset+9.
      raw[raw.length - 1 - i] = buffer.get(offset + 4 + i);
    }
    return raw;
  }

  public byte getStatus() {
    return buffer.get(offset + 10);
  }
}
