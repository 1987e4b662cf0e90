package com.dalteren.switches;

/**
 * Lets callers report an error without fixing how it is displayed.
 */
public interface ErrorDisplayer {
	/**
	 * displays an error
	 * @param message the error message
	 */
	public void displayErrorMessage( String message );
}
