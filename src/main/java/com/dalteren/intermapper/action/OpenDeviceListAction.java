package com.dalteren.intermapper.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.server.DeviceListWindow;

import java.awt.event.ActionEvent;

/**
 *	@see com.dalteren.intermapper.vertexlist.server.DeviceListWindow
 */

public class OpenDeviceListAction extends ConnectionAction {

	public OpenDeviceListAction(CIMDocPanel panel) {
		super("open-device-list", panel);
	}

	public void actionPerformed(ActionEvent evt) {
		openDeviceList(docPanel.getServer());
	}
	
	public boolean supportsListView() { return true; }
    
    /**
     * Opens the device list for the connection and brings it to the front.
     */
    public static DeviceListWindow openDeviceList(IMConnection connection) {
    	return openDeviceList(connection, Boolean.TRUE);
    }

    /**
     * Opens the device list for the connection; brings it to the front when sensitivity is true.
     */
    public static DeviceListWindow openDeviceList(IMConnection connection, Boolean sensitivity) {
       	// A null sensitivity counts as false for bringing the window forward. The Boolean itself,
       	// null included, is still passed on to createInstance.
       	boolean front = sensitivity != null && sensitivity;
   		DeviceListWindow win = DeviceListWindow.createInstance(connection, sensitivity);
   		// Only a window that is already showing is brought to the front. The result may be null.
   		if (front && win != null && win.isShowing())
   			win.toFront();
    	return win;
	}
}
