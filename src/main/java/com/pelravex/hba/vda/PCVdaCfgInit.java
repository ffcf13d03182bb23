/*
 * Views the eight-byte INIT reply inside a shared buffer at a given offset.
 */
package com.pelravex.hba.vda;

import java.nio.ByteBuffer;
import java.util.Calendar;

/**
 * Reply to the VDA_CFG_INIT configuration request: the release version as 4 ASCII characters at
 * offset (e.g. "4.10") and the firmware time at offset + 4 (int, seconds since 1970 UTC).
 */
class PCVdaCfgInit extends VdaStruct {

  public static final int SIZE = 8;

  PCVdaCfgInit(ByteBuffer buffer, int offset) {
    super(buffer, offset);
  }

  @Override
  public int getSize() {
    return SIZE;
  }

  /**
   * The first character is the most significant byte, so "4.10" gives 0x342E3130.
   */
  public int getReleaseVersion() {
    // ByteBuffer.wrap is big-endian, so the order holds whatever the order of the shared buffer.
    return ByteBuffer.wrap(getData(offset, 4)).getInt();
  }

  public Calendar getDate() {
    Calendar cal = Calendar.getInstance();
    // Multiplying by 1000L works in long, so 1000000000 s gives 1000000000000 ms without overflow;
    // the Calendar uses the default time zone.
    cal.setTimeInMillis(buffer.getInt(offset + 4) * 1000L);
    return cal;
  }
}
