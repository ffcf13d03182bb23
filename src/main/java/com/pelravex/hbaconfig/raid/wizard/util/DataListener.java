package com.pelravex.hbaconfig.raid.wizard.util;

import java.util.EventObject;

/**
 * This is a single callback for any watched data change, whatever the event kind.
 */
public interface DataListener
{
	
	/**
	 * Invoked when the data is changed.
	 * @param eventObject - the event that caused the change.
	 */
	public void dataChanged(EventObject eventObject);
}
