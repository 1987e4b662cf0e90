/*
 * Draws and applies a rubber-band selection rectangle on a Graph2D view. startTracking records the
 * press point, the view offsets and the shift state. Each keepTracking moves the stop corner and
 * repaints the union of the old and new rectangles. stopTracking then either zooms to the
 * rectangle or selects inside it. The rectangle is scaled only when painted.
 */
package com.dalteren.intermapper.graph.graph2d.mouse;

import com.dalteren.CUtils;
import com.dalteren.intermapper.graph.graph2d.Graph2D;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

public class Graph2DSelectTask extends Graph2DMouseTask {

	/**
	 * On Mac the border is drawn in plain gray instead of XOR mode.
	 */
	static final boolean USE_XOR = !CUtils.isMac;

	private static final Color SELECT_BORDER = Color.gray;

	private final Graph2D mGraph;
	private final Rectangle selectRect = new Rectangle(), repaintRect = new Rectangle();
	private int origOffsetX, origOffsetY;
	private int mSelStartX, mSelStartY, mSelStopX, mSelStopY;
	/**
	 * Holding Shift at the press adds the new selection to the existing one.
	 */
	private boolean additive;
	private Cursor originalCursor;

	public Graph2DSelectTask(Graph2D graph) {
		mGraph = graph;
	}

	public void startTracking(MouseEvent evt) {
		originalCursor = mGraph.getCursor();
		mGraph.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
		mGraph.setAutogrows(false);
		origOffsetX = mGraph.getOffsetX();
		origOffsetY = mGraph.getOffsetY();
		
		additive = evt.isShiftDown();
		mSelStopX = mSelStartX = evt.getX();
		mSelStopY = mSelStartY = evt.getY();
		createRectangle(selectRect);
		repaintRect.setBounds(selectRect);
	}

	@Override
	public void keepTracking(MouseEvent evt) {
		mSelStopX = evt.getX();
		mSelStopY = evt.getY();
		// The repaint area starts as the previous rectangle and then grows to cover the new one,
		// so both the uncovered and the newly covered parts are redrawn.
		repaintRect.setBounds(selectRect);
		createRectangle(selectRect);
		repaintRect.add(selectRect);
		repaint();
	}

	@Override
	public void stopTracking(MouseEvent evt) {
		// A release at the press point selects and zooms nothing.
		if (evt.getX() != mSelStartX || evt.getY() != mSelStartY) {
			keepTracking(evt);
			// Ctrl (Command on Mac) plus Alt turns the drag into a zoom.
			if ((CUtils.isMac ? evt.isMetaDown() : evt.isControlDown()) && evt.isAltDown()) {
				mGraph.zoomRect(selectRect);
			} else {
				mGraph.selectRect(selectRect, additive);
			}
		}
		repaintRect.setBounds(selectRect);
		repaint();
	}

	@Override
	public void cancel() {
		mGraph.setCursor(originalCursor);
		repaint();
	}

	@Override
	public void erase(Graphics g, Color color) {
		// Nothing to erase; the affected area is repainted instead
	}

	@Override
	public void paint(Graphics g) {
		if (selectRect.isEmpty()) {
			return;
		}
		if (USE_XOR) {
			g.setXORMode(mGraph.getBackground());
		}
		g.setColor(SELECT_BORDER);
		final float scale = mGraph.getScale();
		final int x = (int) (selectRect.x * scale);
		final int y = (int) (selectRect.y * scale);
		final int w = (int) (selectRect.width * scale);
		final int h = (int) (selectRect.height * scale);
		g.drawRect(x, y, w, h);
	}

	@Override
	public boolean intersects(Rectangle rect) {
		return getBounds().intersects(rect);
	}

	@Override
	public Rectangle getBounds() {
		return selectRect;
	}

	private void repaint() {
		if (!repaintRect.isEmpty()) {
			// The one-pixel margin on each side keeps the border line inside the repainted area.
			mGraph.repaint(repaintRect.x - 1, repaintRect.y - 1, repaintRect.width + 2, repaintRect.height + 2);
		}
	}

	private void createRectangle(Rectangle rect) {
		// If the view scrolled since the press, the start point shifts with it; e.g. offset 100
		// then 130 moves start x 50 to 20.
		int deltaX = origOffsetX - mGraph.getOffsetX();
		int startX = mSelStartX;
		if (deltaX != 0) {
			startX += deltaX;
		}
		int left, width;
		// Dragging left or up is normalized: start 20 and stop 5 give left 5 and width 15.
		if (mSelStopX >= startX) {
			left = startX;
			width = mSelStopX - startX;
		} else {
			left = mSelStopX;
			width = startX - mSelStopX;
		}
		
		int deltaY = origOffsetY - mGraph.getOffsetY();
		int startY = mSelStartY;
		if (deltaY != 0) {
			startY += deltaY;
		}
		int top, height;
		if (mSelStopY >= startY) {
			top = startY;
			height = mSelStopY - startY;
		} else {
			top = mSelStopY;
			height = startY - mSelStopY;
		}
		rect.setBounds(left, top, width, height);
	}

}
