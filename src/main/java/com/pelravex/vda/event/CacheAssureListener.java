/*
 * The callback a CacheAssure sensor makes when its data changes.
 */
package com.pelravex.vda.event;

import java.util.EventListener;

public interface CacheAssureListener extends EventListener
{
	void cacheAssureDataChanged(CacheAssureEvent cae);
}
