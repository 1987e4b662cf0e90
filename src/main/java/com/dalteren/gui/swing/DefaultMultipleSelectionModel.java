/*
 * Keeps a multiple selection as an insertion-ordered linked list and notifies registered
 * ChangeListeners when it changes. Each mutator guards its call to fireValueChanged with a check,
 * so many calls that change nothing fire no event. Listeners all receive the same ChangeEvent and
 * must query the model for the new state.
 */
package com.dalteren.gui.swing;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Basic multi-selection model implementation backed by a list of selected items.
 */
public class DefaultMultipleSelectionModel<T> implements MultipleSelectionModel<T>
{
	/**
	 * One event with this model as its source is reused for every notification, so it says nothing
	 * about what changed.
	 */
	protected final ChangeEvent event;
	protected final EventListenerList listenerList;
	protected final List<T> selectedItems;

	/**
	 * Changed only through setValueIsAdjusting, which fires an event on each flip, so listeners
	 * see both the start and the end of an adjustment.
	 */
	protected boolean valueIsAdjusting;

	/** Constructs an instance with an empty selection. */
	public DefaultMultipleSelectionModel()
	{
		event = new ChangeEvent(this);
		listenerList = new EventListenerList();
		selectedItems = new LinkedList<>();
	}

	/** @see MultipleSelectionModel#isSelectionEmpty() */
	@Override
	public boolean isSelectionEmpty()
	{
		return selectedItems.isEmpty();
	}

	/** @see MultipleSelectionModel#getSelectionCount() */
	@Override
	public int getSelectionCount()
	{
		return selectedItems.size();
	}

	/** @see MultipleSelectionModel#getSelection() */
	@Override
	public Iterator<T> getSelection()
	{
		// The iterator walks the live list, so calling its remove alters the selection directly,
		// without firing an event.
		return selectedItems.listIterator();
	}

	/** @see MultipleSelectionModel#setSelection(Object[]) */
	@Override
	public void setSelection(T[] selection)
	{
		// A null array counts as empty, and the event is skipped only when the old and new
		// selections are both empty; replacing {a} with [a] still fires once.
		final int len = selection == null ? 0 : selection.length;
		if (getSelectionCount() > 0 || len > 0) {
			selectedItems.clear();
			if (selection != null)
				for (T o : selection)
					selectedItems.add(o);
			fireValueChanged();
		}
	}

	/** @see MultipleSelectionModel#addSelection(Object[]) */
	@Override
	public void addSelection(T[] selection)
	{
		final int oldSize = getSelectionCount();
		// Items already selected, compared by equals, are skipped, and one event fires after the
		// loop only if the count grew; adding [a, b] to {a} adds b and fires once.
		for (T o : selection)
			if (!isSelected(o))
				selectedItems.add(o);
		if (oldSize != getSelectionCount())
			fireValueChanged();
	}

	/** @see MultipleSelectionModel#removeSelection(Object[]) */
	@Override
	public void removeSelection(T[] selection)
	{
		final int oldSize = getSelectionCount();
		// Each remove drops the first equal entry, and absent items leave the count unchanged, so
		// removing only unselected items fires nothing.
		for (int i = 0, len = selection.length; i < len; i++)
			selectedItems.remove(selection[i]);
		if (oldSize != getSelectionCount())
			fireValueChanged();
	}

	/** @see MultipleSelectionModel#setSelection(Object) */
	@Override
	public void setSelection(T selection)
	{
		// The clear fires nothing itself; addSelection then sees an empty list, adds the item and
		// fires exactly once.
		selectedItems.clear();
		addSelection(selection);
	}

	/** @see MultipleSelectionModel#addSelection(Object) */
	@Override
	public void addSelection(T selection)
	{
		if (!isSelected(selection)) {
			final int oldSize = getSelectionCount();
			selectedItems.add(selection);
			if (oldSize != getSelectionCount())
				fireValueChanged();
		}
	}

	/** @see MultipleSelectionModel#removeSelection(Object) */
	@Override
	public void removeSelection(T selection)
	{
		if (selectedItems.remove(selection))
			fireValueChanged();
	}

	/** @see MultipleSelectionModel#setSelected(Object, boolean) */
	@Override
	public void setSelected(T o, boolean selected)
	{
		if (selected)
			addSelection(o);
		else
			removeSelection(o);
	}

	/** @see MultipleSelectionModel#isSelected(Object) */
	@Override
	public boolean isSelected(T o)
	{
		return selectedItems.contains(o);
	}

	/** @see MultipleSelectionModel#clearSelection() */
	@Override
	public void clearSelection()
	{
		if (!isSelectionEmpty()) {
			selectedItems.clear();
			fireValueChanged();
		}
	}

	/** @see MultipleSelectionModel#setValueIsAdjusting(boolean) */
	@Override
	public void setValueIsAdjusting(boolean b)
	{
		if (b != valueIsAdjusting) {
			valueIsAdjusting = b;
			fireValueChanged();
		}
	}

	/** @see MultipleSelectionModel#getValueIsAdjusting() */
	@Override
	public boolean getValueIsAdjusting()
	{
		return valueIsAdjusting;
	}

	/** @see MultipleSelectionModel#addChangeListener(ChangeListener) */
	@Override
	public void addChangeListener(ChangeListener listener)
	{
		listenerList.add(ChangeListener.class, listener);
	}

	/** @see MultipleSelectionModel#removeChangeListener(ChangeListener) */
	@Override
	public void removeChangeListener(ChangeListener listener)
	{
		listenerList.remove(ChangeListener.class, listener);
	}

	/** Causes this multi-selection model to fire a ChangeEvent to all attached listeners. */
	public final void refresh()
	{
		fireValueChanged();
	}

	/**
	 * The listener array holds class and listener in pairs, hence the step of two down from the
	 * last pair; each ChangeListener gets the shared event.
	 */
	protected void fireValueChanged()
	{
		// Guaranteed to return a non-null array
		final Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying those
		// that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2)
			if (listeners[i] == ChangeListener.class)
				((ChangeListener) listeners[i + 1]).stateChanged(event);
	}
}
