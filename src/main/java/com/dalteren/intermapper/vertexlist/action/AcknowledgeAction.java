/*
 * Acknowledges alerts for the devices selected in a device list pane by passing them to the shared
 * acknowledge routine in the main action package. setEnabled and doAction use the same filter. A
 * selected entry counts only when it is non-null and isMapStatusProbe(device, null) is false, so
 * the action is enabled only when doAction would have at least one such device to send.
 */
package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.AlertableListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListPane;

import java.awt.Component;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 *  Implements the Acknowledge Selected action for the device list.
 */
public class AcknowledgeAction extends DeviceListSelectionAction {
    /** Constructs a new <code>AcknowledgeAction</code> with the given
        device list pane.  @param dlw the device list pane */
    public AcknowledgeAction(DeviceListPane dlw) {
	super("acknowledge-device", dlw);
    }

    /** Sets whether this action can be activated.  @param b
        <code>true</code> to be enabled, <code>false</code> otherwise */
    public void setEnabled(boolean b) {
	final DeviceListPane  pane = deviceListPane;
	final IMConnection  server = (pane != null) ? pane.getServer() : null;
	// The cheap checks come first. A null pane, no selected rows, a disconnected pane or a missing
	// server disables the action without scanning the selection.
	b = (b && (pane != null) && pane.getSelectedRowCount() > 0 &&
	     pane.isConnected() && (server != null));
	if (b && (pane != null)) {
	    b = false;  /* No acknowledgeable devices found yet. */
	    // The loop stops at the first qualifying device, so one usable entry among many map status
	    // probes is enough to enable the action.
	    for (Iterator<DeviceListEntry> itr = pane.getSelectedDevices(); !b && itr.hasNext(); ) {
		final DeviceListEntry  device = itr.next();
		b = ((device != null) &&
		     !com.dalteren.intermapper.action.AcknowledgeAction.isMapStatusProbe(device, null));
	    }
	}
	super.setEnabled(b);
    }

    /** Acknowledges the selected devices in the device list pane.
        @param c the action's source */
    protected void doAction(Component  c) {
	final Iterator<DeviceListEntry>  itr = deviceListPane.getSelectedDevices();
	final List<AlertableListEntry>  devices = new LinkedList<AlertableListEntry>();

	while (itr.hasNext()) {
	    final DeviceListEntry  device = itr.next();

	    if (device != null &&
		!com.dalteren.intermapper.action.AcknowledgeAction.isMapStatusProbe(device, null)) {
		devices.add(device);
	    }
	}

	// An empty list is still passed when every selected entry was null or a map status probe. The
	// server is read from the pane at the moment of the call.
	com.dalteren.intermapper.action.AcknowledgeAction.acknowledge(c, deviceListPane.getServer(), devices);
    }
}
