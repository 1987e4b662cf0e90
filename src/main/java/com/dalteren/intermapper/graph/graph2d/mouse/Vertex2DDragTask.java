/*
 * Drags the selected vertices of a Graph2D. The outer task shifts mouse events into its parent
 * component's coordinates and re-dispatches them there. A private worker registers itself as the
 * map's mouse task, tracks an outline rectangle and draws it, plus lines toward the neighbours
 * when exactly one vertex is dragged. On release the worker moves the vertices and posts a
 * Vertex2DTranslateEdit; cancel only repaints. In both cases it then disposes.
 */
package com.dalteren.intermapper.graph.graph2d.mouse;

import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.graph.Edge;
import com.dalteren.intermapper.graph.graph2d.Edge2D;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DTranslateEdit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Support for dragging a <code>Vertex</code> (or multiple selected
 * <code>Vertex</code>s) around a <code>Graph2D</code>.
 */
public
class Vertex2DDragTask
extends Graph2DMouseTask
{
  //------------------------------------------------------------------
  // CONSTRUCTOR / FINALIZE METHODS
  //------------------------------------------------------------------
  
  /**
   * Constructs a new Vertex2DDragTask with the specified source
   * event, and the specified graph2D. The source MouseEvent will
   * be used to determine the point on the graph2D at which the 
   * mouse is currently pressed.
   * @graph the graph that the mouse is operating in
   */
  public Vertex2DDragTask(Point pressLocation, MouseEvent evt, Graph2D graph) {
    // The press location arrives in screen coordinates; when it falls inside the event's component
    // it replaces the event point as the drag start.
    boolean usePressLocation = false;
    Component c = evt.getComponent();

    Point loc = evt.getPoint();

    if (! (pressLocation == null)){

	// convertPointFromScreen rewrites the caller's Point in place, so after this call
	// pressLocation holds component coordinates.
	SwingUtilities.convertPointFromScreen(pressLocation, c);
	if (c.contains(pressLocation)){
  	    usePressLocation = true;
	    // A copy is taken so the translate below does not also move the caller's point.
	    loc = new Point(pressLocation);
	}

    }
    
    // Shifts into the parent's coordinate space, as keepTracking does. Example: point (5,7) in a
    // component at (100,40) becomes (105,47).
    loc.translate(c.getX(), c.getY());
    worker = new Vertex2DDragTaskImpl(loc, graph);
    if (usePressLocation){
	// Only when the press location was used is the current event forwarded, since its own point
	// was not taken as the start.
	keepTracking(evt);
    }
  }
  
  /**
   * Dispose of any resources used by thist Vertex2DDragTask. Must be called once this task is completed.
   */
  public void dispose() {
    // Delegates to the worker, which turns autogrow off and drops its vertex lists.
    worker.dispose();
  }
  
  //------------------------------------------------------------------
  // Graph2DMouseEventListener INTERFACE
  //------------------------------------------------------------------
  
  /**
   * This method is called every time the mouse is moved while the mouse
   * button remains pressed. The event is retargeted to the parent of its
   * component, so the selected vertexs follow the mouse cursor.
   * @param evt a <code>MouseEvent</code> indicating the mouse has been
   * moved
   */
  public 
  void keepTracking(MouseEvent evt) {
      // Press events are not forwarded; only later events such as drags and the release are
      // re-dispatched.
      if (! (evt.getID() == MouseEvent.MOUSE_PRESSED)){
	  Component c = evt.getComponent();
	  // Adds the component's position so the coordinates are relative to the parent that receives
	  // the new event.
	  int x = evt.getX() + c.getX();
	  int y = evt.getY() + c.getY();

	  c = c.getParent();

	  MouseEvent retargeted = new MouseEvent(c,
						 evt.getID(),
						 evt.getWhen(),
						 evt.getModifiers(),
						 x,
						 y,
						 evt.getClickCount(),
						 evt.isPopupTrigger());

	  // Sends the rebuilt event through the parent's normal event processing.
	  c.dispatchEvent(retargeted);
      }
  }

  /**
   * This method is called when the drag operation is complete. The <code>Vertex</code>s
   * of the <code>Graph</code> are put into their new location, and the task clears itself.
   *
   * @param evt a <code>MouseEvent</code> indicating the mouse has been
   * released
   */
  public 
  void stopTracking(MouseEvent evt) {
      // The release is forwarded before the worker commits. The worker computes the move from
      // positions stored by earlier tracking, not from this event.
      keepTracking(evt);
      worker.stopTracking(evt);
  }
  
  /**
   * Cancels the <code>Vertex</code> drag operation. The vertexs that are
   * currently selected in the graph are not moved, and the task clears itself.
   */
  public
  void cancel() {
    // The worker repaints to erase the outline and then disposes, so the vertices keep their
    // positions.
    worker.cancel();
  }
  
  /**
   * Tracks the drag in unscaled graph units, with the graph offset subtracted, and keeps the
   * running offset so that offset changes during the drag are folded into the pointer position.
   */
  private
  static class Vertex2DDragTaskImpl 
  extends Graph2DMouseTask 
  {
    //---------------------------
    // DECLARATIONS
    //---------------------------
    
    private final int               origX, origY;
    private final Graph2D           graph2D;
    /**
     * Bounding outline of the dragged vertices, with the offset removed; paint draws it scaled.
     */
    private final Rectangle         paintRect;
    /**
     * Union of the previous and current outline plus the edge area, used to limit each repaint.
     */
    private final Rectangle         repaintRect;
    /**
     * Null unless exactly one vertex is dragged and its visible edges give a non-zero extent.
     */
    private final Rectangle         edgeBounds;
    private       List<Vertex2D>  vertices;
    /**
     * Vertices at the far ends of the single dragged vertex's visible edges; entries whose UI is
     * gone are dropped while painting.
     */
    private       List<Vertex2D>  endVertices;
    private       int               prevX, prevY;
    private       int               prevOffsetX, prevOffsetY;
    /**
     * Set by dispose so that a later stopTracking does not apply the move again.
     */
    private       boolean           done;
    
    //-------------------------------
    // CONSTRUCTOR
    //-------------------------------
    public Vertex2DDragTaskImpl(Point location, Graph2D graph) 
    {
      paintRect = new Rectangle();
      repaintRect = new Rectangle();
      graph2D = graph;
      // Offsets are read before the lists are built because the outline and edge bounds are
      // shifted by them below.
      prevOffsetX = graph2D.getOffsetX();
      prevOffsetY = graph2D.getOffsetY();
      done = false;
      // Autogrow stays on for the drag and is switched off in dispose.
      graph2D.setAutogrows(true);
      
      vertices = new LinkedList<Vertex2D>();
      buildVertexList(vertices, paintRect);
      endVertices = new LinkedList<Vertex2D>();
      edgeBounds = buildEdgeList(vertices, endVertices);
      if (edgeBounds != null)
        edgeBounds.translate(-prevOffsetX, -prevOffsetY);
      
      prevX = location.x;
      prevY = location.y;

      float scale = graph.getScale();
      if (! (scale == 1.0f)){
	  // Converts to unscaled units. Example: scale 2.0 and x 300 give prevX 150.
	  prevX = (int)(prevX / scale);
	  prevY = (int)(prevY / scale);
      }
      // The start point including the offset, which stopTracking subtracts to get the total move.
      origX = (prevX + prevOffsetX);
      origY = (prevY + prevOffsetY);
      paintRect.translate(-prevOffsetX, -prevOffsetY);
      repaintRect.setBounds(paintRect);
      ((Map)graph2D).setMouseTask(this);

    }
    
    //-------------------------------
    // dispose
    //-------------------------------
    public
    void dispose()
    {
      // After this runs, the vertex lists are null and done is true.
      graph2D.setAutogrows(false);
      done = true;
      if (vertices != null) {
        vertices.clear();
        vertices = null;
      }
      if (endVertices != null) {
        endVertices.clear();
        endVertices = null;
      }
     
    }
    
    //-------------------------------
    // keepTracking
    //-------------------------------
    public 
    void keepTracking(MouseEvent evt) 
    {

      // Starts from the old outline so the repaint area also covers where it was drawn last.
      repaintRect.setBounds(paintRect);

      int offsetX = graph2D.getOffsetX();
      int offsetY = graph2D.getOffsetY();
      // A change in graph offset since the last event is added to the pointer. Example: offset 10
      // becoming 4 adds 6.
      int deltaOffsetX = (prevOffsetX - offsetX);
      int deltaOffsetY = (prevOffsetY - offsetY);
      prevOffsetX = offsetX;
      prevOffsetY = offsetY;
      
      int x = (evt.getX() + deltaOffsetX);
      int y = (evt.getY() + deltaOffsetY);
      int dx = (x - prevX);
      int dy = (y - prevY);
      prevX = x;
      prevY = y;
      // The outline moves by the step since the previous event, not by the total drag.
      paintRect.translate(dx, dy);
      repaintRect.add(paintRect);

      if (edgeBounds != null) {
        edgeBounds.translate(deltaOffsetX, deltaOffsetY);
        repaintRect.add(edgeBounds);
      }
        
      repaint();
    }
    
    
    //  stopTracking(MouseEvent evt)
    //
    //______________________________________________________________________
    public 
    void stopTracking(MouseEvent evt) 
    {
      if (! done) {
        ((Map)graph2D).setMouseTask(null);
        // Total move in offset-inclusive units. Example: origX 110 (prevX 100 plus offset 10),
        // later prevX 130 with offset 10, gives deltaX 30.
        int deltaX = (prevX + prevOffsetX - origX);
        int deltaY = (prevY + prevOffsetY - origY);
        // With no movement or no vertices, it only repaints to erase the outline.
        if ( ((deltaX == 0) && (deltaY == 0)) || vertices.isEmpty()) {
          repaint();
        } else {
          translateVertexList(deltaX, deltaY);
          // The edit gets its own copy because dispose below clears the vertices list.
          graph2D.postEdit(new Vertex2DTranslateEdit(graph2D,
                                                       new LinkedList<Vertex2D>(vertices),
                                                       deltaX, deltaY));
        }
      }
      // Runs whether or not the move was applied, so the task ends in either case.
      dispose();
    }
    
    
    //  cancel()
    //
    //______________________________________________________________________
    public
    void cancel() 
    {
      // Repaints before dispose so the outline is erased using the current repaint area.
      repaint();
      dispose();
    }
    
    
    //-----------------------------------------
    // erase
    //-----------------------------------------
    public
    void erase(Graphics g, Color c) 
    {
    }
    
    //--------------------------
    //  paint
    //--------------------------
    public
    void paint(Graphics g) 
    {
      // An empty outline covers the no-selection case, where buildVertexList leaves negative size.
      if (paintRect.isEmpty())
        return;
      
      if (vertices.size() > 0) {
        
        Vertex2D draggedVertex = vertices.get(0);
        // Drops leading vertices whose UI is null until one with a UI is found or the list
        // empties.
        while (draggedVertex.getUI() == null) {
          vertices.remove(0);
          if (vertices.isEmpty())
            break;
          draggedVertex = vertices.get(0);
        }
        if (vertices.size() > 0) {
          
          // In XOR mode, drawing the same outline twice erases it.
          if (Graph2DSelectTask.USE_XOR)
            g.setXORMode(graph2D.getBackground());
          g.setColor(Color.black);
          
          float scale = graph2D.getScale();
          // Scales the stored outline back to screen units for drawing.
          int x = (int)(paintRect.x * scale);
          int y = (int)(paintRect.y * scale);
          int w = (int)(paintRect.width * scale);
          int h = (int)(paintRect.height * scale);
          g.drawRect(x, y, w, h);

          
          if (edgeBounds != null) {
            int offsetX = graph2D.getOffsetX();
            int offsetY = graph2D.getOffsetY();
            int deltaX = (prevX + prevOffsetX - origX);
            int deltaY = (prevY + prevOffsetY - origY);
            
            
            if (draggedVertex.getUI() != null) {
              // Outline centre, with the offset added back so it matches vertex coordinates.
              int centerX = (paintRect.x + paintRect.width / 2 + offsetX);
              int centerY = (paintRect.y + paintRect.height / 2 + offsetY);


              Point draggedPt = new Point();
              Point pt = new Point();
              Iterator<Vertex2D> itr = endVertices.iterator();

              while (itr.hasNext()) {
                Vertex2D vertex = itr.next();

                if (vertex.getUI() != null) {
                  pt.setLocation(centerX, centerY);
                  // pt becomes the point on the stationary vertex facing the outline centre.
                  vertex.getIncidentPoint(pt);
                    
                  // The target is shifted back by the drag delta because the dragged vertex has
                  // not moved yet. Its incident point is taken there and then shifted forward
                  // again.
                  draggedPt.setLocation(pt.x - deltaX, pt.y - deltaY);
                  draggedVertex.getIncidentPoint(draggedPt);
                  
                  draggedPt.translate(deltaX, deltaY);

                  int draggedX = (int) ((draggedPt.x - offsetX) * scale);
                  int draggedY = (int) ((draggedPt.y - offsetY) * scale);
                  
                  // An end point outside the drawn outline falls back to the outline centre on
                  // that axis.
                  if ((draggedX < x) || (draggedX > (x + w))) {
                    draggedX = (x + w / 2);
                  }
                  
                  if ((draggedY < y) || (draggedY > (y + h))) {
                    draggedY = (y + h / 2);
                  }

                  
                  g.drawLine(draggedX, draggedY,
                             (int) ((pt.x - offsetX) * scale),
                             (int) ((pt.y - offsetY) * scale)
                             );
                } else {
                  // End vertices that no longer have a UI are dropped for good.
                  itr.remove();
                }
                
              }
            }
          }
          
          g.setPaintMode();
        } else {
          // Every dragged vertex lost its UI, so the outline is emptied and the drag ends.
          // stopTracking then only repaints because vertices is empty.
          vertices.clear();
          paintRect.setBounds(0, 0, 0, 0);
          stopTracking(null);
        }
      }
    }
    
    
    //--------------------------
    // repaint
    //--------------------------
    private
    void repaint() 
    {
      // Grows the area by one pixel on each side to cover the outline's border pixels.
      graph2D.repaint(repaintRect.x - 1, repaintRect.y - 1,
                         repaintRect.width + 2, repaintRect.height + 2);
    }
    
    
    //--------------------------
    // buildVertexList
    //--------------------------
    private
    void buildVertexList(List<Vertex2D> vertexList, Rectangle rect) 
    {
      Vertex2D vertex;
      Iterator<Vertex2D> itr = graph2D.getSelectedVertices();
      // The first vertex seeds the bounds. With no selection, rect keeps its prior value.
      if (itr.hasNext()) {  // sets rect to bounds of the first vertex
        vertex = itr.next();
        if (vertex != null) {
          vertexList.add(vertex);
          // Icon bounds are relative to the vertex, so they are moved by the vertex position.
          // Without an icon, full bounds minus badge insets are used.
          if (vertex.getIcon() != null) {

              rect.setBounds(vertex.getIconBounds());

            rect.translate(vertex.getX(), vertex.getY());
          } else {
            vertex.getBounds(rect);
            
                
            Insets insets = vertex.getBadgeInsets();
            if (insets != null) {
              rect.x += insets.left;
              rect.y += insets.top;
              rect.width -= (insets.left + insets.right);
              rect.height -= (insets.top + insets.bottom);
            }
          }
        }
      }
      
      int left = rect.x, top = rect.y;
      int right = left + rect.width;
      int bottom = top + rect.height;
      Rectangle iconRect = new Rectangle();
      while (itr.hasNext()) {
        vertex = itr.next();
        vertexList.add(vertex);
        if (vertex.getIcon() != null) {

            iconRect.setBounds(vertex.getIconBounds());

          iconRect.translate(vertex.getX(), vertex.getY());
        } else {
          iconRect = vertex.getBounds(iconRect);
            
          Insets insets = vertex.getBadgeInsets();
          if (insets != null) {
            iconRect.x += insets.left;
            iconRect.y += insets.top;
            iconRect.width -= (insets.left + insets.right);
            iconRect.height -= (insets.top + insets.bottom);
          }
        }
        // Widens the running left, right, top and bottom edges with each further vertex.
        int n = iconRect.x;
        if (left > n)
          left = n;
        n += iconRect.width;
        if (right < n)
          right = n;
        n = iconRect.y;
        if (top > n)
          top = n;
        n += iconRect.height;
        if (bottom < n)
          bottom = n;
      }
      
      rect.setBounds(left, top, right - left, bottom - top);
      // drawRect covers width plus one pixels, so one is taken off each size to stay inside the
      // bounds.
      rect.width -= 1;
      rect.height -= 1;
    }
    
    
    //--------------------------
    // buildEdgeList
    //--------------------------
    private
    Rectangle buildEdgeList(List<Vertex2D> vertexList, List<Vertex2D> stationaryVertices) 
    {
      Rectangle edgeRect;
        
      // Edge bounds are gathered only for a single dragged vertex; with more, no lines are drawn.
      if (vertexList.size() == 1) {
        edgeRect = new Rectangle();
        Vertex2D vertex = vertexList.get(0);
        Iterator<Edge> edges = vertex.getEdgesEntering();
        Point pt = new Point();
        Point center = new Point();
        vertex.getCenter(center);
        // The area starts at the dragged vertex's centre and grows to cover each neighbour.
        edgeRect.setLocation(center.x, center.y);
        while (edges.hasNext()) {
          Edge2D edge = (Edge2D) edges.next();
          if (edge.isVisible()) {
            Vertex2D otherVertex = edge.getStart2D();
            // A neighbour joined by several edges is added once per edge.
            stationaryVertices.add(otherVertex);
            
		otherVertex.getIncidentPoint(vertex,pt);

		otherVertex.getCenter(center);
		
		// If the incident point is the neighbour's centre, only that point is added; otherwise the
		// neighbour's whole box is added.
		if (pt.equals(center)){
		    edgeRect.add(pt.x, pt.y);
		} else {

		    int w = otherVertex.getWidth();
		    int h = otherVertex.getHeight();
		    edgeRect.add(center.x + w / 2, center.y + h / 2);
		    edgeRect.add(center.x - w / 2, center.y - h /2);
		}
          }
		}
		edges = vertex.getEdgesLeaving();
		while (edges.hasNext()) {
            Edge2D edge = (Edge2D) edges.next();
            if (edge.isVisible()) {
                Vertex2D otherVertex = edge.getEnd2D();
                stationaryVertices.add(otherVertex);
                
		otherVertex.getIncidentPoint(vertex,pt);

		    otherVertex.getCenter(center);
		    
		    if (pt.equals(center)){
			edgeRect.add(pt.x, pt.y);
		    } else {

			int w = otherVertex.getWidth();
			int h = otherVertex.getHeight();
			edgeRect.add(center.x + w / 2, center.y + h / 2);
			edgeRect.add(center.x - w / 2, center.y - h /2);
		    }
            }
        }
        // No extent means no edge area to repaint, although endVertices stays filled.
        if (edgeRect.width == 0 && edgeRect.height == 0) {
            edgeRect = null;
        }
      } else {
        edgeRect = null;
      }
      return edgeRect;
    }
    
    
    //--------------------------
    // translateVertexList
    //--------------------------
    private
    void translateVertexList(int x, int y) 
    {
      // A zero move leaves the vertices untouched.
      if ( (x != 0) || (y != 0) ) {
        Vertex2DTranslateEdit.translateVertexList(vertices, x, y);
      }
    }
    
  }
  private final Vertex2DDragTask.Vertex2DDragTaskImpl worker;
}
