/*
 * Event sent to PageListeners after a wizard swaps pages, carrying the wizard as source, the page
 * left (null for the first page shown) and the page now shown.
 */
package com.pelravex.wizard;

import java.util.EventObject;

public class PageEvent extends EventObject
{
	private static final long serialVersionUID = 0L;
	private WizardPage<?> original;
	private WizardPage<?> current;
	
	public PageEvent(Wizard<?> source, WizardPage<?> original,
			WizardPage<?> current)
	{
		super(source);
		this.original = original;
		this.current = current;
	}
	
	@Override
	public Wizard<?> getSource()
	{
		return (Wizard<?>) super.getSource();
	}
	
	public WizardPage<?> getOriginalPage()
	{
		return original;
	}
	
	public WizardPage<?> getCurrentPage()
	{
		return current;
	}
}
