/*
 * Carries only the connection that changed, stored as the event source and cast back to
 * IMConnection by getConnection.
 */
package com.dalteren.intermapper.net;

import java.util.EventObject;

/**
*  This is an event class used to convey connection state change events.  The actual information conveyed is limited to which connection changed.
 */
public class
ConnectionChangeEvent
	extends EventObject
{
	public
	ConnectionChangeEvent(IMConnection connection)
	{
		super(connection);
	}

	/**
	*  Gets the connection that changed.
	 */
	public IMConnection
	getConnection()
	{
		return ( (IMConnection)getSource() );
	}

}
