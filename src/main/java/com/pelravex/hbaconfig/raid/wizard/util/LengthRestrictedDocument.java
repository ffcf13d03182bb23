package com.pelravex.hbaconfig.raid.wizard.util;

import javax.swing.text.AttributeSet;

/**
 * <code>LengthRestrictedDocument</code> is sub-class of
 * <code>RestrictedDocument</code> that restricts it's content to a maximum
 * number of characters.
 */
public class LengthRestrictedDocument extends RestrictedDocument
{
	
	private static final long serialVersionUID = 1L;
	
	/*
	 * The maximum length of this document.
	 */
	private int m_maximumLength;
	
	public LengthRestrictedDocument(int maximumLength)
	{
		this(maximumLength, false);
	}
	
	public LengthRestrictedDocument(int maximumLength, boolean beepEnabled)
	{
		super(beepEnabled);
		
		// Zero is allowed and gives a document that rejects every non-empty insert.
		if (maximumLength < 0)
		{
			throw new IllegalArgumentException("The maximumLength of " + maximumLength + " is illegal, this argument must be positive.");
		}
		
		m_maximumLength = maximumLength;
	}
	
	/*
	 * (non-Javadoc)
	 * @see
	 * com.pelravex.hbaconfig.raid.wizard.util.RestrictedDocument#validateInsert(int,
	 * java.lang.String, javax.swing.text.AttributeSet)
	 */
	@Override
	protected void validateInsert(int offset, String text, AttributeSet attributes) throws DocumentInsertException
	{
		
		// An over-long insert is rejected whole, not truncated. With a maximum of 10 and a length
		// of 8, inserting "abc" adds nothing.
		if (getLength() + text.length() > m_maximumLength)
		{
			throw new DocumentInsertException(offset, text, attributes, "The document content would exceed the maximum length of " + m_maximumLength
					+ ".");
		}
	}
	
}
