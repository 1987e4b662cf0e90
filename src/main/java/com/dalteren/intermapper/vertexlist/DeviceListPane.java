package com.dalteren.intermapper.vertexlist;

import com.dalteren.BoundPropertyChanges;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.FontCache;
import com.dalteren.WeakPropertyChangeDelegate;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericMenuFactory;
import com.dalteren.gui.GenericMenuPopulator;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.AutoscrollViewport;
import com.dalteren.gui.swing.CorneredScrollPane;
import com.dalteren.gui.swing.DualParentActionMap;
import com.dalteren.gui.swing.GenericToggleButton;
import com.dalteren.gui.swing.JTableList;
import com.dalteren.gui.swing.MultiListTable;
import com.dalteren.gui.swing.StatusOverlay;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.gui.swing.action.FindAction;
import com.dalteren.gui.swing.action.PageSetupAction;
import com.dalteren.gui.swing.action.ToggleAction;
import com.dalteren.gui.swing.treetable.DefaultListTreeTableModel;
import com.dalteren.gui.swing.treetable.JTreeTable;
import com.dalteren.gui.swing.treetable.ListTreeTableModel;
import com.dalteren.gui.swing.treetable.TreeTableModel;
import com.dalteren.intermapper.AttachNotificationPane;
import com.dalteren.intermapper.KaliList;
import com.dalteren.intermapper.LinkNotifierListTable;
import com.dalteren.intermapper.ListEntry;
import com.dalteren.intermapper.MapState;
import com.dalteren.intermapper.action.DeviceFindAction;
import com.dalteren.intermapper.ext.ExtensionInfo;
import com.dalteren.intermapper.net.ConnectionChangeEvent;
import com.dalteren.intermapper.net.ConnectionListener;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.prefs.map.SwitchesPane;
import com.dalteren.intermapper.text.IMDocument;
import com.dalteren.intermapper.vertexlist.action.ChangeViewAction;
import com.dalteren.intermapper.vertexlist.action.DatasetViewAction;
import com.dalteren.intermapper.vertexlist.action.DeviceListAction;
import com.dalteren.intermapper.vertexlist.action.PrintViewAction;
import com.dalteren.intermapper.vertexlist.action.SwitchesViewAction;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.kali.KaliUpdateRepainter;
import com.dalteren.print.DefaultPrintPageSetup;
import com.dalteren.print.PrintPageSetup;
import com.dalteren.switches.SwitchesContentPane;
import com.dalteren.switches.SwitchesExtension;
import com.dalteren.util.CGenericResourceBundle;
import com.dalteren.util.ChainedGenericResourceBundle;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.font.TextAttribute;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Abstract, so a subclass supplies the concrete pane. The create* factory methods are called from
 * this class's constructor, so any override runs before the subclass's own field initializers and
 * must not depend on them.
 */
public abstract class DeviceListPane extends JPanel implements PrefsSavable
{
	/**
	 * These view names are the keys for the view-switching actions in the action map, the value
	 * saved under the "view" preference, and the names setCurrentView compares case-insensitively.
	 */
	public static final String DEVICES = "devices";
	public static final String NOTIFIERS_DEVICE = "notifiers";							// display device notifiers
	public static final String NOTIFIERS_LINK = "notifiers_link";						// display link notifiers
	public static final String DATASETS = "datasets";
	public static final String SWITCHES = "switches";
	
	private static final boolean INCLUDE_BUG_BUTTON = false;

	
	/**
	 * Assigned by createToolBar after the notifier tables exist, because it reads their models.
	 */
	protected final DeviceListToolBar toolbar;
	/**
	 * Always built, for detection maps too, by createDeviceListView.
	 */
	protected final DeviceListTable devicelist;
	/**
	 * For a detection map this holds a DetectionMapNotifierTable; otherwise it holds whatever
	 * createNotifierListView returns.
	 */
	protected final MultiListTable notifierlist_device;							// this actually display device notifiers
	/**
	 * Null for detection maps, and when the server check for link notifiers fails.
	 */
	protected final LinkNotifierListTable notifierlist_link;							// link notifiers
	/**
	 * Null for detection maps; otherwise shown through switchesViewport unless
	 * checkSwitchesSupported puts a warning overlay there instead.
	 */
	protected final SwitchesContentPane switchesPane;
	protected final DataTypeListPane datasetPane;
	
	private static final boolean GENERATE_CHANGE_EVENTS = true;
		
	/**
	 * The single scroll pane in the centre; the show*View methods replace its viewport to change
	 * views.
	 */
	protected final CorneredScrollPane scrollPane = new CorneredScrollPane(true);
	protected final JViewport listViewport = new AutoscrollViewport();
	/**
	 * Holds the device notifier table; created for every map type.
	 */
	protected final JViewport respViewport;
	/**
	 * The link, dataset and switches viewports are null for detection maps, so the matching
	 * is*View tests can never be true there.
	 */
	protected final JViewport linkNotifyViewport;
	protected final JViewport datasetViewport;
	protected final JViewport switchesViewport;
	/**
	 * Label showing the device count; only the devices view and some notifier views keep it
	 * visible.
	 */
	protected final ListSummaryLabeller totalListener;
	
	// Lets the user pick which notifier list of the map is shown.
	protected NotifierChoiceComboBox notificationListChoice;
	
	/**
	 * Count labels owned by the switches and dataset panes; they sit in the toolbar and are made
	 * visible only while their view is current.
	 */
	protected final JLabel switchesTotalLabel;
	protected final JLabel datasetTotalLabel;
	
	/**
	 * One listener shared by the selection models of the device list, both notifier tables and the
	 * dataset pane.
	 */
	protected final SelectionCombiner selectionListener;

	/**
	 * May be null; most uses guard against that.
	 */
	protected final IMConnection connection;

	/**
	 * Map identifier; only its toString form is checked for emptiness here.
	 */
	protected final Object mapID;
	/**
	 * Null when no server was given.
	 */
	private final KaliUpdateRepainter repainter;
	/**
	 * One event object reused for every selection notification, with this pane as source.
	 */
	private final ChangeEvent changeEvent = new ChangeEvent(this);

	/**
	 * Cached selection; null means stale. getSelection rebuilds it on demand and
	 * fireSelectionChanged clears it.
	 */
	private List<DeviceListEntry> selectedDevices;
	/**
	 * Subset of the cached selection holding entries with no path or that are member probes; this
	 * is what getSelection(false) returns.
	 */
	private List<DeviceListEntry> selectedNonCollections;

	/**
	 * Kept so dispose can remove exactly the listener the constructor added.
	 */
	private ConnectionListener connectionListener;
	private boolean connected;

	/**
	 * Only half of isSwitchesEnabled; the other half is server support.
	 */
	private boolean switchesEnabled;

	/**
	 * Created on the first switches load so a reconnect can reload the switches pane.
	 */
	private SwitchesReconnector switchesReconnector;

	/**
	 * Toolbar index of the switches button; stays -1 when initToolBar adds no such button.
	 */
	protected int switchButtonPosition = -1;

	
	/**
	 *  Set to <code>true</code> while this DLP is initializing for a new MapView.
	 */
	protected boolean initializingInMapView = false;

	
//------------------------------------------------------------------------------------------
	protected final boolean isForDetectionMap;
	/**
	 * Both models are those passed to the constructor and may be null.
	 */
	protected final NotifierTreeTableModel myNotifierModel;
	protected final FilteredDeviceTreeTableModel myDeviceModel;

	/**
	 *  Create a window similar to the DevicePane, but do not fill it with
	 *  data right away.
	 *
	 *  @param server The connection to InterMapper
	 *  @param id The map id for the selected map.
	 */
	public DeviceListPane(IMConnection server, Object id) {
		// Passes no models, so the device table keeps whatever model its constructor gives it.
		this(server,id,null,null);
	}

	/**
	 *  Create a window similar to the DevicePane, and fill it with
	 *  data from the supplied model.
	 *
	 *  @param server The connection to InterMapper
	 *  @param id The map id for the selected map.
	 *  @param tableModel The list model with device data to use for this DLP. Can be <code>null</code>.
	 *  @param notifierModel The list model with a list of devices having notification actions together with actions assigned to them. Can be <code>null</code>.
	 */
	public DeviceListPane(IMConnection server, Object id, FilteredDeviceTreeTableModel tableModel, NotifierTreeTableModel notifierModel)
	{
		// Zero gaps so the toolbar and scroll pane touch.
		super(new BorderLayout(0, 0));
		setOpaque(true);

		this.connection = server;
		this.mapID = id;
		myDeviceModel = tableModel;
		myNotifierModel = notifierModel;

		boolean mapIsEditing;
		// Asks the server whether the map is being edited. With no connection, no id, or an id
		// whose string form is empty, the map is treated as being edited.
		if (id != null && !id.toString().isEmpty() && connection != null) {
			final MapState ms = connection.getMapState(id);
			mapIsEditing = (ms != null) && ms.isEditing();
		}
		else {
			mapIsEditing = true;
		}

//------------------------------------------------------------------------------------------
//Create the Device List view
		devicelist = createDeviceListView(connection,tableModel);

//------------------------------------------------------------------------------------------
//Create the Notification List view
		isForDetectionMap = (id!=null && connection != null && connection.isDetectionMap(mapID));

		// Created before the branch because both map types put their device notifier table into
		// it.
		respViewport = new AutoscrollViewport();
		// Detection maps use a dedicated notifier table that supplies its own choice combo box,
		// pinned to the device notifier view.
		if (isForDetectionMap)
		{
			final DetectionMapNotifierTable devList = new DetectionMapNotifierTable(mapID, connection);
			notifierlist_device = devList;

            // Multi-interval selection; the trailing column arguments differ from those used in
            // the other branch.
            AttachNotificationPane.initTable(notifierlist_device,ListSelectionModel.MULTIPLE_INTERVAL_SELECTION,4,5,6);
            notificationListChoice = devList.getNotificationListComboBox();
            notificationListChoice.setCurrentView(NOTIFIERS_DEVICE);
		}
		else {
			// A combo box exists only when the factory returns a DeviceNotifierListTable; other
			// table types leave notificationListChoice null.
			notifierlist_device = createNotifierListView(connection,notifierModel);

			// Check to see if the returned object is of the Multi-type.
			if ((notifierlist_device != null) && (notifierlist_device instanceof DeviceNotifierListTable)){
				DeviceNotifierListTable devTable = (DeviceNotifierListTable)notifierlist_device;
				notificationListChoice = devTable.getNotificationListComboBox();
			}			
			else {
				notificationListChoice = null;
			}
			AttachNotificationPane.initTable(notifierlist_device,ListSelectionModel.MULTIPLE_INTERVAL_SELECTION,10,11,12);
		}

		// Starts on the first notifier list when the combo box has any entries.
		if ((notificationListChoice != null) && (notificationListChoice.getItemCount() > 0)){
			notificationListChoice.setSelectedIndex(0);
		}

//------------------------------------------------------------------------------------------
// Create a Link Notifiers View here
		if(!isForDetectionMap) {
			// Link notifiers need a map id, a server, and a server version check against "6.0";
			// the link table shares the combo box with the device notifier table.
			if ((id != null) && (server != null) && server.isServerVersionNewerOrEqualTo("6.0"))
			{
				notifierlist_link = new LinkNotifierListTable(server, id, mapIsEditing, notificationListChoice);
				AttachNotificationPane.initTable(notifierlist_link,3,10,11,12);
				// JComponent.setEnabled fires an "enabled" property change, so the link table
				// learns when this pane is enabled or disabled.
				this.addPropertyChangeListener("enabled", notifierlist_link);
				linkNotifyViewport = new AutoscrollViewport();
				linkNotifyViewport.setView(notifierlist_link);
			}
			else {
				notifierlist_link = null;
				linkNotifyViewport = null;
				// Without link notifiers the combo box is pinned to the device notifier view.
				notificationListChoice.setCurrentView(NOTIFIERS_DEVICE);
			}

//Create the Dataset and Switches view
			datasetViewport = new AutoscrollViewport();
			switchesViewport = new AutoscrollViewport();

			switchesTotalLabel = new JLabel();
			switchesPane = createSwitchesView(switchesTotalLabel,connection);

			datasetTotalLabel = new JLabel();
			datasetPane = createDatasetView(datasetTotalLabel,tableModel);
		}
		else {
			// Detection maps get none of the optional views; later code tests these fields for
			// null before use.
			notifierlist_link = null;
			linkNotifyViewport = null;
			datasetViewport = null;
			switchesViewport = null;

			switchesTotalLabel = null;
			switchesPane = null;

			datasetPane = null;
			datasetTotalLabel = null;
		}
		// Swing timer that, when it fires on the event thread, re-shows the switches view if it is
		// still current and switches are enabled. It is started and stopped only through
		// deferredShowSwitchesView.
		switchesRefreshTimer = new Timer(SWITCHES_REFRESH_DELAY,(e) ->
		{
			if (isSwitchesView() && isSwitchesEnabled()) {
				showSwitchesView();
			}
		});
		// One-shot: a burst of triggers produces at most one refresh per SWITCHES_REFRESH_DELAY,
		// which is 1000 ms.
		switchesRefreshTimer.setRepeats(false);

		// A null device notifier table leaves respViewport empty.
		if (notifierlist_device != null) {
			respViewport.setView(notifierlist_device);
		}
		listViewport.setView(devicelist);
		if (datasetViewport != null && datasetPane != null)
			datasetViewport.setView(datasetPane);
		if (switchesViewport != null)
			switchesViewport.setView(switchesPane);

		// The connection listener is removed in dispose. The two property listeners hold this pane
		// weakly and remove themselves when an event arrives after the pane has been collected.
		connectionListener = createConnectionListener();
		if (connection != null)
		{
			connection.addConnectionListener(connectionListener);		// removed again in dispose()
			connection.addPropertyChangeListener("serverextensions", new ServerExtensionListener(this));
			connection.addPropertyChangeListener("pref.layer2.allowed", new SwitchesAllowedListener(this));
		}
		
		// The device list viewport goes in first, so a new pane starts in the devices view.
		scrollPane.setViewport(listViewport);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		scrollPane.setViewportBorder(null);
		scrollPane.setOpaque(false);
		add(scrollPane,BorderLayout.CENTER);

		// Shrinks the count label font when it is above 12 points: to 11 points on Mac and 12
		// elsewhere, so a 13-point font becomes 12 on other platforms. FontCache supplies the
		// derived font.
		totalListener = new DeviceTotalLabeller();
		totalListener.setBackground(getBackground());
		totalListener.setHorizontalAlignment(SwingConstants.LEADING);
		totalListener.setVerticalAlignment(SwingConstants.CENTER);
		// A zero minimum width lets the toolbar squeeze the label when space is short.
		totalListener.setMinimumSize(new Dimension(0,totalListener.getPreferredSize().height));		// TODO: we might actually want to empty the text in this case
		Font f = totalListener.getFont();
		if (f.getSize() > 12)
		{
			HashMap<TextAttribute,Object> attr = new HashMap<TextAttribute,Object>(16);
			attr.put(TextAttribute.SIZE, CUtils.isMac ? 11f : 12f);
			f = FontCache.getFont(attr, f);
			totalListener.setFont(f);
		}

		// Must follow the notifier table setup, because createToolBar reads their models; status
		// filter buttons are left out for detection maps.
		toolbar = createToolBar(!isForDetectionMap);

		if (switchesTotalLabel != null) {
			switchesTotalLabel.setBackground(getBackground());
			switchesTotalLabel.setHorizontalAlignment(SwingConstants.LEADING);
			switchesTotalLabel.setVerticalAlignment(SwingConstants.CENTER);
			switchesTotalLabel.setMinimumSize(new Dimension(0,switchesTotalLabel.getPreferredSize().height));
			// Both extra labels copy the device count label's already adjusted font and start
			// hidden.
			switchesTotalLabel.setFont(totalListener.getFont());
			switchesTotalLabel.setVisible(false);
		}
		if (datasetTotalLabel != null) {
			datasetTotalLabel.setBackground(getBackground());
			datasetTotalLabel.setHorizontalAlignment(SwingConstants.LEADING);
			datasetTotalLabel.setVerticalAlignment(SwingConstants.CENTER);
			datasetTotalLabel.setMinimumSize(new Dimension(0,datasetTotalLabel.getPreferredSize().height));
			datasetTotalLabel.setFont(totalListener.getFont());
			datasetTotalLabel.setVisible(false);
		}

		add(toolbar,BorderLayout.PAGE_START);

		// Must run before initToolBar: initActions puts the view-change actions into the action
		// map, and initToolBar reuses those entries instead of creating second copies.
		// ToggleToolbarAction also needs the toolbar to exist already.
		initActions();
		initToolBar(toolbar,new ButtonGroup());

		// On Mac the scroll pane's border moves to the toolbar, wrapped in MacToolbarBorder, and
		// the scroll pane gets an empty border. Mac 10.5 uses the look-and-feel's table scroll
		// pane border when one exists.
		if (CUtils.isMac)
		{
			Border b;
			if (CUtils.isMac_10_5)
				b = UIManager.getBorder("Table.scrollPaneBorder");
			else
				b = null;
			if (b == null)
				b = scrollPane.getBorder();
			if (b != null) {
				toolbar.setBorder(BorderFactory.createCompoundBorder(new MacToolbarBorder(b), toolbar.getBorder()));
				scrollPane.setBorder(BorderFactory.createEmptyBorder());
			}
		}

		// An invisible filler as tall as the taller of the count label and the combo box keeps the
		// toolbar height fixed while show*View hides and shows these components.
		final Dimension strut = new Dimension(0,Math.max(totalListener.getPreferredSize().height,
			(notificationListChoice != null) ? notificationListChoice.getPreferredSize().height : totalListener.getPreferredSize().height));
		toolbar.add(new Box.Filler(strut, strut, strut));

		// Each device-bearing view reports to the same combiner, which fires only while a
		// device-bearing view is current.
		selectionListener = createSelectionListener();
		devicelist.getSelectionModel().addListSelectionListener(selectionListener);
		if (notifierlist_device != null)
			notifierlist_device.getSelectionModel().addListSelectionListener(selectionListener);
		if (notifierlist_link != null)
			notifierlist_link.getSelectionModel().addListSelectionListener(selectionListener);
		if (datasetPane != null)
			datasetPane.addDeviceSelectionListener(selectionListener);

		devicelist.setTypeAheadEnabled(true);
		if (notifierlist_device != null)
			notifierlist_device.setTypeAheadEnabled(true);
		if (notifierlist_link != null)
			notifierlist_link.setTypeAheadEnabled(true);

		// The field starts false, so when the server is absent or disconnected this call changes
		// nothing and no initial enable pass runs.
		setConnected(server != null && server.isConnected());

		// Repaints this pane on device-change updates from the server; dispose deregisters it.
		repainter = (server != null) ? new KaliUpdateRepainter(KaliUpdate.DEVICE_CHANGE, server, this) : null;
	}

	/**
	 * Groups the current selection (collections included) by map through the device list table.
	 */
	public Map<Object, StringBuilder> getSelectedDevicesByMap()
	{
		return devicelist.getDevicesByMap(null, getSelection(), 0);
	}

	/**
	 * Stops the refresh timer first so a pending switches refresh cannot run on a disposed pane.
	 * setConnected(false) fires "connected" false, which SwitchesReconnector uses to disconnect
	 * the switches pane.
	 */
	public void dispose()
	{
		switchesRefreshTimer.stop();
		if (repainter != null)
			repainter.deregister();
		if (connectionListener != null && connection != null) {
			connection.removeConnectionListener(connectionListener);
		}
		setConnected(false);
		connectionListener = null;

		// Detaches the count label from any list model it was listening to.
		totalListener.setModel(null);
		devicelist.getSelectionModel().removeListSelectionListener(selectionListener);
		if (notifierlist_device != null)
			notifierlist_device.getSelectionModel().removeListSelectionListener(selectionListener);
		if (notifierlist_link != null)
			notifierlist_link.getSelectionModel().removeListSelectionListener(selectionListener);
		if (datasetPane != null)
			datasetPane.removeDeviceSelectionListener(selectionListener);

		devicelist.dispose();
		if (notifierlist_device != null)
			notifierlist_device_dispose();
		if (notifierlist_link != null)
			notifierlist_link.dispose();
	}

	/**
	 * Passes the enabled state to every child view that exists, to whatever the switches viewport
	 * holds (the pane or the warning overlay), and to the combo box. super.setEnabled fires
	 * "enabled", which the link table and DeviceListFindAction listen to.
	 */
	@Override
	public void setEnabled(boolean b)
	{
		super.setEnabled(b);
		Component c;
		c = getNotifiersView();
		if (c != null)
			c.setEnabled(b);
		c = getNotifiersView_Link();
		if (c != null)
			c.setEnabled(b);
		c = getDevicesView();
		if (c != null)
			c.setEnabled(b);
		c = getDatasetView();
		if (c != null)
			c.setEnabled(b);
		if (switchesViewport != null) {
			c = switchesViewport.getView();
			if (c != null)
				c.setEnabled(b);
		}
		if (notificationListChoice != null)
			notificationListChoice.setEnabled(b);
	}

	/**
	 * The preferences key comes from the window this pane is in.
	 */
	@Override
	public String getKey()
	{
		return WindowPositioner.getKey(SwingUtilities.windowForComponent(this));
	}

	@Override
	public void save(Preferences prefs)
	{
		// Read before the notifier calls below, which change listener registrations but not the
		// installed viewport.
		String view = getCurrentViewName();
		devicelist.save(prefs);

		if (notifierlist_device != null) {
			notifierlist_device.save(prefs);
			if (notifierlist_device instanceof NotifierListViewer) {
				// Only runs when the device table is a NotifierListViewer;
				// onLeavingNotiferView_Device itself acts only on DeviceNotifierListTable.
				onLeavingNotiferView_Device();

				NotifierListViewer viewer = (NotifierListViewer)notifierlist_device;
				viewer.onHidingView();
			}


			// Remembers the chosen notifier list so init can return to it.
			Object selId = notificationListChoice.getSelectedIDForDevice();
			if (selId != null){
				prefs.put("last_notifierid_device",selId.toString());
			}

		}
		if (notifierlist_link != null) {
			// Pending edits in the link table are committed before its state is saved.
			notifierlist_link.commitChanges();
			notifierlist_link.save(prefs);
			if (notifierlist_link instanceof NotifierListViewer) {
				NotifierListViewer viewer = (NotifierListViewer)notifierlist_link;
				viewer.onHidingView();
			}
		}

		if (switchesPane != null)
			switchesPane.save(prefs);
		if (datasetPane != null)
			datasetPane.save(prefs);
		toolbar.save(prefs);
		if (view != null)
			prefs.put("view",view);
		prefs.putBoolean("toolbar",toolbar.isVisible());
	}

	/**
	 * Each child's init result is combined with &=, so every init still runs and the result is
	 * true only if all of them returned true.
	 */
	@Override
	public boolean init(Preferences prefs)
	{
		boolean inited = devicelist.init(prefs);
		if (notifierlist_device != null) {
			inited &= notifierlist_device.init(prefs);

			if (notificationListChoice != null){
				String notifierId = prefs.get("last_notifierid_device","");	// Which Notifier List do we return to for the Device View
				if ((notifierId == null) || notifierId.isEmpty()){
					notifierId = prefs.get("las_notifierid","");	// fall back to the older key
				}

				if (notifierId != null && !notifierId.isEmpty()){
					notificationListChoice.setSelectedForDevice(notifierId);
				}
			}
		}
		if (notifierlist_link != null) {
			inited &= notifierlist_link.init(prefs);
		}
		inited &= toolbar.init(prefs);
		if (switchesPane != null)
			inited &= switchesPane.init(prefs);
		if (datasetPane != null)
			inited &= datasetPane.init(prefs);
		// Restores the saved view; a name setCurrentView does not know, such as "map", falls back
		// to the devices view. initializingInMapView records whether the saved name was "map".
		String view = prefs.get("view",null);
		if (view != null) {
			initializingInMapView = view.equalsIgnoreCase("map");
			setCurrentView(view);
		}
		// The toolbar is shown unless it was saved as hidden.
		toolbar.setVisible(prefs.getBoolean("toolbar",true));
		return inited;
	}

	// Should only be called from the Swing Event thread
	public void setConnected(boolean b)
	{
		// Acts only on a real change. The dataset pane is updated first, then the switches
		// viewport content, then enabling; "connected" fires last, so listeners such as
		// SwitchesReconnector see the finished state.
		if (connected != b)
		{
			connected = b;
			if (datasetPane != null)
				datasetPane.setConnected(isConnected());
			checkSwitchesSupported();
			setEnabled(shouldBeEnabled());
			firePropertyChange("connected",!connected,connected);
		}
	}

	public final boolean isConnected()
	{
		return connected;
	}

	public final IMConnection getServer()
	{
		return this.connection;
	}


	public JViewport getCurrentViewport()
	{
		return scrollPane != null ? scrollPane.getViewport() : null;
	}

	/**
	 * Tests run in a fixed order against the installed viewport; null if none matches.
	 */
	public Component getCurrentView()
	{
		final Component view;
		if (isNotifiersView_Device())
			view = getNotifiersView();
		else if (isNotifiersView_Link())
			view = getNotifiersView_Link();
		else if (isDevicesView())
			view = getDevicesView();
		else if (isSwitchesView())
			view = getSwitchesView();
		else if (isDatasetView())
			view = getDatasetView();
		else
			view = null;
		return view;
	}

	/**
	 * Same order as getCurrentView, but returns the view name constant; this is what save stores
	 * under "view".
	 */
	public String getCurrentViewName()
	{
		final String view;
		if (isNotifiersView_Device())
			view = NOTIFIERS_DEVICE;
		else if (isNotifiersView_Link())
			view = NOTIFIERS_LINK;
		else if (isDevicesView())
			view = DEVICES;
		else if (isSwitchesView())
			view = SWITCHES;
		else if (isDatasetView())
			view = DATASETS;
		else
			view = null;
		return view;
	}

	public void setCurrentView(String view)
	{
		// Leaving a notifier view for a different name (compared case-insensitively) first
		// detaches that table from the combo box. A null target also counts as different.
		String lastView = getCurrentViewName();
		if (lastView != null && !(lastView.equalsIgnoreCase(view))){
			if (NOTIFIERS_DEVICE.equalsIgnoreCase(lastView)){
				onLeavingNotiferView_Device();
			}
			else if (NOTIFIERS_LINK.equalsIgnoreCase(lastView)){
				onLeavingNotiferView_Link();
			}
		}

		// Dispatch ignores case, so "Datasets" opens the dataset view; null or unknown names open
		// the devices view.
		if (NOTIFIERS_DEVICE.equalsIgnoreCase(view)) {
			notificationListChoice.setCurrentView(NOTIFIERS_DEVICE);	// be explicit in this case
			showNotifiersView_Device();
			}
		else if (NOTIFIERS_LINK.equalsIgnoreCase(view)) {
			notificationListChoice.setCurrentView(NOTIFIERS_LINK);	// be explicit in this case
			showNotifiersView_Link();		}
		else if (DEVICES.equalsIgnoreCase(view))
			showDevicesView();
		else if (DATASETS.equalsIgnoreCase(view))
			showDatasetView();
		else if (SWITCHES.equalsIgnoreCase(view))
			showSwitchesView();
		else
			showDevicesView();
	}

	public DeviceListTable getDevicesView()
	{
		return devicelist;
	}

	public MultiListTable getNotifiersView()
	{
		return notifierlist_device;			// this is the one displaying
	}

	public LinkNotifierListTable getNotifiersView_Link()
	{
		return notifierlist_link;			// this is the one displaying
	}

	public DataTypeListPane getDatasetView()
	{
		return datasetPane;
	}

	/**
	 * Returns whatever the switches viewport holds: the real pane or the warning overlay.
	 */
	public Component getSwitchesView()
	{
		return switchesViewport.getView();
	}

	/**
	 * All five tests compare viewport identity, so at most one is true at a time.
	 */
	public final boolean isDevicesView()
	{
		return getCurrentViewport() == listViewport;
	}

	public final boolean isNotifiersView_Device()
	{
		return getCurrentViewport() == respViewport;
	}

	public final boolean isNotifiersView_Link()
	{
		return getCurrentViewport() == linkNotifyViewport;
	}

	public final boolean isDatasetView()
	{
		return getCurrentViewport() == datasetViewport;
	}

	public final boolean isSwitchesView()
	{
		return getCurrentViewport() == switchesViewport;
	}

	/**
	 * Views whose selection is made of devices; SelectionCombiner ignores selection events while
	 * any other view is current.
	 */
	public final boolean isListViewWithDevices()
	{
		return isDevicesView() || isNotifiersView_Device() || isDatasetView();
	}

	/**
	 * Every step is skipped when the devices view is already current, so no "view" event fires in
	 * that case.
	 */
	public void showDevicesView()
	{
		final Component oldView = getCurrentView();

		if (!isDevicesView())
		{
			// Carries the selection over from the notifier table or the dataset tree so the same
			// devices stay selected.
			if (notifierlist_device != null && isNotifiersView_Device())
				copySelection2(notifierlist_device,devicelist);
			else if (datasetPane != null && isDatasetView())
				copySelection(datasetPane.getFilterTree(),datasetPane.getTreeTableModel(),
					devicelist,(DefaultListTreeTableModel)devicelist.getTreeTableModel());

			if (oldView != null && oldView == notifierlist_link) {
				notifierlist_link.onHidingView();
			}
			else if (oldView != null && oldView == notifierlist_device && notifierlist_device instanceof NotifierListViewer) {
				NotifierListViewer viewer = (NotifierListViewer)notifierlist_device;
				viewer.onHidingView();
			}

			devicelist.attachSorterToDeviceList();

			// The scroll pane border is read before the viewport swap and written back afterwards,
			// so changing views leaves the border as it was.
			Border b = scrollPane.getBorder();
			scrollPane.setViewport(listViewport);
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			if (notificationListChoice != null){
				notificationListChoice.setVisible(false);
			}
			totalListener.setVisible(true);

			if (notifierlist_device != null) {
				// Clears the notifier ID on the device notifier table when leaving for the device
				// list.
				notifierlist_device_setNotifier(null);

				if (notifierlist_device instanceof NotifierListViewer) {
					NotifierListViewer viewer = (NotifierListViewer)notifierlist_device;
					viewer.onHidingView();
				}
			}

			if (switchesTotalLabel != null)
				switchesTotalLabel.setVisible(false);
			if (datasetTotalLabel != null)
				datasetTotalLabel.setVisible(false);
			scrollPane.setBorder(b);

			devicelist.requestFocusInWindow();
			// Each view passes its own number here: 1 for devices, 2 for device notifiers, 3 for
			// link notifiers, -2 for switches; the dataset view makes no such call.
			toolbar.setCurrentViewType(1);

			firePropertyChange("view",oldView,getCurrentView());
		}
	}

	/**
	 * Mirrors showDevicesView: selection is copied in from the device list or the dataset tree,
	 * the viewport is swapped, and "view" fires with the old and new views.
	 */
	public void showNotifiersView_Device()
	{
		if (!isNotifiersView_Device())
		{
			if (notifierlist_device != null && isDevicesView()) {
					copySelection2(devicelist,notifierlist_device);
			}
			else if (datasetPane != null && isDatasetView() && notifierlist_device != null && notifierlist_device instanceof DeviceNotifierListTable) {

				DeviceNotifierListTable devTable = (DeviceNotifierListTable)notifierlist_device;
				copySelection(datasetPane.getFilterTree(),datasetPane.getTreeTableModel(),
					devTable,(DefaultListTreeTableModel)devTable.getTreeTableModel());
			}

			Border b = scrollPane.getBorder();
			final Component oldView = getCurrentView();

			scrollPane.setViewport(respViewport);
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

			// The count label is hidden for a DeviceNotifierListTable and shown for other non-null
			// notifier tables.
			if (notifierlist_device instanceof DeviceNotifierListTable) {
				totalListener.setVisible(false);
			}
			else if (notifierlist_device != null) {
				totalListener.setVisible(true);
			}

			if (switchesTotalLabel != null)
				switchesTotalLabel.setVisible(false);
			if (datasetTotalLabel != null)
				datasetTotalLabel.setVisible(false);

			if (notificationListChoice != null){
				notificationListChoice.setVisible(true);
			}

			scrollPane.setBorder(b);

			if (notificationListChoice != null){
				notifierlist_device.requestFocusInWindow();
			}

			// A DeviceNotifierListTable gets its sorter attached and is told it is showing; other
			// table types instead have their notifier set.
			if (notifierlist_device instanceof DeviceNotifierListTable) {
				DeviceNotifierListTable devTable = (DeviceNotifierListTable)notifierlist_device;
				devTable.attachSorterToDeviceList();
				devTable.onShowingView();
			}
			else {
				notifierlist_device_setNotifier();
			}

			toolbar.setCurrentViewType(2);

			firePropertyChange("view",oldView,getCurrentView());
		}
	}

	/**
	 * Detaches the DeviceNotifierListTable from the combo box's action and item events so choices
	 * made while another view is current do not reach it.
	 */
	public void onLeavingNotiferView_Device() {
		if (notifierlist_device instanceof DeviceNotifierListTable) {
			DeviceNotifierListTable devTable = (DeviceNotifierListTable)notifierlist_device;
			notificationListChoice.removeActionListener(devTable);
			notificationListChoice.removeItemListener(devTable);
		}
	}

	/**
	 * Same detachment for the link table, followed by telling it it is being hidden.
	 */
	public void onLeavingNotiferView_Link() {

		notificationListChoice.removeActionListener(notifierlist_link);
		notificationListChoice.removeItemListener(notifierlist_link);

		notifierlist_link.onHidingView();
	}

	/**
	 * Does nothing when link notifiers were never created or the view is already showing; unlike
	 * the other show methods it copies no selection.
	 */
	public void showNotifiersView_Link()
	{
		if (!isNotifiersView_Link() && notifierlist_link != null && linkNotifyViewport != null)
		{

			Border b = scrollPane.getBorder();
			final Component oldView = getCurrentView();

			scrollPane.setViewport(linkNotifyViewport);
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

			totalListener.setVisible(false);

			if (switchesTotalLabel != null)
				switchesTotalLabel.setVisible(false);
			if (datasetTotalLabel != null)
				datasetTotalLabel.setVisible(false);

			notifierlist_link.requestFocusInWindow();

			scrollPane.setBorder(b);
			toolbar.setCurrentViewType(3);
			if (notificationListChoice != null){
				notificationListChoice.setVisible(true);
			}

			notifierlist_link.onShowingView();
			// The new value is the link table itself rather than a fresh getCurrentView call.
			firePropertyChange("view",oldView,notifierlist_link);
		}

	}

	/**
	 * NotifierListViewer is tested first, so a table of both types receives only the viewer call;
	 * tables of neither type are left alone.
	 */
	protected final void notifierlist_device_setNotifier() {
		if (notifierlist_device instanceof NotifierListViewer) {
			NotifierListViewer viewer = (NotifierListViewer)notifierlist_device;
			viewer.setNotifier();
		}
		else if (notifierlist_device instanceof DeviceNotifierListTable) {
			DeviceNotifierListTable table = (DeviceNotifierListTable)notifierlist_device;
			table.setNotifier();
		}
	}

	/**
	 * Same dispatch as above, passing the notifier ID; callers pass null when leaving the notifier
	 * view.
	 */
	protected final void notifierlist_device_setNotifier(Object obj) {
		if (notifierlist_device instanceof NotifierListViewer) {
			NotifierListViewer viewer = (NotifierListViewer)notifierlist_device;
			viewer.setNotifierID(obj);
		}
		else if (notifierlist_device instanceof DeviceNotifierListTable) {
			DeviceNotifierListTable table = (DeviceNotifierListTable)notifierlist_device;
			table.setNotifierID(obj);
		}
	}

	/**
	 * Same dispatch for dispose, used from this pane's dispose.
	 */
	protected final void notifierlist_device_dispose() {
		if (notifierlist_device instanceof NotifierListViewer) {
			NotifierListViewer viewer = (NotifierListViewer)notifierlist_device;
			viewer.dispose();
		}
		else if (notifierlist_device instanceof DeviceNotifierListTable) {
			DeviceNotifierListTable table = (DeviceNotifierListTable)notifierlist_device;
			table.dispose();
		}
	}


	/**
	 * Selection is copied into the dataset tree from the device list, or from a
	 * DeviceNotifierListTable when that view is current.
	 */
	public void showDatasetView()
	{

		final Component lastView = getCurrentView();

		if (!isDatasetView())
		{
			if (datasetPane != null && isDevicesView()) {

				copySelection(
					devicelist, (DefaultListTreeTableModel)devicelist.getTreeTableModel(),
					datasetPane.getFilterTree(), datasetPane.getTreeTableModel());

			}
			else {
				if (datasetPane != null && isNotifiersView_Device()&& notifierlist_device != null && notifierlist_device instanceof DeviceNotifierListTable) {
					DeviceNotifierListTable devTable = (DeviceNotifierListTable)notifierlist_device;
					copySelection (devTable, (DefaultListTreeTableModel)devTable.getTreeTableModel(),
						datasetPane.getFilterTree(), datasetPane.getTreeTableModel());
				}
			}

			Border b = scrollPane.getBorder();
			final Component oldView = getCurrentView();

			scrollPane.setViewport(datasetViewport);
			// Both scroll bars are turned off and the column header is emptied, leaving the
			// dataset pane alone in the viewport.
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			JViewport header = scrollPane.getColumnHeader();
			if (header != null)
				header.setView(null);


			// lastView was captured before the swap, so this tells a NotifierListViewer that it is
			// leaving the screen.
			if (lastView != null && lastView == notifierlist_device &&
					notifierlist_device instanceof NotifierListViewer) {
				NotifierListViewer viewer = (NotifierListViewer)notifierlist_device;
				viewer.onHidingView();
			}


			if (notificationListChoice != null){
				notificationListChoice.setVisible(false);
			}
			totalListener.setVisible(false);

				if (notifierlist_device != null) {
					notifierlist_device_setNotifier(null);
				}

			if (switchesTotalLabel != null)
				switchesTotalLabel.setVisible(false);
			if (datasetTotalLabel != null)
				datasetTotalLabel.setVisible(false);
			scrollPane.setBorder(b);
			if (datasetPane != null)
				datasetPane.requestFocusInWindow();

			firePropertyChange("view",oldView,getCurrentView());
		}
	}

	/**
	 * Shows the switches view with no host filter.
	 */
	public void showSwitchesView()
	{
		showSwitchesView(null);
	}

	/**
	 * Has no "already showing" guard, so each call reloads the switches extension; the refresh
	 * timer relies on this to reload the view.
	 */
	public void showSwitchesView(String filter)
	{
		Border b = scrollPane.getBorder();
		final Component oldView = getCurrentView();

		// Refreshes the overlay-or-pane choice first, then loads the extension only when switches
		// are both supported and enabled.
		checkSwitchesSupported();
		if (isSwitchesSupported()) {
			if (isSwitchesEnabled()) {
				loadSwitchesExtension(null, filter);
			}
		}

		// Without a switches viewport (detection maps) the viewport stays as it was, but the
		// labels below are still updated and "view" still fires.
		if (switchesViewport != null)
			scrollPane.setViewport(switchesViewport);
		JViewport header = scrollPane.getColumnHeader();
		if (header != null)
			header.setView(null);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		if (notificationListChoice != null){
			notificationListChoice.setVisible(false);
		}

		totalListener.setVisible(false);

		if (notifierlist_device != null) {
				notifierlist_device_setNotifier(null);
		}

		if (datasetTotalLabel != null)
			datasetTotalLabel.setVisible(false);
		if (switchesTotalLabel != null)
			switchesTotalLabel.setVisible(true);

		scrollPane.setBorder(b);
		if (oldView != null && oldView == notifierlist_link) {
			notifierlist_link.onHidingView();
		}
		else if (oldView != null && oldView == notifierlist_device &&
				notifierlist_device instanceof NotifierListViewer) {
			NotifierListViewer viewer = (NotifierListViewer)notifierlist_device;
			viewer.onHidingView();
		}

		if (switchesViewport != null)
			switchesViewport.getView().requestFocusInWindow();
		firePropertyChange("view",oldView,getCurrentView());
		toolbar.setCurrentViewType(-2);
	}

	/**
	 * Acts on the table behind the current view; the dataset view maps to its filter tree, and
	 * views with no JTable do nothing.
	 */
	public void selectAll()
	{
		final JTable table = getTableForView(getCurrentView());
		if (table != null)
			table.selectAll();
	}

	public void clearSelection()
	{
		final JTable table = getTableForView(getCurrentView());
		if (table != null)
			table.clearSelection();
	}

	/**
	 * True only while the current view's selection model reports an adjusting change.
	 */
	public boolean isSelectionAdjusting()
	{
		boolean adjusting = false;
		final JTable table = getTableForView(getCurrentView());
		if (table != null) {
			final ListSelectionModel selectionModel = table.getSelectionModel();
			adjusting = selectionModel != null && selectionModel.getValueIsAdjusting();
		}
		return adjusting;
	}

	public boolean isStatusFiltered()
	{
		return toolbar.isStatusFiltered();
	}

	/**
	 * Only statuses 0 through 7 reach the toolbar; a set filter adds the status with the given
	 * addFilter flag, a cleared one removes it.
	 */
	public void setStatusFilter(int status, boolean selected, boolean addFilter)
	{
		if (status >= 0 && status <= 7) {
			if (selected)
				toolbar.addStatusFilter(status,addFilter);
			else
				toolbar.removeStatusFilter(status);
		}
		//else bad argument
	}

	/**
	 * Needs both the flag set by setSwitchesEnabled and current server support.
	 */
	public boolean isSwitchesEnabled()
	{
		return switchesEnabled && isSwitchesSupported();
	}

	/**
	 * Needs a switches viewport (non-detection maps only) and a server that allows switches
	 * according to SwitchesPane.
	 */
	public boolean isSwitchesSupported()
	{
		return switchesViewport != null && SwitchesPane.isSwitchesAllowed(getServer());
	}

	/**
	 * Returns an entry only when the current view is a DeviceListTable; index is treated as a row
	 * of that table's tree.
	 */
	public DeviceListEntry getDeviceInfo(int index)
	{
		final Component view = getCurrentView();

		final DeviceListEntry entry;
		if(view instanceof DeviceListTable)
			entry = getDeviceInfo(index, (DeviceListTable)view);
		else
			entry = null;

		return entry;
	}



	/**
	 * Looks the device up by ID in the device list's KaliList model, switches to the devices view
	 * when needed, then expands, selects and scrolls to its row.
	 */
	public void showDevice(Object deviceID, boolean extendSelection)
	{
		DeviceListEntry deviceEntry = null;

		// The lookup works only when the device table uses a DefaultListTreeTableModel backed by a
		// KaliList; any other model leaves deviceEntry null and ends in error feedback.
		final TreeTableModel treeTableModel = devicelist.getTreeTableModel();
		if(treeTableModel instanceof DefaultListTreeTableModel)
		{
			final DefaultListTreeTableModel listTreeTableModel = (DefaultListTreeTableModel) treeTableModel;
			final ListModel listModel = listTreeTableModel.getListModel();
			if(listModel instanceof KaliList<?>)
			{
				@SuppressWarnings("unchecked")
				final KaliList<DeviceListEntry> deviceListModel = (KaliList<DeviceListEntry>) listModel;
				deviceEntry = deviceListModel.findID(deviceID);
			}
		}

		if(deviceEntry != null)
		{
			// Re-read after showDevicesView so the switch is confirmed before the table is used.
			Component view = getCurrentView();
			if(!(view instanceof DeviceListTable))
			{
				// switch to the device view
				showDevicesView();
				view = getCurrentView();
			}

			if(view instanceof DeviceListTable)
			{
				final DeviceListTable table = (DeviceListTable) view;

				// Adds the device's status to the active status filter; otherwise a filtered-out
				// device would have no row to select.
				if(isStatusFiltered())
				{	// needed to see the device
					setStatusFilter(deviceEntry.getStatus(), true, true);
				}

				final JTree tree = table.getTree();

				final DefaultListTreeTableModel mapTableModel = (DefaultListTreeTableModel) table.getTreeTableModel();

				// Expanding the node's path makes its tree row exist; an empty or null path gives
				// row -1.
				final TreeNode node = mapTableModel.getNode(deviceEntry);
				final TreeNode[] path = ListTreeTableModel.getPath(node);
				final int row;
				if(path != null && path.length > 0)
				{
					final TreePath treePath = new TreePath(path);
					tree.makeVisible(treePath);
					row = tree.getRowForPath(treePath);
				}
				else
					row = -1;

				// Both the tree row and its view row (after sorting) must fall inside the table,
				// or the table gives error feedback instead.
				if(row >= 0 && row < table.getRowCount())
				{
					final int viewRow = table.convertRowIndexToView(row);
					if (viewRow >= 0 && viewRow < table.getRowCount())
					{
						if (extendSelection)
							table.addRowSelectionInterval(viewRow, viewRow);
						else
							table.setRowSelectionInterval(viewRow, viewRow);

						// Scrolls only when the table has autoscrolls turned on, bringing the
						// row's first cell into view.
						if (table.getAutoscrolls())
						{
							final Rectangle cellRect = table.getCellRect(viewRow, 0, false);
							if (cellRect != null)
							{
								table.scrollRectToVisible(cellRect);
							}
						}
					}
					else
						CDebug.provideErrorFeedback(table);
				}
				else
					CDebug.provideErrorFeedback(table);
			}
		}
		else
			CDebug.provideErrorFeedback(this);
	}


	/**
	 * Listeners live in JComponent's listenerList and are called by fireSelectionChanged.
	 */
	public void addSelectionListener(ChangeListener listener)
	{
		listenerList.add(ChangeListener.class, listener);
	}

	public void removeSelectionListener(ChangeListener listener)
	{
		listenerList.remove(ChangeListener.class, listener);
	}

	/**
	 * Counts selected rows in the current view; the switches view, or a view whose component is
	 * missing, counts as zero.
	 */
	public final int getSelectedRowCount()
	{
		if(isDevicesView())
		{
			return devicelist.getSelectedRowCount();
		}
		else if(notifierlist_device != null && isNotifiersView_Device())
		{
			return notifierlist_device.getSelectedRowCount();
		}
		else if(isNotifiersView_Link())
		{
			return notifierlist_link.getSelectedRowCount();
		}
		else if(datasetPane != null && isDatasetView())
		{
			return datasetPane.getSelectedDeviceRowCount();
		}
		else
		{
			return 0;
		}
	}

	/**
	 * The dataset pane reports whether a device is selected, so its answer is negated; views with
	 * nothing to select count as empty.
	 */
	public boolean isSelectionEmpty()
	{
		if(isDevicesView())
		{
			return devicelist.getSelectionModel().isSelectionEmpty();
		}
		else if(notifierlist_device != null && isNotifiersView_Device())
		{
			return notifierlist_device.getSelectionModel().isSelectionEmpty();
		}
		else if(isNotifiersView_Link())
		{
			return notifierlist_link.getSelectionModel().isSelectionEmpty();
		}
		else if(datasetPane != null && isDatasetView())
		{
			return !datasetPane.isDeviceSelected();
		}
		else
		{
			return true;
		}
	}

	public final void selectAllDevices()
	{
		if(isDevicesView())
		{
			devicelist.selectAll();
		}
		else if(notifierlist_device != null && isNotifiersView_Device())
		{
			notifierlist_device.selectAll();
		}
		else if(isNotifiersView_Link())
		{
			notifierlist_link.selectAll();
		}
		else if(datasetPane != null && isDatasetView())
		{
			datasetPane.selectAllDevices();
		}
		else
		{
			// do nothing
		}
	}

	// TODO: would be easier to have a single selection model, or to otherwise ensure
	// this list is computed only on demand once per event
	private void rebuildSelections()
	{
		// The local name shadows the field on purpose: it holds the device list, or the device
		// notifier table when that table is a DeviceListTable and its view is current.
		DeviceListTable devicelist;
		if (isDevicesView()) {
			devicelist = this.devicelist;
		}
		else {
			// Any other notifier table type yields no table, so the cache stays as it was.
			if (notifierlist_device instanceof DeviceListTable && isNotifiersView_Device()) {
				devicelist = (DeviceListTable) notifierlist_device;
			}
			else {
				devicelist = null;
			}
		}

		if(devicelist != null) {
			List<DeviceListEntry> list = new LinkedList<>();
			List<DeviceListEntry> probeList = new LinkedList<>();
			// Rows beyond the row count are skipped, and so are rows with no DeviceListEntry.
			for (int row : devicelist.getSelectedRows()) {
				if (row < devicelist.getRowCount()) {
					final DeviceListEntry device = getDeviceInfo(row, devicelist);
					if (device != null) {
						list.add(device);
						// Entries with no path or that are member probes also go into the
						// non-collection list.
						if (device.getPath() == null || device.isMemberProbe())
							probeList.add(device);
					}
				}
				//else bad ID
			}
			selectedDevices = list;
			selectedNonCollections = probeList;
		}
		else {
			// The dataset pane fills both lists itself; in the link or switches view nothing is
			// rebuilt, so the cache stays null.
			if (datasetPane != null && isDatasetView()) {
				List<DeviceListEntry> list = new LinkedList<>();
				List<DeviceListEntry> probeList = new LinkedList<>();
				datasetPane.getSelectedDevices(list, probeList);
				selectedDevices = list;
				selectedNonCollections = probeList;
			}
		}
	}

	/**
	 * Rebuilds lazily after fireSelectionChanged has cleared the cache. The cached lists
	 * themselves are returned, so changes made by a caller remain until the next selection change.
	 */
	protected final List<DeviceListEntry> getSelection(boolean includeCollections)
	{
		if (selectedDevices == null) {
			rebuildSelections();
		}

		// Views that cannot rebuild leave the cache null, and the caller gets an empty list.
		if (selectedDevices == null) {
			return Collections.emptyList();
		}
		else if (includeCollections) {
			return selectedDevices;
		}
		else {
			return selectedNonCollections;
		}
	}

	protected final List<DeviceListEntry> getSelection()
	{
		return getSelection(true);
	}

	public Iterator<DeviceListEntry> getSelectedDevices(boolean includeCollections)
	{
		return getSelection(includeCollections).listIterator();
	}

	public Iterator<DeviceListEntry> getSelectedDevices()
	{
		return getSelectedDevices(true);
	}

	/**
	 * The cache is cleared before notifying so listeners that call getSelection see the new
	 * selection.
	 */
	protected void fireSelectionChanged()
	{
		selectedDevices = null;
		selectedNonCollections = null;
		Object[] listeners = listenerList.getListenerList();
		// EventListenerList stores class and listener pairs, so the loop steps by two from the end
		// and calls only ChangeListeners.
		for (int i = listeners.length-2; i >= 0; i -= 2)
		{
			if (listeners[i]==ChangeListener.class)
			{
				((ChangeListener) listeners[i+1]).stateChanged(changeEvent);
			}
		}
	}

	/**
	 * setConnected enables this pane according to this result; a subclass can add conditions.
	 */
	protected boolean shouldBeEnabled()
	{
		return isConnected();
	}

	/**
	 * Fires "switchesEnabled" only on a real change.
	 */
	protected void setSwitchesEnabled(boolean b)
	{
		if (b != switchesEnabled)
		{
			boolean oldValue = switchesEnabled;
			switchesEnabled = b;
			firePropertyChange("switchesEnabled",oldValue,switchesEnabled);
		}
	}

	/**
	 * Decides what the switches viewport shows. The real pane is used when switches are supported.
	 * Nothing is changed when the viewport is missing, or when disconnected and the viewport
	 * already holds the pane.
	 * Otherwise a warning overlay explains why the pane is not available.
	 */
	protected void checkSwitchesSupported()
	{
		// Each call that reaches the warning branch builds a new overlay and replaces the previous
		// one.
		Component newSwitchesView;
		if (isSwitchesSupported()) {
			newSwitchesView = switchesPane;
		} else if (switchesViewport == null || (!isConnected() && switchesViewport.getView() == switchesPane)) {
			newSwitchesView = null;
		} else {
			StatusOverlay unsupportedWarning = new StatusOverlay();
			Color bg = unsupportedWarning.getBackground();
			if (bg == null)
				bg = GraphicsUtilities.DISABLED_COLOR;
			// new Color with only red, green and blue is fully opaque, so any alpha in the
			// background is dropped.
			unsupportedWarning.setBackground(new Color(bg.getRed(), bg.getGreen(), bg.getBlue()));
			unsupportedWarning.setBusy(false);
			String msg;
			// Connected with server support but not allowed gives the disallowed warning;
			// connected without support gives the unsupported warning; disconnected gives the
			// not-connected text.
			if (isConnected()) {
				if (SwitchesPane.isSwitchesSupported(getServer()))
					msg = SwitchesPane.DISALLOWED_WARNING;
				else
					msg = SwitchesPane.UNSUPPORTED_WARNING;
			} else {
				msg = GUIResources.getText("errors","Not connected to an InterMapper Server.");	// kind of a strange thing to show though
			}
			// The warning texts are unescaped as IMML markup before display.
			msg = IMDocument.unescapeIMML(msg);
			unsupportedWarning.setStatus(msg);
			unsupportedWarning.setOpaque(true);
			newSwitchesView = unsupportedWarning;
		}

		// A null choice leaves the viewport unchanged, for example while disconnected with the
		// real pane already installed.
		if (newSwitchesView != null) {
			try {
				switchesViewport.setView(newSwitchesView);
			}
			catch (RuntimeException t) 
			{
				// only tolerated while not displayable on platforms other than Mac and Windows
				if (isDisplayable() || CUtils.isMac || CUtils.isWindows)
				{
					throw t;
				}
			}
		}
	}

	/**
	 * Final, so the listener the constructor registers and dispose removes is always a
	 * DLPConnectionListener.
	 */
	protected final ConnectionListener createConnectionListener()
	{
		return new DLPConnectionListener(this);
	}

	/**
	 * Called from the constructor before most fields are set.
	 */
	protected DeviceListTable createDeviceListView(IMConnection server, FilteredDeviceTreeTableModel tableModel)
	{
		DeviceListTable table = new DeviceListTable(server);
		if (tableModel != null)		// usually not
			table.setModel(tableModel);
		return table;
	}

	/**
	 * Overridable; a return type other than DeviceNotifierListTable leaves the pane without a
	 * notifier combo box.
	 */
	protected DeviceNotifierListTable createNotifierListView(IMConnection conn, NotifierTreeTableModel notifierModel)
	{
		return new DeviceNotifierListTable(conn,notifierModel);		// upcast to MultiListTable<ListEntry,NotificationActionEntry>
	}

	protected final SwitchesContentPane createSwitchesView(JLabel switchesLabel, IMConnection connection)
	{
		return new SwitchesContentPane(switchesLabel, connection);
	}

	/**
	 * Gets the same model given to the device list, which may be null.
	 */
	protected DataTypeListPane createDatasetView(JLabel datasetLabel, DeviceTreeTableModel tableModel)
	{
		return new DataTypeListPane(datasetLabel,tableModel,getServer());
	}

	/**
	 * Runs during construction, before the toolbar field is assigned. It passes the link and
	 * device notifier models when those tables exist, so the toolbar's filters can reach them.
	 */
	protected DeviceListToolBar createToolBar(boolean showStatusFilterButtons)
	{
		LinkNotifierListTable.LinkNotifierTableModel linkModel = null;
		FilteredDeviceTreeTableModel deviceNotifyModel = null;

		if (notifierlist_link != null){
			linkModel = (LinkNotifierListTable.LinkNotifierTableModel)notifierlist_link.getModel();
		}

		if (notifierlist_device != null && notifierlist_device instanceof DeviceNotifierListTable){
			DeviceNotifierListTable table = (DeviceNotifierListTable)notifierlist_device;
			deviceNotifyModel = (FilteredDeviceTreeTableModel)table.getTreeTableModel();
		}
		// Casts assume the device list uses a FilteredDeviceTreeTableModel.
		return new DeviceListToolBar((FilteredDeviceTreeTableModel)getDevicesView().getTreeTableModel(),
							deviceNotifyModel,linkModel, getActionMap(),showStatusFilterButtons);
	}

	/**
	 * Overridable so a subclass can supply its own combiner.
	 */
	protected SelectionCombiner createSelectionListener()
	{
		return new SelectionCombiner(this);
	}

	/**
	 * Builds the segmented view buttons in one ButtonGroup, so only one can be pressed, then the
	 * combo box, the count labels and a glue filler. position counts insertion slots from the
	 * toolbar's start.
	 */
	protected void initToolBar(DeviceListToolBar listToolbar, ButtonGroup group) {
		int position = 0;
		ActionMap actions = getActionMap();
		listToolbar.addFilterActionListener(new FilterViewChangeAction(this));
		// Reuses the action put into the map by initActions when one exists; otherwise creates it
		// and stores it under the same key.
		ToggleAction action = (ToggleAction)actions.get(DEVICES);
		if (action == null) {
			action = new ChangeViewAction(this,DEVICES);
			actions.put(DEVICES,action);
		}
		AbstractButton button = new GenericToggleButton(null,
			CUtils.getImageIcon("/com/dalteren/resource/view_list_16.png"),action);
		button.setFocusable(false);
		listToolbar.add(button,position++);
		// Client property used by the Mac Aqua look and feel to draw joined segments: first,
		// middle, last.
		button.putClientProperty("JButton.segmentPosition","first");
		group.add(button);
		button.setSelected(isDevicesView());
		button.setToolTipText(GUIResources.getText("tooltip","List View"));

		if (notifierlist_device != null) {
			action = (ToggleAction)actions.get(NOTIFIERS_DEVICE);
			if (action == null) {
				action = new ChangeViewAction(this,NOTIFIERS_DEVICE);
				actions.put(NOTIFIERS_DEVICE,action);
			}
			button = new GenericToggleButton(null,
				CUtils.getImageIcon("/com/dalteren/resource/view_notifiers_16.png"),action);
			button.setFocusable(false);
			listToolbar.add(button,position++);
			button.putClientProperty("JButton.segmentPosition","middle");
			group.add(button);
			button.setSelected(isNotifiersView_Device());
			button.setToolTipText(GUIResources.getText("tooltip","Device Notifiers View"));
		}

		if (notifierlist_link != null) {
			action = (ToggleAction)actions.get(NOTIFIERS_LINK);
			if (action == null) {
				action = new ChangeViewAction(this,NOTIFIERS_LINK);
				actions.put(NOTIFIERS_LINK,action);
			}
			button = new GenericToggleButton(null,
				CUtils.getImageIcon("/com/dalteren/resource/interface-alert-16.png"),action);
			button.setFocusable(false);
			listToolbar.add(button,position++);
			button.putClientProperty("JButton.segmentPosition","middle");
			group.add(button);
			button.setSelected(isNotifiersView_Link());
			button.setToolTipText(GUIResources.getText("tooltip","Link Notifiers View"));
		}

		if (switchesViewport != null) {
			action = (ToggleAction)actions.get(SWITCHES);
			if (action == null) {
				action = new SwitchesViewAction(this);
				actions.put(SWITCHES,action);
			}
			button = new GenericToggleButton(null,
				CUtils.getImageIcon("/com/dalteren/resource/view_layer2_16.png"),action);
			button.setFocusable(false);
			switchButtonPosition = position;		// TODO: make sure switchButtonPosition is automagically disabled/enabled when its buttongroup is
			listToolbar.add(button,position++);
			button.putClientProperty("JButton.segmentPosition","last");
			group.add(button);
			// The switches button always starts unpressed, because a new pane starts in the
			// devices view.
			button.setSelected(false);
			button.setToolTipText(GUIResources.getText("tooltip","Layer 2 View"));
		}

		if (notificationListChoice != null){
			listToolbar.add(notificationListChoice, position++);
		}

		if (totalListener != null) {
			listToolbar.addSeparator(position++);
			listToolbar.add(totalListener,position++);
		}
		if (switchesTotalLabel != null)
			listToolbar.add(switchesTotalLabel,position++);
		if (datasetTotalLabel != null)
			listToolbar.add(datasetTotalLabel,position++);

		// Glue pushes any later toolbar content to the far end.
		listToolbar.add(Box.createHorizontalGlue(),position++);

		// Hidden here; only the notifier show methods make it visible.
		if (notificationListChoice != null){
			notificationListChoice.setVisible(false);	// We show this combo box later if we're in Notifier modes
		}
	}

	/**
	 * Fills this pane's action map with find, toolbar, expand/collapse, page setup and print
	 * actions, the view-change actions, and column actions that forward to each child view.
	 */
	protected void initActions()
	{
		final ActionMap deviceListPaneActionMap = getActionMap();

		Action action = new DeviceListFindAction(this);		// TODO: maybe actions, in general, should be set up to be shared?  E.g., issue with duplicate name.
		deviceListPaneActionMap.put(action.getValue(Action.NAME), action);

		action = ((DeviceListFindAction) action).getFindAgainAction();
		deviceListPaneActionMap.put(action.getValue(Action.NAME), action);

		// Stored under its own constant name rather than its Action.NAME, which
		// ToggleToolbarAction changes with the toolbar's visibility.
		action = new ToggleToolbarAction(toolbar);
		deviceListPaneActionMap.put(ToggleToolbarAction.ACTION_NAME, action);

		action = new ViewActionWrapper("expand-all", this);
		deviceListPaneActionMap.put(action.getValue(Action.NAME), action);

		action = new ViewActionWrapper("collapse-all", this);
		deviceListPaneActionMap.put(action.getValue(Action.NAME), action);

		// Both print actions share one page setup; the last argument is the only difference
		// between them.
		final PrintPageSetup printPageSetup = DefaultPrintPageSetup.getDefaultPrintPageSetup();

		action = new PageSetupAction(printPageSetup);
		deviceListPaneActionMap.put(action.getValue(Action.NAME), action);

		action = new PrintViewAction(this, getName(), printPageSetup, false);
		deviceListPaneActionMap.put(action.getValue(Action.NAME), action);

		action = new PrintViewAction(this, getName(), printPageSetup, true);
		deviceListPaneActionMap.put(action.getValue(Action.NAME), action);

		action = DeviceFindAction.getInstance();
		deviceListPaneActionMap.put(action.getValue(Action.NAME), action);

		if(GENERATE_CHANGE_EVENTS) {		// TODO: these could probably be declared statically
			if(deviceListPaneActionMap.get(DEVICES) == null)
				deviceListPaneActionMap.put(DEVICES, new ChangeViewAction(this, DEVICES));

			if (!isForDetectionMap) {
				if(deviceListPaneActionMap.get(NOTIFIERS_DEVICE) == null)
					deviceListPaneActionMap.put(NOTIFIERS_DEVICE, new ChangeViewAction(this, NOTIFIERS_DEVICE));
				if(deviceListPaneActionMap.get(NOTIFIERS_LINK) == null)
						deviceListPaneActionMap.put(NOTIFIERS_LINK, new ChangeViewAction(this, NOTIFIERS_LINK));
				if(deviceListPaneActionMap.get(DATASETS) == null)
					deviceListPaneActionMap.put(DATASETS, new DatasetViewAction(this));
				if(deviceListPaneActionMap.get(SWITCHES) == null)
					deviceListPaneActionMap.put(SWITCHES, new SwitchesViewAction(this));
			}

			if(devicelist != null) {
				final ActionMap deviceActions = devicelist.getActionMap();

				// here we take the actions from the child components and place them in the parent component
				// this allows us to propagate the available menu items
				ColumnAction toggleColumnAction = new ColumnAction("toggle-table-columns", this);
				// Both column actions collect one action and menu populator per child view and
				// forward to the one for the current view.
				ColumnAction sortColumnAction = new ColumnAction("sort-list-action", this);

				deviceListPaneActionMap.put(toggleColumnAction.getValue(Action.NAME), toggleColumnAction);
				deviceListPaneActionMap.put(sortColumnAction.getValue(Action.NAME), sortColumnAction);

				if (deviceActions != null)
				{
					action = deviceActions.get("sort-list-action");
					if (action instanceof GenericMenuPopulator)
						sortColumnAction.addView(getDevicesView(), action, (GenericMenuPopulator) action);

					action = deviceActions.get("toggle-table-columns");
					if (action instanceof GenericMenuPopulator)
						toggleColumnAction.addView(getDevicesView(), action, (GenericMenuPopulator) action);

					// Each child view gets a DualParentActionMap with its previous map and this
					// pane's map as its two parents.
					final DualParentActionMap newMap = new DualParentActionMap();
					newMap.setParent(deviceActions);
					newMap.setOtherParent(deviceListPaneActionMap);
					devicelist.setActionMap(newMap);
				}

				if ( notifierlist_device != null)
				{
					final ActionMap notifierActions = notifierlist_device.getActionMap();
					if (notifierActions != null)
					{
						action = notifierActions.get("sort-list-action");
						if (action instanceof GenericMenuPopulator)
							sortColumnAction.addView(getNotifiersView(), action, (GenericMenuPopulator) action);

						action = notifierActions.get("toggle-table-columns");
						if (action instanceof GenericMenuPopulator)
							toggleColumnAction.addView(getNotifiersView(), action, (GenericMenuPopulator) action);

						final DualParentActionMap newMap = new DualParentActionMap();
						newMap.setParent(notifierActions);
						newMap.setOtherParent(deviceListPaneActionMap);
						notifierlist_device.setActionMap(newMap);
					}
				}

				if ( notifierlist_link != null)
				{
					final ActionMap notifierActions_link = notifierlist_link.getActionMap();
					if (notifierActions_link != null)
					{
						action = notifierActions_link.get("sort-list-action");
						if (action instanceof GenericMenuPopulator)
							sortColumnAction.addView(getNotifiersView_Link(), action, (GenericMenuPopulator) action);

						action = notifierActions_link.get("toggle-table-columns");
						if (action instanceof GenericMenuPopulator)
							toggleColumnAction.addView(getNotifiersView_Link(), action, (GenericMenuPopulator) action);

						final DualParentActionMap newMap = new DualParentActionMap();
						newMap.setParent(notifierActions_link);
						newMap.setOtherParent(deviceListPaneActionMap);
						notifierlist_link.setActionMap(newMap);
					}
				}

				if (switchesPane != null)
				{
					final ActionMap switchesActions = switchesPane.getActionMap();
					if (switchesActions != null)
					{
						action = switchesActions.get("sort-list-action");
						if (action instanceof GenericMenuPopulator)
							sortColumnAction.addView(switchesPane, action, (GenericMenuPopulator) action);

						action = switchesActions.get("toggle-table-columns");
						if (action instanceof GenericMenuPopulator)
							toggleColumnAction.addView(switchesPane, action, (GenericMenuPopulator) action);

						final DualParentActionMap newMap = new DualParentActionMap();
						newMap.setParent(switchesActions);
						newMap.setOtherParent(deviceListPaneActionMap);
						switchesPane.setActionMap(newMap);
					}
				}

				if (datasetPane != null)
				{
					final ActionMap chartableActions = datasetPane.getActionMap();
					if (chartableActions != null)
					{
						action = chartableActions.get("sort-list-action");
						if (action instanceof GenericMenuPopulator)
							sortColumnAction.addView(getDatasetView(), action, (GenericMenuPopulator) action);

						action = chartableActions.get("toggle-table-columns");
						if (action instanceof GenericMenuPopulator)
							toggleColumnAction.addView(getDatasetView(), action, (GenericMenuPopulator) action);

						// The dataset pane keeps its own map; the link to this pane's map is
						// inserted as the parent of that map, wrapping an existing parent when
						// there is one.
						ActionMap parentMap = chartableActions.getParent();
						if (parentMap != null)
						{
							DualParentActionMap newMap = new DualParentActionMap();
							newMap.setParent(parentMap);
							newMap.setOtherParent(deviceListPaneActionMap);
							parentMap = newMap;
						}
						else {
							parentMap = deviceListPaneActionMap;
						}
						chartableActions.setParent(parentMap);
					}
				}
			}
		}
	}

	/**
	 * The first call creates a SwitchesReconnector, which registers a "connected" listener on this pane.
	 */
	protected void loadSwitchesExtension(String id, String filter)
	{
		// A filter is applied before loading, so the host filter is in place when the extension
		// starts.
		if (filter != null && switchesPane != null)
			switchesPane.setHostFilter(filter);
		if (switchesPane != null)
		{
			// A new extension object is made on every load; showSwitchesView passes a null map id.
			final SwitchesExtension ext = new SwitchesExtension(switchesPane);
			switchesPane.setMap(id);
			if (switchesReconnector == null)
				switchesReconnector = new SwitchesReconnector(this, switchesPane);	// registers itself as a "connected" listener on this pane
			loadSwitches(ext,switchesPane);
		}
	}

	/**
	 * One pending server start per connection; weak keys let a dropped connection's entry be
	 * collected. Every read and write synchronizes on the map.
	 */
	protected static final Map<IMConnection,SwitchesRunListener> switchesStarts = new WeakHashMap<IMConnection,SwitchesRunListener>(4);

	/**
	 * Tries to start the extension directly first; when start returns false, the extension is run
	 * through the server.
	 */
	protected void loadSwitches(SwitchesExtension ext, SwitchesContentPane switchesComponent)
	{
		final IMConnection imc = getServer();
		boolean useSharedSwitchesConn = false;
		if (imc != null && imc.isConnected()) {
			useSharedSwitchesConn = ext.start(imc, Logger.getLogger(ext.getClass().getName()));
		}
		if (!useSharedSwitchesConn) {
			if (imc != null && imc.isConnected()) {
				SwitchesRunListener starter;
				boolean alreadyLoading;
				// Only the first caller for a connection creates the SwitchesRunListener and runs
				// the extension; callers arriving before the response queue their extension on it
				// instead.
				synchronized (switchesStarts) {
					starter = switchesStarts.get(imc);
					alreadyLoading = (starter != null);

					if (starter == null) {
						starter = new SwitchesRunListener(imc, switchesComponent);
						switchesStarts.put(imc, starter);
					}
				}

				if (alreadyLoading)
					starter.addSwitchesExtension(ext);
				else
					imc.runExtension("com.dalteren.intermapper.switches", ext, starter);
			}
			else {
				CDebug.provideErrorFeedback(this);
			}		//else no connection; nothing useful to do
		}
	}

	/**
	 * Copies only when both tables are DeviceListTables; any other pair is left alone.
	 */
	protected void copySelection2(MultiListTable srcTable, MultiListTable destTable)
	{
		if (srcTable instanceof DeviceListTable && destTable instanceof DeviceListTable) {
			DeviceListTable localSrcTable = (DeviceListTable)srcTable;
			DeviceListTable localDestTable = (DeviceListTable)destTable;
			copySelection(localSrcTable, (DefaultListTreeTableModel)localSrcTable.getTreeTableModel(),
				localDestTable, (DefaultListTreeTableModel)localDestTable.getTreeTableModel());
		}
	}

	protected void copySelection(DeviceListTable srcTable, DeviceListTable destTable)
	{
		copySelection(
			srcTable, (DefaultListTreeTableModel)srcTable.getTreeTableModel(),
			destTable, (DefaultListTreeTableModel)destTable.getTreeTableModel());
	}

	/**
	 * Maps each selected source row to its entry, then to the node in the destination model and
	 * that node's row in the destination tree. Rows whose entry is missing or hidden in the
	 * destination are skipped.
	 */
	protected void copySelection(JTreeTable srcTable, DefaultListTreeTableModel srcModel,
								 JTreeTable destTable, DefaultListTreeTableModel destModel)
	{
		final int numSelected = srcTable.getSelectedRowCount();
		// Suppresses the combiner while rows are added one by one, so listeners are not called for
		// every row.
		selectionListener.setIgnoreEvents(true);
		destTable.clearSelection();
		if (numSelected > 0)
		{
			final int[] rows = srcTable.getSelectedRows();
			int numSrcRows = srcTable.getRowCount();
			JTree destTree = destTable.getTree();
			final JTree srcTree = srcTable.getTree();
			for (int i = 0; i < rows.length; i++)
			{
				final int row = rows[i];
				if (row >= 0 && row < numSrcRows)
				{
					final DeviceListEntry entry = getDeviceInfo(row, srcTree, srcModel);
					if (entry != null)
					{
						final TreeNode node = destModel.getNode(entry);
						if (node != null)
						{
							// A path that is collapsed or filtered in the destination gives a
							// negative row and is skipped.
							int pathRow = destTree.getRowForPath(new TreePath(ListTreeTableModel.getPath(node)));
							if (pathRow >= 0)
								destTable.addRowSelectionInterval(pathRow,pathRow);
						}//else hidden/filtered out in destination
					}
				}//else this is some sort of error condition
			}
		}//else nothing is selected
		selectionListener.setIgnoreEvents(false);
		// Fires once only when the counts differ. For example, with 3 rows selected in the source
		// and 1 of them hidden in the destination, the destination ends with 2 and the event
		// fires; equal counts fire nothing.
		if (numSelected != destTable.getSelectedRowCount())		// last-ditch sanity check
		{
			fireSelectionChanged();
		}
	}

	/**
	 * Casts the table's model to DefaultListTreeTableModel.
	 */
	public static DeviceListEntry getDeviceInfo(int row, JTreeTable table)
	{
		return getDeviceInfo(row,table.getTree(),(DefaultListTreeTableModel)table.getTreeTableModel());
	}

	/**
	 * Returns null for a null tree, a row at or past the tree's row count, or a node whose entry
	 * is not a DeviceListEntry.
	 */
	public static DeviceListEntry getDeviceInfo(int row, JTree tree, DefaultListTreeTableModel model)
	{
		DeviceListEntry deviceInfo = null;
		if (tree != null && row < tree.getRowCount())
		{
			TreePath path = tree.getPathForRow(row);
			if (path != null)
			{
				TreeNode node = (TreeNode)path.getLastPathComponent();
				if (model != null && node != null)
				{
					ListEntry entry = model.getListEntry(node);
					if (entry instanceof DeviceListEntry) {
						deviceInfo = (DeviceListEntry)entry;
					}
				}
			}
		}
		return deviceInfo;
	}

	/**
	 * Linear scan of the rows currently shown, so devices in collapsed branches are not found; the
	 * first entry whose ID equals deviceId wins.
	 */
	public static DeviceListEntry getDeviceInfo(String deviceId, JTreeTable table, DefaultListTreeTableModel model)
	{
		if (table != null && model != null && deviceId != null) {
			final JTree tree = table.getTree();
			for (int row = 0; row < table.getRowCount(); row++)
			{
				TreePath path = tree.getPathForRow(row);
				if (path != null)
				{
					TreeNode node = (TreeNode)path.getLastPathComponent();
					if (node != null)
					{
						ListEntry entry = model.getListEntry(node);
						if (entry instanceof DeviceListEntry) {
							DeviceListEntry devEntry = (DeviceListEntry)entry;
							if (devEntry.getID().equals(deviceId)) {
								return devEntry;
							}
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Like the scan above, but returns the tree node and also accepts a match on the vertex ID.
	 */
	public static TreeNode getDeviceNode(String deviceId, JTreeTable table, DefaultListTreeTableModel model)
	{
		if (table != null && model != null && deviceId != null) {
			final JTree tree = table.getTree();
			for (int row = 0; row < table.getRowCount(); row++)
			{
				TreePath path = tree.getPathForRow(row);
				if (path != null)
				{
					TreeNode node = (TreeNode)path.getLastPathComponent();
					if (node != null)
					{
						ListEntry entry = model.getListEntry(node);
						if (entry instanceof DeviceListEntry) {
							DeviceListEntry devEntry = (DeviceListEntry)entry;
							// The device ID is checked before the vertex ID, and null IDs are
							// skipped.
							if (devEntry.getID() != null && devEntry.getID().equals(deviceId)) {
								return node;
							}
							else if (devEntry.getVertexID() != null && devEntry.getVertexID().equals(deviceId)) {
								return node;
							}
						}
					}
				}
			}
		}

		return null;
	}


	/**
	 * The dataset pane is represented by its filter tree; any other component that is not a JTable
	 * yields null.
	 */
	public static JTable getTableForView(Component view)
	{
		if (view instanceof DataTypeListPane)
			view = ((DataTypeListPane)view).getFilterTree();
		return view instanceof JTable ? (JTable)view : null;
	}

	/**
	 * Watches the server's extension list and asks for a delayed switches refresh when the
	 * switches extension appears. It holds the pane weakly so the connection does not keep it
	 * alive.
	 */
	private static class ServerExtensionListener implements PropertyChangeListener
	{
		private final Reference<DeviceListPane> paneRef;

		private final String switchesName = "com.dalteren.intermapper.switches";

		private ServerExtensionListener(DeviceListPane dlp)
		{
			paneRef = new WeakReference<DeviceListPane>(dlp);
		}

		/**
		 * True only for a List holding an ExtensionInfo with the switches extension ID; any other
		 * value counts as absent.
		 */
		private boolean containsSwitches(Object value)
		{
			if (value instanceof List<?>)
			{
				List<?> l = (List<?>)value;
				for (Object e : l)
				{
					if (e instanceof ExtensionInfo)
					{
						ExtensionInfo i = (ExtensionInfo)e;
						if ("com.dalteren.intermapper.switches".equals(i.getID()))
						{
							return true;
						}
					}
				}
			}
			return false;
		}

		@Override
		public final void propertyChange(PropertyChangeEvent event)
		{
			// Once the pane has been collected, the listener removes itself from the event source
			// if that source supports it.
			DeviceListPane pane = paneRef.get();
			if (pane == null)
			{
				Object source = event.getSource();
				if (source instanceof BoundPropertyChanges) {
					BoundPropertyChanges bpc = (BoundPropertyChanges)source;
					bpc.removePropertyChangeListener(this);
				}
				//else oh well
			}
			else
			{
				// Only a change from absent to present starts the refresh. Any other change,
				// including present in both lists, stops a pending refresh through
				// deferredShowSwitchesView(false).
				final boolean hadSwitches = containsSwitches(event.getOldValue());
				final boolean haveSwitches = containsSwitches(event.getNewValue());
				boolean enable = !hadSwitches && haveSwitches;
				pane.deferredShowSwitchesView(enable);
			}
		}

	}

	/**
	 * Collapses bursts of "pref.layer2.allowed" changes into one event-thread update, using the
	 * pending flag to queue at most one run.
	 */
	private static class SwitchesAllowedListener implements PropertyChangeListener, Runnable
	{
		private final Reference<DeviceListPane> paneRef;

		/**
		 * Null until the first event, so the first event always counts as a change, even one to
		 * false.
		 */
		private Boolean allowed = null;
		private boolean pending = false;
		
		private SwitchesAllowedListener(DeviceListPane dlp)
		{
			paneRef = new WeakReference<DeviceListPane>(dlp);
		}

		@Override
		public void propertyChange(PropertyChangeEvent event)
		{
			DeviceListPane pane = paneRef.get();
			if (pane == null)
			{
				Object source = event.getSource();
				if (source instanceof BoundPropertyChanges) {
					BoundPropertyChanges bpc = (BoundPropertyChanges)source;
					bpc.removePropertyChangeListener(this);
				}
				//else oh well
			}
			else
			{
				Boolean wasAllowed = allowed;
				// Any new value other than Boolean.TRUE, null included, is stored as false.
				if (allowed == null || !allowed.equals(event.getNewValue()))
				{
					Object n = event.getNewValue();
					allowed = n != null && Boolean.TRUE.equals(n);
					if (!Objects.equals(allowed, wasAllowed))
					{
						// Already queued runs read allowed when they execute, so a true followed
						// by a false before the run gives a single run with false.
						if (!pending)
						{
							pending = true;
							SwingUtilities.invokeLater(this);
						}
					}
				}
			}			
		}

		@Override
		public final void run()
		{
			// Read before clearing pending, so a later event queues a fresh run.
			final boolean savedAllowed = allowed;
			pending = false;
			DeviceListPane pane = paneRef.get();
			if (pane != null) {
				pane.checkSwitchesSupported();
				pane.deferredShowSwitchesView(savedAllowed);
			}
		}
		
	}
	
	/**
	 * Label that shows a subclass's text for the size of a ListModel and updates itself as items
	 * are added or removed.
	 */
	public static abstract class ListSummaryLabeller extends JLabel implements ListDataListener
	{
		protected ListModel list;

		protected ListSummaryLabeller()
		{
			super();
		}

		public void setModel(ListModel model)
		{
			if (model != list)
			{
				if (list != null)
					list.removeListDataListener(this);
				list = model;
				if (list != null)
					list.addListDataListener(this);
				// Refreshes right away on a model change, including a change to null, which shows
				// the text for 0.
				run();
			}
		}

		@Override
		public final void intervalAdded(ListDataEvent e)
		{
			run();
		}

		@Override
		public final void intervalRemoved(ListDataEvent e)
		{
			run();
		}

		/**
		 * Content changes do not touch the label, so the text follows only intervalAdded and
		 * intervalRemoved.
		 */
		@Override
		public final void contentsChanged(ListDataEvent e)
		{
		}

		/**
		 * Always updates on the event thread, reposting itself when called from another thread.
		 */
		private void run()
		{
			if (SwingUtilities.isEventDispatchThread())
			{
				final int totalNum = list != null ? list.getSize() : 0;
				setText(getText(totalNum));
			}
			else {
				SwingUtilities.invokeLater(() -> ListSummaryLabeller.this.run());
			}
		}

		protected abstract String getText(int totalNum);
	}

	protected static final class DeviceTotalLabeller extends ListSummaryLabeller
	{
		@Override
		protected String getText(int numDevices)
		{
			// getPlural picks the singular or plural pattern for the count; MessageFormat then
			// fills in the number as an integer in the default locale, so 1234 shows as 1,234 in
			// an English locale.
			String s = GUIResources.getPlural("label",numDevices,"{0,number,integer} Device","{0,number,integer} Devices");
			s = MessageFormat.format(s,numDevices);
			return s;
		}
	}
	
	/**
	 * Forwards an action of the same name to the current view's action map, and updates its
	 * enabled state on each "view" change.
	 */
	protected static class ViewActionWrapper extends DeviceListAction
	{
		// TODO: for now, view has single menu catalog for these (as well as for toolbar buttons)
		// if the view should become more configurable, it may be desirable for one (e.g., status) to have its own
		// (with the button shown on top of the view, rather than in a toolbar above both views)

		ViewActionWrapper(String name, DeviceListPane p)
		{
			super(name,p);
		}

		/**
		 * Moves the "view" listener from the old pane to the new one before the base class stores
		 * the pane.
		 */
		@Override
		public void setDeviceListPane(DeviceListPane win)
		{
			if(deviceListPane != win) {
				if (deviceListPane != null)
					deviceListPane.removePropertyChangeListener("view",propertyChangeDelegate);
				if (win != null)
					win.addPropertyChangeListener("view",propertyChangeDelegate);
				super.setDeviceListPane(win);
			}
		}

		/**
		 * Enabling asks the current view's action; with no such action it stays disabled.
		 * Disabling always applies.
		 */
		@Override
		public void setEnabled(boolean b)
		{
			if (b) {
				Action currentAction = getCurrentAction();
				if (currentAction != null) {
					currentAction.setEnabled(b);
					b = currentAction.isEnabled();
				} else {
					b = false;
				}
			}
			super.setEnabled(b);
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			 final Action currentAction = getCurrentAction();
			 if (currentAction != null)
				 currentAction.actionPerformed(e);
			 else
				 CDebug.provideErrorFeedback(deviceListPane);
		}

		/**
		 * A "view" change re-runs the enabling check for the new view; other properties go to the
		 * base class.
		 */
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			String type = evt.getPropertyName();
			if("view".equalsIgnoreCase(type)) {
				setEnabled(true);
			} else
				super.propertyChange(evt);
		}

		/**
		 * A child map that falls back to this pane's map could return this wrapper, so a
		 * self-match is treated as no action.
		 */
		protected Action getCurrentAction()
		{
			Action currentAction;
			if (deviceListPane != null) {
				Component view = deviceListPane.getCurrentView();
				if (view instanceof JComponent) {
					ActionMap actionMap = ((JComponent)view).getActionMap();
					Object actionName = getValue(Action.NAME);
					Action action;
					if (actionMap != null && actionName != null) {
						action = actionMap.get(actionName);
					} else {
						action = null;
					}
					if (action == this)		// check for potential loop
					{
						action = null;		// no action means view can choose not to show this one
					}
					currentAction = action;
				} else {
					currentAction = null;
				}
			} else {
				currentAction = null;
			}

			return currentAction;
		}
	}
	
	/**
	 * Find action for the pane that hands the search to the current view, or to whichever
	 * component had focus when the find window opened.
	 */
	public static class DeviceListFindAction extends JTableList.JTableListFindAction		// TODO: not sure this should subclass JTableListFindAction, given it can handle jtreeTables, jtables, other components, etc
	{
		protected final Reference<DeviceListPane> paneRef;
		/**
		 * Set in actionPerformed and cleared when the component is gone or no longer showing.
		 */
		protected Reference<Component> focusedCompRef;		// only valid during #actionPerformed call

		public DeviceListFindAction(DeviceListPane deviceListPane)
		{
			super(null);
			paneRef = new WeakReference<DeviceListPane>(deviceListPane);
			registerForComponent(deviceListPane);
			deviceListPane.addPropertyChangeListener("enabled", propertyChangeDelegate);
			// Also listens for document-modal children of the pane's window; setEnabled keeps the
			// action off while one is open.
			WindowManager.addDocumentModalChildListener(SwingUtilities.windowForComponent(deviceListPane), propertyChangeDelegate);
		}

		/**
		 * Enabled only when the pane still exists and its window has no modal child.
		 */
		@Override
		public void setEnabled(boolean b)
		{
			final DeviceListPane deviceListPane = getDeviceListPane();
			setEnabledImpl(b && deviceListPane != null && !WindowManager.hasModalChild(SwingUtilities.windowForComponent(deviceListPane)));		// TODO: nice messages explaining why stuff is disabled would be nice
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Drops the previous focus reference before capturing the current focus owner.
			focusedCompRef = null;		// release
			final DeviceListPane deviceListPane = getDeviceListPane();
			if (deviceListPane != null)		// shouldn't be possible
			{
				final Window win = SwingUtilities.windowForComponent(deviceListPane);
				if (win != null)		// shouldn't be possible
				{
					final Component focusOwner = win.getFocusOwner();
					if (focusOwner != null)
					{
						focusedCompRef = new WeakReference<Component>(focusOwner);
					}
				}
				FindAction.FindWindow.show(this);
			}
			else {
				Toolkit.getDefaultToolkit().beep();
			}
		}

		@Override
		protected Component getTargetComponent()
		{
			return getDeviceListPane();
		}

		/**
		 * Returns whether a match was found. It beeps only when feedback is wanted, nothing was
		 * found, and no delegate already gave feedback.
		 */
		@Override
		public boolean find(String findText, boolean again, boolean provideErrorFeedback)
		{
			boolean found = false;
			boolean needBeep = provideErrorFeedback;		// if we call our super, we don't wanna beep again
			final DeviceListPane deviceListPane = getDeviceListPane();
			if (deviceListPane != null) {
				final Component c = deviceListPane.getCurrentView();
				// For a JTableList view the inherited search runs against that table, with
				// tableRef set only for the duration of the call.
				if (c instanceof JTableList) {
					tableRef = new WeakReference<JTableList>((JTableList) c);
					found = super.find(findText, again, provideErrorFeedback);
					needBeep = false;
					tableRef = null;
				} else if (c instanceof JComponent) {
					ActionMap actionMap = ((JComponent) c).getActionMap();
					FindAction otherFindAction = null;
					if (actionMap != null) {
						Action a = actionMap.get(getValue(Action.NAME));
						if (a instanceof FindAction) {
							otherFindAction = (FindAction)a;
						}
					}
					// When the view has no find action of its own, or has only this one, the
					// focused component's find action is tried instead.
					if ((otherFindAction == null || otherFindAction == this) && focusedCompRef != null) {
						Component focusedComp = focusedCompRef.get();
						if (focusedComp == null || !focusedComp.isShowing()) {
							focusedCompRef.clear();
							focusedCompRef = null;
							focusedComp = null;
						}
						if (focusedComp instanceof JComponent) {
							actionMap = ((JComponent)focusedComp).getActionMap();
							if (actionMap != null) {
								Action a = actionMap.get(getValue(Action.NAME));
								if (a instanceof FindAction) {
									otherFindAction = (FindAction)a;
								}
							}
						}
					}

					// Delegates only to a different FindAction, so the search cannot loop back to
					// this one.
					if (otherFindAction != null && otherFindAction != this) {
						found = otherFindAction.find(findText,again,provideErrorFeedback);
						needBeep = false;		// prevent double-beeps
					}
				}
			}
			if (provideErrorFeedback && needBeep && !found) {
				Toolkit.getDefaultToolkit().beep();
			}
			return found;
		}

		protected DeviceListPane getDeviceListPane()
		{
			return paneRef.get();
		}
	}

	/**
	 * Connection events can arrive on any thread, so the update is posted to the event thread. It
	 * holds the pane strongly until dispose removes it.
	 */
	protected static class DLPConnectionListener implements ConnectionListener, Runnable
	{
		protected DeviceListPane pane;

		protected DLPConnectionListener(DeviceListPane dlp)
		{
			pane = dlp;
		}

		@Override
		public void connectionChanged(ConnectionChangeEvent e)
		{
			SwingUtilities.invokeLater(this);
		}

		@Override
		public final void run()
		{
			// Hidden panes ignore the event, so their connected state stays as it was until a
			// later event arrives while they are visible.
			if (pane.isVisible())
			{
				IMConnection connection = pane.getServer();
				pane.setConnected(connection != null && connection.isConnected());
			}
		}
	}

	/**
	 * Turns selection events from several tables into one fireSelectionChanged, holding the pane
	 * weakly.
	 */
	public static class SelectionCombiner implements ListSelectionListener
	{
		protected final Reference<DeviceListPane> panelRef;
		protected boolean ignoreEvents;

		protected SelectionCombiner(DeviceListPane panel)
		{
			panelRef = new WeakReference<DeviceListPane>(panel);
		}

		@Override
		public void valueChanged(ListSelectionEvent e)
		{
			if (!ignoreEvents) {
				final DeviceListPane panel = panelRef.get();
				// Skips adjusting events, events after the pane is collected, and events while the
				// current view is not a device view.
				if (!e.getValueIsAdjusting() && panel != null && panel.isListViewWithDevices()) {
					panel.fireSelectionChanged();
				}
			}
		}

		public void setIgnoreEvents(boolean b)
		{
			ignoreEvents = b;
		}
	}

	/**
	 * Toggle whose state follows the toolbar's visibility and whose name always offers the
	 * opposite action: "hide" while the toolbar is shown.
	 */
	protected static class ToggleToolbarAction extends ToggleAction implements ComponentListener
	{
		private static final String ACTION_NAME = "show-toolbar";
		private final DeviceListToolBar toolbar;

		ToggleToolbarAction(DeviceListToolBar tb)
		{
			super(ACTION_NAME);
			toolbar = tb;
			toolbar.addComponentListener(this);
			// state is set directly before setSelected so the initial name is computed from the
			// real visibility.
			this.state = getState();
			setSelected(getState());		// lets listeners (i.e., Menus) know the label might have changed
		}

		/**
		 * A null toolbar counts as hidden.
		 */
		@Override
		public boolean getState()
		{
			return toolbar != null ? toolbar.isVisible() : false;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			super.actionPerformed(e);
			if (toolbar != null)
			{
				toolbar.setVisible(state);
			}
		}

		@Override
		public void setSelected(boolean b)
		{
			super.setSelected(b);
			fireNameChange();
		}

		/**
		 * The NAME event is posted later on the event thread, so the new listener gets the current
		 * label after it has finished registering.
		 */
		@Override
		public void addPropertyChangeListener(PropertyChangeListener listener)
		{
			super.addPropertyChangeListener(listener);

			// tell the new listener about the current label later on the event thread
			SwingUtilities.invokeLater(new NameChanger(listener));
		}

		@Override
		public void componentResized(ComponentEvent e)
		{
		}

		@Override
		public void componentMoved(ComponentEvent e) {
		}

		@Override
		public void componentShown(ComponentEvent e) {
			// The left operand is read before the assignment, so this compares the old state with
			// the new one and stores the new one. Example: old true, toolbar now hidden, so
			// getState gives false, true != false, and setSelected(false) runs.
			if (state != (state = getState())) {
				setSelected(state);
			}
		}

		@Override
		public void componentHidden(ComponentEvent e) {
			if (state != (state = getState())) {
				setSelected(state);
			}
		}
		
		/**
		 * Visible (state true) gives getLabel(false), the hide title; hidden gives the show title.
		 */
		private void fireNameChange()
		{
			putValue(Action.NAME, getLabel(!state));
		}
		
		/**
		 * Titles come from the chained menu bundle, with the default bundle as fallback.
		 */
		private static String getLabel(boolean showToolbar)
		{
			final CGenericResourceBundle mResources = ChainedGenericResourceBundle.getChainedBundle(
				"com/dalteren/resource/menu","com/dalteren/resource/menu_default");
			
			String key;
			if (showToolbar)
				key = "menuitem/show_toolbar.title";
			else
				key = "menuitem/hide_toolbar.title";
			return mResources.getString(key);
		}
	
		/**
		 * Sends a synthetic NAME change from the label opposite to the current one to the current
		 * one, so a new listener updates its text even though nothing changed.
		 */
		private class NameChanger implements Runnable
		{
			private final PropertyChangeListener listener;
		
			NameChanger(final PropertyChangeListener l)
			{
				listener = l;
			}
		
			@Override
			public void run()
			{
				final String showLabel = getLabel(true);
				final String hideLabel = getLabel(false);
				
				final String oldLabel;
				final String newLabel;
				if (getState())
				{
					oldLabel = showLabel;
					newLabel = hideLabel;
				}
				else
				{
					oldLabel = hideLabel;
					newLabel = showLabel;
				}
				
				listener.propertyChange(new PropertyChangeEvent(this,Action.NAME, oldLabel, newLabel));
			}
		}
	}

	/**
	 * Menu-backed action that forwards to the per-view action and populator registered for the
	 * current view, and rebuilds its menus when the view changes.
	 */
	public static class ColumnAction extends AbstractAction implements GenericMenuPopulator, PropertyChangeListener
	{
		protected final DeviceListPane pane;
		/**
		 * Weak keys, so views and menus that are dropped elsewhere leave these maps.
		 */
		private final Map<Component, Action> actions = new WeakHashMap<Component,Action>(2);
		private final Map<Component,GenericMenuPopulator> populators = new WeakHashMap<Component,GenericMenuPopulator>(2);
		private final Map<GenericMenu,GenericMenuFactory> menus = new WeakHashMap<GenericMenu,GenericMenuFactory>(4);

		/**
		 * The pane and the window manager hold only the weak delegate, so they do not keep this
		 * action alive.
		 */
		private final PropertyChangeListener propertyChangeDelegate = new WeakPropertyChangeDelegate(this);

		public ColumnAction(String name, DeviceListPane dlp)
		{
			super(name);
			pane = dlp;
			pane.addPropertyChangeListener("view", propertyChangeDelegate);
			pane.addPropertyChangeListener("ancestor", propertyChangeDelegate);
			WindowManager.addDocumentModalChildListener(SwingUtilities.windowForComponent(pane), propertyChangeDelegate);
			setEnabled(true);
		}

		/**
		 * Enabled only when asked for, when the current view has a registered action, and when the
		 * window has no modal child. Each menu also needs at least one item.
		 */
		@Override
		public final void setEnabled(boolean b)
		{
			super.setEnabled(b && isValidView() && !WindowManager.hasModalChild(SwingUtilities.windowForComponent(pane)));
			b = isEnabled();
			// Menu enabling follows the final state, not the requested one.
			for (Iterator<GenericMenu> i = menus.keySet().iterator(); i.hasNext(); ) {
				GenericMenu menu = i.next();
				if (menu != null) {
					menu.setEnabled(b && menu.getMenuItemCount() > 0);
				}
			}
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			Action a = actions.get(pane.getCurrentView());
			if (a != null)
				a.actionPerformed(e);
		}

		/**
		 * On "view", each known menu is emptied and refilled by the new view's populator.
		 */
		@Override
		public void propertyChange(PropertyChangeEvent e)
		{
			String type = e.getPropertyName();
			if ("view".equals(type)) {
				for (Iterator<GenericMenu> i = menus.keySet().iterator(); i.hasNext();) {
					GenericMenu menu = i.next();
					if (menu != null) {
						menu.removeAll();
						initMenu(menu,menus.get(menu));
					}
				}
				setEnabled(true);
			}
			else if ("ancestor".equals(type)) {
				// When the pane moves between windows, the modal-child listener moves with it;
				// with no ancestor the action is disabled.
				Object newAncestor = e.getNewValue();
				Object oldAncestor = e.getOldValue();
				if (oldAncestor != null) {
					WindowManager.removeDocumentModalChildListener(SwingUtilities.windowForComponent((Component)oldAncestor), propertyChangeDelegate);
				}
				if (newAncestor != null) {
					WindowManager.addDocumentModalChildListener(SwingUtilities.windowForComponent((Component)newAncestor), propertyChangeDelegate);
				}
				setEnabled(newAncestor != null);		// we can't rely on hasModal* events if we're not in a window anymore, we should never be enabled
			}
			else if ("hasModalChildren".equalsIgnoreCase(type)) {
				setEnabled(!(Boolean)e.getNewValue());
			}
		}

		/**
		 * Records the menu so view changes can rebuild it; without a populator for the current
		 * view the menu stays empty and disabled.
		 */
		@Override
		public void initMenu(GenericMenu menu, GenericMenuFactory factory)
		{
			GenericMenuPopulator populator = getMenuPopulator();
			if(populator != null)
				populator.initMenu(menu,factory);
			menus.put(menu,factory);
			menu.setEnabled(populator != null && isEnabled() && menu.getMenuItemCount() > 0);
		}

		/**
		 * Registering a view re-checks enabling, since the current view may now be valid.
		 */
		public void addView(Component view, Action viewAction, GenericMenuPopulator populator)
		{
			actions.put(view,viewAction);
			populators.put(view,populator);
			setEnabled(true);
		}

		protected GenericMenuPopulator getMenuPopulator()
		{
			return populators.get(pane.getCurrentView());
		}

		protected boolean isValidView()
		{
			return actions.containsKey(pane.getCurrentView());
		}
	}

	/**
	 * Border for the Mac toolbar that shows only part of the look-and-feel border along the
	 * toolbar's bottom edge.
	 */
	private static class MacToolbarBorder implements Border
	{
		private final Border lafBorder;

		MacToolbarBorder(Border b)
		{
			lafBorder = b;
		}

		/**
		 * Starts the look-and-feel border insets.bottom pixels above the component's lower edge,
		 * so only the part above that edge falls inside the component.
		 */
		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
		{
			Insets insets = lafBorder.getBorderInsets(c);
			lafBorder.paintBorder(c, g, x, y + c.getHeight() - insets.bottom, width, height);
		}

		/**
		 * Reserves the wrapped border's top inset at the bottom, so insets with top 1 become
		 * Insets(0, 0, 1, 0).
		 */
		@Override
		public Insets getBorderInsets(Component c)
		{
			Insets insets = lafBorder.getBorderInsets(c);
			if (insets != null)
				insets = new Insets(0, 0, insets.top, 0);
			return insets;
		}

		@Override
		public boolean isBorderOpaque()
		{
			return lafBorder.isBorderOpaque();
		}
	}

	/**
	 * Run when the user changes a filter: switches to the devices view unless a device list or
	 * notifier view is already showing.
	 */
	private static class FilterViewChangeAction extends AbstractAction
	{
		private final DeviceListPane panel;

		FilterViewChangeAction(DeviceListPane cdp)
		{
			panel = cdp;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The user is changing a filter.
			// Let's be sure to show the devices view when this is the case.
			if(!(panel.isDevicesView() || panel.isNotifiersView_Device() || panel.isNotifiersView_Link())) {
				panel.showDevicesView();
			}
		}
	}

	/**
	 * Waits for the server's answer to running the switches extension, then starts or fails the
	 * extensions that were queued for the same connection.
	 */
	private static class SwitchesRunListener implements KaliEventResponder
	{
		private final IMConnection connection;
		private final SwitchesContentPane switchesComponent;
		/**
		 * Holds only extensions queued by later callers; the one passed to runExtension is not in
		 * this list.
		 */
		private final List<SwitchesExtension> extensions = new LinkedList<SwitchesExtension>();

		private SwitchesRunListener(IMConnection imc, SwitchesContentPane comp)
		{
			connection = imc;
			switchesComponent = comp;
		}

		private void addSwitchesExtension(SwitchesExtension ext)
		{
			extensions.add(ext);
		}

		/**
		 * On failure the error goes to the first caller's component and to each queued extension's
		 * component. On success only the queued extensions are started here.
		 */
		@Override
		public void handleKaliResponse(KaliResponse evt)
		{
			int response = evt.getResponseCode();
			if (response != KaliResponse.OK && response != KaliResponse.OK_MESSAGE) {
				String errMsg = GUIResources.getText("errors","Unable to start Layer 2 extension.");
				switchesComponent.displayErrorMessage(errMsg);
				for (SwitchesExtension ext : extensions) {
					SwitchesContentPane comp = ext.getComponent();
					if (comp != null)
						comp.displayErrorMessage(errMsg);
				}
			}
			else {
				// start the extensions that were queued while the server was loading it
				for (SwitchesExtension ext : extensions)
					ext.start(connection, Logger.getLogger(ext.getClass().getName()));
			}
			// The entry is removed in both cases, so the next load on this connection starts a new
			// server run.
			synchronized (switchesStarts) {
				switchesStarts.remove(connection);
			}
		}
	}

	/**
	 * Reloads switches when this pane reconnects and disconnects them when it loses the
	 * connection. The pane is held strongly and the switches pane weakly.
	 */
	private static class SwitchesReconnector implements PropertyChangeListener
	{
		private final DeviceListPane deviceListPane;
		private final Reference<SwitchesContentPane> switchesPaneRef;

		private SwitchesReconnector(DeviceListPane dlp, SwitchesContentPane scp)
		{
			deviceListPane = dlp;
			switchesPaneRef = new WeakReference<SwitchesContentPane>(scp);
			deviceListPane.addPropertyChangeListener("connected", this);
		}

		/**
		 * Once the switches pane has been collected, the listener removes itself from the pane.
		 */
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			SwitchesContentPane switchesPane = switchesPaneRef.get();
			if (switchesPane != null) {
				if ("connected".equalsIgnoreCase(evt.getPropertyName())) {
					boolean connected = (Boolean)evt.getNewValue();
					if (!connected)
						switchesPane.disconnect();
					else if (!switchesPane.isConnected())
						deviceListPane.loadSwitches(new SwitchesExtension(switchesPane), switchesPane);
				}
			}
			else {
				deviceListPane.removePropertyChangeListener("connected", this);
			}
		}
	}

	/**
	 * Assigned in the constructor; refreshes go through deferredShowSwitchesView.
	 */
	private final Timer switchesRefreshTimer;

	/**
	 * Delay in milliseconds before a requested switches refresh.
	 */
	public static final int SWITCHES_REFRESH_DELAY = 1000;



	// Starts (or stops) a single delayed refresh of the switches view.
	private void deferredShowSwitchesView(boolean b)
	{
		// false cancels a pending refresh. true starts the timer only when it is idle, so requests
		// at 0 s and 0.5 s give one refresh at 1 s instead of pushing it back.
		if (!b)
		{
			switchesRefreshTimer.stop();
		}
		else if (!switchesRefreshTimer.isRunning()) {
			switchesRefreshTimer.restart();
		}
	}

}
