/*
 * Carries the affected entries along with the usual list-change type and index range; dispose
 * later empties and releases them.
 */
package com.dalteren.gui.swing;

import java.util.Arrays;

import javax.swing.event.ListDataEvent;

/**
	Extension of ListDataEvent that also carries the list entries involved
	in the change.
*/
public class DetailedListEvent<T> extends ListDataEvent
{
	private T[] entries;

	public DetailedListEvent(Object src, int type, int index0, int index1, T[] ents)
	{
		super(src, type, index0, index1);
		entries = ents;
	}

	public T[] getEntries()
	{
		return entries;
	}

	/**
	 * The array is the one passed to the constructor, so its slots are nulled in place; afterwards
	 * getEntries returns null and toString prints null for the entries.
	 */
	public void dispose()
	{
		for (int i = 0; i < entries.length; i++)
			entries[i] = null;
		entries = null;
		source = null;
	}

	@Override
	public String toString()
	{
		final StringBuilder str = new StringBuilder(128);
		str.append("DetailedListEvent:[").append(source).append(", ").append(getType()).append(", ").append(getIndex0()).append('-').append(getIndex1()).append(", ");
		str.append(Arrays.toString(entries));
		str.append(" ]");
		return new String(str);
	}
}
