/*
 * Keeps a name-sorted list of data type entries. createListEntry turns each element's attributes
 * into a DataTypeInfo. Add and remove updates go to the base list, while CHANGE_DATATYPE is
 * handled here in one of three ways: it adds an unknown ID, updates and renames an entry whose
 * name changed, or updates an entry in place and fires a contents-changed event for its row.
 */
package com.dalteren.intermapper.dataset;

import com.dalteren.intermapper.ListEntryFactory;
import com.dalteren.intermapper.SortedKaliList;
import com.dalteren.kali.KaliUpdate;

import java.util.Map;

/**
 * The list of chartable data types of a map's selected data sources, sorted by name. It is filled
 * from the reply to the chartable list request (one element per type) and kept current by the
 * chartable updates.
 */
public final class DataTypeList extends SortedKaliList<DataTypeInfo>
		implements ListEntryFactory<DataTypeInfo> {

	/** The updates received by the DataTypeList. */
	public static final int[] KALI_UPDATES = { KaliUpdate.ADD_DATATYPE, KaliUpdate.REMOVE_DATATYPE, KaliUpdate.CHANGE_DATATYPE, };

	public DataTypeList() {
		// Registers this list as its own entry factory, so elements become DataTypeInfo through
		// createListEntry.
		setFactory(this);
	}

	/**
	 * Builds an entry from the attributes of one chartable element: description, variable, count,
	 * retentionpolicy and inheritedpolicy. A missing or bad count is 0.
	 */
	@Override
	public DataTypeInfo createListEntry(String name, Object id, Map<?, String> attributes) {
		int count;
		try {
			// A missing count makes get return null and trim throw, which the catch treats like a
			// bad number. For example, " 12 " gives 12 and "x" gives 0.
			count = Integer.parseInt(attributes.get("count").trim());
		}
		catch (RuntimeException e) {
			count = 0;
		}
		return new DataTypeInfo(id, name, attributes.get("description"), attributes.get("variable"),
				count, attributes.get("retentionpolicy"), attributes.get("inheritedpolicy"));
	}

	/** A changed type updates the entry with the same ID; the other updates add and remove. */
	@Override
	protected void handleKaliUpdateInEDT(KaliUpdate evt) {
		if (evt.getType() == KaliUpdate.CHANGE_DATATYPE) {
			Object value = evt.getValue();
			// A null update value gives an empty name.
			DataTypeInfo changed = createListEntry(value != null ? value.toString() : "", evt.getTargetID(),
					evt.getAttributes());
			DataTypeInfo entry = findID(changed.getID());
			// A change for an ID not yet listed is added as a new entry.
			if (entry == null) {
				add(changed);
			}
			else if (!changed.getName().equals(entry.getName())) {
				// The values are copied first, and rename then gives the entry its new name
				// through the list.
				entry.update(changed);
				rename(entry.getID(), changed.getName());
			}
			else {
				int index;
				// The copy and the index lookup happen under the list's lock so they agree with
				// other threads changing the list. The event fires after the lock is released.
				synchronized (getLock()) {
					entry.update(changed);
					index = indexOf(entry);
				}
				// A negative index means the entry left the list meanwhile, and then no event
				// fires.
				if (index >= 0) {
					fireContentsChanged(this, index, index, singletonArray(entry));
				}
			}
		}
		else {
			super.handleKaliUpdateInEDT(evt);
		}
	}

	/** Returns the ADD type KaliUpdate. */
	@Override
	protected int addEntryUpdate() {
		return KaliUpdate.ADD_DATATYPE;
	}

	/** Returns the REMOVE type KaliUpdate. */
	@Override
	protected int removeEntryUpdate() {
		return KaliUpdate.REMOVE_DATATYPE;
	}

	/** Changes are handled in handleKaliUpdateInEDT, so no update is a plain rename. */
	@Override
	protected int renameEntryUpdate() {
		// Returns Integer.MIN_VALUE instead of a KaliUpdate type.
		return Integer.MIN_VALUE;
	}
}
