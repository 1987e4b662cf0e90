/*
 * Admin-only device list action that opens the server settings editor for the pane's server and
 * passes the pane along.
 */
package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.intermapper.vertexlist.DeviceListPane;

import java.awt.event.ActionEvent;

public class EditServerSettingsAction extends DeviceListAdminAction
{
	public EditServerSettingsAction(DeviceListPane dlw)
	{
		super("edit-server-settings", dlw);
	}


	public void actionPerformed(ActionEvent evt)
	{
		com.dalteren.intermapper.action.EditServerSettingsAction.editServerSettings(deviceListPane, deviceListPane.getServer());
	}
}
