package com.dalteren.intermapper;

import java.util.Map;

/*
    ListEntryFactory is the mechanism in which KaliList objects may create
    properly fabricated ListEntry objects.

    applications or libraries building on this library are expected to implement
    code that fabricates specific entry objects based off of the XML attribute
    name/value pairs that represent the entry.

*/

public interface ListEntryFactory<T extends ListEntry>
{
	/**
	 * KaliList passes the entry's full attribute map. In setEntries a missing name arrives as "".
	 * add() ignores a null result.
	 */
	public T createListEntry(String name, Object id, Map<?, String> attributes);
}
