package com.pelravex.hbaconfig.raid.wizard.util;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * <code>RestrictedDocument</code> represents an extension of the
 * <code>PlainDocument</code> class that contains only plain text. This
 * implementation extends the functionality of the {@link PlainDocument} class
 * by supporting content policies using the template method pattern. Sub-classes
 * may override the {@link #validateInsert(int, String, AttributeSet)} method to
 * implement content policies. Any insert operations that are invalidated by the
 * template method will generate a beep (if configured) and are ignored.
 * The RestrictedDocument can be configured to perform the beep operation
 * when an invalid modification is attempted.
 */
public abstract class RestrictedDocument extends PlainDocument
{

	private static final long serialVersionUID = 1L;

	/*
	 * Whether the beep operation is enabled.
	 */
	private boolean m_beepEnabled;

	/**
	 * Creates a {@code RestrictedDocument} instance configured to not to beep on invalid content insertion operations.
	 */
	public RestrictedDocument()
	{
		// Beeping is off by default.
		this(false);
	}

	/**
	 * Create a {@code RestrictedDocument} instance configured to toggle whether a beep is performed content insertion operations.
	 * @param beepEnabled - {@code true} to enable the beep operation on invalid content insertion operations, {@code false}
	 *        if you do not wish the beep
	 *        operation to execute.
	 */
	public RestrictedDocument(boolean beepEnabled)
	{

		// This field is not final, since setBeepEnabled can change it after construction.
		m_beepEnabled = beepEnabled;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * javax.swing.text.PlainDocument#insertString(int, java.lang.String,
	 * javax.swing.text.AttributeSet)
	 */
	@Override
	public final void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException
	{

		// insertString is final, so subclasses cannot bypass validation. A null text is dropped
		// silently, with no validation, insertion or beep.
		if (null != text)
		{
			// Validation runs before the parent insert, so a rejected insert leaves the content
			// untouched. The rejection is swallowed, while BadLocationException from the parent
			// still reaches the caller.
			try
			{
				//  Validate the insert operation
				validateInsert(offset, text, attributes);

				//  Pass the insert operation on to the parent insertString implementation
				super.insertString(offset, text, attributes);
			}
			catch (DocumentInsertException exception)
			{
				//  If properly configured, perform a beep operation
				if (m_beepEnabled)
				{
					// The beep is the only sign a rejection happened, and it is skipped entirely
					// when disabled.
					Toolkit.getDefaultToolkit().beep();
				}
			}
		}
	}

	/**
	 * Method used to determine whether the beep operation (if configured) should be performed on invalid document insert
	 * operations.
	 * @return {@code true} if a default toolkit beep should be performed on an invalid
	 *         content insertion attempt.
	 *         {@code false} if a default toolkit beep should not be performed on an
	 *         invalid
	 *         content insert attempt.
	 * @see java.awt.Toolkit#beep()
	 */

	public final boolean isBeepEnabled()
	{

		return m_beepEnabled;
	}

	/**
	 * Set whether a beep is performed on invalid content insertion operations.
	 * @param beepEnabled - {@code true} to enable the beep operation on invalid content insertion operations, {@code false}
	 *        if you do not wish the beep
	 *        operation to execute.
	 */
	public final void setBeepEnabled(boolean beepEnabled)
	{

		// The change applies from the next rejected insert onward.
		m_beepEnabled = beepEnabled;
	}

	/**
	 * Validates the requested content insertion.
	 * This method is the preferred way to implement a content policy for the document.
	 * @param offset - the location to insert content.
	 * @param text - the new content to be inserted.
	 * @param attributes - the attributes of the new content.
	 * @throws DocumentInsertException thrown when the insert operation fails validation.
	 */
	protected abstract void validateInsert(int offset, String text, AttributeSet attributes) throws DocumentInsertException;

}
