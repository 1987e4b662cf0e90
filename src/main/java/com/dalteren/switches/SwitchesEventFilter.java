package com.dalteren.switches;

/**
 * This class allows users to uniquely identify a given packet id and command type.
 * The event filter can then be used to register a listener to a given packet.
 */
public class SwitchesEventFilter {
	/**
	 * Wildcard signifying that any <code>SwitchesConnection</code> packet ID should be matched.
	 */
	public static final long ANY_ID = Long.MIN_VALUE;
	
	// private instance data
	private final long ID;
	private final long command;
	
	/**
	 * Creates an event filter that matches the command type but allows any ID to be matched.
	 */
	SwitchesEventFilter (final long cmd) {
		this(ANY_ID, cmd);
	}
	
	/**
	 * Creates an event filter uniquely identifying the given id and command type.
	 */
	SwitchesEventFilter (final long id, final long cmd) {
		ID = id;
		command = cmd;
	}
	
	/**
	 * Indicates whether the given packet matches the filter.
	 * @param pkt The packet to compare.
	 * @return <code>true</code> if the packet matches the filter, 
	 * <code>false</code> otherwise.
	 * @see #ANY_ID
	 */
	public boolean matches (final SwitchesPacket pkt) {
		// Any negative ID acts as a wildcard here, not only ANY_ID, yet equals still tells such
		// filters apart.
		return (command == pkt.getCommand() &&
				(ID < 0 || ID == pkt.getID()));
	}
	
	// Object section
	public boolean equals (final Object o) {
		boolean equal;
		if (o instanceof SwitchesEventFilter) {
			SwitchesEventFilter key = (SwitchesEventFilter)o;
			equal = (key.ID == ID && key.command == command);
		} else
			equal = false;
		
		return equal;
	}
	
	public int hashCode () {
		// Mixes both fields and folds the 64 bits to 32, staying consistent with the two fields
		// equals compares.
		long bits = ID;
		bits ^= (command * 31);
		return (((int)bits) ^ ((int)(bits >> 32)));
	}
}
