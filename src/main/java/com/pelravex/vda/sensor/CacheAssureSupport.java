/*
 * Hands out a CacheAssure sensor, or throws SensorUnavailableException when it cannot.
 */
package com.pelravex.vda.sensor;

public interface CacheAssureSupport
{
  CacheAssure getCacheAssureSensor() throws SensorUnavailableException;
}
