package com.dalteren.intermapper.vertexlist;

/**
 * An interface implemented by GUI components which can show
 * device information for a given selected device.
 */
public interface DeviceSelector {

	//--------------------------------------------------------------
	/**
	 * @param mapID the map
	 * @param deviceID the device
	 * @param mustBeOnMap if true, the device is only shown if it is on the map.
	 */
	public void showDevice(final Object mapID, final Object deviceID, final boolean mustBeOnMap);
}
