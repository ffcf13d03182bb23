/*
 * Request and reply view for drive health. A caller sets the request type, the adapter fills the
 * same buffer, and the getters decode the status and attributes from it. The attribute objects are
 * views on the shared buffer rather than copies, so they read whatever the buffer holds when they
 * are called.
 */
package com.pelravex.hba.vda;

import java.nio.ByteBuffer;

/**
 * 48-byte drive health structure at offset 0: request type at 0 (1 cached, 2 fresh, 3 set enable,
 * 4 get enable), monitoring enabled at 1, SMART status at 2 (0 OK, 1 threshold exceeded, anything
 * else none reported) and attribute count at 3. The attributes, 16 bytes each, start at dataOffset.
 */
class VdaDhInfo extends VdaStruct {

  public static final int SIZE = 48;

  private final int dataOffset;

  VdaDhInfo(ByteBuffer buffer, int dataOffset) {
    super(buffer, 0);
    this.dataOffset = dataOffset;
  }

  @Override
  public int getSize() {
    return SIZE;
  }

  VdaDhInfo setRequestType(byte type) {
    buffer.put(0, type);
    return this;
  }

  public boolean getHealthEnabled() {
    return buffer.get(1) != 0;
  }

  public void setHealthEnabled(boolean enabled) {
    buffer.put(1, (byte) (enabled ? 1 : 0));
  }

  /**
   * Three-way result, so callers must handle null as well as both boolean values.
   */
  public Boolean getSmartStatus() {
    switch (buffer.get(2)) {
    case 0:
      return Boolean.TRUE;
    case 1:
      return Boolean.FALSE;
    default:
      return null;
    }
  }

  public VdaDhSmart[] getSmartAttrs() {
    // The count byte is masked so it reads 0 to 255 rather than a negative value. For example,
    // 0x90 gives 144 attributes, the i-th at dataOffset + 16*i.
    VdaDhSmart[] attrs = new VdaDhSmart[buffer.get(3) & 0xff];
    for (int i = 0; i < attrs.length; i++) {
      attrs[i] = new VdaDhSmart(buffer, dataOffset + i * VdaDhSmart.SIZE);
    }
    return attrs;
  }
}
