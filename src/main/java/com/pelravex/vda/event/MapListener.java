/*
 * Callbacks for a LUN mapping being created or removed.
 */
package com.pelravex.vda.event;

import java.util.EventListener;

public interface MapListener extends EventListener
{
	void mapCreated(MapEvent me);

	void mapRemoved(MapEvent me);
}
