/*
 * Sets the community of the devices selected in a device list. doAction groups the list it
 * receives with getDevicesByMap and passes the groups, the pane and the pane's server to the
 * shared setCommunity routine. Selection handling and enablement come from
 * DeviceListSelectionEditAction.
 */
package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListPane;

import java.util.List;

/**
 *  Implements the Set Community action for setting the community of
 *  the selected devices in the device list.
 */
public class CommunitySetAction extends DeviceListSelectionEditAction {
    /** Constructs a new <code>CommunitySetAction</code> with the given
        device list pane.  @param dlw the device list pane */
    public CommunitySetAction(DeviceListPane dlw) {
	super("set-device-community", dlw);
    }

    /** Sets the community on the given devices.  @param devices the
        devices to modify */
    protected void doAction(List<DeviceListEntry> devices) {
	final DeviceListPane  win = deviceListPane;
	com.dalteren.intermapper.action.CommunitySetAction.setCommunity(win, win.getServer(), getDevicesByMap(devices));
    }
}
