/*
 * Swing action that opens the add-device dialog for the panel's map. When the action comes from a
 * popup menu, it also passes the context point as a location.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.gui.swing.MenuBuilder;
import com.dalteren.intermapper.AddDeviceDialog;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.action.EditAction;

import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

public class DeviceAddAction extends EditAction {
	public DeviceAddAction(CIMDocPanel panel) {
		this("add-device", panel);
	}

	protected DeviceAddAction(String name, CIMDocPanel panel) {
		super(name, panel);

		// Bound to '+' together with the modifier MenuBuilder defines as META_KEY.
		putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(Character.valueOf('+'), MenuBuilder.META_KEY));
	}

	public boolean supportsListView(){
		return true;
	}
	public final boolean isDisabledForDetectionMap() {
		return true;
	}

	protected boolean isDocumentModal() {
		return true;
	}

	public void actionPerformed(ActionEvent evt) {
		Point p;
		// The Point returned by getContextPoint is shifted in place by the map's X and Y offsets;
		// no new Point is built.
		if (isFromPopupMenu(evt)) {
			p = map.getContextPoint();
			p.x += map.getOffsetX();
			p.y += map.getOffsetY();
		} else {
			// Outside a popup menu, no position is known, so null goes to AddDeviceDialog.
			p = null;
		}

		AddDeviceDialog.addDevice(docPanel, map, p);
	}
}
