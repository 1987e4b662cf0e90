package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.swing.TableSorter;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.InvalidLoginException;
import com.dalteren.net.SocketFactory;
import com.dalteren.slp.ServiceURL;
import com.dalteren.util.AbstractComparator;
import com.dalteren.util.ThreadPool;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.MouseInputListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTableUI;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreeNode;

public class Chooser extends com.dalteren.gui.swing.CGenericFrame {
	private static final Object INSTANTIATION_LOCK = new Object();

	protected static Chooser chooser;
	protected static MapEntryOpener opener;
	protected MapTableModel mapTableModel;
	protected com.dalteren.gui.swing.treetable.ListTreeTable multilist;
	protected com.dalteren.gui.swing.CGenericButton edit, open;
	protected JButton removeButton;
	protected Action openAction;
	private Action windowAction;
	protected Chooser() {
		super();

		// Option panes shown with a null parent use this frame as their owner.
		JOptionPane.setRootFrame(this);
	}

	protected void init() {
		// The close box does nothing by itself; closing is left to listeners.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setTitle("InterMapper Servers");

		//{{{	"Backdrop"
		JPanel content = new JPanel(new BorderLayout(5, 5));
		final ServerList list = initServerList(new ServerList());
		//}}}	"Backdrop"

		//{{{	Scrolling map list
		open = new com.dalteren.gui.swing.CGenericButton("Open");
		edit = new com.dalteren.gui.swing.CGenericButton("Edit...");
		JScrollPane scroll = new JScrollPane(multilist =
				new com.dalteren.gui.swing.treetable.ListTreeTable(mapTableModel =
				new MapTableModel(list)));
		// Column order: 0 server/map tree, 1 user. The tree column orders maps by name and
		// servers by server name.
		final Comparator maps = new MapComparator(), servers = new ServerComparator();
		Comparator tree = (o1, o2) -> {
			int diff = maps.compare(o1, o2);
			return (diff != 0 ? diff : servers.compare(o1, o2));
		};
		multilist.setColumnComparators(new Comparator[] {
				tree, new UserComparator() });
		multilist.setUI(new AltSelectionTableUI());
		// The popup of the server list, built from the table's action map.
		multilist.setContextMenuResourcePrefix("serverlist_context");
		multilist.setDragEnabled(true);
		multilist.setTransferHandler(new ServiceURLTransferHandler());
		initServiceLocation(list);

		openAction = new OpenAction(multilist);
		multilist.addActionListener(openAction);
		//{{{	Installing Cell renderers
		// Column 0 is drawn by the tree; the other columns by the nodes themselves.
		TableColumnModel cm = multilist.getColumnModel();
		DefaultRenderer r = new DefaultRenderer();
		for (int i = 1;i < cm.getColumnCount();i++) {
			cm.getColumn(i).setCellRenderer(r);
		}
		//}}}	Installing Cell renderers
		multilist.setSortedColumn(MapTableModel.MAP_COL);

		//{{{	Edit Panel
		com.dalteren.gui.swing.ListToolBar toolbar = new com.dalteren.gui.swing.ListToolBar();
		removeButton = toolbar.addButton(com.dalteren.gui.swing.IconFactory.getRemoveIcon());
		Container buttons = Box.createHorizontalBox();
		buttons.add(toolbar);
		buttons.add(edit);
		edit.setVisible(false);
		buttons.add(Box.createHorizontalGlue());
		buttons.add(open);
		content.add(scroll, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		//}}}	Edit Panel

		//{{{	Distribution panel
		content.setBorder(BorderFactory.createEmptyBorder(6, 6,
				CUtils.isMac ? 16 : 6, 6));
		setContentPane(content);
		getRootPane().setDefaultButton(open);
		// Must come last: installActions reads multilist, mapTableModel and openAction, so these
		// must be assigned before the menu bar is built.
		installActions(openAction);
		addToolbarAddButton(toolbar);
		// Menus are built on the event thread; the chooser may be created on another one.
		if (SwingUtilities.isEventDispatchThread()) {
			resetMenuBar(getActionMap());
		} else {
			SwingUtilities.invokeLater(() -> resetMenuBar(getActionMap()));
		}
		//}}}	Distribution panel
	}

	/**
	 * extending this method allows multiple ServerLists to be combined
	 */
	protected ServerList initServerList(ServerList list) {
		DualServerList retval = new DualServerList(list);
		list.loadServers();
		return (retval);
	}

	/**
	 * The + button of the list's tool bar adds a server.
	 */
	protected JButton addToolbarAddButton(com.dalteren.gui.swing.ListToolBar toolbar) {
		JButton button = toolbar.addButton(com.dalteren.gui.swing.IconFactory.getAddIcon(), 0);
		Action action = getActionMap().get("add-server");
		if (action != null) {
			// setAction replaces the button's icon and text with the action's, so the originals
			// are kept.
			Icon icon = button.getIcon();
			String text = button.getText();
			button.setAction(action);
			button.setIcon(icon);
			button.setText(text);
		}
		return (button);
	}

	public ActionMap getActionMap() {
		// The frame's own actions are added only on the call that finds actionmap null.
		boolean create = (actionmap == null);
		ActionMap actions = super.getActionMap();
		if (create) {
			addAction(windowAction(), actions);
			addAction(CIMDocFrame.loadShortcutAction, actions);
			addAction(CIMDocFrame.RECENT_MAPS_ACTION, actions);
			addAction(CIMDocFrame.aboutAction, actions);
			addAction(CIMDocFrame.showWelcomeAction, actions);
			addAction(CIMDocFrame.gettingStartedAction, actions);
			addAction(CIMDocFrame.registerAction, actions);
			//{{{	sound
			addAction(com.dalteren.intermapper.action.ToggleSoundAction.SOUND_ACTION, actions);
			//}}}	/sound
		}
		return (actions);
	}

	/**
	 * The application's actions that other windows put in their menu bars: this window's entry of
	 * the window list, the shortcut, about, welcome, help, registration and sound actions, and
	 * adding and removing servers. Actions of a single frame, such as closing it, stay out.
	 */
	public ActionMap getDefaultActions(Component c) {
		ActionMap defaults = new ActionMap();
		addAction(windowAction(), defaults);
		addAction(CIMDocFrame.loadShortcutAction, defaults);
		addAction(CIMDocFrame.RECENT_MAPS_ACTION, defaults);
		addAction(CIMDocFrame.aboutAction, defaults);
		addAction(CIMDocFrame.showWelcomeAction, defaults);
		addAction(CIMDocFrame.gettingStartedAction, defaults);
		addAction(CIMDocFrame.registerAction, defaults);
		addAction(com.dalteren.intermapper.action.ToggleSoundAction.SOUND_ACTION, defaults);
		ActionMap actions = getActionMap();
		addAction(actions.get("add-server"), defaults);
		addAction(actions.get("remove-server"), defaults);
		return (defaults);
	}

	public void resetMenuBar(ActionMap actions) {
		setMenuBar(new com.dalteren.gui.swing.MenuBuilder(actions, "serverlist",
				"com/dalteren/resource/menu", "com/dalteren/resource/menu_default"));
	}

	protected Action createEditServerAction(JTable table, ServerList servers) {
		return (new EditServerAction(table, servers));
	}

	/**
	 * Puts the server list's actions in this window's action map. The table's context menu and
	 * the menu bar take them from there.
	 */
	protected void installActions(Action openAction) {
		ActionMap actionlist = getActionMap();
		// The table's context menu finds these actions through its action map, which now falls
		// back on this window's map and then on the table UI's.
		ActionMap tableActions = multilist.getActionMap();
		actionlist.setParent(tableActions.getParent());
		tableActions.setParent(actionlist);

		//{{{	CreateMap
		CreateMapAction a = new CreateMapAction(multilist);
		addAction(a, actionlist);
		//}}}	CreateMap

		//{{{	Open Map
		final com.dalteren.gui.swing.action.ButtonMouseAction open = new com.dalteren.gui.swing.action.ButtonMouseAction(
				"Open");
		this.open.addMouseListener(open);
		this.open.setAction(openAction);
		this.open.addActionListener(open);

		open.setAction((AbstractAction) openAction);
		// From here on, openAction names the ButtonMouseAction rather than the field. The menu and
		// popup get the button's action, which forwards to the field's OpenAction.
		openAction = open;
		addAction(openAction, actionlist);
		//}}}	Open Map

		//{{{	Add Server
		final ServerList serverlist;
		ServerList list = mapTableModel.getServerList();
		if (list instanceof DualServerList) {
			// Add, edit and remove act on the parent list rather than on the DualServerList
			// wrapper the model shows.
			list = ((DualServerList) list).getParent();
		}
		serverlist = list;
		Action addserver = new AddServerAction(multilist, serverlist);
		addAction(addserver, actionlist);
		//}}}	Add Server

		//{{{	Edit Server... / Remove Server...

		//{{{	edit-server
		Action editservercontent = createEditServerAction(multilist, serverlist);
		addAction(editservercontent, actionlist);
		//}}}	edit-server

		Action removeservercontent = new RemoveServerAction(multilist, serverlist);
		addAction(removeservercontent, actionlist);
		Icon icon = removeButton.getIcon();
		String text = removeButton.getText();
		removeButton.setAction(removeservercontent);
		removeButton.setIcon(icon);
		removeButton.setText(text);
		//}}}	Edit Server... / Remove Server...

		//{{{	Save Shortcut
		//{{{	saveshortcut
		Action saveshortcutcontent = new SaveShortcutAction(this, multilist);
		addAction(saveshortcutcontent, actionlist);
		//}}}	saveshortcut
		//}}}	Save Shortcut

		//{{{	Import / Export Map
		//{{{	import-map
		Action importmap = new ImportMapAction(multilist);
		addAction(importmap, actionlist);
		addAction(new ImportDataAction(multilist), actionlist);
		addAction(new ImportProbeAction(multilist), actionlist);
		addAction(new ImportMIBAction(multilist), actionlist);
		//}}}	import-map

		//{{{	export-map
		Action exportmap = new ExportMapAction(multilist);
		addAction(exportmap, actionlist);
		//}}}	export-map
		//}}}	Import / Export Map

		addAction(new OpenDeviceListAction(multilist), actionlist);
		// The Server menu's Reload Probes; the console puts its own wrapped copy in its place.
		addAction(new Console.ReloadProbesAction(multilist), actionlist);
		addAction(new DisableMapAction(multilist), actionlist);

		//{{{	Login / Logout
		//{{{	login
		Action login = new LoginAction(multilist);
		addAction(login, actionlist);
		//}}}	login

		//{{{	logout
		Action logout = new LogoutAction(multilist);
		addAction(logout, actionlist);
		//}}}	logout
		//}}}	Login / Logout

		//{{{	Edit Server Settings
		if (MapFactory.hasEditableMaps()) {
			//{{{	edit-server-settings
			Action editserverspecs = new EditServerSettingsAction(multilist);
			addAction(editserverspecs, actionlist);
			//}}}	edit-server-settings
		}
		//}}}	Edit Server Settings

		//{{{	stop-opening / cancel login

		//{{{	login-cancel
		Action loginCancelAction = new LoginCancelAction(multilist);
		addAction(loginCancelAction, actionlist);
		SwingUtilities.getRootPane(this).registerKeyboardAction(loginCancelAction,
				//{{{	Keystroke : Stop Opening
				KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD,
				com.dalteren.gui.swing.MenuBuilder.META_KEY), JComponent.WHEN_IN_FOCUSED_WINDOW);
				//}}}	Keystroke : Stop Opening

		//}}}	login-cancel
		//}}}	stop-opening / cancel login

		//{{{	Select All
		//{{{	selectAllAction
		Action selectAllAction = new AbstractAction("select-all") {
			public void actionPerformed(ActionEvent e) {
				multilist.selectAll();
			}
		};
		addAction(selectAllAction, actionlist);
		//}}}	selectAllAction
		//}}}	Select All
	}

	public static void createChooser() {
		synchronized (INSTANTIATION_LOCK) {
			// The chooser is created only once. The console subclass is loaded by name when the
			// system property imremote.console is true.
			if (chooser == null) {
				try {
					if (isConsole()) {
						chooser = (Chooser) Class.forName(
								"com.dalteren.intermapper.Console").newInstance();
					} else {
						chooser = new Chooser();
					}
				} catch (ClassNotFoundException cnfe) {
					cnfe.printStackTrace();
				} catch (InstantiationException ie) {
					ie.printStackTrace();
				} catch (IllegalAccessException iae) {
					iae.printStackTrace();
				} catch (Throwable t) {
					t.printStackTrace();
				} finally {
					// Waiters wake even when creation failed. chooser then stays null, so they
					// wait again.
					INSTANTIATION_LOCK.notifyAll();
				}
			}
		}
	}

	public static void blockUntilCreated() {
		synchronized (INSTANTIATION_LOCK) {
			// Loops because wait can return early. Interrupts are swallowed and waiting continues.
			while (chooser == null) {
				try {
					INSTANTIATION_LOCK.wait();
				} catch (InterruptedException ie) {
				}
			}
		}
	}

	/**
	 * The chooser, or null while it is not created yet.
	 */
	public static Chooser getInstanceNonBlocking() {
		return (chooser);
	}

	/**
	 * Waits until the chooser is created.
	 */
	public static Chooser getInstanceBlocking() {
		blockUntilCreated();
		return (chooser);
	}

	/**
	 * Opens what the server list opens at start-up. The remote client keeps no list of its own;
	 * the console opens its local server.
	 */
	public void autoOpen() {
	}

	protected void showImpl() {
		boolean showing = isVisible();
		super.showImpl();
		if (!showing) {
			// Focus and selection are reset only when the window goes from hidden to shown.
			multilist.requestFocus();
			multilist.clearSelection();
		}
	}

	public void dispose() {
		super.dispose();
		// Fields are nulled after disposal so a repeated dispose skips them.
		if (null != mapTableModel) {
			mapTableModel.dispose();
			mapTableModel = null;
		}
		multilist = null;
	}

	/**
	 * The window list gets getWindowAction from the other windows' action maps rather than a
	 * ToFrontAction, which is disabled while the window is hidden.
	 */
	protected boolean isDocumentWindow() {
		return (false);
	}

	/**
	 * The Window menu's entry for the server list: always enabled, so it can show the list
	 * when it is hidden. Null until the chooser exists.
	 */
	public static Action getWindowAction() {
		Chooser c = chooser;
		return (c != null ? c.windowAction() : null);
	}

	private synchronized Action windowAction() {
		if (windowAction == null) {
			windowAction = new WindowAction();
		}
		return (windowAction);
	}

	private final class WindowAction extends AbstractAction implements Comparable<Action> {
		WindowAction() {
			super(getTitle());
		}

		public void actionPerformed(ActionEvent e) {
			Chooser.display();
			Chooser.this.toFront();
		}

		public int compareTo(Action o) {
			// Sorts this action before other window actions.
			return (o == this ? 0 : -1);
		}
	}

	/**
	 * Iconifies the chooser if it is showing, and returns its former state for restoreChooser,
	 * or -1 when nothing was changed.
	 */
	public static int minimizeChooser() {
		Chooser c = chooser;
		int state = -1;
		if (c != null && c.isShowing()) {
			state = c.getState();
			c.setState(Frame.ICONIFIED);
		}
		return (state);
	}

	public static void restoreChooser(int state) {
		Chooser c = chooser;
		if (c != null && state >= 0) {
			c.setState(state);
		}
	}

	/**
	 * De-iconifies the chooser if it is showing, so it can own a dialog; null when it is not
	 * showing.
	 */
	public static Chooser ensureNormalIfShowing() {
		Chooser c = chooser;
		if (c == null || !c.isShowing()) {
			return (null);
		}
		if (c.getState() != Frame.NORMAL) {
			c.setState(Frame.NORMAL);
		}
		return (c);
	}
	private static Class stringClass;
	private static Class serverListClass;

	/**
	 * Service location is loaded by reflection so that it is optional. Any failure, including in
	 * SLPController, is ignored and no listener is added.
	 */
	protected void initServiceLocation(ServerList list) {
		try {
			Class sl = Class.forName("com.dalteren.slp.ServiceLocator");
			Method m = sl.getMethod("getInstance", new Class[] {
					stringClass == null ? (stringClass = classForName("java.lang.String")) :
					stringClass,
					serverListClass == null ?
							(serverListClass = classForName("com.dalteren.intermapper.ServerList"))
							: serverListClass });
			// Static getInstance(String, ServerList) is called with the service type and this
			// window's list.
			m.invoke(null, new Object[] { "service:intermapper", list });
			addWindowListener((WindowListener) Class.forName(
					"com.dalteren.intermapper.SLPController").newInstance());
		} catch (Throwable t) {
		}
	}

	public static void display() {
		// Requires createChooser to have succeeded.
		chooser.displayImpl();
	}

	protected void displayImpl() {
		setVisible(true);
	}

	public static Frame getFrame() {
		return (chooser);
	}

	public static void openURL(String url) {
		openURL(url, null);
	}

	public static void openURL(String url, Component component) {
		CDebug.info("openURL", "URL: " + url);

		String error = null;

		try {
			new URL(url);	//	validate url syntax

			try {
				BrowserLauncher.openURL(url);
			} catch (Exception ioe) {
				error = ioe.getMessage();
			}
		} catch (MalformedURLException mue) {
			if (url.toLowerCase().
					startsWith("intermapper".toLowerCase()
					+ "://")) {
				ThreadPool.runDaemon(new ServerOpener(url,
						component), url);
				// Returns with error still null, so the finally block shows no dialog.
				return;
			}
			error = mue.getMessage();
		} finally {
			if (null != error) {
				CDebug.showErrorDialogLater(component,
						"Unable to open " + url, error,
						"Browser Error",
						JOptionPane.WARNING_MESSAGE);
			}
		}
	}

	public static CIMDocFrame openMap(
			String server,
			int port,
			String mapname,
			Object id) {
		return ((CIMDocFrame) open(null, server, port, null, mapname, id, null, null, false));
	}

	/**
	 * With a listener, a server that is not open yet is opened in the background and null is
	 * returned; the listener hears of it, with the server node as source, once it is open.
	 */
	public static CIMDocFrame openMap(
			String server,
			int port,
			String mapname,
			Object id,
			ChangeListener listener,
			Component component) {
		return ((CIMDocFrame) open(null, server, port, null, mapname, id, component, listener, false));
	}

	/**
	 * As above, logging in as user; vertexID, if given, is shown once the map is open, and
	 * fireEvent tells the listener also when the server was open already.
	 */
	public static CIMDocFrame openMap(
			String hostname,
			String server,
			int port,
			User user,
			String mapname,
			Object id,
			ChangeListener listener,
			Component component,
			Object vertexID,
			boolean fireEvent) {
		CIMDocFrame frame = (CIMDocFrame) open(hostname, server, port, user, mapname, id,
				component, listener, fireEvent);
		if (frame != null && vertexID != null) {
			frame.showVertex(vertexID);
		}
		return (frame);
	}

	public static AbstractIMNode openServer(
			String server,
			int port) {
		return (openServer(server, port, null, null));
	}

	public static AbstractIMNode openServer(
			String server,
			int port,
			Component component) {
		return (openServer(server, port, null, null, component));
	}

	public static AbstractIMNode openServer(
			String server,
			int port,
			String user,
			String pass) {
		return (openServer(server, port, user, pass, null));
	}

	public static AbstractIMNode openServer(
			String server,
			int port,
			String user,
			String pass,
			Component component) {
		return ((AbstractIMNode) open(null, server, port, toUser(user, pass), null, null,
				component, null, false));
	}

	public static AbstractIMNode openServer(
			String hostname,
			String server,
			int port,
			String user,
			String pass,
			ChangeListener listener) {
		return ((AbstractIMNode) open(hostname, server, port, toUser(user, pass), null, null,
				null, listener, false));
	}

	public static AbstractIMNode openServer(
			String hostname,
			String server,
			int port,
			User user,
			Component component,
			ChangeListener listener) {
		return ((AbstractIMNode) open(hostname, server, port, user, null, null, component,
				listener, false));
	}

	private static User toUser(String user, String pass) {
		return (user != null ? new User(user, pass) : null);
	}

	/**
	 * Opens the device list of a server that is open already.
	 */
	public static void openDeviceList(String server, int port) {
		AbstractIMNode node = chooser.mapTableModel.findServer(server, port);
		IMConnection connection = (node != null ? node.getConnection() : null);
		if (connection != null && node.isOpen()) {
			com.dalteren.intermapper.action.OpenDeviceListAction.openDeviceList(connection);
		}
	}

	/**
	 * Redraws the row of the server's detection map.
	 */
	public void refreshDetectionMap(String server) {
		MapNode node = mapTableModel.findDetectionMap(server);
		if (node != null) {
			mapTableModel.refreshMap(node);
		}
	}

	private static Object open(
			final String hostname,
			final String server,
			final int port,
			final User user,
			final String mapname,
			final Object id,
			final Component component,
			final ChangeListener listener,
			boolean fireEvent) {
		if (listener != null) {
			AbstractIMNode node = chooser.mapTableModel.findServer(server, port);
			if (node == null || !node.isOpen()) {
				// The server is opened off the caller's thread; the listener hears of it later.
				ThreadPool.runDaemon(new Runnable() {
					public void run() {
						Object opened = open(hostname, server, port, user, mapname, id, component);
						// The listener may open maps on the event thread, which doesn't wait for
						// the map list, so it is told once the list is in.
						if (opened instanceof ServerNode) {
							ServerNode node = (ServerNode) opened;
							// The node opens, and the list is asked for, once the login is through on
							// the connection's own thread.
							for (int i = 0; i < 300 && (!node.isOpen()
									|| node.getUser() == null || !node.getUser().mapListOpen()); i++) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									break;
								}
							}
							node.waitForMapList();
						}
						fireServerChanged(server, port, listener);
					}
				}, "Open " + server);
				return (null);
			}
		}
		Object ret = open(hostname, server, port, user, mapname, id, component);
		if (listener != null && fireEvent) {
			fireServerChanged(server, port, listener);
		}
		return (ret);
	}

	private static void fireServerChanged(String server, int port, final ChangeListener listener) {
		final AbstractIMNode node = chooser.mapTableModel.findServer(server, port);
		if (node != null) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					listener.stateChanged(new ChangeEvent(node));
				}
			});
		}
	}

	private static Object open(
			String hostname,
			String server,
			int port,
			User user,
			String mapname,
			Object id,
			Component component) {
		AbstractIMNode ln = null;
		Object ret = null;
		try {
			SocketFactory.checkConnect(server, port);
			ln = chooser.mapTableModel.findServer(server, port);
			// Opening a server node that is open already shows its settings, so an open server is
			// returned as it is.
			if (ln == null || !ln.isOpen()) {
				ln = chooser.mapTableModel.openServer(hostname, server, port, user);
			}
			// With a map name or id, the map is opened too and its result is returned instead of
			// the server node. The result is null when the connection or the map's opening fails.
			if (ln != null && (mapname != null || id != null)) {
				ret = chooser.mapTableModel.openMap(ln, mapname, id);
			} else {
				ret = ln;
			}
		} catch (Throwable ioe) {
			if (!handleConnectionException(component, ioe, server, server, port)) {
				String error = ioe.getMessage();
				if (error == "Authentication required for this server.") {
					error = null;
				} else {
					ioe.printStackTrace();
					if (error == null) {
						if (ln == null) {
							error = "An error of type '" +
									ioe.getClass().getName() +
									"' occured.";
						} else {
							if (mapname == null) {
								mapname = String.valueOf(id);
							}

							error = "An error occurred while opening " +
									server + " : " +
									mapname + ".";
						}
					}
				}

				if (error != null) {
					// With no map name, the id is shown instead. For example, id 42 gives "42",
					// and a null id gives "null".
					if (mapname == null) {
						mapname = String.valueOf(id);
					}

					if (ln == null) {
						CDebug.showErrorDialogLater(component, "Cannot connect to " + server + ".", error, server,
								JOptionPane.ERROR_MESSAGE);
					} else {
						CDebug.showErrorDialogLater(component, "Unable to open " + mapname, error, server,
								JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		}
		return (ret);
	}

	//{{{	handleConnectionException
	public static boolean handleConnectionException(Throwable t, String server) {
		return (handleConnectionException(null, t, server));
	}

	public static boolean handleConnectionException(
			Component component,
			Throwable t,
			String server) {
		return (handleConnectionException(component, t, server, null, -1));
	}

	/**
	 * With the server's address, a refused connection is examined by checkConnection, whose
	 * reason and title replace the plain message.
	 */
	public static boolean handleConnectionException(
			Component component,
			Throwable t,
			String server,
			String address,
			int port) {
		String error = null;
		String title = null;
		// Login failures are tested first and get their own "Cannot login" title.
		if (t instanceof InvalidLoginException) {
			error = t.getMessage();
			if (error == "Authentication required for this server.") {
				error = null;
			} else {
				title = "Cannot login to '" + server + "'.";
			}
		} else {
			if (t instanceof ConnectException) {
				error = "Connection failure.";
			} else {
				if (t instanceof NoRouteToHostException) {
					error = "No route to host.";
				} else {
					if (t instanceof UnknownHostException) {
						error = "Unknown host.";
					} else {
						// ConnectException, NoRouteToHostException and UnknownHostException are
						// all IOExceptions, so they must be tested before this generic branch to
						// get their fixed messages.
						if (t instanceof IOException) {
							error = t.getMessage();
						}
					}
				}
			}
		}

		// Returns true only when a dialog was shown. An IOException with no message and any other
		// throwable return false, leaving the caller to report it.
		boolean result = (error != null);
		if (result) {
			if (title == null) {
				title = "Cannot connect to '" + server + "'.";
			}
			Chooser c = chooser;
			if (c != null && address != null && t instanceof ConnectException) {
				String[] args = new String[2];
				c.checkConnection(address, server, port, args);
				if (args[1] != null) {
					title = args[1];
					error = (args[0] != null ? args[0] : error);
				}
			}
			if (c != null) {
				c.showError(component, error, title, server, t);
			} else {
				CDebug.showErrorDialog(component, title, error, server,
						JOptionPane.WARNING_MESSAGE);
			}
		}
		return (result);
	}

	/**
	 * Looks for a cause of a refused connection to the server at host and port. args[0] receives
	 * the reason and args[1] the title, both null when no cause is known, as for any remote
	 * server.
	 */
	protected void checkConnection(String host, String hostname, int port, String[] args) {
		if (args != null) {
			args[0] = null;
			args[1] = null;
		}
	}

	/**
	 * Shows a connection error: title is the status line, reason the details, msg the dialog's
	 * title.
	 */
	protected void showError(Component comp, String reason, String title, String msg, Throwable t) {
		CDebug.showErrorDialog(comp, title, reason, msg, JOptionPane.WARNING_MESSAGE);
	}

	public static AbstractIMNode findEntry(
			String url,
			Object map) {
		ServiceURL surl = new ServiceURL(url, false, false);
		AbstractIMNode node = chooser.mapTableModel.findServer(surl.getAddress(), surl.getPort());
		if (node != null && map != null) {
			node = chooser.mapTableModel.findMap(node, null, map, false);
		}
		return (node);
	}

	public static void openEntries(
			AbstractIMNode[] entries,
			boolean servermaps) {
		// The shared opener is reused only when idle. Otherwise a new one takes the entries so a
		// running open is not disturbed.
		if (opener == null || opener.isBusy()) {
			opener = new MapEntryOpener(entries, servermaps);
		} else {
			opener.setEntries(entries, servermaps);
		}

		ThreadPool.runDaemon(opener, "Open chooser selections");
	}

	protected static final boolean isConsole() {
		return (Boolean.getBoolean("imremote.console"));
	}

	/**
	 * A missing class becomes an unchecked NoClassDefFoundError.
	 */
	static Class classForName(String name) {
		try {
			return (Class.forName(name));
		} catch (ClassNotFoundException cnfe) {
			throw (new NoClassDefFoundError(cnfe.getMessage()));
		}
	}

	private static final class DefaultRenderer extends DefaultTableCellRenderer {
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {

			Component c = null;
			if (value != null) {
				// Table values are MapTreeNodes. A node may supply its own component; otherwise
				// the default label shows the value the node supplies.
				MapTreeNode node = (MapTreeNode) value;
				c = node.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if (c == null) {
					// The fallback passes hasFocus as false, so no focus border is drawn.
					c = super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
					setValue(node.getTableCellRendererValue(c, table, isSelected, column));
				}
			} else {
				CDebug.warn(null,
						new StringBuffer("NULL value in DefaultRenderer.getTableCellRendererComponent from ").
								append(row). append(", ").append(column).
								append("\n\tTable has ").
								append(table.getRowCount()). append(" rows. ").
								append(table.getValueAt(row, column)).
								toString());
			}

			// Returns null after logging when the cell value is null.
			return (c);
		}
	}

	protected static class OpenAction extends SelectionAction {
		OpenAction(JTable list) {
			super("open-map", list);
		}
		public void actionPerformed(ActionEvent ae) {
			if (table.getSelectedRowCount() > 0) {
				doAction(table.getSelectedRows(), ae.getModifiers());
			}
		}

		protected void doAction(int[] index) {
			doAction(index, 0);
		}

		protected boolean isEnabled(AbstractIMNode entry) {
			return (!entry.isOpening());
		}

		synchronized private void doAction(int[] index, int modifiers) {
			Window window = SwingUtilities.windowForComponent(table);
			window.setCursor(com.dalteren.gui.swing.CGenericFrame.DEFAULT_WAIT_CURSOR);
			AbstractIMNode[] selection = new AbstractIMNode[index.length];
			for (int i = 0; i < index.length; i++) {
				AbstractIMNode node = (AbstractIMNode) table.getValueAt(index[i], 0);
				// Rows already opening leave null holes, which MapEntryOpener skips.
				if (node != null && !node.isOpening()) {
					selection[i] = node;
				}
			}
			// Alt held while opening requests a recursive open.
			openEntries(selection, (modifiers & ActionEvent.ALT_MASK) != 0);
			window.setCursor(Cursor.getDefaultCursor());
		}
	}

	protected abstract static class TableSelectionAction extends SelectionAction
			implements TableModelListener {

		/**
		 * Also recomputes enablement when table data changes, for example when a node finishes
		 * opening, not only when the selection changes.
		 */
		TableSelectionAction(String name, JTable table) {
			super(name, table);
			table.getModel().addTableModelListener(this);
		}

		public void tableChanged(TableModelEvent e) {
			enableAction();
		}
	}

	/**
	 * An action on the rows selected in the server list, enabled when a selected node passes
	 * isEnabled.
	 */
	protected abstract static class SelectionAction extends com.dalteren.gui.swing.action.TableSelectionAction
			implements Runnable {
		/**
		 * Runs enableAction before any subclass constructor body. isEnabled overrides must
		 * therefore not depend on subclass fields.
		 */
		SelectionAction(String name, JTable table) {
			super(name, table);
			enableAction();
		}

		/**
		 * Enabling re-checks the selected nodes; disabling always applies.
		 */
		public void setEnabled(boolean enabled) {
			if (enabled) {
				enableAction();
			} else {
				setEnabledImpl(false);
			}
		}

		public void actionPerformed(ActionEvent ae) {
			if (table.getSelectedRowCount() > 0) {
				doAction(table.getSelectedRows());
			}
		}

		public void valueChanged(ListSelectionEvent lse) {
			// Enablement is always recomputed on the event dispatch thread, even when the
			// selection changes on another thread.
			if (SwingUtilities.isEventDispatchThread()) {
				run();
			} else {
				SwingUtilities.invokeLater(this);
			}
		}

		public void run() {
			enableAction();
		}

		protected abstract void doAction(int[] index);
		protected abstract boolean isEnabled(AbstractIMNode entry);

		protected void enableAction() {
			// Enabled when at least one selected, non-null row passes isEnabled. The scan stops at
			// the first one that does.
			boolean enabled = (table.getSelectedRowCount() > 0);
			if (enabled) {
				int[] selection = table.getSelectedRows();
				enabled = false;
				for (int i = 0; !enabled && i < selection.length; i++) {
					AbstractIMNode node = (AbstractIMNode) table.getValueAt(selection[i], 0);
					if (node != null) {
						enabled = isEnabled(node);
					}
				}
			}

			if (enabled != isEnabled()) {
				setEnabledImpl(enabled);
			}
		}
	}

	/**
	 * Logs in to the servers of the selected entries.
	 */
	protected static class LoginAction extends TableSelectionAction {
		protected LoginRunner loginRunner;
		public LoginAction(JTable list) {
			super("login", list);
		}

		protected void doAction(int[] index) {
			AbstractIMNode[] selection = new AbstractIMNode[index.length];
			for (int i = 0; i < index.length; i++) {
				AbstractIMNode node = (AbstractIMNode) table.getValueAt(index[i], 0);
				if (node != null && !node.isOpening()) {
					selection[i] = node;
				}
			}
			// Nothing happens when the first selected row is missing or already opening, even if
			// later rows are valid.
			if (selection[0] != null) {
				// A single selection that refuses login only beeps. With several selections, the
				// runner checks entries[0] itself.
				if (selection.length == 1 && !selection[0].loginAllowed()) {
					table.getToolkit().beep();
				} else {
					// A runner still in use is never handed new entries; a fresh one is made
					// instead.
					if (loginRunner == null || loginRunner.isBusy()) {
						loginRunner = new LoginRunner(selection);
					} else {
						loginRunner.setEntries(selection);
					}

					ThreadPool.runDaemon(loginRunner, "Login to chooser selections");
				}
			}
		}

		protected boolean isEnabled(AbstractIMNode entry) {
			return (!entry.isOpening());
		}
	}

	/**
	 * Opens the server settings for the servers of the selected entries.
	 */
	protected static class EditServerSettingsAction extends TableSelectionAction {
		protected ServerSettingsOpener opener;
		public EditServerSettingsAction(JTable list) {
			super("edit-server-settings", list);
		}

		protected void doAction(int[] index) {
			AbstractIMNode[] selection = new AbstractIMNode[index.length];
			for (int i = 0; i < index.length; i++) {
				AbstractIMNode node = (AbstractIMNode) table.getValueAt(index[i], 0);
				if (node != null && !node.isOpening()) {
					selection[i] = node;
				}
			}
			if (selection[0] != null) {
				if (opener == null || opener.isBusy()) {
					opener = new ServerSettingsOpener(selection);
				} else {
					opener.setEntries(selection);
				}

				ThreadPool.runDaemon(opener, "Edit server settings");
			}
		}

		protected boolean isEnabled(AbstractIMNode entry) {
			return (!entry.isOpening());
		}
	}

	/**
	 * Attempts to log out selected entries and disables logout button until,
	 * once again, a valid selection is made.
	 */
	protected static class LogoutAction extends SelectionAction {
		protected LogoutRunner logoutRunner;
		public LogoutAction(JTable list) {
			super("logout", list);
		}

		protected void doAction(int[] selection) {
			AbstractIMNode[] index = new AbstractIMNode[selection.length];
			for (int i = 0; i < selection.length; i++) {
				index[i] = ((AbstractIMNode)
						table.getValueAt(selection[i], 0));
			}

			if (logoutRunner == null || logoutRunner.isBusy()) {
				logoutRunner = new LogoutRunner(index);
			} else {
				logoutRunner.setEntries(index);
			}

			ThreadPool.runDaemon(logoutRunner, "Logout of chooser selections");
		}

		protected boolean isEnabled(AbstractIMNode entry) {
			return (entry.isConnected());
		}

		protected void enableAction() {
			// Unlike the base rule, every selected non-null entry must be connected.
			boolean enabled = (table.getSelectedRowCount() > 0);
			if (enabled) {
				int[] rows = table.getSelectedRows();
				try {
					for (int i = 0; enabled && i < rows.length; i++) {
						AbstractIMNode entry = (AbstractIMNode)
								table.getValueAt(rows[i], 0);
						if (entry != null) {
							enabled = isEnabled(entry);
						}
					}
				} catch (IndexOutOfBoundsException IOOBE) {
					SwingUtilities.invokeLater(this);
					return;
				}
			}

			if (enabled != isEnabled()) {
				setEnabledImpl(enabled);
			}
		}
	}

	/**
	 * Logs in to the servers of the entries, starting a separate runner
	 * for each further server.
	 */
	protected static class LoginRunner extends MapEntryOpener implements ActionListener {
		public LoginRunner(AbstractIMNode[] map) {
			this("Login to ", map);
		}

		protected LoginRunner(String prefix, AbstractIMNode[] entries) {
			super(prefix);
			setEntries(entries);
		}

		public void run() {
			AbstractIMNode node = entries[0];

			// Nothing resets running on this path, so isBusy stays true and the next action builds
			// a new runner.
			if (!node.loginAllowed()) {
				return;
			}

			LoginDialog.
					getUserAndPass(chooser, chooser,
					"Login to " + node.getServer(), node.getUser(), this);
		}

		public void setEntries(AbstractIMNode[] entries) {
			if (entries != null) {
				running = true;

				// Each further server gets its own LoginRunner, started at once: one runner per
				// distinct ServiceURL, compared with equals. All its entries are nulled here, so
				// this runner acts only on entries[0]. entries[0] must be non-null.
				if (entries.length > 1) {
					ArrayList urls = new ArrayList(10);
					ServiceURL url = entries[0].getURL();
					for (int i = 1; i < entries.length; i++) {
						AbstractIMNode node = entries[i];
						if (node != null) {
							ServiceURL nodeurl = node.getURL();
							if (!nodeurl.equals(url)) {
								int index = urls.indexOf(nodeurl);
								if (index < 0) {
									urls.add(nodeurl);
									index = urls.size() - 1;

									AbstractIMNode[] nodes = new AbstractIMNode[] { node };
									// createRunner is used so a subclass splits into runners of
									// its own type, such as ServerSettingsOpener.
									LoginRunner login = createRunner(nodes);
									String name = prefix + node.getServer();
									ThreadPool.runDaemon(login, name);
								}
								entries[i] = null;
							}
						}
					}
					urls.clear();
				}
				this.entries = entries;
			}
		}

		public void actionPerformed(ActionEvent e) {
			LoginDialog dialog = (LoginDialog) e.getSource();
			final User user = dialog.getUser();
			// The dialog's lock is released before logging in. A null user means the dialog was
			// cancelled.
			dialog.releaseLock(this);
			final AbstractIMNode node = entries[0];
			// The login waits for replies that come on the event thread, so it runs off it.
			ThreadPool.runDaemon(new Runnable() {
				public void run() {
					if (user != null) {
						try {
							MapTableModel.getServerNode(node).login(user);
						} catch (Throwable t) {
							handleConnectionException(t, node.getServer());
						}
					}

					// Clearing running lets the owning action reuse this runner for the next
					// selection.
					entries[0] = null;
					entries = null;
					running = false;
				}
			}, prefix + node.getServer());
		}

		protected LoginRunner createRunner(AbstractIMNode[] nodes) {
			return (new LoginRunner(nodes));
		}
	}

	/**
	 * This class' only purpose is to cancel any login or connection attempt
	 * pending
	 */
	protected static final class LoginCancelAction extends TableSelectionAction {
		LoginCancelAction(JTable list) {
			super("stop-opening", list);
		}

		protected void doAction(int[] index) {
			for (int i = 0; i < index.length; i++) {
				AbstractIMNode node = (AbstractIMNode) table.getValueAt(index[i], 0);
				ServerNode server = MapTableModel.getServerNode(node);
				if (node.isOpening() && server != null) {
					server.stopOpening();
				}
			}
		}

		protected boolean isEnabled(AbstractIMNode entry) {
			return (entry.isOpening());
		}
	}

	/**
	 * Logs out of the servers of the entries, starting a separate runner
	 * for each further server.
	 */
	protected static class LogoutRunner extends MapEntryOpener {
		public LogoutRunner(AbstractIMNode[] entries) {
			super("Login to ");
			setEntries(entries);
		}

		public void run() {
			// entries[0] must be non-null. LogoutAction passes table values without filtering.
			MapTableModel.getServerNode(entries[0]).logout();
			entries[0] = null;
			entries = null;
			running = false;
		}

		public void setEntries(AbstractIMNode[] entries) {
			if (entries != null) {
				running = true;

				// Same split as LoginRunner: other servers each get a LogoutRunner of their own,
				// and only entries[0] is logged out here.
				if (entries.length > 1) {
					ArrayList urls = new ArrayList(10);
					ServiceURL url = entries[0].getURL();
					for (int i = 1; i < entries.length; i++) {
						AbstractIMNode e = entries[i];
						if (e != null) {
							ServiceURL u = e.getURL();
							if (!u.equals(url)) {
								int index = urls.indexOf(u);
								if (index < 0) {
									urls.add(u);
									index = urls.size() - 1;

									AbstractIMNode[] nodes = new AbstractIMNode[] { e };
									LogoutRunner logout = new LogoutRunner(nodes);
									String name = prefix + e.getServer();
									ThreadPool.runDaemon(logout, name);
								}

								entries[i] = null;
							}
						}
					}

					urls.clear();
				}

				this.entries = entries;
			}
		}
	}

	/**
	 * Opens the given entries; entries of other servers than the first one
	 * are handed to separate openers, one per server.
	 */
	protected static class MapEntryOpener implements Runnable {
		protected final String prefix;
		protected boolean running;
		protected boolean recursive;
		protected AbstractIMNode[] entries;
		protected MapEntryOpener(String prefix) {
			this.prefix = prefix;
		}

		public MapEntryOpener(AbstractIMNode[] entries, boolean recursive) {
			this("Open maps from ");
			setEntries(entries, recursive);
		}

		public void run() {
			String error = null;
			if (entries != null) {
				for (int i = 0; i < entries.length; i++) {
					AbstractIMNode node = entries[i];
					if (node != null) {
						// Each slot is cleared as soon as it is taken, so the array ends up
						// holding only what was never reached.
						entries[i] = null;
						try {
							chooser.mapTableModel.openValue(node, recursive);
						} catch (IllegalStateException ise) {
							if (!node.isVisible() &&
									node.getClass() == MapFolderNode.class) {
								// Invisible (empty) map folder failures are skipped silently. The finally
								// block still runs on continue, so a cancelled opening still ends
								// the loop.
								continue;
							}
							ise.printStackTrace();
							CDebug.error(null, ise.getMessage(), ise);
							error = "An error occurred while opening " + node + '.';
						} catch (Throwable t) {
							if (!handleConnectionException(t, node.getServer())) {
								error = t.getMessage();
								if (error == "Authentication required for this server.") {
									error = null;
								} else {
									t.printStackTrace();
									if (error == null) {
										error = "An error occurred while opening " + node + ".";
									}
								}
							}
						} finally {
							// Once the user stops an opening, the remaining entries are left
							// unopened and no dialog is shown for this node.
							if (cancelledOpening(node)) {
								break;
							}
							if (error != null) {
								CDebug.showErrorDialogLater(
										"Unable to open " + node + ".",
										error, node.getServer(),
										JOptionPane.ERROR_MESSAGE);
								error = null;
							}
						}
					}
				}

				entries = null;
				running = false;
			}
		}

		public boolean isBusy() {
			return (running);
		}

		public void setEntries(AbstractIMNode[] entries,
				boolean recursive) {
			if (entries != null) {
				running = true;

				if (entries.length > 1) {
					ArrayList urls = new ArrayList(10);
					ArrayList nodes = new ArrayList(10);

					int i = 0;
					// Leading null slots, left by rows that were already opening, are skipped so
					// the first real entry decides which server this opener keeps. If every slot
					// is null, entries becomes null and run opens nothing.
					for (;i < entries.length && entries[i] == null;i++);
					if (i >= entries.length) {
						this.entries = null;
						return;
					}
					ServiceURL url = entries[i++].getURL();
					for (;i < entries.length; i++) {
						AbstractIMNode e = entries[i];
						if (e != null) {
							ServiceURL u = e.getURL();
							if (!u.equals(url)) {
								int index = urls.indexOf(u);
								if (index < 0) {
									urls.add(u);
									index = urls.size() - 1;
									// Sized to hold every entry still left to scan, plus one. For
									// example, with 4 entries and the first other-server node at i
									// = 1, the array has 4 - 1 + 1 = 4 slots.
									nodes.add(new AbstractIMNode[entries.length - i + 1]);
								}
								AbstractIMNode[] node = (AbstractIMNode[]) nodes.get(index);
								for (int j = 0; j < node.length; j++) {
									if (node[j] == null) {
										node[j] = e;
										// The entry moves to its server's own opener. Only the
										// first server's entries and null holes stay in this
										// array.
										entries[i] = null;
										break;
									}
								}
							}
						}
					}
					for (i = 0; i < nodes.size(); i++) {
						AbstractIMNode[] node = (AbstractIMNode[]) nodes.get(i);
						// Each per-server array holds a single server's URL, so this nested
						// setEntries call does not split it again.
						MapEntryOpener mapentryopener = new MapEntryOpener(node, recursive);
						ThreadPool.runDaemon(mapentryopener,
								prefix + urls.get(i));
					}

					nodes.clear();
					urls.clear();
				}

				this.entries = entries;
				this.recursive = recursive;
			}
		}
	}

	protected static class ServerOpener implements Runnable {
		private String url;
		private Component component;

		public ServerOpener(String url, Component component) {
			this.url = url;
			this.component = component;
		}

		public void run() {
			// The file part of the URL is the map's name, its MAPID parameter the map's id.
			ServiceURL surl = new ServiceURL(url, false, false);
			open(null, surl.getAddress(), surl.getPort(),
					toUser(surl.getUser(), surl.getPass()), surl.getFile(),
					surl.getParameter("MAPID"), component);
		}
	}

	/**
	 * An action on the servers of the selected rows: it runs once per server, for a connected
	 * node of it.
	 */
	protected abstract static class IMNodeAction extends MapListSelectionAction {
		IMNodeAction(String name, JTable table) {
			super(name, table);
		}

		/** True when the action is not offered on a detection map's row. */
		protected abstract boolean isDisabledForDetectionMap();
		/** Runs on the event thread, for a node that is connected. */
		protected abstract void doActionPerConnectedNode(AbstractIMNode entry);
		protected abstract String getErrorStatusMessage();
		protected abstract String getErrorReasonMessage();
		protected abstract String getErrorTitle();

		protected boolean isEnabled(AbstractIMNode entry) {
			return (entry.isConnected() &&
					!(isDisabledForDetectionMap() && entry.isDetectionMap()));
		}

		protected void doAction(int[] index) {
			ArrayList servers = new ArrayList(10);
			for (int i = 0; i < index.length; i++) {
				AbstractIMNode e = (AbstractIMNode) table.getValueAt(index[i], 0);
				if (e != null && isEnabled(e)) {
					ServiceURL surl = e.getURL();
					// Once per distinct server, even when several of its rows are selected.
					if (!servers.contains(surl)) {
						servers.add(surl);
						doActionPerNode(e);
					}
				}
			}
			servers.clear();
		}

		/**
		 * A node that is not connected gets the action's error dialog instead.
		 */
		void doActionPerNode(final AbstractIMNode entry) {
			if (!entry.isConnected() || entry.getConnection() == null) {
				CDebug.showErrorDialogLater(getErrorStatusMessage(), getErrorReasonMessage(),
						getErrorTitle(), JOptionPane.ERROR_MESSAGE);
			} else if (SwingUtilities.isEventDispatchThread()) {
				doActionPerConnectedNode(entry);
			} else {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						doActionPerConnectedNode(entry);
					}
				});
			}
		}
	}

	/**
	 * An IMNodeAction enabled only while the node's user is an administrator.
	 */
	protected abstract static class AdminIMNodeAction extends IMNodeAction {
		AdminIMNodeAction(String name, JTable table) {
			super(name, table);
		}

		protected boolean isEnabled(AbstractIMNode entry) {
			IMConnection connection = entry.getConnection();
			return (super.isEnabled(entry) && connection != null &&
					connection.getUsers().isAdmin());
		}
	}

	/**
	 * A selection action that may act on a server's whole map collection rather than on the
	 * selected rows one by one.
	 */
	protected abstract static class MapListSelectionAction extends TableSelectionAction {
		MapListSelectionAction(String name, JTable table) {
			super(name, table);
		}

		protected boolean isActOnServerMapCollections() {
			return (false);
		}
	}

	/**
	 * Runs an action for a batch of nodes off the event thread, one node per server, and
	 * reports the failures.
	 */
	protected abstract static class ActionRunner implements Runnable {
		protected final String prefix;
		protected AbstractIMNode[] entries;

		protected ActionRunner(String prefix) {
			this.prefix = (prefix != null ? prefix : "Run for ");
		}

		protected abstract String getErrorStatusMessage(AbstractIMNode entry);
		protected abstract void doAction(AbstractIMNode entry);
		/** A runner of the same kind for the given nodes. */
		protected abstract Runnable createRunner(AbstractIMNode[] entries);

		public void setEntries(AbstractIMNode[] entries) {
			this.entries = entries;
		}

		public void run() {
			AbstractIMNode[] nodes = entries;
			entries = null;
			if (nodes == null) {
				return;
			}
			if (SwingUtilities.isEventDispatchThread()) {
				// The work itself never runs on the event thread.
				ThreadPool.runDaemon(createRunner(nodes), prefix + nodes.length + " entries");
				return;
			}
			ArrayList servers = new ArrayList(10);
			for (int i = 0; i < nodes.length; i++) {
				AbstractIMNode node = nodes[i];
				if (node != null && !servers.contains(node.getURL())) {
					servers.add(node.getURL());
					try {
						doAction(node);
					} catch (Throwable t) {
						if (!handleConnectionException(t, node.getServer())) {
							CDebug.showErrorDialogLater(getErrorStatusMessage(node),
									String.valueOf(t.getMessage()), node.getServer(),
									JOptionPane.ERROR_MESSAGE);
						}
					}
				}
			}
		}
	}

	/**
	 * Creates a new map on the server of each selected entry.
	 */
	protected static class CreateMapAction extends IMNodeAction {
		public CreateMapAction(JTable list) {
			super("create-map", list);
		}

		protected boolean isDisabledForDetectionMap() {
			return (false);
		}

		protected void doActionPerConnectedNode(AbstractIMNode e) {
			com.dalteren.intermapper.action.CreateMapAction.createMap(
					getFrame(), e.getConnection());
		}

		protected String getErrorStatusMessage() {
			return ("Unable to create a Map.");
		}

		protected String getErrorReasonMessage() {
			return ("You must be connected to a server in order to create a Map.");
		}

		protected String getErrorTitle() {
			return ("Create Map Error");
		}
	}

	protected static class ImportMapAction extends IMNodeAction {
		public ImportMapAction(JTable list) {
			super("import-map", list);
		}

		protected boolean isDisabledForDetectionMap() {
			return (false);
		}

		protected void doActionPerConnectedNode(AbstractIMNode e) {
			com.dalteren.intermapper.action.ImportMapAction.importMap(
					e.getConnection(), true);
		}

		protected String getErrorStatusMessage() {
			return ("Unable to import a Map.");
		}

		protected String getErrorReasonMessage() {
			return ("You must be connected to an InterMapper server in order to import a Map.");
		}

		protected String getErrorTitle() {
			return ("Import Map Error");
		}
	}

	protected static class ImportDataAction extends AdminIMNodeAction {
		public ImportDataAction(JTable list) {
			super("import-direct", list);
		}

		protected boolean isDisabledForDetectionMap() {
			return (false);
		}

		protected void doActionPerConnectedNode(AbstractIMNode e) {
			com.dalteren.intermapper.action.ImportDataAction.importData(table, e.getConnection());
		}

		protected String getErrorStatusMessage() {
			return ("Unable to import data.");
		}

		protected String getErrorReasonMessage() {
			return ("You must be connected to a server in order to import data.");
		}

		protected String getErrorTitle() {
			return ("Import Data Error");
		}
	}

	protected static class ImportProbeAction extends AdminIMNodeAction {
		public ImportProbeAction(JTable list) {
			super("import-probe", list);
		}

		protected boolean isDisabledForDetectionMap() {
			return (false);
		}

		protected void doActionPerConnectedNode(AbstractIMNode e) {
			com.dalteren.intermapper.action.ImportProbeAction.importProbe(e.getConnection());
		}

		protected String getErrorStatusMessage() {
			return ("Unable to import a probe.");
		}

		protected String getErrorReasonMessage() {
			return ("You must be connected to a server in order to import a probe.");
		}

		protected String getErrorTitle() {
			return ("Import Probe Error");
		}
	}

	protected static class ImportMIBAction extends AdminIMNodeAction {
		public ImportMIBAction(JTable list) {
			super("import-mib", list);
		}

		protected boolean isDisabledForDetectionMap() {
			return (false);
		}

		protected void doActionPerConnectedNode(AbstractIMNode e) {
			com.dalteren.intermapper.action.ImportMIBAction.importMIB(e.getConnection());
		}

		protected String getErrorStatusMessage() {
			return ("Unable to import a MIB.");
		}

		protected String getErrorReasonMessage() {
			return ("You must be connected to a server in order to import a MIB.");
		}

		protected String getErrorTitle() {
			return ("Import MIB Error");
		}
	}

	protected static class OpenDeviceListAction extends IMNodeAction {
		public OpenDeviceListAction(JTable list) {
			super("open-device-list", list);
		}

		protected boolean isDisabledForDetectionMap() {
			return (false);
		}

		protected void doActionPerConnectedNode(AbstractIMNode e) {
			com.dalteren.intermapper.action.OpenDeviceListAction.openDeviceList(e.getConnection());
		}

		protected String getErrorStatusMessage() {
			return ("Unable to open the device list.");
		}

		protected String getErrorReasonMessage() {
			return ("You must be connected to a server in order to list its devices.");
		}

		protected String getErrorTitle() {
			return ("Device List Error");
		}
	}

	/**
	 * Disables the selected maps on their servers.
	 */
	protected static class DisableMapAction extends TableSelectionAction {
		public DisableMapAction(JTable list) {
			super("disable-map", list);
		}

		protected void doAction(int[] index) {
			for (int i = 0; i < index.length; i++) {
				AbstractIMNode e = (AbstractIMNode) table.getValueAt(index[i], 0);
				if (e instanceof MapNode && isEnabled(e)) {
					MapNode node = (MapNode) e;
					com.dalteren.intermapper.action.DisableMapAction.disableMap(
							node.getMapID(), node.getMapName(), node.getConnection(), table);
				}
			}
		}

		protected boolean isEnabled(AbstractIMNode entry) {
			IMConnection connection = entry.getConnection();
			return (entry instanceof MapNode && entry.isConnected() && connection != null &&
					connection.getUsers().isAdmin());
		}
	}

	protected static class ExportMapAction extends TableSelectionAction {
		public ExportMapAction(JTable list) {
			super("export-map", list);
		}

		protected void doAction(int[] index) {
			ArrayList servers = new ArrayList(10);
			for (int i = 0; i < index.length; i++) {
				AbstractIMNode e = (AbstractIMNode) table.getValueAt(index[i], 0);
				if (e != null && e.isConnected() && e instanceof MapNode) {
					ServiceURL surl = e.getURL();
					// Only the first selected map of each server is exported.
					if (!servers.contains(surl)) {
						servers.add(surl);
						IMConnection connection = e.getConnection();
						if (connection == null) {
							CDebug.showErrorDialog(
									"Unable to export a Map.",
									"You must be connected to an InterMapper server in order to export a Map.",
									"Export Map Error", JOptionPane.ERROR_MESSAGE);
						} else {
							com.dalteren.intermapper.action.ExportMapAction.exportMap(
									((MapNode) e).getMapName(), ((MapNode) e).getMapID(),
									connection);
						}
					}
				}
			}
			servers.clear();
		}

		protected boolean isEnabled(AbstractIMNode entry) {
			return (entry.isConnected() &&
					entry instanceof MapNode);
		}
	}

	private static class RemoveServerAction extends TableSelectionAction {
		private final ServerList serverlist;
		public RemoveServerAction(JTable list, ServerList serverlist) {
			super("remove-server", list);
			this.serverlist = serverlist;
		}

		protected void doAction(int[] index) {
			List servers = new LinkedList();
			for (int i = 0; i < index.length; i++) {
				AbstractIMNode e = (AbstractIMNode) table.getValueAt(index[i], 0);
				ServiceURL surl = e.getURL();
				// One confirmation per row. Removal and the single save happen only after every
				// dialog has been answered.
				int confirm = JOptionPane.showConfirmDialog(table,
						"Are you sure you want to remove '" + e.getServer() +
						"'?", null, JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.WARNING_MESSAGE);
				if (confirm == JOptionPane.OK_OPTION) {
					servers.add(surl);
				}
			}
			if (!servers.isEmpty()) {
				for (Iterator it = servers.iterator(); it.hasNext(); ) {
					serverlist.remove(it.next());
				}
				serverlist.saveServers();
			}
		}

		protected boolean isEnabled(AbstractIMNode entry) {
			ServiceURL surl = entry.getURL();
			// Only permanent entries that are neither connected nor opening can be removed or
			// edited.
			return (!entry.isConnected() && !entry.isOpening() &&
					surl != null && surl.isPermanent());
		}
	}

	private static class AddServerAction extends AbstractAction {
		private final Component component;
		private final ServerList serverlist;
		public AddServerAction(Component component, ServerList serverlist) {
			super("add-server");
			this.component = component;
			this.serverlist = serverlist;
		}

		public void actionPerformed(ActionEvent ae) {
			EditServerWindow editdialog = new EditServerWindow(
					component, "Add Server", EditServerWindow.createServiceURL(), true, true, null);
			if (!editdialog.cancelled()) {
				serverlist.add(editdialog.getServer());
				serverlist.saveServers();
			}
		}
	}

	/**
	 * Modify selected entries' ServiceURLs.
	 */
	protected static class EditServerAction extends TableSelectionAction {
		private final ServerList serverlist;
		public EditServerAction(JTable list, ServerList serverlist) {
			super("edit-server", list);
			this.serverlist = serverlist;
		}

		protected void doAction(int[] index) {
			boolean saveservers = false;
			for (int i = 0; i < index.length; i++) {
				AbstractIMNode e = (AbstractIMNode) table.getValueAt(index[i], 0);
				ServiceURL surl = e.getURL();
				// A connected server's port stays fixed, and the dialog tells why.
				boolean connected = e.isConnected();
				EditServerWindow editdialog = new EditServerWindow(table,
						"Edit " + e.getServer(), surl, areAddressAndNameEditable(true),
						!connected, connected ? getReason(surl) : null);
				// saveChanges runs once if any dialog was not cancelled. A changed address or
				// port gives a new URL, which replaces the old one in the list.
				if (!editdialog.cancelled()) {
					ServiceURL newServer = editdialog.getServer();
					if (newServer != null && newServer != surl) {
						saveservers |= replaceServer(serverlist, surl, newServer);
					} else {
						saveservers = true;
					}
				}
			}
			if (saveservers) {
				saveChanges();
			}
		}

		protected boolean areAddressAndNameEditable(boolean forEditsOnly) {
			return (true);
		}

		/** Why the server's port cannot be changed now, or null. */
		protected String getReason(ServiceURL server) {
			return ("You must log out from this server before changing the port.");
		}

		protected void saveChanges() {
			serverlist.saveServers();
		}

		protected boolean replaceServer(ServerList servers, ServiceURL oldServer,
				ServiceURL newServer) {
			servers.remove(oldServer);
			return (servers.add(newServer));
		}

		protected boolean isEnabled(AbstractIMNode entry) {
			ServiceURL surl = entry.getURL();
			return (!entry.isConnected() && !entry.isOpening() &&
					surl != null && surl.isPermanent());
		}
	}

	/**
	 * Saves a shortcut for each selected entry.
	 */
	private static class SaveShortcutAction extends TableSelectionAction {
		private final Chooser chooser;
		public SaveShortcutAction(Chooser chooser, JTable list) {
			super("save-shortcut", list);
			this.chooser = chooser;
		}

		protected void doAction(int[] index) {
			for (int i = 0; i < index.length; i++) {
				AbstractIMNode e = (AbstractIMNode) table.getValueAt(index[i], 0);

				String server;
				int port;
				Object id;
				String title;
				String name;
				// Map shortcuts use the live connection's host and port, with the map name as both
				// name and title. Server shortcuts use the URL address and port and carry no id.
				if (e instanceof MapNode) {
					MapNode node = (MapNode) e;
					IMConnection connection = e.getConnection();
					server = connection.getHost();
					port = connection.getPort();
					id = node.getMapID();
					name = title = node.getMapName();
				} else {
					ServiceURL surl = e.getURL();
					server = surl.getAddress();
					port = surl.getPort();
					name = e.getServer();
					title = null;
					id = null;
				}

				com.dalteren.intermapper.action.SaveShortcutAction.saveShortcut(table,
						name, new Shortcut(server, port, id, title));
			}
		}

		protected boolean isEnabled(AbstractIMNode entry) {
			return (true);
		}

		/**
		 * Enabled for any non-empty selection. Null rows are not checked.
		 */
		protected void enableAction() {
			boolean enabled = (table.getSelectedRowCount() > 0);
			if (enabled != isEnabled()) {
				setEnabledImpl(enabled);
			}
		}
	}

	private final static class AltSelectionTableUI extends BasicTableUI {
		public static ComponentUI createUI(JComponent c) {
			return (new AltSelectionTableUI());
		}

		protected MouseInputListener createMouseInputListener() {
			return (new TableMouseListener(this));
		}

		private final static class TableMouseListener extends MouseInputHandler {
			private final AltSelectionTableUI owner;
			private TableMouseListener(AltSelectionTableUI owner) {
				// MouseInputHandler is an inner class of BasicTableUI, so it must be bound to
				// owner as its enclosing instance.
				owner.super();
				this.owner = owner;
			}

			public void mousePressed(MouseEvent e) {
				// Non-left clicks are ignored entirely, and the default handler is not called for
				// them either.
				if (!SwingUtilities.isLeftMouseButton(e)) {
					return;
				}
				// Alt-left-click on a row whose parent is a map folder selects every sibling of
				// that row. Any other parent falls through to normal table handling.
				boolean notAltDown = !e.isAltDown();
				if (!notAltDown) {
					JTable table = (JTable) e.getSource();
					Point point = e.getPoint();
					int row = table.rowAtPoint(point);
					int col = table.columnAtPoint(point);
					if (col == -1 || row == -1) {
						return;
					}
					TreeNode node = (TreeNode) table.getValueAt(row, col);
					if (node == null) {
						return;
					}
					node = node.getParent();
					if (node == null) {
						return;
					}
					if (!(node instanceof MapFolderNode)) {
						notAltDown = true;
					} else {
						// The sibling rows, in table order.
						int[] indexes = new int[node.getChildCount()];
						int k = 0;
						for (int r = 0; r < table.getRowCount() && k < indexes.length; r++) {
							Object value = table.getValueAt(r, 0);
							if (value instanceof TreeNode && ((TreeNode) value).getParent() == node) {
								indexes[k++] = r;
							}
						}
						if (k < indexes.length) {
							int[] found = new int[k];
							System.arraycopy(indexes, 0, found, 0, k);
							indexes = found;
						}

						ListSelectionModel lsm = table.getSelectionModel();
						boolean contiguous = e.isShiftDown();
						// Control toggles each sibling row on its own. Shift adds the runs to the
						// selection, and a plain Alt-click replaces the selection with them.
						if (!contiguous && e.isControlDown()) {
							for (int i = 0; i < indexes.length; i++) {
								int row2 = indexes[i];
								if (lsm.isSelectedIndex(row2)) {
									lsm.removeSelectionInterval(row2, row2);
								} else {
									lsm.addSelectionInterval(row2, row2);
								}
							}
						} else {
							// The selection is applied as runs of consecutive rows. For example,
							// indexes [2,3,4,7,8] give 2-4 and then 7-8, and only the first run
							// may replace the selection.
							int i = 0;
							int j = interval(indexes, i);
							if (contiguous) {
								lsm.addSelectionInterval(indexes[i],  indexes[j]);
							} else {
								lsm.setSelectionInterval(indexes[i], indexes[j]);
							}
							for (i = j + 1;i < indexes.length;i = j + 1) {
								j = interval(indexes, i);
								lsm.addSelectionInterval(indexes[i], indexes[j]);
							}
						}
					}
				}
				if (notAltDown) {
					// On the Mac, Command-click is given the Ctrl mask so the default handler
					// toggles as Ctrl-click does elsewhere. A Control-click loses its Ctrl mask
					// and acts as a plain click.
					if (CUtils.isMac) {
						int modifiers = e.getModifiers();
						int modifiersEx = modifiers;
						if (e.isMetaDown()) {
							modifiers = (modifiers | InputEvent.CTRL_MASK);
						} else if (e.isControlDown()) {
							modifiers = (modifiers & ~InputEvent.CTRL_MASK);
						}
						// A new event is built only when the modifiers actually changed.
						if (modifiers != modifiersEx) {
							e = new MouseEvent((Component) e.getSource(),
									e.getID(), e.getWhen(), modifiers,
									e.getX(), e.getY(), e.getClickCount(),
									e.isPopupTrigger());
						}
					}
					super.mousePressed(e);
				}
			}

			/**
			 * Returns the index of the last element of the run of consecutive
			 * values that starts at index p.
			 */
			private final int interval(int[] indexes, int p) {
				int i = p;
				int expect = indexes[i++] + 1;
				while (i < indexes.length && indexes[i] == expect++) {
					i++;
				}

				return (i - 1);
			}
		}
	}

	//{{{	UserComparator
	private final static class UserComparator extends AbstractComparator {
		public int compare(Object o1, Object o2) {
			AbstractIMNode n = (AbstractIMNode) o1;
			User u = n.getUser();
			String u1 = (u != null ? u.toString() : null);
			boolean c1 = n.isAuthenticated();
			n = (AbstractIMNode) o2;
			u = n.getUser();
			String u2 = (u != null ? u.toString() : null);
			boolean c2 = n.isAuthenticated();
			// Entries without a user sort first, and authenticated ones sort after unauthenticated
			// ones. Names are then compared case-insensitively, so "bob" comes before "Carl".
			if (u1 == null && u2 == null) {
				return (0);
			}
			if (u1 == null) {
				return (-1);
			} else if (u2 == null) {
				return (1);
			}
			if (c1 && !c2) {
				return (1);
			}
			if (c2 && !c1) {
				return (-1);
			}
			return (u1.toLowerCase().compareTo(u2.toLowerCase()));
		}
	}
	//}}}	/UserComparator

	//{{{	ServerComparator
	private final static class ServerComparator extends AbstractComparator {
		public int compare(
				Object o1,
				Object o2) {
			return (compareStrings(((AbstractIMNode) o1).getServer(),
					((AbstractIMNode) o2).getServer()));
		}
	}
	//}}}	/ServerComparator

	//{{{	MapComparator
	private final static class MapComparator extends AbstractComparator {
		static Class mapNodeClass;
		public int compare(Object o1, Object o2) {
			// Only nodes of exactly class MapNode give a map name. Every other node, subclasses
			// included, compares as null.
			return (compareStrings(o1.getClass() == (mapNodeClass == null ?
					(mapNodeClass = classForName("com.dalteren.intermapper.MapNode"))
					: mapNodeClass) ? ((MapNode) o1).getMapName() : null,
					o2.getClass() == (mapNodeClass == null ?
							(mapNodeClass = classForName("com.dalteren.intermapper.MapNode"))
							: mapNodeClass) ? ((MapNode) o2).getMapName() : null));
		}
		static Class classForName(String name) {
			try {
				return (Class.forName(name));
			} catch (ClassNotFoundException cnfe) {
				throw (new NoClassDefFoundError(cnfe.getMessage()));
			}
		}
	}
	//}}}	/MapComparator

	protected static class ServerSettingsOpener extends LoginRunner {
		public ServerSettingsOpener(AbstractIMNode[] map) {
			super("Open Server Settings for ", map);
		}

		public void run() {
			final AbstractIMNode entry = entries[0];
			// The server is connected first if needed, and settings open only once the entry
			// reports it is connected.
			if (!entry.isConnected()) {
				String error = null;
				try {
					chooser.mapTableModel.openValue(entry, recursive);
				} catch (IllegalStateException ise) {
					if (!entry.isVisible() &&
							entry.getClass() == MapFolderNode.class) {
					} else {
						ise.printStackTrace();
						CDebug.error(null, ise.getMessage(), ise);
						error = "An error occurred while opening " + entry + '.';
					}
				} catch (Throwable t) {
					if (!handleConnectionException(t, entry.getServer())) {
						error = t.getMessage();
						if (error == "Authentication required for this server.") {
							error = null;
						} else {
							t.printStackTrace();
							if (error == null) {
								error = "An error occurred while opening " + entry + '.';
							}
						}
					}
				} finally {
					// A cancelled connection ends here, without a dialog and without settings.
					if (cancelledOpening(entry)) {
						return;
					}
					if (error != null) {
						CDebug.showErrorDialogLater(
								"Unable to open server settings for " + entry + '.',
								error, entry.getServer(),
								JOptionPane.ERROR_MESSAGE);
					}
				}
			}
			if (entry.isConnected()) {
				Runnable runner = new Runnable() {
					public void run() {
						com.dalteren.intermapper.action.EditServerSettingsAction.
								editServerSettings(null, entry.getConnection());
					}
				};
				// The settings editor is started on the event dispatch thread.
				SwingUtilities.invokeLater(runner);
			}
		}

		protected LoginRunner createRunner(AbstractIMNode[] nodes) {
			return (new ServerSettingsOpener(nodes));
		}
	}

	/**
	 * True when the user stopped the opening of the node's server on this thread.
	 */
	static boolean cancelledOpening(AbstractIMNode node) {
		ServerNode server = MapTableModel.getServerNode(node);
		return (server != null && server.cancelledOpening());
	}

	//{{{	Map states
	/**
	 * A map's state in this client: not open, open, or open in edit mode.
	 */
	public static enum MapStatusEnum {
		CLOSED, OPEN, EDITABLE
	}

	/**
	 * A map of a server's map list, with its state in this client.
	 */
	public static final class MapStateRecord {
		private final Object id;
		private final String name;
		private final MapStatusEnum state;

		MapStateRecord(MapNode node) {
			this.id = node.getMapID();
			this.name = node.getMapName();
			// Open means open in a window of this client; editable, that the map is in edit mode.
			CIMDocFrame frame = node.getMapWindow();
			Map map = (frame != null ? frame.getMap() : null);
			this.state = (map == null ? MapStatusEnum.CLOSED
					: (map.isEditing() ? MapStatusEnum.EDITABLE : MapStatusEnum.OPEN));
		}

		public String getId() {
			return (String.valueOf(id));
		}

		public String getName() {
			return (name);
		}

		public MapStatusEnum getState() {
			return (state);
		}

		public String toString() {
			return (name);
		}
	}

	/**
	 * The state of the server's maps given by ID or by name, in map list order; none for null.
	 */
	public static List<MapStateRecord> getStateModelData(IMConnection connection,
			java.util.Collection<Object> mapIDs) {
		List<MapStateRecord> records = getFullStateModelData(connection);
		java.util.Set<String> ids = new java.util.HashSet<String>();
		if (mapIDs != null) {
			for (Object id : mapIDs) {
				ids.add(String.valueOf(id));
			}
		}
		for (Iterator<MapStateRecord> it = records.iterator(); it.hasNext(); ) {
			MapStateRecord record = it.next();
			if (!ids.contains(record.getId()) && !ids.contains(record.getName())) {
				it.remove();
			}
		}
		return (records);
	}

	/**
	 * The state of all the maps of the server, in map list order; empty when the server is not
	 * in the list.
	 */
	public static List<MapStateRecord> getFullStateModelData(IMConnection connection) {
		List<MapStateRecord> records = new ArrayList<MapStateRecord>();
		AbstractIMNode server = chooser.mapTableModel.findServer(connection.getHost(),
				connection.getPort());
		if (server != null) {
			addMapStates(server, records);
		}
		return (records);
	}

	private static void addMapStates(TreeNode node, List<MapStateRecord> records) {
		for (int i = 0; i < node.getChildCount(); i++) {
			TreeNode child = node.getChildAt(i);
			if (child instanceof MapNode) {
				records.add(new MapStateRecord((MapNode) child));
			}
			addMapStates(child, records);
		}
	}
	//}}}	Map states

	//{{{	Actions on an editable map
	/**
	 * What to do with a map once it is open and editable.
	 */
	public static interface EditableMapAction {
		void onEditableMap(MapActionPerformer performer, java.util.Map<String, Object> properties);
	}

	public static MapActionPerformer getActionPerformer(IMConnection connection, Object mapID,
			EditableMapAction action) {
		return (getActionPerformer(connection, mapID, null, action,
				new java.util.HashMap<String, Object>(1)));
	}

	public static MapActionPerformer getActionPerformer(IMConnection connection, Object mapID,
			String mapName, EditableMapAction action, java.util.Map<String, Object> properties) {
		return (new MapActionPerformer(connection, mapID, mapName, action, properties));
	}

	/**
	 * Opens a map, takes its edit lock, and runs an EditableMapAction on it. Afterwards the lock is
	 * released and a map that was not open is closed, unless told otherwise.
	 */
	public static final class MapActionPerformer implements java.util.concurrent.Callable<Void> {
		private final IMConnection connection;
		private final Object mapID;
		private final String mapName;
		private final EditableMapAction action;
		private final java.util.Map<String, Object> properties;
		private boolean revertOpen = true;
		private boolean revertEditability = true;
		private Map map;

		MapActionPerformer(IMConnection connection, Object mapID, String mapName,
				EditableMapAction action, java.util.Map<String, Object> properties) {
			this.connection = connection;
			this.mapID = mapID;
			this.mapName = mapName;
			this.action = action;
			this.properties = properties;
		}

		public IMConnection getConnection() {
			return (connection);
		}

		public Object getMapID() {
			return (mapID);
		}

		public Map getMap() {
			return (map);
		}

		public void setRevertOpen(boolean revertOpen) {
			this.revertOpen = revertOpen;
		}

		public void setRevertEditability(boolean revertEditability) {
			this.revertEditability = revertEditability;
		}

		public Void call() throws Exception {
			MapNode node = chooser.mapTableModel.findMap(mapName, mapID);
			boolean wasOpen = (node != null && node.getMapWindow() != null);
			CIMDocFrame frame = openMap(connection.getHost(), connection.getPort(), mapName, mapID);
			if (frame != null) {
				map = frame.getMap();
				final MapActionPerformer performer = this;
				connection.new OneOffMapEdit(map, true, revertEditability,
						revertOpen && !wasOpen, null) {
					protected void body() {
						action.onEditableMap(performer, properties);
					}
				}.apply();
			}
			return (null);
		}
	}
	//}}}	Actions on an editable map

	//{{{	Dragging servers
	/**
	 * The servers of the dragged rows, for dropping on a map.
	 */
	public static class ServiceURLSelection implements java.awt.datatransfer.Transferable {
		public static final java.awt.datatransfer.DataFlavor URL_FLAVOR =
				new java.awt.datatransfer.DataFlavor(ServiceURL[].class, "Server URLs");

		private final ServiceURL[] urls;

		public ServiceURLSelection(ServiceURL[] urls) {
			this.urls = urls;
		}

		public java.awt.datatransfer.DataFlavor[] getTransferDataFlavors() {
			return (new java.awt.datatransfer.DataFlavor[] { URL_FLAVOR,
					java.awt.datatransfer.DataFlavor.stringFlavor });
		}

		public boolean isDataFlavorSupported(java.awt.datatransfer.DataFlavor flavor) {
			return (URL_FLAVOR.equals(flavor) ||
					java.awt.datatransfer.DataFlavor.stringFlavor.equals(flavor));
		}

		public Object getTransferData(java.awt.datatransfer.DataFlavor flavor)
				throws java.awt.datatransfer.UnsupportedFlavorException {
			if (URL_FLAVOR.equals(flavor)) {
				return (urls);
			}
			if (java.awt.datatransfer.DataFlavor.stringFlavor.equals(flavor)) {
				StringBuilder text = new StringBuilder();
				for (int i = 0; i < urls.length; i++) {
					text.append(i > 0 ? "\n" : "").append(urls[i]);
				}
				return (text.toString());
			}
			throw (new java.awt.datatransfer.UnsupportedFlavorException(flavor));
		}
	}

	private static final class ServiceURLTransferHandler extends javax.swing.TransferHandler {
		public int getSourceActions(JComponent c) {
			return (COPY);
		}

		protected java.awt.datatransfer.Transferable createTransferable(JComponent c) {
			JTable table = (JTable) c;
			int[] rows = table.getSelectedRows();
			List<ServiceURL> urls = new ArrayList<ServiceURL>();
			for (int i = 0; i < rows.length; i++) {
				Object value = table.getValueAt(rows[i], 0);
				if (value instanceof ServerNode && ((ServerNode) value).getURL() != null) {
					urls.add(((ServerNode) value).getURL());
				}
			}
			return (urls.isEmpty() ? null
					: new ServiceURLSelection(urls.toArray(new ServiceURL[urls.size()])));
		}
	}
	//}}}	Dragging servers
}
