/*
 * Callbacks for a member being added or removed, or changing its status or rebuild operation.
 */
package com.pelravex.vda.event;

import java.util.EventListener;

public interface RaidMemberListener extends EventListener
{
	void memberAdded(RaidMemberEvent rme);

	void memberRemoved(RaidMemberEvent rme);

	void memberStatusChanged(RaidMemberStatusEvent rmse);

	void memberRebuildStateChanged(RaidMemberRebuildEvent rmre);
}
