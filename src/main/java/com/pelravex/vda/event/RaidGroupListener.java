/*
 * Callbacks for groups being created or deleted and for changes in group status or attributes.
 * Each takes a RaidGroupEvent or a subclass that carries the earlier state.
 */
package com.pelravex.vda.event;

import java.util.EventListener;

public interface RaidGroupListener extends EventListener
{
	void groupCreated(RaidGroupEvent rge);

	void groupDeleted(RaidGroupEvent rge);

	void groupStatusChanged(RaidGroupStatusEvent rgse);

	/**
	 * Any attribute change; a status change is also reported to groupStatusChanged afterwards.
	 */
	void groupReconfigured(RaidGroupPropertyEvent rgpe);
}
