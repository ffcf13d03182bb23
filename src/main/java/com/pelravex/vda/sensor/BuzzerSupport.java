/*
 * Gives access to a Buzzer, or throws SensorUnavailableException when it cannot be reached.
 */
package com.pelravex.vda.sensor;

public interface BuzzerSupport
{
  Buzzer getBuzzer() throws SensorUnavailableException;
}
