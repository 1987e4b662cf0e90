/*
 * Per-edge action that opens the link notification dialog. It is offered only for edges that are
 * not user-defined when the server reports version 6.0 or newer. The static entry point checks the
 * connection and the ID list again and beeps instead of opening the dialog when either is
 * unusable.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.intermapper.AttachNotificationDialog;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.graph.graph2d.Edge2D;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.net.IMConnection;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

public class Edge2DAttachNotificationAction
extends Edge2DAction {
	/**
	 * Stored after the super constructor returns, so it is still null during the setEnabled calls
	 * made from that constructor.
	 */
	private Graph2D graph;

	public Edge2DAttachNotificationAction(Graph2D graph, Edge2D edge) {
		super(graph, edge, "attach-link-notification");
		this.graph = graph;
	}

	/**
	 * @see javax.swing.Action#setEnabled(boolean)
	 */
	public void setEnabled(boolean b) {
		// A null edge, a user-defined edge or a server older than 6.0 keeps the action disabled.
		Edge2D e = getEdge();
		super.setEnabled(b &&
				(e != null) &&
				!e.isUserDefined() &&
				isServerMinVersion("6.0"));
	}

	public void actionPerformed(ActionEvent evt) {
		Map map = getMap();
		Edge2D edge = getEdge();
		// The graph is passed as the dialog's parent component, and the edge's ID is wrapped as a
		// one-element list.
		attachNotification_Link(graph, map, Arrays.asList(edge.getID()));
		dispose();
	}

	public static void attachNotification_Link(Component c, Map m, List<Object> linkIds) {
		IMConnection connection = m.getServer();
		// An unconnected server or an empty ID list gives an audible beep from the map's toolkit
		// instead of a dialog.
		if (connection == null || !connection.isConnected() || linkIds.isEmpty()) {
			m.getToolkit().beep();
		} else {
			AttachNotificationDialog.showDialog_Link(c,
					m, linkIds, 
					null);
		}
	}
}
