/*
 * Combo box model that shows the elements of a wrapped ListModel, listens to it and forwards its
 * change events to its own listeners, while keeping the selection on an element found in the list.
 * setListModel reports a swap as the removal of all old indices and then the addition of all new
 * ones, keeping the old selection only if an equal element is in the new list. setSelectedItem
 * falls back to the first element whenever the item is missing or is SEPARATOR. The selectedItem
 * field, SEPARATOR, listenerList and the fire methods come from GenericComboBoxModel.
 */
package com.dalteren.gui.swing;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

@SuppressWarnings("unchecked")
public class ListComboBoxModel<E>
    extends GenericComboBoxModel
    implements ListDataListener
{
    private ListModel list;

    public ListComboBoxModel(ListModel list)
    {
        setListModel(list);
    }

    public ListModel getListModel()
    {
        return list;
    }

    /**
     * The old selection survives only if an equal element is in the new list; otherwise
     * setSelectedItem(null) picks the new list's first element, or null when it is empty.
     */
    public void setListModel(ListModel newModel)
    {
        if (list != newModel) {
            Object selection, oldSelection = getSelectedItem();
            selection = null;
            if (list != null) {
                list.removeListDataListener(this);
                int size = getSize();
                if (size > 0) {
                    fireIntervalRemoved(this, 0, (size-1));
                }
            }
            list = newModel;
            if (list != null) {
                list.addListDataListener(this);
                int size = getSize();
                if (size > 0) {
                    fireIntervalAdded(this, 0, (size-1));
                    if (oldSelection != null) {
                        for (int i = 0; i < size && selection == null; ++i) {
                            if (oldSelection.equals(getElementAt(i))) {
                                selection = oldSelection;
                            }
                        }
                    }
                }
            }
            setSelectedItem(selection);
        }
    }

    public int getSize()
    {
        return ((list != null) ? list.getSize() : 0);
    }

    public Object getElementAt(int index)
    {
        Object o = null;
        if (list != null && index >= 0 && index < getSize()) {
            o = list.getElementAt(index);
        }
        return o;
    }

    /**
     * An item equal to the current selection is ignored. Otherwise only an item found in the list
     * is kept; a missing item or SEPARATOR selects element 0, so [a, b] given c selects a, and an
     * empty list selects null. The change is announced as contentsChanged over -1 to -1.
     */
    public void setSelectedItem(Object anItem)
    {
        if ((selectedItem == null) || !selectedItem.equals(anItem)) {
            Object obj = null;
            int size = getSize();
            if (size > 0) {
                if (anItem != null && anItem != SEPARATOR) {
                    for (int i = 0; i < size; ++i) {
                        if (anItem.equals(getElementAt(i))) {
                            obj = anItem;
                            break;
                        }
                    }
                }
                if (obj == null) {
                    obj = getElementAt(0);
                }
            }
            selectedItem = obj;
            fireContentsChanged(this, -1, -1);
        }
    }

    /**
     * Listeners hear the event before the selection is adjusted. An added interval as long as the
     * whole list, as when an empty list gets 0 to 2 and now holds 3, selects element 0.
     */
    public void intervalAdded(ListDataEvent e)
    {
        // listenerList holds class and listener pairs, walked from last to first.
        Object[] listeners = listenerList.getListenerList();
        for (int i = (listeners.length - 2); i >= 0; i -= 2) {
            if (listeners[i] == ListDataListener.class) {
                ((ListDataListener)listeners[i+1]).intervalAdded(e);
            }
        }

        int x0 = e.getIndex0(), x1 = e.getIndex1();
        if (x1 < x0) {
            x0 = x1;
        }
        int size = getSize();
        if ((((x1 - x0) + 1) == size) && (size > 0)) {
            setSelectedItem(getElementAt(0));
        }
    }

    /**
     * Here the selection is fixed before listeners hear the event. A selection no longer in the
     * list moves to the element at the interval's lower index, clamped into the list, so removing
     * c at index 2 from [a, b, c, d] selects d; an emptied list selects null.
     */
    public void intervalRemoved(ListDataEvent e)
    {
        Object oldSelection = getSelectedItem();
        if (oldSelection != null) {
            Object selection = null;
            int size = getSize();
            if (size > 0) {
                for (int i = 0; i < size && selection != oldSelection; ++i) {
                    if (oldSelection.equals(getElementAt(i))) {
                        selection = oldSelection;
                    }
                }
                if (selection != oldSelection) {
                    int x0 = e.getIndex0(),
                        x1 = e.getIndex1();
                    if (x1 < x0) {
                        x0 = x1;
                    }
                    if (x0 >= size) {
                        x0 = (size-1);
                    }
                    else if (x0 < 0) {
                        x0 = 0;
                    }
                    selection = getElementAt(x0);
                }
            }
            setSelectedItem(selection);
        }

        Object[] listeners = listenerList.getListenerList();
        for (int i = (listeners.length - 2); i >= 0; i -= 2) {
            if (listeners[i] == ListDataListener.class) {
                ((ListDataListener)listeners[i+1]).intervalRemoved(e);
            }
        }
    }

    /**
     * Only forwards the event; the selection is left as it is.
     */
    public void contentsChanged(ListDataEvent e)
    {
        Object[] listeners = listenerList.getListenerList();
        for (int i = (listeners.length - 2); i >= 0; i -= 2) {
            if (listeners[i] == ListDataListener.class) {
                ((ListDataListener)listeners[i+1]).contentsChanged(e);
            }
        }
    }
}
