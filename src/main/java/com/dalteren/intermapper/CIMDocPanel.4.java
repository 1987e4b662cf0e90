package com.dalteren.intermapper;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.treetable.DefaultListTreeTableModel;
import com.dalteren.gui.swing.treetable.ListTreeTableModel;
import com.dalteren.gui.swing.treetable.TreeTableModel;
import com.dalteren.intermapper.action.AttachNotificationAction;
import com.dalteren.intermapper.graph.graph2d.Device;
import com.dalteren.intermapper.graph.graph2d.GraphViewport;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.mouse.Vertex2DMouseListener;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DetectionMapNotifierTable;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListPane;
import com.dalteren.intermapper.vertexlist.DeviceListTable;
import com.dalteren.intermapper.vertexlist.DeviceNotifierListTable;
import com.dalteren.intermapper.vertexlist.map.MapDeviceList;
import com.dalteren.intermapper.vertexlist.map.MapDeviceListFactory;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.Percent;
import com.dalteren.util.Version;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.List;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public final class CIMDocPanel extends DeviceListPane 
	implements ItemListener, KaliEventListener, PropertyChangeListener, ActionListener {
	
	/**
	 * Localised label that stands for auto-scaling in the zoom list; itemStateChanged and the
	 * "scale" property handler both compare against this exact value.
	 */
	private static final String AUTO_ZOOM = GUIResources.getText("label", "Auto");
	private final KaliUndoManager mUndoManager = new KaliUndoManager();
	
	private final ZoomListComboBox zoomList = new ZoomListComboBox(new ZoomListComboBoxModel(ZOOM_LEVELS));
	private final PollListComboBox pollList = new PollListComboBox(PollInterval.POLL_INTERVALS);
	protected final JViewport graphViewport = new GraphViewport();
	private final StatusDecorator statusDecorator = new StatusDecorator(this);
	private final ScaleAnimator scaleAnimator = new ScaleAnimator(this);

	private Map mMap;

	//=========================================================================
	private boolean changingScale;

	//=========================================================================
	
	private void setTitle(Map map) {
		final Frame frame = JOptionPane.getFrameForComponent(this);
		frame.setTitle(CIMDocFrame.getTitle(map));
	}
	
	/**
	 * The undo stack is cleared before the close request, so no undo can touch a map that is going
	 * away.
	 */
	final void close() {
		Map map = getMap();
		if (map instanceof EditableMap) {
			((EditableMap)map).clearUndoStack();
		}
		if (map != null && isEnabled()) {
			final IMConnection server = getServer();
			final CloseListener listener = new CloseListener(this);
			// CloseListener always runs on the event thread, whether or not the server is
			// reachable; closeMap is only sent while a connection is up.
			if (SwingUtilities.isEventDispatchThread()) {
				listener.run();
			} else {
				SwingUtilities.invokeLater(listener);
			}
			if (server != null && server.isConnected()) {
				server.closeMap(map, listener);
			}
		}
	}

	/**
	 * Disposal is queued rather than done inline, so it runs after the current response handling
	 * and the error dialog request. A window that is already gone is skipped.
	 */
	private void deferDispose() {
		SwingUtilities.invokeLater(() -> {
			Window w = SwingUtilities.windowForComponent(CIMDocPanel.this);
			if (w != null) {
				w.dispose();
			}
		});
	}

	//=========================================================================
	
	// KaliEventListener interface:
	public void handleKaliResponse(final KaliResponse evt) {
		final int code = evt.getResponseCode();
		// 200 and 203 both mean the map opened. 203 also carries a warning, and the refresh is
		// then handed to the warning dialog instead of being queued directly.
		if (code == 200 || code == 203) {
			final Map m = (Map)evt.getValue();
			final Window w = SwingUtilities.windowForComponent(this);
			// 203: the map was opened, but polling is off because the licensed device count is exceeded
			final String message = (code == 203) ?
				GUIResources.getText("errors", "Polling has been disabled on this map as the licensed device count has been exceeded")
				: null;
			
			final Runnable r = new Runnable() {
				public void run() {
					refreshMap(m);
					// Only done when the warning was shown, so the frame can restack after the
					// dialog.
					if (message != null && w instanceof CGenericFrame) {
						((CGenericFrame)w).setRestack();
					}
				}
			};
			
			// Bridging is enabled on the response thread before the refresh is queued.
			m.enableBridging(getServer());
			if (message != null) {
				OptionDialogFactory.showMessageDialogLater(
					isVisible() ? this : null,
					GUIResources.getText("errors", "Polling disabled"), GUIResources.getText("errors", message), GUIResources.getText("errors", "Warning"), JOptionPane.WARNING_MESSAGE, r);
			} else {
				SwingUtilities.invokeLater(r);
			}
			
		} else if (code == 401) {
			String title = GUIResources.getText("errors", "Unable to open Map.");
			String message = (evt.getValue() != null) ? evt.getValue().toString() : GUIResources.getText("errors", "You can not access that map.");
			String name = GUIResources.getText("errors", "Access Denied");
			
			this.deferDispose();
			OptionDialogFactory.showMessageDialogLater(
				isVisible() ? this : null,
				title, message, name, JOptionPane.ERROR_MESSAGE);
		} else {
			// A 404 closes the window only when no map was ever loaded. For an open map it falls
			// through like any other code: the panel is disabled and the map shows an inaccessible
			// status.
			if(mMap == null && code == 404 ) {
				String title = GUIResources.getText("errors", "Unable to open Map.");
				String message = (evt.getValue() != null) ? evt.getValue().toString() : GUIResources.getText("errors", "That map is not enabled on the server.");
				String name = GUIResources.getText("errors", "Map Unavailable");

				this.deferDispose();
				OptionDialogFactory.showMessageDialogLater(
						isVisible() ? this : null,
								title, message, name, JOptionPane.ERROR_MESSAGE);
			} 
			setEnabled(false);
			if (mMap != null) {
				mMap.setStatus(
					GUIResources.getText("errors", "This Map is no longer accessible."),
					false);
			}
			KaliDebug.handleError(evt);
		}
	}
	
	//=========================================================================
	
	public final void handleKaliUpdate(final KaliUpdate update) {
		// Updates must reach the views on the event thread. Off the EDT they are wrapped in
		// KaliUpdateHandler, which calls back into this method on the EDT and then disposes the
		// update.
		if (SwingUtilities.isEventDispatchThread()) {
			handleKaliUpdateInEDT(update);
		} else {
			SwingUtilities.invokeLater(new KaliUpdateHandler(this, update));
		}
	}
	
	@Override
	public final void clearSelection() {
		// In icon view the selection belongs to the map, not the device table.
		if ( isIconView() ) {
			final Map map = getMap();
			if ( map != null ) {
				map.selectNone();
			}
		} else {
			super.clearSelection();
		}
		
	}
	
	public final boolean isSelectionAdjusting() {
		final boolean result;
		if (isIconView()) {
			final Map map = getMap();
			result = map != null && map.isSelectionAdjusting();
		} else {
			result = super.isSelectionAdjusting();
		}
		return result;
	}
	
	public ListModel openDeviceList(Object referrer) {
		final Map map = getMap();
		return MapDeviceListFactory.openDeviceList(
			map != null ? map.getID() : null,
			getServer(),
			referrer,
			(MapDeviceList)devicelist);
	}
	
	public void closeDeviceList(Object referrer) {
		final Map map = getMap();
		MapDeviceListFactory.closeDeviceList(
			map != null ? map.getID() : null,
			getServer(),
			referrer);
	}
	
	private void closeDeviceList() {
		closeDeviceList(null);
	}
	
	public void showVertex(Object vertexID) {
		showVertex(vertexID, true, false);
	}
	
	public void showVertex(Object vertexID, boolean switchToIconView, boolean extendSelection) {
		// Before switching to icon view, a vertex that is missing or hidden aborts the call, so
		// the view does not change for nothing. With no map loaded the switch still happens.
		if (switchToIconView) {
			final Map map = getMap();
			if (map != null) {
				final Vertex2D vertex = map.getVertex2D(vertexID);
				if (vertex == null || !vertex.isVisible()) {
					return;
				}
			}
			showIconView();
		}
		if (isIconView()) {
			final Map map = getMap();
			if (map != null) {
				final Vertex2D vertex = map.getVertex2D(vertexID);
				if (vertex != null && vertex.isVisible()) {
					if (map.isEnabled()) {
						map.highlightVertex(vertex);
					}
					map.selectVertex(vertex, extendSelection);
				}
			}
		} else {
			// Outside icon view the devices table is forced, because only it can locate an entry
			// by vertex ID.
			Component view = getCurrentView();
			if (!(view instanceof DeviceListTable)) {
				showDevicesView();
				view = getCurrentView();
			}
			if (view instanceof DeviceListTable) {
				final DeviceListTable table = (DeviceListTable)view;
				final DeviceListEntry entry = getDeviceListEntry(vertexID, table, false);
				if (entry != null) {
					// The status filter is reset to the entry's status, so a row hidden by the
					// filter becomes visible before it is looked up.
					if (isStatusFiltered()) {
						setStatusFilter(entry.getStatus(), true, true);
					}
					
					final JTree tree = table.getTree();
					final DefaultListTreeTableModel mapTableModel =
						(DefaultListTreeTableModel)table.getTreeTableModel();
					final TreeNode node = mapTableModel.getNode(entry);
					final TreeNode[] path = ListTreeTableModel.getPath(node);
					final int row;
					if (path != null && path.length > 0) {
						// The tree row is a model index. It must be converted to a view index
						// because sorting can reorder rows. Any failure only gives error feedback.
						row = tree.getRowForPath(new TreePath(path));
					} else {
						row = -1;
					}
					if (row >= 0 && row < table.getRowCount()) {
						final int convertedIndex = table.convertRowIndexToView(row);
						if (convertedIndex >= 0 && convertedIndex < table.getRowCount()) {
							table.changeSelection(convertedIndex, -1, false, extendSelection);
						} else {
							CDebug.provideErrorFeedback(table);
						}
					} else {
						CDebug.provideErrorFeedback(table);
					}
				} else {
					CDebug.provideErrorFeedback(table);
				}
			}
		}
	}

	public void showDevice(Object deviceID, boolean switchToIconView, boolean extendSelection) {
		DeviceListEntry deviceEntry = null;
		final TreeTableModel treeTableModel = this.devicelist.getTreeTableModel();
		if (treeTableModel instanceof DefaultListTreeTableModel) {
			final ListModel listModel = ((DefaultListTreeTableModel)treeTableModel).getListModel();
			if (listModel instanceof KaliList) {
				KaliList<DeviceListEntry> deviceListModel = (KaliList<DeviceListEntry>)listModel;
				deviceEntry = deviceListModel.findID(deviceID);
			}
		}
		if (deviceEntry != null) {
			// Icon view needs a vertex. A device entry without one, such as an interface, is
			// replaced by its nearest ancestor entry that has one.
			if (switchToIconView || isIconView()) {
				Object vertexID = deviceEntry.getVertexID();
				if (vertexID == null
					&& treeTableModel instanceof DefaultListTreeTableModel) {
					final ListModel listModel =
						((DefaultListTreeTableModel)treeTableModel).getListModel();
					if (listModel instanceof KaliList) {
						KaliList<DeviceListEntry> deviceListModel = (KaliList<DeviceListEntry>)listModel;
						// Walk up the parent entries until one is found that has a vertex.
						for (;
							deviceEntry != null && deviceEntry.getVertexID() == null;
							deviceEntry = deviceListModel.findID(deviceEntry.getPath())) {
							// Empty loop
						}
						if (deviceEntry != null) {
							vertexID = deviceEntry.getVertexID();
						}
					}
				}
				if (vertexID != null) {
					showVertex(vertexID, switchToIconView, extendSelection);
				} else {
					CDebug.provideErrorFeedback(this);
				}
			} else {
				showDevice(deviceID, extendSelection);
			}
		} else {
			CDebug.provideErrorFeedback(this);
		}
	}
	
	//=========================================================================
	
	private StatusDecorator getDropDecorator() {
		return statusDecorator;
	}
	
	//=========================================================================
	
	public void openMap(String mapname, Object id) {
		final IMConnection server = getServer();
		if (server != null) {
			// An existing map takes the new name and, if it changed, the current server before the
			// open request goes out.
			if (mMap != null) {
				mMap.setName(mapname);
				if (!server.equals(mMap.getServer())) {
					mMap.setServer(server);
				}
			}
			// The ID is preferred; the name is sent only when no ID is given.
			server.openMap(id == null ? mapname : id, this, new DefaultBoundedRangeModel());
			if (mMap != null) {
				mMap.addAttributeListener("notifylist2", this);
				final DeviceListModel model = mMap.getDeviceListModel();
				toolbar.setIconViewDeviceModel(model);
			}
			return;
		}
		// Reached only when getServer() returned null.
		throw new NullPointerException("CIMDocPanel.openMap invoked with a null server: " + mapname + " : " + id);
	}

	public final void setConnected(boolean b) {
		if (b != isConnected()) {
			final Map map = getMap();
			// Captured before super.setConnected, because that call can change isEnabled().
			final boolean wasEnabled = map != null && map.isEnabled() && isEnabled();
			super.setConnected(b);
			if (map != null) {
				IMConnection conn = getServer();
				if (conn != null) {
					Version protocolVersion = conn.getProtocolVersion();
					// Notifiers are cancelled on acknowledge only for protocol version 1.1 or
					// later, or never when the version is unknown.
					map.setCancelNotifiersOnAck(protocolVersion != null &&  protocolVersion.compareTo("1.1") >= 0);
				}
				// A map that is not showing is left alone. On reconnect it reopens only if it was
				// not already enabled. On disconnect it is marked offline only if it was enabled.
				if (isShowing()) {
					if (isConnected()) {
						if (!wasEnabled) {
							openMap(map.getName(), map.getID());
						}
					} else if (wasEnabled) {
						map.setConnected(false);
						map.setStatus(
							GUIResources.getText("errors", "Not connected to an InterMapper Server."),
							false);
					}
				}
			}
		}
	}

	public void actionPerformed(ActionEvent e) {
		final Map map = getMap();
		final Object source = e.getSource();
		if (source instanceof Component) {
			final Component sourceComponent = (Component)source;
			final boolean showingAndEnabled = sourceComponent.isShowing()
				&& map != null && map.isEnabled();
			if (showingAndEnabled && sourceComponent instanceof DeviceListTable) {
				final DeviceListTable deviceTable = (DeviceListTable)sourceComponent;
				if (deviceTable.getSelectedRowCount() > 0) {
					final int[] rows = deviceTable.getSelectedRows();
					final int numRows = rows.length;
					// The notifiers table attaches notifications to the selected devices. Other
					// device tables act on each selected row.
					if (deviceTable==this.getNotifiersView()) {

						final NotifyInfo.NotifyChangeListener listener = (sourceComponent instanceof NotifyInfo.NotifyChangeListener)
						? (NotifyInfo.NotifyChangeListener) sourceComponent : null ;
						AttachNotificationAction.attachNotification_Device(this, map, 
								this.getSelectedDeviceIDs(), listener);

						Component view = getCurrentView();
						if(view!= null ) {
							view.invalidate();
							view.repaint();
						}
					} else {

						final Vertex2DMouseListener listener = map.getVertexMouseListener();
						if (listener != null) {
							for (int i = 0; i < numRows; i++) {
								final Vertex2D vertex = getDeviceAtRow(map, deviceTable, rows[i]);
								if (vertex != null) {
									final String url = vertex.getURL();
									// Vertices with a URL go to the map's mouse action. Others are
									// shown, and Shift extends the selection.
									if (url != null) {
										listener.doAction(vertex, e.getModifiers());
									} else {
										showVertex(vertex.getID(), true, (e.getModifiers() & InputEvent.SHIFT_MASK) != 0);
									}
								}
							}
						}
					}
				} 
			} else if (showingAndEnabled && sourceComponent instanceof LinkNotifierListTable && isNotifiersView_Link()) {
				LinkNotifierListTable t = (LinkNotifierListTable)sourceComponent;
				List<?> linkIDs = t.getSelectedInterfaces();

				AttachNotificationAction.attachNotification_Link(
						this, map, (List)linkIDs , t);

			} else if (showingAndEnabled && sourceComponent instanceof DetectionMapNotifierTable && isNotifiersView_Device()) {
				DetectionMapNotifierTable t = (DetectionMapNotifierTable)sourceComponent;
				t.doEditNotifyInfo();

			} else {
				CDebug.provideErrorFeedback(sourceComponent.isShowing() ? sourceComponent : this );
			}
		}
	}
	
	public void itemStateChanged(ItemEvent e) {
		final Map map = mMap;
		// Only SELECTED is handled, because a combo box change also fires DESELECTED for the
		// previous item.
		if (map != null && e.getStateChange() == ItemEvent.SELECTED) {
			final Object source = e.getSource();
			setCursor(CGenericFrame.DEFAULT_WAIT_CURSOR);
			if (source == zoomList) {
				boolean autoScale = AUTO_ZOOM.equals(zoomList.getSelectedItem());
				// Suppresses the "scale" property echo, which would otherwise set zoomList again
				// and fire this listener again.
				changingScale = true;
				map.setAutoScale(autoScale);
				if (!autoScale) {
					scaleAnimator.setScale(zoomList.getSelectedValue());
				}
				changingScale = false;
			} else if (source == pollList) {
				Object item = pollList.getSelectedItem();
				if (item instanceof PollInterval) {
					PollInterval interval = (PollInterval)item;
					map.changePollInterval(interval.getInterval());
				}
			}
			setCursor(Cursor.getDefaultCursor());
		}
	}

	public void propertyChange(PropertyChangeEvent evt) {
		final String type = evt.getPropertyName();
		Map map = null;
		if ("editor".equalsIgnoreCase(type)) {
			mUndoManager.update();
			final boolean editing = mMap != null && mMap.isEditing();
			pollList.setEnabled(editing);
			setDropTargetActivity(listViewport.getDropTarget(), editing);
			if (respViewport != null) {
				setDropTargetActivity(respViewport.getDropTarget(), editing);
			}
			setDropTargetActivity(graphViewport.getDropTarget(), editing);
			checkEditable();
			installScrollingActions();
		} else if ("enabled".equalsIgnoreCase(type)) {
			if (!hasFocus()) {
				requestFocus();
			}
			final boolean editing = isEnabled() && mMap != null && mMap.isEditing();
			pollList.setEnabled(editing);
			setDropTargetActivity(listViewport.getDropTarget(), editing);
			if (notifierlist_device != null) {
				setDropTargetActivity(respViewport.getDropTarget(), editing);
			}
			setDropTargetActivity(graphViewport.getDropTarget(), editing);
			checkEditable();
			setEnabled(((Boolean)evt.getNewValue()).booleanValue());
			// Only the "enabled", "title" and "name" branches set map, which triggers the title
			// refresh at the end.
			map = mMap != null ? mMap : null;
			if (isEnabled()) {
				scrollPane.getViewport().setViewPosition(new Point(0, 0));
				IMConnection conn = getServer();
				if (conn != null) {
					// Updates are registered only when the map becomes enabled.
					conn.registerUpdater(mMap.getID(), KALI_UPDATES, this);
				}
			}
		} else if ("pollinterval".equalsIgnoreCase(type)) {
			setPollInterval(mMap.getPollInterval());
		} else if ("scale".equalsIgnoreCase(type)) {
			if (mMap != null && !changingScale) {
				Object newScale = null;
				if (mMap.isAutoScale()) {
					newScale = AUTO_ZOOM;
				} else {
					newScale = new Percent(mMap.getScale());
				}
				zoomList.setSelectedItem(newScale);
			}
		} else if ("title".equalsIgnoreCase(type)
			|| "name".equalsIgnoreCase(type)) {
			map = mMap;
		} else if (CUtils.isMac
			&& "content".equalsIgnoreCase(type) && isIconView()) {
			final Window win = SwingUtilities.windowForComponent(this);
			if (win instanceof CGenericFrame) {
				((CGenericFrame)win).updateMaximizedBounds();
			}
		} else if ("ack".equalsIgnoreCase(type) ||
			"maintenance".equalsIgnoreCase(type) ||
			"status".equalsIgnoreCase(type)) {
			final Object source = evt.getSource();
			if (source instanceof Device) {
				final Device device = (Device)source;
				// One cache is shared by all devices. An event from a different device than the
				// last one counts as a change through its ID.
				if (ackStatusCache == null) {
					ackStatusCache = new DeviceAckStatusCache();
				}
					
				// Only a real change in ID, acknowledge or maintenance state refreshes the
				// notifier view and toolbar.
				if (ackStatusCache.compareWith(device)) {
					updateViewForDevice(device);
	
					toolbar.onDeviceAckChanged(device);
				}
			}
		}
		if (map != null) {
			setTitle(map);
		}
	}
	
	/**
	 * Remembers the last reported state of a device so that repeated events
	 * only update the views when the ID, acknowledgement or maintenance state changed.
	 */
	static class DeviceAckStatusCache {
		String deviceId = null;
		boolean isAck = false;
		boolean inMaitenance = false;
		int status = -1;
		/**
		 * Returns true if the ID, ack flag or maintenance flag differs from the last call. Status
		 * is recorded but a status-only difference returns false.
		 */
		boolean compareWith(Device device) {
			boolean changed = false;
			if (device.getID() != null) {
				if (deviceId == null || !deviceId.equals(device.getID().toString())) {
					deviceId = device.getID().toString();
					changed = true;
				}
			} else {
				if (deviceId != null) {
					deviceId = null;
					changed = true;
				}
			}
			
			if (isAck != device.isAck()) {
				isAck = device.isAck();
				changed = true;
			}
			
			if (inMaitenance != device.inMaintenanceMode()) {
				inMaitenance = device.inMaintenanceMode();
				changed = true;
			}
			
			if (status != device.getStatus()) {
				status = device.getStatus();
			}
			
			return changed;
		}
	}
	
	private DeviceAckStatusCache ackStatusCache = null;
	
	/**
	 * Always returns false; the callers ignore the result.
	 */
	private boolean updateViewForDevice(Device device) {
		if (notifierlist_device != null
			&& notifierlist_device instanceof DeviceNotifierListTable) {
			((DeviceNotifierListTable)notifierlist_device).onUpdateDevice(device);
		}
		return false;
	}

	void autoDiscoverUpdateToolbar() {
		toolbar.onDeviceAckChanged(null);
	}

	private DeviceListPane.ListSummaryLabeller createChartTotalLabeller() {
		return new ChartTotalLabeller();
	}
	
	private static class ChartTotalLabeller extends DeviceListPane.ListSummaryLabeller {
		protected String getText(int numDevices) {
			// The singular or plural pattern is chosen by count and then formatted, so 3 gives "3
			// Charts".
			String s = GUIResources.getPlural("label", numDevices, "{0,number,integer} Chart", "{0,number,integer} Charts");
			s = MessageFormat.format(s, new Object[] { Integer.valueOf(numDevices) });
			return s;
		}
	}
	
	//=========================================================================

	protected static class KaliUpdateHandler implements Runnable {
		private final KaliEventListener listener;
		private final KaliUpdate update;
		
		KaliUpdateHandler(KaliEventListener listener, KaliUpdate update) {
			this.listener = listener;
			this.update = update;
		}
		
		/**
		 * The update is disposed after the listener has processed it.
		 */
		public void run() {
			this.listener.handleKaliUpdate(update);
			this.update.dispose();
		}
	}
}
