/*
 * Provides a map list whose filter matches detection-map entries and which skips updates that
 * target them. initMapList reuses the largest map list found on the connection's user stack, or
 * builds a new filtered list keyed by the connection's hash.
 */
package com.dalteren.intermapper;

import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliUpdate;

@SuppressWarnings("serial")
public final class FilteredMapList
	extends MapList
{
	
	public FilteredMapList(Object sid) {
		super(sid);
	}
	
	
	@Override
	protected final boolean filter(MapListEntry t) {
		return t.isDetectionMap();
	}
	
	@Override
	protected final void handleKaliUpdateInEDT(KaliUpdate update) {
		// Updates for unknown IDs or for entries that are not detection maps go to the base class;
		// updates for detection-map entries are dropped.
		MapListEntry entry = findID( update.getTargetID() );
		if (entry == null
			|| !filter(entry))
		{
			super.handleKaliUpdateInEDT(update);
		}
	}
	
	
	public static MapList initMapList(IMConnection connection) {
		MapList result = null;
		
		UserStack users = connection.getUsers();
		if (users != null) {
			// Find the user stack User with the most maps.
			int numMaps = -1;
			// The loop includes the current user level itself.
			for (int i = 0; i <= users.getUserLevel(); ++i) {
				User user = users.getUser(i);
				if (user != null) {
					MapList candidate = user.getMapList();
					if ( candidate != null && candidate.getSize() > numMaps ) {
						numMaps = candidate.getSize();
						result = candidate;
					}
				}
			}
		}
		
		return ( result != null )
			? result
			: new FilteredMapList(connection.getHashString());
	}
	
}
