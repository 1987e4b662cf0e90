package com.dalteren.intermapper;

import com.dalteren.gui.swing.DetailedListEvent;
import com.dalteren.slp.ServiceURL;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Mirrors a parent server list: its additions and removals are applied here, and its content
 * changes are re-fired.
 */
public class
DualServerList
extends ServerList
implements ListDataListener
{
// Instance fields.

	protected final ServerList parentList;

// Constructor.

	public
	DualServerList() {
		this((ServerList)null);
	}

	/**
	 * Creates a list model that mirrors the given server list.
	 */
	public
	DualServerList(ServerList model) {
		this.parentList = model;
		if (model != null) {
			model.addListDataListener(this);
			// Existing parent entries are copied after registering as a listener.
			addAll(model);
		}
	}

// Accessors.

	public ServerList
	getParent() {
		return parentList;
	}

// Other methods.

	/**
	 * Disposes the parent model, if any, and this list.
	 */
	@Override
	public void
	dispose() {
		if (parentList != null) {
			// Disposing this list also disposes its parent.
			parentList.dispose();
		}
		super.dispose();
	}


// ListDataListener implementation.

	@Override
	public void
	intervalAdded(ListDataEvent e) {
		// Assumes parent events are DetailedListEvents carrying ServiceURL entries.
		for (Object entrie : ((DetailedListEvent)e).getEntries()) {
			add(entrie);
		}
	}

	@Override
	public void
	intervalRemoved(ListDataEvent e) {
		for (Object entrie : ((DetailedListEvent)e).getEntries()) {
			remove(entrie);
		}
	}

	@Override
	public void
	contentsChanged(ListDataEvent e) {
		// The parent's indices are forwarded unchanged.
		fireContentsChanged(this, e.getIndex0(), e.getIndex1(), ((DetailedListEvent)e).getEntries());
	}
}
