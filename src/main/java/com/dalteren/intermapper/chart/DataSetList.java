package com.dalteren.intermapper.chart;

import com.dalteren.intermapper.KaliList;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/** A ListModel for the dataset list.*/
public final class DataSetList extends KaliList<DataSet> {

    /** The updates received by the DataSetList. */
    public static final int[] KALI_UPDATES = { KaliUpdate.DATASET_ADD, KaliUpdate.DATASET_REMOVE, KaliUpdate.DATASET_RENAME, KaliUpdate.DATASET_REORDER, };

    /** Adds the specified ListEntry at the end of the list. */
    @Override
    public void add(DataSet entry) {
        super.add(entry);
    }

    /** Returns an iterator through the chart's datasets that specify the specified axis. */
    public Iterator<DataSet> axisIterator(Object axis) {
        return new AxisSpecificIterator(iterator(), axis);
    }

    /** Returns an array of the DataSets that specify the specified axis. */
    public DataSet[] getDataSetsForAxis(Object axis) {
        List<DataSet> axisChildren;

        synchronized (getLock()) {
            // Filled under the list lock, so the list cannot change during iteration.
            axisChildren = new ArrayList<DataSet>(getSize());
            Iterator<DataSet> itr = axisIterator(axis);
            while (itr.hasNext()) {
                axisChildren.add(itr.next());
            }
        }

        return axisChildren.toArray(new DataSet[axisChildren.size()]);
    }

    /** Does nothing. */
    @Override
    public final void handleKaliResponse(KaliResponse evt) {
    }

    /** Performs the specified update received from the server. */
    @Override
    protected void handleKaliUpdateInEDT(KaliUpdate evt) {
        // The dataset ID is taken from the "data" attribute.

        Map<?, String> attr = evt.getAttributes();
        // Missing attributes give a null dataset ID.
        Object datasetID = attr == null ? null : attr.get("data");

        int type = evt.getType();

        if (type == addEntryUpdate()) {
            add((DataSet)evt.getValue());
        }
        else if (type == removeEntryUpdate()) {
            removeID(datasetID);
        }
        else if (type == renameEntryUpdate()) {
            Object value = evt.getValue();
            // A null value renames the dataset to an empty String.
            rename(datasetID, value != null ? value.toString() : "");
        }
        else if (type == KaliUpdate.DATASET_REORDER) {
            reorder(evt.getValue().toString());
        }
    }

    /** Returns the ADD type KaliUpdate. */
    @Override
    protected int addEntryUpdate() {
        return KaliUpdate.DATASET_ADD;
    }

    /** Returns the REMOVE type KaliUpdate. */
    @Override
    protected int removeEntryUpdate() {
        return KaliUpdate.DATASET_REMOVE;
    }

    /** Returns the RENAME type KaliUpdate. */
    @Override
    protected int renameEntryUpdate() {
        return KaliUpdate.DATASET_RENAME;
    }

    /** Reorders the list with the entries in the specified comma-delimited String of IDs. */
    protected void reorder(final String order) {
        DataSet[] entries;

        synchronized (getLock()) {
            int index = 0;
            int start = 0;
            // Positions are fixed from the front. For each ID, the entry with that ID is swapped
            // in from later in the list. Example: [A,B,C] with "C,A," becomes [C,B,A] and then
            // [C,A,B].
            int end = children.size() - 1;
            int comma = order.indexOf(',', index);

            while (comma > 0 && start < end) {
                // Each ID is a substring, so it matches only an entry whose ID equals that String.
                // The comma is skipped.
                Object id = order.substring(index, comma++);
                DataSet entry = children.get(start);
                if (!id.equals(entry.getID())) {
                    swap(entry, start, id, start + 1, end);
                }
                index = comma;
                start++;
                comma = order.indexOf(',', index);
            }

            entries = children.toArray(new DataSet[children.size()]);
        }

        // The event fires outside the lock.
        fireContentsChanged(this, 0, entries.length, entries);
    }

    /** Finds the entry with the specified id between start and end and swaps it with entry0 at index0. */
    private void swap(DataSet entry0, int index0, Object id, int start, int end) {
        for (int i = start; i <= end; i++) {
            DataSet entry1 = children.get(i);
            if (id.equals(entry1.getID())) {
                children.set(index0, entry1);
                children.set(i, entry0);
                break;
            }
        }
    }

    /** Moves the specified entries to the specified index. */
    public void move(Object[] entries, int index) {
        DataSet[] changedEntries;

        synchronized (getLock()) {
            // Working backwards while inserting at the same index keeps the given order. Example:
            // moving [X,Y] to 0 inserts Y and then X, giving X,Y first. The index counts positions
            // after each removal.
            for (int i = entries.length - 1; i >= 0; i--) {
                DataSet entry = (DataSet)entries[i];
                children.remove(entry);
                children.add(index, entry);
            }
            changedEntries = children.toArray(new DataSet[children.size()]);
        }

        fireContentsChanged(this, 0, changedEntries.length, changedEntries);
    }

    /** An iterator through a chart's datasets that specify a specific axis. */
    private static final class AxisSpecificIterator implements Iterator<DataSet> {

        // An iterator through the underlying ListModel

        private final Iterator<DataSet> iterator;

        // The ID of the axis whose datasets will be returned

        private final Object axis;

        // The object to be returned by the next call to next(), or null if
        // there are no more entries with the specified axis

        private DataSet next;

        private AxisSpecificIterator(Iterator<DataSet> itr, Object axisID) {
            iterator = itr;
            axis = axisID;
            // The first match is fetched in advance, and next stays null once no more matches
            // remain.
            findNext();
        }

        /** Returns TRUE if there is another element in this Iterator. */
        public final boolean hasNext() {
            return next != null;
        }

        /** Returns the next ListEntry. */
        public final DataSet next() {
            DataSet obj = next;
            // Advances before returning, so hasNext reflects the entry after obj.
            findNext();
            if (obj != null) {
                return obj;
            }
            else {
                throw new NoSuchElementException();
            }
        }

        /** This method is not implemented. */
        public final void remove() {
            throw new UnsupportedOperationException("remove() is not implemented in AxisSpecificIterator!"); //$NON-NLS-1$
        }

        private void findNext() {
            while (iterator.hasNext()) {
                DataSet data = iterator.next();
                // The axis given to the constructor must not be null.
                if (axis.equals(data.getAxis())) {
                    next = data;
                    return;
                }
            }
            next = null;
        }
    }
}
