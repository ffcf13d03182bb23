/*
 * Writes a buzzer request into a shared buffer. setActivated returns this, so a caller can chain
 * setDuration after it.
 */
package com.pelravex.hba.vda;

import java.nio.ByteBuffer;

/**
 * 112-byte buzzer structure at offset 0: activated at 0 (0 or 1), duration (int) at 4.
 */
class VdaBuzzerInfo extends VdaStruct {

  public static final int SIZE = 112;

  VdaBuzzerInfo(ByteBuffer buffer) {
    super(buffer, 0);
  }

  @Override
  public int getSize() {
    return SIZE;
  }

  VdaBuzzerInfo setActivated(boolean on) {
    buffer.put(0, (byte) (on ? 1 : 0));
    return this;
  }

  void setDuration(int duration) {
    // The int is written in the buffer's byte order.
    buffer.putInt(4, duration);
  }
}
