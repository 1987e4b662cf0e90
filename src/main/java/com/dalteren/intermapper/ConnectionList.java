/*
 * Sorted list holding one entry per connection known to IMConnectionFactory, ordered by connection
 * name and keyed by each connection's hash string. It fills itself from the factory's current
 * connections, then follows the factory's change events, adding the entry when the factory still
 * has the connection and removing it otherwise. The factory reaches the listener only through a
 * weak delegate, so the list can be garbage collected while still registered.
 */
package com.dalteren.intermapper;

import com.dalteren.intermapper.net.ConnectionChangeEvent;
import com.dalteren.intermapper.net.ConnectionListener;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;
import com.dalteren.util.AbstractComparator;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class ConnectionList extends SortedKaliList<DefaultListEntry>
{
    /**
     * Strong reference that keeps the listener alive as long as this list; the factory only sees
     * it through the weak delegate.
     */
    private final ConnectionListener factoryListener = new FactoryListener();
    
    public ConnectionList()
    {
        this(true);
    }
    
    /**
     * Passing false lets a subclass finish its own setup before calling initList itself.
     */
    protected ConnectionList(boolean initNow)
    {
        setComparator(new ConnectionComparator());
        setFactory(DefaultListEntryFactory.INSTANCE);
        IMConnectionFactory
                .addCacheListener(new WeakFactoryListenerDelegate(factoryListener));
        if (initNow) {
            initList();
        }
    }
    
    @Override
    public DefaultListEntry findName(String name)
    {
        Object lock = getLock();
        synchronized (lock) {
            // Depends on the sorted order; a negative index means no entry has that name, and null
            // is returned.
            int index = binarySearch(name);
            if (index >= 0) {
                return children.get(index);
            }
        }
        return null;
    }
    
    public IMConnection getConnection(int index)
    {
        IMConnection imc;
        // Returns null when no entry exists at the index; otherwise the entry's ID is used to look
        // the connection up in the factory.
        ListEntry entry = getElementAt(index);
        if (entry != null) {
            imc = getConnection(entry.getID());
        } else {
            imc = null;
        }
        return imc;
    }
    
    protected IMConnection getConnection(Object ID)
    {
        return IMConnectionFactory.getConnection(ID);
    }
    
    @Override
    protected int addEntryUpdate()
    {
        return Integer.MIN_VALUE;
    }
    
    @Override
    protected int removeEntryUpdate()
    {
        return Integer.MIN_VALUE;
    }
    
    @Override
    protected int renameEntryUpdate()
    {
        return Integer.MIN_VALUE;
    }
    
    protected void add(IMConnection imc)
    {
        add(createListEntry(imc));
    }
    
    protected void remove(IMConnection imc)
    {
        // A freshly built entry stands for the stored one; DefaultListEntry.equals compares IDs
        // only, and the ID here is the hash string.
        remove(createListEntry(imc));
    }
    
    protected void initList()
    {
        initList(IMConnectionFactory.getAllConnections());
    }
    
    protected void initList(IMConnection[] imConnections)
    {
        for (IMConnection conn : imConnections) {
            if (conn != null) {
                add(conn);
            }
        }
    }
    
    protected DefaultListEntry createListEntry(IMConnection imc)
    {
        // The hash string becomes the entry ID, so getConnection(Object) can resolve the entry
        // back to its connection.
        return factory.createListEntry(imc.getName(), imc.getHashString(),
                                       null);
    }
    
    
    protected class FactoryListener implements ConnectionListener
    {
        public void connectionChanged(ConnectionChangeEvent event)
        {
            IMConnection imc = event.getConnection();
            // Whether the factory still holds the connection under its hash string decides between
            // adding and removing.
            if (ConnectionList.this.getConnection(imc.getHashString()) != null) {
                ConnectionList.this.add(imc);
            } else {
                ConnectionList.this.remove(imc);
            }
        }
    }
    
    
    protected static class ConnectionComparator
            extends AbstractComparator<DefaultListEntry>
    {
        @Override
        public int compare(DefaultListEntry o1, DefaultListEntry o2)
        {
            // Names alone decide the order, which is the order findName's binary search relies on.
            return compareStrings(o1.getName(), o2.getName());
        }
    }
    
    
    protected static class WeakFactoryListenerDelegate
            implements ConnectionListener
    {
        private final Reference<ConnectionListener> listenerRef;
        
        WeakFactoryListenerDelegate(ConnectionListener listener)
        {
            listenerRef = new WeakReference<ConnectionListener>(listener);
        }
        
        public void connectionChanged(ConnectionChangeEvent evt)
        {
            ConnectionListener listener = listenerRef.get();
            // Once the list and its listener are collected, the delegate unregisters itself on the
            // next event it receives.
            if (listener == null) {
                IMConnectionFactory.removeCacheListener(this);
            } else {
                listener.connectionChanged(evt);
            }
        }
    }
}
