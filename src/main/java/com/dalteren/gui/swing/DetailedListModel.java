package com.dalteren.gui.swing;

import java.beans.PropertyChangeListener;

import javax.swing.AbstractListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
	This class builds on ListModel by adding support for reporting the
	contents of list elements in change, add and remove events.

	@see ListModel
*/
public abstract class DetailedListModel<T> extends AbstractListModel<T> implements Iterable<T>
{
	public abstract int indexOf(T item);

	/**
		Fire a contentsChanged DetailedListEvent to all the ListDataListeners.

		@param source  The source of the event.  Generally "this".
		@param index0  The first index in the interval that changed.
		@param index1  The second index in the interval that changed.
		@param entries The list that changed in some way.
	*/
	protected void fireContentsChanged(Object source, int index0, int index1, T[] entries)
	{
		// The event is built only if there is a listener, and one instance is shared by all
		// listeners.
		final ListDataListener[] listeners = listenerList.getListeners(ListDataListener.class);
		ListDataEvent e = null;
		// Listeners are notified in the order they were added.
		for (ListDataListener l : listeners) {
			if (e == null)
				e = new DetailedListEvent<T>(this, ListDataEvent.CONTENTS_CHANGED, index0, index1, entries);
			l.contentsChanged(e);
		}
	}

	/**
	Fire an intervalAdded DetailedListEvent to all the ListDataListeners.

	@param source The source of the event.  Generally "this".
	@param index0 The first index in the interval that changed.
	@param index1 The second index in the interval that changed.
	@param entries The list that changed in some way.
	*/
	protected void fireIntervalAdded(Object source, int index0, int index1, T[] entries)
	{
		// Same lazy, shared-event pattern as fireContentsChanged, using INTERVAL_ADDED.
		final ListDataListener[] listeners = listenerList.getListeners(ListDataListener.class);
		ListDataEvent e = null;
		for (ListDataListener l : listeners) {
			if (e == null)
				e = new DetailedListEvent<T>(this, ListDataEvent.INTERVAL_ADDED, index0, index1, entries);
			l.intervalAdded(e);
		}
	}

	/**
	 * Add a ListDataListener to the listener list. Null listeners and
	 * listeners that are already registered are ignored.
	 *
	 * @param listener The ListDataListener to be added
	 */
	@Override
	public void addListDataListener(final ListDataListener listener)
	{
		// Duplicates are detected by identity, not equals, so each listener object is registered
		// at most once.
		if (listener != null)
			if (!hasDataListener(listener))
				super.addListDataListener(listener);
	}

	/**
	 * Returns true if the specified listener is already in the list of ListDataListeners.
	 * Only used to make sure duplicate references are not added to the listener list.
	 *
	 * @param listener a ListDataListener
	 * @return true if this object's list of listeners contains the specified listener
	 */
	protected boolean hasDataListener(final ListDataListener listener)
	{
		if (listener != null) {
			final ListDataListener[] listeners = listenerList.getListeners(ListDataListener.class);

			if (listeners != null && listeners.length > 0)
				for (int k = 0; k < listeners.length; k++)
					if (listeners[k] == listener)
						return true;
		}

		return false;
	}

	/**
	 * Returns true if the specified listener is already in the list of PropertyChangeListeners.
	 *
	 * @param listener a PropertyChangeListener
	 * @return true if this object's list of listeners contains the specified listener
	 */
	protected boolean hasPropertyChangeListener(final PropertyChangeListener listener)
	{
		if (listener != null) {
			// Only finds listeners stored in listenerList under PropertyChangeListener.class.
			final PropertyChangeListener[] listeners = listenerList.getListeners(PropertyChangeListener.class);

			if (listeners != null && listeners.length > 0)
				for (int k = 0; k < listeners.length; k++)
					if (listeners[k] == listener)
						return true;
		}

		return false;
	}

	/**
		Fire an intervalRemoved DetailedListEvent to all the
		ListDataListeners.

		@param source The source of the event.  Generally "this".
		@param index0 The first index in the interval that changed.
		@param index1 The second index in the interval that changed.
		@param entries The list that changed in some way.
	*/
	protected void fireIntervalRemoved(Object source, int index0, int index1, T[] entries)
	{
		// Same lazy, shared-event pattern as fireContentsChanged, using INTERVAL_REMOVED.
		final ListDataListener[] listeners = listenerList.getListeners(ListDataListener.class);
		ListDataEvent e = null;
		for (ListDataListener l : listeners) {
			if (e == null)
				e = new DetailedListEvent<T>(this, ListDataEvent.INTERVAL_REMOVED, index0, index1, entries);
			l.intervalRemoved(e);
		}
	}
}
