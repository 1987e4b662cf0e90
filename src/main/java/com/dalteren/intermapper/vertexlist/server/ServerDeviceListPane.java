/*
 * Shows a server's device list and its notifier table, each with an extra map column whose raw map
 * IDs are turned into names by searching the open map lists of the connection's users. The
 * constructor wires renderers, sorters and data converters to that column and adds a live count of
 * down devices. refresh() asks the server to open the device list, and handleKaliResponse() either
 * loads the reply and hands off to Finisher on the Swing thread or shows an error.
 * GlobalNotifierUpdater sends one notifier-list edit per map and counts the replies to know when
 * all are done.
 */
package com.dalteren.intermapper.vertexlist.server;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.VerticalFlowLayout;
import com.dalteren.gui.swing.CircularProgressIndicator;
import com.dalteren.gui.swing.DetailedListModel;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.StatusOverlay;
import com.dalteren.gui.swing.TableSorter;
import com.dalteren.gui.swing.treetable.TreeTableModelAdapter;
import com.dalteren.intermapper.Chooser;
import com.dalteren.intermapper.ListEntry;
import com.dalteren.intermapper.MapList;
import com.dalteren.intermapper.NotifyInfo;
import com.dalteren.intermapper.User;
import com.dalteren.intermapper.UserStack;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.CountListener;
import com.dalteren.intermapper.vertexlist.DeviceList;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListPane;
import com.dalteren.intermapper.vertexlist.DeviceListTable;
import com.dalteren.intermapper.vertexlist.FilteredDeviceTreeTableModel;
import com.dalteren.intermapper.vertexlist.NotifierTreeTableModel;
import com.dalteren.intermapper.vertexlist.action.ShowDeviceOnMapAction;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.util.StringComparator;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.tree.TreeNode;

/**
 * Device list pane backed by a server connection; it also receives the server's reply to the
 * open-device-list request made in refresh().
 */
public final class ServerDeviceListPane extends DeviceListPane implements KaliEventResponder {
	/**
	 * Shared device list model; its open flag decides whether refresh() talks to the server at
	 * all.
	 */
	private final DeviceList devicelistmodel;
	/**
	 * Set to false by Finisher once the first load has opened the list.
	 */
	private boolean initialRefresh = true;

	/**
	 * The notifier model starts with a null sorter; when that model is the table's direct model,
	 * the sorter is supplied later from the table itself.
	 */
	ServerDeviceListPane(IMConnection conn, DeviceList dlm) {
		super(conn, null, new ServerDeviceListTableModel(dlm, conn), new ServerNotifierListTableModel(dlm, null, conn));
		devicelistmodel = dlm;

		// Give the server notifier model a reference to the table that owns it.
		TableModel treeModel = notifierlist_device.getModel();
		// The notifier table's model may be the server model itself or one wrapped in a
		// TreeTableModelAdapter, so both shapes are unwrapped to reach setOwnerTable.
		if (treeModel instanceof ServerNotifierListTableModel) {
			ServerNotifierListTableModel serverTreeModel = (ServerNotifierListTableModel)treeModel;
			serverTreeModel.setOwnerTable(notifierlist_device);
		} else if (treeModel instanceof TreeTableModelAdapter &&
				   (((TreeTableModelAdapter)treeModel).getTreeTableModel() instanceof ServerNotifierListTableModel)) {
			ServerNotifierListTableModel serverTreeModel = (ServerNotifierListTableModel)
				(((TreeTableModelAdapter)treeModel).getTreeTableModel());
			serverTreeModel.setOwnerTable(notifierlist_device);
		}

		// Make sure Device List Map column is sorted as strings using server-side map
		// names when Map names are displayed
		int deviceMapColumn = ((ServerDeviceListTableModel)(devicelist.getTreeTableModel())).getDeviceMapColumnIndex();
		devicelist.setDataConverter(new ServerTableDataConverter(connection, deviceMapColumn));
		TableColumnModel columnModel = devicelist.getColumnModel();
		TableColumn column = columnModel.getColumn(deviceMapColumn);
		if (column != null) {
			column.setCellRenderer(new MapNameRenderer(connection));
		}
		// Sorting compares resolved map names rather than raw IDs, so rows order the way their
		// names read.
		devicelist.getSorter().setColumnComparator(new MapNameComparator(connection), deviceMapColumn);

		// Make sure Global Notifier Map column is sorted as strings using server-side
		// map names
		if (notifierlist_device != null) {
			TableModel model = notifierlist_device.getModel();
			// The sorter is only handed over when the table's model is the server model directly,
			// not an adapter around it.
			if (model != null && (model instanceof ServerNotifierListTableModel)) {
				ServerNotifierListTableModel svrModel = (ServerNotifierListTableModel)model;
				svrModel.setTableSorter(notifierlist_device.getSorter());
			}
		}
		// The notifier map column is the fixed index 13 rather than being derived from the column
		// count.
		notifierlist_device.setDataConverter(new ServerTableDataConverter(connection, ServerNotifierListTableModel.NOTIFIER_MAP_COLUMN));
		columnModel = notifierlist_device.getColumnModel();
		column = columnModel.getColumn(ServerNotifierListTableModel.NOTIFIER_MAP_COLUMN);
		if (column != null) {
			column.setCellRenderer(new MapNameRenderer(connection));
		}
		notifierlist_device.getSorter().setColumnComparator(new MapNameComparator(connection), ServerNotifierListTableModel.NOTIFIER_MAP_COLUMN);

		// Total-count display follows the same device list model the tables use.
		totalListener.setModel(devicelistmodel);

		// Reuse the left scroll area if one exists; a separating strut is added only when earlier
		// content is already there.
		Container pane = (Container)scrollPane.getScrollArea("SCROLL_AREA_LEFT");
		if (pane == null) {
			pane = new Box(BoxLayout.LINE_AXIS);
			scrollPane.setScrollArea("SCROLL_AREA_LEFT", pane);
		} else {
			pane.add(Box.createHorizontalStrut(10));
		}

		// Index 0 puts this strut before anything already in the area, giving a left margin.
		pane.add(Box.createHorizontalStrut(6), 0);

		Font f = totalListener.getFont();

		// Status code 7 is the "down" device status
		JLabel label = new JLabel(GUIResources.getText("label", "Down:"));
		JLabel downTotal = new JLabel("");
		DownDeviceListener downLabelChanger = new DownDeviceListener(downTotal);
		((FilteredDeviceTreeTableModel)devicelist.getTreeTableModel()).addStatusCountListener(7, downLabelChanger);
		// Seeds the label with the current count so it shows a number before the first change
		// notification.
		downLabelChanger.countChanged(((FilteredDeviceTreeTableModel)devicelist.getTreeTableModel()).getDeviceStatusCount(7));

		label.setLabelFor(downTotal);
		label.setFont(f);
		pane.add(label);
		pane.add(Box.createHorizontalStrut(4));
		downTotal.setFont(f);
		pane.add(downTotal);
		pane.add(Box.createHorizontalStrut(6));

		// Registered in the action map under its own name and also fired by both the devices and
		// notifiers views.
		Action action = new ShowDeviceOnMapAction(this);
		getActionMap().put(action.getValue(Action.NAME), action);
		getDevicesView().addActionListener(action);
		getNotifiersView().addActionListener(action);

		setSwitchesEnabled(true);

		Dimension toolbarSize = toolbar.getPreferredSize();
		Dimension header1Size = devicelist.getTableHeader().getPreferredSize();
		Dimension header2Size = notifierlist_device.getTableHeader().getPreferredSize();
		Dimension bottomSize = scrollPane.getHorizontalScrollBar().getPreferredSize();
		Dimension minSize = new Dimension();
		minSize.width = 140;
		// Minimum height is toolbar plus the taller header plus the scroll bar, e.g. 30 + max(20,
		// 22) + 15 = 67 pixels; width is fixed at 140.
		minSize.height = toolbarSize.height + Math.max(header1Size.height, header2Size.height) + bottomSize.height;
		setMinimumSize(minSize);
	}

	@Override
	public boolean init(Preferences prefs) {
		// Don't show the Map Name column on the Global Notifier View by default:
		// if no pref node exists yet for that column, create one marking it hidden.
		TableColumnModel columnModel = notifierlist_device.getColumnModel();
		TableColumn column = columnModel.getColumn(ServerNotifierListTableModel.NOTIFIER_MAP_COLUMN);
		if (column != null) {
			try {
				// Path is the table key, then "/columns/", then the column's displayed name at its
				// current view position.
				String fileColumnPrefsPath = notifierlist_device.getKey() + "/columns/" + notifierlist_device.getColumnName(notifierlist_device.convertColumnIndexToView(ServerNotifierListTableModel.NOTIFIER_MAP_COLUMN));
				if (!prefs.nodeExists(fileColumnPrefsPath))
					prefs.node(fileColumnPrefsPath).putBoolean("visible", false);
			} catch (BackingStoreException e) {
				CDebug.warn("Preferences", "BackingStoreException while accessing Map column prefs for global Notifiers view.", e);
			}
		}

		return super.init(prefs);
	}

	@Override
	public void dispose() {
		super.dispose();

		boolean close = devicelistmodel.isOpen();
		if (close) {
			connection.closeDeviceList();
			devicelistmodel.clear();
			devicelistmodel.setOpen(false);
		}
	}

	@Override
	public void setConnected(boolean connected) {
		if (connected != isConnected()) {
			boolean wasEnabled = isEnabled();

			super.setConnected(connected);
			if (isConnected() && !wasEnabled && isShowing()) {
				if (devicelistmodel != null) {
					// refresh() does nothing on an open model, so the flag is reset first to force
					// a fresh request.
					devicelistmodel.setOpen(false);
					refresh();
				}
			}
		}
	}

	@Override
	public void showNotifiersView_Device() {
		if (!devicelistmodel.isOpen())
			refresh();
		super.showNotifiersView_Device();
	}

	@Override
	public final void handleKaliResponse(KaliResponse evt) {
		int response = evt.getResponseCode();
		if (response == KaliResponse.OK) {
			devicelistmodel.handleKaliResponse(evt);
			SwingUtilities.invokeLater(new Finisher());
		} else {
			String reason;
			// An unimplemented reply gets a fixed message plus an upgrade line with the version
			// filled into the {0} placeholder; any other failure uses the reply's value as the
			// reason text.
			if (response == KaliResponse.UNIMPLEMENTED) {
				reason = GUIResources.getText("errors", "This feature is not implemented in this version of the InterMapper server software.");
				String line2 = GUIResources.getText("errors", "Please upgrade the server to {0} or later.");
				line2 = MessageFormat.format(line2, new Object [] { "4.5" });
				reason += "\n" + line2;
			} else {
				reason = (String)evt.getValue();
			}
			// Undoes the busy state set by refresh() so the pane is usable again behind the error
			// dialog.
			SwingUtilities.invokeLater(() -> {
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				Container glassPane = (Container)getRootPane().getGlassPane();
				if (glassPane != null)
					glassPane.setVisible(false);
			});
			OptionDialogFactory.showMessageDialogLater(this,
					GUIResources.getText("errors", "Unable to load Device List."),
					reason,
					GUIResources.getText("errors", "Device List Error"),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Runs on the Swing thread after a successful load to leave the busy state and show the
	 * window.
	 */
	private class Finisher implements Runnable {
		// Clears the initial-refresh flag once the device list has been opened.
		private void checkComplete(Window win, String location) {
			if (initialRefresh && ServerDeviceListPane.this.devicelistmodel.isOpen()) {
				initialRefresh = false;
			}
		}

		@Override
		public final void run() {
			// Since the refresh() method has completed its work, we can re-enable
			// the main UI and toolbar.
			ServerDeviceListPane.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			Container glassPane = (Container)ServerDeviceListPane.this.getRootPane().getGlassPane();
			if (glassPane != null)
				glassPane.setVisible(false);
			// Marks the pane connected once the data is loaded.
			ServerDeviceListPane.this.setConnected(true);

			// Show the controlling window if it is the registered device list
			// window; otherwise dispose of it.
			Window win = SwingUtilities.windowForComponent(ServerDeviceListPane.this);
			// A visible window stays as is; a hidden one is shown and packed only if it is the
			// window registered under "devicelistwindow", otherwise it is disposed.
			if (win != null) {
				if (win.isVisible()) {
					checkComplete(win, "outer runner");
				} else if (win == connection.getOpenResource("devicelistwindow")) {
					ServerDeviceListPane.this.setVisible(true);
					win.pack();
					win.setVisible(true);
					checkComplete(win, "inner runner");
				} else {
					win.dispose();
				}
			}

			// Re-apply any filters; if no filters in effect, this will remove any
			// filters previously on this window.
			myDeviceModel.applyFilter();
			myNotifierModel.applyFilter();

			// Resize toolbar now, so everything shows up properly
			SwingUtilities.invokeLater(() -> ServerDeviceListPane.this.toolbar.refresh());
		}
	}

	public final DeviceList getModel() {
		return devicelistmodel;
	}

	void refresh() {
		// No-op when the list is already open; otherwise blocks the UI behind the glass pane and
		// sends the open request.
		if (!devicelistmodel.isOpen()) {
			// Disable UI while its children are in a temporary state
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			Container glassPane = (Container)getRootPane().getGlassPane();
			if (glassPane instanceof StatusOverlay) {
				((StatusOverlay)glassPane).setBusy(true);
				glassPane.setVisible(true);
			} else {
				if (glassPane != null) {
					// The fallback spinner is added only to an empty glass pane, so repeated
					// refreshes do not stack indicators.
					if (glassPane.getComponentCount() == 0) {
						glassPane.setLayout(new VerticalFlowLayout(0));
						glassPane.add(new CircularProgressIndicator());
					}
					glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					glassPane.setVisible(true);
				}
			}

			devicelistmodel.clear();
			// Clearing first keeps stale rows from mixing with the reply; the reply is delivered
			// to this pane's handleKaliResponse.
			connection.openDeviceList(devicelistmodel, ServerDeviceListPane.this);
		}
	}

	/**
	 * Returns null for null; otherwise the first matching entry name found in user order, falling
	 * back to value.toString() when no open map list knows the ID.
	 */
	public static String getMapName(Object value, UserStack users) {
		String mapname = null;
		if (value != null) {
			synchronized (users) {
				// Users 0 through the current user level inclusive are checked, e.g. level 1
				// searches users 0 and 1; the loop stops at the first match.
				int numUsers = users.getUserLevel() + 1;
				for (int i=0; i < numUsers && mapname == null; i++) {
					User u = users.getUser(i);
					if (u.mapListOpen()) {
						MapList maplist = u.getMapList();
						if (maplist != null) {
							ListEntry entry = maplist.findID(value);
							if (entry != null)
								mapname = entry.getName();
						}
					}
				}
			}
			if (mapname == null)
				mapname = value.toString();
		}
		return mapname;
	}

	/**
	 * Device model with one extra String column holding each device entry's map ID, or null for
	 * other nodes.
	 */
	private static class ServerDeviceListTableModel extends FilteredDeviceTreeTableModel {
		private ServerDeviceListTableModel(DetailedListModel<DeviceListEntry> dlm, IMConnection connection) {
			super(dlm, connection);
		}

		public int getDeviceMapColumnIndex() {
			return super.getColumnCount();
		}

		@Override
		public int getColumnCount() {
			return super.getColumnCount() + 1;
		}

		@Override
		public String getColumnName(int column) {
			String name;
			if (column == getDeviceMapColumnIndex())
				name = GUIResources.getText("column", "Map Name");
			else
				name = super.getColumnName(column);
			return name;
		}

		@Override
		public Class<?> getColumnClass(int column) {
			Class<?> clazz;
			if (column == getDeviceMapColumnIndex())
				clazz = String.class;
			else
				clazz = super.getColumnClass(column);
			return clazz;
		}

		@Override
		public Object getValueAt(Object node, int column) {
			Object value;
			if (column == getDeviceMapColumnIndex()) {
				value = null;
				ListEntry entry = getListEntry((TreeNode)node);
				if (entry instanceof DeviceListEntry)
					value = ((DeviceListEntry)entry).getMap();
			} else {
				value = super.getValueAt(node, column);
			}
			return value;
		}
	}

	/**
	 * Notifier model with the map column at index 13; as a Consumer it lets GlobalNotifierUpdater
	 * trigger a reload on the Swing thread.
	 */
	private static class ServerNotifierListTableModel extends NotifierTreeTableModel implements Consumer<KaliResponse> {
		public static final int NOTIFIER_MAP_COLUMN = 13;

		private ServerNotifierListTableModel(DetailedListModel<DeviceListEntry> dlm, TableSorter sorter, IMConnection connection) {
			super(dlm, sorter, connection);
		}

		private void setTableSorter(TableSorter sorter) {
			tableColnSorter = sorter;
		}

		@Override
		public int getColumnCount() {
			return super.getColumnCount() + 1;
		}

		@Override
		public String getColumnName(int column) {
			String name;
			if (column == NOTIFIER_MAP_COLUMN)
				name = GUIResources.getText("column", "Map Name");
			else
				name = super.getColumnName(column);
			return name;
		}

		@Override
		public Class<?> getColumnClass(int column) {
			Class<?> clazz;
			if (column == NOTIFIER_MAP_COLUMN)
				clazz = String.class;
			else
				clazz = super.getColumnClass(column);
			return clazz;
		}

		@Override
		public Object getValueAt(Object node, int column) {
			Object value;
			if (column == NOTIFIER_MAP_COLUMN) {
				value = null;
				ListEntry entry = getListEntry((TreeNode)node);
				if (entry instanceof DeviceListEntry)
					value = ((DeviceListEntry)entry).getMap();
			} else {
				value = super.getValueAt(node, column);
			}
			return value;
		}

		@Override
		public void accept(KaliResponse response) {
			SwingUtilities.invokeLater(() -> this.handleKaliResponse(response));
		}
	}

	/**
	 * Text conversion where the map column becomes the resolved map name and null values become an
	 * empty string.
	 */
	private static class ServerTableDataConverter extends DeviceListTable.DeviceTableDataConverter {
		private final int mapColumn;
		private final UserStack users;

		ServerTableDataConverter(IMConnection connection, int mapCol) {
			mapColumn = mapCol;
			users = connection.getUsers();
		}

		@Override
		public String dataToString(int row, int col, Object value) {
			String str = "";
			if (value != null) {
				if (col == mapColumn) {
					str = getMapName(value, users);
				} else {
					str = super.dataToString(row, col, value);
				}
			}
			return str;
		}
	}

	/**
	 * Displays resolved map names in place of raw map IDs.
	 */
	private static class MapNameRenderer extends DeviceListTable.TextTableCellRenderer {
		private final UserStack users;

		MapNameRenderer(IMConnection conn) {
			users = conn.getUsers();
		}

		@Override
		protected void setValue(Object value) {
			super.setValue(ServerDeviceListPane.getMapName(value, users));
		}
	}

	/**
	 * Orders values by their resolved map names using the base string comparison.
	 */
	private static class MapNameComparator extends StringComparator {
		private final UserStack users;

		MapNameComparator(IMConnection conn) {
			users = conn.getUsers();
		}

		@Override
		public int compare(Object obj1, Object obj2) {
			return super.compare(ServerDeviceListPane.getMapName(obj1, users),
								 ServerDeviceListPane.getMapName(obj2, users));
		}
	}

	/**
	 * Both callbacks write the new count to the label, ignoring where the call came from.
	 */
	private static class DownDeviceListener implements CountListener {
		private final JLabel downLabel;

		DownDeviceListener(JLabel label) {
			downLabel = label;
		}

		@Override
		public void countChanged(int newCount) {
			downLabel.setText(String.valueOf(newCount));
		}

		@Override
		public void countChanged2(int newCount, Object callingFrom) {
			downLabel.setText(String.valueOf(newCount));
		}
	}

	/**
	 * Single-use batch that sends one notifier-list edit per map and counts successful and failed
	 * replies.
	 */
	public static class GlobalNotifierUpdater implements KaliEventResponder {
		private final IMConnection connection;
		private final Map<Object,StringBuilder> selectedDevices;
		private final int expectedReplies;
		private final Chooser.EditableMapAction action;
		private final ServerDeviceListPane pane;

		private boolean executed = false;
		private int successes = 0;
		private int failures = 0;

		public GlobalNotifierUpdater(ServerDeviceListPane pane, IMConnection connection, Map<Object,StringBuilder> selectedDevices, String notifierValue) {
			this.pane = pane;
			this.connection = connection;
			this.selectedDevices = selectedDevices;

			// One reply is expected per map key in the selection.
			this.expectedReplies = selectedDevices.keySet().size();
			// Runs for one map: wraps that map's device text and the notifier value in vertices
			// and notifylist elements and sends them with this updater as the reply listener.
			this.action = (performer, arguments) -> {
					Object mapId = performer.getMapID();
					String devices = this.selectedDevices.get(mapId).toString();
					String attributeName = "notifylist";
					KaliEventResponder listener = this;
					StringBuilder attributeValue = new StringBuilder("<vertices>").append(devices).append("</vertices><notifylist>").append(notifierValue).append("</notifylist>");
					this.connection.setAttribute(mapId, attributeValue, "notifylist", null, listener);
				};
		}

		public final void execute() {
			// A second call throws; each map whose performer throws is counted as a failure at
			// once, since no reply will arrive for it.
			if (executed)
				throw new IllegalStateException("Execution of \"GlobalNotifierUpdater\" is single shot");
			executed = true;

			for (Object mapId : selectedDevices.keySet()) {
				Callable<Void> callee = Chooser.getActionPerformer(connection, mapId, action);
				try {
					callee.call();
				} catch (Exception e) {
					++failures;
				}
			}
		}

		public final boolean isComplete() {
			// Done when every expected reply is accounted for, e.g. 3 expected with 2 successes
			// and 1 failure.
			return successes + failures >= expectedReplies;
		}

		public final boolean isSuccessful() {
			// More successes than maps throws; success means every map replied OK.
			if (successes > expectedReplies)
				throw new IllegalStateException("Too many replies to \"GlobalNotifierUpdater\"");
			return successes == expectedReplies;
		}

		@Override
		public final void handleKaliResponse(KaliResponse event) {
			if (event.isOk())
				++successes;
			else
				++failures;

			// Notify interested parties that another device notifier edit has been completed
			if (isComplete() && pane != null && pane.myNotifierModel instanceof ServerNotifierListTableModel) {
				Consumer<KaliResponse> model = (Consumer<KaliResponse>)(pane.myNotifierModel);
				model.accept(event);

				// Clear the transient selections from the NotifyInfo class now that all notifier edits have been committed
				NotifyInfo.clearGlobalSelectedNotifiers();
			}
		}
	}
}
