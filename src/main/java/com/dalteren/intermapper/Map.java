/*
 * Displays one server-side network map as an interactive Swing graph view, keeps it in step with
 * its server connection, and manages the status popups and dialogs opened from it. Server updates
 * arrive through handleKaliUpdate, are moved onto the event dispatch thread, and
 * handleKaliUpdateInEDT applies each update type to the vertices and edges named in a
 * comma-separated ID list, or forwards it to a registered table or attribute listener.
 * enableBridging can buffer updates before the regular updater exists, and setUpdateListener
 * replays that buffer before registering the map itself. Name, editability, editing and enabled
 * flags live in a shared MapState whose changes are mirrored back onto the map and refired as
 * property changes. loadPopupWindow starts a delayed transient PopupWindow that the user can drag
 * out into a lasting dialog, and open dialogs and their sizes are saved to and restored from user
 * preferences per map.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.IJFXStatusPaneBase;
import com.dalteren.gui.ScrollPaneController;
import com.dalteren.gui.StatusPaneBase;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.GenericUndoManager;
import com.dalteren.gui.swing.IMMLPane;
import com.dalteren.gui.swing.IMMLToTablePane;
import com.dalteren.gui.swing.MenuBuilder;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.chart.ChartManager;
import com.dalteren.intermapper.graph.graph2d.Device;
import com.dalteren.intermapper.graph.graph2d.Edge2D;
import com.dalteren.intermapper.graph.graph2d.Edge2DProxy;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2DProxy;
import com.dalteren.intermapper.graph.graph2d.mouse.Edge2DMouseListener;
import com.dalteren.intermapper.graph.graph2d.mouse.Graph2DDragScrollTask;
import com.dalteren.intermapper.graph.graph2d.mouse.Graph2DMenuTask;
import com.dalteren.intermapper.graph.graph2d.mouse.Graph2DMouseTask;
import com.dalteren.intermapper.graph.graph2d.mouse.Graph2DSelectTask;
import com.dalteren.intermapper.graph.graph2d.mouse.Vertex2DMouseListener;
import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShape;
import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShapeFactory;
import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShapeWire;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;
import com.dalteren.intermapper.notify.Notification;
import com.dalteren.intermapper.notify.NotificationManager;
import com.dalteren.intermapper.sound.SoundSet;
import com.dalteren.intermapper.vertexlist.DeviceListToolBar;
import com.dalteren.intermapper.vertexlist.map.MapDeviceList;
import com.dalteren.intermapper.vertexlist.map.MapDeviceListFactory;
import com.dalteren.intermapper.vertexlist.map.MapDeviceSubList;
import com.dalteren.intermapper.xml.TableInfo;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEdit;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.kali.KaliUpdateParser;
import com.dalteren.util.Version;
import com.dalteren.util.logging.ProfileDetailLogger;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.MouseInputAdapter;
import javax.swing.undo.UndoableEdit;

/**
 * Acts as its own KaliEventListener for server updates and responses, and as a PrefsSavable whose
 * preference node is always named "map".
 */
public class Map extends Graph2D implements KaliEventListener, PrefsSavable {

	public static final Insets AUTOSCROLL_INSETS = new Insets(5, 5, 5, 5);

	/**
	 * Milliseconds between loadPopupWindow starting popupTimer and the timer opening the popup
	 * window; the timer fires once and does not repeat.
	 */
	private static final int POPUP_DELAY = 450;
	
	/**
	 * Initial delay of statusTimer before the status line is cleared; clearStatus replaces it with
	 * the delay the caller asks for.
	 */
	private static final int CLEARER_DELAY = 1000;
	
	/**
	 * Pixels by which loadPopupWindow moves the requested location up and to the left, so a
	 * request at (100, 200) places the popup at (90, 190).
	 */
	public static final int STATUS_WINDOW_OFFSET = 10;
	
	/**
	 * Default mouse cursor used when an action is not being performed.
	 */
	public static final Cursor DEFAULT_CURSOR =
			Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

    /**
     * Last known size and scroll viewport of the dialog for each target, filled when a dialog
     * closes or when saved dialogs are loaded, read by createPopupDialog for dialogs not torn from
     * the popup window, and emptied by closePopups.
     */
    private final java.util.Map<Object, PopupDialogGeometry> targetDialogGeometry;
	
    /**
     * Pairs a dialog size with its scroll viewport size; viewportBounds is null when the window
     * offered no viewport or the preferences held no scroll size.
     */
    private static class PopupDialogGeometry {
    	private Dimension size;
    	private Dimension viewportBounds;
    	
    	public PopupDialogGeometry(Dimension size, Dimension viewportBounds) {
    		this.size = size;
    		this.viewportBounds = viewportBounds;
    	}
    }
    
	/**
	 * Update types this map registers for in setUpdateListener and unregisters in
	 * removeUpdateListener; a type listed here without a branch in handleKaliUpdateInEDT is
	 * received and then ignored.
	 */
	private static final int [] UPDATES = new int [] {
		KaliUpdate.ACKNOWLEDGE,
		KaliUpdate.UNACKNOWLEDGE,
		KaliUpdate.MAINTENANCE,
		KaliUpdate.STATUS_CHANGE,
		KaliUpdate.ANTS_CHANGE,
		KaliUpdate.LINE_CHANGE,
		KaliUpdate.HALO_CHANGE,
		KaliUpdate.MARK_CHANGE,
		KaliUpdate.NOTIFY,
		KaliUpdate.TRANSLATE,
		KaliUpdate.ADD_VERTEX,
		KaliUpdate.REMOVE_VERTEX,
		KaliUpdate.ADD_EDGE,
		KaliUpdate.REMOVE_EDGE,
		KaliUpdate.SHOW_VERTEX,
		KaliUpdate.HIDE_VERTEX,
		KaliUpdate.SHOW_LABEL,
		KaliUpdate.HIDE_LABEL,
		KaliUpdate.ORIGIN_CHANGE,
		KaliUpdate.COLOR_CHANGE,
		KaliUpdate.LABEL_POS_CHANGE,
		KaliUpdate.FONT_CHANGE,
		KaliUpdate.LABEL_CHANGE,
		KaliUpdate.SHAPE_CHANGE,
		KaliUpdate.WIRE_RESIZE,
		KaliUpdate.SHOW_EDGE,
		KaliUpdate.HIDE_EDGE,
		KaliUpdate.MOVE_EDGE,
		KaliUpdate.ADD_REFERENCE,
		KaliUpdate.REMOVE_REFERENCE,
		KaliUpdate.URL_CHANGE,
		KaliUpdate.BADGE_CHANGE,
		KaliUpdate.POLL_CHANGE,
		KaliUpdate.SHADOW_CHANGE,
		KaliUpdate.COLLECTION_CHANGE,
		KaliUpdate.BENCHMARKS_CHANGE,
		KaliUpdate.TABLE_DATA,
		KaliUpdate.TABLE_CHANGE,
		KaliUpdate.TABLE_CLOSE,
		KaliUpdate.ATTRIBUTE_CHANGE,
		KaliUpdate.IMID_CHANGE,
	};
	
	// The updates to re-play after initial queries complete
	private static final int [] BRIDGED_UPDATES = UPDATES;

	/**
	 * Buffer filled by bridgingListener while bridgingState is true; setUpdateListener plays it
	 * back in arrival order and then empties it.
	 */
	private final List<KaliUpdate> updatesToReplay = new ArrayList<KaliUpdate>();
	
	/**
	 * Collects updates only while bridging is on and skips empty ones; responses need no handling
	 * because this listener only buffers.
	 */
	private final KaliEventListener bridgingListener = new KaliEventListener() {
		
		public final void handleKaliResponse(KaliResponse event) {
			// Empty
		}

		public void handleKaliUpdate(KaliUpdate event) {
			if (bridgingState && ! event.isEmpty()) {
				updatesToReplay.add(event);
			}
		}
	};
	
	/**
	 * True from enableBridging until setUpdateListener runs with a server; it stops enableBridging
	 * from registering the bridging listener a second time.
	 */
	private boolean bridgingState = Boolean.FALSE;

	/**
	 * Only acts on the event dispatch thread and when not already bridging, so a call from another
	 * thread is ignored rather than deferred. The listener is registered on the given connection,
	 * while setUpdateListener later removes it from the map's current server field.
	 */
	public final void enableBridging(IMConnection connection) {
		if (SwingUtilities.isEventDispatchThread() && ! bridgingState) {
			connection.registerUpdater(
					getID(), BRIDGED_UPDATES, bridgingListener);
			bridgingState = Boolean.TRUE;
		}
	}
	
	/**
	 * One WindowListener shared by every popup dialog; on close it records the dialog's geometry,
	 * releases its popup info and drops it from the child window list.
	 */
	protected final WindowListener dialogListener = new PopupDialogListener();
	
	// The MapState instance matching this map
	protected final MapState mapState;
	
	/**
	 * Changed through setServer and set to null at the end of dispose; a null value means no
	 * updater is registered and edits are not sent.
	 */
	private IMConnection server;

	/**
	 * Listeners keyed by table ID for table updates; each key replaces any earlier listener for
	 * it, and as a TreeMap with natural ordering the keys must be mutually comparable and
	 * non-null.
	 */
	private final java.util.Map<Object, KaliEventListener> tableListeners =
			new TreeMap<Object, KaliEventListener>();
	/**
	 * Listeners for attribute updates, keyed by vertex ID, device string, "attribute_device" for
	 * notify lists, or attribute name, in the lookup order used by the ATTRIBUTE_CHANGE branch.
	 */
	private final java.util.Map<Object, KaliEventListener> attributeListeners =
			new TreeMap<Object, KaliEventListener>();

	private final PopupListener popupListener = new PopupListener();
	
	private final Vertex2DMouseListener vertexMouseListener =
			new Vertex2DMouseListener(this);

	/**
	 * Timer action that clears both the status text and the busy flag, which also restores the
	 * default cursor if the map was busy.
	 */
	private final ActionListener statusClearer = new ActionListener() {

		public final void actionPerformed(ActionEvent e) {
			setStatus(null, false);
		}
	};

	/**
	 * Made single-shot in the constructor, so each start clears the status once.
	 */
	private final Timer statusTimer = new Timer(CLEARER_DELAY, statusClearer);
	
	private final ChartManager chartManager;
	
	/**
	 * Single-shot timer started by loadPopupWindow and stopped by releasePopupWindow; its action
	 * opens popupWin.
	 */
	private final Timer popupTimer;
	
	/**
	 * Current drag, selection or pan task; it is painted over the graph in paint, suppresses full
	 * animation in animate, and is cleared by mouse press, release or the Escape action.
	 */
	protected Graph2DMouseTask mouseTask;
	
	protected KaliEventListener resyncListener;
	
	// The parent Window. Cached as an optimization.
	protected Reference<Window> parentWindow;
	
	/**
	 * Created in addNotify, rebuilt there when the parent window changes, and set to null in
	 * dispose.
	 */
	protected PopupWindow popupWin;
	
	private Edge2DMouseListener edgeMouseListener;
	
	private MyMouseListener mMouseListener;
	

	private StatusRenderer statusRenderer;
	private String mapStatusText;
	
	/**
	 * Last busy flag passed to setStatus; the cursor is only switched when the flag flips.
	 */
	private boolean lastBusy = false;

    /**
     * Child windows in the order they were added, created lazily on the first addChildWindow and
     * set back to null by closePopups.
     */
    private LinkedList<Window> popups;
   
    /**
     * Last context point in unscaled map coordinates, set by showPopupMenu and the Shift+F10
     * action and published as the "context-point" property.
     */
    private int contextX;
    private int contextY;
    
    /**
     * Constructs a new <code>Map</code> doc object.
     * 
     * @param id the unique identifier for this doc object
     */
    public Map(Object serverID, Object id, Object imid) {
    	super(id, imid);

		// Created before the chart manager because createChartManager reads the server ID from
		// mapState.
		mapState = MapState.createMapState(serverID, id, null, null);
    	chartManager = createChartManager();
        targetDialogGeometry = new HashMap<Object, PopupDialogGeometry>();
    	
		// The timer action assumes popupWin is set, as loadPopupWindow, the only starter here,
		// already uses it; if open() does not make the popup visible, a wait cursor stays until
		// releasePopupWindow or setStatus resets it.
		popupTimer = new Timer(POPUP_DELAY, new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
		        popupWin.open();
		        if (! popupWin.isVisible()) {
			        setCursor(Cursor.getPredefinedCursor(
			        		Cursor.WAIT_CURSOR));
		        }
			}
		});

		// A single firing per loadPopupWindow call; a repeating timer would keep reopening the
		// popup.
		popupTimer.setRepeats(false);
		
		statusTimer.setRepeats(false);
		
		// From here on, every MapState change is copied back onto this map and refired as a
		// property change of the map.
		mapState.addPropertyChangeListener(new MapStatePropertyProxy());
    }

    /**
     * Null is ignored and an action already in the list (by identity, not equals) is not added
     * twice; the list is created on first use.
     */
    public void addPreEditAction(PreMapEditAction action) {
    	if (action != null) {
    		if (preEditActions == null) {
    			preEditActions = new ArrayList<PreMapEditAction>();
    			preEditActions.add(action);
    		} else if (preEditActions.size() == 0) {
    			preEditActions.add(action);
    		} else {
    			boolean existed = false;
    			for (PreMapEditAction act : preEditActions) {
    				if (act == action) {
    					existed = true;
    					break;
    				}
    			}
    			if (! existed) {
        			preEditActions.add(action);
    			}
    		}
    	}
    }
    
    /**
     * Removes the first entry identical to the argument; the loop breaks right after removing so
     * the iterator is not advanced over a list it did not modify.
     */
    public void removePreEditAction(PreMapEditAction action) {
    	PreMapEditAction act;
    	if (action != null && preEditActions != null && preEditActions.size() > 0) {
    		for (Iterator iterator = preEditActions.iterator(); iterator.hasNext();) {
				act = (PreMapEditAction) iterator.next();
				if (act == action) {
					preEditActions.remove(act);
					break;
				}
			}
    	}
    }
    
	/**
	 * Replaces any existing map mouse listener, building the new one through the overridable
	 * getMapMouseListener, and registers it for both button and motion events.
	 */
	protected final void addMouseListener() {
		if (mMouseListener != null) {
			removeMouseListener();
		}

		mMouseListener = getMapMouseListener(
				getEdgeMouseListener(), dialogListener);
        addMouseListener(mMouseListener);
        addMouseMotionListener(mMouseListener);
	}
	
	/**
	 * Leaves mMouseListener null so setEnabled(true) knows to add a new one; removing a null
	 * listener is a no-op in AWT.
	 */
	protected final void removeMouseListener() {
        removeMouseListener(mMouseListener);
        removeMouseMotionListener(mMouseListener);
        mMouseListener = null;
	}
    
	/**
	 * Runs each time the map joins a component hierarchy, re-adding the mouse listener and
	 * checking whether the owning window changed.
	 */
	public final void addNotify() {
		super.addNotify();
		
        addMouseListener();

		Window newParentWindow =
				SwingUtilities.windowForComponent(getParent());

		// A parent that is not a JFrame is stored as a null referent, so the cast to Frame in
		// createPopupDialog only ever sees a JFrame or null.
		if (parentWindow == null ||
				parentWindow.get() != newParentWindow) {
			if (! (newParentWindow instanceof JFrame)) {
				newParentWindow = null;
			}

			parentWindow = new WeakReference<Window>(newParentWindow);

			// The popup window belongs to the old owner, so it is dropped here and rebuilt below
			// with the new one.
			popupWin = null;
		}
		
		if (popupWin == null) {
	        popupWin = new PopupWindow(
	                (parentWindow != null ? parentWindow.get() : null),
	                chartManager, popupListener, getID());
		}
	}
	
	/**
	 * Removes the map's mouse listener before the component leaves the hierarchy; addNotify adds
	 * it back.
	 */
	public final void removeNotify() {
		removeMouseListener();
	
		super.removeNotify();
	}
	
    /**
     * Tears down in a fixed order: unregisters from the server, saves and closes dialogs, disposes
     * the popup window later on the event thread, drops listeners and key bindings, then releases
     * the chart manager and server.
     */
    public void dispose() {
    	// Updater removal needs the map ID, so a map that never got an ID only reports its
    	// closing.
    	if (server != null) {
            server.mapClosed(this);
            if (getID() != null) {
	            removeUpdateListener();
            }
    	}
        // Runs before popupWin is cleared so dialog positions are written to preferences while the
        // window hierarchy still exists.
        closePopups();
    	if (popupWin != null) {
	        if (popupWin.isVisible()) {
	        	closePopupWin();
	        } else {
	    		popupWin.close();
	        }
	        // Detaches the shared popup listener from the glass pane, then defers dispose to a
	        // later event-thread turn so events already queued for the window still find it
	        // intact.
	        Component p = popupWin.getRootPane().getGlassPane();
	        p.removeMouseListener(popupListener);
	        p.removeMouseMotionListener(popupListener);
	        final Window w = popupWin;
	        popupWin = null;
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					w.dispose();
				}
			});
    	}
        tableListeners.clear();
        attributeListeners.clear();
        // Clears the device list so it no longer refers to this map's devices.
        getDeviceListModel().setMapDeviceList(null);
        super.dispose();
        removeMouseListener();
        getActionMap().remove("context-menu");
        // Undoes the bindings that setActions installed for Escape, Cmd/Ctrl+Escape, the
        // context-menu key and Shift+F10.
        InputMap m = getInputMap(WHEN_IN_FOCUSED_WINDOW);
        m.remove(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
        m.remove(KeyStroke.getKeyStroke(
				KeyEvent.VK_ESCAPE, (CUtils.isMac ?
						KeyEvent.META_MASK : KeyEvent.CTRL_MASK)));
        m.remove(KeyStroke.getKeyStroke(KeyEvent.VK_CONTEXT_MENU, 0));
        m.remove(KeyStroke.getKeyStroke(KeyEvent.VK_F10, KeyEvent.SHIFT_MASK));
        // Passing null replaces the action map with an empty one and drops the vertex listener's
        // actions.
        setActions(null);
        chartManager.dispose();
        server = null;
    }
    
    /**
     * Returns false when there is no server; otherwise the connection decides from the map ID.
     */
    public final boolean isDetectionMap() {
    	IMConnection connection = getServer();
    	return (connection != null ? connection.isDetectionMap(getID()) :
    		Boolean.FALSE);
    }
    
    /**
     * Only touches windows that exist and are hidden, so an already visible dialog is not shown
     * again.
     */
    private void showChildWindow(Window w) {
        if (w != null && ! w.isVisible()) {
            w.setVisible(true);
        }
    }
    
    /**
     * Shows charts and tracked popup dialogs again; the transient popupWin is not reopened here.
     */
    public void showChildWindows() {
    	chartManager.showCharts();
    	if (popups != null) {
    		Iterator<Window> itr = popups.iterator();
    		while (itr.hasNext()) {
				showChildWindow(itr.next());
			}
    	}
    }
    
    private void hideChildWindow(Window w) {
        w.setVisible(false);
    }
    
    /**
     * Hides the transient popup, charts and tracked dialogs without disposing them, so
     * showChildWindows can restore them.
     */
    public void hideChildWindows() {
        if (popupWin != null) {
        	popupWin.setVisible(false);
        }
    	chartManager.hideCharts();
    	if (popups != null) {
    		Iterator<Window> itr = popups.iterator();
    		while (itr.hasNext()) {
				hideChildWindow(itr.next());
			}
    	}
    }
    
    /**
     * The mouse task is painted after the graph so selection rectangles and similar feedback lie
     * on top.
     */
    public final void paint(Graphics g) {
    	super.paint(g);  // First layer which can be drawn to
    	if (mouseTask != null) {
    		mouseTask.paint(g);
    	}
    }
    
    public void setUndoManager(GenericUndoManager undoManager) {
    	addUndoableEditListener(undoManager);
    }
    
	public final void fireEdit(KaliEdit edit) {
		fireEdit(edit, null);
	}
    
    /**
     * Without a connected server the edit is dropped and no listener is called; without an
     * explicit listener, getKaliEditListener supplies one built from the edit's error text.
     */
    public void fireEdit(KaliEdit edit, KaliEventListener editListener) {
    	IMConnection conn = getServer();
    	if (conn != null && conn.isConnected()) {
    	    if (editListener == null) {
                editListener = getKaliEditListener(edit);
    	    }
            conn.sendEdit(edit, editListener);
        }
	}
    
    public final void postEdit(UndoableEdit e) {
    	postEdit(e, null);
    }
    
	public void postEdit(UndoableEdit e, KaliEventListener listener) {
        super.postEdit(e);
	}
    
    public void setEditable(boolean editable) {
    	mapState.setEditable(Boolean.FALSE);
    }
    
    public final boolean isEditable() {
    	return mapState.isEditable();
    }
    
    public void acquireEditLock() {
    }
    
    /**
     * Runs the pre-edit actions only when the editing flag really changes, with the old and new
     * values in that order.
     */
    private void handlePredEditActions(boolean oldEdit, boolean newEdit) {
    	if (oldEdit != newEdit) {
    			if (preEditActions != null && preEditActions.size() > 0) {
    				for (PreMapEditAction act : preEditActions) {
    					act.beforeMapEditChange(oldEdit, newEdit);
    				}
    			}
    	}
    	
    }
    
    /**
     * Pre-edit actions are told before the server lock is released, and editing is turned off only
     * after the release request.
     */
    public void releaseEditLock() {
        if (isEditing()) {
        	handlePredEditActions(Boolean.TRUE, Boolean.FALSE);
            getServer().releaseLock(this);
            setEditing(Boolean.FALSE);
        }
    }
    
	public final boolean isConnected() {
		return mapState.isConnected();
	}
	
    /**
     * A request to connect is downgraded to false unless a server exists and reports itself
     * connected; a request to disconnect passes straight through.
     */
    public final void setConnected(boolean connected) {
    	if (connected) {
        	IMConnection s = getServer();
        	connected = (s != null && s.isConnected());
    	}
		mapState.setConnected(connected);
    }
    
    public void setEditing(boolean editing) {
    	mapState.setEditing(Boolean.FALSE);
    }
    
    public boolean isEditing() {
    	return mapState.isEditing();
    }
    
    /**
     * While a mouse task is running, full animation is suppressed so it does not fight the drag or
     * selection feedback.
     */
    public final void animate(boolean animateAll, boolean animateVertices) {
    	super.animate((mouseTask == null) && animateAll, animateVertices);
    }
    
	/**
	 * Background vertices get no mouse listeners, so they neither select nor drag.
	 */
	public void addVertex(Vertex2D vertex) {
		super.addVertex(vertex);
		if(vertex.getType() != Vertex2D.BACKGROUND) {
			MouseInputAdapter mouseListener = getVertexMouseListener();
			vertex.addMouseListener(mouseListener);
			vertex.addMouseMotionListener(mouseListener);
		}
	}

	/**
	 * Clears the drop target and detaches the listeners before the graph removes the vertex,
	 * mirroring addVertex.
	 */
	public void removeVertex(Vertex2D vertex) {
		vertex.setDropTarget(null);
		if(vertex.getType() != Vertex2D.BACKGROUND) {
		MouseInputAdapter mouseListener = getVertexMouseListener();
			vertex.removeMouseListener(mouseListener);
			vertex.removeMouseMotionListener(mouseListener);
		} 
		super.removeVertex(vertex);
	}
	
	private void disposeWindow(Window w) {
		w.setVisible(false);
		w.dispose();
	}
	
    /**
     * Saves the dialog list first, forgets stored geometry, disposes dialogs from newest to oldest
     * and leaves popups null.
     */
    private void closePopups() {
        if (popups != null) {
        	savePopups();
        	targetDialogGeometry.clear();
        	while (! popups.isEmpty()) {
        		disposeWindow(popups.removeLast());
        	}
        	popups = null;
        }
    }
    
    /**
     * Only popups that are Windows are tracked as child windows.
     */
    private void addPopupDialog(IMPopup dialog) {
		if (dialog instanceof Window) {
        	addChildWindow((Window) dialog);
		}
    }
    
    public void addChildWindow(Window win) {
    	if (popups == null) {
    		popups = new LinkedList<Window>();
    	}
    	popups.add(win);
    }

    /**
     * Stops tracking the dialog and clears its target so getPopupDialog no longer matches it.
     */
    private void removePopupDialog(IMPopup dialog) {
		if (dialog instanceof Window) {
			removeChildWindow((Window) dialog);
		}
		dialog.setTarget(null);
    }
    
    public void removeChildWindow(Window win) {
    	if (popups != null) {
    		popups.remove(win);
    	}
    }
    
    /**
     * Registering again for the same target replaces the earlier listener.
     */
    public void addTableListener(Object target, KaliEventListener listener) {
    	tableListeners.put(target, listener);
    }
    
    public void removeTableListener(Object target) {
    	tableListeners.remove(target);
    }
    
    public final void addAttributeListener(Object target, KaliEventListener listener) {
    	attributeListeners.put(target, listener);
    }
    
    public final void removeAttributeListener(Object target) {
    	attributeListeners.remove(target);
    }

    /**
     * Closes any visible popup first, shifts the caller's Point in place by STATUS_WINDOW_OFFSET,
     * asks the status pane factory to fill the popup when connected, and starts the delay timer;
     * the popup opens only when popupTimer fires.
     */
    public PopupWindow loadPopupWindow(Point popupLocation, Object target) {
    	if (popupWin.isVisible()) {
    		closePopupWin();
    	}
        popupLocation.translate(-STATUS_WINDOW_OFFSET, -STATUS_WINDOW_OFFSET);
        PopupWindow popup = popupWin;
        popup.setTarget(target);
        popup.setPopupLocation(popupLocation);
        IMConnection conn = getServer();
        if (conn != null && conn.isConnected()) {
                StatusPaneFactory.getInstance(conn.getHashString(),
                        getID()).openPopupInfo(
                                (target != null ? target.toString() : ""),
                                popup);
        }
        popupTimer.start();
        return popup;
    }

    /**
     * If the timer is still running or the popup is not visible, the pending popup is cancelled
     * and closed; if it is visible and the release point lies outside it while a drag outline
     * exists, the popup becomes a dialog; otherwise it closes. Returns true only when the timer
     * had already fired.
     */
    protected boolean releasePopupWindow(Point mousePoint, Window dragOutline) {
		boolean timer = popupTimer.isRunning();
		boolean popupVisible = ((popupWin != null) && popupWin.isVisible());
        setCursor(getDefaultCursor());
        if (timer || ! popupVisible) {
        	popupTimer.stop();
    		if (popupWin != null) {
    			closePopupWin();
        	}
        } else if (popupVisible) {
			// The copy keeps the caller's screen point unchanged while it is converted into popup
			// coordinates.
			Point loc = mousePoint.getLocation();
			SwingUtilities.convertPointFromScreen(loc, popupWin);
			if (! popupWin.contains(loc) && dragOutline != null) {
				changePopupToDialog(popupWin, dragOutline, mousePoint);
			} else {
				closePopupWin();
			}
        }
        return (! timer);
    }

    /**
     * Returns the first tracked IMPopup window whose target equals the given one, or null for a
     * null target or no tracked windows.
     */
    private Window getPopupDialog(Object target) {
    	Window result = null;
    	if (target != null && popups != null) {
    		Iterator<Window> itr = popups.iterator();
    		while (result == null && itr.hasNext()) {
				Window win = itr.next();
				if ((win instanceof IMPopup) &&
						target.equals(((IMPopup) win).getTarget())) {
					result = win;
				}
			}
    	}
		return result;
    }
    
    /**
     * Public entry point that always shows the dialog and is not marked as loading from
     * preferences.
     */
    public void openPopupDialog(Point location, Object target, int statusWindowClassType) {
    	boolean conceal = Boolean.FALSE;
    	boolean loading = Boolean.FALSE;
    	openPopupDialog(location, target, conceal, statusWindowClassType, loading);
    }

    /**
     * Reuses an existing dialog for the target by moving it and, unless concealed, raising it;
     * otherwise builds a new dialog only when the server is connected, registers it and asks the
     * factory to fill it. Returns null when nothing could be shown or created.
     */
    private Window openPopupDialog(Point location, Object target,
    		boolean conceal, int statusWindowClassType, boolean loading) {
        Window result = getPopupDialog(target);
        if (result != null) {
            result.setLocation(location);
            if (! conceal) {
    			result.setVisible(true);
                result.show();
    			result.toFront();
            }
        } else {
        	IMConnection conn = getServer();
        	if (conn != null && conn.isConnected()) {
        		// Create popup dialog
        		Class<? extends StatusPaneBase> clazz = null;
        		int classCode = -1;
        		String title = "";
    			// The status pane gets hyperlink handling from the chart manager and the Tab
    			// binding to the map's edit action before it is wrapped in a dialog.
    			StatusPaneBase component = StatusPaneFactory.createStatusPane(
						target, statusWindowClassType);
				if (component != null) {
					chartManager.attachHyperlinkListener(target, null, component);
					installStatusWindowKeyBindings(component);
					clazz = component.getClass();
					if (clazz.isInstance(IMMLPane.class)) {
						classCode = 0;
					} else if (clazz.isInstance(IMMLToTablePane.class)) {
						classCode = 1;
		    		} else if (clazz.isInstance(IJFXStatusPaneBase.class)) {
		    			classCode = 2;
		    		}
				}
				// Built with an empty title and the requested conceal flag; the stored geometry
				// for the target, if any, sizes it.
				IMPopup popup = (IMPopup) createPopupDialog(null, location,
						component, "", target, clazz, classCode, conceal);
    			if (popup != null) {
    				// Attach listener
    				if (popup instanceof JDialog) {
            			JDialog d = (JDialog) popup;
    					d.addWindowListener(dialogListener);
    					addPopupDialog(popup);
                		result = d;
    				}
					// Open popup info
					if (conn.isConnected() && conn == getServer()) {
						String targetString = target != null ? target.toString() : "";
						StatusPaneFactory factory = StatusPaneFactory
								.getInstance(conn.getHashString(), getID());
						factory.openPopupInfo(targetString, popup);
					}
    			}
        	}
        }
        return result;
    }
    
    /**
     * Turns the transient popup into a lasting dialog: closes the popup, hides any existing dialog
     * for the same target, uses the drag outline or builds a new dialog from the popup's content,
     * shows and registers it, then releases the popup's info request.
     */
    private void changePopupToDialog(
            PopupWindow popupWindow, Window dragOutline, Point popupLocation) {
    	String title = popupWindow.getPopupTitle();
    	Object target = popupWindow.getTarget();
        popupWindow.close();
        // A popup without a target falls back to the target of the drag outline.
        if (target == null && (dragOutline instanceof IMPopup)) {
            target = ((IMPopup) dragOutline).getTarget();
        }
        Window popup = getPopupDialog(target);
        if (popup != null) {
        	popup.setVisible(false);
        }
        if (dragOutline != null) {
        	popup = dragOutline;
        } else if (target != null) {
    		IMConnection conn = getServer();
    		// JavaFX panes are allowed only when a server exists and its version is not older than
    		// the fixed version string.
    		boolean canUseJfx = (conn != null ? conn.isServerVersionOlderThan("999.9") == false : false);
			popup = createPopupDialog(popupWindow, popupLocation, null, title, target, canUseJfx);
        }
        // Only JDialogs are registered and shown; a popup of another kind is left untouched.
        if (popup instanceof JDialog) {
        	popup.addWindowListener(dialogListener);
        	addChildWindow(popup);
        	popup.setVisible(true);
        	// Open popup info
 			IMConnection conn = getServer();
 			if (conn.isConnected() && conn == getServer()
 					&& popup instanceof PopupInfoListener) {
 				StatusPaneFactory
					.getInstance(conn.getHashString(), getID())
					.openPopupInfo((target != null ? target.toString() : ""),
							(PopupInfoListener) popup);
 			}
        }
        // The popup window's own info subscription is released whether or not a dialog was
        // produced.
        closePopup((target != null ? target.toString() : ""), popupWindow);
    }

    /**
     * Picks the status pane type and class the factory currently prefers for the given JavaFX
     * allowance, then builds the dialog without concealing it.
     */
    private JDialog createPopupDialog(PopupWindow popup, Point p, StatusPaneBase pane,
    		String title, Object target, boolean canTryJfx) {
    	int type = StatusPaneFactory.currentStatusPaneType(canTryJfx);
    	Class<? extends StatusPaneBase> clazz = StatusPaneFactory.currentStatusPaneClass(canTryJfx);
    	return createPopupDialog(popup, p, pane, title, target, clazz, type, false);
    }
    
    @SuppressWarnings("deprecation")
	private JDialog createPopupDialog(PopupWindow popup, Point p, StatusPaneBase pane,
            String title, Object target, Class<? extends StatusPaneBase> clazz, int classCode, boolean conceal) {

		boolean tearing;
		Dimension vp, d;
		// With no pane but a popup, the dialog is torn from the popup: it takes the popup's
		// current text pane and size, and the popup gets a new pane so it can be reused.
		if (pane == null && popup != null) {
			tearing = Boolean.TRUE;
			// Locks the popup while its pane is swapped so no other code sees it without a text
			// pane.
			synchronized (popup) {
				vp = popup.getPaneSize();
				Component component = popup.removeTextPane();
				// The taken pane is kept only if it is a status pane of the expected class;
				// otherwise a warning is logged and the dialog gets no pane from it.
				if (component instanceof StatusPaneBase
						&& (clazz == null || clazz.isInstance(component))) {
					pane = (StatusPaneBase) component;
				} else {
					CDebug.warn(String.valueOf(getID()), "Unexpected class for " +
							"component: " + (component != null ? component.getClass() : "null"));
				}
				popup.createTextPane(popupListener, classCode, getID());
				d = null;
			}
		} else {
			tearing = Boolean.FALSE;
			// For a fresh dialog, the size remembered for the target is reused; the viewport size
			// is used only together with a size.
			PopupDialogGeometry g = (target != null ?
					targetDialogGeometry.get(target) : null);
			d = (g != null ? g.size : null);
			vp = (d == null || g == null) ? null : g.viewportBounds;
		}
		installStatusWindowKeyBindings(pane);
		Frame frame = (Frame) (parentWindow != null ? parentWindow.get() : null);
		JDialog dialog = null;
		PopupDialog2 d2 = new PopupDialog2(frame,
				p, pane, title, target, conceal, tearing, d, vp);
		dialog = d2;
		// Dialogs for device vertices get a title-bar icon that follows the device's status and
		// acknowledgement, and an IMML pane gets a menu item for the device's interface
		// statistics.
		Vertex2D v = getVertex2D(target);
		if ((v != null) && (v.getType() == Vertex2D.DEVICE)) {
			new PopupDialogIconSetter(dialog, (Device) v);
			if (pane instanceof IMMLPane) {
				Map map = this;
				String deviceId = v.getID().toString();
				((IMMLPane) pane).attachInterfaceStatisticsMenuItem(map, deviceId);
			}
		}
		return dialog;
    }
    
	/**
	 * Lets callers forward a screen-coordinate drag to the shared popup listener; returns whether
	 * the drag was handled.
	 */
	public boolean dragPopupWindow(Point p) {
		return popupListener.handleMouseDragged(p);
	}

	/**
	 * Forwards a screen-coordinate release to the popup listener; returns whether the release was
	 * handled.
	 */
	public boolean releasePopupWindow(Point p) {
		return popupListener.handleMouseReleased(p);
	}

    /**
     * Reads the name back through getName so MapState stores what the component actually holds.
     */
    public void setName(String name) {
    	super.setName(name);
    	mapState.setName(getName());
    }
    
	/**
	 * Converts the status text and stores it only if it differs; returns the previous status on a
	 * change and -1 otherwise, so with a stored 3 and a new 5 it returns 3, and with 3 and 3 it
	 * returns -1.
	 */
	public final int changeMapState(String status) {
    	int lastSaved = mapState.getStatus();
		int intStatus = Vertex2D.getStatus(status, false);
		if (intStatus != lastSaved) {
	    	mapState.setStatus(intStatus);
	    	return lastSaved;
		}
		return -1;
    }
    
    /**
     * Non-empty text stops a pending clear so the new message is not wiped by an older clearStatus
     * request. The renderer is updated every time, but the cursor only when the busy flag flips.
     */
    public final void setStatus(String text, boolean busy) {
    	if(text != null && text.length() > 0) {
    		statusTimer.stop();
    	}
        mapStatusText = text;
        if (statusRenderer != null) {
        	statusRenderer.setStatus(mapStatusText, busy);
        }
        if (lastBusy != busy) {
        	lastBusy = busy;
            Cursor cursor = (busy ?
        			Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) :
        			getDefaultCursor());
            setCursor(cursor);
        }
    }
    
    /**
     * Restarts the single-shot timer with the given delay, so clearStatus(3000) clears the status
     * about three seconds later and cancels any earlier pending clear.
     */
    public void clearStatus(int milliseconds) {
    	statusTimer.stop();
    	statusTimer.setDelay(milliseconds);
    	statusTimer.setInitialDelay(milliseconds);
    	statusTimer.start();
    }
    
	/**
	 * The new renderer shows the current text at once and the previous one is blanked, so the
	 * status is never shown in two places.
	 */
	public void setStatusRenderer(StatusRenderer renderer) {
        StatusRenderer oldRenderer = statusRenderer;
    	statusRenderer = renderer;
        if (statusRenderer != null) {
        	statusRenderer.setStatus(mapStatusText, false);
        }
        if (oldRenderer != null) {
            oldRenderer.setStatus(null, false);
        }
    }
    
    /**
     * Sets the mouse task for this map view to use to perform an action. If
     * <code>task</code> is <code>null</code>, any reference to the current
     * task by this map view is dropped.
     * 
     * @param task the mouse task to be performed
     */
    public void setMouseTask(Graph2DMouseTask task) {
    	mouseTask = task;
    }
    
    /**
     * Gets the mouse task for this map view.
     * 
     * @return the current mouse task, or <code>null</code> if none exists
     */
    public Graph2DMouseTask getMouseTask() {
    	return mouseTask;
    }

	/**
	 * The map's graph ID, the ID the server knows it by.
	 */
	public Object getGraphID() {
		return getID();
	}

	public ChartManager getChartManager() {
		return chartManager;
	}
	
	/**
	 * Gets the window for this map: the server's open resource for this
	 * map's ID if it is a window, otherwise the window that contains this
	 * component.
	 * 
	 * @return the window for this map
	 */
	public Window getWindowAncestor() {
		Window win = null;
		IMConnection conn = getServer();
		if (conn != null) {
			Object resource = conn.getOpenResource(getID());
			if (resource instanceof Window) {
				win = (Window) resource;
			}
		}
		if (win == null) {
			win = SwingUtilities.windowForComponent(this);
		}
		return win;
	}
    
    /**
     * Gets the key prefix used to save map preferences.
     * 
     * @return the string "map"
     */
    public final String getKey() {
    	return "map";
    }
    
	/**
	 * Writes the view bounds under the "map" child node and lets the chart manager save alongside
	 * them.
	 */
	public void save(Preferences prefs) {
        prefs = prefs.node(CUtils.escapePreferenceNode(getKey()));
        prefs.putInt("vbounds.x", vBounds.x);
        prefs.putInt("vbounds.y", vBounds.y);
        prefs.putInt("vbounds.width", vBounds.width);
        prefs.putInt("vbounds.height", vBounds.height);
        ChartManager chartMngr = getChartManager();
        if (chartMngr != null) {
        	chartMngr.save(prefs);
        }

	}
	
    /**
     * Reads from the "map" child node when it exists and from the given node otherwise; stored
     * values default to the current bounds, and bounds with a zero or negative width or height are
     * not applied. Returns false only if checking for the node fails.
     */
    public boolean init(Preferences prefs) {
    	try {
	    	String key = CUtils.escapePreferenceNode(getKey()); 
	        if (prefs.nodeExists(key)) {
	        	prefs = prefs.node(key);
	        }
    	} catch (Throwable t) {
    		return false;
    	}
        int x = prefs.getInt("vbounds.x", vBounds.x);
        int y = prefs.getInt("vbounds.y", vBounds.y);
        int width = prefs.getInt("vbounds.width", vBounds.width);
        int height = prefs.getInt("vbounds.height", vBounds.height);
        if ((width > 0) && (height > 0)) {
            initBounds(new Rectangle(x, y, width, height));
        }
        
        return true;
    }
    
    void initBounds(Rectangle rect) {
    	setVBounds(rect);
    }
    
    
    void changePollInterval( int poll) {
    	setPollInterval(poll);
    }    
    
	/**
	 * Created on first use through the overridable createEdgeMouseListener and then reused.
	 */
	protected Edge2DMouseListener getEdgeMouseListener() {
		if (edgeMouseListener == null) {
			edgeMouseListener = createEdgeMouseListener();
		}
        return edgeMouseListener;
	}

	protected Edge2DMouseListener createEdgeMouseListener() {
        return new Edge2DMouseListener(this);
	}
    
	protected Vertex2DMouseListener getVertexMouseListener() {
		return vertexMouseListener;
	}

	/**
	 * Hook that lets subclasses provide their own map mouse listener.
	 */
	protected MyMouseListener getMapMouseListener(Edge2DMouseListener mouseListener, WindowListener winListener) {
		return new MyMouseListener(mouseListener, winListener);
	}

	/**
	 * Called from the constructor, so an override runs before the subclass's own fields are
	 * initialized.
	 */
	protected ChartManager createChartManager() {
		return ChartManager.getInstance(mapState.getServerID(), getID(), this);
	}
    
	protected void setResyncListener(KaliEventListener listener) {
		resyncListener = listener;
	}
	
	/**
	 * Falls back to the map itself when no resync listener was set.
	 */
	protected KaliEventListener getResyncListener() {
		return (resyncListener != null ? resyncListener : this);
	}

	protected KaliEventListener getUndoableKaliEditListener(KaliEdit edit) {
        return getKaliEditListener(edit);
    }
    
	protected KaliEventListener getKaliEditListener(KaliEdit edit) {
        return getKaliEditListener(edit.getErrorStatusString());
	}
	
	/**
	 * A null error text is replaced by a localized default message before the handler is built.
	 */
	protected KaliEventListener getKaliEditListener(String errorStatus) {
		if (errorStatus == null) {
		    errorStatus = GUIResources.getText("errors",
		            "Unable to perform edit.");
		}
        return new KaliEditHandler(this, errorStatus);
	}
	
    public Cursor getDefaultCursor() {
    	return DEFAULT_CURSOR;
    }

    /**
     * Only a real change touches listeners: enabling adds the mouse listener if missing; disabling
     * removes it, closes dialogs and the popup, and turns editing off while visible. MapState is
     * updated in both cases.
     */
    public void setEnabled(boolean enabled) {
    	if (isEnabled() != enabled) {
            super.setEnabled(enabled);
			if (enabled) {
	            if (mMouseListener == null) {
	            	addMouseListener();
	            }
	        } else {
	        	removeMouseListener();
	            closePopups();
	            if (popupWin != null) {
	                popupWin.close();
	            }
	            if (isVisible()) {
	                setEditing(Boolean.FALSE);
	            }
	        }
    	}
    	mapState.setEnabled(enabled);
    }
    
	/**
	 * Runs on the event dispatch thread, reposting itself there when called from another thread;
	 * with a server it attaches that server's device list for this map, otherwise it clears the
	 * list.
	 */
	protected final void initDeviceListModel() {
		if (SwingUtilities.isEventDispatchThread()) {
			IMConnection conn = getServer();
			DeviceListModel deviceListModel = getDeviceListModel();
			if (conn != null) {
				deviceListModel.setMapDeviceList(
						MapDeviceListFactory.addDeviceListModel(getID(), getServer()));
			} else {
				deviceListModel.setMapDeviceList(null);
			}
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				
				public void run() {
					initDeviceListModel();
				}
			});
		}
	}
	
	/**
	 * Listens on the per-map property name "MapDeviceSubList:" followed by the map ID, so only
	 * this map's sub-list changes reload its device model.
	 */
	public void attachMapDeviceList(MapDeviceList deviceListTable) {
		if(deviceListTable != null) {
	        deviceListTable.addPropertyChangeListener("MapDeviceSubList:"
	                + getID(), new MapDeviceListUpdater(this));
		}
	}
	
	/**
	 * Does nothing when the new server equals the old one. Otherwise it unregisters from the old
	 * server, stores the new one, registers updates when the map has an ID, announces the map, and
	 * fires a "server" property change.
	 */
	public void setServer(IMConnection newServer) {
		IMConnection oldServer = server;
		if (oldServer == null || ! oldServer.equals(newServer)) {
			if (oldServer != null) {
		    	oldServer.mapClosed(this);
		    	removeUpdateListener();
		    }
		    server = newServer;
		    if (server != null) {
		    	Version protocolVersion = server.getProtocolVersion();
		    	// Notifications are cancelled on acknowledgement only for protocol version 1.1 or
		    	// later.
		    	setCancelNotifiersOnAck(protocolVersion != null &&
		    			protocolVersion.compareTo("1.1") >= 0);
		        if (getID() != null) {
		            // No ID yet --> no outgoing communication (yet)
			        setUpdateListener();
			    }
		    	server.mapOpened(this);
		    } else {
		        // The device list is initialized on the AWT Event
		        // Dispatching Thread.
		        initDeviceListModel();
		    }
	    	firePropertyChange("server", oldServer, server);
		}
	    
	}
	
	public IMConnection getServer() {
	    return server;
	}
	
	/**
	 * Fires "resync", closes the map on the server and reopens it; the map is reset to not
	 * editable first.
	 */
	public void resync() {
		firePropertyChange("resync", Boolean.FALSE, Boolean.TRUE);
		IMConnection conn = getServer();
		setEditable(Boolean.FALSE);
    	if (conn != null) {
    		conn.closeMap(this, null);
    		setServer(null); // This removes the update listener
    		// setServer ignores a server equal to the current one, so going through null first
    		// forces the updater to be registered again.
    		setServer(conn);
            // The new progress model is not read afterwards, so the reopen's progress is not
            // displayed.
            conn.openMap(getID(), getResyncListener(), new DefaultBoundedRangeModel());
        }
	}
	
	/**
	 * Refresh failures are reported with a localized "Unable to refresh the map." message.
	 */
	public void refreshDevices(List<?> names) {
		refreshDevices(getServer(), getID(), names,
				getKaliEditListener(GUIResources.getText("errors",
						"Unable to refresh the map.")));
	}
	
	/**
	 * Unregisters every type in UPDATES for this map's ID; with no server there is nothing to
	 * remove.
	 */
	protected void removeUpdateListener() {
		if (server != null) {
			server.removeUpdater(getID(), UPDATES);
		}
	}

	private void reportReplayDetails(PrintStream stream) {
	}
	
	/**
	 * When bridging was active, the bridging listener is removed and every buffered non-empty
	 * update is replayed through handleKaliUpdate before the map registers as the regular updater,
	 * so no update seen during bridging is lost.
	 */
	protected void setUpdateListener() {
    	if (server != null) {
    		if (bridgingState) {
    			bridgingState = Boolean.FALSE;
    			server.removeUpdater(bridgingListener, getID(), BRIDGED_UPDATES);
    			for (KaliUpdate u : updatesToReplay) {
    				if (! u.isEmpty()) {
    					handleKaliUpdate(u);
    				}
    			}
    			reportReplayDetails(System.err);
    			updatesToReplay.clear();
    		}
    		server.registerUpdater(getID(), UPDATES, this);
    	}
    }

    /**
     * OK and UNIMPLEMENTED are ignored; parameter, user, lookup, already-open and authorization
     * errors show an error dialog with the server's text as the reason; anything else goes to
     * KaliDebug.
     */
    public void handleKaliResponse(KaliResponse evt) {
        int error = evt.getResponseCode();
        switch (error) {
        case KaliResponse.OK:
            break;
        case KaliResponse.UNIMPLEMENTED:
            break;
        case KaliResponse.BAD_PARAMETER:
        case KaliResponse.UNKNOWN_USER:
        case KaliResponse.NOT_FOUND:
        case KaliResponse.ALREADY_OPEN:
        case KaliResponse.UNAUTHORIZED:
            OptionDialogFactory.showMessageDialogLater(
            		getWindowAncestor(),
                    GUIResources.getText("errors",
                            "Unable to perform action."),
                    (String) evt.getValue(),
                    getName(),
                    JOptionPane.ERROR_MESSAGE);
            break;
        default:
            KaliDebug.handleError(evt);
        }
    }
    
    /**
     * For a non-empty list of edge IDs, posts a request for those interfaces to the event thread
     * with a listener that ignores every reply, using an empty device ID and a zero XML mode.
     */
    private void pokeInterfaces(ArrayList<String> interfaceIds) {
    	if (! interfaceIds.isEmpty()) {
    		final IMConnection connection = getServer();
    		final Object mapId = getID();
    		final String deviceId = "";
    		final KaliEventListener listener = new KaliEventListener() {
				
				public final void handleKaliUpdate(KaliUpdate event) {
					// Empty
				}
				
				public final void handleKaliResponse(KaliResponse event) {
					// Empty
				}
			};
			final byte dummyXmlMode = 0;
			final String [] array = interfaceIds.toArray(new String[interfaceIds.size()]);
    		Runnable r = new Runnable() {
    			
    			public void run() {
            		connection.enumInterfaces2(
            				mapId, deviceId, listener, dummyXmlMode, array);
    			}
    		};
    		SwingUtilities.invokeLater(r);
    	}
    }
    
    /**
     * Updates from other threads are queued on the event thread; KaliUpdateHandler also disposes
     * the update after handling it, which the direct path does not do.
     */
    public final void handleKaliUpdate(KaliUpdate update) {
		if (SwingUtilities.isEventDispatchThread()) {
    		handleKaliUpdateInEDT(update);
		} else {
			SwingUtilities.invokeLater(new KaliUpdateHandler(this, update));
		}
    }

		/**
		 * Updates are ignored while the map is disabled or has no server. Each branch resolves the
		 * comma-separated IDs in the update's value through getVertices or getEdges and skips IDs
		 * that resolve to null.
		 */
		protected void handleKaliUpdateInEDT(KaliUpdate update) {
		    if (isEnabled() && getServer() != null) {
				int type = update.getType();
				KaliAttributes attr = update.getAttributes();
				// Ants settings come from the left, right, start and end attributes; a null value
				// only logs a warning.
				if (type == KaliUpdate.ANTS_CHANGE) {
					Object value = update.getValue();
					if (value != null) {
						String left =(attr != null ? attr.getValue(KaliUpdate.LEFT) : null);
						String right = (attr != null ? attr.getValue(KaliUpdate.RIGHT) : null);
						String start = (attr != null ? attr.getValue(KaliUpdate.START) : null);
						String end = (attr != null ? attr.getValue(KaliUpdate.END) : null);
						Iterator<Edge2D> itr = getEdges(value.toString(), "KU_antschange");
						while (itr.hasNext()) {
							Edge2D edge = itr.next();
							if (edge != null) {
								edge.setAntsChange(left, right, start, end);
							}
						}
					} else {
						CDebug.warn(String.valueOf(getID()), "KU_antschange had null value: " + attr);
					}
				} else if (type == KaliUpdate.HALO_CHANGE) {
					// Sets the halo colour on each edge, then asks the server about the same
					// interfaces.
					Object value = update.getValue();
					String color = attr.getValue(KaliUpdate.COLOR);
					ArrayList<String> idList = new ArrayList<String>();
					Iterator<Edge2D> itr = getEdges(value.toString(), "KU_halochange");
					while (itr.hasNext()) {
						Edge2D edge = itr.next();
						if (edge != null) {
							edge.setHalo(color);
							idList.add(edge.getID().toString());
						}
					}
					pokeInterfaces(idList);
				} else if (type == KaliUpdate.STATUS_CHANGE) {
					// Ready the status
					int newStatus =
							Vertex2D.getStatus(attr.getValue(KaliUpdate.STATUS_NEW));
					
					// Prepare the notification options
					SoundSet soundSet = null;
					NotificationManager notificationManager = null;
					int delay = 0;
					int repeat = 0;
					int count = 0;
					// Sound options are read only when a sound set is named and a server is
					// present.
					Object soundSetID = attr.getValue(KaliUpdate.SOUND_SET);
					if (soundSetID != null) {
						IMConnection connection = getServer();
						if (connection != null) {
							notificationManager =
									connection.getNotificationManager();
							soundSet = connection.getSoundSetList().getSoundSet(soundSetID);
							String times = attr.getValue(KaliUpdate.NOTIFY_TIMES);
							// Parse notification times: "delay:repeat:count"
							if (times != null) {
								// The times text has the form "delay:repeat:count", so "5:2:3"
								// gives delay 5, repeat 2 and count 3.
								int index = times.indexOf(':', 0);
								delay = Integer.parseInt(times.substring(0, index));
								index++;
								int lastIndex = index;
								index = times.indexOf(':', index);
								repeat = Integer.parseInt(
										times.substring(lastIndex, index++));
								count = Integer.parseInt(times.substring(index));
							}
						}
					}
					
					// Apply the status change to the vertex
					Iterator<Vertex2D> itr = getVertices(update.getValue().toString(), "KU_statuschange");
					// The previous status is captured before setStatus, and only visible devices
					// take part in notifications; other vertices just get the new status.
					while (itr.hasNext()) {
						Vertex2D vertex = itr.next();
						if (vertex != null) {
							Device device;
							int oldStatus;
							if (vertex.isVisible() && vertex.getType() == Vertex2D.DEVICE) {
								device = (Device) vertex;
								oldStatus = device.getStatus();
							} else {
								device = null;
								oldStatus = Vertex2D.UNKNOWN;
							}
							
							vertex.setStatus(newStatus);
	
							if (device != null &&
									soundSet != null && notificationManager != null) {
								int soundType;
								// Going UP from DOWN plays the up sound; going UP from ALARM,
								// WARNING or CRITICAL plays the OK sound; UP from any other state
								// plays nothing. WARNING, ALARM, CRITICAL and DOWN map to their
								// own sounds.
								switch (newStatus) {
								case Vertex2D.UP:
									soundType = (oldStatus == Vertex2D.DOWN ?
											SoundSet.TYPE_UP :
											(oldStatus == Vertex2D.ALARM ||
											oldStatus == Vertex2D.WARNING ||
											oldStatus == Vertex2D.CRITICAL ?
													SoundSet.TYPE_OK : -1));
									break;
								case Vertex2D.WARNING:
									soundType = SoundSet.TYPE_WARNING;
									break;
								case Vertex2D.ALARM:
									soundType = SoundSet.TYPE_ALARM;
									break;
								case Vertex2D.CRITICAL:
									soundType = SoundSet.TYPE_CRITICAL;
									break;
								case Vertex2D.DOWN:
									soundType = SoundSet.TYPE_DOWN;
									break;
								default:
									soundType = -1;
									break;
								}
								// The notification is attached to the device and to the
								// connection's manager, so the sound and the device's notification
								// state stay paired.
								if (soundType >= 0) {
									Notification notify =
											soundSet.getNotification(soundType, delay, repeat, count);
									if (notify != null) {
										device.addNotification(notify);
										notificationManager.addNotification(notify);
									}
								}
							}
						}
					}
				} else if (type == KaliUpdate.MARK_CHANGE) {
					// Marks each edge with the given type and colour, then asks the server about
					// the same interfaces.
					String mark = attr.getValue(KaliUpdate.TYPE);
					String color = attr.getValue(KaliUpdate.COLOR);
					ArrayList<String> list = new ArrayList<String>();
					Iterator<Edge2D> itr = getEdges(update.getValue().toString(), "KU_markchange");
					while (itr.hasNext()) {
						Edge2D edge = itr.next();
						if (edge != null) {
							edge.setMark(mark, color);
							list.add(edge.getID().toString());
						}
					}
					pokeInterfaces(list);
				} else if (type == KaliUpdate.ACKNOWLEDGE) {
					// Only Device vertices can be acknowledged; other vertices, including null
					// ones from unknown IDs, are logged.
					Iterator<Vertex2D> itr = getVertices(update.getValue().toString(), "KU_acknowledge");
					while (itr.hasNext()) {
						Vertex2D v = itr.next();
						if (v instanceof Device) {
							Device device = (Device) v;
							device.acknowledge();
						} else {
							CDebug.warn(String.valueOf(getID()), "Only devices can be acknowledged: " + v);
						}
					}
				} else if (type == KaliUpdate.UNACKNOWLEDGE) {
					// Every ID is cast to Device, and non-null devices are unacknowledged with
					// true passed on.
					Iterator<Vertex2D> itr = getVertices(update.getValue().toString(), "KU_unacknowledge");
					while (itr.hasNext()) {
						Device device = (Device) itr.next();
						if (device != null) {
							device.unacknowledge(true);
						}
					}
				} else if (type == KaliUpdate.MAINTENANCE) {
					// Maintenance is on only for the exact text "true"; non-device vertices are
					// skipped.
					boolean maint = "true".equals(attr.getValue(KaliUpdate.MAINT));
					Device device = null;
					Iterator<Vertex2D> itr = getVertices(update.getValue().toString(), "KU_maintenance");
					while (itr.hasNext()) {
						Vertex2D vertex = itr.next();
						if (vertex != null && vertex.getType() == Vertex2D.DEVICE) {
							device = (Device) vertex;
							device.setMaintenanceMode(maint);
						}
					}
				} else if (type == KaliUpdate.NOTIFY) {
					// Notifies without a status change; nothing happens without a sound set ID or
					// a server, and an unknown sound set is logged.
					Object soundSetID = attr.getValue(KaliUpdate.SOUND_SET);
					if (soundSetID != null) {
						IMConnection connection = getServer();
						if (connection != null) {
							NotificationManager notificationManager =
									connection.getNotificationManager();
							SoundSet soundSet =
									connection.getSoundSetList().getSoundSet(soundSetID);
							if (soundSet != null) {
								Notification notify = null;
								String times = attr.getValue(KaliUpdate.NOTIFY_TIMES);
								if (times != null) {
									int delay = 0;
									int repeat = 0;
									int count = 0;
									// The times text here has four parts,
									// "delay:repeat:count:type", so "5:2:3:name" gives delay 5,
									// repeat 2, count 3 and the sound type "name".
									int index = times.indexOf(':', 0);
									String soundType = null;
									delay = Integer.parseInt(times.substring(0, index));
									index++;
									int lastIndex = index;
									index = times.indexOf(':', index);
									repeat = Integer.parseInt(times.substring(lastIndex, index++));
									lastIndex = index;
									index = times.indexOf(':', index);
									count = Integer.parseInt(times.substring(lastIndex, index++));
									soundType = times.substring(index);
									notify = soundSet.getNotification(soundType, delay, repeat, count);
								}
								// The notification is added to the manager once and then attached
								// to every device it names.
								if (notify != null) {
									notificationManager.addNotification(notify);
									Device device = null;
									Iterator<Vertex2D> itr = getVertices(update.getValue().toString(), "KU_notify");
									while (itr.hasNext()) {
										Vertex2D vertex = itr.next();
										if (vertex != null && vertex.getType() == Vertex2D.DEVICE) {
											device = (Device) vertex;
											device.addNotification(notify);
										}
									}
								}
							} else {
								CDebug.warn(String.valueOf(getID()), "SoundSet not found: " + soundSetID);
							}
						}
					}
				} else if (type == KaliUpdate.LINE_CHANGE) {
					// Width, style and dimming come from attributes and are applied to every edge
					// listed.
					int width = Integer.parseInt(attr.getValue(KaliUpdate.WIDTH));
					String style = attr.getValue(KaliUpdate.STYLE);
					boolean dimmed = Boolean.parseBoolean(attr.getValue(KaliUpdate.DIMMED));
					Iterator<Edge2D> itr = getEdges(update.getValue().toString(), "KU_linechange");
					while (itr.hasNext()) {
						Edge2D edge = itr.next();
						if (edge != null) {
							edge.setWidth(width);
							edge.setStyle(style);
							edge.setDimmed(dimmed);
						}
					}
				} else if (type == KaliUpdate.TRANSLATE) {
					// A null value is logged with a server back-trace and then raised as an
					// exception instead of moving nothing.
					int dx = Integer.parseInt(attr.getValue(KaliUpdate.DELTA_X));
					int dy = Integer.parseInt(attr.getValue(KaliUpdate.DELTA_Y));
					Object value = update.getValue();
					if (value == null) {
						CDebug.error(String.valueOf(getID()), "KU_translate was empty");
						IMConnection conn = getServer();
						if (conn != null) {
							conn.logBackTrace();
						}
						throw new NullPointerException("Empty update: " + update);
					}
					String selectedVertices = value.toString();
					// Moves happen under the AWT tree lock so layout and painting do not see a
					// half-moved group.
					synchronized(getTreeLock()) {
						Iterator<Vertex2D> itr = getVertices(selectedVertices, "KU_translate");
						while(itr.hasNext()) {
							Vertex2D v = itr.next();
							if(v != null) {
								v.translate(dx, dy);
							}
						}
					}
				} else if (type == KaliUpdate.REMOVE_VERTEX) {
					// Removal also runs under the tree lock, for the same reason as translation.
					String selectedVertices = update.getValue().toString();
					synchronized(getTreeLock()) {
						Iterator<Vertex2D> itr = getVertices(selectedVertices, "KU_remove");
						while(itr.hasNext()) {
							Vertex2D v = itr.next();
							if(v != null) {
								v.remove();
							}
						}
					}
				} else if (type == KaliUpdate.SHOW_VERTEX) {
					// Shows each listed vertex.
					Iterator<Vertex2D> itr = getVertices(update.getValue().toString(), "KU_showvertex");
					while (itr.hasNext()) {
						Vertex2D v = itr.next();
						if (v != null) {
							v.setVisible(true);
						}
					}
				} else if (type == KaliUpdate.LABEL_CHANGE) {
					// Here the vertex IDs come from the TARGET attribute and the label text from
					// the value; a null value sets an empty label.
					Iterator<Vertex2D> itr = getVertices(attr.getValue(KaliUpdate.TARGET), "KU_labelchange");
					if (itr.hasNext()) {
						Object value = update.getValue();
						String text = (value != null ? value.toString() : "");
						while (itr.hasNext()) {
							Vertex2D v = itr.next();
							if (v != null) {
								v.setText(text);
							}
						}
					}
				} else if(type == KaliUpdate.ORIGIN_CHANGE) {
					// Applies the origin attribute as each vertex's alignment.
					String align = attr.getValue(KaliUpdate.ORIGIN); 
					Iterator<Vertex2D> itr = getVertices(update.getValue().toString(), "KU_originchange");
					while(itr.hasNext()) {
						Vertex2D v = itr.next();
						if(v != null) {
							v.setAlignment(align);
						}					
					}
				} else if(type == KaliUpdate.COLOR_CHANGE) {
					// Sets each listed vertex's foreground to the colour attribute.
					String color = attr.getValue(KaliUpdate.COLOR); 
					Iterator<Vertex2D> itr = getVertices(update.getValue().toString(), "KU_colorchange");
					while(itr.hasNext()) {
						Vertex2D v = itr.next();
						if(v != null) {
							v.setForeground(color);
						}					
					}
				} else if(type == KaliUpdate.LABEL_POS_CHANGE) {
					// The position text is parsed once and the same result is applied to every
					// vertex.
					int pos = Vertex2D.parseLabelPosition(
							attr.getValue(KaliUpdate.POSITION)); 
					Iterator<Vertex2D> itr = getVertices(update.getValue().toString(), "KU_labelpositionchange");
					while(itr.hasNext()) {
						Vertex2D v = itr.next();
						if(v != null) {
							v.setLabelPosition(pos);
						}					
					}					
				} else if(type == KaliUpdate.SHAPE_CHANGE) {
					// The shape is built once from the SHAPE attribute; with an icon ID, the icon
					// is loaded from the server's media manager and applied together with the
					// shape.
					Object iconId = attr.getValue(KaliUpdate.ICON_ID);
					Vertex2DShape shape = Vertex2DShapeFactory.makeShape(
							Vertex2DShape.Shape.safeValueOf(
							attr.getValue(KaliUpdate.SHAPE)));
					if(iconId == null) {
						Iterator<Vertex2D> itr = getVertices(update.getValue().toString(), "KU_shapechange");
						while(itr.hasNext()) {
							Vertex2D v = itr.next();
							if(v != null) {
								v.setUI(shape);
							}					
						}
					} else {
						MediaManager iconManager = getServer().getMediaManager();					
						Icon icon = iconManager.getIcon(iconId.toString());
						Iterator<Vertex2D> itr = getVertices(update.getValue().toString(), "KU_shapechange");
						while(itr.hasNext()) {
							Vertex2D v = itr.next();
							if(v != null) {
								v.setUI(shape);
								v.setIcon(icon);
							}					
						}					
					}					
				} else if (type == KaliUpdate.FONT_CHANGE) {
					// Requires both a value and attributes; missing font, style or size attributes
					// are passed on as null.
					Object value = update.getValue();
					if (value != null && attr != null) {
						Object attrValue = attr.getValue(KaliUpdate.FONT);
						String font = (attrValue != null ? attrValue.toString() : null);
						attrValue = attr.getValue(KaliUpdate.STYLE);
						String style = (attrValue != null ? attrValue.toString() : null);
						attrValue = attr.getValue(KaliUpdate.SIZE);
						String size = (attrValue != null ? attrValue.toString() : null);
						Iterator<Vertex2D> itr = getVertices(value.toString(),  "KU_fontchange");
						while (itr.hasNext()) {
							Vertex2D v = itr.next();
							if (v != null) {
								v.setFont(font, style, size);
							}
						}
					}
				} else if(type == KaliUpdate.WIRE_RESIZE) {
					// The four deltas move a wire's start and end points separately.
					int dsx = Integer.parseInt(attr.getValue(KaliUpdate.DELTA_SX));
					int dsy = Integer.parseInt(attr.getValue(KaliUpdate.DELTA_SY));
					int dex = Integer.parseInt(attr.getValue(KaliUpdate.DELTA_EX));
					int dey = Integer.parseInt(attr.getValue(KaliUpdate.DELTA_EY));
					Iterator<Vertex2D> itr = getVertices(update.getValue().toString(), "KU_wireresize");
					while(itr.hasNext()) {
						Vertex2D v = itr.next();
						if(v != null) {
							Vertex2DShapeWire.resize(v, dsx, dsy, dex, dey);
						}
					}
				} else if (type == KaliUpdate.HIDE_VERTEX) {
					// Hides each listed vertex.
					Iterator<Vertex2D> itr = getVertices(update.getValue().toString(), "KU_hidevertex");
					while (itr.hasNext()) {
						Vertex2D v = itr.next();
						if (v != null) {
							v.setVisible(false);
						}
					}
				} else if (type == KaliUpdate.ADD_VERTEX) {
					// The value must be a list of vertex proxies; each proxy creates its vertex on
					// this map and is disposed whether or not that worked.
					Object updateValue = update.getValue();
					if (updateValue instanceof List<?>) {
						int numVisibleVertices =
								getVertexCount() - getHiddenVertexCount();
						// The first vertex is centred only when the map is showing and has at most
						// one visible vertex before the additions.
						boolean centerFirst =
								(isShowing() && (numVisibleVertices <= 1)) &&
								(update.getValue() != null);
						
						//
						// Attach proxies to set up relationships later.
						//
						@SuppressWarnings("unchecked")
						List<Vertex2DProxy> proxies = (List<Vertex2DProxy>) updateValue;
						boolean isOneVisible = Boolean.FALSE;
						for (Vertex2DProxy p : proxies) {
							if (p != null) {
								Vertex2D v = p.createVertex2D(this);
								if (v != null) {
									isOneVisible |= v.isVisible();
								} else {
									CDebug.warn(String.valueOf(getID()), "KU_addvertex could not add " + p);
								}
								p.dispose();
							}
						}
						// Centring is requested only if at least one newly created vertex is
						// visible.
						centerFirstVertex = (centerFirst && isOneVisible);
					} else {
						CDebug.warn(String.valueOf(getID()), "KU_addvertex was empty!");
					}
				} else if (type == KaliUpdate.ADD_EDGE) {
					// The value must be a list of edge proxies; each creates its edge and is
					// disposed afterwards.
					Object updateValue = update.getValue();
					if (updateValue instanceof List<?>) {
						boolean alwaysShowEdges;
						IMConnection connection = getServer();
						if (connection != null) {
							Version protocolVersion = connection.getProtocolVersion();
							// Protocol 1.2 or later makes every new edge visible at once.
							alwaysShowEdges = (protocolVersion != null &&
									(protocolVersion.compareTo("1.2") >= 0));
						} else {
							alwaysShowEdges = Boolean.FALSE;
						}
						
						//
						// Attach proxies to set up relationships after
						// creating proxies for the endpoints.
						//
						@SuppressWarnings("unchecked")
						List<Edge2DProxy> proxies = (List<Edge2DProxy>) updateValue;
						for (Edge2DProxy p : proxies) {
							Edge2D edge = p.createEdge2D(this);
							if (edge == null) {
								CDebug.warn(String.valueOf(getID()), "KU_addedge could not add " + p);
							} else if (alwaysShowEdges) {
								edge.setVisible(Boolean.TRUE);
							}
							p.dispose();
						}
					} else {
						CDebug.warn(String.valueOf(getID()), "KU_addedge was empty!");
					}
				} else if (type == KaliUpdate.REMOVE_EDGE) {
					// Disposes each listed edge.
					Iterator<Edge2D> itr = getEdges(update.getValue().toString(), "KU_removeedge");
					while (itr.hasNext()) {
						Edge2D edge = itr.next();
						if (edge != null) {
							edge.dispose();
						}
					}
				} else if (type == KaliUpdate.SHOW_EDGE) {
					// Shows each listed edge.
					Iterator<Edge2D> itr = getEdges(update.getValue().toString(), "KU_showedge");
					while (itr.hasNext()) {
						Edge2D edge = itr.next();
						if (edge != null) {
							edge.setVisible(true);
						}
					}
				} else if (type == KaliUpdate.HIDE_EDGE) {
					// Hides each listed edge.
					Iterator<Edge2D> itr = getEdges(update.getValue().toString(), "KU_hideedge");
					while (itr.hasNext()) {
						Edge2D edge = itr.next();
						if (edge != null) {
							edge.setVisible(false);
						}
					}
				} else if (type == KaliUpdate.MOVE_EDGE) {
					// The edge ID is looked up directly in the graph; the new end vertex must
					// exist or the update is only logged.
					Object edgeID = update.getValue();
					Edge2D edge = (Edge2D) graph.getEdge(edgeID);
					if (edge != null) {
						Object vertexID = attr.getValue(KaliUpdate.NEW_VERTEX);
						Vertex2D endVertex = getVertex2D(vertexID);
						if (endVertex != null) {
							vertexID = attr.getValue(KaliUpdate.OLD_VERTEX);
							Vertex2D edgeEnd = edge.getEnd2D();
							// The end point is replaced only when OLD_VERTEX names the edge's
							// current end; in every other case, including a missing OLD_VERTEX,
							// the start is replaced.
							if (edgeEnd == null || vertexID == null || ! vertexID.equals(edgeEnd.getID())) {
								edge.setStart(endVertex);
							} else {
								edge.setEnd(endVertex);
							}
						} else {
							CDebug.warn(String.valueOf(getID()), vertexID + " not found for KU_moveedge.");
						}
					} else {
						CDebug.warn(String.valueOf(getID()), edgeID + " not found for KU_moveedge.");
					}
				} else if (type == KaliUpdate.SHOW_LABEL) {
					// Shows the label of each listed vertex.
					Iterator<Vertex2D> itr = getVertices(update.getValue().toString(), "KU_showlabel");
					while (itr.hasNext()) {
						Vertex2D v = itr.next();
						if (v != null) {
							v.setLabelVisible(true);
						}
					}
				} else if (type == KaliUpdate.HIDE_LABEL) {
					// Hides the label of each listed vertex.
					Iterator<Vertex2D> itr = getVertices(update.getValue().toString(), "KU_hidelabel");
					while (itr.hasNext()) {
						Vertex2D v = itr.next();
						if (v != null) {
							v.setLabelVisible(false);
						}
					}
				} else if (type == KaliUpdate.ADD_REFERENCE) {
					// Marks each listed vertex as a reference.
					Iterator<Vertex2D> itr = getVertices(update.getValue().toString(), "KU_addreference");
					while (itr.hasNext()) {
						Vertex2D v = itr.next();
						if (v != null) {
							v.setReference(true);
						}
					}
				} else if (type == KaliUpdate.REMOVE_REFERENCE) {
					// Clears the reference flag on each listed vertex.
					Iterator<Vertex2D> itr = getVertices(update.getValue().toString(), "KU_removereference");
					while (itr.hasNext()) {
						Vertex2D v = itr.next();
						if (v != null) {
							v.setReference(false);
						}
					}
				} else if (type == KaliUpdate.URL_CHANGE) {
					// A missing attribute set clears the URL, since null is then applied.
					String url = (attr != null ? attr.getValue(KaliUpdate.URL) : null);
					Iterator<Vertex2D> itr = getVertices(update.getValue().toString(), "KU_urlchange");
					while (itr.hasNext()) {
						Vertex2D v = itr.next();
						if (v != null) {
							v.setURL(url);
						}
					}
				} else if (type == KaliUpdate.SHADOW_CHANGE) {
					// Any SHADOWED value other than "false" shadows, and a missing value
					// unshadows. Explicit vertex and edge lists in the attributes take precedence;
					// only when both are absent is the update's value used as a vertex list.
					Object value = attr.getValue(KaliUpdate.SHADOWED);
					boolean shadowed =
							(value != null && ! "false".equals(value));
					String vertices =
							attr.getValue(KaliUpdateParser.VERTICES);
					String edges =
							attr.getValue(KaliUpdateParser.EDGES);
					if (vertices == null && edges == null) {
						value = update.getValue();
						if (value != null) {
							vertices = value.toString();
						}
					}
					if (vertices != null) {
						Iterator<Vertex2D> itr =
								getVertices(vertices, "KU_shadowchange");
						while (itr.hasNext()) {
							Vertex2D v = itr.next();
							if (v != null) {
								v.setShadowed(shadowed);
							}
						}
					}
					if (edges != null) {
						Iterator<Edge2D> itr =
								getEdges(edges, "KU_shadowchange");
						while (itr.hasNext()) {
							Edge2D edge = itr.next();
							if (edge != null) {
								edge.setShadowed(shadowed);
								//
								// Cascade the shadow to end points
								// that are leaves.
								//
								Vertex2D v = edge.getStart2D();
								// A shadowed or unshadowed edge passes the same state to an end
								// point that is a leaf.
								if (v.isLeaf()) {
									v.setShadowed(shadowed);
								}
								v = edge.getEnd2D();
								if (v.isLeaf()) {
									v.setShadowed(shadowed);
								}
							}
						}
					}
				} else if (type == KaliUpdate.BADGE_CHANGE) {
					// "flow" or "flows", in any case and with surrounding spaces, selects the flow
					// icon; any other badge text clears the badge.
					String badgeType = attr.getValue(KaliUpdate.BADGE);
					Icon badgeIcon = null;
					if (badgeType != null &&
							badgeType.matches("(?i)\\s*flow(?:s)?\\s*")) {
						badgeIcon = Vertex2DShape.FLOW_ICON;
					}
					Iterator<Vertex2D> itr = getVertices(update.getValue().toString(), "KU_badgechange");
					while (itr.hasNext()) {
						Vertex2D v = itr.next();
						if (v != null) {
							v.setBadge(badgeIcon, 6);
						}
					}
				} else if (type == KaliUpdate.COLLECTION_CHANGE) {
					// Targets a single vertex by ID and sets its collection flag from the
					// COLLECTION attribute.
					Object id = attr.getValue(KaliUpdate.TARGET);
					Vertex2D v = getVertex2D(id);
					if (v != null) {
						v.setCollection(
								Boolean.parseBoolean(
										attr.getValue(KaliUpdate.COLLECTION)));
					}
				} else if (type == KaliUpdate.POLL_CHANGE) {
					// Sets the map's poll interval from the attribute text.
					setPollInterval(attr.getValue(KaliUpdate.POLL_INTERVAL));
				} else if (type == KaliUpdate.BENCHMARKS_CHANGE) {
					// The value is cast to String and stored as the map's benchmarks.
					setBenchmarks((String)update.getValue());
				} else if (type == KaliUpdate.IMID_CHANGE) {
					// When TARGET names only this map, the map's IMID changes; otherwise the map's
					// own ID is removed from the list and the remaining IDs are changed as
					// vertices.
					Object newIMID = attr.getValue(KaliUpdate.IMID);
					String targetIDs = attr.getValue(KaliUpdate.TARGET);
					if (targetIDs != null) {
						Object graphID = getID();
						if (targetIDs.trim().equals(graphID)) {
							targetIDs = null;
							setIMID(newIMID);
						} else {
							// For a map ID of 7 and targets "12, 7,8", group 1 is "12, ", group 3
							// is "8", so the map gets the new IMID and the vertices "12, 8"
							// follow.
							Matcher regex = Pattern.compile(
									"(|.*,\\s*)(" + getID() + ",)(.*)"
									).matcher(targetIDs);
							if (regex.matches()) {
								targetIDs = regex.group(1) + regex.group(3);
								setIMID(newIMID);
							}
						}
					}
					// Runs only when IDs remain after removing the map's own ID.
					if (targetIDs != null && targetIDs.trim().length() > 0) {
						Iterator<Vertex2D> itr = getVertices(targetIDs, "KU_imidchange");
						while (itr.hasNext()) {
							Vertex2D v = itr.next();
							if (v != null) {
								v.setIMID(newIMID);
							}
						}
					}
				} else if (type == KaliUpdate.TABLE_DATA
						|| type == KaliUpdate.TABLE_CHANGE
						|| type == KaliUpdate.TABLE_CLOSE) {
				    //
					// Table updates have their value as a TableInfo
					//
					Object value = update.getValue();
					// Table updates reach only the listener registered for the table's ID; a table
					// without a listener is dropped silently.
					if (value instanceof TableInfo) {
					    TableInfo info = (TableInfo) value;
						KaliEventListener listener = tableListeners.get(info.ID);
						if (listener != null) {
							listener.handleKaliUpdate(update);
						}
					} else {
					    CDebug.warn(String.valueOf(getID()),
						        "KU_table update did not have a TableInfo value: " + value +
						        "\n\t" + update);
					}
				} else if (type == KaliUpdate.ATTRIBUTE_CHANGE) {
					// Tries listeners by vertex ID, then by the device string, then for notify
					// lists by "attribute_device" when the device string is "device" or "link",
					// and finally by the attribute name alone; the first match handles the update.
					KaliEventListener listener = null;
					// We'll try to dispatch the update based on the vertex ID
					Object id = attr.getValue("vertex");
					if (id != null) {
						listener = attributeListeners.get(id);
					}
					// We'll try to dispatch the update based on device/link
					String deviceStr = null;
					if (listener == null) {
					    deviceStr = attr.getValue("device");
					    if (deviceStr != null) {
					        listener = attributeListeners.get(deviceStr);
					    }
					}
					// We'll see if this was a notifylist using device/link
					if (listener == null) {
					    String attrStr = attr.getValue("attribute");
					    if (deviceStr != null && attrStr != null) {
					        if (attrStr.startsWith("notifylist") &&
					                (deviceStr.equalsIgnoreCase("device") ||
					                        deviceStr.equalsIgnoreCase("link"))) {
					            listener = attributeListeners.get(attrStr + "_" + deviceStr);
					        }
					    }
					    // We didn't find the right listener for whatever reason
					    // so try just matching the type.
					    if (listener == null && attrStr != null) {
					        listener = attributeListeners.get(attrStr);
					    }
					}
					if (listener != null) {
						listener.handleKaliUpdate(update);
					}
				}
		    }
		}
	
		/**
		 * The iterator resolves IDs lazily and returns null for unknown ones, logging them when an
		 * event name is given.
		 */
		public Iterator<Vertex2D> getVertices(String selectedVertices, String event) {
		    return new VertexIDListIterator(this, selectedVertices, event);
		}
		
		/**
		 * Without an event name, unknown IDs are returned as null without a warning.
		 */
		public Iterator<Vertex2D> getVertices(String selectedVertices) {
		    return getVertices(selectedVertices, null);
		}
		
		/**
		 * Same lazy lookup as getVertices, but against the graph's edges.
		 */
		public Iterator<Edge2D> getEdges(String selectedEdges, String event) {
		    return new EdgeIDListIterator(this, selectedEdges, event);
		}
		
		public Iterator<Edge2D> getEdges(String selectedEdges) {
		    return getEdges(selectedEdges, null);
		}

    private void savePopups() {
        savePopups(getPopupPreferences());
    }
    
    /**
     * Replaces the stored set of dialogs: the old node is removed, then rebuilt with one child per
     * target holding that window's bounds, and the chart manager saves beside it.
     */
    private void savePopups(Preferences prefs) {
        if (popups != null && prefs != null) {
            Preferences parentPrefs = prefs.parent();
            try {
            	prefs.removeNode();
            } catch (BackingStoreException bse) {
                CDebug.error("Preferences",
                        "Unable to clear old saved status windows.", bse);
            }
            // An empty list leaves the node removed, so a later load finds no dialogs to open.
            if (! popups.isEmpty()) {
            	// An absolute path passed to node resolves from the root, so this recreates the
            	// node just removed.
            	prefs = parentPrefs.node(prefs.absolutePath());
	        	Iterator<Window> itr = popups.iterator();
	        	while (itr.hasNext()) {
	                Window win = itr.next();
	                if (win instanceof IMPopup) {
	                    Object target = ((IMPopup)win).getTarget();
	                    if (target != null) {
	                        // Targets are turned into preference node names with escaping, and
	                        // loadPopups uses the stored child names directly as targets again.
	                        String key = CUtils.escapePreferenceNode(String.valueOf(target));
	                        Preferences node = prefs.node(key);
	                        WindowPositioner.storeWindowBounds(node, win);
	                    }
	                }
	            }
            }
            ChartManager chartMngr = getChartManager();
            if (chartMngr != null) {
            	chartMngr.save(parentPrefs);
            }
            }
    }
    
    void loadPopups() {
        loadPopups(getPopupPreferences());
    }
    
    /**
     * Opens one dialog per stored child, clamping the saved position to the usable screen area and
     * to non-negative y, and hides them while child windows are being hidden.
     */
    private void loadPopups(Preferences dialogPrefs) {
        if (dialogPrefs != null) {
            try {
            	boolean loading = Boolean.TRUE;
            	boolean hiding = WindowManager.isHidingChildWindows();
    			IMConnection conn = getServer();
    			boolean canUseJfx = (conn != null ? conn.isServerVersionOlderThan("999.9") == false : false);
				int paneType = StatusPaneFactory.currentStatusPaneType(canUseJfx);
				Rectangle limits = WindowPositioner.getMaxiWindowBounds();
				for (String window : dialogPrefs.childrenNames()) {
					String target = window;
					Preferences prefs = dialogPrefs.node(
							CUtils.escapePreferenceNode(target));
					// A missing loc_x or loc_y reads as Integer.MIN_VALUE and is pulled up to the
					// limit, so such dialogs open at the edge of the usable area.
					int px = prefs.getInt("loc_x", Integer.MIN_VALUE);
					int x = Math.max(limits.x, px);
					int py = prefs.getInt("loc_y", Integer.MIN_VALUE);
					int y = Math.max(limits.y, py);
					Point pt = new Point(x, Math.max(y, 0));
					if (pt.x > Integer.MIN_VALUE && pt.y > Integer.MIN_VALUE) {
						int w = prefs.getInt("width", Integer.MIN_VALUE);
						int h = prefs.getInt("height", Integer.MIN_VALUE);
                        int sw = prefs.getInt("scroll_width", Integer.MIN_VALUE);
                        int sh = prefs.getInt("scroll_height", Integer.MIN_VALUE);
                        Dimension s = (w > Integer.MIN_VALUE &&
                                h > Integer.MIN_VALUE) ?
                                new Dimension(w, h) : null;
                        Dimension v = (sw > Integer.MIN_VALUE &&
                                sh > Integer.MIN_VALUE) ?
                                new Dimension(sw, sh) : null;
                        // The geometry is stored before the dialog is opened, so createPopupDialog
                        // builds it with the saved size and viewport.
                        if (s != null) {
                        	targetDialogGeometry.put(target,
                                new PopupDialogGeometry(s, v));
                        }
						Window statusDialog = openPopupDialog(pt, target, hiding, paneType, loading);
						if (statusDialog != null) {
							WindowPositioner.initWindowBounds(prefs, statusDialog);
						}
					}
				}
            } catch (BackingStoreException bse) {
                CDebug.error("Preferences",
                        "Unable to open saved status windows.", bse);
            }
        }
    }
    
    /**
     * The node path is "/com/dalteren/remote/", then the window's own key, or "windows/" plus the
     * escaped map ID and server hash, then "map/status"; for ID 5, hash "ab" and escaping that
     * leaves them unchanged, this is "/com/dalteren/remote/windows/5ab/map/status". Returns null
     * if the node cannot be opened.
     */
    private Preferences getPopupPreferences() {
        Preferences prefs = Preferences.userRoot();
        StringBuilder keyBuf = new StringBuilder(64);
        keyBuf.append("/com/dalteren/remote/");
        Window w = SwingUtilities.windowForComponent(this);
        if (w == null && parentWindow != null) {
        	w = parentWindow.get();
        }
        if (w instanceof PrefsSavable) {
            keyBuf.append(((PrefsSavable) w).getKey()).append('/');
        } else {
            IMConnection conn = getServer();
            if (conn != null) {
        		String idStr = String.valueOf(getID());
                String serverHash = conn.getHashString();
                keyBuf.append("windows/")
                	.append(CUtils.escapePreferenceNode(idStr))
                        .append(CUtils.escapePreferenceNode(serverHash))
                        .append('/');
            }
        }
        keyBuf.append(CUtils.escapePreferenceNode(getKey())).append("/status");
        String key = new String(keyBuf);
        try {
            prefs = prefs.node(key);
        } catch (Throwable t) {
            prefs = null;
        }
        return prefs;
    }

    /**
     * Releases the server's popup info for an ID, but only while connected.
     */
    private void closePopup(String id, PopupInfoListener listener) {
        IMConnection conn = getServer();
        if (conn != null && conn.isConnected()) {
            StatusPaneFactory.getInstance(conn.getHashString(), getID())
				.closePopupInfo(id, listener);
        }
    }

    /**
     * Reads the target before closing, then releases the popup's info when it had a target.
     */
    protected void closePopupWin() {
        Object target = popupWin.getTarget();
        popupWin.close();
        if (target != null) {
            closePopup(target.toString(), popupWin);
        }
    }

	/**
	 * Binds Tab in the status pane to the map's "edit-map" action, and only when that action and
	 * the pane both exist.
	 */
	private void installStatusWindowKeyBindings(StatusPaneBase pane) {
		// Binds the Tab key in the status pane to the map's edit action
		Object command = "edit-map";
		Action editAction = getActionMap().get(command);
		if (editAction != null && pane != null) {
			InputMap inputMap = pane.getInputMap2(WHEN_IN_FOCUSED_WINDOW);
			pane.getActionMap2().put(command, editAction);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), command);
		}
	}

	protected final Action getEditMapAction() {
		Object command = "edit-map";
		return getActionMap().get(command);
	}

	/**
	 * Produces, for example, "<component text> : 7 : Core [12 vertices, 15 edges]".
	 */
	public String toString() {
		return new String(new StringBuilder(super.toString())
				.append(" : ")
				.append(getID())
				.append(" : ")
				.append(getName())
				.append(" [")
				.append(getVertexCount())
				.append(" vertices, ")
				.append(graph.getEdgeCount())
				.append(" edges]"));
	}
	
    /**
     * Toggling enabled off and back on makes MapState fire change events without a net change;
     * editing is restored afterwards if the toggle altered it.
     */
    public final void poke() {
    	MapState s = mapState;
        boolean enabled = s.isEnabled();
        Boolean editing = s.isEditing();
        s.setEnabled(! enabled);
        s.setEnabled(enabled);
    	if (! editing.equals(s.isEditing())) {
    		s.setEditing(editing);
    	}
    }

	//////////////////////
	//
	//	 NESTED CLASSES
	//
	//////////////////////
	
	protected class MapStatePropertyProxy implements PropertyChangeListener {

		/**
		 * Each MapState change is applied to the map by property name, then refired with the same
		 * old and new values; unknown names are only refired.
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			String property = evt.getPropertyName();
			if ("name".equals(property)) {
				Map.this.setName(mapState.getName());
			} else if ("editable".equals(property)) {
				Map.this.setEditable(mapState.isEditable());
			} else if ("editor".equals(property)) {
				Map.this.setEditing(mapState.isEditing());
			} else if ("enabled".equals(property)) {
				Map.this.setEnabled(mapState.isEnabled());
			}
			Map.this.firePropertyChange(property, evt.getOldValue(), evt.getNewValue());
		}
	}
	
	protected class PopupDialogListener extends WindowAdapter {
		
		/**
		 * Remembers the closing dialog's size and viewport for its target, releases its popup
		 * info, and then stops tracking it and listening to it.
		 */
		public void windowClosing(WindowEvent evt) {
			Object source = evt.getSource();
			Window win = (Window) source;
			IMPopup popup = (source instanceof IMPopup ?
					(IMPopup) source : null);
			Object target = (popup != null ? popup.getTarget() : null);
			if (target != null) {
				Dimension s = win.getSize();
				Dimension v = (win instanceof ScrollPaneController ?
						((ScrollPaneController) win).getViewportBounds() : null);
				targetDialogGeometry.put(target, new PopupDialogGeometry(s, v));
		        closePopup(target.toString(), popup);
			}
			removePopupDialog(popup);
			win.removeWindowListener(this);
		}
	}
	
	
	/**
	 * Handles mouse events on the map background: panning, edge interaction, the context menu and
	 * rubber-band selection, each run as a Graph2DMouseTask.
	 */
	protected class MyMouseListener extends MouseInputAdapter {
		
		protected final Graph2DSelectTask selectTask;
		
		protected final WindowListener windowListener;
		
		protected final Edge2DMouseListener edgeListener;
		
		private Edge2D edge;
	
		/**
		 * The select task is created once per listener and restarted on each left-button press.
		 */
		public MyMouseListener(Edge2DMouseListener edgelistener, WindowListener listener) {
			selectTask = new Graph2DSelectTask(Map.this);
			edgeListener = edgelistener;
			windowListener = listener;
		}
		/**
		 * Stops any running task and closes the popup first. Then a pan gesture starts a
		 * drag-scroll task; otherwise the selection is cleared unless Shift is held, and the press
		 * goes to an edge under the pointer, to the map menu on a popup trigger, or to the select
		 * task on the left button.
		 */
		public void mousePressed(MouseEvent evt) {
	    	if (MOUSE_EVT_DEBUG > 0) {
	    		CDebug.out("Map.MyMouseListener.mousePressed: " + evt.paramString());
	    		if (MOUSE_EVT_DEBUG >= 2) {
	    			Thread.dumpStack();
	    		}
	    	}
	    	if (mouseTask != null) {
	            Graph2DMouseTask task = mouseTask;
	            setMouseTask(null);
	            if (task != null) {
	            	task.stopTracking(evt);
	            }
	        }
            if (popupWin.isVisible()) {
            	closePopupWin();
            }
        	if (Vertex2DMouseListener.isPanEvent(Map.this, evt)) {
        		Graph2DMouseTask task = new Graph2DDragScrollTask(Map.this, evt);
        		setMouseTask(task);
        	} else {
				if (! evt.isShiftDown()) {
            		selectNone();
			    }
	    		edge = findEdge(evt.getX(), evt.getY());
	            if (edge != null) {
	            	Graph2DMouseTask task;
	                if (evt.isPopupTrigger()) {
	                	// Re-map eventpoint onto scaled up object View
	               	    float scale = getScale() - 1;
	                	// Adding x times (scale - 1) yields x times scale, so with scale 2 a point
	                	// at x 50 becomes 100.
	                	evt.translatePoint((int) (evt.getX() * scale),
	                			(int) (evt.getY() * scale));
	                	task = edge.getMouseTask(evt);
	                } else {
	                	task = edgeListener.mousePressed(evt, edge);
		            }
	                setMouseTask(task);
	            } else if (evt.isPopupTrigger()) {
	            	// Passes scaled coordinates; showPopupMenu divides them back for the context
	            	// point.
	            	float scale = getScale();
	            	showPopupMenu(
				               (int) (evt.getX() * scale),
				               (int) (evt.getY() * scale));
	            } else if (SwingUtilities.isLeftMouseButton(evt)) {
	                Graph2DMouseTask task = selectTask;
	                selectTask.startTracking(evt);
	                setMouseTask(task);
	            }
        	}
        }
	
		/**
		 * Reuses the edge from the press when none lies under the release point; the edge handler
		 * finishes its task and the edge is forgotten. Any remaining task is stopped, and the
		 * cursor is reset.
		 */
		public void mouseReleased(MouseEvent evt) {
	    	if (MOUSE_EVT_DEBUG > 0) {
	    		CDebug.out("Map.MyMouseListener.mouseReleased: " + evt.paramString());
	    		if (MOUSE_EVT_DEBUG >= 2) {
	    			Thread.dumpStack();
	    		}
	    	}
            // Check for edge selection
	    	Edge2D oldEdge = edge;
	    	Edge2D newEdge = findEdge(evt.getX(), evt.getY());
            // Final edge selection takes precedence
	    	edge = (newEdge != null ? newEdge : oldEdge);
            if (edge != null) {
                Graph2DMouseTask task;
                if (evt.isPopupTrigger()) {
                	// Re-map eventpoint onto scaled up object View
               	    float scale = getScale() - 1;
                	evt.translatePoint((int) (evt.getX() * scale),
                			(int) (evt.getY() * scale));
                	task = edge.getMouseTask(evt);
                } else {
                	task = edgeListener.mouseReleased(evt, edge);
                }
                if(task != null) {
                	task.stopTracking(evt);
                }
                edge = null;
            } else if (evt.isPopupTrigger()) {
            	float scale = getScale();
            	showPopupMenu(
			               (int) (evt.getX() * scale),
			               (int) (evt.getY() * scale));

            }
            // Stops the task started in mousePressed, such as a selection or pan, with the release
            // event.
            if (mouseTask != null) {
                Graph2DMouseTask task = mouseTask;
                setMouseTask(null);
                if(task != null) {
                	task.stopTracking(evt);
                }
            }
            setMouseTask(null);
            setCursor(getDefaultCursor());
        }
        
		public void mouseClicked(MouseEvent evt) {
	    	if (MOUSE_EVT_DEBUG > 0) {
	    		CDebug.out("Map.MyMouseListener.mouseClicked: " + evt.paramString());
	    		if (MOUSE_EVT_DEBUG >= 2) {
	    			Thread.dumpStack();
	    		}
	    	}
        }

        public void mouseEntered(MouseEvent evt) {
	    	if (MOUSE_EVT_DEBUG > 0) {
	    		CDebug.out("Map.MyMouseListener.mouseEntered: " + evt.paramString());
	    		if (MOUSE_EVT_DEBUG >= 2) {
	    			Thread.dumpStack();
	    		}
	    	}
        }

        public void mouseExited(MouseEvent evt) {
	    	if (MOUSE_EVT_DEBUG > 0) {
	    		CDebug.out("Map.MyMouseListener.mouseExited: " + evt.paramString());
	    		if (MOUSE_EVT_DEBUG >= 2) {
	    			Thread.dumpStack();
	    		}
	    	}
        }
		
	    /**
	     * Passes the edge chosen on press to the edge listener, which may be null when the press
	     * hit no edge.
	     */
	    public void mouseDragged(MouseEvent evt) {
	    	if (MOUSE_EVT_DEBUG > 0) {
	    		CDebug.out("Map.MyMouseListener.mouseDragged: " + evt.paramString());
	    		if (MOUSE_EVT_DEBUG >= 2) {
	    			Thread.dumpStack();
	    		}
	    	}
	    	edgeListener.mouseDragged(evt, edge);
	    }
		
        /**
         * Only a running task follows mouse movement.
         */
        public void mouseMoved(MouseEvent evt) {
	    	if (MOUSE_EVT_DEBUG > 0) {
	    		CDebug.out("Map.MyMouseListener.mouseMoved: " + evt.paramString());
	    		if (MOUSE_EVT_DEBUG >= 2) {
	    			Thread.dumpStack();
	    		}
	    	}
            if (mouseTask != null) {
                mouseTask.keepTracking(evt);
            }
	    }
	    
	 }

	/**
	 * Null installs an empty action map. Otherwise Escape and Cmd/Ctrl+Escape cancel the mouse
	 * task, and outside macOS Shift+F10 and the context-menu key open a menu; the vertex listener
	 * always receives the same actions.
	 */
	public void setActions(ActionMap actions) {
		if (actions == null) {
			super.setActionMap(new ActionMap());
		} else {
			super.setActionMap(actions);
			InputMap inputMap = getInputMap(WHEN_IN_FOCUSED_WINDOW);
			Action action = new MouseTaskCanceller(this);
			Object command =  action.getValue(Action.NAME);
			actions.put(command, action);
			inputMap.put(
					KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
					command);
			inputMap.put(
					KeyStroke.getKeyStroke(
							KeyEvent.VK_ESCAPE,
							(CUtils.isMac ? KeyEvent.META_MASK : KeyEvent.CTRL_MASK)
							),
							command);
			if (! CUtils.isMac) {
				// [ Shift+F10 ]
				command = "context-menu";
				action = new AbstractAction(command.toString()) {

					public void actionPerformed(ActionEvent e) {
						// The negated component position is used as the menu point; with selected
						// vertices it opens the vertex menu there, otherwise the map menu.
						int x = -getX();
						int y = - getY();
						if (getSelectedVertexCount() > 0) {
							setContextPoint(x, y);
							Graph2DMenuTask.showPopupMenu(getActionMap(),
									"vertexmenu", "vertex", Map.this, x, y);
						} else {
							showPopupMenu(x, y);
						}
					}
				};
				actions.put(command, action);
				inputMap.put(
						KeyStroke.getKeyStroke(KeyEvent.VK_F10, InputEvent.SHIFT_MASK),
						command);
				// [ ContextMenu ]
				inputMap.put(
						KeyStroke.getKeyStroke(KeyEvent.VK_CONTEXT_MENU, 0),
						command);
			}
		}
		getVertexMouseListener().setActions(actions);
	}
	
    /**
     * Fires "context-point" only when a coordinate changes, with a new Point for the old and new
     * values.
     */
    public void setContextPoint(int x, int y) {
    	if (x != contextX || y != contextY) {
    		Point oldPoint = getContextPoint();
    		contextX = x;
    		contextY = y;
    		firePropertyChange("context-point", oldPoint, getContextPoint());
    	}
    }
    
    public Point getContextPoint() {
    	return new Point(contextX, contextY);
    }
    
    /**
     * Shows the menu at the given component point, while the context point is stored unscaled:
     * with scale 2, x 100 is stored as 50.
     */
    protected void showPopupMenu(int x, int y) {
		float scale = getScale();
		int cx, cy;
		if (scale != 1) {
        	cx = (int) (x / scale);
        	cy = (int) (y / scale);
		} else {
			cx = x;
			cy = y;
		}
		setContextPoint(cx, cy);
		// Built anew on each call from the action map and the menu resource bundles.
		JPopupMenu popupMenu =
				(new MenuBuilder(getActionMap(),
						"map",
						"com/dalteren/resource/mapmenu",
						"com/dalteren/resource/menu",
						"com/dalteren/resource/menu_default")).getJPopupMenu();
		// Heavyweight so the menu can draw over heavyweight windows.
		popupMenu.setLightWeightPopupEnabled(false);
		// An empty menu is not shown.
		if (popupMenu.getComponentCount() > 0) {
			popupMenu.show(Map.this, x, y);
		}
    }
    
    /**
     * Sends a refresh only when a connection exists and is connected; otherwise the request is
     * dropped without calling the listener.
     */
    public static void refreshDevices(IMConnection conn, Object mapID, List<?> names, KaliEventListener listener) {
    	if (conn != null && conn.isConnected()) {
    		conn.refresh(mapID, names, listener);
    	}
    }
    
	/**
	 * Delivers an update on the event thread and then disposes it, so the update must not be used
	 * after this runs.
	 */
	private static class KaliUpdateHandler implements Runnable {

		private final KaliEventListener listener;
		private final KaliUpdate update;

		KaliUpdateHandler(KaliEventListener listener, KaliUpdate update) {
			this.listener = listener;
			this.update = update;
		}

		public void run() {
			listener.handleKaliUpdate(update);
			update.dispose();
		}
	}

	/**
	 * Receives the map's status text and busy flag; null text clears it.
	 */
	public static interface StatusRenderer {
		void setStatus(String text, boolean busy);
	}
	
	/**
	 * Handles mouse events from the popup window's glass pane, turning a drag into a floating
	 * dialog outline and a release into a dialog or a closed popup.
	 */
	private class PopupListener extends MouseInputAdapter {
		
		/**
		 * Outline window that follows the pointer during a drag; null when no drag is in progress.
		 */
		private Window dragOutline;
		
		private int dragDeltaX;
		private int dragDeltaY;
		/**
		 * True after a drag began before the popup was showing; the popup then becomes an outline
		 * only when the pointer moves into it.
		 */
		private boolean mouseDraggedBeforePopupShown = Boolean.FALSE;

		public void mousePressed(MouseEvent e) {
	    	if (MOUSE_EVT_DEBUG > 0) {
	    		CDebug.out("Map.PopupListener.mousePressed: " + e.paramString());
	    		if (MOUSE_EVT_DEBUG >= 2) {
					Thread.dumpStack();
				}
			}
	    }
		
	    public void mouseReleased(MouseEvent e) {
	    	if (MOUSE_EVT_DEBUG > 0) {
	    		CDebug.out(
	    				"Map.PopupListener.mouseReleased: " + e.paramString());
	    		if (MOUSE_EVT_DEBUG >= 2) {
	    			Thread.dumpStack();
	    		}
	    	}
            // Converts the source-relative point to screen coordinates, the form
            // handleMouseReleased expects.
            Point p =  ((Component) e.getSource()).getLocationOnScreen();
            p.translate(e.getX(), e.getY());
            handleMouseReleased(p);
	    }
	    
	    public void mouseDragged(MouseEvent e) {
	    	if (MOUSE_EVT_DEBUG > 0) {
	    		CDebug.out("PopupListener.mouseDragged: " + e.paramString());
	    		if (MOUSE_EVT_DEBUG >= 2) {
	    			Thread.dumpStack();
	    		}
	    	}
			if (MOUSE_EVT_DEBUG > 0) {
				CDebug.out("\tPopupListener.mouseDragged:\tpopup drag");
			}
            Point p =  ((Component) e.getSource()).getLocationOnScreen();
            p.translate(e.getX(), e.getY());
            handleMouseDragged(p);
	    }

	    /**
	     * With the popup showing, the first qualifying drag swaps it for an outline, reusing an
	     * existing dialog or tearing a new one from the popup; later drags move the outline.
	     * Returns false only when neither popup nor outline is showing.
	     */
	    public boolean handleMouseDragged(Point p) {
	    	boolean handled = Boolean.TRUE;
            if (popupWin != null && popupWin.isShowing()) {
            	if (! mouseDraggedBeforePopupShown ||
            			popupWin.contains(p.x - popupWin.getX(),
            					p.y - popupWin.getY())) {
                    // Change popup to an outline
                    if (dragOutline == null) {
                		Point loc = popupWin.getLocation();
                		// The offset keeps the pointer at the same spot it grabbed: pointer at
                		// (300, 210) and popup at (290, 200) give (10, 10), plus the outline's
                		// left and top insets.
                		dragDeltaX = p.x - loc.x;
                		dragDeltaY = p.y - loc.y;
                		Object target = popupWin.getTarget();
                        dragOutline = getPopupDialog(target);
            		    if (dragOutline == null) {
            		    	IMConnection conn = Map.this.getServer();
    			    		boolean canUseJfx = (conn != null ? conn.isServerVersionOlderThan("999.9") == false : false);
        			        dragOutline = createPopupDialog(popupWin, p,
        			                null, popupWin.getPopupTitle(), target, canUseJfx);
            			}
                        Insets insets = dragOutline.getInsets();
                        dragDeltaX += insets.left;
                        dragDeltaY += insets.top;
                        dragOutline.setLocation(p.x - dragDeltaX, p.y - dragDeltaY);
                        dragOutline.setVisible(true);
                    } else {
            			dragOutline.setLocation(p.x - dragDeltaX, p.y - dragDeltaY);
                    }
                    popupWin.close();
                    mouseDraggedBeforePopupShown = false;
                }
            } else if (dragOutline != null && dragOutline.isShowing()) {
                dragOutline.setLocation(p.x - dragDeltaX, p.y - dragDeltaY);
                mouseDraggedBeforePopupShown = false;
            } else {
    	    	handled = Boolean.FALSE;
            	mouseDraggedBeforePopupShown = true;
            }
	    	return handled;
	    }
	    
	    /**
	     * A closed popup with an outline becomes a dialog; any other release goes to
	     * releasePopupWindow. Drag state is reset either way.
	     */
	    public boolean handleMouseReleased(Point p) {
	    	boolean handled;
            if (popupWin != null && ! popupWin.isShowing() &&
                    dragOutline != null) {
                changePopupToDialog(popupWin, dragOutline, p);
    	    	handled = Boolean.TRUE;
            } else {
            	handled = releasePopupWindow(p, dragOutline);
            }
            dragOutline = null;
            mouseDraggedBeforePopupShown = false;
	    	return handled;
	    }
	}
	
	/**
	 * Reports failed server edits to the user; holds weak references so pending responses do not
	 * keep the component or map state reachable.
	 */
	public static class SimpleKaliEditHandler implements KaliEventResponder {
		
		protected final Reference<Component> componentRef;
		
		protected final Reference<MapState> mapStateRef;
		
		protected final String errorStatus;
		
		public SimpleKaliEditHandler(Component component,
				MapState mapState, String errStatus) {
			this.componentRef = new WeakReference<Component>(component);
			this.mapStateRef = new WeakReference<MapState>(mapState);
			this.errorStatus = errStatus;
		}
		
		/**
		 * Does nothing for OK. Without a map state, the error is logged. OK_MESSAGE with text
		 * shows that text as information; UNAUTHORIZED and BAD_PARAMETER show the server's reason;
		 * NOT_FOUND hides the reason on a disabled map and then, like other codes, goes to
		 * KaliDebug; UNIMPLEMENTED shows a fixed warning.
		 */
		public void handleKaliResponse(KaliResponse evt) {
	        int error = evt.getResponseCode();
	        if (error != KaliResponse.OK) {
	            MapState mapState = getMapState();
	            if (mapState != null) {
	            	String status = errorStatus;
	                Object value = evt.getValue();
					String reason = (value != null ? value.toString() : null);
					int type = JOptionPane.ERROR_MESSAGE;
					switch (error) {
					case KaliResponse.OK_MESSAGE:
						if (reason != null) {
							status = reason;
							reason = "";
							type = JOptionPane.INFORMATION_MESSAGE;
						}
						break;
					case KaliResponse.UNAUTHORIZED:
					case KaliResponse.BAD_PARAMETER:
						break;
					case KaliResponse.NOT_FOUND:
				    	// If the map has been disabled, no reason is shown
		                if (! mapState.isEnabled()) {
			                reason = null;
		                }
		                // fall through
					default:
						KaliDebug.handleError(evt);
	                    break;
					case KaliResponse.UNIMPLEMENTED:
						reason = GUIResources.getText("errors",
								"This feature is not implemented in this " +
								"version of the InterMapper server software.");
						type = JOptionPane.WARNING_MESSAGE;
						break;
					}
					// A null reason means no dialog, which is how a disabled map suppresses
					// NOT_FOUND.
					if (reason != null) {
						showError(status, reason, mapState.getName(), type);
					}
	            } else {
	                CDebug.error("MapState",
	                        "Null MapState reference in SimpleKaliEditHandler for: '"
	                        + errorStatus + "'");
	                KaliDebug.handleError(evt);
	            }
	        }
		}
		
		protected MapState getMapState() {
			return mapStateRef.get();
		}
		
		protected Component getComponent() {
			return componentRef.get();
		}
		
		/**
		 * Uses the component if it is a window, else its containing window, else none, and shows
		 * the message later on the event thread.
		 */
		protected void showError(String status, String reason,
				String mapName, int msgType) {
			Window win;
			Component c = getComponent();
			if (c instanceof Window) {
				win = (Window) c;
				} else if (c != null) {
					win = SwingUtilities.windowForComponent(c);
				} else {
					win = null;
				}
				OptionDialogFactory.showMessageDialogLater(
	                    win, status, reason, mapName, msgType);
		}
	}

    /**
     * Edit handler for a map whose dialogs are parented to the map's window from getWindowAncestor
     * rather than the map component itself.
     */
    protected static class KaliEditHandler extends SimpleKaliEditHandler {
    	
    	protected KaliEditHandler(Map map, String errStatus) {
    		super(map, map.mapState, errStatus);
    	}
        
    	protected Component getComponent() {
    		Map map = getMap();
    		return (map != null ? map.getWindowAncestor() : null);
    	}
    	
    	protected Map getMap() {
    		return (Map) componentRef.get();
    	}
    }
    
    /**
     * Disposes the given window when run, for use with event-thread queues.
     */
    protected static final class WindowDisposer implements Runnable {
    	
    	private final Window win;
    	
    	WindowDisposer(Window w) {
    		win = w;
    	}
    	
		public void run() {
			win.dispose();
		}
    }
    
    /**
     * Iterates over a comma-separated edge ID list, resolving each ID to an edge only when next is
     * called.
     */
    protected static final class EdgeIDListIterator
    		implements Iterator<Edge2D> {
    	
    	/**
    	 * Splits on commas with any surrounding spaces, so "e1 , e2,e3" yields "e1", "e2" and
    	 * "e3"; trailing empty parts are dropped.
    	 */
    	static final Pattern COMMA_REGEX = Pattern.compile("\\s*,\\s*");
    	
    	private final Map map;
    	private final String[] selectedEdges;
    	private final String event;
    	private final String originalEdgeList;
    	private int index;
    	
    	EdgeIDListIterator(
    			Map map, String edges, String event) {
    		this.map = map;
    		this.originalEdgeList = edges;
    		this.selectedEdges = COMMA_REGEX.split(edges, 0);
    		this.event = event;
    		this.index = 0;
    	}
    	
		public boolean hasNext() {
			return index < selectedEdges.length;
		}

		/**
		 * Returns null for an ID the graph does not know, logging it with the whole list when an
		 * event name was given.
		 */
		public Edge2D next() {
			if (! hasNext()) {
				throw new NoSuchElementException();
			}
			Edge2D edge;
			String id = selectedEdges[index];
			edge = (Edge2D) map.getGraph().getEdge(id);
			if (edge == null && event != null) {
				CDebug.warn(String.valueOf(map.getID()),
						id + " not found for " + event + ": " + originalEdgeList);
			}
			index++;
			return edge;
		}
		
		public void remove() {
			throw new UnsupportedOperationException();
		}    	
    }
    
    /**
     * Iterates over a comma-separated vertex ID list with the same splitting rule as
     * EdgeIDListIterator.
     */
    protected static final class VertexIDListIterator
    		implements Iterator<Vertex2D> {
    	
    	private final Map map;
    	private final String[] selectedVertices;
    	private final String event;
    	private final String originalVertexList;
    	private int index;
    	
    	VertexIDListIterator(
    			Map map, String vertices, String event) {
    		this.map = map;
    		this.originalVertexList = vertices;
    		this.selectedVertices = EdgeIDListIterator.COMMA_REGEX.split(vertices, 0);
    		this.event = event;
    		this.index = 0;
    	}
    	
		public boolean hasNext() {
			return index < selectedVertices.length;
		}

		public Vertex2D next() {
			if (! hasNext()) {
				throw new NoSuchElementException();
			}
			Vertex2D v;
			String id = selectedVertices[index];
			v = map.getVertex2D(id);
			if (v == null && event != null) {
				CDebug.warn(String.valueOf(map.getID()),
						id + " not found by VertexIDListIterator for " + event +
						": " + originalVertexList);
			}
			index++;
			return v;
		}
		
		public void remove() {
			throw new UnsupportedOperationException();
		}    	
    }
    
    /**
     * Keeps a dialog's window icons matching a device's status and acknowledgement for as long as
     * the dialog is open.
     */
    private static class PopupDialogIconSetter extends WindowAdapter implements PropertyChangeListener {
    	
    	private final Device device;
    	
    	private final Window dialog;
    	
    	private PopupDialogIconSetter(JDialog popupDialog, Device vertexDevice) {
    		this.device  = vertexDevice;
    		this.dialog = popupDialog;
    		this.dialog.addWindowListener(this);

    		device.addPropertyChangeListener("status", this);
    		device.addPropertyChangeListener("ack", this);
    		setIcon();
    	}
    	
    	/**
    	 * Stops listening to the device when the dialog closes, so a closed dialog is no longer
    	 * updated.
    	 */
    	public void windowClosed(WindowEvent w) {
    		this.dialog.removeWindowListener(this);

    		device.removePropertyChangeListener("status", this);
    		device.removePropertyChangeListener("ack", this);
    	}
    	
    	public void propertyChange(PropertyChangeEvent e) {
    		setIcon();
    	}
    	
    	/**
    	 * Calls setIconImages by reflection and ignores any failure, so the dialog keeps its
    	 * current icons when the call cannot be made.
    	 */
    	private void setIcon() {
    		try {
    			List<Image> icons = DeviceListToolBar.getStatusIcons(
    					device.getStatus(), device.isAck());
    			Window.class.getMethod("setIconImages",
    					new Class<?> [] { List.class }).
    					invoke(this.dialog, new Object [] { icons });
    		} catch (Throwable t) {
    		}
    	}
    }

	/**
	 * Action named "cancel-mousetask" that clears the map's task before cancelling it, so the task
	 * is no longer painted or tracked afterwards.
	 */
	private static class MouseTaskCanceller extends AbstractAction {

		private final Map map;

		MouseTaskCanceller(Map map) {
			super("cancel-mousetask");
			this.map = map;
		}

		public void actionPerformed(ActionEvent e) {
			Graph2DMouseTask task = map.getMouseTask();
			if (task != null) {
				map.setMouseTask(null);
				task.cancel();
			}
		}		
	}

    static {
        // Registers the open-map report once when the class is loaded.
        CDebug.addProfileDetailLogger(new OpenMapLogger());
    }
    
    /**
     * Writes a report of open and closed maps with vertex, device, hidden, flashing and ants
     * counts to the profile detail log, ordered at 1000 among loggers.
     */
    private static class OpenMapLogger implements ProfileDetailLogger {
        
        public int getOrder() {
            return 1000;
        }
        
        /**
         * Lists each connection's open maps under the connection name with subtotals, then maps
         * held by document frames but not open on any connection, with their own subtotals; the
         * combined total is printed only when both sections had maps.
         */
        public void logProfileDetails(PrintWriter out) {
            out.println("Open Maps:");
            IMConnection[] connections = IMConnectionFactory.getAllConnections();
            boolean printedHeader = false;
            boolean printedServer = false;
            int vertexCount = 0;
            int deviceCount = 0;
            int hiddenCount = 0;
            int animatedVertexCount = 0;
            int animationCount = 0;
            int subTotalVertices = 0;
            int subTotalDevices = 0;
            int subTotalHidden = 0;
            int subTotalAnimatedVertices = 0;
            int subTotalAnimations = 0;
            List<Map> talliedMaps = new LinkedList<Map>();
            for (IMConnection conn : connections) {
                if (conn != null) {
                    printedServer = Boolean.FALSE;
                    Iterator<Map> openMaps = conn.getOpenMaps();
                    while (openMaps.hasNext()) {
                        Map map = openMaps.next();
                        if (map != null) {
                            talliedMaps.add(map);
                            if (! printedHeader) {
                                out.printf("    %-10s%-10s%-10s%-10s%-10s%-10s%-5s%-32s%n", "MapID", "Vertices",
                                    "Devices", "Hidden", "Flashing", "Ants", "Poll", "MapName");
                                printedHeader = true;
                            }
                            if (! printedServer) {
                                out.print(' ');
                                out.println(conn.getName());
                                printedServer = true;
                            }
                            // Status letters: d disabled, e editing, w editable, r any other
                            // state.
                            char status;
                            if (! map.isEnabled()) {
                                status = 'd';
                            } else if (map.isEditing()) {
                                status = 'e';
                            } else if (map.isEditable()) {
                                status = 'w';
                            } else {
                                status = 'r';
                            }
                            vertexCount = map.getVertexCount();
                            subTotalVertices += vertexCount;
                            deviceCount = map.getDeviceListModel().getSize();
                            subTotalDevices += deviceCount;
                            hiddenCount = map.getHiddenVertexCount();
                            subTotalHidden += hiddenCount;
                            animatedVertexCount = map.getAnimatedVertexCount();
                            subTotalAnimatedVertices += animatedVertexCount;
                            animationCount = map.getAnimationCount();
                            subTotalAnimations += animationCount;
                            String mapName = map.getName();
                            out.printf("  %c %-10s%-10d%-10d%-10d%-10d%-10d%-5d%-32s%n",
                                    status, map.getID(),
                                    vertexCount, deviceCount,
                                    hiddenCount, animatedVertexCount, animationCount,
                                    map.getPollInterval(), mapName);  
                            Vertex2D background = map.getBackgroundImage();
                            if (background != null) {
                                out.print("          background: ");
                                Icon backgroundIcon = background.getIcon();
                                if (backgroundIcon != null) {
                                    out.print(backgroundIcon);
                                } else {
                                    out.print("null");
                                }
                                out.println();
                            }
                        }
                    }
                }
            }
            if (printedHeader || printedServer) {
            	out.println("\t      --------------------------------------------------------------");
                out.printf("  %-10s  %-10d%-10d%-10d%-10d%-10d%n",
                        "Open Total", subTotalVertices, subTotalDevices,
                        subTotalHidden, subTotalAnimatedVertices,
                        subTotalAnimations);
                out.println();
            } else {
                out.println("\t<None>");
            }
            int totalVertices = subTotalVertices;
            int totalDevices = subTotalDevices;
            int totalHidden = subTotalHidden;
            int totalAnimatedVertices = subTotalAnimatedVertices;
            int totalAnimations = subTotalAnimations;
            subTotalVertices = 0;
            vertexCount = 0;
            subTotalDevices = 0;
            deviceCount = 0;
            subTotalHidden = 0;
            hiddenCount = 0;
            subTotalAnimatedVertices = 0;
            animatedVertexCount = 0;
            subTotalAnimations = 0;
            animationCount = 0;
            int subTotalMaps = 0;
            // Each frame's map is removed from the tallied list, so only maps missing from it
            // count as closed.
            Frame[] frames = Frame.getFrames();
            if (frames != null && frames.length > 0) {
                int numFrames = frames.length;
                for (int i = 0; i < numFrames; i++) {
                    Frame f = frames[i];
                    if (f instanceof CIMDocFrame) {
                        Map map = ((CIMDocFrame) f).getMap();
                        if (map != null && ! talliedMaps.remove(map)) {
                            if (subTotalMaps == 0) {
                                out.println("\nClosed Maps:");
                            }
                            if (! printedHeader) {
                                out.printf("    %-10s%-10s%-10s%-10s%-10s%-10s%-5s%-32s%n", "MapID", "Vertices",
                                        "Devices", "Hidden", "Flashing", "Ants", "Poll", "MapName");
                                printedHeader = true;
                            }
                        IMConnection connection = map.getServer();
                        vertexCount = map.getVertexCount();
                        subTotalVertices += vertexCount;
                        deviceCount = map.getDeviceListModel().getSize();
                        subTotalDevices += deviceCount;
                        hiddenCount = map.getHiddenVertexCount();
                        subTotalHidden += hiddenCount;
                        animatedVertexCount = map.getAnimatedVertexCount();
                        subTotalAnimatedVertices += animatedVertexCount;
                        animationCount = map.getAnimationCount();
                        subTotalAnimations += animationCount;
                        String mapName = map.getName() + " : " +
                                (connection == null ? null : connection.getName());
                        out.printf("    %-10s%-10d%-10d%-10d%-10d%-10d%-5d%-32s%n",
                                map.getID(), vertexCount, deviceCount,
                                hiddenCount,animatedVertexCount, animationCount,
                                map.getPollInterval(), mapName);
                        Vertex2D background = map.getBackgroundImage();
                        if (background != null) {
                            out.print("          background: ");
                            Icon backgroundIcon = background.getIcon();
                            if (backgroundIcon != null) {
                                out.print(backgroundIcon);
                            } else {
                                out.print("null");
                            }
                            out.println();
                        }
                            subTotalMaps++;
                        }
                    }

                }
                if (subTotalMaps > 0) {
            	out.println("\t      --------------------------------------------------------------");
                out.printf(" %-10s %-10d%-10d%-10d%-10d%-10d%n",
                        "Closed Total", subTotalVertices, subTotalDevices,
                        subTotalHidden, subTotalAnimatedVertices, subTotalAnimations);
                out.println();
                }
            }
            // Adds the closed subtotals to the open totals before printing; this runs only when
            // open maps had vertices.
            if (printedHeader && subTotalMaps > 0
                    && totalVertices > 0) {
                totalVertices += subTotalVertices;
                totalDevices += subTotalDevices;
                totalHidden += subTotalHidden;
                totalAnimatedVertices += subTotalAnimatedVertices;
                totalAnimations += subTotalAnimations;
            	out.println("\t      --------------------------------------------------------------");
                out.print("  Total        ");
                logStat(totalVertices, out);
                logStat(totalDevices, out);
                logStat(totalHidden, out);
                logStat(totalAnimatedVertices, out);
                logStat(totalAnimations, out);
            }
        }
        
        /**
         * Pads each value to ten characters, so 123 prints as "123" plus seven spaces.
         */
        private static void logStat(int count, PrintWriter out) {
        	String val = String.valueOf(count);
            out.print(val);
            for (int j = (10 - 1) - val.length(); j >= 0; j--) {
                out.print(' ');
            }
        }
    }

	/**
	 * Callback run when the editing state changes, before the server's edit lock is released.
	 */
	public interface PreMapEditAction {
		void beforeMapEditChange(boolean oldEdit, boolean newEdit);
	}
	
	/**
	 * Created by the first addPreEditAction; null until then.
	 */
	List<PreMapEditAction> preEditActions = null;

	/**
	 * Reloads the map's device sub-list when the shared device list reports a change for this map;
	 * holds the map weakly and does nothing once it is gone.
	 */
	private static class MapDeviceListUpdater implements PropertyChangeListener {
		
		private final Reference<Map> mapRef;
		
		MapDeviceListUpdater(Map map) {
			mapRef = new WeakReference<Map>(map);
		}
		
		public void propertyChange(PropertyChangeEvent evt) {
			Map map = mapRef.get();
			if (map != null) {
	            MapDeviceSubList list = MapDeviceListFactory.getDeviceSubList(
	            		map.getID(), map.getServer());
	            map.getDeviceListModel().setMapDeviceList(list);
			}
		}
	}
	
}
