/*
 * Static registry that links each map/server pair to its MapDeviceList table and to the referrers
 * that have opened it. openDeviceList records a referrer and opens through the table, or only
 * fetches the sublist if no table is known. closeDeviceList closes the table once the last
 * referrer has gone. Both maps are guarded by the deviceListObservers monitor. Keys hold the
 * connection weakly, tables are held through weak references, and referrers are weak keys.
 */
package com.dalteren.intermapper.vertexlist.map;

import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DeviceList;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.ListModel;

public abstract class MapDeviceListFactory {

	/**
	 * Each inner WeakHashMap works as a weak set of referrers; the Boolean value is only a marker.
	 */
	private static final Map<MapServerKey, Map<Object, Boolean>> deviceListObservers = new HashMap<>(10);
	private static final Map<MapServerKey, Reference<MapDeviceList>> mapDeviceLists = new HashMap<>(10);

	private MapDeviceListFactory() { }

	public static void registerMapDeviceList(Object mapID, IMConnection connection, MapDeviceList deviceListTable) {
		MapServerKey key = new MapServerKey(mapID, connection);
		synchronized (deviceListObservers) {
			mapDeviceLists.put(key, new WeakReference<>(deviceListTable));
		}
	}

	/**
	 * The entry is removed only if the registered table is this same instance, so a newer
	 * registration for the key is kept.
	 */
	public static void unregisterMapDeviceList(Object mapID, IMConnection connection, MapDeviceList deviceListTable) {
		if (deviceListTable != null) {
			MapServerKey key = new MapServerKey(mapID, connection);
			synchronized (deviceListObservers) {
				if (deviceListTable == getMapDeviceListTable(key))
					mapDeviceLists.remove(key);
			}
		}
	}

	public static ListModel openDeviceList(Object mapID, IMConnection connection, Object referrer, MapDeviceList deviceListTable) {
		MapDeviceList listTable;
		MapServerKey key = new MapServerKey(mapID, connection);
		synchronized (deviceListObservers) {
			Map<Object, Boolean> observers = deviceListObservers.get(key);
			if (observers == null) {
				observers = new WeakHashMap<>(5);
				deviceListObservers.put(key, observers);
			}

			observers.put(referrer, Boolean.TRUE);
			// A table passed in replaces any registered one; without one, the registered table is
			// used if it is still reachable.
			if (deviceListTable != null) {
				mapDeviceLists.put(key, new WeakReference<>(deviceListTable));
				listTable = deviceListTable;
			} else listTable = getMapDeviceListTable(key);
		}

		ListModel list;
		// The table is opened outside the lock.
		if (listTable != null)
			list = listTable.open(mapID, connection);
		else list = getMapDeviceSubList(mapID, connection, null);

		return list;
	}

	public static void closeDeviceList(Object mapID, IMConnection connection, Object referrer) {
		MapDeviceList listTable = null;
		MapServerKey key = new MapServerKey(mapID, connection);
		synchronized (deviceListObservers) {
			Map<Object, Boolean> observers = deviceListObservers.get(key);
			if (observers != null) {
				// A named referrer triggers the close only if it was present and was the last one.
				// For example, after A and B open, closing A does nothing, closing B closes, and
				// closing A again finds nothing to remove. A null referrer clears all referrers
				// and closes.
				if (referrer != null) {
					if (observers.remove(referrer) != null && observers.isEmpty())
						listTable = getMapDeviceListTable(key);
				} else {
					observers.clear();
					listTable = getMapDeviceListTable(key);
				}
			}
		}

		if (listTable != null)
			listTable.close(mapID, connection);
	}

	public static MapDeviceSubList addDeviceListModel(Object mapID, IMConnection server) {
		MapDeviceSubList model = null;
		if (mapID != null && server != null) {
			DeviceList deviceList = server.getDeviceList();
			if (deviceList != null)
				model = deviceList.addDeviceList(mapID);
		}

		return model;
	}

	public static MapDeviceSubList getDeviceSubList(Object mapID, IMConnection server) {
		MapDeviceSubList model = null;
		if (mapID != null && server != null) {
			DeviceList deviceList = server.getDeviceList();
			if (deviceList != null)
				model = deviceList.getDeviceList(mapID);
		}

		return model;
	}

	/**
	 * Lookup order is the server's existing sublist first, then the old sublist if it is still in
	 * use (registered again with the server), then a newly created one.
	 */
	public static MapDeviceSubList getMapDeviceSubList(Object mapID, IMConnection server, MapDeviceSubList oldMapDeviceSubList) {
		MapDeviceSubList list = getDeviceSubList(mapID, server);
		if (list == null && oldMapDeviceSubList != null) {
			list = oldMapDeviceSubList;
			if (list.isInUse()) {
				if (server != null)
					server.getDeviceList().addDeviceList(mapID, list);
			} else list = null;
		}

		if (list == null)
			list = addDeviceListModel(mapID, server);

		return list;
	}

	private static MapDeviceList getMapDeviceListTable(MapServerKey key) {
		MapDeviceList listTable = null;
		// Java monitors are reentrant, so callers that already hold this lock do not block here.
		synchronized (deviceListObservers) {
			Reference<MapDeviceList> deviceListRef = mapDeviceLists.get(key);
			if (deviceListRef != null) {
				listTable = deviceListRef.get();
				if (listTable == null)
					mapDeviceLists.remove(key);
			}
		}

		return listTable;
	}

	/**
	 * Equality uses the current connection referent and the map ID. Once the connection is
	 * collected, the key hashes and compares like a key built with a null connection.
	 */
	private static final class MapServerKey {

		private final Object mapID;
		private final Reference<IMConnection> connectionRef;

		MapServerKey(Object mapID, IMConnection connection) {
			this.mapID = mapID;
			this.connectionRef = new WeakReference<>(connection);
		}

		@Override
		public int hashCode() {
			IMConnection connection = this.connectionRef.get();
			final int prime = 31;
			int result = 1;
			result = prime * result + ((connection == null) ? 0 : connection.hashCode());
			result = prime * result + ((this.mapID == null) ? 0 : this.mapID.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			boolean equal;
			if (this == obj)
				equal = true;
			else if (obj == null || getClass() != obj.getClass())
				equal = false;
			else {
				MapServerKey other = (MapServerKey)obj;
				IMConnection connection = this.connectionRef.get();
				IMConnection otherConnection = other.connectionRef.get();
				equal = connection == null ? otherConnection == null : connection.equals(otherConnection);
				if (equal)
					if (this.mapID == null)
						equal = other.mapID == null;
					else equal = this.mapID.equals(other.mapID);
			}

			return equal;
		}

	}

}
