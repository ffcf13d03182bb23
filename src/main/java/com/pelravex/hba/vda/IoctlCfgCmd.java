/*
 * Builds a CFG request that carries only a sub-function and reads the INIT reply from the same
 * buffer.
 */
package com.pelravex.hba.vda;

/**
 * Configuration ioctl without a data area: the sub-function sits at 16 and the reply structure at
 * 32.
 */
class IoctlCfgCmd extends HwVdaIoctl {

  IoctlCfgCmd(byte subFunc) {
    super(0, HwVdaFunc.CFG, 128, 0);
    data.put(COMMAND_OFFSET, subFunc);
  }

  @Override
  public int getLength() {
    // The buffer is shorter than the 272-byte prefix the base length assumes.
    return data.capacity();
  }

  /**
   * Call this only after the command has run, since the reply is read from this command's own
   * buffer.
   */
  PCVdaCfgInit asVdaCfgInit() {
    return new PCVdaCfgInit(data, 32);
  }
}
