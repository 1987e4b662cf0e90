/*
 * Base for vertex mouse tasks that track pointer movement in the coordinates of the graph's
 * parent, found by adding the component's and the graph's positions to the event point. The
 * constructor records the starting point. getDragDelta returns movement since its previous call in
 * unscaled graph units, and getTotalDelta returns how far the component itself has moved. dispose
 * clears the graph, so it must come after the last delta call.
 */
package com.dalteren.intermapper.graph.graph2d.mouse;

import com.dalteren.intermapper.graph.graph2d.Graph2D;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

public abstract class Vertex2DMouseTask
    extends Graph2DMouseTask
{
    protected Graph2D graph2D;
    protected int origX, origY;
    protected int offsetX, offsetY;

    public Vertex2DMouseTask(MouseEvent evt, Graph2D graph)
    {
        graph2D = graph;
        setStartPoint(evt);
    }

    public void dispose()
    {
        graph2D = null;
    }

    public void setStartPoint(MouseEvent evt)
    {
        JComponent c = (JComponent)evt.getSource();
        origX = c.getX();
        origY = c.getY();
        // offsetX/offsetY hold the last absolute pointer position, which getDragDelta subtracts
        // from.
        offsetX = evt.getX() + origX + graph2D.getX();
        offsetY = evt.getY() + origY + graph2D.getY();
    }

    public Point getDragDelta(MouseEvent evt, Point p)
    {
        JComponent c = (JComponent)evt.getSource();
        int newOffsetX = evt.getX() + c.getX() + graph2D.getX();
        int newOffsetY = evt.getY() + c.getY() + graph2D.getY();
        // Reuses the offset fields to hold the step. For example, a previous position of 100, a
        // new one of 110 and scale 2 give 10/2 = 5. The compound division truncates, so a step of
        // 5 at scale 2 becomes 2.
        offsetX = newOffsetX - offsetX;
        offsetY = newOffsetY - offsetY;
        float scale = graph2D.getScale();
        if (scale != 1.0f) {
            offsetX /= scale;
            offsetY /= scale;
        }
        if (p == null) {
            p = new Point();
        }
        p.setLocation(offsetX, offsetY);
        // Restores the absolute position so the next call measures only the following step.
        offsetX = newOffsetX;
        offsetY = newOffsetY;
        return p;
    }

    public Point getTotalDelta(MouseEvent evt, Point p)
    {
        JComponent c = (JComponent)evt.getSource();
        // Measured from the component's location, not the pointer, so it reflects only moves
        // already applied to the vertex, in unscaled component units.
        int deltaX = c.getX() - origX;
        int deltaY = c.getY() - origY;
        if (p == null) {
            p = new Point();
        }
        p.setLocation(deltaX, deltaY);
        return p;
    }

}
