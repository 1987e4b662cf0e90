package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.GroupDevicesEdit;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.util.Version;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Groups one or more selected devices into a collection.
 * 
 * Requires both a connection with the server and that the connection's protocol 
 * version be at or past COLLECTIONS_SUPPORTED_VERSION.  Requires that the map
 * is in edit mode.
 */
public class GroupDevicesAction extends SelectedEditAction
{	 
	/**
	 * Both setEnabled and groupDevices compare against this minimum, so raising it disables
	 * grouping for older servers.
	 */
	public static final Version COLLECTIONS_SUPPORTED_VERSION = new Version("1.0");
	
	public GroupDevicesAction( CIMDocPanel docPanel )
	{
		this("group-devices", docPanel );
	}
	
	protected GroupDevicesAction(String actionText, CIMDocPanel docPanel)
	{
		super(actionText, docPanel );
	}
	
	@Override
	public boolean supportsListView()
	{
		return true;
	}
	
	@Override
	public void setEnabled( boolean enable )
	{
		boolean isEnabled = enable;
		Map myMap = getMap();
		if (isEnabled && myMap != null && docPanel.isConnected()) {
			// make sure the action will work with the current server
			IMConnection server = docPanel.getServer();
			if (isEnabled && server != null) {
				// From here on, the action stays disabled unless the protocol reaches
				// COLLECTIONS_SUPPORTED_VERSION and the selection qualifies.
				isEnabled = false;
				Version protocolVersion = server.getProtocolVersion();
				if (protocolVersion != null && protocolVersion.compareTo(COLLECTIONS_SUPPORTED_VERSION) >= 0) {
					isEnabled = isEnabledForSelection();
				}
			}
		}
		super.setEnabled( isEnabled );
	}
	
	@Override
	public void actionPerformed( ActionEvent evt )
	{
		if (!docPanel.isSelectionEmpty()) {
 			List<Object>deviceIDs = new LinkedList<>();
 			List<Object>vertexIDs = new LinkedList<>();
			Iterator< DeviceListEntry > itr = docPanel.getSelectedDevices();
			Map myMap = getMap();
			while (itr.hasNext()) {
				DeviceListEntry device = itr.next();
				if( device != null ) {
					Object id = device.getID();
					// A device ID takes precedence; the vertex ID is tried only when the device ID
					// fails isValidDeviceID.
					if (isValidDeviceID(device, id)) {
						// List collections first
						if (id.equals(device.getPath())) {
							deviceIDs.add( 0, id );	// we want the endpoint of the collection at the front
						} else {
							deviceIDs.add(id);
						}
					} else {
						id = device.getVertexID();
						if (isValidVertexID(id)) {
							if (myMap != null && myMap.getVertex2D(id).isCollection()) {
								// isValidVertexID has already confirmed the vertex exists, so
								// isCollection is called on a found vertex.
								vertexIDs.add(0, id);	// we want the endpoints at the front
							} else {
								vertexIDs.add(id);
							}
						} else {
							// we found an unsuitable selection that engages this action
							CDebug.provideErrorFeedback(docPanel);
						}
					}
				}
			}
			// A selection with no valid entry posts nothing and gets only the per-entry error
			// feedback.
			if (deviceIDs.size() > 0 || vertexIDs.size() > 0) {
				doAction(docPanel, docPanel, deviceIDs, vertexIDs);
			}
		}
	}
	
	/**
	 * Starts a group devices operation using the given devices and vertices.
	 * 
	 * Requires that the map of the given panel is in edit mode.
	 * 
	 * @param c The feedback component.
	 * @param panel The document panel whose map and server are used.
	 * @param deviceIDs The devices to be grouped into a collection (may be null).
	 * @param vertexIDs The vertices to be grouped or added to a collection (may be null).
	 */
	public void doAction( Component c, CIMDocPanel panel, Iterable<?>deviceIDs, Iterable<?>vertexIDs ) {
		Map m = panel.getMap();
		if (m != null && m.isEnabled() && m.isEditing()) {
			groupDevices(c, deviceIDs, vertexIDs, getEdit(m), m, panel.getServer());
		} else {
			// report an error
			CDebug.provideErrorFeedback(c);
		}
	}
 
	/**
	 * Subclasses override this to supply a differently configured edit.
	 */
	protected GroupDevicesEdit getEdit(Graph2D graph) {
		return new GroupDevicesEdit(graph, true);
	}
	
	/**
	 * Overridable hook; here any non-null device ID is accepted.
	 */
	protected boolean isValidDeviceID(DeviceListEntry device, Object id) {
		// A non-null device ID suffices for this action.
		return id != null;
	}
	
	protected boolean isValidVertexID(Object id) {
		boolean validVertex = false;
		if (id != null) {
			Map myMap = getMap();
			if (myMap != null) {
				Vertex2D vertex = myMap.getVertex2D(id);
				// Only vertices of type 0 count as groupable.
				validVertex = vertex != null && vertex.getType() == Vertex2D.DEVICE;
			}
		}
		return validVertex;
	}
	
	/**
	 * An empty selection disables the action. One entry uses the single-device rules. Two or more
	 * enable it if any one entry is valid.
	 */
	protected boolean isEnabledForSelection() {
		boolean isEnabled = false;
		Iterator<DeviceListEntry> selection = docPanel.getSelectedDevices();
		if (selection.hasNext()) {
			DeviceListEntry entry = selection.next();
			if (!selection.hasNext()) {
				isEnabled = isEnabledForSingleDevice(entry);
			} else {
				isEnabled = isEnabledForMultipleSelection();
			}
		}
		return isEnabled;
	}
	
	protected boolean isEnabledForSingleDevice(DeviceListEntry device) {
		boolean isEnabled = false;
		// A lone entry that has a path never enables the action, and neither does a lone
		// collection vertex.
		if (device != null && device.getPath() == null) {
			Object id = device.getID();
			if (id == null) {
				id = device.getVertexID();
				// a vertex ID is valid if it is not a collection
				Map myMap = getMap();
				if (myMap != null) {
					Vertex2D vertex = myMap.getVertex2D(id);
					isEnabled = vertex != null && !vertex.isCollection();
				}
			} else {
				// a non-null device ID is valid
				isEnabled = true;
			}
		}
		return isEnabled;
	}
	
	protected boolean isEnabledForMultipleSelection() {
		boolean isEnabled = false;
		Iterator<DeviceListEntry> itr = docPanel.getSelectedDevices();
		// Stops at the first valid entry.
		while (!isEnabled && itr.hasNext()) {
			DeviceListEntry device = itr.next();
			if (device != null) {
				Object id = device.getID();
				if (isValidDeviceID(device, id)) {
					// found one!
					isEnabled = true;
				} else {
					id = device.getVertexID();
					isEnabled = isValidVertexID(id);
				}
			}
		}
		return isEnabled;
	}
	
	/**
     * Adds the given devices and vertices to the edit.
     * 
     * Posts the edit to the map if it is significant and does not post
	 * the edit otherwise.
     * 
	 * @param feedbackComponent The component that provides any error feedback to 
	 * 		the user.
	 * @param deviceIDs The IDs of the devices to move into the collection (may
	 * 		be null).
	 * @param vertexIDs The IDs of the vertices to move into the collection (may
	 * 		be null).
	 * @param edit The edit to perform.
	 * @param map The map whose devices to put into the collection.
	 * @param connection The connection on which the edit is to be performed.
	 */
	public static void groupDevices(Component feedbackComponent, Iterable<?>deviceIDs, Iterable<?>vertexIDs, GroupDevicesEdit edit, Map map, IMConnection connection) {
		boolean failed = false;
		if (connection != null && connection.isConnected()) {
			Version protocolVersion = connection.getProtocolVersion();
			if (protocolVersion != null && protocolVersion.compareTo(COLLECTIONS_SUPPORTED_VERSION) >= 0) {
				if (deviceIDs != null) {
					Iterator<?> itr = deviceIDs.iterator();
					while (itr.hasNext()) {
						edit.addDevice(itr.next());
					}
				}
				if (vertexIDs != null) {
					Iterator<?> itr = vertexIDs.iterator();
					while (itr.hasNext()) {
						edit.addVertex(itr.next());
					}
				}
				if (edit.isSignificant()) {
					map.postEdit(edit);
				} else {
					failed = true;
				}
			} else {
				failed = true;
			}
		} else {
			failed = true;
		}
		if (failed) {
			CDebug.provideErrorFeedback(feedbackComponent);
		}
	}
}
