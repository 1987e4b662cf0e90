/*
 * List model of log entries. It swaps in a new list by firing one removal event for the old
 * children and one addition event for the new entries. It also tells the KaliList base which
 * KaliUpdate codes mean add, remove or rename for logs.
 */
package com.dalteren.intermapper;

import com.dalteren.kali.KaliUpdate;

import java.util.List;
import java.util.Map;

/**
 * Encapsulates a list of log files.
 */

public class LogList extends KaliList<LogListEntry> {

	public LogList(ListEntryFactory<LogListEntry> f) {
		super(f);
	}


	public static final int[] KALI_UPDATES = { KaliUpdate.ADD_LOG, KaliUpdate.REMOVE_LOG, KaliUpdate.RENAME_LOG };


	@Override
	protected void setList(List<Map<?, String>> items) {
		// Snapshot taken before setEntries replaces the children, so the removal event carries the
		// old entries.
		LogListEntry[] oldChildren = children.toArray(new LogListEntry[children.size()]);
		int lastIndex = oldChildren.length - 1;
		if (lastIndex > -1)
			fireIntervalRemoved(this, 0, lastIndex, oldChildren);
		List<LogListEntry> entries = setEntries(items);

		// drop leading null entries
		LogListEntry firstEntry = null;
		// Only leading nulls are removed; a null after the first real entry stays.
		while (firstEntry == null && entries.size() > 0) {
			firstEntry = entries.get(0);
			if (firstEntry == null)
				entries.remove(0);
		}

		lastIndex = entries.size() - 1;
		if (lastIndex >= 0) {
			fireIntervalAdded(this, 0, lastIndex, entries.toArray(new LogListEntry[entries.size()]));
		}
	}


	@Override
	protected int addEntryUpdate() {
		return KaliUpdate.ADD_LOG;
	}

	@Override
	protected int removeEntryUpdate() {
		return KaliUpdate.REMOVE_LOG;
	}

	@Override
	protected int renameEntryUpdate() {
		return KaliUpdate.RENAME_LOG;
	}

}
