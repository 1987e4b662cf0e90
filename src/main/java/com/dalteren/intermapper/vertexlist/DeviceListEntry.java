/*
 * Holds one device row of a list model: device fields such as address, map, vertex, probe, poll
 * interval, condition, ack, maint and status, plus a list of interface entries kept sorted by
 * interface ID. initFrom copies every field from another entry. initFrom2 copies only the fields
 * that differ and reports whether the row's place in a list sorted on a given column must be
 * recomputed. addInterface wraps a cached Interface in an InterfaceTreeEntry and adds it.
 * InterfaceList.makeEqualTo merges another sorted list into this one, firing interval events, and
 * main runs a randomized test of that merge.
 */
package com.dalteren.intermapper.vertexlist;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.intermapper.Interface;
import com.dalteren.intermapper.KaliList;
import com.dalteren.intermapper.NotifyInfo;
import com.dalteren.intermapper.SortedKaliList;
import com.dalteren.intermapper.TreeListEntry;
import com.dalteren.util.AbstractComparator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

public final class DeviceListEntry extends AlertableListEntry
{
    /**
     * Interfaces of this device. The field is final, so initFrom and initFrom2 overwrite its
     * contents through makeEqualTo instead of replacing it, and the object handed out by
     * getInterfaceList sees the new contents.
     */
    private final InterfaceList         interfaces      =
        new InterfaceList();


    public DeviceListEntry (Object id, Object imid, String name,
        Object parentID)
    {
        super (id, imid, name, parentID);
    }


    /**
     * Copies every field from entry unconditionally, unlike initFrom2, which copies only
     * differences and reports their effect on sorting.
     */
    public void initFrom (DeviceListEntry entry)
    {
        interfaces.makeEqualTo (entry.interfaces);

        address  = entry.address;
        map      = entry.map;
        vertexID = entry.vertexID;
        probe        = entry.probe;
        pollInterval = entry.pollInterval;

        condition   = entry.condition;
        conditionTime = entry.conditionTime;
        prevCondition   = entry.prevCondition;
        prevConditionTime = entry.prevConditionTime;
        ack     = entry.ack;
        maint   = entry.maint;

        // Status is compared first so that setStatus runs only when the value actually differs.
        if (status != entry.status)
        {
            // setStatus so that listeners will pick up change 
            setStatus (entry.status);
        }

        setID (entry.getID());
        setIMID (entry.getIMID());
        setPath (entry.getPath());
        setName (entry.getName());
        setOpen (entry.isOpen());
        // An entry without extra columns makes this one drop its own through removeExtras, rather
        // than keeping stale values.
        if (entry.extraColumns != null)
        {
            setValues (entry.extraColumns, null, false);
        }
        else 
        {
            removeExtras();
        }
    }//initFrom
    
    /**
     * Null-safe inequality: two nulls count as unchanged, and null against a value counts as
     * changed.
     */
    private static boolean objsChanged(Object str1, Object str2)
    {
        return !Objects.equals(str1, str2);
    }

    /**
     * A null or empty sort field matches every field name, so with no sort column any changed
     * field forces a re-sort. Otherwise the match ignores case, e.g. "address" matches "Address".
     */
    private static boolean isSortingField(String sortField, String fieldName)
    {
        return ((sortField == null) || (sortField.isEmpty()) || (sortField.equalsIgnoreCase(fieldName)));
    }
    
    /**
     * A column name of one space; initFrom2 treats sorting on it the same as sorting on "Status".
     */
    private final String            status_column0      = " ";

    /** copies changed fields from _entry and returns true if the entry's
     * position in a list sorted on _sortingField has to be recomputed */
    public boolean initFrom2 (DeviceListEntry _entry, String _sortingField)
    {
        // Once true the result stays true. Most checks below consult isSortingField only while it
        // is still false, so a later field cannot reset it.
        boolean fInvalidateSort = false;        
        
        
        // Captured before anything is copied, since setStatus further down changes this.status.
        boolean   fStatusChanged = (this.status != _entry.status);
        // Interfaces are merged first, while fInvalidateSort is still false, so this plain
        // assignment cannot discard an earlier result.
        if (this.interfaces.makeEqualTo (_entry.interfaces)) {fInvalidateSort = isSortingField(_sortingField, "interfaces");};
        if (objsChanged(this.address   , _entry.address )) { this.address  = _entry.address;  if (!fInvalidateSort) fInvalidateSort = isSortingField(_sortingField, "Address");          }
        if (objsChanged(this.map, _entry.map)) { this.map = _entry.map; if (!fInvalidateSort) fInvalidateSort = isSortingField(_sortingField, "map") || isSortingField(_sortingField, "mapID");           }
        if (objsChanged(this.vertexID, _entry.vertexID)) { this.vertexID = _entry.vertexID; if (!fInvalidateSort) fInvalidateSort = isSortingField(_sortingField, "vertex") || isSortingField(_sortingField, "vertexID");          }
        // A probe change forces a re-sort whatever the sort column is.
        if (objsChanged(this.probe       , _entry.probe       )) { this.probe        = _entry.probe;        fInvalidateSort = true; if (!fInvalidateSort) fInvalidateSort = isSortingField(_sortingField, "Probe Type") || isSortingField(_sortingField, "Probe");; }
        if (                       this.pollInterval!= _entry.pollInterval) { this.pollInterval = _entry.pollInterval; if (!fInvalidateSort) fInvalidateSort = isSortingField(_sortingField, "Poll Interval");        }
        if (objsChanged(this.condition     , _entry.condition     )) { this.condition    = _entry.condition;    if (!fInvalidateSort) fInvalidateSort = isSortingField(_sortingField, "Condition");          }
        if (                       this.conditionTime  != _entry.conditionTime ) { this.conditionTime   = _entry.conditionTime ; if (!fInvalidateSort) fInvalidateSort = isSortingField(_sortingField, "Condition Time");               }
        if (objsChanged(this.prevCondition , _entry.prevCondition )) { this.prevCondition = _entry.prevCondition; if (!fInvalidateSort) fInvalidateSort = isSortingField(_sortingField, "Previous Condition");          }
        if (                       this.prevConditionTime  != _entry.prevConditionTime ) { this.prevConditionTime   = _entry.prevConditionTime ; if (!fInvalidateSort) fInvalidateSort = isSortingField(_sortingField, "Previous Time");               }
        // Status, ack and maint changes are collected here, starting from the superclass's pending
        // flag, and judged together below instead of each invalidating the sort.
        boolean fStatus_Ack_Maint_Changing = this.statusAckMaintChanged();
        if (this.ack != _entry.ack) { this.ack = _entry.ack; fStatus_Ack_Maint_Changing = true;}
        if (this.maint != _entry.maint) { this.maint = _entry.maint; fStatus_Ack_Maint_Changing = true;}
        
        if (fStatusChanged)
        {
            fStatus_Ack_Maint_Changing = true;
            boolean saveStatus = true;
            // Called after ack and maint are copied, so the entry already holds their new values
            // when the status is set.
            this.setStatus (_entry.status, saveStatus);
        } 
        
        // These changes matter only when no other field has already forced a re-sort and the list
        // is sorted by status or not sorted at all. Even then the re-sort is skipped while a
        // NotifyInfo field is being edited.
        if (fStatus_Ack_Maint_Changing && 
            !fInvalidateSort)
        {
            boolean bSortByStatus = isSortingField(_sortingField, status_column0) || isSortingField(_sortingField, "Status");
            if (bSortByStatus)
            {
                fInvalidateSort = !isEditingNotifyInfo(_entry.extraColumns);
            }
        }
        // Reset on every call, including calls where the flag did not change the result.
        this.clearStatusAckMaintChanged();

        // A change to the ID, IMID or path forces a re-sort regardless of the sort column. The
        // name and open flag do so only when they are the sort column.
        if (objsChanged(this.getID(),   _entry.getID()  )) { this.setID  (_entry.getID()); fInvalidateSort = true; }
        if (objsChanged(this.getIMID(), _entry.getIMID())) { this.setIMID(_entry.getIMID()); fInvalidateSort = true;}
        if (objsChanged(this.getPath(), _entry.getPath())) { this.setPath(_entry.getPath()); fInvalidateSort = true;}
        if (objsChanged(this.getName(), _entry.getName())) { this.setName(_entry.getName()); if (!fInvalidateSort) fInvalidateSort = isSortingField(_sortingField, "Name"); }
        if (    this.isOpen() != _entry.isOpen()) { this.setOpen(_entry.isOpen()); if (!fInvalidateSort) fInvalidateSort = isSortingField(_sortingField, "visible") || isSortingField(_sortingField, "open"); }
        
        // setValues receives the sort column and, as its third argument, whether no re-sort has
        // been decided yet. A true result from it forces a re-sort.
        if (this.setValues (_entry.extraColumns, _sortingField, !fInvalidateSort)) fInvalidateSort = true;

        return fInvalidateSort;
    }//initFrom2
    
    /** if true then do NOT re-sort */
    private boolean isEditingNotifyInfo(Map <Object,Object> _newValues)
    {
        // Answers true when a NotifyInfo among the new extra columns, or among the old ones
        // matched by key, names a notify-info field as its last changed field. A null or empty new
        // map skips the first pass, and the second pass then looks only at the old values.
        boolean bEditingNotifyInfo = false;

        if ((_newValues != null) &&
            (_newValues.size() > 0))
        {
            // First pass: any new NotifyInfo whose last changed field is a notify-info field
            // decides the answer at once.
            Iterator<Object> pNewIterator = _newValues.keySet().iterator();
            while (pNewIterator.hasNext() && !bEditingNotifyInfo)
            {
                Object           key = pNewIterator.next();
                Object         value = _newValues.get(key);
                
                if (value instanceof NotifyInfo)
                {
                    NotifyInfo newNotifyInfo = (NotifyInfo) value;                 
                    String lastChanged = newNotifyInfo.getLastChangedField();
                    
                    if (lastChanged != null && !lastChanged.isEmpty() &&
                        NotifyInfo.isNotifyInfoField(lastChanged))
                    {
                        bEditingNotifyInfo = true;
                        break;
                    }
                }
            }// iterate through new extra columns
        }

        // Second pass over the current columns, pairing each old value with the new value under
        // the same key. A value that is neither NotifyInfo nor String counts as "" on the old side
        // and as null on the new side.
        if (!bEditingNotifyInfo &&
            (this.extraColumns      != null) &&
            (this.extraColumns.size() > 0))
        {
            Iterator<Object>   pOldIterator = this.extraColumns.keySet().iterator();
            
            while (pOldIterator.hasNext() && !bEditingNotifyInfo)
            {
                Object           key = pOldIterator.next();
                Object         value = this.extraColumns.get(key);
                
                NotifyInfo oldNotifyInfo = null;
                
                String oldValueStr = "";
                
                if (value instanceof NotifyInfo)
                {
                    oldNotifyInfo = (NotifyInfo) value;
                    oldValueStr = oldNotifyInfo.formatAsExtraColumns();
                }
                else if ((value instanceof String) )
                {
                    oldValueStr = (String) value; 
                }
                
                NotifyInfo newNotifyInfo = null;
                String newValueStr = null;
                Object valueNew;
               
                if (_newValues != null && _newValues.size() > 0)
                {
                    valueNew = _newValues.get(key);
                    
                    if (valueNew instanceof NotifyInfo)
                    {
                        newNotifyInfo = (NotifyInfo) valueNew;
                        newValueStr = newNotifyInfo.formatAsExtraColumns();
                    }
                    else if ((valueNew instanceof String))
                    {
                        newValueStr = (String) valueNew; 
                    }
                }
                // find last changed field in old/new notify info 
                String lastChangedStr = null;
                
                // The old NotifyInfo's last changed field is used when the new value is missing,
                // empty or formats to the same text as the old one. If that yields nothing, the
                // new NotifyInfo's field is tried.
                if (oldValueStr != null && oldNotifyInfo != null
                        && ((oldValueStr.equals(newValueStr)) || 
                                (newValueStr == null) || (newValueStr.isEmpty()) ) )
                {
                    lastChangedStr = oldNotifyInfo.getLastChangedField();
                }
                
                if (lastChangedStr == null && 
                        newNotifyInfo != null)
                {
                    lastChangedStr = newNotifyInfo.getLastChangedField();
                }
                
                if (lastChangedStr != null && !lastChangedStr.isEmpty() &&
                        NotifyInfo.isNotifyInfoField(lastChangedStr))
                {
                    bEditingNotifyInfo = true;
                    break;
                }
            }// iterate through old extra columns - to find notify info fields    
        }
        
        return bEditingNotifyInfo;
    }//isEditingNotifyInfo

    
    public void addInterface (Object owner, String edgeID, String name,
        int index, String description, String hasNotify)
    {
        // The interface path is the device path, a "/", then the device ID, or just the ID when
        // the device has no path. For example, path "net" and ID "dev7" give "net/dev7".
        String  path        = "";
        if      (getPath()      != null)    path += getPath()+"/";
                                            path += getID();

        Interface impl  = Interface.getCachedInterface5
            (owner, edgeID, name, index, description);
        // With no router on the cached interface, one is derived from the device ID. The text
        // after the last "-r" must parse as a positive int, and then the whole device ID, not the
        // number, becomes the router. For example, "sw-r12" sets router "sw-r12". "sw-r" with
        // nothing after it and "sw-r0" leave the router unset, and "sw-rx" is dropped by the
        // caught NumberFormatException.
        if (impl.getRouter() == null || impl.getRouter().isEmpty())
        { //attempt to cheat on router
            String id = this.getID().toString();
            int k = id.lastIndexOf("-r");
            if (k >= 0 && k+2 < id.length())
            {
                String rid = id.substring(k+2);
                try {
                    int routerId = Integer.parseInt(rid);
                    if (routerId > 0) {
                        // A number above 32767, that is more than 15 bits, only produces a
                        // warning; the router is still set.
                        if ((routerId & 0x7FFF) != routerId)
                        {
                            CDebug.warn("Router \""+id+"\" has id > 32767");
                        }
                        impl.setRouter(id);
                    }
                } catch (NumberFormatException fmtEx) {
                    //ignore
                }
            }
        }
        if (hasNotify != null && !hasNotify.isEmpty()) {
            // Byte.parseByte accepts only decimal -128..127. Other text throws
            // NumberFormatException, which is not caught here, so the entry is then never added.
            // Any non-zero value marks the interface as having a notifier.
            byte b = Byte.parseByte(hasNotify);
            impl.setHasNofifier(b != 0);
        }
        
        interfaces.add (new InterfaceTreeEntry(impl, path));
    }//addInterface


    /**
     * Removes the entry from this list and also drops its Interface through
     * Interface.removeCachedInterface.
     */
    public void removeInterface (InterfaceTreeEntry interfase)
    {
        interfaces.remove (interfase);
        Interface.removeCachedInterface (interfase.getInterface());
    }//removeInterface


    public void renameInterface (Object id, String name)
    {
        interfaces.rename (id, name);
    }//renameInterface


    /**
     * Returns the live list, not a copy, so later initFrom or initFrom2 calls change what callers
     * hold.
     */
    public KaliList<InterfaceTreeEntry> getInterfaceList()
    {
        return interfaces;
    }//getInterfaceList


    /**
     * Orders IDs with nulls last: a non-null ID sorts before null, and two nulls are equal. A
     * first ID that is not Comparable is compared through its toString() against the second ID.
     */
    public static int compareIDs (Object id0, Object id1)
    {
        int comp;

        if (id0 != null)
        {
            if (id1 != null)
            {
                final Comparable    c0;

                if (id0 instanceof Comparable) c0 = (Comparable)id0;
                else                           c0 = id0.toString();

                // A raw Comparable call, hence the unchecked warning; the result is whatever
                // c0.compareTo returns for id1.
                @SuppressWarnings("unchecked")
                final int   _comp = c0.compareTo (id1);

                comp = _comp;
            }
            else    comp = -1;
        }
        else
        {
            if (id1 != null)    comp = 1;
            else                comp = 0;
        }

        return comp;
    }//compareIDs



    //
    // Interface
    //

    public static class InterfaceTreeEntry extends TreeListEntry
    {
        /**
         * The wrapped interface. The tree entry's own ID and name are read from it once, at
         * construction.
         */
        private final Interface     impl;


        /**
         * Private, so entries are built only inside DeviceListEntry: in addInterface and in the
         * test.
         */
        private InterfaceTreeEntry (
            final Interface     impl,
            final String        path)
        {
            super (impl.getID(), impl.getName(), path);



            this.impl = impl;
        }//<init>


        public Interface getInterface()
        {
            return impl;
        }//getInterface


        public String getEdgeID()
        {
            Interface           theInterface = getInterface();
            return theInterface.getEdgeID();
        }


        /**
         * Builds "index - description" when the trimmed description is non-blank and differs from
         * the index text. For example, index 3 with "eth0 " gives "3 - eth0", while a blank
         * description or one equal to "3" gives "ifIndex 3".
         */
        public String getIndexDescription()
          {
            String tempStr = null;
            Interface theInterface = getInterface();
            String theIndex = String.valueOf(theInterface.getIndex());
            String theDescr = theInterface.getDescription();

            if (theDescr != null && theDescr.trim().length() > 0)
              {
                theDescr = theDescr.trim();
                if (!theDescr.equals(theIndex))
                  {
                    StringBuilder sBuilder = new StringBuilder(
                        theDescr.length() + theIndex.length() + 4);
                    sBuilder.append(theIndex).append(" - ").append(theDescr);
                    tempStr = sBuilder.toString();
                  }
              }

            //default to using index by itself if no descr.
            if (tempStr == null)
              {
                String prefix = "ifIndex ";
                StringBuilder sBuilder = new StringBuilder(
                        prefix.length() + theIndex.length());
                sBuilder.append(prefix).append(theIndex);
                tempStr = sBuilder.toString();
              }
            return tempStr;
          }//getIndexDescription

    }//class InterfaceTreeEntry



    //
    // InterfaceList
    //

    private static class InterfaceList
    extends     SortedKaliList <InterfaceTreeEntry>
    {
        //
        // Comparators
        //

        private static final InterfaceComparator
                        DEFAULT_COMPARATOR      = new InterfaceComparator();


        /**
         * Every list sorts with the one shared comparator, which orders entries by ID.
         */
        InterfaceList()
        {
            setComparator (DEFAULT_COMPARATOR);
        }//<init>


        /**
         * Identity equality: two lists holding the same entries are still unequal, and hashCode
         * matches that.
         */
        @Override
        public boolean equals (Object obj)
        {
            return this == obj;
        }//equals (Object)


        @Override
        public int hashCode()
        {
            return System.identityHashCode (this);
        }//hashCode


        /**
         * Makes this list hold iList's entries and fires the matching events. If iList is null or
         * empty, this list is cleared, and the result is true only if it had entries. If this list
         * is empty, all of iList's entries are copied in with one added event, and the result is
         * false. Otherwise the two sorted lists are merged, which returns false early when both
         * are the same size and each of ours has an ID-equal partner, and true in every other
         * case.
         */
        public boolean makeEqualTo (InterfaceList iList)
        {
            boolean   outOfDate = false;

            if ((iList == null) || (iList.getSize() == 0))
            {
                final int   limit;
                final InterfaceTreeEntry[]  iEntries;

                synchronized (getLock())
                {
                    limit = this.getSize();

                    outOfDate = (limit != 0);

                    if (outOfDate)
                    {
                        iEntries = new InterfaceTreeEntry[limit];

                        // Entries are copied out under the lock so the removed event, fired after
                        // the lock is released, can still report them.
                        children.toArray (iEntries);

                        children.clear();
                    }
                    else    iEntries = null;
                }

                // limit-1 is the last removed index; for example, 4 entries give the interval
                // 0..3.
                if (outOfDate)  fireIntervalRemoved (this, 0, limit-1, iEntries);
            }
            else
            if (getSize() == 0)
            {
                final int                   addLimit;
                final InterfaceTreeEntry[]  iAddedEntries;

                synchronized (getLock())
                {
                        // Shares iList's entry objects rather than creating new ones.
                        children.addAll (iList.children);

                    iAddedEntries = new InterfaceTreeEntry[children.size()];

                        children.toArray (iAddedEntries);

                    addLimit = this.getSize();
                }

                fireIntervalAdded (this, 0, addLimit-1, iAddedEntries);
            }
            else
            {
                final Comparator<InterfaceTreeEntry>
                            comparator          = getComparator();
                final int   limit               = this.children.size();

                // Same size: nothing to do when every entry has a match in
                // the other list, whatever the order.
                if (iList.children.size() == limit)
                {
                    // Quick same-size check: each of our entries is searched for in iList starting
                    // at its own position and wrapping to the front. For example, ours [a,b]
                    // against [b,a] finds a at index 1 and b at index 0 after the wrap, so there
                    // are 2 matches and nothing changes.
                    int offset       = 0  ,
                        matchesFound = 0;
                    for (final InterfaceTreeEntry eNew : children)
                    {
                        boolean match = false;
                        for (int i = offset; i < limit; ++i)
                        {
                            final InterfaceTreeEntry eIter = iList.children.get(i);
                            if (comparator.compare (eNew, eIter) == 0)
                            {
                                match = true;
                                break;
                            }
                        }
                        if (!match)
                        {
                            for (int i = 0; i < offset; ++i)
                            {
                                final InterfaceTreeEntry eIter = iList.children.get(i);
                                if (comparator.compare (eNew, eIter) == 0)
                                {
                                    match = true;
                                    break;
                                }
                            }
                            // One unmatched entry ends the check. matchesFound then stays below
                            // limit and the full merge runs.
                            if (!match) break;  // signals no match possible ... we can discontinue search
                        }
                        ++matchesFound;
                        ++offset;
                    }
                    if (matchesFound == limit) return false;
                }

                final List<InterfaceTreeEntry>
                    removed = new ArrayList <InterfaceTreeEntry> (getSize());
                final List<InterfaceTreeEntry>
                    iListChildren;

                // Merges against a snapshot of iList taken under iList's lock, so later changes to
                // iList do not affect the walk.
                synchronized (iList.getLock())
                {
                    iListChildren = (List<InterfaceTreeEntry>)
                                    iList.children.clone();
                }

                boolean needCompare     = true;
                int     thisIndex       = 0,
                        otherIndex      = 0, addInsertionPoint;
                int     comp            = 0;
                InterfaceTreeEntry
                        otherEntry      = null;

                // Walks both sorted lists in step. For example, ours [a,c,d] against theirs
                // [b,c,e]: a<b removes a (removed 0..0); then b<c inserts b (added 0..0); c=c
                // replaces ours with theirs (changed 1..1); d<e removes d (removed 2..2), which
                // reaches our end and stops the loop. The tail step then appends e (added 2..2).
                while (thisIndex < children.size() && otherIndex < iListChildren.size())
                {
                    final int startIndex = thisIndex;

                    if (needCompare)
                    {
                        otherEntry     = iListChildren.get (otherIndex);
                        comp           = comparator.compare (children.get(thisIndex), otherEntry);
                    }
                    // needCompare is set only when an inner walk reached the end of a list.
                    // Otherwise the comp left by the previous walk already describes the current
                    // pair and is reused.
                    needCompare = false;

                    if (comp == 0)
                    {
                        // replace equivalent entries of 'this' by those of 'other'
                        while (comp == 0 && !needCompare)
                        {
                            children.set    (thisIndex, otherEntry);
                            // removed is a reused buffer holding whatever entries the current run
                            // reports; here those are the replacements.
                            removed.add   (otherEntry);

                            thisIndex++;
                            otherIndex++;
                            if (otherIndex < iListChildren.size() &&
                                  thisIndex <   children.size())
                            {
                                otherEntry = iListChildren.get (otherIndex);
                                comp       = comparator.compare (children.get(thisIndex), otherEntry);
                            }
                            else    needCompare = true;
                        }

                        // The event covers startIndex..thisIndex-1, the run of replaced positions.
                        fireContentsChanged (this,
                                   startIndex,
                                   thisIndex-1,
                                   removed.toArray          (
                                   new InterfaceTreeEntry[removed.size()]));
                    }
                    else
                    if (comp < 0)
                    {
                        // entries of 'this' missing in 'other'
                        while (comp < 0 && !needCompare)
                        {
                            // Removing shifts the next entry into thisIndex, so the index stays
                            // put and only comp is recomputed.
                            removed.add (children.remove (thisIndex));
                            if (thisIndex <   children.size())
                            {
                                comp         = comparator.compare (children.get(thisIndex), otherEntry);
                            }
                            else    needCompare = true;
                        }

                        // The interval is derived from startIndex and the count removed, since
                        // thisIndex did not move.
                        fireIntervalRemoved (this,
                                             startIndex,
                                             startIndex+removed.size()-1,
                                             removed.toArray          (
                                             new InterfaceTreeEntry[removed.size()]));
                    }
                    else
                    if (comp > 0)
                    {
                        // entries of 'other' missing in 'this'
                        while (comp > 0 && !needCompare)
                        {
                            removed.add   (otherEntry);
                        // Inserted before our current entry, which is then compared against theirs
                        // at the next index.
                        children.add  (thisIndex, otherEntry);

                            thisIndex++;
                            otherIndex++;

                            if (otherIndex < iListChildren.size() &&
                                  thisIndex <   children.size())
                            {
                                otherEntry = iListChildren.get (otherIndex);
                                comp         = comparator.compare (children.get(thisIndex), otherEntry);
                            }
                            else    needCompare = true;
                        }

                        fireIntervalAdded   (this,
                                             startIndex,
                                             thisIndex-1,
                                             removed.toArray          (
                                             new InterfaceTreeEntry[removed.size()]));
                    }
                    // Cleared after each run so every event carries only its own entries.
                    removed.clear();
                }

                // remove entries of 'this' left after thisIndex
                addInsertionPoint = thisIndex;
                // Whatever of ours remains past the last compared position has no partner in
                // theirs and is removed as one interval.
                while (thisIndex < children.size())
                {
                    removed.add (children.remove(thisIndex));
                }

                if (removed.size() > 0)
                {
                    fireIntervalRemoved (this, addInsertionPoint, addInsertionPoint+removed.size()-1,
                        removed.toArray (new InterfaceTreeEntry[removed.size()]));

                    removed.clear();
                }

                // add entries of 'other' left after otherIndex
                addInsertionPoint = thisIndex;
                // thisIndex now equals our size, so their leftover entries are appended in their
                // sorted order and reported as one added interval.
                for (int i = otherIndex; i < iListChildren.size(); ++i)
                {
                    otherEntry = iListChildren.get (i);
                        removed.add  (otherEntry);
                   children.add  (thisIndex++, otherEntry);
                }

                if (removed.size() > 0)
                {
                    fireIntervalAdded (this, addInsertionPoint, thisIndex-1,
                        removed.toArray (new InterfaceTreeEntry[removed.size()]));
                }

                // Every way out of the loop passes through an inner walk that hit a list's end and
                // set needCompare, so a merge that reaches this point reports a change.
                outOfDate = needCompare;
            }

            return outOfDate;
        }//makeEqualTo


        @Override
        protected int addEntryUpdate()
        {
            return Integer.MIN_VALUE;
        }//addEntryUpdate


        @Override
        protected int removeEntryUpdate()
        {
            return Integer.MIN_VALUE;
        }//removeEntryUpdate


        @Override
        protected int renameEntryUpdate()
        {
            return Integer.MIN_VALUE;
        }//renameEntryUpdate

        @Override
        public void add(InterfaceTreeEntry e)
        {
            super.add(e);
        }

        @Override
        public String toString()
        {
            return children.toString();
        }//toString



        //
        // Comparator <InterfaceTreeEntry>
        //

        private static class InterfaceComparator
        extends     AbstractComparator <InterfaceTreeEntry>
        {
            /**
             * Null entries sort first, then entries with a null ID, then the rest by
             * compareStrings over the IDs' string forms. Nulls therefore land at the opposite end
             * from where compareIDs puts them.
             */
            @Override
            public int compare (InterfaceTreeEntry e0, InterfaceTreeEntry e1)
            {
                final int   comp;
                final Object    id0;

                if      (e0 == null)
                {
                    if (e1 == null) comp = 0;
                    else            comp =-1;
                }
                else
                if (e1 == null)     comp = 1;
                else
                if ((id0 = e0.getID()) == null)
                {
                    final Object    id1;

                    if ((id1 = e1.getID()) == null) comp = 0;
                    else            comp =-1;
                }
                else
                {
                    final Object    id1 = e1.getID();

                    if      (id1 == null)   comp = 1;
                    else    comp = compareStrings (id0.toString(), id1.toString());
                }

                return comp;
            }//compare
        }//class InterfaceComparator

    }//class InterfaceList




    //
    // Testing
    //

    public static void main (String[] args)
    {
        // Runs the merge test over size pairs covering growth, shrinkage, equal sizes, and either
        // list empty.
        testInterfaceLists (10000, 20000);
        testInterfaceLists (   10, 20000);
        testInterfaceLists (20000, 10000);
        testInterfaceLists (20000,    10);
        testInterfaceLists (20000, 20000);
        testInterfaceLists (50000, 120000);
        testInterfaceLists (120000, 50000);
        testInterfaceLists (0, 50000);
        testInterfaceLists (50000, 0);
    }//main


    private static void testInterfaceLists
        (final int size0, final int size1)
    {
        final InterfaceList
                iList0 = new InterfaceList(),
                iList1 = new InterfaceList();
        // IDs are random 4-byte values in hex from a fixed seed, so each run produces the same
        // lists.
        final byte[]
                bytes  = new byte[4];
        final Random
                rng    = new Random (12345678);

        final List<String>
                ids = new LinkedList<String>();

        for (int i = 0; i < size0; ++i)
        {
            rng.nextBytes (bytes);

            final String
                    idStr   = CUtils.toHexString (bytes);
            final Interface impl = Interface.getCachedInterface5(idStr, null, idStr, i, "fake interface");

            // About 5 in 100 of the first list's IDs are reused in the second, giving the merge
            // both matching and new entries. For example, size0 20000 yields about 1000 shared
            // IDs; with size1 10 all of them are still added and the fill loop never runs, so the
            // second list ends far above size1.
            if (rng.nextInt (100) < 5)  ids.add (idStr);

            iList0.add (new InterfaceTreeEntry (impl, "path"));
        }


        if (size1 > 0)
        {
            // add entries sharing some IDs with the first list
            for (final String id : ids)
            {
                final Interface impl = Interface.getCachedInterface5(id, null, id, rng.nextInt(), "fake interface");

                iList1.add (new InterfaceTreeEntry (impl, "path"));
            }

            // fill up with new random entries
            for (int i = 0; iList1.getSize() < size1; ++i)
            {
                rng.nextBytes (bytes);

                final String
                        idStr   = CUtils.toHexString (bytes);
                final Interface impl = Interface.getCachedInterface5(idStr, null, idStr, i, "fake interface");

                if (rng.nextInt (100) < 20) ids.add (idStr);

                iList1.add (new InterfaceTreeEntry (impl, "path"));
            }
        }

        System.out.println (size0+" => "+size1);
        // Prints requested sizes, then actual sizes, which can differ as shown by the shared-ID
        // case above.
        System.out.println (iList0.getSize()+" -> "+iList1.getSize());


        // Prints **FAIL** when the two lists' getLock() results compare equal before the merge, or
        // unequal after it.
        if (iList0.getLock().equals (iList1.getLock()))
        {
            System.out.println ("**FAIL** ifList1 == ifList2 BEFORE makeEqualTo invocation!");
        }

        iList0.makeEqualTo (iList1);

        System.out.println (iList0.getSize()+" == "+iList1.getSize());

        if (!iList0.getLock().equals (iList1.getLock()))
        {
            System.out.println ("**FAIL** ifList1 != ifList2");
        }
    }//testInterfaceLists

}//class DeviceListEntry
