/*
 * Shows a device's network interfaces in a non-modal dialog with two views that swap in a card
 * panel: a list view built in the constructor and a statistics view built the first time it is
 * selected. The constructor lays out the toolbar, card panel and checkbox bar, derives a
 * preferences key from the map and device IDs, registers for doc-panel and map property changes,
 * and ends with changeMap(null, map). changeMap subscribes to the device's attribute updates,
 * reads both checkbox attributes, installs the interface-list parser and asks the server to open
 * the list. Server pushes arrive in handleKaliUpdate and are either handled here or passed on to
 * the panes. dispose reverses the subscription by calling changeMap(map, null).
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericToggleButton;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.TabularLayout;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.xml.InterfaceListParser;
import com.dalteren.kali.AttributeValue;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * The window is its own listener for the view buttons, the checkboxes, doc-panel and map property
 * changes, and the kali updates for deviceID. isOpen records whether the server currently holds
 * the interface list open for it.
 */
public class InterfaceCombinedWindow extends IdentifiableCGenericDialog implements
	ActionListener, ItemListener, PropertyChangeListener, PrefsSavable,KaliEventListener
{
	/**
	 * Both names are sent as attribute names in setAttribute and getAttribute. They are also
	 * compared with the "attribute" entry of ATTRIBUTE_CHANGE updates.
	 */
	public static final String DISPLAY_UNNUMBERED_INTERFACES = "displayunnumberedinterfaces";
	public static final String ALLOW_PERIODIC_REPROBE = "allowreprobe";

	public static final Icon LISTVIEW_ICON = CUtils.getImageIcon("/com/dalteren/resource/interface-list_24.png");
	public static final Icon STATISTICS_ICON = CUtils.getImageIcon("/com/dalteren/resource/interface-stat_24.png");
	protected final JCheckBox displayUnnumberedInterfaces = new JCheckBox(
		GUIResources.getText("button", "Display unnumbered interfaces"));
	protected final JCheckBox allowPeriodicReprobe = new JCheckBox(
		GUIResources.getText("button", "Allow Periodic Reprobe"));
	protected final JLabel total = new JLabel();
	protected final JLabel ignoresLabel = new JLabel();

	private final static boolean USE_DELAYED_PROGRESSBAR = false;
	protected final GenericToggleButton infoViewButton = new GenericToggleButton(
		GUIResources.getText("button", "Info"), LISTVIEW_ICON);
	protected final GenericToggleButton statsViewButton = new GenericToggleButton(
		GUIResources.getText("button", "Statistics"), STATISTICS_ICON);

	/**
	 * deviceID is never re-assigned. The constructor calls toString on it, so it must not be null.
	 * It is also the key for attribute subscriptions and the text placed inside the vertices
	 * request.
	 */
	protected final Object deviceID;
	/**
	 * Built once in the constructor. A map ID of 7 and device 42 give "windows/interfaces/7/42",
	 * and with no map the key is "windows/interfaces/42".
	 */
	protected final String prefsKey;
	protected final String displayName;
	protected final List<String> savedlinkIds;
	/**
	 * Obtained per map and device in the constructor and shared by both panes. changeMap opens it
	 * on the server.
	 */
	protected final Interface.InterfaceList fullinterfaceList;

	protected ActionMap actionmap = null;

	protected CIMDocPanel docPanel;

	protected CGenericPanel midCardPane;
	protected boolean isOpen; // true while the interface list is open on the server.

	/**
	 * The card names are also the view names passed to showPaneOfView and
	 * makeColumnFitOnColumnHeader, which compare them case-insensitively.
	 */
	private static String INTERFACE_LIST_PANE = "inf_list_pane";
	private static String INTERFACE_STATS_PANE = "inf_statistics_pane";
	private CardLayout cardLayout;

	/**
	 * currentViewer decides which pane receives onChangeMap, checkEnabled and list updates. It
	 * also decides which pane's ListLoadListener is used when the list is opened.
	 */
	private Interface.InterfaceViewer currentViewer = null;
	private InterfaceListPane listInfoPane = null;
	/**
	 * Stays null until the Statistics button is first selected.
	 */
	private InterfaceAlertStatusPane statisticsPane = null;


	final HashMap<Interface.Status,Border> status_borders = null;

	/**
	 * These three percentages feed setColPercents in createBottomPane and together make 100.
	 */
	private int[] colPerents1 = { 33, 33, 34 };
	private int[] colPerents2 = { 30, 30, -1, 25 };

	/**
	 * These are list-view column indices; their values are not in the order the fields are
	 * declared. makeColumnFitOnColumnHeader switches on the same numbers.
	 */
	public static final int VISIBLE_COL=0;
	public static final int ALIAS_COL=4;
	public static final int NAME_COL=3;
	public static final int DESCR_COL=5;
	public static final int TYPE_COL=6;
	public static final int SPEED_COL=7;
	public static final int SPEED_RX_COL=8;

	public static final int VLAN_COL=9;

	public static final int INDEX_COL=2;
	public static final int STATUS_COL=1;
	public static final int IGNORE_TX_ERRORS_COL=10;
	public static final int IGNORE_TX_DISCARDS_COL=11;
	public static final int IGNORE_TX_UTILIZATION_COL=12;
	public static final int IGNORE_RX_ERRORS_COL=13;
	public static final int IGNORE_RX_DISCARDS_COL=14;
	public static final int IGNORE_RX_UTILIZATION_COL=15;


	// Columns of the Statistics tab.
	public static final int STATS_STATUS_COL = 0;
	/**
	 * Statistics-view column indices, matching the second switch in makeColumnFitOnColumnHeader.
	 */
	public static final int STATS_INDEX_COL = 1;
	public static final int STATS_NAME_COL = 2;
	public static final int STATS_TOT_UTIL_COL = 3;
	public static final int STATS_TOT_ERR_COL = 4;
	public static final int STATS_TOT_DIS_COL = 5;
	public static final int STATS_TX_UTIL_COL = 6;
	public static final int STATS_TX_ERR_COL = 7;
	public static final int STATS_TX_DIS_COL = 8;
	public static final int STATS_RX_UTIL_COL = 9;
	public static final int STATS_RX_ERR_COL = 10;
	public static final int STATS_RX_DIS_COL = 11;

	/**
	 * Constructs an InterfaceCombinedWindow.
	 *
	 * @param c The component whose frame owns this dialog.
	 * @param pane The document panel this dialog uses to post xml-kali
	 *        requests for the interface list.
	 * @param name The label of the node whose interfaces will display.
	 *        It is also used in the title of this dialog.
	 * @param deviceId The deviceID of the node whose interfaces will display.
	 */
	public InterfaceCombinedWindow(Component c,
								   CIMDocPanel pane,
								   String name,
								   Object deviceId) {
		// The cast selects the List overload, because a bare null would match both the String and
		// the List<String> constructors.
		this(c, pane, name, deviceId, (List<String>)null);
	}

	/**
	 * Constructs an InterfaceCombinedWindow.
	 *
	 * @param c The component whose frame owns this dialog.
	 * @param pane The document panel this dialog uses to post xml-kali
	 *        requests for the interface list.
	 * @param name The label of the node whose interfaces will display.
	 *        It is also used in the title of this dialog.
	 * @param deviceId The deviceID of the node whose interfaces will display.
	 * @param vertexId The vertex object-id for the device.
	 */
	public InterfaceCombinedWindow(Component c,
								   CIMDocPanel pane,
								   String name,
								   Object deviceId,
								   String vertexId) {
		// Wraps the single vertex id in an immutable one-element list and delegates to the list
		// constructor.
		this(c, pane, name, deviceId, Collections.singletonList(vertexId));
	}

	/**
	 * Constructs an InterfaceCombinedWindow.
	 *
	 * @param c The component whose frame owns this dialog.
	 * @param pane The document panel this dialog uses to post xml-kali
	 *        requests for the interface list.
	 * @param name The label of the node whose interfaces will display.
	 *        It is also used in the title of this dialog.
	 * @param deviceId The deviceID of the node whose interfaces will display.
	 * @param linkIds The vertex object-ids for the device and link objects.
	 */
	public InterfaceCombinedWindow(Component c,
								   CIMDocPanel pane,
								   String name,
								   Object deviceId,
								   List<String> linkIds) {
		super(JOptionPane.getFrameForComponent(c), null, false);

		if (name != null) {
			String title = GUIResources.getText("title", "Interfaces for {0}");
			setTitle(MessageFormat.format(title, name));
		}
		else {
			setTitle(GUIResources.getText("title", "Device Interfaces"));
		}

		// The prefs-key computation and the pane construction below read docPanel and deviceID, so
		// both fields must be set before those steps.
		this.docPanel = pane; // IMPORTANT!! do not alter those order.
		this.deviceID = deviceId;
		this.displayName = name;
		this.setName(name);

		this.infoViewButton.setFocusPainted(false);
		this.statsViewButton.setFocusPainted(false);

		this.infoViewButton.setPaintStyle();
		this.statsViewButton.setPaintStyle();

		// Selecting either button reaches itemStateChanged, which switches the card.
		this.infoViewButton.addItemListener(this);
		this.statsViewButton.addItemListener(this);

		this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		// This fires itemStateChanged before any pane exists. showPaneOfView then sets
		// currentViewer to null and shows no card, so the call has no effect until currentViewer
		// is assigned below.
		this.infoViewButton.setSelected(true);
		this.statsViewButton.setSelected(false);

		// The group keeps exactly one view button selected.
		ButtonGroup group = new ButtonGroup();
		group.add(infoViewButton);
		group.add(statsViewButton);

		// Come up with the unique prefs key for this window.
		Object mapID = null;
		Map mapObj = null;
		// A missing doc panel or map leaves mapID null, which drops the map segment from the key
		// and passes a null map name to getInfListOfDevice.
		if (docPanel != null) {
			mapObj = docPanel.getMap();
			if (mapObj != null) mapID = mapObj.getID();
		}
		StringBuilder keyBuilder = new StringBuilder(42);
		keyBuilder.append("windows/interfaces/");
		if (mapID != null) keyBuilder.append(mapID).append('/');
		keyBuilder.append(deviceID);
		// The key is fixed for the life of the window; hide stores the window bounds under it
		// through getKey.
		prefsKey = new String(keyBuilder);
		savedlinkIds = linkIds;

		CGenericPanel contentPane = new CGenericPanel(null);

		BorderLayout layout = new BorderLayout();
		contentPane.setLayout(layout);
		contentPane.setOpaque(true);

		JToolBar toolBar = this.createToolBar();
		contentPane.add(toolBar, BorderLayout.PAGE_START);
		toolBar.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));

		cardLayout = new CardLayout();
		midCardPane = new CGenericPanel(cardLayout);
		contentPane.add(midCardPane, BorderLayout.CENTER);

		// Requires a non-null deviceId; a null mapID is passed through as a null map name.
		fullinterfaceList = Interface.InterfaceList.getInfListOfDevice((mapID != null) ? mapID.toString() : null,
			deviceId.toString());
		listInfoPane = new InterfaceListPane(this, INTERFACE_LIST_PANE, docPanel, name, deviceId, linkIds, fullinterfaceList);

		// The intern list is the list the list pane displays. It is later handed to the statistics
		// pane too, so both views count and show the same rows.
		Interface.InterfaceList internList = listInfoPane.getInternInterfaceList();
		// TotalListener refreshes the toolbar count whenever rows are added to, removed from or
		// changed in the intern list.
		internList.addListDataListener(new TotalListener(total, internList));

		// The list view is the initial viewer, so changeMap below opens the list for it.
		currentViewer = listInfoPane;
		midCardPane.add(listInfoPane, INTERFACE_LIST_PANE);

		JPanel bottomPane = createBottomPane();
		contentPane.add(bottomPane, BorderLayout.PAGE_END);

		setContentPane(contentPane);
		setFocusTraversalKeysEnabled(false);

		// Compute dialog size.
		final int minTotalWidth = makeColumnFitOnColumnHeader(listInfoPane.getInterfaceTable(), INTERFACE_LIST_PANE);
		// The width is at least 800 and at most SYS_SCREEN_WIDTH_FIRST; with the 1414 above it
		// stays 1414 unless the screen constant is smaller.
		int initWidth = Math.min(TabularLayout.SYS_SCREEN_WIDTH_FIRST,
								 Math.max(minTotalWidth, 800));

		this.displayUnnumberedInterfaces.addActionListener(this);
		this.allowPeriodicReprobe.addActionListener(this);
		// A map change reruns changeMap with the old and new maps, and an enabled change reruns
		// checkEnabled.
		this.docPanel.addPropertyChangeListener("map", this);
		this.docPanel.addPropertyChangeListener("enabled", this);

		// Editing state lives on the map, so its editor changes must also refresh the checkbox
		// enabling.
		if (mapObj != null) mapObj.addPropertyChangeListener("editor", this);
		this.setResizable(true);

		this.setPreferredSize(new Dimension(initWidth, 500));
		// The initial open uses the same path as a later map switch. With no old map, it only
		// subscribes, fetches the attributes and opens the list.
		this.changeMap(null, mapObj);

		this.pack();
		// setVisible(true) reaches the overridden show(), which positions the window before it
		// first appears.
		this.setVisible(true);
	}

	@SuppressWarnings("serial")
	JToolBar createToolBar() {

		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		// One-pixel side margins and a fixed toolbar keep the view buttons aligned with the table
		// below.
		toolBar.setMargin(new Insets(0, 1, 0, 1));

		BoxLayout tbLayout =
			new BoxLayout(toolBar, BoxLayout.LINE_AXIS);
		toolBar.setLayout(tbLayout);
		toolBar.add(this.infoViewButton);

		// Place some padding in between the view buttons.
		addToolbarSeparator(toolBar, null, 1);

		toolBar.add(this.statsViewButton);
		// pos is an insertion index. After info, separator and stats, index 3 is the end, so the
		// total label lands at index 4.
		addToolbarSeparator(toolBar, null, 3);
		toolBar.add(this.total);

		// The underscored caption spans the ignore columns. The glue pushes it to the right and
		// the 35-pixel rigid area keeps it clear of the edge.
		this.ignoresLabel.setText("_____________________ Ignore attributes _____________________");
		toolBar.add(Box.createHorizontalGlue());
		toolBar.add(this.ignoresLabel);

		toolBar.add(Box.createRigidArea(new Dimension(35, 0)));
		return toolBar;
	}

	/**
	 * Called only after the server accepts or reports the setting. It reaches whichever panes have
	 * been built; the statistics pane may still be null.
	 */
	void onSetDisplayUnnumberedLinks(boolean bSettingOn) {
		if (listInfoPane != null)
			listInfoPane.onSetDisplayUnnumberedLinks(bSettingOn);

		if (statisticsPane != null)
			statisticsPane.onSetDisplayUnnumberedLinks(bSettingOn);
	}

	/**
	 * pos must be no larger than the toolbar's current component count, since it is used directly
	 * as the add index.
	 */
	private static void addToolbarSeparator(javax.swing.JToolBar toolbar,
										   java.awt.Dimension size,
										   int pos) {
		Component separator;

		// On Mac OS X 10.5 a plain strut is used instead of a separator.
		if (CUtils.isMac_10_5) {
			if (size == null) {
				// When no size is given, the look-and-feel separator size is used. If none is
				// registered, a 4x4 default is stored for later calls.
				size = (Dimension) UIManager.get("ToolBar.separatorSize");
				if (size == null) {
					size = new java.awt.Dimension(4, 4);
					UIManager.put("ToolBar.separatorSize", size);
				}
				else if (toolbar.getOrientation() == javax.swing.SwingConstants.HORIZONTAL) {
					// For a horizontal bar the stored size is transposed, so 10 wide by 4 high
					// becomes 4 wide by 10 high and the strut is 4 pixels wide.
					size = new java.awt.Dimension(size.height, size.width);
				}
			}
			Component strut;
			if (toolbar.getOrientation() == javax.swing.SwingConstants.VERTICAL) {
				strut = Box.createVerticalStrut(size.height);
			}
			else {
				strut = Box.createHorizontalStrut(size.width);
			}
			separator = strut;
		}
		else {
			separator = new javax.swing.JToolBar.Separator(size);
		}

		toolbar.add(separator, pos);
	} //addToolbarSeparator(javax.swing.JToolBar,java.awt.Dimension,int).

	/**
	 * Adding the two view buttons here takes them out of the toolbar, because a Swing component
	 * has only one parent.
	 */
	CGenericPanel createTopPane(String name) {
		CGenericPanel pane = new CGenericPanel();

		JSeparator sep = new JSeparator(JSeparator.VERTICAL);
		sep.setFocusable(false);

		FlowLayout layout = new FlowLayout();
		pane.setLayout(layout);
		layout.setAlignment(FlowLayout.LEFT);
		pane.setBorder(BorderFactory.createLineBorder(Color.gray));

		pane.add(infoViewButton);
		pane.add(sep);
		pane.add(statsViewButton);

		return pane;
	}

	JPanel createBottomPane() {
		JPanel bottomPane = new JPanel();
		TabularLayout tbLayout = new TabularLayout(bottomPane, 4, 5);
		tbLayout.setTopMargin(1);
		tbLayout.setLeftMargin(6);
		tbLayout.setRightMargin(8);
		tbLayout.setBottomMargin(10);

		// Both checkboxes go in row 0 of the bottom grid.
		tbLayout.addComponent(0, this.displayUnnumberedInterfaces);
		tbLayout.addComponent(0, this.allowPeriodicReprobe);

		// Uses the first three percentages, and the next call right-aligns text in column 2.
		tbLayout.setColPercents(colPerents1, 3);
		tbLayout.setColumnTextHoriAlign(2, javax.swing.SwingConstants.RIGHT);

		return bottomPane;
	}

	/**
	 * Sets the preferred widths of the interface table's columns for the
	 * given view.
	 *
	 * @param table The interface table.
	 * @param viewName The name of the view the table belongs to.
	 * @return Returns the minimum client width required to accomodate the table.
	 */
	static int makeColumnFitOnColumnHeader(JTable table, String viewName) {
		// With auto-resize off, the preferred widths set below are kept as they are instead of
		// being stretched or squeezed to the viewport.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		int colCount = table.getColumnCount();

		int minTotalWidth = 0;

		for (int i=0; i < colCount; i++) {
			// Assumes the table uses a DefaultTableColumnModel; any other model fails this cast.
			DefaultTableColumnModel colModel = (DefaultTableColumnModel) table.getColumnModel();
			TableColumn col = colModel.getColumn(i);

			// A view name matching neither card, or a column past the known indices, keeps its
			// existing width but is still counted in the total.
			if (viewName.equalsIgnoreCase(INTERFACE_LIST_PANE)) {

				switch (i) {
					case 0 /** VISIBLE_COL*/: col.setPreferredWidth(60); break;
					case 1 /** STATUS_COL*/: col.setPreferredWidth(50); break;
					case 2 /** INDEX_COL*/: col.setPreferredWidth(50); break;

					case 3 /** NAME_COL*/: col.setPreferredWidth(100); break;
					case 4 /** ALIAS_COL*/: col.setPreferredWidth(160); break;

					case 5 /** DESCR_COL*/: col.setPreferredWidth(200); break;
					case 6 /** TYPE_COL*/: col.setPreferredWidth(120); break;

					case 7 /** SPEED_COL*/: col.setPreferredWidth(70); break;
					case 8 /** SPEED_RX_COL*/: col.setPreferredWidth(70); break;

					case 9 /** VLAN_COL*/: col.setPreferredWidth(50); break;

					case 10 /** IGNORE_TX_ERRORS_COL*/: col.setPreferredWidth(70); break;
					case 11 /** IGNORE_TX_DISCARDS_COL*/: col.setPreferredWidth(70); break;
					case 12 /** IGNORE_TX_UTILIZATION_COL*/: col.setPreferredWidth(70); break;

					case 13 /** IGNORE_RX_ERRORS_COL*/: col.setPreferredWidth(70); break;
					case 14 /** IGNORE_RX_DISCARDS_COL*/: col.setPreferredWidth(70); break;
					case 15 /** IGNORE_RX_UTILIZATION_COL*/: col.setPreferredWidth(70); break;
					default:
						break;
				} // switch

			} // if (viewName
			else if (viewName.equalsIgnoreCase(INTERFACE_STATS_PANE)) {
				switch (i) {
					case 0/** STATS_STATUS_COL*/: col.setPreferredWidth(50); break;
					case 1 /** STATS_INDEX_COL*/: col.setPreferredWidth(50); break;
					case 2 /** STATS_NAME_COL*/: col.setPreferredWidth(110); break;

					case 3 /** STATS_TOT_UTIL_COL*/: col.setPreferredWidth(110); break;
					case 4 /** STATS_TOT_ERR_COL*/: col.setPreferredWidth(110); break;
					case 5 /** STATS_TOT_DIS_COL*/: col.setPreferredWidth(110); break;

					case 6/** STATS_TX_UTIL_COL*/: col.setPreferredWidth(110); break;
					case 7/** STATS_TX_ERR_COL*/: col.setPreferredWidth(110); break;
					case 8/** STATS_TX_DIS_COL*/: col.setPreferredWidth(110); break;

					case 9 /** STATS_RX_UTIL_COL*/: col.setPreferredWidth(110); break;
					case 10 /** STATS_RX_ERR_COL*/: col.setPreferredWidth(110); break;
					case 11 /** STATS_RX_DIS_COL*/: col.setPreferredWidth(110); break;

					default:
						break;
				} // end Switch.

			} // else viewName.

			int width = col.getPreferredWidth();
			// Each column adds 4 pixels of slack. Twelve statistics columns come to 50+50+110*10 =
			// 1200, plus 48 = 1248.
			minTotalWidth += width + 4;
		} // for i=0...

		return minTotalWidth;
	} // makeColumnFitOnColumnHeader(JTable, String)


	/**
	 * Switches the card and keeps currentViewer, the ignore caption and the statistics pane's
	 * shown or hidden state consistent with it.
	 */
	private void showPaneOfView(String viewName) {
		if (viewName.equalsIgnoreCase(INTERFACE_LIST_PANE)) {
			ignoresLabel.setVisible(true);

			if (listInfoPane != null) currentViewer = listInfoPane;
			else currentViewer = null;

			// The statistics pane is told it is being hidden only when the list pane actually
			// becomes current.
			if (currentViewer == listInfoPane && statisticsPane != null) {
				statisticsPane.onHidingPane();
			}
		}
		else if (viewName.equalsIgnoreCase(INTERFACE_STATS_PANE)) {
			ignoresLabel.setVisible(false);
			boolean displayUnumberedLinks;

			// The statistics pane is created lazily on first display.
			if (statisticsPane == null) {
				displayUnumberedLinks = this.displayUnnumberedInterfaces.isSelected();
				Interface.InterfaceList internList = listInfoPane.getInternInterfaceList();
				// The statistics pane shares the full and intern lists with the list pane. It
				// starts from the checkbox's current unnumbered setting.
				statisticsPane = new InterfaceAlertStatusPane(this,
												  INTERFACE_STATS_PANE,
												  docPanel,
												  displayName,
												  deviceID,
												  savedlinkIds,
												  false, /* origin */
												  true, /* displayAlerted */
												  fullinterfaceList,
												  internList,
												  displayUnumberedLinks);

				// Status borders are handed over only when the map has entries.
				if (status_borders != null && status_borders.size() > 0) {
					statisticsPane.getInterfaceTable().setStatusBorderMap(status_borders);
					statisticsPane.getInterfaceTable().setUseStatusBorder(false);
				}

				midCardPane.add(statisticsPane, INTERFACE_STATS_PANE);
				currentViewer.onChangeMap(null, docPanel.getMap());
				// The returned width is ignored here; the dialog's size is not changed when this
				// view appears.
				makeColumnFitOnColumnHeader(statisticsPane.getInterfaceTable(), viewName);
			}

			// Runs on every switch to statistics, not only when the pane is first built.
			statisticsPane.onShowingPanel();
			currentViewer = statisticsPane;
		}

		// No card is shown while no viewer exists, as during the constructor's first setSelected.
		if (currentViewer != null) cardLayout.show(midCardPane, viewName);
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
	 * @see javax.swing.AbstractButton#addItemListener(java.awt.event.ItemListener)
	 */
	@Override
	public void itemStateChanged(ItemEvent itemEvent) {
		Object source = itemEvent.getSource();
		int state = itemEvent.getStateChange();

		// Deselection events are ignored, so a click that moves the group selection switches panes
		// only once.
		if (state == ItemEvent.SELECTED) {
			if (source == infoViewButton) {
				showPaneOfView(INTERFACE_LIST_PANE);
				statsViewButton.setSelected(false);
			} else if (source == statsViewButton) {
				showPaneOfView(INTERFACE_STATS_PANE);
				infoViewButton.setSelected(false);
			}
		}

	} // itemStateChanged

	/**
	 * Sends the changed checkbox attribute to the server as an xml-kali request.
	 */
	@Override
	public void actionPerformed(ActionEvent evt) {
		Object source = evt.getSource();

		// Both checkboxes follow the same order of checks: the doc panel must be enabled, the map
		// must be editing and the connection must be live before a request is sent.
		if (source == this.displayUnnumberedInterfaces) {
			if ((docPanel == null) || !docPanel.isEnabled()) {
				// A disabled doc panel only refreshes control enabling, and no request is sent.
				checkEnabled();
				return ;
			}

			final Map map = docPanel.getMap();
			final IMConnection connection = this.docPanel.getServer();

			if ((map == null) || !map.isEditing() || (connection == null) ||
				!connection.isConnected()) {
				CDebug.provideErrorFeedback(displayUnnumberedInterfaces);
				return;
			}

			final String idStr = String.valueOf(deviceID);

			// The capacity is the 10 characters of "<vertices>", plus the id, plus the 11
			// characters of "</vertices>".
			StringBuilder xmlData = new StringBuilder(10 + idStr.length()
													  + 11);
			xmlData.append("<vertices>").append(deviceID).append("</vertices>");

			// The listener carries the requested value and applies it to the panes only when the
			// server answers OK.
			connection.setAttribute(map, new String(xmlData),
				InterfaceCombinedWindow.DISPLAY_UNNUMBERED_INTERFACES,
				String.valueOf(displayUnnumberedInterfaces.isSelected()),
				new DisplayUnnumberedInterfacesSetListener(
				this, displayUnnumberedInterfaces.isSelected()));

		}
		else if (source == this.allowPeriodicReprobe) {
			if ((docPanel == null) || !docPanel.isEnabled()) {
				checkEnabled();
				return;
			}

			final Map map = docPanel.getMap();
			final IMConnection connection = this.docPanel.getServer();

			if ((map == null) || !map.isEditing()
				|| (connection == null) || !connection.isConnected()) {
				CDebug.provideErrorFeedback(this.allowPeriodicReprobe);
				return;
			}

			final String idStr = String.valueOf(deviceID);

			StringBuilder xmlData = new StringBuilder(10 + idStr.length()
													  + 11);
			xmlData.append("<vertices>").append(deviceID).append("</vertices>");

			// The reply goes to a listener with no window, so it can only update this checkbox
			// from returned values and never touches the panes.
			connection.setAttribute(map, new String(xmlData),
									InterfaceCombinedWindow.ALLOW_PERIODIC_REPROBE,
									String.valueOf(this.allowPeriodicReprobe.isSelected()),
									new CheckboxAttributeListener(null, this.allowPeriodicReprobe));
		}
	} // public void actionPerformed(ActionEvent evt) {

	/**
	 * Moves all server-side state from oldMap to newMap; either may be null. dispose passes a null
	 * newMap and the constructor a null oldMap.
	 */
	private void changeMap(Map oldMap, Map newMap) {
		IMConnection connection;

		if (docPanel != null) connection = docPanel.getServer();
		else connection = null;

		if (oldMap != null) {
			oldMap.removePropertyChangeListener("editor", this);
			// Stops attribute updates for the device on the old map.
			oldMap.removeAttributeListener(deviceID); // unsubscribes.

			// A close request is sent only if the list was open and the connection is still live.
			if (isOpen && (connection != null) && connection.isConnected()) {
				Object oldID = oldMap.getID();
				connection.closeInterfaceList(oldID, Collections.singletonList(deviceID));
			}

		}

		// isOpen is cleared even when no close could be sent, so a later close request is never
		// sent for a dropped connection.
		isOpen = false;
		this.checkEnabled();

		if (newMap != null) {
			newMap.addPropertyChangeListener("editor", this);
			newMap.addAttributeListener(deviceID, this);

			if ((connection != null) && connection.isConnected()) {
				// Both checkbox states are read from the server, not assumed. The unnumbered reply
				// also updates the panes because it carries this window.
				connection.getAttribute(newMap, Collections.singletonList(deviceID), ALLOW_PERIODIC_REPROBE,
										new CheckboxAttributeListener(null, this.allowPeriodicReprobe));

				connection.getAttribute(newMap, Collections.singletonList(deviceID), DISPLAY_UNNUMBERED_INTERFACES,
					new CheckboxAttributeListener(this, this.displayUnnumberedInterfaces));

				String mapId = (newMap.getID() != null) ? newMap.getID().toString() : null;
				// One parser per connection handles both the interfacelist and interface tags. An
				// existing parser only has its default map name updated.
				KaliElementHandler parser = connection.getTagParser("interfacelist");

				if (parser == null) {
					InterfaceListParser ifparser = new InterfaceListParser(mapId);
					connection.setTagParser("interfacelist",
											ifparser);
					connection.setTagParser("interface",
											ifparser);
				} else if (parser instanceof InterfaceListParser) {
					InterfaceListParser ifparser = (InterfaceListParser)parser;
					ifparser.setDefaultMapName(mapId);
				}

				// The wait cursor is cleared by ListLoadListener when the open response arrives.
				setCursor(CGenericFrame.DEFAULT_WAIT_CURSOR);
				// isOpen is set before the reply comes back. ListLoadListener replaces it with
				// whether the response was OK.
				isOpen = true;

				// The list is opened with the current pane as the response listener. Each pane
				// passes its own mode value.
				if (listInfoPane != null && currentViewer == listInfoPane) {
					fullinterfaceList.openInterfaceList(connection,
														deviceID.toString(),
														new ListLoadListener(this, listInfoPane),
														(byte) 2);
				}
				else if (statisticsPane != null && currentViewer == statisticsPane) {
					fullinterfaceList.openInterfaceList(connection,
														deviceID.toString(),
														new ListLoadListener(this, statisticsPane),
														(byte) 4);
				}
			} // if ((connection

		} // if (newMap != null) {

		// Runs even when nothing was opened, so the viewer always learns of the map change.
		if (currentViewer != null) {
			currentViewer.onChangeMap(oldMap, newMap);
		}
	} // void changeMap(Map oldMap, Map newMap)

	@Override
	public Object getID() {
		return this.deviceID;
	}

	/** (non-Javadoc)
	 * @see java.awt.Window#dispose()
	 */
	@Override
	public void dispose() {
		// changeMap(map, null) below unsubscribes and closes the list if it is still open. After a
		// server-initiated close, isOpen is already false, so no close is sent back.
		super.dispose();

		Map map;
		if (docPanel != null) {
			map = docPanel.getMap();
		}
		else map = null;

		this.changeMap(map, null);

		if (docPanel != null) {
			docPanel.removePropertyChangeListener("map", this);
			docPanel.removePropertyChangeListener("enabled", this);
			// Clearing docPanel makes later propertyChange and checkEnabled calls do nothing that
			// needs the doc panel.
			docPanel = null;
		}
		if (actionmap != null) {
			actionmap.clear();
			actionmap = null;
		}
	} // end override dispose().

	@Override
	@Deprecated
	public void show() {
		// The window is placed only when it goes from hidden to shown, not on repeated show calls.
		if (!isVisible()) {
			WindowPositioner.placeNewWindow(this);
		}
		super.show();
	}

	/** (non-Javadoc)
	 * @see java.awt.Dialog#hide()
	 */
	@Override
	@Deprecated
	public void hide() {
		if (isVisible()) {
			super.hide();

			// Bounds are stored only if the window really did hide.
			if (!isVisible()) {
				WindowPositioner.storeWindowBounds(getKey(), this);
			}
		}
	}

	/**
	 * Returns the unique key for identifying this window.
	 */
	public String getKey() {
		return prefsKey;
	}

	/**
	 * Causes this window to save its preferences.
	 *
	 * @param prefs The top-level preferences node for the application.
	 */
	public void save(Preferences prefs) {
		// Stores bounds in the given application node; hide uses the key form instead.
		WindowPositioner.storeWindowBounds(prefs, this);
	}

	/**
	 * Causes this window to initialize itself based on its prior state
	 * as stored in the given Preferences object. This method may be called
	 * before the window is visible.
	 *
	 * @param prefs The top-level preferences node for the application.
	 * @return always false.
	 */
	public boolean init(Preferences prefs) {
		boolean intialized = false;

		// With no stored bounds, the window is packed and capped at 70% of the screen. A 1414-wide
		// window on a 1920-wide screen becomes min(1414, 1344) = 1344.
		if (!WindowPositioner.initWindowBounds(prefs, this)) {
			pack();
			Rectangle bounds = WindowPositioner.getScreenBounds(this);
			setSize((int)Math.min(getWidth(), bounds.width * 0.7F),
				(int)Math.min(getHeight(), bounds.height * 0.7F));
		}

		return intialized;
	} // public boolean init(Preferences prefs) {

	/** (non-Javadoc)
	 * @see java.beans.PropertyChangeListener#propertyChange(PropertyChangeEvent)
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		Object source = evt.getSource();

		// Only the map property reruns changeMap; any other doc-panel property just refreshes
		// enabling.
		if (source == this.docPanel) {
			if ("map".equalsIgnoreCase(evt.getPropertyName())) {
				this.changeMap((Map) evt.getOldValue(), (Map) evt.getNewValue());
			} else {
				checkEnabled();
			}
		}
		else if (docPanel != null && source == docPanel.getMap()) {
			checkEnabled();
		}
	}

	/**
	 * Enables or disables GUI components depending on whether we are currently
	 * connected and the map is being edited.
	 */
	private void checkEnabled() {
		// The checkboxes are enabled only when the doc panel is enabled, the connection is live,
		// and the map is enabled and being edited.
		boolean isEditing = false;
		boolean isEnabled = false;

		if (docPanel != null) {
			IMConnection conn = docPanel.getServer();
			isEnabled = docPanel.isEnabled() && conn != null &&
				conn.isConnected();

			if (isEnabled) {
				Map map = docPanel.getMap();
				isEditing = (map != null) && map.isEnabled() && map.isEditing();
			} // if (isEnabled) {

		}

		this.displayUnnumberedInterfaces.setEnabled(isEditing);
		this.allowPeriodicReprobe.setEnabled(isEditing);

		// The current viewer then applies its own enabling rules.
		if (currentViewer != null) {
			currentViewer.checkEnabled();
		}

	} // checkEnabled()

	/* (non-javadoc)
	 * @see com.dalteren.kali.KaliEventListener#handleKaliResponse(KaliResponse)
	 */
	@Override
	public void handleKaliResponse(KaliResponse evt) {
		// Nothing.
	}

	/* (non-javadoc)
	 * @see com.dalteren.kali.KaliEventListener#handleKaliUpdate(KaliUpdate)
	 */
	@Override
	public void handleKaliUpdate(KaliUpdate evt) {
		int updateType = evt.getType();

		// The server closed the list, so isOpen is cleared first and dispose does not send a close
		// request back.
		if (updateType == KaliUpdate.INTERFACE_WIN_CLOSE) {
			this.isOpen = false;
			this.setVisible(false);
			this.dispose();
		}
		else if (updateType == KaliUpdate.ATTRIBUTE_CHANGE) {
			Object changedAttribute = evt.getAttributes().get("attribute");

			// Modify appropriate GUI to reflect allowreprobe/displayunnumberedinterfaces attributes.
			IMConnection connection = this.docPanel.getServer();
			// Attribute updates are ignored while disconnected or disabled; the value is not read
			// from the update itself.
			if (!this.docPanel.isEnabled() || (connection == null) ||
				!connection.isConnected()) {
				return ;
			}

			Map map = this.docPanel.getMap();

			if ((map == null) || !map.isEnabled()) {
				return ;
			}

			// The attribute is re-read from the server, which resets the checkbox and, for
			// unnumbered, the panes.
			if (InterfaceCombinedWindow.DISPLAY_UNNUMBERED_INTERFACES.equals(changedAttribute)) {
				connection.getAttribute(map, Collections.singletonList(deviceID),
					InterfaceCombinedWindow.DISPLAY_UNNUMBERED_INTERFACES,
					new CheckboxAttributeListener(this, this.displayUnnumberedInterfaces));
			}
			else if (InterfaceCombinedWindow.ALLOW_PERIODIC_REPROBE.equals(changedAttribute)) {
				connection.getAttribute(map, Collections.singletonList(deviceID),
										InterfaceCombinedWindow.ALLOW_PERIODIC_REPROBE,
										new CheckboxAttributeListener(null, this.allowPeriodicReprobe));
			}
		}
		else {
			// Other updates go to the list pane when it is current, and otherwise straight into
			// the full list. The statistics pane, once built, sees every one of them.
			if (listInfoPane != null && currentViewer == listInfoPane) {
				listInfoPane.handleKaliUpdate(evt);
			}
			else {
				fullinterfaceList.handleKaliUpdate(evt);
			}

			if (statisticsPane != null) statisticsPane.ExternKaliUpdate(evt);
			repaint();
		}

	} // end handleKaliUpdate(KaliUpdate)

	/**
	 * Remembers the value that was requested so it can be applied only after the server accepts
	 * it.
	 */
	private static class DisplayUnnumberedInterfacesSetListener
		 implements KaliEventListener {
		private final InterfaceCombinedWindow cmbWnd;
		private final boolean settingFlagOn;

		DisplayUnnumberedInterfacesSetListener(
			InterfaceCombinedWindow c, boolean settingOn) {
			super();
			this.cmbWnd = c;
			this.settingFlagOn = settingOn;
		}

		// java-doc from interface.
		@Override
		public void handleKaliResponse(KaliResponse evt) {
			int error = evt.getResponseCode();

			// On failure the server's message text is shown in a later error dialog, and the panes
			// keep their previous setting.
			if (error != KaliResponse.OK) {
				OptionDialogFactory.showMessageDialogLater(cmbWnd,
					GUIResources.getText("errors", "Unable to change the 'Display unnumbered interfaces' behavior."),
					(String)evt.getValue(),
					GUIResources.getText("errors", "Change Behavior Failed"),
					JOptionPane.ERROR_MESSAGE);

			} else {
				// Apply the setting that the server accepted.
				this.cmbWnd.onSetDisplayUnnumberedLinks(settingFlagOn);
			} // if (error
		} // handleKaliResponse(KaliResponse)

		// java-doc from interface.
		@Override
		public void handleKaliUpdate(KaliUpdate update) {
			// Nothing...
		}
	} // end inner class DisplayUnnumberedInterfacesSetListener

	/**
	 * Sets a checkbox from an attribute reply. A non-null window also forwards the result to the
	 * panes.
	 */
	private static class CheckboxAttributeListener
		 implements KaliEventListener {
		private final InterfaceCombinedWindow cmbWnd;
		private final JCheckBox checkbox;

		CheckboxAttributeListener(InterfaceCombinedWindow c, JCheckBox jcb) {
			super();
			this.cmbWnd = c;
			this.checkbox = jcb;
		} // CheckboxAttributeListener(InterfaceCombinedWindow, JCheckBox)

		@Override
		public void handleKaliResponse(KaliResponse evt) {
			int error = evt.getResponseCode();

			if (error == KaliResponse.OK) {
				// On OK, the value is expected to be a list of AttributeValue, one per requested
				// vertex.
				List<AttributeValue> values = (List<AttributeValue>)evt.getValue();

				if (values != null) {
					Iterator<AttributeValue> itr = values.iterator();
					boolean display;
					display = true;
					AttributeValue attValue;

					// Selected only if every value is true.
					while (itr.hasNext()) {
						attValue = itr.next();
						Object value = attValue.getValue();
						display = display && ((value == null) ? (false)
							: (Boolean.valueOf(value.toString())));
					}

					checkbox.setSelected(display);

					// Null watch: checkbox displays periodic reprobe flag.
					if (this.cmbWnd != null) {
						// This is how the panes follow the unnumbered setting after it is fetched
						// or changed by another client.
						this.cmbWnd.onSetDisplayUnnumberedLinks(display);
					}

				} // if (values != null)
			} // if (error...
		} // public void handleKaliResponse(KaliResponse evt)

		@Override
		public void handleKaliUpdate(KaliUpdate evt) {
			// Nothing.
		}
	} // CheckboxAttributeListener

	/**
	 * Keeps the label text equal to the model's current size on every list change.
	 */
	public static class TotalListener implements ListDataListener {
		private final JLabel label;
		private final ListModel listModel;

		TotalListener(JLabel l, ListModel m) {
			label = l;
			listModel = m;

			// Setting the text in the constructor means the count is right before any change event
			// arrives.
			updateLabel();
		}

		@Override
		public void intervalAdded(ListDataEvent e) {
			updateLabel();
		}

		public void intervalRemoved(ListDataEvent e) {
			updateLabel();
		}

		public void contentsChanged(ListDataEvent e) {
			updateLabel();
		}

		protected void updateLabel() {
			// The count picks the singular or plural pattern, as in "1 interface" or "3
			// interfaces".
			label.setText(GUIResources.getPlural("label", listModel.getSize(),
				"{0,number,integer} interface", "{0,number,integer} interfaces", true));
		}
	} // end TotalListener

	/**
	 * Wraps a pane's listener for the list-open request, clears the wait cursor, and records on
	 * the window whether the list opened.
	 */
	private static class ListLoadListener implements KaliEventListener {
		private final InterfaceCombinedWindow window;
		private final KaliEventListener listener;

		ListLoadListener(InterfaceCombinedWindow component, KaliEventListener listener) {
			this.window = component;
			this.listener = listener;
		}

		@Override
		public void handleKaliResponse(KaliResponse evt) {
			if (window != null) {
				window.setCursor(null);
			}

			// Responses arriving after the window stops showing are dropped and not passed to the
			// pane.
			if (window.isShowing()) {
				// Any code other than OK leaves isOpen false, so changeMap and dispose will not
				// send a close.
				window.isOpen = (evt.getResponseCode() == KaliResponse.OK);

				// A bad-parameter reply means the list never opened, so the window hides and
				// disposes. Other failures are still passed to the pane.
				if (evt.getResponseCode() == KaliResponse.BAD_PARAMETER) {
					// Interface list didn't open; close the window.
					window.setCursor(null);
					window.isOpen = false;
					window.setVisible(false);
					window.dispose();
				} else {
					listener.handleKaliResponse(evt);
					window.setCursor(null);
				}
			} // if (window.isShowing()
		}

		@Override
		public void handleKaliUpdate(KaliUpdate evt) {
			// Nothing.
		}
	} // end class ListLoadListener
} // end class InterfaceCombinedWindow
