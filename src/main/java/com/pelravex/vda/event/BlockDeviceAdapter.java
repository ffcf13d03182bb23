/*
 * No-op BlockDeviceListener callbacks for add, remove, usage, status and property events;
 * subclasses override just the ones they need.
 */
package com.pelravex.vda.event;

public abstract class BlockDeviceAdapter implements BlockDeviceListener
{

	protected BlockDeviceAdapter()
	{
		;
	}

	public void deviceAdded(BlockDeviceEvent bde)
	{
	}

	public void deviceRemoved(BlockDeviceEvent bde)
	{
	}

	public void deviceUsageChanged(BlockDeviceUsageChangeEvent bduce)
	{
	}

	public void deviceStatusChanged(BlockDeviceStatusChangeEvent bdsce)
	{
	}

	public void devicePropertiesChanged(BlockDevicePropertyEvent bdpe)
	{
	}

}
