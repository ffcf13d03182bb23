/*
 * An immutable pair of status bytes that is compared by value; the getters box each byte into a
 * Byte.
 */
package com.pelravex.vda.sensor;

/**
 * One reading of the CacheAssure sensor: the status codes of the power module (super capacitor)
 * and of the NV cache memory card, as the adapter reports them.
 */
public final class CacheAssureData
{
  private final byte superCap;
  private final byte nvCache;

  public CacheAssureData(byte superCap, byte nvCache)
  {
    this.superCap = superCap;
    this.nvCache = nvCache;
  }

  public Number getSuperCap() { return superCap; }

  public Number getNvCache() { return nvCache; }

  @Override
  public boolean equals(Object o)
  {
    if (o instanceof CacheAssureData)
    {
      CacheAssureData d = (CacheAssureData) o;

      return superCap == d.superCap && nvCache == d.nvCache;
    }
    else return false;
  }

  @Override
  public int hashCode()
  {
    // Sign-extends superCap into bit 8 and above, and puts nvCache in the low byte. The mask keeps
    // a negative nvCache from setting the high bits: for example, superCap 1 and nvCache -1 give
    // 0x100 | 0xFF = 511.
    return superCap << 8 | nvCache & 0xFF;
  }
}
