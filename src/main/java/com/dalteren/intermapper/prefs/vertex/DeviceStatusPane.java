/*
 * Device status tab that adds nothing to VertexStatusPane; its constructor passes the connection,
 * map ID and vertex ID straight through.
 */
package com.dalteren.intermapper.prefs.vertex;

import com.dalteren.intermapper.net.IMConnection;

public class DeviceStatusPane extends VertexStatusPane {
	// ---------------------------------------------------------------------
	// Constructor
	// ---------------------------------------------------------------------
	public DeviceStatusPane(IMConnection server, Object mID, Object vertexID) {
		super(server, mID, vertexID);
	}
} // End of class: DeviceStatusPane
