/*
 * Shows the link interfaces of one open map in a sortable table, one row per link, with the check
 * boxes and numbers of the notifier picked in a shared combo box, and sends edits to the server as
 * notifylist_link attributes. The outer table takes server events (edge and vertex adds and
 * removes, interface changes, attribute updates) and master interface list events, and passes them
 * to LinkNotifierTableModel. That model keeps fullInterfaceList, its own copy of the visible
 * interfaces, plus an optional displayInterfaceList narrowed by status filter buttons. Notifier
 * data arrives through handleKaliResponse and is merged by updateNotifiers. Cell edits are
 * committed per row, or in batches by commitChanges when the view hides or a whole column is set,
 * and getValueAt returns null until init_InterfaceList has run.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.BatchEditableTableModel;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.gui.swing.DetailedListEvent;
import com.dalteren.gui.swing.GenericBooleanTableCellRenderer;
import com.dalteren.gui.swing.GenericTableList;
import com.dalteren.gui.swing.GenericTableRowSorter;
import com.dalteren.gui.swing.GenericToggleButton;
import com.dalteren.gui.swing.ListTableModel;
import com.dalteren.intermapper.action.EditMapAction;
import com.dalteren.intermapper.action.EditServerSettingsAction;
import com.dalteren.intermapper.graph.graph2d.Edge2D;
import com.dalteren.intermapper.graph.graph2d.Edge2DProxy;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2DProxy;
import com.dalteren.intermapper.graph.graph2d.drawable.Mark;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.Interfaces;
import com.dalteren.intermapper.vertexlist.CountListener;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.DeviceNotifierListTable;
import com.dalteren.intermapper.vertexlist.NotifierChoiceComboBox;
import com.dalteren.intermapper.xml.InterfaceListParser;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliEventListener2;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.kali.KaliUpdateRepainter;
import com.dalteren.util.BooleanComparator;
import com.dalteren.util.INDEXABLE_OBJECT;
import com.dalteren.util.MathUtils;
import com.dalteren.util.NumberComparator;
import com.dalteren.util.StringComparator;
import com.dalteren.util.StringUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.TableModel;

/*
 * Notifier list table for the links of a map.
 */
public class LinkNotifierListTable
	extends GenericTableList
	implements ActionListener,
			PropertyChangeListener,
			KaliEventListener2,
			ListDataListener,
			ItemListener,
			Interface.LinkUpdateListener
{

	/**
	 * Column indexes chain from 0, giving status 0, name 1, start 2, end 3, down 4, up 5, critical
	 * 6, alarm 7, warn 8, ok 9, delay 10, repeat 11, count 12 and debug 13. The model has only 13
	 * titles, so DEBUG_COLUMN lies past getColumnCount and is not shown as a column.
	 */
	public static final int NOTIFIER_STATUS_COLUMN = 0;
	public static final int NOTIFIER_NAME_COLUMN   = NOTIFIER_STATUS_COLUMN + 1;
	public static final int NOTIFIER_START_VERTEX  = NOTIFIER_NAME_COLUMN   + 1;
	public static final int NOTIFIER_END_VERTEX    = NOTIFIER_START_VERTEX  + 1;
	public static final int DOWN_COLUMN    = NOTIFIER_END_VERTEX   + 1;
	public static final int UP_COLUMN      = DOWN_COLUMN     + 1;
	public static final int CRITICAL_COLUMN= UP_COLUMN       + 1;
	public static final int ALARM_COLUMN   = CRITICAL_COLUMN + 1;
	public static final int WARN_COLUMN    = ALARM_COLUMN    + 1;
	public static final int OK_COLUMN      = WARN_COLUMN     + 1;
	public static final int DELAY_COLUMN   = OK_COLUMN       + 1;
	public static final int REPEAT_COLUMN  = DELAY_COLUMN    + 1;
	public static final int COUNT_COLUMN   = REPEAT_COLUMN   + 1;
	public static final int DEBUG_COLUMN   = COUNT_COLUMN    + 1;

	/**
	 * Passed unchanged as a constructor argument to several interface actions built in
	 * createActionMap.
	 */
	public static final int IS_DEBUGGING = 0;
	
	public static final String NOTIFIER_PREFIX = "_notifier_";


	/**
	 * Map identity for every server request and attribute key built here; its toString also seeds
	 * the per-map caches and lists.
	 */
	private final Object mapID;
	private final IMConnection connection;
	/**
	 * Shared combo box of notifiers; the table reads its link-view selection to pick which
	 * notifier's settings the rows show.
	 */
	private final NotifierChoiceComboBox notifierListChoice;
	private final Interface.InterfaceList interfaceList;			// interfaces of the map
	private final LinkNotifierTableModel notifierTableModel;
	private final UpdateListener updateListener;
	/**
	 * One buffer reused by commitRowChange and commitChanges; each of them clears it before
	 * building a request, so it holds no state between calls.
	 */
	private final StringBuilder commitXml = new StringBuilder();

	/**
	 * Looked up from the connection at construction and again lazily by checkMapObj, because the
	 * map may not be open yet when the table is built.
	 */
	private Map mapObj;

	/**
	 * Set once a notifier list has been opened for links, so dispose knows whether it must close
	 * it on the server.
	 */
	private boolean initialNotifiersOpened = false;
	/**
	 * Guards init_InterfaceList so the default-list request and interface list opening happen
	 * once; getValueAt also returns null until it is true.
	 */
	private boolean   init_InterfaceList_called = false;
	/**
	 * Lets intervalAdded query notifiers only for the first detailed add event;
	 * onPeriodicKaliResponse clears it again.
	 */
	private boolean   openingNotifierList = false;

	/**
	 * Last non-structural update handled, kept so a repeated delivery of the same event is dropped
	 * by handleKaliUpdate.
	 */
	private KaliUpdate lastUpdateEvt  = null;

	private final QueryLinkNotifierCache queryCache;

	/**
	 * Treats null the same as an empty list, so callers need no separate null check.
	 */
	private static boolean isEmpty(List<?> items) {return (items == null) || items.isEmpty();}

	/**
	 * Wires the model to the map's interface list, registers the interface list XML parser, sets
	 * renderers, editors and sorter comparators, and defers update listener registration until the
	 * table is shown or gains an ancestor.
	 */
	public LinkNotifierListTable(final IMConnection connection, final Object mapID,
		final boolean isMapEditing, final NotifierChoiceComboBox notifyListChoices) {

		this.connection = connection;
		// A null map ID gives the cache an empty map ID, so its prefix becomes "-".
		this.queryCache = new QueryLinkNotifierCache(mapID != null? mapID.toString() : "");
		this.mapID    = mapID;

		this.notifierListChoice = notifyListChoices;

		this.mapObj = connection.getOpenMapByID(mapID);

		// The interface list is shared per map, keyed by the map ID string; a null map ID passes
		// null as the key.
		this.interfaceList = Interface.InterfaceList.getInfListOfMap(mapID != null? mapID.toString() : null);
		this.notifierTableModel = new LinkNotifierTableModel(this, interfaceList,
			 mapID != null? mapID.toString() : "");
		// The model must be set before the sorter and comparators below, since getColumnCount and
		// the sorter both read it.
		setModel(notifierTableModel);
		notifierTableModel.setEditable(isMapEditing);

		// The table hears master list changes; intervalAdded, intervalRemoved and contentsChanged
		// below feed them into the model.
		this.interfaceList.addListDataListener(this);
		setColumnEditAllowed(true);
		final String mapName = this.mapID != null? this.mapID.toString() : null;

		// Interface list replies need a parser under both the "interfacelist" and "interface"
		// tags; a new one is created if none exists, and an existing InterfaceListParser just gets
		// this map as its default.
		final KaliElementHandler parser = connection.getTagParser("interfacelist");
		if (parser == null) {
			final InterfaceListParser ifparser = new InterfaceListParser(mapName);
			connection.setTagParser("interfacelist", ifparser);
			connection.setTagParser("interface", ifparser);

		} else if (parser instanceof InterfaceListParser) {
			final InterfaceListParser ifparser = (InterfaceListParser) parser;
			ifparser.setDefaultMapName(mapName);
		}

		setGridColor(Color.lightGray);
		setShowHorizontalLines(true);
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// Renderers are keyed by the classes that getColumnClass reports: Integer for delay,
		// repeat and count, String for names, Status for column 0 and Boolean for the notifier
		// check boxes.
		setDefaultRenderer(Integer.class, new Interface.NumberRenderer());
		setDefaultRenderer(String.class, new Interface.LabelRenderer());
		setDefaultRenderer(Interface.Status.class, new Interface.StatusRenderer());
		setDefaultRenderer(Boolean.class, GenericBooleanTableCellRenderer.INSTANCE);
		setDefaultEditor(Boolean.class, GenericBooleanTableCellRenderer.getEditor());
		setPreferredScrollableViewportSize(new Dimension(150, getRowHeight() * 5));
		setRowSorter(new GenericTableRowSorter<>(notifierTableModel));

		// Sized by getColumnCount, which is 13, so indexes 0 to 12 each get a comparator and the
		// debug column needs none.
		final Comparator<?>[] comparators = new Comparator<?>[getColumnCount()];

		comparators[NOTIFIER_STATUS_COLUMN]  = Interface.StatusComparator.INSTANCE;
		comparators[NOTIFIER_NAME_COLUMN]    = StringComparator.INSTANCE;

		comparators[NOTIFIER_START_VERTEX] = StringComparator.INSTANCE;
		comparators[NOTIFIER_END_VERTEX] = StringComparator.INSTANCE;

		comparators[DOWN_COLUMN]     = BooleanComparator.INSTANCE;
		comparators[UP_COLUMN]       = BooleanComparator.INSTANCE;
		comparators[CRITICAL_COLUMN] = BooleanComparator.INSTANCE;
		comparators[ALARM_COLUMN]    = BooleanComparator.INSTANCE;
		comparators[WARN_COLUMN]     = BooleanComparator.INSTANCE;
		comparators[OK_COLUMN]       = BooleanComparator.INSTANCE;
		comparators[DELAY_COLUMN]    = NumberComparator.INSTANCE;
		comparators[REPEAT_COLUMN]   = NumberComparator.INSTANCE;
		comparators[COUNT_COLUMN]    = NumberComparator.INSTANCE;

		for (int col = 0;  col < comparators.length; col++) {
			setComparator(col, comparators[col]);
		}

		// Disables focus traversal keys for this table.
		setFocusTraversalKeysEnabled(false);
		setMinimumSize(getMinimumSize());
		// Listens for the three LINK_UPDATES kinds for this map and repaints this table; it is
		// only registered once the table is shown.
		updateListener = new UpdateListener(mapID, LINK_UPDATES, connection, this);

		// Both componentShown and ancestorAdded can fire for the same display;
		// register_updatelistener's flag keeps the registration to one.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(final ComponentEvent e) {
				register_updatelistener();
			}
		});
		addAncestorListener(new AncestorListener() {
			@Override
			public void ancestorRemoved(AncestorEvent event) {
			}

			@Override
			public void ancestorMoved(AncestorEvent event) {
			}

			@Override
			public void ancestorAdded(AncestorEvent event) {
				register_updatelistener();
			}
		});
	}

	/**
	 * Key under which the base class stores this table's preferences.
	 */
	@Override
	public String getKey() {
		return "linknotify_table";
	}

	/**
	 * Restores the last chosen link notifier: first from "last_notifierid_link", else from the
	 * "las_notifierid" key; with neither, the first combo entry is chosen.
	 */
	@Override
	public final boolean init(final Preferences prefs) {

		super.init(prefs);
		String notifierId = prefs.get("last_notifierid_link", "");
		
		if((notifierId == null || notifierId.isEmpty()))
			notifierId = prefs.get("las_notifierid", "");

		if (notifierId != null && !notifierId.isEmpty()) {
			// The model takes the stored ID even when the combo box is empty or no longer lists
			// it.
			notifierTableModel.setNotifierID(notifierId);
			if(notifierListChoice != null && notifierListChoice.getItemCount() > 0){
				final Object selectedItem = connection.getNotificationList().findID(notifierId);
				if (selectedItem != null)
					notifierListChoice.setSelectedForLink(selectedItem);
				}

		} else {
			// default to the first notifier in the choice list
			if(notifierListChoice != null && notifierListChoice.getItemCount() > 0){
				final Object selectedItem = notifierListChoice.getItemAt(0);
				notifierListChoice.setSelectedForLink(selectedItem);
			}
		}
		return true;
	}

	/**
	 * Stores the combo box's link selection, or its first entry when nothing is selected, under
	 * the same key init reads first.
	 */
	@Override
	public void save(final Preferences prefs) {

		super.save(prefs);

		if (prefs != null) {
			Object selValue = notifierListChoice.getSelectedIDForLink();

			if ((selValue == null) && (notifierListChoice.getItemCount() > 0)) {
				selValue = notifierListChoice.getItemAt(0);
			}
			if (selValue != null) {
				prefs.put("last_notifierid_link", selValue.toString());
			}
		}
	}

	/**
	 * Used by the model's getNotifierID when its own ID is empty; it returns the combo's link
	 * selection as an ID string, or "" when the box is empty or the selection is neither an entry
	 * nor a String.
	 */
	private String queryDefaultNotifierID() {
		if (notifierListChoice != null && notifierListChoice.getItemCount() > 0) {
			final Object value = notifierListChoice.getSelectedIDForLink();
			if(value != null && value instanceof NotificationListEntry){
				final NotificationListEntry nle = (NotificationListEntry) value;
				return nle.getID().toString();
			}
			
			if(value != null && value instanceof String){
				return (String) value;
			}
		}
		return "";
	}

	// ------------------------- ActionMap & Actions ----------------------------
	/**
	 * Create the action map for the notifier table.
	 *
	 * @param docPanel frame
	 * @return ActionMap
	 */
	private ActionMap createActionMap(final CIMDocPanel docPanel) {
		// Reuses the table's current action map when there is one, so the actions below are added
		// into it.
		ActionMap actionmap = getActionMap();

		if (actionmap == null) {
			actionmap = new ActionMap();
		}
		
		CGenericFrame.addAction(new InterfaceActions.InterfacePopupAction(this, docPanel, IS_DEBUGGING), actionmap);
		CGenericFrame.addAction(new InterfaceActions.InterfaceAcknowledgeAction(this, docPanel, IS_DEBUGGING, this), actionmap);
		CGenericFrame.addAction(new InterfaceActions.InterfaceUnacknowledgeAction(this, docPanel, IS_DEBUGGING, this), actionmap);
		CGenericFrame.addAction(new InterfaceActions.InterfaceNotifierAttachmentAction(this, docPanel), actionmap);
		CGenericFrame.addAction(new InterfaceActions.InterfaceErrorAction(this, docPanel), actionmap);
		CGenericFrame.addAction(new InterfaceActions.InterfaceUtilizationAction(this, docPanel), actionmap);
		CGenericFrame.addAction(new InterfaceActions.InterfaceDiscardsAction(this, docPanel), actionmap);

		// The remove action is bound under the "clear" key rather than through
		// CGenericFrame.addAction.
		actionmap.put("clear", new InterfaceActions.InterfaceRemoveAction(this, docPanel, IS_DEBUGGING));
		
		// Undo/redo disabled
		actionmap.remove("undo");
		// Removing both keys means undo and redo lookups fall through to any parent map.
		actionmap.remove("redo");
		
		return actionmap;
	}
	
	/**
	 * Setup the insert action map for <i>only</i> this interface table panel
	 */
	public void installLocalActions(final CIMDocPanel docPanel) {
		// The actions are copied into a new map whose parent is the current map, so lookups find
		// these entries first and fall back to earlier bindings.
		final ActionMap actions   = createActionMap(docPanel);
		final ActionMap listActions = getActionMap();
		
		if (listActions != null) {
			// Add actions to the list's already installed actionmap. Note that we also
			// need to switch its parent to be the one we are creating here.
			final ActionMap newActionMap = new ActionMap();
			
			// Null keys are skipped because ActionMap.put with a null key is not stored as a
			// binding.
			final Object[] keys = actions.keys();
			for (final Object key : keys) {
				if (key != null) {
					newActionMap.put(key, actions.get(key));
				}
			}
			newActionMap.setParent(listActions);  // chaining the old actionmaps
			
			setActionMap(newActionMap);
		} else {
			setActionMap(actions);
		}
	}
	// ------------------- ActionMap & Actions --------------------

	private void checkMapObj() {
		// Runs only while mapObj is null; once the map opens, an EditMapAction is added whose
		// property changes reach propertyChange and so checkEnabled.
		if (mapObj == null) {
			mapObj = connection.getOpenMapByID(mapID);

			if (mapObj != null) {
				final Action action = new EditMapAction(mapObj);
				action.addPropertyChangeListener(this);
				CGenericFrame.addAction(action, getActionMap());
			}
		}
	}

	/**
	 * Returns null while the map object is unknown, which makes callers fall back to the
	 * interface's own vertex fields.
	 */
	private Edge2D getEdge2D(final String edgeId) {

		return (mapObj != null)? mapObj.getEdge2D(edgeId) : null;
	}

	private Edge2D interfaceToEdge(final Interface interphace) {

		return (interphace != null)? getEdge2D(interphace.getEdgeID()) : null;
	}

	/**
	 * A null selection array counts as zero selected links.
	 */
	public int getSelectedLinksCount() {

		final int[] rows = getSelectedRows();
		return (rows != null)? rows.length : 0;
	}

	/**
	 * Waits until the map is open and has at least one device; until then each call retries, and
	 * once it proceeds the flag blocks repeats.
	 */
	private void init_InterfaceList() {
		if (!init_InterfaceList_called) {

			// the map must be open prior to this call
			if (mapObj == null) {
				checkMapObj();
			}

			if (mapObj != null && mapObj.getDeviceListModel() != null  && mapObj.getDeviceListModel().getSize() > 0) {
				// The flag is set before the requests go out, so a second call while they are
				// pending does nothing.
				init_InterfaceList_called = true;

				// load the default notify list of this map 
				connection.getAttribute(mapObj.getID(), null,
					"defaultnotifylist_link", this);  // call first

				// then, open the link list
				final LinkNotifierListTable theTable = this;
				// Opening the interface list is posted to the event thread so it runs after the
				// default list request above has been sent.
				SwingUtilities.invokeLater( ()-> {
					interfaceList.prepareGetInterfaces(true);
					interfaceList.openInterfaceList(connection, null, theTable, (byte) 1);
				});
			}
		}
	}

	/**
	 * Only toggles enabled state: true when a map ID is given and the server is non-null and
	 * connected; the table keeps its own map.
	 */
	public void setMap(final Object mapID, final IMConnection server) {

		setEnabled((mapID != null) && (server != null) && (server.isConnected()));
	}

	/**
	 * With no map ID, an empty one or no connection the table counts as editable; otherwise it
	 * follows the server's map state, and a missing state means not editable.
	 */
	private boolean isMapEditing() {

		final boolean isMapEditing;
		if ((mapID == null) || mapID.toString().isEmpty() || (connection == null)) {
			isMapEditing = true;
		} else {
			final MapState mapState = connection.getMapState(mapID);
			isMapEditing = (mapState != null) && mapState.isEditing();
		}
		return isMapEditing;
	}

	/**
	 * Resolves through getInterfaceFromFullList, which ignores IDs without "-L" and adds
	 * master-list matches to fullInterfaceList as a side effect.
	 */
	@Override
	public final String linkIDToEdgeID(final String linkId) {

		final Interface interphace = notifierTableModel.getInterfaceFromFullList(linkId, null);
		return (interphace != null)? interphace.getEdgeID() : null;
	}

	/**
	 * Looks the edge's ID up through getInterfaceByID, which matches either an interface ID or an
	 * edge ID.
	 */
	@Override
	public final Interface edgeToInterface(final Edge2D edge) {

		return notifierTableModel.getInterfaceByID(edge.getID());
	}

	@Override
	public final Interface edgeIdToInterface(final String id) {

		return notifierTableModel.getInterfaceByID(id);
	}

	/**
	 * Refreshes filtering and counts for the given links, then, when the map has devices, asks for
	 * their notifiers.
	 */
	@Override
	public final void updateInterfaces(final List<String> links) {
		if (links != null && !links.isEmpty()) {
			// Clears the getValueAt row cache first, since the rows behind cached indexes may
			// move.
			notifierTableModel.resetCachedRowInfo();
			notifierTableModel.updateRows(links);
			repaint();

			if (mapObj != null && mapObj.getDeviceListModel() != null  && mapObj.getDeviceListModel().getSize() > 0) {

				final int count = links.size();

				for (int k = 0; k < count; k++) {
					final String idStr = links.get(k);
					// IDs starting with "e" are rewritten in the caller's list to interface IDs,
					// so the notifier query receives link IDs only.
					if (idStr.startsWith("e")) {
						final Interface iface = notifierTableModel.getInterfaceByID(idStr);
						links.set(k, iface.getID().toString());
					}
				}

				// Deferred to the event thread; the list passed is the same one just rewritten.
				SwingUtilities.invokeLater(()-> getNotifiersForLinks(links));

				notifierTableModel.fireTableDataChanged();
			}
		}
	}

	/**
	 * Left empty; status changes reach the model through property change events instead.
	 */
	@Override
	public final void replaceInterface(final Interface interphace, final Interface.Status newStatus) {}

	/**
	 * Applies an acknowledgement or maintenance change to the link's interface, then refreshes
	 * filters and counts only if that link is a current row.
	 */
	@Override
	public final void onAckStatusChanged(final String linkId, final Object oldValue, final Object newValue) {

		final Interface iface = notifierTableModel.getInterfaceByID(linkId);
		if (iface != null) {
			if (newValue instanceof Mark.Type) {
				final Mark.Type markType = (Mark.Type) newValue;
				// A WRENCH mark gives maintenance type 1, any other mark type 2.
				final byte maintType = markType.equals(Mark.Type.WRENCH) ? (byte) 1 : (byte) 2;
				iface.setMaintenancedType(maintType);

			} else if (newValue instanceof String) {
				final String statusStr = (String) newValue;

				// A known status name is applied as is; "restore" (any case) restores the previous
				// status; other strings leave the status unchanged.
				if (Interface.Status.indexOfStatus(statusStr) >= 0) {
					iface.setStatus(statusStr);
				} else if (statusStr.equalsIgnoreCase("restore")) {
					iface.restoreStatus();
				}
			} else if ((newValue == null) && (oldValue instanceof Mark.Type)) {
				// Clearing a mark (new value null, old value a mark) resets the maintenance type
				// to 0.
				iface.setMaintenancedType((byte) 0);
			}

			// getRowIndexOf searches the filtered list while a filter is active, so a link hidden
			// by the filter gets no refresh here.
			final int rowIndex = notifierTableModel.getRowIndexOf(iface);
			if (rowIndex >= 0) {
				notifierTableModel.onLinkStatusChanged(iface);
				repaint();
			}
		}
	}

	// ==============
	private static final int[] LINK_UPDATES = {KaliUpdate.CHANGE_NOTIFIER, KaliUpdate.INTERFACE_CHANGE, KaliUpdate.ATTRIBUTE_CHANGE};

	/**
	 * Repaints the table on the LINK_UPDATES types and also listens to the map's link notify list
	 * attributes while registered.
	 */
	private class UpdateListener extends KaliUpdateRepainter {

		public UpdateListener(final Object id, final int[] types, final IMConnection conn, final Component comp) {

			super(id, types, conn, comp);
		}

		/**
		 * Attribute changes only trigger a refetch of the default link list; other updates either
		 * merge notify infos or just refresh the table.
		 */
		@Override
		public void handleUpdate(final KaliUpdate update, final Component component) {
			// A notifylist change or reset for links re-reads the map's default
			// link notify list.
			if (update.getType() == KaliUpdate.ATTRIBUTE_CHANGE) {
				// For both "notifylist" and "notifylist_reset" the "device" attribute must equal
				// "link" (any case); other devices are ignored.
				final String attribute = update.getAttributes().get("attribute");

				if ("notifylist".equals(attribute)) {
					final String device = update.getAttributes().get("device");
					if ("link".equalsIgnoreCase(device))
						synchronize(device);
					
				} else if ("notifylist_reset".equals(attribute)) {
					final String type = update.getAttributes().get("device");
					if ("link".equalsIgnoreCase(type)) {
						synchronize(null);
					}
				}
			} else {
				// Starts false so any update not merged as notify infos falls through to a full
				// table refresh.
				boolean uiUpdateHandled = false;
				final Object value = update.getValue();
				if (value instanceof List<?>) {
					final List<?> list = (List<?>) value;
					Object firstObj;
					// firstObj is assigned inside the condition and used below; an empty list or a
					// null first element is only logged.
					if (list.isEmpty() || (firstObj = list.get(0)) == null) {
						CDebug.warn("Unexpected empty/null list");
					} else if (firstObj instanceof NotifyInfo) {
						@SuppressWarnings("unchecked")
						final List<NotifyInfo> notifiers = (List<NotifyInfo>) list;
						// Notify infos are merged with per-row updates, so a change touching the
						// sorted column fires a row update instead of a full refresh.
						notifierTableModel.updateNotifiers(notifiers, true);
						uiUpdateHandled = true;
					} else if (firstObj instanceof Interface) {
						// Interface lists are left to the full refresh below.
						uiUpdateHandled = false;
					} else {
						CDebug.warn("Received a list element of unexpected type: " + firstObj.getClass().getSimpleName());
					}
				}

				if (!uiUpdateHandled) {
					notifierTableModel.fireTableDataChanged();
				}
				component.repaint();
			}
		}
		
		/**
		 * Attribute listeners are only added when the map object is known at registration time; a
		 * map opened later is not covered until the next register.
		 */
		@Override
		public void register() {

			super.register();
			if (mapObj != null) {
				mapObj.addAttributeListener("notifylist_link",
					this);
				mapObj.addAttributeListener("notifylist_reset_link",
					this);
			}
		}
		
		/**
		 * Mirrors register: the base deregistration first, then the two attribute listeners if the
		 * map is known.
		 */
		@Override
		public void deregister() {

			super.deregister();
			if (mapObj != null) {
				mapObj.removeAttributeListener("notifylist_link");
				mapObj.removeAttributeListener("notifylist_reset_link");
			}
		}
		
		/**
		 * The argument is not used; both the change and reset cases fetch the map's
		 * defaultnotifylist_link attribute.
		 */
		private void synchronize(final String interphace) {

			if (mapObj != null) {
				final Object id = mapObj.getID();
				final String attributeToQuery = "defaultnotifylist_link";
				// Only an OK response resets the table to defaults, and that reset is posted to
				// the event thread because the response may arrive on another thread.
				final KaliEventResponder responder = event -> {
						if (event.getResponseCode() == KaliResponse.OK) {
							SwingUtilities.invokeLater(() -> onResetNotifyListToDefault());
						}
					};
				LinkNotifierListTable.this.connection.getAttribute(id, null, attributeToQuery, responder);
			}
		}
	}
//=======================================
	public void dispose() {
		// Calls toString on mapID, so it expects a table built with a map ID.
		Interface.removeDefaultStatusListener(mapID.toString(), notifierTableModel);

		deregister_updatelistener();

		// Closes the server-side link notifier list only if getNotifiersForLinks opened one,
		// passing the IDs currently in fullInterfaceList.
		if ((connection != null) && initialNotifiersOpened) {
			final List<String> links = notifierTableModel.getAllIterfaceNames();
			connection.closeNotifierListLink(mapID, links);
			initialNotifiersOpened = false;
		}	
	}

	/**
	 * Cursor state for commitChanges: getNextModifiedNotifiers fills the link and its changed
	 * infos and moves searchStart forward, or sets it to -1 at the end.
	 */
	private class CHANGED_PARAMS{
		private Interface iface = null;
		private int searchStart = 0;

		final List<NotifyInfo> changedInfos = new ArrayList<>();
		CHANGED_PARAMS(){}
	}

	/**
	 * Sends one link's single notify info as a notifylist_link attribute and clears its change
	 * flags so commitChanges will not send it again.
	 */
	private void commitRowChange(final Interface iface, final NotifyInfo info) {
		commitXml.setLength(0);

		// A bare link ID such as "L12" on map "m7" becomes "m7-L12"; IDs not starting with "L" are
		// sent unchanged.
		String linkId = iface.getID().toString();
		if (linkId.startsWith("L") && mapID != null){
			String mapId = this.mapID.toString();
			linkId = mapId + "-" + linkId;
		}
		// The request body is "<vertices>ID</vertices><notifylist>...</notifylist>", with the
		// info's full XML, not only its changed fields.
		commitXml.append("<vertices>").append(linkId);
		commitXml.append("</vertices><notifylist>");

		final boolean changedOnly = false;
		info.toXML(commitXml, changedOnly);
		commitXml.append("</notifylist>");
		connection.setAttribute(mapID, commitXml.toString(), "notifylist_link", null, null);
		info.clearChangeFlags();
	}
		
	/**
	 * Walks the notify list for modified entries, sending one attribute request per link with all
	 * of that link's modified infos, until no modified entry remains.
	 */
	public final void commitChanges() {

		final CHANGED_PARAMS changedParams = new CHANGED_PARAMS();
		int nextIndex = 0;
		final boolean changedOnly = false;
		changedParams.searchStart = 0;

		// Ends when getNextModifiedNotifiers returns -1, which also sets searchStart to -1.
		while ((nextIndex >= 0) && (changedParams.searchStart >= 0)) {

			nextIndex = notifierTableModel.getNextModifiedNotifiers(changedParams);
			// An entry whose target is not a row leaves changedInfos empty, so nothing is sent and
			// the cursor just moves one past it.
			if (changedParams.changedInfos.size() > 0) {
				commitXml.setLength(0);

				// The same map-prefix rule as commitRowChange applies to the link ID.
				String linkId = changedParams.iface.getID().toString();
				if (linkId.startsWith("L") && mapID != null){
					String mapId = this.mapID.toString();
					linkId = mapId + "-" + linkId;
				}
				commitXml.append("<vertices>").append(linkId);
				commitXml.append("</vertices><notifylist>");

				// Each info is written and its change flags cleared in the same pass, so a later
				// commit skips it.
				for (int k = 0; k < changedParams.changedInfos.size(); k++) {
					final NotifyInfo info = changedParams.changedInfos.get(k);
					info.toXML(commitXml, changedOnly);
					info.clearChangeFlags();
				}
				commitXml.append("</notifylist>");
				connection.setAttribute(mapID, commitXml.toString(), "notifylist_link", null, null);
			}
		}
	}

	/**
	 * Reacts only to a selection, while the table is visible and the combo box is in link view, so
	 * device-view selections do not retarget this table.
	 */
	@Override
	public void itemStateChanged(final ItemEvent e) {

		if ((e.getStateChange() == ItemEvent.SELECTED) && isShowing() && notifierListChoice.isInLinkView()) {

			setNotifier();
		}
	}

	/**
	 * Handles the special edit entry in the combo box: opens the server's notifier list editor,
	 * then puts back the previous notifier choice.
	 */
	@Override
	public void actionPerformed(final ActionEvent evt) {
		// only care when our table is being shown
		if (isShowing()) {
			// remember the notifier list
			Object oldNotifierId = notifierListChoice.getSelectedIDForLink();

			// The edit entry is detected by identity, equals or matching text, since the combo may
			// hold an equal copy or a string.
			final Object value = notifierListChoice.getSelectedItem();
			final String vStr = value.toString();
			final String vStr2 = DeviceNotifierListTable.EDIT_NOTIFIERS.toString();

			// bring up global notifier edit panel
			if ((value == DeviceNotifierListTable.EDIT_NOTIFIERS) ||
					value.equals(DeviceNotifierListTable.EDIT_NOTIFIERS) ||
					vStr.equals(vStr2)) {
			  
				// After editing, the old choice is looked up again in the notification list, since
				// the editor may have changed that list.
				EditServerSettingsAction.editServerSettings(this, connection, "Notifier List", true, null);
				// still want the same notifier as before
				Object selectedItem = connection.getNotificationList().findID(oldNotifierId);
				
				// If the remembered link selection is gone, the model's notifier ID is tried
				// instead.
				if ((selectedItem == null) && (notifierListChoice.getItemCount() > 0)) {
					oldNotifierId = notifierTableModel.getNotifierID();

					if (oldNotifierId != null) {
						selectedItem = connection.getNotificationList().findID(oldNotifierId);
					}
				}
				if (selectedItem != null) {
					// Setting the combo's selection can call back into itemStateChanged;
					// setNotifier then applies the same ID to the model.
					notifierListChoice.setSelectedItem(selectedItem);  // call back
					setNotifier(oldNotifierId);
				}
			}
		}
	}

	/**
	 * Property changes come from the EditMapAction added in checkMapObj; enabled state and
	 * editability are rechecked.
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		checkEnabled();
	}

	/**
	 * Makes sure the interface list is open, reattaches combo listeners and aligns the model's
	 * notifier with the combo choice before recounting filter buttons.
	 */
	public void onShowingView(){
		init_InterfaceList();

		// we care about changes to the notifier list dropdown for
		// switching table context
		notifierListChoice.removeItemListener(this);
		notifierListChoice.removeActionListener(this);
		// Each listener is removed just above before it is added, so repeated calls leave exactly
		// one registration of each.
		notifierListChoice.addItemListener(this);
		notifierListChoice.addActionListener(this);
		//-----------------------
		final Object notifierID1 = notifierListChoice.getSelectedIDForLink();
		final Object notifierID2 = notifierTableModel.getNotifierID();

		// The model switches only when both IDs are known and differ; setNotifierID then asks for
		// notifiers of the listed links.
		if (notifierID1 != null && notifierID2 != null) {
			if (!notifierID1.equals(notifierID2)) {
				setNotifier(notifierID1);
			}
		}

		notifierTableModel.onShowingView();
	}

	/**
	 * Leaving the view pushes any batched edits to the server.
	 */
	public void onHidingView(){
		commitChanges();
	}

	/**
	 * Applies the combo's current entry to this table: retries opening the interface list,
	 * switches the model's notifier if it changed, and refreshes editability and counts.
	 */
	public void setNotifier(){

		// An empty interface list means init_InterfaceList has not yet succeeded, so it is tried
		// again here.
		if (interfaceList.getSize() == 0) {
			init_InterfaceList();
		}
		// getNotifierID may fill in a default from the combo box, so oldId is never the empty
		// initial value when the combo has a selection.
		final String oldId = notifierTableModel.getNotifierID();
		String notifierID = "";
		final Object value = notifierListChoice.getSelectedItem();

		// Non-entry selections leave notifierID as "", which then counts as a change in the
		// editing check below.
		if (value instanceof NotificationListEntry) {
			final NotificationListEntry notifier = (NotificationListEntry) value;
			notifierListChoice.setSelectedForLink(notifier);
			notifierID = notifier.getID().toString();

			// changing notifiers
			if (!oldId.equals(notifierID)) {
				setNotifier(notifierID);
			}
		}
		final boolean wasEditing = notifierTableModel.isEditable();
		final boolean bEditing = isMapEditing();

		// The table is refreshed only when editability changed and the notifier changed; a
		// notifier change alone refreshes through setNotifierID's query reply.
		if (bEditing != wasEditing) {
			notifierTableModel.setEditable(bEditing);
			if (!oldId.equals(notifierID)) {
				notifierTableModel.fireTableDataChanged();
			}
		}

		notifierTableModel.onShowingView();
	}

	/**
	 * Accepts a NotificationListEntry or any object whose toString is the ID; null is ignored.
	 */
	public final void setNotifier(final Object notifierID){
		if (notifierID != null) {
			if (notifierID instanceof NotificationListEntry) {
				final NotificationListEntry entry = (NotificationListEntry) notifierID;
				notifierTableModel.setNotifierID(entry.getID().toString());
			} else {
				notifierTableModel.setNotifierID(notifierID.toString());
			}
		}
	}

	/**
	 * Periodic interface replies add any newly visible links to fullInterfaceList and then fetch
	 * notifiers for the links that have one.
	 */
	@Override
	public void onPeriodicKaliResponse(List<Interface> aList) {

		if (aList != null && aList.size() > 0) {
			final Object firstObj = aList.get(0);

			if (firstObj != null && firstObj instanceof Interface) {
				final List<Interface> periodicUpdateList = new ArrayList<>();

				// The count is of links newly added to fullInterfaceList; button counts are forced
				// only then and only while visible.
				if (notifierTableModel.recordInterfaceForNotifiers(aList, periodicUpdateList) > 0){
					if (isShowing()){
						boolean forceUpdate = true;
						notifierTableModel.updateFilterCounts(forceUpdate);
					}
				}

				notifierTableModel.fireTableDataChanged();
				if (periodicUpdateList.size() > 0)	{
					// Clearing the flag lets the next detailed add event in intervalAdded query
					// notifiers again.
					openingNotifierList = false;      // allow for the real opening
					SwingUtilities.invokeLater(()-> getNotifiersForLinks(periodicUpdateList));

				}
			}
		}
	}

	/**
	 * Always reports that periodic updates are wanted.
	 */
	@Override
	public boolean isPeriodicUpdateTime(List<Interface> list) {

		return true;
	}

	/**
	 * Merges a reply holding notify infos, hands interface lists to onPeriodicKaliResponse, and
	 * treats anything else, including an empty list or an error value, as no notifier data.
	 */
	@Override
	public void handleKaliResponse(final KaliResponse evt) {

		final Object retObj = evt.getValue();
		boolean foundNonEmptyList = false;

		if ((retObj != null) && (retObj instanceof List<?>)) {
			final List<?> list = (List<?>) retObj;
			final int count = list.size();

			if (count > 0) {
				// might be notify info or Interface (periodic call)
				final Object firstObj = list.get(0);
				foundNonEmptyList = true;

				// Only the first element's type is checked to decide the list kind.
				if (firstObj instanceof NotifyInfo) {
					@SuppressWarnings("unchecked")
					final List<NotifyInfo> notifyInfos = (List<NotifyInfo>) list;
					// Per-row updates are off, so updateNotifiers does no row-level firing and the
					// full refresh below repaints everything.
					final boolean perRowUpdate = false;

					notifierTableModel.updateNotifiers(notifyInfos, perRowUpdate);
					notifierTableModel.fireTableDataChanged();
					
				} else if (firstObj instanceof Interface) {
					onPeriodicKaliResponse((List<Interface>) list);
				}
			}
		}

		// updateNotifiers with null marks the list as changed, so button counts are recalculated
		// while the table is visible.
		if (!foundNonEmptyList) {
			notifierTableModel.updateNotifiers(null, false);  //no valid notifier data found
			notifierTableModel.fireTableDataChanged();
		}
	}

	// =================================================================
	@SuppressWarnings("unchecked")
	private static boolean isListOf(final Object object, final Class<?> clazz) {
		// Decides by the first element alone; an empty list returns false.
		if (!(object instanceof List<?>)) {
			return false;
		}

		final List<Object> list = (List<Object>) object;

		if (list.isEmpty()) {
			return false;
		}

		return clazz.isInstance(list.get(0));
	}

	/**
	 * Replies to the enumeration requests sent by handleKaliUpdate; an OK reply holding interfaces
	 * is merged on the event thread.
	 */
	private final class RefreshListener
		implements KaliEventResponder {

		private final boolean added;

		private RefreshListener(final int type) {

			// The flag records whether the triggering update added an edge or a vertex; only then
			// are the returned interfaces added rather than removed.
			added = (type == KaliUpdate.ADD_EDGE || type == KaliUpdate.ADD_VERTEX);
		}

		@Override
		public void handleKaliResponse(final KaliResponse event) {

			if (event.getResponseCode() == KaliResponse.OK) {
				final Object result = event.getValue();
				if (isListOf(result, Interface.class)) {

					final List<Interface> list = (List<Interface>) result;
					SwingUtilities.invokeLater(() -> updateFromList(list));
				}
			}
		}

		/**
		 * Adds or removes the returned interfaces in both the master list and fullInterfaceList;
		 * counts are recalculated only if something changed and the table is visible.
		 */
		private void updateFromList(final List<Interface> list) {

			final boolean updated = notifierTableModel.updateInterfaceForNotifiers(list, added);
			if (updated && isShowing()) {
				final boolean forceUpdate = false;
				notifierTableModel.updateFilterCounts(forceUpdate);
			}
		}
	}

	/**
	 * Splits on commas with any surrounding spaces, so "e1 , e2" yields "e1" and "e2".
	 */
	private static final Pattern COMMA_REGEX = Pattern.compile("\\s*,\\s*");

	private static final String NOTIFYLIST_ATTRIBUTE  = "notifylist";
	private static final String NOTIFYLIST_RESET      = "notifylist_reset";
	//-------------------------------------------

	@Override
	public void handleKaliUpdate(final KaliUpdate evt) {

		// Structural updates (edge or vertex added or removed) go straight into the model; other
		// updates go to the shared interface list after a duplicate check.
		final int updateType = evt.getType();
		if (updateType == KaliUpdate.ADD_EDGE
				|| updateType == KaliUpdate.REMOVE_EDGE
				|| updateType == KaliUpdate.ADD_VERTEX
				|| updateType == KaliUpdate.REMOVE_VERTEX) {
			// Only add updates are expected to carry a LinkedList of proxies; remove updates carry
			// a comma-separated ID string.
			final boolean adding = updateType == KaliUpdate.ADD_EDGE || updateType == KaliUpdate.ADD_VERTEX;
			final Object value = evt.getValue();

			@SuppressWarnings("unchecked")
			final LinkedList<Object> list = (adding && (value instanceof LinkedList<?>)) ? (LinkedList<Object>) value : null;
			String[] foundIDs = null;
			boolean foundEdge = false;

			// Elements that are not Edge2DProxy leave a null slot in foundIDs; the model's add
			// methods skip nulls.
			if (updateType == KaliUpdate.ADD_EDGE) {
				// extract edge IDs
				if (list != null && list.size() > 0) {
					foundEdge = true;
					foundIDs =  new String[list.size()];
					for (int k = 0; k < list.size(); k++) {
						final Object head = list.get(k);

						if (head instanceof Edge2DProxy) {
							final Edge2DProxy e = (Edge2DProxy) head;
							foundIDs[k] = e.getID().toString();
						}
					}
				}

			} else if (updateType == KaliUpdate.ADD_VERTEX) {
				if (list != null && list.size() > 0) {
					foundIDs =  new String[list.size()];
					for (int k = 0; k < list.size(); k++) {
						final Object head = list.get(k);

						if (head instanceof Vertex2DProxy) {
							final Vertex2DProxy v = (Vertex2DProxy) head;
							foundIDs[k] = v.getID().toString();
						}
					}
				}
			} else if (updateType == KaliUpdate.REMOVE_EDGE) {
				// The value is cast to String, so a remove update is expected to carry its IDs as
				// text.
				final String edges = (String) value;
				foundEdge = true;
				foundIDs =  COMMA_REGEX.split(edges);

			} else if (updateType == KaliUpdate.REMOVE_VERTEX) {
				final String vertices = (String) value;
				foundIDs =  COMMA_REGEX.split(vertices);
			}

			// With no IDs found, the model cannot be updated directly and a server enumeration is
			// used instead for adds.
			boolean updateWithEnum = ((foundIDs == null) || (foundIDs.length == 0));
			//adding or deleting a vertex/edge

			if (!updateWithEnum) {
				// Removals always count as handled, so only adds can fall back to enumeration.
				if (foundEdge) {
					if (adding) {
						// addedEdges returns false when none of the edges were found in the master
						// list or all were already present, which triggers the enumeration below.
						updateWithEnum = !notifierTableModel.addedEdges(foundIDs);
						//adding new edges to fullInterfaceList do not always succeed
					} else {
						notifierTableModel.removedEdges(foundIDs);
						updateWithEnum = false;
					}
				} else {  //added/removed a vertex
					if (adding) {
						updateWithEnum = !notifierTableModel.addedVertices(foundIDs);
					} else {
						notifierTableModel.removedVertices(foundIDs);
						updateWithEnum = false;
					}
				}
			}

			// with many added devices this sends one command per device
			if (updateWithEnum && adding && (foundIDs != null)) {
				//need fresh notifier list using enum only when added could not process them
				Object allDevices = null;
				String[] allLinks = null;

				final KaliEventListener listener = new RefreshListener(updateType);
				byte xmlMode = 5;

				if (updateType == KaliUpdate.ADD_VERTEX) {
					for (final String vertex : foundIDs) {
						connection.enumInterfaces2(mapID, vertex, listener, xmlMode, allLinks);
					}

				} else {
					connection.enumInterfaces2(mapID, allDevices, listener, xmlMode, foundIDs);
				}
			}
		} else {	// any link interface changes: neither add nor remove edge,
			// nor add/remove vertex
			if (lastUpdateEvt != null) {
				// A repeat is detected by identity or equals against the previous non-structural
				// event only.
				if ((lastUpdateEvt == evt)
						|| lastUpdateEvt.equals(evt)) {
					return;	 // exactly the same update as last one, ignore the duplicated
				}
			}

			// Attribute changes stop after being recorded here; UpdateListener handles their
			// notify list meaning.
			lastUpdateEvt = evt;
			if (updateType == KaliUpdate.ATTRIBUTE_CHANGE) {

			} else {
				// The shared list processes the change first, so onAddedRemovedRows sees the
				// updated interfaces.
				interfaceList.handleKaliUpdate(evt);
				if ((updateType == KaliUpdate.INTERFACE_ADD) || (updateType == KaliUpdate.INTERFACE_REMOVE)) {
					notifierTableModel.onAddedRemovedRows(updateType);
				}
			}
		}
	}

	/**
	 * Editability is re-read every time; enabled state follows the connection and triggers a
	 * repaint only when it flips.
	 */
	private void checkEnabled() {

		final boolean wasEnabled = isEnabled();
		final boolean isEditing = isMapEditing();

		final boolean isEnabled = connection.isConnected();

		notifierTableModel.setEditable(isEditing);
		if (wasEnabled != isEnabled) {
			setEnabled(isEnabled);
			repaint();
		}
	}

	// ------------------ selection ---------------------

	public List<String> getSelectedInterfaceNames() {

		// Collects the edge ID of each selected row; view indexes are converted to model indexes
		// because sorting reorders the view.
		final List<String> result = new ArrayList<>();
		final LinkNotifierTableModel model = (LinkNotifierTableModel) getModel();

		for (final int viewSelectedRow : getSelectedRows()) {
			final int modelSelectedRow = convertRowIndexToModel(viewSelectedRow);
			final Object obj = model.getEdgeId(modelSelectedRow);
			if (obj instanceof String) {
				result.add((String) obj);
			}
		}
		return result;
	}

	/**
	 * Returns the interfaces of the selected rows in selection order, skipping rows that resolve
	 * to null.
	 */
	public List<Interface> getSelectedInterfaces() {

		final List<Interface> result = new ArrayList<>();
		final LinkNotifierTableModel model = (LinkNotifierTableModel) getModel();

		for (final int viewSelectedRow : getSelectedRows()) {
			final int modelIndex = convertRowIndexToModel(viewSelectedRow);
			final Interface interphace = model.getRowObject(modelIndex);
			if (interphace != null) {
				result.add(interphace);
			}
		}
		return result;
	}

	/**
	 * For each selected link, returns its map edge's start vertex, or its end vertex if the start
	 * is missing; links with no edge in the open map are skipped.
	 */
	public List<Vertex2D> getSelectedLinksAsVertexs() {

		final List<Vertex2D> result = new ArrayList<>();
		final LinkNotifierTableModel model = (LinkNotifierTableModel) getModel();

		for (final int viewSelectedRow : getSelectedRows()) {
			
			final int modelSelectedRow = convertRowIndexToModel(viewSelectedRow);
			final Interface interphace = model.getRowObject(modelSelectedRow);

			final Edge2D edge = interfaceToEdge(interphace);
			if (edge != null) {
				Vertex2D vertex = edge.getStart2D();

				if (vertex == null) {
					vertex = edge.getEnd2D();
				}

				if (vertex != null) {
					result.add(vertex);
				}
			}
		}
		return result;
	}

	@Override
	public void contentsChanged(final ListDataEvent e) {
		// Master-list indices do not match table rows, so an index of -1 makes updateRows
		// refresh the whole table.
		notifierTableModel.updateRows(-1, -1, true);

	}

	/**
	 * Sends a notifier query for the given link IDs, de-duplicated and stripped of the map prefix
	 * by queryCache, and marks the list as opened for dispose.
	 */
	public void getNotifiersForLinks(final List<?> linkIds) {

		if (!isEmpty(linkIds)) {
			// isTimeToQuery always answers true, so every call with IDs sends a request.
			if (queryCache.isTimeToQuery(linkIds, notifierTableModel.notifierID)) {
				final String idList = queryCache.saveLinkIDs(linkIds, notifierTableModel.notifierID);
				connection.openNotifierListLink(mapID, idList, notifierTableModel.notifierID, true, this);
				initialNotifiersOpened = true;
			}
		} else {
			// An empty or null list still sends a request, with an empty ID list.
			connection.openNotifierListLink(mapID, "", notifierTableModel.notifierID, true, this);
			initialNotifiersOpened = true;
		}
	}

	/**
	 * Removes rows belonging to deleted vertices, networks or devices.
	 */
	public final void onRemovedVertices(final List<Vertex2D> vertices, final List<Vertex2D> networks,
			final List<DeviceListEntry> deviceEntries) {

		notifierTableModel.onRemovedVertices(vertices, networks, deviceEntries);
	}

	/**
	 * Links made visible on the map are added to fullInterfaceList if they pass the visibility
	 * check.
	 */
	public final void onShowInterfaces(final List<Object> links) {

		notifierTableModel.onShowInterfaces(links);
	}

	/**
	 * Links hidden on the map are removed from fullInterfaceList.
	 */
	public final void onHideInterfaces(final List<Object> links) {

		notifierTableModel.onHideInterfaces(links);
	}

	/**
	 * Called after a reset or change of the map's default link notify list.
	 */
	public void onResetNotifyListToDefault() {

		notifierTableModel.doResetToDefaultNotifers();
		repaint();
	}

	/**
	 * Adds newly added visible interfaces to fullInterfaceList and queries notifiers for those
	 * with one; only the first detailed add event does this until the flag is cleared.
	 */
	@Override
	public void intervalAdded(final ListDataEvent e) {

		// The flag is set before any work, so a failure below still blocks further queries until
		// onPeriodicKaliResponse clears it.
		if (!openingNotifierList && e instanceof DetailedListEvent) {
			openingNotifierList = true;

			@SuppressWarnings("unchecked")
			final DetailedListEvent<Object> event = (DetailedListEvent<Object>) e;
			final Object[] entries = event.getEntries();

			// The array's runtime type must be Interface[]; an Object[] holding interfaces is
			// ignored.
			if ((entries != null) && (entries.length > 0) && (entries instanceof Interface[])) {
				List<String> qualifiedIds = null;

				for (final Object entrie : entries) {

					if (entrie instanceof Interface) {
						final Interface iface = (Interface) entrie;

						//also save to fullInterfaceList
						if (notifierTableModel.checkInterfaceForNotifier(iface)){
							// The list is created lazily so events with no notifier-bearing links
							// allocate nothing.
							if (qualifiedIds == null) {
								qualifiedIds = new ArrayList<>();
							}
							qualifiedIds.add(iface.toString());
						}
					}
				}

				// IDs here come from each interface's toString.
				if (!isEmpty(qualifiedIds)) {
					getNotifiersForLinks(qualifiedIds);
				}
			}
		}
	}

	/**
	 * Any removal from the master list re-syncs the filtered rows and counts through
	 * onAddedRemovedRows.
	 */
	@Override
	public void intervalRemoved(final ListDataEvent e) {
		notifierTableModel.onAddedRemovedRows(KaliUpdate.INTERFACE_REMOVE);
	}
	// ------------------ selection --------------------

	private boolean registered = false;

	/**
	 * Idempotent: the flag keeps componentShown and ancestorAdded from registering twice.
	 */
	private void register_updatelistener() {
		if (!registered) {
			registered = true;
			updateListener.register();
		}
	}

	/**
	 * Only deregisters if registered, so dispose can run safely after the table was never shown.
	 */
	private void deregister_updatelistener() {
		if (registered) {
			registered = false;
			updateListener.deregister();
		}
	}

	/**
	 * Builds the comma-separated link ID list for notifier queries and records the last IDs,
	 * count, notifier and query time.
	 */
	private static class QueryLinkNotifierCache {

		private static final int NOTIFIER_QUERY_INTERVAL_MIL = 3000;

		/**
		 * The three fields below record the state of the last saved query.
		 */
		private long lastQueryTime = 0L;
		private String lastNotifierID = "";
		private int lastIDCount       = 0;

		private final String mapIdPrefix;
		private final StringBuilder lastLinkIdLst = new StringBuilder(128);

		/**
		 * Counts the hex digits of a positive value: 20 gives 2 (20, then 1, then 0), 256 gives 3,
		 * and zero or negatives give 0.
		 */
		private static int digitsAsHex(int value) {
			int len = 0;
			while (value > 0) {
				value = value >> 4;
				len++;
			}
			return len;
		}

		/**
		 * The prefix is the map ID plus "-", so an empty map ID gives "-".
		 */
		QueryLinkNotifierCache(final String mapId) {

			mapIdPrefix = mapId + "-";
		}

		/**
		 * Synchronized so concurrent callers do not interleave writes to the shared builder.
		 */
		private synchronized String saveLinkIDs(final List<?> ids, final String notifierID) {

			lastLinkIdLst.setLength(0);
			lastIDCount = 0;

			if ((ids != null) && (ids.size() > 0)) {
				// Estimates the max char usage. "i+," where "i" is the string-hex
				// value of each index
				final int estimatedLen = (ids.size() + 1) * (2 + digitsAsHex(ids.size()));
				// For 20 IDs, digitsAsHex(20) is 2, so capacity becomes (20 + 1) * (2 + 2) = 84;
				// longer IDs just let the builder grow.
				lastLinkIdLst.ensureCapacity(estimatedLen);

				// strip the map ID prefix from each link ID
				final int prefixLen = mapIdPrefix.length();

				for (int k = 0; k < ids.size(); k++) {
					String idStr = ids.get(k).toString();

					// With prefix "m-", "m-L1" becomes "L1"; IDs without the prefix are kept as
					// they are.
					if ((prefixLen > 0) && idStr.startsWith(mapIdPrefix)) {
						idStr = idStr.substring(prefixLen);
					}
					idStr += ",";

					// An ID is skipped if it already starts the list or follows a comma: for
					// "m-L1", "L2", "L1" the result is "L1,L2," with lastIDCount 2.
					if ((lastLinkIdLst.indexOf(idStr) != 0) && (lastLinkIdLst.indexOf("," + idStr) < 0)) {
						lastLinkIdLst.append(idStr);	// only add unique IDs
						lastIDCount++;
					}
				}
			}

			// The notifier and time are recorded even when no IDs were added.
			lastNotifierID = notifierID;
			lastQueryTime = System.currentTimeMillis();

			return lastLinkIdLst.toString();
		}

		/**
		 * Both arguments are ignored.
		 */
		private synchronized boolean isTimeToQuery(final List<?> ids, final String notifierID) {

			return true; // always query
		}
	}

	
	//======  
	public static final class LinkNotifierTableModel
		extends ListTableModel<Interface>
		implements AttachNotificationPane.NotifierTableModel, BatchEditableTableModel, PropertyChangeListener {

		/**
		 * Thirteen titles, indexes 0 to 12, so getColumnCount returns 13 and DEBUG_COLUMN is never
		 * a model column.
		 */
		private static final String[] COLUMN_TITLES = new String[13];

		static {
			COLUMN_TITLES[NOTIFIER_STATUS_COLUMN] = GUIResources.getText("column", "Status");
			COLUMN_TITLES[NOTIFIER_NAME_COLUMN] = GUIResources.getText("column", "Name");
			COLUMN_TITLES[NOTIFIER_START_VERTEX]  = GUIResources.getText("column", "Start Vertex");
			COLUMN_TITLES[NOTIFIER_END_VERTEX]   = GUIResources.getText("column", "End Vertex");
			COLUMN_TITLES[DOWN_COLUMN]      = GUIResources.getText("column", "Down");
			COLUMN_TITLES[UP_COLUMN]        = GUIResources.getText("column", "Up");
			COLUMN_TITLES[CRITICAL_COLUMN]  = GUIResources.getText("column", "Critical");
			COLUMN_TITLES[ALARM_COLUMN]     = GUIResources.getText("column", "Alarm");
			COLUMN_TITLES[WARN_COLUMN]      = GUIResources.getText("column", "Warn");
			COLUMN_TITLES[OK_COLUMN]        = GUIResources.getText("column", "OK");
			COLUMN_TITLES[DELAY_COLUMN]     = GUIResources.getText("column", "Delay");
			COLUMN_TITLES[REPEAT_COLUMN]    = GUIResources.getText("column", "Repeat");
			COLUMN_TITLES[COUNT_COLUMN]     = GUIResources.getText("column", "Count");
		}

		/**
		 * Set by the table from isMapEditing; isCellEditable returns false whenever it is false.
		 */
		private boolean editable = false;
		private String notifierID = "";

		/**
		 * Sorted, hash-indexed copy of the master interfaces that pass the visibility check; rows
		 * come from here when no status filter is active.
		 */
		private final INDEXABLE_OBJECT.HashSortedList<Interface> fullInterfaceList;
		/**
		 * Filled only while an ACK filter bit is active, with the acked or maintained interfaces,
		 * so counts can be computed from it.
		 */
		private final INDEXABLE_OBJECT.HashSortedList<Interface> ackedIterfacesList;
		// displayInterfaceList includes interfaces of fullInterfaceList that are filtered
		// as a result of status filtering
		private INDEXABLE_OBJECT.HashSortedList<Interface> displayInterfaceList = null;

		/**
		 * Back reference used to read selection, visibility, the row sorter and map edges.
		 */
		private final LinkNotifierListTable theTable;
		/**
		 * The shared interface list passed to the base model; interfaces are added to and removed
		 * from it as well as fullInterfaceList.
		 */
		private final Interface.InterfaceList master_interfaces;

		/**
		 * One slot per filter button, indexed like statusFilterMap pairs; set to -1 so the first
		 * comparison always reports a change.
		 */
		private final int[] lastCountsOfStatus = new int[8];  // 0-based
		private final int[] tempCounts         = new int[8];
		/**
		 * Filter buttons keyed by their filter key from statusFilterMap; GenericToggleButton
		 * listeners also supply the active masks.
		 */
		private final java.util.Map<Integer, CountListener> statusFilterListeners = new HashMap<>();
		private final String mapId;
		/**
		 * Cached notify infos for this map's links, read by getNotifyInfo and scanned for modified
		 * entries by commitChanges.
		 */
		private final INDEXABLE_OBJECT.HashSortedList<NotifyInfo> notifierList;

		// pairs of filter key and status mask
		private static final int[] statusFilterMap = {
			1, 32,
			3, 1,
			4, 16,
			5, 8,
			6, 4,
			7, 2,
			10, 64,
			11, 128,
		};

		/**
		 * statusFilterMap holds 16 numbers, so this is 12, the index of key 10 whose mask 64 is
		 * the acknowledged bit.
		 */
		private static final int ACK_STATUS_KEY_START = statusFilterMap.length - 4;
		/**
		 * 0xC0 covers the acked (64) and unacked (128) bits; 0x3F covers the six status bits 1 to
		 * 32 that filterInterface tests.
		 */
		private static final int ACK_STATUS_MASKS     = 0x00C0;
		private static final int REGULAR_STATUS_MASKS = 0x003F;
		private static final int REAL_STATUS_MAXINDEX = 6;

		/**
		 * Matches interfaces attached to one vertex ID; with orphans included it also matches
		 * interfaces that have no edge and no start or end vertex.
		 */
		private static class VertexQualifier implements INDEXABLE_OBJECT.SearchQualifier<Interface> {

			private String vertexId = null;
			private boolean includeOrphanedIface = false;
			private LinkNotifierListTable theTable = null;

			private void setVertexId(final String vid) {
				vertexId = vid;
			}

			@Override
			public final boolean isQualified(final Interface iface) {

				if ((iface == null) || (vertexId == null)) {
					return false;
				}

				String start = null;
				String end = null;
				Edge2D edge = null;

				// IDs containing "-r" are matched against the interface's router; other IDs are
				// matched against start and end vertex IDs.
				if (vertexId.contains("-r")) {
					// router vertex: match on the interface's router
					if (vertexId.equals(iface.getRouter())) {
						return true;
					}
					// For router IDs, start, end and edge are loaded only to test the orphan rule
					// below.
					if (includeOrphanedIface) {
						start = iface.getStartVertex();
						end = iface.getEndVertex();
						if ((iface.getEdgeID() != null) && (theTable != null)) {
							edge = theTable.getEdge2D(iface.getEdgeID());
						}
					}
				} else {
					// Missing start and end vertex fields fall back to the IDs of the map edge's
					// endpoints, reusing one edge lookup for both.
					start = iface.getStartVertex();
					if (((start == null) || start.isEmpty()) && (iface.getEdgeID() != null) && (theTable != null)) {
						edge = theTable.getEdge2D(iface.getEdgeID());
						if (edge != null) {
							final Vertex2D vertexStart = edge.getStart2D();
							if (vertexStart != null) {
								start = vertexStart.getID().toString();
							}
						}
					}
					if (vertexId.equals(start)) {
						return true;
					}

					end = iface.getEndVertex();
					if (((end == null) || end.isEmpty()) && (iface.getEdgeID() != null) && (theTable != null)) {
						if (edge == null) {
							edge = theTable.getEdge2D(iface.getEdgeID());
						}
						if (edge != null) {
							final Vertex2D vertexEnd = edge.getEnd2D();
							if (vertexEnd != null) {
								end = vertexEnd.getID().toString();
							}
						}
					}
					if (vertexId.equals(end)) {
						return true;
					}
				}

				// an interface without edge and without start/end vertex is orphaned
				return includeOrphanedIface && (edge == null)
						&& ((start == null) || start.isEmpty())
						&& ((end == null) || end.isEmpty());
			}

			/**
			 * One qualifier per thread is reused; getInst resets the table and orphan flag but not
			 * the vertex ID, so callers set it before each search.
			 */
			private static final ThreadLocal<VertexQualifier> cached = new ThreadLocal<VertexQualifier>() {
				@Override
				public VertexQualifier initialValue() {
					return new VertexQualifier();
				}
			};

			public static VertexQualifier getInst(final LinkNotifierListTable table, final boolean includeOrphaned) {

				final VertexQualifier local = cached.get();
				local.theTable = table;
				local.includeOrphanedIface = includeOrphaned;
				return local;
			}
		}

		/**
		 * Linear lookup over the key-mask pairs: key 5 gives 8, key 10 gives 64, and a key not in
		 * the table gives 0, which filters nothing.
		 */
		private static int vertexStatusToMask(final int filterValue) {

			for (int k = 0; k < statusFilterMap.length; k += 2) {
				if (statusFilterMap[k] == filterValue) {
					return statusFilterMap[k + 1];
				}
			}
			return 0;
		}

		/**
		 * Adds the acked and unacked button counts: k = 13 and 15 test masks 64 and 128 and add to
		 * counts[6] and counts[7].
		 */
		private static void checkLinkForStatusCounts_ACKs(final Interface iface, final int[] counts) {

			if (iface != null) {

				// Index 13 is the mask of the seventh pair (key 10), the first ACK mask.
				int kStartIndex = 13;  // only qualified for ACK masks

				for (int k = kStartIndex; k < statusFilterMap.length; k += 2) {
					if (filterInterface(iface, statusFilterMap[k])) {
						counts[k / 2]++;
					}
				}
			}
		}

		/**
		 * Adds the six status button counts: k = 1, 3 up to 11 test masks 32, 1, 16, 8, 4 and 2
		 * and add to counts[0] to counts[5].
		 */
		private static void checkLinkForStatusCounts_NonACK(final Interface iface, final int[] counts, int ack_mask) {

			if (iface != null) {
				final int kMaxIndex = 13;  // count 0 to 12

				// Only the ACK bits of the passed mask are kept; with either one set, a status is
				// counted only if the interface also matches that ACK state.
				ack_mask &= ACK_STATUS_MASKS;   // ack or non-ack

				//here we don't count ACK counts
				for (int k = 1; (k < statusFilterMap.length) && (k < kMaxIndex); k += 2) {

					if (ack_mask != 0 && k <= ACK_STATUS_KEY_START) {
						//combined ack
						if (filterInterface(iface, ack_mask)// ack or un-ack
								&& filterInterface(iface, statusFilterMap[k])) {
							counts[k / 2]++;
						}
					} else if (filterInterface(iface, statusFilterMap[k])) {
						counts[k / 2]++;
					}
				}
			}
		}

		//used by status filter and to faster check if interface is ACK or not
		private static boolean isAckedInterface(final Interface inf) {

			// An interface counts as acked when it is in maintenance, administratively down or in
			// an acknowledged status.
			final Interface.Status st = inf.getStatus();
			return inf.isMaintenanced() || st.isAdminDown() || Interface.Status.isAckedStatus(st);
		}

		/**
		 * Returns true when the interface matches any bit in the mask; a zero mask matches
		 * everything.
		 */
		private static boolean filterInterface(final Interface inf, final int mask) {

			if (mask == 0) {
				return true;
			}

			final Interface.Status st = inf.getStatus();

			if ((mask & REGULAR_STATUS_MASKS) != 0) {
				// Status bits are tested against the underlying status: the pre-maintenance status
				// while in maintenance, else the unacknowledged pair of an acknowledged status.
				final Interface.Status realSt = inf.isMaintenanced() ? inf.getStatusBeforeMaint() :
					(st.isAckStatus() ? Interface.Status.getPairedUnackStatus(st) : st);

				if (((mask & 0x0001) != 0) && (realSt == Interface.Status.ACTIVE)) {
					return true;
				}
				if (((mask & 0x0002) != 0) && (realSt == Interface.Status.DOWN)) {
					return true;
				}
				if (((mask & 0x0004) != 0) && (realSt == Interface.Status.CRITICAL)) {
					return true;
				}
				if (((mask & 0x0008) != 0) && (realSt == Interface.Status.ALARM)) {
					return true;
				}
				if (((mask & 0x0010) != 0) && (realSt == Interface.Status.WARNING)) {
					return true;
				}
				// Bit 0x20 matches both UNKNOWN and ADMIN_DOWN.
				if (((mask & 0x0020) != 0) && ((realSt == Interface.Status.UNKNOWN) || (realSt == Interface.Status.ADMIN_DOWN))) {
					return true;
				}
			}
			
			// 0x40 matches acked or maintained interfaces and 0x80 the rest, so a mask with both
			// matches every interface.
			if ((mask & ACK_STATUS_MASKS) != 0) {
				final boolean maintainedOrAcked = isAckedInterface(inf);

				if (((mask & 0x0040) != 0) && (maintainedOrAcked)) {
					return true;
				}
				if (((mask & 0x0080) != 0) && (!maintainedOrAcked)) {
					return true;
				}
			}

			return false;
		}

		/**
		 * Seeds fullInterfaceList from the master list through the visibility check, subscribes to
		 * each interface's open and status changes, and hooks the table to master list events.
		 */
		private LinkNotifierTableModel(final LinkNotifierListTable table, final Interface.InterfaceList _interfaces, final String mapName) {
			super(_interfaces);

			// Registers for default status changes of this map; the table's dispose removes this
			// registration.
			Interface.registerDefaultStatusListener(mapName, this);
			mapId = mapName;

			final Interfaces.VisibleQualifier visibleQualifier = Interfaces.VisibleQualifier.getInst();
			master_interfaces = _interfaces;
			// Both lists are keyed by the map name plus "-L".
			fullInterfaceList = new INDEXABLE_OBJECT.HashSortedList<>(mapName + "-L");
			ackedIterfacesList = new INDEXABLE_OBJECT.HashSortedList<>(mapName + "-L");
			master_interfaces.copyToSubList(fullInterfaceList, visibleQualifier);

			// The cached link notify list for this map; the final argument is passed as true.
			notifierList = NotifyInfo.getCachedNotifyList(mapId, "link", true );

			// attach property change listeners to the listed interfaces
			if (fullInterfaceList.size() > 0)	{
				final Iterator it = fullInterfaceList.iterator();

				while (it.hasNext()) {
					final Interface interphace = (Interface) it.next();

					setLinkPropertyListener(interphace);
				}
			}

			master_interfaces.addListDataListener(table);

			theTable = table;
			// lastCountsOfStatus starts at -1 so the first count comparison always fires
			// listeners, while tempCounts starts at 0.
			MathUtils.initCounts(lastCountsOfStatus, -1);
			MathUtils.initCounts(tempCounts, 0);
		}

		// preserves the table selection across a data change
		@Override
		public final void fireTableDataChanged() {
			// Selected view rows are turned into model indexes before the refresh, because a full
			// data change clears the selection.
			final int[] selectedTableRows = theTable.getSelectedRows();
			final int[] selectedModelRows = new int[selectedTableRows.length];
			boolean restore = false;

			//convert all the selected view rows to model index
			for (int i = 0; i < selectedTableRows.length; i++) {
				selectedModelRows[i] = theTable.convertRowIndexToModel(selectedTableRows[i]);
				if (selectedModelRows[i] >= 0) {
					restore = true;
					//at least one row index was converted
				}
			}

			// An exception while firing is logged and swallowed, so a failing listener does not
			// stop the selection restore.
			try {
				super.fireTableDataChanged();
			} catch (final Exception e) {
				final String message = "Exception firing table-data-changed";
				CDebug.error(message + (restore ? " - attempting to preserve selection" : ""));
			} finally {
				if (restore) {
					// Restoring is posted to the event thread so it runs after the sorter
					// rebuilds; model rows now beyond the row count are skipped.
					SwingUtilities.invokeLater(() -> {
						final int modelRowCount = theTable.getModel().getRowCount();
						final int view_rowCount = theTable.getRowCount();

						for (final int modelRow : selectedModelRows) {
							if (0 <= modelRow && modelRow < modelRowCount) {
								final int viewrow = theTable.convertRowIndexToView(modelRow);
								if (0 <= viewrow && viewrow <= view_rowCount){
									theTable.getSelectionModel().addSelectionInterval(viewrow, viewrow);
								}
							}
						}
					});
				}
			}
		}

		/**
		 * Handles three kinds of change: an interface opening or closing in the master list, an
		 * interface status change, and a property change of a notify info.
		 */
		@Override
		public void propertyChange(final PropertyChangeEvent evt) {

			final String propName = evt.getPropertyName();

			// "open" true adds a visible interface not yet listed; "open" false removes a listed
			// one.
			if ((propName != null) && propName.equalsIgnoreCase("open")) {
				final Object srcObj = evt.getSource();

				if ((srcObj != null) && (srcObj instanceof Interface)) {
					final Interfaces.VisibleQualifier visibleQualifier = Interfaces.VisibleQualifier.getInst();
					int changedCount = 0;
					final Interface iface = (Interface) srcObj;
					// A value other than TRUE or FALSE leaves the lists unchanged.
					final Object valueObj = evt.getNewValue();

					if ((valueObj != null) && valueObj.equals(Boolean.TRUE)) { //synchronize with master interface list
						final INDEXABLE_OBJECT.KEYSEARCH_INFO search = INDEXABLE_OBJECT.KEYSEARCH_INFO.getInst();

						if (visibleQualifier.isQualified(iface)
								&& (fullInterfaceList.indexOfObject2(iface, search) < 0)){//not in list

							fullInterfaceList.add3(iface, search);
							changedCount++;
						}
					} else if ((valueObj != null) && valueObj.equals(Boolean.FALSE)) {
						//remove since it is being removed from the master interface list
						final int index = fullInterfaceList.indexOfObject(iface);
						if (index >= 0){
							fullInterfaceList.remove(index);
							changedCount++;
						}
					}

					// Refresh and recount happen only when fullInterfaceList actually changed.
					if (changedCount > 0) { // any change happened to fullInterfaceList?
						fireTableDataChanged();
						if (theTable.isShowing()) {
							final boolean forceUpdate = false;
							updateFilterCounts(forceUpdate);
						}
					}
				}
			} else if ((propName != null)
					&& propName.equalsIgnoreCase("status")) {
				final Object srcObj = evt.getSource();

				// Status changes of interfaces not in fullInterfaceList are ignored; listed ones
				// refresh the table, and filters and counts too if visible.
				if (srcObj instanceof Interface) {
					final Interface iface = (Interface) srcObj;
					final int index = fullInterfaceList.indexOfObject(iface);

					if (index >= 0) {
						fireTableDataChanged();
						if (theTable.isShowing()) {
							onLinkStatusChanged(iface);
						}
					}
				}
			} else if (NotifyInfo.isNotifyInfoProperty(propName)) {
				// A notify info change refreshes filters and counts only when its target link is a
				// current row.
				final Object srcObj = evt.getSource();
				if ((srcObj != null) && (srcObj instanceof NotifyInfo)) {
					final NotifyInfo notifyInfo = (NotifyInfo) srcObj;
					final Interface iface = getInterfaceByID(notifyInfo.getTarget());
					if (iface != null) {
						final int rowIndex = getRowIndexOf(iface);
						if (rowIndex >= 0) {
							onLinkStatusChanged(iface);
						}
					}
				}
			}
		}
	
		/**
		 * ORs the masks of every selected toggle button except up to three keys; -1 excludes
		 * nothing, since no key is -1. For example, with keys 3 and 7 selected, the mask is 1 | 2
		 * = 3.
		 */
		private int getStatusMaskFromFilters(final int exceptStatus1, final int exceptionStatus2, final int except3) {

			int mask = 0;
			// Keys are unboxed for the comparisons, so matching is by value.
			for (final Integer i: statusFilterListeners.keySet()) {
				if ((i != exceptStatus1) && (i != exceptionStatus2) && (i != except3)) {
					final CountListener listener = statusFilterListeners.get(i);
					if (listener instanceof GenericToggleButton) {
						final GenericToggleButton button = (GenericToggleButton) listener;
						if (button.isSelected()) {
							mask |= vertexStatusToMask(i);
						}
					}
				}
			}
			return mask;
		}

		/**
		 * Builds only the ACK part from the buttons for keys 10 and 11, giving 0, 64, 128 or 192.
		 */
		private int getAckMasksFromFilters() {

			int mask = 0;
			CountListener listener;

			listener = statusFilterListeners.get(10);
			if ((listener != null) && listener instanceof GenericToggleButton) {
				final GenericToggleButton button = (GenericToggleButton) listener;
				if (button.isSelected()) {
					mask |= 0x0040;
				}
			}

			listener = statusFilterListeners.get(11);
			if ((listener != null) && listener instanceof GenericToggleButton) {
				final GenericToggleButton button = (GenericToggleButton) listener;
				if (button.isSelected()) {
					mask |= 0x0080;
				}
			}

			return mask;
		}

		/**
		 * Both administratively down statuses, plain and acknowledged, are counted with the
		 * regular status buttons.
		 */
		private boolean adminDownAsUnknown(final Interface iface) {

			final Interface.Status st = iface.getStatus();
			return st.equals(Interface.Status.ADMIN_DOWN)
					|| st.equals(Interface.Status.ACK_ADMNDOWN);
		}

		// statusFilterMask should have all ACK/non-ack masks, otherwise add them later
		private void calcStatusCounts(final int[] counts, int statusFilterMask) {

			// Fills counts for the eight buttons. With no ACK filter every listed interface is
			// counted; with one active the counts are rebuilt only when recalcButtonCounts is set.
			final int ack_mask = statusFilterMask & ACK_STATUS_MASKS;
			final int non_ack_mask = statusFilterMask & ~ACK_STATUS_MASKS;//all but ACK mask

			if (ack_mask == 0) {
				//must count both ACK and non-ACK
				final int count = fullInterfaceList.size();

				// The passed mask is replaced by all six status bits, so counts ignore which
				// status buttons are selected.
				MathUtils.initCounts(counts, 0);
				statusFilterMask = REGULAR_STATUS_MASKS | ack_mask;   // setup now bit mask

				for (int index = 0; index < count; index++) {
					final Interface iface = fullInterfaceList.get(index);//flat list

					// Acked interfaces are left out of the status counts, except administratively
					// down ones, so those buttons count unacknowledged links.
					if (adminDownAsUnknown(iface) || !isAckedInterface(iface)) {
						checkLinkForStatusCounts_NonACK(iface, counts, statusFilterMask);//adds on counts
					}

					// ACK counts are taken for every interface regardless of the status test
					// above.
					checkLinkForStatusCounts_ACKs(iface, counts);//adds on counts
				}

				// ackedIterfacesList is only needed while an ACK filter is active, so it is
				// emptied here.
				if (ackedIterfacesList.size() > 0) {
					ackedIterfacesList.removeAll();
				}//clear this to save memory

			} else if (recalcButtonCounts) {
				// With the acked bit set, only ackedIterfacesList is counted; with the unacked
				// bit, fullInterfaceList minus that list is counted.
				MathUtils.initCounts(counts, 0);  // must recount

				//must count both ACK or non-ACK as need
				if ((ack_mask & 0x0040) != 0) {
					// If the filter has no status bits, all six are added so every status button
					// still gets a count.
					final int count = (ackedIterfacesList != null) ? ackedIterfacesList.size() : 0;

					if (non_ack_mask == 0) {
						statusFilterMask = REGULAR_STATUS_MASKS | ack_mask;   // setup now bit mask
					}

					for (int index = 0; index < count; index++) {
						final Interface iface = ackedIterfacesList.get(index);
						checkLinkForStatusCounts_NonACK(iface, counts, statusFilterMask);
						checkLinkForStatusCounts_ACKs(iface, counts);//adds on counts
					}
				} else if ((ack_mask & 0x0080) != 0) {
					final int count = fullInterfaceList.size();

					statusFilterMask = REGULAR_STATUS_MASKS;// not ack mask now
					for (int index = 0; index < count; index++) {
						final Interface iface = fullInterfaceList.get(index);
						// An empty acked list means every interface is treated as unacked.
						if ((ackedIterfacesList.size() == 0) || !isInIfaceList(ackedIterfacesList, iface)) {
							checkLinkForStatusCounts_NonACK(iface, counts, statusFilterMask);
							checkLinkForStatusCounts_ACKs(iface, counts);//adds on counts
						}
					}
				}
				// update other indicators here
				counts[(counts.length - 2)] = ackedIterfacesList.size();
				// With eight counts this sets counts[6] to the acked list size, just above, and
				// counts[7] to the rest; for 10 links with 3 acked that gives 3 and 7.
				counts[(counts.length - 1)] = fullInterfaceList.size() - ackedIterfacesList.size();
			}
		}

		/**
		 * A later listener for the same key replaces the earlier one.
		 */
		public void addStatusCountListener(final int status, final CountListener l) {

			statusFilterListeners.put(status, l);
		}

		/**
		 * Subscribes this model to an interface's open and status changes, skipping subscriptions
		 * that already exist so events are not doubled.
		 */
		private void setLinkPropertyListener(final Interface interphace){
			if (interphace != null){
				//also register change listener to this interface
				if (!interphace.hasPropertyListener("open", this)){
					interphace.addPropertyChangeListener("open", this);
				}

				if (!interphace.hasPropertyListener("status", this)){
					interphace.addPropertyChangeListener("status", this);
				}
			}
		}

		/**
		 * Unsubscribes only the listeners this model added.
		 */
		private void clearLinkPropertyListener(final Interface interphace){
			if (interphace != null){
				if (interphace.hasPropertyListener("open", this)){
					interphace.removePropertyChangeListener("open", this);
				}
				
				if (interphace.hasPropertyListener("status", this)){
					interphace.removePropertyChangeListener("status", this);
				}
			}
		}

		// adds a visible interface to fullInterfaceList and reports whether it has a notifier
		private boolean checkInterfaceForNotifier(final Interface iface) {
			// Adds a visible interface to fullInterfaceList if absent, then reports whether it has
			// a notifier; the notifier check runs even for interfaces that fail the visibility
			// check.
			boolean isQualified = false;

			if (iface != null){
				final Interfaces.VisibleQualifier visibleQualifier = Interfaces.VisibleQualifier.getInst();
				if (visibleQualifier.isQualified(iface)){
					final INDEXABLE_OBJECT.KEYSEARCH_INFO search = INDEXABLE_OBJECT.KEYSEARCH_INFO.getInst();

					if (fullInterfaceList.indexOfObject2(iface, search) < 0){//not in list
						fullInterfaceList.add3(iface, search);
						setLinkPropertyListener(iface);
					}
				}

				// HasNotifierQualifier decides whether the link needs a notifier query.
				final Interfaces.HasNotifierQualifier notifierQualifier = Interfaces.HasNotifierQualifier.getInst();
				if (notifierQualifier.isQualified(iface)) {
					isQualified = true;
				}
			}
			return isQualified;
		}

		/**
		 * Adds visible interfaces from a periodic reply to fullInterfaceList and collects into
		 * qualifiedList those that have a notifier; it returns how many were new.
		 */
		private int recordInterfaceForNotifiers(final List<Interface> inList, final List<Interface> qualifiedList) {
			int addedCount = 0;

			if ((inList != null) && (inList.size() > 0)) {
				final INDEXABLE_OBJECT.KEYSEARCH_INFO  search = INDEXABLE_OBJECT.KEYSEARCH_INFO.getInst();
				final Interfaces.VisibleQualifier visibleQualifier = Interfaces.VisibleQualifier.getInst();
				final Interfaces.HasNotifierQualifier notifierQualifier = Interfaces.HasNotifierQualifier.getInst();

				for (final Interface interphace : inList) {
					// Interfaces already listed are still checked for a notifier, so qualifiedList
					// can hold links that were not newly added.
					if ((interphace != null) && visibleQualifier.isQualified(interphace) )	{
						//add to fullInterfaceList
						if (fullInterfaceList.indexOfObject2(interphace, search) < 0){//not in list
							fullInterfaceList.add3(interphace, search);
							setLinkPropertyListener(interphace);
							addedCount++;
						}

						if (notifierQualifier.isQualified(interphace)) {
							//need to fetch notifier list from server
							qualifiedList.add(interphace);
						}
					}
				}

			}

			// New entries shift row indexes, so the getValueAt cache is cleared.
			if (addedCount > 0) {
				resetCachedRowInfo();
			}

			return addedCount;
		}

		/**
		 * Applies enumeration results: adds go into the master list and, when visible and absent,
		 * into fullInterfaceList; removes take them out of both and drop the property listeners.
		 */
		private boolean updateInterfaceForNotifiers(final List<Interface> newList, final boolean added) {
			boolean dataChanged = false;

			if (added) {
				final INDEXABLE_OBJECT.KEYSEARCH_INFO search = INDEXABLE_OBJECT.KEYSEARCH_INFO.getInst();
				final Interfaces.VisibleQualifier visibleQualifier = Interfaces.VisibleQualifier.getInst();

				for (final Interface iface : newList) {

					// first add to master interface list
					master_interfaces.add(iface);
					// second add it to our tracking list
					if (visibleQualifier.isQualified(iface)){
						// The search info records where the interface belongs, and add3 uses it to
						// keep the list sorted.
						if (fullInterfaceList.indexOfObject2(iface, search) < 0){//not in list
							fullInterfaceList.add3(iface, search);
							setLinkPropertyListener(iface);
							dataChanged = true;
						}
					}
				}
			} else { // removing these interfaces
				// The master list is updated even when the interface was not in fullInterfaceList.
				for (final Interface iface : newList) {
					master_interfaces.remove(iface);

					final int k = fullInterfaceList.indexOfObject(iface);
					if (k >= 0)	{
						fullInterfaceList.remove(k);
						dataChanged = true;
					}
					clearLinkPropertyListener(iface);
				}
			}

			if (dataChanged) {
				fireTableDataChanged();
			}

			return dataChanged;
		}

		/**
		 * Removes every fullInterfaceList entry the qualifier accepts from all three lists and
		 * returns the count.
		 */
		private int removeItems(final INDEXABLE_OBJECT.SearchQualifier<Interface> qualifier) {
			final int size = fullInterfaceList.size();
			int removed = 0;

			// Walks from the end so removing an entry does not shift the entries still to be
			// visited.
			for (int index = (size - 1); index >= 0; index--) {
				final Interface iface = fullInterfaceList.get(index);

				if ((iface != null) && qualifier.isQualified(iface))	{
					fullInterfaceList.remove(index);
					master_interfaces.remove(iface);

					if ((displayInterfaceList != null) && (displayInterfaceList.size() > 0)) {
						displayInterfaceList.remove(iface);
					}
					removed++;
				}
			}
			return removed;
		}

		/**
		 * Refreshes the table, then button counts if visible; the argument is not read.
		 */
		private void updateView(final boolean addedOrRemoved){
			fireTableDataChanged();
			
			if (theTable.isShowing()) {
				final boolean forceUpdate = false;
				updateFilterCounts(forceUpdate);
			}
		}

		/**
		 * Drops rows for deleted vertices and networks by vertex ID, falling back to a start or
		 * end name match, and rows for deleted devices by device ID.
		 */
		private void onRemovedVertices(final List<Vertex2D> vertices, final List<Vertex2D> networks, final List<DeviceListEntry> devices) {

			if (isEmpty(vertices) && isEmpty(networks) && isEmpty(devices)) {
				return;
			}

			int removedCount = 0;
			
			if (!isEmpty(vertices) || !isEmpty(networks)) {
				// Orphaned interfaces also match, so links with no edge and no endpoints go with
				// any deleted vertex.
				final VertexQualifier vQualifier = VertexQualifier.getInst(theTable, true);
				final Interfaces.StartEndTextQualifier tQualifier = Interfaces.StartEndTextQualifier.getInst();

				if (!isEmpty(vertices)) {
					for (final Vertex2D vertex : vertices)
					{
						vQualifier.setVertexId(vertex.getID().toString());
						int removed = removeItems(vQualifier);
						// A name match is tried only when no row matched the vertex ID.
						if (removed == 0)	{
							tQualifier.setStartEnd(vertex.getName());
							removed = removeItems(tQualifier);
						}
	
						removedCount += removed;
					}
				}

				if (!isEmpty(networks)) {
					for (final Vertex2D vertex : networks) {
						vQualifier.setVertexId(vertex.getID().toString());
						int removed = removeItems(vQualifier);

						if (removed == 0) {
							tQualifier.setStartEnd(vertex.getName());
							removed = removeItems(tQualifier);
						}
						removedCount += removed;
					}
				}
			}

			if (!isEmpty(devices)) {
				final Interfaces.DeviceIdQualifier qualifier2 = Interfaces.DeviceIdQualifier.getInst();

				for (final DeviceListEntry entry : devices) {
					// A null entry or one with no ID still counts as a removal, which forces the
					// refresh below.
					if ((entry == null) || (entry.getID() == null)) {
						removedCount++;
					} else {
						qualifier2.setDeviceId(entry.getID().toString());
						removedCount += removeItems(qualifier2);
					}
				}
			}

			if (removedCount > 0) {
				boolean addedOrRemoved = true;
				updateView(addedOrRemoved);  //refresh lists
			}
		}

		/**
		 * Adds visible master-list interfaces for the given edge IDs and returns whether any were
		 * added; false makes handleKaliUpdate fall back to a server enumeration.
		 */
		private boolean addedEdges(final String[] edgeIds) {

			if ((edgeIds == null) || (edgeIds.length == 0)) {
				return false;
			}

			final Interfaces.EdgeIdQualifier qualifier = Interfaces.EdgeIdQualifier.getInst();
			final Interfaces.VisibleQualifier visibleQualifier = Interfaces.VisibleQualifier.getInst();
			int addedCount = 0;

			for (String edge : edgeIds) {
				if (edge != null) {
					qualifier.setEdgeId(edge);
					// Only the first master-list match per edge ID is taken.
					final Interface iface = master_interfaces.getInterface2(qualifier);
					if (iface != null)	{
						final INDEXABLE_OBJECT.KEYSEARCH_INFO search = INDEXABLE_OBJECT.KEYSEARCH_INFO.getInst();

						if (visibleQualifier.isQualified(iface) &&
								(fullInterfaceList.indexOfObject2(iface, search) < 0)){//not in this sub-list
							fullInterfaceList.add3(iface, search);
							addedCount++;
						}
						// The listener is attached even when the interface was already listed or
						// is not visible; setLinkPropertyListener skips duplicates.
						setLinkPropertyListener(iface);
					}
				}
			}

			if (addedCount > 0) {
				boolean addedOrRemoved = true;
				updateView(addedOrRemoved);
			}
			return (addedCount > 0);
		}

		/**
		 * Removes rows for the given edge IDs and returns whether any row went; handleKaliUpdate
		 * treats removals as handled either way.
		 */
		private boolean removedEdges(final String[] edgeIds) {

			if ((edgeIds == null) || (edgeIds.length == 0)) {
				return false;
			}

			final Interfaces.EdgeIdQualifier qualifier = Interfaces.EdgeIdQualifier.getInst();
			boolean found = false;

			for (String edge : edgeIds) {
				if (edge != null) {
					qualifier.setEdgeId(edge);
					final int removedCount = removeItems(qualifier);
					if (removedCount > 0) {
						found = true;
					}
				}
			}

			if (found) {
				boolean addedOrRemoved = true;
				updateView(addedOrRemoved);
			}
			return found;
		}

		/**
		 * Like addedEdges but by vertex: only the first master-list interface touching each vertex
		 * is added, without orphans.
		 */
		private boolean addedVertices(final String[] vertexIds) {

			if ((vertexIds == null) || (vertexIds.length == 0)) {
				return false;
			}

			// Orphans are excluded here so a new vertex does not claim unrelated interfaces.
			final VertexQualifier qualifier = VertexQualifier.getInst(theTable, false);
			final Interfaces.VisibleQualifier visibleQualifier = Interfaces.VisibleQualifier.getInst();
			int addedCount = 0;

			for (String vertex : vertexIds) {
				if (vertex != null) {
					qualifier.setVertexId(vertex);
					final Interface iface = master_interfaces.getInterface2(qualifier);
					if (iface != null)	{
						final INDEXABLE_OBJECT.KEYSEARCH_INFO search = INDEXABLE_OBJECT.KEYSEARCH_INFO.getInst();

						if (visibleQualifier.isQualified(iface) &&
								(fullInterfaceList.indexOfObject2(iface, search) < 0)) {//not in this sub-list
							fullInterfaceList.add3(iface, search);
							addedCount++;
						}
					}
				}
			}

			if (addedCount > 0) {
				boolean addedOrRemoved = true;
				updateView(addedOrRemoved);
			}
			return (addedCount > 0);
		}

		/**
		 * Removes every row touching each vertex ID, orphans included.
		 */
		private boolean removedVertices(final String[] vertexIds) {

			if ((vertexIds == null) || (vertexIds.length == 0)) {
				return false;
			}

			final VertexQualifier qualifier = VertexQualifier.getInst(theTable, true);
			boolean found = false;

			for (String vertex : vertexIds) {
				if (vertex != null) {
					qualifier.setVertexId(vertex);
					final int removedCount = removeItems(qualifier);

					if (removedCount > 0) {
						found = true;
					}
				}
			}

			if (found) {
				boolean addedOrRemoved = true;
				updateView(addedOrRemoved);
			}
			return found;
		}
		
		//=====
		public void onShowInterfaces(final List<Object> links) {
			// Links are resolved through the master list; nothing happens while it is empty.
			int addedCount = 0;
			
			if ((links != null) && (links.size() > 0) ) {
				final Interfaces.VisibleQualifier visibleQualifier = Interfaces.VisibleQualifier.getInst();
				final INDEXABLE_OBJECT.KEYSEARCH_INFO search = INDEXABLE_OBJECT.KEYSEARCH_INFO.getInst();

				for (int k = 0; k < links.size(); k++) {
					final Object iface_Obj = links.get(k);

					// Checked per link, though the master list size does not change in this loop.
					if (master_interfaces.getSize() > 0) {
						final Interface iface = master_interfaces.getInterface(iface_Obj);

						if (iface != null) {
							if (visibleQualifier.isQualified(iface) &&
									(fullInterfaceList.indexOfObject2(iface, search) < 0)){//not in this sub-list

								fullInterfaceList.add3(iface, search);
								addedCount++;
							}
							setLinkPropertyListener(iface);
						}
					}
				}
			}

			if (addedCount > 0) {
				boolean addedOrRemoved = true;
				updateView(addedOrRemoved);
			}
		}

		/**
		 * Only rows in fullInterfaceList are removed; the master list and display list are not
		 * touched here.
		 */
		public void onHideInterfaces(final List<Object> links) {
			int removedCount = 0;

			if ((links != null) && (links.size() > 0))	{
				for (int k = 0; k < links.size(); k++) {
					final Object iface_Obj = links.get(k);

					if (master_interfaces.getSize() > 0) {
						final Interface iface = master_interfaces.getInterface(iface_Obj);

						if (iface != null) {
							final int index = fullInterfaceList.indexOfObject(iface);
							if (index >= 0) {
								fullInterfaceList.remove(index);
								removedCount++;
							}
						}
					}
				}
			}

			if (removedCount > 0) {
				boolean addedOrRemoved = true;
				updateView(addedOrRemoved);
			}
		}

		/**
		 * Resetting the last counts to -1 and the ACK mode forces every button listener to receive
		 * a count when the view is shown.
		 */
		private void onShowingView() {
			// reset list
			MathUtils.initCounts(lastCountsOfStatus, -1);  //set to different from calculated
			lastAckModeUsed = -1;
			recalcButtonCounts = true;
			final boolean forceUpdate = true;

			updateFilterCounts(forceUpdate);
		}

		/**
		 * Rebuilds the filtered rows from the selected buttons, then recounts when rows changed,
		 * when forced or when a recount is pending.
		 */
		private void updateFilterCounts(final boolean forceUpdate) {

			final int statusFilterMask = getStatusMaskFromFilters(-1, -1, -1);
			final int localAckkUsed = statusFilterMask & ACK_STATUS_MASKS;

			// A change of ACK mode changes which links the counts cover, so a recount is flagged.
			if (localAckkUsed != lastAckModeUsed) {
				lastAckModeUsed = localAckkUsed;
				recalcButtonCounts = true;	 //must recalculate button
			}

			// With an ACK filter the counts come from ackedIterfacesList, which may have changed,
			// so they are always recomputed.
			if (localAckkUsed != 0) {
				recalcButtonCounts = true;	 //must recalculate button
			}

			final boolean changed = updateFilteredList(statusFilterMask, forceUpdate);

			if (changed || forceUpdate || recalcButtonCounts) {
				calcAndUpdateButtons(statusFilterMask);
			}
		}

		/**
		 * Same mask handling as updateFilterCounts, but re-filters only the one link whose status
		 * changed and always recounts.
		 */
		private void onLinkStatusChanged(final Interface iface) {
			final int statusFilterMask = getStatusMaskFromFilters(-1, -1, -1);

			final int localAckkUsed = statusFilterMask & ACK_STATUS_MASKS;

			if (localAckkUsed != lastAckModeUsed) {
				lastAckModeUsed = localAckkUsed;
				recalcButtonCounts = true;
			}
			
			if (localAckkUsed != 0) {
				recalcButtonCounts = true;
			}
			// now adjust filtered array and re-calculate the status button counters

			updateFilterLisOneLink(statusFilterMask, iface);
			calcAndUpdateButtons(statusFilterMask);
		}

		/**
		 * Sends each changed count to its button: slot k belongs to key statusFilterMap[2k], so
		 * slot 0 goes to key 1 and slot 7 to key 11.
		 */
		private void handleCountsChanged(final int[] curCounts, final int startIndex) {
			for (int k = Math.max(0, startIndex); k < curCounts.length; k++) {
				if (lastCountsOfStatus[k] != curCounts[k]) {         // recalculated anything changing?
					// Slots with no matching pair are skipped, and a slot without a listener is
					// still recorded as seen.
					if ((2 * k) < statusFilterMap.length) {
						final CountListener listener = statusFilterListeners.get(statusFilterMap[2 * k]);

						if (listener != null) {
							listener.countChanged2(curCounts[k], this);
						}
						lastCountsOfStatus[k] = curCounts[k];           // remember last
					}
				}
			}
		}

		// ------------------- NotifierTableModel implementation ---------------------

		public void setEditable(final boolean b) {
			editable = b;
		}

		public boolean isEditable() {
			return editable;
		}

		/**
		 * Falls back to the table's combo selection when empty and stores that result, so later
		 * calls reuse it.
		 */
		public String getNotifierID() {
			if ((notifierID == null) || notifierID.isEmpty()) {
				notifierID = theTable.queryDefaultNotifierID();
			}

			return notifierID;
		}

		/**
		 * Null interface, null list or empty list all answer false without searching.
		 */
		private static boolean isInIfaceList(
				final INDEXABLE_OBJECT.HashSortedList<Interface> infList, final Interface iface) {

			return ((iface != null) && (infList != null) && (infList.size() > 0))?
			                    (infList.indexOfObject(iface) >= 0) : false;
		}

		/**
		 * Decides whether a link belongs in the filtered rows. With an ACK bit it must match that
		 * ACK state and any status bits; otherwise it must be unacked and match a status bit.
		 */
		private boolean isQualifiedForFilter(final Interface iface, final int non_ack_mask, final int ack_mask) {

			boolean qualified = false;

			if (iface != null) {
				// With only an ACK bit, the status mask is 0 and filterInterface accepts any
				// status.
				if (ack_mask != 0) {  	//must be acked AND filter requires more
					if (filterInterface(iface, ack_mask) &&
					filterInterface(iface, non_ack_mask)) {
						qualified = true;
					}
				} else if (((non_ack_mask & 0x0020) != 0) &&
				// ADMIN_DOWN and ACK_ADMNDOWN count as "other"
				(iface.getStatus().isAdminDown() || iface.getStatus().isAckedAdminDown())) {
					// With bit 0x20 selected, administratively down links pass even when
					// acknowledged, matching how calcStatusCounts counts them.
					qualified = true;
				} else if (!isAckedInterface(iface)
				&& filterInterface(iface, non_ack_mask)) {
					qualified = true;
				}
			}
			return qualified;
		}

		/**
		 * Mask last applied by one of the updateFilterLis methods.
		 */
		private int lastStatusFilterMask = -1;
		/**
		 * The next three fields cache getValueAt's last row, interface and notify info;
		 * resetCachedRowInfo clears them whenever rows may move.
		 */
		private int lastRowIndex = -1;
		/**
		 * 0, 64 or 128 for no, acked or unacked filter, or -1 to force the next comparison to
		 * differ.
		 */
		private int lastAckModeUsed = -1;	// 0, 64, or 128
		/**
		 * Set when counts may be stale; calcStatusCounts rebuilds the ACK-filtered counts only
		 * when it is true.
		 */
		private boolean recalcButtonCounts = false;

		private Interface lastInterface = null;
		private NotifyInfo lastNotify = null;

		/**
		 * Brings displayInterfaceList in line with the mask by testing every fullInterfaceList
		 * entry, keeps ackedIterfacesList in step when an ACK bit is set, and fires a refresh if
		 * anything changed or when forced.
		 */
		boolean updateFilteredList(final int statusFilterMask, final boolean forceUpdate) {

			final int localAckkUsed = statusFilterMask & ACK_STATUS_MASKS;
			if (localAckkUsed != this.lastAckModeUsed) {
				this.lastAckModeUsed = localAckkUsed;
				recalcButtonCounts = true;
			}

			// Starts true when forced, so a forced call reports a change even if no row moved.
			boolean modelchanged = forceUpdate;   // we'll be regenerating the set

			lastStatusFilterMask = statusFilterMask;
			resetCachedRowInfo();

			// A zero mask drops the filtered list, so getRowCount and getRowObject fall back to
			// fullInterfaceList.
			if (statusFilterMask == 0) {     // no filters - display everything
				// first clear the filtered list
				if ((displayInterfaceList != null) && (displayInterfaceList.size() > 0)) {
					displayInterfaceList.removeAll();
					modelchanged = true;
				}
				displayInterfaceList = null;

				if (this.ackedIterfacesList.size() > 0) {
					this.ackedIterfacesList.removeAll();
					recalcButtonCounts = true;
				}

			} else {    // apply status filter

				// The list is created on first use; its creation alone counts as a change because
				// rows now come from it.
				if (displayInterfaceList == null) {
					displayInterfaceList = new INDEXABLE_OBJECT.HashSortedList<>(mapId);
					modelchanged = true;
				}

				final int non_ack_mask = statusFilterMask & ~ACK_STATUS_MASKS;
				final int ack_mask = statusFilterMask & ACK_STATUS_MASKS;
				// Without an ACK bit the acked list is not needed, so it is emptied and counts are
				// flagged for a recount.
				if (ack_mask == 0 && this.ackedIterfacesList.size() > 0) {
					this.ackedIterfacesList.removeAll();
					recalcButtonCounts = true;
				}

				// apply ACK status filter now
				final int totalCount = this.fullInterfaceList.size();

				// Entries are only added or removed one by one, so links already in the display
				// list keep their place.
				for (int k = 0; k < totalCount; k++) {
					final Interface iface = this.fullInterfaceList.get(k);

					if (iface != null) {
						final boolean qualified = isQualifiedForFilter(iface, non_ack_mask, ack_mask);
						final boolean alreadyInList = isInIfaceList(displayInterfaceList, iface);

						if (qualified && !alreadyInList) {
							displayInterfaceList.add(iface);
							modelchanged = true;		// must regenerate later
							recalcButtonCounts = true;

						} else if (!qualified && alreadyInList) {
							displayInterfaceList.remove(iface);
							modelchanged = true;		// must regenerate later
							recalcButtonCounts = true;
						}

						// The acked list is kept only while an ACK filter is active; it feeds
						// calcStatusCounts.
						if (ack_mask != 0) {
							// track all ACKed links to keep that count correct
							final boolean inList = isInIfaceList(this.ackedIterfacesList, iface);
							final boolean isAckLink = isAckedInterface(iface);

							if (isAckLink && !inList) {
								this.ackedIterfacesList.add(iface);
								modelchanged = true;		// must regenerate later
								recalcButtonCounts = true;
							} else if (!isAckLink && inList) {
								this.ackedIterfacesList.remove(iface);
								modelchanged = true;		// must regenerate later
								recalcButtonCounts = true;
							}
						}

					}
				}
			}

			if (modelchanged || forceUpdate) {
				fireTableDataChanged();
			}

			return modelchanged;
		}

		/**
		 * Single-link form of updateFilteredList, used when one interface's status changes; it
		 * does not force a refresh and does not check the ACK mode itself.
		 */
		boolean updateFilterLisOneLink(final int statusFilterMask, final Interface iface) {

			if (lastStatusFilterMask != statusFilterMask) {
				lastStatusFilterMask = statusFilterMask;
			}
			boolean modelchanged = false;   // we'll be regenerating the set

			resetCachedRowInfo();

			// Same no-filter handling as updateFilteredList.
			if (statusFilterMask == 0) {     // no filters - display everything
				// first clear the filtered list
				if ((displayInterfaceList != null) && (displayInterfaceList.size() > 0)) {
					displayInterfaceList.removeAll();
					modelchanged = true;
				}
				displayInterfaceList = null;

				if (this.ackedIterfacesList.size() > 0) {
					this.ackedIterfacesList.removeAll();
					recalcButtonCounts = true;
				}

			} else {    // apply status filter

				if (displayInterfaceList == null) {
					displayInterfaceList = new INDEXABLE_OBJECT.HashSortedList<>(mapId);
					modelchanged = true;
				}

				final int non_ack_mask = statusFilterMask & ~ACK_STATUS_MASKS;
				final int ack_mask = statusFilterMask & ACK_STATUS_MASKS;

				if (ack_mask == 0 && this.ackedIterfacesList.size() > 0) {
					this.ackedIterfacesList.removeAll();
					recalcButtonCounts = true;
				}

				// apply ACK status filter now

					final boolean qualified = isQualifiedForFilter(iface, non_ack_mask, ack_mask);
					// The link is expected to be non-null here; it is re-tested against the
					// current mask.
					final boolean alreadyInList = isInIfaceList(displayInterfaceList, iface);

					if (qualified && !alreadyInList) {
						displayInterfaceList.add(iface);
						modelchanged = true;		// must regenerate later
						recalcButtonCounts = true;

					} else if (!qualified && alreadyInList) {
						displayInterfaceList.remove(iface);
						modelchanged = true;		// must regenerate later
						recalcButtonCounts = true;
					}

					if (ack_mask != 0) {
						// track all ACKed links to keep that count correct
						final boolean inList = isInIfaceList(this.ackedIterfacesList, iface);
						final boolean isAckLink = isAckedInterface(iface);

						if (isAckLink && !inList) {
							this.ackedIterfacesList.add(iface);
							modelchanged = true;		// must regenerate later
							recalcButtonCounts = true;
						} else if (!isAckLink && inList) {
							this.ackedIterfacesList.remove(iface);
							modelchanged = true;		// must regenerate later
							recalcButtonCounts = true;
						}
					}
				}

			if (modelchanged) {
				fireTableDataChanged();
			}

			return modelchanged;
		}

		/**
		 * Re-filters only the listed link IDs; a single ID goes to updateFilterLisOneLink, and an
		 * unknown single ID changes nothing.
		 */
		boolean updateFilterLisWithLinks(final int statusFilterMask, final List<String> linkIDs) {
			if ((linkIDs == null) || (linkIDs.size() == 0)) {
				return false;
			}

			// With one ID, the ACK mode bookkeeping below is skipped.
			if (linkIDs.size() == 1) {
				final Interface iface = getInterfaceByID(linkIDs.get(0));
				if (iface != null) {
					return updateFilterLisOneLink(statusFilterMask, iface);
				}
				return false;
			}

			// The ACK mode is rechecked only when the mask differs from the one last applied.
			if (lastStatusFilterMask != statusFilterMask)			{
				lastStatusFilterMask = statusFilterMask;
				final int localAckkUsed = statusFilterMask & ACK_STATUS_MASKS;
				if (localAckkUsed != lastAckModeUsed)	{
					this.lastAckModeUsed = localAckkUsed;
					recalcButtonCounts = true;
				}
				if (localAckkUsed != 0) {
					recalcButtonCounts = true;	 //must recalculate button
				}
			}

			boolean modelchanged = false;   // we'll be regenerating the set

			resetCachedRowInfo();

			if (statusFilterMask == 0) {     // no filters - display everything
				// first clear the filtered list
				if ((displayInterfaceList != null) && (displayInterfaceList.size() > 0)) {
					displayInterfaceList.removeAll();
					modelchanged = true;
				}
				displayInterfaceList = null;

				if (this.ackedIterfacesList.size() > 0) {
					this.ackedIterfacesList.removeAll();
					recalcButtonCounts = true;
				}

			} else {    // apply status filter

				if (displayInterfaceList == null) {
					displayInterfaceList = new INDEXABLE_OBJECT.HashSortedList<>(mapId);
					modelchanged = true;
				}

				final int non_ack_mask = statusFilterMask & ~ACK_STATUS_MASKS;
				final int ack_mask = statusFilterMask & ACK_STATUS_MASKS;
				if (ack_mask == 0 && this.ackedIterfacesList.size() > 0) {
					this.ackedIterfacesList.removeAll();
					recalcButtonCounts = true;
				}

				// apply ACK status filter now
				for (String kID: linkIDs) {

					// IDs are resolved through getInterfaceByID, which matches interface or edge
					// IDs; unknown IDs are skipped.
					final Interface iface = getInterfaceByID(kID);//flat list
					if (iface != null) {
						final boolean qualified = isQualifiedForFilter(iface, non_ack_mask, ack_mask);
						final boolean alreadyInList = isInIfaceList(displayInterfaceList, iface);

						if (qualified && !alreadyInList) {
							displayInterfaceList.add(iface);
							modelchanged = true;		// must regenerate later
							recalcButtonCounts = true;

						} else if (!qualified && alreadyInList) {
							displayInterfaceList.remove(iface);
							modelchanged = true;		// must regenerate later
							recalcButtonCounts = true;
						}

						if (ack_mask != 0) {
							// track all ACKed links to keep that count correct
							final boolean isAckLink = isAckedInterface(iface);
							final boolean inList = isInIfaceList(this.ackedIterfacesList, iface);

							if (isAckLink && !inList) {
								this.ackedIterfacesList.add(iface);
								modelchanged = true;		// must regenerate later
								recalcButtonCounts = true;
							} else if (!isAckLink && inList) {
								this.ackedIterfacesList.remove(iface);
								modelchanged = true;		// must regenerate later
								recalcButtonCounts = true;
							}
						}
					}
				}
			}
			
			if (modelchanged) {
				fireTableDataChanged();
			}

			return modelchanged;
		}

		/**
		 * Diagnostic check that prime hash codes in fullInterfaceList do not decrease, printing
		 * the first out-of-order index.
		 */
		private void checkSortedListIntegrity() {

			final int count = this.fullInterfaceList.size();

			int lastCode = 0;
			int index;

			for (index = 0; index < count; index++) {
				final Interface iface = this.fullInterfaceList.get(index);
				if (iface.getPrimeHashCode() < lastCode) {
					break;
				}
				lastCode = iface.getPrimeHashCode();
			}

			if (index >= count) {
				System.out.println("fullInferfaceList sort integerity OK [" + count + "]");
			} else {
				final Interface iface = this.fullInterfaceList.get(index);
				System.out.println("fullInferfaceList sort integerity failed at " + index + "of [" + count + "]:" + iface.toString());
			}
		}

		/**
		 * Applies a newly selected status button: its mask, the other selected status buttons if
		 * addFilter is true, and the ACK buttons.
		 */
		public void addStatusFilter(final int filterValue, final boolean addFilter) {

			if (theTable.isShowing()) {
				resetCachedRowInfo();

				// Keys 10 and 11 are left out of the status lookup because getAckMasksFromFilters
				// adds the ACK bits separately.
				int statusFilterMask = vertexStatusToMask(filterValue);
				// now we need to include any other active status selections
				if (addFilter) {
					statusFilterMask |= getStatusMaskFromFilters(10, 11, filterValue);
				}
				// also bring in any ACKED/UNACKED button selections
				statusFilterMask |= getAckMasksFromFilters();
				updateFilteredList(statusFilterMask, false);
			}
		}

		/**
		 * Clears getValueAt's row cache so the next read fetches the row's interface and notify
		 * info again.
		 */
		private void resetCachedRowInfo() {
			lastRowIndex = -1;
			lastInterface = null;
			lastNotify    = null;
		}

		/**
		 * After interfaces were added to or removed from the shared list, re-syncs the filtered
		 * rows and counts; without a filter it just refreshes.
		 */
		private void onAddedRemovedRows(final int updateType) {

			if (displayInterfaceList != null) {
				resetCachedRowInfo();

				final int statusFilterMask = getStatusMaskFromFilters(-1, -1, -1);
				// Counts are computed before and again after filtering, since the list change may
				// alter both.
				calcAndUpdateButtons(statusFilterMask);

				// now filter the displayInterfaceList
				boolean localListChanged = false;
				if (updateType == KaliUpdate.INTERFACE_ADD) {
					final boolean forceUpdate = false;
					localListChanged = updateFilteredList(statusFilterMask, forceUpdate);

				} else {	// INTERFACE_REMOVE
					// Filtered rows whose interface has left fullInterfaceList are removed.
					for (int index = 0; index < displayInterfaceList.size(); index++)  {
						final Interface iface = displayInterfaceList.get(index);
						if ((iface != null) && (fullInterfaceList.indexOfObject(iface) < 0)) {
							// not found
							displayInterfaceList.remove(index);
							// Stepping back one keeps the loop from skipping the entry that moved
							// into the removed slot.
							index--;
							localListChanged = true;
						}
					}
					// An emptied filter list becomes null, so rows are read from fullInterfaceList
					// until the next filter pass.
					if (displayInterfaceList.size() == 0) {
						displayInterfaceList = null;
					}
				}
				if (localListChanged) {
					fireTableDataChanged();
					calcAndUpdateButtons(statusFilterMask);   //update counts
				}
			} else {
				fireTableDataChanged();
			}
		}

		/**
		 * Re-filters the given links and recounts with the current button mask.
		 */
		public void updateRows(final List<String> linkIDs) {

			final int statusFilterMask = getStatusMaskFromFilters(-1, -1, -1);
			updateFilterLisWithLinks(statusFilterMask, linkIDs);
			calcAndUpdateButtons(statusFilterMask);
		}

		/**
		 * A negative or out-of-range start refreshes everything; endRow -1 means to the last row,
		 * a larger endRow a range, otherwise one row. With 10 rows, (2, -1) updates 2 to 9.
		 */
		public void updateRows(final int startRow, int endRow, final boolean callUpdateCount) {

			if ((startRow < 0) 
					|| (startRow >= getRowCount())) {

				fireTableDataChanged();    // refresh all

			} else {
				if ((endRow < 0) || (endRow > startRow)) {
					if (endRow < 0) {
						endRow = getRowCount() - 1;
					}
						fireTableRowsUpdated(startRow, endRow);

				} else { // single row only
					fireTableRowUpdated(startRow);
				}
			}

			// The recount uses only the ACK bits, not the selected status buttons.
			if (theTable.isShowing() && callUpdateCount) {
				int ackMask = getAckMasksFromFilters();
				calcAndUpdateButtons(ackMask);
			}
		}

		/**
		 * Applies the acked or unacked button: not selected clears the ACK filter, acked sets 64,
		 * unacked sets 128, combined with the other selected status buttons.
		 */
		public void setAckFilter(final boolean selected, final boolean acked) {

			if (theTable.isShowing()) {
				int newAckMode = 0;
				resetCachedRowInfo();

				if (!selected) {
					newAckMode = 0;
				} else if (acked) {
					newAckMode = 64;
				} else {
					newAckMode = 128;
				}
				// A recount is needed only when the ACK mode changes.
				recalcButtonCounts = (newAckMode != lastAckModeUsed);
				lastAckModeUsed = newAckMode;

				// now clear and apply the ACK filter
				final int otherMask = getStatusMaskFromFilters(10, 11, -1);
				// Keys 10 and 11 are excluded from the status buttons so the ACK bit comes only
				// from this call's arguments.
				int ackMask = 0;
				final int statusFilterMask;

				if (!selected) {
					statusFilterMask = otherMask;
				} else {
					ackMask = vertexStatusToMask(acked? 10 : 11);
					statusFilterMask = otherMask | ackMask;
				}

				// Reset to -1 so the next recount sends every slot to its button.
				MathUtils.initCounts(lastCountsOfStatus, -1);

				final boolean changed;
				// With nothing selected, both filter lists are emptied and rows revert to
				// fullInterfaceList; this counts as a change.
				if (statusFilterMask == 0) {
					if (displayInterfaceList != null) {
						displayInterfaceList.removeAll();
					}
					displayInterfaceList = null;
					lastStatusFilterMask = 0;
					if (ackedIterfacesList.size() > 0) {
						ackedIterfacesList.removeAll();
					}

				fireTableDataChanged();
					changed = true;
				} else {
					changed = updateFilteredList(statusFilterMask, false);
				}

				if (changed) {
					calcAndUpdateButtons(statusFilterMask);
				}
			}
		}

		/**
		 * Computes counts into tempCounts and, if any slot differs from the last sent values,
		 * notifies from the first differing slot on the event thread.
		 */
		private void calcAndUpdateButtons(final int statusFilterMask) {

			calcStatusCounts(tempCounts, statusFilterMask);

			// A negative result means no slot changed, so nothing is posted.
			final int changedIndex = MathUtils.firstChangedIndex(lastCountsOfStatus, tempCounts);

			if (changedIndex >= 0) {
				// synchronize to the AWT threads
				SwingUtilities.invokeLater(() -> handleCountsChanged(tempCounts, changedIndex));
			}
		}

		/**
		 * Applies a deselected status button: the remaining selected buttons become the new mask
		 * and rows and counts are rebuilt.
		 */
		public void removeStatusFilter(final int filterValue) {

			if (theTable.isShowing()) {

				resetCachedRowInfo();
				// A key with no mask, such as an unknown key, is ignored.
				final int mask = vertexStatusToMask(filterValue);

				if (mask != 0) {
					// The removed key is excluded and its bit cleared again, so the mask holds
					// only the other selected buttons.
					int statusFilterMask = getStatusMaskFromFilters(-1, -1, filterValue);
					// now clear the single filter so we include all other possible active ones
					statusFilterMask &= ~mask;

					// the ACK/UNACKED filters hide other statuses, so recount
					// when the ACK mode changes
					final int localAckkUsed = statusFilterMask & ACK_STATUS_MASKS;
					if (localAckkUsed != lastAckModeUsed)	{
						lastAckModeUsed = localAckkUsed;
						recalcButtonCounts = true;
					}

					final boolean changed;
					// An empty mask drops filtering entirely and counts as a change.
					if (statusFilterMask == 0) {        // nothing to filter anymore, so clear
						if (displayInterfaceList != null) {
							displayInterfaceList.removeAll();
						}
						displayInterfaceList = null;
						lastStatusFilterMask = 0;

						fireTableDataChanged();
						changed = true;

					} else {
						changed = updateFilteredList(statusFilterMask, false);
					}

					// Counts are also recomputed when only the ACK mode changed.
					if (changed || recalcButtonCounts) {
						calcAndUpdateButtons(statusFilterMask);
					}
				}
			}
		}

		/**
		 * Rows come from the filtered list while it exists, otherwise from fullInterfaceList.
		 */
		@Override
		public int getRowCount() {

			return (displayInterfaceList != null)? displayInterfaceList.size() : fullInterfaceList.size();
		}

		@Override
		public int getRowIndexOf(final Object rowObj) {
			if (rowObj == null) {
				return -1;
			}

			// Non-Interface objects skip the filtered list and go to a cast for fullInterfaceList.
			if ((displayInterfaceList != null) && (rowObj instanceof Interface)) {
				return displayInterfaceList.indexOfObject((Interface) rowObj);
			}
			return fullInterfaceList.indexOfObject((Interface) rowObj);
		}

		/**
		 * Only the filtered list path checks bounds; the full-list path passes the index straight
		 * to the list.
		 */
		@Override
		public Interface getRowObject(final int rowIndex) {

			if (displayInterfaceList != null) {
				return (rowIndex >= 0) && (rowIndex < displayInterfaceList.size())?
						displayInterfaceList.get(rowIndex) : null;
			}
			return fullInterfaceList.get(rowIndex);
		}

		@Override
		public Object getValueAt(final int rowIndex) {
			return getRowObject(rowIndex);
		}

		/**
		 * A changed ID clears the row cache and, when rows exist, queries notifiers for the listed
		 * links under the new notifier.
		 */
		public void setNotifierID(final String newId) {
			if (!notifierID.equals(newId)){
				notifierID = newId;

				final String idStr= (notifierID == null) ? "" : notifierID;
				final StringBuilder keyBuf = new StringBuilder(NOTIFIER_PREFIX.length() + idStr.length());
				keyBuf.append(NOTIFIER_PREFIX).append(idStr);

				resetCachedRowInfo();

				// The query covers the displayed rows when filtering, otherwise every row.
				if (getRowCount() > 0) {
					List<String> linkIds = new ArrayList<>();
					getInterfaceIDs(linkIds);
					theTable.getNotifiersForLinks(linkIds);
				}
			}
		}

		// collects the prime keys of the displayed (or all) interfaces
		void getInterfaceIDs(final List<String> linkIds) {

			// Prime keys of the filtered rows are used when any exist, else those of the whole
			// list.
			if ((displayInterfaceList != null) && (displayInterfaceList.size() > 0)) {
				final int count = displayInterfaceList.size();
				for (int k = 0; k < count; k++) {
					final Interface iface = displayInterfaceList.get(k);
					linkIds.add(iface.getPrimeKey().toString());
				}

			} else if ((fullInterfaceList != null) && (fullInterfaceList.size() > 0)) {
				final int count = fullInterfaceList.size();

				for (int k = 0; k < count; k++) {
					final Interface iface = fullInterfaceList.get(k);
					linkIds.add(iface.getPrimeKey().toString()); 
				}
			}
		}

		// ---------------------- AbstractTableModel implementation --------------------

		@Override
		public int getColumnCount() {

			return COLUMN_TITLES.length;
		}

		/**
		 * Searches the base model's rows rather than the filtered or full lists used for display,
		 * matching either the interface ID or its edge ID.
		 */
		public final Interface getInterfaceByID(final Object target) {
			final int wholeCount = super.getRowCount();

			// A linear scan, costing one comparison per master-list interface for each lookup.
			for (int rowIndex = 0; rowIndex < wholeCount; rowIndex++) {

				final Interface iface = super.getRowObject(rowIndex);
				if (iface != null) {
					if (iface.getID().equals(target)) {
						return iface;

					} else if ((iface.getEdgeID() != null) && iface.getEdgeID().equals(target)) {
					  // An edge ID match lets callers pass map edge IDs such as those starting
					  // with "e".
					  return iface;
					}
				}
			}
			return null;
		}

		// searches fullInterfaceList, then the master list; found items are added to fullInterfaceList
		public Interface getInterfaceFromFullList(final Object target
				,final INDEXABLE_OBJECT.KEYSEARCH_INFO search){
			// Returns a link interface by ID; if found only in the master list it is added to
			// fullInterfaceList. Callers read the search object's insert index afterward.
			if (target == null){
				return null;
			}

			final String targetStr = target.toString();

			// ignore when the target is not a link ID
			if (!targetStr.contains("-L")){
					// Targets without "-L" are not link IDs and return null.
					return null;
			}

			Interface iface = this.fullInterfaceList.findObject2(targetStr, search);

			if (iface == null){
				// The master-list copy is added without the visibility check; updateNotifiers
				// checks visibility after this returns.
				iface = master_interfaces.getInterface2(targetStr, search);
				if (iface != null){		// new interface
					this.fullInterfaceList.add3(iface, search);			// auto-maintains sort list
				}
			}

			return iface;
		}

		// Using this.fullInterfaceList directly
		public List<String> getAllIterfaceNames() {

			// Collects IDs for dispose to close the server-side notifier list.
			final List<String> result = new ArrayList<>();
			final int wholeCount = this.fullInterfaceList.size();

			for (int rowIndex = 0; rowIndex < wholeCount; rowIndex++) {

				final Interface iface = this.fullInterfaceList.get(rowIndex);
				if (iface != null) {
					if (result.indexOf(iface) < 0) {
						result.add(iface.getID().toString());
					}
				}
			}
			return result;
		}

		// if perRowUpdate is false, rows are not updated
		private void updateNotifiers(final List<NotifyInfo> infos, final boolean perRowUpdate)	{
			// Merges notify infos from the server: map-level and default entries update the map's
			// default settings; link entries may add the link to the filtered rows and, with
			// perRowUpdate, refresh its row.
			final int statusFilterMask = getStatusMaskFromFilters(-1, -1, -1);
			final INDEXABLE_OBJECT.KEYSEARCH_INFO search = INDEXABLE_OBJECT.KEYSEARCH_INFO.getInst();
			final Interfaces.VisibleQualifier visibleQualifier = Interfaces.VisibleQualifier.getInst();
			// The sorted column's title is compared with each info's last changed field to decide
			// whether the row must be resorted.
			final int sortedCol = getSortingColumn();
			final String sortedColName = sortedCol >= 0 ? getColumnName(sortedCol) : "";
			// Starts true so a null or empty list still triggers a recount.
			boolean listChanged = true;

			if (!isEmpty(infos)) {
				listChanged = false;
				for (final NotifyInfo info : infos)	{
					final Object target = info.getTarget();
					final String targetStr = (target != null) ? target.toString() : null;

					// A target equal to the map ID (any case) or containing "default" goes to the
					// map's default settings.
					if ((targetStr != null) && (targetStr.equalsIgnoreCase(mapId) || targetStr.contains("default"))) {
						try {
							// Exceptions here are printed and skipped, so one bad entry does not
							// stop the remaining infos.
							NotifyInfo.syncDefaultNotifyInfo2(this.mapId, info);
						} catch (final Exception ex) {

							ex.printStackTrace();
						}
					} else if (info.isLinkNotifier()) {
						
						if ( (targetStr != null) && targetStr.contains("-L")) {
							
							// This lookup also adds links found only in the master list to
							// fullInterfaceList.
							final Interface iface = getInterfaceFromFullList(target, search);

							if ((iface != null) && visibleQualifier.isQualified(iface)) {
								// The row index starts as the insert index from the full-list
								// search and is replaced by the filtered list index when filtering
								// applies.
								int rowIndex = search.getInsertIndex();

								// A filtered list is created if a status filter is active but none
								// exists yet.
								if ((statusFilterMask != 0) && (displayInterfaceList == null))								{
									displayInterfaceList = new INDEXABLE_OBJECT.HashSortedList<>(this.mapId);
									listChanged = true;
								}

								// The full mask, ACK bits included, is matched with
								// filterInterface; a link matching any one bit is added.
								if ((statusFilterMask != 0) && filterInterface(iface, statusFilterMask)) {
									if ((displayInterfaceList != null)
										&& (displayInterfaceList.indexOfObject2(iface, search) < 0)) {

										rowIndex = displayInterfaceList.add3(iface, search);

									} else { // already in, assume selected for filtering
										rowIndex = search.getInsertIndex();
									}
									listChanged = true;
								}

								// only in this case can we do selective update...
								if (rowIndex >= 0 && perRowUpdate) {
									final String lastChanged = info.getLastChangedField();
									// A row update is fired when the lists changed or when the
									// info's last changed field is the sorted column's title;
									// otherwise a repaint is enough.
									if (listChanged || (!lastChanged.isEmpty() && sortedColName.equalsIgnoreCase(lastChanged))) {
										fireTableRowUpdated(rowIndex);
									} else {
										theTable.repaint();
									}
								}
							}
						}
					}
					// Cleared for every info, so a field change triggers at most one row update.
					info.clearLastChangedField(); // after read once, clear it
				}
			}

			// Counts are only recomputed while the table is visible.
			if (listChanged && theTable.isShowing()) {
				calcAndUpdateButtons(statusFilterMask);
			}
		}

		@Override
		public final Integer getRepeatColumn() {

			return REPEAT_COLUMN;
		}

		@Override
		public final Integer getCountColumn() {

			return COUNT_COLUMN;
		}

		/**
		 * Expects a column below 13; the debug column index would be outside the titles array.
		 */
		@Override
		public String getColumnName(final int column) {

			return COLUMN_TITLES[column];
		}

		/**
		 * Column types drive the renderers and comparators set in the table constructor.
		 */
		@Override
		public Class<?> getColumnClass(final int column) {
			final Class<?> clazz;

			switch (column) {
				case NOTIFIER_STATUS_COLUMN: {
					clazz = Interface.Status.class;
					break;
				}
				case NOTIFIER_NAME_COLUMN:
				case NOTIFIER_START_VERTEX:	
				case NOTIFIER_END_VERTEX: {
					clazz = String.class;
					break;
				}
				case DOWN_COLUMN:
				case UP_COLUMN:
				case CRITICAL_COLUMN:
				case ALARM_COLUMN:
				case WARN_COLUMN:
				case OK_COLUMN: {
					clazz = Boolean.class;
					break;
				}
				case DELAY_COLUMN:
				case REPEAT_COLUMN:
				case COUNT_COLUMN: {
					clazz = Integer.class;
					break;
				}
				case DEBUG_COLUMN: {
					clazz = String.class;
					break;
				}
				default: {
					clazz = String.class;
					break;
				}
			}
			return clazz;
		}

		/**
		 * Also rechecks the table's enabled state and editability on each call.
		 */
		@Override
		public boolean isCellEditable(final int rowIndex, final int columnIndex) {

			theTable.checkEnabled();
			if (!isEditable()) {
				return false;
			}

			// Columns 4 to 11 (down through repeat) are editable whenever the model is.
			if ((columnIndex >= DOWN_COLUMN) && (columnIndex <= REPEAT_COLUMN)) {
				return true;
			}
			// The count column is editable only when repeat is non-zero: a repeat of 0 or of text
			// that parses to 0 locks it, 5 unlocks it.
			if (columnIndex == COUNT_COLUMN) {
				final Object repeat = getValueAt(rowIndex, REPEAT_COLUMN);
				if (repeat != null) {
					final int v = (repeat instanceof Number)?
							((Number) repeat).intValue() : StringUtils.strToInt32(repeat.toString(), 0);
					return (v != 0);
				}
			}
			return false;
		}

		// resets the link notifier list of the map to the defaults
		public final void doResetToDefaultNotifers() {

			// Resets the map's link notifiers to the defaults, then empties the cached list so
			// rows fetch their settings again.
			NotifyInfo.resetNotifiersToDefault(mapId, "link", notifierList);
			notifierList.removeAll();
			resetCachedRowInfo();

			fireTableDataChanged();
		}

		/**
		 * The inSettingValue flag is passed through to NotifyInfo.fetchNotifyInfo_Link; it is true
		 * for edits and false for display.
		 */
		private NotifyInfo getNotifyInfo(final Interface iface, final boolean inSettingValue) {
			final String localNotifyID = getNotifierID();

			final NotifyInfo info =	NotifyInfo.fetchNotifyInfo_Link(
					mapId, notifierList, iface.getID(), localNotifyID, inSettingValue);

			return info;
		}

		/**
		 * Only the upper bound is checked; a negative index is handled by getRowObject's own
		 * checks.
		 */
		public final String getEdgeId(final int rowIndex) {

			// Indexes into the displayed rows; indices at or past the row count give null.
			if (rowIndex >= getRowCount()) {
				return null;
			}

			final Interface interphace = getRowObject(rowIndex);
			return (interphace != null) ? interphace.getEdgeID() : null;
		}

		@Override
		public Object getValueAt(final int rowIndex, final int columnIndex) {
			// Returns null while the table is hidden or before init_InterfaceList has run, so no
			// notify lookups happen for unseen rows.
			if ((rowIndex >= getRowCount()) || !theTable.isShowing()
						|| !theTable.init_InterfaceList_called) {
				return null;
			}

			// Reading column 0 clears the cache, so a row read that starts at the status column
			// fetches fresh notify info.
			if (columnIndex == NOTIFIER_STATUS_COLUMN) {
				resetCachedRowInfo();
			}

			final Interface iface;
			final NotifyInfo info;

			// The cache is used only when both the interface and its info were found; a row with
			// no info is fetched again on every cell.
			if ((lastRowIndex == rowIndex) && (lastInterface != null) && (lastNotify != null)) {
				iface = lastInterface;
				info  = lastNotify;

			} else {
				iface = getRowObject(rowIndex);
				if (iface == null) {
					return null;
				}

				lastRowIndex = rowIndex;
				final boolean inSettingValue = false;				// fetching values for view only
				lastInterface = iface;
				info = getNotifyInfo(iface, inSettingValue);
				lastNotify = (info != null) ? info : null;
			}

			if (iface == null) {
				return null;
			}

			switch (columnIndex) {
				case NOTIFIER_STATUS_COLUMN: {
					return iface.getStatus();
				}
				case NOTIFIER_NAME_COLUMN:{
					return iface.getName();
				}
				// Empty vertex fields fall back to the names of the map edge's endpoints, where
				// the vertex search matches by ID.
				case NOTIFIER_START_VERTEX:{
					String start = iface.getStartVertex();
					if (start == null || start.isEmpty()){
						if (iface.getEdgeID() != null){
							Edge2D edge = theTable.getEdge2D(iface.getEdgeID());
							if (edge != null) {
								Vertex2D vertexStart = edge.getStart2D();
							
								if (vertexStart != null)
									start = vertexStart.getName();
							}
						}
					}
					return start;
				}
				case NOTIFIER_END_VERTEX:{
					String end = iface.getEndVertex();
					if (end == null || end.isEmpty()){
						if (iface.getEdgeID() != null){
							Edge2D edge = theTable.getEdge2D(iface.getEdgeID());
							if (edge != null) {
								Vertex2D vertexEnd = edge.getEnd2D();
							
								if (vertexEnd != null)
									end = vertexEnd.getName();
							}
						}
					}
					return end;
				}
				case DOWN_COLUMN: {
					// Missing notify info shows as unchecked boxes and zero numbers.
					return (info != null) ? info.getDown() : Boolean.FALSE.booleanValue();
				}

				case UP_COLUMN: {
					return (info != null) ? info.getUp() : Boolean.FALSE.booleanValue();
				}
				case CRITICAL_COLUMN: {
					return (info != null) ? info.getCritical() : Boolean.FALSE.booleanValue();
				}
				case ALARM_COLUMN: {
					return (info != null) ? info.getAlarm() : Boolean.FALSE.booleanValue();
				}
				case WARN_COLUMN: {
					return (info != null) ? info.getWarning() : Boolean.FALSE.booleanValue();
				}

				case OK_COLUMN: {
					return (info != null) ? info.getOkay() : Boolean.FALSE.booleanValue();
				}

				case DELAY_COLUMN: {
					return (info != null) ? info.getDelay() : 0;
				}

				case REPEAT_COLUMN: {
					return (info != null) ? info.getRepeat() : 0;
				}

				case COUNT_COLUMN: {
					return (info != null) ? (int) info.getCount() : 0;
				}

				case DEBUG_COLUMN:{
				    final String edgeId = iface.getEdgeID();
				    final Object id = iface.getID();
				    String idStr = id.toString();

				    // Keeps the part after the dash: edge "e5" with ID "m-L3" shows "e5/L3", and
				    // without an edge just "L3".
				    int k = idStr.indexOf("-L");

					if(k >= 0)
					  idStr = idStr.substring(k+1);

				    return edgeId != null ?
				    		edgeId + "/" + idStr
				    		: idStr;
				}

				default: {
					return null;
				}
			}
		}

		/**
		 * Writes an edited notifier cell into the row's notify info, caches the row, and outside a
		 * bulk edit refreshes and commits that one row.
		 */
		@Override
		public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {

			// Name, status and vertex columns, null values and out-of-range rows are ignored.
			if ((columnIndex < DOWN_COLUMN) || (rowIndex < 0) || (aValue == null) || (rowIndex >= getRowCount())) {
				return;
			}

			final Interface iface = getRowObject(rowIndex);
			if (iface == null) {
				return;
			}

			final boolean inSettingValue = true;				// during editing
			final NotifyInfo info = getNotifyInfo(iface, inSettingValue);
			if (info == null) {
				return;
			}

			// Marks the link as having a notifier before its info changes.
			iface.setHasNofifier(true);

			// Columns below DELAY_COLUMN are the six Boolean check boxes.
			if (columnIndex < DELAY_COLUMN) {
				final boolean value = (Boolean) aValue;

				switch (columnIndex) {
					case DOWN_COLUMN:
						info.setDown(value);
						break;
					case UP_COLUMN:
						info.setUp(value);
						break;
					case CRITICAL_COLUMN:
						info.setCritical(value);
						break;
					case ALARM_COLUMN:
						info.setAlarm(value);
						break;
					case WARN_COLUMN:
						info.setWarning(value);
						break;
					case OK_COLUMN:
						info.setOkay(value);
						break;
				}

			} else {
				// Non-number values are parsed as text, and anything unparsable becomes 0.
				final int value = (aValue instanceof Number)? ((Number) aValue).intValue() : StringUtils.strToInt32(aValue.toString(), 0);

				if (columnIndex == DELAY_COLUMN) {
					info.setDelay(value);

				} else if (columnIndex == REPEAT_COLUMN) {
					final int oldVal = info.getRepeat();
					info.setRepeat(value);

					// Switching repeat on (0 to 5) sets count to -1; switching it off sets count
					// to 0; changing between two non-zero values keeps the count.
					if ((oldVal == 0) && (value != 0)) {
						info.setCount((short) -1);
					} else if ((oldVal != 0) && (value == 0)) {
						info.setCount( (short) 0);
					}
				} else if (columnIndex == COUNT_COLUMN) {
					info.setCount((short) value);
				}
			}

			// cache the row so getValueAt can reuse it
			lastRowIndex  = rowIndex;
			// Caching the edited row lets the next getValueAt for it reuse the just-updated info.
			lastInterface = iface;
			lastNotify    = info;

			// batch cell value changes are committed later
			if (!inColumnBulkEditing) {

				// Editing the sorted column fires a row update so the sorter repositions the row;
				// other columns just repaint.
				final int sortedCol = getSortingColumn();

				if (sortedCol == columnIndex) {		// only do row update, sorted column is this
					fireTableRowUpdated(rowIndex);
				} else {
					theTable.repaint();
				}
				
				// Each single edit is sent at once; bulk edits wait for commitChanges.
				theTable.commitRowChange(iface, info);
			}
		}

		/**
		 * Returns the current sort column, or -1 when there is no GenericTableRowSorter.
		 */
		private int getSortingColumn() {

			int sortingCol = -1;

			final RowSorter<? extends TableModel> sorter = theTable.getRowSorter();
			if ((sorter != null) && (sorter instanceof GenericTableRowSorter)) {
				final GenericTableRowSorter<? extends TableModel> tbSorter = (GenericTableRowSorter) sorter;
				sortingCol = tbSorter.getCurrentColumn();
			}
			return sortingCol;
		}


		/**
		 * Finds the next modified notify info from searchStart, gathers the modified infos of the
		 * same link into changedParams, and moves searchStart past them; -1 means none left.
		 */
		private int getNextModifiedNotifiers(final CHANGED_PARAMS changedParams){

			final NotifyInfo.ModifiedQualifier modifiedQualifier = NotifyInfo.ModifiedQualifier.getInst();
			changedParams.changedInfos.clear();

			// The search starts where the previous call stopped, so each modified info is visited
			// once per commit pass.
			final int retIndex = notifierList.firstIndexOfQualified(changedParams.searchStart, modifiedQualifier);
			if (retIndex >= 0){
				final NotifyInfo first = notifierList.get(retIndex);

				final Interface iface = getInterfaceByID(first.getTarget().toString());
				if (iface != null){
					// Modified infos with the same prime key as the first are collected; a
					// negative result means none were, and the first is sent alone.
					final int k = notifierList.objectsOfPrimeKey(first.getPrimeKey(), retIndex,
							changedParams.changedInfos, modifiedQualifier);
					int count = changedParams.changedInfos.size();

					// if nothing, send this row as single
					if (k < 0){
						changedParams.changedInfos.add(first);
						count = 1;
					}
					changedParams.iface = iface;
					// For a lone info at index 4, count is 1 and searchStart becomes 5.
					changedParams.searchStart = Math.max(retIndex + count, k + count);
	
				} else {  // no link associated with this notifier
					
					// An info whose target is not a known link is skipped by moving one past it.
					changedParams.iface = null;
					changedParams.searchStart = retIndex + 1;
				}
			} else{
				// With no modified info left, searchStart -1 ends commitChanges' loop.
				changedParams.searchStart = -1;
			}
			return retIndex;
		}

		/**
		 * While set, setValueAt neither refreshes nor commits per row.
		 */
		private boolean inColumnBulkEditing = false;

		/**
		 * Writes the same value into each row currently shown (filtered or full) with per-row
		 * commits suppressed.
		 */
		private void setColumnValue(final Object aValue, final int columnIndex) {
			// The previous flag value is restored in finally, so nesting or an exception cannot
			// leave bulk mode on.
			final boolean save = inColumnBulkEditing;
			final int rowCount = getRowCount();

			inColumnBulkEditing = true;

			try {
				for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
					setValueAt(aValue, rowIndex, columnIndex);
				}
			} finally {
				inColumnBulkEditing = save;
			}
		}

		/**
		 * Fills one notifier column for every shown row, then repaints and sends all changes
		 * through commitChanges.
		 */
		@Override
		public final void setValueForAllRows(final Object aValue, final int columnIndex) {

			if (isStatusColumn(columnIndex)) {

				setColumnValue(aValue, columnIndex);
				theTable.repaint();
				theTable.commitChanges();
			}
		}

		/**
		 * True for the nine notifier setting columns, down through count.
		 */
		private static boolean isStatusColumn(final int columnIndex) {

			switch (columnIndex) {
			case DOWN_COLUMN:
			case UP_COLUMN:
			case CRITICAL_COLUMN:
			case ALARM_COLUMN:
			case WARN_COLUMN:
			case OK_COLUMN:
			case DELAY_COLUMN:
			case REPEAT_COLUMN:
			case COUNT_COLUMN:
				return true;
			default:
				return false;
			}
		}
	}
}
