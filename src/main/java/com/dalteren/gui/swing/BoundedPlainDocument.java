package com.dalteren.gui.swing;

import com.dalteren.CDebug;

import java.awt.Toolkit;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

public class BoundedPlainDocument extends ValidatingDocument {

	private final String fieldName;
	private int maxLength;
	private TEXT_FILTER textFilter = null;
	/**
	 * -1 means the filter has never run. The value is the length last passed to the filter, so the
	 * same length is not filtered twice.
	 */
	private int lastCheckedLen = -1;
	private boolean shortenIfLong = false;

	/**
	 * Creates a BoundedPlainDocument with a maximum document length of 0. This
	 * can then be specified through a call to setMaxLength().
	 */
	public BoundedPlainDocument() {
		// With a maximum of 0, any non-empty text is over length.
		this(0);
	}

	/**
	 * Creates a BoundedPlainDocument with the specified maximum document length.
	 * Document length is equal to getContent().length().
	 * 
	 * @param maxLength the maximum document length, used in calls to
	 * insertString() and setMaxLength().
	 */
	public BoundedPlainDocument(int maxLength) {
		super();
		fieldName = "";
		setMaxLength(maxLength);
	}

	/**
	 * Creates a BoundedPlainDocument with the specified maximum document length.
	 * Document length is equal to getContent().length().
	 * 
	 * @param maxLength the maximum document length
	 * @param fieldName field name passed to the text filter
	 * @param textFilter filter applied to validate input
	 * @param shortenIfLong passed to the text filter to shorten text that is
	 * too long
	 * @see #setMaxLength(int)
	 * @see #getMaxLength()
	 */
	public BoundedPlainDocument(int maxLength, String fieldName, TEXT_FILTER textFilter, boolean shortenIfLong) {
		// && binds tighter than ||, so validity is enforced when the field name is non-blank or a
		// filter is given.
		super(fieldName != null && !fieldName.isBlank() || textFilter != null);
		this.fieldName = fieldName;
		this.textFilter = textFilter;
		this.shortenIfLong = shortenIfLong;
		setMaxLength(maxLength);
	}

	/**
	 * Creates a BoundedPlainDocument with the specified maximum document
	 * length and validation. Document length is equal to getContent().length().
	 * 
	 * @param maxLength the maximum document length
	 * @param enforceValidity whether validity is enforced
	 * @see #setMaxLength(int)
	 * @see #getMaxLength()
	 */
	public BoundedPlainDocument(int maxLength, boolean enforceValidity) {
		super(enforceValidity);
		fieldName = "";
		setMaxLength(maxLength);
	}

	/**
	 * Creates a BoundedPlainDocument containing the specified Content with the
	 * specified maximum document length. Document length is equal to
	 * getContent().length().
	 * 
	 * @param contents content for the newly created document
	 * @param maxLength the maximum document length
	 * @see #setMaxLength(int)
	 * @see #getMaxLength()
	 */
	public BoundedPlainDocument(AbstractDocument.Content contents, int maxLength) {
		this(contents, maxLength, true);
	}

	/**
	 * Creates a BoundedPlainDocument containing the specified Content with the
	 * specified maximum document length and validation.
	 * 
	 * @param contents content for the newly created document
	 * @param maxLength the maximum document length
	 * @param enforceValidity whether validity is enforced
	 * @see #setMaxLength(int)
	 * @see #getMaxLength()
	 */
	public BoundedPlainDocument(AbstractDocument.Content contents, int maxLength, boolean enforceValidity) {
		super(contents, enforceValidity);
		fieldName = "";
		setMaxLength(maxLength);
	}

	/**
	 * Sets the maximum document length. Truncates the current text if it is
	 * longer than the new maximum or otherwise invalid.
	 * 
	 * @param maxLength the maximum text length to allow the field to contain
	 */
	public final void setMaxLength(int maxLength) {
		this.maxLength = maxLength;

		// Truncate if necessary
		int oldLen = getLength();

		boolean needsAdjusting = oldLen > maxLength;
		if (!needsAdjusting) {
			try {
				// Text within the limit is still cut if valid() rejects it, for example through
				// the filter.
				needsAdjusting = !valid(getText(0, oldLen));
			} catch (BadLocationException bad) {
				needsAdjusting = true;
			}
		}

		if (needsAdjusting) {
			// Search backwards for the largest offset to keep
			int offset = maxLength;
			try {
				// Walks down from maxLength to the longest prefix that passes valid().
				while (offset >= 0 && !valid(previewRemove(offset, oldLen - offset))) {
					offset--;
				}
			} catch (BadLocationException bad) {
			}

			// Ensure >= 0
			if (offset < 0) offset = 0;

			// Remove portions to be discarded
			try {
				remove(offset, oldLen - offset);
			} catch (BadLocationException bad) {
				CDebug.printStackTrace(bad.getMessage(), bad);
			}

			// Beeps whenever text was cut, even when nothing could be removed.
			Toolkit.getDefaultToolkit().beep();
		}
	}

	/**
	 * Returns the maximum number of characters this document will allow.
	 * 
	 * @return the maximum text length
	 */
	public final int getMaxLength() {
		return (maxLength);
	}

	/**
	 * Inserts a string of content. Part of every documents unique behavior is
	 * what kind of content it will accept. This constrained document will only
	 * allow up to the max length.
	 * 
	 * @param offset the starting offset >= 0
	 * @param string the string to insert; does nothing with null/empty strings
	 * @param attributes the attributes for the inserted content
	 * @exception BadLocationException the given insert position isn't valid;
	 * position must be .GE. 0 and .LE. length of content
	 * @see javax.swing.text.Document#insertString(int,String,AttributeSet)
	 */
	@Override
	public void insertString(int offset, String string, AttributeSet attributes) throws BadLocationException {
		if (string != null && string.length() > 0) {
			if (!valid(previewInsert(offset, string))) {
				// Truncate if insertion breaks maximum length & beep.
				int capacity = maxLength + 1 - getContent().length();
				if (capacity > 0 && capacity <= string.length()) {
					string = string.substring(0, capacity);
					Toolkit.getDefaultToolkit().beep();
				}
			}
			super.insertString(offset, string, attributes);
		}
	}

	@Override
	protected boolean valid(String string) {
		int len = string.length();
		// Drops the trailing newline so it counts the same way as getLength().
		if (len > 0 && string.charAt(len - 1) == '\n') len--;
		// Skips the filter on the very first check of empty text and whenever the length is
		// unchanged.
		if (textFilter != null && lastCheckedLen != len && (lastCheckedLen != -1 || len != 0)) {
			lastCheckedLen = len; // avoid recursing

			String newText = textFilter.checkText(fieldName, string, maxLength, shortenIfLong, false);
			// A null result keeps the original length for the limit check.
			if (newText != null) {
				len = newText.length();
			}
		}
		return (maxLength >= len);
	}

	public interface TEXT_FILTER {

		String checkText(String fieldName, String originalText, int maxLen, boolean shorten, boolean nothingIfEqual);
	}
}
