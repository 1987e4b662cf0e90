/*
 * Opens the notification attachment dialog for the document panel's map, passing null for both
 * trailing arguments so the dialog works on the map itself rather than on any chosen devices.
 */
package com.dalteren.intermapper.action;

import com.dalteren.intermapper.AttachNotificationDialog;
import com.dalteren.intermapper.CIMDocPanel;

import java.awt.event.ActionEvent;

public class DefaultNotificationAction extends EditAction
{
	public DefaultNotificationAction( CIMDocPanel dp )
	{
		super( "set-default-notification", dp );
	}
///////////////////////////////////////////////////////////
	public void actionPerformed( ActionEvent e )
	{
		// No device list: the dialog edits the map's default notifiers.
		AttachNotificationDialog.showDialog_Device( docPanel, map, null, null );
	}
}
