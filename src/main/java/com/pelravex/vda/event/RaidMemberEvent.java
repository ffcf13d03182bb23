/*
 * Base event for RAID member changes; it keeps the RaidMember. getSource is not narrowed, so
 * callers cast it to RaidManager.
 */
package com.pelravex.vda.event;

import com.pelravex.vda.RaidManager;
import com.pelravex.vda.RaidMember;

import java.util.EventObject;

/**
 * Names the member affected; the source is the RaidManager of its group.
 */
public class RaidMemberEvent extends EventObject
{
	private final RaidMember member;

	public RaidMemberEvent(RaidManager source, RaidMember member)
	{
		super(source);
		this.member = member;
	}

	public RaidMember getMember()
	{
		return member;
	}
}
