package com.dalteren.intermapper.graph.graph2d.mouse;

import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.graph.graph2d.Edge2D;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.AbstractKaliEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Edge2DAddEdit;
import com.dalteren.intermapper.graph.graph2d.edit.NetworkAddEdit;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drags a translucent link line from one or more source vertices. The first vertex belongs to this
 * task and each further vertex gets a one-vertex sub-task, so sub-tasks never have their own
 * sub-tasks.
 */
public class Vertex2DAttachTask extends Graph2DMouseTask {

	private final Cursor originalCursor;
	private final Rectangle repaintRect;
	private final Point startPoint;
	
	private int mouseX, mouseY, oldStartX, oldStartY, oldEndX, oldEndY;
	private int lastStartX, lastStartY, lastEndX, lastEndY;

	protected final Vertex2DAttachTask[] tasks;
	protected final int numTasks;
	protected final Graph2D graph2D;
	protected final Vertex2D sourceVertex;
	protected Vertex2D endVertex;

	public Vertex2DAttachTask(Graph2D graph, Vertex2D[] verts) {
		this(graph, verts, 0, verts.length);
	}

	public Vertex2DAttachTask(Graph2D graph, Vertex2D[] verts, int start, int count) {
		this.graph2D = graph;
		this.sourceVertex = verts[start];
		// count 1 gives no sub-tasks and a null array. Only a task with sub-tasks changes the
		// cursor and later restores it.
		numTasks = count - 1;
		if (numTasks > 0) {
			tasks = new Vertex2DAttachTask[numTasks];
			for (int i = 0; i < numTasks; ++i) {
				tasks[i] = new Vertex2DAttachTask(graph, verts, start + i + 1, 1);
			}
		} else {
			tasks = null;
		}
		// Don't allow graph to grow as attach line stretches off the map
		graph.setAutogrows(false);
		graph.setAutoscrolls(true);
		
		startPoint = sourceVertex.getCenter(null);
		// use the correct coordinates in case this is never moved before stopTracking()
		mouseX = startPoint.x;
		mouseY = startPoint.y;
		// leave endpoint with the correct internal coordinates
		// in case it is never moved before stopTracking()
		lastStartX = mouseX;
		lastStartY = mouseY;
		// Converts the centre to the internal coordinates the line is drawn from: subtract the
		// offset, then scale, so centre 110, offset 10 and scale 2 give 200.
		lastStartX -= graph.getOffsetX();
		lastStartY -= graph.getOffsetY();
		final float scale = graph.getScale();
		if (scale != 1.0f) {
			lastStartX = (int)(lastStartX * scale);
			lastStartY = (int)(lastStartY * scale);
		}
		lastEndX = lastStartX;
		lastEndY = lastStartY;

		repaintRect = new Rectangle(mouseX, mouseY, 0, 0);
		if (numTasks > 0) {
			originalCursor = graph.getCursor();
			graph.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
		} else {
			originalCursor = null;
		}
	}

	@Override
	public void keepTracking(MouseEvent evt) {
		if (isValidVertex(sourceVertex)) {
			final float scale = graph2D.getScale();
			mouseX = evt.getX();
			mouseY = evt.getY();
			// Coordinates from this graph are used as they are. Events from another component are
			// divided by the scale.
			if (evt.getSource() != graph2D && scale != 1.0f) {
				// Events from another component are converted to unscaled coordinates
				mouseX /= scale;
				mouseY /= scale;
			}
			// findVertex is given scaled coordinates.
			endVertex = graph2D.findVertex((int)(mouseX * scale), (int)(mouseY * scale));
			Rectangle rect = keepTracking(mouseX, mouseY, endVertex);
			for (int i = 0; i < numTasks; ++i) {
				rect.add(tasks[i].keepTracking(mouseX, mouseY, endVertex));
			}
			// The rectangle is the union of the old and new segments of every task, so one repaint
			// both clears and redraws them.
			graph2D.repaint(0, rect.x, rect.y, rect.width + 1, rect.height + 1);
		} else {
			// source vertex no longer exists, so just stop
			stopTracking(evt);
		}
	}

	// NOTE: This may return a deceptive rectangle that is used to optimize
	// erasing. The actual bounding box of this task may be less.
	private Rectangle keepTracking(int x, int y, Vertex2D endV) {
		// The previous segment is kept so erase() can draw over it.
		oldStartX = lastStartX;
		oldStartY = lastStartY;
		oldEndX = lastEndX;
		oldEndY = lastEndY;
		startPoint.setLocation(x, y);
		if (isValidVertex(sourceVertex)) {
			startPoint.translate(graph2D.getOffsetX(), graph2D.getOffsetY());
			Point new_end;
			// Dropping on another vertex snaps the end to the vertices' edges. When the source and
			// target have parallel endpoints, new_end takes the endpoint the helper chose.
			if (isValidVertex(endV) && !endV.equals(sourceVertex)) {
				new_end = new Point();
				if (!Edge2D.areParallelEndpoints(sourceVertex, endV, startPoint, new_end)) {
					sourceVertex.getIncidentPoint(endV, startPoint);
					final float scale = graph2D.getScale();
					new_end = new Point((int)(startPoint.x * scale), (int)(startPoint.y * scale));
					endV.getIncidentPoint(sourceVertex, new_end);
				}
				new_end.translate(-graph2D.getOffsetX(), -graph2D.getOffsetY());
				x = new_end.x;
				y = new_end.y;
			} else {
				sourceVertex.getIncidentPoint(startPoint);
			}
		}
		startPoint.translate(-graph2D.getOffsetX(), -graph2D.getOffsetY());
		repaintRect.setBounds(startPoint.x, startPoint.y, 0, 0);
		repaintRect.add(x, y);
		// Adds the previous segment, which can make the rectangle larger than the current line.
		repaintRect.add(lastStartX, lastStartY);
		repaintRect.add(lastEndX, lastEndY);
		lastStartX = startPoint.x;
		lastStartY = startPoint.y;
		lastEndX = x;
		lastEndY = y;
		return repaintRect;
	}

	@Override
	public void stopTracking(MouseEvent evt) {
		final float scale = graph2D.getScale();
		if (evt != null) {
			mouseX = evt.getX();
			mouseY = evt.getY();
			if (evt.getSource() != graph2D && scale != 1.0f) {
				mouseX /= scale;
				mouseY /= scale;
			}
			endVertex = graph2D.findVertex((int)(mouseX * scale), (int)(mouseY * scale));
		} else {
			endVertex = null;
		}
		stopTracking(mouseX, mouseY, endVertex);
	}

	private void stopTracking(int x, int y, Vertex2D endV) {
		// We may have caught this event by chance without
		// having processed it through keepTracking()
		keepTracking(x, y, endV);

		final AbstractKaliEdit edit;
		final KaliEventListener listener;

		if (isValidVertex(endV)) {
			if (endV.equals(sourceVertex)) {
				// Just a click on same vertex - no effect
				// Ensure that if there was ever a ghost, it's gone
				endV.repaint();
				// Don't call the sub-tasks either
				edit = null;
				listener = null;
			} else if (isValidVertex(sourceVertex)) {
				// Connect two vertices
				// and then connect any sub-tasks to the same target vertex
				for (int i = 0; i < numTasks; ++i) {
					// Sub-tasks connect to the same target before this task posts its own edit.
					tasks[i].stopTracking(x, y, endV);
				}
				Vertex2D start = sourceVertex;
				// If only the target has type 0, the ends are swapped so the type-0 vertex is the
				// edge's start.
				if (start.getType() != Vertex2D.DEVICE && endV.getType() == Vertex2D.DEVICE) {
					Vertex2D swap = endV;
					endV = start;
					start = swap;
				}
				edit = new Edge2DAddEdit(graph2D, start, endV);
				listener = null;
			} else {
				// Source vertex is gone - nothing to do
				edit = null;
				listener = null;
			}
		} else {
			if (isValidVertex(sourceVertex)) {
				// Create network, attach vertex to network, grow graph if necessary
				edit = new NetworkAddEdit(graph2D, "", x + graph2D.getOffsetX(), y + graph2D.getOffsetY());
				listener = new CreateNetworkListener(edit.getErrorStatusString());
			} else {
				// Source vertex is gone - nothing to do
				edit = null;
				listener = null;
			}
		}

		if (numTasks > 0) {
			graph2D.setCursor(originalCursor);
		}

		if (edit != null) {
			// Post with the listener so links are added once the network exists
			((Map) graph2D).postEdit(edit, listener);
		}
	}

	@Override
	public void erase(Graphics g, Color bgColor) {
		// Erase the previous segments of all sub-tasks and this one
		for (int i = 0; i < numTasks; ++i) {
			tasks[i].erase(g, bgColor);
		}
		g.setColor(bgColor);
		final float scale = graph2D.getScale();
		g.drawLine((int)(oldStartX * scale), (int)(oldStartY * scale),
		           (int)(oldEndX * scale), (int)(oldEndY * scale));
	}

	@Override
	public void paint(Graphics g) {
		if (isValidVertex(sourceVertex)) {
			for (int i = 0; i < numTasks; ++i) {
				tasks[i].paint(g);
			}
			final Color color = graph2D.getColorTable().getColor("links");
			// Alpha 128 draws the link colour half-transparent.
			g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 128));
			final float scale = graph2D.getScale();
			g.drawLine((int)(lastStartX * scale), (int)(lastStartY * scale),
			           (int)(lastEndX * scale), (int)(lastEndY * scale));
		}
	}

	@Override
	public boolean intersects(Rectangle rect) {
		Point sp = new Point(mouseX, mouseY);
		if (isValidVertex(sourceVertex)) {
			sourceVertex.getIncidentPoint(sp);
			return GraphicsUtilities.lineIntersectsRectangle(sp.x, sp.y, mouseX, mouseY, rect);
		}
		return false;
	}

	@Override
	public Rectangle getBounds() {
		Point sp = new Point(mouseX, mouseY);
		Rectangle rect = new Rectangle(sp);
		if (isValidVertex(sourceVertex)) {
			sourceVertex.getIncidentPoint(sp);
			rect.add(sp);
		}
		return rect;
	}

	@Override
	public void cancel() {
		if (numTasks > 0) {
			graph2D.setCursor(originalCursor);
		}
		// repaint to clear any leftover attach line
		graph2D.repaint(0,
		                repaintRect.x, repaintRect.y,
		                repaintRect.width + 1, repaintRect.height + 1);
	}

	private class CreateNetworkListener implements KaliEventListener, Runnable {

		private final String errorStatus;
		private String selectedVertices = "";

		CreateNetworkListener(final String error_status) {
			this.errorStatus = error_status;
		}

		@Override
		public void handleKaliResponse(KaliResponse evt) {
			switch (evt.getResponseCode()) {
				// Only 200 carries the list of vertex IDs. That list is handled later on the event
				// thread, which also performs the graph changes.
				case KaliResponse.OK:
					selectedVertices = evt.getValue().toString();
					SwingUtilities.invokeLater(this);
					break;
				case KaliResponse.UNIMPLEMENTED:
					// Not interested
					break;
				case KaliResponse.OK_MESSAGE:
					OptionDialogFactory.showMessageDialogLater(
						graph2D,
						(String) evt.getValue(),
						"",
						null,
						JOptionPane.INFORMATION_MESSAGE);
					break;
				case KaliResponse.UNAUTHORIZED:
				case KaliResponse.BAD_PARAMETER:
					OptionDialogFactory.showMessageDialogLater(
						graph2D,
						errorStatus,
						(String) evt.getValue(),
						null,
						JOptionPane.ERROR_MESSAGE);
					break;
				default:
					KaliDebug.handleError(evt);
					break;
			}
		}

		@Override
		public void handleKaliUpdate(KaliUpdate evt) {
		}

		@Override
		public void run() {
			if (isValidVertex(sourceVertex)) {
				int startIndex = 0;
				Object startID = sourceVertex.getID();

				// Select and link the comma-terminated vertex IDs from the response
				graph2D.setSelectionIsAdjusting(true);
				graph2D.selectNone();
				int commaIndex = selectedVertices.indexOf(',', startIndex);
				// Every ID must be followed by a comma. "a,b," yields a and b, while "a,b" yields
				// only a. A leading comma stops the loop at once because index 0 is not greater
				// than 0.
				while (commaIndex > 0) {
					// The post-increment moves the next search past the comma.
					Object vertexID = selectedVertices.substring(startIndex, commaIndex++);
					endVertex = graph2D.getVertex2D(vertexID);
					if (endVertex != null) {
						graph2D.selectVertex(endVertex, true);
						// A non-normal source links from the selected vertex instead
						final Object start, end;
						// Uses the same type-0 ordering as the direct connection in stopTracking.
						if (sourceVertex.getType() != Vertex2D.DEVICE && endVertex.getType() == Vertex2D.DEVICE) {
							start = vertexID;
							end = startID;
						} else {
							start = startID;
							end = vertexID;
						}
						graph2D.postEdit(new Edge2DAddEdit(graph2D, start, end));
						// Now connect the sub-tasks to the same end vertex
						for (int i = 0; i < numTasks; ++i) {
							graph2D.postEdit(new Edge2DAddEdit(graph2D, tasks[i].sourceVertex.getID(), vertexID));
						}
					}
					// goto next index
					startIndex = commaIndex;
					commaIndex = selectedVertices.indexOf(',', startIndex);
				}
				graph2D.setSelectionIsAdjusting(false);
			}
		}

	} // end CreateNetworkListener

	/**
	 * A vertex counts as usable only if it exists, is visible and has a UI. Most methods recheck
	 * this, because the source can disappear during the drag.
	 */
	private static boolean isValidVertex(Vertex2D vert) {
		return vert != null && vert.isVisible() && vert.getUI() != null;
	}

}
