package com.pelravex.hbaconfig.raid;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

/** Action that mirrors the properties and enabled state of a delegate action, falling back to default values without one */
@SuppressWarnings("serial")
class DelegatingAction extends AbstractAction implements PropertyChangeListener
{
	private final Map<String, Object> defaults = new HashMap<String, Object>();
	private Action action;

	DelegatingAction(String name, String tooltip, Icon icon)
	{
		// Disabling is allowed before a delegate exists; only enabling requires one.
		setEnabled(false);

		super.putValue(NAME, name);
		super.putValue(SHORT_DESCRIPTION, tooltip);
		super.putValue(SMALL_ICON, icon);
		
		defaults.put(NAME, name);
		defaults.put(SHORT_DESCRIPTION, tooltip);
		defaults.put(SMALL_ICON, icon);
	}
	
	public void actionPerformed(ActionEvent e)
	{
		action.actionPerformed(e);
	}
		
	public void propertyChange(PropertyChangeEvent e)
	{
		// Ignores late events from a delegate that has since been replaced.
		if (e.getSource() != action)
			return;
		
		String name = e.getPropertyName();
		
		// Enabled state goes through setEnabled, because it is not kept in the value table.
		if (name.equals("enabled"))
			setEnabled((Boolean) e.getNewValue());
		else
			putValue(name, e.getNewValue());
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		if (enabled && action == null)
			throw new IllegalStateException("Can't enable " + getValue(NAME) + " action without delegate");

		super.setEnabled(enabled);
	}

	@Override
	public void putValue(String key, Object value)
	{
		if (key == "enabled" && Boolean.TRUE.equals(value) && action == null)
			throw new IllegalStateException("Can't enable " + getValue(NAME) + " action without delegate");

		super.putValue(key, value);
	}

	/**
	 * Rewires the action currently bound to this one, if any. A {@code null}
	 * parameter restores the default values given at construction and disables
	 * this action.
	 * @param delegate the delegate action, or {@code null} to restore
	 *        the default values.
	 */
	public void setAction(AbstractAction delegate)
	{
		if (delegate == null && action == null)
			return;

		// Overwrites every current key first, so no value from the previous delegate survives.
		// Keys without a default become null.
		for (Object key : getKeys()) {
			Object proposed;

			if (delegate != null)
				proposed = delegate.getValue((String) key);
			else
				proposed = defaults.get(key);

			putValue((String) key, proposed);
		}

		// Stops listening to the old delegate before the new one is attached.
		if (action != null)
			action.removePropertyChangeListener(this);

		if (delegate != null) {
			for (Object key : delegate.getKeys())
				putValue((String) key, delegate.getValue((String) key));

			delegate.addPropertyChangeListener(this);
		} else {
			for (Map.Entry<String, Object> entry : defaults.entrySet())
				putValue(entry.getKey(), entry.getValue());
		}

		action = delegate;
		// Runs after the field is assigned, so the delegate check in setEnabled passes.
		setEnabled(delegate != null && delegate.isEnabled());
	}
}
