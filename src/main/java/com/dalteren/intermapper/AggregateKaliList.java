/*
 * Merges the entries of several child KaliLists into one list without duplicates and relays child
 * events to this list's own listeners. addChildList registers this list as a data listener on the
 * child and gives the child this list's factory. intervalAdded copies only new entries and fires
 * one added event for them. intervalRemoved drops entries whose inList() is false, and
 * contentsChanged re-fires changes at this list's indexes. Changes to children happen under
 * getLock(), and events are fired after the lock is released.
 */
package com.dalteren.intermapper;

import com.dalteren.gui.swing.DetailedListEvent;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Aggregates the entries of several child lists into one list.
 *
 */
public class AggregateKaliList<T extends ListEntry> extends KaliList<T> implements ListDataListener {
	/** Child lists aggregated by this list. */
	protected final LinkedList <KaliList<T>> lists;

	public AggregateKaliList(ListEntryFactory<T> factory) {
		super (factory);
        this.lists = new LinkedList<KaliList<T>>();
	}

	@Override
	public void dispose() {
		// Detaches from each child before forgetting it, so children stop calling back into a
		// disposed list.
		for (KaliList<T> list: this.lists) {
			list.removeListDataListener(this);
		}
		this.lists.clear();
		super.dispose();
	}

	protected void add(T entry) {
		if(this.addEntry(entry)) {
			// addEntry appends, so the new entry sits at the last index.
			int index = this.children.size() - 1;
			if (index>=0) {
				this.fireIntervalAdded (this, index, index, singletonArray(entry));
			}
		}
	}

	/**
	 * Adds the entry only if it is not already in the list.
	 * @return true if the entry was added
	 */
	protected boolean addEntry(T entry) {
		boolean retval = false;
		synchronized (this.getLock()) {
			// Short-circuiting rejects null and duplicate entries before add is reached.
			retval = ((entry != null) && (!this.children.contains(entry)) && (this.children.add(entry)));
		}

		return retval;
	}

	public void removeAll () {
		ListEntry[] entries;
		synchronized (this.getLock()) {
			// The snapshot is taken under the lock, while the event is fired outside it.
			entries = this.children.toArray(new ListEntry[this.children.size()]);
			this.children.clear();
		}
		int length = entries.length - 1;
		if (length >= 0) {
			// the removed array uses the runtime type of the entries
			@SuppressWarnings("unchecked")
			T[] removedEntries = (T[]) Array.newInstance(entries[0].getClass(), entries.length);
			System.arraycopy( entries, 0, removedEntries, 0, entries.length );
			this.fireIntervalRemoved( this, 0, length, removedEntries );
		}
	}


	public void remove(T entry) {
		if (entry != null) {
			int index;
			boolean removed;
			synchronized (this.getLock()) {
				// The index is read before removal, so the event reports the entry's old position.
				index = this.indexOf(entry);
				if (index >= 0) {
					removed = this.children.remove(entry);
				} else {
					removed = false;
				}
			}
			if (removed) {
				this.fireIntervalRemoved (this, index, index, singletonArray(entry));
			}
		}
	}

	public void removeAllChildLists() {
		// removeChildList takes the child out of lists, so each pass shrinks the list until the
		// loop ends.
		while (this.lists.size() > 0) {
			this.removeChildList(this.lists.getLast());
		}
	}

	public boolean hasChildList(KaliList<T> list) {
		return (lists.contains(list));
	}

	public void addChildList(KaliList<T> list) {
		// clear and add
		list.removeListDataListener(this);
		list.addListDataListener(this);
		list.setFactory(this.factory);

		if (this.lists.contains(list) == false) {
			this.lists.add(list);
		}
	}

	public void removeChildList(KaliList<T> list) {
		if (this.lists.remove(list)) {
			// The child is emptied while still being listened to, so its removal event reaches
			// intervalRemoved here before the listener is detached.
			list.removeAll();
			list.removeListDataListener(this);
			list.setFactory(null);
		}
	}

	@Override
	public void intervalAdded (ListDataEvent e) {
		// access type
		int index = this.children.size ();
		@SuppressWarnings ({ "unchecked"})
		T[] entries = ((DetailedListEvent<T>)e).getEntries();
		ArrayList<T> addedEntries = new ArrayList<T>(entries.length);
		// add _only_ new entries
		for (T entry : entries) {
			if (this.addEntry(entry)) {
				addedEntries.add(entry);
			}
		}
		int numAdded = addedEntries.size() - 1;
		if (numAdded >= 0) {
			@SuppressWarnings("unchecked")
			T[] a = (T[]) addedEntries.toArray((ListEntry[]) Array.newInstance (entries.getClass().getComponentType(), numAdded + 1));
			this.fireIntervalAdded (this, index, index + numAdded, a);
		}
	}

	@Override
	public void intervalRemoved (ListDataEvent e) {
		@SuppressWarnings ({ "unchecked"})
		T[] entries = ((DetailedListEvent<T>)e).getEntries();
		for (T entry : entries) {
			// Entries whose inList() still reports true stay in this list.
			if (entry.inList () == false) {
				remove (entry);
			}
		}
	}

	@Override
	public void contentsChanged (ListDataEvent e) {
		@SuppressWarnings("unchecked")
		DetailedListEvent<T> eT = (DetailedListEvent<T>) e;
		T[] entries = eT.getEntries();
		// few entries are fired one by one, many entries at once
		if (entries.length == 1) {
			int index = this.indexOf(entries[0]);
			this.fireContentsChanged (this, index, index, singletonArray(entries[0]));
		} else if (entries.length < 5) {
			for (T entry : entries) {
				int index = this.indexOf (entry);
				this.fireContentsChanged (this, index, index, singletonArray(entry));
			}
		}  else {
			this.fireContentsChanged (this, -1, -1, eT.getEntries());
		}
	}

	@Override
	protected int addEntryUpdate() {
		return -1;
	}

	@Override
	protected int removeEntryUpdate() {
		return -1;
	}

	@Override
	protected int renameEntryUpdate() {
		return -1;
	}
}
