/*
 * Checked exception that the encryption manager methods throw to wrap lower-level failures,
 * keeping the original failure as the cause.
 */
package com.elratia.license;

public class ActionFailedException extends Exception
{
	private static final long serialVersionUID = 9049180523420765075L;

	/**
	 * The constructor takes a simple string message that describes the error
	 * that was encountered.
	 */
	public ActionFailedException(String message)
	{
		super(message);
	}

	/**
	 * This constructor is just like the one that takes a single String for its
	 * message, but it also provides a Throwable that can be retrieved
	 * with a call to getCause().
	 * @param message
	 * @param cause
	 */
	public ActionFailedException(String message, Throwable cause)
	{
		// Calling initCause after the message-only super call has the same effect as passing the
		// cause to the superclass constructor.
		super(message);
		initCause(cause);
	}
}
