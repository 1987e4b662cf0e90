package com.dalteren.intermapper.graph.graph2d.mouse;

import com.dalteren.intermapper.graph.graph2d.Graph2D;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JViewport;

/**
 * Scrolls the enclosing viewport by dragging. A press and release with no movement centers the
 * view on the clicked point instead.
 */
public class Graph2DDragScrollTask extends Graph2DMouseTask {

	private final Graph2D mGraph;
	private final int origLocX;
	private final int origLocY;
	private final int origOffsetX;
	private final int origOffsetY;
	private final int firstX;
	private final int firstY;
	private final boolean didAutoGrow;
	private final boolean didAutoScroll;
	private int prevX;
	private int prevY;
	private final Cursor originalCursor;

	/** Constructor.
	 */
	public Graph2DDragScrollTask(Graph2D graph, MouseEvent evt)
	{
		mGraph = graph;
		originalCursor = mGraph.getCursor();

		mGraph.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));

		// Autogrow and autoscroll are switched off for the drag; the saved values are restored in
		// stopTracking and cancel.
		didAutoGrow = mGraph.autogrows();
		if (didAutoGrow)
			mGraph.setAutogrows(false);

		didAutoScroll = mGraph.getAutoscrolls();
		if (didAutoScroll)
			mGraph.setAutoscrolls(false);

		origOffsetX = mGraph.getOffsetX();
		origOffsetY = mGraph.getOffsetY();

		origLocX = mGraph.getX();
		origLocY = mGraph.getY();

		float scale = mGraph.getScale();
		// firstX and firstY let stopTracking tell a click from a drag.
		firstX = (int) (evt.getX() * scale);
		firstY = (int) (evt.getY() * scale);

		/** We wouldn't strictly need prevXY unless we are in a viewport,
		 * but doing it this way may help reduce the amount of conditional
		 * logic in this mouse tracking procedure.
		 */
		prevX = (int) (evt.getX() * scale) + mGraph.getX();
		// Adding the graph's position puts prev in parent coordinates. Scrolling moves the graph
		// itself, so raw event coordinates alone would give wrong deltas.
		prevY = (int) (evt.getY() * scale) + mGraph.getY();
	}

	/** Continue tracking the mouse (presumably pressed button still)
	 * as it moves around.
	 */
	public void keepTracking(MouseEvent evt)
	{
		Container c = mGraph.getParent();
		// Outside a JViewport, dragging does nothing.
		if (c instanceof JViewport)
		{
			JViewport jv = (JViewport)c;
			Point p = jv.getViewPosition();
			float scale = mGraph.getScale();
			int x = (int)(evt.getX() * scale) + mGraph.getX();
			int y = (int)(evt.getY() * scale) + mGraph.getY();
			// The view moves opposite to the mouse, so the content follows the cursor. Moving 5
			// right shifts the view position 5 left.
			p.x -= (x - prevX);
			p.y -= (y - prevY);
			prevX = x;
			prevY = y;
			jv.setViewPosition(p);
		}
	}

	/** Stop tracking the mouse, presumably because it has been released.
	 */
	public void stopTracking(MouseEvent evt)
	{
		float scale = mGraph.getScale();
		if (mGraph.getX() == origLocX
			&&  mGraph.getY() == origLocY
			&&  origOffsetX == mGraph.getOffsetX()
			&&  origOffsetY == mGraph.getOffsetY()
			&&  (int)(evt.getX() * scale) == firstX
			&&  (int)(evt.getY() * scale) == firstY)
		{
			// Nothing moved: center the view on the clicked point.
			Rectangle visibleRect = mGraph.getVisibleRect();
			// Centers on the click. A click at x 400 with a visible width of 300 gives x 250.
			visibleRect.x = (int)(evt.getX() * scale) - (visibleRect.width / 2);
			visibleRect.y = (int)(evt.getY() * scale) - (visibleRect.height / 2);
			mGraph.scrollRectToVisible(visibleRect);
		}
		else
		{
			// Applies the last movement before autogrow and autoscroll are restored.
			keepTracking(evt);
		}

		// Restore the original autogrow and autoscroll values
		mGraph.setAutogrows(didAutoGrow);
		mGraph.setAutoscrolls(didAutoScroll);
	}

	/** Pass me off an opportunity to clean up if the 
	 *  tracking is cancelled (for example if the order
	 *  of managed Paintables changes).
	 */
	public void cancel()
	{
		mGraph.setAutogrows(didAutoGrow);
		mGraph.setAutoscrolls(didAutoScroll);

		mGraph.setCursor(originalCursor);

		float scale = mGraph.getScale();
		Rectangle visibleRect = mGraph.getVisibleRect();
		visibleRect.x = (int)(scale * (origOffsetX - mGraph.getOffsetX())) - origLocX;
		visibleRect.y = (int)(scale * (origOffsetY - mGraph.getOffsetY())) - origLocY;
		mGraph.scrollRectToVisible(visibleRect);

		return;
	}

	/**	Nothing is painted, so there is nothing to erase.
	 */
	public void erase(Graphics g, Color bg)
	{
		return;
	}

	/** Nothing is painted while drag-scrolling.
	 */
	public void paint(Graphics g)
	{
		return;
	}

	/** Used to tell whether a specific Paintable should
	 * be instructed to repaint(), or to determine whether
	 * an Edge that is being dragged is over a specific Vertex,
	 * or similar mouse hover style behavior.
	 */
	public boolean intersects(Rectangle rect)
	{
		return false;
	}

	public Rectangle getBounds()
	{
		return null;
	}
}
