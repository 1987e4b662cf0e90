/*
 * Provides the action that attaches notifications to the selected devices. It is enabled only with
 * a map, a connection and at least one non-null selected device entry. The static helpers check
 * for a connected server and a non-empty ID list before opening the device or link dialog.
 */
package com.dalteren.intermapper.action;

import com.dalteren.intermapper.AttachNotificationDialog;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Interface;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.NotifyInfo;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;

public class AttachNotificationAction extends SelectedAction {
	/*==========================================
	 * PUBLIC CONSTRUCTORS
	 *==========================================
	 */
	public AttachNotificationAction(CIMDocPanel docPanel) {
		super("attach-device-notification",docPanel);
	}

	/*==========================================
	 * OVERRIDDEN METHODS
	 *==========================================
	 */
	public boolean supportsListView() {
		return true;
	}

	public void setEnabled(boolean enabled) {
		boolean isEnabled = enabled;

		if (isEnabled) {
			// Without a map the action keeps whatever state was requested; with one it stays off
			// unless the panel is connected, has a selection and at least one selected entry is
			// non-null. The loop stops at the first such entry.
			if (map != null) {
				isEnabled = false;
				if (!docPanel.isSelectionEmpty() && docPanel.isConnected()) {
					final Iterator<DeviceListEntry> itr = docPanel.getSelectedDevices();
					while (!isEnabled && itr.hasNext()) {
						isEnabled = (itr.next() != null);
					}
				}
			}
		}

		super.setEnabled(isEnabled);
	}

	public void actionPerformed(ActionEvent evt) {
		if (!docPanel.isSelectionEmpty()) {
			final List<Object> deviceIDs = docPanel.getSelectedDeviceIDs();
			if (!deviceIDs.isEmpty()) {
				final Component comp = docPanel.getCurrentView();
				NotifyInfo.NotifyChangeListener listener = null;

				// The current view becomes the listener only if it implements
				// NotifyChangeListener; otherwise null is passed on.
				if (comp instanceof NotifyInfo.NotifyChangeListener) {
					listener = (NotifyInfo.NotifyChangeListener)comp;
				}

				attachNotification_Device(docPanel,map,deviceIDs,listener);
			}
		}
	}

	public static void attachNotification_Link(Component parent, Map map, List<Object> linkIDs, Interface.LinkUpdateListener updateListener) {
		final IMConnection server = map.getServer();
		// A missing or disconnected server, or a null or empty ID list, gives a beep and no
		// dialog.
		if ((server == null) || !server.isConnected() || (linkIDs == null) || linkIDs.isEmpty()) {
			map.getToolkit().beep();
			return;
		}

		AttachNotificationDialog.showDialog_Link(parent,map,linkIDs,updateListener);
	}

	public static void attachNotification_Device(Component parent, Map map, List<Object> deviceIds, NotifyInfo.NotifyChangeListener listener) {
		final IMConnection server = map.getServer();
		// Same guard as the link variant: a beep and no dialog.
		if ((server == null) || !server.isConnected() || (deviceIds == null) || deviceIds.isEmpty()) {
			map.getToolkit().beep();
			return;
		}

		AttachNotificationDialog.showDialog_Device(parent,map,deviceIds,listener);
	}
}
