/*
 * Represents one server in the map tree. It logs users in through an IMConnection, merges each
 * logged-in user's MapList into one aggregate list, and turns that list's entries into MapNode
 * children under folder nodes that match each entry's path. The inner tracker listens to the
 * aggregate list to add or remove nodes, and listens to the connection's "nddmodes" property to
 * show or hide the detection map. Opening runs on the calling thread, which is stored in
 * openingThread; stopOpening flags that thread in cancelFlags, and openMapList checks the flag
 * between its blocking steps. openingMapLists counts map lists that have been requested but not
 * yet delivered, so waitForMapList can block until they arrive.
 */
package com.dalteren.intermapper;

import com.dalteren.WeakPropertyChangeDelegate;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.DetailedListEvent;
import com.dalteren.intermapper.action.EditServerSettingsAction;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;
import com.dalteren.intermapper.net.InvalidLoginException;
import com.dalteren.slp.ServiceURL;
import com.dalteren.util.NonBlockingSemaphore;

import java.awt.Component;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.WeakHashMap;

import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.FontUIResource;

public class ServerNode extends MapFolderNode
{
   /**
    * Maps each thread that is opening to whether it was asked to cancel. Because the map is a
    * synchronized wrapper, isCanceling must lock on it while iterating.
    */
   private final java.util.Map<Thread, Boolean> cancelFlags
      = Collections.synchronizedMap(new WeakHashMap<Thread, Boolean>(20));
   // volatile is required so that thread visibility works properly.
   private volatile Thread                      openingThread;
   /**
    * Serves as both the entry factory and the list listener for maps, so every entry that reaches
    * the aggregate list is created and observed by this tracker.
    */
   private final MapListTracker        maplistTracker  = new MapListTracker(this);
   private final AggregateKaliList<MapListEntry> maps  = new AggregateKaliList<MapListEntry>(maplistTracker);
   /**
    * Goes up once for each map list requested in addUser and down when the tracker receives an
    * added interval.
    */
   private final NonBlockingSemaphore  openingMapLists = new NonBlockingSemaphore();

   public ServerNode(ServiceURL server)
   {
      super(server, MapListEntry.ROOT_PATH);
      // The tracker must be installed as factory and listener before any user's list is added, or
      // entries would arrive with no nodes created for them.
      maps.setFactory(maplistTracker);
      maps.addListDataListener(maplistTracker);
      // The constructor connects only when a connection for this serverID already exists;
      // otherwise connecting is left to open or login.
      if (IMConnectionFactory.getConnection(serverID) != null) { ensureConnection(); }
   }

   @Override
   public String getName()
   {
      return getServer();
   }

   public boolean isMatchingServer(String serverName)
   {
      String name = getName();
      // An exact, case-insensitive match is checked first.
      if (name != null && name.equalsIgnoreCase(serverName))
      {
         return true;
      }
      // if name is a url with a port, take the server part of the url.
      else if (IMConnection.isLocalServerName(serverName))
      {
         // Strips a port from our own name, so "host:8080" becomes "host" before the local-name
         // test.
         int index = name.indexOf(':');
         if (index >= 0) { name = name.substring(0, index); }
         if (IMConnection.isLocalServerName(name))
         {
            return true;
         }
      }
      return false;
   }

   @Override
   public boolean isLeaf()
   {
      // The node stays expandable while it is open or opening, even if it has no children yet.
      return super
         .isLeaf() && ! isOpen() && ! isOpening();
   }

   @Override
   public boolean isAuthenticated()
   {
      UserStack users = getUsers();
      return (users != null && users.authenticated());
   }

   @Override
   public int getUserLevel()
   {
      return userLevel;
   }

   @Override
   public boolean isVisible()
   {
      return true;
   }

   @Override
   public boolean isOpen()
   {
      // The node counts as open only when it is connected and logged in at a level above NO_USER.
      return (isConnected() && getUserLevel() > UserStack.NO_USER);
   }

   @Override
   public boolean isOpening()
   {
      // A connection that is still connecting counts as opening, unless every pending cancel flag
      // is set (see isCanceling).
      return (super.isOpening() ||
         (connection != null && connection.isConnecting() && !isCanceling()));
   }

   /**
    * Order matters here: the thread is flagged in cancelFlags, then the connection is told to
    * cancel, and only then is the thread interrupted, so it sees the cancel when it wakes.
    */
   public void stopOpening()
   {
      if (isOpening())
      {
         if (openingThread != null)
         {
            // Connection.setCancel must be called before Thread.interrupt
            cancelFlags.put(openingThread, Boolean.TRUE);
            connection.setCancel(openingThread);
         }
         setOpening(false);
         // Drains the map-list counter under its lock until it reports clear, which releases any
         // thread blocked in waitForMapList.
         synchronized (openingMapLists)
         {
            int i = 1;
            while (! openingMapLists.isClear())
            {
               openingMapLists.decrement(i++);
               if (! openingMapLists.isClear())
               {
                  openingMapLists.increment(i++);
               }
            }
         }
         if (openingThread != null)
         {
            try { openingThread.interrupt(); }
            catch (SecurityException ignore) { }
         }
      }
   }

   public boolean cancelledOpening()
   {
      // Reading the flag also removes it, so a cancel request is consumed by the first check that
      // sees it.
      Object cancelled = cancelFlags.remove(Thread.currentThread());
      return (cancelled != null && ((Boolean)cancelled).booleanValue());
   }

   @Override
   public IMConnection ensureConnection()
   {
      IMConnection conn = null;
      // maps is null only while a superclass constructor is running, because field initializers
      // have not run yet; connecting then would reach setConnection before maplistTracker exists.
      if (maps != null) { conn = super.ensureConnection(); }
      return conn;
   }

   public AbstractIMNode login(User usr) throws IOException
   {
      return login(usr, false);
   }
   /**
    * If an open is already in progress this returns null without trying. The finally block clears
    * the opening state even when login throws.
    */
   public AbstractIMNode login(User usr, boolean recurse) throws IOException
   {
      AbstractIMNode list = null;
      if (! isOpening())
      {
         setOpening(true);
         try
         {
            list = loginImpl(usr, recurse);
         }
         finally
         {
            setOpening(false);
         }
      }
      return list;
   }

   public final void logout() { logout(getUserLevel()); }

   /**
    * Returns early, without an error, if the waiting thread is interrupted.
    */
   public void waitForMapList()
   {
      try { openingMapLists.waitUntilClear(); }
      catch (InterruptedException ignore) { }
   }

   @Override
   public Object getTableCellRendererValue(Component renderer,
      JTable table, boolean isSelected, int column)
   {
      Object value = super.getTableCellRendererValue(renderer, table, isSelected, column);

      // The view index is converted to a model index, so reordered columns still match MAP_COL and
      // USER_COL.
      column = table.convertColumnIndexToModel(column);
      Font f = renderer.getFont();
      int style = f.getStyle();
      if (column == MapTableModel.MAP_COL)
      {
         if (isOpen()) { style = style | Font.BOLD; }
      }
      else if (column == MapTableModel.USER_COL)
      {
         if (isOpening())
         {
            value = GUIResources.getText("label", "Connecting...");
            style = style | Font.BOLD | Font.ITALIC;
         }
            else if (! isConnected()) { value = ""; }
            else { value = getUser(getUserLevel()); }
      }

      if (style != f.getStyle())
      {
         f = f.deriveFont(style);
         // Swing look-and-feel updates replace only fonts that are UIResource instances, so a
         // plain Font keeps the derived style.
         if (f instanceof FontUIResource)
         {
            f = new Font(f.getAttributes());
         }
         renderer.setFont(f);
      }
      return value;
   }

   @Override
   public void propertyChange(PropertyChangeEvent e)
   {
      super.propertyChange(e);
      String property = e.getPropertyName();
      // "user" events come from this node's own UserStack, while "maplist" events come from User
      // objects registered in addUser.
      if (e.getSource() == getUsers()) // from this
      {
         if ("user".equalsIgnoreCase(property))
         {
            User newUser = (User)e.getNewValue();
            User oldUser = (User)e.getOldValue();
            UserStack users = getUsers();
            // An old user that is no longer in the stack is detached; otherwise the new user is
            // attached.
            if (oldUser != null && (users == null || ! users.isUser(oldUser)))
            {
               removeUser( oldUser );
            }
            else if (newUser != null)
            {
               addUser( newUser );
            }
         }
      }
      else if ("maplist".equalsIgnoreCase(property)) // from a User
      {
         User usr = (User) e.getSource();
         UserStack users = getUsers();
         if (users != null && users.isUser(usr))
         {
            // The user's old list is swapped for the new one in the aggregate list. Events from
            // users who have left the stack detach that user instead.
            MapList maplist = (MapList) e.getOldValue();
            if (maplist != null) { removeMapList(maplist); }
            maplist = (MapList) e.getNewValue();
            if (maplist != null) { addMapList(maplist); }
         }
         else { removeUser(usr); }
      }
   }

   @Override
   public String toString() { return getName(); }

   @Override
   protected void setConnection(IMConnection con)
   {
      IMConnection oldConnection = getConnection();
      super.setConnection(con);
      IMConnection newConnection = getConnection();
      // Runs only when the connection really changes. The nddmodes listener moves to the new
      // connection, and users 0 through userLevel are re-added so their lists join the aggregate
      // list.
      if ( (newConnection != null) && (!newConnection.equals(oldConnection)) )
      {
         String nddProperty = "nddmodes";
         if (oldConnection != null){oldConnection.removePropertyChangeListener(nddProperty, maplistTracker);}
         maplistTracker.setConnection(newConnection);
         newConnection.addPropertyChangeListener(nddProperty, maplistTracker);
         for (int i = 0; i <= userLevel; i++)
         {
            User user = getUser(i);
            if (user != null) { addUser(user); }
         }
      }
   }

   protected void addUser(User usr)
   {
      if (usr != null)
      {
         // The listener is removed before it is added, so calling addUser again still leaves only
         // one registration.
         usr.removePropertyChangeListener("maplist", propertyChangeDelegate);
         usr.addPropertyChangeListener(   "maplist", propertyChangeDelegate);
         MapList maplist = usr.getMapList();
         boolean openList = false;
         // A user without a list gets an empty MapList, which is added now and filled by the
         // connection later.
         if (maplist == null)
         {
            maplist = new MapList(getServerID());
            openList = true;
         }
         addMapList(maplist);
         if (openList)
         {
            // The counter is raised before the request is sent, so the tracker's later decrement
            // cannot run first.
            setOpeningMapList(true);
            connection.openMapList(usr, maplist);
         }
      }
   }

   protected void removeUser(User usr)
   {
      if (usr != null)
      {
         usr.removePropertyChangeListener("maplist", propertyChangeDelegate);
         removeMapList(usr.getMapList());
      }
   }

   protected void addMapList(MapList maplist)
   {
      // A list that is already present is not added twice.
      if (!maps.hasChildList(maplist))
      {
         maps.addChildList(maplist);
         nodeChanged();
      }
   }

   protected void removeMapList(MapList maplist)
   {
      maps.removeChildList(maplist);
      nodeChanged();
   }

   @Override
   protected Object openImpl(boolean recurse)
      throws IOException
   {
      AbstractIMNode list = null;
      User usr = getUser();
      // If the user's map list is already open, the settings dialog is shown; if connected, the
      // server is opened; otherwise a login is done.
      if (usr != null && usr.mapListOpen())
      {
         EditServerSettingsAction.editServerSettings(null, getConnection());
      }
      else if (isConnected())
      {
         list = openServer(recurse);
      }
      else { list = loginImpl(usr, recurse); }

      return list;
   }

   protected AbstractIMNode loginImpl(User usr, boolean recurse)
         throws IOException
   {
      // A null user is replaced by a new User before opening.
      if (usr == null) { usr = new User(); }
      return openMapList(usr, recurse);
   }


   protected void logout(int level)
   {
      if (isConnected()) { connection.logout(getUser(level)); }
   }

   protected MapNode add(MapListEntry entry, boolean needStatus)
   {
      // Finds or creates the folder for the entry's path, then reuses an existing MapNode with the
      // same path and ID if there is one.
      MapFolderNode parent = getMapFolderNode(this, entry.getPath(), true);
      MapNode node = createMapNode(parent, entry);
      // Single additions use addMapNode and record the first detection map. Bulk additions use
      // plain add, and status for those maps is requested once afterwards in the tracker's add.
      if (needStatus)
      {
         parent.addMapNode(node);
         if (entry.isDetectionMap()){ maplistTracker.addDetectionNode(node); }
      }
      else { parent.add(node); }
      return node;
   }

   public MapNode getDetectionMap()
   {
      // The tracker's cached detection node is tried first, then the tree is searched.
      if (maplistTracker != null)
      {
         MapNode mapNode = maplistTracker.getDetectionMapNode();
         if (mapNode != null){return mapNode;}
      }

      AbstractIMNode imnode = findDetectionMap();
      if ((imnode != null) && (imnode instanceof MapNode)){return (MapNode)imnode;}
      return null;
   }

   protected void remove(MapListEntry entry)
   {
      MapNode node = getMapNode(this, entry.getPath(), entry.getID());
      if (node != null) { node.removeFromParent(); }
   }

   @Override
   protected final void statusChanged()
   {
      nodeChanged();
   }

   /**
    * Synchronized, so concurrent opens of the same server run one after another.
    */
   synchronized AbstractIMNode openServer(boolean recurse)
      throws IOException
   {
      ensureConnection();

      if (! this.connection.isConnected())
      {
         // When not connected, the map list is opened with a null user.
         return openMapList(null, recurse);
      }
      else
      {
         User usr = getUser();
         if (usr != null && usr.mapListOpen())
         {
            // Returns this node as it is when the current user's map list is already open.
            return this;
         }
         else
         {
            return openMapList(usr, recurse);
         }
      }
   }

   private void setOpeningMapList(boolean opening)
   {
      synchronized (openingMapLists)
      {
         // The counter is never decremented below clear.
         if (opening) { openingMapLists.increment(); }
         else if (! openingMapLists.isClear()) { openingMapLists.decrement(); }
      }
   }

   private boolean cancelled()
   {
      Object cancelled = cancelFlags.remove(Thread.currentThread());
      return (cancelled != null && ((Boolean) cancelled).booleanValue());
   }

   protected boolean isCanceling()
   {
      // Returns true only when there is at least one flag and every flag is TRUE. For example,
      // {T1: TRUE, T2: FALSE} gives false, and an empty map gives false.
      boolean canceling = true;
      synchronized (cancelFlags)
      {
         if (cancelFlags.size() > 0)
         {
            Iterator<Boolean> flags = cancelFlags.values().iterator();
            while (canceling && flags.hasNext())
            {
               canceling = flags.next().booleanValue();
            }
         }
         else { canceling = false; }
      }
      return canceling;
   }

   private void doCancel()
   {
      Thread currentThread = Thread.currentThread();
      // Only the thread recorded as openingThread tears down the connection; other threads return
      // without changes.
      if (openingThread == currentThread)
      {
         if (connection != null)
         {
            // Connection.setCancel must be called before Thread.interrupt
            connection.setCancel(openingThread);
            // Disconnects and then drops the connection, so the next open starts a fresh one.
            connection.disconnect();
            connection.clearCancel(openingThread);
            setConnection(null);
         }
         openingThread = null;
      }
   }

   private AbstractIMNode openMapList(User usr, boolean recurse) throws IOException
   {
      Thread currentThread = Thread.currentThread();
      // Records this thread so that stopOpening can flag and interrupt it.
      openingThread = currentThread;
      // Each cancelled() call consumes the flag, so a cancel is checked after every step that can
      // block, and the thread is then registered again with FALSE.
      if (cancelled()) { doCancel(); return null; }
      cancelFlags.put(openingThread, Boolean.FALSE);

      ensureConnection();

      if (cancelled()) { doCancel(); return null; }
      this.connection.clearCancel(openingThread);
      // Uses OR, so a recursive request stays in effect until the tracker's next bulk add resets
      // it.
      maplistTracker.openAllMaps |= recurse;
      String err_msg;


      // check to see if we're already logged in as this user
      if (getUser() != null && getUsers().isUser(usr))
      {
         err_msg = null;
      }
      else
      {
         // Logs in only when this user is not already in the stack. A null user or an empty name
         // requests the anonymous login.
         err_msg = this.connection.login(usr, usr == null || "".equals(usr.getName()));
      }

      if (cancelled()) { doCancel(); return null; }
      // Success requires no error message and a connection that has a user stack; an error message
      // becomes InvalidLoginException, and any other failure returns null.
      if (err_msg == null
            && this.connection != null
            && this.connection.getUsers() != null)
      {
         if (cancelled()) { doCancel(); return null; }
         return this;
      }
      else
      {
         if (cancelled()) { doCancel(); return null; }
      }
      if (err_msg != null) { throw new InvalidLoginException(err_msg); }
      return null;
   }

   private static MapNode createMapNode(MapFolderNode folder, MapListEntry mapInfo)
   {
      // Reuses the node already at this path and ID, so a list that is added again does not
      // duplicate nodes.
      MapNode node = getMapNode(folder, mapInfo.getPath(), mapInfo.getID());
      if (node == null) { node = new MapNode(folder, mapInfo); }
      return node;
   }

   /**
    * Connects list data to tree nodes. It creates entries, adds and removes nodes as intervals
    * change, shows or hides the detection map when nddmodes changes, and moves nodes when an
    * entry's "path" changes.
    */
   private class MapListTracker
      implements ListDataListener, ListEntryFactory<MapListEntry>, PropertyChangeListener
   {
      /**
       * Entries register this delegate instead of the tracker itself, and path-change events reach
       * the tracker through it.
       */
      private final PropertyChangeListener trackerPropertyChangeDelegate =
            new WeakPropertyChangeDelegate(this);
      private final ServerNode node;
          /**
           * When set, the next bulk add opens every added map instead of only those that
           * checkForOpenMap accepts.
           */
          private boolean     openAllMaps;
      private boolean     showDetectionMap      = false;
      private MapNode     detectionMapNode    = null;
      /**
       * Holds a detection entry that was hidden, so it can be re-added when the detection map is
       * turned on.
       */
      private MapListEntry  detectionMapEntry   = null;

      MapListTracker(final ServerNode n)
      {
         super();
         node = n;
      }

      private void changed() { node.nodeChanged(); }

      private boolean showEntry(final MapListEntry e)
      {
        // Reads the connection's current setting on each call. A detection map is shown only when
        // that setting is enabled; other entries are always shown.
        showDetectionMap = ServerNode.this.connection.isNddEnabled();
        if (e == null ){
          return false;
        }
        return showDetectionMap || !e.isDetectionMap();
      }

      private void setConnection(IMConnection c)
      {
        if (c != null){
         showDetectionMap = c.isNddEnabled();
        }
      }

      @Override
      public MapListEntry createListEntry(String name, Object ID, final java.util.Map<?,String> attributes)
      {
         // get node path from the attributes map.
         String path = (attributes != null) ? attributes.get("path") : null;

         // if there is no path to 'reuse', use the server node's path.
         if (path == null) { path = node.getPath(); }
         // Boolean.parseBoolean returns true only for "true" in any case, so a missing value means
         // the entry is not a detection map.
         boolean isDetectionMap = attributes != null ? Boolean.parseBoolean(attributes.get("detectionmap")) :false;
         // check to see if an existing map matching the specified info exists. if yes, use it.
         final MapNode mapNode = MapFolderNode.getMapNode(node, path, ID);
         // or construct a new one, adding a PropertyChangeListener for path changes.
         MapListEntry entry;
         // Returning the existing node's entry keeps entry and node paired. Only new entries are
         // watched for path changes.
         if (mapNode != null){
           entry = mapNode.getListEntry();
         } else{
           entry = new MapListEntry(node.getServerID(), ID, name, path,isDetectionMap);
           entry.addPropertyChangeListener("path", trackerPropertyChangeDelegate);
         }
         return entry;
      }

      @Override
      public void intervalAdded(ListDataEvent e)
      {
         ListModel list = (ListModel)e.getSource();

                  if (e instanceof DetailedListEvent)
                  {
                     MapListEntry[] entries = (MapListEntry[]) ((DetailedListEvent) e).getEntries();
                     // An insertion covering the whole list goes through the bulk add. For
                     // example, indexes 0 to 4 on a list of size 5 take the bulk path, while
                     // indexes 3 to 4 are added one by one with status.
                     if (e.getIndex0() == 0 && (e.getIndex1() == list.getSize() - 1 || entries.length == 0))
                     {
                        add(entries);
                     }
                     else
                     {
                        for (MapListEntry entry : entries) {
                          if (showEntry(entry)){
                            node.add(entry, true);
                          }else if (entry.isDetectionMap()){
                            detectionMapEntry = entry;
                          }
                        }
                     }
                  }
                  else if (list != null)
                  {
                     // When there is no detailed event, entries are read back from the list model
                     // by index.
                     for (int i=e.getIndex0(); i <= e.getIndex1(); i++)
                     {
                        MapListEntry entry = (MapListEntry)list.getElementAt(i);
                        if (showEntry(entry)){
                           node.add(entry, true);
                        }else if (entry.isDetectionMap()){
                          detectionMapEntry = entry;
                        }
                     }
                  }
         // Each added interval counts as one delivered map list, which releases waitForMapList.
         node.setOpeningMapList(false);
      }

      @Override
      public void intervalRemoved(ListDataEvent e)
      {
         ListModel list = (ListModel)e.getSource();

         if (list != null)
         {
            if (list.getSize() == 0)
            {
               // An empty list clears every child node.
               node.clear();
            }
            else
            {
            // Removed entries are no longer in the model, so only a DetailedListEvent can say
            // which ones went.
            if (! (e instanceof DetailedListEvent))
               {
                  throw new IllegalStateException(
                     "ServerNode.MapListTracker requires DetailedListEvent updates.");
               }
               MapListEntry[] entries = (MapListEntry[]) ((DetailedListEvent) e).getEntries();
            for (MapListEntry entry : entries) {
               node.remove(entry);
            }
            }

            UserStack users = node.getUsers();
            if (users != null && users.isUser())
            {
               for (int i = 0; i <= node.getUserLevel(); i++)
               {
                   User usr = users.getUser(i);
                  // Authenticated non-admin users whose open map list is now empty are logged out
                  // at their own level.
                  if (usr != null && users.authenticated() && ! users.isAdmin())
                  {
                     if (usr.mapListOpen())
                     {
                        MapList maplist = usr.getMapList();
                        if (maplist == null || maplist.getSize() == 0)
                        {
                           node.logout(i);
                        }
                     }
                  }
               }
            }
         }
      }

      @Override
      public void contentsChanged(ListDataEvent e) { }

      private void addDetectionNode(MapNode newNode){
        // Only the first detection node is kept.
        if (detectionMapNode == null){
          detectionMapNode = newNode;
        }
      }

      public MapNode getDetectionMapNode(){
        return detectionMapNode;
      }

      @Override
      public void propertyChange(PropertyChangeEvent e){
        if (e.getPropertyName().equals("nddmodes")){
          Object oldV = e.getOldValue();
          Object newV = e.getNewValue();
          // Values that are not strings count as 0.
          Integer oldValue = (oldV instanceof String) ? Integer.parseInt((String)   oldV) : 0;
          Integer newValue = (newV instanceof String) ? Integer.parseInt((String)   newV) : 0;
          boolean add;
          // Acts only when the bits in mask 0x101 go from all clear to some set, or back. For
          // example, old "0" and new "1" give 0 and 1, so the detection map is shown.
          if (((oldValue.intValue() & 0x101) == 0) && ((newValue.intValue() & 0x101) != 0)){
            add = true;
          } else if (((oldValue.intValue() & 0x101) != 0) && ((newValue.intValue() & 0x101) == 0)){
            add = false;
          } else {
            return;
          }
          showDetectionMap = add;
          if (!add){
            // Remove the detection map.
            for (MapTreeNode c : node){
              if (c instanceof MapNode){
                final MapNode n = (MapNode)c;
                if (n.isDetectionMap()){
                  detectionMapNode = n;
                  detectionMapNode.removeFromParent();
                  return;
                }
              }
            }
          } else {
            if (detectionMapNode != null){
              node.add(detectionMapNode.mapInfo, true);
            }else if (detectionMapEntry != null){
              node.add(detectionMapEntry, true);
            }
          }
          return;
        } else if (e.getSource().equals(ServerNode.this.connection)){
          return;
        }

               final MapListEntry entry = (MapListEntry)e.getSource();
               final String oldPath = (String)e.getOldValue();
               final String newPath = entry.getPath();
               final MapNode mapNode = MapFolderNode.getMapNode(node, oldPath, entry.getID());

               // Moves the node from the folder for its old path to the folder for its new one. If
               // no node exists, the entry stops being watched.
               if (mapNode != null){
                  mapNode.removeFromParent();
                  MapFolderNode parent = MapFolderNode.getMapFolderNode(node, newPath, true);
                  parent.addMapNode(mapNode);
               } else {
                  entry.removePropertyChangeListener(trackerPropertyChangeDelegate);
               }
      }
      private void add(final Object[] newEntries)
      {
         int len = newEntries.length;
         if (len > 0)
         {
            ArrayList<MapNode> total = new ArrayList<MapNode>(len);

            MapNode mapNode;
            // Adds in reverse order without per-node status, then makes a single changed() call
            // for the whole batch.
            for (int i = len - 1; i >= 0; i--)
            {
               MapListEntry entry = (MapListEntry)newEntries[i];
               if (showEntry(entry)){
                  mapNode = node.add(entry, false);
                  total.add(mapNode);
               }else if (entry.isDetectionMap()){
                  detectionMapEntry = entry;
               }
            }
            changed();

            // unless all maps are to be opened, keep only those that checkForOpenMap accepts.
            if (! openAllMaps)
            {
               // Users at BASE_USER or below get no maps opened automatically.
               if (node.getUserLevel() > UserStack.BASE_USER)
               {
                  // Iterates backwards so that itr.remove() does not skip any elements.
                  ListIterator<MapNode> itr = total.listIterator(total.size());
                  while (itr.hasPrevious())
                  {
                     mapNode = itr.previous();
                     if (! mapNode.checkForOpenMap()) { itr.remove(); }
                  }
               }
               else { total.clear(); }
            }

            if (! total.isEmpty())
            {
               AbstractIMNode[] entryArray = new AbstractIMNode[total.size()];
               total.toArray(entryArray);
               Chooser.openEntries(entryArray, openAllMaps);
               total.clear();
            }
         }

         // Reset after every bulk add, so the next bulk add opens only the maps that
         // checkForOpenMap accepts unless recurse sets it again.
         openAllMaps = false;

         IMConnection connection = node.getConnection();
         if (connection != null && node.getUser() != null)
         {
            // Bulk-added nodes skipped per-node status, so status for all maps is requested here
            // in one call.
            connection.openMapStatusAll(null);
         }
      }
   }

}
