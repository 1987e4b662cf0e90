/*
 * Acknowledges link alerts. The instance action wraps its one edge in a list and hands it to the
 * static acknowledgeByEdges. The two public static entry points turn edges or interfaces into
 * InterfaceListEntry rows tagged with the map ID, and the shared helper opens an AckMsgDialog over
 * the active window. A private method can also ask the server asynchronously for acknowledged
 * interfaces and print them to standard error.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Interface;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.action.AckMsgDialog;
import com.dalteren.intermapper.graph.Edge;
import com.dalteren.intermapper.graph.graph2d.Edge2D;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.AlertableListEntry;
import com.dalteren.intermapper.vertexlist.InterfaceListEntry;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Edge2DAcknowledgeAction extends Edge2DAction {
	private static final boolean DO_DEBUG = false;

	public Edge2DAcknowledgeAction(Graph2D graph, Edge2D edge) {
		super(graph, edge, "acknowledge-edge");
	}

	/**
	 * isEnabledFor returns true for every edge, so enabling depends only on the base class's map
	 * checks.
	 */
	public void setEnabled(boolean b) {
		super.setEnabled(b && isEnabledFor(getEdge()));
	}

	/**
	 * Runs asynchronously through a listener: it prints only when the response code is OK and the
	 * value is a non-empty LinkedList, and it ignores updates.
	 */
	private void verifyEnumerationOfAckedLinks(Map map) {
		IMConnection connection = map.getServer();
		connection.enumAckedInterfaces(map, null, new KaliEventListener() {
			public final void handleKaliResponse(KaliResponse event) {
				if (event.getResponseCode() == KaliResponse.OK) {
					Object result = event.getValue();
					if (result instanceof LinkedList) {
						if (((LinkedList<?>)result).size() > 0) {
							System.err.println("There are currently " + ((LinkedList<?>)result).size() + " acknowledged links");
							int k = 1;
							// The unchecked cast assumes every element is an Interface; any other
							// element type would throw ClassCastException inside the listener.
							for (Interface i: (LinkedList<Interface>)result) {
								System.err.println("interfaces[" + k++ + "]: " + i);
							}
						}
					}
				}
			}

			public final void handleKaliUpdate(KaliUpdate event){			
			}
		});
	}

	/**
	 * The map must be present and enabled, and the map's window ancestor becomes the dialog's
	 * owner component. A null update listener is passed. dispose runs on every path, including
	 * when nothing was acknowledged, so the action is detached from the map afterwards.
	 */
	public void actionPerformed(ActionEvent evt) {
		Edge2D edge = getEdge();
		if (isEnabledFor(edge)) {
			Map map = getMap();
			if (map != null && map.isEnabled()) {
				acknowledgeByEdges(map.getWindowAncestor(), map.getID(), map.getServer(), Collections.singletonList((Edge)edge), null);
			}
		}
		dispose();
	}

	/**
	 * The typed local makes the null argument a CIMDocPanel at compile time, which fixes the
	 * constructor overload that is chosen. No doc panel is passed, and the dialog is owned by the
	 * window that WindowManager finds as active for the component.
	 */
	private static void helper(Component c, IMConnection connection, List<AlertableListEntry> alertables, Interface.LinkUpdateListener infUpdateListener) {
		Window win = WindowManager.getActiveWindow(c);
		CIMDocPanel nullPanel = null;
		new AckMsgDialog(win, nullPanel, connection, alertables, infUpdateListener);
	}

	/**
	 * Each edge becomes one entry tagged with the graph ID; an empty list still opens the dialog,
	 * with no entries.
	 */
	public static void acknowledgeByEdges(Component c, Object graphID, IMConnection connection, List<Edge> edges, Interface.LinkUpdateListener infUpdateListener) {
		List<AlertableListEntry> alertables = new LinkedList<AlertableListEntry>();
		for (Edge edge: edges) {
			AlertableListEntry alertable = new InterfaceListEntry(edge);
			alertable.setMap(graphID);
			alertables.add(alertable);
		}
		helper(c, connection, alertables, infUpdateListener);
	}

	/**
	 * Unlike the edge variant, each entry also receives the interface's current status as a
	 * string, and a null status here would throw NullPointerException.
	 */
	public static void acknowledgeByInterfaces(Component c, Object graphID, IMConnection connection, List<Interface> interfaces, Interface.LinkUpdateListener infUpdateListener) {
		List<AlertableListEntry> alertables = new LinkedList<AlertableListEntry>();
		for (Interface iface: interfaces) {
			AlertableListEntry alertable = new InterfaceListEntry(iface);
			alertable.setStatus(iface.getStatus().toString());
			alertable.setMap(graphID);
			alertables.add(alertable);
		}
		helper(c, connection, alertables, infUpdateListener);
	}

	private boolean isEnabledFor(Edge2D edge) {
		return true;
	}

}
