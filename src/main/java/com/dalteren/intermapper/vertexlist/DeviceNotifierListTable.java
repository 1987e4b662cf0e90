/*
 * Shows and edits one notifier's per-device settings for the devices in the device list. A combo
 * box picks the notifier. Selecting one runs setNotifier and then setNotifierID, which asks the
 * connection for the matching "_notifier_" extra columns and points the tree-table model at that
 * notifier. Server replies come back through handleKaliResponse, which forwards them to the model
 * on the event thread. Cell edits go through commitChanges, which builds one XML request per map
 * and sends it with a NotifierTableListener. On success that listener clears change flags; on an
 * error it restores the old values. Device updates, notify-info changes and resets trigger
 * repaints.
 */
package com.dalteren.intermapper.vertexlist;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.swing.GenericBooleanTableCellRenderer;
import com.dalteren.gui.swing.ListComboBoxModel;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.TableDataConverter;
import com.dalteren.gui.swing.treetable.TreeTableModel;
import com.dalteren.intermapper.NotificationListEntry;
import com.dalteren.intermapper.NotifyInfo;
import com.dalteren.intermapper.action.EditServerSettingsAction;
import com.dalteren.intermapper.graph.graph2d.Device;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.kali.KaliUpdateRepainter;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreeNode;

/**
 * A notifier list table shows the current settings for one
 * {@link NotificationListEntry notifier}, for all
 * {@link Device devices} that can be attached to that
 * {@link NotificationListEntry notifier}.
 */
public class DeviceNotifierListTable extends DeviceListTable
implements ActionListener, ItemListener, KaliEventResponder,
NotifyInfo.NotifyChangeListener
{

	//--------------------------------------------------------------
	public static final Object EDIT_NOTIFIERS= new Object() {
		// Returns localized button text. actionPerformed also compares the selected item's text to
		// this text, so any combo item with the same text counts as this entry.
		public String toString() {
			return GUIResources.getText("button", "Edit Notifiers...");
		}
	};

	/**
	 * Its item and action listeners are registered in the constructor and again on every
	 * onShowingView.
	 */
	private final NotifierChoiceComboBox notifierListChoice;
	/**
	 * Built for DEVICE_CHANGE updates on the connection with this table as target; dispose
	 * deregisters it.
	 */
	private final KaliUpdateRepainter repainter;

	//--------------------------------------------------------------
	/**
	* Constructs the table for the given connection, using the given model
	* or a default notifier model if none is given.
	*/
	public DeviceNotifierListTable(final IMConnection imc, final TreeTableModel map_Model) {
		super(imc);
		TreeTableModel ttModel = map_Model;
		if (ttModel == null)
			ttModel = createDefaultTreeTableModel();
		// The model must be set before setDefaultRenderers, which reads columns 0 and 1 from the
		// column model.
		setModel(ttModel);
		setColumnEditAllowed(true);
		setDefaultRenderers();

		notifierListChoice= new NotifierChoiceComboBox(imc);
		// A minimum width of zero lets the combo shrink horizontally while it keeps its preferred
		// height.
		notifierListChoice.setMinimumSize(new Dimension(0, notifierListChoice.getPreferredSize().height));
		notifierListChoice.setUseSeparator(true);
		// The item listener drives the notifier switch through setNotifier. The action listener
		// handles the EDIT_NOTIFIERS entry.
		notifierListChoice.addItemListener(this);
		notifierListChoice.addActionListener(this);

		repainter = new KaliUpdateRepainter(KaliUpdate.DEVICE_CHANGE,
			connection, this);
	}

	//--------------------------------------------------------------
	public DeviceNotifierListTable(final IMConnection imc) {
		this(imc, null);
	}

	//--------------------------------------------------------------
	/**
	* Called when this view is shown.
	*/
	public void onShowingView() {
		// Removing before adding keeps each listener registered once, however often the view is
		// shown, because Swing listener lists accept duplicates.
		notifierListChoice.removeItemListener(this);
		notifierListChoice.removeActionListener(this);
		notifierListChoice.addItemListener(this);
		notifierListChoice.addActionListener(this);
		// Reapplies the notifier remembered for the device view, so the model and columns match
		// the combo when the view reappears.
		Object notifierID = notifierListChoice.getSelectedIDForDevice();
		setNotifierID(notifierID);
	}

	//--------------------------------------------------------------
	/**
	 * @return the ID of this table, always null.
	 */
	public Object getID() {
		// setNotifierID passes this null ID to changeDeviceListExtraColumns.
		return null;
	}

	//--------------------------------------------------------------
	/**
	* Repaint will update the selected device.
	*/
	public boolean onUpdateDevice(final Device device) {
		// Acts only when the model is a NotifierTreeTableModel. For a single device it looks up
		// that device's node and lets the model update it, and repaints the whole table only when
		// the model reports false. A null device repaints everything. Every path returns false.
		final TreeTableModel tm = getTreeTableModel();
		if (tm instanceof NotifierTreeTableModel) {
			if (device != null) { // Update single device
				NotifierTreeTableModel model = (NotifierTreeTableModel)tm;
				String deviceId = device.getID().toString();
				TreeNode node = DeviceListPane.
					getDeviceNode(deviceId, this, model);
				if (!model.onUpdateDevice(node, device))
					repaint();
			}
			else {
				repaint();
			}
		}
		return false;
	}

	//--------------------------------------------------------------
	/**
	 * @return 0
	 */
	@Override
	public int getStatusColumnModelIndex() {
		// Model index 0 is the status column, which matches the StatusComparator placed at index 0
		// in getDefaultComparators.
		return 0;
	}

	//---------------------------------------------------------------------------
	/**
	 * Returns the unique string
	 * (used to identify components and their saved state).
	 * @return "notifierlist"
	 */
	@Override
	public String getKey() {
		return "notifierlist";
	}

	//--------------------------------------------------------------
	/**
	 * Disposes of the resources used by this object.
	 */
	@Override
	public void dispose() {
		super.dispose();
		// Deregisters the DEVICE_CHANGE repainter registered in the constructor.
		repainter.deregister();
		
		// Detaching the list model means the combo no longer refers to it after disposal.
		ComboBoxModel model = notifierListChoice.getModel();
		if (model instanceof ListComboBoxModel) {
			((ListComboBoxModel)model).setListModel(null);
		}
	}

	//--------------------------------------------------------------
	public final void onResetNotifyListToDefault() {
		if (isVisible())
			repaint();
	}

	//--------------------------------------------------------------
	public NotifierChoiceComboBox getNotificationListComboBox() {
		return notifierListChoice;
	}

	//--------------------------------------------------------------
	@Override
	public void onNotifyInfoChanged(List<String> targetIDs) {
		// A null list means every target may have changed, so the whole table repaints. An empty
		// list does nothing. Otherwise the table repaints only if at least one target ID resolves
		// to an entry in this table, and the loop stops at the first match.
		if (targetIDs == null) {
			repaint();
		}
		else if (!targetIDs.isEmpty()) {
			final TreeTableModel tm = getTreeTableModel();
			if (tm instanceof NotifierTreeTableModel) {
				NotifierTreeTableModel model = (NotifierTreeTableModel) tm;
				boolean found = false;
				for (String targetID : targetIDs) {
					DeviceListEntry devInfo = DeviceListPane.getDeviceInfo(targetID, this, model);
					if (devInfo != null) {
						found = true;
						break;
					}
				}
				if (found)
					repaint();
			}
		}
	}

	//--------------------------------------------------------------
	public final void actionPerformed(final ActionEvent e)
	{
		// Action events fired while the table is not on screen are ignored.
		if (!isShowing())
			return;

		Object v = notifierListChoice.getSelectedItem();
		if (v != null) {
			String vStr = v.toString();
			String vStr2 = EDIT_NOTIFIERS.toString();
			// The edit entry is recognized by identity, by equals, or by matching localized text.
			if (v == EDIT_NOTIFIERS || v.equals(EDIT_NOTIFIERS)
				|| vStr.equals(vStr2))
			{
				EditServerSettingsAction.editServerSettings(
					this, connection, "Notifier List");
				// After the settings dialog, the combo goes back to the notifier the model
				// currently shows, looked up in the connection's notification list. If the combo
				// is empty or the model has no notifier, the selection becomes null.
				Object selectedItem = null;
				if (notifierListChoice.getItemCount() > 0) {
					TreeTableModel tm = getTreeTableModel();
					// A model of the wrong type is replaced with the default notifier model before
					// the cast below.
					if (!(tm instanceof NotifierTreeTableModel)) {
						CDebug.warn("NotifierListTable", "Illegal TableModel for NotifierTableModel!");
						tm = createDefaultTreeTableModel();
						setModel(tm);
					}
					NotifierTreeTableModel model = (NotifierTreeTableModel)tm;
					Object notifierID = model.getNotifierID();
					if (notifierID != null) {
						selectedItem = connection.getNotificationList().
							findID(notifierID);
					}
				}
				notifierListChoice.setSelectedItem(selectedItem);
			}
		}
	}

	//--------------------------------------------------------------
	public final void itemStateChanged(final ItemEvent e)
	{
		// A selection change fires both DESELECTED and SELECTED events, so only SELECTED is
		// handled here. It is also handled only while the table is showing and the combo is in
		// device view.
		if (e.getStateChange() == ItemEvent.SELECTED) {
			if (isShowing() && notifierListChoice.isInDeviceView()) {
				setNotifier();
			}
		}
	}

	//--------------------------------------------------------------
	public void setNotifier()
	{
		// Any selection that is not a NotificationListEntry (for example EDIT_NOTIFIERS or null)
		// gives a null ID, which setNotifierID treats as clearing the notifier.
		final Object value= notifierListChoice.getSelectedItem();
		Object notifierID = null;
		NotificationListEntry notifier;
		if (value instanceof NotificationListEntry) {
			notifier = (NotificationListEntry)value;
			// Remembers the entry for the device view, so onShowingView can restore it.
			notifierListChoice.setSelectedForDevice(notifier);
			notifierID = notifier.getID();
		}
		setNotifierID(notifierID);
	}
	public void setNotifierID(Object notifierID)
	{
		// Without a parent the table only repaints, and neither the connection nor the model is
		// changed.
		if (getParent() != null) {
			TreeTableModel tm = getTreeTableModel();
			if (!(tm instanceof NotifierTreeTableModel)) {
				CDebug.warn("NotifierListTable", "Illegal TableModel for NotifierTableModel!");
				tm = createDefaultTreeTableModel();
				setModel(tm);
			}
			NotifierTreeTableModel model = (NotifierTreeTableModel)tm;
			Object a_id = null;
			if (notifierID != null) {
				// The extra-column ID is the notifier ID with a prefix: ID 7 gives "_notifier_7".
				// commitChanges reads device values under this same key.
				a_id = "_notifier_" + notifierID;
				// The wait cursor stays until handleKaliResponse receives the server's reply.
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			}
			else {
				// Clearing when the model already has no notifier returns early, so no request is
				// sent and no repaint happens.
				if (model.getNotifierID() == null)
					return;
			}
			// The column request goes out before the model learns the new ID. A null a_id asks for
			// the notifier columns to be removed.
			connection.changeDeviceListExtraColumns(getID(), a_id, this);
			model.setNotifierID(notifierID);
		}
		repaint();
	}

	//--------------------------------------------------------------
	/**
	* Handle the response from Kali. Usually an update of the List.
	*/
	public void handleKaliResponse(final KaliResponse evt)
	{
		// Replies may arrive on another thread, so they are re-posted to the event thread before
		// the model is touched. The model must implement KaliEventListener for the cast to
		// succeed.
		if (SwingUtilities.isEventDispatchThread()) {
			((KaliEventListener)getTreeTableModel()).handleKaliResponse(evt);
			// Only the wait cursor set by setNotifierID is reset, so any other cursor is left
			// alone.
			if (getCursor() == Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)) {
				setCursor(null);
			}
		} else {
			SwingUtilities.invokeLater(() -> handleKaliResponse(evt));
		}
	}

	//--------------------------------------------------------------
	/**
	 * @see TreeTableModel
	 */
	protected TreeTableModel createDefaultTreeTableModel() {
		// The sorter must be attached first because the new model is built with getSorter().
		attachSorterToDeviceList();
		return new NotifierTreeTableModel(this, getDeviceList(), getSorter(), connection);
	}

	private static class NotifierListTableDataConverter implements TableDataConverter {
	}

	//--------------------------------------------------------------
	@Override
	protected TableDataConverter getDefaultTableDataConverter()
	{
		// Returns a new converter on every call.
		return new NotifierListTableDataConverter();
	}
	//--------------------------------------------------------------
	/**
	 * @return the default comparators for all of the columns of this table.
	 */
	@Override
	protected Comparator<?>[] getDefaultComparators()
	{
		int i, numColumns;

		// Comparators are filled in column order, and only while slots remain. With five columns
		// you get status, name, probe, Send Down and Send Up. Thirteen slots are filled at most,
		// and any further columns keep null.
		numColumns= getColumnCount();
		Comparator<?>[] comps= new Comparator<?>[numColumns];
		Comparator<?> booleanComparator= com.dalteren.util.BooleanComparator.INSTANCE;
		Comparator<?> intComparator = com.dalteren.util.NumberComparator.INSTANCE;
		i= 0;
		if (i < numColumns)
			comps[i++]= new StatusComparator();
		if (i < numColumns)
			comps[i++]= getNameComparator();
		if (i < numColumns)
			comps[i++]= getProbeComparator();

		if (i < numColumns)
			comps[i++]= booleanComparator;	// Send Down
		if (i < numColumns)
			comps[i++]= booleanComparator;	// Send Up
		if (i < numColumns)
			comps[i++]= booleanComparator;	// Send Critical
		if (i < numColumns)
			comps[i++]= booleanComparator;	// Send Alarm
		if (i < numColumns)
			comps[i++]= booleanComparator;	// Send Warning
		if (i < numColumns)
			comps[i++]= booleanComparator;	// Send Okay
		if (i < numColumns)
			comps[i++]= booleanComparator;	// Send Trap Traffic
		if (i < numColumns)
			comps[i++]= intComparator;	// Delay Minutes
		if (i < numColumns)
			comps[i++]= intComparator;	// Repeat Minutes
		if (i < numColumns)
			comps[i++]= intComparator;	// Max Repeat Count

		return comps;
	}

	//--------------------------------------------------------------
	/**
	 * @see GenericBooleanTableCellRenderer
	 * @see TableColumn
	 * @see TableCellRenderer
	 */
	@Override
	protected void setDefaultRenderers()
	{
		// Column 0 is locked to the preferred width of the Short renderer component: min, max,
		// preferred and current width are all set to that value. This happens only once the
		// renderer table exists.
		final TableColumnModel colModel= getColumnModel();
		TableColumn column= colModel.getColumn(0);
		if (column != null) {
			column.setResizable(false);	// Small fixed width
			if (defaultRenderersByColumnClass != null) {
				final TableCellRenderer renderer= getDefaultRenderer(Short.class);
				if (renderer instanceof Component) {
					final Dimension size= ((Component) renderer).getPreferredSize();
					column.setPreferredWidth(size.width);
					column.setWidth(size.width);
					column.setMinWidth(size.width);
					column.setMaxWidth(size.width);
				}
			}
		}

		if (defaultRenderersByColumnClass != null) {
			// All Boolean columns share one renderer instance and its matching editor.
			setDefaultRenderer(Boolean.class, GenericBooleanTableCellRenderer.INSTANCE);
			setDefaultEditor(Boolean.class, GenericBooleanTableCellRenderer.getEditor());
			// The name column is sized to fifteen 'm' characters in the renderer's font, falling
			// back to the table font. If an 'm' is 12 pixels wide, the width is 180. Only
			// preferred and current width are set, so the column stays resizable.
			column= colModel.getColumn(1);
			if (column != null) {
				final TableCellRenderer renderer= getCellRenderer(0, 1);
				Font f = null;
				if (renderer instanceof Component) {
					f= ((Component)renderer).getFont();
				}
				if (f == null) {
					f= getFont();
				}
				int width;
				if (f != null) {
					// Name column wide enough for about 15 wide characters
					width = (int)Math.ceil(f.getStringBounds("mmmmmmmmmmmmmmm", GraphicsUtilities.getDefaultFontRenderContext()).getWidth());
				}
				else {
					// Fallback width in pixels when no font is available.
					width= 180;
				}
				column.setPreferredWidth(width);
				column.setWidth(width);
			}
		}
	}

	//--------------------------------------------------------------
	/**
	 * Overide to send notifier attribute values back to the server.
	 */
	@Override
	protected void commitChanges(final Object aValue, final DeviceListEntry device, final int column, Map<Object, Object> oldValuesMap)
	{
		// The selected notifier is remembered for the device view before the edit is sent.
		final Object notifierSelectedItem= notifierListChoice.getSelectedItem();

		if (notifierSelectedItem != null && notifierSelectedItem instanceof NotificationListEntry) {
			final NotificationListEntry nle= (NotificationListEntry)notifierSelectedItem;
			// Update last notifier selection.
			notifierListChoice.setSelectedForDevice(nle);
		}
		// A selection that is not a notifier entry skips the whole commit without any warning.
		if (notifierSelectedItem instanceof NotificationListEntry) {
			final NotificationListEntry attachedNotifier= (NotificationListEntry) notifierSelectedItem;
			final Object notifierID= attachedNotifier.getID();
			if (notifierID != null) {
				int rowCount = getRowCount();
				
				// Keys are map IDs; each value is a StringBuilder of comma-separated target IDs,
				// as the cast in the loop below expects. An empty result means no device could be
				// matched to the edit.
				final Map<?,?> devicesByMap= getDevicesByMap(device, rowCount);
				if (!devicesByMap.isEmpty()) {
					
					Map<String,Object> values = new HashMap<>();

					List<NotifyInfo> resetNotifiers = new ArrayList<>();
					Map<String,Map<String,Object>> valuesMap = new HashMap<>();
					boolean inSettingValue = false;
					// Single-device edit. The device's NotifyInfo is read from the "_notifier_"
					// key. If it is missing, one is fetched and stored on the device so later
					// edits reuse it. values starts with all of that info's fields, and the edited
					// field then overrides its entry.
					if (device != null) {
						String objectId="_notifier_"+notifierID;
						Object changedObj = device.getValue(objectId);
						final String mapId = NotifyInfo.getMapIdFrom(device.getID());
						valuesMap.put(mapId, values);
						if (changedObj != null && (changedObj instanceof NotifyInfo)) {
							NotifyInfo info = (NotifyInfo)changedObj;
							info.getAllValues(values);
							resetNotifiers.add(info);
						}
						else {
							inSettingValue = true;
							NotifyInfo info = NotifyInfo.fetchNotifyInfo_Device(mapId, device.getID(), notifierID, true);
							info.getAllValues(values);
							device.setValue(objectId, info);
							resetNotifiers.add(info);
						}
						getChangedValues(values, aValue, column, null);
					}
					else {
						// Multi-row edit. values holds only the edited field, and columnName
						// receives its key, such as "delay". Each map then gets its own value set.
						StringBuilder colNameRet = new StringBuilder();
						getChangedValues(values, aValue, column, colNameRet);
						String columnName = colNameRet.toString();
						inSettingValue = true;
						Set<?> mapIDs = devicesByMap.keySet();
						for (Object mapIdObj : mapIDs) {
							final StringBuilder b= (StringBuilder)devicesByMap.get(mapIdObj);
							String[] targets = b.toString().split(",");
							final String mapId = mapIdObj.toString();
							Map<String,Object> valuesPerMap = new HashMap<>();
							valuesMap.put(mapId, valuesPerMap);
							boolean ismapediting = isMapOpenAndEditing(mapId);

							if (targets != null && targets.length > 0) {
								for (String target : targets) {
									NotifyInfo info = NotifyInfo.fetchNotifyInfo_Device(mapId, target, notifierID, true);
									// The old field value is recorded only the first time an info
									// is seen, and only when its map is not open for editing. A
									// failure reply can then roll back to the value from before
									// the first edit.
									if ( !oldValuesMap.containsKey(info) && !ismapediting) {
										Object fieldValue = info.getFieldValue(columnName);
										Map<String,Object> valuemap = new HashMap<>();
										if (info.stillCopyOfDefault())
											valuemap.put("copy_of_default", true);
										valuemap.put(columnName, fieldValue);
										// Repeat and count are stored as a pair, so a rollback of
										// either restores both.
										if (columnName.equalsIgnoreCase("repeat")) {
											Object countValue = info.getFieldValue("count");
											valuemap.put("count", countValue);
										}
										else if (columnName.equalsIgnoreCase("count")) {
											Object repeatValue = info.getFieldValue("repeat");
											valuemap.put("repeat", repeatValue);
										}
										oldValuesMap.put(info, valuemap);
									}
									// Each target's own pending changes are collected first. The
									// edited field copied in afterwards wins over any conflicting
									// entry.
									info.getChangedValues(valuesPerMap);
									resetNotifiers.add(info);
								}
							}
							Set<String> fields = values.keySet();
							for (String field : fields) {
								valuesPerMap.put(field, values.get(field));
							}
						}
					}
					// An edit on columns 0 to 2, or an unmapped column, leaves values empty and
					// lands in the warning branch.
					if (!values.isEmpty()) {
						if (connection != null && connection.isConnected()) {
							final StringBuilder xml= new StringBuilder(128);
							// One request per map. With notifier 3 and {down=true}, the second
							// fragment reads "</vertices><notifylist><notify id='3'
							// down='true'/></notifylist>". It goes after "<vertices>" and the
							// map's comma-separated targets.
							for (Map.Entry<?,?> map : devicesByMap.entrySet()) {
								xml.setLength(0);
								Object mapID= map.getKey();
								xml.append("</vertices><notifylist><notify id='").append(notifierID);
								
								Map<String,Object> valuesPerMap = valuesMap.get(mapID);
								for (Map.Entry<String,Object> mapping : valuesPerMap.entrySet()) {
									xml.append("' ").append(mapping.getKey()).append("='").append(mapping.getValue());
								}
								
								xml.append("'/></notifylist>");
								String notifylistXML = xml.toString();
								xml.setLength(0);
								xml.append("<vertices>"); // TODO We should enclose these in vertices_list ...
								final int len= xml.length();
								xml.setLength(len); // has no effect
								xml.append(map.getValue());
								xml.append(notifylistXML);
								
								// Every map's listener shares the same resetNotifiers list and
								// oldValuesMap. The listener filters them by its map ID prefix.
								NotifierTableListener listener= new NotifierTableListener(this, mapID.toString(), resetNotifiers, oldValuesMap);
								connection.setAttribute(mapID, xml.toString(), "notifylist", null, listener);
							}
						}
						else {
							CDebug.warn("NotifierListTable", "Connection is not connected.");
							CDebug.provideErrorFeedback(this);
						}
					}
					else {
						CDebug.warn("NotifierListTable", "Couldn't find the changed notifier values.");
						CDebug.provideErrorFeedback(this);
					}
				}
				else {
					CDebug.warn("NotifierListTable", "Couldn't find device to change notifier for.");
					CDebug.provideErrorFeedback(this);
				}
			}
			else {
				CDebug.warn("NotifierListTable", "Couldn't find the notifier ID to change notifier for.");
				CDebug.provideErrorFeedback(this);
			}
		}
	}
	
	//--------------------------------------------------------------
	static private boolean getChangedValues(Map<String,Object> values, Object value, int column, StringBuilder colnName)
	{
		/* Stores the edited value under the notifier field name of its column. */
		if (colnName != null)
			colnName.setLength(0);
		// Columns 0 to 2 (status, name, probe) yield no key. Below 10, the switch maps the boolean
		// columns to field names. From 10 up, the value is coerced to int: "15" gives 15, while
		// unparsable text or null (its NullPointerException is caught) gives 0.
		if (column > 2) {
			String key = null;
			if (column < 10) {
				switch (column) {
					case NotifierTreeTableModel.DOWN_COLUMN:
						key="down";
						break;
					case NotifierTreeTableModel.UP_COLUMN:
						key="up";
						break;
					case NotifierTreeTableModel.CRITICAL_COLUMN:
						key="critical";
						break;
					case NotifierTreeTableModel.ALARM_COLUMN:
						key="alarm";
						break;
					case NotifierTreeTableModel.WARN_COLUMN:
						key="warn";
						break;
					case NotifierTreeTableModel.OK_COLUMN:
						key="okay";
						break;
					case NotifierTreeTableModel.TRAP_COLUMN:
						key="trap";
						break;
				}
			}
			else {
				int intValue;
                if (value instanceof Number)
					intValue= ((Number) value).intValue();
				else {
                    try {
                        intValue = Integer.parseInt(value.toString());
                    } catch (Throwable t) {
                        intValue = 0;
                    }
                }
				// The coerced int replaces the raw value stored below.
				value = intValue;
				if (column == NotifierTreeTableModel.DELAY_COLUMN) {
					key="delay";
				}
				else if (column == NotifierTreeTableModel.REPEAT_COLUMN) {
					key="repeat";
				}
				else if (column == NotifierTreeTableModel.COUNT_COLUMN) {
					key="count";
				}
			}
			// Only a recognized column is stored. colnName, cleared on entry, receives that same
			// key.
			if (key != null) {
				values.put(key, value);
				if (colnName != null)
					colnName.append(key);
			}
		}
		// The result also counts entries that were already in values before this call.
		return values.size() > 0;
	}

	//--------------------------------------------------------------
	/**
	 * Handles the server's response to a notifier change for one map.
	 */
	private class NotifierTableListener implements KaliEventResponder {
		/**
		 * State handed over by commitChanges for one map's request. The lists and maps are shared
		 * with the other maps' listeners.
		 */
		final DeviceNotifierListTable theTable;
		final List<NotifyInfo> resetNotifiers;
		final String mapID;
		final Map<Object, Object> oldValueMap;
		NotifierTableListener(DeviceNotifierListTable table, String map, List<NotifyInfo> notifiers, final Map<Object, Object> _oldValueMap)
		{
			theTable= table;
			mapID = map;
			resetNotifiers = notifiers;
			oldValueMap = _oldValueMap;
		}

		//--------------------------------------------------------------
		/**
		 * Receives the result of request from Kali
		 * and updates this List. On an error shows a message dialog.
		 */
		public void handleKaliResponse(final KaliResponse evt)
		{
			final int responseCode= evt.getResponseCode();
			boolean okResponse= (responseCode == KaliResponse.OK);
			if (okResponse) {
				// On success the whole table repaints. The change and reset-to-default flags are
				// then cleared only on infos whose target starts with this map's ID.
				DeviceNotifierListTable.this.onNotifyInfoChanged(null);
				if (resetNotifiers.size() > 0) {
					for (NotifyInfo info : resetNotifiers) {
						Object target = info.getTarget();
						String tgtStr = target != null? target.toString(): "";
						if (target != null && tgtStr.startsWith(mapID)) {
							info.clearChangeFlags();
							info.clearResetToDefault();
						}
					}
				}
			} else {
				switch (responseCode) {
				case KaliResponse.UNDEFINED:
					OptionDialogFactory.
						showMessageDialogLater(
							SwingUtilities.windowForComponent(DeviceNotifierListTable.this),
							GUIResources.getText("errors", "Unable to attach notifiers."),
							GUIResources.getText("errors",
								"Notifier list is not implemented in this version of the InterMapper server."),
							GUIResources.getText("errors", "Unimplemented Feature"),
							JOptionPane.ERROR_MESSAGE
						);
					break;

				// For these errors, the server's message text is shown, then old values are
				// restored and the table is refreshed.
				case KaliResponse.UNAUTHORIZED:
				case KaliResponse.NOT_FOUND:
				case KaliResponse.UNKNOWN_USER:
				case KaliResponse.BAD_PARAMETER:
				case 408:
				case KaliResponse.SERVER_ERROR:
					String message= (String)evt.getValue();
					OptionDialogFactory.
						showMessageDialogLater(
							SwingUtilities.windowForComponent(DeviceNotifierListTable.this),
							GUIResources.getText("errors", "Unable to attach notifiers."),
							message,
							GUIResources.getText("errors", "Notifier List Error"),
							JOptionPane.ERROR_MESSAGE
						);
					if (resetNotifiers.size() > 0 && oldValueMap != null && oldValueMap.size() > 0) {
						Set<Object> keys = oldValueMap.keySet();
						boolean isStringKey = false;
						boolean isNotifyInfo = false;
						// Only the first key decides the shape. A String key with a Number or
						// Boolean value means a flat field map, applied to every info of this map.
						// A NotifyInfo key with a Map value means per-info old values.
						for(Object key : keys) {
							if (key instanceof String) {
								Object value = oldValueMap.get(key);
								if (value != null && (value instanceof Number || value instanceof Boolean) )
									isStringKey = true;
								break;
							}
							else if (key instanceof NotifyInfo) {
								Object value = oldValueMap.get(key);
								if (value != null  && value instanceof Map)
									isNotifyInfo = true;
								break;
							}
						}
						if (isStringKey) { // Caught before it was in the map ... reset all using map
							for (NotifyInfo info : resetNotifiers) {
								Object target = info.getTarget();
								String tgtStr = target != null? target.toString(): "";
								if (target != null && tgtStr.startsWith(mapID)) {
									info.setFieldValues(oldValueMap);
								}
							}
						}
						else if (isNotifyInfo) { // Caught after it was updated in the map.
							for (NotifyInfo info : resetNotifiers) {
								// Only infos with recorded old values and a target under this map
								// are restored.
								if ( oldValueMap.containsKey( info)) {
									Object target = info.getTarget();
									String tgtStr = target != null? target.toString(): "";
									if (target != null && tgtStr.startsWith(mapID)) {
										Object value = oldValueMap.get(info);
										if (value != null && value instanceof Map) {
											@SuppressWarnings("unchecked")
											Map<String,Object> valuesMap = (Map<String,Object>)value;
											info.setFieldValues(valuesMap);
										}
									}
								}
							}
						}
					}
					// Invalidating and repainting makes the restored values visible.
					theTable.invalidate();
					theTable.repaint();
					break;
				case KaliResponse.UNIMPLEMENTED:
					// UNIMPLEMENTED replies are ignored without any message.
					break;

				default:
					// Any other code goes to the generic Kali error handler.
					KaliDebug.handleError(evt);
					break;
				}
			}
		}
	}
}
