/*
 * Adds the MutableComboBoxModel operations on top of GenericComboBoxModel, changing its inherited
 * items list and selectedItem directly and firing the list events itself.
 */
package com.dalteren.gui.swing;

import java.util.List;

import javax.swing.MutableComboBoxModel;

/**
 * A GenericComboBoxModel whose items can be added and removed. As with Swing's default model,
 * the first item added to an empty model becomes the selection, and removing the selected item
 * selects its neighbor.
 */
public class GenericMutableComboBoxModel extends GenericComboBoxModel implements MutableComboBoxModel {

	public GenericMutableComboBoxModel() {
		super();
	}

	public GenericMutableComboBoxModel(List<?> listData) {
		super(listData);
	}

	public GenericMutableComboBoxModel(Object[] data) {
		super(data);
	}

	public void addElement(Object obj) {
		insertElementAt(obj, items.size());
	}

	public void insertElementAt(Object obj, int index) {
		items.add(index, obj);
		fireIntervalAdded(this, index, index);
		// The add event fires before the auto-selection, and a null or SEPARATOR first item is
		// never selected.
		if (items.size() == 1 && selectedItem == null && obj != null && obj != SEPARATOR)
			setSelectedItem(obj);
	}

	public void removeElement(Object obj) {
		final int index = items.indexOf(obj);
		if (index != -1)
			removeElementAt(index);
	}

	public void removeElementAt(int index) {
		// Compares by identity. Removing index 0 selects the item at 1, and any other index
		// selects the one before it. Removing the only item clears the selection with a
		// contents-changed event at -1.
		if (getElementAt(index) == selectedItem) {
			if (getSize() == 1) {
				selectedItem = null;
				fireContentsChanged(this, -1, -1);
			} else
				setSelectedItem(getElementAt(index == 0 ? 1 : index - 1));
		}
		// The selection moves before the removal, so both indices refer to the unchanged list.
		items.remove(index);
		fireIntervalRemoved(this, index, index);
	}
}
