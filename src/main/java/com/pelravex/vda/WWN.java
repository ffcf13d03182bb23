/*
 * Wraps a port-name byte array read from offset 0; getData returns the bytes through toBytes.
 */
package com.pelravex.vda;

import com.pelravex.hba.WWNImpl;

/**
 * An 8-byte port name; equals, hashCode and the colon-separated hex toString come from WWNImpl.
 */
public class WWN extends WWNImpl
{
  public WWN(byte[] data)
  {
    super(data, 0);
  }
  
  public byte[] getData()
  {
    return toBytes();
  }
}
