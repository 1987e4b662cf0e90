package com.dalteren.intermapper.net;

/**
* The implementor will receive connection-related updates.
 */
public interface
ConnectionListener
{
	/**
	*  Receives notification of any kind of connection change, including: connect, disconnect, data change, etc.
	 */
	void connectionChanged(ConnectionChangeEvent evt);

}
