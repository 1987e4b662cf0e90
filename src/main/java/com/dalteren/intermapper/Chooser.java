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
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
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
	protected MapTableModel model;
	protected com.dalteren.gui.swing.MultiList multilist;
	protected com.dalteren.gui.swing.CGenericButton edit, open;
	protected Action openAction;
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
				new com.dalteren.gui.swing.MultiList(model =
				new MapTableModel(list)));
		// Column order: 0 map name, 1 server, 2 user.
		multilist.setColumnComparators(new Comparator[] {
				new MapComparator(), new ServerComparator(),
				new UserComparator() });
		multilist.setUI(new AltSelectionTableUI());
		initServiceLocation(list);

		openAction = new OpenAction(multilist);
		multilist.addActionListener(openAction);
		//{{{	Installing Cell renderers
		TableColumnModel cm = multilist.getColumnModel();
		DefaultRenderer r = new DefaultRenderer();
		for (int i = 0;i < cm.getColumnCount();i++) {
			cm.getColumn(i).setCellRenderer(r);
		}
		//}}}	Installing Cell renderers
		((com.dalteren.gui.swing.TableSorter) multilist.getModel())
				.sortByColumn(1);	//	1 = Server Column

		//{{{	Edit Panel
		Container buttons = Box.createHorizontalBox();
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
		// Must come last: getActionList reads multilist, model and openAction, so these must be
		// assigned before the menu bar is built.
		setMenuBar(new com.dalteren.gui.swing.CGenericMenuBar(
				this.getActionList(), "com/dalteren/resource/menu",
				"serverlist"));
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

	public com.dalteren.gui.swing.CGenericActionList getActionList() {
		com.dalteren.gui.swing.CGenericActionList actionlist = super.getActionList();

		//{{{	CreateMap
		com.dalteren.gui.swing.WindowManager.addAction(this, getToFrontAction());

		CreateMapAction a = new CreateMapAction(multilist);
		actionlist.addAction(a);
		multilist.addSelectedPopupMenuAction(a, "New Map");
		//}}}	CreateMap

		//{{{	Open Map
		final com.dalteren.gui.swing.action.ButtonMouseAction open = new com.dalteren.gui.swing.action.ButtonMouseAction(
				"Open");
		this.open.addMouseListener(open);
		this.open.setAction(openAction);
		this.open.addActionListener(open);

		open.addActionListener(openAction);
		// From here on, openAction names the ButtonMouseAction rather than the field. The menu and
		// popup get the button's action, which forwards to the field's OpenAction.
		Action openAction = open;
		actionlist.addAction(openAction);
		multilist.addSelectedPopupMenuAction(openAction, "Open");
		multilist.addSelectedPopupMenuSeparator();
		//}}}	Open Map

		//{{{	Add Server
		final ServerList serverlist;
		ServerList list = ((MapTableModel) model).getServerList();
		if (list instanceof DualServerList) {
			// Add, edit and remove act on the parent list rather than on the DualServerList
			// wrapper the model shows.
			list = ((DualServerList) list).getParent();
		}
		serverlist = list;
		Action addserver = new AddServerAction(multilist, serverlist);
		actionlist.addAction(addserver);
		multilist.addUnselectedPopupMenuAction(addserver, "Add Server...");
		multilist.addSelectedPopupMenuAction(addserver, "Add Server...");
		//}}}	Add Server

		//{{{	Edit Server... / Remove Server...

		//{{{	edit-server
		Action editservercontent = new EditServerAction(multilist, serverlist);
		actionlist.addAction(editservercontent);
		multilist.addSelectedPopupMenuAction(editservercontent, "Edit Server...");
		//}}}	edit-server

		Action removeservercontent = new RemoveServerAction(multilist, serverlist);
		actionlist.addAction(removeservercontent);
		multilist.addSelectedPopupMenuAction(removeservercontent, "Remove Server...");
		multilist.addUnselectedPopupMenuSeparator();
		//}}}	Edit Server... / Remove Server...

		multilist.addSelectedPopupMenuSeparator();

		//{{{	Save Shortcut
		//{{{	saveshortcut
		Action saveshortcutcontent = new SaveShortcutAction(this, multilist);
		actionlist.addAction(saveshortcutcontent);
		multilist.addSelectedPopupMenuAction(saveshortcutcontent, "Save Shortcut...");
		//}}}	saveshortcut

		multilist.addSelectedPopupMenuSeparator();
		//}}}	Save Shortcut

		//{{{	Import / Export Map
		//{{{	import-map
		Action importmap = new ImportMapAction(multilist);
		actionlist.addAction(importmap);
		multilist.addSelectedPopupMenuAction(importmap, "Import Map...");
		//}}}	import-map

		//{{{	export-map
		Action exportmap = new ExportMapAction(multilist);
		actionlist.addAction(exportmap);
		multilist.addSelectedPopupMenuAction(exportmap, "Export Map...");
		//}}}	export-map
		//}}}	Import / Export Map

		multilist.addSelectedPopupMenuSeparator();

		//{{{	Login / Logout
		//{{{	login
		Action login = new LoginAction(multilist);
		actionlist.addAction(login);
		multilist.addSelectedPopupMenuAction(login, "Login...");
		//}}}	login

		//{{{	logout
		Action logout = new LogoutAction(multilist);
		actionlist.addAction(logout);
		multilist.addSelectedPopupMenuAction(logout, "Logout");
		multilist.addSelectedPopupMenuSeparator();
		//}}}	logout
		//}}}	Login / Logout

		//{{{	Edit Server Settings
		if (MapFactory.hasEditableMaps()) {
			//{{{	edit-server-settings
			Action editserverspecs = new EditServerSettingsAction(multilist);
			actionlist.addAction(editserverspecs);
			multilist.addSelectedPopupMenuAction(editserverspecs, "Server Settings...");
			multilist.addSelectedPopupMenuSeparator();
			//}}}	edit-server-settings
		}
		//}}}	Edit Server Settings

		//{{{	stop-opening / cancel login

		//{{{	login-cancel
		Action loginCancelAction = new LoginCancelAction(multilist);
		actionlist.addAction(loginCancelAction);
		multilist.addSelectedPopupMenuAction(loginCancelAction, "Cancel Login");
		SwingUtilities.getRootPane(this).registerKeyboardAction(loginCancelAction,
				//{{{	Keystroke : Stop Opening
				KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD,
				com.dalteren.gui.swing.CGenericMenuBar.META_KEY), JComponent.WHEN_IN_FOCUSED_WINDOW);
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
		actionlist.addAction(selectAllAction);
		multilist.addUnselectedPopupMenuAction(selectAllAction, "Select All");
		//}}}	selectAllAction
		//}}}	Select All

		multilist.addUnselectedPopupMenuSeparator();

		//{{{	open-shortcut
		Action loadshortcutcontent = CIMDocFrame.loadShortcutAction;
		actionlist.addAction(loadshortcutcontent);
		multilist.addUnselectedPopupMenuAction(loadshortcutcontent, "Open Saved Map...");
		//}}}	open-shortcut

		actionlist.addAction(CIMDocFrame.aboutAction);

		//{{{	sound
		actionlist.addAction(CIMDocFrame.soundAction);
		//}}}	/sound

		return actionlist;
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

	public void show() {
		boolean showing = isVisible();
		super.show();
		if (!showing) {
			// Focus and selection are reset only when the window goes from hidden to shown.
			multilist.requestFocus();
			multilist.clearSelection();
		}
	}

	public void dispose() {
		super.dispose();
		// Fields are nulled after disposal so a repeated dispose skips them.
		if (null != model) {
			model.dispose();
			model = null;
		}
		if (null != multilist) {
			multilist.dispose();
			multilist = null;
		}
	}

	/**
	 * Returns a ToFrontAction extended to always be enabled.
	 */
	protected com.dalteren.gui.swing.action.ToFrontAction getToFrontAction() {
		return (new com.dalteren.gui.swing.action.ToFrontAction(this) {
			public void setEnabled(boolean enabled) {
				// Forces the action to stay enabled whatever is requested.
				super.setEnabled(true);
			}

			public void actionPerformed(ActionEvent e) {
				Chooser.display();
				Chooser.this.toFront();
			}

			public int compareTo(Object o) {
				// Sorts this action before other ToFrontActions and after everything else.
				return (o == this ? 0 : (o instanceof com.dalteren.gui.swing.action.ToFrontAction ? -1 : 1));
			}
		});
	}

	private static Class stringClass;
	private static Class serverListClass;

	/**
	 * Service location is loaded by reflection so that it is optional. Any failure, including in
	 * SLPController, is ignored and no listener is added.
	 */
	private void initServiceLocation(ServerList list) {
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
			} catch (IOException ioe) {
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
		return ((CIMDocFrame) open(server, port, null, null, mapname, id));
	}

	public static MapListNode openServer(
			String server,
			int port) {
		return (openServer(server, port, null, null));
	}

	public static MapListNode openServer(
			String server,
			int port,
			String user,
			String pass) {
		return ((MapListNode) open(server, port, user, pass, null, null));
	}

	private static Object open(
			String server,
			int port,
			String user,
			String pass,
			String maptitle,
			Object id) {
		return (open(server, port, user, pass, maptitle, id, null));
	}

	private static Object open(
			String server,
			int port,
			String user,
			String pass,
			String mapname,
			Object id,
			Component component) {
		MapListNode ln = null;
		Object ret = null;
		try {
			SocketFactory.checkConnect(server, port);
			ln = chooser.model.openServer(server, port, user, pass);
			ret = ln;
			// With a map name or id, the map is opened too and its result is returned instead of
			// the server node. The result is null when the connection fails.
			if (ln != null && (mapname != null || id != null)) {
				ret = chooser.model.openMap(server, port, mapname, id);
			}
		} catch (Throwable ioe) {
			if (!handleConnectionException(component, ioe, server)) {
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
			CDebug.showErrorDialog(component, title, error, server,
					JOptionPane.WARNING_MESSAGE);
		}
		return (result);
	}

	public static ServerNode findEntry(
			String url,
			Object map) {
		return (chooser.model.findEntry(url, map));
	}

	public static void openEntries(
			ServerNode[] entries,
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
			if (list.getSelectedRowCount() > 0) {
				doAction(list.getSelectedRows(), ae.getModifiers());
			}
		}

		protected void doAction(int[] index) {
			doAction(index, 0);
		}

		protected boolean isEnabled(ServerNode entry) {
			return (!entry.isOpening());
		}

		synchronized private void doAction(int[] index, int modifiers) {
			Window window = SwingUtilities.windowForComponent(list);
			window.setCursor(com.dalteren.gui.swing.CGenericFrame.WAIT_CURSOR);
			ServerNode[] selection = new ServerNode[index.length];
			for (int i = 0; i < index.length; i++) {
				ServerNode node = (ServerNode) list.getValueAt(index[i], 0);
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

	protected abstract static class SelectionAction extends AbstractAction
			implements ListSelectionListener, Runnable {
		protected final JTable list;
		/**
		 * Runs enableAction before any subclass constructor body. isEnabled overrides must
		 * therefore not depend on subclass fields.
		 */
		SelectionAction(String name, JTable list) {
			super(name);
			this.list = list;
			list.getSelectionModel().addListSelectionListener(this);
			enableAction();
		}

		public void actionPerformed(ActionEvent ae) {
			if (list.getSelectedRowCount() > 0) {
				doAction(list.getSelectedRows());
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
		protected abstract boolean isEnabled(ServerNode entry);

		protected void enableAction() {
			// Enabled when at least one selected, non-null row passes isEnabled. The scan stops at
			// the first one that does.
			boolean enabled = (list.getSelectedRowCount() > 0);
			if (enabled) {
				int[] selection = list.getSelectedRows();
				enabled = false;
				for (int i = 0; !enabled && i < selection.length; i++) {
					ServerNode node = (ServerNode) list.getValueAt(selection[i], 0);
					if (node != null) {
						enabled = isEnabled(node);
					}
				}
			}

			if (enabled != isEnabled()) {
				setEnabled(enabled);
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
			ServerNode[] selection = new ServerNode[index.length];
			for (int i = 0; i < index.length; i++) {
				ServerNode node = (ServerNode) list.getValueAt(index[i], 0);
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
					list.getToolkit().beep();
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

		protected boolean isEnabled(ServerNode entry) {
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
			ServerNode[] selection = new ServerNode[index.length];
			for (int i = 0; i < index.length; i++) {
				ServerNode node = (ServerNode) list.getValueAt(index[i], 0);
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

		protected boolean isEnabled(ServerNode entry) {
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
			ServerNode[] index = new ServerNode[selection.length];
			for (int i = 0; i < selection.length; i++) {
				index[i] = ((ServerNode)
						list.getValueAt(selection[i], 0));
			}

			if (logoutRunner == null || logoutRunner.isBusy()) {
				logoutRunner = new LogoutRunner(index);
			} else {
				logoutRunner.setEntries(index);
			}

			ThreadPool.runDaemon(logoutRunner, "Logout of chooser selections");
		}

		protected boolean isEnabled(ServerNode entry) {
			return (entry.isConnected());
		}

		protected void enableAction() {
			// Unlike the base rule, every selected non-null entry must be connected.
			boolean enabled = (list.getSelectedRowCount() > 0);
			if (enabled) {
				int[] rows = list.getSelectedRows();
				try {
					for (int i = 0; enabled && i < rows.length; i++) {
						ServerNode entry = (ServerNode)
								list.getValueAt(rows[i], 0);
						if (entry != null) {
							enabled = isEnabled(entry);
						}
					}
				} catch (IndexOutOfBoundsException IOOBE) {
					valueChanged(null);
					return;
				}
			}

			if (enabled != isEnabled()) {
				setEnabled(enabled);
			}
		}
	}

	/**
	 * Logs in to the servers of the entries, starting a separate runner
	 * for each further server.
	 */
	protected static class LoginRunner extends MapEntryOpener implements ActionListener {
		public LoginRunner(ServerNode[] map) {
			this("Login to ", map);
		}

		protected LoginRunner(String prefix, ServerNode[] entries) {
			super(prefix);
			setEntries(entries);
		}

		public void run() {
			ServerNode node = entries[0];

			// Nothing resets running on this path, so isBusy stays true and the next action builds
			// a new runner.
			if (!node.loginAllowed()) {
				return;
			}

			LoginDialog.
					getUserAndPass(chooser, chooser,
					"Login to " + node.getServer(), node.getUser(), this,
					true);
		}

		public void setEntries(ServerNode[] entries) {
			if (entries != null) {
				running = true;

				// Each further server gets its own LoginRunner, started at once: one runner per
				// distinct ServiceURL, compared with equals. All its entries are nulled here, so
				// this runner acts only on entries[0]. entries[0] must be non-null.
				if (entries.length > 1) {
					ArrayList urls = new ArrayList(10);
					ServiceURL url = entries[0].getURL();
					for (int i = 1; i < entries.length; i++) {
						ServerNode node = entries[i];
						if (node != null) {
							ServiceURL nodeurl = node.getURL();
							if (!nodeurl.equals(url)) {
								int index = urls.indexOf(nodeurl);
								if (index < 0) {
									urls.add(nodeurl);
									index = urls.size() - 1;

									ServerNode[] nodes = new ServerNode[] { node };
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
			User user = dialog.getUser();
			// The dialog's lock is released before logging in. A null user means the dialog was
			// cancelled.
			dialog.releaseLock(this);
			if (user != null) {
				try {
					entries[0].login(user);
				} catch (Throwable t) {
					handleConnectionException(t, entries[0].getServer());
				}
			}

			// Clearing running lets the owning action reuse this runner for the next selection.
			entries[0] = null;
			entries = null;
			running = false;
		}

		protected LoginRunner createRunner(ServerNode[] nodes) {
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
				ServerNode node = (ServerNode) list.getValueAt(index[i], 0);
				if (node.isOpening()) {
					node.stopOpening();
				}
			}
		}

		protected boolean isEnabled(ServerNode entry) {
			return (entry.isOpening());
		}
	}

	/**
	 * Logs out of the servers of the entries, starting a separate runner
	 * for each further server.
	 */
	protected static class LogoutRunner extends MapEntryOpener {
		public LogoutRunner(ServerNode[] entries) {
			super("Login to ");
			setEntries(entries);
		}

		public void run() {
			// entries[0] must be non-null. LogoutAction passes table values without filtering.
			entries[0].logout();
			entries[0] = null;
			entries = null;
			running = false;
		}

		public void setEntries(ServerNode[] entries) {
			if (entries != null) {
				running = true;

				// Same split as LoginRunner: other servers each get a LogoutRunner of their own,
				// and only entries[0] is logged out here.
				if (entries.length > 1) {
					ArrayList urls = new ArrayList(10);
					ServiceURL url = entries[0].getURL();
					for (int i = 1; i < entries.length; i++) {
						ServerNode e = entries[i];
						if (e != null) {
							ServiceURL u = e.getURL();
							if (!u.equals(url)) {
								int index = urls.indexOf(u);
								if (index < 0) {
									urls.add(u);
									index = urls.size() - 1;

									ServerNode[] nodes = new ServerNode[] { e };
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
		protected ServerNode[] entries;
		protected MapEntryOpener(String prefix) {
			this.prefix = prefix;
		}

		public MapEntryOpener(ServerNode[] entries, boolean recursive) {
			this("Open maps from ");
			setEntries(entries, recursive);
		}

		public void run() {
			String error = null;
			if (entries != null) {
				for (int i = 0; i < entries.length; i++) {
					ServerNode node = entries[i];
					if (node != null) {
						// Each slot is cleared as soon as it is taken, so the array ends up
						// holding only what was never reached.
						entries[i] = null;
						try {
							chooser.model.openValue(node, recursive);
						} catch (IllegalStateException ise) {
							if (!node.isVisible() &&
									node.getClass() == MapListNode.class) {
								// Invisible MapListNode failures are skipped silently. The finally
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
							if (node.cancelledOpening()) {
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

		public void setEntries(ServerNode[] entries,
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
						ServerNode e = entries[i];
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
									nodes.add(new ServerNode[entries.length - i + 1]);
								}
								ServerNode[] node = (ServerNode[]) nodes.get(index);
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
						ServerNode[] node = (ServerNode[]) nodes.get(i);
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
			// The file part of the URL is passed as the map id.
			ServiceURL surl = new ServiceURL(url, false, false);
			open(surl.getAddress(), surl.getPort(),
					surl.getUser(), surl.getPass(), null,
					surl.getFile(), component);
		}
	}

	/**
	 * Creates a new map on the server of each selected entry.
	 */
	protected static class CreateMapAction extends TableSelectionAction {
		public CreateMapAction(JTable list) {
			super("create-map", list);
		}

		protected void doAction(int[] index) {
			ArrayList servers = new ArrayList(10);
			for (int i = 0; i < index.length; i++) {
				ServerNode e = (ServerNode) list.getValueAt(index[i], 0);
				if (e != null && e.isConnected()) {
					ServiceURL surl = e.getURL();
					// One new map per distinct server, even when several of its rows are selected.
					if (!servers.contains(surl)) {
						servers.add(surl);
						com.dalteren.intermapper.action.CreateMapAction.createMap(
								getFrame(), e.getConnection());
					}
				}
			}
			servers.clear();
		}

		protected boolean isEnabled(ServerNode entry) {
			return (entry.isConnected());
		}
	}

	protected static class ImportMapAction extends TableSelectionAction {
		public ImportMapAction(JTable list) {
			super("import-map", list);
		}

		protected void doAction(int[] index) {
			ArrayList servers = new ArrayList(10);
			for (int i = 0; i < index.length; i++) {
				ServerNode e = (ServerNode) list.getValueAt(index[i], 0);
				if (e != null && e.isConnected()) {
					ServiceURL surl = e.getURL();
					if (!servers.contains(surl)) {
						servers.add(surl);
						IMConnection connection = e.getConnection();
						if (connection == null) {
							CDebug.showErrorDialog(
									"Unable to import a Map.",
									"You must be connected to an InterMapper server in order to import a Map.",
									"Import Map Error", JOptionPane.ERROR_MESSAGE);
						} else {
							com.dalteren.intermapper.action.ImportMapAction.importMap(
									connection);
						}
					}
				}
			}
			servers.clear();
		}

		protected boolean isEnabled(ServerNode entry) {
			return (entry.isConnected());
		}
	}

	protected static class ExportMapAction extends TableSelectionAction {
		public ExportMapAction(JTable list) {
			super("export-map", list);
		}

		protected void doAction(int[] index) {
			ArrayList servers = new ArrayList(10);
			for (int i = 0; i < index.length; i++) {
				ServerNode e = (ServerNode) list.getValueAt(index[i], 0);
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
									((MapNode) e).getMap(), ((MapNode) e).getMapID(),
									connection);
						}
					}
				}
			}
			servers.clear();
		}

		protected boolean isEnabled(ServerNode entry) {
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
				ServerNode e = (ServerNode) list.getValueAt(index[i], 0);
				ServiceURL surl = e.getURL();
				// One confirmation per row. Removal and the single save happen only after every
				// dialog has been answered.
				int confirm = JOptionPane.showConfirmDialog(list,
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

		protected boolean isEnabled(ServerNode entry) {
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
					component, "Add Server", EditServerWindow.createServiceURL());
			if (!editdialog.cancelled()) {
				serverlist.add(editdialog.getServer());
				serverlist.saveServers();
			}
		}
	}

	/**
	 * Modify selected entries' ServiceURLs.
	 */
	private static class EditServerAction extends TableSelectionAction {
		private final ServerList serverlist;
		public EditServerAction(JTable list, ServerList serverlist) {
			super("edit-server", list);
			this.serverlist = serverlist;
		}

		protected void doAction(int[] index) {
			boolean saveservers = false;
			for (int i = 0; i < index.length; i++) {
				ServerNode e = (ServerNode) list.getValueAt(index[i], 0);
				ServiceURL surl = e.getURL();
				EditServerWindow editdialog = new EditServerWindow(list,
						"Edit " + e.getServer(), surl);
				// Nothing is added or removed here. saveServers runs once if any dialog was not
				// cancelled.
				saveservers |= !editdialog.cancelled();
			}
			if (saveservers) {
				serverlist.saveServers();
			}
		}

		protected boolean isEnabled(ServerNode entry) {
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
				ServerNode e = (ServerNode) list.getValueAt(index[i], 0);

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
					name = title = node.getMap();
				} else {
					ServiceURL surl = e.getURL();
					server = surl.getAddress();
					port = surl.getPort();
					name = e.getServer();
					title = null;
					id = null;
				}

				com.dalteren.intermapper.action.SaveShortcutAction.saveShortcut(list,
						name, new Shortcut(server, port, id, title));
			}
		}

		protected boolean isEnabled(ServerNode entry) {
			return (true);
		}

		/**
		 * Enabled for any non-empty selection. Null rows are not checked.
		 */
		protected void enableAction() {
			boolean enabled = (list.getSelectedRowCount() > 0);
			if (enabled != isEnabled()) {
				setEnabled(enabled);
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
				// Alt-left-click on a row whose parent is a MapListNode selects every sibling of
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
					if (node.getClass() != MapListNode.class) {
						notAltDown = true;
					} else {
						Enumeration e1 = node.children();
						TableSorter ts = (com.dalteren.gui.swing.TableSorter) table.getModel();
						MapTableModel m = (MapTableModel) ts.getModel();
						int[] indexes = new int[node.getChildCount()];
						for (int i = 0,k = 0; e1.hasMoreElements() &&
								i < indexes.length; i++) {
							// Each sibling's model row is converted with reverseRow to a row of
							// the sorted table before it is stored.
							int index = m.getRow(e1.nextElement());
							int j;
							for (j = 0; j < k && indexes[j] <= index; j++);
							if (j >= k) {
								indexes[k++] = ts.reverseRow(index);
							} else {
								k++;
								System.arraycopy(indexes, j++, indexes, j, k - j);
								indexes[j] = ts.reverseRow(index);
							}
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
			ServerNode n = (ServerNode) o1;
			User u = n.getUser();
			String u1 = (u != null ? u.toString() : null);
			boolean c1 = n.authenticated();
			n = (ServerNode) o2;
			u = n.getUser();
			String u2 = (u != null ? u.toString() : null);
			boolean c2 = n.authenticated();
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
			return (compareStrings(((ServerNode) o1).getServer(),
					((ServerNode) o2).getServer()));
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
					: mapNodeClass) ? ((MapNode) o1).getMap() : null,
					o2.getClass() == (mapNodeClass == null ?
							(mapNodeClass = classForName("com.dalteren.intermapper.MapNode"))
							: mapNodeClass) ? ((MapNode) o2).getMap() : null));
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
		public ServerSettingsOpener(ServerNode[] map) {
			super("Open Server Settings for ", map);
		}

		public void run() {
			ServerNode entry = entries[0];
			// The server is connected first if needed, and settings open only once the entry
			// reports it is connected.
			if (!entry.isConnected()) {
				String error = null;
				try {
					chooser.model.openValue(entry, recursive);
				} catch (IllegalStateException ise) {
					if (!entry.isVisible() &&
							entry.getClass() == MapListNode.class) {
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
					if (entry.cancelledOpening()) {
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

		protected LoginRunner createRunner(ServerNode[] nodes) {
			return (new ServerSettingsOpener(nodes));
		}
	}
}
