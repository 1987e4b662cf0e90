/*
 * Adds probe group devices by reusing the add-device flow of DeviceAddAction with a dialog whose
 * probe is fixed to the probe group probe. setEnabled makes the action available only when the
 * map's server is connected and its protocol version is at least
 * GroupDevicesAction.COLLECTIONS_SUPPORTED_VERSION. actionPerformed chooses a location and
 * constructs the dialog, which configures and shows itself.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.AddDeviceDialog;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.ProbeData;
import com.dalteren.intermapper.action.GroupDevicesAction;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.util.Version;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Extension of DeviceAddAction to add Probe Groups, i.e. Devices
 * using the probe group probe, which cannot be changed in the dialog.
 */
public class EmptyDeviceAddAction extends DeviceAddAction {
	
	/**
	 * Probe preselected in every dialog opened here and shown under EMPTY_PROBE_NAME.
	 */
	private static final ProbeData EMPTY_PROBE = new ProbeData("com.dalteren.probegroup", "0");
	private static final String EMPTY_PROBE_NAME = "Probe Group";

	public EmptyDeviceAddAction(CIMDocPanel panel) {
		super("add-empty-device", panel);
        
        // remove the keyboard accelerator
        putValue(Action.ACCELERATOR_KEY, null);
	}

	@Override
	public void setEnabled(boolean b) {
		Map mMap = getMap();
		if (b && mMap != null) {
            IMConnection server = mMap.getServer();
            if (server != null && server.isConnected()) {
                Version v = server.getProtocolVersion();
                // A server that reports no protocol version is treated as not supporting probe
                // groups.
                b = v != null && v.compareTo(GroupDevicesAction.COLLECTIONS_SUPPORTED_VERSION) >= 0;
            }
            else
                b = false;
        }
		else
			b = false;
		
		super.setEnabled(b);
	}

    @Override
	public void actionPerformed(ActionEvent evt) {
		Map mMap = getMap();
		
		if (mMap != null && mMap.isEnabled() && mMap.isEditing()) {
			Point p;
			
			// From a popup menu, the new device goes where the user clicked, shifted by the map's
			// offsets; otherwise the map supplies its next vertex location.
			if (isFromPopupMenu(evt)) {
				p = mMap.getContextPoint();
				p.x += mMap.getOffsetX();
				p.y += mMap.getOffsetY();
			} else {
				p = mMap.getNextVertexLocation();
			}
			
			new ProbelessAddDeviceDialog(docPanel, mMap, "", p);
		}
	}
	
	@Override
	protected boolean isDocumentModal() {		
		return true;
	}
	
	private static class ProbelessAddDeviceDialog extends AddDeviceDialog {
		ProbelessAddDeviceDialog(Component c, Map m, String addresses, Point location) {
			
			super(c, m, addresses, location);
			
			setTitle(GUIResources.getText("title", "Add Probe Groups"));
			
			// Probe editing is locked, so the user cannot switch away from the probe group probe.
			addDevicePane.setAllowProbeEdit(false);

			// Set the internal state.
			addDevicePane.initSelection();
			
			// The probe is set before setVisible, which is the last step of construction.
			addDevicePane.setSelectedProbe(EMPTY_PROBE, EMPTY_PROBE_NAME);
						
			setVisible(true);
		}
	}
}
