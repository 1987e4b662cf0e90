package com.dalteren.intermapper.action;

import com.dalteren.intermapper.AttachNotificationDialog;
import com.dalteren.intermapper.CIMDocPanel;

import java.awt.event.ActionEvent;
import java.util.List;

public class DefaultNotificationAction extends EditAction
{
	public DefaultNotificationAction( CIMDocPanel dp )
	{
		super( "set-default-notification", dp );
	}
///////////////////////////////////////////////////////////
	public void actionPerformed( ActionEvent e )
	{
		// The cast to List selects the List overload of the dialog constructor. The dialog is
		// created only for its side effect.
		new AttachNotificationDialog( map, (List)null );
	}
}
