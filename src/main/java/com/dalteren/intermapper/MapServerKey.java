/*
 * Identifies a map by its server ID and map ID together, for use as a hash key; two keys match
 * only when both parts match, and a null part matches only null.
 */
package com.dalteren.intermapper;

public class MapServerKey
{
	private final Object serverID;
	private final Object mapID;

	public MapServerKey(final Object serverID, final Object mapID)
	{
		this.serverID = serverID;
		this.mapID = mapID;
	}

	public Object getServerID() { return this.serverID; }
	public Object getMapID() { return this.mapID; }

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Mixes the two parts with prime 31, null counting as 0: map hash 5 and server hash 2 give
		// 31*(31+5)+2 = 1118.
		result = prime * result + ((mapID == null) ? 0 : mapID.hashCode());
		result = prime * result + ((serverID == null) ? 0 : serverID.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof MapServerKey))
			return false;
		MapServerKey other = (MapServerKey) obj;
		if (mapID == null) {
			if (other.mapID != null)
				return false;
		} else if (!mapID.equals(other.mapID))
			return false;
		if (serverID == null) {
			if (other.serverID != null)
				return false;
		} else if (!serverID.equals(other.serverID))
			return false;
		return true;
	}

}
