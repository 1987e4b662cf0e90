/*
 * Shows and edits the notifiers attached to one detection map as a Swing table, with a combo box
 * of the server's notifier entries for adding a notifier. Rows live in InternalNotifyList, which
 * backs NDDNotifierTableModel and is also handed to the connection when
 * openNotifierListDetectionMap requests the server's list. Cell edits mark a NotifyInfo modified
 * and start a java.util.Timer whose AutoSaveTask periodically calls commitChanges. Hiding the
 * view, adding a notifier after the first one, and deleting rows also call commitChanges directly.
 * commitChanges writes changed rows and deletions as XML attributes on the map, and listener
 * classes clear the change flags once the server answers OK.
 */
package com.dalteren.intermapper.vertexlist;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.GenericBooleanTableCellRenderer;
import com.dalteren.gui.swing.ListComboBoxModel;
import com.dalteren.gui.swing.ListTableModel;
import com.dalteren.gui.swing.MultiListTable;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Interface;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.MapState;
import com.dalteren.intermapper.NotificationListEntry;
import com.dalteren.intermapper.NotifyEditorLauncher;
import com.dalteren.intermapper.NotifyInfo;
import com.dalteren.intermapper.action.EditServerSettingsAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DRemoveAction;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.StringUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ActionMap;
import javax.swing.ComboBoxModel;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataListener;

public class DetectionMapNotifierTable extends MultiListTable implements
        KaliEventListener, ActionListener, ItemListener, NotifierListViewer,
        NotifyEditorLauncher.NotifyEditingListener
{
	/**
	 * Column indices shared by COLUMN_TITLES and the model's switches. Columns 0 and 1 come from
	 * the combo entry and are read-only, while columns 2 to 6 are edited on the NotifyInfo.
	 */
	public static final int NOTIFIER_NAME_COLUMN = 0;

	public static final int NOTIFIER_METHOD_COLUMN = 1;

	public static final int NDDFLOWS_COLUMN = 2;

	public static final int NDDSCHED_COLUMN = 3;

	public static final int DELAY_COLUMN = 4;

	public static final int REPEAT_COLUMN = 5;

	public static final int COUNT_COLUMN = 6;

	/**
	 * Prefix for the model's notifierKey. An entry with ID 42 gives the key "_notifier_42".
	 */
	public static final String NOTIFIER_PREFIX = "_notifier_";

	/**
	 * One list instance serves as the table model's rows and as the listener handed to the
	 * connection when the server's notifier list is requested.
	 */
	private final InternalNotifyList notifyList = new InternalNotifyList();

	private final NDDNotifierTableModel notifierModel;

	private final NotifierChoiceComboBox notifierListChoice;

	private final IMConnection connection;

	private final Object mapID;

	/**
	 * Lets setNotifier request the server's list only on its first call with a map ID; later
	 * selections just add rows.
	 */
	private boolean firstTimeDefault = true;

	/**
	 * The combo box is built before the model because the model resolves row names and methods
	 * through it.
	 */
	public DetectionMapNotifierTable(Object mapId, IMConnection conn)
	{
		mapID = mapId;
		connection = conn;
		notifierListChoice = new NotifierChoiceComboBox(connection);

		notifierModel = new NDDNotifierTableModel(this, notifyList,
				notifierListChoice);
		setModel(notifierModel);
		setColumnEditAllowed(true);

		// A zero minimum width lets layouts shrink the combo while keeping its preferred height.
		notifierListChoice.setMinimumSize(new Dimension(0, notifierListChoice
				.getPreferredSize().height));
		notifierListChoice.setUseSeparator(true);

		setDefaultRenderer(Boolean.class,
				GenericBooleanTableCellRenderer.INSTANCE);
		setDefaultRenderer(Integer.class, new Interface.NumberRenderer());
		setDefaultEditor(Boolean.class,
				GenericBooleanTableCellRenderer.getEditor());
		// Selecting an item reaches setNotifier through itemStateChanged, and the same change also
		// fires an action event. The hasNotifierID checks on both paths keep them from adding the
		// row twice.
		notifierListChoice.addItemListener(this);
		notifierListChoice.addActionListener(this);
	}

	/**
	 * createActionMap returns the table's own map when it has one. In that case the new map holds
	 * copies of the same entries and chains to the old map as its parent; with no map at all, the
	 * fresh empty one is installed directly.
	 */
	public void installLocalActions(CIMDocPanel docPanel)
	{
		ActionMap actions = createActionMap(docPanel);
		ActionMap listActions = getActionMap();

		if (listActions != null)
		{
			ActionMap newActionMap = new ActionMap();
			// keys() lists only this map's own bindings, not those of its parents, and null keys
			// are skipped.
			Object[] keys = actions.keys();
			int numKeys = keys.length;
			for (int i = 0; i < numKeys; i++)
			{
				Object key = keys[i];
				if (key != null)
				{
					newActionMap.put(key, actions.get(key));
				}
			}
			newActionMap.setParent(listActions);
			setActionMap(newActionMap);
		}
		else
		{
			setActionMap(actions);
		}
	}

	private ActionMap createActionMap(CIMDocPanel docPanel)
	{
		ActionMap actionmap = getActionMap();
		if (actionmap == null)
		{
			actionmap = new ActionMap();
		}

		return actionmap;
	}

	/**
	 * Passing a null listener makes commitChanges a manual save. It sends nothing while an
	 * autosave request is still running; otherwise it cancels the autosave timer and sends every
	 * modified row.
	 */
	public final void onHidingView()
	{
		commitChanges(null, null, null);
	}

	/**
	 * Acts only on a successful edit that changed something, and only for a notifier still shown
	 * as a row. The combo entry takes the edited name when it differs, then the row is repainted
	 * and passed to recordModified, which queues it only if the NotifyInfo reports itself
	 * modified.
	 */
	public final void notifyEditingDone(
			NotifyEditorLauncher.EditNotifyCallParams params,
			boolean success)
	{
		if (success && params.isModified())
		{
			NotifyInfo notify = params.getNotifyInfo();
			if (notify != null)
			{
				int index = notifierModel.getRowIndexOf(notify);
				if (index >= 0)
				{
					NotificationListEntry entry = findNotifyListEntry(notify
							.getID());
					if (!entry.getName().equals(params.getNotifyName()))
					{
						entry.setName(params.getNotifyName());
					}
					notifierModel.fireTableRowUpdated(index);
					notifierModel.recordModified(notify);
				}
			}
		}
	}

	/**
	 * Only the first selected row is edited, and only when the combo still holds an entry for its
	 * ID. Passing this as the callback routes the result to notifyEditingDone.
	 */
	public final void doEditNotifyInfo()
	{
		List<NotifyInfo> notifies = getSelectedNotifyInfos();

		if ((notifies != null) && (notifies.size() > 0))
		{
			NotifyInfo notify = notifies.get(0);
			NotificationListEntry entry = findNotifyListEntry(notify.getID());
			if (entry != null)
			{
				NotifyEditorLauncher.EditNotifyCallParams params = new NotifyEditorLauncher.EditNotifyCallParams(notify,
						entry.getName(), entry.getMethod(), this);
				NotifyEditorLauncher.editNotifyInfo(this, connection, params,
						true);
			}
		}
	}

	/**
	 * Returns null rather than an empty list when nothing is selected, and a row index past the
	 * end yields a null element.
	 */
	public List<NotifyInfo> getSelectedNotifyInfos()
	{
		int[] rows = getSelectedRows();
		List<NotifyInfo> selected = null;

		if ((rows != null) && (rows.length > 0))
		{
			selected = new ArrayList<NotifyInfo>();
			for (int k = 0; k < rows.length; k++)
			{
				NotifyInfo notify = notifierModel.getRowObject(rows[k]);
				selected.add(notify);
			}
		}

		return selected;
	}

	private NotificationListEntry findNotifyListEntry(Object notifierID)
	{
		return notifierListChoice.getEntryByID(notifierID);
	}

	/**
	 * Switches the model to the entry only when the combo knows the ID and it differs from the
	 * current one. getNotifyEntry may itself fill the current entry from the first row, or drop
	 * that row when the combo lacks its ID.
	 */
	public final void setNotifierID(Object notifierID)
	{
		if ((notifierModel != null) && (notifierID != null))
		{
			NotificationListEntry entry = notifierListChoice
					.getEntryByID(notifierID);
			NotificationListEntry oldEntry = notifierModel.getNotifyEntry();
			if (entry != null)
			{
				if ((oldEntry == null) || (!oldEntry.equals(entry)))
				{
					notifierModel.setNotifierID(entry);
				}
			}

			// The server list is requested only when the model had no entry before this call, even
			// if the ID was not found in the combo. invokeLater runs the request after the current
			// event finishes.
			if ((mapID != null) && (oldEntry == null))
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						connection.openNotifierListDetectionMap(mapID,
							notifyList);
					}
				});
			}
		}
	}

	/**
	 * Adds a row for the combo's selected entry unless a row with that ID exists; non-entry items
	 * such as separators are ignored. The first call with a map ID also requests the server's
	 * list.
	 */
	public final void setNotifier()
	{
		if (notifierListChoice != null)
		{
			Object value = notifierListChoice.getSelectedItem();
			if ((value != null) && (value instanceof NotificationListEntry))
			{
				NotificationListEntry entry = (NotificationListEntry) value;
				if (!notifierModel.hasNotifierID(entry.getID()))
				{
					notifierModel.setNotifierID(entry);
				}
				if ((mapID != null) && firstTimeDefault)
				{
					firstTimeDefault = false;

					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							connection.openNotifierListDetectionMap(mapID,
									notifyList);
						}
					});
				}
			}
		}
	}

	/**
	 * Events while the table is not on screen are ignored. The EDIT_NOTIFIERS item is a command
	 * rather than a notifier: it opens the server settings at the notifier list.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (isShowing())
		{
			Object value = notifierListChoice.getSelectedItem();

			if (value == NotifierChoiceComboBox.EDIT_NOTIFIERS)
			{
				EditServerSettingsAction.editServerSettings(this, connection,
						"Notifier List");

				// Clear the selection after editing the notifier list
				Object selectedItem = null;
				if (notifierListChoice.getItemCount() > 0)
				{
				}

				notifierListChoice.setSelectedItem(selectedItem);
			}
			else
			{
				// Any other NotificationListEntry selection adds its row unless one with that ID
				// exists, like setNotifier but without requesting the server list.
				Object selectedItem = notifierListChoice.getSelectedItem();

				if ((selectedItem != null)
						&& (selectedItem instanceof NotificationListEntry))
				{
					NotificationListEntry entry = (NotificationListEntry) selectedItem;

					if (!notifierModel.hasNotifierID(entry.getID()))
					{
						notifierModel.setNotifierID(entry);
					}
				}
			}
		}
	}

	/**
	 * Defaults to true when there is no map ID, the ID's text is empty, or there is no connection.
	 * Otherwise the map must have a state that reports editing.
	 */
	private boolean isMapEditing()
	{
		boolean isMapEditing = true;
		if ((mapID != null) && !mapID.toString().isEmpty()
				&& (connection != null))
		{
			MapState mapState = connection.getMapState(mapID);
			isMapEditing = ((mapState != null) && mapState.isEditing());
		}

		return isMapEditing;
	}

	/**
	 * The editing state governs which cells accept edits, while the connection state enables the
	 * whole table. Because isCellEditable calls this method, both are re-read whenever a cell is
	 * checked.
	 */
	private void checkEnabled()
	{
		boolean isEditing = isMapEditing();
		boolean isEnabled = connection.isConnected();

		notifierModel.setEditable(isEditing);
		setEnabled(isEnabled);

		repaint();
	}

	/**
	 * Only SELECTED events pass, so the DESELECTED event of the same change does not call
	 * setNotifier a second time.
	 */
	public void itemStateChanged(ItemEvent e)
	{
		if ((e.getStateChange() == ItemEvent.SELECTED) && isShowing())
		{
			setNotifier();
		}
	}

	public NotifierChoiceComboBox getNotificationListComboBox()
	{
		return notifierListChoice;
	}

	/**
	 * Detaches the combo's list model and cancels the autosave timer. Pending modified rows are
	 * not sent here.
	 */
	public void dispose()
	{
		if (notifierListChoice != null)
		{
			ComboBoxModel model = notifierListChoice.getModel();
			if (model instanceof ListComboBoxModel)
			{
				((ListComboBoxModel) model).setListModel(null);
			}
		}
		if (notifierModel != null)
		{
			notifierModel.destroySaveTimer();
		}
	}

	public void handleKaliResponse(KaliResponse evt)
	{
		int responseCode = evt.getResponseCode();
		boolean okResponse = (responseCode == KaliResponse.OK);
	}

	public void handleKaliUpdate(KaliUpdate evt)
	{
	}

	/**
	 * A null listener marks a manual commit, which returns without sending anything while an
	 * autosave request is in progress. Modified rows, taken from the model when none are passed,
	 * go out as one notifylist_detectionmap attribute. Deletions go as a separate
	 * notifylist_delete_detectionmap attribute, and both requests use the same listener.
	 */
	private void commitChanges(
			KaliEventListener listener,
			List<NotifyInfo> modifiedRows,
			List<NotifyInfo> deletedNotifiers)
	{
		if ((listener == null) && notifierModel.checkAutoSaving())
			return;

		KaliEventListener localListener = listener;
		if (modifiedRows == null)
		{
			modifiedRows = notifierModel.getModifiedRows();
		}

		StringBuilder xml = null;

		if ((modifiedRows != null) && (modifiedRows.size() > 0))
		{
			int count = modifiedRows.size();
			// Without a caller's listener, a NotifiedRowsListener clears the sent rows' change
			// flags when the server answers OK.
			if (localListener == null)
			{
				localListener = new NotifiedRowsListener(notifierModel,
						modifiedRows);
			}

			xml = new StringBuilder();
			xml.append("<notifylist>");

			for (int index = 0; index < count; ++index)
			{
				NotifyInfo info = modifiedRows.get(index);
				// Change flags are cleared only when the server accepts the save, so a row that
				// fails to save is picked up by getModifiedRows again.
				info.toXML(xml, true);
			}

			xml.append("</notifylist>");
			connection.setAttribute(mapID, xml.toString(),
					"notifylist_detectionmap", null, localListener);
			// Empties the builder so the deletion request can reuse it.
			xml.setLength(0);
		}

		// Deleting IDs 5 and 9 builds "<notifylist><notify id='5' /><notify id='9'
		// /></notifylist>".
		if ((deletedNotifiers != null) && (deletedNotifiers.size() > 0))
		{
			if (xml == null)
			{
				xml = new StringBuilder();
			}

			if (localListener == null)
			{
				// A deletion-only listener holds no rows, so its OK answer clears nothing.
				localListener = new NotifiedRowsListener(notifierModel, null);
			}

			xml.append("<notifylist>");
			for (int index = 0; index < deletedNotifiers.size(); ++index)
			{
				NotifyInfo info = deletedNotifiers.get(index);
				xml.append("<notify id='").append(info.getID()).append("' />");
			}

			xml.append("</notifylist>");
			// The caller's list is emptied after the XML is built but before the request is sent.
			deletedNotifiers.clear();
			connection
					.setAttribute(mapID, xml.toString(),
							"notifylist_delete_detectionmap", null,
							localListener);
		}
	}

	/**
	 * Table model over the shared InternalNotifyList. It tracks the most recently chosen combo
	 * entry, whether cells may be edited, and the autosave timer and task that send modified rows.
	 */
	public static class NDDNotifierTableModel extends
			ListTableModel<NotifyInfo>
	{
		/**
		 * Indexed by the column constants, so its length of 7 is the column count.
		 */
		private static final String[] COLUMN_TITLES = new String[7];

		/**
		 * Milliseconds before the first autosave run and between later runs.
		 */
		private static final int NDD_AUTOSAVE_INTERVAL = 7000;
		static
		{
			COLUMN_TITLES[NOTIFIER_NAME_COLUMN] = GUIResources.getText(
					"column", "Name");
			COLUMN_TITLES[NOTIFIER_METHOD_COLUMN] = GUIResources.getText(
					"column", "Method");
			COLUMN_TITLES[NDDFLOWS_COLUMN] = GUIResources.getText("column",
					"By Flows");
			COLUMN_TITLES[NDDSCHED_COLUMN] = GUIResources.getText("column",
					"By Auto-Discovery");
			COLUMN_TITLES[DELAY_COLUMN] = GUIResources.getText("column",
					"Delay");
			COLUMN_TITLES[REPEAT_COLUMN] = GUIResources.getText("column",
					"Repeat");
			COLUMN_TITLES[COUNT_COLUMN] = GUIResources.getText("column",
					"Count");
		}

		private boolean editable;

		private String notifierKey;

		/**
		 * Text of the current entry's ID, empty until setNotifierID runs.
		 */
		private String notifierID = "";

		private final DetectionMapNotifierTable theTable;

		private List<String> deletedNotifiers = null;

		private final InternalNotifyList fullNotifyList;

		private NotificationListEntry currentEntry = null;

		private boolean isModified = false;

		final NotifierChoiceComboBox notifierListChoice;

		/**
		 * The timer and task are created together on the first recorded change. checkAutoSaving or
		 * destroySaveTimer drops the timer, while the task reference stays until a new task
		 * replaces it.
		 */
		private Timer autoSaveTimer = null;
		private AutoSaveTask saveTask = null;

		/**
		 * Registering with the list lets its server-list handler fire insert and update events on
		 * this model.
		 */
		NDDNotifierTableModel(DetectionMapNotifierTable table,
			InternalNotifyList notifyList, NotifierChoiceComboBox notifierChoice)
		{
			super(notifyList);
			notifierListChoice = notifierChoice;
			fullNotifyList = notifyList;
			notifyList.setTableModel(this);
			theTable = table;
		}

		/**
		 * Ignores rows that do not report a change. If no timer exists, the change starts a
		 * fixed-rate timer with a new AutoSaveTask that first runs after 7000 ms and then every
		 * 7000 ms. The row joins the task's pending list unless the task is sending at that
		 * moment.
		 */
		private void recordModified(NotifyInfo info)
		{
			if ((info != null) && info.isModified())
			{
				isModified = true;
				if (autoSaveTimer == null)
				{
					autoSaveTimer = new Timer();
					saveTask = new AutoSaveTask(theTable);
					autoSaveTimer.scheduleAtFixedRate(saveTask,
							NDD_AUTOSAVE_INTERVAL, NDD_AUTOSAVE_INTERVAL);
				}

				if ((saveTask != null) && !saveTask.isInQuerying())
				{
					saveTask.recordModified(info);
				}
			}
		}

		/**
		 * Returns whether an autosave is sending. When it is not, the timer is cancelled and
		 * dropped so a manual commit does not overlap a later autosave run, and the next
		 * recordModified starts a fresh timer and task.
		 */
		boolean checkAutoSaving()
		{
			boolean isSaving = false;
			if (saveTask != null)
			{
				isSaving = saveTask.isInQuerying();
			}

			if (!isSaving && (autoSaveTimer != null))
			{
				autoSaveTimer.cancel();
				autoSaveTimer = null;
			}

			return isSaving;
		}

		public boolean isModified()
		{
			return isModified;
		}

		public synchronized void resetModified()
		{
			isModified = false;
		}

		/**
		 * Cancels and drops the timer, so the old task is no longer run. The next recorded change
		 * creates a new timer and task.
		 */
		public void destroySaveTimer()
		{
			if (autoSaveTimer != null)
			{
				autoSaveTimer.cancel();
			}

			autoSaveTimer = null;
		}

		/**
		 * A negative start index means nothing changed, so no event is fired.
		 */
		public void onUpdateNotifyInfos(int startIndex, int endIndex)
		{
			if (startIndex >= 0)
			{
				fireTableRowsUpdated(startIndex, endIndex);
			}
		}

		public void setEditable(boolean editable)
		{
			this.editable = editable;
		}

		public boolean isEditable()
		{
			return editable;
		}

		public String getNotifierID()
		{
			return notifierID;
		}

		/**
		 * Has a side effect: when the list holds exactly one row whose ID the combo does not know,
		 * that row is removed and 0 is returned. With two or more rows nothing is checked, so a
		 * count of 2 is returned as is.
		 */
		public int getRowCount()
		{
			int count = fullNotifyList.getSize();
			if (count == 1)
			{
				NotifyInfo notify = fullNotifyList.getElementAt(0);
				if (notify != null)
				{
					if (notifierListChoice.getEntryByID(notify.getID()) == null)
					{
						fullNotifyList.removeAt(0);
						count = 0;
					}
				}
			}
			return count;
		}

		public List<String> getDeletedNotiferIDs()
		{
			return deletedNotifiers;
		}

		/**
		 * The ID is converted through NotifyInfo.objectToLong, so matching is on the numeric ID.
		 */
		public boolean hasNotifierID(Object notifierId)
		{
			return (fullNotifyList.findNotifyByID(notifierId) >= 0);
		}

		/**
		 * Removes each listed notifier by ID and counts the hits. When any were removed, the table
		 * is refreshed and the whole list, including entries that were not found, is sent as
		 * deletions and then emptied. With no hits nothing is sent and the list is left as is.
		 */
		public void removeNotifyInfos(List<NotifyInfo> removingInfos)
		{
			if ((removingInfos != null) && (removingInfos.size() > 0))
			{
				int removedCount = 0;
				for (int k = 0; k < removingInfos.size(); k++)
				{
					NotifyInfo notify = removingInfos.get(k);
					int index = fullNotifyList.findNotifyByID(Long.valueOf(notify.getID()));
					if (index >= 0)
					{
						fullNotifyList.removeAt(index);
						++removedCount;
					}
				}
				if (removedCount > 0)
				{
					fireTableDataChanged();
					theTable.commitChanges(null, null, removingInfos);
					removingInfos.clear();
				}
			}
		}

		/**
		 * Matches through the list's indexOf, which uses NotifyInfo.equals rather than the ID;
		 * null or another type gives -1.
		 */
		public int getRowIndexOf(Object rowObj)
		{
			if ((rowObj != null) && rowObj instanceof NotifyInfo)
			{
				NotifyInfo notify = (NotifyInfo) rowObj;
				return fullNotifyList.indexOf(notify);
			}
			return -1;
		}

		public NotifyInfo getRowObject(int rowIndex)
		{
			if ((rowIndex >= 0) && (rowIndex < fullNotifyList.getSize()))
			{
				return fullNotifyList.getElementAt(rowIndex);
			}
			else
			{
				return null;
			}
		}

		/**
		 * One-argument overload that returns the row object, the same as getRowObject.
		 */
		public Object getValueAt(int rowIndex)
		{
			if ((rowIndex >= 0) && (rowIndex < fullNotifyList.getSize()))
			{
				return fullNotifyList.getElementAt(rowIndex);
			}
			else
			{
				return null;
			}
		}

		/**
		 * Lazily takes the entry from the first row when none is set. If the combo has no entry
		 * for that row's ID, the row is removed and null is returned, so a later call tries the
		 * new first row.
		 */
		NotificationListEntry getNotifyEntry()
		{
			if ((currentEntry == null) && (fullNotifyList != null)
					&& (fullNotifyList.getSize() > 0))
			{
				NotifyInfo notify = fullNotifyList.getElementAt(0);
				if (notify != null)
				{
					currentEntry = notifierListChoice.getEntryByID(notify.getID());
					if (currentEntry == null)
					{
						fullNotifyList.removeAt(0);
					}
				}
			}
			return currentEntry;
		}

		/**
		 * Makes the entry current and adds its NotifyInfo as a row if no row has that ID; the
		 * entry and its ID must be non-null. When an entry was already current, the new row is
		 * marked fully modified and committed at once. Its change flags are then cleared right
		 * after the send call, without waiting for the server's answer.
		 */
		public void setNotifierID(NotificationListEntry entry)
		{
			boolean wasFirst = (currentEntry == null);

			currentEntry = entry;

			notifierID = currentEntry.getID().toString();

			String idStr = (notifierID == null) ? "" : notifierID.toString();
			// The builder is sized to the exact key length: for ID 42, the 10 prefix characters
			// plus 2 digits give "_notifier_42".
			StringBuilder keyBuf = new StringBuilder(NOTIFIER_PREFIX.length()
					+ idStr.length());
			keyBuf.append(NOTIFIER_PREFIX).append(idStr);
			notifierKey = keyBuf.toString();

			int index = -1;
			if (fullNotifyList.getSize() > 0)
			{
				index = fullNotifyList.findNotifyByID(entry.getID());
			}
			if (index < 0)
			{
				// Taken before the add, so it is the index of the new row: with 3 rows the insert
				// covers row 3, and with an empty list row 0.
				int firstChanged = fullNotifyList.getSize();

				String mapId = (theTable.mapID != null) ? theTable.mapID.toString()
						: "";
				NotifyInfo notify = NotifyInfo.findNotifyInfo(mapId,
						entry.getID(), theTable.mapID, "ndd", true,
						null);
				// addElement refuses a duplicate ID, so the insert event and commit happen only
				// when the row was actually appended; lastChanged then equals firstChanged.
				if ((notify != null) && fullNotifyList.addElement(notify))
				{
					int lastChanged = fullNotifyList.getSize() - 1;

					fireTableRowsInserted(firstChanged, lastChanged);
					if (!wasFirst)
					{
						notify.setModifiedAll();
						theTable.commitChanges(null, null, null);
						notify.clearChangeFlags();
					}
				}
			}
		}

		public int getColumnCount()
		{
			return COLUMN_TITLES.length;
		}

		public String getColumnName(int column)
		{
			return COLUMN_TITLES[column];
		}

		/**
		 * These classes select the renderers and editors registered in the table's constructor:
		 * check boxes for the Boolean columns and Interface.NumberRenderer for the Integer ones.
		 */
		@Override
		public final Class<?> getColumnClass(int column)
		{
			Class<?> clazz;

			switch (column)
			{
				case NOTIFIER_NAME_COLUMN:
				case NOTIFIER_METHOD_COLUMN:
				{
					clazz = String.class;
					break;
				}
				case NDDFLOWS_COLUMN:
				case NDDSCHED_COLUMN:
				{
					clazz = Boolean.class;
					break;
				}
				case REPEAT_COLUMN:
				case DELAY_COLUMN:
				case COUNT_COLUMN:
				{
					clazz = Integer.class;
					break;
				}
				default:
				{
					clazz = String.class;
					break;
				}
			}

			return clazz;
		}

		/**
		 * Each call refreshes the table's enabled state and the model's editable flag through
		 * checkEnabled before answering. Only columns 2 to 6 can ever be edited.
		 */
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			theTable.checkEnabled();
			return isEditable() && (columnIndex >= NDDFLOWS_COLUMN)
					&& (columnIndex <= COUNT_COLUMN);
		}

		public final String getEdgeId(int rowIndex)
		{
			if (rowIndex >= super.getRowCount())
			{
				return null;
			}

			Interface interphace = (Interface) super.getValueAt(rowIndex, 0);
			return interphace.getEdgeID();
		}

		/**
		 * Rows outside the range give defaults: empty text, FALSE or 0. Name and method come from
		 * the combo entry for the row's ID, falling back to the current entry when the combo lacks
		 * it. The getRowCount call here can drop a sole unknown row.
		 */
		@Override
		public final Object getValueAt(int rowIndex, int columnIndex)
		{
			NotifyInfo notify = ((0 <= rowIndex) && (rowIndex < getRowCount())) ? getRowObject(rowIndex)
					: null;

			switch (columnIndex)
			{
				case NOTIFIER_NAME_COLUMN:
				{
					NotificationListEntry entry = (notify != null) ? notifierListChoice
							.getEntryByID(Long.valueOf(notify.getID())) : null;
					if (entry == null)
					{
						entry = currentEntry;
					}
					return (entry != null) ? entry.getName() : "";
				}
				case NOTIFIER_METHOD_COLUMN:
				{
					NotificationListEntry entry = (notify != null) ? notifierListChoice
							.getEntryByID(Long.valueOf(notify.getID())) : null;
					if (entry == null)
					{
						entry = currentEntry;
					}
					return (entry != null) ? entry.getMethod() : "";
				}
				case NDDFLOWS_COLUMN:
				{
					return (notify != null) ? notify.getNdFlows() : Boolean.FALSE;
				}
				case NDDSCHED_COLUMN:
				{
					return (notify != null) ? notify.getNdSched() : Boolean.FALSE;
				}
				case DELAY_COLUMN:
				{
					return (notify != null) ? notify.getDelay() : 0;
				}
				case REPEAT_COLUMN:
				{
					return (notify != null) ? notify.getRepeat() : 0;
				}
				case COUNT_COLUMN:
				{
					return new Integer((notify != null) ? (int) notify.getCount() : 0);
				}
				default:
				{
					return "";
				}
			}
		}

		/**
		 * Ignores the name and method columns, null values, and rows outside the table. Boolean
		 * columns require a Boolean value. Numeric columns accept a Number, or text parsed by
		 * StringUtils.strToInt32 with a default of 0, so "abc" becomes 0.
		 */
		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex)
		{
			if ((columnIndex < NDDFLOWS_COLUMN) || (rowIndex < 0)
					|| (aValue == null) || !(rowIndex < getRowCount()))
			{
				return;
			}

			NotifyInfo info = getRowObject(rowIndex);
			if (info == null)
			{
				return;
			}

			if ((columnIndex >= NDDFLOWS_COLUMN)
					&& (columnIndex <= NDDSCHED_COLUMN))
			{
				boolean value = (Boolean) aValue;
				boolean oldVal = false;
				switch (columnIndex)
				{
					case NDDFLOWS_COLUMN:
					{
						oldVal = info.getNdFlows();
						info.setNdFlows(value);
						break;
					}
					case NDDSCHED_COLUMN:
					{
						oldVal = info.getNdSched();
						info.setNdSched(value);
						break;
					}
				}
				if (oldVal != value)
				{
					// Record this notifier is being modified
					recordModified(info);
				}
			}
			else
			{
				int value = 0;
				int oldVal = 0;
				if (aValue instanceof Number)
				{
					value = ((Number) aValue).intValue();
				}
				else
				{
					value = StringUtils.strToInt32(aValue.toString(), 0);
				}
				if (columnIndex == DELAY_COLUMN)
				{
					oldVal = info.getDelay();
					info.setDelay(value);
				}
				else if (columnIndex == REPEAT_COLUMN)
				{
					oldVal = info.getRepeat();
					info.setRepeat(value);
					// Turning repeat on sets the count to -1, and turning it off sets it to 0. For
					// example, repeat 0 to 5 gives count -1, repeat 5 to 0 gives count 0, and 3 to
					// 5 leaves the count alone.
					if ((oldVal == 0) && (value != 0))
					{
						info.setCount((short) -1);
					}
					else if ((oldVal != 0) && (value == 0))
					{
						info.setCount((short) 0);
					}
				}
				else if (columnIndex == COUNT_COLUMN)
				{
					oldVal = info.getCount();
					// The value is narrowed to short, so 70000 is stored as 4464 while the
					// comparison below still uses 70000.
					info.setCount((short) value);
				}

				if (oldVal != value)
				{
					// Record this notifier is being modified
					recordModified(info);
				}
			}

			// The row is repainted even when no value changed.
			fireTableRowUpdated(rowIndex);
		}

		/**
		 * Returns null, not an empty list, when no row is modified. Rows are scanned through
		 * getRowCount, which may first drop a sole unknown row.
		 */
		public List<NotifyInfo> getModifiedRows()
		{
			int rowCount = getRowCount();
			List<NotifyInfo> modifiedRows = null;
			for (int rowIndex = 0; rowIndex < rowCount; ++rowIndex)
			{
				NotifyInfo notify = getRowObject(rowIndex);
				if ((notify != null) && notify.isModified())
				{
					if (modifiedRows == null)
					{
						modifiedRows = new ArrayList<NotifyInfo>();
					}
					modifiedRows.add(notify);
				}
			}
			return modifiedRows;
		}
	}

	/**
	 * Listener for manual commits. On an OK answer it clears the change flags of the rows it was
	 * built with; any other answer leaves them set.
	 */
	static class NotifiedRowsListener implements KaliEventListener
	{
		final NDDNotifierTableModel model;

		final List<NotifyInfo> modifiedRows;

		NotifiedRowsListener(
				NDDNotifierTableModel model,
				List<NotifyInfo> changedRows)
		{
			this.model = model;
			this.modifiedRows = changedRows;
		}

		public void handleKaliResponse(KaliResponse evt)
		{
			int error = evt.getResponseCode();

			if ((error == KaliResponse.OK) && (modifiedRows != null)
					&& (modifiedRows.size() > 0))
			{
				// If OK is returned, indicating that the Notifiers have been
				// successfully modified, then clear the changed flag for the
				// notifiers.
				for (int index = 0; index < modifiedRows.size(); ++index)
				{
					NotifyInfo notify = modifiedRows.get(index);
					notify.clearChangeFlags();
				}
			}

			evt.getValue();
		}

		public void handleKaliUpdate(KaliUpdate evt)
		{
			evt.getType();
		}
	}

	/**
	 * A plain ArrayList behind a ListModel whose listener methods do nothing, so changes reach the
	 * table only through events fired on theModel. As a KaliEventListener it also merges the
	 * server's notifier list.
	 */
	private static class InternalNotifyList implements ListModel<NotifyInfo>,
			KaliEventListener
	{
		private List<NotifyInfo> notifiers = new ArrayList<NotifyInfo>();

		NDDNotifierTableModel theModel = null;

		public InternalNotifyList()
		{
		}

		void setTableModel(NDDNotifierTableModel model)
		{
			theModel = model;
		}

		public int getSize()
		{
			return notifiers.size();
		}

		public int indexOf(NotifyInfo info)
		{
			return (info != null) ? notifiers.indexOf(info) : -1;
		}

		/**
		 * Null IDs give -1, and other IDs are matched by numeric value.
		 */
		public int findNotifyByID(Object id)
		{
			return (id != null) ? findNotifyByID(notifiers, id) : -1;
		}

		public void removeAt(int index)
		{
			if ((index >= 0) && (index < notifiers.size()))
			{
				notifiers.remove(index);
			}
		}

		public NotifyInfo getElementAt(int index)
		{
			return ((index >= 0) && (index < notifiers.size())) ? notifiers.get(index)
					: null;
		}

		/**
		 * Appends only a non-null NotifyInfo whose ID is not yet present, and returns true exactly
		 * when it was appended. It fires no events itself.
		 */
		public boolean addElement(NotifyInfo info)
		{
			int index = -1;
			if (info != null)
			{
				if ((notifiers != null) && (notifiers.size() > 0))
				{
					index = findNotifyByID(notifiers, Long.valueOf(info.getID()));
				}
				if (index < 0)
				{
					notifiers.add(info);
				}
			}

			return (info != null) && (index < 0);
		}

		public void addListDataListener(ListDataListener listener)
		{
		}

		public void removeListDataListener(ListDataListener listener)
		{
		}

		/**
		 * Linear scan that returns the first row whose ID equals the converted value, or -1. It is
		 * synchronized on the class, so all instances share one lock. For IDs [7, 12] and an id of
		 * 12 it returns 1.
		 */
		static synchronized int findNotifyByID(
				List<NotifyInfo> notiyList,
				Object id)
		{
			long idVal = NotifyInfo.objectToLong(id, 0);
			for (int i = 0; i < notiyList.size(); ++i)
			{
				NotifyInfo info = notiyList.get(i);
				if (idVal == info.getID())
				{
					return i;
				}
			}
			return -1;
		}

		/**
		 * Looks the notifier up by ID, then removes the first element equal to the object found.
		 */
		void removeNofyInfo(Object id)
		{
			int index = findNotifyByID(notifiers, id);
			if (index >= 0)
			{
				NotifyInfo info = notifiers.get(index);
				notifiers.remove(info);
			}
		}

		public void handleKaliUpdate(KaliUpdate evt)
		{
		}

		/**
		 * Merges the server's list into the table's list. Unknown IDs are appended and known ones
		 * are updated in place through initFrom. The appended rows are reported as inserted, a
		 * single update event then covers the lowest to highest touched index, and the list
		 * passed in is emptied afterwards.
		 */
		public void handleKaliResponse(KaliResponse evt)
		{
			// An error answer carries its message text instead of a list.
			List<NotifyInfo> newList = (evt.getValue() instanceof List) ? (List<NotifyInfo>) evt.getValue() : null;
			if ((newList != null) && (newList.size() > 0))
			{
				int firstChanged = -1;
				int lastChanged = -1;
				int oldSize = notifiers.size();
				for (NotifyInfo entry : newList)
				{
					int index = findNotifyByID(Long.valueOf(entry.getID()));
					if (index < 0)
					{
						index = notifiers.size();
						notifiers.add(entry);

						if (firstChanged < 0)
							firstChanged = index;
						lastChanged = index;
					}
					else
					{
						NotifyInfo oldInfo = notifiers.get(index);
						if (oldInfo != null)
						{
							oldInfo.initFrom(entry);
							if (firstChanged < 0)
								firstChanged = index;
							lastChanged = index;
						}
					}
				}

				// For 3 old rows and a reply holding the ID at row 1 plus two new IDs, rows 3 and
				// 4 are appended. The insert event then covers 3 to 4, and the single update
				// covers 1 to 4.
				if (notifiers.size() > oldSize)
				{
					theModel.fireTableRowsInserted(oldSize, notifiers.size() - 1);
				}
				// Update the latest changes only once
				if (firstChanged >= 0)
				{
					theModel.onUpdateNotifyInfos(firstChanged, lastChanged);
				}
				// Empties the list object carried by the response.
				newList.clear();
			}
		}
	}

	/**
	 * Remove action that, while this table is the current view, deletes the selected notifier rows
	 * instead of running the base removal. In any other view it behaves as its base class.
	 */
	public static class DeleteNotifierAction extends Vertex2DRemoveAction
	{
		final MultiListTable detectionMapTable;

		public DeleteNotifierAction(MultiListTable dmTable, CIMDocPanel panel)
		{
			super(panel);
			detectionMapTable = dmTable;
		}

		public boolean supportsListView()
		{
			return true;
		}

		/**
		 * In this table's view the action is enabled only when requested and when the map exists,
		 * is enabled, is being edited, and supportsCurrentView returns true.
		 */
		public void setEnabled(boolean enabled)
		{
			Component comp = docPanel.getCurrentView();
			if ((comp != null) && (comp == detectionMapTable)
					&& (detectionMapTable instanceof DetectionMapNotifierTable))
			{
				Map imMap = getMap();
				setEnabledImpl(enabled && (imMap != null) && imMap.isEnabled()
						&& imMap.isEditing() && supportsCurrentView());
			}
			else
			{
				super.setEnabled(enabled);
			}
		}

		/**
		 * Deletion goes through removeNotifyInfos, which also sends the delete request and empties
		 * the selection list.
		 */
		public void actionPerformed(ActionEvent evt)
		{
			Component comp = docPanel.getCurrentView();
			if ((comp != null) && (comp == detectionMapTable)
					&& (detectionMapTable instanceof DetectionMapNotifierTable))
			{
				DetectionMapNotifierTable dmTable = (DetectionMapNotifierTable) detectionMapTable;
				List<NotifyInfo> selected = dmTable.getSelectedNotifyInfos();
				if ((selected != null) && (selected.size() > 0))
				{
					dmTable.notifierModel.removeNotifyInfos(selected);
				}
			}
			else
			{
				super.actionPerformed(evt);
			}
		}
	}

	/**
	 * Runs on the Timer's thread at each autosave interval. It sends the pending rows through
	 * commitChanges and passes itself as the listener for the server's answer.
	 */
	static class AutoSaveTask extends TimerTask implements KaliEventListener
	{
		final DetectionMapNotifierTable nddTable;

		boolean isInQuerying = false;

		boolean stopQuery = false;

		/**
		 * Pending rows for the next run, at most one per ID. The list is emptied only by an OK
		 * answer.
		 */
		List<NotifyInfo> modifiedNotifiers = null;

		public AutoSaveTask(DetectionMapNotifierTable _nddTable)
		{
			nddTable = _nddTable;
		}

		synchronized boolean isInQuerying()
		{
			return isInQuerying;
		}

		synchronized boolean stopQuerying()
		{
			stopQuery = true;

			return true;
		}

		synchronized boolean isStoppingQuery()
		{
			return stopQuery;
		}

		/**
		 * Keeps the first NotifyInfo seen for an ID: recording ID 5 twice leaves one entry, the
		 * object added first.
		 */
		synchronized void recordModified(NotifyInfo info)
		{
			if (modifiedNotifiers == null)
			{
				modifiedNotifiers = new ArrayList<NotifyInfo>();
			}

			boolean exist = false;
			int count = modifiedNotifiers.size();
			for (int index = 0; index < count; ++index)
			{
				NotifyInfo local = modifiedNotifiers.get(index);
				if (local.getID() == info.getID())
				{
					exist = true;
					break;
				}
			}

			if (!exist)
			{
				modifiedNotifiers.add(info);
			}
		}

		/**
		 * Sends only when the model is flagged modified, no send is running, and rows are pending.
		 * isInQuerying is cleared again as soon as commitChanges returns, and also when the answer
		 * arrives.
		 */
		public void run()
		{
			if (nddTable.notifierModel.isModified() && !isInQuerying
					&& (modifiedNotifiers != null) && (modifiedNotifiers.size() > 0))
			{
				isInQuerying = true;

				nddTable.commitChanges(this, modifiedNotifiers, null);

				isInQuerying = false;
			}
		}

		/**
		 * Any response stops the timer. Only a 200 response clears the sent rows' change flags,
		 * the pending list and the model's modified flag; the next recorded edit starts a new
		 * timer.
		 */
		public void handleKaliResponse(KaliResponse evt)
		{
			nddTable.notifierModel.destroySaveTimer();
			int responseCode = evt.getResponseCode();
			boolean okResponse = (responseCode == KaliResponse.OK);
			if (okResponse)
			{
				nddTable.notifierModel.resetModified();

				if (modifiedNotifiers != null)
				{
					for (int index = 0; index < modifiedNotifiers.size(); ++index)
					{
						modifiedNotifiers.get(index).clearChangeFlags();
					}
					modifiedNotifiers.clear();
				}
			}

			isInQuerying = false;
		}

		public void handleKaliUpdate(KaliUpdate evt)
		{
		}
	}
}
