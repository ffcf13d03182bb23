/*
 * Receives a PageEvent from the wizard after every page swap.
 */
package com.pelravex.wizard;

import java.util.EventListener;

public interface PageListener extends EventListener
{
	public void pageChanged(PageEvent e);
}
