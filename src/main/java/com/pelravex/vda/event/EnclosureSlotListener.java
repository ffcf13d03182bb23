/*
 * Callbacks for an enclosure slot being filled or cleared; both take an EnclosureSlotEvent.
 */
package com.pelravex.vda.event;

import java.util.EventListener;

public interface EnclosureSlotListener extends EventListener
{
	void enclosureSlotFilled(EnclosureSlotEvent ese);

	void enclosureSlotCleared(EnclosureSlotEvent ese);
}
