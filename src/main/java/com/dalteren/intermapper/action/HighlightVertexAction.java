/*
 * Opens a map from a server connection and scrolls it to show a given vertex. The static
 * showVertex is the entry point, and actionPerformed does nothing. It finds the map's name in the
 * users' open map lists and opens the map through Chooser.openMap, passing a VertexShowHelper as
 * change listener. When a ServerNode reports a change, the helper calls showVertex again, up to
 * three attempts counted in the helper.
 */
package com.dalteren.intermapper.action;

import com.dalteren.intermapper.CIMDocFrame;
import com.dalteren.intermapper.Chooser;
import com.dalteren.intermapper.ListEntry;
import com.dalteren.intermapper.MapList;
import com.dalteren.intermapper.ServerNode;
import com.dalteren.intermapper.User;
import com.dalteren.intermapper.UserStack;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.net.IMConnection;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *
 * If the map window is not yet showing, the vertex is shown
 * once the window has opened, so that it is not scrolled
 * before the window's contents are rendered.
 *
 */
@SuppressWarnings("serial")
public class HighlightVertexAction extends AbstractAction {

	public HighlightVertexAction () {
		super("highlight-vertex");
	}

	public void actionPerformed (ActionEvent evt) {
	}

	public static void showVertex (Object vertexID, Object mapID, IMConnection connection) {
		showVertex(new VertexShowHelper(vertexID, mapID, connection));
	}

	/**
	 * Checks users 0 through getUserLevel() inclusive while holding the stack's lock, so a level
	 * of 1 searches users 0 and 1. The first open map list containing the ID supplies the name;
	 * otherwise the ID's string is used, and a null ID gives null.
	 */
	private static String getMapName (Object value, UserStack users) {
		String mapname = null;
		if (value != null) {
			synchronized (users) {
				int numUsers = users.getUserLevel() + 1;
				for (int i = 0; ((i < numUsers) && (mapname == null)); i++) {
					User u = users.getUser(i);
					if (u.mapListOpen()) {
						MapList maplist = u.getMapList();
						if (maplist != null) {
							ListEntry entry = maplist.findID(value);
							if (entry != null) {
								mapname = entry.getName();
							}
						}
					}
				}
			}
			if (mapname == null) {
				mapname = value.toString();
			}
		}
		return mapname;
	}

	private static void showVertex (VertexShowHelper helper) {
		// The attempt count caps retries: calls made with tries already at 3 return without
		// opening anything.
		if (helper != null && (helper.tries < 3)) {
			// too many attempts can lead to infinite loop if server
			// not responding
			IMConnection connection = helper.connection;
			if (connection != null) {
				Object mapID = helper.mapID;
				String mapname = getMapName(mapID, connection.getUsers());
				// open map and show vertex
				helper.tries++;
				CIMDocFrame mapwin = Chooser.openMap(
										connection.getHost(),
										connection.getPort(),
										mapname,
										mapID,
										helper,
										null);
				if (mapwin != null) {
					Graph2D map = mapwin.getMap();
					Object vertexID = helper.vertexID;
					// If the window is showing but the map is disabled, the vertex is not shown.
					if (!mapwin.isShowing()) {
						// not completely rendered
						// wait until mapwin opens to avoid premature scroll exception
						mapwin.addWindowListener(new VertexShower(mapwin, vertexID));
					} else if (map.isEnabled()) {
						mapwin.showVertex(vertexID);
					}
				}
			}
		}
	}

	private static class VertexShowHelper implements ChangeListener {

		final Object vertexID, mapID;
		final IMConnection connection;
		int tries;

		VertexShowHelper (Object vid, Object mid, IMConnection conn) {
			vertexID = vid;
			mapID = mid;
			connection = conn;
			tries = 0;
		}

		public void stateChanged (ChangeEvent evt) {
			Object source = evt.getSource();
			// Only changes from a ServerNode trigger a retry; other sources are ignored.
			if (source instanceof ServerNode) {
				showVertex(this);
			}
		}
	}

	private static class VertexShower extends WindowAdapter {

		private final Object vertexID;
		private final CIMDocFrame mapWin;

		VertexShower (CIMDocFrame mapwindow, Object id) {
			vertexID = id;
			mapWin = mapwindow;
		}

		/**
		 * @see WindowAdapter
		 */
		public void windowOpened (WindowEvent evt) {
			Window win = evt.getWindow();
			// The listener removes itself, so the vertex is shown only on the window's first open.
			win.removeWindowListener(this);
			mapWin.showVertex(vertexID);
		}
	}

}
