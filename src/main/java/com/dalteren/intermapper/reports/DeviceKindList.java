package com.dalteren.intermapper.reports;

import com.dalteren.intermapper.DefaultListEntry;
import com.dalteren.intermapper.DefaultListEntryFactory;
import com.dalteren.intermapper.SortedKaliList;
import com.dalteren.kali.KaliEvent;

public class DeviceKindList extends SortedKaliList<DefaultListEntry>
{
	/**
	 * Filled only from the event given here; nothing else in this class changes the entries.
	 */
	public DeviceKindList(KaliEvent evt)
	{
		setFactory(DefaultListEntryFactory.INSTANCE);
		setList(evt);
	}

	/**
	 * Return the add entry KaliUpdate code.
	 *
	 * @return the add entry KaliUpdate code.
	 */
	protected int addEntryUpdate()
	{
		// The same -1 is returned for the add, remove and rename codes.
		return -1;
	}

	/**
	 * Return the remove entry KaliUpdate code.
	 *
	 * @return the remove entry KaliUpdate code.
	 */
	protected int removeEntryUpdate()
	{
		return -1;
	}

	/**
	 * Return the rename entry KaliUpdate code.
	 *
	 * @return the rename entry KaliUpdate code.
	 */
	protected int renameEntryUpdate()
	{
		return -1;
	}
}
