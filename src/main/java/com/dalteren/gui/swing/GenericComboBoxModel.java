/*
 * A list-backed combo box model in which the unique SEPARATOR object marks separator rows.
 * Selecting the marker is refused, and a value not in the list falls back to the first item.
 * Selection changes are announced as a contents change with indices -1, -1.
 */
package com.dalteren.gui.swing;

import com.dalteren.gui.GUIResources;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * <p/>Implementation of the ComboBoxModel interface.  The generic object
 * considers GenericComboBoxModel.SEPARATOR for the separator item.</p>
 */
public class GenericComboBoxModel extends AbstractListModel implements ComboBoxModel {

	public static final Object NONE = GUIResources.getText("label", "None");
	/**
	 * A fresh Object, so Object.equals matches only itself. Callers test for it with ==.
	 */
	public static final Object SEPARATOR = new Object();

	protected List<Object> items;
	protected Object selectedItem;

	public GenericComboBoxModel() {
		super();
		items = new ArrayList<Object>(10);
	}

	public GenericComboBoxModel(List<?> listData) {
		this();
		items = new ArrayList<Object>(listData);
	}

	/**
	 * Fills the empty list that the List constructor built.
	 */
	public GenericComboBoxModel(Object[] data) {
		this(new ArrayList(data.length));
		for (Object element : data) items.add(element);
	}

	public int indexOfItem(Object item) {
		if (item != null) {
			int index = 0;
			for (Object element : items) {
				if (element.equals(item)) return index;
				++index;
			}
		}
		return -1;
	}

	public int getSize() { return items != null ? items.size() : 0; }
	public Object getElementAt(int index) { return items != null && index >= 0 && index < items.size() ? items.get(index) : null; }

	@Override
	public void setSelectedItem(Object anObject) {
		// Selecting the separator or an equal item does nothing. An unknown item selects the first
		// element, or null when the list is empty. Example: requesting C on [A, B] selects A.
		if (anObject != SEPARATOR) {

			if (selectedItem == null || (!selectedItem.equals(anObject))) {

				if (items.contains(anObject)) {
					selectedItem = anObject;
				}
				else if (getSize() > 0) {
					selectedItem = getElementAt(0);
				}
				else {
					selectedItem = null;
				}

				/* Notify listeners of the selection change */
				fireContentsChanged(this, -1, -1);

			}
		}
	}

	public Object getSelectedItem() { return selectedItem; }

}
