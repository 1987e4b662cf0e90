/*
 * Builds the remote server preferences pane on top of the shared server pane: the power toggle is
 * forced on and disabled, the URL pane is removed, and servers with protocol version 1.2 or later
 * get a button that opens a list of connected clients. Whenever auth is refreshed and secure
 * connections aren't already required, it asks the connection whether an authentication server is
 * enabled, and AuthEnabledListener swaps the secure checkbox for a warning label to match. A port
 * change after initialization asks for confirmation first. The client dialog is fed by a
 * TableUpdater, which listens for changes to the client table property, fetches it with a
 * temporary "client" tag parser, and rebuilds the table model on the event thread;
 * DisconnectAction then kills the selected clients by their IDs.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTableList;
import com.dalteren.gui.swing.JOptionPaneModalityChanger;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.gui.swing.action.TableSelectionAction;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.xml.ClientTableParser;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.util.NonBlockingSemaphore;
import com.dalteren.util.StringComparator;
import com.dalteren.util.Version;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/** This class represents the Remote Server Preferences Pane.
 *
 *  @see IMPreferences
 *  @see com.dalteren.gui.swing.GenericPrefsPane
 *
 */
public class RemoteServerPane extends ServerPreferencePane {

	/* property name of the client table */
	private static final String CLIENT_TABLE_PREF = "remoteserver.clienttable";

	/* componenents of this pane */
	private final JLabel		securityWarning	= new JLabel(GUIResources.getText("label",
		"Secure connections are required when using an authentication server."));

	/**
	 * Only added to the layout when the server's protocol version is at least 1.2; otherwise it
	 * exists but is never shown.
	 */
	private final JButton		showClientTable = new JButton(GUIResources
		.getText("button", "Show Connected Clients"));

	/** Create a RemoteServerPane
	 *
	 */
	public RemoteServerPane(IMConnection conn) {
		// call the superclass
		super("Remote Server", GUIResources.getText("label", "Remote Server"), conn, 8181);

		// Starts hidden; AuthEnabledListener shows it only when an authentication server is
		// enabled and secure connections aren't already required. Index 0 puts it ahead of the
		// existing secure controls.
		securityWarning.setVisible(false);
		securePane.add(securityWarning, 0);

		// Removing this pane as listener first means the setSelected call below can't fire a
		// toggle back into actionPerformed; the setEnabled override keeps power disabled
		// afterwards.
		power.removeActionListener(this);
		power.setSelected(true);
		power.setEnabled(false);

		// fill in the blank
		Container parent = power.getParent();	// border container
		// The strut has power's height, so the border container keeps its height once power is
		// taken out. It is appended before the removals, so remove(0) still drops the original
		// first child and not the strut.
		Dimension size = power.getPreferredSize();
		parent.add(Box.createVerticalStrut(size.height));
		parent.remove(power);
		parent.remove(0);	// get rid of the FlowLayout panel

		remove(URLpane);

		// A null version counts as too old, so the client table button is skipped.
		Version protocolVersion = conn.getProtocolVersion();
		if (protocolVersion != null && protocolVersion.compareTo("1.2") >= 0) {
			parent = accessLabel.getParent();
			Container row = new Box(BoxLayout.LINE_AXIS);
			row.add(Box.createHorizontalGlue());
			row.add(showClientTable);
			row.add(Box.createHorizontalGlue());
			// A rigid area the size of the Add button lines showClientTable up with the button
			// column above it.
			row.add(Box.createRigidArea(addAccess.getPreferredSize())); // align with Add button
			parent.add(row, BorderLayout.PAGE_END);
			showClientTable.setToolTipText(GUIResources.getText("tooltip", "View client list"));
			showClientTable.addActionListener(this);
		}

		// With a font set, the warning becomes italic and two points smaller, e.g. 12 becomes 10.
		Font f = securityWarning.getFont();
		if (f == null)
			f = new Font("SansSerif", 7, 2);
		else
			f = f.deriveFont(Font.ITALIC, f.getSize2D() - 2);
		securityWarning.setFont(f);

		GuiUtils.changeNonEditableComponents(this);
	}

	/** Refreshes the authentication server state when the pane becomes visible.
	 */
	@Override
	@Deprecated
	public void show() {
		// Auth is refreshed only when going from hidden to visible after initialization, not on
		// repeated show calls.
		if (!isVisible() && initialized)
			refreshAuth();
		super.show();
	}

	/** The power button always stays disabled.
	 */
	@Override
	public void setEnabled(boolean b) {
		// Holding the tree lock keeps the superclass enabling and the forced disable of power in
		// one step, so power never ends up enabled.
		synchronized (getTreeLock()) {
			super.setEnabled(b);
			power.setEnabled(false);
		}
	}

	/** On a failed response, falls back to the settings of the current connection.
	 */
	@Override
	public void handleKaliResponse(KaliResponse evt) {
		super.handleKaliResponse(evt);
		// On a failed response the pane falls back to the connection's own port and secure flag,
		// re-applies its enabled state to the rebuilt controls, and then disables secure.
		if (evt.getResponseCode() != KaliResponse.OK) {
			setServerInfo(new ServerInfo("remote", true, null, connection.getPort(), connection.isSecure(), null));
			setEnabled(isEnabled());
			secure.setEnabled(false);
		}
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == showClientTable) {
			showClientTable();
		} else {
			super.actionPerformed(evt);
		}
	}

	@Override
	protected void refreshImpl() {
		// Auth state is requested before the superclass refresh so the secure checkbox or warning
		// is queued alongside the other settings.
		refreshAuth();
		super.refreshImpl();
	}

	/** This method will return the service name of this type of server.
	 *
	 *  @return the String remoteserver.
	 */
	@Override
	protected String getKey() {
		return "remoteserver";
	}

	/** This method will return the protocol of this type of server
	 *  (no protocol)
	 *
	 *  @return null
	 */
	@Override
	protected String getProtocol() {
		return null;
	}

	/** This method will return the url of this type of server. (no URL)
	 *
	 *  @return null
	 */
	@Override
	protected String getURL() {
		return null;
	}

	protected void refreshAuth() {
		// if secure isn't required, find out whether an authentication server is enabled
		if (!isSecureRequired()) {
			// When secure is required, no query is made and the checkbox and warning keep their
			// current visibility.
			connection.getProperty("pref.authserver.enabled", new AuthEnabledListener(this), false);
		}
	}

	@Override
	protected boolean isSecureSelected() {
		// When the warning is showing, the checkbox is hidden, so secure counts as selected
		// whatever its own state.
		if (securityWarning.isVisible())
			return true;
		return secure.isSelected();
	}

	/**
	 * Called once this pane has been initialized with the information from monitor.
	 */
	@Override
	protected void changed(ServerInfo server) {
		// Prompting is skipped before initialization and while a confirmation is already pending,
		// which blocks a second dialog during the first.
		if (initialized && !isInfoChanging) {
			boolean changed = false;

			int p = getPort();
			// Only a positive current port that differs from the new one triggers the prompt, e.g.
			// getPort() 8181 against server port 8182; a port of 0 goes straight to the
			// superclass.
			if (p > 0 && server.getPort() != p) {
				changed = true;
			}

			if (changed) {
				// Pop up alert sheet that asks Cancel or Continue
				isInfoChanging = true;
				Object cancelChoice = GUIResources.getText("button", "Cancel");
				Object cont = GUIResources.getText("button", "Continue");
				final int response = OptionDialogFactory.getOptionNow(WindowManager
					.getActiveWindow(this),
					GUIResources.getText("errors",
						"Are you sure that you want to change the Remote server settings?"),
					GUIResources.getText("errors",
						"Changing these settings will cause the current connection to be lost."),
					null, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION,
					new Object[] { cont, cancelChoice }, null,
					CGenericDialog.DOCUMENT_MODAL, true);

				// On Cancel the fields are reloaded from the server and super.changed is skipped,
				// so the new settings are not applied.
				if (response != JOptionPane.OK_OPTION) {
					refreshImpl();
					return;
				}
				isInfoChanging = false;
			}
		}
		super.changed(server);
	}

	protected String getPreferenceKey() {
		Window win = SwingUtilities.windowForComponent(this);
		String windowPrefKey;
		// The owning window's key nests the table settings per window, so each preferences window
		// keeps its own column layout.
		if (win instanceof PrefsSavable)
			windowPrefKey = ((PrefsSavable) win).getKey() + "/";
		else
			windowPrefKey = "";
		// A window key "prefs" gives "/com/dalteren/remote/prefs/remoteserver". Without a
		// PrefsSavable window the key is "/com/dalteren/remote/remoteserver".
		return "/com/dalteren/remote/" + windowPrefKey + getKey();
	}

	/** Shows the contents of the Client Table file in a Dialog on top of the parent. */
	protected void showClientTable() {
		// Starts as an empty "remote" table; the real rows arrive through TableUpdater's
		// asynchronous response.
		final ClientTableData tableData = new ClientTableData("remote");
		final GenericTableList table = new GenericTableList();

		// initialize client table
		final TableUpdater tableUpdater = new TableUpdater(CLIENT_TABLE_PREF, tableData, table,
			connection, getPreferenceKey());

		// The viewport height is capped at 80 pixels, e.g. a preferred 400 becomes 80, while the
		// width is kept.
		table.setEditable(false);
		Dimension size = table.getPreferredScrollableViewportSize();
		size.height = Math.min(size.height, 80);
		table.setPreferredScrollableViewportSize(size);
		JScrollPane scrollpane = new GenericScrollPane(table);

		CGenericPanel p2 = new CGenericPanel(new BorderLayout(0, 8));
		p2.add(scrollpane, BorderLayout.CENTER);

		// This only starts the fetch; the table fills in when handleKaliResponse runs, possibly
		// after the dialog is already up.
		tableUpdater.refreshTable();

		Container row = new Box(BoxLayout.LINE_AXIS);
		row.add(Box.createHorizontalGlue());
		JButton disconnect = new JButton(new DisconnectAction(table, tableUpdater, connection));
		disconnect.setToolTipText(GUIResources
			.getText("tooltip", "Disconnect the selected client"));
		disconnect.setText(GUIResources.getText("button", "Disconnect"));
		row.add(disconnect);
		p2.add(row, BorderLayout.PAGE_END);

		JOptionPane pane = new JOptionPane(p2, JOptionPane.PLAIN_MESSAGE,
			JOptionPane.DEFAULT_OPTION, null, null, null);
		pane.addHierarchyListener(new JOptionPaneModalityChanger(CGenericDialog.DOCUMENT_MODAL,
			true));

		// createDialog returns a modal dialog, so setVisible blocks until the user closes it and
		// the lines after it run on close.
		JDialog dialog = pane.createDialog(this, GUIResources.getText("title", "Remote Clients"));
		dialog.setResizable(false);
		WindowPositioner.setLocationRelativeTo(SwingUtilities.windowForComponent(this), dialog);
		dialog.setVisible(true);

		// Saves the table settings to the same node that initTable restores from, so they carry
		// over to the next time the dialog opens.
		Preferences prefs = Preferences.userRoot().node(getPreferenceKey());
		table.save(prefs);
		dialog.dispose();
	}

	/// INNER CLASSES

	static class TableUpdater implements PropertyChangeListener, KaliEventResponder,
		HierarchyListener {
		/**
		 * The semaphore keeps at most one client table request in flight per updater.
		 */
		protected final NonBlockingSemaphore	semaphore = new NonBlockingSemaphore();
		protected final String					tableRef;
		protected final GenericTableList		table;
		protected final IMConnection			connection;
		protected final String					fullPrefKey;
		/**
		 * Replaced on each response; getIDArray reads whichever data is current.
		 */
		protected ClientTableData				tableData;

		/**
		 * Records whether the table has ever been showing, so the hidden state before the dialog
		 * opens doesn't trigger dispose.
		 */
		protected boolean						wasShown;

		TableUpdater(String tableID, ClientTableData data, GenericTableList t, IMConnection conn,
			String wKey) {
			this.tableRef = tableID;
			this.tableData = data;
			this.table = t;
			this.connection = conn;
			this.fullPrefKey = wKey;
			// The updater registers itself for property changes and hierarchy events here; dispose
			// removes both.
			connection.addPropertyChangeListener(tableRef, this);
			this.wasShown = table.isShowing();
			table.addHierarchyListener(this);
			initTable(tableData);
		}

		public Object[] getIDArray() {
			return tableData.getIDArray();
		}

		public void refreshTable() {
			boolean wasClear;
			// The check and the increment are done under one lock, so calls made while a fetch is
			// pending are dropped instead of queued.
			synchronized (semaphore) {
				wasClear = semaphore.isClear();
				if (wasClear)
					semaphore.increment();
			}
			if (wasClear) {
				// The "client" parser is removed again at the start of handleKaliResponse.
				connection.setTagParser("client", new ClientTableParser());
				connection.getProperty(tableRef, this, false);
			}
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// A change that arrives after the dialog has closed unregisters the updater instead of
			// fetching.
			if (!table.isShowing()) {
				dispose();
			} else {
				refreshTable();
			}
		}

		@Override
		public void handleKaliResponse(KaliResponse evt) {
			/*
			 * Clean up
			 */
			connection.removeTagParser("client");
			/*
			 * Extract result
			 */
			ClientTableData newData = null;
			// The value may be a map keyed by tableRef or the table itself. A failed response, a
			// missing entry or an empty string falls back to default columns; any other type is
			// logged and also defaulted.
			if (tableRef != null) {
				if (evt.getResponseCode() == KaliResponse.OK) {
					Object value = evt.getValue();
					if (value instanceof Map) {
						Map<?, ?> prefs = (Map) value;
						value = prefs.get(tableRef);
						if (value instanceof ClientTableData)
							newData = (ClientTableData) value;
						else if (value != null && !"".equals(value)) {
							CDebug.warn("RemoteServerPane", "Unexpected value for table pref: "
								+ value.getClass() + " : " + value);
						}
					} else if (value instanceof ClientTableData)
						newData = (ClientTableData) value;
				}
				if (newData == null) {
					// The pref isn't there; use the default columns.
					newData = new ClientTableData(tableData.getType());
					newData.setColumns(ClientTableData.DEFAULT_COLUMNS);
				}
			}
			final ClientTableData data = newData;
			Runnable update = new Runnable() {
				@Override
				public void run() {
					tableData = data;
					initTable(data);
				}
			};
			// The model is replaced on the event thread, since Swing tables must only be changed
			// there.
			if (EventQueue.isDispatchThread()) {
				update.run();
			} else {
				EventQueue.invokeLater(update);
			}

			// Clearing the semaphore here allows the next property change to fetch again; if the
			// table has closed, dispose clears it instead.
			if (!table.isShowing()) {
				dispose();
			} else {
				semaphore.decrement();
			}
		}

		@Override
		public void hierarchyChanged(HierarchyEvent e) {
			// Only showing changes count, and only a shown-then-hidden transition disposes.
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
				if (wasShown) {
					if (!table.isShowing())
						dispose();
				} else {
					if (table.isShowing())
						wasShown = true;
				}
			}
		}

		protected void dispose() {
			connection.removePropertyChangeListener(tableRef, this);
			// Decrementing by the full count clears the semaphore whatever its level.
			semaphore.decrement(semaphore.getCount());
			table.removeHierarchyListener(this);
		}

		/** Configures the server table so it can be displayed to the user.
		 * <p>
		 * The data array should be a table of Strings, with an initial row indicating column ids. These column ids should match the following list of ids:</p>
		 * <dl>
		 * <dt>name</dt><dd>displays a user name</dd>
		 * <dt>address</dt><dd>displays an IP address</dd>
		 * <dt>logon</dt><dd>displays time of login</dd>
		 * <dt>license</dt><dd>displays a boolean to indicate whether the user has a license for all functions</dd>
		 * </dl>
		 * @param clientTableData the client table data to display.
		 */
		protected void initTable(ClientTableData clientTableData) {
			if (clientTableData != null) {
				// Selected rows are kept as model indexes, because the view indexes no longer hold
				// once the model is replaced.
				int[] rows = table.getSelectedRows();
				for (int i = 0; i < rows.length; i++)
					rows[i] = table.convertRowIndexToModel(rows[i]);

				String[] columnNames = clientTableData.getColumns();

				int[] oldColumnOrder;
				// The user's column order is kept only when the column count is unchanged;
				// otherwise the new model's order is used.
				if (columnNames == null || columnNames.length != table.getColumnCount()) {
					oldColumnOrder = null;
				} else {
					oldColumnOrder = new int[columnNames.length];
					Enumeration<TableColumn> columns = table.getColumnModel().getColumns();
					for (int i = 0; i < oldColumnOrder.length && columns.hasMoreElements(); i++) {
						oldColumnOrder[i] = columns.nextElement().getModelIndex();
					}
				}
				table.setModel(new DefaultTableModel(clientTableData.getDataArray(), columnNames));

				TableColumnModel columnModel = table.getColumnModel();
				if (oldColumnOrder != null) {
					// Each model index goes back to its old view position, e.g. an old order
					// [2,0,1] moves model column 2 to view 0, then 0 to view 1.
					for (int i = 0; i < oldColumnOrder.length; i++) {
						columnModel.moveColumn(table.convertColumnIndexToView(oldColumnOrder[i]), i);
					}
				}

				// Rows are reselected by model index, not by client, so a shorter table drops
				// indexes past its end.
				for (int r : rows) {
					if (r < table.getRowCount()) {
						r = table.convertRowIndexToView(r);
						table.addRowSelectionInterval(r, r);
					}
				}
				// Every column sorts with the string comparator, including logon and license.
				Comparator<?>[] columnComparators = new Comparator[table.getColumnCount()];
				Arrays.fill(columnComparators, StringComparator.INSTANCE);
				table.setColumnComparators(columnComparators);

				// Convert column names to better titles.
				Enumeration<TableColumn> columns = columnModel.getColumns();
				while (columns.hasMoreElements()) {
					TableColumn column = columns.nextElement();
					Object headerValue = column.getHeaderValue();
					if ("name".equals(headerValue)) {
						column.setHeaderValue(GUIResources.getText("column", "User"));
					} else if ("address".equals(headerValue)) {
						column.setHeaderValue(GUIResources.getText("column", "Address"));
					} else if ("logon".equals(headerValue)) {
						column.setHeaderValue(GUIResources.getText("column", "Login"));
					} else if ("license".equals(headerValue)) {
						column.setHeaderValue(GUIResources.getText("column", "License"));
					}
				}

				// Applies the settings saved by showClientTable after each rebuild.
				if (fullPrefKey != null) {
					Preferences prefs = Preferences.userRoot().node(fullPrefKey);
					table.init(prefs);
				}
			}
		}
	}

	private static class AuthEnabledListener implements KaliEventResponder, Runnable {
		private final RemoteServerPane	pane;
		private boolean					authEnabled	= false;

		AuthEnabledListener(RemoteServerPane serverPrefPane) {
			pane = serverPrefPane;
		}

		@Override
		public void handleKaliResponse(KaliResponse kr) {
			int responseCode = kr.getResponseCode();
			if (responseCode == KaliResponse.OK) {
				@SuppressWarnings("unchecked")
				Map<String, ?> valueMap = (Map<String, ?>) kr.getValue();
				if (valueMap != null) {
					Object value = valueMap.get("pref.authserver.enabled");
					// Any case of "true" enables the warning; a missing value counts as false. A
					// failed response leaves the flag false.
					authEnabled = value != null && "true".equalsIgnoreCase(value.toString());
				} else {
					authEnabled = false;
				}
			}
			if (EventQueue.isDispatchThread()) {
				run();
			} else {
				EventQueue.invokeLater(this);
			}
		}

		@Override
		public void run() {
			// When secure isn't required exactly one of the checkbox and the warning is visible;
			// when it is required both are hidden.
			pane.secure.setVisible(!pane.isSecureRequired() && !authEnabled);
			pane.securityWarning.setVisible(!pane.isSecureRequired() && authEnabled);
		}
	}

	private static class DisconnectAction extends TableSelectionAction {
		private final TableUpdater	tableUpdater;
		private final IMConnection	connection;

		DisconnectAction(GenericTableList t, TableUpdater updater, IMConnection conn) {
			super("disconnect-client", t);
			this.tableUpdater = updater;
			this.connection = conn;
			// Enabled from the start instead of waiting for a selection.
			setEnabled(true);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Disconnect any selected clients.
			Object[] ids = tableUpdater.getIDArray();
			int rows[] = table.getSelectedRows();
			if (rows != null && rows.length > 0) {
				for (int row : rows) {
					row = table.convertRowIndexToModel(row);
					connection.killClient(ids[row], null);
				}
			}
		}
	}
}
