/*
 * Pairs a Lun with the Mappable entity it maps. The two-argument constructor asks the Lun for its
 * entity, so it only works while the mapping still exists. After an unmap, pass the entity that
 * was saved beforehand to the three-argument constructor.
 */
package com.pelravex.vda.event;

import com.pelravex.vda.DeviceManager;
import com.pelravex.vda.Lun;
import com.pelravex.vda.Mappable;

import java.util.EventObject;

/**
 * A LUN mapped or unmapped. An unmapped LUN may no longer name its entity, so that case passes the
 * entity explicitly.
 */
public class MapEvent extends EventObject
{
	private final Mappable mapped;
	private final Lun lun;

	public MapEvent(DeviceManager source, Lun lun)
	{
		this(source, lun.getMappedEntity(), lun);
	}

	public MapEvent(DeviceManager source, Mappable mapped, Lun lun)
	{
		super(source);
		this.mapped = mapped;
		this.lun = lun;
	}

	public Mappable getMappedObject()
	{
		return mapped;
	}

	public Lun getLun()
	{
		return lun;
	}
}
