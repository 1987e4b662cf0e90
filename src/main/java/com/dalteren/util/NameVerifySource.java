package com.dalteren.util;

/**
 * A source of name string, potentially changeable, against which uniqueness of a another CharSequence may be verified.
 *
 */
public
interface
	NameVerifySource
{
	/**
	 * Checks whether the name string is unique with regard to all the names in this source.
	 *
	 * @param name the string to check for uniqueness
	 * @param caseSensitive true if the check must be done case sensitive, false otherwise
	 * @return true if the name string is not equal to any name string in this source,
	 * false otherwise
	 */
	public
	boolean
		isUniqueName ( String name, boolean caseSensitive );
}
