package com.dalteren.intermapper.graph.graph2d;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.FontCache;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.swing.AnimationTimer;
import com.dalteren.intermapper.GenericIcon;
import com.dalteren.intermapper.graph.Edge;
import com.dalteren.intermapper.graph.Vertex;
import com.dalteren.intermapper.graph.graph2d.drawable.AntsFactory;
import com.dalteren.intermapper.graph.graph2d.drawable.VertexHighlight;
import com.dalteren.intermapper.graph.graph2d.mouse.Graph2DMouseTask;
import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShape;
import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShapeFactory;
import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShapeWire;
import com.dalteren.intermapper.text.IMDocument;
import com.dalteren.util.StringUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * A graphical vertex on a 2D canvas.
 */
@SuppressWarnings("serial")
public class Vertex2D extends JLabel implements Comparable<Vertex2D>,
    ColorListener, PropertyChangeListener {

    public static final String STATUS = "status";
    public static final String IMID_PROPERTY = "imid";
    public static final String REFERENCE = "reference";
    public static final String SHADOWED = "shadowed";

    /**
     * Slots 0 to 9 are filled; ILLEGAL_STATE (10) has no entry.
     */
    public static final String[] STATUSTYPES = new String[10];
    /* Status codes. */
    public static final int NONE = 0;
    public static final int UNKNOWN = 1;
    public static final int DISCOVER = 2;
    public static final int UP = 3;
    public static final int WARNING = 4;
    public static final int ALARM = 5;
    public static final int CRITICAL = 6;
    public static final int DOWN = 7;
    public static final int ADMINDOWN = 8; /* Administratively down. */
    public static final int AUTODISCOVERING = 9;
    public static final int ILLEGAL_STATE = 10;

    public static final String STATUS_AUTODISC_TEXT = "autodiscovering";

    /* Vertex types. */
    public static final int NO_TYPE = -1;
    public static final int DEVICE = 0;
    public static final int NETWORK = 1;
    public static final int SUBMAP = 2;
    public static final int BACKGROUND = 3;
    public static final int CENTER_ORIGIN = 4;

    public static final String PLAIN = "plain";
    public static final String BOLD = "bold";
    public static final String ITALIC = "italic";
    public static final String BOLDITALIC = "bolditalic";

    public static final Font DEFAULT_FONT = new Font("Geneva", Font.PLAIN, 9);

    /** lower left hand corner */
    public static final int GENERAL_BADGE_CORNER = 6;
    /** lower right hand corner */
    public static final int STATUS_BADGE_CORNER = 4;

    /** upper left hand corner */
    protected static final int REFERENCE_BADGE_CORNER = 8;

    static {
        STATUSTYPES[NONE] = "none";
        STATUSTYPES[UNKNOWN] = "unknown";
        STATUSTYPES[DISCOVER] = "discover";
        STATUSTYPES[UP] = "up";
        STATUSTYPES[WARNING] = "warning";
        STATUSTYPES[ALARM] = "alarm";
        STATUSTYPES[CRITICAL] = "critical";
        STATUSTYPES[DOWN] = "down";
        // This spelling is what getStatus matches.
        STATUSTYPES[ADMINDOWN] = "admndown";

        STATUSTYPES[AUTODISCOVERING] = STATUS_AUTODISC_TEXT;
    }

    protected static boolean flash;

    protected boolean animated;

    protected Graph2D mGraph2D;
    protected final Vertex mVertex;

    protected Vertex2DShape mShape;

    /** Label location => badge corner. */
    protected Icon northWestBadge;
    /** Label location => badge corner. */
    protected Icon northEastBadge;
    /** Label location => badge corner. */
    protected Icon southWestBadge;
    /** Label location => badge corner. */
    protected Icon southEastBadge;
    /**
     * The highlight is held weakly so an idle one can be collected.
     */
    protected Reference<VertexHighlight> highlight;

    /**
     * This rectangle also serves as the lock for iconRepainter.
     */
    protected final java.awt.Rectangle iconBounds = new java.awt.Rectangle();
    protected final Rectangle graphBounds = new Rectangle();

    protected final Insets badgeInsets = new Insets(0, 0, 0, 0);
    /**
     * badgeInsets is recomputed by the shape only when this flag is false.
     */
    protected boolean badgeInsetsValid;

    protected boolean labelVisible = true;
    protected boolean shadowed;
    protected boolean isReference;
    protected String url;
    private String probe;

    protected String foreground;
    protected String background;

    protected int status;
    protected char[][] lines;
    protected Dimension[] lineBounds = new Dimension[2];

    protected TextLayout[] styledText;
    protected boolean isStyled;
    protected Font font;
    protected FontMetrics fontMetrics;

    protected IconRepainter iconRepainter;

    /**
     * The origin is in graph coordinates; doLayout derives centerX and centerY from it and the
     * alignment.
     */
    protected int graphX;
    protected int graphY;
    protected int centerX;
    protected int centerY;

    protected boolean isCollection;

    /**
     * These tables map the columns and rows of the 3x3 position grid.
     */
    private static final float[] X_ORIGIN_LUT = { 0.0f, 0.5f, 1.0f };
    private static final float[] Y_ORIGIN_LUT = { 0.0f, 0.5f, 1.0f };
    private static final int[] X_LABEL_POS_LUT = { SwingConstants.LEFT,
            SwingConstants.CENTER, SwingConstants.RIGHT };
    private static final int[] Y_LABEL_POS_LUT = { SwingConstants.TOP,
            SwingConstants.CENTER, SwingConstants.BOTTOM };

    private Vertex2D(Object newID, Object imid) {
        mVertex = new Vertex(newID, imid);

        /* Vertices start out hidden; the graph controls visibility. */
        super.setVisible(false);

        /* Do not let this component take focus on its own. */
        super.setRequestFocusEnabled(false);

        /* Do not allow this component to take focus at all. */
        super.setFocusable(false);
    }

    /**
     * The underlying vertex gets the graph before setGraph, so it is already attached when the
     * graph's addVertex runs.
     */
    public Vertex2D(Graph2D graph, Object newID, Object imid) {
        this(newID, imid);

        if (graph != null) {
            mVertex.setGraph(graph.getGraph());
            setGraph(graph);
        }

        setFont(DEFAULT_FONT);
    }

    @Override
    public int hashCode() {
        return getID().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by ID and exact runtime class, so a Device and a Network with the same ID
        // are not equal. hashCode and equals both require a non-null ID.
        return o == this || (o != null && o.getClass() == getClass()
                && getID().equals(((Vertex2D) o).getID()));
    }

    public int compareTo(Vertex2D otherVertex) {
        // Types range from NO_TYPE (-1) to CENTER_ORIGIN (4), so the subtraction cannot overflow.
        int cmp = getType() - otherVertex.getType();
        if (cmp == 0) {
            // primary order by type failed, order by id
            Object id = getID();
            Object otherID = otherVertex.getID();

            // IDs are compared by their string form. A null ID sorts before any non-null one, and
            // two null IDs compare equal.
            if (id != null) {
                if (otherID != null) {
                    cmp = id.toString().compareTo(otherID.toString());
                } else {
                    cmp = 1;
                }
            } else if (otherID != null) {
                cmp = -1;
            } // else return 0
        }

        return cmp;
    }

    @Override
    public void addNotify() {

        // While hidden, no peer is created; show() creates it once the parent is displayable.
        if (isVisible()) {
            /* Only create the peer while visible. */
            super.addNotify();
        }
    }

    @Override
    public Graphics getGraphics() {
        if (getParent() == null) {
            return null;
        } else if (getParent().getGraphics() == null) {
            /* No graphics until our parent has a graphics context. */
            return null;
        } else {
            return super.getGraphics();
        }
    }

    public final void setGraph(Graph2D graph) {
        // Setting the same graph is a no-op. The field changes before either graph is told, so
        // during removeVertex and addVertex getGraph already reports the new graph.
        if (mGraph2D == graph) {
            return;
        }

        Graph2D oldGraph = mGraph2D;
        mGraph2D = graph;

        if (oldGraph != null) {
            oldGraph.removeVertex(this);
        }

        if (mGraph2D != null) {
            mGraph2D.addVertex(this);
        }
    }

    public final Graph2D getGraph() {
        return mGraph2D;
    }

    public boolean isLeaf() {
        Iterator<Vertex2D> itr = getAdjacent();
        int numAdjacent = 0;
        // Counting stops at two, which is enough to decide. Vertices with zero or one visible
        // neighbor are leaves.
        while (numAdjacent <= 1 && itr.hasNext()) {
            Vertex2D adjacentVrtx = itr.next();
            if (adjacentVrtx != null && adjacentVrtx.isVisible()) {
                ++numAdjacent;
            }
        }

        return numAdjacent <= 1;
    }

    public boolean isCollection() {
        return isCollection;
    }

    public void setCollection(boolean b) {
        isCollection = b;
        badgeInsetsValid = false;
        revalidate();
    }

    @Override
    public void setFocusable(boolean aFlag) {
        throw new IllegalArgumentException(
                "Vertex2D.setFocusable() not supported");
    }

    @Override
    public void setRequestFocusEnabled(boolean aFlag) {
        throw new IllegalArgumentException(
                "Vertex2D.setRequestFocusEnabled() not supported");
    }

    /**
     * Not supported. The size is computed during layout.
     * 
     * @param preferredSize
     *            must be null
     */
    @Override
    public void setPreferredSize(Dimension preferredSize) {
        if (preferredSize != null) {
            throw new IllegalArgumentException(
                    "Vertex2D.setPreferredSize() not supported");
        }
    }

    /**
     * Not supported. No maximum size.
     * 
     * @param maximumSize
     *            must be null
     */
    @Override
    public void setMaximumSize(Dimension maximumSize) {
        if (maximumSize != null) {
            throw new IllegalArgumentException(
                    "Vertex2D.setMaximumSize() not supported");
        }
    }

    /**
     * Not supported. No minimum size.
     * 
     * @param minimumSize
     *            must be null
     */
    @Override
    public void setMinimumSize(Dimension minimumSize) {
        if (minimumSize != null) {
            throw new IllegalArgumentException(
                    "Vertex2D.setMinimumSize() not supported");
        }
    }

    /** Get the vertices unique identifier in this graph. */
    public final Object getID() {
        return mVertex.getID();
    }

    /**
     * Set the map's vertex ID to associate with this graph's vertex.
     */
    public final void setIMID(Object id) {
        Object oldIMID = getIMID();
        mVertex.setIMID(id);

        firePropertyChange(IMID_PROPERTY, oldIMID, getIMID());
    }

    /**
     * Get the map's vertex ID associated with this graph's vertex.
     */
    public final Object getIMID() {
        return mVertex.getIMID();
    }

    /** Intended for this package's private use only. */
    Vertex getVertex() {
        return mVertex;
    }

    /**
     * Get the vertex's type.
     * 
     * @see #DEVICE
     * @see #NETWORK
     * @see #SUBMAP
     * @see #BACKGROUND
     */
    public int getType() {
        return NO_TYPE;
    }

    /** Is it really a submap (url has actual map id) ? */
    public boolean isReallySubMap() {
        int type = getType();

        if (type == DEVICE) {
            String localUrl = getURL();
            if (localUrl != null && !localUrl.isEmpty()) {
                // Only DEVICE vertices qualify. k skips the marker plus one more character. E.g.
                // in "a?MAPID=..." the marker is at 1, so k = 1 + 7 + 1 = 9.
                int k = url.indexOf("?MAPID=");
                if (k >= 0) {
                    k += "?MAPID=".length() + 1;
                    return StringUtils.allHexDigits(localUrl, k, -1);
                }
            }
        }

        return false;
    }

    public Graph2D getGraph2D() {
        return mGraph2D;
    }

    @Override
    public void repaint(long ms, int x, int y, int w, int h) {
        // check if valid to avoid adding a component prematurely
        if (isVisible() && mGraph2D != null) {
            // Local coordinates are shifted to the graph's coordinates. Nothing is repainted while
            // hidden or detached.
            mGraph2D.repaint(ms, (getX() + x) - mGraph2D.getOffsetX(),
                    (getY() + y) - mGraph2D.getOffsetY(), w, h);
        }
    }

    /**
     * Reshapes this vertex and instructs the vertex's graph and its edges to be
     * redrawn.
     * 
     * @param x
     *            x-coordinate
     * @param y
     *            y-coordinate
     * @param w
     *            width
     * @param h
     *            height
     * @see #setOrigin
     */
    @Override
    public void reshape(int x, int y, int w, int h) {
        boolean setReshapeBounds = false;

        int oldX, oldY, oldWidth, oldHeight;
        int newX, newY, newWidth, newHeight;

        oldX = getX();
        oldY = getY();
        oldWidth = getWidth();
        oldHeight = getHeight();

        Graph2D graph = getGraph2D();
        if (graph != null) {
            // Repaints triggered inside super.reshape are suppressed for this thread. The exact
            // dirty area is computed below from the old and new bounds instead.
            graph.setIgnoreRepaintsInThisThread(true);
        }
        super.reshape(x, y, w, h);
        if (graph != null) {
            graph.setIgnoreRepaintsInThisThread(false);

            if (isVisible()) {
                newX = getX();
                newY = getY();
                newWidth = getWidth();
                newHeight = getHeight();

                if (oldX != newX || oldY != newY || oldWidth != newWidth
                        || oldHeight != newHeight) {
                    setReshapeBounds = true;
                }

                /* Invalidate the screen real estate. */
                if (setReshapeBounds) {
                    /*
                     * Calculate whether or not the old bounds intersect the new
                     * bounds. If it doesn't, we have to inform the graph to
                     * repaint the entire area under our old bounds. If they
                     * intersect, we just perform a normal repaint over both
                     * distances.
                     */
                    revalidateEdges();

                    int or, ob, nr, nb;
                    or = oldX + oldWidth;
                    ob = oldY + oldHeight;
                    nr = newX + newWidth;
                    nb = newY + newHeight;

                    // Disjoint rectangles are repainted separately, so the band between them is
                    // not redrawn.
                    if (or <= newX || ob <= newY || nr <= oldX || nb <= oldY) {
                        /*
                         * The old bounds do not intersect the new bounds.
                         */
                        graph.repaint(0, oldX - mGraph2D.getOffsetX(),
                                oldY - mGraph2D.getOffsetY(), oldWidth,
                                oldHeight);
                        repaint(0, 0, 0, w, h);
                    } else {
                        /*
                         * They intersect.
                         */
                        int nl, nt;

                        // The old and new rectangles overlap, so one repaint covers their union,
                        // expressed relative to the new location. E.g. old (10,10,20,20) and new
                        // (15,12,20,20) give nl=-5, nt=-2, width 35-10=25, height 32-10=22. That
                        // spans graph x 10..35 and y 10..32.
                        nl = oldX - newX;
                        nt = oldY - newY;
                        if (nl > 0) {
                            nl = 0;
                        }
                        if (nt > 0) {
                            nt = 0;
                        }
                        if (or > nr) {
                            nr = or - (newX + nl);
                        } else {
                            nr -= newX + nl;
                        }
                        if (ob > nb) {
                            nb = ob - (newY + nt);
                        } else {
                            nb -= newY + nt;
                        }

                        repaint(0, nl, nt, nr, nb);
                    }
                }

                // The graph is told the change only when the requested bounds differ from the last
                // ones it saw. adjustRect gets the previous and new rectangles.
                if (graphBounds.x != x || graphBounds.y != y
                        || graphBounds.width != w || graphBounds.height != h) {
                    graph.adjustRect(graphBounds, new Rectangle(x, y, w, h));
                    graphBounds.setBounds(x, y, w, h);
                }
            }
        }
    }

    /** Revalidates the incident edges; used by #reshape(). */
    protected void revalidateEdges() {
        // Edges are revalidated only once a UI is installed. Every incident edge must be an
        // Edge2D.
        if (ui != null) {
            if (getEdgesEnteringCount() > 0) {
                Iterator<Edge> edges = getEdgesEntering();
                while (edges.hasNext()) {
                    ((Edge2D) edges.next()).revalidate();
                }
            }
            if (getEdgesLeavingCount() > 0) {
                Iterator<Edge> edges = getEdgesLeaving();
                while (edges.hasNext()) {
                    ((Edge2D) edges.next()).revalidate();
                }
            }
        }
    }

    /**
     * Rechecks the visible state of the incident edges. An individual edge's
     * visibility depends on the visible state of both its start and end
     * vertex.
     */
    protected final void checkEdgeVisibility() {
        if (ui != null) {
            if (getEdgesEnteringCount() > 0) {
                Iterator<Edge> edges = getEdgesEntering();
                while (edges.hasNext()) {
                    ((Edge2D) edges.next()).checkVisibleState();
                }
            }

            if (getEdgesLeavingCount() > 0) {
                Iterator<Edge> edges = getEdgesLeaving();
                while (edges.hasNext()) {
                    ((Edge2D) edges.next()).checkVisibleState();
                }
            }
        }
    }

    /** Ignored; colors come from the graph's color table. */
    @Override
    public void setForeground(Color bg) {
    }

    /** Sets the foreground by color table key. */
    public void setForeground(String fg) {
        // Requires a graph with a color table. The listener for the old key is removed before the
        // new key is tracked, so only one key is followed at a time.
        if (foreground == null ? fg != null : !foreground.equals(fg)) {
            Color oldColor = getForeground();

            if (foreground != null) {
                mGraph2D.getColorTable().removeColorListener(foreground, this);
            }
            mGraph2D.getColorTable().trackColor(fg, this);
            foreground = fg;

            firePropertyChange("foreground", oldColor, getForeground());

            repaint();
        }
    }

    /** Ignored; colors come from the graph's color table. */
    @Override
    public void setBackground(Color bg) {
    }

    /** Sets the background by color table key. */
    public void setBackground(String bg) {
        // Requires a graph with a color table. The listener for the old key is removed before the
        // new key is tracked.
        if (background == null ? bg != null : !background.equals(bg)) {
            Color oldColor = getBackground();

            if (background != null) {
                mGraph2D.getColorTable().removeColorListener(background, this);
            }
            mGraph2D.getColorTable().trackColor(bg, this);
            background = bg;

            firePropertyChange("background", oldColor, getBackground());

            repaint();
        }
    }

    public String getForegroundString() {
        return foreground;
    }

    public String getBackgroundString() {
        return background;
    }

    @Override
    public Color getBackground() {
        // Selection darkening is applied before shadowing.
        Color bg = getUnshadowedBackground();
        if (isShadowed()) {
            Graph2D graph = getGraph2D();
            if (graph != null) {
                ColorDefinitions colorTable = graph.getColorTable();
                if (colorTable != null) {
                    bg = colorTable.shadowColor(bg);
                }
            }
        }

        return bg;
    }

    public Color getUnshadowedBackground() {
        // Gray is the fallback only when there is no graph or no color table. A key missing from
        // the table can yield null.
        Color bg = Color.gray;
        Graph2D graph = getGraph2D();
        if (graph != null) {
            ColorDefinitions colorTable = graph.getColorTable();
            if (colorTable != null) {
                bg = colorTable.getColor(getBackgroundString());
                if (isSelected() && bg != null) {
                    bg = bg.darker();
                }
            }
        }

        return bg;
    }

    public Color getSecondaryBackground() {
        // The gradient color is derived from the unshadowed background, then shadowed.
        Color bg = ColorDefinitions.getGradientTop(getUnshadowedBackground());
        if (isShadowed()) {
            Graph2D graph = getGraph2D();
            if (graph != null) {
                ColorDefinitions colorTable = graph.getColorTable();
                if (colorTable != null) {
                    bg = colorTable.shadowColor(bg);
                }
            }
        }

        return bg;
    }

    @Override
    public Color getForeground() {
        Graph2D graph = getGraph2D();
        Color fg;
        if (graph != null) {
            ColorDefinitions colorTable = getGraph2D().getColorTable();
            fg = colorTable.getColor(getForegroundString());
            if (isSelected() && fg != null) {
                fg = fg.brighter();
            }

            if (isShadowed()) {
                fg = colorTable.shadowColor(fg);
            }
        } else {
            // Without a graph, the foreground is black.
            fg = Color.black;
        }

        return fg;
    }

    /**
     * Sets the icon and if the icon is an instance of a <code>GenericIcon</code>
     * registers for <code>propertyChange</code> notifications.
     */
    @Override
    public void setIcon(Icon icon) {
        Icon old = getIcon();
        if (old != icon) {
            // The property change listener moves with the icon, so only the current GenericIcon
            // notifies this vertex.
            if (icon != null && icon instanceof GenericIcon) {
                ((GenericIcon) icon).addPropertyChangeListener(this);
            }
            if (old != null && old instanceof GenericIcon) {
                ((GenericIcon) old).removePropertyChangeListener(this);
            }
        }

        super.setIcon(icon);
        badgeInsetsValid = false;

        /*
         * When a valid vertex gets a different icon of the same size, only the
         * edges need revalidating.
         */
        if (isValid() && icon != null && old != null && !icon.equals(old)
                && icon.getIconWidth() == old.getIconWidth()
                && icon.getIconHeight() == old.getIconHeight()) {
            revalidateEdges();
        } else if (icon == null && iconBounds != null) {
            synchronized (iconBounds) {
                iconRepainter = null;
            }
        }
    }

    /** property change notification handler */
    public void propertyChange(PropertyChangeEvent evt) {
        // icon has changed force a recalculation of bounds
        revalidate();
        repaint(getIconBounds());
    }

    /** Moves the vertex origin by the given offset. */
    public void translate(int dx, int dy) {
        if (dx != 0 || dy != 0) {
            graphX += dx;
            graphY += dy;

            // A valid vertex is moved directly without a new layout. Otherwise the next doLayout
            // places it from graphX and graphY.
            if (isValid()) {
                centerX += dx;
                centerY += dy;
                setLocation(getX() + dx, getY() + dy);
            } else {
                revalidate();
            }
        }
    }

    /** Does this vertex reside in the graph's selected list? */
    public boolean isSelected() {
        return (mGraph2D != null && mGraph2D.isSelected(this));
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public final void setProbe(String probe) {
        this.probe = probe;
    }

    public final String getProbe() {
        return probe;
    }

    /**
     * Returns true if this vertex is a reference vertex.
     * 
     * @see #isShadowed
     */
    public boolean isReference() {
        return isReference;
    }

    /**
     * Sets whether or not this vertex is a reference vertex. A reference vertex
     * displays the reference badge.
     * 
     * @param isRef
     *            if true, set the vertex to be a reference vertex
     * @see #isShadowed
     */
    public void setReference(boolean isRef) {
        if (isRef == isReference()) {
            return;
        }

        isReference = isRef;
        Icon badge;
        Object oldValue;
        Object newValue;

        if (isReference) {
            // Becoming a reference requires an installed shape UI for the badge.
            badge = ((Vertex2DShape) getUI()).getReferenceIcon();
            oldValue = Boolean.FALSE;
            newValue = Boolean.TRUE;
        } else {
            badge = null;
            oldValue = Boolean.TRUE;
            newValue = Boolean.FALSE;
        }

        setBadge(badge, REFERENCE_BADGE_CORNER);
        firePropertyChange(REFERENCE, oldValue, newValue);
        revalidate();
    }

    /**
     * Returns true if this vertex is to be drawn with a ghosted look.
     */
    public boolean isShadowed() {
        return shadowed;
    }

    /**
     * Sets whether or not this vertex should be shadowed.
     * 
     * @see #isShadowed
     */
    public void setShadowed(boolean s) {
        if (s != isShadowed()) {
            shadowed = s;
            checkAnimated();

            // The state is read back after checkAnimated, so the event and the neighbor update
            // follow the stored value.
            s = isShadowed();

            if (s) {
                firePropertyChange(SHADOWED, Boolean.FALSE, Boolean.TRUE);
            } else {
                firePropertyChange(SHADOWED, Boolean.TRUE, Boolean.FALSE);
            }

            // Only non-leaf vertices push their state to neighbors, and only leaf neighbors are
            // changed. The recursion therefore stops one step out.
            if (!isLeaf()) {
                checkAdjacentShadows(s);
            }

            if (isVisible()) {
                repaint();
            }
        }
    }

    /**
     * Keeps this vertex shadowed only while it is shadowed and the graph has
     * reference points.
     */
    protected void checkAdjacentShadows() {
        Graph2D graph = getGraph2D();
        // This can only clear the shadow, never set it.
        setShadowed(isShadowed() && graph != null
                && graph.getReferencePointCount() > 0);
    }

    /**
     * Sets the shadowed state of adjacent, non-reference leaf vertices over
     * visible, unmarked edges.
     * 
     * @param shadowit
     *            if true shadow adjacent vertices, provided the graph has
     *            reference points
     * @see #isReference
     * @see #isLeaf
     */
    protected void checkAdjacentShadows(boolean shadowit) {
        Graph2D graph = getGraph2D();
        // Neighbors are shadowed only while the graph has reference points; otherwise this call
        // unshadows them.
        boolean isShadowed = (shadowit && graph != null && graph
                .getReferencePointCount() > 0);
        // Entering edges lead to their start vertex, leaving edges to their end vertex. Marked or
        // hidden edges are skipped.
        Iterator<Edge> itr = getEdgesEntering();
        while (itr.hasNext()) {
            Edge2D edge = (Edge2D) itr.next();
            if (edge.isVisible() && edge.getMark() == null) {
                Vertex2D vertex = edge.getStart2D();
                if (!vertex.isReference() && vertex.isLeaf()) {
                    vertex.setShadowed(isShadowed);
                }
            }
        }

        itr = getEdgesLeaving();
        while (itr.hasNext()) {
            Edge2D edge = (Edge2D) itr.next();
            if (edge.isVisible() && edge.getMark() == null) {
                Vertex2D vertex = edge.getEnd2D();
                if (!vertex.isReference() && vertex.isLeaf()) {
                    vertex.setShadowed(isShadowed);
                }
            }
        }
    }

    /**
     * Return a non thread safe iterator of visible adjacent vertices.
     */
    public Iterator<Vertex2D> getAdjacent() {
        return new Iterator<Vertex2D>() {
            Iterator<Edge> itr = getEdgesEntering();
            boolean secondEnum;
            Vertex2D nextVertex;

            public boolean hasNext() {
                if (nextVertex == null) {
                    Edge2D edge = null;
                    while (itr.hasNext() && (edge == null || !edge.isVisible())) {
                        edge = (Edge2D) itr.next();
                    }

                    if (!itr.hasNext()
                            && (edge == null || !edge.isVisible())
                            && !secondEnum) {
                        itr = getEdgesLeaving();
                        secondEnum = true;
                        return (hasNext());
                    }

                    Vertex2D vertex = null;
                    if (edge != null && edge.isVisible()) {
                        if (secondEnum) {
                            vertex = edge.getEnd2D();
                        } else {
                            vertex = edge.getStart2D();
                        }
                        if (vertex != null && !vertex.isVisible()) {
                            vertex = null;
                        }
                    }
                    nextVertex = vertex;
                }
                return (nextVertex != null);
            }

            public Vertex2D next() {
                if (nextVertex == null && !hasNext()) {
                    throw new NoSuchElementException(
                            "Vertex2D adjacent iterator out of bounds.");
                }
                Vertex2D v = nextVertex;
                nextVertex = null;
                return v;
            }

            public void remove() {
                throw new UnsupportedOperationException(
                        "Vertex2D adjacent Iterator does not support the remove() method.");
            }
        };
    }

    public void setShape(Vertex2DShape.Shape shape) {
        Vertex2DShape shapeVertex2D = Vertex2DShapeFactory.makeShape(shape);
        setUI(shapeVertex2D);
    }

    /**
     * Set the shape that will be rendered.
     */
    public void setUI(Vertex2DShape shape) {
        // A null shape is accepted and is how dispose removes the UI. An equal shape skips the
        // badge reset.
        if (shape == null || !shape.equals(getUI())) {
            Icon badge;

            badgeInsetsValid = false;
            mShape = shape;
            super.setUI(shape);

            /*
             * Check to see if we need to reset the badges.
             */
            Vertex2DShape vertexUI = (Vertex2DShape) getUI();

            /* Only reference vertices get the reference badge. */
            if (isReference()) {
                // Without a UI, the existing badges are kept rather than cleared.
                if (vertexUI != null) {
                    badge = vertexUI.getReferenceIcon();
                } else {
                    badge = getBadge(REFERENCE_BADGE_CORNER);
                }
            } else {
                badge = null;
            }
            setBadge(badge, REFERENCE_BADGE_CORNER);

            if (vertexUI != null) {
                badge = Vertex2DShape.getStatusBadge(getStatus());
            } else {
                badge = getBadge(STATUS_BADGE_CORNER);
            }
            setBadge(badge, STATUS_BADGE_CORNER);
        }

        if (mGraph2D != null) {
            checkAnimated();
        }
    }

    /** Identify if vertex is styled text. */
    public boolean isStyled() {
        return isStyled;
    }

    /**
     * Set vertex text, splitting it into lines and, for styled text, into
     * text layouts.
     */
    @Override
    public void setText(String text) {
        // The raw text is stored before parsing. The text must not be null.
        putClientProperty("rawText", text); /* Save raw text for edit dialog. */
        if (text.length() > 0) {
            int length = text.length();
            // The initial capacity guesses one line per 16 characters; e.g. 40 characters reserve
            // 3 slots.
            ArrayList<char[]> linelist = new ArrayList<char[]>(
                    (length / 16) + 1);
            final String functionLabel = "Vertex2D";
            Point ptForStWin = new Point(-1, -1);

            AttributedString styledString = IMDocument.parseIMML(text, linelist,
                    functionLabel, ptForStWin);

            isStyled = (styledString != null);

            /*
             * Populate the lines[][] array with the pure text.
             */
            int numLines = linelist.size();
            if (lines == null || lines.length != numLines) {
                lines = new char[linelist.size()][];
            }
            // The list is copied into the reused array when its length already matches numLines;
            // otherwise toArray sees a smaller array and allocates its own.
            lines = linelist.toArray(lines);
            linelist.clear();

            if (styledString != null) {
                int offset = 0;
                if (styledText == null || styledText.length != numLines) {
                    styledText = new TextLayout[numLines];
                }

                for (int i = 0; i < numLines; ++i) {
                    // Each line takes the next lines[i].length characters of the styled string;
                    // e.g. line lengths 3 and 2 give ranges [0,3) and [3,5). An empty line gets a
                    // one-character range and does not advance offset, because a TextLayout cannot
                    // be built from empty text.
                    styledText[i] = new TextLayout(
                            styledString.getIterator(null, offset,
                                    (lines[i].length > 0) ? (offset += lines[i].length)
                                            : offset + 1),
                            GraphicsUtilities.getDefaultFontRenderContext());
                }
            } else {
                /* Remove trailing new lines. */
                if (numLines > 0) {
                    // Only one trailing newline per line is removed.
                    for (int i = 0; i < numLines; ++i) {
                        char[] line = lines[i];
                        int len = line.length - 1;
                        if (len >= 0 && line[len] == '\n') {
                            char[] tmp = new char[len];
                            System.arraycopy(line, 0, tmp, 0, tmp.length);
                            lines[i] = tmp;
                        }
                    }
                }
            }
        } else {
            isStyled = false;
            lines = null;
            styledText = null;
        }

        /*
         * Invalidate the font line height metrics.
         */
        if (lineBounds != null && lineBounds.length > 0) {
            // Nulling element 0 marks the cached line bounds as stale for the shape UI.
            lineBounds[0] = null;
        }

        super.setText(text);
    }

    /** This is an array of each textual line in the label. */
    public char[][] getLines() {
        return lines;
    }

    /**
     * Cached line bounds of the label. The first element is nulled in
     * setFont() and setText().
     */
    public Dimension[] getLineBounds() {
        return lineBounds;
    }

    public void updateLineBounds(Dimension[] bounds) {
        lineBounds = bounds;
    }

    /** This is an array of each styled textual line in the label. */
    public TextLayout[] getStyledText() {
        return styledText;
    }

    public void highlight() {
        if (AnimationTimer.isEnabled()) {
            VertexHighlight hl = getHighlight();
            // Requires a graph.
            getGraph2D().changeAnimationPriority(-1,
                    hl.priority(), hl);
        }
    }

    protected VertexHighlight getHighlight() {
        // The highlight is held weakly, so it can be collected between uses. A surviving one is
        // reset to this vertex instead of being rebuilt.
        VertexHighlight hl = highlight != null ? highlight
                .get() : null;
        if (hl == null) {
            hl = AntsFactory.getFactory().getVertexHighlight(this);
            highlight = new WeakReference<VertexHighlight>(hl);
        } else {
            hl.reset(this);
        }

        return hl;
    }

    /**
     * Set the badge image drawn in the specified corner.
     * 
     * @param badge
     *            may be null or an empty image
     */
    public void setBadge(Icon badge, int corner) {
        Icon oldBadge;
        String property;
        // The corner keys equal SwingConstants values: 4 is SOUTH_EAST, 6 is SOUTH_WEST and 8 is
        // NORTH_WEST, which is why NORTH_EAST fits in alongside them. Unknown keys throw here but
        // return null from getBadge.
        switch (corner) {
            case STATUS_BADGE_CORNER:
                oldBadge = southEastBadge;
                southEastBadge = badge;
                property = "south-east-badge";
                break;
            case REFERENCE_BADGE_CORNER:
                oldBadge = northWestBadge;
                northWestBadge = badge;
                property = "north-west-badge";
                break;
            case GENERAL_BADGE_CORNER:
                oldBadge = southWestBadge;
                southWestBadge = badge;
                property = "south-west-badge";
                break;
            case SwingConstants.NORTH_EAST:
                oldBadge = northEastBadge;
                northEastBadge = badge;
                property = "north-east-badge";
                break;
            default:
                throw new IllegalArgumentException("invalid badge key");
        }

        // The field is already updated. An equal badge causes neither an event nor a relayout.
        if (oldBadge == badge || (oldBadge != null && oldBadge.equals(badge))) {
            return;
        }

        badgeInsetsValid = false;
        revalidate();
        firePropertyChange(property, oldBadge, badge);
    }

    public Icon getBadge(int corner) {
        Icon badge;
        switch (corner) {
            case STATUS_BADGE_CORNER:
                badge = southEastBadge;
                break;
            case REFERENCE_BADGE_CORNER:
                badge = northWestBadge;
                break;
            case GENERAL_BADGE_CORNER:
                badge = southWestBadge;
                break;
            case SwingConstants.NORTH_EAST:
                badge = northEastBadge;
                break;
            default:
                badge = null;
                break;
        }

        return badge;
    }

    public void setFont(String font, String style, String size) {
        Font f = getFont();

        if (font == null) {
            font = f.getFamily();
        }

        int st = f.getStyle();
        // "italic" and "bolditalic" or "bold" set their style. Other "bold"-prefixed strings keep
        // the current style, and any other string means plain.
        if (style != null) {
            if (ITALIC.equals(style)) {
                st = Font.ITALIC;
            } else if (style.startsWith(BOLD)) {
                if (BOLDITALIC.equals(style)) {
                    st = Font.BOLD + Font.ITALIC;
                } else if (BOLD.equals(style)) {
                    st = Font.BOLD;
                }
            } else {
                st = Font.PLAIN;
            }
        }

        float sz;
        if (size != null) {
            // A non-numeric size throws NumberFormatException.
            sz = Float.parseFloat(size);
        } else {
            sz = f.getSize2D();
        }

        setFont(getFont(font, st, sz));
    }

    public static Font getFont(String family, int style, float size) {
        String fam = family;

        /* Correct corrupted family string. */
        if (fam.regionMatches(true, fam.length() - 6, ITALIC, 0, 6)) {
            int index = fam.length() - 6;
            do {
                --index;
            } while (!Character.isLetterOrDigit(fam.charAt(index)));
            fam = fam.substring(0, ++index);
        }
        if (fam.regionMatches(true, fam.length() - 4, BOLD, 0, 4)) {
            int index = fam.length() - 4;
            do {
                --index;
            } while (!Character.isLetterOrDigit(fam.charAt(index)));
            fam = fam.substring(0, ++index);
        }

        // Off the Mac, an unavailable family is first resolved through the platform's own name
        // mapping; a size-1 font is enough for that lookup. Then the fixed fallbacks apply.
        if (!CUtils.isMac && !FontCache.isAvailable(fam)) {
            /* Mapped name? */
            Font f = new Font(fam, style, 1);
            String localFamily = f.getFamily();
            if (FontCache.isAvailable(localFamily)) {
                fam = localFamily;
            } else {
                if (fam.equalsIgnoreCase("Geneva")) {
                    fam = "SansSerif";
                } else if (fam.equalsIgnoreCase("Monaco")) {
                    fam = "Monospaced";
                } else if (fam.equalsIgnoreCase("New York")) {
                    fam = "Serif";
                } else {
                    fam = "SansSerif";
                }
            }
        }

        // Capacity 5 at load factor 1.0 holds the at most four attributes without rehashing.
        Map<TextAttribute, Object> attributes = new HashMap<>(5, 1.0f);

        attributes.put(TextAttribute.FAMILY, fam);

        if ((style & Font.BOLD) != 0) {
            attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
        }

        if ((style & Font.ITALIC) != 0) {
            attributes.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
        }

        attributes.put(TextAttribute.SIZE, Float.valueOf(size));

        Font f = FontCache.getFont(attributes, DEFAULT_FONT);
        attributes.clear();

        return f;
    }

    /** Provides a no-allocation pathway in the common case. */
    @Override
    public FontMetrics getFontMetrics(Font f) {
        // Fonts are compared by identity, so an equal but distinct Font object gets fresh metrics.
        if (f == font) {
            if (fontMetrics == null) {
                fontMetrics = super.getFontMetrics(font);
            }

            return fontMetrics;
        } else {
            return super.getFontMetrics(f);
        }
    }

    @Override
    public void setFont(Font f) {
        super.setFont(f);

        // A new font invalidates the cached metrics and the line bounds. lineBounds may have been
        // replaced through updateLineBounds, hence the null and length check.
        if (f != font) {
            if (lineBounds != null && lineBounds.length > 0) {
                lineBounds[0] = null;
            }

            font = f;
            fontMetrics = null;
        }
    }

    @Override
    public float getAlignmentX() {
        // The wire shape is always centered whatever alignment was set. The exact class test
        // excludes subclasses.
        if (this.getUI() != null
                && getUI().getClass() == Vertex2DShapeWire.class) {
            return 0.5f;
        } else {
            return super.getAlignmentX();
        }
    }

    @Override
    public float getAlignmentY() {
        if (this.getUI() != null
                && getUI().getClass() == Vertex2DShapeWire.class) {
            return 0.5f;
        } else {
            return super.getAlignmentY();
        }
    }

    public void setAlignment(String position) {
        float alignment;
        // Vertical alignment comes from the prefix and horizontal from the suffix, e.g.
        // "bottomright" gives Y 1.0 and X 1.0. Anything else is centered.
        if (position.startsWith("top")) {
            alignment = 0.0f;
        } else if (position.startsWith("bottom")) {
            alignment = 1.0f;
        } else {
            alignment = 0.5f;
        }
        setAlignmentY(alignment);

        if (position.endsWith("left")) {
            alignment = 0.0f;
        } else if (position.endsWith("right")) {
            alignment = 1.0f;
        } else {
            alignment = 0.5f;
        }
        setAlignmentX(alignment);

        revalidate();
    }

    public void setAlignment(int pos) {
        // pos indexes a 3x3 grid row by row: column pos % 3, row pos / 3. E.g. 5 is middle row,
        // right column. Only 0 to 8 are accepted.
        setAlignmentX(X_ORIGIN_LUT[pos % 3]);
        setAlignmentY(Y_ORIGIN_LUT[pos / 3]);
        revalidate();
    }

    public int getAlignment() {
        float pos = getAlignmentY();
        int origin;
        // Yields 0, 3 or 6 for the row, and adds 0, 1 or 2 for the column.
        if (pos == 0.0f) {
            origin = 0;
        } else if (pos == 1.0f) {
            origin = 6;
        } else {
            origin = 3;
        }

        pos = getAlignmentX();
        if (pos != 0.0f) {
            if (pos == 1.0f) {
                ++origin;
            }
            ++origin;
        }

        return origin;
    }

    public void setLabelPosition(String position) {
        setLabelPosition(parseLabelPosition(position));
    }

    public void setLabelPosition(int pos) {
        // The same 0 to 8 grid as setAlignment(int); 4 is centered on both axes.
        setHorizontalTextPosition(X_LABEL_POS_LUT[pos % 3]);
        setVerticalTextPosition(Y_LABEL_POS_LUT[pos / 3]);

        /*
         * Avoid needless revalidations when no icon is present.
         */
        if (getIcon() != null) {
            revalidate();
        }
    }

    /** Inverse of setLabelPosition(int). */
    public int getLabelPosition() {
        int pos = getVerticalTextPosition();

        if (pos == SwingConstants.TOP) {
            pos = 0;
        } else if (pos == SwingConstants.BOTTOM) {
            pos = 6;
        } else {
            pos = 3;
        }

        int position = getHorizontalTextPosition();
        if (position != SwingConstants.LEFT) {
            if (position == SwingConstants.RIGHT) {
                ++pos;
            }
            ++pos;
        }

        return pos;
    }

    @Override
    public int getIconTextGap() {
        return 2;
    }

    public void setLabelVisible(boolean b) {
        if (b != labelVisible) {
            labelVisible = b;
            revalidate();
        }
    }

    /**
     * Identifies whether or not this Vertex should display its label.
     * 
     * @see #getLabelPosition()
     */
    public boolean isLabelVisible() {
        return labelVisible;
    }

    /* Create the peer on demand once the parent is displayable. */
    @Override
    public void show() {
        // This creates the peer that addNotify withholds while the vertex is hidden.
        if (!isDisplayable() && getParent() != null
                && getParent().isDisplayable()) {
            super.addNotify();
        }

        super.show();
    }

    /** Visibility is managed by the graph. */
    @Override
    public void setVisible(boolean b) {
        // Only the graph changes the component's visibility, through setComponentVisible. Without
        // a graph this call leaves isVisible() unchanged.
        boolean wasVisible = isVisible();

        if (b != wasVisible) {
            Graph2D graph = getGraph2D();

            if (graph != null) {
                graph.setVertexVisible(this, b);
            }
            checkAnimated();

            // The highlight is stopped only when the vertex actually became hidden.
            if (!isVisible() && wasVisible && highlight != null) {
                VertexHighlight hl = highlight.get();
                if (hl != null) {
                    hl.stop();
                }
            }
        }
    }

    final void setComponentVisible(boolean b) {
        super.setVisible(b);
    }

    /** Release the resources held by this vertex. */
    public void dispose() {
        Graph2D graph2D = mGraph2D;

        /* Stop any animation running in the graph for this vertex. */
        if (graph2D != null && animated) {
            // Animation is stopped while animated still reflects the running state.
            graph2D.stopAnimating(this);
        }

        if (mVertex != null) {
            mVertex.dispose();
        }

        animated = false;
        background = null;
        foreground = null;

        // Clearing the icon also unregisters from a GenericIcon and drops the repainter.
        setUI(null);
        setIcon(null);

        font = null;
        fontMetrics = null;
    }

    /** Remove this vertex from the entire data model. */
    public void remove() {
        // The vertex is detached from its graph before its resources are released.
        setGraph(null);
        dispose();
    }

    /** Hook for updating the animated state; does nothing here. */
    protected void checkAnimated() {
    }

    public boolean isAnimated() {
        return animated;
    }

    public static void toggleFlash() {
        // flash is shared by all vertices.
        flash = !flash;
    }

    /** Delegates painting to the shape UI. */
    @Override
    public final void paintComponent(Graphics g) {
        // Without a shape UI, nothing is painted.
        if (ui != null) {
            ui.update(g, this);
        }
    }

    /**
     * Paints only the icon area of the vertex. With a non-centered label, the
     * label is hidden while painting; otherwise painting is clipped to the
     * icon bounds.
     */
    public void animate(Graphics g) {
        boolean wasLabelVisible = isLabelVisible();
        Rectangle iRect = getIconBounds();
        int x, y;
        x = y = 0;

        Rectangle clipBounds = null;
        boolean changedClip = false;

        if (getIcon() != null && iRect != null && !iRect.isEmpty()) {
            Insets bdgInsets;
            if (getUI() != null) {
                bdgInsets = getBadgeInsets();
            } else {
                bdgInsets = GraphicsUtilities.EMPTY_INSETS;
            }
            Insets insets = getInsets();

            /* Pre-render; position 4 is the centered label. */
            if (getLabelPosition() != 4) {
                // With a non-centered label, the label is hidden for this paint and the graphics
                // origin is moved to the icon. A centered label overlaps the icon, so it is
                // clipped to the icon instead.
                labelVisible = false;

                x = iRect.x - (bdgInsets.left + insets.left);
                y = iRect.y - (bdgInsets.top + insets.top);
                g.translate(x, y);
            } else {
                x = -insets.left;
                y = -insets.top;
                g.translate(x, y);

                clipBounds = g.getClipBounds();
                g.clipRect(iRect.x, iRect.y, iRect.width, iRect.height);
                changedClip = true;
            }
        }

        paintComponent(g);

        // The label flag, clip and translation are restored, because the caller's Graphics is
        // reused afterwards.
        labelVisible = wasLabelVisible;

        if (changedClip) {
            if (clipBounds == null) {
                g.setClip(null);
            } else {
                g.setClip(clipBounds.x, clipBounds.y, clipBounds.width,
                        clipBounds.height);
            }
        }

        /* Post-render. */
        if (x != 0 || y != 0) {
            g.translate(-x, -y);
        }
    }

    /** We just swallow all children. */
    @Override
    protected void addImpl(java.awt.Component comp, Object constraints,
            int index) {
    }

    /** NEVER paint JComponent children. We therefore optimize that step out. */
    @Override
    protected void paintChildren(Graphics g) {
        /* Do nothing. This prevents component's children from ever being drawn. */
    }

    /**
     * Return the status type's string representation.
     */
    public static String getStatusStr(int statues) {
        // Index 10 (ILLEGAL_STATE) and negatives are outside the 10-slot table and give "".
        if (statues >= 0 && statues < STATUSTYPES.length) {
            return (STATUSTYPES[statues]);
        } else {
            return ("");
        }
    }

    /**
     * Get the corresponding integer status type from a string.
     */
    public static int getStatus(String s) {
        return (getStatus(s, true));
    }

    /**
     * Get the corresponding integer status type from a string.
     */
    public static int getStatus(String s, boolean logIfError) {
        int status = NONE;

        // Null or one-character strings give NONE. "okay" and "up" match in any case; other names
        // must match exactly. Unknown names become UNKNOWN, except "ackdown", which becomes DOWN
        // after the warning.
        if (s != null && s.length() >= 2) {
            if (s.equalsIgnoreCase("okay") || s.equalsIgnoreCase("up")) {
                status = UP;
            } else {
                int i;
                for (i = 0; i < STATUSTYPES.length; ++i) {
                    // Every slot is filled in the static block; a null slot would stop this loop.
                    if (STATUSTYPES[i].equals(s)) {
                        break;
                    }
                }
                if (i >= STATUSTYPES.length) {
                    if (logIfError) {
                        CDebug.warn("Uknown vertex status: " + s);
                    }
                    i = UNKNOWN;
                    if (s.equals("ackdown")) {
                        i = DOWN;
                    }
                }

                status = i;
            }
        }

        return (status);
    }

    /**
     * Set the associate status and alter the shape to correspond to the new
     * status.
     * 
     * @param s
     *            status as string from status list
     */
    void setStatus(String s) {
        setStatus(getStatus(s));
    }

    /**
     * Set the associate status and alter the shape to correspond to the new
     * status.
     * 
     * @param i
     *            new status
     */
    public void setStatus(int i) {
        // The value is not range-checked. Without a UI, the current status badge is kept.
        if (status != i) {
            int oldStatus = status;
            status = i;

            /* Set the shape icon. */
            Icon badge;
            Vertex2DShape vertexUI = (Vertex2DShape) getUI();
            if (vertexUI != null) {
                badge = Vertex2DShape.getStatusBadge(status);
            } else {
                badge = getBadge(STATUS_BADGE_CORNER);
            }
            setBadge(badge, STATUS_BADGE_CORNER);

            /* Notify listeners. */
            firePropertyChange(STATUS, oldStatus, getStatus());
        }
    }

    /**
     * Get the associate status.
     */
    public int getStatus() {
        return (status);
    }

    /*
     * Layout & Positioning.
     */

    /**
     * Delegates to doLayout().
     * 
     * @deprecated use doLayout()
     */
    @Override
    @Deprecated
    public void layout() {
        doLayout();
    }

    @Override
    public void doLayout() {
        if (!isValid()) {
            Dimension size = getPreferredSize();

            // w and h keep the full preferred size for setBounds. size is narrowed to the part
            // that the origin and alignment refer to.
            int w = size.width;
            int h = size.height;

            int dx, dy;
            dx = dy = 0;

            // With an icon, the origin is aligned to the icon rectangle, not the whole label. dx
            // and dy are the icon's offset inside the component.
            if (getIcon() != null) {
                java.awt.Rectangle iconR = getIconBounds();
                dx = iconR.x;
                dy = iconR.y;
                size.setSize(iconR.width, iconR.height);
            } else {
                Insets bdgInsets = getBadgeInsets();

                if (bdgInsets.left > 0) {
                    size.width -= bdgInsets.left;
                    dx += bdgInsets.left;
                }
                size.width -= bdgInsets.right;

                if (bdgInsets.bottom > 0) {
                    // When the bottom badge inset exceeds half the height, the component height is
                    // taken from the tallest displayed bottom badge instead of subtracting the
                    // inset.
                    if ((h >>> 1) < bdgInsets.bottom) {
                        Icon badge = getBadge(STATUS_BADGE_CORNER);
                        if (Vertex2DShape.isDisplayedBadge(badge)) {
                            h = badge.getIconHeight();
                        }
                        badge = getBadge(GENERAL_BADGE_CORNER);
                        if (Vertex2DShape.isDisplayedBadge(badge)) {
                            h = Math.max(h, badge.getIconHeight());
                        }
                    } else {
                        size.height -= bdgInsets.bottom;
                    }
                }

                if (bdgInsets.top > 0) {
                    if ((h >>> 1) < bdgInsets.top) {
                        Icon badge = getBadge(SwingConstants.NORTH_EAST);
                        if (Vertex2DShape.isDisplayedBadge(badge)) {
                            h = badge.getIconHeight();
                        }
                        badge = getBadge(REFERENCE_BADGE_CORNER);
                        if (Vertex2DShape.isDisplayedBadge(badge)) {
                            h = Math.max(h, badge.getIconHeight());
                        }
                    } else {
                        size.height -= bdgInsets.top;
                        dy += bdgInsets.top;
                    }
                }
            }

            /*
             * Compute the vertex's new centerX and centerY position and the
             * offsets of the origin within the component's bounds.
             */
            int xo, yo;
            int halfWidth = size.width >>> 1;
            int halfHeight = size.height >>> 1;

            /* Compute the local, true center of the components bounds. */
            centerX = graphX;
            centerY = graphY;

            // Alignment picks which point of the narrowed rectangle sits at the graph origin. E.g.
            // a 32x32 icon at (4,0), aligned left/top, gives bounds x = graphX-4 and center
            // (graphX+16, graphY+16). Centered alignment gives center (graphX, graphY).
            float align = getAlignmentX();
            // These are exact float comparisons; any value other than the left/right or top/bottom
            // constants counts as centered.
            if (align == Component.LEFT_ALIGNMENT) {
                xo = 0;
                centerX += halfWidth;
            } else if (align == Component.RIGHT_ALIGNMENT) {
                xo = size.width;
                centerX -= halfWidth;
            } else {
                xo = halfWidth;
            }

            align = getAlignmentY();
            if (align == Component.TOP_ALIGNMENT) {
                yo = 0;
                centerY += halfHeight;
            } else if (align == Component.BOTTOM_ALIGNMENT) {
                yo = size.height;
                centerY -= halfHeight;
            } else {
                yo = halfHeight;
            }

            setBounds(graphX - (xo + dx), graphY - (yo + dy), w, h);
        }
    }

    @Override
    public void invalidate() {
        // A hidden vertex neither invalidates nor schedules layout. Changes made while hidden are
        // laid out later.
        if (isVisible()) {
            super.invalidate();
        }
    }

    @Override
    public void revalidate() {
        if (isVisible()) {
            super.revalidate();
        }
    }

    @SuppressWarnings("unused")
    protected final boolean trace() {
        String id = getID() != null ? getID().toString() : "";
        return id.contains("-r")
                || (id.length() == 2 && id.startsWith("v") && "123"
                        .contains(id.substring(1, 2)));
    }

    public Point getCenter(Point pt) {
        // Passing a Point reuses it and avoids an allocation; null returns a new one.
        if (pt == null) {
            return new Point(centerX, centerY);
        }

        pt.x = centerX;
        pt.y = centerY;
        return pt;
    }

    public Point getOrigin(Point pt) {
        if (pt == null) {
            return new Point(graphX, graphY);
        }

        pt.x = graphX;
        pt.y = graphY;
        return pt;
    }

    /**
     * Sets the graph origin of this vertex and repositions it when showing.
     */
    public void setOrigin(int x, int y) {
        graphX = x;
        graphY = y;

        // While not showing, the origin is only stored and is applied at the next layout. An
        // unsized vertex is simply moved.
        if (isShowing()) {
            if (getWidth() == 0 || getHeight() == 0) {
                /* Not sized yet; just move it. */
                setLocation(x, y);
            } else {
                revalidate();
            }
        }
    }

    /**
     * Compute the point on this vertex's shape towards its adjacent neighbor.
     * The answer is written in to <code>pt</code>.
     */
    public void getIncidentPoint(Vertex2D other, Point pt) {
        ((Vertex2DShape) ui).getIncidentPoint(this, other, pt);
    }

    /** Return the point on the outside of the vertex with respect to a point. */
    public void getIncidentPoint(Point pt) {
        if (ui != null) {
            ((Vertex2DShape) ui).getIncidentPoint(this, pt);
        }
    }

    /**
     * Clip the segment that lies inside the object to the point at its edge.
     * 
     * The intersection points will lie on the outside of the vertex if a vertex
     * is set as the object.
     * 
     * @param in
     *            starting point (either inside/outside, changed)
     * @param out
     *            ending point (either inside/outside, changed)
     * @return true if glyph is clipped
     */
    public boolean clipLineToExterior(Point in, Point out) {
        // Requires a shape UI.
        return ((Vertex2DShape) ui).clipLineToExterior(this, in, out);
    }

    /**
     * Does a local point (x,y) lie inside the vertex?
     */
    @Override
    public boolean contains(int x, int y) {
        boolean contained;

        if (isVisible() && mGraph2D != null) {
            float scale = mGraph2D.getScale();

            // The point is mapped back from scaled to unscaled space around the vertex's location.
            // E.g. scale 2, x 100 and local x 20 give 120/2 - 100 = -40.
            if (scale != 1) {
                int locX = getX();
                int locY = getY();

                x = (int) ((x + locX) / scale - locX);
                y = (int) ((y + locY) / scale - locY);
            }

            contained = super.contains(x + mGraph2D.getOffsetX(), y
                    + mGraph2D.getOffsetY());
        } else {
            contained = false;
        }

        return contained;
    }

    /**
     * Is the vertex inside the rectangle?
     * 
     * @param rect
     *            bounding rectangle
     */
    public boolean inside(java.awt.Rectangle rect) {
        return ui != null && ((Vertex2DShape) ui).inside(this, rect);
    }

    /**
     * Does the vertex intersect the another vertex?
     */
    public boolean intersects(Vertex2D otherVertex) {
        return (ui != null && ((Vertex2DShape) ui).intersects(this, otherVertex));
    }

    /** Designate the hotspot for an icon click with this method. */
    public void setIconBounds(int x, int y, int width, int height) {
        // Ignored when there is no icon. getIconBounds returns this same live rectangle.
        if (getIcon() != null) {
            iconBounds.setBounds(x, y, width, height);
        }
    }

    public void setIconBounds(java.awt.Rectangle rect) {
        if (getIcon() != null) {
            iconBounds.setBounds(rect);
        }
    }

    /**
     * @return the bounds of the icon for relative translation
     * @see #setIconBounds
     */

    public java.awt.Rectangle getIconBounds() {
        return iconBounds;
    }

    /**
     * Is this icon contained within the bounds of the selection rectangle?
     * 
     * @see #getIconBounds
     */
    public boolean iconInside(java.awt.Rectangle rect) {
        java.awt.Rectangle iconR = getIconBounds();
        // The icon rectangle is shifted into the parent's coordinates.
        return rect.contains(iconR.x + getX(), iconR.y + getY(), iconR.width,
                iconR.height);
    }

    /** Does the icon's bounds contain the local point? */
    public boolean iconContains(int x, int y) {
        return getIconBounds().contains(x, y);
    }

    public Insets getBadgeInsets() {
        // Without a UI, the insets are zeroed and stay invalid, so a later shape recomputes them.
        // The shared Insets object itself is returned.
        if (!badgeInsetsValid) {
            Vertex2DShape shape = (Vertex2DShape) getUI();
            if (shape != null) {
                shape.calculateBadgeInsets(this, badgeInsets);
                badgeInsetsValid = true;
            } else {
                /* Zero out any cached portions. */
                badgeInsets.left = badgeInsets.top = badgeInsets.right = badgeInsets.bottom = 0;
            }
        }

        return badgeInsets;
    }

    public Graph2DMouseTask doClick(MouseEvent event) {
        // Requires a shape set through setUI.
        return mShape.doClick(event, this);
    }

    public Iterator<Edge> getEdgesEntering() {
        return mVertex.getEdgesEntering();
    }

    public Iterator<Edge> getEdgesLeaving() {
        return mVertex.getEdgesLeaving();
    }

    public ListModel getEdgesEnteringModel() {
        return mVertex.getEdgesEnteringModel();
    }

    public ListModel getEdgesLeavingModel() {
        return mVertex.getEdgesLeavingModel();
    }

    public int getEdgesEnteringCount() {
        return mVertex.getEdgesEnteringCount();
    }

    public int getEdgesLeavingCount() {
        return mVertex.getEdgesLeavingCount();
    }

    public final int getIncidentEdgesCount() {
        int result;

        // Devices count leaving edges and networks entering ones; every other type reports 0.
        switch (getType()) {
            case DEVICE:
                result = getEdgesLeavingCount();
                break;
            case NETWORK:
                result = getEdgesEnteringCount();
                break;
            default:
                result = 0;
                break;
        }

        return result;
    }

    public void colorChanged(Object key, Color newColor) {
        // Any key other than the background key is treated as the foreground key. The Color
        // setters are no-ops here, so the repaint, which reads colors from the table again, is
        // what shows the change.
        if (key.equals(getBackgroundString())) {
            setBackground(newColor);
        } else {
            setForeground(newColor);
        }
        repaint();
    }

    /**
     * Name extension for the text JLabel.
     * 
     * @see #getText
     * @see #setText
     */
    @Override
    public String getName() {
        String label = super.getName();
        // Without an explicit name, the label text serves as the name.
        if (label == null || label.isEmpty()) {
            label = getText();
        }

        return label;
    }

    /**
     * Name extension for the text JLabel.
     * 
     * @see #getText
     * @see #setText
     */
    @Override
    public void setName(String name) {
        if (name != null && !name.isEmpty()) {
            // Non-empty names are stored sanitized for CSV.
            super.setName(CUtils.sanitizeCSVString(name));
        } else {
            super.setName(name);
        }
    }

    @Override
    public String toString() {
        String label = getName();
        if (label == null) {
            label = getText();
        }
        label = CUtils.escapeURL(label);
        return new String("name='" + label + "'," + " styled=" + isStyled()
                + ", font=" + getFont() + "," + " type=" + getType() + ","
                + " id=" + getID() + ", animated=" + isAnimated()
                + ", foreground=" + foreground + ", background="
                + getBackgroundString() + "\t(" + getX() + ", " + getY() + ')');
    }

    /*
     * Handles asynchronous icon loading by handing the updates to an icon
     * repainter.
     */
    public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
        if (getIcon() != null) {
            // iconBounds doubles as the lock guarding iconRepainter; setIcon(null) takes the same
            // lock to drop it.
            synchronized (iconBounds) {
                if (iconRepainter == null) {
                    // The repainter is created lazily, on the first image callback for the current
                    // icon.
                    iconRepainter = createIconRepainter(this);
                }
                iconRepainter.update(flags, w, h);
            }
        } else {
            // icon is null reset the flags
            flags = ImageObserver.ABORT;
        }

        // Returning false tells the image producer that no more updates are wanted. This happens
        // once the image is complete or aborted, and always when the vertex has no icon.
        return ((flags & (ImageObserver.ABORT | ImageObserver.ALLBITS)) == 0);
    }

    /* The UI is only set explicitly through setUI(Vertex2DShape). */
    @Override
    public void updateUI() {
    }

    /** Identifies the ui class that implements the look and feel for this component. */
    @Override
    public String getUIClassID() {
        // The installed shape's class name serves as the UI class ID; a UI must be installed.
        return ui.getClass().getName();
    }

    // only fire on the event dispatch thread or while not showing
    @Override
    protected void firePropertyChange(String propertyName, Object oldValue,
            Object newValue) {
        // Events fired through this method are dropped when called off the event dispatch thread
        // while the vertex is showing. Listeners therefore see changes made from other threads
        // only while the vertex is not showing.
        if (SwingUtilities.isEventDispatchThread() || !isShowing()) {
            super.firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    /**
     * Create an icon repainter.
     * 
     * @param v
     *            the <code>Vertex2D</code> that spawned this repainter
     * @return a new icon repainter
     */
    protected IconRepainter createIconRepainter(Vertex2D v) {
        return new IconRepainter(v);
    }

    /**
     * Parse the label position and return the value.
     */
    public static final int parseLabelPosition(String position) {
        int pos;
        try {
            // Numeric input is returned unchecked, though setLabelPosition accepts only 0 to 8.
            // Text is mapped onto the grid, e.g. "bottomright" gives 6+1+1 = 8 and "top" gives 1.
            pos = Integer.parseInt(position.trim());
        } catch (NumberFormatException err) {
            if (position.startsWith("top")) {
                pos = 0;
            } else if (position.startsWith("bottom")) {
                pos = 6;
            } else {
                pos = 3;
            }

            if (!position.endsWith("left")) {
                ++pos;

                if (position.endsWith("right")) {
                    ++pos;
                }
            }
        }

        return pos;
    }

    /** Create a <code>Vertex2D</code> compatible from a string type. */
    public static final Vertex2D createVertex2D(Graph2D graph, Object id,
            Object imid, String type) {
        Vertex2D vertex = null;

        if (type == null) {
            type = "";
        }

        if (type.equals("device")) {
            vertex = new Device(graph, id, imid);
        } else if (type.equals("network")) {
            vertex = new Network(graph, id, imid);
        } else if (type.equals("submap")) {
            vertex = new SubMap(graph, id, imid);
        } else if (type.equals("background")) {
            vertex = new BackgroundImage(graph, id, imid);
        } else {
            vertex = new Vertex2D(graph, id, imid);
        }

        return vertex;
    }

    /**
     * Handles delayed image loading.
     */
    protected class IconRepainter implements Runnable {
        /** component being repainted (typically the Vertex2D). */
        protected final JComponent component;
        /** image update flags defined in java.awt.image.ImageObserver */
        protected int flags;
        protected int width;
        protected int height;
        /** <code>true</code> when a call to repaint an icon is pending */
        protected boolean running;

        IconRepainter(final JComponent c) {
            component = c;
            flags = 0;
            running = false;
        }

        /**
         * Locks this repainter and sets the flags, width and height fields.
         */
        public void update(int f, int w, int h) {
            boolean isRunning;
            synchronized (this) {
                isRunning = running;
                if (!isRunning) {
                    flags = f;
                    running = true;
                } else {
                    flags |= f;
                }
                width = w;
                height = h;
            }

            // Only the first update of a burst schedules run(). Later updates before run() starts
            // just OR their flags in, so many image callbacks collapse into one repaint.
            if (!isRunning) {
                if (EventQueue.isDispatchThread()) {
                    run();
                } else {
                    EventQueue.invokeLater(this);
                }
            }
        }

        /**
         * Not synchronized, so that the component's repaint is not done while
         * holding this repainter's lock.
         */
        public void run() {
            // updatingNow() clears running and reads flags under the lock in one step. An update
            // arriving after that point schedules a fresh run() instead of being lost.
            int updateFlags = updatingNow();

            if ((updateFlags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0) {
                // redraw once a frame or the whole image is loaded
                component.revalidate();
                // This is the enclosing vertex's icon rectangle, resolved through the inner class,
                // not one belonging to component.
                component.repaint(getIconBounds());
            } else {
                final int size = ImageObserver.WIDTH | ImageObserver.HEIGHT;
                if ((updateFlags & size) == size) {
                    component.revalidate();
                }
            }
        }

        /**
         * Clear the pending state and return the flags.
         * 
         * @return flags
         */
        protected synchronized int updatingNow() {
            running = false;

            return flags;
        }

    }
}
