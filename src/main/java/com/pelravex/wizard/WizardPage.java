/*
 * Base class for a page, holding its owning wizard, its panel and the context it was last entered
 * with. The navigator calls enter when the page becomes current and enables buttons from the
 * returned map, asks clicked before acting on a button, and calls leave to get the context passed
 * to the next page or to the completion callback. The button helpers go through the owner's
 * navigation bar, so they throw IllegalArgumentException for button types the wizard was not built
 * with.
 */
package com.pelravex.wizard;

import java.util.Collections;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * An abstract wizard page class.
 */
public abstract class WizardPage<Context>
{
	// The wizard is the owner of pages, not the other way around.
	private Wizard<Context> owner;
	protected Context context;
	protected final JPanel panel;

	protected WizardPage(final Wizard<Context> owner, JPanel panel)
	{
		this.owner = owner;
		this.panel = panel;
	}
	
	public abstract String getDescription();
	
	protected final JPanel getPanel()
	{
		return panel;
	}
	
	/**
	 * Returning false vetoes the click and the navigator does nothing; the component passed is the
	 * owning wizard.
	 */
	protected abstract boolean clicked(Wizard.ButtonType cause, 
			JComponent component);
	
	protected final void transition(Wizard.ButtonType cause)
		throws IllegalStateException, 
		IllegalArgumentException
	{
		Navigator navigator = owner.getNavigator();
		// Only the current page may trigger a move; the navigator then applies its own thread and
		// button checks.
		if (navigator.getCurrentPage() == this)
		{
			navigator.transition(cause);
		}
		else
		{
			throw new IllegalStateException("page not current");
		}
	}

	/**
	 * Overrides that skip this method must store the context themselves, since the default leave
	 * returns this field.
	 */
	protected Map<Wizard.ButtonType, Boolean> enter(
			final Context context, final Wizard.ButtonType from)
	{
		this.context = context;
		
		// By default, no button is enabled.
		return Collections.<Wizard.ButtonType, Boolean>emptyMap();
	}
	
	protected Context leave(final Wizard.ButtonType to)
	{
		return context;
	}

	protected final void setEnabled(Wizard.ButtonType button, boolean enabled)
	{
		this.owner.getNavigationBar().getButton(button).setEnabled(enabled);
	}
	
	protected final boolean getEnabled(Wizard.ButtonType button)
	{
		return this.owner.getNavigationBar().getButton(button).isEnabled();
	}
	
	protected final String getButtonText(Wizard.ButtonType button)
	{
		return this.owner.getNavigationBar().getButton(button).getText();
	}
	
	protected final void setDefaultButton(Wizard.ButtonType button)
	{
		this.owner.setDefaultButton(button);
	}
	
	protected final Wizard<Context> getOwner()
	{
		return owner;
	}
}
