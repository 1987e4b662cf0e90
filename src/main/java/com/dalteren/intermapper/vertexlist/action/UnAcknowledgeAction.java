/*
 * Un-acknowledges the devices selected in a device list pane. setEnabled turns the action on when
 * the pane is connected, rows are selected and at least one selected device is acknowledged or in
 * maintenance mode. doAction collects those devices and passes them, with the pane's server
 * connection, to the shared unacknowledge routine.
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

public class UnAcknowledgeAction extends DeviceListSelectionAction {

	public UnAcknowledgeAction(DeviceListPane deviceListPane) {
		super("unacknowledge-device", deviceListPane); //$NON-NLS-1$
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		DeviceListPane pane = deviceListPane;
		IMConnection connection = null;
		if (pane != null)
			connection = pane.getServer();
		
		// The assignment inside the condition combines the caller's flag with the pane, selection,
		// connection and server checks; if any check fails, false goes straight to
		// super.setEnabled.
		if (enabled = enabled && (pane != null) && (pane.getSelectedRowCount() > 0) && (pane.isConnected()) && (connection != null)) {
			if (pane != null) {
				Iterator<DeviceListEntry> itr = pane.getSelectedDevices();
				if (itr.hasNext()) {
					DeviceListEntry device = itr.next();
					enabled = device != null;
					if (enabled) {
						// Only the first device is checked as a map-status probe. A probe makes
						// the first device's result false, but a later qualifying device can still
						// turn the action on.
						boolean probeSelected = com.dalteren.intermapper.action.AcknowledgeAction.isMapStatusProbe(device, null);
						enabled = !probeSelected;
						enabled = enabled && (device != null) && (device.isAcked() || device.inMaintenanceMode());
						if (itr.hasNext()) {
							device = itr.next();
							if (device != null) {
								// A null second entry enables the action outright. Otherwise the
								// loop scans until a device qualifies: for the selection [unacked
								// A, unacked B, acked C], the result is false after A and B and
								// becomes true at C.
								enabled = enabled || device.isAcked() || device.inMaintenanceMode();
								while (!enabled && itr.hasNext()) {
									device = itr.next();
									enabled = (device != null) && (device.isAcked() || device.inMaintenanceMode());
								}
							} else
								enabled = true;
						}
					}
				} else enabled = false;
			}
		}
		super.setEnabled(enabled);
	}

	@Override
	protected void doAction(Component parent) {
		Iterator<DeviceListEntry> itr = deviceListPane.getSelectedDevices();
		if (itr.hasNext()) {
			// The first device is added last, and only if it qualifies or no later device did, so
			// the list passed on is never empty. For example, a single unacked device is still
			// sent on its own.
			DeviceListEntry firstDevice = itr.next();
			List<AlertableListEntry> devices = new LinkedList<>();
			while (itr.hasNext()) {
				DeviceListEntry device = itr.next();
				// Null entries and devices that are neither acked nor in maintenance mode are
				// skipped.
				if (device != null && (device.isAcked() || device.inMaintenanceMode()))
					devices.add(device);
			}
			if (devices.isEmpty() || firstDevice.isAcked() || firstDevice.inMaintenanceMode())
				devices.add(firstDevice);

			com.dalteren.intermapper.action.UnAcknowledgeAction.unacknowledge(parent, deviceListPane.getServer(), devices);
		}
	}

}
