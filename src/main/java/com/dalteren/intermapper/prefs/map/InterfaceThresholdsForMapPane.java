/*
 * Embeds an interface-threshold editor scoped to one map in a map-settings pane, and forwards
 * apply, cancel and refresh to it. The editor is created at map context level for all threshold
 * types, with the map's ID given both as its identifier and as the only entry of its target list.
 */
package com.dalteren.intermapper.prefs.map;

import com.dalteren.gui.swing.TabularLayout;
import com.dalteren.intermapper.AbstractInterfaceThresholdPane;
import com.dalteren.intermapper.InterfaceThresholdPane;
import com.dalteren.intermapper.Map;

import java.util.ArrayList;
import java.util.List;

public class InterfaceThresholdsForMapPane extends AbstractMapSettingsPane {

	final InterfaceThresholdPane internThreshPane;

	public InterfaceThresholdsForMapPane(Map m) {
		super(m);
		TabularLayout layout = new TabularLayout(this, 1, 1);

		// A one-element list, so the editor edits thresholds for this single map only.
		List<String> list = new ArrayList<>();
		list.add(m.getID().toString());
		internThreshPane =
				new InterfaceThresholdPane(m.getServer(), m.getID().toString(), list,
						AbstractInterfaceThresholdPane.ContextLevel.MAP,
						AbstractInterfaceThresholdPane.ThresholdType.ALL);

		layout.addComponent(0, internThreshPane);
	}

	@Override
	public void applyChanges() {
		internThreshPane.applyChanges(null);
	}

	@Override
	public void cancelChanges() {
		internThreshPane.cancelChanges(null);
	}

	@Override
	public String getName() {
		return "alerting_threshold";
	}

	@Override
	public void refresh() {
		internThreshPane.refresh();
	}

}
