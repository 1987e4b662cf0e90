package com.dalteren.gui.swing;

import com.dalteren.intermapper.chart.VerticalAxisUI;

import java.math.BigDecimal;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.BadLocationException;
import javax.swing.undo.UndoableEdit;

/**
 * Document subclass that can be bounded with a minimum and maximum Double value.
 * <P>
 * The minimum value should be less than or equal to the maximum value; if it is greater than the maximum
 * value, the getValue() method will always return the maximum value.
 */
public final class DoubleDocument extends ValidatingDocument
{
	public static final double VERT_AXIS_MIN_SIGNED = -9.223372036854775E18;
	public static final double VERT_AXIS_MAX_SIGNED = 9.223372036854775E18;
	public static final double VERT_AXIS_MAX_UNSIGNED = 1.8446744073709552E19;

	private double minimum;
	private double maximum;
	private boolean positiveOnlyOrMixed;
	private static final boolean ENFORCE_VALIDITY = true;

	/**
	 * Creates a DoubleDocument with a specific minimum and maximum value.
	 * @param min minimum value (inclusive)
	 * @param max maximum value (inclusive)
	 */
	public DoubleDocument(double min, double max)
	{
		super(ENFORCE_VALIDITY);
		setMinimum(min);
		setMaximum(max);
	}

	/**
	 * Sets the maximum value for this document.
	 * @param max maximum value
	 */
	public final void setMaximum(double max)
	{
		maximum = max;
	}

	/**
	 * Returns the maximum value for this document.
	 * @return maximum value
	 */
	public final double getMaximum()
	{
		return maximum;
	}

	/**
	 * Sets the minimum value for this document.
	 * @param min minimum value
	 */
	public final void setMinimum(double min)
	{
		minimum = min;
	}

	/**
	 * Returns the minimum value for this document.
	 * @return minimum value
	 */
	public final double getMinimum()
	{
		return minimum;
	}

	/**
	 * Does this document expect only postive or mixed values?
	 * @return true if document contents should be treated as positive integer or mixed integer values.
	 */
	public boolean isPositiveOnlyOrMixed()
	{
		return positiveOnlyOrMixed;
	}

	/**
	 * Returns the Double represented by the document's contents.
	 * @return value (halved if the document holds positive-only or mixed values), bounded by minimum and
	 *     maximum; the minimum if the document is empty or its contents couldn't be turned into a Double,
	 *     or 0 in the latter case for positive-only or mixed values.
	 */
	public double getValue()
	{
		// An empty document yields the minimum, unhalved even in positive-only or mixed mode.
		double value = minimum;
		if (getLength() > 0) {
			String txt;
			try {
				txt = getText(0, getLength());
			}
			catch (final BadLocationException err) {
				// Unreadable text becomes "", which fails to parse and takes the
				// NumberFormatException path.
				txt = "";
			}
			try {
				value = toBigDecimal(txt).doubleValue();
				// Halving comes before clamping, as the bounds apply to the value and not to the
				// text: text "120" with maximum 100 gives 60, and text "300" gives 150, then 100.
				if (positiveOnlyOrMixed)
					value /= 2.0;
				if (value < minimum)
					value = minimum;
				if (value > maximum)
					value = maximum;
				// The VERT_AXIS_MAX_SIGNED cap applies after min/max clamping, and only outside
				// positive-only or mixed mode.
				if (!positiveOnlyOrMixed && value > VERT_AXIS_MAX_SIGNED)
					value = VERT_AXIS_MAX_SIGNED;
			}
			catch (final NumberFormatException err) {
				// An unparseable value gives 0 in positive-only or mixed mode, and the minimum
				// otherwise.
				if (positiveOnlyOrMixed)
					value = 0;
			}
		}
		return value;
	}

	/**
	 *	Sets the value of the this document. Bounds the value if it's outside of the document's bounds.
	 *	If isPositiveOnlyOrMixed is true, the text of the document is set to 2*value.
	 * @param value number to show
	 * @param isPositiveOnlyOrMixed whether the document holds positive-only or mixed values
	 */
	public void setValue( double value,
						  boolean isPositiveOnlyOrMixed )
	{
		// Sets the mode that later getValue and valid calls rely on.
		positiveOnlyOrMixed = isPositiveOnlyOrMixed;
		if (value < minimum)
			value = minimum;
		if (value > maximum)
			value = maximum;

		if (positiveOnlyOrMixed) {
			// In this mode the shown text is twice the value, e.g. 1.5 is shown as the text for 3.
			if (value > 9.223372036854776E18)
				value = 9.223372036854776E18;
		}
		else if (value > VERT_AXIS_MAX_SIGNED)
			value = VERT_AXIS_MAX_SIGNED;
		DefaultDocumentEvent e = null;
		try {
			// The write lock is held for the whole replacement and released in finally.
			writeLock();
			// The old content is removed directly on the content, so only an insert event is
			// fired, not a remove event.
			getContent().remove(0, getLength());
			BigDecimal bdValue = new BigDecimal(value);
			if (positiveOnlyOrMixed)
				bdValue = bdValue.multiply(new BigDecimal(2));

			final String valueStr = VerticalAxisUI.engineeringConvert(bdValue.doubleValue(), 1000000, 3);
			UndoableEdit u = getContent().insertString(0, valueStr);
			// The event spans the entire new content.
			e = new DefaultDocumentEvent(0, getLength(), DocumentEvent.EventType.INSERT);
			if (u != null)
				e.addEdit(u);
			insertUpdate(e, null);

			// Finalize event creation.
			e.end();
			// Inform listeners
			fireInsertUpdate(e);
			// Inform listeners of undoable edit if there is one.
			if (u != null)
				fireUndoableEditUpdate(new UndoableEditEvent(this, e));
		}
		catch (BadLocationException e1) {}
		catch (final IllegalArgumentException iae) {
			final Logger log = Logger.getLogger("DoubleDocument");
			if (e != null)
				log.log(Level.WARNING, "Invalid insert in setValue( " + value + " ) : " + e + " " + e.getLength() + " chars @ " + e.getOffset());
			log.log(Level.WARNING, minimum + " <= " + value + " <= " + maximum + " (" + getLength() + " chars)");
			throw iae;
		}
		finally {
			writeUnlock();
		}
	}

	@Override
	public void remove(int offs, int len) throws BadLocationException
	{
		// Zero-length removes are ignored.
		if (len > 0)
			removeImpl(offs, len);
	}

	/** Converts the specified String to a BigDecimal, allowing for a comma to be treated as a period when there is no period. */
	private BigDecimal toBigDecimal(String s)
	{
		try {
			return new BigDecimal(s);
		}
		catch (final NumberFormatException e1) {
			// The comma fallback applies only when there is a comma and no period. "1,5" becomes
			// 1.5, "1,000" becomes 1.000, and "1,000.5" fails.
			if (!s.contains(",") || s.contains("."))
				throw e1;
			try {
				// Attempt to interpret the comma as a period.
				return new BigDecimal(s.replace(",", "."));
			}
			catch (final NumberFormatException e2) {
				// Rethrows the original parse error, not the one from the comma retry.
				throw e1;
			}
		}
	}

	@Override
	protected final boolean valid(String str)
	{
		Double value = null;
		try {
			BigDecimal bdValue = toBigDecimal(str);
			if (isPositiveOnlyOrMixed())
				bdValue = bdValue.divide(new BigDecimal(2));
			value = bdValue.doubleValue();
		}
		catch (final NumberFormatException e) {
		}
		// Allows empty text and a lone "-" (when negatives are allowed) as partial entries. Any
		// text containing e or E passes without a range check.
		return str.isEmpty() ||
				"-".equals(str) && getMinimum() < 0 ||
				value != null && value.doubleValue() >= getMinimum() && value.doubleValue() <= getMaximum() ||
				str.contains("e") || // exponential notation
				str.contains("E");
	}
}
