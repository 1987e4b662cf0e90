package com.dalteren.intermapper.graph.graph2d.mouse;

import com.dalteren.CDebug;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.graph.graph2d.Edge2D;
import com.dalteren.intermapper.graph.graph2d.Graph2D;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Routes mouse events on edges to the map's popup window instead of returning a tracking task.
 */
public class Edge2DMouseListener {

	protected final com.dalteren.intermapper.Map map;

	public Edge2DMouseListener(final com.dalteren.intermapper.Map m)
	{
		map = m;
	}

	/** Respond to a mouse button being pressed on an Edge2D.
	 * On a plain single left click on an edge that is not user defined,
	 * the popup window for the edge is loaded.
	 *
	 *@return		always null.
	 */
	public Graph2DMouseTask mousePressed(MouseEvent e, Edge2D edge2d){
		if (Graph2D.MOUSE_EVT_DEBUG > 0) {
			// **DEBUG**
			CDebug.out("Edge2DMouseListener.mousePressed: " + e.paramString());
			if (Graph2D.MOUSE_EVT_DEBUG >= 2)
				Thread.dumpStack();
		}

		// Only a plain single left press on an edge that is not user defined opens the popup.
		// Double clicks and modified clicks do nothing here.
		Graph2DMouseTask ret = null;
		// Nothing is done for user defined edges.
		if ( !edge2d.isUserDefined()
			&&  SwingUtilities.isLeftMouseButton(e)
			&&  (e.getModifiers() & 0xf) == 0 // i.e. none of shift, ctrl, meta, alt
			&&  e.getClickCount() <= 1)
		{
			Point pt = e.getPoint();
			// Compensate for the map's scale.
			float scale = map.getScale();
			if (scale != 1.0f)
				pt.setLocation(pt.x * scale, pt.y * scale);
			// The popup is placed in screen coordinates. A point (10,20) at scale 2 on a component
			// at screen (100,50) gives (120,90).
			Point loc = ((Component)e.getSource()).getLocationOnScreen();
			pt.translate(loc.x, loc.y);
			map.loadPopupWindow(pt, edge2d.getID());
			// Autoscroll is turned off while the popup is up; mouseReleased turns it back on.
			map.setAutoscrolls(false);
		}
		/** Fall through to return null.
		 */
		return ret;
	}

	/**
	 * Always releases the popup and restores autoscroll and the default cursor, even if the press
	 * opened nothing.
	 */
	public Graph2DMouseTask mouseReleased(MouseEvent e, Edge2D edge2d){
		if (Graph2D.MOUSE_EVT_DEBUG > 0) {
			// **DEBUG**
			CDebug.out("Edge2DMouseListener.mouseReleased: " + e.paramString());
			if (Graph2D.MOUSE_EVT_DEBUG >= 2)
				Thread.dumpStack();
		}

		// Compensate for the map's scale.
		Point pt = e.getPoint();
		float scale = map.getScale();
		if (scale != 1.0f)
			pt.setLocation(pt.x * scale, pt.y * scale);
		Point loc = ((Component)e.getSource()).getLocationOnScreen();
		pt.translate(loc.x, loc.y);
		map.releasePopupWindow(pt);
		map.setAutoscrolls(true);
		map.setCursor(map.getDefaultCursor());
		return null;
	}


	public void mouseDragged(MouseEvent e, Edge2D edge2d){
		if (Graph2D.MOUSE_EVT_DEBUG > 0) {
			// **DEBUG**
			CDebug.out("Edge2DMouseListener.mouseDragged: " + e.paramString());
			if (Graph2D.MOUSE_EVT_DEBUG >= 2)
				Thread.dumpStack();
		}

		// With no edge, the drag goes to the map's current mouse task, if there is one.
		if (edge2d != null){
			// If clicking onto a link, allow dragging the popup window.
			Point pt = e.getPoint();
			float scale = map.getScale();
			if (scale != 1.0f)
				pt.setLocation(pt.x * scale, pt.y * scale);
			Point loc = ((Component)e.getSource()).getLocationOnScreen();
			pt.translate(loc.x, loc.y);
			map.dragPopupWindow(pt);
		}else{
			Graph2DMouseTask task = map.getMouseTask();
			if (task != null)
				task.keepTracking(e);
		}
	}
}
