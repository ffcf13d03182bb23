/*
 * Read-only view of the cache-protection status reply. Both status bytes are returned raw, with no
 * decoding of their values.
 */
package com.pelravex.hba.vda;

import java.nio.ByteBuffer;

/**
 * 112-byte CacheAssure structure at offset 0: super capacitor status at 0, NV cache status at 1.
 */
class VdaNvCacheInfo extends VdaStruct {

  public static final int SIZE = 112;

  VdaNvCacheInfo(ByteBuffer buffer) {
    super(buffer, 0);
  }

  @Override
  public int getSize() {
    return SIZE;
  }

  public byte getSuperCapStatus() {
    return buffer.get(0);
  }

  public byte getNvCacheStatus() {
    return buffer.get(1);
  }
}
