/*
 * Pairs a canonical ID with its display text. Instances sort by display text through
 * StringComparator, with ties broken by ID. Equality needs both fields equal, and the hash sums
 * both fields' hashes, matching equals.
 */
package com.dalteren.util;

import java.util.Objects;

public class LocalizableString implements Comparable<LocalizableString>
{
	private final String displayString;
	private final String canonicalString;
	public LocalizableString(String IDstring, String display)
	{
		this.canonicalString = IDstring;
		this.displayString = display;
	}
	/**
	 * getValue gives the ID, while toString gives the display text.
	 */
	public final String getValue()
	{
		return this.canonicalString;
	}

	@Override
	public final int compareTo(LocalizableString s)
	{
		int comp = StringComparator.INSTANCE.compare(this.displayString, s.displayString);
		return comp != 0 ? comp : StringComparator.INSTANCE.compare(this.canonicalString, s.canonicalString);
	}

	@Override
	public final boolean equals(Object object)
	{
		if (object == this)
        {
            return true;
        }
 
        if (!(object instanceof LocalizableString))
        {
            return false;
        }
 
        LocalizableString that = (LocalizableString)object;
 
        return Objects.equals(this.canonicalString, that.canonicalString)
                && Objects.equals(this.displayString, that.displayString);
	}
	@Override
	public final int hashCode()
	{
		return Objects.hash(this.canonicalString) + Objects.hash(this.displayString);
	}

	@Override
	public final String toString()
	{
		return this.displayString;
	}
}
