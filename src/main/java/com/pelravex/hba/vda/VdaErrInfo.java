/*
 * Fixed-length view of the adapter's error text. Its size is the length given at construction, and
 * decoding goes through VdaStruct.getString.
 */
package com.pelravex.hba.vda;

import java.nio.ByteBuffer;

/**
 * Last-error text: length ASCII bytes at offset, ended early by a NUL.
 */
class VdaErrInfo extends VdaStruct {

  private final int length;

  VdaErrInfo(int length, ByteBuffer buffer, int offset) {
    super(buffer, offset);
    this.length = length;
  }

  @Override
  public int getSize() {
    return length;
  }

  public String getString() {
    return getString(offset, length);
  }
}
