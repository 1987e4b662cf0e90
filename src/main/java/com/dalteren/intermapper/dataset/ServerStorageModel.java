/*
 * Mirrors the server's disk list. A reply clears the list and adds each DiskEntry it carries. A
 * DISK_USAGE_CHANGE update replaces the matching entry in place and fires a change event for its
 * row, or adds the disk when it is new; other updates go to the base list.
 */
package com.dalteren.intermapper.dataset;

import com.dalteren.intermapper.KaliList;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.util.List;

/**
 * The server's disks and their usage. It listens to the disk usage request: the reply (a list of
 * DiskEntry from DiskUsageParser) replaces the list, and each update carries one changed disk.
 */
public class ServerStorageModel extends KaliList<DiskEntry>
{
	/** The reply's list of disks replaces the current entries. */
	@Override
	protected void handleKaliResponseInEDT(KaliResponse evt)
	{
		// The list is emptied first, so a reply whose value is not a List leaves it empty.
		removeAll();
		Object value = evt.getValue();
		if (value instanceof List)
		{
			List<DiskEntry> disks = castAsList(value);
			for (DiskEntry disk : disks)
			{
				add(disk);
			}
		}
	}

	/** A changed disk replaces the entry with the same ID, or is added when it is new. */
	@Override
	protected void handleKaliUpdateInEDT(KaliUpdate evt)
	{
		Object value = evt.getValue();
		if (evt.getType() == KaliUpdate.DISK_USAGE_CHANGE && value instanceof DiskEntry)
		{
			DiskEntry disk = (DiskEntry) value;
			int index;
			synchronized (getLock())
			{
				// The disk is found through indexOf, and so through equals on the entries. The new
				// object takes the old one's position.
				index = children.indexOf(disk);
				if (index >= 0)
				{
					children.set(index, disk);
				}
			}
			// The event fires outside the lock; a disk that was not found is added instead.
			if (index >= 0)
			{
				fireContentsChanged(this, index, index, singletonArray(disk));
			}
			else
			{
				add(disk);
			}
		}
		else
		{
			super.handleKaliUpdateInEDT(evt);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> castAsList(Object o)
	{
		return (List<T>) o;
	}

	@Override
	protected int addEntryUpdate()
	{
		// Returns Integer.MIN_VALUE, as the remove and rename methods below do, instead of a
		// KaliUpdate type. Disks arrive only through the reply and DISK_USAGE_CHANGE.
		return Integer.MIN_VALUE;
	}

	@Override
	protected int removeEntryUpdate()
	{
		return Integer.MIN_VALUE;
	}

	@Override
	protected int renameEntryUpdate()
	{
		return Integer.MIN_VALUE;
	}
}
