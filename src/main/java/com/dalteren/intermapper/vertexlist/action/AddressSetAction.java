/*
 * Sets the address of the devices selected in a device list. doAction groups them with
 * getDevicesByMap and passes the groups, together with the pane and its server, to the shared
 * setAddress routine. The action supports collections, and its per-device check rejects member
 * probes.
 */
package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListPane;

import java.util.List;

/**
 *  Implements the Set Address action for setting the address of the
 *  selected devices in the device list.
 */
public class AddressSetAction extends DeviceListSelectionEditAction {
    /** Constructs a new <code>AddressSetAction</code> with the given
        device list pane.  @param dlw the device list pane */
    public AddressSetAction(DeviceListPane dlw) {
	super("set-device-address", dlw);
    }

    /** Sets the address on the given devices.  @param devices the
        devices to modify */
    protected void doAction(List<DeviceListEntry> devices) {
	final DeviceListPane  win = deviceListPane;
	com.dalteren.intermapper.action.AddressSetAction.setAddress(win, win.getServer(), getDevicesByMap(devices));
    }

    /* Inherited. */
    protected boolean supportsCollections() {
	// Returning true lets this action accept collections, unlike edit actions that keep the
	// default.
	return true;
    }

    /* Inherited. */
    protected boolean isEnabled(DeviceListEntry  device) {
	// Member probes are rejected before the superclass check runs, so the superclass never sees
	// them.
	return !device.isMemberProbe() && super.isEnabled(device);
    }
}
