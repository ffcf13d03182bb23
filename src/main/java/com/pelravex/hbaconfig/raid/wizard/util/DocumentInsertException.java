package com.pelravex.hbaconfig.raid.wizard.util;

import javax.swing.text.AttributeSet;

/**
 * <code>DocumentInsertException</code> is an exception object used to propagate
 * validation errors thrown during insert operations on a <code>Document</code>.
 * It provides access to the invalid insert via {@link #getOffset()},
 * {@link #getText()} and {@link #getAttributes()}.
 */
public final class DocumentInsertException extends DocumentException
{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * These hold the exact arguments of the rejected insertString call so handlers can inspect
	 * what was refused.
	 */
	private final AttributeSet m_attributes;
	private final int m_offset;
	private final String m_text;
	
	public DocumentInsertException(int offset, String text, AttributeSet attributes)
	{
		// With no message or cause, getMessage() returns whatever the superclass yields for null.
		this(offset, text, attributes, null, null);
	}
	
	public DocumentInsertException(int offset, String text, AttributeSet attributes, String message)
	{
		this(offset, text, attributes, message, null);
	}
	
	public DocumentInsertException(int offset, String text, AttributeSet attributes, String message, Throwable cause)
	{
		super(message, cause);
		
		m_offset = offset;
		m_text = text;
		m_attributes = attributes;
	}
	
	public DocumentInsertException(int offset, String text, AttributeSet attributes, Throwable cause)
	{
		// The message defaults to the cause's toString, and a null cause leaves the message null.
		this(offset, text, attributes, null != cause ? cause.toString() : null, cause);
	}
	
	/**
	 * Get this exception's associated {@link AttributeSet} object.
	 * 
	 * @return the exception {@link AttributeSet}, or {@code null} if no
	 *         associated {@link AttributeSet} object has been set on this
	 *         exception.
	 * @see javax.swing.text.Document#insertString(int, String, AttributeSet)
	 */
	
	public AttributeSet getAttributes()
	{
		return m_attributes;
	}
	
	/**
	 * Get this exception's associated offset value .
	 * 
	 * @return the offset provided to {@link javax.swing.text.Document#insertString}.
	 * @see javax.swing.text.Document#insertString(int, String, AttributeSet)
	 */
	
	public int getOffset()
	{
		return m_offset;
	}
	
	/**
	 * Get this exception's associated text object.
	 * 
	 * @return the {@link String} text provided to
	 *         {@link javax.swing.text.Document#insertString}.
	 * @see javax.swing.text.Document#insertString(int, String, AttributeSet)
	 */
	
	public String getText()
	{
		return m_text;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// The text is quoted so leading or trailing spaces stay visible. A null text prints as
		// "null" inside the quotes.
		return super.toString() + " : Insert(offset = " + m_offset + ", text = \"" + m_text + "\", attrubutes = " + m_attributes + ")";
	}
	
}
