/*
 * A checked exception for a sensor that cannot be reached, created with or without an underlying
 * cause.
 */
package com.pelravex.vda.sensor;

/**
 * Thrown when a sensor cannot be reached, for example because the driver is not loaded.
 */
public class SensorUnavailableException extends Exception
{
  private static final long serialVersionUID = 0L;

  public SensorUnavailableException(String msg)
  {
    super(msg);
  }

  public SensorUnavailableException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
