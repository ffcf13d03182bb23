/*
 * Event raised by a CacheAssure sensor, which is also its source; getCacheAssure casts the source
 * back. The previous reading is null after the first read, and listeners compare it with the
 * sensor's current data.
 */
package com.pelravex.vda.event;

import com.pelravex.vda.sensor.CacheAssure;
import com.pelravex.vda.sensor.CacheAssureData;

import java.util.EventObject;

/**
 * The sensor's data changed; the sensor holds the new data and the event the data before the
 * change, null after the first read.
 */
public class CacheAssureEvent extends EventObject
{
	private final CacheAssureData previous;

	public CacheAssureEvent(CacheAssure source, CacheAssureData previous)
	{
		super(source);
		this.previous = previous;
	}

	public CacheAssure getCacheAssure()
	{
		return (CacheAssure) getSource();
	}

	public CacheAssureData getPreviousData()
	{
		return previous;
	}
}
