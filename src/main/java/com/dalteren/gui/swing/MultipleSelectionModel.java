package com.dalteren.gui.swing;

import java.util.Iterator;

import javax.swing.event.ChangeListener;

/** <p>The interface implemented to support multiple selection in list-like and table-like components.
  * Supports a selection listener (ChangeListener).</p> */
public interface MultipleSelectionModel<T> {

	/** Return true if nothing is selected.
	  * @see #getSelectionCount() */
	public boolean isSelectionEmpty();

	/** Return the number of items in the selection.
	  * @return the number of selected elements
	  * @see #isSelectionEmpty()
	  * @see #getSelection() */
	public int getSelectionCount();

	/** Return an iterator over the selection.
	  * @return an iterator of the selected elements */
	public Iterator<T> getSelection();

	/** Select all items in the parameter.
	  * @param items The items to include in the selection. */
	public void setSelection(T[] items);

	/** Keep already selected items and also select all items in the parameter.
	  * @param items The items to include in the selection. */
	public void addSelection(T[] items);

	/** Deselect already selected items which were included in the parameter.
	  * @param items The items to exclude from the selection. */
	public void removeSelection(T[] items);

	/** Set the selection to the single specified item.
	  * @param item The item to select, deselect all others. */
	public void setSelection(T item);

	/** Add an item to the current selection.
	  * @param item The item to add to the selection. */
	public void addSelection(T item);

	/** Deselect an item from the current selection.
	  * @param item The item to deselect. */
	public void removeSelection(T item);

	/** Select or deselect an item depending on the selected param.
	  * @param item The item to change the selection state.
	  * @param selected Whether or not the item becomes selected. */
	public void setSelected(T item, boolean selected);

	/** Decide if a given element is selected right now.
	  * @param item The item to query.
	  * @return If the given item is in the selection. */
	public boolean isSelected(T item);

	/** Clear the current selection. */
	public void clearSelection();

	/** Add a ChangeListener to the model listener list.
	  * @param listener A ChangeListener that should be notified when the selection changes. */
	public void addChangeListener(ChangeListener listener);

	/** Remove a ChangeListener from the model listener list.
	  * @param listener A ChangeListener to remove. */
	public void removeChangeListener(ChangeListener listener);

	/** Mark the selection as being in the middle of a series of changes.
	  * @param isAdjusting True if the value of the selection is changing. */
	public void setValueIsAdjusting(boolean isAdjusting);

	/** Return true if the value of the selection is changing.
	  * @see #setValueIsAdjusting(boolean) */
	public boolean getValueIsAdjusting();
}
