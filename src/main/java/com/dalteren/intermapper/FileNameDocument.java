/*
 * Limits a text document to a length, 255 by default, and checks its text as a file name through
 * the connection. Each accepted check posts a callback to the optional listener on the event
 * thread. A rejected name makes valid return false.
 */
package com.dalteren.intermapper;

import com.dalteren.gui.swing.BoundedPlainDocument;
import com.dalteren.intermapper.net.IMConnection;

import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public final class FileNameDocument
		extends BoundedPlainDocument
{

	/**
	 * Used when the caller gives no enforcement flag, that is, when the Boolean is null.
	 */
	private static final boolean DEFAULT_ENFORCE_VALIDITY = true;

	private final IMConnection connection;
	private final FileNameErrorListener errorListener;

	public static interface FileNameErrorListener
	{
		void onFileNameValid( String fileName );

		void onFileNameInvalid( String fileName, String errorMessage );

		/**
		 * Does nothing by default, so listeners may ignore empty names.
		 */
		default void onFileNameEmpty()
		{
		}
	}

	private FileNameDocument( final IMConnection connection, final int length,
			final FileNameErrorListener errorListener, final Boolean enforceValidity )
	{
		super( length, ( enforceValidity != null ) ? enforceValidity : DEFAULT_ENFORCE_VALIDITY );
		this.connection = connection;
		this.errorListener = errorListener;
	}

	public FileNameDocument( final IMConnection connection, final FileNameErrorListener errListener )
	{
		this( connection, 255, errListener, null );
	}

	public FileNameDocument( final IMConnection connection, final FileNameErrorListener errListener, final boolean enforceValidity )
	{
		this( connection, 255, errListener, enforceValidity );
	}

	public FileNameDocument( final IMConnection connection, final int length )
	{
		this( connection, length, null, null );
	}

	public FileNameDocument( final IMConnection connection )
	{
		this( connection, 255, null, null );
	}

	@Override
	protected final boolean valid( final String text )
	{
		Runnable runnable = null;

		// The server check runs only when the base check passes and both the connection and the
		// text are non-null; otherwise no callback is made.
		boolean valid = super.valid( text );
		if ( valid && connection != null && text != null )
		{
			if ( text.isEmpty() )
				runnable = ( errorListener != null ) ? (() -> errorListener.onFileNameEmpty()) : null;
			else
			{
				try
				{
					// The name counts as valid unless this call throws IllegalArgumentException,
					// whose localized message is passed to onFileNameInvalid.
					connection.checkFileName( text, false );
					runnable = ( errorListener != null ) ? (() -> errorListener.onFileNameValid( text )) : null;
				}
				catch ( final IllegalArgumentException ex )
				{
					final String errText = ex.getLocalizedMessage();
					valid = false;
					runnable = ( errorListener != null ) ? (() -> errorListener.onFileNameInvalid( text, errText )) : null;
				}
			}
		}

		// Posted with invokeLater, so the listener runs after the current edit has finished, not
		// during it.
		if ( runnable != null )
			SwingUtilities.invokeLater( runnable );

		return valid;
	}

}
