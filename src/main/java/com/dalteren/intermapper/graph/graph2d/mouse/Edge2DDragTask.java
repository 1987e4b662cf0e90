/*
 * Rubber-bands an edge from its start vertex to the mouse while dragging, snapping the free end to
 * a vertex that may take the edge, and on release reattaches the edge's end to that vertex as an
 * undoable edit. Each keepTracking call moves the previous line into the old fields and the new
 * line into the last fields, then repaints the area covering both. erase draws the old line in the
 * background colour and paint draws the last line half-transparent. The constructor runs one
 * keepTracking, and stopTracking runs a final keepTracking before committing.
 */
package com.dalteren.intermapper.graph.graph2d.mouse;

import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.intermapper.graph.graph2d.Edge2D;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.Edge2DMoveEdit;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

public class Edge2DDragTask extends Graph2DMouseTask
{
	private final Graph2D graph2D;
	private final Edge2D edge;
	private final Rectangle repaintRect = new Rectangle();
	private final Point startPoint = new Point();
	private Vertex2D endVertex;
	private int oldStartX, oldStartY, oldEndX, oldEndY;
	private int lastStartX, lastStartY, lastEndX, lastEndY;
	private final Cursor originalCursor;
	private int mouseX, mouseY;

	public Edge2DDragTask(MouseEvent evt, Edge2D edge2D, Graph2D graph)
	{
		graph2D = graph;

		edge = edge2D;

		// No automatic growing while dragging an edge.
		graph2D.setAutogrows(false);

		graph2D.setAutoscrolls(true);

		mouseX = evt.getX();
		mouseY = evt.getY();
		// Seeding every endpoint with the press point makes the first keepTracking copy it into
		// the old fields and include it in the first repaint rectangle.
		lastStartX = lastEndX = oldStartX = oldEndX = mouseX;
		lastStartY = lastEndY = oldStartY = oldEndY = mouseY;
		
		keepTracking(evt);

		originalCursor = graph2D.getCursor();
		graph2D.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
	}

	public void keepTracking(MouseEvent evt)
	{
		// The line drawn last time becomes the one erase removes, so this copy must happen before
		// the new line is computed.
		oldStartX = lastStartX;
		oldStartY = lastStartY;
		oldEndX = lastEndX;
		oldEndY = lastEndY;

		mouseX = evt.getX();
		mouseY = evt.getY();
		int x = mouseX;
		int y = mouseY;
		startPoint.setLocation(x, y);

		Vertex2D v2d_start = edge.getStart2D();
		if (v2d_start != null)
		{
			// Scale converts the cursor to model coordinates for findVertex and scales the start
			// vertex's incident point for the end vertex.
			float scale = graph2D.getScale();

			// find squished coords of model-space point.
			endVertex = graph2D.findVertex((int)(x * scale), (int)(y * scale));

			// need to translate cursor coords to canvas, for
			// getIncidentPoint().
			startPoint.translate(graph2D.getOffsetX(), graph2D.getOffsetY());

			Point endPoint;
			// A snap target must be visible and not the start vertex (no loops), and must be the
			// edge's current end, a NETWORK vertex, or any vertex when the edge is user defined.
			if (endVertex != null  &&  endVertex.isVisible()
				&&  !endVertex.equals(v2d_start) // prevents circular edges
				&&  (endVertex.equals(edge.getEnd2D())
					 ||  endVertex.getType() == Vertex2D.NETWORK
					 ||  edge.isUserDefined()))
			{
				endPoint = new Point();
				// When areParallelEndpoints returns false, each vertex's incidence function picks
				// the end points instead.
				if (!Edge2D.areParallelEndpoints(v2d_start, endVertex, startPoint, endPoint))
				{
					// Get the incident point of the edge's start vertex.
					v2d_start.getIncidentPoint(endVertex, startPoint);
					endPoint = new Point((int)(startPoint.x * scale),
										 (int)(startPoint.y * scale));

					// Check the vertex's incidence function, to find the
					// best incidence point based on the old edge as well
					// as the "fake" edge that we're using to drag around.
					endVertex.getIncidentPoint(v2d_start, endPoint);
				}

				// re-translate endpoint to canvas coords for drawing (since
				// startPoint is already in canvas coords).
				endPoint.translate(-graph2D.getOffsetX(),
					-graph2D.getOffsetY());

				// The drawn line now ends at the target vertex's edge rather than at the cursor.
				x = endPoint.x;
				y = endPoint.y;
			}
			else
			{
				// With no valid target, the line runs from the start vertex's incident point
				// toward the cursor.
				v2d_start.getIncidentPoint(startPoint);
			}

			// re-translate startPoint to canvas coords for drawing/repainting.
			startPoint.translate(-graph2D.getOffsetX(), -graph2D.getOffsetY());

			// Covers both the new line and the last one; new line (10,10) to (50,30) with a last
			// end of (60,5) gives x 10, y 5, width 50, height 25.
			repaintRect.setBounds(startPoint.x,startPoint.y,0,0);
			repaintRect.add(x,y);
			repaintRect.add(lastStartX,lastStartY);
			repaintRect.add(lastEndX,lastEndY);
			
			lastStartX = startPoint.x;
			lastStartY = startPoint.y;
			lastEndX = x;
			lastEndY = y;
		}
		else
		{
			// An edge with no start vertex ends the drag at once.
			stopTrackingImpl(evt);
		}

		// The +1 includes the right and bottom pixel rows, which a Rectangle grown by add does not
		// cover.
		graph2D.repaint(0, repaintRect.x, repaintRect.y, repaintRect.width + 1, repaintRect.height + 1);
	}

	public void stopTracking(MouseEvent evt)
	{
		// Updates endVertex from the release point before deciding whether to commit.
		keepTracking(evt);
		stopTrackingImpl(evt);
		
	}

	private void stopTrackingImpl(MouseEvent evt)
	{
		float scale = graph2D.getScale();
		if (scale != 1.0f)
		{
			mouseX = (int)(mouseX * scale);
			mouseY = (int)(mouseY * scale);
		}

		// Commits only a move to a different vertex, and only when the edge already has an end.
		if (endVertex != null  &&  endVertex.isVisible()
			&&  endVertex != edge.getEnd2D()
			&&  endVertex != edge.getStart2D()
			&&  (endVertex.getType() == Vertex2D.NETWORK || edge.isUserDefined())
			&&  null != edge.getEnd2D())
		{
			// Built before setEnd, so it is made while the edge still has its old end.
			Edge2DMoveEdit edit = new Edge2DMoveEdit(graph2D, edge);

			// move the end vertex.
			edge.setEnd(endVertex);
			graph2D.postEdit(edit);
		}
		graph2D.setCursor(originalCursor);
	}
	
	/**
	 * Leaves the edge unchanged and repaints the area of the last drawn line.
	 */
	public void cancel(){
		graph2D.setCursor(originalCursor);
		graph2D.repaint(0, repaintRect.x, repaintRect.y, repaintRect.width + 1, repaintRect.height + 1);
	}

	public void erase(Graphics g, Color bg)
	{
		g.setColor(bg);
		float scale = graph2D.getScale();
		g.drawLine((int)(oldStartX * scale), (int)(oldStartY * scale), (int)(oldEndX * scale), (int)(oldEndY * scale));
	}

	public void paint(Graphics g)
	{
		Color color = edge.getColor();
		// Alpha 128 draws the line half-transparent in the edge's colour.
		g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 128));

		float scale = graph2D.getScale();
		g.drawLine((int)(lastStartX * scale), (int)(lastStartY * scale), (int)(lastEndX * scale), (int)(lastEndY * scale));
	}

	public boolean intersects(Rectangle rect)
	{
		Point sp = new Point(mouseX, mouseY);
		edge.getStart2D().getIncidentPoint(sp);
		return GraphicsUtilities.lineIntersectsRectangle(sp.x, sp.y, mouseX, mouseY, rect);
	}

	public Rectangle getBounds()
	{
		Point sp = new Point(mouseX, mouseY);
		Rectangle rect = new Rectangle(sp);
		edge.getStart2D().getIncidentPoint(sp);
		rect.add(sp);
		return rect;
	}
}
