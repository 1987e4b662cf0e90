/*
 * Starts a direct data import on the pane's server. Enabling follows only the base
 * connected-server rule, with no version or modal check.
 */
package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.intermapper.vertexlist.DeviceListPane;

import java.awt.event.ActionEvent;

public class ImportDataAction extends DeviceListAction
{
	public ImportDataAction(DeviceListPane dlw)
	{
		super("import-direct", dlw);
	}


	public void actionPerformed(ActionEvent evt)
	{
		com.dalteren.intermapper.action.ImportDataAction.importData(deviceListPane.getServer());
	}
}
