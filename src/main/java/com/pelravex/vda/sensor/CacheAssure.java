/*
 * Holds the latest CacheAssureData. refresh reads the sensor again and throws SensorReadException
 * if the read fails. The listeners added here are told when the data changes.
 */
package com.pelravex.vda.sensor;

import com.pelravex.vda.event.CacheAssureListener;

/**
 * The state of the cache backup: power module and NV memory card. Listeners hear when a refresh
 * finds it changed.
 */
public interface CacheAssure
{
  CacheAssureData getCacheAssureData();

  void refresh() throws SensorReadException;

  void addCacheAssureListener(CacheAssureListener l);

  void removeCacheAssureListener(CacheAssureListener l);
}
