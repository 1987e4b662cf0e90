/*
 * Tree-table that shows the devices of one map on one server connection. open swaps in the map's
 * device sublist and asks the server to open it; an OpenListener forwards the reply and restores
 * the row selection afterwards. close does not close at once: it starts a shared one-shot
 * CloseTimer that, after CLOSE_DELAY, tells the server to close the map list and drops it from the
 * server's DeviceList unless the full list is open. Reopening before the timer fires stops it, so
 * no new open request is sent. Enabled state follows whether a map ID and a connected server are
 * given.
 */
package com.dalteren.intermapper.vertexlist.map;

import com.dalteren.gui.swing.treetable.DefaultListTreeTableModel;
import com.dalteren.gui.swing.treetable.ListTreeTableModel;
import com.dalteren.gui.swing.treetable.TreeTableModel;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DeviceList;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListTable;
import com.dalteren.intermapper.vertexlist.DeviceSubList;
import com.dalteren.intermapper.vertexlist.DeviceTreeTableModel;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;

import java.awt.Cursor;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class MapDeviceList extends DeviceListTable {

	/**
	 * Sixty seconds in milliseconds, the wait between close and the actual server-side close.
	 */
	private static final int CLOSE_DELAY = 60 * 1000;

	/**
	 * Keyed by the map ID text followed by the server's hash string and shared by all instances.
	 * Entries whose timer has been collected are removed lazily in getCloseTimer.
	 */
	private static final Map<String, Reference<CloseTimer>> CLOSE_TIMERS = new HashMap<>(10);

	public MapDeviceList(IMConnection server) {
		super(server);
		// With no map the table starts disabled, and addDeviceListModel returns null for a null
		// map.
		setMap(null, null);
	}

	public final void setMap(Object mapID, IMConnection server) {
		setEnabled(shouldBeEnabled(mapID, server));
		// Fetches or creates the map's sublist through the server's DeviceList; a null map or
		// server yields null.
		ListModel list = MapDeviceListFactory.addDeviceListModel(mapID, server);
		setModelImpl(list);
	}

	/**
	 * Returns the map's sublist, or null when the map ID is null or the server is missing or
	 * disconnected.
	 */
	public ListModel open(Object mapID, IMConnection server) {
		setEnabled(shouldBeEnabled(mapID, server));
		ListModel listModel = null;
		
		if ((mapID != null) && isEnabled()) {
			DeviceTreeTableModel treeTableModel = (DeviceTreeTableModel)getTreeTableModel();
			ListModel oldModel = treeTableModel.getListModel();
			MapDeviceSubList oldMapDeviceSubList = null;
			if (oldModel instanceof MapDeviceSubList)
				oldMapDeviceSubList = (MapDeviceSubList)oldModel;
			// Reuses the previous sublist if the server has none for this map and the old one is
			// still in use; otherwise a new one is created.
			MapDeviceSubList list = MapDeviceListFactory.getMapDeviceSubList(mapID, server, oldMapDeviceSubList);
			setModelImpl(list);
			// The map ID is part of the property name, so listeners can tell which map the new
			// model belongs to.
			firePropertyChange("MapDeviceSubList:" + mapID, oldModel, list); //$NON-NLS-1$

			if (server != null && server.isConnected()) {
				CloseTimer timer = getCloseTimer(server, mapID, list, false);
				// A running timer means a close is pending and the server side is still open;
				// stopping it cancels that close and also skips the new openMapDeviceList request.
				boolean alreadyOpen = (timer != null) && timer.isRunning();
				if (alreadyOpen && timer != null)
					timer.stop();
				if (!list.isOpen() && !alreadyOpen) {
					KaliEventListener listener = null;
					// A listener and wait cursor are used only when the model actually changed;
					// otherwise the server is called with a null listener. OpenListener resets the
					// cursor.
					if (list != oldModel) {
						setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						listener = new MapDeviceList.OpenListener(this, list);
						if (oldModel instanceof MapDeviceSubList) {
							MapDeviceSubList oldListModel = (MapDeviceSubList)oldModel;
							// The old sublist is disposed under its own lock, and only when it is
							// no longer alive.
							synchronized (oldListModel.getLock()) {
								if (!oldListModel.isAlive())
									oldListModel.dispose();
							}
						}
					}

					server.openMapDeviceList(mapID, listener);
				}

				list.setOpen(true);
			}

			listModel = list;
		}

		return listModel;
	}

	public void close(Object mapID, IMConnection server) {
		setEnabled(shouldBeEnabled(mapID, server));
		// Looks up an existing sublist without creating one, so a non-null list also implies a
		// non-null server for the timer key below.
		DeviceSubList list = MapDeviceListFactory.getDeviceSubList(mapID, server);
		if (list != null && mapID != null) {
			setModelImpl(list);
			CloseTimer timer = getCloseTimer(server, mapID, list, true);
			// A second close while the countdown runs, or a close while disabled with the list
			// still open, closes immediately instead of waiting.
			if (timer != null && (timer.isRunning() || (!isEnabled() && list.isOpen())))
				timer.closeNow();
			else if (list.isOpen()) {
				// Swing's restart stops and then starts the timer, so the overridden start marks
				// the sublist as closing and the delay begins again from now.
				if (server != null && server.isConnected() && timer != null)
					timer.restart();
			} else if (list.getSize() > 0) {
				// A list that was never opened but holds entries is removed from the server's
				// device list, unless the full device list is open.
				DeviceList deviceList = server.getDeviceList();
				if (!deviceList.isOpen())
					deviceList.removeDeviceList(mapID);
			}

			list.setOpen(false);
		}
	}

	/**
	 * The list model is replaced only when it is a different instance. If the current model is not
	 * a DefaultListTreeTableModel, a fresh MapDeviceListTableModel is installed instead and the
	 * list is not applied.
	 */
	protected final void setModelImpl(ListModel list) {
		TreeTableModel model = getTreeTableModel();
		if (model instanceof DefaultListTreeTableModel) {
			DefaultListTreeTableModel treeTableModel = (DefaultListTreeTableModel)model;
			ListModel oldModel = treeTableModel.getListModel();
			if (oldModel != list)
				treeTableModel.setListModel(list);
		} else setModel(new MapDeviceListTableModel());
	}

	/**
	 * Forwards a server reply to the sublist on the event thread and keeps the user's row
	 * selection across the reload it triggers.
	 */
	private static class OpenListener implements KaliEventResponder, Runnable {

		private final MapDeviceList mapDeviceListTable;
		private final KaliEventListener listener;
		private KaliResponse response;
		private List<DeviceListEntry> selectedDevices;

		private OpenListener(MapDeviceList table, KaliEventListener eventListener) {
			mapDeviceListTable = table;
			listener = eventListener;
		}

		@Override
		public void handleKaliResponse(KaliResponse evt) {
			this.response = null;
			this.selectedDevices = null;
			if (evt != null) {
				// Off the event thread, the reply is stored and handled again from run on the
				// event thread.
				if (SwingUtilities.isEventDispatchThread()) {
					int[] rows = mapDeviceListTable.getSelectedRows();
					List<DeviceListEntry> selection = new LinkedList<>();
					final JTree tree = mapDeviceListTable.getTree();
					DefaultListTreeTableModel model = (DefaultListTreeTableModel)mapDeviceListTable.getTreeTableModel();
					for (int row : rows)
						if (row < mapDeviceListTable.getRowCount()) {
							TreePath path = tree.getPathForRow(row);
							TreeNode node = (TreeNode)path.getLastPathComponent();
							DeviceListEntry device = (DeviceListEntry)model.getListEntry(node);
							if (device != null)
								selection.add(device);
						}

					mapDeviceListTable.clearSelection();
					this.listener.handleKaliResponse(evt);
					if (!selection.isEmpty()) {
						this.selectedDevices = selection;
						// Selection is restored in a later event, after the listener has handled
						// the reply.
						SwingUtilities.invokeLater(this);
					}

					// The cursor is reset only if it is still the wait cursor set by open.
					if (mapDeviceListTable.getCursor() == Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR))
						mapDeviceListTable.setCursor(null);
				} else {
					this.response = evt;
					SwingUtilities.invokeLater(this);
				}
			}
		}

		@Override
		public final void run() {
			// A stored response is handled first; handleKaliResponse clears it, so the next run
			// only restores the selection.
			if (this.response != null)
				handleKaliResponse(this.response);
			else if (this.selectedDevices != null) {
				final JTree tree = mapDeviceListTable.getTree();
				DefaultListTreeTableModel model = (DefaultListTreeTableModel)mapDeviceListTable.getTreeTableModel();
				for (DeviceListEntry device : this.selectedDevices) {
					TreeNode node = model.getNode(device);
					if (node != null) {
						// Devices that no longer have a node, or whose row is not shown (row -1),
						// are not reselected.
						int row = tree.getRowForPath(new TreePath(ListTreeTableModel.getPath(node)));
						if (row >= 0)
							mapDeviceListTable.addRowSelectionInterval(row, row);
					}
				}

				this.selectedDevices = null;
			}
		}

	}

	private static boolean shouldBeEnabled(Object mapID, IMConnection server) {
		return (mapID != null) && (server != null) && server.isConnected();
	}

	/**
	 * Drops a collected entry, and stops and discards a timer built for a different sublist. A new
	 * timer is created only when create is true, so open's lookup with false returns null if no
	 * close is pending.
	 */
	private static CloseTimer getCloseTimer(IMConnection server, Object mapID, DeviceSubList list, boolean create) {
		String key = mapID + server.getHashString();
		Reference<CloseTimer> timerRef = CLOSE_TIMERS.get(key);
		CloseTimer timer = null;
		if (timerRef != null) {
			timer = timerRef.get();
			if (timer == null)
				CLOSE_TIMERS.remove(key);
			else if (!timer.list.equals(list)) {
				timer.stop();
				timerRef.clear();
				CLOSE_TIMERS.remove(key);
				timer = null;
			}
		}

		if (timer == null && create) {
			timer = new CloseTimer(server, mapID, list);
			CLOSE_TIMERS.put(key, new WeakReference<CloseTimer>(timer));
		}

		return timer;
	}

	/**
	 * One-shot Swing timer that runs closeNow when it fires.
	 */
	private static final class CloseTimer extends Timer {

		private final IMConnection server;
		private final Object mapID;
		private final DeviceSubList list;

		private CloseTimer(IMConnection conn, Object graphID, DeviceSubList sublist) {
			super(MapDeviceList.CLOSE_DELAY, null);
			this.server = conn;
			this.mapID = graphID;
			this.list = sublist;
			this.setRepeats(false);
			addActionListener(e -> closeNow());
		}

		@Override
		public void start() {
			// While the countdown is pending, the sublist is flagged as closing; closeNow clears
			// the flag.
			super.start();
			if (this.list instanceof MapDeviceSubList)
				((MapDeviceSubList)this.list).setClosing(true);
		}

		private void closeNow() {
			// Stops the timer first, so an immediate close cancels any pending firing.
			if (isRunning())
				stop();

			if (this.list instanceof MapDeviceSubList)
				((MapDeviceSubList)this.list).setClosing(false);
			if (this.server != null && this.server.isConnected()) {
				DeviceList deviceList = this.server.getDeviceList();
				this.server.closeMapDeviceList(this.mapID);
				// The map entry stays in the shared DeviceList while the full list is open.
				if (!deviceList.isOpen())
					deviceList.removeDeviceList(this.mapID);
			}
		}

	}

}
