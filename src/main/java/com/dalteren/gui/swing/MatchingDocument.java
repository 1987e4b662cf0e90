package com.dalteren.gui.swing;

import java.util.regex.Pattern;

/**
 * A DocumentFilter that will remove strings that don't match a regular expression.
 * 
 */
public class MatchingDocument
extends ValidatingDocument
{
	protected final Pattern	regex;
	
	/**
	 * Constructor.
	 * @param regex Packaged regular expression.
	 */
	public MatchingDocument(String regex, int flags) {
		// The pattern is compiled once here, so a bad expression fails at construction and not on
		// each edit.
		this.regex = Pattern.compile(regex, flags);
	}
	
	/**
	 * Constructor.
	 * @param regex Packaged regular expression.
	 */
	public MatchingDocument(String regex) {
		this(regex, 0);
	}
	
	@Override
	protected boolean valid(String str) {
		// matches() needs the whole string to match, not just a part of it. For example, "[0-9]+"
		// rejects "12a".
		return regex.matcher(str).matches();
	}
}
