/*
 * STAND-IN: part of the stand-in monitoring server (see StandInServer): the chart requests: charts, datasets, disk usage, retention policies.
 * StandInServer's dispatch calls handle() first for every request.
 */
package standin;

import org.w3c.dom.Element;

final class ChartRequests {
	private ChartRequests() {
	}

	/** Answers the request if it is one of this area's; false lets the dispatch go on. */
	static boolean handle(StandInServer server, StandInServer.Session session, Element req) {
		return false;
	}
}
