/*
 * STAND-IN: part of the stand-in monitoring server (see StandInServer): the settings requests: server settings, users and groups, notifiers, connected clients, diagnostics, raw commands.
 * StandInServer's dispatch calls handle() first for every request.
 */
package standin;

import org.w3c.dom.Element;

final class SettingsRequests {
	private SettingsRequests() {
	}

	/** Answers the request if it is one of this area's; false lets the dispatch go on. */
	static boolean handle(StandInServer server, StandInServer.Session session, Element req) {
		return false;
	}
}
