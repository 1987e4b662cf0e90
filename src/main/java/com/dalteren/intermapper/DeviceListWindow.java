/*
 * Shows every device on one InterMapper server connection as a sortable, searchable table, with a
 * status bar counting total and down devices. The constructor builds the table and registers
 * renderers, comparators and listeners, then calls refresh(). refresh() registers a parser and
 * asks the connection to fill the DeviceList model. The connection answers through
 * handleKaliResponse(), which defers to run() on the Swing thread to re-enable the list and show
 * the window. The nested action, listener, comparator and renderer classes all read rows through
 * the TableSorter view-to-model mapping, and all rely on the column constants below.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.FontCache;
import com.dalteren.gui.CDecorator;
import com.dalteren.gui.CGraphics;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.gui.swing.CGenericMenuBar;
import com.dalteren.gui.swing.CGenericScrollPane;
import com.dalteren.gui.swing.GenericTableCellRenderer;
import com.dalteren.gui.swing.ListTableModel;
import com.dalteren.gui.swing.MultiList;
import com.dalteren.gui.swing.TableSorter;
import com.dalteren.gui.swing.action.FindAction;
import com.dalteren.gui.swing.action.ToFrontAction;
import com.dalteren.intermapper.action.ToggleSoundAction;
import com.dalteren.intermapper.graph.graph2d.Device;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.LogIMConnection;
import com.dalteren.intermapper.vertexlist.action.CreateMapAction;
import com.dalteren.intermapper.vertexlist.action.DeviceListSelectionAction;
import com.dalteren.intermapper.vertexlist.action.EditServerSettingsAction;
import com.dalteren.intermapper.vertexlist.action.ExportDataAction;
import com.dalteren.intermapper.vertexlist.action.ImportDataAction;
import com.dalteren.intermapper.vertexlist.action.ImportMapAction;
import com.dalteren.intermapper.vertexlist.action.ImportProbeAction;
import com.dalteren.intermapper.vertexlist.action.LoginAction;
import com.dalteren.intermapper.vertexlist.action.LogoutAction;
import com.dalteren.intermapper.vertexlist.action.ReloadProbesAction;
import com.dalteren.intermapper.xml.DeviceListParser;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.NumberComparator;
import com.dalteren.util.StringComparator;
import com.dalteren.util.prefs.Preferences;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.TextAttribute;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * The window is its own listener in three roles: table double-click actions arrive through
 * ActionListener, the device-list reply arrives through KaliEventListener, and Runnable is the
 * deferred Swing-thread step queued after a successful reply.
 */
public class DeviceListWindow extends CGenericFrame
	implements ActionListener,
	KaliEventListener,
	Runnable
{
	/**
	 * Model column indices. getColumnName, getColumnClass and getValueAt in
	 * WideDeviceListTableModel, and the comparator array built in the constructor, all use this
	 * order, so they must change together.
	 */
	public static final int STATUS_COLUMN =		0;
	public static final int NAME_COLUMN =		1;
	public static final int CONDITION_COLUMN =	2;
	public static final int PREV_COND_COLUMN =	3;
	public static final int PROBE_COLUMN =		4;
	public static final int ADDRESS_COLUMN =	5;
	public static final int MAP_COLUMN =		6;

	/**
	 * The table and its backing list model; getSelectedDevices and getDeviceInfo map table rows
	 * back into devicelistmodel through the sorter.
	 */
	private final MultiList devicelist = new MultiList();
	private final DeviceList devicelistmodel = new DeviceList();
	private final JLabel totalLabel = new JLabel();
	private final JLabel downLabel = new JLabel();
	/**
	 * Fixed at construction; every reload, action and map lookup goes through this connection.
	 */
	private final IMConnection connection;

	/**
	 * Set to null once dispose() has unregistered it, so a second dispose skips the removal.
	 */
	private ConnectionListener connectionListener;

	/**
	 * Tracks whether the last load finished; setConnected keeps it and the table's enabled state
	 * in step.
	 */
	private boolean connected;


	// ======================================================================
	// DeviceListWindow()
	//
	public DeviceListWindow(IMConnection conn)
	{
		// A console build gets a generic title; otherwise the title names the server.
		super(Chooser.isConsole() ? "Device List" : "Devices on " + conn.getName());

		connection = conn;

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// Renderers are picked by column class, matching getColumnClass: Object[] cells (the two
		// condition columns) get ConditionRenderer, String cells get the indented text renderer,
		// and the Integer status cell gets StatusRenderer. The Class objects are resolved lazily
		// and cached in static fields.
		devicelist.setDefaultRenderer(objectArrayClass != null ? objectArrayClass : (objectArrayClass = classForName("[Ljava.lang.Object;")), new ConditionRenderer());
		devicelist.setDefaultRenderer(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), new TextTableCellRenderer());
		StatusRenderer statusRenderer = new StatusRenderer();
		devicelist.setDefaultRenderer(integerClass != null ? integerClass : (integerClass = classForName("java.lang.Integer")), statusRenderer);
		devicelist.setModel(new WideDeviceListTableModel(devicelistmodel));
		TableColumnModel columnModel = devicelist.getColumnModel();
		TableColumn column;

		// The status column is locked to the icon width: preferred, current, min and max are all
		// set to the same value so it can't be resized.
		column = columnModel.getColumn(STATUS_COLUMN);
		if (column != null)
			{
			column.setResizable(false);
			Dimension d = statusRenderer.getPreferredSize();
			column.setPreferredWidth(d.width);
			column.setWidth(d.width);
			column.setMinWidth(d.width);
			column.setMaxWidth(d.width);
			}

		column = columnModel.getColumn(CONDITION_COLUMN);
		ConditionHeaderRenderer conditionHeaderRenderer = new ConditionHeaderRenderer();
		if (column != null)
			{
			// Both condition columns start at three times their default width because each holds a
			// condition text plus a date; they share one header renderer.
			column.setPreferredWidth(column.getPreferredWidth() * 3);
			column.setHeaderRenderer(conditionHeaderRenderer);
			}

		column = columnModel.getColumn(PREV_COND_COLUMN);
		if (column != null)
			{
			column.setPreferredWidth(column.getPreferredWidth() * 3);
			column.setHeaderRenderer(conditionHeaderRenderer);
			}

		column = columnModel.getColumn(MAP_COLUMN);
		if (column != null)
			{
			// An explicit column renderer overrides the String default so map IDs display as map
			// names.
			column.setCellRenderer(new MapNameRenderer(conn));
			}

		devicelist.getTableHeader().setColumnModel(columnModel);
		ConditionComparator conditionComparator = new ConditionComparator();
		// One comparator per model column, in column-constant order. Both condition columns sort
		// by their time element, and the map column sorts by resolved map name rather than raw ID.
		devicelist.setColumnComparators(new Comparator[] {
					new StatusComparator(),
					StringComparator.INSTANCE,
					conditionComparator,
					conditionComparator,
					StringComparator.INSTANCE,
					StringComparator.INSTANCE,
					new MapNameComparator(conn),
				});

		devicelist.setGridColor(Color.lightGray);
		// Horizontal lines are only drawn when rows are not striped.
		devicelist.setShowHorizontalLines(!devicelist.isRowStriping());
		devicelist.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// About 20 rows tall; the 150-pixel width is only a starting point, since pack() and the
		// column widths decide the final size.
		devicelist.setPreferredScrollableViewportSize(new Dimension(150, devicelist.getRowHeight() * 20));

		CGenericScrollPane pane = new CGenericScrollPane(devicelist);
		// An always-visible horizontal scrollbar gives room for the left scroll-area panel that
		// holds the device counts.
		pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		pane.setViewportBorder(null);


		// The status strip placed beside the horizontal scrollbar: "Devices: n   Down: m", padded
		// with fixed struts.
		JPanel sa = new JPanel(null);
		sa.setLayout(new BoxLayout(sa, BoxLayout.X_AXIS));
		sa.setBackground(getBackground());
		sa.add(Box.createHorizontalStrut(6));

		JLabel jLabel = new JLabel("Devices:");
		jLabel.setLabelFor(totalLabel);
		sa.add(jLabel);
		sa.add(Box.createHorizontalStrut(4));

		// The listener registers itself on the model, and that registration is its only reference,
		// so it lives as long as the model.
		new TotalDeviceListener(devicelistmodel, totalLabel);
		sa.add(totalLabel);

		Font f = jLabel.getFont();
		int size = f.getSize();
		// Labels are shrunk only when the default font is larger than 12 points. One branch takes
		// the look-and-feel's IconButton.font if present; the other derives an 11-point (Mac) or
		// 12-point copy through FontCache.
		if (size > 12)
			{
			if (CUtils.is_not_MRJ_4_x)
				{
				Font newFont = UIManager.getFont("IconButton.font");

				if (newFont != null)
					{
					f = newFont;
					}
				}
			else
				{
				HashMap map = new HashMap(16);
				map.put(TextAttribute.SIZE, new Float(CUtils.isMac ? 11 : 12));
				f = FontCache.getFont(map, f);
				}
			jLabel.setFont(f);
			totalLabel.setFont(f);
			}

		sa.add(Box.createHorizontalStrut(10));

		JLabel jl2 = new JLabel("Down:");
		jl2.setLabelFor(downLabel);
		// f is either the shrunk font or the original label font, so both label pairs always
		// match.
		jl2.setFont(f);
		sa.add(jl2);
		sa.add(Box.createHorizontalStrut(4));

		new DownDeviceListener(devicelistmodel, downLabel);
		downLabel.setFont(f);
		sa.add(downLabel);

		sa.add(Box.createHorizontalStrut(6));

		// The status strip sits in the pane's left scroll-area slot, next to the horizontal
		// scrollbar.
		pane.setScrollArea("SCROLL_AREA_LEFT", sa);
		setContentPane(pane);

		// Size the name column to fit a typical device name.
		TableColumn nameColumn = columnModel.getColumn(NAME_COLUMN);
		if (nameColumn != null)
			{
			// The font comes from the renderer the name cells use, falling back to the table font,
			// so the width matches the text that will be drawn.
			TableCellRenderer cellRenderer = devicelist.getCellRenderer(0, NAME_COLUMN);

			Font font = null;
			if (cellRenderer instanceof Component)
				{
				font = ((Component)cellRenderer).getFont();
				}
			if (font == null)
				{
				font = devicelist.getFont();
				}
			int width;
			if (font != null)
				{
				// Fifteen wide 'm' glyphs give a generous name width; with a 12-point font this is
				// typically well over 100 pixels, rounded up.
				width = (int)Math.ceil(font.getStringBounds("mmmmmmmmmmmmmmm", CGraphics.getDefaultFontRenderContext()).getWidth());
				}
			else
				{
				// Used only when neither the renderer nor the table supplies a font.
				width = 180;
				}
			nameColumn.setPreferredWidth(width);
			nameColumn.setWidth(width);
			// The minimum width stops the name column from being squeezed below this size when the
			// window narrows.
			nameColumn.setMinWidth(width);
			}

		devicelist.addActionListener(this);
		connectionListener = new ConnectionListener(this);
		// User-stack changes (login, logout, connection loss) reach ConnectionListener, which
		// reloads or greys the list; dispose() removes this registration.
		conn.getUsers().addPropertyChangeListener(connectionListener);

		// getActionMap() fills the map on its first call, so every action named in the menu
		// resource already exists when the menu bar is built.
		setMenuBar(new CGenericMenuBar(getActionMap(), "com/dalteren/resource/menu", "devicelist"));
		pack();
		if (CUtils.isMac)
			{
			pane.setBorder(null);
			}

		Rectangle rect = CDecorator.getScreenBounds(this);
		// The packed size is capped at 70% of the screen in each direction; for example, on a
		// 1600x1000 screen a packed 1800x600 window becomes 1120x600.
		setSize((int)Math.min(getWidth(), rect.width * 0.7f), (int)Math.min(getHeight(), rect.height * 0.7f));

		// Starts the first load. The window is shown later, from run(), once the server has
		// answered.
		refresh();
		}


	// ======================================================================
	// getActionMap()
	//
	public ActionMap getActionMap()
	{
		// actionmap is the inherited cached map; it is null only before the first call, so the
		// actions below are added exactly once.
		boolean isInstantiating = (actionmap == null);

		//
		// The window's actions are only added when the action map is first created.
		//
		ActionMap am = super.getActionMap();

		// These actions are registered by name for the menu bar built from the "devicelist" menu
		// resource.
		if (isInstantiating)
			{
			addAction(ToggleSoundAction.SOUND_ACTION,	am);
			addAction(CIMDocFrame.loadShortcutAction,	am);
			addAction(CIMDocFrame.aboutAction,		am);

			addAction(new CreateMapAction(this),		am);
			addAction(new ExportDataAction(this),		am);
			addAction(new ImportDataAction(this),		am);
			addAction(new ImportMapAction(this),		am);
			addAction(new ImportProbeAction(this),		am);
			addAction(new LoginAction(this),		am);
			addAction(new LogoutAction(this),		am);
			addAction(new SelectAllAction(this),		am);
			addAction(new SelectUnselectedAction(this),	am);
			addAction(new SelectUpDevicesAction(this),	am);
			addAction(new SelectDownDevicesAction(this),	am);

			addAction(new ReloadProbesAction(this),		am);
			addAction(new EditServerSettingsAction(this),	am);

			AbstractAction toFrontAction = new ToFrontAction(this);
			// Renamed so the menu can reach this window's bring-to-front action under the
			// "open-device-list" key.
			toFrontAction.putValue(Action.NAME, "open-device-list");
			addAction(toFrontAction, am);

			DeviceListFindAction finder = new DeviceListFindAction(this);
			addAction(finder, am);
			addAction(finder.getFindAgainAction(), am);

			IMConnection conn = getServer();
			// A log menu entry exists only for connections that keep a log manager.
			if (conn instanceof LogIMConnection)
				{
				addAction(((LogIMConnection)conn).getLogManager().getLogMenuAction(), am);
				}
			}

		return am;
		}


	// ======================================================================
	// dispose()
	//
	public void dispose()
	{
		// The frame is disposed first; the connection cleanup below then undoes everything
		// refresh() and the constructor registered.
		super.dispose();

		if (connectionListener != null && connection != null)
			{
			UserStack users = connection.getUsers();
			if (users != null)
				{
				users.removePropertyChangeListener(connectionListener);
				}
			connectionListener = null;
			}

		// These remove the parser that refresh() registered for both tags, then close the
		// server-side list and empty the model so no stale rows remain.
		connection.removeTagParser("devicelist");
		connection.removeTagParser("device");
		connection.closeDeviceList();
		devicelistmodel.clear();
		// Tells the connection the window is gone; this pairs with deviceListOpened() called from
		// setConnected(true).
		connection.deviceListClosed(this);
		}


	// ======================================================================
	// init()
	//
	public boolean init(Preferences prefs)
		{
		boolean	isAccessible = super.init(prefs);

		boolean hasChildNodes = false;
		try
			{
			// A missing or unreadable preferences node counts as "no saved state": the exception
			// is logged and hasChildNodes stays false.
			hasChildNodes = prefs.nodeExists(devicelist.getKey());
			}
		catch (Exception ex)
			{
			CDebug.printStackTrace("Device List", ex);
			}

		if (hasChildNodes)
			{
			// Saved column order, widths and sort are restored only when they were stored before.
			devicelist.init(prefs);
			}
		else
			{
			// Default sort.
			TableModel model = devicelist.getModel();
			// With no saved state, the table falls back to sorting on the status column.
			if (model instanceof TableSorter)
				{
				((TableSorter)model).sortByColumn(STATUS_COLUMN, false);
				}
			}

		return isAccessible;
		}


	// ======================================================================
	// save()
	//
	public void save(Preferences prefs)
	{
		super.save(prefs);

		// Stores the table's layout and sort under its own key so init() can find the node next
		// time.
		if (devicelist != null) devicelist.save(prefs);
		}


	// ======================================================================
	// actionPerformed()
	//
	public void actionPerformed(ActionEvent evt)
	{
		Object source = evt.getSource();
		// Only activations from the table (such as a double-click) are handled; each selected
		// device's map is opened and the device shown.
		if (source == devicelist)
			{
			DeviceListEntry[] selectedentries = getSelectedDevices();
			for (int i = 0; i < selectedentries.length; i++)
				{
				showDevice(selectedentries[i]);
				}
			}
		}


	// ======================================================================
	// handleKaliResponse()
	//
	public void handleKaliResponse(KaliResponse response)
	{
		int code = response.getResponseCode();

		if (code == KaliResponse.OK)
			{
			// The model is updated on the calling thread; the window's visible state is changed
			// later on the Swing thread through run().
			devicelistmodel.handleKaliResponse(response);
			SwingUtilities.invokeLater(this);
			}
		else
			{
			String message;
			// A server that lacks the device-list request answers UNIMPLEMENTED; any other failure
			// carries its own message in the response value.
			if (code == KaliResponse.UNIMPLEMENTED)
				{
				message = "This feature is not implemented in this version of the InterMapper server software." + "\n" +
					"Please upgrade the server to 4.4 or later.";
				}
			else
				{
				message = (String)response.getValue();
				}
			// The error dialog is queued for later, so this method can be called off the Swing
			// thread. The list stays disabled and the wait cursor stays up.
			CDebug.showErrorDialogLater(this, "Unable to load Device List.", message, "Device List Error", 0);
			}
		}


	// ======================================================================
	// handleKaliUpdate()
	//
	public void handleKaliUpdate(KaliUpdate update) {}


	// ======================================================================
	// run()
	// Implements Runnable; called on the Swing thread once the device list
	// response has arrived.
	//
	public void run()
	{
		// Undoes the wait cursor and disconnected state that refresh() set.
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		setConnected(true);

		// On the first load the window is packed and shown here; later reloads leave a visible
		// window where it is.
		if (!isVisible())
			{
			pack();
			show();
			}
		}


	// ======================================================================
	// setConnected()
	//
	public void setConnected(boolean connected)
	{
		// A repeated call with the same state does nothing, so deviceListOpened() and the property
		// event fire only on real transitions.
		if (this.connected != connected)
			{
			this.connected = connected;
			devicelist.setEnabled(this.connected);

			if (this.connected)
				{
				// Registers the window with the connection only after a load has succeeded.
				connection.deviceListOpened(this);
				devicelist.setForeground(UIManager.getColor("List.foreground"));
				}
			else
				{
				// While disconnected the rows are greyed and deselected, so no action can work on
				// stale devices.
				devicelist.clearSelection();
				devicelist.setForeground(Color.gray);
				}

			// The old value is always the negation of the new one, because this branch runs only
			// on a change.
			firePropertyChange("connected", this.connected ? Boolean.FALSE : Boolean.TRUE, this.connected ? Boolean.TRUE : Boolean.FALSE);
			}
		}


	// ======================================================================
	// isConnected()
	//
	public boolean isConnected()
	{
		return connected;
		}


	// ======================================================================
	// getServer()
	//
	public IMConnection getServer()
	{
		return connection;
		}


	// ======================================================================
	// getSelectedDevices()
	//
	public DeviceListEntry[] getSelectedDevices()
	{
		// getSelectedRows returns view rows; sortedRow maps each one to its index in
		// devicelistmodel. This relies on the table's model being a TableSorter.
		int[] selocs = devicelist.getSelectedRows();
		int numitems = selocs.length;
		DeviceListEntry[] entries = new DeviceListEntry[numitems];
		TableSorter tablemodel = (TableSorter)devicelist.getModel();
		for (int i = 0; i < numitems; i++)
			{
			// For example, if view row 0 shows list element 5 after sorting, selecting the top row
			// returns element 5.
			entries[i] = (DeviceListEntry)devicelistmodel.getElementAt(tablemodel.sortedRow(selocs[i]));
			}
		return entries;
		}


	// ======================================================================
	// getDeviceInfo()
	//
	public DeviceListEntry getDeviceInfo(int row)
	{
		TableSorter tablemodel = (TableSorter)devicelist.getModel();
		// The same view-to-model mapping for a single view row; the selection actions use it to
		// read each row's status.
		return (DeviceListEntry)devicelistmodel.getElementAt(tablemodel.sortedRow(row));
		}


	// ======================================================================
	// getList()
	//
	public MultiList getList()
	{
		return devicelist;
		}


	// ======================================================================
	// refresh()
	//
	private void refresh()
	{
		// Until the reply arrives the list is disabled and greyed, and the cursor shows waiting.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		setConnected(false);

		DeviceListParser parser = new DeviceListParser();
		// One parser handles both the enclosing devicelist tag and each device tag of the reply.
		connection.setTagParser("devicelist", parser);
		connection.setTagParser("device", parser);
		// The model is emptied before the request so a reload never mixes old and new rows.
		devicelistmodel.removeAll();
		connection.openDeviceList(devicelistmodel, this);
		}


	// ======================================================================
	// showDevice()
	//
	private void showDevice(DeviceListEntry device)
	{
		Object map = device.getMap();
		IMConnection conn = getServer();

		if (conn == null)
			{
			return;
			}

		// The map's display name is resolved from the user stack's map lists before opening.
		String name = getMapName(map, conn.getUsers());
		// Chooser returns the document frame for that map, opening it if necessary, or null on
		// failure.
		CIMDocFrame mapdoc = Chooser.openMap(conn.getHost(), conn.getPort(), name, map);

		if (mapdoc != null)
			{
			Map mapptr = mapdoc.getMap();
			// A map that isn't on screen yet can't select a vertex, so a one-shot DeviceShower
			// does it once the window opens. A showing but disabled map is left alone.
			if (!mapptr.isShowing())
				{
				mapdoc.addWindowListener(new DeviceShower(device.getVertexID()));
				}
			else if (mapptr.isEnabled())
				{
				showDevice(mapptr, device.getVertexID());
				}
			}
		else
			{
			// Both log lines record which connection and map failed and whether the connection was
			// up, before the user gets error feedback.
			CDebug.error("Device List", "Unable to get Window for " + conn + " : " + name + " (" + map + ')');
			CDebug.error("Device List", "Connection is " + (conn.isConnected() ? "" : "NOT ") + "connected.");
			CDebug.provideErrorFeedback(devicelist);
			}
		}


	// ======================================================================
	// getMapName()
	//
	private static String getMapName(Object id, UserStack users)
	{
		// A null ID returns null; otherwise a name is always returned, falling back to the ID's
		// own text.
		String mapName = null;

		if (id != null)
			{
			int index;
			User locuser;
			MapList maplist;
			ListEntry entry;
			// The stack is locked so its levels can't change during the scan. Levels 0 through
			// getUserLevel() inclusive are searched, lowest first; with a user level of 2, users
			// 0, 1 and 2 are checked, and the first open map list containing the ID wins.
			synchronized (users)
				{
				int count = users.getUserLevel() + 1;
				for (index = 0; index < count && mapName == null; index++)
					{
					locuser = users.getUser(index);
					if (locuser.mapListOpen())
						{
						maplist = locuser.getMapList();
						if (maplist != null)
							{
							entry = maplist.findID(id);
							if (entry != null)
								{
								mapName = entry.getName();
								}
							}
						}
					}
				}

			if (mapName == null)
				{
				mapName = id.toString();
				}
			}

		return mapName;
		}


	// ======================================================================
	// showDevice()
	//
	public static void showDevice(Map mapptr, Object vertexID)
	{
		// The vertex is looked up by ID on the map; an unknown ID returns null and nothing
		// happens.
		Device device = (Device)mapptr.getVertex2D(vertexID);
		if (device != null)
			{
			mapptr.showDevice(device);
			// showDevice brings the device into view first, then selectVertex selects it.
			mapptr.selectVertex(device, false);
			}
		}


	// ======================================================================
	// DownDeviceListener
	//
	private static class DownDeviceListener
		implements	ListDataListener
	{
		private final KaliList list;
		private final JLabel label;

		/**
		 * Keeps the "Down" label equal to the number of entries whose status is 7. It registers
		 * itself with the list and sets the label at once, so it is right even before the first
		 * event.
		 */
		DownDeviceListener(KaliList dlm, JLabel field)
		{
			label = field;

			list = dlm;
			list.addListDataListener(this);
			update();
			}

		private void update()
		{
			int down = 0;
			// Every event triggers a full recount; the cost grows with the list size, but the
			// count can't drift.
			Iterator iter = list.iterator();
			for (DeviceListEntry entry; iter.hasNext(); )
				{
				entry = (DeviceListEntry)iter.next();
				if (entry.getStatus() == 7)
					{
					down++;
					}
				}

			label.setText(String.valueOf(down));
			}

		public void intervalAdded(ListDataEvent e)
		{
			update();
			}

		public void intervalRemoved(ListDataEvent e)
		{
			update();
			}

		public void contentsChanged(ListDataEvent e)
		{
			update();
			}
		};


	// ======================================================================
	// TotalDeviceListener
	//
	private static class TotalDeviceListener
		implements	ListDataListener
	{
		private final ListModel list;
		private final JLabel label;

		TotalDeviceListener(ListModel lm, JLabel field)
		{
			label = field;

			list = lm;
			list.addListDataListener(this);
			update();
			}

		private void update()
		{
			// The total is simply the list size, so it needs no iteration.
			label.setText(String.valueOf(list.getSize()));
			}

		public void intervalAdded(ListDataEvent e)
		{
			update();
			}

		public void intervalRemoved(ListDataEvent e)
		{
			update();
			}

		/**
		 * Only additions and removals change the count it shows.
		 */
		public void contentsChanged(ListDataEvent e) {}
		};


	// ======================================================================
	// DeviceListFindAction
	//
	private static class DeviceListFindAction
		extends FindAction
	{
		private List findAgainActions;

		private DeviceListWindow deviceListWindow;


		public DeviceListFindAction(DeviceListWindow deviceListWindow)
		{
			this.deviceListWindow = deviceListWindow;
		}


		/**
		 * Opens the shared find dialog for this window; find() below does the search itself.
		 */
		public void actionPerformed(ActionEvent evt)
		{
			if (deviceListWindow != null)
				{
				DeviceListFindAction.FindDialog.show(deviceListWindow, this);
				}
			else
				{
				Toolkit.getDefaultToolkit().beep();
				}
		}


		protected void find(String value, boolean rightToLeft)
		{
			if (deviceListWindow != null)
				{
				JTable list = deviceListWindow.getList();
				if (list == null)
					{
					deviceListWindow.getToolkit().beep();
					}
				else
					{
					// The search starts just after the first selected row and wraps. With 10 rows
					// and row 4 selected, rows 5 to 9 are searched, then rows 0 to 4. With no
					// selection, from is -1, the first pass covers every row, and the second pass
					// is empty.
					int count = list.getRowCount();
					int from = list.getSelectionModel().getMinSelectionIndex();
					int start = from + 1;
					if (start < 0 || start >= count)
						{
						start = 0;
						}
					boolean caseSensitive = matchCase();
					if (!caseSensitive)
						{
						// Only the search text is lowercased here; matchCase is passed on to
						// quickSearch for the comparison against each cell.
						value = value.toLowerCase();
						}
					char[] search = value.toCharArray();
					int index = find(search, list, start, count, caseSensitive);
					// The wrap-around pass ends at from inclusive, so the selected row itself can
					// match last.
					if (index < 0 && from != 0)
						{
						index = find(search, list, 0, from + 1, caseSensitive);
						}
					if (index >= 0)
						{
						// A hit replaces the selection with just that row; a miss beeps.
						list.setRowSelectionInterval(index, index);
						}
					else
						{
						deviceListWindow.getToolkit().beep();
						}
					}
				}
			else
				{
				deviceListWindow.getToolkit().beep();
				}
		}


		/**
		 * Rows i to count-1 are scanned, and the first row matching in any of five columns is
		 * returned, or -1 if none matches. The columns are tried in order: name, address, probe,
		 * condition text and previous-condition text.
		 */
		private static int find(char[] search, JTable list, int i, int count, boolean matchCase)
		{
			int match = -1;
			for ( ; match < 0 && i < count; i++)
				{
				// getValueAt takes view columns, so each model column constant is converted; the
				// search still works after the user reorders columns.
				if (matches(search, ((String)list.getValueAt(i, list.convertColumnIndexToView(NAME_COLUMN))).toCharArray(), matchCase))
					{
					match = i;
					}
				else if (matches(search, ((String)list.getValueAt(i, list.convertColumnIndexToView(ADDRESS_COLUMN))).toCharArray(), matchCase))
					{
					match = i;
					}
				else if (matches(search, ((String)list.getValueAt(i, list.convertColumnIndexToView(PROBE_COLUMN))).toCharArray(), matchCase))
					{
					match = i;
					}
				else if (matches(search, ((String)((Object[])list.getValueAt(i, list.convertColumnIndexToView(CONDITION_COLUMN)))[0]).toCharArray(), matchCase))
					{
					match = i;
					}
				else if (matches(search, ((String)((Object[])list.getValueAt(i, list.convertColumnIndexToView(PREV_COND_COLUMN)))[0]).toCharArray(), matchCase))
					{
					match = i;
					}
				}
			return match;
		}


		private static boolean matches(char[] search, char[] target, boolean matchCase)
		{
			// True when quickSearch finds the pattern anywhere in the target.
			return (CUtils.quickSearch(search, search.length, target, target.length, 0, matchCase) >= 0);
		}
		};


	// ======================================================================
	// SelectUpDevicesAction
	//
	protected static class SelectUpDevicesAction
		extends AbstractAction
	{
		private final DeviceListWindow deviceListWindow;

		SelectUpDevicesAction(DeviceListWindow deviceListWindow)
		{
			super("select-up-devices");
			this.deviceListWindow = deviceListWindow;
		}


		// ======================================================================
		// actionPerformed()
		//
		public void actionPerformed(ActionEvent evt)
		{
			// The selection is rebuilt inside a value-is-adjusting block so listeners get one
			// final event instead of one per row. Rows are view rows, mapped to entries through
			// getDeviceInfo.
			JTable list = deviceListWindow.getList();
			int rows = list.getRowCount();
			ListSelectionModel lsm = list.getSelectionModel();
			lsm.setValueIsAdjusting(true);
			lsm.clearSelection();
			for (int i = 0; i < rows; i++)
				{
				if (Device.isUp(deviceListWindow.getDeviceInfo(i).getStatus()))
					{
					lsm.addSelectionInterval(i, i);
					}
				}
			lsm.setValueIsAdjusting(false);
			}
		};


	// ======================================================================
	// SelectDownDevicesAction
	//
	protected static class SelectDownDevicesAction
		extends AbstractAction
	{
		private final DeviceListWindow deviceListWindow;

		SelectDownDevicesAction(DeviceListWindow deviceListWindow)
		{
			super("select-down-devices");
			this.deviceListWindow = deviceListWindow;
		}


		// ======================================================================
		// actionPerformed()
		//
		public void actionPerformed(ActionEvent evt)
		{
			JTable list = deviceListWindow.getList();
			int rows = list.getRowCount();
			ListSelectionModel lsm = list.getSelectionModel();
			lsm.setValueIsAdjusting(true);
			lsm.clearSelection();
			for (int i = 0; i < rows; i++)
				{
				// The same rule as the Down counter: status 7 selects the row.
				if (deviceListWindow.getDeviceInfo(i).getStatus() == 7)
					{
					lsm.addSelectionInterval(i, i);
					}
				}
			lsm.setValueIsAdjusting(false);
			}
		};


	// ======================================================================
	// SelectUnselectedAction
	//
	protected static class SelectUnselectedAction
		extends AbstractAction
	{
		private final DeviceListWindow deviceListWindow;

		SelectUnselectedAction(DeviceListWindow deviceListWindow)
		{
			super("select-unselected");
			this.deviceListWindow = deviceListWindow;
		}


		// ======================================================================
		// actionPerformed()
		//
		public void actionPerformed(ActionEvent evt)
		{
			JTable list = deviceListWindow.getList();
			// Inverting the selection: no selection selects everything, a full selection clears,
			// and a partial selection is inverted row by row.
			int selected = list.getSelectedRowCount();
			if (selected <= 0)
			{
				list.selectAll();
			}
			else if (selected == list.getRowCount())
			{
				list.clearSelection();
			}
			else
			{
				ListSelectionModel lsm = list.getSelectionModel();
				int rows = list.getRowCount();
				// The unselected rows are recorded before clearSelection, which would otherwise
				// erase the very information needed to invert.
				boolean[] unsel = new boolean[rows];
				for (int i = 0; i < rows; i++)
					{
					unsel[i] = !lsm.isSelectedIndex(i);
					}
				lsm.setValueIsAdjusting(true);
				lsm.clearSelection();
				for (int i = 0; i < rows; i++)
					{
					if (unsel[i])
						{
						lsm.addSelectionInterval(i, i);
						}
					}
				lsm.setValueIsAdjusting(false);
				}
			}
		};


	// ======================================================================
	// SelectAllAction
	//
	protected static class SelectAllAction
		extends DeviceListSelectionAction
	{
		SelectAllAction(DeviceListWindow deviceListWindow)
		{
			super("select-all", deviceListWindow);
		}


		// ======================================================================
		// actionPerformed()
		//
		public void actionPerformed(ActionEvent evt)
		{
			table.selectAll();
		}


		// ======================================================================
		// doAction()
		//
		protected void doAction(int[] locs)
		{
			table.selectAll();
		}


		// ======================================================================
		// enableAction()
		//
		protected void enableAction()
		{
			// Select All stays enabled only while at least one row is unselected; setEnabled is
			// called only on a change, to avoid redundant property events.
			boolean hasNonSelectedRows = table.getSelectedRowCount() < table.getRowCount();
			if (hasNonSelectedRows != isEnabled())
				{
				setEnabled(hasNonSelectedRows);
				}
		}


		// ======================================================================
		// isEnabledFor()
		//
		protected boolean isEnabledFor(DeviceListEntry entry)
		{
			// Every entry qualifies, so selection content never disables this action.
			return true;
		}
		};


	// ======================================================================
	// ConnectionListener
	//
	private static class ConnectionListener
		implements	PropertyChangeListener,
				Runnable
	{
		DeviceListWindow window;

		ConnectionListener(DeviceListWindow w)
		{
			window = w;
			}

		// ======================================================================
		// propertyChange()
		// Implements PropertyChangeListener method.
		//
		public void propertyChange(PropertyChangeEvent evt)
		{
			// Property events may arrive on any thread; the check runs later on the Swing thread.
			SwingUtilities.invokeLater(this);
			}


		// ======================================================================
		// run()
		// Implements Runnable method.
		//
		public void run()
		{
			// Hidden windows are ignored. A live connection with a disabled list means the last
			// load hasn't succeeded, so it is reloaded. A dead connection greys the list through
			// setConnected(false).
			if (window.isVisible())
				{
				if (window.connection != null && window.connection.isConnected())
					{
					if (!window.devicelist.isEnabled())
						{
						window.refresh();
						}
					}
				else
					{
					window.setConnected(false);
					}
				}
			}
		};


	// ======================================================================
	// MapNameComparator
	//
	private static class MapNameComparator
		extends StringComparator
	{
		private UserStack users;

		MapNameComparator(IMConnection conn)
		{
			users = conn.getUsers();
			}

		public int compare(Object o1, Object o2)
		{
			// Map IDs are compared by their resolved display names, so sorting matches what
			// MapNameRenderer shows.
			return super.compare(getMapName((String)o1, users), getMapName((String)o2, users));
			}
		};


	// ======================================================================
	// ConditionComparator
	//
	private static class ConditionComparator
		extends NumberComparator
	{
		public int compare(Object o1, Object o2)
		{
			// Cells from the condition columns are {text, time} arrays. Two arrays with a time
			// element compare their times numerically. An array with a time sorts after one
			// without. A non-array sorts after an array. Two non-arrays are equal.
			if (o1 instanceof Object[])
				{
				Object[] a1 = (Object[])o1;

				if (o2 instanceof Object[])
					{
					Object[] a2 = (Object[])o2;
					if (a1.length > 1)
						{
						if (a2.length > 1)
							{
							return super.compare(a1[1], a2[1]);
							}
						else
							{
							return 1;
							}
						}
					}

				return -1;
				}
			else if (o2 instanceof Object[])
				{
				return 1;
				}

			return 0;
			}
		};


	// ======================================================================
	// StatusComparator
	//
	private static class StatusComparator
		implements	Comparator
	{
		public int compare(Object o1, Object o2)
		{
			if (o1 instanceof Number)
				{
				if (o2 instanceof Number)
					{
					float f1 = ((Number)o1).floatValue();
					float f2 = ((Number)o2).floatValue();

					// Acknowledged statuses arrive as -(s+1). Taking |f + 0.75| maps an unacked s
					// to s+0.75 and an acked s to s+0.25, so acked rows sort just below unacked
					// rows of the same status. For example, unacked 2 is 2.75, acked 3 is 3.25 and
					// unacked 3 is 3.75. Differences are multiples of 0.5, so scaling by 100 keeps
					// them nonzero after the int cast.
					return (int)(100 * (Math.abs(f1 + 0.75f) - Math.abs(f2 + 0.75f)));
					}
				else
					{
					return -1;
					}
				}
			else if (o2 instanceof Number)
				{
				return 1;
				}

			return 0;
			}
		};


	// ======================================================================
	// MapNameRenderer
	//
	private static class MapNameRenderer
		extends TextTableCellRenderer
	{
		private final UserStack users;

		MapNameRenderer(IMConnection conn)
		{
			users = conn.getUsers();
			}

		protected void setValue(Object value)
		{
			// The cell's map ID is replaced by its display name before the text is set.
			super.setValue(getMapName(value, users));
			}
		};


	// ======================================================================
	// ConditionRenderer
	//
	private static class ConditionRenderer
		extends DualColumnRenderer
	{
		static final int RIGHT_MARGIN = 6; // pixels.
		static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

		ConditionRenderer()
		{
			// A stretchable filler between the two labels pushes the date to the right edge of the
			// cell.
			add(new Box.Filler(new Dimension(4, 0), new Dimension(4, 0), new Dimension(Short.MAX_VALUE, 0)), 1);

			Border etched = BorderFactory.createEmptyBorder(1, 3, 1, RIGHT_MARGIN);
			setBorder(etched);
			}

		protected String getValue(Object value, int col)
		{
			// Column 0 (the condition text) is shown as is; only the time in column 1 gets
			// formatted.
			String str = super.getValue(value, col); // null values give an empty string...

			if (col == 1)
				{
				if (value instanceof Number)
					{
					long conditionTime = ((Number)value).longValue();
					// A positive time in milliseconds becomes a short date and time; zero or a
					// negative value shows as blank.
					if (conditionTime > 0)
						{
						str = DATE_FORMAT.format(new Date(conditionTime));
						}
					else
						{
						str = "";
						}
					}
				}

			return str;
			}
		};


	// ======================================================================
	// ConditionHeaderRenderer
	//
	private static class ConditionHeaderRenderer
		extends DualColumnRenderer
	{
		/**
		 * The current date and time formatted in the cell style, padded with a space on each side;
		 * it is used only to measure how wide the date part of a header needs to be.
		 */
		private static final String SPACING_STRING = ' ' + ConditionRenderer.DATE_FORMAT.format(new Date()) + ' ';

		private int preferredDateWidth;

		ConditionHeaderRenderer()
		{
			// With a null layout, doLayout below places both labels itself.
			setLayout(null);
			firstColumn.setHorizontalAlignment(SwingConstants.CENTER);

			secondColumn.setHorizontalAlignment(SwingConstants.CENTER);
			secondColumn.setText(SPACING_STRING);
			// The date width adds the cell's right margin so the header date label lines up with
			// the dates in the cells.
			preferredDateWidth = secondColumn.getPreferredSize().width + ConditionRenderer.RIGHT_MARGIN;
			}


		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col)
		{
			// The width is measured again with the table font on each render, so a font change is
			// picked up.
			secondColumn.setFont(table.getFont());
			secondColumn.setText(SPACING_STRING);
			preferredDateWidth = secondColumn.getPreferredSize().width + ConditionRenderer.RIGHT_MARGIN;

			if (table != null)
				{
				JTableHeader header = table.getTableHeader();
				if (header != null)
					{
					Color fg = header.getForeground();
					firstColumn.setForeground(fg);
					secondColumn.setForeground(fg);

					Color bg = header.getBackground();
					firstColumn.setBackground(bg);
					secondColumn.setBackground(bg);
					setBackground(bg);

					Font font = header.getFont();
					firstColumn.setFont(font);
					secondColumn.setFont(font);
					}
				}

			Border border = UIManager.getBorder("TableHeader.cellBorder");
			firstColumn.setBorder(border);
			secondColumn.setBorder(border);

			// A plain header title becomes {title, "Date"}, so the shared layout draws a "Date"
			// caption over the time part.
			if (!(value instanceof Object[]))
				{
				value = new Object[] { value, "Date" };
				}
			initValues(value);

			return this;
			}


		// ======================================================================
		// doLayout()
		//
		public void doLayout()
		{
			// The date label gets its measured width, capped at the header width, and the
			// condition label takes the rest. With a 300-pixel header and a 120-pixel date, the
			// condition gets 0 to 180 and the date 180 to 300; a 100-pixel header gives the date
			// all 100.
			int totalWidth = getWidth(), height = getHeight();
			int dateWidth = preferredDateWidth;
			if (dateWidth > totalWidth)
				{
				dateWidth = totalWidth;
				}
			int conditionWidth = totalWidth - dateWidth;
			firstColumn.setBounds(0, 0, conditionWidth, height);
			secondColumn.setBounds(conditionWidth, 0, dateWidth, height);
		}

		protected String getValue(Object value, int col)
			{
			// The right-hand caption is always "Date", whatever value was passed.
			return (col == 1) ? "Date" : super.getValue(value, col);
			}
		};


	// ======================================================================
	// DualColumnRenderer
	//
	private static class DualColumnRenderer
		extends JPanel
		implements TableCellRenderer
	{
		protected final JLabel firstColumn = new JLabel(" ");
		protected final JLabel secondColumn = new JLabel();

		protected DualColumnRenderer()
		{
			super(null);
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			// A zero minimum width lets BoxLayout shrink the condition text first when the column
			// is narrow.
			firstColumn.setMinimumSize(new Dimension(0, firstColumn.getPreferredSize().height));
			add(firstColumn);
			add(secondColumn);
			}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col)
		{
			if (isSelected)
				{
				firstColumn.setForeground(table.getSelectionForeground());
				secondColumn.setForeground(table.getSelectionForeground());
				setBackground(table.getSelectionBackground());
				}
			else
				{
				firstColumn.setForeground(table.getForeground());
				secondColumn.setForeground(table.getForeground());
				setBackground(table.getBackground());
				}
			// Unselected cells are transparent so the table's own background shows through them.
			setOpaque(isSelected);

			firstColumn.setFont(table.getFont());
			secondColumn.setFont(table.getFont());

			initValues(value);

			return this;
			}


		// ======================================================================
		// repaint()
		//
		public void repaint(long tm, int x, int y, int width, int height) {}

		// ======================================================================
		// repaint()
		//
		public void repaint(Rectangle r) {}

		// ======================================================================
		// repaint()
		//
		public void repaint() {}

		// ======================================================================
		// firePropertyChange()
		//
		protected void firePropertyChange(String propertyName, Object oldValue, Object newValue)
		{
			// The panel is a stamp reused for every cell, so repaint requests and property events
			// are dropped here. Only "text" changes are passed on, and the boolean overload passes
			// nothing.
			if (propertyName == "text") super.firePropertyChange(propertyName, oldValue, newValue);
			}

		// ======================================================================
		// firePropertyChange()
		//
		public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {}


		// ======================================================================
		// initValues()
		//
		protected void initValues(Object value)
		{
			// A missing or empty array gives two blank labels; a one-element array formats a null
			// time, which getValue turns into "" by default.
			String condition = "";
			String time = "";

			if (value instanceof Object[])
				{
				Object[] values = (Object[])value;
				if (values.length > 0)
					{
					condition = getValue(values[0], 0);
					time = getValue((values.length > 1) ? values[1] : null, 1);
					}
				}

			firstColumn.setText(condition);
			secondColumn.setText(time);
			}

		/**
		 * The default formatting is null to "", anything else its toString; subclasses override it
		 * per column.
		 */
		protected String getValue(Object value, int col) {return value == null ? "" : value.toString();}
		};


	// ======================================================================
	// StatusRenderer
	//
	private static class StatusRenderer
		extends FocusFreeTableCellRenderer
	{
		static final Icon BOLD_ACK_ICON = CUtils.getImageIcon("/com/dalteren/resource/ack16x16_bold.gif");

		private boolean ack;

		StatusRenderer()
		{
			super();
			setHorizontalAlignment(SwingConstants.CENTER);
			}


		// ======================================================================
		// getPreferredSize()
		//
		public Dimension getPreferredSize()
		{
			// Sized from the down-status icon plus 2 pixels; the constructor uses this to fix the
			// status column width.
			return new Dimension(CIMDocHeaderPanel.DOWN_ICON.getIconWidth() + 2, CIMDocHeaderPanel.DOWN_ICON.getIconHeight());
			}

		// ======================================================================
		// getMinimumSize()
		//
		public Dimension getMinimumSize() {return getPreferredSize();}


		// ======================================================================
		// paintComponent()
		// Acknowledged devices are drawn faded with the ack icon on top.
		//
		public void paintComponent(Graphics g)
		{
			// For acknowledged devices the background is filled solid first, and the renderer is
			// made non-opaque for the super call so its background isn't drawn again through the
			// translucent composite. The status icon is then drawn at 35% opacity, the composite
			// is restored, the bold ack icon is drawn at full opacity at the top left, and opacity
			// is reset.
			Composite beforeAck = null;
			boolean isOpaque = isOpaque();

			if (ack)
				{
				if (isOpaque)
					{
					g.setColor(getBackground());
					g.fillRect(0, 0, getWidth(), getHeight());
					setOpaque(false);
					}

				Graphics2D g2 = (Graphics2D)g;
				beforeAck = g2.getComposite();
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.35f));
				}

			super.paintComponent(g);

			if (ack)
				{
				if (beforeAck != null)
					{
					((Graphics2D)g).setComposite(beforeAck);
					}

				BOLD_ACK_ICON.paintIcon(this, g, 0, 0);

				if (isOpaque)
					{
					setOpaque(true);
					}
				}
			}


		// ======================================================================
		// setValue()
		// Negative values mark acknowledged devices.
		//
		protected void setValue(Object value)
		{
			Icon icon;

			if (value instanceof Number)
				{
				int status = ((Number)value).intValue();

				// WideDeviceListTableModel encodes acknowledged status s as -(s+1), so any
				// negative value means acked; status 0 acked becomes -1, distinct from 0.
				ack = status < 0;
				if (ack)
					{
					// This reverses the encoding: -8 becomes -(-8+1) = 7.
					status = -(status + 1);
					}

				icon = CIMDocHeaderPanel.getStatusIcon(status);
				}
			else
				{
				icon = null;
				}

			setIcon(icon);
			}
		};


	// ======================================================================
	// TextTableCellRenderer()
	//	- A focus-free renderer which indents its text.
	//
	private static class TextTableCellRenderer
		extends FocusFreeTableCellRenderer
	{
		TextTableCellRenderer()
		{
			super();
			Border defaultBorder = getBorder();
			// The empty 3-pixel left inset is nested inside any default border, so focus and
			// selection borders still draw outside it.
			Border border = BorderFactory.createEmptyBorder(0, 3, 0, 0); // Indent the text!
			if (defaultBorder != null)
				{
				border = BorderFactory.createCompoundBorder(defaultBorder, border);
				}
			setBorder(border);
			}
		};


	// ======================================================================
	// FocusFreeTableCellRenderer()
	//	- A renderer which never draws the cell focus border.
	//
	private static class FocusFreeTableCellRenderer
		extends GenericTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean usenowhere, int row, int column)
		{
			//
			// Note:  The focus flag is always passed as false so the renderer's
			//	  border is never changed to look like the cell has the focus.
			//
			return super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
			}
		};


	// ======================================================================
	// WideDeviceListTableModel
	//
	private static class WideDeviceListTableModel
		extends ListTableModel
	{
		WideDeviceListTableModel(ListModel list)
		{
			super(list);
			}

		/**
		 * Seven columns, one per column constant; the ListTableModel base provides one row per
		 * list element.
		 */
		public int getColumnCount() {return 7;}

		public String getColumnName(int col)
		{
			String name;
			switch (col)
				{
				case STATUS_COLUMN:
					name = " ";
					break;
				case NAME_COLUMN:
					name = "Name";
					break;
				case CONDITION_COLUMN:
					name = "Condition";
					break;
				case PREV_COND_COLUMN:
					name = "Previous Condition";
					break;
				case PROBE_COLUMN:
					name = "Probe Type";
					break;
				case ADDRESS_COLUMN:
					name = "Address";
					break;
				case MAP_COLUMN:
					name = "Map Name";
					break;
				default:
					name = "";
					break;
				}
			return name;
			}

		public Class getColumnClass(int col)
		{
			Class c;
			switch (col)
				{
				case STATUS_COLUMN:
					// These classes must match the renderers the constructor registered by class.
					c = integerClass != null ? integerClass : (integerClass = classForName("java.lang.Integer"));
					break;
				case CONDITION_COLUMN:
				case PREV_COND_COLUMN:
					c = objectArrayClass != null ? objectArrayClass : (objectArrayClass = classForName("[Ljava.lang.Object;"));
					break;
				default:
					c = stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"));
					break;
				}
			return c;
			}

		public Object getValueAt(int row, int col)
		{
			// The base model returns the row's DeviceListEntry; each column then takes one field
			// from it.
			DeviceListEntry entry = (DeviceListEntry)super.getValueAt(row, col);
			Object value;
			switch (col)
				{
				case STATUS_COLUMN:
					{
					// Acknowledged status s is stored as -(s+1), so status and ack state fit in
					// one Integer; StatusRenderer and StatusComparator both decode it.
					int status = entry.getStatus();
					if (entry.isAcked())
						{
						status = -(status + 1);
						}
					value = new Integer(status);
					}
					break;
				case NAME_COLUMN:
					value = entry.getName();
					break;
				case CONDITION_COLUMN:
					// The condition and its time travel together so the cell can show both and the
					// comparator can sort by time.
					value = new Object[] { entry.getCondition(), new Long(entry.getConditionTime()) };
					break;
				case PREV_COND_COLUMN:
					value = new Object[] { entry.getPreviousCondition(), new Long(entry.getPreviousConditionTime()) };
					break;
				case PROBE_COLUMN:
					value = entry.getProbe();
					break;
				case ADDRESS_COLUMN:
					value = entry.getAddress();
					break;
				case MAP_COLUMN:
					value = entry.getMap();
					break;
				default:
					value = entry;
					break;
				}
			return value;
			}

		public int getRowFor(Object selectedItem)
		{
			int index;
			if (selectedItem == null)
				{
				index = -1;
				}
			else
				{
				// This is a linear equality search over the underlying list; a null item or no
				// match gives -1.
				int size = getRowCount();
				for (index = 0; index < size; index++)
					{
					if (selectedItem.equals(model.getElementAt(index)))
						{
						break;
						}
					}
				if (index == size)
					{
					index = -1;
					}
				}

			return index;
			}
		};


	// ======================================================================
	// DeviceShower
	//
	private static class DeviceShower
		extends WindowAdapter
	{
		private final Object vertexID;

		DeviceShower(Object vertexID)
		{
			this.vertexID = vertexID;
			}

		// ======================================================================
		// windowOpened()
		//
		public void windowOpened(WindowEvent evt)
		{
			// This fires once the map window opens, so the device can be selected there as soon as
			// the map is enabled.
			Map mapptr = ((CIMDocFrame)evt.getSource()).getMap();
			if (mapptr != null && mapptr.isEnabled())
				{
				showDevice(mapptr, vertexID);
				}
			}
		};

	//
	// ======================================================================

	static Class objectArrayClass;
	/**
	 * Lazily resolved Class objects shared by the constructor and getColumnClass; a race can only
	 * resolve the same class twice.
	 */
	static Class stringClass;
	static Class integerClass;

	static Class classForName(String name)
	{
		try
			{
			return Class.forName(name);
			}
		catch (ClassNotFoundException ex)
			{
			// A failed lookup of these core classes becomes an Error, so callers need no
			// checked-exception handling.
			throw new NoClassDefFoundError(ex.getMessage());
			}
		}
	};
