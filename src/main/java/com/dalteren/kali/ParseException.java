/*
 * Parse failure that keeps its cause in a field, so getMessage falls back to the cause's message
 * when none was given, and toString shows the class name followed by the cause.
 */
package com.dalteren.kali;

public class ParseException extends Exception {

	private Throwable exception;
	
	public ParseException(final String message) {
		this(message,null);
	}
	
	public ParseException(final Throwable t) {
		super();
		initCause(t);
	}
	
	public ParseException(final String message, final Throwable t) {
		super(message);
		initCause(t);
	}
	
	/**
	 * Also records the cause in the field that getMessage and toString read.
	 */
	public synchronized Throwable initCause(final Throwable cause) {
		this.exception = cause;
		return super.initCause(cause);
	}
	
	public String getMessage() {
		String message = super.getMessage();
		if (message == null && exception != null) {
			message = exception.getMessage();
		}
		return message;
	}

	public String toString() {
		String s;
		if(exception != null) {
			s = getClass().getName() + " : " + exception; //$NON-NLS-1$
		} else {
			s = super.toString();
		}
		return s;
	}

}
