/*
 * Sets the behavior of the devices selected in a device list. doAction groups the list it receives
 * with getDevicesByMap and passes the groups, the pane and the pane's server to the shared
 * setBehavior routine. Selection handling and enablement come from DeviceListSelectionEditAction.
 */
package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListPane;

import java.util.List;

/**
 *  Implements the Set Behavior action for setting the behavior of the
 *  selected devices in the device list.
 */
public class BehaviorSetAction extends DeviceListSelectionEditAction {
    /** Constructs a new <code>BehaviorSetAction</code> with the given
        device list pane.  @param dlw the device list pane */
    public BehaviorSetAction(DeviceListPane dlw) {
	super("set-device-behavior", dlw);
    }

    /** Sets the behavior on the given devices.  @param devices the
        devices to modify */
    protected void doAction(List<DeviceListEntry> devices) {
	final DeviceListPane  win = deviceListPane;
	com.dalteren.intermapper.action.BehaviorSetAction.setBehavior(win, win.getServer(), getDevicesByMap(devices));
    }
}
