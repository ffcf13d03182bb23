/*
 * Base for fixed-layout views onto a ByteBuffer that other views may share. Subclasses pass their
 * start offset and report their size, then use these helpers to move raw bytes and ASCII strings
 * at absolute positions.
 */
package com.pelravex.hba.vda;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Base of the VDA structures: a view of getSize() bytes from offset in a shared buffer. The helpers
 * take absolute buffer positions and leave the buffer's position and limit unchanged.
 */
abstract class VdaStruct {

  /**
   * Bytes above 0x7F decode as replacement characters. Characters outside ASCII encode as '?'.
   */
  private static final Charset ASCII = Charset.forName("US-ASCII");

  protected final ByteBuffer buffer;
  protected final int offset;

  VdaStruct(ByteBuffer buffer, int offset) {
    this.buffer = buffer;
    this.offset = offset;
  }

  public abstract int getSize();

  /**
   * ASCII text up to the first NUL within len bytes, trimmed.
   */
  String getString(int off, int len) {
    byte[] b = getData(off, len);
    int end = 0;
    // Scans for the first NUL and uses the whole field if there is none. For example, "ABC\0XY"
    // with len 6 yields "ABC", and trim then drops any surrounding spaces.
    while (end < len && b[end] != 0)
      end++;
    return new String(b, 0, end, ASCII).trim();
  }

  /**
   * Writes at most len bytes of str and zero-fills the rest of the field.
   */
  void setString(String str, int off, int len) {
    byte[] b = str.getBytes(ASCII);
    // Clearing first means a shorter new string leaves none of the old bytes behind; a longer one
    // is cut at len.
    fillData(off, len, (byte) 0);
    setData(b, off, Math.min(b.length, len));
  }

  byte[] getData(int off, int len) {
    // A duplicate shares the content but has its own position, so positioning it leaves this
    // buffer's position and limit untouched.
    byte[] b = new byte[len];
    ((ByteBuffer) buffer.duplicate().position(off)).get(b);
    return b;
  }

  void setData(byte[] b, int off, int len) {
    ((ByteBuffer) buffer.duplicate().position(off)).put(b, 0, len);
  }

  void fillData(int off, int len, byte value) {
    // Absolute puts, one byte at a time, so the buffer's position is not moved.
    for (int i = 0; i < len; i++)
      buffer.put(off + i, value);
  }
}
