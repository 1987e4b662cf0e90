package com.dalteren.intermapper.prefs.vertex;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.intermapper.net.IMConnection;

/**
 * The pane that shows the vertex thresholds for a Probe Group.
 *
 */
public class ProbeGroupThresholdsPane extends DeviceThresholdsPane {

	public ProbeGroupThresholdsPane(IMConnection server, Object mID, Object vertexID) {
		super(server, mID, vertexID);
		
		// The inherited instructions are replaced with text pointing users to per-probe
		// thresholds.
		LabelPane instructionsPane = thresholdPane.getInstructionsPane();
		instructionsPane.setText(GUIResources.getText("label",
				"You cannot edit thresholds for a Probe Group. You can go to the Probes tab, right click a probe, and select the Info Window. Its Thresholds tab allows you to set thresholds for the individual probe."));
	}

	/**
	 * Do nothing. We hide all of the controls in the DeviceThresholdsPane, so we never
	 * refresh its contents.
	 */
	@Override
	public void refresh(VertexInfo info) {
	}
	
	/**
	 * Hide all of the controls in the DeviceThresholdsPane, since there isn't anything to edit
	 * for the Probe Group.
	 */
	@Override
	public void refresh() {
		thresholdPane.hideAllControls();
	}

	/**
	 * The thresholds pane is not editable for Probe Groups.
	 */
	@Override
	public void setEditable(final boolean editable) {
		// Always passes false, so no caller can make a probe group's thresholds editable.
		super.setEditable(false);
	}
}
