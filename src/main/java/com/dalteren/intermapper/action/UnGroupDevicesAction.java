/*
 * Reverses device grouping by reusing GroupDevicesAction with an edit built with false as its
 * second argument. A device qualifies when it has a path, and a vertex qualifies when it is a
 * collection on the current map.
 */
package com.dalteren.intermapper.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.GroupDevicesEdit;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;

public class UnGroupDevicesAction extends GroupDevicesAction {
	public UnGroupDevicesAction(final CIMDocPanel panel) { super("ungroup-devices", panel); }

	@Override
  protected GroupDevicesEdit getEdit(final Graph2D graph) { return new GroupDevicesEdit(graph, false); }

	@Override
  protected boolean isValidDeviceID(final DeviceListEntry device, final Object id) { return id != null && device != null && device.getPath() != null; }

	@Override
  protected boolean isValidVertexID(final Object id) {
		boolean validVertex = false;
		if (id != null) {
			final Map map = getMap();
			if (map != null) {
				final Vertex2D vertex = map.getVertex2D(id);
				// No map or an unknown ID gives false, as does any vertex that is not a
				// collection.
				validVertex = vertex != null && vertex.isCollection();
			}
		}
		return validVertex;
	}

	@Override
  protected boolean isEnabledForSingleDevice(final DeviceListEntry device) {
		boolean isEnabled = false;
  	if (device != null) {
			Object id = device.getID();
			// The entry's own ID passes when the device has a path; otherwise the device's vertex
			// ID must name a collection vertex.
			if (isValidDeviceID(device, id))
				isEnabled = true;
			else {
				id = device.getVertexID();
				isEnabled = isValidVertexID(id);
			}
		}
		return isEnabled;
	}
}
