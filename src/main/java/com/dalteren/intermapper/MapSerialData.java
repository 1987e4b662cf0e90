/*
 * Serializes a map as its server host, port, name and graph ID; on deserialization, readResolve
 * reopens the map from those values and returns the live map in its place.
 */
package com.dalteren.intermapper;

import com.dalteren.intermapper.net.IMConnection;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class MapSerialData implements Serializable {

	private String host;
	private String mapName;
	private Object mapID;
	private int port;

	public MapSerialData( final Map map ) {
		final IMConnection server = map.getServer();
		this.host = server.getHost();
		this.port = server.getPort();
		this.mapName = map.getName();
		this.mapID = map.getGraphID();
	}

	/**
	 * If no frame is opened, the deserialized reference becomes null.
	 */
	protected Object readResolve() throws ObjectStreamException {
		final CIMDocFrame mapFrame = Chooser.openMap(host, port, mapName, mapID);
		return (mapFrame != null) ? mapFrame.getMap() : null;
	}

}
