/*
 * Keeps one process-wide cache of server connections keyed by the address-and-port hash string
 * that getKey builds, and hands out, creates, adds and removes entries through static methods
 * backed by one private instance. Cache access synchronizes on the map itself, and each add or
 * removal notifies the registered ConnectionListeners while that lock is still held.
 * createConnection performs its lookup and insertion under the same lock so that concurrent
 * callers for one server share one connection. A static initializer registers a profile logger
 * that prints each cached connection with its state, versions and the open map lists of its users.
 */
package com.dalteren.intermapper.net;

import com.dalteren.CDebug;
import com.dalteren.intermapper.KaliURL;
import com.dalteren.intermapper.User;
import com.dalteren.intermapper.UserStack;
import com.dalteren.slp.ServiceURL;
import com.dalteren.util.SoftValueHashMap;
import com.dalteren.util.logging.ProfileDetailLogger;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.ListModel;

/**
 *    Factory to properly if, how, and when to
 *    create IMConnections.
 */
public final class IMConnectionFactory
{
    /**
     * The map doubles as the lock object returned by getLock.
     */
    private final Map<Object,IMConnection> connections;
    private final List<ConnectionListener> listenerList;

    /**
     * FACTORY is assigned before the static block below runs, since static initializers execute in
     * textual order.
     */
    private static final IMConnectionFactory FACTORY = new IMConnectionFactory();

    /*
     *    Static initializers
     */
    static
    {
        CDebug.addProfileDetailLogger(new ConnectionListLogger());
    }


    private IMConnectionFactory()
    {
        super();

        connections = new SoftValueHashMap<Object,IMConnection>(4);
        listenerList = new LinkedList<ConnectionListener>();
    }


    private IMConnection getCachedConnection(Object key)
    {
        IMConnection connection;

        synchronized (getLock())
        {
            connection = connections.get(key);
        }
        return connection;
    }


    private IMConnection createConnectionInstance(String name, String address, int port)
    {
        // Each connection made by the factory is a LogIMConnection built from the server's name,
        // address and port.
        return new LogIMConnection(name, address, port);
    }


    private void cacheConnection(Object key, IMConnection imc)
    {
        synchronized (getLock())
        {
            // A later put with the same key replaces the earlier connection; listeners are fired
            // either way.
            connections.put(key, imc);
            fireConnectionChanged(imc);
        }
    }


    private void uncacheConnection(IMConnection imc)
    {
        synchronized (getLock())
        {
            // Removal is by the connection's own hash string, so it only takes effect when that
            // string equals the key the connection was cached under, as getKey builds it from
            // address and port.
            connections.remove(imc.getHashString());
            fireConnectionChanged(imc);
        }
    }


    /**
     * Returns a snapshot array of the cached connections with null values dropped, or null if
     * copying the values fails. For four values of which one is null, the loop fills three slots
     * and the array is shrunk to length three.
     */
    private IMConnection[] getCachedConnections()
    {
        IMConnection[] allConns;
        IMConnection[] activeConns;
        Collection<IMConnection> values;
        IMConnection[] connections;

        //Force the HashMap to dump all of it's values into an ordered array
        synchronized (getLock())
        {
            values = this.connections.values();
try
{
            allConns = values.toArray(new IMConnection[values.size()]);
}
catch (Throwable t1)
{
t1.printStackTrace();
            allConns = null;
}
            if (allConns != null)
            {
                activeConns = new IMConnection[allConns.length];
                int j = 0;
                //Add non-null, weakly referenced values onto the array,
                // leaving the tail end of the array null.
                for (IMConnection imc : allConns)
                {
                    if (imc != null)
                    {
                        activeConns[j++] = imc;
                    }
                }
                if (j < activeConns.length)
                {
                    //Shrink the array to the number of non-null elements
                    IMConnection tmp[] = new IMConnection[j];
                    System.arraycopy(activeConns, 0, tmp, 0, j);
                    activeConns = tmp;
                }
            }
            else
            {
                activeConns = null;
            }

            connections = activeConns;
        }

        return connections;
    }


    /**
     * Java locks are reentrant, so createConnection can hold this lock while calling
     * getCachedConnection and cacheConnection, which take it again.
     */
    private Object getLock()
    {
        return connections;
    }


    /**
     * Ignores null and already-registered listeners, so each listener is called once per change.
     */
    private void addConnectionListener(ConnectionListener listener)
    {
        if (listener != null)
        {
            if (!listenerList.contains(listener))
            {
                listenerList.add(listener);
            }
        }
    }


    private void removeConnectionListener(ConnectionListener listener)
    {
        listenerList.remove(listener);
    }


    /**
     * Runs on the caller's thread with the cache lock held, since both callers fire from inside
     * their synchronized blocks; the array copy lets a listener remove itself during the callback.
     */
    private void fireConnectionChanged(IMConnection imc)
    {
        ConnectionListener listeners[];

        if (listenerList.size() > 0)
        {
            listeners = listenerList.toArray(new ConnectionListener[listenerList.size()]);
            ConnectionChangeEvent event = new ConnectionChangeEvent(imc);

            for (ConnectionListener listener : listeners)
            {
                listener.connectionChanged(event);
            }
        }
    }


    /**
     * Only looks up; returns null when nothing is cached for the server's address and port.
     */
    public static final IMConnection getConnection(ServiceURL server)
    {
        return getConnection(getKey(server));
    }


    public static final IMConnection getConnection(Object key)
    {
        return FACTORY.getCachedConnection(key);
    }


    /**
     * Check and create run under one lock, so two threads asking for the same server get the same
     * instance.
     */
    public static final IMConnection createConnection(ServiceURL server)
    {
        Object key = getKey(server);
        IMConnection connection;

        //Take the lock on the factory to make sure that nobody else touches
        // it while we're looking up the cache and then adding to the cache.
        synchronized (FACTORY.getLock())
        {
            connection = FACTORY.getCachedConnection(key);
            if (connection == null)
            {    
                connection = FACTORY.createConnectionInstance(server.getName(), server.getAddress(), server.getPort());
                FACTORY.cacheConnection(key, connection);
            }
        }

        return connection;
    }


    /**
     * Builds a KaliURL from the connection's name, host and port with both boolean flags false,
     * caches the connection under that URL's key, and returns the URL for later lookups.
     */
    public static final ServiceURL cacheConnection(IMConnection connection)
    {
        ServiceURL server;

        server = new KaliURL(connection.getName(), connection.getHost(), connection.getPort(), false, false);
        FACTORY.cacheConnection(getKey(server), connection);

        return server;
    }


    public static final void removeConnection(IMConnection imc)
    {
        FACTORY.uncacheConnection(imc);
    }


    public static final IMConnection[] getAllConnections()
    {
        return FACTORY.getCachedConnections();
    }


    public static void addCacheListener(ConnectionListener listener)
    {
        FACTORY.addConnectionListener(listener);
    }


    public static void removeCacheListener(ConnectionListener listener)
    {
        FACTORY.removeConnectionListener(listener);
    }


    /**
     *    Centralize the instantiation of key for the HashMap.
     *
     *    @param  server  ServiceURL describing the backend host.
     */
    public static final Object getKey(ServiceURL server)
    {
        // The name is not part of the key: two ServiceURLs with the same address and port map to
        // the same cached connection.
        return IMConnection.createHashString(server.getAddress(), server.getPort());
    }


    /**
     * Reports the connection cache in profile output; getOrder gives the registry the value 900.
     */
    private static class ConnectionListLogger implements ProfileDetailLogger
    {
        public int getOrder()
        {
            return 900;
        }


        /**
         * Prints one block per cached connection: a tab, an asterisk if connected, the name and a
         * secure tag; then host : port; then server and protocol versions on one line if either
         * exists; a database note; and one line per user with an open map list. If no connection
         * is printed it writes <None>.
         */
        public void logProfileDetails(PrintWriter out)
        {
            boolean       connected = false;

            out.println("Recent servers:");
            IMConnection[] connections = getAllConnections();
            for (IMConnection conn : connections)
            {
                if (conn != null)
                {
                    out.print('\t');
                    if (conn.isConnected())
                    {
                        out.print('*');
                    }
                    out.print(conn.getName());
                    if (conn.isSecure())
                    {
                        out.print(" (secure)");
                    }
                    out.println();

                    out.print("\t\t");
                    out.print(conn.getHost());
                    out.print(" : ");
                    out.println(conn.getPort());


                    Object serverVersion = conn.getServerVersion();
                    if (serverVersion != null)
                    {
                        out.print("\t\t");
                        out.print(serverVersion);
                    }
                    Object protocolVersion = conn.getProtocolVersion();
                    if (protocolVersion != null)
                    {
                        // The indent is printed here only when no server version already started
                        // the line, so the protocol version in parentheses always follows a tab
                        // indent.
                        if (serverVersion == null)
                        {
                            out.print("\t\t");
                        }
                        out.print(" (");
                        out.print(protocolVersion);
                        out.print(')');
                    }
                    if ((serverVersion != null) || (protocolVersion != null))
                    {
                        out.println();
                    }
                    if (conn.isDatabaseConfigured())
                    {
                        out.println("\t\tDatabase IS configured.");
                    }

                    UserStack users = conn.getUsers();
                    // Walks user levels 0 through getUserLevel() inclusive, printing only users
                    // whose map list is open; a missing list model prints <n/a> instead of a
                    // count.
                    for (int i = 0; i < users.getUserLevel()+1; ++i)
                    {
                        User user = users.getUser(i);
                        if ((user != null) && (user.mapListOpen()))
                        {
                            out.print("\t\t");
                            out.print(user.getName());
                            out.print(" : ");
                            ListModel maplist = user.getMapList();
                            if (maplist != null)
                            {
                                out.print(maplist.getSize());
                            }
                            else
                            {
                                out.print("<n/a>");
                            }
                            out.println(" maps");
                        }
                    }
                    connected = true;
                }
            }
            if (!connected)
            {
                out.println("\t<None>");
            }
        }
    }
}
