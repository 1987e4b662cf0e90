/*
 * Tree-table model for the devices of a single map. The detection map is kept, lookups by vertex
 * ID go to the underlying DeviceSubList, and filter counting keys each entry by its vertex ID,
 * falling back to the entry ID.
 */
package com.dalteren.intermapper.vertexlist.map;

import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.DeviceSubList;
import com.dalteren.intermapper.vertexlist.FilteredDeviceTreeTableModel;

public final class MapDeviceListTableModel extends FilteredDeviceTreeTableModel {

	@Override
	protected final boolean excludeDetectionMap() {
		return false;
	}

	public DeviceListEntry findVertexID(Object vertexID) {
		return findVertexID(vertexID, true);
	}

	/**
	 * With mustBeVisible, an entry is returned only if the tree has a node for it; the
	 * single-argument form requires this.
	 */
	public DeviceListEntry findVertexID(Object vertexID, boolean mustBeVisible) {
		// Assumes the current list model is a DeviceSubList.
		DeviceSubList submodel = (DeviceSubList)getListModel();
		DeviceListEntry entry = submodel.findVertexID(vertexID);
		if (mustBeVisible)
			if (entry != null && getNode(entry) == null)
				entry = null;
		return entry;
	}

	@Override
	protected final DeviceFilterCounter createFilterCounter() {
		return new MapDeviceFilterCounter();
	}

	private class MapDeviceFilterCounter extends DeviceFilterCounter {

		@Override
		protected final Object getID(DeviceListEntry entry) {
			// Entries without a vertex ID are counted by their entry ID instead.
			Object objID = entry.getVertexID();
			if (objID == null)
				objID = entry.getID();
			return objID;
		}

	}

}
