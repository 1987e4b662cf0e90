/*
 * STAND-IN: part of the stand-in monitoring server (see StandInServer): the device requests: attributes, popups, interfaces, notifiers, acknowledgements, find, SNMP walk, discovery, sounds, imports.
 * StandInServer's dispatch calls handle() first for every request.
 */
package standin;

import org.w3c.dom.Element;

final class DeviceRequests {
	private DeviceRequests() {
	}

	/** Answers the request if it is one of this area's; false lets the dispatch go on. */
	static boolean handle(StandInServer server, StandInServer.Session session, Element req) {
		return false;
	}
}
