package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.util.StringComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
  * A KaliList that keeps its entries sorted.
  */
public abstract class SortedKaliList<T extends ListEntry> extends KaliList<T>
{
    /**
     * A null comparator makes Collections.binarySearch use natural ordering. That matches add(),
     * where only Comparable entries take the sorted path.
     */
    protected Comparator<T> comparator;

    public SortedKaliList()
    {
    }

    public SortedKaliList(ListEntryFactory<T> f)
    {
        super(f);
    }

    public SortedKaliList(ListEntryFactory<T> f, Comparator<T> comp)
    {
        this(f);
        setComparator(comp);
    }

    /**
      * Returns a list index that contains 'obj'. This method will search a
      * sorted list.
      * @param obj the Object to look for.
      */
    @Override
    public int indexOf(T obj)
    {
        // children must already be sorted by getComparator(). An absent entry returns -(insertion
        // point) - 1, so callers test for any negative value, not -1.
        synchronized(getLock())
        {
            return Collections.binarySearch(children, obj, getComparator());
        }
    }

    /**
      * Adds an entry at its sorted position. Entries that are filtered out or
      * already present in the list are not added.
      */
    @Override
    public void add(T entry)
    {
        // Entries that are not Comparable go to the superclass add, unsorted.
        if (entry instanceof Comparable)
        {
            int position = 0;
            boolean isValidEntry = false;
            int st;
            // Filtered entries are dropped without an event.
            if (filter(entry))
            {
                st = 0;
            }
            else
            {
                synchronized(getLock())
                {
                    // An entry that compares equal to one already present is not added and fires
                    // no event.
                    st = indexOf(entry);
                    if (st < 0)
                    {
                        // Converts the search result to the insertion point; for example, -3
                        // becomes index 2.
                        position = -(st + 1);
                        children.add(position, entry);
                        isValidEntry = children.get(position) == entry;
                    }
                }
            }
            // The list link and the event happen outside the lock, and only for an entry confirmed
            // at its position.
            if (isValidEntry)
            {
                entry.pushList(this);
                fireIntervalAdded(this, position, position, singletonArray(entry));
            }
        }
        else
            super.add(entry);
    }

    /**
      * Changes the name of the entry with the given ID. The list will keep
      * its sort order.
      *
      * @param id  the <var>id</var> attribute of the entry to change.
      * @param newName the name to give to the entry.
      */
    @Override
    public void rename(Object id, String newName)
    {
        int oldIndex = -1;
        int newIndex = -1;
        boolean removed = false;
        boolean renamed = false;
        T entry;
        synchronized(getLock())
        {
            entry = findID(id);
            if (entry != null)
            {
                oldIndex = indexOf(entry);
                if (oldIndex >= 0)
                {
                    // The position is found by name with StringComparator while the entry is still
                    // listed under its old name.
                    newIndex = binarySearch(newName);
                    if (newIndex < 0)
                        newIndex = -(newIndex + 1);
                    // An insertion point of oldIndex or oldIndex + 1 is right beside the entry, so
                    // it stays put. With oldIndex 3, points 3 and 4 need no move.
                    if (newIndex != oldIndex && newIndex != oldIndex + 1)
                    {
                        // If we're going to be re-inserting the entry, then we need
                        // to remove it
                        removed = children.remove(entry);
                        // After removal every later index drops by one. With oldIndex 2 and
                        // insertion point 6, the entry goes to index 5.
                        if (removed)
                        {
                            // If the entry was moved later in the list, shift the
                            // newIndex to account for the gap from removing it
                            if (oldIndex < newIndex)
                                --newIndex;
                        }
                    }
                    else
                    {
                        // Don't bother doing anything if the name doesn't change
                        renamed =  newName != null ? !newName.equals(entry.getName()) : entry.getName() != null;
                    }
                }
            }
        }
        // Events fire outside the lock. Between the removal event and the re-insert, the entry is
        // missing from children.
        if (removed)
        {
            // Send fires to signal removal
            fireIntervalRemoved(this, oldIndex, oldIndex, singletonArray(entry));
        }
        if (entry != null)
        {
            synchronized(getLock())
            {
                // The name also changes when the comparator search missed the entry (oldIndex <
                // 0); then no event fires.
                entry.setName(newName);
                if (removed)
                {
                    children.add(newIndex, entry);
                }
            }
        }
        else
        {
            CDebug.error("SortedKaliList", "Attempted to rename entry that does not exist: " + id + " -> " + newName);
            CDebug.warn("SortedKaliList", this + " contains:\n" + children);
        }
        if (removed)
        {
            // Send fires to signal addition
            fireIntervalAdded(this, newIndex, newIndex, singletonArray(entry));
        }
        else if (renamed)
        {
            // Renamed without a list order change
            fireContentsChanged(this, oldIndex, oldIndex, singletonArray(entry));
        }
    }

    /**
      * This filters out duplicate entries when adding a list.
      */
    @Override
    protected List<T> setEntries(List<Map<?,String>> items)
    {
        // Clearing children first drops earlier entries without removal events.
        ArrayList<T> entries = new ArrayList<T>();
        children.clear();

        if (items != null)
        {
            entries.ensureCapacity(items.size());

            // Get attributes from the list.
            Object nameAttribute = getNameAttribute();
            Object idAttribute = getIDAttribute();

            for (Map<?,String> item : items)
            {
                String name = item.get(nameAttribute);
                // A missing name attribute becomes an empty string.
                T entry = fabricateEntry(
                    name != null ? name : "",
                    item.get(idAttribute), item);
                int position;
                boolean isValidEntry;
                synchronized(getLock())
                {
                    if (filter(entry))
                    {
                        position = 0;
                        isValidEntry = false;
                    }
                    else
                    {
                        int sm = indexOf(entry);
                        if (sm < 0)
                        {
                            position = -(sm + 1);
                            children.add(position, entry);
                            isValidEntry = children.get(position) == entry;
                        }
                        else
                        {
                            position = 0;
                            isValidEntry = false;
                        }
                    }
                }
                if (isValidEntry)
                {
                    // With children cleared above, entries receives the same inserts at the same
                    // positions, so position is valid here and both lists keep one order.
                    entries.add(position, entry);
                    entry.pushList(this);
                }
            }
        }
        // Returns only accepted entries; no list events fire here.
        return entries;
    }

    protected void setComparator(Comparator<T> comp)
    {
        comparator = comp;
    }

    protected Comparator<T> getComparator()
    {
        return comparator;
    }

    /**
      * Binary search of the entries by name. If not found, this method
      * returns -1 minus the index of the insertion point.
      */
    protected int binarySearch(String name)
    {
        int low = 0;

        synchronized(getLock())
        {
            // An empty list gives high = -1 and returns -1, insertion point 0.
            int high = getSize() - 1;

            while (low <= high)
            {
                int mid = (low + high) / 2;
                ListEntry entry = children.get(mid);

                int cmp = StringComparator.INSTANCE.compare(entry.getName(), name);

                if (cmp < 0)
                    low = mid + 1;
                else if (cmp > 0)
                    high = mid - 1;
                else
                    return mid; // key found
            }
        }
        // low is the insertion point. A name sorting between indices 1 and 2 ends with low 2 and
        // returns -3.
        return -(low + 1);  // key not found.
    }
}
