package com.dalteren.intermapper;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.Zoomable;
import com.dalteren.intermapper.chart.ChartManager;
import com.dalteren.intermapper.graph.graph2d.GraphViewport;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.layout.GraphLayout;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.prefs.map.SwitchesPane;
import com.dalteren.intermapper.vertexlist.DeviceListPane;
import com.dalteren.intermapper.vertexlist.NotifierListViewer;
import com.dalteren.intermapper.vertexlist.map.MapDeviceList;
import com.dalteren.intermapper.vertexlist.map.MapDeviceListFactory;
import com.dalteren.intermapper.vertexlist.map.MapNotifierListTable;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.Percent;
import com.dalteren.xml.XMLName;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.prefs.Preferences;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

public final class CIMDocPanel extends DeviceListPane implements ItemListener,
	KaliEventListener, PropertyChangeListener, ActionListener {
    // class/static members
    private static final String AUTO_ZOOM =
	    GUIResources.getText("label", "Auto");

    // instance members
    private final KaliUndoManager mUndoManager = new KaliUndoManager();

    private final ZoomListComboBox zoomList = new ZoomListComboBox(
	    new ZoomListComboBoxModel(CIMDocPanel.ZOOM_LEVELS));

    protected final JViewport graphViewport = new GraphViewport();

    private final StatusDecorator statusDecorator = new StatusDecorator(this);

    private final InfoWindowFactory infoWindows;
    private final InterfaceListWindowFactory interfaceWindows;

    private final ChartListPane chartListPane;
    private ListSummaryLabeller chartsTotalListener = null;

    private DiscoverStatus discoverStatus;

    private Map mMap;
    private int mapSateBeforeAutoDiscover = -1;
    private List<Vertex2D> selectedVertices;
    private LayoutAnimator mapLayouter;
    private AutoLayoutKaliUpdateProxy autoLayoutUpdateProxy;

    private boolean changingScale;
    private boolean autoDiscoveryWasCancelled = false;
    private boolean poking = false;

    /**
     * Applies the offer pane's changes on action and cleans the pane up once it is removed from
     * the hierarchy.
     */
    private static class SwitchesDisabledPaneListener
    implements ActionListener, HierarchyListener {
	private final SwitchesPane disabledSwitchesPane;

	private SwitchesDisabledPaneListener(SwitchesPane disabledSwitchesPane) {
	    this.disabledSwitchesPane = disabledSwitchesPane;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	    disabledSwitchesPane.applyChanges();
	}

	@Override
	public void hierarchyChanged(HierarchyEvent e) {
	    // Once the pane loses its parent, for example when the viewport view is replaced, the
	    // listener detaches itself and disposes the pane.
	    if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0 && disabledSwitchesPane.getParent() == null) {
		disabledSwitchesPane.removeHierarchyListener(this);
		disabledSwitchesPane.removeActionListener(this);
		disabledSwitchesPane.dispose();
	    }
	}
    }

    protected final void handleKaliUpdateInEDT(KaliUpdate update) {
	int type = update.getType();
	KaliAttributes attr = update.getAttributes();

	// CLOSE_MAP is handled even when the panel or map is disabled; every other type needs both
	// enabled. Only the exact value "true" for revert resyncs; anything else disables the panel.
	if (type == KaliUpdate.CLOSE_MAP) {
	    closeDeviceList();
	    closeDeviceList();
	    if (attr != null && "true".equals(attr.getValue("revert"))) {
		mMap.setStatus(
			GUIResources.getText(
				"errors", "Reverting Map..."), true);
		mMap.resync();
	    } else {
		this.setEnabled(false);
		mMap.setStatus(
			GUIResources.getText(
				"errors", "This Map is no longer accessible."), false);
	    }

	} else if (this.isEnabled() && mMap != null && mMap.isEnabled()) {
	    if (type == KaliUpdate.DISCOVERY) {
		String status = attr.getValue("status");
		// DISCOVERY updates must carry numeric subnets, queued, left and total attributes, or
		// parseInt throws.
		int subnets = Integer.parseInt(attr.getValue("subnets"));
		int queued = Integer.parseInt(attr.getValue("queued"));
		int left = Integer.parseInt(attr.getValue("left"));
		int total = Integer.parseInt(attr.getValue("total"));
		this.setDiscoverStatus(status, subnets, queued, left, total);

		// A non-negative result is kept as the state to restore when discovery ends. A value of -1
		// in mapSateBeforeAutoDiscover means there is nothing to restore.
		int lastOne = mMap.changeMapState("autodiscovering");
		if (lastOne >= 0) {
		    mapSateBeforeAutoDiscover = lastOne;
		    if (discoverStatus != null) {
			discoverStatus.externSetStateBeforeAutoDiscovery(lastOne);
		    }
		}

		// if discovery finishes while main Discover map window is open,
		// show that discovery is finished.
		if ("done".equals(status) && discoverStatus != null && discoverStatus.isListenerVisible()) {
		    discoverStatus.setAutoDiscoveryDone(getServer().getHost());
		    setDiscoverStatus("Map disabled.", -1, -1, -1, -1);
		}

		//
		// If something has turned off discovery, we want to
		// remove the "autodiscovering" status.
		//
		if ("done".equals(status) || autoDiscoveryWasCancelled) {
		    Map m = getMap();
		    if (m != null) {
			if (mapSateBeforeAutoDiscover >= 0) {
			    m.changeMapState(Vertex2D.getStatusStr(mapSateBeforeAutoDiscover));
			    mapSateBeforeAutoDiscover = -1;
			}

			// poking is true only for the duration of poke(), and finally clears it even if poke
			// throws.
			try {
			    poking = true;
			    m.poke();
			} finally {
			    poking = false;
			}
		    }

		    if (discoverStatus != null) {
			discoverStatus.maxProgressTotal = 1;
		    }

		    // The cancel request has been handled, so the next DISCOVERY update will not end
		    // discovery again.
		    autoDiscoveryWasCancelled = false;

		    autoDiscoverUpdateToolbar();
		}
	    } else if (type == KaliUpdate.NETWORK_INFO_CHANGE
		    || type == KaliUpdate.NETWORK_INFO_CLOSE
		    || type == KaliUpdate.DEVICE_INFO_CHANGE
		    || type == KaliUpdate.DEVICE_INFO_CLOSE) {
		infoWindows.handleKaliUpdate(update);
	    } else if (type == KaliUpdate.INTERFACE_CHANGE
		    || type == KaliUpdate.INTERFACE_ADD
		    || type == KaliUpdate.INTERFACE_REMOVE
		    || type == KaliUpdate.INTERFACE_WIN_CLOSE) {
		interfaceWindows.handleKaliUpdate(update);
		if (notifierlist_link != null) {
		    notifierlist_link.handleKaliUpdate(update);
		}
	    } else if (type == KaliUpdate.ADD_EDGE
		    || type == KaliUpdate.REMOVE_EDGE
		    || type == KaliUpdate.ADD_VERTEX
		    || type == KaliUpdate.REMOVE_VERTEX) {
		if (notifierlist_link != null) {
		    notifierlist_link.handleKaliUpdate(update);
		}
	    }
	}
    }
    @Override
    public void save(Preferences prefs) {
	Map map = this.getMap();
	if (map != null) {
	    String key = this.getKey();
	    if (key != null) {
		try {
		    Object value = zoomList.getSelectedItem();
		    // With no zoom item selected, "100%" is saved.
		    if (value == null) {
			value = "100%";
		    }
		    boolean autoscale = map.isAutoScale();
		    prefs.putBoolean("autoscale", autoscale);
		    // Under autoscale the combo shows the Auto label, so the map's actual scale is saved
		    // instead.
		    if (autoscale) {
			value = new Percent(map.getScale());
		    }
		    prefs.put("scale", value.toString());
		    map.save(prefs);
		    Point pt = scrollPane.getViewport().getViewPosition();
		    prefs.putInt("map.x", pt.x);
		    prefs.putInt("map.y", pt.y);
		} catch (Throwable e) {
		}
	    }
	}
	super.save(prefs);
	if (chartListPane != null) {
	    chartListPane.save(prefs.node("charts"));
	}
	interfaceWindows.save(prefs);
    }

    /** Get preference settings for this MapPanel's scale and contents
    @param prefs The preferences node where these settings are stored.
     */
    @Override
    public boolean init(Preferences prefs) {
	boolean inited = false;
	// if scale == null, the map settings are skipped
	String scale = prefs.get("scale", null);
	if (scale != null) {
	    Map map = this.getMap();
	    boolean autoscale = prefs.getBoolean("autoscale", false);
	    if (autoscale) {
		zoomList.setSelectedItem(AUTO_ZOOM);
	    } else {
		Object value;
		// Text that is not a percentage is kept as-is and selected in the zoom list without
		// changing the map scale.
		try {
		    value = new Percent(
			    Percent.parsePercent(scale));
		} catch (NumberFormatException nan) {
		    value = scale;
		}
		if (value instanceof Number) {
		    float f = ((Number) value).floatValue();
		    // Zero, negative, NaN or infinite scales fall back to 100%, so "0%" restores as 100%.
		    if (f <= 0f || Float.isNaN(f) || Float.isInfinite(f)) {
			value = new Percent(100f);
		    }
		}
		changingScale = true;
		if (map != null) {
		    if (value instanceof Number) {
			map.setScale(((Number) value).floatValue(), !autoscale);
		    }
		    map.setAutoScale(false);
		}
		zoomList.setSelectedItem(value);
		changingScale = false;
	    }
	    if (map != null) {
		// Under autoscale, map.init(prefs) is skipped by the short-circuit. Missing map.x or map.y
		// keys keep the current view position.
		inited = autoscale || map.init(prefs);
		if (inited) {
		    // load map viewport corner from prefs and set view
		    Point pt = graphViewport.getViewPosition();
		    pt.x = prefs.getInt("map.x", pt.x);
		    pt.y = prefs.getInt("map.y", pt.y);
		    graphViewport.setViewPosition(pt);
		}
	    } else {
		inited = true;
	    }
	}
	// Every part must initialise for init to succeed. Interface windows are restored only when all
	// of them did.
	inited &= super.init(prefs);
	if (chartListPane != null) {
	    inited &= chartListPane.init(prefs.node("charts"));
	}
	if (inited) {
	    interfaceWindows.init(prefs.node(interfaceWindows.getKey()));
	}
	return inited;
    }

    @Override
    protected final void fireSelectionChanged() {
	// The cached selection is cleared before listeners are told, so they see the new selection.
	selectedVertices = null;
	super.fireSelectionChanged();
    }

    /** Loads the Layer 2 Information extension, using the map's ID
    when no graph ID is given.
     */
    @Override
    protected void loadSwitchesExtension(String graphID, String filter) {
	// A null or whitespace-only graph ID becomes the map's ID. Without a map or ID, the given
	// value passes through unchanged.
	if (graphID == null || graphID.trim().length() == 0) {
	    Map map = this.getMap();
	    if (map != null) {
		Object id = map.getID();
		if (id != null) {
		    graphID = id.toString();
		}
	    }
	}

	super.loadSwitchesExtension(graphID, filter);
    }

    @Override
    protected void checkSwitchesSupported() {
        // A connected server that supports Layer 2 while the map has it off gets the offer pane.
        // Otherwise any SwitchesPane in the viewport is disposed before the superclass replaces
        // it.
        if (isSwitchesSupported()
                && !isSwitchesEnabled() && this.isConnected()) {
            // Offer to add it.
            showDisabledSwitchesPane();
        } else if (switchesViewport != null) {
            Component switchesView = switchesViewport.getView();
            if (switchesView instanceof SwitchesPane) {
                ((SwitchesPane) switchesView).dispose();
            }
            super.checkSwitchesSupported();
        }
    }

    protected void showDisabledSwitchesPane() {
        SwitchesPane disabledSwitchesPane = new SwitchesPane(this.getMap(), this.getServer());
        disabledSwitchesPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        SwitchesDisabledPaneListener listener
                = new SwitchesDisabledPaneListener(disabledSwitchesPane);
        disabledSwitchesPane.addActionListener(listener);
        disabledSwitchesPane.addHierarchyListener(listener);
        if (switchesViewport != null) {
            switchesViewport.setView(disabledSwitchesPane);
        }
    }

    protected void fireSelectionChangedImpl() {
	this.fireSelectionChanged();
    }

    public final void refreshMap(Map m) {
	if (m != null) {
	    if (m != mMap) {
		this.setMap(m);
	    }

	    // setConnected runs for every non-null map, even when it is already the current one.
	    m.setConnected(true);
	}
    }

    @Override
    protected final boolean shouldBeEnabled() {
	return mMap != null && mMap.isEnabled() && super.shouldBeEnabled();
    }

    private void setMap(Map map) {
	Object oldMapID;
	boolean autoscale;
	Rectangle oldBounds;

	if (mMap != map) {
	    if (mMap != null) {
		oldMapID = mMap.getID();
		autoscale = mMap.isAutoScale();
		oldBounds = new Rectangle(mMap.getOffsetX(),
			mMap.getOffsetY(), mMap.getWidth(), mMap.getHeight());

		IMConnection conn = mMap.getServer();
		if (conn != null && mMap.getID() != null) {
		    // Kali updates for the old map's ID are unregistered here, before the new map
		    // registers at the same listener below.
		    conn.removeUpdater(mMap.getID(), KALI_UPDATES);
		}

		if (mMap.getName() != null && map != null
			&& !mMap.getName().equals(map.getName())) {
		    map.setName(mMap.getName());
		}

		// The old map is unhooked from this panel before dispose, so it can no longer call back
		// into it.
		mMap.setUndoManager(null);
		mMap.removePropertyChangeListener(this);
		mMap.setResyncListener(null);
		mMap.removeSelectionListener((ChangeListener) selectionListener);
		mMap.setActions(null);
		mMap.setStatusRenderer(null);
		mMap.setTransferHandler(null);

		mMap.dispose();
	    } else {
		oldMapID = null;
		oldBounds = null;
		// With no previous map, the Auto choice in the zoom list decides whether the new map
		// autoscales.
		autoscale = AUTO_ZOOM.equals(zoomList.getSelectedItem());
	    }

	    // The undo manager is shared across maps, so edits recorded against the old map are
	    // dropped before the new map is attached.
	    mUndoManager.discardAllEdits();

	    Map oldMap = mMap;
	    mMap = map;

	    if (mMap != null) {
		mMap.setDropTarget(new DropTarget(mMap,
			new IconViewDropListener(this)));
		mMap.setTransferHandler(this.getTransferHandler());
		mMap.setStatusRenderer(statusDecorator);

		mMap.addPropertyChangeListener(this);

		IMConnection conn = this.getServer();
		mMap.setServer(conn);
		conn.registerUpdater(mMap.getID(), KALI_UPDATES, this);

		mMap.setUndoManager(mUndoManager);
		mMap.setResyncListener(this);

		mMap.addSelectionListener((ChangeListener) selectionListener);
		mMap.setActions(this.getActionMap());

		// changingScale stays raised only while the scale is set from code, and is lowered right
		// after.
		changingScale = true;
		mMap.setAutoScale(autoscale);
		if (!autoscale) {
		    mMap.setScale(zoomList.getSelectedValue(), true);
		    if (oldBounds != null) {
			mMap.initBounds(oldBounds);
		    }
		}
		changingScale = false;

		mMap.setUpdateListener();

		Object newMapID = mMap.getID();
		// The device list is re-registered only when the ID changes. oldMapID is null for the
		// first map, and newMapID must not be null.
		if (!newMapID.equals(oldMapID)) {
		    MapDeviceListFactory.unregisterMapDeviceList(
			    oldMapID, this.getServer(), (MapDeviceList) devicelist);
		    MapDeviceListFactory.registerMapDeviceList(
			    newMapID, this.getServer(), (MapDeviceList) devicelist);
		}
		mMap.initDeviceListModel();
		mMap.attachMapDeviceList((MapDeviceList) devicelist);
		DeviceListModel model = mMap.getDeviceListModel();
		toolbar.setIconViewDeviceModel(model);

		if (!mMap.isVisible()) {
		    mMap.setVisible(true);
		}
	    }

	    Map newMap = mMap;
	    // oldMap and newMap are captured in locals because mMap may be replaced again before a
	    // deferred run executes, and the lambda needs fixed values.
	    Runnable run = () -> setMapImpl(oldMap, newMap);
	    // A displayable panel touched off the event thread defers the Swing work to the EDT.
	    // Otherwise it runs at once, either because we are already on the EDT or because nothing
	    // is shown yet.
	    if (this.isDisplayable()
		    && !SwingUtilities.isEventDispatchThread()) {
		SwingUtilities.invokeLater(run);
	    } else {
		run.run();
	    }
	}
    }

    protected final void setMapImpl(Map oldMap, Map newMap) {
	String title;
	String name;
	ChartManager newChartManager = null;
	Point viewPosition;

	((MapDeviceList) devicelist).setMap(
		(newMap != null) ? newMap.getID() : null, this.getServer());
	if (notifierlist_device != null && notifierlist_device instanceof MapNotifierListTable) {
	    final MapNotifierListTable mapTable = (MapNotifierListTable) notifierlist_device;
	    mapTable.setMap((newMap != null) ? newMap.getID() : null, getServer());
	} else if (notifierlist_device != null && notifierlist_device instanceof NotifierListViewer) {
	    final NotifierListViewer notifierListViewer = (NotifierListViewer) notifierlist_device;
	}
	if (notifierlist_link != null) {
	    notifierlist_link.setMap((newMap != null) ? newMap.getID() : null, getServer());
	}
	// The view position is read before the view is swapped and put back after revalidate, so
	// scrolling survives a map change.
	viewPosition = graphViewport.getViewPosition();
	if (newMap != null) {
	    graphViewport.setView(newMap);
	    newChartManager = newMap.getChartManager();
	    totalListener.setModel(newMap.getDeviceListModel());
	} else if (oldMap != null) {
	    graphViewport.setView(null);
	    totalListener.setModel(null);
	}
	ListModel listModel;
	if (newChartManager != null) {
	    listModel = newChartManager.getModel();
	    newChartManager.setDeviceSelector(new DeviceHighlighter(this));
	} else {
	    listModel = null;
	}
	if (chartListPane != null) {
	    chartListPane.setChartManager(newChartManager);
	    chartsTotalListener.setModel(listModel);
	}

	if (newMap == null && datasetPane != null) {
	    datasetPane.setConnected(false);
	}

	if (newMap != null) {
		if(connection!=null){
		// Only one DiscoverStatus is created per panel, and only for a detection map.
		if(connection.isDetectionMap(newMap.getID()) && discoverStatus == null) {
			discoverStatus = new DiscoverStatus(this);
			connection.setDetectionListenerInOpenWin(discoverStatus);
		}
	    }
	    newMap.pack();
	}

	scrollPane.revalidate();
	graphViewport.setViewPosition(viewPosition);
	// -1 is passed as the poll interval when there is no map.
	setPollInterval((newMap != null) ? newMap.getPollInterval() : -1);

	Window win = SwingUtilities.windowForComponent(this);
	this.setEnabled(newMap != null && newMap.isEnabled());

	if (newMap != null) {
	    setTitle(newMap);
	    name = newMap.getName();
            IMConnection conn = this.getServer();
            if (conn != null) {
                if (conn.isConnected() && SwitchesPane.isSwitchesSupported(conn)) {
                    String attribute = "layer2.enabled";
                    KaliEventListener switchesEnabledListener
                            = new SwitchesEnabledListener(this);
                    newMap.addAttributeListener("layer2.enabled",
                            switchesEnabledListener);
                    conn.getAttribute(newMap, null, attribute,
                            switchesEnabledListener);
                }
            }

	    title = GUIResources.getText("title", "Devices on {0}");
	    devicelist.setName(MessageFormat.format(title, name));

	    title = GUIResources.getText("title",
		    "Notifiers for devices on {0}");

	    if (notifierlist_device != null) {
		notifierlist_device.setName(MessageFormat.format(title, name));
	    }

	    if (notifierlist_link != null) {
		title = GUIResources.getText("title",
			"Notifiers for links on {0}");
		notifierlist_link.setName(MessageFormat.format(title, name));
	    }

	    if (switchesPane != null) {
		title = GUIResources.getText("title",
			"Layer 2 Info for {0}");
		switchesPane.setName(MessageFormat.format(title, name));
	    }

	    if (chartListPane != null) {
		title = GUIResources.getText("title", "Charts for {0}");
		chartListPane.setName(MessageFormat.format(title, name));
	    }

	    // The window is packed and shown later. The check is repeated inside because the map may
	    // be gone by then.
	    if (win != null && !win.isVisible()) {
		final Runnable runner = () -> {
		    if (!win.isVisible() && getMap() != null) {
			win.pack();
			win.setVisible(true);
		    }
		};

		SwingUtilities.invokeLater(runner);
	    }

	    // An edit lock held on the old map is carried over to an editable new map.
	    if (oldMap != null && oldMap.isEditing()
		    && newMap instanceof EditableMap) {
		((EditableMap) newMap).acquireEditLock();
	    }

	    setCurrentView(getCurrentViewName());
	    if (notifierlist_device != null && isNotifiersView_Device()) {
		// With notifiers listed but none selected, the first is selected; otherwise the current
		// notifier is applied.
		if (notificationListChoice != null && notificationListChoice.getItemCount() > 0
			&& notificationListChoice.getSelectedItem() == null) {
		    notificationListChoice.setSelectedIndex(0);
		} else if (notifierlist_device != null) {
		    notifierlist_device_setNotifier();
		}
	    } else if (notifierlist_link != null && isNotifiersView_Link()) {
		if (notificationListChoice != null && notificationListChoice.getItemCount() > 0
			&& notificationListChoice.getSelectedItem() == null) {
		    notificationListChoice.setSelectedIndex(0);
		} else {
		    notifierlist_link.setNotifier();
		}
	    }

	    this.installScrollingActions();

	    // Gesture zoom is wired by reflection, so the Mac-only classes need not exist elsewhere.
	    // Any failure only prints a trace.
	    if (CUtils.isMac) {
		try {
		    final Class<?> gestureListenerClass = Class.forName("com.apple.eawt.event.GestureListener");
		    final Class<?> gestureHandlerClass = Class.forName("com.dalteren.mac.ZoomHandler");
		    final Object gestureHandler = gestureHandlerClass.getConstructor(Zoomable.class).newInstance(newMap);
		    Class.forName("com.apple.eawt.event.GestureUtilities").getMethod("addGestureListenerTo",
			    JComponent.class, gestureListenerClass).invoke(null, newMap, gestureHandler);
		} catch (final Throwable t) {
		    t.printStackTrace();
		}
	    }

	    newMap.loadPopups();
	}

	// When old and new are equal, null is passed as the old value, since firePropertyChange sends
	// nothing for equal non-null values. Listeners therefore always hear about a setMap.
	firePropertyChange("map",
		(oldMap != null) && oldMap.equals(newMap) ? null : oldMap, newMap);
    }

    //
    // automated layout
    //
    private void setLayoutAnimator(LayoutAnimator layout) {
	// Replacing the animator cancels the previous one, unless the same animator is set again.
	if (mapLayouter != null && mapLayouter != layout) {
	    mapLayouter.cancel();
	}

	mapLayouter = layout;
    }

    /**
     * Starts animating the map with {@code layout}, routing the map's layout
     * updates through an {@link AutoLayoutKaliUpdateProxy} while it runs.
     */
    public void setAutoLayout(GraphLayout layout, boolean limited) {
	// The previous animator is read before setLayoutAnimator replaces it, because it decides how
	// listeners are rewired.
	LayoutAnimator oldLayouter = mapLayouter;
	final boolean exposeAtStop = limited;

	Map map = this.getMap();
	final AutoLayoutAnimator autoLayouter;
	if (map == null) {
	    autoLayouter = null;
	} else {
	    autoLayouter = new AutoLayoutAnimator(this, layout);
	}

	this.setLayoutAnimator(autoLayouter);
	if (map != null) {
	    IMConnection conn = getServer();
	    if (conn != null) {
		Object graphID = map.getID();
		int[] updates
			= AutoLayoutKaliUpdateProxy.LAYOUT_KALI_UPDATES;
		java.util.Map<XMLName, Object> attributes;
		// Updates are filtered by the map's object ID, or left unfiltered when the map has no ID.
		if (graphID != null) {
		    attributes = new HashMap<>(4);
		    attributes.put(XMLName.getInstance(KaliUpdate.OBJECT_ID),
			    graphID.toString());
		} else {
		    attributes = null;
		}

		// On the first layout, the proxy takes over the map's layout updates and the map's own
		// listener is removed.
		if (oldLayouter == null) {
		    this.autoLayoutUpdateProxy = new AutoLayoutKaliUpdateProxy(
			    this, autoLayouter, map, exposeAtStop);
		    conn.addKaliUpdateListener(graphID, attributes,
			    autoLayoutUpdateProxy, updates);
		    conn.removeKaliUpdateListener(graphID, attributes, map,
			    updates);
		} else if (mapLayouter == null) {
		    if (autoLayoutUpdateProxy != null) {
			autoLayoutUpdateProxy.stop();
		    } else {
			conn.addKaliUpdateListener(graphID, attributes, map,
				updates);
			autoLayoutUpdateProxy = null;
		    }
		}
	    }
	}

	// The zoom list switches to Auto before the animation starts.
	if (autoLayouter != null) {
	    zoomList.setSelectedItem(AUTO_ZOOM);
	    autoLayouter.start();
	}
    }
}
