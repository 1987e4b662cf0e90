package com.dalteren.gui.swing;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.undo.UndoableEdit;

/**
 * This class is used to build JTextFields that accept only integer values,
 * and may have a minimum and maximum.
 */
public class IntegerDocument extends ValidatingDocument
{
	protected int minimum;
	protected int maximum;

	/**
	 * Creates a new IntegerDocument with the given boundaries
	 */
	public IntegerDocument( int min, int max )
	{
		super();
		setMinimum( min );
		setMaximum( max );
	}

	/** Set the maximum allowable value */
	public void setMaximum( int max )
	{
		maximum = max;
	}

	/** Get the maximum allowable value */
	public int getMaximum()
	{
		return maximum;
	}

	/** Set the minimum allowable value */
	public void setMinimum( int min )
	{
		minimum = min;
	}

	/** Get the minimum allowable value */
	public int getMinimum()
	{
		return minimum;
	}

	/** Get the current value (the same as {@link #getTextValue()}) */
	public int getValue()
	{
		return getTextValue();
	}

	/**
	 * Set the current value, clamped to the minimum and maximum
	 */
	public void setValue( int value )
	{
		int min = getMinimum();
		int max = getMaximum();

		if ( value < min )
			value = min;
		else if ( value > max )
			value = max;

		// Nothing is rewritten and no events fire when the text already holds the clamped value.
		if ( value != getTextValue() )
		{
			AbstractDocument.DefaultDocumentEvent e = null;
			try
			{
				// The write lock is always released in the finally block, even when an exception
				// is rethrown.
				writeLock();

				// Modification of the document must be locked out.  This actually
				// works because it replaces the content of the buffer entirely.
				getContent().remove( 0, getLength() );
				// The content is changed directly, so no removal event fires. Listeners only ever
				// see the single INSERT event that covers the whole new text.
				UndoableEdit u = getContent().insertString( 0, String.valueOf( value ) );

				// ... because the entire document is replaced, the changes to the attributes will
				// be entirely dependent upon the new content.  Therefore, we do not need to
				// perform any adjustments to the attributes -- they can be calculated from the
				// index run cache on the element structure.

				// create the DocumentEvent with the UndoableEdit object incorporated into it.
				e = new AbstractDocument.DefaultDocumentEvent( 0, getLength(), DocumentEvent.EventType.INSERT );
				if ( u != null )
					e.addEdit( u );

				// Notify the listeners about the inserted string
				insertUpdate( e, null );
				// The event is ended before any listener sees it.
				e.end();
				fireInsertUpdate( e );

				// inform the UndoableEditListeners about the edit
				if ( u != null )
					fireUndoableEditUpdate( new UndoableEditEvent( this, e ) );
			} catch (BadLocationException ex)
			{
				//this should not happen
			} catch (IllegalArgumentException iae)
			{
				Logger log = Logger.getLogger( "IntegerDocument" );
				if ( e != null )
					log.log(Level.WARNING, "Invalid insert in setValue( " + value + " ) : " + e + " " + e.getLength() + " chars @ " + e.getOffset() );
				log.log( Level.WARNING, minimum + " <= " + value + " <= " + maximum + " (" + getLength() + " chars)" );
				// The failure is logged and then rethrown to the caller.
				throw iae;
			} finally
			{
				writeUnlock();
			}
		}
	}

	/**
	 * Get the value represented by the text in the editor
	 */
	protected int getTextValue()
	{
		// Empty or unparseable text reads as minimum - 1, one below the range. For example, with a
		// minimum of 0 it reads as -1.
		int value = getMinimum() - 1;
		if ( getLength() > 0 )
		{
			String txt;
			try
			{
				txt = getText( 0, getLength() );
			}
			catch ( BadLocationException err )
			{
				txt = "";
			}

			// A lone minus sign reads as 0, so a value that is still being typed does not count as
			// garbage.
			if ( "-".equals( txt ) )
				value = 0;
			else
			{
				try
				{
					value = Integer.parseInt( txt );
				}
				catch ( NumberFormatException e ) {}
			}
		}
		return value;
	}

	public void remove( int offs, int len ) throws BadLocationException
	{
		// Removals of zero length or less are ignored.
		if ( len > 0 )
			removeImpl( offs, len );
	}

	/**
	 * Return whether the <code>String</code> argument is a valid value.
	 */
	protected boolean valid( String str )
	{
		// The text is parsed as a long, so input past the int range still parses and is then
		// rejected by the bounds. Computing minimum - 1 as a long cannot wrap, and any unparseable
		// text keeps that value, which is below the range.
		long value = getMinimum() - 1L;
		try
		{
			value = Long.parseLong( str );
		}
		catch ( NumberFormatException e ) {}

		// Empty text is allowed so the field can be cleared. A lone "-" is allowed only when the
		// minimum is negative.
		return ( str.length() == 0
				|| ( "-".equals( str ) && getMinimum() < 0 )
				|| ( value >= getMinimum() && value <= getMaximum() ) );
	}

}
