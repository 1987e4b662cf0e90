package com.dalteren.gui.swing;

import com.dalteren.util.Percent;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/** A document which limits itself to holding only float values describing percentages. */
public class PercentDocument extends ValidatingDocument
{
	protected float minimum;
	protected float maximum;

	/** Create a percent document. */
	public PercentDocument(float min, float max)
	{
		setMinimum(min);
		setMaximum(max);
	}

	/** Set the maximum value the document will allow. */
	public void setMaximum(float max)
	{ maximum = max; }

	/** Return the maximum value allowed for this document. */
	public float getMaximum()
	{ return maximum; }

	/** Set the minimum value the document will allow. */
	public void setMinimum(float min)
	{ minimum = min; }

	/** Return the minimum value allowed for this document. */
	public float getMinimum()
	{ return minimum; }

	/** Inserts a string of content, prefixing a leading '.' with '0' and stripping leading zeros at the start of the document. */
	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
	{
		if (str != null && str.length() > 0)
		{
			if (offs == 0)
			{
				// These fixes apply only to text inserted at offset 0: ".5" becomes "0.5".
				if (str.charAt(0) == '.')
				{
					StringBuilder buf = new StringBuilder(getLength() + 2);
					str = new String(buf.append('0').append(str));
				}
				else if (str.charAt(0) == '0')
				{
					// Leading zeros are stripped: "007" becomes "7". An all-zero string such as
					// "00" beeps and inserts nothing.
					int i = 0;
					while (i < str.length() && str.charAt(i) == '0') { i++; }

					if (i < str.length())
					{ str = str.substring(i); }
					else
					{ Toolkit.getDefaultToolkit().beep(); return; }
				}
			}
			super.insertString(offs, str, a);
		}
	}

	/** Returns true if the document is valid. */
	protected boolean valid(String str)
	{
		// The -1 stays when parsing fails or the text is empty. It fails the range test unless the
		// minimum is -1 or lower.
		float percent = -1;
		if (str.length() > 0)
		{
			// Verify that the value is a valid percent value
			try { percent = Percent.parsePercent(str); }
			catch (NumberFormatException nfe) { ; }
		}
		// An empty string is fine, a lone '-' is fine if negatives are allowed, otherwise the value must be in range
		return (str.length() == 0 || "-".equals(str) && getMinimum() < 0 || percent >= getMinimum() && percent <= getMaximum());
	}
}
