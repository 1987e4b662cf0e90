package com.dalteren.gui.swing;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.undo.UndoableEdit;

/**
 * 
 * A document object that is limited to holding only long values (representable as
 * only digits "0" through "9").  The minimum and maximun values are configurable.
 * If the minimum is less than zero, then an initial '-' character may be part of
 * the value.
 */
public class LongDocument extends ValidatingDocument {

	/**
	 * No check keeps min at or below max.
	 */
	public LongDocument( long min, long max ) {
		setMinimum( min );
		setMaximum( max );
	}

	public void setMaximum( long max ) {
		maximum = max;
	}
	public long getMaximum() {
		return maximum;
	}

	public void setMinimum( long min ) {
		minimum = min;
	}
	public long getMinimum() {
		return minimum;
	}

	public long getValue() {
		// minimum - 1 means "no value". It is returned when the document is empty or the text does
		// not parse. A lone "-" reads as 0.
		long value = getMinimum() - 1;
		String txt = null;

		if ( getLength() > 0 ) {
			try {
				txt = getText( 0, getLength() );
			} catch( BadLocationException err ) {
				txt = "";
			}

			if ( "-".equals( txt ) )
				value = 0;
			else {
				try {
					value = Long.parseLong( txt );
				} catch ( NumberFormatException nfe ) { }
			}
		}

		return value;
	}

	public void setValue( long value ) {
		// The value is clamped first. For example, with a range of 1..100, setValue(250) writes
		// "100". An unchanged value fires no events.
		if (value < minimum)
			value = minimum;
		else if (value > maximum)
			value = maximum;
		
		if ( value != getValue() ) {

			AbstractDocument.DefaultDocumentEvent e = null;

			try {

				writeLock();

				// The content is replaced directly under the write lock, so valid() is skipped.
				// Listeners see only one insert event, and no remove event for the old text.
				getContent().remove(0, getLength() );
				UndoableEdit u = getContent().insertString(0, String.valueOf( value ) );
				e = new AbstractDocument.DefaultDocumentEvent(0, getLength(), DocumentEvent.EventType.INSERT);

				if (u != null) {
					e.addEdit(u);
				}
				insertUpdate(e, null);
                
                e.end();
                fireInsertUpdate(e);

                if (u != null) {
                    fireUndoableEditUpdate(new UndoableEditEvent(this, e));
                }

			}
			catch (BadLocationException badLoc) {
			}
            catch (IllegalArgumentException iae) {
                // An IllegalArgumentException is logged with the range and then rethrown, while a
                // BadLocationException is dropped.
                Logger log = Logger.getLogger("LongDocument");
                if (e != null) {
                    log.log(Level.WARNING, "Invalid insert in setValue( " + value + " ) : " + e + " " + e.getLength() + " chars @ " + e.getOffset());
                }
                log.log(Level.WARNING, minimum + " <= " + value + " <= " + maximum + " (" + getLength() + " chars)");
                throw iae;
			} finally {
				writeUnlock(); 
			}
		}
	}

    @Override
	public void remove( int offs, int len ) throws BadLocationException {
		// Zero-length removes never reach removeImpl.
		if ( len > 0 ) 
			removeImpl( offs, len );
	}

    /**
     * An empty string is accepted, and so is a lone "-" when the minimum is negative. Any other
     * string must parse within [min, max]. For example, with a range of 10..99 the string "5" is
     * rejected.
     */
    @Override
	protected boolean valid( String str ) {

		Long value = null;
		
		try {
			value = new Long(str);
		}
		catch (NumberFormatException nfe) { }

		// if the string is empty,
		// the string looks like '-' sign,
		// or 
		// the number is inside the min and the max boundaries 
		return( str.length() == 0 || ( "-".equals( str ) && getMinimum() < 0) || 
		        ( value != null && value >= getMinimum() && value <= getMaximum() ) );
	} 
	
	protected long minimum;
	protected long maximum;

}
