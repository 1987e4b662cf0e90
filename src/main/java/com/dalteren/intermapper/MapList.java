package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliUpdate;

/**
 * Sorted list of map entries. It is also the default factory that builds entries from server
 * attributes.
 */
public class MapList extends SortedKaliList<MapListEntry>
												 implements ListEntryFactory<MapListEntry>
{
	/**
	 * MOVE_MAP is handled here. The others reach the superclass through the *EntryUpdate methods.
	 */
	public final static int[] KALI_UPDATES = {
											KaliUpdate.ADD_MAP, KaliUpdate.REMOVE_MAP,
											KaliUpdate.RENAME_MAP, KaliUpdate.MOVE_MAP
											};

	public final static int[] STATUS_UPDATES = {
											KaliUpdate.MAPSTATUS_CHANGE, KaliUpdate.MAPSTATUS_CLOSE
											};

	private final Object serverID;

	public MapList(Object serverID) {
		this.serverID = serverID;
		setFactory(this);
	}

	public void setFactory(ListEntryFactory<MapListEntry> factory) {
		// A null factory falls back to this list, so the list always has a factory.
		if (factory == null) {
			factory = this;
		}
		super.setFactory(factory);
	}

	public MapListEntry createListEntry(String name,
																			Object ID,
																			java.util.Map<?,String> attributes)
	{
		String path = attributes.get("path");
		// A missing "path" attribute means the map sits at the root.
		if (path == null) {
			// Top-level map
			path = MapListEntry.ROOT_PATH;
		}

		// Absent, or any value other than "true" ignoring case, gives false.
		boolean isDetectionMap = Boolean.parseBoolean(attributes.get("detectionmap"));

		return new MapListEntry(serverID, ID, name, path, isDetectionMap);
	} // end createListEntry

	public MapListEntry findName(String name) {
		synchronized (getLock()) {
			// Binary search by name depends on the list staying sorted by name. Returns null when
			// the name is absent.
			int index = binarySearch(name);
			if (index >= 0) {
				return children.get(index);
			}
		}
		return null;
	} // end findName

	/**
	 * Return all the map entries in the list.
	 */
	public Object[] toArray() {
		return children.toArray();
	}

	protected void handleKaliUpdateInEDT(KaliUpdate ku) {
		int type = ku.getType();
		if (type == KaliUpdate.MOVE_MAP) {
			MapListEntry entry = findID(ku.getTargetID());
			if (entry != null) {
				Object value = ku.getValue();
				String path = value != null ? value.toString() : null;
				// A move with no target path moves the map to the root.
				if (path == null) {
					path = MapListEntry.ROOT_PATH;
				}
				entry.setPath(path);
			} else {
				// Unknown IDs are logged and ignored.
				CDebug.warn("MapList", "MapList entry " + ku.getTargetID()
												+ " not found for KU_movemap:" + ku);
			}
		} else {
			super.handleKaliUpdateInEDT(ku);
		}
	}

	protected int addEntryUpdate() { return KaliUpdate.ADD_MAP; }
	protected int removeEntryUpdate() { return KaliUpdate.REMOVE_MAP; }
	protected int renameEntryUpdate() { return KaliUpdate.RENAME_MAP; }

	/*****************************************************************************
	 * Initialization routines
	 ****************************************************************************/
	public static MapList initMapList(IMConnection conn) {
		// Use the largest map list available across the levels of the user stack.
		// It is possible that branches of our userstack will give back an empty
		// map list and other branches will have more maps.

		MapList result = null;
		UserStack users = conn.getUsers();
		if (users != null) {
			// Starting at -1 lets an empty list still be chosen over none. On equal sizes the
			// lower level is kept.
			int numMaps = -1;
			// Inclusive bound: level i runs from 0 through the current user level.
			for (int i = 0; i <= users.getUserLevel(); i++) {
				User user = users.getUser(i);
				if (user != null) {
					MapList candidate = user.getMapList();
					if (   candidate != null
							&& candidate.getSize() > numMaps)
					{
						numMaps = candidate.getSize();
						result = candidate;
					}
				}
			} // end for i, each user level thru main
		}

		// Never return null
		return result != null ? result : new MapList(conn.getHashString());
	} // end initMapList
} // end class MapList
