package com.dalteren.gui.swing;

import com.dalteren.intermapper.action.SetCalibrationPointAction;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/**
 * Parses latitude/longitude coordinate values.
 */
public class CoordinateDocument extends ValidatingDocument {
	
	/**
	 * Coordinate document whose inserted text may be filtered into
	 * separate latitude and longitude fields.
	 */
	public static class PasteParsingDocument extends CoordinateDocument {
		/**
		 * Latitude field to receive pasted values.
		 */
		public final JTextComponent latitudeField;
		/**
		 * Longitude field to receive pasted values.
		 */
		public final JTextComponent longitudeField;
		/**
		 * Create a new PasteParsingDocument for the given lat/long fields.
		 * 
		 * @param positiveSuffixes suffixes used to indicate N/E latitude or longitude.
		 * @param negativeSuffixes suffixes used to indicate S/W latitude or longitude.
		 * @param latitudeField latitude text component.
		 * @param longitudeField longitude text component.
		 */
		public PasteParsingDocument(final String positiveSuffixes,
					    final String negativeSuffixes,
					    final JTextComponent latitudeField,
					    final JTextComponent longitudeField)
		{
			// Both suffix strings must be non-null: the parser calls indexOf on them whenever text
			// follows the number.
			super(positiveSuffixes, negativeSuffixes);
			this.latitudeField = latitudeField;
			this.longitudeField = longitudeField;
		}
		@Override
		public void insertString (final int offs,
					  final String str,
					  final AttributeSet a)
			throws BadLocationException
		{
			// Null or empty inserts are dropped before the filter is consulted.
			if ((str == null) || (str.length() == 0))
				return;
			// When the filter returns false, the text is inserted into this document as typed.
			if (!SetCalibrationPointAction
				.filterLatLongValues(str, latitudeField, longitudeField))
			{
				super.insertString(offs, str, a);
			}
		}
	}
	
	/**
	 * Suffixes used to indicate N/E latitude or longitude.
	 */
	private final String positiveSuffixes;
	/**
	 * Suffixes used to indicate S/W latitude or longitude.
	 */
	private final String negativeSuffixes;
	/**
	 * Create a new CoordinateDocument using the given suffixes to denote
	 * compass directions.
	 *
	 * @param positiveSuffixes suffixes used to indicate N/E latitude or longitude.
	 * @param negativeSuffixes suffixes used to indicate S/W latitude or longitude.
	 */
	public CoordinateDocument (final String positiveSuffixes,
				   final String negativeSuffixes)
	{
		super();
		this.positiveSuffixes = positiveSuffixes;
		this.negativeSuffixes = negativeSuffixes;
	}
	/**
	 * Returns the value currently held by the document.
	 * 
	 * @return the coordinate, or <code>Double.NaN</code> if the
	 *         current value does not represent a recognizable coordinate.
	 */
	public double getCoordinate () {
		double coord;
		try {
			coord = getCoordinate(getText(0, getLength()));
		}
		catch (final BadLocationException err) {
			coord = Double.NaN;
		}
		return coord;
	}
	@Override
	protected boolean valid (final String str) {
		boolean valid = false;
		// Empty text and a lone "-" are accepted so a value can be typed from scratch, even though
		// neither parses as a coordinate.
		if ((str.length() > 0) && !"-".equals(str))
		{
			valid = !Double.isNaN(getCoordinate(str));
		}
		else
		{
			/* Empty string or a lone minus sign is valid. */
			valid = true;
		}
		return valid;
	}
	/**
	 * Convert a string to a coordinate value.
	 *
	 * @param str a string coordinate value to parse.
	 * @return the coordinate, or <code>Double.NaN</code> if the
	 *         given value does not represent a recognizable coordinate.
	 */
	private double getCoordinate (final String str) {
		double coord = Double.NaN;
		// Whitespace-only text passes this check, trims to nothing and parses as 0.
		if ((str.length() > 0) && !"-".equals(str))
		{
			final String trimmed = str.trim();
			final char[] posn = trimmed.toCharArray();
			final int len = posn.length;
			int index = 0;
			boolean negative = false;
			if ((len > 0) && (trimmed.charAt(index) == '-'))
			{
				/* Leading minus sign. */
				negative = true;
				++index;
			}
			
			// Parts are never negative, so -1 serves as the failure marker that also ends the loop
			// below.
			coord = 0.0;
			// Up to three parts: degrees, minutes and seconds, the nth divided by 60^n. For
			// example, "12 30 36" gives 12 + 30/60 + 36/3600 = 12.51.
			for (int loop=0; (coord >= 0.0) && (index < len) && (loop < 3); ++loop)
			{
				// Delimiters are skipped only between parts, so degrees must start right after the
				// optional minus sign.
				if (loop > 0)
					index = skipDelimiters(posn, index, len);
				final int start = index;
				index = scanNumber(posn, index, len);
				if (index > start)
				{
					try
					{
						// scanNumber accepts any run of digits and dots, so text like "1.2.3" is
						// rejected here.
						coord += (Double.parseDouble(trimmed.substring(start, index))
							/ Math.pow(60, loop));
					}
					catch (final NumberFormatException err) {
						coord = -1;
					}
				}
				else if (loop == 0)
				{
					coord = -1;
				}
			}
			// After the last part, only an optional '"' and then exactly one suffix character may
			// follow. No delimiters are skipped after seconds, so "12 30 36N" is accepted but "12
			// 30 36 N" is not.
			if ((coord >= 0.0) && (index < len) && (index > (negative ? 1 : 0)))
			{
				char sc = posn[index];
				/* Skip a double-quote seconds marker. */
				if (sc == '"')
					++index;
				if (index == len - 1)
				{
					sc = posn[index];
					// A negative suffix flips the sign, so "-12S" yields +12.
					if (negativeSuffixes.indexOf(sc, 0) >= 0)
						negative = !negative;
					else if (positiveSuffixes.indexOf(sc, 0) < 0)
						coord = -1;
				}
				else if (index < len)
				{
					coord = -1;
				}
			}
			if (coord < 0.0)
			{
				coord = Double.NaN;
			}
			else
			{
				// Wraps into [0, 360), then folds values above 180 into the other hemisphere:
				// "190" becomes -170 and "-190" becomes 170.
				coord %= 360;
				if (coord > 180)
				{
					negative = !negative;
					coord = 360 - coord;
				}
				// Zero is not negated, so "-0" yields 0.0 rather than -0.0.
				if (negative && (coord != 0))
					coord = -coord;
			}
		}
		return coord;
	}
	/**
	 * Skip leading non-numeric delimiters.
	 *
	 * @param posn character sequence to parse.
	 * @param index index of first character not yet used.
	 * @param len total number of characters to parse.
	 *
	 * @return index of first character to examine.
	 */
	private static int skipDelimiters (final char[] posn,
					   int index,
					   final int len)
	{
		// Stops at letters so a trailing suffix is left for the suffix check.
		while ((index < len) &&
		       !Character.isLetterOrDigit(posn[index]) &&
		       (posn[index] != '.') &&
		       (posn[index] != '-'))
		{
			++index;
		}
		return index;
	}
	/**
	 * Skip past as much of a numeric value as possible.
	 *
	 * @param posn character sequence to parse.
	 * @param index index of first character to parse.
	 * @param len total number of characters to parse.
	 *
	 * @return index for first character to parse after this call.
	 *         If there was no numeric value, this should be
	 *         the same as the original index.
	 */
	private static int scanNumber (final char[] posn,
				       int index,
				       final int len)
	{
		while ((index < len) &&
		       ((posn[index] == '.') ||
		        Character.isDigit(posn[index])))
			++index;
		return index;
	}
}
