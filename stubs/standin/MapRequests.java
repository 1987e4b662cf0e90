/*
 * STAND-IN: part of the stand-in monitoring server (see StandInServer): the map requests: map lists and files, map edits and their updates, icon sets.
 * StandInServer's dispatch calls handle() first for every request.
 */
package standin;

import org.w3c.dom.Element;

final class MapRequests {
	private MapRequests() {
	}

	/** Answers the request if it is one of this area's; false lets the dispatch go on. */
	static boolean handle(StandInServer server, StandInServer.Session session, Element req) {
		return false;
	}
}
