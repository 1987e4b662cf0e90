/*
 * Draws one link between two Vertex2D nodes on a Graph2D canvas. It caches the endpoints, a Line,
 * clip points and a padded bounds rectangle, which repaint requests use. Geometry flows from
 * getEndPoints through validate, calculateEndClips and clipLineToExterior to calculateBounds;
 * revalidate wraps validate and repaints the old and new areas together. Parallel edges between
 * the same vertex pair are spread apart by index offsets and found through
 * VisibleParallelEdgeIterator. Halo, ants and mark changes can be queued by setDirty under the
 * pendingUpdates lock and are applied at the start of the next paint, and animated decorations are
 * registered with the graph only while the edge is truly visible.
 */
package com.dalteren.intermapper.graph.graph2d;

import com.dalteren.BoundPropertyChanges;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.Line;
import com.dalteren.gui.Paintable;
import com.dalteren.intermapper.Interface;
import com.dalteren.intermapper.graph.Edge;
import com.dalteren.intermapper.graph.MultiEdge;
import com.dalteren.intermapper.graph.Vertex;
import com.dalteren.intermapper.graph.graph2d.drawable.Ants;
import com.dalteren.intermapper.graph.graph2d.drawable.AntsFactory;
import com.dalteren.intermapper.graph.graph2d.drawable.DashedStroke;
import com.dalteren.intermapper.graph.graph2d.drawable.DropHighlight;
import com.dalteren.intermapper.graph.graph2d.drawable.Mark;
import com.dalteren.intermapper.graph.graph2d.mouse.Edge2DDragTask;
import com.dalteren.intermapper.graph.graph2d.mouse.Edge2DMenuTask;
import com.dalteren.intermapper.graph.graph2d.mouse.Graph2DMouseTask;
import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShapeWire;
import com.dalteren.kali.KaliUpdate;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.swing.event.SwingPropertyChangeSupport;

/**
 * Two-dimensional drawing of a link between two Vertex2D nodes, with optional
 * halo, ants, drop highlights and a status mark.
 */
public class Edge2D extends MultiEdge implements BoundPropertyChanges, ColorListener, PropertyChangeListener {

    /**
     * Extra stroke width drawn under the line when a halo is set; calculateBounds also uses it as
     * padding so the halo is inside the repaint area.
     */
    public static final int HALO_THICKNESS = 6;
    /**
     * Spacing between neighbouring parallel edges, applied by adjustEdgePoints.
     */
    private static final int MULTI_EDGE_OFFSET = 10; // pixels between edges
    /**
     * Hit-test tolerance used by contains(); a point must be closer than this to the line.
     */
    private static final int EDGE_CONTAINER_SIZE = 6; // pixels bigger than edge
    /**
     * Gap, beyond half the line width, between the edge and each row of ants. For width 4 the ants
     * sit 2 + 3 = 5 pixels to the side.
     */
    public static final int ANT_OFFSET = 3; // pixels offset from edge to ant

    /**
     * Status derived in setHalo by comparing the halo key, ignoring case, with each constant's
     * toString().
     */
    public enum StatusType {
        NONE, UNKNOWN, ACKNOWLEDGE, UP, WARNING, ALARM, CRITICAL, DOWN, ADMINDOWN, ILLEGAL_STATE;
        public String toString() {
            // Lowercase names let halo keys such as "Warning" match WARNING; ILLEGAL_STATE renders
            // as an empty string.
            return this == ILLEGAL_STATE ? "" : name().toLowerCase();
        }
    }

    /**
     * Style codes; each one indexes both the dash and cap tables and selects the column in the
     * stroke cache.
     */
    public static final int SOLID = 0, DOTTED = 1, DASHED = 2, SPARSE = 3;
    /**
     * Dash pattern per style, indexed by the style code; null gives a continuous line for SOLID.
     */
    private static final float[][] dash = { null, {1, 3}, {4, 4}, {1, 7}};
    /**
     * Cap per style. SOLID uses square caps on Mac and butt caps elsewhere; only DOTTED uses round
     * caps, which makes getStroke scale its dash lengths by the width.
     */
    private static final int[] cap = { CUtils.isMac ? BasicStroke.CAP_SQUARE : BasicStroke.CAP_BUTT,
            BasicStroke.CAP_ROUND, BasicStroke.CAP_BUTT, BasicStroke.CAP_BUTT};

    /**
     * Stroke for width 1, SOLID; it is seeded into the cache and is the initial value of the
     * stroke field.
     */
    private static final BasicStroke DEFAULT_STROKE = Paintable.NOOP_STROKE;
    /**
     * Stroke cache indexed [width - 1][style]. Rows are created on demand, and only four rows
     * exist, so widths must stay within 1 to 4.
     */
    private static final Reference<Stroke>[][] strokes;

    static {
        // one row of cached strokes per line width
        strokes = new Reference[4][];
        // Row 0 is created up front so the default stroke can be placed in it; getStroke creates
        // other rows when first needed.
        strokes[0] = new Reference[dash.length];
        // Because this is a soft reference, the seeded stroke can be reclaimed; getStroke then
        // builds an equivalent stroke again.
        strokes[0][0] = new SoftReference(DEFAULT_STROKE);
    }

    /**
     * Fixed at construction; in show-invisible mode user defined edges are painted in an inverted
     * color.
     */
    protected final boolean userDefined;
    /**
     * Endpoints after the parallel-edge offset, refreshed by getEndPoints in validate; bounds, hit
     * testing and the stroke-less tests all use these, not the clips.
     */
    private final Point startPt = new Point();
    private final Point endPt = new Point();
    /**
     * Mirrors startPt/endPt after validate; comparing it with freshly computed endpoints is how
     * validate and revalidate detect movement.
     */
    private final Line line = new Line();
    private final Rectangle bounds = new Rectangle(); // including width
    /**
     * Set once a repaint of the current bounds has been requested and cleared by paint, so several
     * changes between two paints request only one repaint.
     */
    private boolean dirty = false;
    protected PropertyChangeSupport changeSupport;
    protected boolean visible = false; // including parallels
    protected boolean visibleState = false; // truly visible
    /**
     * Must stay between 1 and 4 because getStroke indexes the four-row cache with width - 1.
     */
    protected int width = 1;
    /**
     * Starts at 0, which is SOLID.
     */
    protected int style;
    /**
     * Both feed resetColor; dimming halves alpha and shadowing goes through the color table.
     */
    protected boolean dimmed, shadowed;

    /** Queue up any updates since our last paint */
    protected final PendingUpdates pendingUpdates = new PendingUpdates();

    /**
     * Holds the latest pending halo, ants and mark request. A later request of the same kind
     * overwrites the earlier one, so only the last value reaches the edge. It is read and written
     * only while holding its own lock, in setDirty and paint.
     */
    private class PendingUpdates implements Runnable {
        private boolean drawHalo;
        private String haloColor;
        private boolean drawAnts;
        private String left, right, start, end;
        private boolean drawMark;
        private String markType, markColor;

        /**
         * Applies each queued change with repaint suppressed, since it runs inside paint, then
         * clears its flag so it is applied once. The halo goes first so ants and drops created in
         * the same pass take the new halo color as background.
         */
        public final void run() {
            final boolean suppressRepaint = true;
            if (drawHalo) {
                Edge2D.this.setHalo(haloColor, true);
                drawHalo = false;
            }
            if (drawAnts) {
                Edge2D.this.setAntsChange(left, right, start, end, true);
                drawAnts = false;
            }
            if (drawMark) {
                Edge2D.this.setMark(markType, markColor, true);
                drawMark = false;
            }
        }

        /**
         * Overwrites any halo still waiting.
         */
        private void addHalo(String color) {
            drawHalo = true;
            haloColor = color;
        }

        /**
         * Stores all four ant and drop settings together; they are applied as one setAntsChange
         * call.
         */
        private void addAnts(String l, String r, String s, String e) {
            drawAnts = true;
            left = l;
            right = r;
            start = s;
            end = e;
        }

        /**
         * Overwrites any mark still waiting.
         */
        private void addMark(String type, String color) {
            drawMark = true;
            markType = type;
            markColor = color;
        }
    }

    /**
     * Endpoints pulled back to the outlines of the two vertices, computed lazily by
     * calculateEndClips. Null means they are not computed yet or were dropped because no
     * decoration needed them.
     */
    private Point startClip, endClip;
    /**
     * Rebuilt from the cache whenever width or style changes.
     */
    private Stroke stroke = DEFAULT_STROKE;
    /**
     * Color-table key of the halo. Null means no halo, and setHalo stores "none" as null.
     */
    protected String halo = ""; // no halo
    /**
     * Only setHalo changes this; a halo key that matches no constant leaves the previous status.
     */
    protected StatusType status = StatusType.UNKNOWN;
    private Mark mark;
    /**
     * Ants turned off are kept with style 0 (see setAnts) but are set to null when the edge
     * becomes hidden or is disposed.
     */
    private Ants left_ants = null;
    private Ants right_ants = null;
    private DropHighlight start_drop, end_drop;
    /**
     * Null only for the protected constructor; revalidate, repaint and resetColor use it without a
     * null check.
     */
    private final Graph2D mGraph2D;
    private Vertex2D mStart, mEnd;
    protected Color edgeColor;
    /**
     * Cached answer of checkIntersection; null forces recomputation and is reset whenever the line
     * moves.
     */
    private Boolean intersects; // do the start and end clips overlap?

    /**
     * Leaves the graph and both vertices unset, so code paths that reach the graph directly cannot
     * run on such an instance.
     */
    protected Edge2D(Object newID, boolean userDefined) {
        super(newID);
        this.userDefined = userDefined;
        mGraph2D = null;
    }

    /** Construct an Edge2D.
     * @param userDefined true for userDefined edges, false otherwise
     * @param start the starting vertex
     * @param end the ending vertex
     */
    public Edge2D(Object newID, Vertex2D start, Vertex2D end, boolean userDefined) {
        // The start vertex must not be null because the graph is taken from it.
        super(newID);
        this.userDefined = userDefined;
        mGraph2D = start.mGraph2D;
        // Passes this edge, which is a ColorListener, to the color table; colorChanged later
        // re-reads the "links" color.
        edgeColor = mGraph2D.getColorTable().trackColor("links", this);

        // Need to notify vertices that we exist before querying them.
        setStart(start);
        // Each setter calls changeEndVertex2D, which only revalidates once both ends are present,
        // so nothing geometric happens after the first call alone.
        setEnd(end);

        // Seeding the line with the current endpoints means revalidate reports movement only if
        // the clips or endpoints differ later.
        getEndPoints(startPt, endPt);
        intersects = null;
        line.setLine(startPt.x, startPt.y, endPt.x, endPt.y);
        // Does work only if the edge is truly visible or the graph shows invisible edges.
        revalidate(); // might be marked visible
        // A new visible parallel edge changes everyone's offset, so every other visible edge
        // between these vertices recomputes its position.
        if (getNumVisibleParallelEdges() > 1) {
            // Move all edges between these vertexes
            final Iterator<Edge2D> itr = getVisibleParallelEdges();
            while (itr.hasNext()) {
                Edge2D e = itr.next();
                e.revalidate();
            }
        }
    }

    /** @return True if this edge is a user defined (EdgeU) edge. */
    public final boolean isUserDefined() {
        return userDefined;
    }

    /**
     * Records the requested visibility; checkVisibleState combines it with the visibility of both
     * vertices.
     */
    public void setVisible(boolean b) {
        if (visible != b) {
            visible = b;
            checkVisibleState();
        }
    }

    /**
     * Returns the requested flag, regardless of the vertices.
     */
    public final boolean isEdgeVisible() {
        return visible;
    }

    public final boolean isVisible() {
        // True when truly visible or when the graph draws invisible edges too; painting and
        // parallel counting use this.
        return visibleState || mGraph2D != null && mGraph2D.isShowInvisibleEdges();
    }

    private void dirty(final String s) {
        // Only the first change after a paint requests a repaint of the current bounds; later ones
        // rely on that pending request.
        if (!dirty) {
            repaint(bounds.x, bounds.y, bounds.width, bounds.height);
            dirty = true;
        }
    }

    public void dispose() {
        // Moving an item to priority -1 takes it out of the graph's animation, the same pattern
        // used by checkVisibleState; each field is cleared afterwards.
        if (mGraph2D != null) {
            if (right_ants != null) {
                mGraph2D.changeAnimationPriority(right_ants.priority(), -1, right_ants);
                right_ants = null;
            }
            if (left_ants != null) {
                mGraph2D.changeAnimationPriority(left_ants.priority(), -1, left_ants);
                left_ants = null;
            }
            if (start_drop != null) {
                mGraph2D.changeAnimationPriority(start_drop.priority(), -1, start_drop);
                start_drop = null;
            }
            if (end_drop != null) {
                mGraph2D.changeAnimationPriority(end_drop.priority(), -1, end_drop);
                end_drop = null;
            }
        }
        mark = null;
        halo = null;
        // Captured before visibleState is cleared, so the area the edge occupied can still be
        // repainted afterwards.
        boolean wasVisible = isVisible();
        visibleState = false; //Because revalidate() is going to be invoked
        super.dispose();
        // Detaches the "shadowed" listeners from both vertices; with both ends null,
        // changeEndVertex2D skips checkShadowed and revalidate.
        setStart((Vertex2D) null);
        setEnd((Vertex2D) null);
        if (wasVisible) {
            dirty("dipose - clear former location on map");
        }
        // Listeners learn about removal through a "removed" event from false to true.
        if (changeSupport != null) {
            changeSupport.firePropertyChange("removed", false, true);
        }
    }

    private static Stroke getStroke(int width, int style) {
        // Width must be 1 to 4 and style 0 to 3, otherwise an array index is out of range.
        // Example: width 3, DOTTED has round caps, so its dash pattern is scaled by 3 before
        // building the stroke.
        int windex = width - 1;
        if (strokes[windex] == null) {
            strokes[windex] = new Reference[dash.length];
        }
        Stroke s;
        Reference<Stroke> r = strokes[windex][style];
        s = r == null ? null : r.get();
        if (s == null) {
            float[] dashes = dash[style];
            // Only round-cap styles with a dash pattern are scaled; the pattern is copied first so
            // the shared dash table keeps its base values.
            if (cap[style] == BasicStroke.CAP_ROUND && dashes != null) {
                final float temp[] = new float[dashes.length];
                System.arraycopy(dashes, 0, temp, 0, dashes.length); // scale a copy by the line width
                dashes = temp;
                for (int i = 0; i < dashes.length; i++) {
                    dashes[i] *= width;
                }
            }

            s = new DashedStroke(width, cap[style], BasicStroke.JOIN_ROUND, 0, dashes, 0);

            // A soft reference lets the stroke be reclaimed under memory pressure; the next call
            // simply rebuilds it.
            strokes[windex][style] = new SoftReference<Stroke>(s);
        }
        return s;
    }

    /** Rebuild all the jazz.
     * @return true if a repaint was done, otherwise false.
     */
    public boolean revalidate() {
        // Returns true only when validate moved the line. The repaint covers both the old and new
        // bounds, e.g. old (10,10,20,20) and new (25,10,20,20) repaint (10,10,35,20), erasing the
        // old position and drawing the new one.
        boolean result = false;
        if (visibleState || mGraph2D.isShowInvisibleEdges()) {
            final int x1 = line.getX1(), y1 = line.getY1(), x2 = line.getX2(), y2 = line.getY2();
            int x, y, w, h;
            final int oldX = bounds.x, oldY = bounds.y, oldWidth = bounds.width, oldHeight = bounds.height;
            validate();
            if (x1 != line.getX1() || y1 != line.getY1() || x2 != line.getX2() || y2 != line.getY2()) {
                // A negative old width is treated as no previous area, so only the new bounds are
                // repainted.
                if (oldWidth >= 0) {
                    x = Math.min(oldX, bounds.x);
                    w = Math.max(oldX + oldWidth, bounds.x + bounds.width) - x;
                    y = Math.min(oldY, bounds.y);
                    h = Math.max(oldY + oldHeight, bounds.y + bounds.height) - y;
                } else {
                    x = bounds.x;
                    y = bounds.y;
                    w = bounds.width;
                    h = bounds.height;
                }
                repaint(x, y, w, h);
                result = true;
            }
        }
        return result;
    }

    /** Repeat to update the line. */
    protected final void validate() {
        // Endpoints are always recomputed first; everything below compares against them.
        getEndPoints(startPt, endPt);
        if (line == null) {
            CDebug.error("Edge2D", "line == null in Edge2D.validate()");
            Thread.dumpStack();
            CDebug.ASSERT("Edge2D", startPt != null, "startPt is NULL in Edge2D.validate()");
            CDebug.ASSERT("Edge2D", endPt != null, "endPt is NULL in Edge2D.validate()");
            return;
        }

        // With both clips cached they are recomputed and compared; with exactly one cached the
        // clips count as changed; with neither they count as unchanged once bounds exist or the
        // line has zero length.
        final boolean clipDidNotChange;
        if (startClip != null && endClip != null) {
            final int spx, spy, epx, epy;
            spx = startClip.x;
            spy = startClip.y;
            epx = endClip.x;
            epy = endClip.y;
            calculateEndClips();
            clipDidNotChange = spx == startClip.x && spy == startClip.y && epx == endClip.x && epy == endClip.y;
        } else if (startClip != null ^ endClip != null) {
            clipDidNotChange = false;
        } else {
            // calculateBounds always pads by at least width + HALO_THICKNESS, so empty bounds mean
            // geometry was never built and a full rebuild is forced.
            clipDidNotChange = !bounds.isEmpty() || startPt.equals(endPt);
        }

        // Nothing moved, so ants, mark and bounds keep their current state.
        if (line.getX1() == startPt.x && line.getY1() == startPt.y && line.getX2() == endPt.x
                && line.getY2() == endPt.y && clipDidNotChange) {
            return;
        }
        line.setLine(startPt.x, startPt.y, endPt.x, endPt.y);
        // The clips may move along with the line, so the cached intersection answer is discarded.
        intersects = null; // recalculate

        // Tracks whether any decoration still needs the clip points; if none does, the clips are
        // dropped at the end and rebuilt lazily later.
        boolean needClip = false;
        Point sp, ep;
        // Right ants are offset to one side by half the width plus ANT_OFFSET, clipped to the
        // vertex outlines and given end-to-start; left ants below use the negative offset and
        // start-to-end order.
        if (right_ants != null) {
            sp = new Point(startPt);
            ep = new Point(endPt);
            parallelLine(sp, ep, width / 2 + ANT_OFFSET);
            needClip = clipLineToExterior(sp, ep, getStart2D(), getEnd2D());
            right_ants.setPoints(ep, sp);
        } else {
            sp = ep = null;
        }
        if (left_ants != null) {
            // Reuses the points allocated for the right ants instead of allocating again.
            if (sp == null) {
                sp = new Point(startPt);
            } else {
                sp.setLocation(startPt);
            }
            if (ep == null) {
                ep = new Point(endPt);
            } else {
                ep.setLocation(endPt);
            }
            parallelLine(sp, ep, -(width / 2 + ANT_OFFSET));
            needClip |= clipLineToExterior(sp, ep, getStart2D(), getEnd2D());
            left_ants.setPoints(sp, ep);
        }
        if (start_drop != null) {
            // Drop highlights are hidden when both clips coincide, i.e. when no part of the line
            // is left outside the vertices.
            start_drop.setVisible(!checkIntersection());
            needClip = true;
        }
        if (end_drop != null) {
            end_drop.setVisible(!checkIntersection());
            needClip = true;
        }
        // Reads the field once so the whole block works on one mark even if the field is replaced
        // meanwhile.
        Mark m = mark;
        if (m != null) {
            m.setVisible(!checkIntersection());
            if (m.isVisible()) {
                needClip = true;
                // The mark is centered between the clips and turned to the line's slope. Clips
                // (0,0) and (10,10) give center (5,5) and angle atan(1); a vertical line gives an
                // infinite float slope and an angle of plus or minus pi/2.
                sp = getStartClip();
                ep = getEndClip();
                m.setCenter((sp.x + ep.x) / 2f, (sp.y + ep.y) / 2f);
                m.setAngle(Math.atan((float) (ep.y - sp.y) / (ep.x - sp.x)));
            }
        }

        // No decoration used the clips, so they are discarded and recomputed on the next
        // getStartClip or getEndClip.
        if (!needClip) {
            endClip = startClip = null;
        }

        // Runs after every real change so bounds track the new line and the current width and
        // mark.
        calculateBounds();
    }

    public final Vertex2D getStart2D() {
        return mStart;
    }

    public final Vertex2D getEnd2D() {
        return mEnd;
    }

    protected void repaint(int x, int y, int w, int h) {
        // Bounds are in graph coordinates; subtracting the graph offsets converts them to the
        // canvas area to repaint.
        mGraph2D.repaint(0, x - mGraph2D.getOffsetX(), y - mGraph2D.getOffsetY(), w, h);
    }

    /** Recalculate the bounding rectangle. */
    protected final void calculateBounds() {
        // Takes the box spanned by the endpoints and pads it by width plus halo thickness, plus 5
        // when a mark exists, half on each side. Points (10,20) and (50,5) with width 2 and no
        // mark give buffer 8 and bounds (6,1,48,23).
        final int x, y, w, h;
        if (startPt.x < endPt.x) {
            x = startPt.x;
            w = endPt.x - startPt.x;
        } else {
            x = endPt.x;
            w = startPt.x - endPt.x;
        }
        if (startPt.y < endPt.y) {
            y = startPt.y;
            h = endPt.y - startPt.y;
        } else {
            y = endPt.y;
            h = startPt.y - endPt.y;
        }
        int buffer = width + HALO_THICKNESS;
        buffer += mark != null ? 5 : 0; // extra room for the mark
        bounds.x = x - buffer / 2;
        bounds.y = y - buffer / 2;
        bounds.width = w + buffer;
        bounds.height = h + buffer;
    }

    public void setWidth(int w) {
        // Only a real change rebuilds the stroke and repaints.
        if (width != w) {
            width = w;
            stroke = getStroke(width, style);
            // revalidate already repainted both old and new areas if the line moved; otherwise the
            // current bounds are repainted here.
            if (!revalidate()) /*
             * Repaint the un-haloed line only if don't
             * revalidate() and repaint both lines in
             * revalidate()
             */
            {
                dirty("setWidth(" + w + ")");
            }
        }
    }

    public void setStyle(String st) {
        // Names are matched ignoring case, e.g. "Dashed" selects DASHED; an unknown name keeps the
        // current style, and a null name throws NullPointerException.
        int newStyle = style;
        if (st.equalsIgnoreCase("solid")) {
            newStyle = SOLID;
        } else if (st.equalsIgnoreCase("dotted")) {
            newStyle = DOTTED;
        } else if (st.equalsIgnoreCase("dashed")) {
            newStyle = DASHED;
        } else if (st.equalsIgnoreCase("sparse")) {
            newStyle = SPARSE;
        }
        if (newStyle != style) {
            style = newStyle;
            stroke = getStroke(width, style);
            dirty("setStyle(" + st + ")");
        }
    }

    /**
     * Keeps the RGB components and halves alpha, e.g. an opaque color becomes 50% transparent.
     */
    private static final Color dimColor(Color c) {
        final float[] colors = c.getRGBComponents(null);
        return new Color(colors[0], colors[1], colors[2], (float) (colors[3] * 0.5));
    }

    private void resetColor() {
        // Always starts from the table's "links" color, so repeated calls do not compound; dimming
        // is applied before shadowing.
        final ColorDefinitions colorTable = mGraph2D.getColorTable();
        edgeColor = colorTable.getColor("links");
        if (dimmed) {
            edgeColor = dimColor(edgeColor);
        }
        if (shadowed) {
            edgeColor = colorTable.shadowColor(edgeColor);
        }
    }

    public void setDimmed(boolean b) {
        // Repaints only when the flag actually changes.
        if (dimmed != b) {
            dimmed = b;
            resetColor();
            dirty("setDimmed(" + b + ")");
        }
    }

    public final boolean isShadowed() {
        return shadowed;
    }

    public void setShadowed(boolean b) {
        // Repaints only when the flag actually changes.
        if (shadowed != b) {
            shadowed = b;
            resetColor();
            dirty("setShadowed(" + b + ")");
        }
    }

    protected void checkShadowed() {
        final Vertex2D startVertex = getStart2D();
        final Vertex2D endVertex = getEnd2D();
        // Shadowed when either vertex is shadowed; with a missing end it is always false.
        setShadowed(startVertex != null && endVertex != null && (startVertex.isShadowed() || endVertex.isShadowed()));
    }

    public Color getHalo() {
        // Null when there is no halo or no graph; otherwise whatever the color table maps the key
        // to.
        Color c = null;
        if (halo != null && mGraph2D != null) {
            c = mGraph2D.getColorTable().getColor(halo);
        }
        return c;
    }

    private void setHalo(String c, boolean suppressRepaint) {
        // Skips when the key is the same reference or an equal string. "none" is stored as null.
        // The new color goes to both ant rows and both drops, a "halo" event fires, and status is
        // derived last: a matching StatusType name, e.g. "alarm" gives ALARM, NONE when cleared,
        // otherwise unchanged.
        if (c != halo && (c == null || !c.equals(halo))) {
            String oldHalo = halo;
            if ("none".equals(c)) {
                halo = null;
            } else {
                halo = c;
            }
            Color h = halo == null ? null : mGraph2D.getColorTable().getColor(halo);
            if (left_ants != null) {
                left_ants.setBackground(h);
            }
            if (right_ants != null) {
                right_ants.setBackground(h);
            }
            if (start_drop != null) {
                start_drop.setBackground(h);
            }
            if (end_drop != null) {
                end_drop.setBackground(h);
            }
            if (changeSupport != null) {
                changeSupport.firePropertyChange("halo", oldHalo, halo);
            }
            if (!suppressRepaint) {
                dirty("setHalo(" + c + ")");
            }
            // The early return inside the loop comes after the event and repaint, so it only stops
            // the status search.
            if (halo != null) {
                for (StatusType statusType : StatusType.values()) {
                    if (statusType.toString().equalsIgnoreCase(halo)) {
                        status = statusType;
                        return;
                    }
                }
            } else {
                status = StatusType.NONE;
            }
        }
    }

    public void setHalo(String color) {
        // Public entry point; unlike the queued path it repaints.
        final boolean suppressRepaint = false;
        setHalo(color, suppressRepaint);
    }

    /**
     * @return If this edge has a wrench, clock or xadmin mark.
     */
    public final boolean isMaintenanced() {
        // True only for the three listed mark types.
        return mark != null
               && (mark.getType() == Mark.Type.WRENCH
                   || mark.getType() == Mark.Type.CLOCK
                   || mark.getType() == Mark.Type.XADMIN);
    }

    /** Acknowledged w/halo or w/mark. */
    public final boolean isAcknowledged() {
        // An XADMIN mark is acknowledged only by the label "ackadmndown". Otherwise the halo must
        // be exactly "acknowledge", case-sensitive, or the mark label must equal it ignoring case.
        if (mark != null && mark.getType() == Mark.Type.XADMIN) {
            return "ackadmndown".equalsIgnoreCase(mark.getColorLabel());
        } else {
            final String ack = "acknowledge";
            return ack.equals(halo) || mark != null && ack.equalsIgnoreCase(mark.getColorLabel());
        }
    }

    public final StatusType getStatus() {
        return status;
    }

    public final Mark getMark() {
        return mark;
    }

    private static float calAngle(Point pt1, Point pt2) {
        // Axis-aligned and coincident cases return without dividing; otherwise the angle is atan
        // of the slope. Points (0,0) and (10,-10) give atan(10 / -10) = -pi/4.
        if (Math.abs(pt1.x - pt2.x) == 0) {
            if (Math.abs(pt1.y - pt2.y) == 0) {
                return 0;
            } else {
                // pi/2 radians, the angle of a vertical line.
                return 1.5707964F; // vertical
            }
        } else if (Math.abs(pt1.y - pt2.y) == 0) {
            return 0;
        }
        return (float) Math.atan((float) (pt1.y - pt2.y) / (pt1.x - pt2.x));
    }

    private void setMark(String markType, String color, boolean suppressRepaint) {
        // Clips are fetched first, computing them if needed, because the mark is placed at their
        // midpoint and turned to their angle.
        final Mark oldMark = mark;
        final Point clipStart = getStartClip(), clipEnd = getEndClip();
        final float angle = calAngle(clipStart, clipEnd);
        Mark newMark = null;

        // An existing mark is reused if it already has this type, color and angle; an "xadmin"
        // request always creates a new mark.
        if (oldMark != null && !markType.equalsIgnoreCase("xadmin")) {
            // Fall back to type and color for Mark
            final Color fgColor = mGraph2D.getColorTable().trackColor(color, oldMark);
            if (oldMark.isOfType(markType, fgColor, angle)) {
                newMark = oldMark;
            }
        }
        // Found it?
        if (newMark == null) {
            // no - so create new
            newMark = Mark.createMark(mGraph2D.getColorTable(),
                    new Point2D.Float((clipStart.x + clipEnd.x) / 2f, (clipStart.y + clipEnd.y) / 2f), angle, color,
                    markType);
        } else {
            // Sync center to current clips and continue
            newMark.setCenter((clipStart.x + clipEnd.x) / 2f, (clipStart.y + clipEnd.y) / 2f);
        }

        // Mark.createMark may return null; that branch removes the mark entirely.
        if (newMark != null) {
            {
                // A replaced mark's area is repainted first so the old drawing is erased.
                if (oldMark != null && !oldMark.equals(newMark)) {
                    mark = null;
                    if (!suppressRepaint) {
                        dirty("eraseMark");
                    }
                }
                mark = newMark;
                // Hidden while the clips coincide, like the drop highlights.
                newMark.setVisible(!checkIntersection());
            }
        } else if (oldMark != null // no mark anymore
                   ) {
            mark = null; // Turns the mark off.
            // When the graph has reference points and exactly one end is shadowed, removing the
            // mark unshadows whichever end is a shadowed leaf.
            final int refCount = mGraph2D.getReferencePointCount();
            if (refCount > 0) {
                final Vertex2D start = getStart2D();
                final Vertex2D end = getEnd2D();
                if (start.isShadowed() != end.isShadowed()) {
                    if (start.isLeaf() && start.isShadowed()) {
                        start.setShadowed(false);
                    }
                    if (end.isLeaf() && end.isShadowed()) {
                        end.setShadowed(false);
                    }
                }
            }
        }
        // Event and repaint follow only a change of mark object; a reused mark whose center moved
        // fires no event.
        if (oldMark != mark) {
            if (changeSupport != null) {
                changeSupport.firePropertyChange("mark", oldMark, mark);
            }
            if (!suppressRepaint) {
                dirty("changeMark");
            }
        }
    }

    public void setMark(String markType, String color) {
        // Public entry point; unlike the queued path it repaints.
        final boolean suppressRepaint = false;
        setMark(markType, color, suppressRepaint);
    }

    public void setEnd(Vertex2D endV) {
        // A null vertex is allowed; the base class gets the underlying Vertex and graph, then this
        // class records its own reference and moves the "shadowed" listener.
        if (endV != mEnd) {
            Vertex v = endV != null ? endV.getVertex() : null;
            Graph2D g = endV != null ? endV.getGraph() : null;
            setEnd(v, g);

            final Vertex2D oldEnd = mEnd;
            mEnd = endV;
            changeEndVertex2D(oldEnd, endV);
        }
    }

    public void setStart(Vertex2D startV) {
        // A null vertex is allowed; the base class gets the underlying Vertex and graph, then this
        // class records its own reference and moves the "shadowed" listener.
        if (startV != mStart) {
            Vertex v = startV != null ? startV.getVertex() : null;
            Graph2D g = startV != null ? startV.getGraph() : null;
            setStart(v, g);

            final Vertex2D oldStart = mStart;
            mStart = startV;
            changeEndVertex2D(oldStart, startV);
        }
    }

    protected void changeEndVertex2D(Vertex2D oldV, Vertex2D newV) {
        // Listening for "shadowed" on both ends is what keeps propertyChange, and so
        // checkShadowed, in step with the vertices.
        if (oldV != newV) {
            if (oldV != null) {
                oldV.removePropertyChangeListener("shadowed", this);
            }
            if (newV != null) {
                newV.addPropertyChangeListener("shadowed", this);
            }

            // Set our shadowedness / revalidate only if we have both sides
            if (mStart != null && mEnd != null) {
                checkShadowed();
                revalidate();
            }
        }
    }

    protected final boolean checkIntersection() {
        // Computes the clips if needed and caches whether they are equal; clipLineToExterior
        // collapses the start clip onto the end clip when clipping fails, which makes this true.
        if (intersects == null) {
            intersects = getStartClip().equals(getEndClip());
        }
        return intersects;
    }

    private Ants setAnts(String styleStr, Ants ants, Point start, Point end, boolean inverse, boolean suppressRepaint) {
        // Style 0 means off: the animation is unregistered, the object keeps style 0 so it is
        // remembered, and it is cleared when it spans over 1000 pixels in x or y. Otherwise the
        // ants are created or restyled, given the halo background, and registered only while the
        // edge is truly visible.
        final int antStyle = Ants.getAntStyle(styleStr);
        final int oldPriority;
        if (antStyle == 0) {
            if (ants != null) {
                oldPriority = ants.priority();
                mGraph2D.changeAnimationPriority(oldPriority, -1, ants);
                ants.setStyle(antStyle); // shut off ants
                if (Math.abs(ants.getX1() - ants.getX2()) > 1000 || Math.abs(ants.getY2() - ants.getY1()) > 1000) {
                    ants.clear();
                }

                // the ants are kept so the style is remembered
                if (!suppressRepaint) {
                    dirty("setAnts");
                }
            }
        } else {
            oldPriority = ants == null ? -1 : ants.priority();
            if (ants == null) {
                Point sp = new Point(start), ep = new Point(end);
                final int offset = width / 2 + ANT_OFFSET;
                parallelLine(sp, ep, inverse ? -offset : offset);
                // After a successful clip the inverse row swaps its points, so the factory's (ep,
                // sp) order becomes start-to-end, matching what validate later passes to left
                // ants.
                if (clipLineToExterior(sp, ep, getStart2D(), getEnd2D()) && inverse) {
                    final Point p = ep; // switch
                    ep = sp;
                    sp = p;
                }
                ants = AntsFactory.getFactory().getAnts(mGraph2D.getColorTable(), ep, sp, antStyle);
            } else {
                ants.setStyle(antStyle);
            }
            ants.setBackground(halo == null ? null : mGraph2D.getColorTable().getColor(halo));
            if (visibleState) {
                mGraph2D.changeAnimationPriority(oldPriority, ants.priority(), ants);
            }
        }
        return ants;
    }

    private void setRightAnts(String ants, boolean suppressRepaint) {
        // Right ants use the positive offset and end-to-start order.
        right_ants = setAnts(ants, right_ants, startPt, endPt, false, suppressRepaint);
    }

    public void setRightAnts(String ants) {
        final boolean suppressRepaint = false;
        setRightAnts(ants, suppressRepaint);
    }

    private void setLeftAnts(String ants, boolean suppressRepaint) {
        // Left ants use the negative offset and, through the swap in setAnts, start-to-end order.
        left_ants = setAnts(ants, left_ants, startPt, endPt, true, suppressRepaint);
    }

    public void setLeftAnts(String ants) {
        final boolean suppressRepaint = false;
        setLeftAnts(ants, suppressRepaint);
    }

    private DropHighlight setEndHighlight(String type, DropHighlight endHL, Point p) {
        // Any existing highlight is unregistered first. "circle", ignoring case, keeps or creates
        // one: a new one is fetched when none exists or the current one is exactly a
        // DropHighlight. Any other value, including null, removes it. It is registered again only
        // while truly visible.
        if (endHL != null) {
            mGraph2D.changeAnimationPriority(endHL.priority(), -1, endHL);
        }
        if ("circle".equalsIgnoreCase(type)) {
            if (endHL == null || endHL.getClass() == DropHighlight.class) {
                endHL = AntsFactory.getFactory().getDropHighlight(mGraph2D.getColorTable(), p);
            }
            endHL.setBackground(halo == null ? null : mGraph2D.getColorTable().getColor(halo));
            endHL.setVisible(!checkIntersection());
            if (visibleState) {
                mGraph2D.changeAnimationPriority(-1, endHL.priority(), endHL);
            }
        } else {
            endHL = null;
        }
        return endHL;
    }

    public void setStartDrop(String drop) {
        // Placed at the clipped start point, which computes the clips if needed.
        start_drop = setEndHighlight(drop, start_drop, getStartClip());
    }

    public void setEndDrop(String drop) {
        // Placed at the clipped end point, which computes the clips if needed.
        end_drop = setEndHighlight(drop, end_drop, getEndClip());
    }

    private void setAntsChange(String left, String right, String start, String end, boolean suppressRepaint) {
        // Only the ants honour suppressRepaint; the drop setters take no such flag.
        setLeftAnts(left, suppressRepaint);
        setRightAnts(right, suppressRepaint);
        setStartDrop(start);
        setEndDrop(end);
    }

    public final void setAntsChange(String left, String right, String start, String end) {
        final boolean suppressRepaint = false;
        setAntsChange(left, right, start, end, suppressRepaint);
    }

    public void getEndPoints(Point sp, Point ep) {
        // Facing wire shapes get a straight connecting segment; otherwise each vertex supplies the
        // point on itself facing the other. Both vertices must be set. The parallel offset is
        // applied last.
        if (!areParallelEndpoints(mStart, mEnd, sp, ep)) {
            mStart.getIncidentPoint(mEnd, sp);
            mEnd.getIncidentPoint(mStart, ep);
        }
        adjustEdgePoints(sp, ep, getVisibleIndex(), getNumVisibleParallelEdges());
    }

    /** Does not depend on an edge object instance. */
    public static boolean areParallelEndpoints(Vertex2D start, Vertex2D end, Point sp, Point ep) {
        // Applies only when both vertices use the wire shape UI. Wire ends are moved into graph
        // coordinates by vertex position, icon bounds and insets. Two vertical wires whose y
        // ranges overlap strictly, e.g. 0 to 40 and 20 to 60, are joined horizontally at y = 30;
        // two horizontal wires are joined vertically the same way. Any other case returns false
        // and leaves sp and ep unchanged.
        boolean areParallel = false;
        final Object sUI = start.getUI();
        final Object eUI = end.getUI();
        if (sUI != null && sUI.getClass() == Vertex2DShapeWire.class && eUI != null
                && eUI.getClass() == Vertex2DShapeWire.class) {
            final Wire sWire = (Wire) start.getIcon();
            final Wire eWire = (Wire) end.getIcon();
            Rectangle wireR = start.getIconBounds();
            Insets insets = start.getInsets();
            int dx = start.getX() + wireR.x + insets.left;
            int dy = start.getY() + wireR.y + insets.top;
            Point u0 = sWire.getStart(), u1 = sWire.getEnd();
            u0.translate(dx, dy);
            u1.translate(dx, dy);
            wireR = end.getIconBounds();
            insets = end.getInsets();
            dx = end.getX() + wireR.x + insets.left;
            dy = end.getY() + wireR.y + insets.top;
            Point v0 = eWire.getStart(), v1 = eWire.getEnd();
            v0.translate(dx, dy);
            v1.translate(dx, dy);
            // Each range is put in ascending order before the overlap is computed.
            if (sWire.isVertical() && eWire.isVertical()) {
                if (u0.y > u1.y) {
                    final int y;
                    y = u0.y;
                    u0.y = u1.y;
                    u1.y = y;// SWAP(u0,u1);
                }
                if (v0.y > v1.y) {
                    final int y;
                    y = v0.y;
                    v0.y = v1.y;
                    v1.y = y;// SWAP(v0,v1);
                }
                final int top = Math.max(u0.y, v0.y), bottom = Math.min(u1.y, v1.y);
                if (top < bottom) {
                    ep.x = v0.x;
                    sp.x = u0.x;
                    ep.y = sp.y = (top + bottom) / 2;
                    areParallel = true; // Case: (2)parallel - intersect
                }
            } else if (sWire.isHorizontal() && eWire.isHorizontal()) {
                if (u0.x > u1.x) {
                    final int x;
                    x = u0.x;
                    u0.x = u1.x;
                    u1.x = x;// SWAP(u0,u1);
                }
                if (v0.x > v1.x) {
                    final int x;
                    x = v0.x;
                    v0.x = v1.x;
                    v1.x = x;// SWAP(v0,v1);
                }
                final int left = Math.max(u0.x, v0.x), right = Math.min(u1.x, v1.x);
                if (left < right) {
                    ep.x = sp.x = (left + right) / 2;
                    sp.y = u0.y;
                    ep.y = v0.y;
                    areParallel = true; // we are done - Case: parallel -
                    // intersect
                }
            }
        }
        return areParallel;
    }

    public final Color getColor() {
        return edgeColor;
    }

    /**
     * Returns 0 when not visible, 1 when outside the clip, 2 when painted. Queued updates are
     * applied first even when nothing is painted, and dirty is cleared in every case so the next
     * change requests a new repaint.
     */
    public final int paint(Graphics g, Rectangle clip) {
        final int result;
        synchronized (pendingUpdates) {
            pendingUpdates.run();
            if (!isVisible()) {
                result = 0;
            } else if (clip != null && !intersects(clip)) {
                result = 1;
            } else {
                paintHelper(g);
                result = 2;
            }
            dirty = false;
        }
        return result;
    }

    /**
     * Paints without any visibility or clip check, still applying queued updates first under the
     * same lock.
     */
    public final void paint(Graphics g) {
        synchronized (pendingUpdates) {
            pendingUpdates.run();
            paintHelper(g);
            dirty = false;

        }
    }

    private void paintHelper(final Graphics g) {
        // The incoming stroke is saved and restored at the end so the caller's graphics state is
        // unchanged.
        final Graphics2D g2 = (Graphics2D) g;
        final Stroke oldStroke = g2.getStroke();

        int x1 = line.getX1(), y1 = line.getY1(), x2 = line.getX2(), y2 = line.getY2();

        // Halo first, so lines go on top
        final Color h = getHalo();
        // The halo is a wider butt-capped line in the halo color, drawn before the edge so the
        // edge sits on top.
        if (h != null) {
            g2.setStroke(new BasicStroke(width + HALO_THICKNESS, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
            g.setColor(h);
            g.drawLine(x1, y1, x2, y2);
        }
        g2.setStroke(stroke);
        Color c = edgeColor;
        // In show-invisible mode hidden edges turn pink and visible user defined edges flip each
        // color component, e.g. red 200 becomes 72 and 50 becomes 178.
        if (mGraph2D.isShowInvisibleEdges()) {
            if (!visibleState) {
                // invisible edges are drawn pink
                c = Color.pink;
            } else if (isUserDefined()) {
                // user defined edges get the color with each component's high bit flipped
                final int r, gr, b;
                r = c.getRed() ^ 128;
                gr = c.getGreen() ^ 128;
                b = c.getBlue() ^ 128;
                c = new Color(r, gr, b);
            }
        }
        g.setColor(c);
        // On InternalError the transform is logged, its NaN or infinite matrix entries are
        // replaced with 1.0, and the line is drawn again through draw; a null transform or a
        // second failure lets the error propagate.
        try {
            g.drawLine(x1, y1, x2, y2);
        } catch (InternalError err) {
            // The internal error claims the transform matrix has an invalid
            // component for drawLine. So, we attempt to fix it to enable
            // the drawing of the edge, but if it fails again, we rethrow
            // the InternalError.
            AffineTransform transform = g2.getTransform();
            g2.getStroke();
            CDebug.error("Edge2D", "AffineTransform = " + transform
                                   + (transform != null ? " ("
                                      + transform.getType()
                                      + ")" : "")
                                   + "\n\t\tline = "
                                   + line
                                   + "\n\t\tGraph scale = "
                                   + mGraph2D.getScale());
            if (transform == null) {
                throw err;
            }
            final double[] matrix = new double[4];
            transform.getMatrix(matrix);
            for (int i = 0; i < matrix.length; i++) {
                final double factor = matrix[i];
                if (Double.isNaN(factor) || Double.isInfinite(factor)) {
                    matrix[i] = 1.0;
                }
            }
            transform = new AffineTransform(matrix);
            CDebug.error("Edge2D", "Retrying with fixed transform: " + transform);
            g2.setTransform(transform);
            g2.draw(line);
        }
        // The mark is painted after the line; a NullPointerException from it is logged so the rest
        // of the edge still paints.
        final Mark m = mark;
        if (m != null) {
            try {
                m.paint(g2);
            } catch (NullPointerException npe) {
                // Log all the objects that might be null.
                CDebug.error("Edge2D", "NPE in Edge2D.paint()", npe);
                CDebug.error("Edge2D", "mark == " + mark
                                       + "\tm == " + m);
                CDebug.error("Edge2D", "mark.getCenter() -> " + m.getCenter());
                CDebug.error("Edge2D", "mark.getColor() -> " + m.getColor());
                CDebug.error("Edge2D", "g2 == " + g2);
            }
        }
        // Only the parallel edge with the highest index draws two connectors from its endpoints to
        // those of the lowest-indexed edge, closing the bundle. The loop stops once any higher
        // index is seen, because then this edge cannot be the one that draws.
        final int parallelEdges = getNumVisibleParallelEdges();
        if (parallelEdges > 1) {
            final Iterator<Edge2D> itr = getVisibleParallelEdges();
            Edge2D min = this, max = this;
            int minIndex = getIndex();
            int maxIndex = minIndex;
            while (itr.hasNext() && max == this) {
                Edge2D parallelEdge = itr.next();
                final int index = parallelEdge.getIndex();
                if (index > maxIndex) {
                    maxIndex = index;
                    max = parallelEdge;
                } else if (index < minIndex) {
                    minIndex = index;
                    min = parallelEdge;
                }
            }
            // The last parallel edge joins its ends to the first one.
            if (max == this && CDebug.ASSERT("Edge2D", min != this, "Did not find the first parallel edge!\n" + this)) {
                g.drawLine(startPt.x, startPt.y, min.startPt.x, min.startPt.y);
                g.drawLine(endPt.x, endPt.y, min.endPt.x, min.endPt.y);
            }
        }

        // Restores the caller's stroke, which the halo and edge strokes replaced.
        g2.setStroke(oldStroke);
    }

    public boolean contains(int x, int y) {
        // True when the point is inside the padded endpoint box and closer than
        // EDGE_CONTAINER_SIZE to the line.
        return isPointNearLine(x, y, startPt, endPt, EDGE_CONTAINER_SIZE);
    }

    /** Reports the distance in pixels from this edge's line.
     * @param x x-coordinate of mouse press
     * @param y y-coordinate of mouse press
     * @return pixel distance to line
     */
    public float distanceToPoint(int x, int y) {
        return distanceToPoint(x, y, startPt, endPt);
    }

    /**
     * A popup trigger opens the menu task and still returns null; a press with no Shift, Ctrl,
     * Meta or Alt returns a drag task; anything else returns null.
     */
    public Graph2DMouseTask getMouseTask(MouseEvent event) {
        if (event.isPopupTrigger()) {
            new Edge2DMenuTask(event, this, mGraph2D);
        } else if ((event.getModifiers() & (InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK | InputEvent.META_MASK
                                            | InputEvent.ALT_MASK)) == 0 && event.getID() == MouseEvent.MOUSE_PRESSED) {
            // This assumes all we want to do (without special modifier keys)
            // is drag.
            return new Edge2DDragTask(event, this, mGraph2D);
        }
        return null;
    }

    private static final void adjustEdgePoints(Point sp, Point ep, int edgeIndex, int edgeMax) {
        // Indexes are 1-based and centred around the original line. With three edges, maxOffset is
        // 20, so indexes 1, 2 and 3 shift by -10, 0 and +10; a lone edge is not shifted.
        if (edgeMax > 1) {
            final int maxOffset = (edgeMax - 1) * MULTI_EDGE_OFFSET;
            final int offset = (edgeIndex - 1) * MULTI_EDGE_OFFSET - maxOffset / 2;
            parallelLine(sp, ep, offset);
        }
    }

    /** Shift an input line by an offset so that the distance between them is
     * exactly offset.
     * @param sp start of original line
     * @param ep end of original line
     * @param offset amount in pixels to shift the line
     */
    private static final void parallelLine(Point sp, Point ep, int offset) {
        // Moves both points in place, e.g. the ants pass width / 2 + ANT_OFFSET and parallel edges
        // pass their index offset.
        GraphicsUtilities.parallelLine(sp, ep, offset);
    }

    /**
     * Tests the two border lines at plus and minus half the width; width 1 gives half width 0, so
     * only the centre line is tested.
     */
    public boolean intersects(Rectangle rect) { // Mirrors paint(Graphics g,
        // Rectangle clip).
        final int w = width / 2;
        boolean intersectsRect;
        if (w == 0) {
            intersectsRect = GraphicsUtilities.lineIntersectsRectangle(startPt.x, startPt.y,
                    endPt.x, endPt.y, rect);
        } else {
            final Point sp = new Point(startPt), ep = new Point(endPt);
            parallelLine(sp, ep, w);
            intersectsRect = GraphicsUtilities.lineIntersectsRectangle(sp.x, sp.y, ep.x, ep.y, rect);
            if (!intersectsRect) {
                sp.setLocation(startPt);
                ep.setLocation(endPt);
                parallelLine(sp, ep, -w);
                intersectsRect = GraphicsUtilities.lineIntersectsRectangle(sp.x, sp.y, ep.x,
                        ep.y, rect);
            }
        }
        return intersectsRect;
    }

    /** Reports the distance in pixels from a line.
     * @param x x-coordinate of mouse press
     * @param y y-coordinate of mouse press
     * @param sp start of line
     * @param ep end of line
     * @return pixel distance to line
     */
    private static float distanceToPoint(int x, int y, Point sp, Point ep) {
        // Measures along one axis rather than perpendicular: vertical distance for shallow lines,
        // horizontal distance for steep ones. From (0,0) to (10,2), point (5,4) lies 4 - 1 = 3
        // from the line. A zero-length line divides 0 by 0 and yields NaN, which never compares
        // below a distance.
        final int dx = ep.x - sp.x;
        final int dy = ep.y - sp.y;
        final float d;
        if (Math.abs(dy) < Math.abs(dx)) {
            d = y - (sp.y + ((float) dy / dx) * (x - sp.x));
        } else {
            d = x - (sp.x + ((float) dx / dy) * (y - sp.y));
        }
        return Math.abs(d);
    }

    private static boolean isPointNearLine(final int x, final int y, final Point sp, final Point ep, final int dist) {
        // The cheap box test runs before the division in distanceToPoint.
        final int left, right, top, bottom;
        if (sp.x <= ep.x) {
            left = sp.x - dist;
            right = ep.x + dist;
        } else {
            left = ep.x - dist;
            right = sp.x + dist;
        }
        if (sp.y <= ep.y) {
            top = sp.y - dist;
            bottom = ep.y + dist;
        } else {
            top = ep.y - dist;
            bottom = sp.y + dist;
        }
        return (x >= left && x <= right) /* test for them quickly first */
               && (y >= top && y <= bottom) && distanceToPoint(x, y, sp, ep) < dist;
    }

    /** Given an input and output points, compute end points on the exterior of
     * nodes - assuming the points are currently inside nodes.
     * @param in
     * @param out
     * @param startV
     * @param endV
     * @return true if the clipping worked, otherwise false (e.g., gross failure
     * in the clipping algorithm)
     */
    private static final boolean clipLineToExterior(Point in, Point out, Vertex2D startV, Vertex2D endV) {
        // The start vertex first clips "in" toward "out"; only if that succeeds does the end
        // vertex clip "out" toward "in". A missing start vertex or any failure collapses "in" onto
        // "out", which checkIntersection reads as a hidden line. A missing end vertex after a
        // successful start clip still counts as valid.
        boolean validClip = false;
        if (startV != null) {
            validClip = startV.clipLineToExterior(in, out);
        }
        if (validClip) {
            if (endV != null) {
                validClip = endV.clipLineToExterior(out, in);
            }
        }
        if (!validClip) {
            in.setLocation(out);
        }
        return validClip;
    }

    /** Implement the ColorListener interface. */
    public void colorChanged(Object key, Color newColor) {
        // Recomputes from the table instead of using newColor directly, so dimming and shadowing
        // are applied again.
        resetColor();
        dirty("colorChanged(" + key + ", " + newColor + ")");
    }

    /** Add a listener unless it, or a named listener of the same name, is already added.
     * @param l the listener
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        // Created lazily; the true flag makes SwingPropertyChangeSupport deliver events on the
        // event dispatch thread.
        if (changeSupport == null) {
            changeSupport = new SwingPropertyChangeSupport(this, true /*
             * <- use swing
             * EDT
             */);
            changeSupport.addPropertyChangeListener(l);
        } else if (l instanceof Interface.NamedPropertyChangeListener) {
            Interface.NamedPropertyChangeListener ltnr = (Interface.NamedPropertyChangeListener) l;
            PropertyChangeListener[] listeners = changeSupport.getPropertyChangeListeners();
            boolean aleadyAdded = false;
            for (int i = 0; i < listeners.length && !aleadyAdded; i++) {
                if (listeners[i] == l) {
                    aleadyAdded = true;
                } else if (listeners[i] instanceof Interface.NamedPropertyChangeListener) {
                    Interface.NamedPropertyChangeListener localNamed = (Interface.NamedPropertyChangeListener) listeners[i];
                    if (localNamed.getNameAsListener().equalsIgnoreCase(ltnr.getNameAsListener())) {
                        aleadyAdded = true;
                    }
                }
            }
            if (!aleadyAdded) {
                changeSupport.addPropertyChangeListener(l);
            }
        } else {
            // Other listeners are skipped only if the identical object is already registered.
            PropertyChangeListener[] listeners = changeSupport.getPropertyChangeListeners();
            if (listeners == null || listeners.length == 0) {
                changeSupport.addPropertyChangeListener(l);
            } else {
                for (int i = 0; i < listeners.length; i++) {
                    if (listeners[i] == l) {
                        return; // listener already added.
                    }
                }
                changeSupport.addPropertyChangeListener(l);
            }
        }
    }

    /**
     * Searches from the most recently added listener and removes only the first one of the given
     * class whose name matches, ignoring case.
     */
    public void removePropertyChangeListener(Class listenerClass, String listenerName) {
        if (changeSupport != null) {
            PropertyChangeListener listeners[] = changeSupport.getPropertyChangeListeners();
            for (int i = listeners.length - 1; i >= 0; i--) {
                if (listenerClass.isInstance(listeners[i])
                        && listeners[i] instanceof Interface.NamedPropertyChangeListener) {
                    Interface.NamedPropertyChangeListener localNamed = (Interface.NamedPropertyChangeListener) listeners[i];
                    if (localNamed.getNameAsListener().equalsIgnoreCase(listenerName)) {
                        changeSupport.removePropertyChangeListener(localNamed);
                        return;
                    }
                }
            }
        }
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        // Does nothing before any listener was ever added.
        if (changeSupport != null) {
            changeSupport.removePropertyChangeListener(l);
        }
    }

    // ///////////////////////////////////////////////////////
    // PropertyChangeListener implementation
    // ///////////////////////////////////////////////////////

    public void propertyChange(PropertyChangeEvent evt) {
        // Registered only for "shadowed" on the two end vertices, so every event rechecks this
        // edge's shadowing.
        checkShadowed();
    }

    public String toString() {
        // Lists ID, index of parallel count, true visibility, width, style, dimming and both
        // vertex IDs.
        return new String(new StringBuilder(100).append("Edge2D:").append(getID()).append("[ ")
                .append(getIndex()).append(" of ").append(getNumParallelEdges()).append(", ").append(visibleState)
                .append(", ").append(width).append(", ").append(style).append(", ").append(dimmed).append(", ")
                .append(mStart != null ? mStart.getID() : null).append('-').append(mEnd != null ? mEnd.getID() : null)
                .append(" ]"));
    }

    // /////////////////////////////////////////////////////////
    // MultiEdge implementation
    // /////////////////////////////////////////////////////////
    protected int getNumVisibleParallelEdges() {
        // With several parallel edges, this edge counts if visible plus each other visible one
        // found by the iterator. Three parallels with this one hidden and one other visible give
        // 1. A lone edge gives 1 or 0.
        final int numParallelEdges = getNumParallelEdges();
        int numVisibleParallelEdges;
        if (numParallelEdges > 1) {
            final Iterator<Edge2D> itr = getVisibleParallelEdges();
            numVisibleParallelEdges = isVisible() ? 1 : 0;
            while (itr.hasNext()) {
                itr.next();
                numVisibleParallelEdges++;
            }
        } else {
            numVisibleParallelEdges = numParallelEdges;
            if (!isVisible()) {
                numVisibleParallelEdges--;
            }
        }
        return numVisibleParallelEdges;
    }

    protected int getVisibleIndex() {
        // When every parallel edge is visible the stored index is used. Otherwise a visible edge
        // ranks itself among the visible ones, 1 plus the count of visible others with lower
        // indexes: indexes 1, 2, 3 with 2 hidden give edge 3 the index 2. A hidden edge gets -1.
        int index = getIndex();
        if (getNumVisibleParallelEdges() != getNumParallelEdges()) {
            if (isVisible()) {
                final int realIndex = index;
                index = 1; // because this instance is included. ;^)
                Iterator<Edge2D> itr = getVisibleParallelEdges();
                while (itr.hasNext()) {
                    if (itr.next().getIndex() < realIndex) {
                        index++;
                    }
                }
            } else {
                index = -1; // not visible
            }
        }
        return index;
    }

    protected void checkVisibleState() {
        // Truly visible requires the requested flag and both vertices present and visible.
        final boolean oldVisible = visibleState;
        final Vertex2D start = getStart2D();
        final Vertex2D end = getEnd2D();
        visibleState = visible && start != null && start.isVisible() && end != null && end.isVisible();
        if (oldVisible != visibleState && mGraph2D != null) {
            // Hiding unregisters and drops all ants and drops and clears the halo key; status is
            // left as it was.
            if (!visibleState) {
                if (left_ants != null) {
                    mGraph2D.changeAnimationPriority(left_ants.priority(), -1, left_ants);
                    left_ants = null;
                }
                if (right_ants != null) {
                    mGraph2D.changeAnimationPriority(right_ants.priority(), -1, right_ants);
                    right_ants = null;
                }
                if (start_drop != null) {
                    mGraph2D.changeAnimationPriority(start_drop.priority(), -1, start_drop);
                    start_drop = null;
                }
                if (end_drop != null) {
                    mGraph2D.changeAnimationPriority(end_drop.priority(), -1, end_drop);
                    end_drop = null;
                }
                halo = null;
            } else {
                // Showing rebuilds geometry and registers decorations created while hidden, since
                // setAnts and setEndHighlight register only when visibleState is true.
                revalidate();
                if (left_ants != null) {
                    mGraph2D.changeAnimationPriority(-1, left_ants.priority(), left_ants);
                }
                if (right_ants != null) {
                    mGraph2D.changeAnimationPriority(-1, right_ants.priority(), right_ants);
                }
                if (start_drop != null) {
                    mGraph2D.changeAnimationPriority(-1, start_drop.priority(), start_drop);
                }
                if (end_drop != null) {
                    mGraph2D.changeAnimationPriority(-1, end_drop.priority(), end_drop);
                }
            }
            if (changeSupport != null) {
                // Fired only on an actual change of true visibility.
                changeSupport.firePropertyChange("visible", oldVisible ? true : false, visibleState ? true : false);
            }
            // If other visible parallels remain, their offsets changed too, so every one of them
            // is revalidated.
            if (getNumVisibleParallelEdges() > (visibleState ? 1 : 0)) {
                revalidate();
                final Iterator<Edge2D> itr = getVisibleParallelEdges();
                while (itr.hasNext()) {
                    itr.next().revalidate();
                }
            }
            dirty("checkVisibleState");
        }
    }

    /**
     * @return We'll never return null, but it could be the same as end clip.
     */
    protected Point getStartClip() {
        // Computes both clips together when either is missing, so the start clip always pairs with
        // the current end clip.
        if (startClip == null) {
            calculateEndClips();
        }
        return startClip;
    }

    /**
     * @return We'll never return null, but it could be the same as start clip.
     */
    protected Point getEndClip() {
        if (endClip == null) {
            calculateEndClips();
        }
        return endClip;
    }

    protected void calculateEndClips() {
        // Existing Point objects are reused, reset to the unclipped endpoints and then clipped in
        // place.
        if (startClip == null) {
            startClip = new Point(startPt);
        } else {
            startClip.setLocation(startPt);
        }
        if (endClip == null) {
            endClip = new Point(endPt);
        } else {
            endClip.setLocation(endPt);
        }
        clipLineToExterior(startClip, endClip, getStart2D(), getEnd2D()); // Modifies
        // startClip/endClip in
        // place
    }

    /**
     * Never return null, but may return an iterator with no next objects.
     *
     * @return an iterator over the other visible edges between the same vertices.
     */
    protected Iterator<Edge2D> getVisibleParallelEdges() {
        // A fresh iterator each time, since visibility may have changed since the last scan.
        return new VisibleParallelEdgeIterator(this);
    }

    /**
     * Walks the start vertex's leaving edges and yields other visible edges that end at the same
     * vertex. Every leaving edge is cast to Edge2D. If either end is missing or hidden it yields
     * nothing.
     */
    protected static class VisibleParallelEdgeIterator implements Iterator<Edge2D> {
        private final Edge2D edge;
        private final Iterator<Edge> iter;
        private Edge2D next;

        VisibleParallelEdgeIterator(Edge2D e) {
            this.edge = e;
            final Vertex2D start = edge.getStart2D(), end = edge.getEnd2D();
            // Checked once at construction; hasNext checks the end vertex again on each call.
            if (start != null && start.isVisible() && end != null && end.isVisible()) {
                iter = start.getEdgesLeaving();
            } else {
                iter = null;
            }
            this.next = null;
        }

        public boolean hasNext() {
            // Looks ahead and caches the next match, so repeated calls do not skip edges.
            if (this.next == null && iter != null) {
                final Vertex2D end = edge.getEnd2D();
                if (end != null && end.isVisible()) {
                    while (iter.hasNext() && this.next == null) {
                        final Edge2D parallelEdge = (Edge2D) iter.next();
                        if (parallelEdge != null && parallelEdge != this.edge && parallelEdge.isVisible()) {
                            if (parallelEdge.getEnd2D() == end) {
                                this.next = parallelEdge;
                            }
                        }
                    }
                }
            }
            return this.next != null;
        }

        public Edge2D next() {
            // Returns the cached match when hasNext already found one, otherwise searches and
            // throws NoSuchElementException when nothing is left.
            Edge2D nextElement = this.next;
            if (nextElement == null) {
                if (hasNext()) {
                    nextElement = this.next;
                } else {
                    throw new NoSuchElementException("VisibleParallelEdgeIterator out of bounds!");
                }
            }
            this.next = null;
            return nextElement;
        }

        public void remove() {
            // Delegates to the vertex's edge iterator, whose last step is the lookahead done in
            // hasNext.
            iter.remove();
        }
    }

    public final boolean setDirty(int update, String color, String left, String right, String start, String end,
            String markType) {
        boolean result = false;
        synchronized (pendingUpdates) {
            if (update == KaliUpdate.HALO_CHANGE) {
                pendingUpdates.addHalo(color);
                result = true;
            } else if (update == KaliUpdate.ANTS_CHANGE) {
                pendingUpdates.addAnts(left, right, start, end);
                result = true;
            } else if (update == KaliUpdate.MARK_CHANGE) {
                pendingUpdates.addMark(markType, color);
                result = true;
            }
        }
        return result;
    }
}
