/*
 * Turns mouse events on a vertex component into map behaviour. A press records where it happened
 * and picks a mouse task: a pan scroll, the popup menu, or the vertex's own click task. Drags then
 * feed that task or start a vertex drag, and a release stops the task and clears the press state.
 * The fields mouseTask, rawLocation and pressLocation carry state from press through drag to
 * release, so the handlers rely on that order; setActions must run before any popup menu can
 * appear.
 */
package com.dalteren.intermapper.graph.graph2d.mouse;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.intermapper.Chooser;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.action.HelperAppAction;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.action.SelectAdjacentAction;
import com.dalteren.intermapper.net.IMConnection;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * This MouseListener gets added to any vertex representations and is responsible for creating
 * Graph2DMouseTask objects which do stuff like initiate a drag. It also handles stopping the
 * active Graph2DMouseTask object.
 */

@SuppressWarnings("serial")
public class Vertex2DMouseListener extends MouseInputAdapter {
	/**
	 * Only when all three modifiers are held together does mousePressed print the event source to
	 * debug output.
	 */
	private static final int SPECIAL_MASK =
		Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | // Ctrl or Command
			InputEvent.SHIFT_MASK | // Shift
			InputEvent.ALT_MASK // Alt or option
	;
	/**
	 * Used to build the fallback URL when neither the vertex nor the user preference supplies a
	 * double-click target.
	 */
	private static final String INTERNAL_PREFIX = "imremote_action://";

	final private Map map;
	/**
	 * Built by setActions; stays null until then, so popup triggers select the vertex but show no
	 * menu.
	 */
	private Vertex2DMenuTask menuTask;
	private Graph2DMouseTask mouseTask;
	/**
	 * Press point in the vertex's own coordinates, used by mouseDragged to measure how far the
	 * mouse moved.
	 */
	private Point rawLocation;
	/**
	 * Press point in screen coordinates when the event has a component; it seeds Vertex2DDragTask.
	 */
	private Point pressLocation;

	public Vertex2DMouseListener(Map m) {
		map = m;
	}

	/**
	 * mousePressed: check for pan, selection and create the mouseTask object.
	 */

	public void mousePressed(MouseEvent e) {
		// Locations are recorded even when the map is disabled, but mouseTask is cleared first so
		// no stale task survives this press.
		mouseTask = null;
		pressLocation = e.getPoint();
		if (e.getComponent() != null) {
			// Copied before conversion because convertPointToScreen changes pressLocation in
			// place.
			rawLocation = new Point(pressLocation);
			SwingUtilities.convertPointToScreen(pressLocation, e.getComponent());
		} else {
			rawLocation = pressLocation;
		}

		if (!map.isEnabled()) {
			return;
		}

		if (Graph2D.MOUSE_EVT_DEBUG > 0) {
			CDebug.out("Vertex2DMouseListener.mousePressed: " + e.paramString());
			if (Graph2D.MOUSE_EVT_DEBUG >= 2) {
				Thread.dumpStack();
			}
		}
		if ((e.getModifiers() & SPECIAL_MASK) == SPECIAL_MASK) { // if special mod key
			CDebug.out(e.getSource());
		}
		Component source = e.getComponent();

		if (isPanEvent(e)) {
			if (Graph2D.MOUSE_EVT_DEBUG > 0) {
				CDebug.out("\tVertex2DMouseListener.mousePressed:\tpan: " + e);
			}
			int x = source.getX();
			int y = source.getY();
			// Adds the vertex's own x/y so the event is expressed in the parent's coordinates,
			// which is what the scroll task tracks.
			e.translatePoint(x, y);
			mouseTask = new Graph2DDragScrollTask(map, e);
		} else {
			Graph2DMouseTask mapTask = map.getMouseTask();
			if (mapTask != null) {
				int x = source.getX();
				int y = source.getY();
				// A task left running on the map is stopped with parent-relative coordinates, then
				// the event is shifted back so the code below still sees vertex-local points.
				e.translatePoint(x, y);
				map.setMouseTask(null);
				mapTask.stopTracking(e);
				e.translatePoint(-x, -y);
			}
			Vertex2D vertex = (Vertex2D) source;
			if (e.isPopupTrigger()) {
				if (!map.isSelected(vertex)) {
					selectVertex(map, vertex, e);
				}
				if (menuTask != null) {
					if (Graph2D.MOUSE_EVT_DEBUG > 0) {
						CDebug.out("\tVertex2DMouseListener.mousePressed:\tshowMenu: " + e);
					}
					menuTask.show(e);
				} else if (Graph2D.MOUSE_EVT_DEBUG > 0) {
					CDebug.out("\tVertex2DMouseListener.mousePressed:\tmenuTask is NULL!!!");
				}
				// Remembering the menu task makes mouseReleased take its stop-tracking branch for
				// this press.
				mouseTask = menuTask;
			} else {
				int modifiers = e.getModifiers();
				if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() <= 1) {
					if (!map.isEditing()) {
						// Plain left press outside editing mode opens the map's popup window at
						// the screen point; a modifier or a hidden vertex skips it.
						if ((modifiers & (MouseEvent.SHIFT_MASK | MouseEvent.ALT_MASK | MouseEvent.CTRL_MASK | MouseEvent.META_MASK)) == 0 && vertex.isShowing()) {
							Point p = vertex.getLocationOnScreen();
							p.translate(e.getX(), e.getY());
							map.loadPopupWindow(p, vertex.getID());
						}
					} else {
						selectVertex(map, vertex, e);
						if ((modifiers & (MouseEvent.SHIFT_MASK | MouseEvent.ALT_MASK | MouseEvent.CTRL_MASK | MouseEvent.META_MASK)) == 0) {
							// Only an unmodified press in editing mode lets the vertex supply its
							// own task; modified presses just change the selection.
							mouseTask = vertex.doClick(e);
						}
					}
				}
			}
		}
		if (Graph2D.MOUSE_EVT_DEBUG > 0) {
			CDebug.out("\tVertex2DMouseListener.mousePressed:\tmouseTask = " + mouseTask);
		}
	}

	/**
	 * mouseReleased: stop tracking the mouse (for drag operation), or show the popup menu / select the vertex.
	 */

	public void mouseReleased(MouseEvent e) {
		if (map.isEnabled()) {
			if (Graph2D.MOUSE_EVT_DEBUG > 0) {
				CDebug.out("Vertex2DMouseListener.mouseReleased: " + e.paramString());
				if (Graph2D.MOUSE_EVT_DEBUG >= 2) {
					Thread.dumpStack();
				}
			}
			Component target = e.getComponent();
			if (e.isPopupTrigger()) {
				if (target.isShowing()) {
					Point p = target.getLocationOnScreen();
					p.translate(e.getX(), e.getY());
					map.releasePopupWindow(p);
					Vertex2D vertex = (Vertex2D) target;
					if (vertex.contains(e.getPoint())) {
						if (!map.isSelected(vertex)) {
							selectVertex(map, vertex, e);
						}
						if (menuTask != null) {
							if (Graph2D.MOUSE_EVT_DEBUG > 0) {
								CDebug.out("\tVertex2DMouseListener.mouseReleased:\tshowMenu: " + e);
							}
							menuTask.show(e);
						} else if (Graph2D.MOUSE_EVT_DEBUG > 0) {
							CDebug.out("\tVertex2DMouseListener.mouseReleased:\tmenuTask is NULL!!!");
						}
					}
				}
			} else if (isPanEvent(e)) {
				// A pan release only restores the cursor; the scroll task is not stopped here.
				map.setCursor(map.getDefaultCursor());
			} else if (!isPanEvent(e)) {
				// The task is stopped in editing mode or when it is the popup menu; if both
				// mouseTask and menuTask are null nothing is stopped.
				if (map.isEditing() || mouseTask == menuTask) {
					if (mouseTask != null) {
						Graph2DMouseTask task = mouseTask;
						task.stopTracking(e);
					}
				} else {
					// Outside editing mode a plain release also ends the popup-window gesture at
					// the release point and applies selection.
					map.setCursor(map.getDefaultCursor());
					if (target.isShowing()) {
						Point p = target.getLocationOnScreen();
						p.translate(e.getX(), e.getY());
						map.releasePopupWindow(p);
						selectVertex(map, (Vertex2D) target, e);
					}
				}
			}
			// Cleared on every release while enabled, so the next drag needs a new press to
			// measure against.
			mouseTask = null;

			pressLocation = null;
			rawLocation = null;
		}
	}

	//
	//	Are we trying to drag a window around? Or accidental?
	//
	private static Long DRAG_THRESHOLD = 5L;

	/**
	 * Returns the squared distance, so it is compared directly with DRAG_THRESHOLD: dx=2, dy=1
	 * gives 5 (not past the threshold), dx=2, dy=2 gives 8 (a drag).
	 */
	private static long distance(Point s, Point t) {
		int dx = s.x - t.x;
		int dy = s.y - t.y;
		return dx * dx + dy * dy;
	}

	public void mouseDragged(MouseEvent e) {
		if (Graph2D.MOUSE_EVT_DEBUG > 0) {
			CDebug.out("Vertex2DMouseListener.mouseDragged: " + e.paramString());
			if (Graph2D.MOUSE_EVT_DEBUG >= 2) {
				Thread.dumpStack();
			}
		}
		Component source = e.getComponent();
		Point c = e.getPoint();
		// Stays -1 when there is no press point, in editing mode, or when anything besides button
		// 1 is held, which makes the threshold test pass at once.
		long d = -1;
		if (rawLocation != null && !map.isEditing() &&
			(e.getModifiersEx() & ~InputEvent.BUTTON1_DOWN_MASK) == 0) {
			d = distance(c, rawLocation);
		}

		if (source.isShowing() && (d < 0 || DRAG_THRESHOLD == null || d > DRAG_THRESHOLD)) {
			Point p = source.getLocationOnScreen();
			p.translate(e.getX(), e.getY());
			// Dragging the popup window takes priority; the mouse task and vertex drag are only
			// tried when the map reports no popup drag.
			if (map.dragPopupWindow(p)) {
				if (Graph2D.MOUSE_EVT_DEBUG > 0) {
					CDebug.out("\tVertex2DMouseListener.mouseDragged:\tpopup drag");
				}
			} else if (mouseTask != null) {
				if (Graph2D.MOUSE_EVT_DEBUG > 0) {
					CDebug.out("\tVertex2DMouseListener.mouseDragged:\tmouseTask drag : " + mouseTask);
				}
				if (mouseTask instanceof Graph2DDragScrollTask) {
					// Only the scroll task gets parent coordinates, matching how it was created in
					// mousePressed.
					int x = source.getX();
					int y = source.getY();
					e.translatePoint(x, y);
				}
				mouseTask.keepTracking(e);
			} else if (map.isEditing()) {
				if (Graph2D.MOUSE_EVT_DEBUG > 0) {
					CDebug.out("\tVertex2DMouseListener.mouseDragged:\tvertex drag");
				}
				if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
					// The first qualifying drag in editing mode creates the drag task; later drag
					// events reach it through the mouseTask branch.
					mouseTask = new Vertex2DDragTask(pressLocation, e, map);
				}
			} else if (Graph2D.MOUSE_EVT_DEBUG > 0) {
				CDebug.out("\tVertex2DMouseListener.mouseDragged:\tNOOP");
			}
		}
	}

	/**
	 * handles client action mouse clicks
	 */

	@Override
	public void mouseClicked(MouseEvent evt) {
		if (Graph2D.MOUSE_EVT_DEBUG > 0) {
			CDebug.out("Vertex2DMouseListener.mouseClicked: " + evt.paramString());
			if (Graph2D.MOUSE_EVT_DEBUG >= 2) {
				Thread.dumpStack();
			}
		}
		if (SwingUtilities.isLeftMouseButton(evt) && evt.getClickCount() > 1) {
			// On Linux an AltGraph double-click is folded into ALT_MASK, which makes doAction
			// ignore it, just as for Alt.
			doAction(
				(Vertex2D) evt.getComponent(),
				evt.getModifiers() |
					(CUtils.isLinux ? (evt.isAltGraphDown() ? MouseEvent.ALT_MASK : 0) : 0));
		} else if (isPanEvent(evt)) {
			Vertex2D vertex = (Vertex2D) evt.getComponent();
			Rectangle visibleRect = map.getVisibleRect();
			Rectangle vertexBounds = vertex.getBounds();
			float scale = map.getScale();
			// Centers the view on the vertex: bounds are shifted by the map offset, scaled, then
			// half the visible size is subtracted. For example, x=100, width=20, offset 0, scale 2
			// and visible width 400 give (110*2)-200 = 20.
			visibleRect.x = (int)((vertexBounds.x - map.getOffsetX() + (vertexBounds.width / 2)) * scale) - (visibleRect.width / 2);
			visibleRect.y = (int)((vertexBounds.y - map.getOffsetY() + (vertexBounds.height / 2)) * scale) - (visibleRect.height / 2);
			map.scrollRectToVisible(visibleRect);
		}
	}

	/**
	 * mouseMoved: continue the mouseTask object (update feedback)
	 */

	@Override
	public void mouseMoved(MouseEvent e) {
		if (Graph2D.MOUSE_EVT_DEBUG > 0) {
			CDebug.out("Vertex2DMouseListener.mouseMoved: " + e.paramString());
			if (Graph2D.MOUSE_EVT_DEBUG >= 2) {
				Thread.dumpStack();
			}
		}
		Graph2DMouseTask mapTask = map.getMouseTask();
		if (mapTask != null) {
			Component source = e.getComponent();
			int x = source.getX();
			int y = source.getY();
			e.translatePoint(x, y);
			// Moves with no button down still feed any task the map holds, shifted into parent
			// coordinates like a press.
			mapTask.keepTracking(e);
		}
	}

	public void setActions(ActionMap actions) {
		if (actions == null) {
			menuTask = null;
		} else {
			menuTask = new Vertex2DMenuTask(actions);
		}
	}

	/**
	 * Replaces the first $SAMEHOST$ found at or after startIndex with the server host. A match at
	 * index 0 is left alone, and the URL comes back unchanged when there is no server. A host
	 * containing ':' without brackets, such as fe80::1, becomes [fe80::1].
	 */
	String translateSameHost(String url, int startIndex) {
		String str;
		if (startIndex < 0) {
			startIndex = 0;
		}
		int samehostIndex = url.indexOf("$SAMEHOST$", startIndex);
		if (samehostIndex > 0) {
			IMConnection connection = map.getServer();
			if (connection != null) {
				StringBuilder builder = new StringBuilder(url.length() + 10);
				builder.append(url);
				String host = connection.getHost();
				// IPv6 literals need brackets in a URL
				if (host.matches(".*:.*") && !host.matches("^\\[.+\\]")) {
					host = "[" + host + "]";
				}
				builder.replace(samehostIndex, samehostIndex + "$SAMEHOST$".length(), host);
				str = builder.toString();
				url = str;
			}
		}
		return url;
	}

	public void doAction(Vertex2D vertex, int modifiers) {
		// Alt, Meta or Ctrl suppress the action entirely; Shift does not.
		if (vertex != null &&
			(modifiers & (MouseEvent.ALT_MASK | MouseEvent.META_MASK | MouseEvent.CTRL_MASK)) == 0) {
			String url = vertex.getURL();
			// Fallback order: the vertex URL, then the user preference default_double_click, then
			// the internal noop action.
			if (url == null || url.isEmpty()) {
				Preferences prefs = Preferences.userRoot().node("/com/dalteren");
				url = prefs.get("default_double_click", null);
				if (url == null || url.isEmpty()) {
					url = INTERNAL_PREFIX + "noop";
				}
			}

			String intermapperProtocol = "intermapper://";
			String helperProtocol = "imremote_helper://";
			String internalProtocol = "imremote_action://";
			// A URL without a scheme is treated as http, so a bare host name opens in the browser.
			if (url.indexOf("://") < 0) {
				url = "http://" + url;
			}
			if (url.regionMatches(true, 0, intermapperProtocol, 0, intermapperProtocol.length())) {
				int samehostIndex = url.indexOf("$SAMEHOST$", "intermapper".length());
				// With a placeholder but no server connection the URL is never opened, rather than
				// being opened with the placeholder in it.
				if (samehostIndex > 0) {
					IMConnection connection = map.getServer();
					if (connection == null) {
						return;
					}

					url = translateSameHost(url, "intermapper".length());
				}
				Chooser.openURL(url, map);
			} else if (url.regionMatches(
				true,
				0,
				helperProtocol,
				0,
				helperProtocol.length())) {
				String command = url.substring(helperProtocol.length());
				// Device vertices launch the helper with the server, map and vertex ID; other
				// vertex types pass only the command and label.
				if (vertex.getType() == Vertex2D.DEVICE) {
					HelperAppAction.launchHelper(
						map.getServer(),
						map.getID(),
						map,
						Collections.singletonList(vertex.getID()),
						command,
						vertex.getText());
				} else {
					HelperAppAction.launchHelper(command, vertex.getText(), "", "", -1);
				}
			} else if (url.regionMatches(
				true,
				0,
				internalProtocol,
				0,
				internalProtocol.length())) {
				Container comp = map.getWindowAncestor();

				if (!(comp instanceof CGenericFrame)) {
					comp = map;
				}
				// find the outermost component below the window that has an action map
				Container parent = comp != null ? comp : map;
				// Climbs toward the window and keeps the last JComponent or CGenericFrame seen, so
				// the outermost one below the window supplies the actions.
				while (parent != null && !(parent instanceof Window)) {
					parent = parent.getParent();
					if (parent instanceof JComponent || parent instanceof CGenericFrame) {
						comp = parent;
					}
				}
				ActionMap actions = null;
				if (comp instanceof JComponent) {
					actions = ((JComponent) comp).getActionMap();
				} else if (comp instanceof CGenericFrame) {
					actions = ((CGenericFrame) comp).getActionMap();
				}
				// With no action map found the click is silently ignored; an unknown command
				// instead produces error feedback on the vertex.
				if (actions != null) {
					String command = url.substring(internalProtocol.length());
					Action action = actions.get(command);
					if (action != null) {
						action.actionPerformed(
							new ActionEvent(
								vertex,
								ActionEvent.ACTION_PERFORMED,
								command,
								modifiers));
					} else {
						CDebug.provideErrorFeedback(vertex);
					}
				}
			} else {
				int samehostIndex = url.indexOf("$SAMEHOST$");
				// As in translateSameHost, a placeholder at index 0 is not replaced.
				if (samehostIndex > 0) {
					url = translateSameHost(url, 0);
				}
				Chooser.openURL(url, map);
			}
		}
	}

	protected boolean isPanEvent(MouseEvent e) {
		return isPanEvent(map, e);
	}

	/**
	 * Panning is off whenever the map auto-scales. Otherwise it is the middle button, or the left
	 * button with Command on Mac or Ctrl elsewhere, as long as Alt is not held.
	 */
	public static boolean isPanEvent(Map map, MouseEvent e) {
		return (
			!map.isAutoScale()
				&& ((e.getButton() == MouseEvent.BUTTON2)
					|| (e.getButton() == MouseEvent.BUTTON1
						&& (CUtils.isMac ? e.isMetaDown() : e.isControlDown())
						&& !e.isAltDown())));
	}

	protected static void selectVertex(Map map, Vertex2D vertex, MouseEvent e) {
		// Alt (or AltGraph on Linux) counts only for a left-button event that is not a popup
		// trigger.
		boolean altDown =
			(e.isAltDown() || (CUtils.isLinux && e.isAltGraphDown()))
				&& SwingUtilities.isLeftMouseButton(e)
				&& !e.isPopupTrigger();
		if (!e.isShiftDown()) {
			// Without Shift, an already-selected vertex leaves the map's selection untouched
			// unless Alt is held.
			if (!map.isSelected(vertex) || altDown) {
				map.selectVertex(vertex, false);
			}
		} else {
			map.selectVertex(vertex, true);
		}
		if (altDown) {
			SelectAdjacentAction.selectAdjacent(map);
		}
	}
}
