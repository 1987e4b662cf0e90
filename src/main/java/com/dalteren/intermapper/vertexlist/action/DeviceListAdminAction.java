/*
 * Limits device list actions to administrators. setEnabled adds a check that the connected
 * server's user stack reports admin rights, and a "privs" change from that stack re-runs the
 * check, while other events go to the base handling.
 */
package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.intermapper.UserStack;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DeviceListPane;

import java.beans.PropertyChangeEvent;

public abstract class DeviceListAdminAction extends DeviceListAction
{
	public DeviceListAdminAction(String name, DeviceListPane pane)
	{
		super(name, pane);

		// Listening to the server's users lets privilege changes reach propertyChange.
		IMConnection imc = pane.getServer();
		if (imc != null)
			imc.getUsers().addPropertyChangeListener(propertyChangeDelegate);
	}	


	public void setEnabled(boolean b)
	{
		boolean isEnabled = b;
		if (isEnabled)
		{
			isEnabled = false;
		
			if (deviceListPane.isConnected())
			{
				IMConnection server = deviceListPane.getServer();
				if ((server != null) && server.isConnected())
				{
					UserStack users = server.getUsers();
					isEnabled = (users != null) && users.isAdmin();
				}
				
			} // End if the pane is connected to its server
			
		} // End if we are enabling the action
		
		super.setEnabled(isEnabled);
	}
	
	
	public void propertyChange(PropertyChangeEvent evt)
	{
		String type = evt.getPropertyName();
		// Passes true so that setEnabled decides from the current rights.
		if ("privs".equalsIgnoreCase(type))
			setEnabled(true);
		else
			super.propertyChange(evt);
	}
} // End class DeviceListAdminAction
