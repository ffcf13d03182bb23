/*
 * Sends CLI text as ASCII and reads the reply back from the same buffer.
 */
package com.pelravex.hba.vda;

import java.nio.charset.Charset;

/**
 * CLI ioctl. The command area holds the text length at 20. The text sits NUL-terminated in the
 * 4096-byte data area at 272: the command on the way in, the reply on the way out.
 */
class IoctlCliCmd extends HwVdaIoctl {

  private static final Charset ASCII = Charset.forName("US-ASCII");

  IoctlCliCmd(String command) {
    super(0, HwVdaFunc.CLI, 128, 4096);
    // Non-ASCII characters turn into '?' when encoded.
    byte[] text = command.getBytes(ASCII);
    data.putInt(COMMAND_OFFSET + 4, text.length);
    System.arraycopy(text, 0, data.array(), DATA_OFFSET, text.length);
  }

  String getResult() {
    int end = DATA_OFFSET;
    // The scan stops at the first NUL or at the end of the buffer, so a reply "OK\0" gives "OK".
    while (end < data.capacity() && data.get(end) != 0)
      end++;
    return new String(data.array(), DATA_OFFSET, end - DATA_OFFSET, ASCII);
  }
}
