/*
 * Presents a MapList as a tree node whose children are MapNode objects, one per list entry. The
 * node registers as the list's entry factory and data listener, so new entries reuse those already
 * held by map nodes in this or sibling map lists, and list events become tree insert and remove
 * events. Opening asks the connection for the map list and marks the node as opening. When the
 * entries arrive, setList builds the children, opens the maps that should be open, clears the
 * opening flag, requests map status and wakes threads blocked in waitForLoad.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.gui.swing.DetailedListEvent;
import com.dalteren.intermapper.action.EditServerSettingsAction;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.GenericTimer;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.ListIterator;

import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public class MapListNode extends ServerNode
	implements ListDataListener, ListEntryFactory
{
	/**
	 * The list this node mirrors; isEqual compares against it by identity, which isOpen uses to
	 * check that the user's current map list is this one.
	 */
	protected final MapList list;
	protected User user;
	/**
	 * Set by openImpl for a recursive open and read by setList, which then opens every map rather
	 * than only those checkForOpenMap accepts, and resets it to false.
	 */
	private volatile boolean openAllMaps;
	/**
	 * Created lazily by the first waitForLoad call; setList notifies it only when it exists.
	 */
	private volatile Object waitLock;
	
	public MapListNode(ServerNode parent, MapList list)
	{
		super(parent);

		this.list = list;
		list.setFactory(this);
		list.addListDataListener(this);

		this.children = new ArrayList();
		// A list that already holds entries gets its children at once through setList, which also
		// clears the opening flag and may request map status.
		if(list.getSize() > 0)
			setList(list.toArray());
	}

	public MapListNode(ServerNode parent)
	{
		this(parent, new MapList());
	}

	public void setParent(MutableTreeNode newParent)
	{
		// The user is read before detaching; once the node has no parent it is disposed unless
		// that user still has a map list open.
		User u = getUser();
		super.setParent(newParent);
		if(getParent() == null && !(u != null && u.mapListOpen()))
			dispose();
	}

	/**
	 * Always false here, so open() below throws unless a subclass returns true.
	 */
	public boolean isVisible()
	{
		return(false);
	}

	protected int getColor()
	{
		// Opening takes precedence over disconnected; a connected node that is not opening gets 0.
		int color = 0;
		if(isOpening())
			color = 0x04000000;
		else if (!isConnected())
			color = 0x02000000;

		return(color);
	}
	
	public boolean isOpen()
	{
		User u = getUser();
		// Open only if the superclass reports open and the user's current map list is this node's
		// list object, not merely an equal one.
		return(super.isOpen() && u.mapListOpen() && isEqual(u.getMapList()));
	}

	protected Object openImpl(boolean recursive)
	{
		// A fetch starts when none is running and the node is either not open or a recursive open
		// is asked for. A recursive request during a running fetch goes to RecursiveOpener on the
		// event thread instead; a non-recursive call on an open or opening node does nothing.
		if((!isOpening() && (recursive || !isOpen())))
		{
			setOpening(true);
			connection.openMapList(list);
			openAllMaps = recursive;
		}
		else if(recursive)
		{
			SwingUtilities.invokeLater(new RecursiveOpener());
		}

		return(this);
	}

	public Object open(boolean recursive) throws IOException
	{
		if(isVisible())
			EditServerSettingsAction.editServerSettings(null, getConnection());
		else
			throw(new IllegalStateException("open() should NEVER be called on an invisible MapListNode!!"));

		return(this);
	}
	
	public MapListNode login(User u) throws IOException
	{
		// When attached, login is handled by the parent ServerNode; a detached node logs in
		// through the superclass.
		TreeNode parent = getParent();
		return(parent != null ? ((ServerNode)parent).login(u) : super.login(u));
	}

	boolean isEqual(KaliList list)
	{
		return(list == this.list);
	}

	public int hashCode()
	{
		// Combines the same three fields that equals compares, so equal nodes hash alike; a null
		// connection or user contributes 0.
		return(this.server.hashCode()^
			(connection != null ? connection.hashCode() : 0)^
			(user == null ? 0 : user.hashCode()));
	}
	
	public boolean equals(Object obj)
	{
		// Equal only for the exact same class with equal users (both null counts), equal servers
		// and the identical connection object.
		boolean result = this == obj;
		if(!result && obj != null && obj.getClass() == getClass())
		{
			MapListNode that = (MapListNode)obj;
			result = (this.user == that.user ||
				(user != null && user.equals(that.user))) &&
				this.server.equals(that.server) &&
				this.connection == that.connection;
		}

		return(result);
	}

	public void dispose()
	{
		super.dispose();
		user = null;
		list.removeListDataListener(this);
	}

	void setUser(User newUser)
	{
		user = newUser;
	}

	public int getUserLevel()
	{
		UserStack us = getUsers();
		return(us != null ? us.getUserLevel(user) : UserStack.NO_USER);
	}

	public User getUser()
	{
		return(user);
	}

	/**
	 * Cached by insert after its first lookup of the MapNode class.
	 */
	static Class mapNodeClass;
	static MapNode get(MapListNode parent,
		String mapID, Object mapMachineName)
	{
		// Builds a MapNode for the given map, then swaps in any node the get lookup finds starting
		// from the grandparent, or from the parent itself when it is detached.
		MapNode node = new MapNode(parent);
		node.setMap(mapMachineName, mapID);
		MapTreeNode grandparent =
			(MapTreeNode)parent.getParent();

		if(grandparent == null)
			grandparent = parent;

		MapNode gpNode = (MapNode)get(grandparent, node);

		if (gpNode != null)
			node = gpNode;
		return(node);
	}

	private static MapNode createMapNode(MapListNode parent, ListEntry entry)
	{
		// Reusing an existing node keeps one MapNode per map entry across this list and its
		// siblings.
		MapNode node = get(parent, entry);
		if(node == null)
			node = new MapNode(parent, entry);
		return(node);
	}

	private static MapNode get(MapListNode root, ListEntry entry)
	{
		Enumeration elements = null;

		// Searches root's children first, then each other child of root's parent, returning the
		// first node with an equal entry; every child of the parent is cast to MapListNode. The
		// inner while skips root so its children are not scanned twice.
		MapListNode node = root;

		// also search the sibling map lists, if any
		if (node.getParent() != null)
			elements = node.getParent().children();

		do
		{
			for (Iterator itr = node.children.iterator(); itr.hasNext();)
			{
				MapNode next = (MapNode)itr.next();
				if(next.isEqual(entry))
				{
					return(next);
				}
			}

			if(elements != null)
			{
				node = null;
				while(elements.hasMoreElements())
				{
					if((node = (MapListNode)elements.nextElement()) != root)
						break;
					node = null;
				}
			}
			else
				node = null;
		}while(node != null);

		return(null);
	}
	
	public ListEntry createListEntry(String name, Object entry)
	{
		// Called by the list when it makes an entry; returning the existing node's entry makes the
		// list and that node share one entry object.
		ListEntry listEntry = new MapListEntry(entry, name);

		MapNode node = get(this, listEntry);
		if(node != null) // a map node already holds an equal entry...
			listEntry = node.getListEntry();
		return(listEntry);
	}

	public void clear()
	{
		// Only the backing list is emptied here; children change if the list reports the removal
		// to intervalRemoved.
		list.removeAll();
	}

	private void add(ListEntry child)
	{
		// The entry is cast to KaliEventListener so it receives status updates for its map; a null
		// entry falls back to the node's map ID as key. The node is added even without a
		// connection.
		MapNode node = createMapNode(this, child);
		Object key;
		if(child != null)
		{
			key = child.getID();
		}
		else
		{
			CDebug.warn("Adding null ListEntry to "+this);
			key = node.getMapID();
		}

		if (connection != null)
		{
			connection.openMapStatus(key, (KaliEventListener)child);
		}
		else
		{
			CDebug.error("Connection is NULL in MapListNode.add for:\n"+
					child.getName()+" : "+child.getID()+" - "+child.isOpen());
			CDebug.error(this+": connection="+connection+", server="+
					server+", list="+list);
		}

		this.add(node);
	}

	public void add(MapNode node)
	{
		if(node != null)
		{
			// Nodes already present by equals are ignored, so repeated list events do not
			// duplicate children.
			if(children.contains(node))
				return;

			super.add(node);
			node.openIfOpenMap();
		}
	}

	public void insert(MutableTreeNode node, int index)
	{
		// Only objects whose class is exactly MapNode, not a subclass, stay here; any other node
		// is appended to the parent, and a detached node rejects it.
		if(node == null || node.getClass() != (mapNodeClass == null ?
			mapNodeClass = classForName("com.dalteren.intermapper.MapNode") : mapNodeClass))
		{
			MutableTreeNode parent = (MutableTreeNode)getParent();
			if(parent == null)
			{
				throw(new IllegalStateException(
					"MapListNode only allows MapNode as children."));
			}

			parent.insert(node, parent.getChildCount());
		}
		else
			super.insert(node, index);
	}

	private void remove(Object key)
	{
		remove(findID(key));
	}

	public void removeAll()
	{
		Object[] removed;
		// Children are copied and cleared under the lock, and the event is fired after release
		// with indices 0 to n-1 of the snapshot.
		synchronized(getLock())
		{
			removed = children.toArray();
			children.clear();
		}

		int size = removed.length;
		if(size > 0)
		{
			int[] indices = new int[size];
			for(int i = 0; i < removed.length; i++)
				indices[i] = i;

			nodesWereRemoved(this, indices, removed);
		}
	}

	private int findID(Object key)
	{
		// Linear scan comparing key with each child's map ID; returns -1 when absent, and key must
		// not be null.
		synchronized(getLock())
		{
			for(int i = 0, size = children.size(); i < size; i++)
			{
				if(key.equals(((MapNode)children.get(i)).getMapID()))
					return(i);
			}
		}
		return(-1);
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append("MapListNode[");
		sb.append(getChildCount());
		sb.append("](");
		sb.append(user);
		sb.append(")");

		return(sb.toString());
	}

	public void propertyChange(PropertyChangeEvent event)
	{
		UserStack us = getUsers();
		// When the user stack no longer contains this node's user, the list is emptied and the
		// node disposed if a user is still set; the superclass sees the event either way.
		if(event.getSource() == us && us != null)
		{
			if(!us.isUser(this.user))
			{
				list.removeAll();

				if(getUser() != null)
					this.dispose();
			}
		}
		super.propertyChange(event);
	}

	public void waitForLoad()
	{
		// Blocks until the node is open and not opening; setList's notifyAll wakes it to recheck.
		// An interrupt simply ends the wait.
		if(waitLock == null)
			waitLock = new Object();

		synchronized(waitLock)
		{
			try
			{
				while(!isOpen() || isOpening())
					waitLock.wait();
			}
			catch(InterruptedException ie) { }
		}
	}

	/**
	 * Runs only on the event thread, reposting itself otherwise. While a fetch runs it reschedules
	 * through GenericTimer; once open it opens every child recursively from a snapshot taken under
	 * the lock; if not open but connected it restarts a recursive fetch.
	 */
	private class RecursiveOpener implements Runnable
	{
		public void run()
		{
			if (SwingUtilities.isEventDispatchThread())
			{
				if(!isOpening())
				{
					if(isOpen())
					{
						MapNode[] nodes;
						synchronized(getLock())
						{
							int size = children.size();
							nodes = new MapNode[size];

							for(int i = 0; i < size; i++)
								nodes[i] = (MapNode)children.get(i);
						}
						Chooser.openEntries(nodes, true);
					}
					else if (isConnected())
						openImpl(true);
				}
				else // In the process of opening, try again in a little bit...
					GenericTimer.schedule(this, 1L, 0L, 0L);
			}
			else
				SwingUtilities.invokeLater(this);
		}
	}

	private void setList(Object[] entries)
	{
		int length = entries.length;

		if(length > 0)
		{
			ArrayList mapList = new ArrayList(length);
			ArrayList newNodes = new ArrayList(length);
			int g = 0;
			boolean isChanged = false;
			int[] nodeIndices = new int[length];

			// Entries are walked from last to first and new nodes appended, so entries [A, B, C]
			// with no children give children [C, B, A].
			for(int i = length - 1; i >= 0; i--)
			{
				MapNode node = createMapNode(this, (ListEntry)entries[i]);
				mapList.add(node);

				synchronized(getLock())
				{
					// Adds only nodes not already children and records the appended position.
					if(isChanged = (!children.contains(node)&& children.add(node)))
					{
						node.setParent(this);
						nodeIndices[g++] = children.size() - 1;
					}
				}

				if(isChanged)
					newNodes.add(node);
			}

			synchronized(getLock())
			{
				// drop nodes that are no longer in the list...
				children.retainAll(mapList);
				// Indices are recomputed because retainAll shifts positions: children [X, B] with
				// entries [A, B] grow to [X, B, A], retainAll leaves [B, A], so A is reported at
				// 1, not 2.
				for(int k = 0; k < g; k++)
					nodeIndices[k] = children.indexOf(newNodes.get(k));
			}

			if(g > 0)
			{
				// Trimmed so the index array matches the g new nodes in the event.
				if(g < nodeIndices.length)
				{
					int[] temp = new int[g];
					System.arraycopy(nodeIndices, 0, temp, 0, g);
					nodeIndices = temp;
				}

				nodesWereInserted(this, nodeIndices, newNodes.toArray());
			}

			// Unless every map was requested, only nodes whose checkForOpenMap returns true are
			// opened.
			if (!openAllMaps)
			{
				ListIterator itr = mapList.listIterator(mapList.size());
				while (itr.hasPrevious())
				{
					MapNode node = (MapNode)itr.previous();
					if (!node.checkForOpenMap())
						itr.remove();
				}
			}

			if(!mapList.isEmpty())
			{
				ServerNode[] nodes = new ServerNode[mapList.size()];
				mapList.toArray(nodes);

				Chooser.openEntries(nodes, openAllMaps);

				mapList.clear();
			}
		}
		else
		{
			// With no entries the children are cleared directly, without a removal event.
			children.clear();
		}
		
		// Reset before waking waiters so waitForLoad sees the finished state; status is requested
		// only with both a connection and a user.
		openAllMaps = false;
		setOpening(false);

		if (connection != null && getUser() != null)
		{
			connection.openMapStatusAll(new MapStatusAllListener());
		}

		if(waitLock != null)
		{
			synchronized(waitLock)
			{
				waitLock.notifyAll();
			}
		}
	}

	private class MapStatusAllListener implements KaliEventListener
	{
		public void handleKaliResponse(KaliResponse response)
		{
			// If the bulk status request is not answered OK, status is requested per child with
			// its entry as listener; updates are ignored.
			if (response.getResponseCode() != KaliResponse.OK)
			{
				IMConnection con = getConnection();
				synchronized(getLock())
				{
					for (int i = 0, size = children.size(); i < size; i++)
					{
						MapNode node = (MapNode)children.get(i);
						con.openMapStatus(node.getMapID(), (KaliEventListener)node.getListEntry());
					}
				}
			}
		}

		public void handleKaliUpdate(KaliUpdate update)
		{
		}
	}

	/**
	Rebuilds the child map nodes when the whole list was replaced,
	otherwise adds a node for each new entry.
	*/
	public void intervalAdded(ListDataEvent event)
	{
		DetailedListEvent dle = (DetailedListEvent)event;
		Object[] entries = (Object[])dle.getEntries();

		// A full replacement starts at 0 and either ends at the last index or carries no entries:
		// with a list of 3, interval 0..2 rebuilds and 2..2 adds one node. A first entry added to
		// an empty list (0..0) also rebuilds.
		if(event.getIndex0() == 0 && (event.getIndex1() == (list.getSize() - 1) || entries.length == 0))
		{
			setList(entries);
			if(this.getChildCount() > 0)
			{
				Object[] nodes = children.toArray();
				int[] indices = new int[nodes.length];

				for(int i = 0; i < indices.length; i++)
					indices[i] = i;

				// After a rebuild every child is reported changed, indices 0 to n-1.
				nodesChanged(this, indices, nodes);
			}
		}
		else
		{
			for(int i = 0; i < entries.length; i++)
			{
				ListEntry entry = (ListEntry)entries[i];
				add(entry);
			}
		}
	}

	public void intervalRemoved(ListDataEvent event)
	{
		DetailedListEvent dle = (DetailedListEvent)event;
		Object[] entries = (Object[])dle.getEntries();

		// An emptied list drops all children at once; otherwise each removed entry's node is found
		// by its ID.
		if(list.getSize() == 0)
		{
			removeAll();
		}
		else
		{
			for(int i = 0; i < entries.length; i++)
			{
				ListEntry entry = (ListEntry)entries[i];
				remove(entry.getID());
			}
		}

		// With no children left, a user whose map list is open is logged out if the user stack is
		// authenticated; otherwise the node is disposed.
		if(getChildCount() == 0)
		{
			User u = getUser();
			if(u != null && u.mapListOpen())
			{
				UserStack us = getUsers();
				if(us != null && us.authenticated())
				{
					logout();
				}
			}
			else
			{
				dispose();
			}
		}
	}

	public void contentsChanged(ListDataEvent event)
	{
	}

	static Class classForName(String className)
	{
		try
		{
			return(Class.forName(className));
		}
		catch(ClassNotFoundException cnfe)
		{
			// Turns a missing class into an error so callers need no checked exception.
			throw(new NoClassDefFoundError(cnfe.getMessage()));
		}
	}
}
