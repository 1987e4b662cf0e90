/*
 * Builds list entries for network interfaces from either an edge or an interface, and maps
 * acknowledged status strings onto numeric status codes with the ack flag set.
 */
package com.dalteren.intermapper.vertexlist;

import com.dalteren.intermapper.Interface;
import com.dalteren.intermapper.graph.Edge;

public final class InterfaceListEntry
		extends AlertableListEntry {

	private InterfaceListEntry(Object id, String name, Object IMID) {
		super(id, IMID, name, null);
	}
	
	public InterfaceListEntry(Edge edge) {
		this (edge.getID(), edge.toString(), edge.getID());
	}
	
	/**
	 * The edge ID serves as the entry ID, while the IMID falls back to the interface's own ID when
	 * there is no edge ID.
	 */
	public InterfaceListEntry(Interface interphace) {
		this(
			interphace.getEdgeID(), interphace.getName(),
			interphace.getEdgeID() != null ? 
				interphace.getEdgeID() : interphace.getID());
	}
	
	@Override
	public final void setStatus(String status) {
		boolean doAck = true;
		// The five ack statuses set codes 4 to 8 and mark the entry acknowledged; any other string
		// goes to the superclass and leaves the ack flag untouched.
		if ("ackwarning".equals(status)) {
			super.setStatus(4);
		} else if ("ackalarm".equals(status)) {
			super.setStatus(5);
		} else if ("ackcritical".equals(status)) {
			super.setStatus(6);
		} else if ("ackdown".equals(status)) {
			super.setStatus(7);
		} else if ("ackadmdn".equals(status)) {
			super.setStatus(8);
		} else {
			super.setStatus(status);
			doAck = false;
		}
		if (doAck) {
			setAck(true);
		}
	}
}
