/*
 * Creates a new map on the server, either from this action or through the static helper from any
 * component, and shows an error dialog when no connection is available.
 */
package com.dalteren.intermapper.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.NewMapConstructor;
import com.dalteren.intermapper.net.IMConnection;

import java.awt.Component;
import java.awt.event.ActionEvent;

/**
 * This Action allows the user to create a new map on the server.
 */
public class CreateMapAction extends AdminAction  {

	public CreateMapAction(CIMDocPanel panel) {
		super("create-map", panel);
	}

	@Override
	public boolean supportsListView() {
		return true;
	}

	public void actionPerformed(ActionEvent evt) {
		createMap(docPanel, getConnection());
	}

	/**
	 * Static, so it needs no action instance; only a null connection is rejected, a non-null one
	 * is handed to NewMapConstructor without checking whether it is connected, and the constructed
	 * object is not kept.
	 */
	public static void createMap(Component component, IMConnection server) {
		if (server == null) {
			OptionDialogFactory.showMessageDialog(
				component,
				GUIResources.getText("errors", "Unable to create a new Map."),
				GUIResources.getText("errors", "You must be connected to an InterMapper server in order to create a new Map."),
				GUIResources.getText("errors", "New Map Error"),
				0);
		} else {
			new NewMapConstructor(server);
		}
	}
}
