/*
 * Replaces the map's selection with every device in the device list model whose isUp returns true.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.DeviceListModel;
import com.dalteren.intermapper.action.MapAction;
import com.dalteren.intermapper.graph.graph2d.Device;

import java.awt.event.ActionEvent;
import java.util.Iterator;

public class SelectUpDevicesAction extends MapAction
{
	public SelectUpDevicesAction( CIMDocPanel dp )
	{
		super( "select-up-devices", dp );
	}
///////////////////////////////////////////////////////////
	public void actionPerformed( ActionEvent e )
	{
		DeviceListModel devices = map.getDeviceListModel();
		// Cleared before the lock is taken, so earlier selections that are not up are dropped.
		map.selectNone();
		synchronized( devices.getLock() ) { // hold the model lock while iterating
			Iterator iter = devices.iterator();
			int n = 0;
			while( iter.hasNext() ) {
				Device d = (Device)iter.next();
				// Devices that are not up are skipped and stay unselected.
				if( d.isUp() ) map.selectVertex( d, true );
				n++;
			}
		}
	}
}
