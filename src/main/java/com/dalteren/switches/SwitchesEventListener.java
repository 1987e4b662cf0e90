package com.dalteren.switches;

/**
 * Implemented by classes that want to receive information about network events.
 */
public interface SwitchesEventListener {    
	/**
	 * Handles the event that was passed in. 
	 */
	public void eventReceived (final SwitchesPacket pkt);
}
