/*
 * Funnels change notifications from Swing and AWT listeners (actions, text edits, property
 * changes, item state changes and table model changes) into one abstract dataChanged callback, so
 * a subclass reacts to any edit in one place. Document events are wrapped in a plain EventObject
 * whose source is the changed Document. All other events are passed on unchanged.
 */
package com.pelravex.hbaconfig.raid.wizard.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EventObject;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * A subclass implements only dataChanged, and one instance can be registered on components of
 * several kinds.
 */
public abstract class DataChangeHandler implements DataListener, ActionListener, DocumentListener, PropertyChangeListener, ItemListener,
		TableModelListener
{
	
	public static final String VALUE_PROPERTY = "value";
	
	/*
	 * (non-Javadoc)
	 * @see
	 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		dataChanged(e);
	}
	
	/*
	 * (non-Javadoc)
	 * @see
	 * javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent
	 * )
	 */
	@Override
	public void changedUpdate(DocumentEvent e)
	{
		// DocumentEvent does not extend EventObject, so it is wrapped with the document as source.
		// As a result, receivers cannot tell an attribute change from an insert or a removal.
		dataChanged(new EventObject(e.getDocument()));
	}
	
	/*
	 * (non-Javadoc)
	 * @see
	 * com.pelravex.hbaconfig.raid.wizard.util.DataListener#dataChanged
	 * (java.util.EventObject)
	 */
	@Override
	public abstract void dataChanged(EventObject o);
	
	/*
	 * (non-Javadoc)
	 * @see
	 * javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent
	 * )
	 */
	@Override
	public void insertUpdate(DocumentEvent e)
	{
		dataChanged(new EventObject(e.getDocument()));
	}
	
	/*
	 * (non-Javadoc)
	 * @see
	 * java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
	 */
	@Override
	public void itemStateChanged(ItemEvent e)
	{
		dataChanged(e);
	}
	
	/*
	 * (non-Javadoc)
	 * @see
	 * java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent
	 * )
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		// Every property name is forwarded; no filter is applied here.
		dataChanged(evt);
	}
	
	/*
	 * (non-Javadoc)
	 * @see
	 * javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent
	 * )
	 */
	@Override
	public void removeUpdate(DocumentEvent e)
	{
		dataChanged(new EventObject(e.getDocument()));
	}
	
	/*
	 * (non-Javadoc)
	 * @see
	 * javax.swing.event.TableModelListener#tableChanged(javax.swing.event.TableModelEvent
	 * )
	 */
	@Override
	public void tableChanged(TableModelEvent e)
	{
		// The original TableModelEvent is passed on, so receivers can still read its row and
		// column range.
		dataChanged(e);
	}
	
}
