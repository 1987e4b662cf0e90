package com.dalteren.intermapper.graph.graph2d;

import com.dalteren.CDebug;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.Paintable;
import com.dalteren.gui.swing.AnimationTimer;
import com.dalteren.gui.swing.DefaultMultipleSelectionModel;
import com.dalteren.gui.swing.MenuBuilder;
import com.dalteren.gui.swing.MultipleSelectionModel;
import com.dalteren.gui.swing.Zoomable;
import com.dalteren.intermapper.CIMDocFrame;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.DeviceListModel;
import com.dalteren.intermapper.graph.Edge;
import com.dalteren.intermapper.graph.Graph;
import com.dalteren.intermapper.graph.graph2d.drawable.AntsFactory;
import com.dalteren.intermapper.graph.graph2d.drawable.Benchmark;
import com.dalteren.intermapper.vertexlist.DeviceListPane;
import com.dalteren.util.IdentityHashSet;
import com.dalteren.util.Percent;
import com.dalteren.util.StringUtils;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FocusTraversalPolicy;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.Window;
import java.awt.color.ColorSpace;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

/**
 *  A class represents a map diagram.
 */
public abstract class Graph2D extends JComponent implements
        ColorListener, Scrollable, PropertyChangeListener, Zoomable {

    /**
     * Mouse debugging levels, cycled by incrementMouseEvtDebug; DEBUG logs every mouse and motion
     * event reaching this graph, and TRACE_DEBUG also dumps the calling stack.
     */
    public static final int NO_DEBUG = 0;
    public static final int DEBUG = 1;
    public static final int TRACE_DEBUG = 2;
    
    /**
     *  The current mouse event debugging level.
     */
    public static int MOUSE_EVT_DEBUG = NO_DEBUG;
    
    /**
     *  The minimum scale allowable for a graph (i.e. 1%).
     */
    public static final float MIN_SCALE = 0.01f;
    
    /**
     *  The maximum scale allowable for a graph (i.e. 1000%).
     */
    public static final float MAX_SCALE = 10f;
    
    /**
     * Scratch rectangle that receives the clip on each paintChildren call and the visible rect in
     * animate, so no Rectangle is allocated per frame; its contents are only meaningful during one
     * of those calls.
     */
    protected final Rectangle clipBounds = new Rectangle();
    
    /**
     *  The graph's margins (empty space around its periphery).
     */
    protected static final int MARGIN = 10;
    
    /**
     * Floors enforced by setMinimumSize; MINIMUM_HEIGHT is also the height below which the size
     * getters substitute their defaults.
     */
    private static final int MINIMUM_WIDTH = 10;
    private static final int MINIMUM_HEIGHT = 100;
    
    /**
     * At scales below 0.25, animate skips the prioritized animations (link highlights) but still
     * animates vertices, e.g. at a scale of 0.2 no highlights are drawn.
     */
    private static final float MIN_ANIMATED_SCALE = 0.25f;
    
    /**
     * Pixel gap added between vertex heights or widths when getNextVertexLocation steps past
     * occupied positions.
     */
    private static final int VERTEX_GAP = 3;
    
    /**
     * Model behind this view: IDs, edges and the vertex count that getVertexCount reports.
     */
    protected final Graph graph;
    
    /**
     * Scaled, component-space extent of the content including the margin; its origin is the scroll
     * offset (deltaX, deltaY multiplied by scale) and its size is the preferred size.
     */
    protected final Rectangle vBounds = new Rectangle();
    
    /**
     * Offscreen edge image, allocated only by paintEdges when newPainting is set; reset drops it.
     */
    private BufferedImage edgesImagePane = null;
    
    private final UndoableEditSupport mUndoSupport
        = new UndoableEditSupport();
    
    /**
     * Color keys ("labels", the background key) are tracked here, and colorChanged is called back
     * when one changes.
     */
    private final ColorDefinitions colorTable = new ColorDefinitions();
    
    /**
     * Every vertex by ID, including a background image, which is never added as a child component;
     * addVertex uses it to replace a vertex with the same ID.
     */
    private final HashMap<Object,Vertex2D> vertexMap =
                    new HashMap<Object,Vertex2D>(50);
    
    /**
     * Networks by ID; addNetwork and removeNetwork lock the map itself, but getNetworks hands out
     * the live map.
     */
    private final HashMap<Object,Network> networks = new HashMap<Object,Network>();
    
    /**
     * All devices of this graph, in the order added; propertyChange only updates the status lists
     * for devices found here.
     */
    private final DeviceListModel devices;

    /**
     * Devices that are down, in alarm (critical counts as alarm) and in warning, leaving out the
     * acknowledged ones and those in maintenance.
     */
    private final StatusListModel downDevices = new StatusListModel(Vertex2D.DOWN, Vertex2D.DOWN);
    /**
     * The alarm band runs from ALARM through CRITICAL inclusive, so any status value between the
     * two also counts as alarm.
     */
    private final StatusListModel alarmDevices = new StatusListModel(Vertex2D.ALARM, Vertex2D.CRITICAL);
    private final StatusListModel warningDevices = new StatusListModel(Vertex2D.WARNING, Vertex2D.WARNING);

    /**
     * Vertices whose "reference" property is true, maintained by propertyChange without
     * duplicates.
     */
    private final List<Vertex2D> referencePoints = new ArrayList<Vertex2D>(2);
    
    /**
     * Replaceable through setSelectionModel; fireSelectionChange only acts while the default
     * ID-keyed model is installed.
     */
    private MultipleSelectionModel<Vertex2D> selectionModel
        = new Vertex2DSelectionModel();
    
    /**
     * Hidden vertices by ID; every access locks the map itself, so hidden counts can be read off
     * the event thread.
     */
    private final Map<Object,Vertex2D> hiddenVertices 
        = new HashMap<Object,Vertex2D>(16);
    
    /**
     * Vertices repainted each animation tick; startAnimating and stopAnimating change it only on
     * the event thread.
     */
    private final LinkedList<Vertex2D> animatedVertices = new LinkedList<Vertex2D>();
    /**
     * Paintables animated in priority bins; a paintable is registered only while
     * changeAnimationPriority gives it a priority of 0 or more.
     */
    private final AnimationPriorityMap animationPriorityMap = new AnimationPriorityMap();
    
    /**
     * Paintables whose animation ended while they had no bounds; animate erases them with the
     * background color and drains the list, and an XOR-mode full paint simply clears it.
     */
    private final LinkedList<Paintable> erasers = new LinkedList<Paintable>();
    
    /**
     * Benchmark markers painted on top of vertices; replaced as a whole by setBenchmarks.
     */
    private final ArrayList<Benchmark> benchmarks = new ArrayList<Benchmark>(2);

    /**
     * Tracks whether the enclosing window is iconified; checkAnimation treats null or not
     * displayed as "don't animate".
     */
    protected final FrameMinimizeListener frameListener;

    /**
     * Unscaled union of the visible vertices' bounds and any non-empty background image bounds,
     * without margin; null means stale and is rebuilt lazily by calculateSize.
     */
    protected Rectangle mBounds;
    /**
     * Key in colorTable whose color is the component background; colorChanged compares incoming
     * keys against it.
     */
    protected String background;
    
    /**
     * True whenever scale differs from 1; it gates scaling in repaint, adjustForScale,
     * getMinimumBounds, setVBounds and getScaledGraphics.
     */
    protected boolean zoomed;
    /**
     * One-shot request, consumed by setVertexVisible, to scroll to the first vertex that becomes
     * visible while every child was hidden.
     */
    protected boolean centerFirstVertex;
    
    /**
     * Unscaled origin of vBounds (vBounds divided by scale); subtracting it turns graph
     * coordinates into unscaled component coordinates, and adding it does the reverse.
     */
    private int deltaX;
    private int deltaY;
    
    /**
     * Kept in [MIN_SCALE, MAX_SCALE] and rounded to hundredths by setScale; calculateAutoScale
     * floors to hundredths instead.
     */
    private float scale = 1.0f;
    private boolean autoScale = false;
    /**
     * -1 when unset or when setPollInterval(String) receives text that isn't an integer.
     */
    private int pollInterval = -1;
    
    /**
     * State last decided by checkAnimation; comparing against it starts or stops the animator only
     * on transitions.
     */
    private volatile boolean isAnimating;
    
    private boolean showInvisibleEdges;
    
    /**
     * Background image vertex; while it is set the margin is 0 and its bounds join mBounds.
     */
    private BackgroundImage backgroundImage;
    
    /**
     * Cached by addNotify and cleared by removeNotify; every cast of getParent() to JViewport in
     * this class is guarded by it.
     */
    private boolean parentIsJViewPort;
    private boolean autogrows;
    private boolean autoscrolls;
    /**
     * Set when doAutoResize runs on an invalid component; validateTree replays the resize after
     * layout, with recalcMBounds asking it to rebuild mBounds first.
     */
    private boolean autoResizeNeeded;
    private boolean recalcMBounds;
    /**
     * False during setScale's internal resize so that setVBounds fires no intermediate "content"
     * event.
     */
    private boolean contentChangesEnabled = true;
    private boolean cancelNotifiersOnAck;
    /**
     * Set by addNotify and cleared by reset; before it is set, changeAnimationPriority accepts
     * calls from any thread.
     */
    private boolean initialized;

    /**
     * isInMapSettingDlg follows setInMapSettingDlg; exitedMapSetting records one pending
     * transition out of that state until painting consumes it.
     */
    private boolean isInMapSettingDlg = false;
    private boolean exitedMapSetting = false;
    
    /**
     * Focus point and fractional pixel remainders of the previous focused zoom, carried forward so
     * repeated zooms about the same point don't drift.
     */
    private Point lastFocus;
    private float lastXRemainder = 0, lastYRemainder = 0;
    
    /**
     * Weak cache of the looked-up doc panel, so this component doesn't keep the panel alive.
     */
    private WeakReference<CIMDocPanel> docPanelRef = null;
    
    public Graph2D() {
        this(null, null);
    }
    
    /**
     * Builds a fresh Graph model carrying the given ID and IM ID.
     */
    public Graph2D(Object id, Object imid) {
        this(new Graph( id, imid ));
    }
    
    /**
     * frameListener is created last; while it is still null, setVisible(false) reaches
     * checkAnimation, which then sees no listener and leaves animation off.
     */
    public Graph2D(Graph g) {
        devices = new DeviceListModel(this);
        setLayout(null);
        graph = g;
        // The graph is a focus cycle root that takes no focus and, through the no-op policy, never
        // passes focus to its vertex children.
        setFocusable(false);
        super.setRequestFocusEnabled(false); // bypasses the overriding method, which throws
        setFocusCycleRoot(true);
        setFocusTraversalPolicy(NoopFocusTraversalPolicy.INSTANCE);
        // autoscrolls starts false, so this call takes effect and enables mouse and mouse-motion
        // events, letting processMouseEvent and processMouseMotionEvent run even without
        // listeners.
        setAutoscrolls(true);
        setOpaque(true);
        setVisible(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // setMinimumSize is overridden, so this (0, 0) request is clamped to 10 x 100.
        setMinimumSize(new Dimension(0, 0));
        
        // The listener registers itself for hierarchy changes, so it binds to a window once this
        // component is placed in one.
        frameListener = new FrameMinimizeListener(this);
    }
    
    /**
     *  Set whether the graph component grows/scrolls when necessary to include
     *  its vertices as they change position.
     *
     *  @param b Whether the graph grows/scrolls to include its vertices
     */
    public final void setAutogrows(boolean b) { autogrows = b; }

    /**
     * Records one exit: true to false sets exitedMapSetting, and entering again (or calling with
     * false after an exit) clears it, so paintChildren can consume the exit by calling
     * setInMapSettingDlg(false).
     */
    public void setInMapSettingDlg(boolean b) {
        if(isInMapSettingDlg && !b) {
            exitedMapSetting = true;
        } else if(b || (exitedMapSetting && !b)) {
            exitedMapSetting = false;
        }
        isInMapSettingDlg = b;
    }
    
    protected final boolean inMapSettingDlg() {
        return isInMapSettingDlg;
    }
   
    /**
     * True between leaving the map setting state and the next paint that consumes it, or the next
     * entry.
     */
    public boolean existedMapSettingDlg() {
        return exitedMapSetting;
    }
    
    /**
     * Uses the weakly cached panel while it lives; otherwise finds it through the enclosing
     * CIMDocFrame's device list pane, or by this graph's ID string, and caches any hit.
     */
    public CIMDocPanel getDocPanel() {
        if(docPanelRef != null) {
            CIMDocPanel pane = docPanelRef.get();
            if(pane != null)
                return pane;
        }
                
        Window w = SwingUtilities.windowForComponent(this);
        CIMDocPanel result = null;
        if(w instanceof CIMDocFrame) {
            DeviceListPane p = ((CIMDocFrame)w).getDeviceListPane();
            // A device list pane that isn't a CIMDocPanel yields null, which is not cached, so the
            // lookup repeats on the next call.
            result = (p instanceof CIMDocPanel) ? (CIMDocPanel)p : null;
        } else {
            result = CIMDocPanel.getDocInst( graph.getID().toString() );
        }
        if(result != null)
            docPanelRef = new WeakReference<CIMDocPanel>(result);
        return result;
    }
    
    /**
     * False whenever no doc panel is found.
     */
    public boolean isInIconView() {
        CIMDocPanel panel = getDocPanel();
        return panel != null && panel.isIconView();
    }
    
    /**
     * Visible only in the panel's icon view as well as at the Swing level, so repaint, addRect,
     * removeRect and adjustRect do nothing visible, and skip resizing, in other views or before a
     * panel is found.
     */
    public final boolean isVisible() {
        return isInIconView() && super.isVisible();
    }

    /**
     *  Returns true if autoscrolls is turned on.
     *
     *  @return the autoscroll settings
     *
     *  @see #setAutoscrolls(boolean)
     *  @see java.awt.Component#setAutoscrolls
     */
    public final boolean getAutoscrolls() { return autoscrolls; }
    
    /**
     *  Set whether this component and its child components autoscroll when a
     *  drag occurs within it.
     *
     *  @param scrolls Whether or not the graph component should scroll when a
     *                 drag occurs inside it.
     *
     *  @see #autogrows()
     *  @see java.awt.Component#setAutoscrolls
     */
    public final void setAutoscrolls(final boolean scrolls) {
        // Acts only on a change; turning scrolling off stops any running autoscroller for this
        // graph, while the mouse event masks stay enabled.
        if(autoscrolls != scrolls) {
            autoscrolls = scrolls;
            if(scrolls) {
                enableEvents(AWTEvent.MOUSE_EVENT_MASK);
                enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
            } else {
                GraphAutoscroller.stop(this);
            }
        }
    }
    
    /**
     *  Returns true if this graph automatically grows/scrolls to include its
     *  vertices as they change position. This method does NOT return true
     *  simply because of an auto-scale setting.
     *
     *  @return true if this graph component automatically grows/scrolls
     *  @see #getMinimumBounds
     *  @see #setAutogrows(boolean)
     */
    public final boolean autogrows() { return autogrows; }
    
    /**
     *  Returns a hash code value for the graph component.
     *  
     *  @return the component's hash code value
     *
     *  @see java.lang.Object#hashCode
     */
    public final int hashCode() {
        // Hashes the ID so that graphs equal by ID hash alike; a null ID gives 0.
        return Objects.hashCode(getID());
    }
    
    /**
     *  Compares two graph components for equality. Components are equal if 
     *  their IDs are equal.
     *
     *  @param o the desired component to check against for equality
     *  @return whether the component is the same as this one
     *  
     *  @see #getID()
     *  @see java.lang.Object#equals(java.lang.Object)
     */
    public final boolean equals(final Object o) {
        // Equal when identical, or when of exactly the same runtime class with equal IDs (two null
        // IDs are equal); subclass instances never equal base-class instances.
        boolean equals = (o == (Object)this);
        if(!equals && o != null && o.getClass() == getClass()) {
            final Object id = getID();
            final Object otherID = ((Graph2D)o).getID();
            equals = (id == otherID || (id != null && id.equals(otherID)));
        }
        return equals;
    }
    
    /**
     *  Returns false, indicating that the component's canvas is NOT entirely
     *  opaque (thus giving other components below a chance to paint themselves
     *  as well).
     *
     *  @return false indicating it's not an entirely opaque component, even though
     *          isOpaque() may return true
     */
    public final boolean isOptimizedDrawingEnabled() { return false; }
    
    /**
     *  Returns the center of the visible part of the graph with the current 
     *  scrolling coordinate offsets.
     *
     *  @return the point corresponding to the graph's visible center
     */
    public Point getVisibleCenter() {
        // Center of the visible rectangle shifted by the offsets, i.e. moved from component space
        // toward graph space.
        final Rectangle r = getVisibleRect();
        final Point p = new Point((int)r.getCenterX(), (int)r.getCenterY());
        p.translate(getOffsetX(), getOffsetY());
        return p;
    }
    
    /**
     *  Returns the top-left-most location where the next new vertex should be 
     *  placed.
     *
     *  @return the point corresponding to the next new vertex location.
     */
    public Point getNextVertexLocation() {
        // Starts at the visible center; if a vertex is there, probes a column upward and downward
        // in steps of each found vertex's height plus VERTEX_GAP until one direction finds free
        // space. When a probe reaches the top or bottom margin of the view, the search restarts at
        // the center height in the next column, alternating right, left, right, left and moving
        // outward each time by a vertex width plus VERTEX_GAP. The result is in graph coordinates.
        final Rectangle r = getVisibleRect();
        int x = (int)r.getCenterX();
        int y = (int)r.getCenterY();
        
        Vertex2D upVertex = findVertex(x, y);
        if(upVertex != null) {
            
            final int top = r.y + MARGIN;
            final int bottom = r.y + r.height - MARGIN;
            Vertex2D downVertex = upVertex;
            int upY = y;
            int downY = y;
            int rightX = x;
            int leftX = x;
            
            // Each pass moves the upward and downward probes one vertex further; the loop ends as
            // soon as either probe finds no vertex.
            do {
                upY -= upVertex.getHeight() + VERTEX_GAP;
                downY += downVertex.getHeight() + VERTEX_GAP;
                
                if(upY <= top || downY >= bottom) {
                    //start over
                    upY = downY = y;
                    // leftX equals x while the current column is at the center or on the left, so
                    // the next column goes right; otherwise it goes left, e.g. x0, x0+w+3,
                    // x0-(w+3), x0+2(w+3).
                    if(leftX == x) {
                        x = (rightX += (upVertex.getWidth() + VERTEX_GAP));
                    } else {
                        x = (leftX -= (upVertex.getWidth() + VERTEX_GAP));
                    }
                }
                upVertex = findVertex(x, upY);
                if(upVertex != null)
                    downVertex = findVertex(x, downY);
            } while(upVertex != null && downVertex != null);
            
            // The upward free spot wins over the downward one when both were found on the same
            // pass.
            if(upVertex == null) {
                y = upY;
            } else {
                y = downY;
            }
        }
        
        return new Point(x + getOffsetX(), y + getOffsetY());
    }
    
    /**
     *  Returns the graph's visual margin.
     *
     *  @return the margin around the graph (or 0 if a background image is used).
     */
    public final int getMargin() {
        return backgroundImage == null ? MARGIN : 0;
    }
    
    /**
     *  Called when this Graph2D is added to a container; registers the
     *  mouse-debugging key binding.
     */
    public void addNotify() {
        // Clearing mBounds forces a full bounds recalculation now that the component joins a
        // hierarchy, and parentIsJViewPort is set before super.addNotify and validate, so that
        // resizing during validation can already use the viewport.
        mBounds = null;
        parentIsJViewPort = (getParent() instanceof JViewport);
        
        super.addNotify();
        validate();
        // Binds Meta+Shift+Alt+M anywhere in the focused window to cycling the mouse debugging
        // level; removeNotify removes the same binding.
        InputMap inputMap = getInputMap(WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = getActionMap();
        
        final Object command = MouseDebugAction.DEBUG_ACTION_NAME;
        
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_M,
                        MenuBuilder.META_KEY | KeyEvent.SHIFT_MASK | KeyEvent.ALT_MASK),
                     command);
        
        actionMap.put(command, new MouseDebugAction());
        
        // The component is now displayable, so animation may need to start.
        checkAnimation();

        // From here on, changeAnimationPriority accepts only event-thread calls.
        initialized = true;
    }
    
    /**
     *  Called when this Graph2D is removed from a Window.
     *
     */
    public void removeNotify() {
        // Cleared before super.removeNotify so that nothing run during removal casts the departing
        // parent to JViewport.
        parentIsJViewPort = false;
        
        InputMap inputMap = getInputMap(WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = getActionMap();
        inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_M,
                      MenuBuilder.META_KEY | KeyEvent.SHIFT_MASK | KeyEvent.ALT_MASK));
        actionMap.remove(MouseDebugAction.DEBUG_ACTION_NAME);
        
        super.removeNotify();
        
        //just in case...
        if(autoscrolls)
            GraphAutoscroller.stop(this);
        
        // Re-evaluates animation after removal, so the animator can stop once nothing is left to
        // animate.
        checkAnimation();
    }
    
    /**
     * After the normal validation, replays a doAutoResize that was deferred while the component
     * was invalid; autoResizeNeeded stays true during that call, which enables doAutoResize's
     * deferred-only repaint and revalidate handling.
     */
    protected void validateTree() {
        super.validateTree();
        if(autoResizeNeeded) {
            
            // mBounds was null when the resize was deferred, but addRect may since have set it to
            // a single rectangle; clearing it again makes calculateSize take the union of every
            // visible vertex.
            if(recalcMBounds) {
                mBounds = null;
                recalcMBounds = false;
            }
            
            doAutoResize();
            autoResizeNeeded = false;
        }
    }
    
    /**
     * There is no layout manager (setLayout(null)), so children keep the bounds they set
     * themselves; only the background image is validated.
     */
    public void doLayout() {
        if(backgroundImage != null)
            backgroundImage.validate();
    }
    
    /**
     *  Forces the graph to be pack()'d as small as possible (whether zoomed to
     *  fit or not).
     */
    public final void pack() {
        // Zeroing the size makes the current minimum bounds differ from vBounds, so doAutoResize
        // reassigns vBounds and the graph shrinks to fit; the viewport then returns to its origin.
        vBounds.width = vBounds.height = 0;
        
        doAutoResize();
        if(parentIsJViewPort)
            ((JViewport)getParent()).setViewPosition(new Point(0, 0));
    }
    
    /**
     *  Moves and resizes this component.
     *
     *  @param x the new horizontal location
     *  @param y the new vertical location
     *  @param w the new width
     *  @param h the new height
     *
     *  @see #setBounds(Rectangle)
     *  @see #setBounds(int, int, int, int)
     *  @see #getBounds()
     */
    @Deprecated
    public void reshape(final int x, final int y, final int w, final int h) {
        // Moving right or down without resizing, while the viewport tracks that dimension, needs a
        // revalidate so the viewport re-lays out the view; both checks are made before
        // super.reshape changes getX and getY.
        final boolean revalidateNeeded =
                (x > getX() && w == getWidth() && getScrollableTracksViewportWidth())
                || (y > getY() && h == getHeight() && getScrollableTracksViewportHeight());
        
        super.reshape(x, y, w, h);
        if(isValid() && revalidateNeeded)
            revalidate();
        doAutoResize();
    }
    	
    /**
     * Runs under the tree lock, which paintVertices and reset also take, so painting never sees a
     * half-applied change.
     */
    public void setEnabled(boolean b) {
        synchronized(getTreeLock()) {
            if(isEnabled() != b) {
                if(!b) {
                    // Disabling drops all animations and cancels each device's notifications;
                    // checkAnimation below then stops the animator.
                    animatedVertices.clear();
                    animationPriorityMap.clear();
                    for(final Iterator<?> iterator = devices.iterator();
                        iterator.hasNext(); )
                            ((Device)iterator.next()).cancelNotifications();
                } else {
                    validate();
                }
                super.setEnabled(b);
                checkAnimation();
            }
        }
    }
    
    /**
     * Always throws; the constructor reaches the inherited setter through super.
     */
    public final void setRequestFocusEnabled(boolean aFlag) {
        throw new IllegalArgumentException("Graph2D.setRequestFocusEnabled() not supported");
    }
    
    /**
     * Unscaled origin of the content; see deltaX.
     */
    public final int getOffsetX() { return deltaX; }
    public final int getOffsetY() { return deltaY; }
    
    /**
     * Accepts only null, as a no-op; the preferred size always comes from vBounds.
     */
    public final void setPreferredSize(Dimension preferredSize) {
        if(preferredSize != null)
            throw new IllegalArgumentException("Graph2D.setPreferredSize( Dimension ) not supported");
    }
    
    /**
     * Returns vBounds' size, with a height below 100 raised to 100; an empty graph with no
     * background image gets 600 x 350 instead. For example, vBounds of 400 x 60 gives 400 x 100.
     */
    public Dimension getPreferredSize() {
        final Dimension size = vBounds.getSize();
        
        if(size.height < MINIMUM_HEIGHT) {
            size.height = MINIMUM_HEIGHT;
            if(getVertexCount() == 0 && backgroundImage == null) {
                size.width = 600;
                size.height = 350;
            }
        }
        
        return size;
    }
    
    /**
     *  Returns the minimum size of a Graph2D component.
     *
     *  @return the minimum graph component size (in pixels)
     *
     *  @see #getMinimumBounds()
     *  @see java.awt.Component#getMinimumSize()
     */
    public Dimension getMinimumSize() {
        // Uses getMinimumBounds, which can change the scale and repaint when auto-scaling, then
        // applies the same floors as getPreferredSize.
        Dimension size = getMinimumBounds().getSize();
        if(size.height < MINIMUM_HEIGHT) {
            size.height = MINIMUM_HEIGHT;
            if(getVertexCount() == 0 && backgroundImage == null) {
                size.width = 600;
                size.height = 350;
            }
        }
        
        return size;
    }
    
    /**
     * Clamps the caller's Dimension in place before storing it, e.g. (0, 0) becomes (10, 100) and
     * (50, 400) is kept.
     */
    public final void setMinimumSize(final Dimension minimumSize) {
        minimumSize.width = Math.max(MINIMUM_WIDTH, minimumSize.width);
        minimumSize.height = Math.max(MINIMUM_HEIGHT, minimumSize.height);
        super.setMinimumSize(minimumSize);
    }
    
    public final Object getID() { return graph.getID(); }
    protected final Graph getGraph() { return graph; }
    
    /**
     * Asks the default selection model to renotify its listeners; it does nothing with any other
     * model.
     */
    public final void fireSelectionChange() {
        if(selectionModel instanceof Vertex2DSelectionModel)
            ((Vertex2DSelectionModel)selectionModel).refresh();
    }
        
    public final void setIMID(Object id) { graph.setIMID(id); }
    public final Object getIMID() { return graph.getIMID(); }
    
    /**
     * Looks up by ID and falls back to a "v" prefix for decimal IDs, e.g. 42 or "42" not found as
     * such is looked up as "v42"; a null ID gives null.
     */
    public Vertex2D getVertex2D(final Object id) {
        Vertex2D v;
        if(id != null) {
            v = vertexMap.get(id);
            if(v == null && StringUtils.isDecimalNumber(id.toString()))
                v = vertexMap.get("v" + id);
        } else {
            v = null;
        }
        return v;
    }
    
    public Edge2D getEdge2D(final Object id) { return (Edge2D)graph.getEdge(id); }
    
    public final BackgroundImage getBackgroundImage() { return backgroundImage; }
    
    /**
     * Runs r at once on the event dispatch thread, otherwise queues it there, so callers off that
     * thread return before r has run.
     */
    private static void nowOrLaterInEDT(Runnable r) {
        if(SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
    
    /**
     *  Adds a vertex child to the graph, and optionally adds that vertex to
     *  the hidden list.
     *
     *  @param vertex the vertex to be added
     */
    public void addVertex(final Vertex2D vertex) {
        // Any vertex already mapped to this ID is removed first, so adding replaces. If none is
        // mapped, removeVertex(vertex) finds no mapping and only re-checks the label color
        // tracking.
        final Vertex2D oldVertex = vertexMap.get(vertex.getID());
        removeVertex(oldVertex != null ? oldVertex : vertex);
        // The first vertex starts tracking the "labels" color; removeVertex and removeAll stop
        // tracking it once the vertex count reaches 0.
        if(vertexMap.isEmpty())
            colorTable.trackColor("labels", this);
        
        // Type 0 is filed as a device and type 1 as a network; type 3 becomes the background
        // image, and any other type is only mapped and added as a child.
        final int type = vertex.getType();
        if(type == 0) {
            addDevice((Device)vertex);
        } else if(type == 1) {
            addNetwork((Network)vertex);
        } else if(type == 3) {
            // A new background image disposes the previous one's vertex; the image is mapped but
            // never added as a child, gets no "reference" listener and no hidden tracking.
            if(backgroundImage != null) {
                backgroundImage.getVertex().dispose();
            }
            backgroundImage = (BackgroundImage)vertex;
            vertexMap.put(vertex.getID(), vertex);
            // With no vertex children, the view scrolls to the image on the event thread.
            if(getComponentCount() == 0) {
                nowOrLaterInEDT( () -> showVertex(vertex) );
            }
            repaint();
            return;
        }
        
        // A vertex added while invisible starts out hidden, so hidden counts include it at once.
        synchronized(hiddenVertices) {
            if(!vertex.isVisible())
                hiddenVertices.put(vertex.getID(), vertex);
        }
        
        // Lets propertyChange keep referencePoints up to date; removeVertex removes this listener.
        vertex.addPropertyChangeListener("reference", this);
        
        vertexMap.put(vertex.getID(), vertex);
        // Added through the superclass; every child of this component must be a Vertex2D, since
        // painting, searching and selection all cast children to it.
        super.add(vertex);
    }

    /**
     * Empties the selection first, takes a snapshot of the children, detaches them, then calls
     * remove() on each so they drop their references to one another.
     */
    public void removeAll() {
        selectNone();
        Component[] children = getComponents();
        super.removeAll();
        
        //remove vertices and clear extra references between them.
        for(int k=0, len=children.length; k < len; k++) {
            ((Vertex2D)children[k]).remove();
        }
        
        if(backgroundImage != null)
            backgroundImage.remove();
        
        // getVertexCount reads the graph model, so label tracking stops only if the model reports
        // no vertices.
        if(getVertexCount() == 0)
            colorTable.removeColorListener("labels", this);
    }
    
    /**
     * Does nothing but the label-tracking check unless the vertex's ID is mapped; the steps then
     * undo addVertex's bookkeeping, repaint the vertex's old area and shrink the cached bounds.
     */
    public void removeVertex(final Vertex2D vertex) {
        if(vertexMap.remove(vertex.getID()) != null) {
            selectionModel.removeSelection(vertex);
            selectVertexImpl(vertex, false);
            
            // Runs while this graph still listens for "reference" changes, so any resulting event
            // reaches propertyChange before the listener is removed further down.
            vertex.setReference(false);
            
            final int type = vertex.getType();
            if(type == 0) {
                removeDevice( (Device)vertex );
            } else if(type == 1) {
                removeNetwork( (Network)vertex );
            } else if( vertex == backgroundImage ) {
                backgroundImage.removeNotify();
                backgroundImage = null;
                revalidate();
                repaint();
            }
            
            // The bounds are captured before removal, in graph coordinates, for the repaint and
            // for removeRect.
            final Rectangle bounds = vertex.getBounds(null);
            super.remove(vertex);
            
            int oldCount, newCount;
            // A "hidden" event is fired only when the removed vertex was hidden, e.g. 3 hidden
            // becoming 2.
            synchronized(hiddenVertices) {
                oldCount = hiddenVertices.size();
                if(hiddenVertices.remove(vertex.getID()) != null) {
                    newCount = hiddenVertices.size();
                } else {
                    newCount = oldCount;
                }
            }
            if(oldCount != newCount)
                firePropertyChange("hidden", oldCount, newCount);
            
            stopAnimating(vertex);
            vertex.removePropertyChangeListener("reference", this);
            
            // Invalidates mBounds when the vertex touched its edge; the repaint then subtracts the
            // offsets and lets repaint scale the area.
            removeRect(bounds);
            repaint(bounds.x - getOffsetX(), bounds.y - getOffsetY(),
                            bounds.width, bounds.height);
        }
        
        if(getVertexCount() == 0)
            colorTable.removeColorListener("labels", this);
    }
    
    /**
     * A negative priority means "not registered": priorities of 2 then -1 unregister a paintable,
     * and -1 then 3 register it. Before addNotify any thread may call; afterwards calls off the
     * event thread are ignored without notice.
     */
    public void changeAnimationPriority(int oldPriority, int newPriority, Paintable paintable) {
        if( !initialized || SwingUtilities.isEventDispatchThread() ) {
            if( oldPriority != newPriority ) {
                // Removal only proceeds when the paintable really was in the old bin, and the
                // repaint or erase work only when it leaves animation altogether.
                if( oldPriority >= 0 && animationPriorityMap.remove(oldPriority, paintable ) && newPriority < 0 ) {
                    boolean fullRepaint = false;
                    // if no animations are left, we will have to repaint the whole component
                    if( animationPriorityMap.isEmpty() ) {
                        checkAnimation();
                        // checkAnimation() may or may not stop the animation
                        fullRepaint = !isAnimating;
                    }
                    
                    if( fullRepaint ) {
                        repaint();
                    } else {
                        // Otherwise only the paintable's area is repainted; with no bounds, it is
                        // queued on erasers and wiped on the next animate tick.
                        Rectangle pBounds = paintable.getBounds();
                        if( pBounds != null ) {
                            repaint( pBounds.x - getOffsetX(), pBounds.y - getOffsetY(),
                                     pBounds.width, pBounds.height );
                        } else {
                            // don't have bounds available in order to erase the animation
                            erasers.add( paintable );
                        }
                    }
                }
                // Registering restarts the animator if it was idle.
                if( newPriority >= 0 ) {
                    animationPriorityMap.add( newPriority, paintable );
                    checkAnimation();
                }
            }
        }
    }
    
    /**
     * Null outside paint; paint sets 0, and paintEdges moves it to 1 while edges draw and to 2
     * afterwards, so code painted during a pass can tell which layer is in progress.
     */
    private volatile Integer paintingPhase = null;
    public Integer getPaintingPhase() { return paintingPhase; }
    
    /**
     * The list changes only on the event thread; calls from other threads return before the vertex
     * is added.
     */
    public void startAnimating(final Vertex2D vertex) {
        nowOrLaterInEDT( () -> {
            animatedVertices.add(vertex);
            checkAnimation();
        });
    }
    
    /**
     * Animation is re-checked only when the list becomes empty, since removing one of several
     * animated vertices can't stop the animator.
     */
    public void stopAnimating(final Vertex2D vertex) {
        nowOrLaterInEDT( () -> {
            animatedVertices.remove(vertex);
            if(animatedVertices.size() == 0)
                checkAnimation();
        });
    }
    
    /**
     * Should only be called before object is disposed
     */
    public void dispose() {
        // Clears everything through reset and drops the background color key.
        reset();
        
        background = null;
    }
    
    /**
     * Removes all components and clears the graph's state.
     */
    protected final void reset() {
        // Holds the tree lock so painting can't interleave; afterwards initialized is false, so
        // changeAnimationPriority again accepts any thread until the next addNotify.
        synchronized(getTreeLock()) {
            removeAll();
            graph.reset();
            
            initialized = false;
            mBounds = null;
            vBounds.x = vBounds.y = vBounds.height = vBounds.width = 0;
            
            referencePoints.clear();
            selectionModel.clearSelection();
            synchronized(hiddenVertices) {
                hiddenVertices.clear();
            }
            
            animatedVertices.clear();
            animationPriorityMap.clear();
            erasers.clear();
            
            // Called after the animation stores are emptied, so the animator stops if it was
            // running.
            checkAnimation();
            
            devices.clear();
            downDevices.clear();
            alarmDevices.clear();
            warningDevices.clear();
            networks.clear();
            vertexMap.clear();
            backgroundImage = null;
            edgesImagePane = null;
            
            colorTable.reset();
        }
    }
    
    /**
     * New devices are sorted into the status lists at once.
     */
    private void addDevice(final Device d) {
        devices.add(d);
        updateStatusLists(d);
    }
    
    /**
     * A removed device leaves every status list regardless of its status.
     */
    private void removeDevice(final Device d) {
        devices.remove(d);
        downDevices.remove(d);
        alarmDevices.remove(d);
        warningDevices.remove(d);
    }
    
    /**
     * Each list adds or removes the device according to its status band and its acknowledged and
     * maintenance flags.
     */
    private void updateStatusLists(final Device d) {
        downDevices.update(d);
        alarmDevices.update(d);
        warningDevices.update(d);
    }
    
    public DeviceListModel getDownListModel() { return downDevices; }
    
    public DeviceListModel getAlarmListModel() { return alarmDevices; }
    
    public DeviceListModel getWarningListModel() { return warningDevices; }
    
    /**
     * Highlights the device and scrolls it into view.
     */
    public void showDevice(final Device device) {
        // Highlights the device and scrolls it into view, bringing it to the front.
        highlightVertex(device);
    }
    
    /**
     *  Returns the {@link DeviceListModel} associated with this graph.
     *
     *  @return the associated devices in this graph
     */
    public DeviceListModel getDeviceListModel() { return devices; }
    
    /**
     * Looks the device up among this graph's devices by its ID.
     */
    public Device getDevice(final String deviceId) {
        return devices.getElementById(deviceId);
    }
    
    /**
     * Only addVertex calls this, for type 1 vertices, and only removeVertex calls the remover.
     */
    private void addNetwork(final Network n) {
        synchronized(networks) {
            networks.put(n.getID(), n);
        }
    }
    
    private void removeNetwork(final Network n) {
        synchronized(networks) {
            networks.remove(n.getID());
        }
    }
    
    public Map<Object,Network> getNetworks() { return networks; }
    
    /**
     * Parses one benchmark per line as "longitude,latitude,x,y" with optional trailing fields,
     * e.g. "-122.5,37.7,100,200" becomes Benchmark(100, 200, 37.7, -122.5). Lines with fewer
     * fields are skipped, a malformed number throws NumberFormatException, and null yields an
     * empty list.
     */
    public void setBenchmarks(String points) {
        final LinkedList<Benchmark> marks = new LinkedList<Benchmark>();
        
        if(points != null) {
            // The appended newline terminates the last line; an empty or blank input becomes "\n",
            // whose newline at index 0 ends the loop at once.
            points = points.trim() + '\n';
            int start, x, y;
            double lng, lat;
            for(int index=0, eol=points.indexOf('\n', index);
                eol > 0;
                eol=points.indexOf('\n', index)) {
                // eol++ moves past the newline, so index starts the next line once it is assigned
                // below.
                final String line = points.substring(index, eol++);
                start = 0;
                int end = line.indexOf(',', 0);
                if(end > 0) {
                    lng = Double.parseDouble( line.substring(start, end) );
                    start = ++end;
                    end = line.indexOf(',', start);
                    if(end > 0) {
                        lat = Double.parseDouble( line.substring(start, end) );
                        start = ++end;
                        end = line.indexOf(',', start);
                        if(end > 0) {
                            x = Integer.parseInt( line.substring(start, end) );
                            start = ++end;
                            end = line.indexOf(',', start);
                            // The y field runs to the next comma or to the line's end, and an
                            // empty y skips the line.
                            if(end < 0)
                                end = line.length();
                            if(end > start) {
                                y = Integer.parseInt( line.substring(start, end) );
                                marks.add( new Benchmark(x, y, lat, lng) );
                            }
                        }
                    }
                }
                index = eol;
            }
        }
        
        setBenchmarks(marks);
    }
    
    /**
     * Works out which markers changed (new ones not present before, plus old ones no longer
     * present), replaces the list, and repaints only the changed markers' areas.
     */
    public void setBenchmarks(final List<Benchmark> l) {
        
        final List<Benchmark> changedBenchmarks = new LinkedList<Benchmark>();
        if(l != null) {
            for(final Iterator<Benchmark> itr = l.iterator(); itr.hasNext(); ) {
                final Benchmark bm = itr.next();
                // A marker present in both lists is removed from the old list here, so only the
                // dropped markers remain in it for the line below.
                if(!benchmarks.contains(bm)) {
                    changedBenchmarks.add(bm);
                } else {
                    benchmarks.remove(bm);
                }
            }
        }
        
        changedBenchmarks.addAll(benchmarks);
        
        benchmarks.clear();
        if(l != null)
            benchmarks.addAll(l);
        
        if(!changedBenchmarks.isEmpty()) {
            // The old value is null, so firePropertyChange always delivers this event.
            firePropertyChange("benchmarks", null, benchmarks);
            
            for(final Iterator<Benchmark> itr = changedBenchmarks.iterator();
                itr.hasNext(); ) {
                    final Benchmark bm = itr.next();
                    
                    final int dx = getOffsetX();
                    final int dy = getOffsetY();
                    // Repaints a 15 x 15 square centered on the marker, from x-7 to x+7, converted
                    // from graph to component coordinates.
                    repaint(bm.getX() - 7 - dx, bm.getY() - 7 - dy, 15, 15);
            }
        }
    }
    
    /**
     * Returns a copy, so callers can't change the painted markers.
     */
    public Benchmark[] getBenchmarks() {
        Benchmark[] marks = new Benchmark[benchmarks.size()];
        return benchmarks.toArray(marks);
    }
    
    /**
     * Moves color tracking from the old key to the new one and applies the color returned for the
     * new key; colorChanged later applies changes made to that key.
     */
    public void setBackground(String bg) {
        if(background != null)
            colorTable.removeColorListener(background, this);
        background = bg;
        setBackground( colorTable.trackColor(background, this) );
        
        getToolkit().sync();
    }
    
    /**
     * Turns a scaled component position into an unscaled one in place; at scale 2, x=100 gives dx
     * = (int)(50 - 100) = -50, so the event reports x=50.
     */
    void adjustForScale(final MouseEvent evt) {
        if(zoomed) {
            int dx = evt.getX();
            dx = (int)(dx/getScale() - dx);
            
            int dy = evt.getY();
            dy = (int)(dy/getScale() - dy);
            evt.translatePoint(dx, dy);
            if(MOUSE_EVT_DEBUG > NO_DEBUG) {
                CDebug.out("Evt translated to: " + evt.getPoint() + "\t"
                                + new Point(getOffsetX(), getOffsetY()) + "\t"
                                + vBounds.getLocation());
            }
        }
    }
    
    /**
     * A release ends any drag and stops autoscrolling before the event is scaled and dispatched.
     */
    protected final void processMouseEvent(MouseEvent evt) {
        if(MOUSE_EVT_DEBUG > NO_DEBUG) {
            CDebug.out("Graph2D.processMouseEvent: " + evt.paramString());
            if(MOUSE_EVT_DEBUG >= TRACE_DEBUG) Thread.dumpStack();
        }
        
        // Releases are handled only while autoscrolls is on; otherwise inDraggingNDrop stays as it
        // was.
        if(autoscrolls && evt.getID() == MouseEvent.MOUSE_RELEASED) {
            inDraggingNDrop = false;
            GraphAutoscroller.stop(this);
        }
        
        adjustForScale(evt);
        super.processMouseEvent(evt);
    }
    
    private boolean inDraggingNDrop = false;
    
    /**
     * While the autoscroller runs, drags go only to it and are not dispatched here;
     * superHandleMouseMotionEvent offers a way to dispatch around this filter.
     */
    protected final void processMouseMotionEvent(MouseEvent evt) {
        if(MOUSE_EVT_DEBUG > NO_DEBUG) {
            CDebug.out("Graph2D.processMouseMotionEvent: " + evt.paramString());
            if(MOUSE_EVT_DEBUG >= TRACE_DEBUG) {
                Thread.dumpStack();
            }
        }
        
        boolean dispatch = true;
        
        if(autoscrolls
            && evt.getID() == MouseEvent.MOUSE_DRAGGED) {
            inDraggingNDrop = true;
            // dispatch is decided before processMouseDragged sees the event, and the autoscroller
            // receives the unscaled event.
            dispatch = !GraphAutoscroller.isRunning(this);
            GraphAutoscroller.processMouseDragged(evt);
        }
        
        adjustForScale(evt);
        if(dispatch) {
            super.processMouseMotionEvent(evt);
        }
    }

    /**
     * Dispatches a motion event straight to the inherited handler, skipping the autoscroll filter
     * and the scaling done in processMouseMotionEvent.
     */
    void superHandleMouseMotionEvent(MouseEvent e) {
        super.processMouseMotionEvent(e);
    }
    
    /**
     * Threads whose calls to the five-argument repaint are dropped; setScale and setVertexVisible
     * use it to batch changes and then repaint once.
     */
    private final List<Thread> ignoreRepaints = new LinkedList<Thread>();
    
    /**
     * Watermark word, repeated across the map by checkNDrawWatermark.
     */
    private static final String HS_TRIAL_TEXT = "Acme Trial";
    /**
     * Milliseconds for which usingTrialLicenseOnly reuses its last answer.
     */
    private static final int CHECK_LICENSE_GAP = 30000; //30 sec
    /**
     * Computed watermark colors get alpha 110 (130 on strongly colored panes); pane colors with
     * alpha of at least 250 are used as they are.
     */
    private static final int WMCOLOR_ALPHA_MIN = 110;
    private static final int WMCOLOR_ALPHA_MAX = 250;
    private static final int WMCOLOR_ALPHA_MIN2 = 130;
    
    /**
     * Adds or removes the current thread at most once; calls must be paired, since one false
     * undoes any number of trues.
     */
    void setIgnoreRepaintsInThisThread(boolean b) {
        final Thread currentThread = Thread.currentThread();
        synchronized(ignoreRepaints) {
            if(!b) {
                ignoreRepaints.remove(currentThread);
            } else if(!ignoreRepaints.contains(currentThread)) {
                ignoreRepaints.add(currentThread);
            }
        }
    }
    
    /**
     * Skips suppressed threads, empty areas and graphs that aren't visible. When zoomed, the area
     * is scaled and widened for rounding: at scale 1.5, (10, 20, 30, 40) becomes x = 15-2 = 13, y
     * = 30-2 = 28, w = 45+4 = 49, h = 60+4 = 64.
     */
    public final void repaint(long ms, int x, int y, int w, int h) {
        boolean notIgnoringThisThread;
        synchronized(ignoreRepaints) {
            notIgnoringThisThread = !ignoreRepaints.contains(Thread.currentThread());
        }
        if(notIgnoringThisThread && w > 0 && h > 0 && isVisible()) {
            
            if(zoomed) {
                //Increase area of repaint to avoid artifacts from
                //rounding when scaled.
                int scaleInt = (int)scale + 1;
                x = (int)Math.floor(x*scale) - scaleInt;
                y = (int)Math.floor(y*scale) - scaleInt;
                scaleInt *= 2;
                w = (int)Math.ceil(w*scale) + scaleInt;
                h = (int)Math.ceil(h*scale) + scaleInt;
            }
            super.repaint(ms, x, y, w, h);
        }
    }
    
    /**
     * Calls the superclass's five-argument repaint directly, so full repaints bypass this class's
     * thread filter, visibility check and scaling.
     */
    public final void repaint() {
        super.repaint(0L, 0, 0, getWidth(), getHeight());
    }
    
    /**
     * Printing goes through a non-opaque state so paintComponent doesn't fill the background.
     */
    public void print(Graphics g) {
        final boolean wasOpaque = isOpaque();
        setOpaque(false);
        super.print(g);
        setOpaque(wasOpaque);
    }
    
    /**
     * paintingPhase is non-null only for the duration of this call.
     */
    public void paint(Graphics g) {
        paintingPhase = 0;
        super.paint(g);
        paintingPhase = null;
    }
    
    public final void update(Graphics g) { super.update(g); }
    
    /**
     * Fills only the clip with the background color, and only while opaque; the content itself is
     * drawn by paintChildren.
     */
    protected final void paintComponent(Graphics g) {
        if(isOpaque()) {
            Graphics2D g2 = ((Graphics2D)g);
            g2.setColor(getBackground());
            g2.getClipBounds(clipBounds);
            g2.fillRect(clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height);
            
        }
        
        // With XOR ants, a full paint redraws every animation from scratch, so pending erasers
        // would wrongly XOR them off again.
        if(AntsFactory.useXOR()) {
            //redefine animated areas from scratch, since fixed data is "xored" properly
            erasers.clear();
        }
    }
    
    /**
     * Paints the border around the visible rectangle rather than the whole component, so it stays
     * in view while scrolled.
     */
    protected final void paintBorder(Graphics g) {
        final Border border = getBorder();
        if(border != null) {
            final Rectangle rect = getVisibleRect();
            border.paintBorder(this, g, rect.x, rect.y, rect.width, rect.height);
        }
    }
    
    /**
     * Light gray shifted slightly per channel, i.e. (187, 185, 181), with alpha 110; it is the
     * starting color for every watermark color search.
     */
    private static final Color DEF_WATERMARK_COLOR = new Color( Color.LIGHT_GRAY.getRed() - 5,
                    Color.LIGHT_GRAY.getGreen() - 7,
                    Color.LIGHT_GRAY.getBlue() - 11,
                    WMCOLOR_ALPHA_MIN );
    
    private static final int TRIAL_TEXT_FONTSIZE = 36;
    /**
     * Shared by all graphs: text width, composite and base font are computed once per process and
     * reused.
     */
    private static int WM_TEXT_WIDTH1 = 0;
    private static AlphaComposite alphaChannel = null;
    private static Font defWatermarkFont = null;
    
    /**
     * Cached answer of usingTrialLicenseOnly, refreshed at most every 30 seconds.
     */
    private boolean trialLicenseOnly = false;
    private long lastCheckedTime = 0; //may need to be done every so often, not always
    
    /**
     * Grows by " " plus the word until it spans the repaint area; rebuilt only when the window
     * size changes or the scale is near its minimum.
     */
    private String watermarkText = HS_TRIAL_TEXT;
    /**
     * Out-value holder: getAverageColor writes into it and getContrastedColor sets x to 1 only
     * when it had to compute a color, which is what checkNDrawWatermark reports.
     */
    private Point ptx = new Point( -1, -1 );
    private AffineTransform affineTransform = null;
    private Font watermarkFont = null;
    /**
     * Set by the runnable that paintChildren queues; nothing in this class clears it, so after the
     * first relaunch partial repaints draw the watermark directly.
     */
    private boolean relaunchedPaint = false; //Prevent "won't-stop" painting
    private int lastUsedMinSize = 0;
    private float lastUsedScale = 1.0f;
    
    /**
     * The check runs on the first call and then at most every 30 seconds; no doc panel or no
     * server means false.
     */
    public boolean usingTrialLicenseOnly() {
        if( lastCheckedTime == 0 || System.currentTimeMillis() - lastCheckedTime >= CHECK_LICENSE_GAP ) {
            CIMDocPanel panel = getDocPanel();
            trialLicenseOnly = (panel != null && panel.getServer() != null && panel.getServer().usingTrialLicenseOnly());
            lastCheckedTime = System.currentTimeMillis();
        }
        return trialLicenseOnly;
    }
    
    //Draw ONLY "HS_TRIAL_TEXT"
    protected boolean checkNDrawWatermark(Graphics g, Rectangle rect, int winW, int winH) {
        // ptx is reset so a false result is returned when the watermark isn't drawn. The method
        // returns true only when getContrastedColor had to compute a new color (a cache miss),
        // which makes paintChildren queue one more full repaint.
        ptx.x = -1;
        ptx.y = -1;
        // Draws only for trial-only licenses and windows wider and taller than 36 pixels.
        if(usingTrialLicenseOnly() && g != null && rect != null && winW > TRIAL_TEXT_FONTSIZE && winH > TRIAL_TEXT_FONTSIZE) {
            if(defWatermarkFont == null)
                defWatermarkFont = new Font( "Arial", Font.BOLD, TRIAL_TEXT_FONTSIZE );
            
            if(affineTransform == null) {
                affineTransform = new AffineTransform();
                affineTransform.rotate(Math.toRadians(45),0,0);
            }
            
            // Computed once per graph (width once per process): the text width, the 45-degree
            // rotated font and a 30 % source-over composite.
            if(watermarkFont == null || WM_TEXT_WIDTH1 == 0) {
                WM_TEXT_WIDTH1 = GraphicsUtilities.getTextWidth( HS_TRIAL_TEXT, defWatermarkFont );
                watermarkFont = defWatermarkFont.deriveFont(affineTransform);
                alphaChannel = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f );
            }
            
            Color imgAveBkColor = null;
            if(backgroundImage != null) {
                imgAveBkColor = backgroundImage.getAverageColor(ptx);
            }
            // The background image reported (0, 0) into ptx, and painting stops here without a
            // watermark.
            if(ptx.x == 0 && ptx.y == 0) {
                //no need to continue before repaint()
                return false;
            }
            
            // The text must span 1.5 times the shorter window side, e.g. 900 pixels for an 800 x
            // 600 window; near the minimum scale that target is multiplied by 2.5.
            final int minHW = (int )(Math.min(winW, winH) * 3 / 2);
            if( lastUsedMinSize != minHW || watermarkText.length() == 0
                    || lastUsedScale <= MIN_SCALE + 0.01f || scale <= MIN_SCALE + 0.01f ) {
                //re-calc
                lastUsedMinSize = (int )(Math.min(winW, winH) * 3 / 2);
                if(scale <= MIN_SCALE + 0.01f) {
                    lastUsedMinSize = lastUsedMinSize * 5 / 2;
                }
                // Ceiling division: with a 900-pixel target and a 200-pixel word, 900/200 = 4
                // remainder 100, so 5 copies.
                int widthRepeat = lastUsedMinSize / WM_TEXT_WIDTH1;
                if( (lastUsedMinSize % WM_TEXT_WIDTH1) != 0) {
                    widthRepeat += 1;
                }
                // n copies joined by single spaces are n words plus n-1 spaces long, so this
                // division counts the copies while a word is longer than the number of spaces.
                int textRepeat = watermarkText.length() / HS_TRIAL_TEXT.length();
                if(textRepeat < widthRepeat) {
                    for(int k = textRepeat; k < widthRepeat; k++) {
                        watermarkText = watermarkText + " " + HS_TRIAL_TEXT;
                    }
                } else if(textRepeat > widthRepeat) {
                    int k;
                    for(k = Math.max(watermarkText.length() - 1,
                            HS_TRIAL_TEXT.length() * widthRepeat + widthRepeat - 1);
                            k < watermarkText.length() && !Character.isSpaceChar(watermarkText.charAt(k));
                            k++) {
                            }
                    if(k + 1 < watermarkText.length())
                        watermarkText = watermarkText.substring(0, k);
                }
            }
            
            // Away from scale 1, the font is sized to keep its on-screen size: 36/scale rounded,
            // at least 6, e.g. scale 0.5 gives 72, scale 2 gives 18 and scale 10 gives 6.
            if(Math.abs(scale - 1.0f) >= 0.05f) {
                float usedScale = Math.max(MIN_SCALE, scale);
                if(Math.abs(lastUsedScale - usedScale) >= 0.01f) {
                    float fSize = TRIAL_TEXT_FONTSIZE / usedScale;
                    int newSize = Math.max( TRIAL_TEXT_FONTSIZE / 6, (int )(fSize + 0.5f) );
                    if(newSize != watermarkFont.getSize()) {
                        Font localFont = defWatermarkFont.deriveFont( defWatermarkFont.getStyle(), newSize );
                        watermarkFont = localFont.deriveFont(affineTransform);
                    }
                    lastUsedScale = usedScale;
                }
            } else if(watermarkFont.getSize() != TRIAL_TEXT_FONTSIZE) {
                lastUsedScale = 1.0f;
                watermarkFont = defWatermarkFont.deriveFont(affineTransform);
            }
            
            Color savedColor = g.getColor();
            Font savedFont = g.getFont();
            
            // Drawing needs a Graphics2D; one is created only when g isn't one already, and that
            // copy is disposed at the end.
            Graphics2D g2d = null;
            boolean create2D = false;
            if(g instanceof Graphics2D) {
                g2d = (Graphics2D )g;
            } else {
                g2d = (Graphics2D )g.create();
                create2D = true;
            }
            
            Composite oldComposite = g2d.getComposite();
            g2d.setComposite( alphaChannel );
            
            g.setFont(watermarkFont);
            
            Color bkColor = getBackground();
            // Picks a color that contrasts with the component background and, when present, the
            // image's average color; it also sets ptx.x to 1 on a cache miss.
            Color wmColor = getContrastedColor( DEF_WATERMARK_COLOR, bkColor, imgAveBkColor, ptx );
            g.setColor(wmColor);
            
            int xright = Math.max(winW, rect.x + rect.width);
            
            // Spacing grows with the right edge beyond 396 pixels, with a floor of 240: a right
            // edge of 1000 gives 240 and 3000 gives 260.
            int gap = Math.max( 240, (xright - 396) / 10 );
            gap = Math.max( 180, gap );
            // Divided by the last used scale: a gap of 240 at scale 0.5 becomes 480, matching the
            // larger font.
            if(lastUsedScale != 1.0f) {
                //make density smaller for smaller scale
                float fgap = gap / lastUsedScale;
                gap = (int )(fgap + 0.5f);
            }
            
            // One row of rotated strings runs along the top of the repaint area, 19 pixels down,
            // at every gap.
            int ydelta = 19;
            int ytip = rect.y + ydelta;
            
            for(int x = rect.x; x <= xright; x += gap) {
                g2d.drawString(watermarkText, x, ytip);
            }
            
            // A second series runs down the left edge, one gap apart, until half a gap past the
            // lower of the window and area bottoms.
            int ytop = Math.max(winH, rect.y + rect.height);
            int lastY = ytop + gap/2 + ydelta;
            for(int y = rect.y + gap + ydelta; y < lastY; y += gap) {
                g2d.drawString(watermarkText, rect.x, y);
            }
            
            g2d.setComposite( oldComposite );
            g.setFont( savedFont );
            g.setColor( savedColor );
            
            if(create2D && g2d != null) {
                g2d.dispose();
            }
        }
        
        // Only a freshly computed color sets ptx.x to 1, so cached colors never request a repaint.
        return (ptx.x >= 1);
    }
    
    /**
     * Applies the content translation and scale to the given Graphics itself, paints, then
     * translates it by vBounds again.
     */
    protected final void paintChildren(Graphics g) {
        getScaledGraphics((Graphics2D)g);
        paintChildren((Graphics2D)g, true);
        g.translate(vBounds.x, vBounds.y);
    }

    /**
     * Paints background image, watermark, edges, vertices, benchmarks and, when asked and enabled,
     * priority animations, in that order, culling each against the clip; an empty clip paints
     * everything.
     */
    public final void paintChildren(Graphics2D g, boolean paintAnimations) {
        clipBounds.setSize(0,0);
        try {
            // The clip is kept in clipBounds for the remainder of the pass; when reading it fails,
            // the clip is logged and reset to mBounds.
            g.getClipBounds(clipBounds);
        } catch(final NullPointerException npe) {
            CDebug.error( String.valueOf(getID()),
                    "Graph2D delta: " + getOffsetX() + ", " + getOffsetY()
                    + "\n\t\tGraph2D scale: " + getScale()
                    + "\n\t\tGraphics transform: " + g.getTransform()
                    + "\n\t\tGraph2D resetting the Graphics clip bounds due to an NPE.",
                    new Exception("Stack trace") );
            g.setClip(mBounds.x, mBounds.y, mBounds.width, mBounds.height);
        }
        
        // Thumbnail backgrounds suppress the watermark.
        boolean isImageThumbnail = false;
        if(backgroundImage != null) {
            isImageThumbnail = backgroundImage.isThumbnail();
            Rectangle cr = tmpRect;
            backgroundImage.getBounds(cr);
            // With a clip, the image is painted only if it overlaps the clip, through a temporary
            // translation to its origin; without one, a child Graphics sized to the image is used.
            if(!clipBounds.isEmpty()) {
                if(cr.intersects(clipBounds)) {
                    g.translate(cr.x, cr.y);
                    backgroundImage.paintComponent(g);
                    g.translate(-cr.x, -cr.y);
                }
            } else {
                Graphics cg = g.create(cr.x, cr.y, cr.width, cr.height);
                backgroundImage.paintComponent(cg);
                cg.dispose();
            }
        }
        boolean needRepainting = false;
        // The watermark logic is skipped during a drag, while the map setting state is on, and
        // over thumbnail backgrounds.
        if(!inDraggingNDrop && !inMapSettingDlg() && !isImageThumbnail) {
            int localW = getWidth();
            int localH = getHeight();
            // A full-clip paint of a graph with no background image that is at most 225 pixels
            // square and within 35 pixels of square is the case flagged inAddIconDlg, and it gets
            // no watermark.
            boolean inAddIconDlg = (backgroundImage == null) && (localW <= 225) && (localH <= 225)
                    && (clipBounds.width == localW) && (clipBounds.height == localH) && Math.abs( localW - localH ) <= 35;
            if( ! inAddIconDlg ) {
                
                boolean smallerSize = (clipBounds.width < localW || clipBounds.height < localH);
                // Before the first relaunch, a partial repaint is not watermarked; a full repaint
                // is requested instead, so the watermark tiling starts from the whole component.
                if(!relaunchedPaint && smallerSize) {
                    needRepainting = true;
                } else {
                    needRepainting = checkNDrawWatermark(g, clipBounds, localW, localH);
                }
            }
            // A pending exit from the map setting state also requests a full repaint, and
            // setInMapSettingDlg(false) consumes the exit so it happens once.
            if(!needRepainting) {
                //may not need to repaint even after setInMapSettingDlg(false)
                needRepainting = existedMapSettingDlg();
                if(needRepainting)
                    setInMapSettingDlg(false);
            }
        }
        
        // Edges are painted before vertices so vertices cover them.
        paintEdges(g, clipBounds);
        paintVertices(g, clipBounds);
        
        //Benchmarks
        if(benchmarks.size() > 0) {
            // Painted from a snapshot array, so a benchmark list replaced during painting can't
            // disturb the loop.
            Benchmark[] marks = new Benchmark[benchmarks.size()];
            marks = benchmarks.toArray(marks);
            final int numBenchmarks = marks.length;
            if(!clipBounds.isEmpty()) {
                for( int i=0; i < numBenchmarks; i++ ) {
                    final Benchmark b = marks[i];
                    if(b != null && b.intersects(clipBounds))
                        b.paint(this, g);
                }
            } else {
                for( int i=0; i < numBenchmarks; i++ ) {
                    final Benchmark b = marks[i];
                    if(b != null)
                        b.paint(this, g);
                }
            }
        }
        
        // Animations draw only in passes that ask for them and while the shared AnimationTimer is
        // enabled.
        if(paintAnimations && AnimationTimer.isEnabled()) {
            
            //do highlights (links)
            if(!animationPriorityMap.isEmpty()) {
                // toArray lists lower priority bins first, so higher priorities are painted later,
                // on top.
                Paintable[] hl = animationPriorityMap.toArray( new Paintable[animationPriorityMap.size()] );
                final int numAnimations = hl.length;
                if(!clipBounds.isEmpty()) {
                    for( int i=0; i < numAnimations; i++ ) {
                        Paintable highlight = hl[i];
                        if(highlight != null && highlight.intersects(clipBounds))
                            highlight.paint(g);
                    }
                } else {
                    for( int i=0; i < numAnimations; i++ ) {
                        Paintable highlight = hl[i];
                        if(highlight != null) highlight.paint(g);
                    }
                }
            }
        }
        // Queued rather than done now because a repaint requested inside paint would merge into
        // the current pass; the runnable also marks the paint as relaunched.
        if(needRepainting) {
            EventQueue.invokeLater( new Runnable() {
                @Override
                public void run() {
                    relaunchedPaint = true;
                    revalidate();
                    repaint();
                }
            });
        }
    }
    
    /**
     * Debug switches: reportPaintTime prints timing to standard error, and newPainting routes
     * edges through the offscreen image.
     */
    private boolean reportPaintTime = false;
    private boolean newPainting = false;
    
    /**
     * Draws the visible edges intersecting the clip, either directly or through an offscreen
     * image, and advances paintingPhase before and after.
     */
    protected final void paintEdges(final Graphics g, final Rectangle clipRect) {
        final boolean clipping = !clipRect.isEmpty();
        final Graphics2D g2d = (Graphics2D )g;
        
        if(paintingPhase != null) paintingPhase++;
        
        // The offscreen path renders the visible edges into a bitmask image sized to the scaled
        // view rect, then draws the image at the view's translation.
        if(newPainting) {
            final Rectangle r = getViewRect();
            final Point p = r.getLocation();
            final Dimension d = r.getSize();
            
            System.err.println("Painting edges to buffered image: view rectangle: " + r);
            edgesImagePane = g2d.getDeviceConfiguration().createCompatibleImage(
                    (int)(d.width * scale),
                    (int)(d.height * scale),
                    Transparency.BITMASK );
            
            edgesImagePane.setAccelerationPriority(1.0f);
            Graphics2D gEdges = (Graphics2D)edgesImagePane.getGraphics();
            
            Point translation = new Point(
                    (int)(p.getX() + getOffsetX()*scale),
                    (int)(p.getY() + getOffsetY()*scale));
            gEdges.translate( -translation.getX(), -translation.getY() );
            
            Long start0 = null;
            if(reportPaintTime) start0 = System.nanoTime();
            
            int count = 0;
            for( Iterator<Edge> edges = graph.getEdges(); edges.hasNext(); ) {
                Edge2D edge = (Edge2D)edges.next();
                if(edge != null &&
                    edge.isVisible() &&
                    (!clipping || edge.intersects(clipRect))) {
                    count++;
                    edge.paint( gEdges );
                }
            }
            if(start0 != null && count != 0) {
                long elapsed = System.nanoTime() - start0;
                System.err.println("Time per edge /us: " + elapsed / 1000000.0 / count);
            }
            int x = (int)translation.getX();
            int y = (int)translation.getY();
            g2d.drawImage(edgesImagePane, x, y, null);
        } else {
            int totalEdges = graph.getEdgeCount();
            int visibleEdges = 0;
            int paintedEdges = 0;
            
            Long start = null;
            if(reportPaintTime) start = System.nanoTime();
            
            // On the direct path each edge decides visibility and clipping itself; a result above
            // 0 means visible and above 1 means actually painted, which only feeds the timing
            // report.
            Rectangle c = !clipRect.isEmpty() ? clipRect : null;
            for(final Iterator<Edge> edges = graph.getEdges();
                edges.hasNext(); ) {
                    final Edge2D edge = (Edge2D)edges.next();
                    if(edge != null) {
                        final int r = edge.paint( g, c );
                        if(r > 0) {
                            ++visibleEdges;
                            if(r > 1) ++paintedEdges;
                        }
                    }
            }
            if(start != null) {
                long elapsed = System.nanoTime() - start;
                if(paintedEdges != 0) {
                    System.err.println("Painted " + paintedEdges + " of " + visibleEdges + " visible edges, (total: " + totalEdges + ") in " + (elapsed/1000000000.0) + "s");
                    System.err.println("Time-per-edge-painted: " + (elapsed / 1000.0 / paintedEdges) + "us");
                } else {
                    System.err.println("No edges to print in clip rectangle: " + clipRect + " after " + (elapsed/1000000000.0) + "s");
                }
            }
        }
        
        if(paintingPhase != null) paintingPhase++;
    }
    
    /**
     * Paints showing vertices that meet the clip, from the last child to the first, so child 0
     * (where selection and showVertex put vertices) ends up on top; children are read before the
     * tree lock is taken.
     */
    protected void paintVertices(final Graphics g, final Rectangle clipRect) {
        final int totalVertices = graph.getVertexCount();
        int visibleVertices = 0;
        int paintedVertices = 0;
        
        final Component[] children = getComponents();
        final Rectangle cr = tmpRect;
        int prevX = 0, prevY = 0;
        
        Long start;
        synchronized(getTreeLock()) {
            
            start = null;
            if(reportPaintTime) start = System.nanoTime();
            
            // Each vertex is reached by translating by the difference from the previous vertex's
            // origin, which avoids creating a Graphics per vertex.
            for(int i = children.length - 1; i >= 0; i--) {
                Vertex2D vertex = (Vertex2D)children[i];
                
                if(vertex != null && vertex.isShowing()) {
                    ++visibleVertices;
                    vertex.getBounds(cr);
                    if(clipRect == null || clipRect.isEmpty() || cr.intersects(clipRect)) {
                        final int x = vertex.getX();
                        final int y = vertex.getY();
                        g.translate(x - prevX, y - prevY);
                        vertex.paintComponent(g);
                        ++paintedVertices;
                        prevX = x; prevY = y;
                    }
                }
            }
        }
        
        // Undoes the accumulated translation, returning g to the state it arrived in.
        g.translate(-prevX, -prevY);
        
        if(start != null && paintedVertices != 0) {
            long elapsed = System.nanoTime() - start;
            System.err.println("Painted " + paintedVertices + " of " + visibleVertices + " visible vertices, (total: " + totalVertices + ") in " + (elapsed/1000000000.0) + "s");
            System.err.println("Time-per-vertex-painted: " + (elapsed / 1000.0 / paintedVertices) + "us");
        }
    }
    
    /**
     * Repaints each showing animated vertex that meets the clip through paintVertexIcon, then
     * undoes the accumulated translation with delta.
     */
    protected void paintAnimatedVertices(final Graphics g, final Rectangle clipRect) {
        final Rectangle cr = tmpRect;
        final Point delta = new Point(0, 0);
        
        final Iterator<Vertex2D> itr = animatedVertices.iterator();
        synchronized(getTreeLock()) {
            while(itr.hasNext()) {
                final Vertex2D vertex = itr.next();
                if(vertex != null && vertex.isShowing()) {
                    vertex.getBounds(cr);
                    if( cr.intersects(clipRect) ) {
                        paintVertexIcon(g, vertex, delta, cr);
                    }
                }
            }
        }
        
        g.translate(delta.x, delta.y);
    }
    
    /**
     * Hook run by animate after each frame is painted, while the scaled Graphics is still current.
     */
    protected void postAnimation(Graphics g) {};
    
    /**
     * Shared scratch insets, refilled by each paintVertexIcon call.
     */
    private static final Insets animationInsets = new Insets(0, 0, 0, 0);
    /**
     * Reusable snapshot of the priority animations; checkAnimation drops it when the animator
     * stops.
     */
    private Paintable[] animationsArray;
    private int lastAnimations;
    
    /**
     * Moves g to the vertex's inset origin relative to the previous call and records the negated
     * origin in delta. Example: bounds (10, 20) with insets left 2, top 3 give a move to (12, 23)
     * and delta (-12, -23); a next vertex at (50, 60) translates by (40, 40). The bounds argument
     * is changed in place.
     */
    protected final void paintVertexIcon(final Graphics g, final Vertex2D vertex, final Point delta, final Rectangle bounds) {
        vertex.getInsets(animationInsets);
        bounds.x += animationInsets.left;
        bounds.y += animationInsets.top;
        
        g.translate(delta.x + bounds.x, delta.y + bounds.y);
        
        vertex.animate(g);
        delta.x = -bounds.x;
        delta.y = -bounds.y;
    }
    
    /**
     * Snapshots the animations under the map's lock, then updates each with the background color
     * outside the lock.
     */
    private void paintAnimations(final Graphics g) {
        int hl_len;
        Paintable[] hl;
        synchronized(animationPriorityMap) {
            hl_len = animationPriorityMap.size();
            if(animationsArray == null) {
                animationsArray = new Paintable[hl_len];
                lastAnimations = animationsArray.length;
            }
            // toArray reuses the array when it is long enough, and a longer array gets a null
            // right after the last element.
            animationsArray = animationPriorityMap.toArray(animationsArray);
            hl = animationsArray;
            // When fewer animations exist than last time, the slots past the null written by
            // toArray are cleared too, so stale paintables from the previous snapshot aren't
            // updated.
            if(hl_len < lastAnimations) {
                int j;
                for(j = lastAnimations-1; j > hl_len; j--) {
                    //for safety
                    if(j < hl.length) {
                        hl[j] = null;
                    }
                    else {
                        System.out.println("IM-1471 problem would have happened!!!");
                    }
                }
            }
            lastAnimations = hl_len;
        }
        if(hl_len > 0) {
            final Color bg = getBackground();
            for(final Paintable p : hl) {
                if(p != null)
                    p.update(g, bg);
            }
        }
        
        // When animations all finished during updates, checkAnimation can stop the animator.
        if(animationPriorityMap.isEmpty())
            checkAnimation();
    }
    
    /**
     * Starts at child 0 and then wraps to the last child; see findNext.
     */
    public Vertex2D find(String name, boolean matchCase) {
        return findNext(name, matchCase, 0);
    }
    
    /**
     * Starts just after startVertex in findNext's downward order, so startVertex itself is checked
     * last; a startVertex that isn't a child, or null, starts at the last child.
     */
    public Vertex2D find(String name, boolean matchCase, Vertex2D startVertex) {
        
        int start;
        
        if(startVertex != null) {
            final Component vertices[] = getComponents();
            final int numVertices = vertices.length;
            
            for(start=0; start < numVertices; start++) {
                if(startVertex == vertices[start])
                    break;
            }
            --start;
        } else {
            // The model's vertex count can differ from the child count; findNext clamps any
            // out-of-range start to the last child.
            start = getVertexCount();
        }
        
        return findNext(name, matchCase, start);
    }
    
    /**
     * Searches visible children from index start down to 0, then from the last child down to
     * start+1, for a label containing name. With 5 children and start 2, it checks 2, 1, 0, 4, 3.
     * An out-of-range start becomes the last child.
     */
    protected Vertex2D findNext(String name, boolean matchCase, int start) {
        
        final Component vertices[] = getComponents();
        final int numVertices = vertices.length;
        
        if(start < 0 || start >= numVertices)
            start = numVertices - 1;
        
        if(matchCase) {
            for(int i=start; i >= 0; i--) {
                final Vertex2D vertex = (Vertex2D)vertices[i];
                if(vertex != null && vertex.isVisible()) {
                    String label = vertex.getText();
                    if(label.indexOf(name, 0) >= 0)
                        return vertex;
                }
            }
            for(int i=numVertices-1; i > start; i--) {
                final Vertex2D vertex = (Vertex2D)vertices[i];
                if(vertex != null && vertex.isVisible()) {
                    String label = vertex.getText();
                    if(label.indexOf(name, 0) >= 0)
                        return vertex;
                }
            }
        } else {
            // Case-insensitive matching lowercases both the query and each label.
            name = name.toLowerCase();
            for(int i=start; i >= 0; i--) {
                final Vertex2D vertex = (Vertex2D)vertices[i];
                if(vertex != null && vertex.isVisible()) {
                    String label = vertex.getText().toLowerCase();
                    if(label.indexOf(name, 0) >= 0)
                        return vertex;
                }
            }
            for(int i=numVertices-1; i > start; i--) {
                final Vertex2D vertex = (Vertex2D)vertices[i];
                if(vertex != null && vertex.isVisible()) {
                    String label = vertex.getText().toLowerCase();
                    if(label.indexOf(name, 0) >= 0)
                        return vertex;
                }
            }
        }
        return null;
    }
    
    /**
     * Mirror of findNext: checks start up to the last child, then 0 up to start-1; an out-of-range
     * start becomes 0.
     */
    protected Vertex2D findPrevious(String name, boolean matchCase, int start) {
        
        final Component vertices[] = getComponents();
        final int numVertices = vertices.length;
        
        if(start < 0 || start >= numVertices)
            start = 0;
        
        if(matchCase) {
            for(int i=start; i < numVertices; i++) {
                final Vertex2D vertex = (Vertex2D)vertices[i];
                if(vertex != null && vertex.isVisible()) {
                    String label = vertex.getText();
                    if(label.indexOf(name, 0) >= 0)
                        return vertex;
                }
            }
            for(int i=0; i < start; i++) {
                final Vertex2D vertex = (Vertex2D)vertices[i];
                if(vertex != null && vertex.isVisible()) {
                    String label = vertex.getText();
                    if(label.indexOf(name, 0) >= 0)
                        return vertex;
                }
            }
        } else {
            name = name.toLowerCase();
            for(int i=start; i < numVertices; i++) {
                final Vertex2D vertex = (Vertex2D)vertices[i];
                if(vertex != null && vertex.isVisible()) {
                    String label = vertex.getText().toLowerCase();
                    if(label.indexOf(name, 0) >= 0)
                        return vertex;
                }
            }
            for(int i=0; i < start; i++) {
                final Vertex2D vertex = (Vertex2D)vertices[i];
                if(vertex != null && vertex.isVisible()) {
                    String label = vertex.getText().toLowerCase();
                    if(label.indexOf(name, 0) >= 0)
                        return vertex;
                }
            }
        }
        return null;
    }
    
    /**
     *  Highlights and centers the specified device outline.
     *
     *  @param d the device to highlight.
     */
    public void highlightVertex(final Vertex2D d) {
        // Highlights, scrolls into view and brings the vertex to the front.
        d.highlight();
        showVertex(d);
    }
    
    /**
     * Listeners added earlier stay on the old model; a "selectionModel" event tells clients to
     * re-register.
     */
    public void setSelectionModel(final MultipleSelectionModel<Vertex2D> model) {
        final MultipleSelectionModel<Vertex2D> oldModel = selectionModel;
        if(oldModel != model) {
            selectionModel = model;
            firePropertyChange("selectionModel", oldModel, selectionModel);
        }
    }
    
    public void addSelectionListener(ChangeListener l) {
        selectionModel.addChangeListener(l);
    }
    
    public void removeSelectionListener(ChangeListener l) {
        selectionModel.removeChangeListener(l);
    }
    
    /**
     * With addToSelection the vertex's membership toggles. Otherwise, an unselected vertex
     * replaces the whole selection, while clicking an already selected vertex changes nothing, so
     * a multiple selection survives. The visual update runs only when the vertex's state changed.
     */
    public void selectVertex(final Vertex2D vertex, final boolean addToSelection) {
        final boolean wasSelected = isSelected(vertex);
        final boolean selected;
        
        if(addToSelection) {
            selected = !wasSelected;
            if(selected) {
                selectionModel.addSelection(vertex);
            } else {
                selectionModel.removeSelection(vertex);
            }
        } else if(!wasSelected) {
            // Deselected vertices are repainted before the model is replaced, since the
            // replacement drops them.
            for(Iterator<Vertex2D> itr = selectionModel.getSelection(); itr.hasNext(); ) {
                
                final Vertex2D v = itr.next();
                if(v != null)
                    selectVertexImpl(v, false);
            }
            selectionModel.setSelection(vertex);
            selected = true;
        } else {
            selected = wasSelected;
        }
        
        if(wasSelected != selected)
            selectVertexImpl(vertex, selected);
    }
    
    /**
     * Selected vertices move to child index 0 so they paint on top and are hit first; the repaint
     * covers the icon bounds when an icon exists, else the full bounds, in graph coordinates
     * converted by the offsets.
     */
    protected void selectVertexImpl(final Vertex2D v, final boolean selected) {
        if(v.isVisible()) {
            if(selected)
                setComponentZOrder(v, 0);
            
            final Rectangle rect;
            if(v.getIcon() != null) {
                rect = new Rectangle(v.getIconBounds());
                rect.x += v.getX();
                rect.y += v.getY();
            } else {
                rect = v.getBounds();
            }
            
            repaint(rect.x - getOffsetX(), rect.y - getOffsetY(),
                        rect.width, rect.height);
        }
    }
    
    /**
     * Adjusting mode coalesces the per-vertex additions into one selection change for listeners.
     */
    public void selectAdjacent(final Vertex2D v) {
        selectionModel.setValueIsAdjusting(true);
        
        for(Iterator<Vertex2D> itr = v.getAdjacent(); itr.hasNext(); ) {
            
            final Vertex2D vertex = itr.next();
            selectionModel.addSelection(vertex);
            selectVertexImpl(vertex, true);
        }
        
        selectionModel.setValueIsAdjusting(false);
    }
    
    /**
     * Selects every visible child except the background image, in one adjusting batch.
     */
    public void selectAll() {
        selectionModel.setValueIsAdjusting(true);
        
        final Component[] children = getComponents();
        for(int i = children.length - 1; i >= 0; i--) {
            
            final Vertex2D vertex = (Vertex2D)children[i];
            if(vertex != backgroundImage && vertex.isVisible()) {
                selectionModel.addSelection(vertex);
                selectVertexImpl(vertex, true);
            }
        }
        
        selectionModel.setValueIsAdjusting(false);
    }
    
    /**
     *  Returns the IDs of all Vertex2Ds contained within this graph
     *
     *  @return the IDs of all components in this graph
     */
    public final Collection<Object> getAllVertices() {
        // Only children are listed, so a background image (which addVertex never adds as a child)
        // is left out.
        final Component[] children = getComponents();
        final ArrayList<Object> result = new ArrayList<Object>(children.length);
        
        for(final Component c : children) {
            if(c instanceof Vertex2D) {
                final Vertex2D v = (Vertex2D)c;
                result.add(v.getID());
            }
        }
        return result;
    }
    
    public final Collection<Object> getAllEdges() {
        // Edge IDs in the model's iteration order.
        final ArrayList<Object> result = new ArrayList<Object>( graph.getEdgeCount() );
        for(final Iterator<Edge> e = graph.getEdges(); e.hasNext(); ) {
            result.add( e.next().getID() );
        }
        return result;
    }
    
    /**
     * Repaints each selected vertex as deselected before clearing the model.
     */
    public void selectNone() {
        if(selectionModel.isSelectionEmpty())
            return;
        
        for(Iterator<Vertex2D> itr = selectionModel.getSelection(); itr.hasNext(); ) {
            
            final Vertex2D vertex = itr.next();
            selectVertexImpl(vertex, false);
        }
        selectionModel.clearSelection();
    }
    
    /**
     * The rectangle arrives in component coordinates and is shifted into graph coordinates for the
     * inside tests, then shifted back because the caller's Rectangle is changed in place.
     */
    public void selectRect(final Rectangle rect, final boolean additional) {
        final int dx = getOffsetX();
        final int dy = getOffsetY();
        rect.translate(dx, dy);
        
        final Component[] children = getComponents();
        selectionModel.setValueIsAdjusting(true);
        for(int i = children.length - 1; i >= 0; i--) {
            
            final Vertex2D vertex = (Vertex2D)children[i];
            if(vertex != backgroundImage && vertex.isVisible()) {
                // With additional, previously selected vertices stay selected; without it, every
                // visible vertex outside the rectangle is deselected.
                final boolean selected = vertex.inside(rect) || (additional && isSelected(vertex));
                selectVertexImpl(vertex, selected);
                selectionModel.setSelected(vertex, selected);
            }
        }
        selectionModel.setValueIsAdjusting(false);
        rect.translate(-dx, -dy);
    }
    
    /**
     * Turns auto-scaling off, fits the rectangle, then centers the view on the rectangle's center
     * multiplied by the new scale.
     */
    public void zoomRect(final Rectangle rect) {
        autoScale = false;
        setScale(calculateAutoScale(rect), false);
        
        final Rectangle r = getVisibleRect();
        r.x = ((int)((rect.x + (rect.width/2))  * scale)) - (r.width/2);
        r.y = ((int)((rect.y + (rect.height/2)) * scale)) - (r.height/2);
        
        if(parentIsJViewPort)
            ((JViewport)getParent()).setViewPosition( r.getLocation() );
        else
            scrollRectToVisible(r);
    }
    
    /**
     *  This method gets called when a bound property is changed.
     *
     *  @param evt A PropertyChangeEvent object describing the event source and
     *             the property that has changed.
     */
    public void propertyChange(final PropertyChangeEvent evt) {
        // "reference" events keep referencePoints; "ack", "maintenance" and "status" events
        // re-sort devices of this graph into the status lists and are forwarded to the doc panel.
        // Property names are compared ignoring case.
        final String propName = evt.getPropertyName();
        
        if("reference".equalsIgnoreCase(propName)) {
            final int oldCount = referencePoints.size();
            if((Boolean)evt.getNewValue()) {
                if(!referencePoints.contains(evt.getSource()))
                    referencePoints.add((Vertex2D)evt.getSource());
            } else {
                referencePoints.remove(evt.getSource());
            }
            if(oldCount != getReferencePointCount()) {
                // Shadows are re-checked only when the count moves to or from zero, not on every
                // change.
                if(getReferencePointCount() == 0 || oldCount == 0)
                    checkShadowedVertices();
                
                firePropertyChange("references", oldCount, referencePoints.size());
            }
        } else if("ack".equalsIgnoreCase(propName)
                    || "maintenance".equalsIgnoreCase(propName)
                    || "status".equalsIgnoreCase(propName) ) {
            // Only devices in this graph's device list update the status lists, but the event is
            // forwarded either way.
            if(evt.getSource() instanceof Device && devices.indexOf((Device)evt.getSource()) >= 0)
                updateStatusLists((Device)evt.getSource());
            final CIMDocPanel docPanel = getDocPanel();
            if(docPanel != null)
                docPanel.propertyChange( evt );
        }
    }
    
    public final void setSelectionIsAdjusting(final boolean b) { selectionModel.setValueIsAdjusting(b); }
    public final boolean isSelectionAdjusting() { return selectionModel.getValueIsAdjusting(); }
    public final int getSelectedVertexCount() { return selectionModel.getSelectionCount(); }
    public final boolean isSelected(final Vertex2D v) { return selectionModel.isSelected(v); }
    public final Iterator<Vertex2D> getSelectedVertices() { return selectionModel.getSelection(); }
    
    public int getHiddenVertexCount() {
        synchronized(hiddenVertices) {
            return hiddenVertices.size();
        }
    }
    
    /**
     * Returns a copy, taken under the map's lock.
     */
    public List<Vertex2D> getHiddenVertices() {
        synchronized(hiddenVertices) {
            return new LinkedList<Vertex2D>( hiddenVertices.values() );
        }
    }
    
    /**
     * Counts the model's vertices, which can differ from the number of child components.
     */
    public final int getVertexCount() { return graph.getVertexCount(); }
    /**
     * Live iterator over the ID map, including any background image.
     */
    public final Iterator<Vertex2D> getVertices() { return vertexMap.values().iterator(); }
    
    public final int getAnimatedVertexCount() { return animatedVertices.size(); }
    public final int getAnimationCount() { return animationPriorityMap.size(); }
    
    public final int getReferencePointCount() { return referencePoints.size(); }
    public final Iterator<Vertex2D> getReferencePoints() { return referencePoints.listIterator(); }
    
    /**
     * Lazily rebuilds mBounds: the union of the non-empty background image bounds and every
     * visible child's bounds, or (0, 0, 0, 0) when neither exists; the result is cached until
     * invalidated.
     */
    private Rectangle calculateSize() {
        if(mBounds == null) {
            if(getComponentCount() == 0) {
                if(backgroundImage != null) {
                    mBounds = backgroundImage.getBounds(mBounds);
                    if(mBounds.isEmpty())
                        mBounds.setBounds(0, 0, 0, 0);
                } else {
                    mBounds = new Rectangle(0, 0, 0, 0);
                }
            } else {
                Rectangle rect = null;
                
                if(backgroundImage != null) {
                    rect = backgroundImage.getBounds(rect);
                    
                    // An empty image rectangle is ignored so it can't pull the union toward its
                    // origin.
                    if(rect.isEmpty())
                        rect = null;
                }
                
                final Component[] vertices = getComponents();
                final int len = vertices.length;
                int index = 0;
                // skip to the first visible vertex
                Vertex2D v;
                // Skips to the first visible child; if none is visible, the check below leaves the
                // image bounds (or null) as the result.
                for(v = (Vertex2D)vertices[index++];
                    !v.isVisible() && index < len;
                    v = (Vertex2D)vertices[index++]) {
                    }

                if(v.isVisible()) {
                    Rectangle vertexRect = v.getBounds(null);
                    if(rect == null) {
                        rect = vertexRect.getBounds();
                    } else {
                        rect.add(vertexRect);
                    }
                    
                    while(index < len) {
                        v = (Vertex2D)vertices[index++];
                        
                        if(v.isVisible()) {
                            v.getBounds(vertexRect);
                            // Empty vertex bounds are skipped so a zero-size vertex doesn't
                            // stretch the union.
                            if(!vertexRect.isEmpty()) {
                                rect.add(vertexRect);
                            }
                        }
                    }
                }
                mBounds = (rect == null) ? new Rectangle(0, 0, 0, 0) : rect;
            }
        }
        
        return mBounds;
    }
    
    /**
     * Grows the cached bounds; when they are unset or empty, the caller's Rectangle becomes
     * mBounds itself, so callers pass a fresh one, as setVertexVisible does with getBounds(null).
     */
    public final void addRect(final Rectangle rect) {
        if(!rect.isEmpty()) {
            if(mBounds == null || mBounds.isEmpty()) {
                mBounds = rect;
            } else {
                mBounds.add(rect);
            }
            
            if(isVisible())
                doAutoResize();
        }
    }
    
    /**
     * A rectangle touching or crossing any edge of the cached bounds may have defined that edge,
     * so the bounds are dropped and recalculated; one strictly inside can't shrink them. An
     * emptied graph always recalculates.
     */
    public final void removeRect(final Rectangle rect) {
        if(mBounds != null
            && (rect.x <= mBounds.x
            || rect.y <= mBounds.y
            || rect.x + rect.width >= mBounds.x + mBounds.width
            || rect.y + rect.height >= mBounds.y + mBounds.height)) {
                mBounds = null;
                if(isVisible())
                    doAutoResize();
        } else if(getComponentCount() == 0) {
            mBounds = null;
            doAutoResize();
        }
    }
    
    /**
     * For a moved vertex: empty cached bounds are rebuilt, or with a single vertex become the new
     * rectangle. Leaving the bounds grows them, and an old rectangle on an edge may shrink them;
     * both drop the cache. A move inside keeps it.
     */
    public void adjustRect(final Rectangle oldRect, final Rectangle newRect) {
        if(mBounds == null || mBounds.isEmpty()) {
            if(getVertexCount() > 1) {
                mBounds = null;
            } else {
                mBounds = newRect;
            }
        } else if(!mBounds.contains(newRect)) {
            mBounds = null;
        } else if(oldRect.x == mBounds.x
            || oldRect.y == mBounds.y
            || oldRect.x + oldRect.width >= mBounds.x + mBounds.width
            || oldRect.y + oldRect.height >= mBounds.y + mBounds.height) {
                mBounds = null;
        }
        
        if(isVisible())
            doAutoResize();
    }
    
    /**
     * findComponentAt returns this graph when no child is hit, which maps to null.
     */
    public Vertex2D findVertex(int xCoord, int yCoord) {
        final Component comp = findComponentAt(xCoord, yCoord);
        if( comp == this )
            return null;
        return (Vertex2D)comp;
    }
    
    /**
     * Takes unscaled component coordinates, converts them to graph coordinates, and returns the
     * visible edge containing the point with the smallest distance to it; ties keep the earlier
     * edge.
     */
    public Edge2D findEdge(int xCoord, int yCoord) {
        xCoord += getOffsetX();
        yCoord += getOffsetY();
        
        final Iterator<Edge> edges = graph.getEdges();
        Edge2D nearestEdge = null;
        float minDistance = Float.MAX_VALUE;
        
        while(edges.hasNext()) {
            final Edge2D edge = (Edge2D)edges.next();
            if(edge.isVisible() && edge.contains(xCoord, yCoord)) {
                float distance = edge.distanceToPoint(xCoord, yCoord);
                if(distance < minDistance) {
                    minDistance = distance;
                    nearestEdge = edge;
                }
            }
        }
        return nearestEdge;
    }
    
    public ColorDefinitions getColorTable() { return colorTable; }
    
    /**
     * Lets each visible vertex re-evaluate its shadows against its neighbours.
     */
    protected void checkShadowedVertices() {
        final Component[] children = getComponents();
        final int numChildren = children.length;
        
        for(int i=0; i < numChildren; i++) {
            final Vertex2D vertex = (Vertex2D)children[i];
            if(vertex.isVisible())
                vertex.checkAdjacentShadows();
        }
    }
    
    /**
     * Animates only when enabled, with something to animate, and with the window known and not
     * iconified; the animator is started or stopped only when that answer changes.
     */
    private void checkAnimation() {
        final boolean wasAnimating = isAnimating;
        final boolean nowAnimating =
                isEnabled()
                        && ( !animationPriorityMap.isEmpty() || !animatedVertices.isEmpty() )
                        && frameListener != null && frameListener.displayed;
        this.isAnimating = nowAnimating;
        if(nowAnimating != wasAnimating) {
            if(nowAnimating) {
                GraphAnimator.startAnimating(this);
            } else {
                GraphAnimator.stopAnimating(this);
                // On stopping, the cached animation snapshot is dropped so the next start rebuilds
                // it.
                synchronized(animationPriorityMap) {
                    animationsArray = null;
                    lastAnimations = -1;
                }
            }
        }
    }
    
    /**
     * Unparsable text, including null, becomes -1.
     */
    public final void setPollInterval(final String interval) {
        int poll;
        try {
            poll = Integer.parseInt(interval);
        } catch(final NumberFormatException err) {
            poll = -1;
        }
        setPollInterval(poll);
    }
    
    /**
     * Fires "pollinterval" only when the value changes.
     */
    public final void setPollInterval(final int poll) {
        if(poll != this.pollInterval) {
            final int oldPoll = this.pollInterval;
            this.pollInterval = poll;
            firePropertyChange("pollinterval", oldPoll, this.pollInterval);
        }
    }
    
    public final int getPollInterval() { return pollInterval; }
    
    /**
     *  Sets the graph's visibility and rechecks whether it should animate.
     *
     *  @param b whether the graph should be visible
     *
     *  @see java.awt.Component#setVisible
     */
    public void setVisible(final boolean b) {
        // Hiding or showing can change whether animation should run.
        super.setVisible(b);
        
        checkAnimation();
    }
    
    /**
     *  Posts an undoable edit to the graph.
     *
     *  @param e the edit to post
     *
     *  @see #addUndoableEditListener(UndoableEditListener)
     *  @see #removeUndoableEditListener(UndoableEditListener)
     *  @see javax.swing.undo.UndoableEditSupport#postEdit(UndoableEdit)
     */
    public void postEdit(final UndoableEdit e) { mUndoSupport.postEdit(e); }
    
    /**
     *  Adds an undoable edit listener to the graph.
     *
     *  @param listener the listener to add
     *
     *  @see #postEdit(UndoableEdit)
     *  @see #removeUndoableEditListener(UndoableEditListener)
     *  @see javax.swing.undo.UndoableEditSupport#addUndoableEditListener(UndoableEditListener)
     */
    public void addUndoableEditListener(final UndoableEditListener listener) {
        mUndoSupport.addUndoableEditListener(listener);
    }
    
    /**
     *  Removes an undoable edit listener from the graph.
     *
     *  @param listener the listener to remove
     *
     *  @see #postEdit(UndoableEdit)
     *  @see #addUndoableEditListener(UndoableEditListener)
     *  @see javax.swing.undo.UndoableEditSupport#removeUndoableEditListener(UndoableEditListener)
     */
    public void removeUndoableEditListener(final UndoableEditListener listener) {
        mUndoSupport.removeUndoableEditListener(listener);
    }
    
    /**
     * Adds to the current scale, e.g. 1.0 + 0.25 gives 1.25, focused on the mouse; when the mouse
     * isn't over the component, the focus is null and the view origin is kept.
     */
    public void zoom(final double magnification) {
        setScale((float)(scale+magnification), getMousePosition());
    }
    
    /**
     * Watches the enclosing window's iconified state for a weakly held graph. It rebinds on each
     * hierarchy change and tells the graph to re-check animation whenever the window or its state
     * changes. Once the graph is collected, it unregisters itself on the next event.
     */
    protected static class FrameMinimizeListener implements WindowStateListener,
            HierarchyListener {
        /**
         * True when the bound window shows and isn't iconified; false while no window is bound.
         */
        public boolean displayed; // are we not an icon? MINIMIZED vs. NORMAL
        private final Reference<Graph2D> graphRef;
        private Reference<Window> windowRef; // our parent window
        
        FrameMinimizeListener(final Graph2D g) {
            graphRef = new WeakReference<Graph2D>(g);
            
            if(g != null) {
                g.addHierarchyListener(this);
                setWindow(SwingUtilities.windowForComponent(g));
            }
        }
        
        //implement WindowStateListener
        public void windowStateChanged(final WindowEvent e) {
            // For a Frame the extended state is read from the frame itself; other windows rely on
            // the event's new state.
            final Window win = e.getWindow();
            final Graph2D g = graphRef.get();
            if(g != null) {
                int state;
                if(win instanceof Frame) {
                    state = ((Frame)win).getExtendedState();
                } else {
                    state = e.getNewState();
                }
                final boolean showing = (state & Frame.ICONIFIED) == 0;
                if(showing != displayed) {
                    displayed = showing;
                    g.checkAnimation();
                }
            } else {
                // The graph was collected, so the listener detaches from the window.
                win.removeWindowStateListener(this);
                setWindow(null);
            }
        }
        
        // implement HierarchyListener
        public void hierarchyChanged(final HierarchyEvent e) {
            final Graph2D g = graphRef.get();
            if(g != null) {
                setWindow(SwingUtilities.windowForComponent(g));
            } else {
                // With the graph gone, it stops listening on the component that sent the event.
                final Component c = e.getComponent();
                if(c != null)
                    c.removeHierarchyListener(this);
            }
        }
        
        /**
         * Moves the state listener from the old window to the new one, recomputes displayed, and
         * asks the graph to re-check animation; when the window hasn't changed, nothing happens.
         */
        private void setWindow(final Window win) {
            final Window oldWin = (windowRef != null) ? windowRef.get() : null;
            if(oldWin != win) {
                if(oldWin != null)
                    oldWin.removeWindowStateListener(this);
                if(windowRef != null)
                    windowRef.clear();
                
                final Graph2D g = graphRef.get();
                if(g != null) {
                    if(win != null) {
                        win.addWindowStateListener(this);
                        // A non-Frame window counts as displayed while showing; a Frame also must
                        // not be iconified.
                        displayed = win.isShowing();
                        if(win instanceof Frame) {
                            displayed =
                                    (((Frame)win).getExtendedState() & Frame.ICONIFIED)
                                    == 0;
                        }
                    } else {
                        displayed = false;
                    }
                    windowRef = new WeakReference<Window>(win);
                    g.checkAnimation();
                }
            }
        }
    }
    
    public final boolean isZoomed() { return zoomed; }
    public final float getScale() { return scale; }
    
    /**
     * With retainCenter, the visible rect's center is the zoom focus; without it, the view origin
     * is kept.
     */
    public void setScale(float newScale, boolean retainCenter) {
        final Point focusPt;
        if(retainCenter) {
            final Rectangle viewRect = getVisibleRect();
            focusPt = new Point(viewRect.x + viewRect.width/2,
                                viewRect.y + viewRect.height/2);
        } else {
            focusPt = null;
        }
        setScale(newScale, focusPt);
    }
    
    /**
     *  Sets the graph's scaling factor in the range <code>[0.01,10.0]</code>.
     *  The display will be recentered to the focus point after scaling the
     *  graph component, if requested. If the focus point is <code>null</code>,
     *  the view remains "as is" (relative to its origin), thus remaining behind
     *  the mouse cursor.
     *
     *  @param newScale the scale to apply to the graph (in the range [0.01,10.0])
     *  @param focusPoint the zooming focus coordinates relative to the component's origin
     */
    public void setScale(float newScale, final Point focusPoint) {
        // NaN or infinite scales throw IllegalArgumentException. Others are rounded to hundredths
        // and clamped, e.g. 1.234 becomes 1.23, 0.004 rounds to 0 and becomes 0.01, and 12 becomes
        // 10.
        if(!(Float.isNaN(newScale) || Float.isInfinite(newScale))) {
            
            //round to nearest scale.
            newScale = Math.round(100*newScale)/100.0f;
            
            if(newScale < MIN_SCALE) {
                newScale = MIN_SCALE;
            } else if(newScale <= 0.0f || Float.isNaN(newScale) || Float.isInfinite(newScale)) {
                
                CDebug.error("Graph2D", "Illegal scale set in setScale( " + newScale + ", " + focusPoint + " )");
                
                newScale = 1;
            } else if(newScale > MAX_SCALE) {
                newScale = MAX_SCALE;
            }
            
            // Equal scales do nothing, so no events fire.
            if(newScale != scale) {
                final float oldScale = getScale();
                
                // Repaints from this thread and "content" events are held back while vBounds is
                // rescaled and resized, then released.
                setIgnoreRepaintsInThisThread(true);
                contentChangesEnabled = false;
                
                //calculate scale b4 storing scale, or you'll get
                //the NEW scale.
                final float proportion = newScale / scale;
                scale = newScale;
                zoomed = (scale != 1);
                
                // The origin is scaled by the ratio of new to old scale with int truncation, e.g.
                // -15 times 1.25 gives -18.
                vBounds.x *= proportion;
                vBounds.y *= proportion;
                doAutoResize();
                setIgnoreRepaintsInThisThread(false);
                contentChangesEnabled = true;
                
                // The view shifts by focus times (proportion - 1), with rounding leftovers carried
                // forward. At focus (100, 50) and proportion 1.25, dx = 25 and dy = 12.5 round to
                // 25 and 13, leaving remainders 0 and -0.5. lastFocus becomes (125, 63).
                if(focusPoint != null) {
                    
                    final Rectangle viewRect = getVisibleRect();
                    
                    final float p1 = (proportion - 1.0f);
                    // Remainders carry over only when this zoom's focus is exactly where the
                    // previous one left off.
                    if(lastFocus == null || !lastFocus.equals( focusPoint ))
                        lastYRemainder = lastXRemainder = 0.0f;
                    float dx = focusPoint.x * p1 + lastXRemainder;
                    float dy = focusPoint.y * p1 + lastYRemainder;
                    
                    int intDX = Math.round(dx);
                    int intDY = Math.round(dy);
                    lastXRemainder = (dx - intDX);
                    lastYRemainder = (dy - intDY);
                    lastFocus = new Point(focusPoint.x + intDX, focusPoint.y + intDY);
                    
                    viewRect.translate(intDX, intDY);
                    
                    if(parentIsJViewPort)
                        ((JViewport)getParent()).setViewPosition(viewRect.getLocation());
                    else
                        scrollRectToVisible(viewRect);
                    
                    // The old value is an empty Rectangle, so the event fires unless vBounds is
                    // empty too.
                    firePropertyChange("content", new Rectangle(), vBounds);
                } else {
                    lastFocus = null;
                    lastXRemainder = lastYRemainder = 0.0f;
                    firePropertyChange("content", new Rectangle(), vBounds);
                    revalidate();
                    repaint();
                }
                
                // Fired last, after the view has been recentered.
                this.firePropertyChange("scale", oldScale, getScale());
            }
        } else {
            throw new IllegalArgumentException("Graph cannot be scaled to " + newScale);
        }
    }
    
    public final boolean isAutoScale() { return autoScale; }
    
    /**
     * Turning auto-scaling on resizes at once; the "scale" event carries a Percent and the string
     * "Auto", in one order or the other, so listeners must accept both types.
     */
    public void setAutoScale(final boolean auto) {
        if(isAutoScale() != auto) {
            final Number oldScale = new Percent(getScale());
            autoScale = auto;
            
            if(isAutoScale()) {
                final int width = getWidth();
                final int height = getHeight();
                
                doAutoResize();
                //only clear if no bad scrolling took place
                //or you'll clear twice, causing unneeded flicker.
                if(width <= getWidth() && height <= getHeight())
                    repaint();
                
                firePropertyChange("scale", oldScale, "Auto");
            } else {
                firePropertyChange("scale", "Auto", oldScale);
            }
        }
    }
    
    /**
     * When valid, recomputes the minimum bounds, widens them to the viewport, handles repaint or
     * revalidate for a resize deferred through validateTree, and applies them through setVBounds;
     * when invalid, defers everything to validateTree.
     */
    protected void doAutoResize() {
        if(isValid()) {
            final Rectangle rect = getMinimumBounds();
            if(!rect.equals(vBounds) || getX()>0 || getY()>0) {
                final boolean autoscaled = isAutoScale() && !autogrows;
                
                // The viewport's view rect is shifted by vBounds' origin into the same space as
                // the minimum bounds.
                if(!vBounds.isEmpty() && parentIsJViewPort) {
                    //expand rectangle to contain old rect, forcing grow up AND left.
                    Rectangle viewRect = ((JViewport)getParent()).getViewRect();
                    viewRect.x += vBounds.x;
                    viewRect.y += vBounds.y;
                    // Auto-scaled content smaller than the view is centered by padding it to the
                    // view's size, e.g. 300 wide in an 800-wide view moves x left by 250 and sets
                    // the width to 800.
                    if(autoscaled) {
                        if(rect.width < viewRect.width) {
                            rect.x -= (viewRect.width - rect.width) / 2;
                            rect.width = viewRect.width;
                        }
                        if(rect.height < viewRect.height) {
                            rect.y -= (viewRect.height - rect.height) / 2;
                            rect.height = viewRect.height;
                        }
                    } else {
                        // Otherwise the left and top edges are extended to the view origin so
                        // content doesn't jump when the graph grows up or left, e.g. rect.x 20
                        // with view x -30 gives x -30 and the width grows by 50.
                        int x1 = Math.min(rect.x, viewRect.x);
                        int x2 = rect.x + rect.width;
                        int y1 = Math.min(rect.y, viewRect.y);
                        int y2 = rect.y + rect.height;
                        rect.setBounds(x1, y1, x2-x1, y2-y1);
                    }
                }
                
                // Only reached from validateTree, where autoResizeNeeded is still true.
                if(autoResizeNeeded && isValid()) {
                    if(autoscaled) {
                        //if autoscaled, rect travels
                        //up or left && size doesn't change
                        //then we need to repaint since visible location of
                        //rect is changing.
                        if(rect.width != vBounds.width || rect.height != vBounds.height) {
                            //size changed: nothing to repaint here
                        } else if(rect.x != vBounds.x || rect.y != vBounds.y) {
                            repaint(); //grows up or left
                        }
                    } else if(rect.x == vBounds.x && rect.y == vBounds.y) {
                        // Queued rather than run now because this runs inside validation; a size
                        // change with the same origin needs the parent to re-lay out.
                        SwingUtilities.invokeLater(() -> revalidate());

                    }
                }
                setVBounds(rect);
            }
        } else {
            // recalcMBounds remembers whether the bounds were already stale, since addRect may set
            // mBounds to a partial value before validateTree runs.
            autoResizeNeeded = true;
            recalcMBounds |= (mBounds == null);
            revalidate();
        }
    }
    
    
    /**
     * Stores the new extent and derives the unscaled offsets, e.g. x -40 at scale 2 gives deltaX
     * -20, then fires "content" unless setScale has held such events back.
     */
    protected void setVBounds(final Rectangle rect) {
        if(!vBounds.equals(rect)) {
            final Rectangle oldBounds = new Rectangle(vBounds);
            vBounds.setBounds(rect);
            if(zoomed) {
                deltaX = (int)(vBounds.x / scale);
                deltaY = (int)(vBounds.y / scale);
            } else {
                deltaX = vBounds.x;
                deltaY = vBounds.y;
            }
            
            if(contentChangesEnabled)
                firePropertyChange("content", oldBounds, vBounds);
        }
    }
    
    /**
     * Copies the cached bounds, grows them by the margin, updates the scale first when
     * auto-scaling, then scales them. Example: (0, 0, 200, 100) with margin 10 becomes (-10, -10,
     * 220, 120), and at scale 2 (-20, -20, 440, 240); fractions are truncated.
     */
    public Rectangle getMinimumBounds() {
        final Rectangle rect = calculateSize().getBounds();
        
        final int margin = getMargin();
        if(margin != 0)
            //grow by the margin on each side.
            rect.grow(margin, margin);
        
        //DO NOT USE isAutoscroll inside thisMethod (as this method and its callers is how
        //autoscrolling is dependent on us)
        final boolean autoscaled = isAutoScale() && !autogrows;
        // A side effect: auto-scaling changes scale and zoomed here and repaints, without a
        // "scale" event.
        if(autoscaled) {
            final float newScale = calculateAutoScale(rect);
            if(newScale != scale) {
                scale = newScale;
                zoomed = (scale != 1);
                repaint();
            }
        }
        
        if(zoomed) {
            rect.width *= scale;
            rect.height *= scale;
            rect.x *= scale;
            rect.y *= scale;
        }
        return rect;
    }
    
    /**
     *  If we are in a scroll pane, this returns the viewable rectangle; otherwise,
     *  it returns the visible rectangle. This is the area that
     *  is actually seen, not just the parent container's display area.
     *
     *  @return the viewable area of the "camera"
     *
     *  @see JComponent#getVisibleRect
     *  @see JViewport#getViewRect
     */
    protected final Rectangle getViewRect() {
        return parentIsJViewPort
            ? ((JViewport)getParent()).getViewRect() : getVisibleRect();
    }
    
    /**
     *  This method calculates the maximum scale possible for both the x and y
     *  direction that will still fit everything on the graph's Graphics2D object
     *  (including any margins or readjusts around the edge).
     *
     *  @param rect a rectangle representing the minimum view of the contents
     *             excluding any padding
     *
     *  @return the maximizing scale factor
     *
     *  @see #getMinimumBounds()
     *  @see #doAutoResize()
     *  @see #setAutoScale(boolean)
     */
    protected float calculateAutoScale(Rectangle rect) {
        // Fits the content into the viewport's view rect, or the visible rect, using the smaller
        // of the two axis ratios, floored to hundredths and clamped. Example: 2000 x 1000 content
        // in an 800 x 600 view gives min(0.4, 0.6) = 0.4.
        final double w = rect.getWidth();
        final double h = rect.getHeight();
        
        if(parentIsJViewPort) {
            rect = ((JViewport)getParent()).getViewRect();
        } else {
            rect = getVisibleRect();
        }
        final double width = rect.getWidth();
        final double height = rect.getHeight();
        
        final double xScale = width / w;
        final double yScale = height / h;
        final float newScale;
        
        // A zero-width or zero-height content gives an infinite ratio; the other axis is then
        // used, with the problem logged only while showing.
        if(xScale <= 0.0 || Double.isNaN(xScale) || Double.isInfinite(xScale)) {
            if(isShowing()) {
                CDebug.error("Graph2D", "Illegal x-scale calculated in calculateAutoScale() : " + xScale);
            }
            
            newScale = (float)yScale;
        } else if(yScale <= 0.0 || Double.isNaN(yScale) || Double.isInfinite(yScale)) {
            
            if(isShowing()) {
                CDebug.error("Graph2D", "Illegal y-scale calculated in calculateAutoScale() : " + yScale);
            }
            
            newScale = (float)xScale;
        } else {
            newScale = (float)Math.min(xScale, yScale);
        }
        
        // When neither axis gives a usable ratio, scale 1 is returned.
        if(newScale <= 0.0f || Float.isNaN(newScale) || Float.isInfinite(newScale)) {
            CDebug.error("Graph2D", "Illegal scale calculated in calculateAutoScale() : " + newScale);
            
            return 1;
        }
        
        //floor to nearest scale (by 2's decimal places)
        final float floor_scale = ((float)Math.floor(100*newScale)) / 100.0f;
        
        // Floored, not rounded, so the content still fits, e.g. 0.4567 becomes 0.45.
        if(floor_scale < MIN_SCALE) {
            return MIN_SCALE;
        } else if(floor_scale <= 0.0f || Float.isNaN(floor_scale) || Float.isInfinite(floor_scale)) {
            CDebug.error("Graph2D", "Illegal scale calculated in calculateAutoScale() : " + floor_scale);
            
            return 1;
        } else if(floor_scale > MAX_SCALE) {
            return MAX_SCALE;
        }
        
        return floor_scale;
    }
    
    /**
     * Scrolls a vertex into view with 10 pixels of slack. Example: bounds (100, 50, 40, 30),
     * offset (-10, 0) and scale 2 grow to (90, 40, 60, 50) and become (200, 80, 120, 100) in
     * component space.
     */
    private void showVertex(final Vertex2D vertex) {
        final Rectangle bounds = vertex.getBounds();
        if(bounds.isEmpty())
            bounds.setSize( vertex.getPreferredSize() );
        
        bounds.grow(10, 10);
        
        bounds.x = (int)((bounds.x-getOffsetX()) * scale);
        bounds.y = (int)((bounds.y-getOffsetY()) * scale);
        
        bounds.width *= scale;
        bounds.height *= scale;
        
        scrollRectToVisible(bounds);
        
        // Only vertex children that aren't the background move to the front.
        if(vertex.getParent() == this && vertex.getType() != Vertex2D.BACKGROUND)
            setComponentZOrder(vertex, 0);
    }
    
    /**
     * Changes the given Graphics in place: translates by vBounds' origin, scales when zoomed, and
     * adds any shared rendering hints.
     */
    private Graphics2D getScaledGraphics(Graphics2D g) {
        g.translate(-vBounds.x, -vBounds.y);
        
        if(zoomed && !Float.isNaN(scale) && !Float.isInfinite(scale))
            g.scale(scale, scale);
        
        final RenderingHints hints = GraphicsUtilities.getRenderingHints();
        if(hints != null && !hints.isEmpty())
            g.addRenderingHints( hints );
        
        return g;
    }
    
    //implement ColorListener
    public void colorChanged(final Object key, final Color newColor) {
        // The background key changes the component background; any other tracked key, such as
        // "labels", triggers a full repaint.
        if(key.equals(background)) {
            setBackground(newColor);
        } else {
            repaint();
        }
    }
    
    /**
     * Paints one animation frame directly onto a fresh Graphics: animated vertices within the
     * visible rect, priority animations at scales of at least 0.25, then pending erasers. Nothing
     * is drawn when there is no work or no Graphics is available.
     */
    public void animate(boolean animateAll, boolean animateVertices) {
        if( !isShowing() ) {
            CDebug.warn( String.valueOf( getID() ), "Animating a Graph that is NOT showing...", new Exception("Stack trace") );
        }
        
        // Each flag is kept only when there is something of that kind to animate.
        animateAll = (animateAll && !animationPriorityMap.isEmpty()) ? true : false;
        animateVertices = (animateVertices && !animatedVertices.isEmpty()) ? true : false;
        final boolean erase = !erasers.isEmpty();
        if(animateAll || animateVertices || erase) {
            Graphics2D g = (Graphics2D)getGraphics();
            if(g != null) {
                if(animateVertices) {
                    // Vertex animation is limited to the visible rectangle, expressed in the
                    // Graphics' space before scaling.
                    computeVisibleRect(clipBounds);
                    g.setClip(clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height);
                }
                g = getScaledGraphics(g);
                
                if(animateVertices)
                    paintAnimatedVertices(g, g.getClipBounds(clipBounds));
                
                if(animateAll && getScale() >= MIN_ANIMATED_SCALE)
                    paintAnimations(g);
                
                if(erase) {
                    final Color bg = getBackground();
                    Paintable p;
                    // Erasers are drained last in first out, each wiped with the background color.
                    while(erasers.size() > 0) {
                        p = erasers.remove(erasers.size() - 1);
                        p.erase(g, bg);
                    }
                }
                postAnimation(g);
                g.dispose();
            }
        }
    }


    /**
     * Scratch rectangle for vertex and background bounds during painting and animation.
     */
    private final Rectangle tmpRect = new Rectangle();
    
    //implement Scrollable
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }
    
    /**
     * A tenth of the block increment, e.g. 40 pixels for a 400-pixel-high view scrolled
     * vertically.
     */
    public int getScrollableUnitIncrement(final Rectangle visibleRect, final int orientation, final int direction) {
        return getScrollableBlockIncrement(visibleRect, orientation, direction) / 10;
    }
    
    /**
     * One full page of the visible rectangle in the scroll direction.
     */
    public int getScrollableBlockIncrement(final Rectangle visibleRect, final int orientation, final int direction) {
        final int blockInc;
        if(orientation == SwingConstants.VERTICAL) {
            blockInc = visibleRect.height;
        } else {
            blockInc = visibleRect.width;
        }
        return blockInc;
    }
    
    /**
     * True when auto-scaling above the minimum scale, when there is no parent, or when the content
     * is narrower than the parent; the viewport then sizes this view to its own width instead of
     * scrolling.
     */
    public boolean getScrollableTracksViewportWidth() {
        final Component parent = getParent();
        return ((isAutoScale() && scale > MIN_SCALE)
                        || parent == null || vBounds.width < parent.getSize().width);
    }
    
    public boolean getScrollableTracksViewportHeight() {
        final Component parent = getParent();
        return ((isAutoScale() && scale > MIN_SCALE)
                        || parent == null || vBounds.height < parent.getSize().height);
    }

    public boolean isShowInvisibleEdges() { return showInvisibleEdges; }
    
    /**
     * Repaints everything when the setting changes.
     */
    public void showInvisibleEdges(boolean show) {
        if(show != showInvisibleEdges) {
            showInvisibleEdges = show;
            repaint();
        }
    }
    
    /**
     * Only stored here.
     */
    public void setCancelNotifiersOnAck(boolean b) {
        if(b != isCancelNotifiersOnAck())
            cancelNotifiersOnAck = b;
    }
    
    public boolean isCancelNotifiersOnAck() { return cancelNotifiersOnAck; }
        
    /*
     *  Activate/deactivate vertices and corresponding edges within a single sweep.
     */
    public final void setVerticesVisible( final List<Vertex2D> vertices,
                            final boolean visible ) {
        // Shows or hides many vertices in one sweep and fires one "hidden" event with the counts
        // before and after; firePropertyChange drops it when the counts match.
        if(vertices != null && !vertices.isEmpty()) {
            final int oldHiddenCount = getHiddenVertexCount();
            boolean adjustingSelection = false;

            for(final Vertex2D vertex : vertices) {
                
                if(vertex != null && vertex.isVisible() != visible) {
                    
                    // Hiding the first selected vertex puts the selection into adjusting mode, so
                    // the deselections reach listeners as one change.
                    if(!visible && !adjustingSelection && vertex.isSelected()) {
                        adjustingSelection = true;
                        setSelectionIsAdjusting(true);
                    }
                    
                    setVertexVisible(vertex, visible, false);
                    vertex.checkAnimated();
                }
            }
            
            firePropertyChange("hidden", oldHiddenCount, getHiddenVertexCount());
            
            if(adjustingSelection)
                setSelectionIsAdjusting( false );
        }
    }
    
    /**
     * Changes one vertex and fires its own "hidden" event.
     */
    public final void setVertexVisible( final Vertex2D v, final boolean visible ) {
        setVertexVisible(v, visible, true);
    }

    /**
     * Repaints from this thread are held back while the vertex's visibility, cached bounds and
     * hidden map change, then one repaint covers the vertex.
     */
    private void setVertexVisible( final Vertex2D v,
                       final boolean visible,
                       final boolean firePropertyChangeEvent ) {
        
        setIgnoreRepaintsInThisThread(true);
        v.setComponentVisible(visible);
        
        int oldHiddenCount, newHiddenCount;
        boolean wasHidden;

        if(visible) {
            // Showing grows the cached bounds with a fresh rectangle from getBounds(null) and
            // removes the vertex from the hidden map.
            addRect(v.getBounds(null));
            synchronized(hiddenVertices) {
                oldHiddenCount = hiddenVertices.size();
                wasHidden = (hiddenVertices.remove(v.getID()) != null);
                newHiddenCount = hiddenVertices.size();
            }
        } else {
            wasHidden = false;
            // Hiding deselects the vertex, shrinks the bounds where it touched an edge, and files
            // it as hidden.
            selectionModel.removeSelection(v);
            removeRect(v.getBounds(null));
            synchronized(hiddenVertices) {
                oldHiddenCount = hiddenVertices.size();
                hiddenVertices.put(v.getID(), v);
                newHiddenCount = hiddenVertices.size();
            }
        }
        
        setIgnoreRepaintsInThisThread(false);
        v.checkEdgeVisibility();
        repaint(0L, v.getX() - getOffsetX(),
                    v.getY() - getOffsetY(),
                    v.getWidth(), v.getHeight());
        
        if(oldHiddenCount != newHiddenCount) {
            if(firePropertyChangeEvent)
                firePropertyChange("hidden", oldHiddenCount, newHiddenCount);
            
            // When every child had been hidden and this is the first one shown, the view scrolls
            // to it once and the request is cleared.
            if(wasHidden && isVisible() && centerFirstVertex
                && oldHiddenCount == getComponentCount()) {
                showVertex(v);
                centerFirstVertex = false;
            }
        }
    }
    
    /**
     *  Cycles the mouse event debugging level (NO_DEBUG, DEBUG, TRACE_DEBUG).
     */
    public static void incrementMouseEvtDebug() {
        // Cycles 0, 1, 2, 0 and logs the new level; the level is shared by every graph.
        MOUSE_EVT_DEBUG++;
        if(MOUSE_EVT_DEBUG > TRACE_DEBUG)
            MOUSE_EVT_DEBUG = NO_DEBUG;
        
        final StringBuilder mouseEvtDebugMsg = new StringBuilder(128);
        mouseEvtDebugMsg.append("MouseEvent debugging level set to: ");
        final String level;
        switch(MOUSE_EVT_DEBUG) {
            case NO_DEBUG:
                level = "NO_DEBUG";
                break;
            case DEBUG:
                level = "DEBUG";
                break;
            default:
                level = "TRACE_DEBUG";
                break;
        }
        mouseEvtDebugMsg.append(level);
        CDebug.out(mouseEvtDebugMsg.toString());
    }
    
    /**
     * Action bound by addNotify to Meta+Shift+Alt+M; each press advances the mouse debugging
     * level.
     */
    private static class MouseDebugAction extends AbstractAction {
        private static final String DEBUG_ACTION_NAME = "mouse-debugger";
        
        MouseDebugAction() {
            super(DEBUG_ACTION_NAME);
        }
        
        public void actionPerformed(final ActionEvent e) {
            Graph2D.incrementMouseEvtDebug();
        }
    }
    
    /**
     *  Selection model that keys the selected vertices by their IDs.
     */
    private static class Vertex2DSelectionModel extends DefaultMultipleSelectionModel<Vertex2D> {
        /**
         * A TreeMap keyed by vertex ID, so selections iterate in ID order, and IDs must be
         * mutually comparable and non-null.
         */
        protected final Map<Object,Vertex2D> selectedVertices = new TreeMap<Object,Vertex2D>();
        
        public boolean isSelectionEmpty() { return selectedVertices.isEmpty(); }
        
        public int getSelectionCount() { return selectedVertices.size(); }
        
        public Iterator<Vertex2D> getSelection() { return selectedVertices.values().iterator(); }
        
        /**
         * Replaces the selection and fires once, unless it was empty before and after.
         */
        public void setSelection(final Vertex2D[] selection) {
            final int len = (selection == null) ? 0 : selection.length;
            if(getSelectionCount() > 0 || len > 0) {
                selectedVertices.clear();
                if(selection != null) {
                    for(final Vertex2D v : selection)
                        selectedVertices.put(v.getID(), v);
                }
                fireValueChanged();
            }
        }
        
        /**
         * Fires once after adding every vertex not already selected, and only when the count grew.
         */
        public void addSelection(final Vertex2D[] selection) {
            final int oldSize = getSelectionCount();
            for(final Vertex2D vertex : selection) {
                if(!isSelected(vertex))
                    selectedVertices.put(vertex.getID(), vertex);
            }
            if(oldSize != getSelectionCount())
                fireValueChanged();
        }
        
        public void removeSelection(final Vertex2D[] selection) {
            final int oldSize = getSelectionCount();
            for(final Vertex2D vertex : selection)
                selectedVertices.remove(vertex.getID());
            if(oldSize != getSelectionCount())
                fireValueChanged();
        }
        
        /**
         * Clears without an event, then fires through addSelection when the vertex is added.
         */
        public void setSelection(final Vertex2D selection) {
            selectedVertices.clear();
            addSelection(selection);
        }
        
        public void addSelection(final Vertex2D selection) {
            if(selection != null && !isSelected(selection)) {
                final int oldSize = getSelectionCount();
                selectedVertices.put(selection.getID(), selection);
                if(oldSize != getSelectionCount())
                    fireValueChanged();
            }
        }
        
        public void removeSelection(final Vertex2D selection) {
            if(selection != null && selectedVertices.remove(selection.getID()) != null)
                fireValueChanged();
        }
        
        /**
         * A vertex with a null ID is never selected.
         */
        public boolean isSelected(final Vertex2D vertex) {
            final Object vertexID = vertex.getID();
            return vertexID != null && selectedVertices.containsKey(vertexID);
        }
        
        public void clearSelection() {
            if(!isSelectionEmpty()) {
                selectedVertices.clear();
                fireValueChanged();
            }
        }
    }
    
    /**
     *  Animations binned by priority; lower priorities are listed first.
     */
    private static class AnimationPriorityMap {
        /**
         * Bin index is the priority; bins are created on first use and the array grows as needed.
         */
        @SuppressWarnings("unchecked")
        private Set<Paintable>[] priorityBins = new Set[20];
        /**
         * Count across bins, adjusted on add and remove; recalculateSize recounts if it goes
         * negative.
         */
        private int size;
        
        /**
         * changeAnimationPriority only passes priorities of 0 or more here.
         */
        public synchronized void add(final int priority, final Paintable paintable) {
            final Set<Paintable> prioritySet = getPrioritySet(priority);
            prioritySet.add(paintable);
            size++;
        }
        
        public synchronized boolean remove(final int priority, final Paintable paintable) {
            boolean removed = false;
            final Set<Paintable> prioritySet = priorityBins[priority];
            if(prioritySet != null && (removed = prioritySet.remove(paintable))) {
                size--;
                if(size < 0) {
                    CDebug.warn("AnimationPriorityMap",
                            "Negative size after removal of " + paintable + " from " + priority + ": " + prioritySet);
                    recalculateSize();
                }
            }
            return removed;
        }
        
        public synchronized int size() { return size; }
        
        public boolean isEmpty() { return size() == 0; }
        
        public synchronized void clear() {
            for(final Set<?> set : priorityBins) {
                if(set != null)
                    set.clear();
            }
            size = 0;
        }
        
        /**
         * Concatenates the bins in ascending priority order, so lower priorities come first.
         */
        public final synchronized List<Paintable> toList() {
            final ArrayList<Paintable> result = new ArrayList<Paintable>(size());
            for(final Set<Paintable> set : priorityBins) {
                if(set != null)
                    result.addAll(set);
            }
            return result;
        }
        
        public final Paintable[] toArray(final Paintable[] array) {
            final List<Paintable> list = toList();
            return list.toArray(array);
        }
        
        @SuppressWarnings("unchecked")
        private Set<Paintable> getPrioritySet(final int priority) {
            // Priorities beyond the array grow it to at least twice its length, e.g. priority 25
            // with 20 bins gives max(29, 40) = 40 bins, and priority 100 gives 104.
            if(priority >= priorityBins.length) {
                final Set<Paintable>[] tmp = new Set[Math.max(priority + 4, priorityBins.length * 2)];
                System.arraycopy(priorityBins, 0, tmp, 0, priorityBins.length);
                priorityBins = tmp;
            }
            Set<Paintable> prioritySet = priorityBins[priority];
            if(prioritySet == null) {
                // Identity sets compare paintables by reference, not by equals.
                prioritySet = new IdentityHashSet<Paintable>();
                priorityBins[priority] = prioritySet;
            }
            return prioritySet;
        }
        
        private void recalculateSize() {
            int count = 0;
            for(final Set<?> set : priorityBins) {
                if(set != null)
                    count += set.size();
            }
            size = count;
        }
    }
    
    /**
     *  Focus traversal policy that never moves focus.
     */
    private static class NoopFocusTraversalPolicy extends FocusTraversalPolicy {
        /**
         * Returns null for every query, so traversal never selects a vertex child.
         */
        static final FocusTraversalPolicy INSTANCE = new NoopFocusTraversalPolicy();
        
        public Component getComponentAfter(final Container aContainer, final Component aComponent) { return null; }
        
        public Component getComponentBefore(final Container aContainer, final Component aComponent) { return null; }
        
        public Component getFirstComponent(final Container aContainer) { return null; }
        
        public Component getLastComponent(final Container aContainer) { return null; }
        
        public Component getDefaultComponent(final Container aContainer) { return null; }
    }
    
    /**
     * Judges whether one color step improved contrast, given the old contrast, the new one and the
     * direction from getDirection.
     */
    private interface IContrastsTest {
        boolean improving(int oldContrast, int newContrast, int direction);
    }
    
    private static int LUMI_R = 5;
    private static int LUMI_G = 3;
    private static int LUMI_B = 14;
    /**
     * Step sizes for rgbValue, cycled by a running index so each channel moves by a different
     * amount.
     */
    private static int[] smallPrimes = { 2, 3, 5, LUMI_R, LUMI_G, LUMI_B, 7, 11, 13, 17, 19 };
    
    // steps a channel up or down by a small varying amount
    private static int rgbValue(final int c, final int index, final boolean increasing) {
        // E.g. c = 250 at index 0 (step 2) increasing gives 252; c = 254 at index 3 (step 5) gives
        // 255, since the result stays within 0 to 255.
        final int p = smallPrimes[index % smallPrimes.length];
        return increasing ? Math.min(255, c + p) : Math.max(0, c - p);
    }
    
    /**
     * Luminance of (5, 5, 5), about 0.00152, added to both luminances in scaledContrast so a black
     * color never divides by zero.
     */
    private static final float MIN_LUMINANCE = luminance(5, 5, 5);
    /**
     * White against black, about 66000 (a ratio of roughly 660 times 100).
     */
    private static final int MAX_CONTRAST_BW = scaledContrast(Color.WHITE, Color.BLACK);
    /**
     * Contrast bands used by the watermark searches: MIN is 425, MAX about 5500, MEAN about 2960,
     * MEAN23 about 2120; the derived values below are 850, 1275, 531 and 300.
     */
    private static final int CONTRAST_MIN = Math.min(425, MAX_CONTRAST_BW / 30);
    private static final int CONTRAST_MAX = Math.max(4000, MAX_CONTRAST_BW / 12);
    private static final int CONTRAST_MEAN = (CONTRAST_MIN + CONTRAST_MAX) / 2;
    private static final int CONTRAST_MEAN23 = (CONTRAST_MIN * 2 + CONTRAST_MAX) / 3;
    private static final int CONTRAST_MIN_DB2 = CONTRAST_MIN * 2;
    private static final int CONTRAST_MIN_TP3 = CONTRAST_MIN * 3;
    private static final int CONTRAST_MIN_Q54 = CONTRAST_MIN * 5 / 4;
    private static final int CONTRAST_MIN_Q34 = Math.min(300, CONTRAST_MIN * 3 / 4);
    
    // cache of computed watermark colors, keyed by background color combination
    private static Map<Long,Color> usedColors = new HashMap<Long,Color>();
    
    // linearized sRGB channel value
    private static float vfunction(final int v) {
        // Linear values: 0 maps to 0, 5 to about 0.00152, 255 to 1.
        double dbv = 0.0;
        if(v > 0) {
            final float fv = (v < 255) ? v / 255.0f : 1.0f;
            dbv = (fv <= 0.03928) ? fv / 12.92 : Math.pow((fv + 0.055) / 1.055, 2.4);
        }
        return (float)dbv;
    }
    
    // relative luminance of an sRGB color
    private static float luminance(final int r, final int g, final int b) {
        // Weighted sum of the linearized channels; black is 0 and white 1.
        double lumf = 0.0;
        if(r > 0 || g > 0 || b > 0) {
            final float rf = (r > 0) ? vfunction(r) : 0.0f;
            final float gf = (g > 0) ? vfunction(g) : 0.0f;
            final float bf = (b > 0) ? vfunction(b) : 0.0f;
            lumf = rf * 0.2126 + gf * 0.7152 + bf * 0.0722;
        }
        return (float)lumf;
    }
    
    // contrast ratio of two colors, times 100
    private static int scaledContrast(final Color color1, final int r2, final int g2, final int b2) {
        // Ratio of the brighter to the darker luminance, each offset by MIN_LUMINANCE, times 100
        // and rounded: identical colors give 100, white against black about 66000. A null first
        // color also gives 100.
        int retRatio = 100;
        if(color1 == null)
            return 100;
        
        if(Math.abs(color1.getRed() - r2) >= 1 || Math.abs(color1.getGreen() - g2) >= 1
                || Math.abs(color1.getBlue() - b2) >= 1) {
            final float lum1 = luminance(color1.getRed(), color1.getGreen(), color1.getBlue());
            final float lum2 = luminance(r2, g2, b2);
            if(lum1 != lum2) {
                final float brightest = Math.max(lum1, lum2);
                final float darkest = Math.min(lum1, lum2);
                final float ratio = (brightest + MIN_LUMINANCE) / (darkest + MIN_LUMINANCE);
                retRatio = (int)(ratio * 100.0f + 0.5f);
            }
        }
        return retRatio;
    }
    
    private static int scaledContrast(final Color color1, final Color color2) {
        return scaledContrast(color1, color2.getRed(), color2.getGreen(), color2.getBlue());
    }
    
    /**
     * True once the contrast lies in [425, about 5500]. When already in range it stops from 300
     * up; from too low it needs about 2120, and from too high anything up to about 5500.
     */
    static boolean stopSearch1(final int newContrast, final int direction) {
        if(newContrast >= CONTRAST_MIN && newContrast <= CONTRAST_MAX)
            return true;
        if(direction == 0)
            return newContrast >= CONTRAST_MIN_Q34 && newContrast <= CONTRAST_MAX;
        return (direction < 0) ? newContrast >= CONTRAST_MEAN23 : newContrast <= CONTRAST_MAX;
    }
    
    /**
     * In range (direction 0) a contrast qualifies between 300 and 531; coming down from too high
     * it must not rise, and coming up from too low it must not fall.
     */
    static boolean qualified(final int oldContrast, final int newContrast, final int direction) {
        if(direction == 0)
            return newContrast >= CONTRAST_MIN_Q34 && newContrast <= CONTRAST_MIN_Q54;
        return (direction > 0) ? newContrast <= oldContrast : newContrast >= oldContrast;
    }
    
    /**
     * Shared buffer that receives the normalized RGB channels for each fromRGB call.
     */
    private static float[] scratchF3 = new float[3];
    /**
     * Distance from black to white in scaledDistance's units.
     */
    private static int MAX_DISTANCE = scaledDistance(Color.BLACK, 255, 255, 255);
    /**
     * Largest scaledDistance still counted as "very close" by colorVeryClose.
     */
    private static int VERY_CLOSE_DISTANCE = 5;
    
    // converts an RGB color to CIE XYZ
    public static float[] fromRGB(final int r, final int g, final int b) {
        // Normalizes the channels to 0 to 1 and converts them with the platform's CIE XYZ color
        // space.
        if(r == 0 && g == 0 && b == 0) {
            scratchF3[0] = scratchF3[1] = scratchF3[2] = 0.0f;
        } else {
            scratchF3[0] = (r >= 255) ? 1.0f : r / 255.0f;
            scratchF3[1] = (g >= 255) ? 1.0f : g / 255.0f;
            scratchF3[2] = (b >= 255) ? 1.0f : b / 255.0f;
        }
        return ColorSpace.getInstance(ColorSpace.CS_CIEXYZ).fromRGB(scratchF3);
    }
    
    public static int scaledDistance(final Color color1, final Color color2) {
        if(color1.equals(color2))
            return 0;
        return scaledDistance(color1, color2.getRed(), color2.getGreen(), color2.getBlue());
    }
    
    /**
     * Euclidean distance between the two colors in CIE XYZ, times 2000 and rounded; identical RGB
     * values give 0, and black on either side skips its conversion.
     */
    public static int scaledDistance(final Color color1, final int r2, final int g2, final int b2) {
        if(color1.getRed() == r2 && color1.getGreen() == g2 && color1.getBlue() == b2)
            return 0;
        
        float v = 0.0f;
        if(color1 == Color.BLACK) {
            final float[] b = fromRGB(r2, g2, b2);
            v = (float)Math.sqrt(b[0] * b[0] + b[1] * b[1] + b[2] * b[2]);
        } else if(r2 == 0 && g2 == 0 && b2 == 0) {
            final float[] a = fromRGB(color1.getRed(), color1.getGreen(), color1.getBlue());
            v = (float)Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
        } else {
            final float[] a = fromRGB(color1.getRed(), color1.getGreen(), color1.getBlue());
            final float[] b = fromRGB(r2, g2, b2);
            final float L = a[0] - b[0];
            final float A = a[1] - b[1];
            final float B = a[2] - b[2];
            v = (float)Math.sqrt(L * L + A * A + B * B);
        }
        return (int)(v * 2000.0f + 0.5f);
    }
    
    /**
     * Equal colors, colors within 3 on every channel, or colors with an XYZ distance of at most 5
     * are very close.
     */
    private static boolean colorVeryClose(final Color color1, final Color color2) {
        if(color1.equals(color2))
            return true;
        if(Math.abs(color1.getRed() - color2.getRed()) <= 3
                && Math.abs(color1.getGreen() - color2.getGreen()) <= 3
                && Math.abs(color1.getBlue() - color2.getBlue()) <= 3)
            return true;
        return scaledDistance(color1, color2) <= VERY_CLOSE_DISTANCE;
    }
    
    static void colorTests(final Color defColor) {
        fromRGB(0, 0, 0);
        scaledDistance(Color.BLACK, 1, 5, 2);
        scaledDistance(Color.RED, 5, 5, 250);
        scaledDistance(Color.GREEN, 5, 255, 0);
        scaledDistance(Color.BLACK, 255, 255, 255);
        scaledDistance(Color.BLACK, 1, 1, 1);
        scaledDistance(Color.BLACK, 2, 2, 2);
        scaledDistance(Color.BLACK, 3, 3, 3);
        scaledDistance(Color.BLACK, 4, 4, 4);
        scaledDistance(Color.BLACK, 5, 5, 5);
        scaledDistance(Color.BLACK, 6, 6, 6);
        int maxD = 0;
        int maxI = 0;
        int maxJ = 0;
        int maxK = 0;
        for(int i = 0; i <= 30; i++) {
            for(int j = 0; j <= 30; j++) {
                for(int k = 0; k <= 30; k++) {
                    final int distance = scaledDistance(Color.BLACK, i, j, k);
                    if(maxD < distance) {
                        maxD = distance;
                        maxI = i;
                        maxJ = j;
                        maxK = k;
                    }
                }
            }
        }
        final float[] hsbVals = Color.RGBtoHSB(defColor.getRed(), defColor.getGreen(), defColor.getBlue(), null);
        Color.getHSBColor(hsbVals[0], hsbVals[1], 0.5f * (1.0f + hsbVals[2]));
        Color.getHSBColor(hsbVals[0], hsbVals[1], 0.5f * hsbVals[2]);
    }
    
    /**
     * 0.2 at a contrast of 425, rising 0.0002 per unit to a cap of 0.8, e.g. 2425 gives 0.6 and
     * 3425 or more gives 0.8.
     */
    private static float getBrightenRate(final int contrast) {
        final float rv = 0.2f + 0.0002f * (contrast - CONTRAST_MIN);
        return Math.min(rv, 0.8f);
    }
    
    // chooses black or white text for a background; stores the inverted brightness in ptx.x
    private static Color IdealTextColor(final Color bg, final Point ptx) {
        // ptx.x gets 255 minus the weighted brightness: white gives 0 (black text), black gives
        // 255 (white text), and gray 128 gives 127, which is at least 105, so white.
        final int nThreshold = 105;
        final double bgDelta = bg.getRed() * 0.299 + bg.getGreen() * 0.587 + bg.getBlue() * 0.114;
        final int dv = 255 - (int)bgDelta;
        final Color foreColor = (dv < nThreshold) ? Color.BLACK : Color.WHITE;
        ptx.x = dv;
        return foreColor;
    }
    
    // like IdealTextColor, but returns null in the undecided middle range
    private static Color IdealTextColor2(final Color bg, final Point ptx) {
        // Below or at 100 gives black, at or above 125 white, otherwise null; gray 150 gives 105,
        // which is undecided.
        final double bgDelta = bg.getRed() * 0.299 + bg.getGreen() * 0.587 + bg.getBlue() * 0.114;
        final int vdiff = 255 - (int)bgDelta;
        ptx.x = vdiff;
        if(vdiff <= 100)
            return Color.BLACK;
        if(vdiff >= 125)
            return Color.WHITE;
        return null;
    }
    
    private static boolean isAlmostBlack(final Color color, final boolean strict) {
        return isAlmostBlack(color.getRed(), color.getGreen(), color.getBlue(), strict);
    }
    
    private static boolean isAlmostBlack(final int r, final int g, final int b, final boolean strict) {
        // Strictly within 3 of 0 on every channel, or loosely within 11.
        final int delta = strict ? 3 : 11;
        return r <= delta && g <= delta && b <= delta;
    }
    
    /**
     * Read by indexOfRGB as consecutive R, G, B triples.
     */
    private static int[] knownWhiteRGBs = { 255, 255, 255, 255, 250, 250, 240, 255, 240, 245, 255, 250, 240, 255, 255,
            240, 248, 255, 248, 248, 255, 245, 245, 245, 255, 245, 238, 245, 245, 220, 253, 245, 230, 255, 250, 240,
            255, 255, 240, 250, 235, 215, 250, 240, 230, 255, 240, 245, 255, 228, 225, 255, 255, 204, 210, 255, 255,
            220, 255, 255, 230, 255, 255, 240, 255, 255, 245, 255, 255, 250, 255, 255 };
    
    private static boolean isAlmostWhite(final Color color, final boolean strict) {
        return isAlmostWhite(color.getRed(), color.getGreen(), color.getBlue(), strict);
    }
    
    private static boolean isAlmostWhite(final int r, final int g, final int b, final boolean strict) {
        // Near 255 on every channel; loosely, also when every channel is at least 204 and their
        // sum at least 704, e.g. (235, 235, 235), or near a triple in knownWhiteRGBs.
        final int delta = strict ? 3 : 11;
        if(255 - r <= delta && 255 - g <= delta && 255 - b <= delta)
            return true;
        if(!strict && r >= 204 && g >= 204 && b >= 204 && r + g + b >= 704)
            return true;
        return !strict && indexOfRGB(knownWhiteRGBs, r, g, b, delta) >= 0;
    }
    
    /**
     * Moves each channel toward 255 for positive fractions or toward 0 for others, e.g. 100 with
     * 0.5 gives 178 and with -0.5 gives 50. The alpha is always 110.
     */
    public static Color brighten(final Color color, float fraction) {
        int red = color.getRed();
        int green = color.getGreen();
        int blue = color.getBlue();
        if(fraction > 0.0f) {
            fraction = Math.min(1.0f, fraction);
            red += Math.round((255 - red) * fraction);
            green += Math.round((255 - green) * fraction);
            blue += Math.round((255 - blue) * fraction);
        } else {
            fraction = Math.min(1.0f, -fraction);
            red -= Math.round(red * fraction);
            green -= Math.round(green * fraction);
            blue -= Math.round(blue * fraction);
        }
        return new Color(red, green, blue, WMCOLOR_ALPHA_MIN);
    }
    
    /**
     * As brighten, but keeps the given alpha when it lies strictly between 0 and 255, otherwise
     * uses 110.
     */
    public static Color brighten2(final Color color, float fraction, final int alpha) {
        int red = color.getRed();
        int green = color.getGreen();
        int blue = color.getBlue();
        if(fraction > 0.0f) {
            fraction = Math.min(1.0f, fraction);
            red += Math.round((255 - red) * fraction);
            green += Math.round((255 - green) * fraction);
            blue += Math.round((255 - blue) * fraction);
        } else {
            fraction = Math.min(1.0f, -fraction);
            red -= Math.round(red * fraction);
            green -= Math.round(green * fraction);
            blue -= Math.round(blue * fraction);
        }
        return new Color(red, green, blue, (alpha > 0 && alpha < 255) ? alpha : WMCOLOR_ALPHA_MIN);
    }
    
    // blends a translucent color onto white
    public static Color checkWithAlpha(final Color color) {
        // Alphas of 250 or more return the color as it is, and alphas of 5 or less (and WHITE
        // itself) return WHITE. Otherwise channels are mixed toward white by alpha/250: (0, 0, 0,
        // 125) becomes (127, 127, 127, 125), with an alpha of at least 110.
        final int alpha = color.getAlpha();
        if(alpha > 5 && color != Color.WHITE) {
            if(alpha >= WMCOLOR_ALPHA_MAX)
                return color;
            final float fv = alpha / 250.0f;
            int red = color.getRed();
            int green = color.getGreen();
            int blue = color.getBlue();
            red = 255 - Math.round((255 - red) * fv);
            green = 255 - Math.round((255 - green) * fv);
            blue = 255 - Math.round((255 - blue) * fv);
            return new Color(red, green, blue, Math.max(alpha, WMCOLOR_ALPHA_MIN));
        }
        return Color.WHITE;
    }
    
    private static int indexOfRGB(final int[] rgbs, final Color color, final int thresh) {
        return indexOfRGB(rgbs, color.getRed(), color.getGreen(), color.getBlue(), thresh);
    }
    
    // index of the first RGB triple in rgbs within thresh of the given color, or -1
    private static int indexOfRGB(final int[] rgbs, final int r, final int g, final int b, int thresh) {
        // Returns the array offset of the matching triple's red entry (a multiple of 3), not the
        // triple's number; thresh is clamped to 3 to 15.
        if(thresh < 3) {
            thresh = 3;
        } else if(thresh > 15) {
            thresh = 15;
        }
        // A trailing partial triple is ignored.
        final int goodLen = (rgbs.length % 3 == 0) ? rgbs.length : rgbs.length / 3 * 3;
        for(int k = 0; k < goodLen; k += 3) {
            if(Math.abs(rgbs[k] - r) <= thresh && Math.abs(rgbs[k + 1] - g) <= thresh
                    && Math.abs(rgbs[k + 2] - b) <= thresh)
                return k;
        }
        return -1;
    }
    
    static final int[] knownRedRGBs = { 255, 160, 122, 250, 128, 114, 233, 150, 122, 240, 128, 128, 205, 92, 92, 220, 20,
            60, 178, 34, 34, 255, 0, 0, 139, 0, 0, 128, 0, 0, 255, 99, 71, 255, 69, 0, 219, 112, 147 };
    
    /**
     * Strong reds with weak green or blue, very close to pure red, or near a triple in
     * knownRedRGBs.
     */
    static boolean isColorRedish(final Color color) {
        if(color.getRed() >= 250 && color.getGreen() < 160 && color.getBlue() < 155) {
            if((color.getGreen() <= 5 || color.getBlue() <= 5) && color.getGreen() < 60 && color.getBlue() < 60)
                return true;
        } else if(color.getRed() >= 200 && color.getGreen() <= 5 && color.getBlue() <= 5) {
            return true;
        }
        if(colorVeryClose(Color.RED, color))
            return true;
        return indexOfRGB(knownRedRGBs, color, 5) >= 0;
    }
    
    /**
     * Strong blue with weak red and green (at least one of them near 0), or very close to pure
     * blue.
     */
    static boolean isColorBlueish(final Color color) {
        if(color.getBlue() >= 200 && color.getRed() < 60 && color.getGreen() < 60)
            return color.getRed() <= 5 || color.getGreen() <= 5;
        if(colorVeryClose(Color.BLUE, color))
            return true;
        return false;
    }
    
    /**
     * Strong green with weak red and either weak or strong blue, or very close to pure green.
     */
    static boolean isColorGreenish(final Color color) {
        if(color.getGreen() >= 200 && color.getBlue() >= 200 && color.getRed() <= 10)
            return true;
        if(color.getGreen() >= 200 && color.getBlue() <= 10 && color.getRed() <= 10)
            return true;
        if(colorVeryClose(Color.GREEN, color))
            return true;
        return false;
    }
    
    static final int[] knownPinkRGBs = { 255, 0, 255, 255, 51, 255, 255, 102, 255, 255, 153, 255, 255, 204, 255, 255, 0,
            204, 255, 51, 204, 255, 102, 204, 255, 192, 204, 255, 182, 193, 255, 105, 180, 255, 20, 147, 219, 112, 147,
            199, 21, 133, 153, 0, 153, 204, 0, 204, 204, 51, 255, 153, 0, 204 };
    static final int RGB_MASK = 0xFFFFFF;
    
    /**
     * Red at the top with blue between 140 and 199 and little green, or near a triple in
     * knownPinkRGBs.
     */
    static boolean isColorPinkish(final Color color) {
        if(color.getRed() >= 251 && color.getBlue() >= 140 && color.getBlue() < 200) {
            if(color.getGreen() <= 35)
                return true;
        } else if(color.getRed() >= 251 && color.getBlue() >= 251 && color.getBlue() <= 153) {
            return true;
        }
        return indexOfRGB(knownPinkRGBs, color, 5) >= 0;
    }
    
    /**
     * null counts as blackish; otherwise every channel must be at most 51 and either all at most
     * 45 or within an XYZ distance of 65 from black.
     */
    static boolean isColorBlackish(final Color color) {
        if(color == null)
            return true;
        if(color.getRed() <= 51 && color.getGreen() <= 51 && color.getBlue() <= 51) {
            return (color.getRed() <= 45 && color.getGreen() <= 45 && color.getBlue() <= 45)
                    || scaledDistance(Color.BLACK, color) < 65;
        }
        return false;
    }
    
    /**
     * Averages two channels and, from an average of 11 up, nudges it by the difference modulo 3
     * toward the first value, e.g. (200, 100) gives 151 and (100, 200) gives 149; (5, 6) gives 5.
     */
    static final int weighedAverage(final int c1, final int c2) {
        int avg = (c1 + c2) / 2;
        if(c1 != c2 && avg >= 11) {
            final int extra = (c1 > c2) ? (c1 - c2) % 3 : -((c2 - c1) % 3);
            avg += extra;
        }
        return avg;
    }
    
    // cache key for a pair of background colors
    static long getColorKey(final Color color1, final Color color2) {
        // The key's top part holds the first color's alpha, capped at 251; the lower 24 bits hold
        // an RGB value.
        long alpha = Math.min(color1.getAlpha(), 251);
        alpha <<= 24;
        // With no second color, the key is the first color's alpha and RGB.
        if(color2 == null) {
            final long rgb1 = color1.getRGB() & RGB_MASK;
            return alpha + rgb1;
        }
        // With two colors, the channels are averaged and blue is offset by each color's channel
        // sum modulo 127 and 113, so swapping the colors gives a different key. White then black
        // gives (127, 127, 130), black then white (127, 127, 214).
        int r = weighedAverage(color1.getRed(), color2.getRed());
        int g = weighedAverage(color1.getGreen(), color2.getGreen());
        int b = weighedAverage(color1.getBlue(), color2.getBlue());
        b += (color1.getRed() + color1.getGreen() + color1.getBlue()) % 127
                + (color2.getRed() + color2.getGreen() + color2.getBlue()) % 113;
        // Overflow carries from blue into green, green into red, and red into the alpha part.
        if(b > 255) {
            g += b / 255;
            b %= 255;
        }
        if(g > 255) {
            r += g / 255;
            g %= 255;
        }
        if(r > 255) {
            final int x = r / 255;
            r %= 255;
            alpha += (long)(x << 24);
        }
        final long rgb2 = (r << 16) + (g << 8) + b;
        return alpha + rgb2;
    }
    
    /**
     * Mixes channels weighted by each color's alpha and keeps the larger alpha, e.g. opaque red
     * and blue give (127, 0, 127, 255).
     */
    public static Color blendColors(final Color c0, final Color c1) {
        final double totalAlpha = c0.getAlpha() + c1.getAlpha();
        final double weight0 = c0.getAlpha() / totalAlpha;
        final double weight1 = c1.getAlpha() / totalAlpha;
        final double r = weight0 * c0.getRed() + weight1 * c1.getRed();
        final double g = weight0 * c0.getGreen() + weight1 * c1.getGreen();
        final double b = weight0 * c0.getBlue() + weight1 * c1.getBlue();
        final double a = Math.max(c0.getAlpha(), c1.getAlpha());
        return new Color((int)r, (int)g, (int)b, (int)a);
    }
    
    /**
     * c1Ratio is the weight of c0 and 1 - c1Ratio that of c1, so 0.9 gives 90 % of c0; the larger
     * alpha is kept.
     */
    public static Color blendColors(final Color c0, final Color c1, final float c1Ratio) {
        final double weight1 = 1.0f - c1Ratio;
        final double r = c1Ratio * c0.getRed() + weight1 * c1.getRed();
        final double g = c1Ratio * c0.getGreen() + weight1 * c1.getGreen();
        final double b = c1Ratio * c0.getBlue() + weight1 * c1.getBlue();
        final double a = Math.max(c0.getAlpha(), c1.getAlpha());
        return new Color((int)r, (int)g, (int)b, (int)a);
    }
    
    /**
     * 0 when the contrast lies in [300, about 5500], 1 above and -1 below.
     */
    static int getDirection(final int contrast) {
        if(contrast >= CONTRAST_MIN_Q34 && contrast <= CONTRAST_MAX)
            return 0;
        return (contrast > CONTRAST_MAX) ? 1 : -1;
    }
    
    /**
     * Halves the HSB brightness; null is treated as black.
     */
    private static Color calculateDisabledColor(Color c) {
        if(c == null)
            c = Color.black;
        final float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
        hsb[2] /= 2.0f;
        return Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
    }
    
    /**
     * Below or at alpha 200 the rate falls from -0.65 by 0.0008 per unit (100 gives -0.73); above
     * it climbs by 0.016 per unit, so 250 gives -0.05.
     */
    static float calcDarkenRate(final int alpha) {
        return (alpha <= 200) ? -0.65f + -0.0008f * alpha : -0.85f + 0.8f * (alpha - 200) / 50.0f;
    }
    
    /**
     *  Returns a watermark color that contrasts with the pane background and,
     *  if given, the average background image color. Results are cached.
     */
    public static Color getContrastedColor(final Color defColor, Color paneBkColor, final Color imgAvgBkColor, final Point ptxRet) {
        // Looks up or computes a watermark color for the pane color and optional image color.
        // Translucent panes are first mixed onto white and keyed again. ptxRet.x ends at -1 on a
        // cache hit and 1 on a fresh computation, and a null result becomes defColor and is cached
        // as such.
        long packedLong = getColorKey(paneBkColor, imgAvgBkColor);
        if(ptxRet != null)
            ptxRet.x = -1;
        
        final int alpha = paneBkColor.getAlpha();
        if(alpha < WMCOLOR_ALPHA_MAX) {
            paneBkColor = checkWithAlpha(paneBkColor);
            packedLong = getColorKey(paneBkColor, imgAvgBkColor);
        }
        if(usedColors.containsKey(packedLong))
            return usedColors.get(packedLong);
        
        Color retColor = getContrastedColor_intern(defColor, paneBkColor, imgAvgBkColor);
        if(ptxRet != null)
            ptxRet.x = 1;
        if(retColor == null)
            retColor = defColor;
        if(!usedColors.containsKey(packedLong))
            usedColors.put(packedLong, retColor);
        return retColor;
    }
    
    /**
     * White is tried first: with a smaller contrast of at least 850 it is toned down toward 850,
     * and at 425 or more it is used as it is. Black follows with 1700 and 850. Otherwise the color
     * with the higher average contrast is driven up, falling back to black; the result can be
     * null.
     */
    private static Color driveFromBlackWhite(final Color defColor, final Color paneBkColor, final Color imgAvgBkColor) {
        final int contrastA_1 = scaledContrast(Color.WHITE, paneBkColor);
        final int contrastB_1 = scaledContrast(Color.WHITE, imgAvgBkColor);
        int minContrast = Math.min(contrastA_1, contrastB_1);
        int STOP_CONTRAST = CONTRAST_MIN_DB2;
        if(minContrast >= STOP_CONTRAST) {
            Color retColor = Color.WHITE;
            final Color reduced = reduceMinContrast(Color.WHITE, paneBkColor, imgAvgBkColor, contrastA_1, contrastB_1,
                    STOP_CONTRAST);
            if(reduced != null)
                retColor = reduced;
            return retColor;
        }
        if(minContrast >= CONTRAST_MIN)
            return Color.WHITE;
        
        final int contrastA_2 = scaledContrast(Color.BLACK, paneBkColor);
        final int contrastB_2 = scaledContrast(Color.BLACK, imgAvgBkColor);
        STOP_CONTRAST = CONTRAST_MIN_DB2 * 2;
        minContrast = Math.min(contrastA_2, contrastB_2);
        if(minContrast >= STOP_CONTRAST) {
            Color retColor = Color.BLACK;
            final Color reduced = reduceMinContrast(Color.BLACK, paneBkColor, imgAvgBkColor, contrastA_2, contrastB_2,
                    STOP_CONTRAST);
            if(reduced != null)
                retColor = reduced;
            return retColor;
        }
        if(minContrast >= CONTRAST_MIN_DB2)
            return Color.BLACK;
        
        final int avg1 = (contrastA_1 + contrastB_1) / 2;
        final int avg2 = (contrastA_2 + contrastB_2) / 2;
        Color retColor = null;
        if(avg1 > avg2) {
            final Color localColor = driveUpMinContrast(Color.WHITE, paneBkColor, imgAvgBkColor, contrastA_1, contrastB_1);
            if(localColor != null)
                retColor = localColor;
        }
        if(retColor == null) {
            final Color localColor = driveUpMinContrast(Color.BLACK, paneBkColor, imgAvgBkColor, contrastA_2, contrastB_2);
            if(localColor != null)
                retColor = localColor;
        }
        return retColor;
    }
    
    /**
     * With a distinct image color, chooses among cases by each background's inverted brightness
     * (cut at 150): both light, a blackish image, a blackish pane, both dark, similar brightness,
     * or a blend. Without an image color, or one very close to the pane, only the pane is
     * considered.
     */
    private static Color getContrastedColor_intern(final Color defColor, final Color paneBkColor, final Color imgAvgBkColor) {
        if(imgAvgBkColor != null && !colorVeryClose(imgAvgBkColor, paneBkColor)) {
            final int cutOff = 150;
            Color retColor = null;
            IdealTextColor(paneBkColor, ptxTemp);
            IdealTextColor(imgAvgBkColor, ptxTemp2);
            
            // both backgrounds light
            if(ptxTemp.x <= cutOff && ptxTemp2.x <= cutOff) {
                // Both backgrounds light: black, toned down toward a smaller contrast of 1275 when
                // it exceeds that.
                retColor = Color.BLACK;
                final int contrastA = scaledContrast(retColor, paneBkColor);
                final int contrastB = scaledContrast(retColor, imgAvgBkColor);
                if(Math.min(contrastA, contrastB) > CONTRAST_MIN_TP3) {
                    final Color reduced = reduceMinContrast(Color.BLACK, paneBkColor, imgAvgBkColor, contrastA, contrastB,
                            CONTRAST_MIN_TP3);
                    if(reduced != null)
                        retColor = reduced;
                }
                return retColor;
            }
            
            // A blackish image gets white when white contrasts with the pane above 150 (a ratio of
            // 1.5), toned down when above about 5500; otherwise a darkened default color is
            // blended with the pane or with white.
            if(isColorBlackish(imgAvgBkColor)) {
                final int contrastA = scaledContrast(Color.WHITE, paneBkColor);
                if(contrastA > cutOff) {
                    retColor = Color.WHITE;
                    if(contrastA > CONTRAST_MAX) {
                        final int contrastB = scaledContrast(retColor, imgAvgBkColor);
                        final Color reduced = reduceMinContrast(Color.WHITE, paneBkColor, imgAvgBkColor, contrastA, contrastB,
                                CONTRAST_MAX);
                        if(reduced != null)
                            retColor = reduced;
                    }
                    return retColor;
                }
                if(isAlmostWhite(paneBkColor, false)) {
                    return blendColors(defColor.darker(), paneBkColor, 0.9f);
                }
                return blendColors(defColor.darker(), Color.WHITE, 0.75f);
            }
            
            // A blackish pane is the mirror case, judged by white's contrast with the image.
            if(isColorBlackish(paneBkColor)) {
                final int contrastB = scaledContrast(Color.WHITE, imgAvgBkColor);
                if(contrastB > cutOff) {
                    retColor = Color.WHITE;
                    if(contrastB > CONTRAST_MAX) {
                        final int contrastA = scaledContrast(retColor, paneBkColor);
                        final Color reduced = reduceMinContrast(Color.WHITE, paneBkColor, imgAvgBkColor, contrastA, contrastB,
                                CONTRAST_MAX);
                        if(reduced != null)
                            retColor = reduced;
                    }
                    return retColor;
                }
                if(isAlmostWhite(imgAvgBkColor, false)) {
                    return blendColors(defColor.darker(), imgAvgBkColor, 0.9f);
                }
                return blendColors(defColor.darker(), Color.WHITE, 0.75f);
            }
            
            // both backgrounds dark
            if(ptxTemp.x >= cutOff && ptxTemp2.x >= cutOff) {
                // Both backgrounds dark: white, toned down toward 850 when its smaller contrast is
                // at least 850.
                retColor = Color.WHITE;
                final int contrastA = scaledContrast(retColor, paneBkColor);
                final int contrastB = scaledContrast(retColor, imgAvgBkColor);
                if(Math.min(contrastA, contrastB) >= CONTRAST_MIN_DB2) {
                    final Color reduced = reduceMinContrast(Color.WHITE, paneBkColor, imgAvgBkColor, contrastA, contrastB,
                            CONTRAST_MIN_DB2);
                    if(reduced != null)
                        retColor = reduced;
                }
                return retColor;
            }
            
            // Brightness within 100 of each other: the default color is kept, toned down above
            // 1275, or replaced from black and white below 425.
            if(Math.abs(ptxTemp.x - ptxTemp2.x) < 100) {
                final int contrastA = scaledContrast(defColor, paneBkColor);
                final int contrastB = scaledContrast(defColor, imgAvgBkColor);
                final int minContrast = Math.min(contrastA, contrastB);
                retColor = defColor;
                if(minContrast > CONTRAST_MIN_TP3) {
                    final Color reduced = reduceMinContrast(defColor, paneBkColor, imgAvgBkColor, contrastA, contrastB,
                            CONTRAST_MIN_TP3);
                    if(reduced != null)
                        retColor = reduced;
                } else if(minContrast < CONTRAST_MIN) {
                    final Color local = driveFromBlackWhite(defColor, paneBkColor, imgAvgBkColor);
                    if(local != null)
                        retColor = local;
                }
                return retColor;
            }
            
            // Otherwise the search starts from a blend of pane and image, weighted by the pane's
            // share of the two inverted brightnesses, and the default color is tried first when
            // its average contrast is higher.
            final int contrastA_0 = scaledContrast(defColor, paneBkColor);
            final int contrastB_0 = scaledContrast(defColor, imgAvgBkColor);
            final int avgDef = (contrastA_0 + contrastB_0) / 2;
            final float fv = (float)ptxTemp.x / (ptxTemp.x + ptxTemp2.x);
            final Color startColor = blendColors(paneBkColor, imgAvgBkColor, fv);
            int contrastA = scaledContrast(startColor, paneBkColor);
            int contrastB = scaledContrast(startColor, imgAvgBkColor);
            final int avg1 = (contrastA + contrastB) / 2;
            if(avgDef > avg1) {
                final Color localColor = driveUpMinContrast(defColor, paneBkColor, imgAvgBkColor, contrastA_0, contrastB_0);
                if(localColor != null) {
                    retColor = localColor;
                    contrastA = scaledContrast(retColor, paneBkColor);
                    contrastB = scaledContrast(retColor, imgAvgBkColor);
                }
            }
            if(retColor == null) {
                final Color localColor = driveUpMinContrast(startColor, paneBkColor, imgAvgBkColor, contrastA, contrastB);
                if(localColor != null) {
                    retColor = localColor;
                    contrastA = scaledContrast(retColor, paneBkColor);
                    contrastB = scaledContrast(retColor, imgAvgBkColor);
                }
            }
            // When no step succeeded or the smaller contrast stays under 300, the black and white
            // strategy decides.
            if(retColor == null || Math.min(contrastA, contrastB) < CONTRAST_MIN_Q34)
                retColor = driveFromBlackWhite(defColor, paneBkColor, imgAvgBkColor);
            
            // make a nearly white watermark more opaque on light backgrounds
            if(retColor != null && isAlmostWhite(retColor, false) && retColor.getAlpha() < 255
                    && (isColorBlueish(paneBkColor) || isAlmostWhite(paneBkColor, false)
                        || isColorGreenish(paneBkColor) || isColorPinkish(paneBkColor))) {
                // A nearly white translucent result on light, blue, green or pink panes is made
                // more opaque, e.g. alpha 110 becomes (510 + 110)/3 = 206.
                final int newAlpha = (510 + retColor.getAlpha()) / 3;
                retColor = new Color(retColor.getRed(), retColor.getGreen(), retColor.getBlue(), newAlpha);
            }
            return retColor;
        }
        return getContrastedColor_BkOnly(defColor, paneBkColor);
    }
    
    // steps the color until its smaller contrast to both backgrounds rises enough
    private static Color driveUpMinContrast(final Color startColor, final Color paneBkColor, final Color imgBKColor,
            final int paneBKContrast, final int imgBKContrast) {
        // Returns startColor when its smaller contrast is already at least 531. Otherwise it takes
        // up to 30 steps, lighter first and darker when that fails. A step is accepted when the
        // smaller contrast rises and the larger one stays at or above originalMid.
        int minContrast = Math.min(paneBKContrast, imgBKContrast);
        if(minContrast >= CONTRAST_MIN_Q54)
            return startColor;
        
        final boolean oneIsBlack = isAlmostBlack(paneBkColor, false) || isAlmostBlack(imgBKColor, false);
        // Next to an almost black background the larger contrast must stay at least about 2960 (or
        // the average); otherwise at least min(425, average).
        final int originalMid = oneIsBlack ? Math.max(CONTRAST_MEAN, (paneBKContrast + imgBKContrast) / 2)
                : Math.min(CONTRAST_MIN, (paneBKContrast + imgBKContrast) / 2);
        final boolean stopAtWhite = !isAlmostBlack(startColor, true);
        boolean increasing = true;
        boolean opposite = false;
        int index = 0;
        int bestR = -1, bestG = -1, bestB = -1;
        int lastR = startColor.getRed();
        int lastG = startColor.getGreen();
        int lastB = startColor.getBlue();
        int tryCount = 30;
        int badRun = 0;
        int minNew = minContrast;
        boolean stopSearch = stopAtWhite ? isAlmostWhite(lastR, lastG, lastB, true)
                : isAlmostBlack(lastR, lastG, lastB, true);
        
        // Stops after 5 rejected steps in a row, on reaching white (or black for a black start),
        // or once the smaller contrast reaches 531.
        while(tryCount > 0 && badRun < 5 && !stopSearch && minNew < CONTRAST_MIN_Q54) {
            tryCount--;
            final int savedIndex = index;
            int newR = rgbValue(lastR, index++, true);
            int newG = rgbValue(lastG, index++, true);
            int newB = rgbValue(lastB, index++, true);
            final int newContrast1 = scaledContrast(paneBkColor, newR, newG, newB);
            final int newContrast2 = scaledContrast(imgBKColor, newR, newG, newB);
            int maxNew = Math.max(newContrast1, newContrast2);
            minNew = Math.min(newContrast1, newContrast2);
            boolean qualified = minNew > minContrast && maxNew >= originalMid;
            if(!qualified) {
                // try the other direction
                index = savedIndex;
                final int localR = rgbValue(lastR, index++, false);
                final int localG = rgbValue(lastG, index++, false);
                final int localB = rgbValue(lastB, index++, false);
                final int localContrast1 = scaledContrast(paneBkColor, localR, localG, localB);
                final int localContrast2 = scaledContrast(imgBKColor, localR, localG, localB);
                final int localminNew = Math.min(localContrast1, localContrast2);
                final int localmaxNew = Math.max(localContrast1, localContrast2);
                if(localminNew > minContrast && localmaxNew >= originalMid) {
                    newR = localR;
                    newG = localG;
                    newB = localB;
                    qualified = true;
                    minNew = localminNew;
                    maxNew = localmaxNew;
                }
            }
            if(qualified && minNew > minContrast) {
                bestR = newR;
                bestG = newG;
                bestB = newB;
            }
            if(qualified) {
                lastR = newR;
                lastG = newG;
                lastB = newB;
                minContrast = minNew;
                badRun = 0;
                stopSearch = stopAtWhite ? isAlmostWhite(lastR, lastG, lastB, true)
                        : isAlmostBlack(lastR, lastG, lastB, true);
            } else {
                badRun++;
                index++;
            }
        }
        // The last accepted step is returned with alpha 110, or null when no step was accepted.
        return (bestR >= 0) ? new Color(bestR, bestG, bestB, WMCOLOR_ALPHA_MIN) : null;
    }
    
    // steps the color until its smaller contrast to both backgrounds drops toward stopMinContrast
    private static Color reduceMinContrast(final Color startColor, final Color paneBkColor, final Color imgBKColor,
            final int paneBKContrast, final int imgBKContrast, final int stopMinContrast) {
        // Mirror of driveUpMinContrast: returns startColor when its smaller contrast is already at
        // or below stopMinContrast. Otherwise steps accepted while the smaller contrast falls and
        // the larger stays at or above originalMid; a step counts as best only while it stays at
        // or above stopMinContrast.
        int minContrast = Math.min(paneBKContrast, imgBKContrast);
        if(minContrast <= stopMinContrast)
            return startColor;
        
        final boolean oneIsBlack = isAlmostBlack(paneBkColor, false) || isAlmostBlack(imgBKColor, false);
        final int originalMid = oneIsBlack ? Math.max(CONTRAST_MEAN, (paneBKContrast + imgBKContrast) / 2)
                : Math.min(CONTRAST_MIN, (paneBKContrast + imgBKContrast) / 2);
        final boolean startedWhite = isAlmostWhite(startColor, true);
        final boolean startedBlack = isAlmostBlack(startColor, true);
        boolean increasing = true;
        boolean opposite = false;
        int index = 0;
        int bestR = -1, bestG = -1, bestB = -1;
        int lastR = startColor.getRed();
        int lastG = startColor.getGreen();
        int lastB = startColor.getBlue();
        int tryCount = 30;
        int badRun = 0;
        int minNew = minContrast;
        // Stops when a white start reaches black or a black start reaches white, besides the step
        // and rejection limits.
        boolean stopSearch = (startedWhite && isAlmostBlack(lastR, lastG, lastB, true))
                || (startedBlack && isAlmostWhite(lastR, lastG, lastB, true));
        
        while(tryCount > 0 && badRun < 5 && !stopSearch && minNew >= stopMinContrast) {
            tryCount--;
            final int savedIndex = index;
            int newR = rgbValue(lastR, index++, true);
            int newG = rgbValue(lastG, index++, true);
            int newB = rgbValue(lastB, index++, true);
            final int newContrast1 = scaledContrast(paneBkColor, newR, newG, newB);
            final int newContrast2 = scaledContrast(imgBKColor, newR, newG, newB);
            int maxNew = Math.max(newContrast1, newContrast2);
            minNew = Math.min(newContrast1, newContrast2);
            boolean qualified = minNew < minContrast && maxNew >= originalMid;
            if(!qualified) {
                // try the other direction
                index = savedIndex;
                final int localR = rgbValue(lastR, index++, false);
                final int localG = rgbValue(lastG, index++, false);
                final int localB = rgbValue(lastB, index++, false);
                final int localContrast1 = scaledContrast(paneBkColor, localR, localG, localB);
                final int localContrast2 = scaledContrast(imgBKColor, localR, localG, localB);
                final int localminNew = Math.min(localContrast1, localContrast2);
                final int localmaxNew = Math.max(localContrast1, localContrast2);
                if(localminNew < minContrast && localmaxNew >= originalMid) {
                    newR = localR;
                    newG = localG;
                    newB = localB;
                    qualified = true;
                    minNew = localminNew;
                    maxNew = localmaxNew;
                }
            }
            if(qualified && minNew < minContrast && minNew >= stopMinContrast) {
                bestR = newR;
                bestG = newG;
                bestB = newB;
            }
            if(qualified) {
                lastR = newR;
                lastG = newG;
                lastB = newB;
                minContrast = minNew;
                badRun = 0;
                stopSearch = (startedWhite && isAlmostBlack(lastR, lastG, lastB, true))
                        || (startedBlack && isAlmostWhite(lastR, lastG, lastB, true));
            } else {
                badRun++;
                index++;
            }
        }
        return (bestR >= 0) ? new Color(bestR, bestG, bestB, WMCOLOR_ALPHA_MIN) : null;
    }
    
    /**
     * Inverted brightness of the first default color seen, computed once, e.g. 70 for the default
     * watermark color.
     */
    static int defColorV = -1;
    /**
     * Shared scratch points that receive inverted brightness or contrast results from
     * IdealTextColor, IdealTextColor2 and driveContrastFromColor1.
     */
    static Point ptxTemp = new Point(-1, -1);
    static Point ptxTemp2 = new Point(-1, -1);
    
    /**
     *  Returns a watermark color that contrasts with the pane background only.
     *  Results are cached.
     */
    public static Color getContrastedColor_BkOnly(final Color defColor, final Color paneBkColor) {
        // Cached per pane color. Almost black or almost white panes get the default color. Red,
        // blue, pink and green panes, checked in that order, get the default color darkened by a
        // base rate plus the brighten rate. Other panes are adjusted by their text-color class,
        // and any result outside the contrast band is re-searched from black or white.
        final long packedLong = getColorKey(paneBkColor, null);
        if(usedColors.containsKey(packedLong))
            return usedColors.get(packedLong);
        
        if(defColorV < 0) {
            ptxTemp = new Point(-1, -1);
            IdealTextColor2(defColor, ptxTemp);
            defColorV = ptxTemp.x;
        }
        
        if(!isAlmostBlack(paneBkColor, false) && !isAlmostWhite(paneBkColor, false)) {
            Color retColor = null;
            boolean extremeColor = false;
            if(isColorRedish(paneBkColor)) {
                final int contrast1 = scaledContrast(defColor, paneBkColor);
                final float extra = 0.1f + getBrightenRate(contrast1);
                retColor = brighten(defColor, -extra);
                extremeColor = true;
            } else if(isColorBlueish(paneBkColor)) {
                final int contrast1 = scaledContrast(defColor, paneBkColor);
                final float extra = 0.25f + getBrightenRate(contrast1);
                retColor = brighten(defColor, -extra);
                extremeColor = true;
            } else if(isColorPinkish(paneBkColor)) {
                final int contrast1 = scaledContrast(defColor, paneBkColor);
                final float extra = 0.15f + getBrightenRate(contrast1);
                retColor = brighten(defColor, -extra);
                extremeColor = true;
            } else if(isColorGreenish(paneBkColor)) {
                final int contrast1 = scaledContrast(defColor, paneBkColor);
                final float extra = 0.15f + getBrightenRate(contrast1);
                retColor = brighten(defColor, -extra);
                extremeColor = true;
            }
            
            if(retColor == null) {
                final Color txColor1 = IdealTextColor2(paneBkColor, ptxTemp);
                retColor = defColor;
                // Panes whose inverted brightness is no more than an eighth of the default's keep
                // the default color, e.g. with a default value of 70 that is 8 or less.
                if(ptxTemp.x > defColorV / 8) {
                    if(txColor1 == null) {
                        final int contrast1 = scaledContrast(defColor, paneBkColor);
                        if(contrast1 >= CONTRAST_MIN && contrast1 <= CONTRAST_MAX) {
                            retColor = defColor;
                        } else {
                            final float extra = 0.05f + getBrightenRate(contrast1);
                            retColor = brighten2(defColor, (ptxTemp.x > 105) ? extra : -extra, WMCOLOR_ALPHA_MIN2);
                        }
                    } else if(txColor1 == Color.WHITE) {
                        // White-text panes brighten in proportion to how much darker they are than
                        // the default: a pane value of 175 with a default of 70 gives (175 - 70) /
                        // (4 x 185), about 0.14.
                        final float fr = (float)(ptxTemp.x - defColorV) / (4 * (255 - defColorV));
                        retColor = brighten(defColor, fr);
                    } else if(txColor1 == Color.BLACK) {
                        // Black-text panes darken by value / (4 x default), e.g. 55 / 280, about
                        // 0.2.
                        final float fr = (float)ptxTemp.x / (4 * defColorV);
                        retColor = brighten(defColor, -fr);
                    }
                }
            }
            
            final int contrast2 = (retColor != null) ? scaledContrast(retColor, paneBkColor) : 0;
            // A contrast outside [425, about 5500], or one of at most about 2120 on a colored
            // pane, is redone from the ideal text color.
            if(contrast2 < CONTRAST_MIN || contrast2 > CONTRAST_MAX || (extremeColor && contrast2 <= CONTRAST_MEAN23)) {
                final Color txColor = IdealTextColor(paneBkColor, ptxTemp);
                retColor = driveContrastFromColor1(txColor, paneBkColor, ptxTemp, new IContrastsTest() {
                    public boolean improving(int oldContrast, int newContrast, int direction) {
                        final boolean q1 = Graph2D.qualified(oldContrast, newContrast, direction);
                        return newContrast >= CONTRAST_MIN && q1;
                    }
                });
                // On colored panes with a final contrast below about 2120, the opposite extreme is
                // searched too, and the result with the higher final contrast wins.
                if(extremeColor && ptxTemp.x < CONTRAST_MEAN23) {
                    // try starting from the opposite extreme as well
                    final int contrast3 = ptxTemp.x;
                    final Color otherTxColor = (txColor == Color.WHITE) ? Color.BLACK : Color.WHITE;
                    final Color retColor2 = driveContrastFromColor1(otherTxColor, paneBkColor, ptxTemp,
                            new IContrastsTest() {
                        public boolean improving(int oldContrast, int newContrast, int direction) {
                            final boolean q1 = Graph2D.qualified(oldContrast, newContrast, direction);
                            return newContrast >= CONTRAST_MIN && q1;
                        }
                    });
                    if(ptxTemp.x > contrast3)
                        retColor = retColor2;
                }
                if(retColor == null)
                    retColor = txColor;
            }
            
            // Results for colored panes get an alpha of at least 130.
            if(extremeColor && retColor != null && retColor.getAlpha() < WMCOLOR_ALPHA_MIN2)
                retColor = new Color(retColor.getRed(), retColor.getGreen(), retColor.getBlue(), WMCOLOR_ALPHA_MIN2);
            
            usedColors.put(packedLong, retColor);
            return retColor;
        }
        
        usedColors.put(packedLong, defColor);
        return defColor;
    }
    
    // steps the color while the verifier accepts each change; the final contrast is stored in ptx.x
    static Color driveContrastFromColor1(final Color startColor, final Color paneBkColor, final Point ptx,
            final IContrastsTest verifier) {
        // Starts from startColor, darkening when it is nearly white, brightening when it is nearly
        // black, and otherwise following IdealTextColor. Each step tries the other direction when
        // the verifier rejects it. Up to 20 more steps run while steps are accepted, the contrast
        // is outside the stop band and the color hasn't reached its limit.
        int contrast = scaledContrast(startColor, paneBkColor);
        final int direction = getDirection(contrast);
        final boolean increasing;
        if(isAlmostWhite(startColor, false)) {
            increasing = false;
        } else if(isAlmostBlack(startColor, false)) {
            increasing = true;
        } else {
            increasing = IdealTextColor(startColor, ptxTemp) == Color.WHITE;
        }
        final boolean opposite = !increasing;
        int index = 0;
        int lastR = startColor.getRed();
        int lastG = startColor.getGreen();
        int lastB = startColor.getBlue();
        int newR = rgbValue(lastR, index++, increasing);
        int newG = rgbValue(lastG, index++, increasing);
        int newB = rgbValue(lastB, index++, increasing);
        int newContrast = scaledContrast(paneBkColor, newR, newG, newB);
        boolean qualified = verifier.improving(contrast, newContrast, direction);
        if(!qualified) {
            final int localR = rgbValue(lastR, index++, opposite);
            final int localG = rgbValue(lastG, index++, opposite);
            final int localB = rgbValue(lastB, index++, opposite);
            final int localContrast = scaledContrast(paneBkColor, localR, localG, localB);
            if(verifier.improving(contrast, localContrast, direction)) {
                newR = localR;
                newG = localG;
                newB = localB;
                newContrast = localContrast;
                qualified = true;
            }
        }
        // The first step's color is kept even when rejected; when its contrast is at least 300 it
        // is still returned below.
        lastR = newR;
        lastG = newG;
        lastB = newB;
        ptx.x = newContrast;
        boolean hasQualified = qualified;
        int tryCount = 20;
        boolean stopSearch = stopSearch1(newContrast, direction);
        // The limit is white when the contrast needs to fall and black otherwise.
        boolean atLimit = (direction >= 1) ? isAlmostWhite(newR, newG, newB, true) : isAlmostBlack(newR, newG, newB, true);
        
        while(qualified && tryCount > 0 && !stopSearch && !atLimit) {
            contrast = newContrast;
            tryCount--;
            newR = rgbValue(lastR, index++, increasing);
            newG = rgbValue(lastG, index++, increasing);
            newB = rgbValue(lastB, index++, increasing);
            newContrast = scaledContrast(paneBkColor, newR, newG, newB);
            qualified = verifier.improving(contrast, newContrast, direction);
            if(!qualified) {
                final int localR = rgbValue(lastR, index++, opposite);
                final int localG = rgbValue(lastG, index++, opposite);
                final int localB = rgbValue(lastB, index++, opposite);
                final int localContrast = scaledContrast(paneBkColor, localR, localG, localB);
                if(verifier.improving(contrast, localContrast, direction)) {
                    newR = localR;
                    newG = localG;
                    newB = localB;
                    newContrast = localContrast;
                    qualified = true;
                }
            }
            stopSearch = stopSearch1(newContrast, direction);
            atLimit = (direction >= 1) ? isAlmostWhite(newR, newG, newB, true) : isAlmostBlack(newR, newG, newB, true);
            if(qualified) {
                lastR = newR;
                lastG = newG;
                lastB = newB;
                ptx.x = newContrast;
            }
        }
        // The last accepted color gets alpha 110; null only when nothing was accepted and the
        // contrast is below 300.
        if(!hasQualified && newContrast >= CONTRAST_MIN_Q34)
            hasQualified = true;
        return hasQualified ? new Color(lastR, lastG, lastB, WMCOLOR_ALPHA_MIN) : null;
    }

    /**
     * The graph's devices whose status lies in one band, kept up to date by the graph.
     */
    private static final class StatusListModel extends DeviceListModel {
        /**
         * Inclusive band of statuses a device must lie in to be listed.
         */
        private final int minStatus;
        private final int maxStatus;
        
        StatusListModel(final int minStatus, final int maxStatus) {
            // The graph itself hears of the devices' changes, so nothing is forwarded.
            super(evt -> { });
            this.minStatus = minStatus;
            this.maxStatus = maxStatus;
        }
        
        /**
         * Lists a device whose status is in the band and which is neither acknowledged nor in
         * maintenance, and removes any other.
         */
        void update(final Device d) {
            final int status = d.getStatus();
            if(status >= minStatus && status <= maxStatus && !d.isAck() && !d.inMaintenanceMode())
                add(d);
            else
                remove(d);
        }
    }
}
