/*
 * A checked exception that carries a message and the cause of the failed sensor read.
 */
package com.pelravex.vda.sensor;

/**
 * Thrown when reading a sensor fails.
 */
public class SensorReadException extends Exception
{
  private static final long serialVersionUID = 0L;

  public SensorReadException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
