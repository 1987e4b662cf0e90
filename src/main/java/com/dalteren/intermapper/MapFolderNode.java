package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.slp.ServiceURL;

import java.awt.Component;
import java.awt.Font;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTable;
import javax.swing.plaf.FontUIResource;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Folder in the map tree, keyed by a canonical path. Its children are map nodes and further
 * folders, and it exists only while it has children.
 */
public class MapFolderNode extends AbstractIMNode {
	protected String		path;

	protected MapFolderNode(AbstractIMNode child, String path) {
		super(child, new ArrayList<MapTreeNode>());
		this.path = MapListEntry.canonicalizePath(path);
	}

	protected MapFolderNode(ServiceURL serverURL, String path) {
		super(serverURL, new ArrayList<MapTreeNode>());
		this.path = MapListEntry.canonicalizePath(path);
	}

	/**
	 * Authenticated if this folder's own level is positive or any descendant node is
	 * authenticated.
	 */
	public boolean isAuthenticated() {
		if (getUserLevel() > UserStack.BASE_USER) {
			return true;
		}

		Enumeration<MapTreeNode> childItr = children();
		while (childItr.hasMoreElements()) {
			MapTreeNode child = childItr.nextElement();
			// Authenticated if any child node is authenticated
			if (   child instanceof AbstractIMNode
					&& ((AbstractIMNode)child).isAuthenticated())
			{
				return true;
			}
		} // end while childItr has more

		return false;
	} // end isAuthenticated

	/**
	 * With a positive own level, returns the highest child level, or -1 if no child is an
	 * AbstractIMNode. The scan stops once a child reaches the folder's level. Otherwise the
	 * folder's own level (zero or less) is returned.
	 */
	public int getUserLevel() {
		int topLevel = super.getUserLevel();
		int level;
		if (topLevel > UserStack.BASE_USER) {
			level = UserStack.NO_USER;

			Enumeration<MapTreeNode> childItr = children();
			while (   level < topLevel
					&& childItr.hasMoreElements())
			{
				MapTreeNode child = childItr.nextElement();
				if (child instanceof AbstractIMNode) {
					// Folder does not necessarily have to be accessible, but children
					// just might be
					int childLevel = ((AbstractIMNode)child).getUserLevel();
					if (childLevel > level) {
						level = childLevel;
					}
				}
			} // end while childItr has more or level already max
		} else {
			level = topLevel;
		}

		return level;
	} // end getUserLevel

	/**
	 * Picks the child user ranked highest in the user stack, stopping early at the stack's
	 * maximum. Returns null when the stack is missing or not a user.
	 */
	public User getUser() {
		User topUser = null;
		if (getChildCount() > 0) {
			UserStack users = getUsers();
			if (   users != null
					&& users.isUser())
			{
				int maxUserLevel = users.getUserLevel();

				int level = UserStack.NO_USER;

				Enumeration<MapTreeNode> childItr = children();
				while (   level < maxUserLevel
						&& childItr.hasMoreElements())
				{
					MapTreeNode child = childItr.nextElement();
					if (child instanceof AbstractIMNode) {
						// Folder does not necessarily have to be accessible, but children
						// just might be
						User childUser = ((AbstractIMNode)child).getUser();
						if (childUser != null) {
							int childLevel = users.getUserLevel(childUser);
							if (childLevel > level) {
								level = childLevel;
								topUser = childUser;
							}
						}
					}
				} // end while childItr has more or level already max
			}
		} else {
			// It should not be legal to have a folder with no children,
			// but in that case we should try the base method
			topUser = super.getUser();
		}

		return topUser;
	} // end getUser

	/**
	 * An empty folder is invisible, and remove() disposes it.
	 */
	public boolean isVisible() {
		return !isLeaf();
	}

	/**
	 * Folders are always open.
	 */
	public boolean isOpen() {
		return true;
	}

	public final void insert(MutableTreeNode child, int idx) {
		// Remembered so that re-inserting an existing child does not fire statusChanged.
		boolean wasChild = child.getParent() == this;
		if (child instanceof MapNode) {
			MapNode newMap = (MapNode)child;

			// Check for child previous map folder with this name
			Enumeration<MapTreeNode> childNodes = this.children();
			MapFolderNode folder = null;
			String newName = newMap.getName();
			while (   childNodes.hasMoreElements()
					&& folder == null)
			{
				MapTreeNode childNode = childNodes.nextElement();
				if (   childNode != child
						&& childNode instanceof MapFolderNode
						&& newName.equals(((MapFolderNode)childNode).getName()))
				{
					folder = (MapFolderNode) childNode;
				}
			} // end while childNodes has more

			// A map named like a sibling folder absorbs that folder. The map takes the folder's
			// slot and adopts its children.
			if (folder != null) {
				// The index is read before removal. After the folder is removed, the same index is
				// where it stood.
				int folderIndex = getIndex(folder);
				if (folderIndex >= 0) {
					idx = folderIndex;
				} else if (idx > getChildCount()) {
					idx = getChildCount();
				}

				if (wasChild) {
					remove(folder);
				} else {
					// The map is inserted below, so this folder is not left empty and disposed
					super.remove(folder);
				}
				moveChildren(folder, newMap);
			}
		}

		super.insert(child, idx);
		if (wasChild != (child.getParent() == this)) {
			statusChanged();
		}
	} // end insert

	/**
	 * If a map node with children is removed, replace it with a map folder node.
	 */
	public final void remove(final MutableTreeNode child) {
		if (child.getParent() == this) {
			if (   (child instanceof MapNode)
					&& !child.isLeaf())
			{
				MapNode mapNode = (MapNode) child;
				final MapFolderNode folder = new MapFolderNode(mapNode, mapNode.getPath());
				moveChildren(mapNode, folder);
				// The folder is added before the map is removed, so the child count never drops to
				// zero and the folder is not disposed below.
				addMapFolderNode(folder);
			}

			super.remove(child);
			if (!isVisible()) {
				dispose();
			} else {
				statusChanged();
			}
		}
	}

	public final void clear() {
		int numChildren = getChildCount();
		super.clear();
		// Fires only if clear() actually removed something.
		if (numChildren > getChildCount()) {
			statusChanged();
		}
	}

	protected Object openImpl(boolean forceClose) throws IOException {
		return this;
	}

	/**
	 * Matches equals: null path hashes as 0. serverURL and serverID must not be null.
	 */
	public int hashCode() {
		return ( path != null ? path.hashCode() : 0 )
						^ serverURL.hashCode()
						^ serverID.hashCode();
	}

	public boolean equals(Object other) {
		boolean equal = (this == other);
		// getClass() rather than instanceof, so a subclass never equals a plain folder.
		if (   !equal
				&& other != null
				&& other.getClass() == getClass())
		{
			MapFolderNode node = (MapFolderNode) other;
			equal =   (path == node.path || (path != null && path.equals(node.path)))
							&& serverURL.equals(node.serverURL)
							&& serverID.equals(node.serverID);
		}
		return equal;
	} // end equals

	public String getPath() {
		return path;
	}

	/**
	 * Last path segment, e.g. "/a/b" gives "b". A path with no '/' is returned whole, and a null
	 * path gives "".
	 */
	public String getName() {
		String name = getPath();
		if (name == null) {
			name = "";
		} else {
			int index = name.lastIndexOf('/');
			if (index >= 0) {
				name = name.substring(index + 1);
			}
		}
		return name;
	}

	/**
	 * Worst status is the one farthest from -0.75. For example, 0 scores 0.75, 1 scores 1.75, -2
	 * scores 1.25 and -1 scores 0.25. So -1 never displaces the starting 0, and a folder with no
	 * children reports 0. Status 9 is ignored.
	 */
	public int getStatus() {
		int status = 0;
		int worstStatus = status;
		float worstStatusF = Math.abs(worstStatus + 0.75f);

		float statusF;
		Enumeration<MapTreeNode> childNodes = children();
		while (childNodes.hasMoreElements()) {
			MapTreeNode child = childNodes.nextElement();
			if (child instanceof AbstractIMNode) {
				AbstractIMNode folderNode = (AbstractIMNode) child;

				status = folderNode.getStatus();
				if (status != Vertex2D.AUTODISCOVERING) {
					statusF = Math.abs(status + 0.75f );
					if (statusF > worstStatusF) {
						worstStatus = status;
						worstStatusF = statusF;
					}
				}
			}
		} // end while childNodes has more

		return worstStatus;
	} // end getStatus

	public String toString() {
		String dir = getPath();
		if (dir == null) {
			dir = "";
		}
		return dir;
	} // end toString

	/**
	 * The first column shows the folder name in a plain font.
	 */
	public Object getTableCellRendererValue(Component renderer, JTable table,
																					boolean isSelected, int column)
	{
		Object value = super.getTableCellRendererValue(renderer, table, isSelected, column);
		// Uses the model index, so column reordering does not move the name column.
		int col = table.convertColumnIndexToModel(column);
		if (col == MapTableModel.MAP_COL) {
			value = getName();

			Font f = renderer.getFont();
			int style = Font.PLAIN;
			if (style != f.getStyle()) {
				f = f.deriveFont(style);
				// A FontUIResource counts as a look-and-feel default and may be replaced when the
				// UI updates. A plain Font keeps the override.
				if (f instanceof FontUIResource) {
					f = new Font(f.getAttributes());
				}
				renderer.setFont(f);
			}
		}

		return value;
	} // end getTableCellRendererValue

	/**
	 * Returns the first match in child order, or null when both arguments are null. Every child
	 * must be an AbstractIMNode.
	 */
	public AbstractIMNode findMap(String path, Object mapID) {
		AbstractIMNode map = null;
		if (   path != null
				|| mapID != null)
		{
			synchronized (getLock()) {
				for (Iterator<MapTreeNode> itr = iterator();
						 map == null && itr.hasNext();)
				{
					AbstractIMNode node = (AbstractIMNode) itr.next();
					map = node.findMap(path, mapID);
				}
			}
		}

		return map;
	} // end findMap

	public AbstractIMNode findDetectionMap() {
		synchronized (getLock()) {
			for (MapTreeNode node : this) {
				if (node instanceof AbstractIMNode) {
					AbstractIMNode map = ((AbstractIMNode)node).findDetectionMap();
					if (map != null) {
						return map;
					}
				}
			}
		}
		return null;
	} // end findDetectionMap

	/**
	 * Walks one segment at a time, matching case-insensitively. With forceCreate false it returns
	 * null when a folder is missing. ourPath must not be null.
	 */
	MapFolderNode getMapFolderNode(String path, boolean forceCreate) {
		MapFolderNode folder = null;
		path = MapListEntry.canonicalizePath(path);
		String ourPath = getPath();
		if (!ourPath.equalsIgnoreCase(path)) {
			int pathLen = ourPath.length();
			StringBuilder pattern = new StringBuilder(35 + pathLen);
			// \Q..\E matches our path literally. Group 1 captures our path plus the next segment,
			// where an escaped "\/" stays inside the segment. For example, ourPath "/a" and path
			// "/a/b/c" give "/a/b".
			pattern.append("((?i)^\\Q").append(ourPath).append("\\E");
			if (pathLen == 0 || ourPath.charAt(pathLen - 1) != '/') {
				pattern.append('/');
			}
			pattern.append("(?:(?:\\\\").append('/').append(")");
			pattern.append("|[^").append('/').append("])+)");
			pattern.append("(?:").append('/').append(".*)?");

			Pattern regexPattern = Pattern.compile(pattern.toString());
			Matcher matcher = regexPattern.matcher(path);
			if (matcher.matches()) {
				String immediatePath = MapListEntry.canonicalizePath(matcher.group(1));
				// Scanning and creating under one lock keeps concurrent callers from adding two
				// folders for the same path.
				synchronized (getLock()) {
					for (Iterator<MapTreeNode> childNodes = iterator();
							 folder == null && childNodes.hasNext();)
					{
						AbstractIMNode node = (AbstractIMNode) childNodes.next();
						if (   node instanceof MapFolderNode
								&& immediatePath.equalsIgnoreCase(((MapFolderNode)node).getPath()))
						{
							// Existing folder for the immediate path
							folder = (MapFolderNode) node;
						}
					} // end for childNodes

					if (   folder == null
							&& forceCreate)
					{
						folder = new MapFolderNode(this, immediatePath);
						addMapFolderNode(folder);
					}
				} // end synchronized getLock

				if (folder != null) {
					// Descend further for deeper paths
					folder = folder.getMapFolderNode(path, forceCreate);
				}
			} else {
				// Not our child
				folder = getMapFolderNode(this, path, forceCreate);
			}
		} else {
			// I am that path
			folder = this;
		}
		return folder;
	} // end getMapFolderNode

	/**
	 * mapID must not be null.
	 */
	protected final MapNode getChildMapNode(Object mapID) {
		synchronized (getLock()) {
			for (Iterator iterator = iterator(); iterator.hasNext();) {
				MapTreeNode node = (MapTreeNode)iterator.next();
				if (   node instanceof MapNode
						&& mapID.equals(((MapNode)node).getMapID()))
				{
					return (MapNode) node;
				}
			}
		}

		return null;
	} // end getChildMapNode

	protected final void addMapNode(MapNode newChild) {
		if (!hasChild(newChild)) {
			// Even if the map was previously open, it needs to be open in
			// the new folder
			super.add(newChild);
			// Opens the map in its new folder even if it was open elsewhere.
			newChild.openIfOpenMap();
		}
	}

	protected void addMapFolderNode(MapFolderNode newPath) {
		if (!hasChild(newPath)) {
			super.add(newPath);
		}
	}

	protected static void moveChildren(MapFolderNode from, final MapFolderNode to) {
		// Cleared first, so each child is listed under one parent only.
		final ArrayList<MapTreeNode> moved = new ArrayList<>();
		from.forEach(moved::add);
		from.clear();
		moved.forEach(child -> to.add(child));
	}

	/**
	 * Resolves a path from any folder. It descends when the path lies below parent and otherwise
	 * climbs to the grandparent.
	 */
	protected static MapFolderNode getMapFolderNode(MapFolderNode parent, String path, boolean forceCreate) {
		path = MapListEntry.canonicalizePath(path);

		String parentPath = parent.getPath();
		if (!parentPath.equalsIgnoreCase(path)) {
			int parentPathLen = parentPath.length();
			StringBuilder pattern = new StringBuilder(8 + parentPathLen);
			pattern.append("^(?i)\\Q").append(parentPath).append("\\E");
			if (parentPath.length() == 0 || parentPath.charAt(parentPath.length()-1) != '/') {
				pattern.append('/');
			}
			pattern.append(".+");
			if (path.matches(pattern.toString())) {
				// Should be child
				parent = parent.getMapFolderNode(path, forceCreate);
			} else {
				TreeNode grandParent = parent.getParent();
				if (grandParent instanceof MapFolderNode) {
					parent = getMapFolderNode((MapFolderNode)grandParent, path, forceCreate);
				} else {
					// I am root, so I should have been the parent spec'd
					CDebug.error("MapFolderNode", "Could not find ancestor for " + path);
					// At the root, a path not under it is retried with ROOT_PATH prefixed. The
					// check stops the retry for the root path itself.
					if (!MapListEntry.ROOT_PATH.equals(path)) {
						parent = getMapFolderNode(parent, MapListEntry.ROOT_PATH + path, forceCreate);
					}
				}
			}
		}
		return parent;
	} // end getMapFolderNode

	/**
	 * Lookup only: forceCreate is false, so no folders are created. Returns null if the folder or
	 * the map is missing.
	 */
	public static MapNode getMapNode(MapFolderNode ancestor, String path, Object mapID) {
		boolean forceCreate = false;
		MapFolderNode folder = getMapFolderNode(ancestor, path, forceCreate);
		return folder != null ? folder.getChildMapNode(mapID) : null;
	}
} // end class MapFolderNode
