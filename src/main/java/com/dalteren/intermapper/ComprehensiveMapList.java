/*
 * Aggregates the map list entries of every user on every open connection into one list. It watches
 * the connection list for servers coming and going and, for each server, the user stack's "user"
 * property, so map lists are added and removed as logins change. mapLists records which child
 * lists were added for each user stack. That record lets a user change be applied as a difference
 * and lets a closed server's lists be removed together. Child lists hand their entries over
 * through list events that carry the entries themselves.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.gui.swing.DetailedListEvent;
import com.dalteren.intermapper.net.IMConnection;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class ComprehensiveMapList
        extends AggregateKaliList<MapListEntry>
        implements PropertyChangeListener
{
    /**
     * Child map lists currently added for each user stack; a stack's key is dropped as soon as its
     * list becomes empty.
     */
    private final java.util.Map<UserStack, List<MapList>> mapLists
            = new HashMap<UserStack, List<MapList>>(6);
    
    /**
     * Source of connections; its events drive addServer and removeServer through
     * ServerListListener.
     */
    private final OpenConnectionList serverList;
    
    public ComprehensiveMapList(OpenConnectionList connlist)
    {
        super(null);
        serverList = connlist;
        // Registered before the initial scan; initList then adds the connections already present.
        serverList.addListDataListener(new ServerListListener());
        initList();
    }
    
    public ComprehensiveMapList()
    {
        // Without an argument, the list watches a newly built OpenConnectionList.
        this(new OpenConnectionList());
    }
    
    public void propertyChange(PropertyChangeEvent evt)
    {
        String property = evt.getPropertyName();
        // Only the "user" property matters; any other property change is ignored.
        if ("user".equals(property)) {
            UserStack users = (UserStack) evt.getSource();
            List<MapList> mlists = mapLists.get(users);
            if (mlists != null) {
                List<MapList> newLists = new LinkedList<MapList>();
                // User levels run from 0 to getUserLevel inclusive; a level with no user, or a
                // user without a map list, contributes nothing.
                for (int i = 0; i <= users.getUserLevel(); i++) {
                    User u = users.getUser(i);
                    if (u != null) {
                        MapList l = u.getMapList();
                        if (l != null) {
                            newLists.add(l);
                        }
                    }
                }
                // Copied to an array because removeMapList below changes mlists while the old
                // lists are walked.
                MapList[] oldLists = mlists
                        .toArray(new MapList[mlists.size()]);
                // New lists are added first, then vanished ones removed without forcing; with old
                // lists [A, B] and new [B, C], C is added, then A is removed, leaving [B, C].
                Iterator<MapList> itr = newLists.iterator();
                while (itr.hasNext()) {
                    MapList l = itr.next();
                    if (!mlists.contains(l)) {
                        addMapList(users, l);
                    }
                }
                for (MapList oldList : oldLists) {
                    MapList l = oldList;
                    if (!newLists.contains(l)) {
                        removeMapList(users, l, false);
                    }
                }
            } else {
                // This is a new connection list object, so we already know it
                // does not exist in mapLists. Don't need to try and remove
                // anything...
                for (int i = 0; i <= users.getUserLevel(); i++) {
                    User u = users.getUser(i);
                    if (u != null) {
                        MapList l = u.getMapList();
                        if (l != null) {
                            addMapList(users, l);
                        }
                    }
                }
            }
        }
    }
    
    public ListModel getServerListModel()
    {
        return serverList;
    }
    
    protected void addServer(IMConnection conn)
    {
        // A connection without a user stack is skipped and gets no listener.
        UserStack users = conn.getUsers();
        if (users != null) {
            // Listening here lets later logins and logouts on this server reach propertyChange.
            users.addPropertyChangeListener(this);
            for (int i = 0; i <= users.getUserLevel(); i++) {
                User u = users.getUser(i);
                if (u != null) {
                    MapList l = u.getMapList();
                    if (l != null) {
                        addMapList(users, l);
                    }
                }
            }
        }
    }
    
    protected void removeServer(IMConnection conn)
    {
        UserStack users = conn.getUsers();
        // Stops listening before the server's map lists are removed.
        users.removePropertyChangeListener(this);
        List<MapList> mlists = mapLists.get(users);
        if (mlists != null) {
            // An empty record only needs its key dropped.
            if (mlists.isEmpty()) {
                mapLists.remove(users);
            } else {
                // Each forced removal deletes the first list from mlists, so the loop ends when
                // none are left; forcing also calls remove for every entry that list holds.
                while (!mlists.isEmpty()) {
                    removeMapList(users, mlists.get(0), true);
                }
            }
        }
    }
    
    protected void addMapList(UserStack users, MapList l)
    {
        List<MapList> mlists = mapLists.get(users);
        if (mlists == null) {
            mlists = new LinkedList<MapList>();
            mapLists.put(users, mlists);
        }
        mlists.add(l);
        addChildList(l);
    }
    
    protected void removeMapList(UserStack users, MapList l, boolean force)
    {
        List<MapList> mlists = mapLists.get(users);
        if (mlists != null) {
            // The child list is still detached below even when no record exists for the user
            // stack.
            mlists.remove(l);
            if (mlists.isEmpty()) {
                mapLists.remove(users);
            }
        }
        removeChildList(l, force);
    }
    
    protected void initList()
    {
        for (int i = 0; i < serverList.getSize(); i++) {
            IMConnection imc = serverList.getConnection(i);
            if (imc != null) {
                addServer(imc);
            }
        }
    }
    
    @Override
    public void addChildList(KaliList<MapListEntry> list)
    {
        // Registers for the child's later changes before taking a snapshot of its current entries.
        list.addListDataListener(this);
        lists.add(list);
        MapListEntry[] entries;
        // Entries are copied under the child's own lock, then announced outside it as one added
        // interval from 0 to the last index.
        synchronized (list.getLock()) {
            entries = list.children
                    .toArray(new MapListEntry[list.children.size()]);
        }
        intervalAdded(
                new DetailedListEvent<MapListEntry>(list, ListDataEvent.INTERVAL_ADDED,
                                                    0, entries.length - 1, entries));
    }
    
    @Override
    public void removeChildList(KaliList<MapListEntry> list)
    {
        removeChildList(list, false);
    }
    
    protected void removeChildList(KaliList<MapListEntry> list, boolean force)
    {
        // Does nothing for a list that was never added; otherwise stops listening to it.
        if (lists.remove(list)) {
            list.removeListDataListener(this);
            // When the aggregate is already empty there is nothing to take out.
            if (getSize() > 0) {
                if (list.getSize() == 0) {
                    // We don't have to update the list since it is already
                    // empty.
                    MapListEntry[] entries;
                    synchronized (getLock()) {
                        entries = new MapListEntry[children.size()];
                        entries = children.toArray(entries);
                    }
                    int len = entries.length;
                    for (int i = 0; i < len; i++) {
                        MapListEntry entry = entries[i];
                        if (entry != null) {
                            // Keeps entries still held by another list; inList turns false only
                            // once an entry has been popped off every list.
                            if (!entry.inList()) {
                                remove(entry);
                            }
                        }
                    }
                } else if (force) {
                    MapListEntry[] entries;
                    synchronized (list.getLock()) {
                        entries = new MapListEntry[list.children.size()];
                        entries = list.children.toArray(entries);
                    }
                    int len = entries.length;
                    for (int i = 0; i < len; i++) {
                        MapListEntry entry = entries[i];
                        if (entry != null) {
                            remove(entry);
                        }
                    }
                } else {
                    // Otherwise the child's entries are announced as one removed interval,
                    // mirroring how addChildList announces them.
                    MapListEntry[] entries;
                    synchronized (list.getLock()) {
                        entries = list.children
                                .toArray(new MapListEntry[list.children.size()]);
                    }
                    intervalRemoved(new DetailedListEvent<MapListEntry>(list,
                                                                        ListDataEvent.INTERVAL_REMOVED, 0, entries.length - 1, entries));
                }
            }
        }
    }
    
    
    /**
     * Turns connection list events into addServer and removeServer calls; content changes need no
     * action.
     */
    private class ServerListListener implements ListDataListener
    {
        public void contentsChanged(ListDataEvent e)
        {
            // do nothing
        }
        
        public void intervalAdded(ListDataEvent e)
        {
            // Detailed events carry the entries, so each connection is found by its entry ID
            // rather than by index.
            if (e instanceof DetailedListEvent) {
                ListEntry[] entries
                        = (ListEntry[]) ((DetailedListEvent) e).getEntries();
                for (ListEntry entry : entries) {
                    addServer(serverList.getConnection(entry.getID()));
                }
            } else {
                int index0 = e.getIndex0();
                int index1 = e.getIndex1();
                // The two indexes may arrive in either order; they are swapped so the loop runs
                // low to high, e.g. 5..3 becomes 3..5.
                if (index0 > index1) {
                    int tmp = index1;
                    index1 = index0;
                    index0 = tmp;
                }
                for (int i = index0; i <= index1; i++) {
                    addServer(serverList.getConnection(i));
                }
            }
        }
        
        public void intervalRemoved(ListDataEvent e)
        {
            if (e instanceof DetailedListEvent) {
                ListEntry[] entries
                        = (ListEntry[]) ((DetailedListEvent) e).getEntries();
                for (ListEntry entry : entries) {
                    removeServer(serverList.getConnection(entry.getID()));
                }
            } else {
                // There really is nothing else we can do apart from clear the
                // list if there is not enough information to determine what
                // map lists to remove.
                CDebug.error("ComprehensiveMapList",
                             "serverList dispatched an IntervalRemoved event "
                                     + "without enough information to update the map list.");
                // Rebuilds from scratch: empties the aggregate, then rescans the connections
                // currently listed.
                removeAll();
                initList();
            }
        }
    }
}
