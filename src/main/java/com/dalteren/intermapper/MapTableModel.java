/*
 * Presents a list of monitoring servers as a tree table. Each ServiceURL in the ServerList becomes
 * a ServerNode under a custom root node, and maps are found below those servers. Opening a map
 * first finds or adds its server with openServer, which waits on the list's lock until the root
 * has inserted the node, then looks the map up with findMap and opens it through openValue. List
 * changes and tree events are moved onto the event dispatch thread before listeners see them, and
 * intervalAdded wakes the waiting openServer. Every column cell holds the node itself, so
 * renderers choose what to draw.
 */
package com.dalteren.intermapper;

import com.dalteren.AppInfo;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.TreeModelEventFirer;
import com.dalteren.gui.swing.treetable.ListTreeTableModel;
import com.dalteren.gui.swing.treetable.TreeTableModel;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.slp.ServiceURL;
import com.dalteren.util.LocalizableString;
import com.dalteren.util.logging.jul.JavaUtilLoggingDebug;

import java.awt.EventQueue;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public final class MapTableModel
extends ListTreeTableModel
{

    /**
     * The cast assumes getRoot returns the MapListTreeRootNode that createRootNode builds. That
     * node's lock guards every child enumeration in this model.
     */
    public MapTableModel( final ServerList newServers ) {
        super( newServers, MapListEntry.FILE_SEPARATOR_STR );
        serverList = newServers;
        rootNode = (MapListTreeRootNode)getRoot();
    }

    public void setDebugLog( final Logger newLog ) {
        // A null logger clears the field. A new logger is stored only when it differs from the
        // current one by equals. The nested root node and event dispatcher read this field, and
        // they skip logging while it is null.
        if ( newLog != null ? ( debugLog == null || !( newLog.equals( debugLog ) ) ) : ( debugLog != null ) ) {
            debugLog = newLog;
        }
    }

    public String getNodeSeparator() { return MapListEntry.FILE_SEPARATOR_STR; }

    /**
     * Removes all listeners from the model.
     */

    public void dispose() {
        // EventListenerList keeps listeners as alternating class/listener pairs, so each step
        // consumes two slots; [A.class, a1, A.class, a2] removes a1, then a2. remove builds a new
        // internal array, so the array fetched here stays whole while the loop runs.
        final Object[] listeners = this.listenerList.getListenerList();
        int i = 0;
        while ( i < listeners.length ) {
            this.listenerList.remove( (Class)listeners[ i++ ],
                (EventListener)listeners[ i++ ] );
        }
    }

    public ServerList getServerList() { return serverList; }

    /**
     * Used as the identifier of the status column, whose displayed header is a single space.
     */
    public static final String STATUS_IDENTIFIER = "Status";
    /**
     * These indices address COLUMNS. getValueAt returns the node for every column, so the index
     * only selects the header and the column class.
     */
    public static final int MAP_COL = 0;
    public static final int USER_COL = 1;
    public static final int STATUS_COL = 2;
    public static final int DEVICE_COL = 3;
    public static final int OKAY_COL = 4;
    public static final int DOWN_COL = 5;
    public static final int CRIT_COL = 6;
    public static final int ALARM_COL = 7;
    public static final int WARN_COL = 8;
    public static final int UNKNOWN_COL = 9;
    public static final int ACK_COL = 10;
    public static final int LINK_COL = 11;
    public static final int LINK_OKAY_COL = 12;
    public static final int LINK_DOWN_COL = 13;
    public static final int LINK_CRIT_COL = 14;
    public static final int LINK_ALARM_COL = 15;
    public static final int LINK_WARN_COL = 16;
    public static final int LINK_ACK_COL = 17;

    /**
     * The size must be one more than the highest column index (LINK_ACK_COL, 17); getColumnCount
     * reports this length.
     */
    private static final LocalizableString[] COLUMNS = new LocalizableString[ 18 ];
    static {
        // Each entry pairs a fixed identifier, returned by getColumnIdentifier, with localized
        // text, returned by getColumnName. Only this first identifier is passed through
        // escapePreferenceNode; its text is looked up with the unescaped string.
        COLUMNS[ MAP_COL ] = new LocalizableString(
            CUtils.escapePreferenceNode( "Server/Map" ),
            GUIResources.getText( "column", "Server/Map" ) );
        COLUMNS[ USER_COL ] = new LocalizableString( "Current User",
            GUIResources.getText( "column", "Current User" ) );
        COLUMNS[ STATUS_COL ] = new LocalizableString( STATUS_IDENTIFIER, " " );
        COLUMNS[ DEVICE_COL ] = new LocalizableString( "Devices",
            GUIResources.getText( "column", "Devices" ) );
        COLUMNS[ OKAY_COL ] = new LocalizableString( "Devices OK",
            GUIResources.getText( "column", "Devices OK" ) );
        COLUMNS[ DOWN_COL ] = new LocalizableString( "Devices Down",
            GUIResources.getText( "column", "Devices Down" ) );
        COLUMNS[ CRIT_COL ] = new LocalizableString( "Devices Critical",
            GUIResources.getText( "column", "Devices Critical" ) );
        COLUMNS[ ALARM_COL ] = new LocalizableString( "Devices Alarm",
            GUIResources.getText( "column", "Devices Alarm" ) );
        COLUMNS[ WARN_COL ] = new LocalizableString( "Devices Warn",
            GUIResources.getText( "column", "Devices Warn" ) );
        COLUMNS[ UNKNOWN_COL ] = new LocalizableString( "Devices Unknown",
            GUIResources.getText( "column", "Devices Unknown" ) );
        COLUMNS[ ACK_COL ] = new LocalizableString( "Devices Ack",
            GUIResources.getText( "column", "Devices Ack" ) );
        COLUMNS[ LINK_COL ] = new LocalizableString( "Links",
            GUIResources.getText( "column", "Links" ) );
        COLUMNS[ LINK_OKAY_COL ] = new LocalizableString( "Links OK",
            GUIResources.getText( "column", "Links OK" ) );
        COLUMNS[ LINK_DOWN_COL ] = new LocalizableString( "Links Down",
            GUIResources.getText( "column", "Links Down" ) );
        COLUMNS[ LINK_CRIT_COL ] = new LocalizableString( "Links Critical",
            GUIResources.getText( "column", "Links Critical" ) );
        COLUMNS[ LINK_ALARM_COL ] = new LocalizableString( "Links Alarm",
            GUIResources.getText( "column", "Links Alarm" ) );
        COLUMNS[ LINK_WARN_COL ] = new LocalizableString( "Links Warn",
            GUIResources.getText( "column", "Links Warn" ) );
        COLUMNS[ LINK_ACK_COL ] = new LocalizableString( "Links Ack",
            GUIResources.getText( "column", "Links Ack" ) );
    }

    /**
     * The list the tree is built from, and the list whose lock openServer waits on.
     */
    protected final ServerList serverList;
    /**
     * A typed reference to the root, kept so code can reach getLock without casting.
     */
    protected final MapListTreeRootNode rootNode;

    /**
     * With a null host, every listed server is searched through findMap(name, id), with no
     * waiting. Otherwise a negative port becomes IMConnection.DEFAULT_PORT, and the server is
     * found or added before the map is looked up under it. The result is null when nothing is
     * found, so callers must check it.
     */
    public CIMDocFrame openMap( final String host, int port, final String name,
        final Object id )
    throws IOException
    {
        CIMDocFrame frame = null;
        if ( host == null ) {
            final MapNode entry = findMap( name, id );
            if ( entry != null ) {
                frame = (CIMDocFrame)openValue( entry, false );
            }
        } else {
            if ( port < 0 ) {
                port = IMConnection.DEFAULT_PORT;
            }
            final AbstractIMNode list = openServer( host, port );
            // openServer returned nothing, so the request and every server under the root are
            // logged, under the root lock, and null is returned.
            if ( list == null ) {
                synchronized ( rootNode.getLock() )
                {
                    CDebug.error( "MapTableModel", "null AbstractIMNode returned from openServer!" );
                    CDebug.error( "MapTableModel", "openMap: " + host + " " + port + " ( " +
                        name + " / " + id + " )" );
                    final StringBuilder serverlistStr = new StringBuilder( "Servers:\n" );
                    Enumeration<?> servers = rootNode.children();
                    while ( servers.hasMoreElements() ) {
                        final AbstractIMNode entry = (AbstractIMNode)servers.nextElement();
                        serverlistStr.append( entry.getServer() ).append( '\n' );
                    }
                    CDebug.error( "MapTableModel", serverlistStr.toString() );
                    CDebug.error( "MapTableModel", "ServerList: " + serverList );
                }
            } else {
                // This overload blocks for the map list only when called off the event dispatch
                // thread.
                frame = openMap( list, name, id );
            }
        }
        return frame;
    }

    public MapNode findMap( final AbstractIMNode node, final String name,
        final Object id, final boolean blockUntilAvailable )
    {
        // If both name and id are null, null is returned without any search. Any result that is
        // not a MapNode is discarded.
        MapNode mapNode = null;
        if ( name != null || id != null ) {
            AbstractIMNode foundNode = node.findMap( name, id );
            // A map already listed is taken at once: a further user's map list of the same maps
            // adds no entries, so the wait for it would not end.
            if ( blockUntilAvailable && !( foundNode instanceof MapNode ) ) {
                // getServerNode walks up the parents; the search is retried once after
                // waitForMapList returns.
                final ServerNode serverNode = getServerNode( node );
                if ( serverNode != null ) {
                    serverNode.waitForMapList();
                } else {
                    CDebug.error( "MapTableModel",
                        "Unable to wait for ServerNode to load.  Cannot find ServerNode for " + node );
                }
                foundNode = node.findMap( name, id );
            }
            if ( foundNode instanceof MapNode ) {
                mapNode = (MapNode)foundNode;
            }
        }
        return mapNode;
    }

    public final void refreshMap( final AbstractIMNode node ) {
        // This only notifies listeners that the node changed; no data is reloaded here.
        fireTreeNodeChanged( node );
    }

    public CIMDocFrame openMap( final AbstractIMNode node, final String name, final Object id )
    throws IOException
    {
        // Waiting is requested only off the EDT. A call made on the EDT searches once and returns
        // null if the map is not yet listed.
        final MapNode entryToOpen = findMap( node, name, id, !EventQueue.isDispatchThread() );
        if ( entryToOpen != null ) {
            return (CIMDocFrame)openValue( entryToOpen, false );
        }
        return null;
    }

    public AbstractIMNode openServer( final String address, final int port )
    throws IOException
    {
        // A null hostname and no login are passed to the full overload.
        return openServer( null, address, port, null, null );
    }

    public AbstractIMNode openServer( final String address, final int port,
        final String user, final String pw )
    throws IOException
    {
        return openServer( null, address, port, user, pw );
    }

    public AbstractIMNode openServer( final String hostname, final String address,
        final int port, final String user, final String pw )
    throws IOException
    {
        final User loginUser;
        if ( user != null ) {
            // A User is built only when a name is given; a null password is passed through
            // unchanged.
            loginUser = new User( user, pw );
        } else {
            loginUser = null;
        }
        return openServer( hostname, address, port, loginUser );
    }

    /**
     * @param hostname Hostname if it was entered.
     */

    public AbstractIMNode openServer( final String hostname, final String address,
        final int port, final User user )
    throws IOException
    {
        // Finds the server node for the address and port, or adds a new KaliURL to the list and
        // waits until the root has inserted the matching node. A non-empty user name triggers
        // ServerNode.login; otherwise the node is opened plainly. Returns null for a null address,
        // a list that refuses the URL, a login on a non-ServerNode, or a wait skipped on the EDT.
        AbstractIMNode listnode = null;
        if ( address != null ) {
            AbstractIMNode entryToOpen = findServer( address, port );
            if ( entryToOpen == null ) {
                ServerList servers = this.serverList;
                if ( servers instanceof DualServerList ) {
                    // The URL is added to the parent of a DualServerList. The wait below still
                    // uses this.serverList's lock, which intervalAdded notifies when the event's
                    // source list hands back that same lock object.
                    servers = ((DualServerList)servers).getParent();
                }
                final Object lock = this.serverList.getLock();
                // The lock is held from the add until wait releases it. intervalAdded must take
                // the same lock to call notifyAll, so its notification cannot slip in before this
                // thread is waiting.
                synchronized ( lock ) {
                    final ServiceURL url = new KaliURL( hostname, address, port, false, true );
                    if ( servers.add( url ) ) {
                        // We have to wait until this happens in the Event Dispatch Thread, or
                        // we have a problem...
                        if ( CDebug.ASSERT( "MapTableModel", !SwingUtilities.isEventDispatchThread(),
                            "Attempted to add a server to the table in the EDT!" ) )
                        {
                            // The loop wakes on every notifyAll, including ones caused by other
                            // additions, and on interrupts, which are swallowed. It keeps waiting
                            // until findServer finds the node, so it never ends if the node is
                            // never inserted.
                            do {
                                try {
                                    // Since the serverList added the entry in the Event Dispatching
                                    // Thread, this will give it a chance to add it itself before we
                                    // try and search for it.
                                    lock.wait();
                                } catch ( final InterruptedException e ) {
                                    // retry the lookup
                                }
                                // The monitor on this matches the one taken by
                                // findServer(ServiceURL) and by getNode.
                                synchronized ( this ) {
                                    entryToOpen = findServer( address, port );
                                }
                            } while ( entryToOpen == null );
                        }
                    } else {
                        CDebug.error( "MapTableModel", "unable to add '" + url +
                            "' in openServer( " + hostname + ", " + address + ", " + port + ", " +
                            user + " )" );
                        CDebug.error( "MapTableModel", "server list: " + servers );
                    }
                }
            }
            if ( entryToOpen != null ) {
                // A User with an empty name is handled like no user, and the node is opened
                // without a login.
                if ( user != null && !"".equals( user.getName() ) ) {
                    if ( entryToOpen instanceof ServerNode ) {
                        listnode = ((ServerNode)entryToOpen).login( user );
                    } else {
                        CDebug.error( "MapTableModel", "invalid entryToOpen in openServer( " +
                            hostname + ", " + address + ", " + port + ", " + user + " )" );
                    }
                } else {
                    // The cast relies on the node's open returning an AbstractIMNode for a server
                    // entry.
                    listnode = (AbstractIMNode)openValue( entryToOpen, false );
                }
            } else {
                CDebug.error( "MapTableModel", "null entryToOpen in openServer( " +
                    hostname + ", " + address + ", " + port + ", " + user + " )" );
            }
        } else {
            CDebug.error( "MapTableModel", "null address in openServer( " + hostname +
                ", <null>, " + port + ", " + user + " )" );
        }
        return listnode;
    }

    /**
     * A null entry gives null. Otherwise the node's own open method decides the result, which
     * callers cast to a frame for maps or to a node for servers.
     */
    public Object openValue( final MapTreeNode entry, final boolean recurse )
    throws IOException
    {
        Object obj = null;
        if ( entry != null ) {
            obj = entry.open( recurse );
        }
        return obj;
    }

    /**
     * Takes the model monitor first and then the root lock. Returns the first child, in root
     * order, whose serverIs accepts the URL.
     */
    public synchronized AbstractIMNode findServer( final ServiceURL server ) {
        synchronized ( rootNode.getLock() )
        {
            final Enumeration<?> servers = rootNode.children();
            while ( servers.hasMoreElements() ) {
                final AbstractIMNode entry = (AbstractIMNode)servers.nextElement();
                if ( entry.serverIs( server ) ) {
                    return entry;
                }
            }
            return null;
        }
    }

    public AbstractIMNode findServer( final String addr, final int port ) {
        AbstractIMNode serverNode = null;
        if ( addr != null ) {
            // Trim newer style v6 address notation
            final Pattern p = Pattern.compile( ".*\\[(.+)\\].*" );
            final Matcher m = p.matcher( addr );
            final String address;
            if ( m.matches() ) {
                address = m.group( 1 );
            } else {
                address = addr;
            }
            synchronized ( rootNode.getLock() )
            {
                final Enumeration<?> servers = rootNode.children();
                // The loop stops at the first child that matches, so earlier children take
                // precedence.
                while ( servers.hasMoreElements() && serverNode == null ) {
                    final AbstractIMNode entry = (AbstractIMNode)servers.nextElement();
                    if ( entry.serverIs( address, port ) ) {
                        serverNode = entry;
                    }
                }
            }
        } else {
            CDebug.error( "MapTableModel", "null address in findServer( <null>, " + port + ")" );
        }
        return serverNode;
    }

    /**
     * Holds every argument of one tree event so the event can be fired later on the EDT. Runtime
     * exceptions from listeners are logged with all arguments to the model's debugLog, then
     * rethrown.
     */
    private static class TreeModelEventDispatcher
    implements Runnable
    {
    
        private final MapTableModel firer;
        private final Object source;
        private final Object[] path;
        private final int[] childIndices;
        private final Object[] children;
        private final EventType eventType;
    
        public enum EventType {
            Insert, Remove, Structure, Changed
        }
    
        TreeModelEventDispatcher( final MapTableModel l, final Object src, final Object[] p,
            final int[] indices, final Object[] childs, final EventType type )
        {
            firer = l;
            source = src;
            path = p;
            childIndices = indices;
            children = childs;
            eventType = type;
            // A null children array is rejected here, on the caller's thread, rather than later
            // inside a queued EDT task.
            if ( children == null ) {
                throw new NullPointerException( "TreeModelEvent's children array is null!" );
            }
        }
    
        public void run() {
            try {
                switch ( eventType ) {
                case Insert:
                    firer.fireTreeNodesInserted( source, path, childIndices, children );
                    break;
                case Remove:
                    firer.fireTreeNodesRemoved( source, path, childIndices, children );
                    break;
                case Structure:
                    firer.fireTreeStructureChanged( source, path, childIndices, children );
                    break;
                // Changed is the only value that reaches this branch.
                default: // Changed
                    firer.fireTreeNodesChanged( source, path, childIndices, children );
                    break;
                }
            } catch ( final RuntimeException err ) {
                if ( firer.debugLog != null ) {
                    firer.debugLog.log( JavaUtilLoggingDebug.ERROR_LEVEL, "Error when firing " +
                        eventType + " event.\n\tsource=" + source + "\n\tpath=" +
                        Arrays.toString( path ) + "\n\tchildIndices=" +
                        Arrays.toString( childIndices ) + "\n\tchildren=" +
                        Arrays.toString( children ), err );
                }
                throw err;
            }
        }
    
    }

    /**
     * The root of the tree. It accepts only ServerNode children, guards child enumeration with its
     * own lock, and routes list events and tree events onto the EDT.
     */
    private class MapListTreeRootNode
    extends ListTreeTableModel.ListTreeRootNode
    implements TreeModelEventFirer
    {
    
        private final Object childLock;
    
        public MapListTreeRootNode( final ServerList model, final String sep ) {
            super( model, sep );
            childLock = new Object();
        }
    
        /**
         * Model methods hold this lock while enumerating the root's children.
         */
        public Object getLock() { return childLock; }
    
        @Override
        public void add( final MutableTreeNode child ) {
            // Any other child is logged with an exception for its stack trace and is not added.
            if ( child instanceof ServerNode ) {
                super.add( child );
            } else {
                CDebug.error( "MapTableModel", "Attempted to add invalid child to root node: " +
                    child, new IllegalArgumentException( "child is not ServerNode" ) );
            }
        }
    
        @Override
        public MutableTreeNode addNode( final Object obj ) {
            // Note: if the same server is already in the list, it is not added again
            final MutableTreeNode node = MapTableModel.this.createNode( obj );
            if ( node instanceof ServerNode ) {
                final ServerNode newServer = (ServerNode)node;
                final ServiceURL server = newServer.getURL();
                // TODO: make sure this always happens in the EDT!!
                final AbstractIMNode oldNode = ( MapTableModel.this.rootNode == this ) ?
                    MapTableModel.this.findServer( server ) : null;
                if ( oldNode == null ) {
                    add( node );
                    MapTableModel.this.fireTreeNodeInserted( node );
                } else {
                    // Log when a server that is already in the list is added again.
                    final ServiceURL oldURL = oldNode.getURL();
                    final String serverName = server.getName();
                    // Example: the new URL is named "Core" and the existing one "Edge", so the
                    // existing URL is renamed to "Core" and a change event is fired. A null new
                    // name leaves the existing URL unchanged.
                    if ( serverName != null && !serverName.equals( oldURL.getName() ) ) {
                        // If the old node has the wrong name, change it.
                        oldURL.setName( serverName );
                        MapTableModel.this.fireTreeNodeChanged( oldNode );
                    }
                    // Only duplicates that are not connected are logged, to both debugLog and
                    // CDebug, each with a stack trace.
                    if ( !newServer.isConnected() && debugLog != null ) {
                        debugLog.log( Level.INFO,
                            "Attempted to add a Server that is already in the list: " + node,
                            new Exception( "Stack Trace" ) );
                        CDebug.info( "MapTableModel",
                            "Attempted to add a Server that is already in the list: " + node,
                            new Exception( "Stack Trace" ) );
                    }
                }
            } else {
                CDebug.error( "MapTableModel", "Attempted to add invalid child to " +
                    "MapListTreeRootNode: " + node, new IllegalArgumentException( "child is not ServerNode" ) );
            }
            // The created node is returned even when it was a duplicate and was not added, and
            // null is returned for a value that is not a ServiceURL.
            return node;
        }
    
        @Override
        public MutableTreeNode removeNode( final MutableTreeNode child ) {
            final MutableTreeNode removedNode;
            if ( child instanceof AbstractIMNode ) {
                final AbstractIMNode node = (AbstractIMNode)child;
                // An open node stays in the tree and null is returned. A closed node is removed
                // first and then disposed, so listeners never see a disposed child.
                if ( !node.isOpen() ) {
                    removedNode = super.removeNode( child );
                    node.dispose();
                } else {
                    // Can not remove node if in use
                    removedNode = null;
                }
            } else {
                removedNode = super.removeNode( child );
            }
            return removedNode;
        }
    
        @Override
        public MutableTreeNode getNode( final Object value ) {
            final MutableTreeNode node;
            // Only a ServiceURL maps to an existing child, through findServer under the model
            // monitor; any other value gives null.
            if ( value instanceof ServiceURL ) {
                synchronized ( MapTableModel.this )
                {
                    node = MapTableModel.this.findServer( (ServiceURL)value );
                }
            } else {
                node = null;
            }
            return node;
        }
    
        @Override
        public void intervalAdded( final ListDataEvent e ) {
            // This may be fired off the EDT; if so, repost it there.
            try {
                // Off the EDT, the same event is reposted to the EDT and this method returns at
                // once. On the EDT, the superclass inserts the nodes first, so waiters in
                // openServer find the node when they wake.
                if ( SwingUtilities.isEventDispatchThread() ) {
                    if ( debugLog != null ) {
                        debugLog.log( Level.INFO, "intervalAdded: " + e );
                    }
                    super.intervalAdded( e );
                    // Notify the ServerList's lock in case someone is waiting on it...
                    final Object source = e.getSource();
                    if ( source instanceof ServerList ) {
                        final Object lock = ( (ServerList)source ).getLock();
                        synchronized ( lock ) {
                            // notifyAll wakes every thread waiting in openServer, and each one
                            // checks again for its own server.
                            lock.notifyAll();
                        }
                    }
                } else {
                    if ( debugLog != null ) {
                        debugLog.log( Level.INFO, "intervalAdded: (" + Thread.currentThread() + ") <LATER> " + e );
                    }
                    SwingUtilities.invokeLater( ( ) -> MapListTreeRootNode.this.intervalAdded( e ) );
                }
            } catch ( final RuntimeException err ) {
                if ( debugLog != null ) {
                    debugLog.log( JavaUtilLoggingDebug.ERROR_LEVEL, "Error in intervalAdded: " + e, err );
                }
                throw err;
            }
        }
    
        @Override
        public void intervalRemoved( final ListDataEvent e ) {
            // This may be fired off the EDT; if so, repost it there.
            try {
                // Removals are reposted to the EDT in the same way as additions, but nobody waits
                // on them, so no lock is notified.
                if ( SwingUtilities.isEventDispatchThread() ) {
                    if ( debugLog != null ) {
                        debugLog.log( Level.INFO, "intervalRemoved: {0}", e );
                    }
                    super.intervalRemoved( e );
                } else {
                    if ( debugLog != null ) {
                        debugLog.log( Level.INFO, "intervalRemoved: ({0}) <LATER> {1}",
                            new Object[] { Thread.currentThread(), e } );
                    }
                    SwingUtilities.invokeLater( ( ) -> MapListTreeRootNode.this.intervalRemoved( e ) );
                }
            } catch ( final RuntimeException err ) {
                if ( debugLog != null ) {
                    debugLog.log( JavaUtilLoggingDebug.ERROR_LEVEL, "Error in intervalRemoved: " + e, err );
                }
                throw err;
            }
        }
    
        @Override
        public void contentsChanged( final ListDataEvent e ) {
            // Changes within the list are only printed; the tree is not updated.
            CDebug.out( e + "\tServerList Changed: " + e.getIndex0() + ", " + e.getIndex1() );
        }
    
        /**
         * The four fire methods differ only in the EventType passed on to fireEvent.
         */
        public void fireTreeNodesChanged( final Object source, final Object[] path,
            final int[] childIndices, final Object[] children )
        {
            fireEvent( source, path, childIndices, children, TreeModelEventDispatcher.EventType.Changed );
        }
    
        public void fireTreeNodesInserted( final Object source, final Object[] path,
            final int[] childIndices, final Object[] children )
        {
            fireEvent( source, path, childIndices, children, TreeModelEventDispatcher.EventType.Insert );
        }
    
        public void fireTreeNodesRemoved( final Object source, final Object[] path,
            final int[] childIndices, final Object[] children )
        {
            fireEvent( source, path, childIndices, children, TreeModelEventDispatcher.EventType.Remove );
        }
    
        public void fireTreeStructureChanged( final Object source, final Object[] path,
            final int[] childIndices, final Object[] children )
        {
            fireEvent( source, path, childIndices, children, TreeModelEventDispatcher.EventType.Structure );
        }
    
        protected void fireEvent( final Object source, final Object[] path,
            final int[] childIndices, final Object[] children,
            final TreeModelEventDispatcher.EventType type )
        {
            // Always fire the event on the EDT.
            final TreeModelEventDispatcher firer = new TreeModelEventDispatcher( MapTableModel.this,
                source, path, childIndices, children, type );
            // On the EDT, listeners run before this returns. From any other thread the event is
            // queued, and the caller returns before listeners see it.
            if ( SwingUtilities.isEventDispatchThread() ) {
                firer.run();
            } else {
                SwingUtilities.invokeLater( firer );
            }
        }
    
    }

    /**
     * Null until setDebugLog is called; while it is null, the root node and the dispatcher skip
     * their debug logging.
     */
    private Logger debugLog;

    public final MapNode findDetectionMapForConsole() {
        // Outside the console, null is returned without any search; in the console, an empty
        // server name is passed.
        return AppInfo.isConsole()
            ? findDetectionMap( "" )
            : null;
    }

    /**
     * Scans the root's children in order. A ServerNode's detection map is returned when running in
     * the console or when the server matches serverName. If nothing matched and exactly one server
     * was counted, that server's detection map is the fallback. Example: a single server not
     * matching "x" but having a detection map returns that map, while two such servers give null.
     */
    public synchronized MapNode findDetectionMap( final String serverName ) {
        final boolean isConsole = AppInfo.isConsole();
        Enumeration<?> servers = rootNode.children();
        // Look for the first map with a matching server that is a detection map
        // or, if isConsole is true, the first one in the list.
        // If we find the desired server with no detection map, or any server with no
        // detection map when isConsole is true, note the first server encountered.
        ServerNode firstServerNode = null;
        int serverNodeCount = 0;
        while ( servers.hasMoreElements() ) {
            final AbstractIMNode node = (AbstractIMNode)servers.nextElement();
            if ( node != null && node instanceof MapNode ) {
                final MapNode mapNode = (MapNode)node;
                if ( mapNode.isDetectionMap() ) {
                    if ( isConsole ) {
                        return mapNode;
                    } else {
                        final TreeNode treeNode = mapNode.getParent();
                        if ( treeNode instanceof ServerNode ) {
                            final ServerNode serverNode = (ServerNode)node;
                            if ( serverNode.isMatchingServer( serverName ) ) {
                                return mapNode;
                            }
                            ++serverNodeCount;
                            if ( firstServerNode == null ) {
                                firstServerNode = serverNode;
                            }
                        }
                    }
                }
            } else if ( node != null && node instanceof ServerNode ) {
                final ServerNode serverNode = (ServerNode)node;
                if ( firstServerNode == null ) {
                    firstServerNode = serverNode;
                }
                ++serverNodeCount;
                if ( isConsole || serverNode.isMatchingServer( serverName ) ) {
                    final MapNode mapNode = serverNode.getDetectionMap();
                    if ( mapNode != null ) {
                        return mapNode;
                    }
                }
            }
        }
        // The fallback applies only when the count is exactly 1.
        if ( serverNodeCount == 1 && firstServerNode != null ) {
            final MapNode mapNode = firstServerNode.getDetectionMap();
            if ( mapNode != null ) {
                return mapNode;
            }
        }
        return null;
    }

    /**
     * Returns the first MapNode found across the servers in root order. Unlike the overload that
     * takes a node, it never waits and does not skip the search when both name and id are null.
     */
    public synchronized MapNode findMap( final String name, final Object id ) {
        Enumeration<?> servers = rootNode.children();
        while ( servers.hasMoreElements() ) {
            final AbstractIMNode node = (AbstractIMNode)servers.nextElement();
            if ( node != null ) {
                final AbstractIMNode mapNode = node.findMap( name, id );
                if ( mapNode instanceof MapNode ) {
                    return (MapNode)mapNode;
                }
            }
        }
        return null;
    }

    @Override
    public final String getColumnName( final int column ) {
        // Gives the localized header text, whereas getColumnIdentifier gives the fixed identifier.
        return COLUMNS[ column ].toString();
    }

    @Override
    public String getColumnIdentifier( final int column ) {
        return COLUMNS[ column ].getValue();
    }

    @Override
    public final Class<?> getColumnClass( final int columnIndex ) {
        // Reporting TreeTableModel.class for the map column makes that column the tree column;
        // every other column reports MapTreeNode.class, matching the node stored in each cell.
        return ( columnIndex == MAP_COL ? TreeTableModel.class : MapTreeNode.class );
    }

    @Override
    public final int getColumnCount() { return COLUMNS.length; }

    @Override
    public final Object getValueAt( final Object node, final int column ) { return node; }

    @Override
    public boolean isLeaf( final Object node ) {
        // A null node is not a leaf, and neither is the root, even when it has no children.
        return ( node != null && node != getRoot() && ( (TreeNode)node ).isLeaf() );
    }

    @Override
    public void valueForPathChanged( final TreePath path, final Object newValue ) {
        // newValue is not stored; a changed event is raised only for nodes that have a parent, so
        // the root is skipped.
        final TreeNode node = (TreeNode)path.getLastPathComponent();
        if ( node.getParent() != null ) {
            MapTreeNode.nodeChanged( node );
        }
    }

    @Override
    public int getIndexOfChild( final Object parent, final Object child ) {
        int index = -1;
        // A null parent or child gives -1 without calling the superclass.
        if ( parent != null && child != null ) {
            index = super.getIndexOfChild( parent, child );
        }
        return index;
    }

    @SuppressWarnings( "unused" )
    private void dumpTree() {
        final TreeNode startNode = (TreeNode)getRoot();
        synchronized ( ( (MapListTreeRootNode)startNode ).getLock() ) {
            final Enumeration<?> servers = startNode.children();
            while ( servers.hasMoreElements() ) {
                final TreeNode node = (TreeNode)servers.nextElement();
                if ( node != null ) {
                    if ( node.getClass() == MapNode.class ) {
                        System.out.println( node );
                    }
                    dumpTree( node, 1 );
                }
            }
        }
    }

    private static void dumpTree( final TreeNode node, final int indent ) {
        Object lock = ( (MapTreeNode)node ).getLock();
        if ( lock == null ) {
            lock = "";
        }
        synchronized ( lock ) {
            final Enumeration<?> children = node.children();
            while ( children.hasMoreElements() ) {
                final TreeNode child = (TreeNode)children.nextElement();
                if ( child != null ) {
                    // Exact class comparison means subclasses of MapNode are not printed, although
                    // their children are still visited.
                    if ( child.getClass() == MapNode.class ) {
                        for ( int i = 0; i < indent; i++ ) {
                            System.out.print( '\t' );
                        }
                        System.out.println( child );
                    }
                    dumpTree( child, indent + 1 );
                }
            }
        }
    }

    @Override
    protected TreeNode createRootNode( final ListModel list, final String sep ) {
        // Any list that is not a ServerList causes a ClassCastException here.
        return new MapListTreeRootNode( (ServerList)list, sep );
    }

    @Override
    protected MutableTreeNode createNode( final Object value ) {
        final MutableTreeNode node;
        // Only a ServiceURL yields a node, a new ServerNode; any other value gives null, which
        // addNode logs.
        if ( value instanceof ServiceURL ) {
            node = new ServerNode( (ServiceURL)value );
        } else {
            node = null;
        }
        return node;
    }

    public static ServerNode getServerNode( final TreeNode node ) {
        ServerNode serverNode = null;
        TreeNode parent = node;
        // The node itself is returned if it is a ServerNode. A node with no ServerNode above it
        // gives null.
        while ( parent != null && !( parent instanceof ServerNode ) ) {
            parent = parent.getParent();
        }
        if ( parent != null ) {
            serverNode = (ServerNode)parent;
        } else {
            serverNode = null;
        }
        return serverNode;
    }

}
