/*
 * Presents a set of per-map device sublists as one flat Swing list model. The sublists are kept
 * sorted by map ID, and a parallel list of start offsets is kept next to them. Entries are routed
 * to the sublist of their map. Each sublist reports its changes back through the ListDataListener
 * methods, which update the running size and the offsets of the sublists after it, then re-fire
 * the event with indices shifted into the flat range. The initial Kali response is grouped by map
 * on the Swing event thread. Later Kali updates add, replace or remove single entries. Structural
 * reads and writes synchronize on getLock(), which new sublists share.
 */
package com.dalteren.intermapper.vertexlist;

import com.dalteren.CDebug;
import com.dalteren.gui.swing.DetailedListEvent;
import com.dalteren.gui.swing.TableSorter;
import com.dalteren.intermapper.ListEntry;
import com.dalteren.intermapper.SortedKaliList;
import com.dalteren.intermapper.vertexlist.map.MapDeviceSubList;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class DeviceList extends SortedKaliList<DeviceListEntry> implements ListDataListener {

    public static final int[] KALI_UPDATES = new int[] { KaliUpdate.ADD_DEVICE, KaliUpdate.REMOVE_DEVICE, KaliUpdate.DEVICE_CHANGE };

    /**
     * Ordered ascending by compareMapIDs on each sublist's graph ID, which binarySearch(Object)
     * depends on; the sublist at position i pairs with the offset at position i.
     */
    private final List<DeviceSubList> subLists = new LinkedList<DeviceSubList>();

    /** Offset of sublists in the DeviceList */
    private final List<Integer> offsets = new ArrayList<Integer>(10);

    /**
     * Global expand state; it is pushed to every existing sublist by setOpen and copied into new
     * sublists by addDeviceList.
     */
    private boolean open = false;

    /**
     * Sum of the sublist sizes, adjusted by interval events and by adding or removing whole
     * sublists; getSize returns it without recounting.
     */
    private int size;

    /**
     * Optional; when set, its sorting column name goes to the sublist's replace so the changed
     * entry can be placed by that column, otherwise null is passed.
     */
    private TableSorter colnSorter = null;

    public final void setColumnSorter(TableSorter sorter) {
        this.colnSorter = sorter;
    }

    /**
     * Opens or collapses all sublists contained in the DeviceList.
     */
    public void setOpen(boolean b) {
        // Only a real change of state is pushed down, so repeated calls with the same value do not
        // touch the sublists.
        if (b != open) {
            open = b;
            for (DeviceSubList l : subLists) {
                l.setGloballyOpen(open);
            }
        }
    }

    /**
     * Return true if all sublists in the DeviceList are expanded.
     */
    public boolean isOpen() {
        return open;
    }

    /**
     * Routes a changed entry to its map's sublist; an entry whose map has no sublist is only
     * logged, not added.
     */
    private void replace(DeviceListEntry newEntry) {
        if (newEntry != null) {
            final DeviceSubList sublist = getDeviceList(newEntry.getMap());
            if (sublist != null) {
                final String sortingColumn = colnSorter != null ? colnSorter.getSortingColumnName() : null;
                sublist.replace(newEntry, sortingColumn);
            }
            else
                CDebug.warn("Device List", "Cannot find device list for map to update device entry: " + newEntry);
        }
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public DeviceListEntry getElementAt(int index) {
        DeviceListEntry value = null;
        synchronized (getLock()) {
            // A miss gives -(insertionPoint+1), so the next step turns it into insertionPoint-1,
            // the last offset below index. Example: offsets [0,3,3,7] and index 5 give -4, then 2,
            // so sublist 2 is read at position 5-3=2.
            int listIndex = Collections.binarySearch(offsets, Integer.valueOf(index));

            if (listIndex < 0) {
                listIndex = -(listIndex+2);
            }

            // A negative index never finds a slot, leaves listIndex at -1 and returns null.
            if (listIndex >= 0) {
                int offset;
                // Steps back while the chosen offset is still past the requested index, so the
                // sublist used starts at or before it.
                do {
                    offset = offsets.get(listIndex).intValue();
                } while (offset > index && --listIndex >= 0);

                if (listIndex >= 0) {
                    int numChildren = subLists.size();
                    // Several sublists can share one offset when the earlier ones are empty. For
                    // offsets [0,3,3,7] and index 3 the search may land on slot 1, which is empty,
                    // and this loop moves it to slot 2.
                    if (listIndex+1 < numChildren) {
                        // Skip past empty sublists sharing the same offset
                        int nextIndex = listIndex;
                        int nextOffset;
                        do {
                            nextOffset = offsets.get(++nextIndex).intValue();
                        } while (nextOffset == offset && nextIndex < numChildren - 1);
                        // If the scan reached the last slot with the same offset, that last
                        // sublist is used; otherwise the one just before the first larger offset
                        // is used.
                        if (nextOffset == offset)
                            listIndex = nextIndex;
                        else
                            listIndex = nextIndex-1;
                    }
                }

                if (listIndex < subLists.size()) {
                    DeviceSubList model = subLists.get(listIndex);
                    value = model.getElementAt(index-offset);
                }
            }
        }
        return value;
    }

    @Override
    public ListIterator<DeviceListEntry> iterator() {
        return new AggregateIterator(subLists.listIterator());
    }

    /**
     * Sublists are keyed by map, not by device, so every sublist must be asked in turn.
     */
    @Override
    public DeviceListEntry findID(final Object deviceID) {
        // Linear search over all sublists
        synchronized (getLock()) {
            for (final DeviceSubList sublist : subLists) {
                final DeviceListEntry entry = sublist.findID(deviceID);
                // The match is accepted only if the returned entry's ID equals the requested one,
                // so a sublist answer with a different ID is skipped.
                if (entry != null && deviceID.equals(entry.getID())) {
                    return entry;
                }
            }
        }
        return null;
    }

    @Override
    public DeviceListEntry findName(final String name) {
        // Linear search over all entries - slow
        synchronized (getLock()) {
            // Walks the flattened entries in list order and returns the first entry whose name
            // matches.
            final Iterator<DeviceListEntry> itr = iterator();
            while (itr.hasNext()) {
                final DeviceListEntry entry = itr.next();
                if (name.equals(entry.getName())) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Orders map IDs by their toString values, with null after any non-null ID and a shared
     * reference equal. The order is textual, so "10" sorts before "9".
     */
    public int compareMapIDs(final Object o1, final Object o2) {
        int comp = 0;
        if (o1 != o2) {
            if (o1 != null) {
                if (o2 != null)
                    comp = o1.toString().compareTo(o2.toString());
                else
                    comp = -1;
            }
            else
                comp = 1;
        }
        return comp;
    }

    @Override
    public void handleKaliResponse(final KaliResponse response) {
        // Only an OK response with a non-null value is used; any other response leaves the list
        // unchanged.
        if (response.getResponseCode() == KaliResponse.OK) {
            final List<DeviceListEntry> devices = (List) response.getValue();
            if (devices != null) {
                final Runnable initializer = new DeviceListInitializer(devices);
                // The sublists and their events are built on the Swing event thread, either
                // directly or through invokeLater.
                if (SwingUtilities.isEventDispatchThread()) {
                    initializer.run();
                }
                else
                    SwingUtilities.invokeLater(initializer);
            }
        }
    }

    @Override
    public void rename(final Object id, final String newName) {
        DeviceSubList sublist = null;
        ListEntry oldEntry = null;
        // The lookup happens under the lock, but the rename itself is done outside it by the
        // sublist.
        synchronized (getLock()) {
            oldEntry = findID(id);
            if (oldEntry != null && !newName.equals(oldEntry.getName())) {
                sublist = getDeviceList(((DeviceListEntry) oldEntry).getMap());
            }
        }
        // A sublist is found only when the entry exists and its name really changes. A missing
        // entry, or a map with no sublist, is logged; an unchanged name is silently ignored.
        if (sublist != null) {
            sublist.rename(id, newName);
        }
        else if (oldEntry == null || !newName.equals(oldEntry.getName())) {
            CDebug.warn("Device List", "Cannot find device list entry to rename: " + id);
        }
    }

    @Override
    protected int binarySearch(final String name) {
        // Sublists are ordered by map ID, so there is no name order to search; internal lookups
        // use the Object overload below.
        throw new UnsupportedOperationException("Cannot use binarySearch for name in DeviceList, because DeviceList is sorted by ID.");
    }

    @Override
    protected final void handleKaliUpdateInEDT(final KaliUpdate update) {
        // ADD and CHANGE are routed through this class's add and replace, REMOVE goes to the
        // superclass, and any other type is ignored.
        final int type = update.getType();
        if (type == addEntryUpdate()) {
            add((DeviceListEntry) update.getValue());
        }
        else if (type == renameEntryUpdate()) {
            replace((DeviceListEntry) update.getValue());
        }
        else if (type == removeEntryUpdate()) {
            super.handleKaliUpdateInEDT(update);
        }
    }

    @Override
    protected final int addEntryUpdate() {
        return KaliUpdate.ADD_DEVICE;
    }

    @Override
    protected final int removeEntryUpdate() {
        return KaliUpdate.REMOVE_DEVICE;
    }

    @Override
    protected final int renameEntryUpdate() {
        return KaliUpdate.DEVICE_CHANGE;
    }

    @Override
    public int indexOf(final DeviceListEntry device) {
        // Result is the entry's position in its sublist plus that sublist's offset; it is -1 for a
        // null device, a map with no sublist, or an entry not in its sublist.
        int index = -1;

        if (device != null) {
            final Object mapID = device.getMap();
            final MapDeviceSubList sublist = getDeviceList(mapID);
            if (sublist != null) {
                index = sublist.indexOf(device);
                if (index >= 0)
                    index += getSublistOffset(sublist);
            }
        }

        return index;
    }

    @Override
    public void add(final DeviceListEntry entry) {
        if (entry != null) {
            // Creates the map's sublist if needed; the sublist's add then reports back through
            // intervalAdded, which keeps size and offsets current.
            final MapDeviceSubList sublist = addDeviceList(entry.getMap());
            if (sublist != null)
                sublist.add(entry);
        }
    }

    /**
     * Empty all child lists. Children that are expanded or in use will
     * remain in the list.
     */
    @Override
    public void clear() {
        DeviceSubList[] sublistArray;
        synchronized (getLock()) {
            // Copied under the lock because removeDeviceList changes subLists while the loop runs.
            sublistArray = subLists.toArray(new DeviceSubList[subLists.size()]);
        }
        for (final DeviceSubList element : sublistArray) {
            final MapDeviceSubList sublist = (MapDeviceSubList) element;
            // Open or in-use sublists are kept whole. The others are emptied first, so their
            // removals go out as sublist events before the sublist itself is dropped.
            if (sublist != null && !sublist.isOpen() && !sublist.isInUse()) {
                sublist.removeAll();
                removeDeviceList(sublist.getGraphID());
            }
        }
    }

    @Override
    public void removeAll() {
        DeviceSubList[] sublistArray;
        synchronized (getLock()) {
            sublistArray = subLists.toArray(new DeviceSubList[subLists.size()]);
        }
        // Same as clear, but every sublist is removed, whatever its open or in-use state.
        for (final DeviceSubList element : sublistArray) {
            final MapDeviceSubList sublist = (MapDeviceSubList) element;
            if (sublist != null) {
                sublist.removeAll();
                removeDeviceList(sublist.getGraphID());
            }
        }
    }

    @Override
    public void remove(final DeviceListEntry entry) {
        if (entry != null) {
            final DeviceListEntry device = entry;
            final Object map = device.getMap();
            DeviceSubList sublist;
            // Only the lookup is locked; the sublist removes the entry itself and reports it
            // through intervalRemoved.
            synchronized (getLock()) {
                sublist = getDeviceList(map);
            }
            if (sublist != null) {
                sublist.remove(entry);
            }
        }
    }

    @Override
    public void intervalAdded(final ListDataEvent e) {
        final MapDeviceSubList sublist = (MapDeviceSubList) e.getSource();
        final int index0 = e.getIndex0();
        final int index1 = e.getIndex1();
        // Event bounds are inclusive and may come in either order, so indices 2 and 4 count as 3
        // added entries.
        final int added = Math.abs(index1 - index0) + 1;
        size += added;
        // The offsets of later sublists are shifted before the event is translated. The firing
        // sublist's own start does not move.
        updateOffsets(sublist, added);

        final int offset = getSublistOffset(sublist);
        final int newIndex0 = index0 + offset, newIndex1 = index1 + offset;

        // Checks only: bad indices are logged with the firing sublist's size and offset, and the
        // slow recount is compared with the tracked offset. The event is still passed on.
        if (newIndex0 >= size || newIndex1 >= size) {
            CDebug.warn("Device List", "intervalAdded: Bad insertion indices: " + index0 + "-" + index1 + " >= " + size);
            CDebug.warn("Device List", "intervalAdded: MapDeviceSubList that fired event has " + sublist.getSize() + " entries at offset " + offset);

            if (index0 >= sublist.getSize() || index1 >= sublist.getSize())
                CDebug.warn("Device List", "intervalAdded: MapDeviceSubList calculated invalid insertion indices.");

            if (offset != getRealSublistOffset(sublist))
                CDebug.warn("Device List", "intervalAdded: Error in DeviceList sublist offset tracking!");
        }

        /*
         * Now that the offset is correct, pass along a new event to this
         * ListModel's ListDataListeners.
         */
        final DeviceListEntry[] changedEntries = ((DetailedListEvent<DeviceListEntry>) e).getEntries();
        fireIntervalAdded(this, newIndex0, newIndex1, changedEntries);
    }

    @Override
    public void intervalRemoved(final ListDataEvent e) {
        final MapDeviceSubList sublist = (MapDeviceSubList) e.getSource();
        final int index0 = e.getIndex0();
        final int index1 = e.getIndex1();
        // Negative count of the removed entries, e.g. indices 1 to 2 give -2; size and later
        // offsets drop by that much.
        final int added = -(Math.abs(index1 - index0) + 1);
        size += added;
        updateOffsets(sublist, added);

        final int offset = getSublistOffset(sublist);

        final DeviceListEntry[] changedEntries = ((DetailedListEvent<DeviceListEntry>) e).getEntries();
        // The firing sublist's own offset is unaffected by its own removal, so its indices
        // translate directly.
        fireIntervalRemoved(this, index0 + offset, index1 + offset, changedEntries);
    }

    @Override
    public void contentsChanged(final ListDataEvent e) {
        final MapDeviceSubList sublist = (MapDeviceSubList) e.getSource();
        // No size change here: only the indices are shifted into the flat range.
        final int offset = getSublistOffset(sublist);
        final DeviceListEntry[] changedEntries = ((DetailedListEvent<DeviceListEntry>) e).getEntries();
        fireContentsChanged(this, e.getIndex0() + offset, e.getIndex1() + offset, changedEntries);
    }

    protected int getSublistOffset(final MapDeviceSubList sublist) {
        int offset;
        synchronized (getLock()) {
            /*
             * Recalculate the offsets only when the number of children
             * and the number of offsets disagree.
             */
            if (subLists.size() != offsets.size()) {
                recalculateOffsets();
            }

            // Gives -1 when the sublist is not in this list.
            final int index = binarySearch(sublist.getGraphID());

            if (index >= 0)
                offset = offsets.get(index).intValue();
            else
                offset = -1;
        }
        return offset;
    }

    protected void recalculateOffsets() {
        synchronized (getLock()) {
            offsets.clear();

            int offset = 0;
            // Running prefix sums of the sublist sizes, one offset per sublist, in sublist order.
            for (final DeviceSubList list : subLists) {
                offsets.add(Integer.valueOf(offset));
                offset += list.getSize();
            }
        }
    }

    protected void updateOffsets(final MapDeviceSubList sublist, final int delta) {
        synchronized (getLock()) {
            final int index = binarySearch(sublist.getGraphID());
            updateOffsets(index, delta);
        }
    }

    protected void updateOffsets(final int index, final int delta) {
        synchronized (getLock()) {
            if (index >= 0) {
                // Only offsets after index shift, since a sublist's own start stays put when its
                // size changes; a negative index changes nothing.
                for (int i = index + 1; i < offsets.size(); i++) {
                    final int oldOffset = offsets.get(i).intValue();
                    offsets.set(i, oldOffset + delta);
                }
            }
        }
    }

    /**
     * Inserts the offset slot for a sublist already placed at index in subLists, then shifts the
     * following slots by delta, the new sublist's size. Example: offsets [0,5] with sizes 5 and 2,
     * inserting a size 3 list at 1 gives [0,5,5], then [0,5,8].
     */
    protected void addOffset(final int index, final int delta) {
        synchronized (getLock()) {
            if (index >= 0) {
                // Pads any gap before index with zero-size slots, one recursive call at a time.
                while (index > offsets.size()) {
                    // Fill in missing offsets before the requested index
                    addOffset(index - 1, 0);
                }

                if (index == offsets.size()) {
                    if (index > 0) {
                        // Appending at the end: the new start is the previous sublist's offset
                        // plus its size.
                        int oldOffset = offsets.get(index - 1).intValue();
                        oldOffset += subLists.get(index - 1).getSize();
                        offsets.add(index, Integer.valueOf(oldOffset));
                    }
                    else
                        offsets.add(Integer.valueOf(0));
                }
                else {
                    // Inserting in the middle: the new sublist takes the start of the sublist it
                    // pushed right.
                    int oldOffset = offsets.get(index).intValue();
                    offsets.add(index, Integer.valueOf(oldOffset));
                }

                updateOffsets(index, delta);
            }
        }
    }

    /**
     * The delta is minus the size of the sublist being dropped, taken from the gap to the next
     * offset; e.g. [0,5,8] at index 1 gives -3, leaving [0,5]. The last slot gives 0.
     */
    protected void removeOffset(final int index) {
        synchronized (getLock()) {
            if (index >= 0 && index < offsets.size()) {
                final int delta;
                if (index + 1 < offsets.size()) {
                    delta = offsets.get(index).intValue() - offsets.get(index + 1).intValue();
                }
                else
                    delta = 0;
                removeOffset(index, delta);
            }
        }
    }

    protected void removeOffset(int index, final int delta) {
        synchronized (getLock()) {
            if (index >= 0 && index < offsets.size()) {
                // Later offsets are shifted before the slot is removed, so updateOffsets still
                // sees the original positions.
                updateOffsets(index, delta);
                offsets.remove(index);
            }
        }
    }

    /**
     * For testing and debugging only! This is a slow implementation, and will
     * be very slow for large DeviceLists.
     */
    private int getRealSublistOffset(final MapDeviceSubList sublist) {
        int offset;
        synchronized (getLock()) {
            if (binarySearch(sublist.getGraphID()) >= 0) {
                final Iterator<DeviceSubList> itr = subLists.iterator();
                ListModel list = null;
                int listSize = 0;
                offset = 0;

                while (itr.hasNext() && list != sublist) {
                    list = (ListModel) itr.next();
                    listSize = list.getSize();
                    offset += listSize;
                }
                // The loop also added the matched sublist's own size, so that size is taken off
                // again to get its start.
                offset -= listSize;
            }
            else
                offset = -1;
        }
        return offset;
    }

    public MapDeviceSubList getDeviceList(Object mapID) {
        MapDeviceSubList list;
        synchronized (getLock()) {
            final int index = binarySearch(mapID);
            // Null when no sublist exists for the map.
            if (index < 0)
                list = null;
            else
                list = (MapDeviceSubList) subLists.get(index);
        }
        return list;
    }

    /**
     * Gets the map device list associated with the specified map ID,
     * adding a new one if none exists yet.
     * 
     * @param mapID
     *            ID of the map that contains the devices
     * @return the map device list for the specified map ID.
     */
    public final MapDeviceSubList addDeviceList(Object mapID)
    {
        return addDeviceList(mapID, null);
    }

    /**
     * When a sublist already exists, it is returned and defaultList is ignored. Otherwise
     * defaultList, or a new list sharing this list's lock, is inserted at the sorted position.
     */
    public final MapDeviceSubList addDeviceList(final Object mapID, MapDeviceSubList defaultList) {
        MapDeviceSubList addedList;
        int added, offset;

        synchronized (getLock()) {
            int index = binarySearch(mapID);
            if (index < 0) {
                if (defaultList != null)
                    addedList = defaultList;
                else
                    addedList = new MapDeviceSubList(mapID, getLock());
                addedList.setGloballyOpen(isOpen());
                // Registered as listener so later changes to the sublist come back through the
                // interval methods.
                addedList.addListDataListener(this);
                // Turns the search's -(insertionPoint+1) result back into the insertion index.
                index = -(index+1);
                // The sublist is inserted before addOffset runs, because addOffset reads the
                // previous sublist's size when appending.
                subLists.add(index, addedList);

                added = addedList.getSize();
                addOffset(index, added);
                size += added;
                offset = offsets.get(index).intValue();
            }
            else {
                addedList = (MapDeviceSubList) subLists.get(index);
                added = 0;
                offset = -1;
            }
        }

        // Entries already in a supplied default list are announced in one event after the lock is
        // released.
        if (addedList != null && added > 0 && offset >= 0) {
            fireIntervalAdded(this, offset, offset + added-1, addedList.toArray());
        }

        return addedList;
    }

    public void removeDeviceList(final Object mapID) {
        DeviceListEntry[] removedChildren = null;
        int offset = -1;
        synchronized (getLock()) {
            final int index = binarySearch(mapID);
            if (index >= 0) {
                // The offset is read before removeOffset shifts the slots, so the event below gets
                // the sublist's former start.
                final DeviceSubList sublist = subLists.remove(index);
                if (sublist != null) {
                    final int removed = sublist.getSize();
                    offset = offsets.get(index).intValue();

                    removeOffset(index);
                    // Detached and collapsed so the removed sublist no longer sends events to this
                    // list.
                    sublist.removeListDataListener(this);
                    sublist.setGloballyOpen(false);

                    if (removed > 0) {
                        size -= removed;
                        removedChildren = sublist.toArray();
                    }
                }
            }
        }
        if (removedChildren != null && removedChildren.length > 0 && offset >= 0) {
            // Fire one big event for all removed children.
            fireIntervalRemoved(this, offset, offset + removedChildren.length-1, removedChildren);
        }
    }

    /**
     * Search for the sublist of the given map ID.
     * 
     * @param mapID
     *            ID of the map whose sublist is searched for.
     * 
     * @return Index of the sublist, or -(insertionPoint+1) where the sublist should
     *         be inserted if not found.
     */
    private int binarySearch(final Object mapID) {
        int low = 0;
        int high = subLists.size() - 1;

        int mid;
        int cmp;

        while (low <= high) {
            mid = (low + high) / 2;
            final MapDeviceSubList list = (MapDeviceSubList) subLists.get(mid);
            // Compares the stored ID with the searched one, matching the ascending order of
            // subLists. Example: IDs "a" and "c" with search "b" end with low 1 and return -2.
            cmp = compareMapIDs(list.getGraphID(), mapID);

            if (cmp < 0)
                low = mid + 1;
            else if (cmp > 0)
                high = mid - 1;
            else
                return mid;
        }
        return -(low + 1);
    }

    /**
     * Forward-only walk across all sublists in order, starting a new sublist iterator when the
     * current one runs out. index counts the entries returned so far.
     */
    private static class AggregateIterator implements ListIterator<DeviceListEntry> {

        private int index = 0;

        private Iterator<DeviceListEntry> currentIterator;

        private final Iterator<DeviceSubList> sublists;

        AggregateIterator(Iterator<DeviceSubList> itr) {
            sublists = itr;
        }

        @Override
        public boolean hasNext() {
            // Using index > 0 won't work here, because next could get called,
            // but return null.
            while ((currentIterator == null || !currentIterator.hasNext()) && sublists.hasNext()) {
                currentIterator = sublists.next().iterator();
            }
            return (currentIterator != null && currentIterator.hasNext());
        }

        @Override
        public boolean hasPrevious() {
            return (index > 0);
        }

        @Override
        public DeviceListEntry next() {
            DeviceListEntry val = null;
            // Once every sublist is used up, null is returned and index does not advance.
            if (currentIterator == null || !currentIterator.hasNext()) {
                while ((currentIterator == null || !currentIterator.hasNext()) && sublists.hasNext()) {
                    currentIterator = sublists.next().iterator();
                }
                if (currentIterator != null && currentIterator.hasNext()) {
                    val = currentIterator.next();
                    index++;
                }
            }
            else {
                // The next element is still in the current sublist's iterator.
                val = currentIterator.next();
                index++;
            }
            return val;
        }

        @Override
        public int nextIndex() {
            return index;
        }

        @Override
        public DeviceListEntry previous() {
            throw new UnsupportedOperationException("Cannot iterate backwards with this ListIterator.");
        }

        @Override
        public int previousIndex() {
            return index - 1;
        }

        @Override
        public void add(final DeviceListEntry o) {
            throw new UnsupportedOperationException("Cannot add Objects via this ListIterator.");
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Cannot remove Objects via this ListIterator.");
        }

        @Override
        public void set(final DeviceListEntry o) {
            throw new UnsupportedOperationException("Cannot set Objects via this ListIterator.");
        }
    }

    /**
     * Loads the full device set from a Kali response. It must run on the Swing event thread, as
     * handleKaliResponse arranges.
     */
    private class DeviceListInitializer implements Runnable {

        private final List<DeviceListEntry> devices;

        private DeviceListInitializer(final List<DeviceListEntry> entries) {
            devices = entries;
        }

        @Override
        public void run() {
            // Partition entries into sublists by their map IDs.
            final Map<Object, List<DeviceListEntry>> mapLists = new HashMap<Object, List<DeviceListEntry>>(children.size());
            for (final DeviceListEntry item : devices) {
                final Object mapID = item.getMap();
                List<DeviceListEntry> list = mapLists.get(mapID);
                if (list == null) {
                    list = new LinkedList<DeviceListEntry>();
                    mapLists.put(mapID, list);
                }
                list.add(item);
            }

            // HashMap order does not matter, since addDeviceList inserts each sublist at its
            // sorted position.
            if (mapLists.size() > 1) {
                for (final Map.Entry<Object, List<DeviceListEntry>> e : mapLists.entrySet()) {
                    final Object mapId = e.getKey();
                    final List<DeviceListEntry> list = e.getValue();

                    final MapDeviceSubList sublist = addDeviceList(mapId);
                    sublist.updateEntries(list);
                }
            }
            else if (!devices.isEmpty()) {
                // All entries belong to one map: use the first non-null entry's map.
                for (DeviceListEntry item : devices) {
                    if (item == null)
                        continue;
                    final Object mapId = item.getMap();
                    final MapDeviceSubList sublist = addDeviceList(mapId);
                    sublist.updateEntries(devices);
                    break;
                }
            }
        }
    }
}
