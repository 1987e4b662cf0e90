/*
 * Lets the user drag one endpoint of a wire vertex to resize it. While the mouse moves, a
 * rubber-band line is drawn in XOR mode, and on release an undoable resize is applied. The public
 * task does little itself. Its constructor builds the private worker, which registers itself as
 * the map's mouse task. It then re-dispatches each non-press event to the vertex's parent, with
 * coordinates shifted into the parent's space. stopTracking forwards the final event before
 * letting the worker commit, and the worker's done flag keeps a later stopTracking from committing
 * again.
 */
package com.dalteren.intermapper.graph.graph2d.mouse;

import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.Wire;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DWireResizeEdit;
import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShapeWire;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;

/**
 * Extends Graph2DMouseTask so the object is easy to reach as a mouse task,
 * but keeps the real resizing code private.
 */
public class Vertex2DWireResizeTask extends Graph2DMouseTask
{
    /**
     * Does all tracking, painting and committing; created once per drag and never replaced.
     */
    private final Vertex2DWireResizeTaskImpl worker;

    /**
     * Constructor. Start resize task.
     *
     * @param evt a MouseEvent
     * @param graph2D The Graph2D that generated the mouse task
     */
    public Vertex2DWireResizeTask(MouseEvent evt, Graph2D graph2D,
            boolean isStartPt)
    {
        // Built before the initial event is handled; its constructor also makes it the map's mouse
        // task.
        worker = new Vertex2DWireResizeTaskImpl(evt, graph2D, isStartPt);
        keepTracking(evt);
    }

    /**
     * Retarget the event to the parent component.
     *
     * @param evt a MouseEvent
     */
    public void keepTracking(MouseEvent evt)
    {
        // Press events are not forwarded. Other events get the component's x and y added, turning
        // vertex-relative coordinates into parent coordinates: a point at (5, 3) in a vertex at
        // (200, 120) becomes (205, 123).
        if (evt.getID() != MouseEvent.MOUSE_PRESSED) {
            Component c = evt.getComponent();
            int x = evt.getX() + c.getX();
            int y = evt.getY() + c.getY();
            c = c.getParent();
            MouseEvent retargeted = new MouseEvent(c, evt.getID(),
                    evt.getWhen(), evt.getModifiers(), x, y,
                    evt.getClickCount(), evt.isPopupTrigger());
            c.dispatchEvent(retargeted);
        }
    }

    /**
     * Dispatch event to worker and relinquish cycles
     *
     * @param evt a MouseEvent
     */
    public void stopTracking(MouseEvent evt)
    {
        // The release is forwarded first, the same way as drag events, and only then does the
        // worker commit.
        keepTracking(evt);
        worker.stopTracking(evt);
    }

    /**
     * Wrapper around cancel in Vertex2DWireResizeTaskImpl
     */
    public void cancel()
    {
        worker.cancel();
    }

    /**
     * Inner class handles the actual resizing interaction.
     * <code>Vertex2DWireResizeTaskImpl</code> is a surrogate for
     * <code>Vertex2DWireResizeTask</code>.
     */
    private static class Vertex2DWireResizeTaskImpl extends Graph2DMouseTask
    {
        /**
         * True when the start point (x1, y1) is dragged; otherwise the end point (x2, y2) moves.
         */
        private final boolean isStartPt;
        /**
         * The rubber-band wire in scaled coordinates; it is painted with XOR and divided by the
         * scale again on commit.
         */
        private final Line2D line = new Line2D.Float();
        private final Point end = new Point();
        private final int origOffsetX, origOffsetY;
        private final Graph2D graph2D;
        private final Vertex2D vertex;
        /**
         * Offset seen at the previous keepTracking call, used to move the line by however far the
         * view shifted since then.
         */
        private int prevOffsetX, prevOffsetY;
        /**
         * First the icon-to-graph translation, then reused as the scaled gap between the grabbed
         * endpoint and the pointer, so the endpoint keeps its grab offset instead of jumping to
         * the pointer.
         */
        private int dx, dy;
        /**
         * Set by stopTracking or cancel; afterwards stopTracking no longer commits.
         */
        private boolean done;

        public Vertex2DWireResizeTaskImpl(MouseEvent evt, Graph2D graph2D,
                boolean isStartPt)
        {
            this.graph2D = graph2D;
            this.vertex = (Vertex2D)evt.getSource();
            // prevOffset starts equal to the current offset, so the first keepTracking sees no
            // shift.
            this.origOffsetX = this.prevOffsetX = graph2D.getOffsetX();
            this.origOffsetY = this.prevOffsetY = graph2D.getOffsetY();
            this.isStartPt = isStartPt;
            this.done = false;

            graph2D.setAutogrows(true);

            // Wire endpoints are relative to the icon. Adding the vertex position, icon bounds and
            // insets, and subtracting the graph offset, moves them into graph coordinates before
            // scaling.
            Wire wire = (Wire)vertex.getIcon();
            line.setLine(wire.getX1(), wire.getY1(),
                wire.getX2(), wire.getY2());

            Rectangle iconBounds = vertex.getIconBounds();
            Insets insets = vertex.getInsets();

            this.dx = vertex.getX() + iconBounds.x + insets.left -
                this.origOffsetX;
            this.dy = vertex.getY() + iconBounds.y + insets.top -
                this.origOffsetY;

            float scale = graph2D.getScale();

            line.setLine((line.getX1() + dx) * scale,
                         (line.getY1() + dy) * scale,
                         (line.getX2() + dx) * scale,
                         (line.getY2() + dy) * scale);

            // dx and dy become the scaled gap from pointer to endpoint. Example at scale 1: an
            // endpoint at (100, 50) and a pointer at (97, 52) give (3, -2), so a later pointer at
            // (120, 60) puts the endpoint at (123, 58).
            if (this.isStartPt) {
                this.dx = (int)line.getX1() - (int)((evt.getX() + vertex.getX()) * scale);
                this.dy = (int)line.getY1() - (int)((evt.getY() + vertex.getY()) * scale);
            } else {
                this.dx = (int)line.getX2() - (int)((evt.getX() + vertex.getX()) * scale);
                this.dy = (int)line.getY2() - (int)((evt.getY() + vertex.getY()) * scale);
            }

            ((Map)graph2D).setMouseTask(this);
        }

        public void keepTracking(MouseEvent evt)
        {
            // Taken before the line moves, so the repaint covers both the old and the new
            // position.
            Rectangle oldBounds = this.line.getBounds();

            int offsetX = graph2D.getOffsetX();
            int offsetY = graph2D.getOffsetY();
            // Positive when the offset decreased; applied to both endpoints so the line follows a
            // view shift during the drag.
            int deltaOffsetX = this.prevOffsetX - offsetX;
            int deltaOffsetY = this.prevOffsetY - offsetY;
            this.prevOffsetX = offsetX;
            this.prevOffsetY = offsetY;

            int x = evt.getX();
            int y = evt.getY();

            float scale = graph2D.getScale();
            // The pointer and the offset change are scaled to match the line; at scale 2 a pointer
            // at (40, 30) becomes (80, 60).
            if (scale != 1.0f) {
                x = (int)(x * scale);
                y = (int)(y * scale);
                deltaOffsetX = (int)(deltaOffsetX * scale);
                deltaOffsetY = (int)(deltaOffsetY * scale);
            }
            end.setLocation(x + this.dx + deltaOffsetX,
                            y + this.dy + deltaOffsetY);

            // Only the dragged endpoint goes to the pointer; the other one moves just by the
            // offset change.
            if (this.isStartPt) {
                line.setLine(end.x, end.y, line.getX2() + deltaOffsetX,
                    line.getY2() + deltaOffsetY);
            } else {
                line.setLine(line.getX1() + deltaOffsetX,
                    line.getY1() + deltaOffsetY, end.x, end.y);
            }

            repaint(oldBounds);
        }

        public void stopTracking(MouseEvent evt)
        {
            // Commits once; a call after cancel or an earlier stop only turns autogrow off.
            if (!this.done) {
                ((Map)graph2D).setMouseTask(null);
                vertex.setCursor(null);

                // Converts back to unscaled space: at scale 2 an endpoint at (200, 90) becomes
                // (100, 45), and the int cast truncates.
                float scale = 1.0f / graph2D.getScale();

                int x1 = (int)(line.getX1() * scale);
                int y1 = (int)(line.getY1() * scale);
                int x2 = (int)(line.getX2() * scale);
                int y2 = (int)(line.getY2() * scale);

                Wire wire = (Wire)vertex.getIcon();

                int deltaX = 0, deltaY = 0;

                if (wire != null) {
                    // The delta is the change in x1 - x2 against the stored wire. Dragging the
                    // start of a wire whose x1 - x2 is -50 to -60 gives deltaX = -10 for the
                    // start; dragging the end outward by 10 also gives -10, which is negated to
                    // +10 for the end.
                    deltaX = (x1 - x2) - (wire.getX1() - wire.getX2());
                    deltaY = (y1 - y2) - (wire.getY1() - wire.getY2());
                    if (!this.isStartPt) {
                        deltaX = -deltaX;
                        deltaY = -deltaY;
                    }
                }

                // An unchanged span, or no wire icon, means no edit; the rubber band is only
                // erased.
                if (deltaX == 0 && deltaY == 0) {
                    repaint(line.getBounds());
                } else {
                    int dsx, dsy, dex, dey;
                    if (this.isStartPt) {
                        dsx = deltaX;
                        dsy = deltaY;
                        dex = 0;
                        dey = 0;
                    } else {
                        dsx = 0;
                        dsy = 0;
                        dex = deltaX;
                        dey = deltaY;
                    }

                    int xDiff = x1 - x2;
                    int yDiff = y1 - y2;

                    // A nearly vertical wire (x differing by at most 2) is snapped to exactly
                    // vertical; failing that, a nearly horizontal one is snapped flat. Only the
                    // dragged endpoint moves. Example: x1 = 100 and x2 = 101 while dragging the
                    // start gives xDiff = -1, so x1 and dsx each grow by 1.
                    if (Math.abs(xDiff) <= 2) {
                        if (this.isStartPt) {
                            dsx -= xDiff;
                            x1 -= xDiff;
                        } else {
                            dex += xDiff;
                            x2 += xDiff;
                        }
                    } else if (Math.abs(yDiff) <= 2) {
                        if (this.isStartPt) {
                            dsy -= yDiff;
                            y1 -= yDiff;
                        } else {
                            dey += yDiff;
                            y2 += yDiff;
                        }
                    }

                    // Snapping can cancel out the drag's delta, leaving nothing to edit.
                    if (dsx == 0 && dex == 0 && dsy == 0 && dey == 0) {
                        repaint(line.getBounds());
                    } else {
                        // If the start would lie right of the end, or at or below it on a vertical
                        // wire (y1 >= y2), (x2 - x1, y2 - y1) is added to the start deltas and
                        // taken from the end deltas, which swaps the endpoints' targets.
                        if (x1 > x2 || (x1 == x2 && y1 >= y2)) {
                            xDiff = x2 - x1;
                            yDiff = y2 - y1;
                            dsx += xDiff;
                            dsy += yDiff;
                            dex -= xDiff;
                            dey -= yDiff;
                        }

                        // The resize is applied now, and an edit carrying the same four deltas is
                        // posted to the graph.
                        Vertex2DShapeWire.resize(vertex, dsx, dsy, dex, dey);
                        graph2D.postEdit(new Vertex2DWireResizeEdit(graph2D,
                            vertex, dsx, dsy, dex, dey));
                        vertex.revalidate();
                    }
                }
            }
            // Runs on every call, pairing the setAutogrows(true) from the constructor.
            graph2D.setAutogrows(false);
            this.done = true;
        }

        public void cancel()
        {
            // The cursor is reset only while the drag is live; the repaint always runs to erase
            // the rubber band.
            if (!this.done) {
                vertex.setCursor(null);
            }
            repaint(line.getBounds());
            graph2D.setAutogrows(false);
            this.done = true;
        }

        /**
         * XOR drawing undoes itself, so erasing is the same draw repeated with the given colour as
         * the XOR partner.
         */
        public void erase(Graphics g, Color c)
        {
            paint(g, c);
        }

        public void paint(Graphics g)
        {
            paint(g, graph2D.getBackground());
        }

        private void paint(Graphics g, Color bg)
        {
            Graphics2D g2 = (Graphics2D)g;

            Stroke stroke = g2.getStroke();

            // XOR against the background means a second identical draw restores the pixels
            // underneath.
            g.setXORMode(bg);
            g.setColor(Color.black);

            g2.setStroke(Wire.FG_STROKE);
            g2.draw(line);
            // Restores the caller's stroke so later painting is unaffected.
            g2.setStroke(stroke);

            g.setPaintMode();
        }

        private void repaint(Rectangle bounds)
        {
            bounds = bounds.union(line.getBounds());
            // Eight pixels of slack beyond the geometric bounds, so pixels the stroke draws
            // outside them are repainted too.
            int thickness = 8;
            bounds.grow(thickness, thickness);

            float scale = graph2D.getScale();
            // The bounds are in the line's scaled space; multiplying by 1/scale returns them to
            // unscaled space, e.g. x = 100 at scale 2 becomes 50, with compound assignment
            // truncating to int.
            if (scale != 1.0f && scale > 0.0f) {
                scale = 1.0f / scale; // performance: 1 divide
                bounds.x *= scale;
                bounds.y *= scale;
                bounds.width *= scale;
                bounds.height *= scale;
            }
            graph2D.repaint(bounds);
        }
    }
}
