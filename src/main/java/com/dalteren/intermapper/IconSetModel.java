/*
 * Adapts a replaceable list of icons into a combo box model that keeps its own selection. It
 * re-fires the wrapped list's events with itself as source, so views bound to this model follow
 * whichever icon set is current. The selection does not depend on the list.
 */
package com.dalteren.intermapper;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * The icon selection of an icon pane: the icons of the current IconSet, whose list events are
 * passed on, and the selected icon. A selection change is reported as contentsChanged(-1, -1).
 */
class IconSetModel extends AbstractListModel implements ComboBoxModel, ListDataListener {
	/**
	 * May be null, which the model shows as an empty list.
	 */
	private ListModel list;
	private Object selectedItem;

	/**
	 * Listeners see the old set's icons removed and the new set's added. The selection stays.
	 */
	public void setListModel(ListModel newList) {
		// Passing the current list again fires nothing.
		if (list != newList) {
			if (list != null) {
				// Unregistering first means the old list's later events are no longer relayed.
				list.removeListDataListener(this);
				int size = list.getSize();
				if (size > 0) {
					// The removal uses the old size: for a set of 5 icons, listeners see 0 to 4
					// removed.
					fireIntervalRemoved(this, 0, size - 1);
				}
			}
			list = newList;
			if (list != null) {
				list.addListDataListener(this);
				int size = list.getSize();
				if (size > 0) {
					fireIntervalAdded(this, 0, size - 1);
				}
			}
		}
	}

	public int getSize() {
		return (list != null ? list.getSize() : 0);
	}

	public Object getElementAt(int index) {
		// Out-of-range indexes, and any index while no list is set, give null.
		return (index >= 0 && index < getSize() ? list.getElementAt(index) : null);
	}

	public Object getSelectedItem() {
		return selectedItem;
	}

	/**
	 * Null clears the selection. Selecting the selected icon again reports nothing.
	 */
	public void setSelectedItem(Object item) {
		// Compared with equals: selecting an equal but different object stores nothing new and
		// fires no event.
		if (item == null ? selectedItem != null : !item.equals(selectedItem)) {
			selectedItem = item;
			fireContentsChanged(this, -1, -1);
		}
	}

	public void intervalAdded(ListDataEvent e) {
		// Indexes are passed through unchanged, because getElementAt maps one to one onto the
		// wrapped list.
		fireIntervalAdded(this, e.getIndex0(), e.getIndex1());
	}

	public void intervalRemoved(ListDataEvent e) {
		fireIntervalRemoved(this, e.getIndex0(), e.getIndex1());
	}

	public void contentsChanged(ListDataEvent e) {
		fireContentsChanged(this, e.getIndex0(), e.getIndex1());
	}
}
