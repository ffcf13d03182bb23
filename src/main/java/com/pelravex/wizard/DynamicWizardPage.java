/*
 * Wizard page that names its own successor; the dynamic navigator calls getNextPage on the current
 * page whenever Next is taken.
 */
package com.pelravex.wizard;

import javax.swing.JPanel;

public abstract class DynamicWizardPage<Context> 
		extends WizardPage<Context>
{
	protected DynamicWizardPage(Wizard<Context> wizard, JPanel panel)
	{
		super(wizard, panel);
	}
	
	protected abstract DynamicWizardPage<Context> getNextPage();
}
