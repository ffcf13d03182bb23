/*
 * No-op DeviceListener callbacks for add, remove, status and property events; subclasses override
 * only those they handle.
 */
package com.pelravex.vda.event;

public abstract class DeviceAdapter implements DeviceListener
{
	protected DeviceAdapter()
	{
		super();
	}
	
	public void deviceAdded(DeviceEvent de)
	{
	}

	public void deviceRemoved(DeviceEvent de)
	{
	}
	
	public void deviceStatusChanged(DeviceStatusChangeEvent dsce)
	{
	}
	
	public void devicePropertiesChanged(DevicePropertyEvent bdpe)
	{
	}
}
