/*
 * Implementations supply the single action byte that the metrics request carries.
 */
package com.pelravex.hba.vda;

/**
 * A drive test, sent as the drive test action of the metrics command.
 */
public interface TestMode {

  public byte getAction();
}
