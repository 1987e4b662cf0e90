/*
 * Shows the member probes of one device in a sortable table and lets an editable user add, remove,
 * regroup and configure them. refresh reads the device id, governor and address from the
 * VertexInfo and opens the map's shared DeviceSubList. A one-shot DeviceListInitializer then fills
 * a MemberProbeList from that list, and a CollectionFilter keeps it in step with later list
 * events, while CollectionTableModel shows it as five columns. Changes go to the server as a
 * GroupDevicesEdit to detach or group probes, a DeviceAddEdit from the probe dialog, or
 * setAttribute calls for the governor and poll interval. KaliResponseListener turns error
 * responses into dialogs; context actions and MemberListDnDHandler all work on the table's
 * selected rows.
 */
package com.dalteren.intermapper.prefs.vertex;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.WeakPropertyChangeDelegate;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericMenuFactory;
import com.dalteren.gui.GenericMenuPopulator;
import com.dalteren.gui.GenericTransferable;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.image.DarkFilter;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.gui.swing.DefaultTableListRenderer;
import com.dalteren.gui.swing.DetailedListEvent;
import com.dalteren.gui.swing.DetailedListModel;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTableList;
import com.dalteren.gui.swing.IconFactory;
import com.dalteren.gui.swing.JTableList;
import com.dalteren.gui.swing.ListTableModel;
import com.dalteren.gui.swing.ListToolBar;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.EditProbeDialog;
import com.dalteren.intermapper.InfoWindowFactory;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.MapState;
import com.dalteren.intermapper.PollInterval;
import com.dalteren.intermapper.ProbeData;
import com.dalteren.intermapper.StatusPaneFactory;
import com.dalteren.intermapper.TreeListEntry;
import com.dalteren.intermapper.action.AcknowledgeAction;
import com.dalteren.intermapper.action.GroupDevicesAction;
import com.dalteren.intermapper.action.ProbeSetAction;
import com.dalteren.intermapper.action.ResetShortPktlossAction;
import com.dalteren.intermapper.action.UnAcknowledgeAction;
import com.dalteren.intermapper.chart.ChartManager;
import com.dalteren.intermapper.chart.ChartMenuPopulator;
import com.dalteren.intermapper.graph.graph2d.edit.DeviceAddEdit;
import com.dalteren.intermapper.graph.graph2d.edit.GroupDevicesEdit;
import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShape;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListTable;
import com.dalteren.intermapper.vertexlist.DeviceSubList;
import com.dalteren.intermapper.vertexlist.map.MapDeviceListFactory;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEdit;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.BooleanComparator;
import com.dalteren.util.StringComparator;
import com.dalteren.util.Version;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

/**
 * The pane itself receives the toolbar button clicks and the table's selection changes, and both
 * of them end in enabling decisions made by checkEnabled.
 */
public class DeviceMemberProbesPane extends VertexInfoPane
	implements ActionListener, ListSelectionListener {
	/**
	 * The enabled state of the add and remove buttons is recomputed by checkEnabled on each
	 * selection change and each editability change, and actionPerformed may also switch them off
	 * when the connection is down.
	 */
	private final JButton addButton = new JButton();
	private final JButton removeButton = new JButton();
	private final JButton menuButton = new JButton();

	/**
	 * Receives this pane so that commitChanges can reach the pane's map id and connection when a
	 * poll interval cell is edited.
	 */
	private final CollectionTable memberList = new CollectionTable(this);

	/**
	 * Never null after refresh, because a missing "address" value is stored as an empty string; it
	 * is the single address handed to the add-probe dialog and to the DeviceAddEdit.
	 */
	protected String address;
	/**
	 * Null when the info has no "deviceid" or an empty one; a null value keeps the add button
	 * disabled, refuses drops and leaves the member list empty.
	 */
	protected Object deviceID;
	/**
	 * Set only in addNotify, and only when the enclosing window is a DeviceInfoWindow, so it may
	 * still be null when a probe is added.
	 */
	protected KaliEventListener parentChangeListener;

  public DeviceMemberProbesPane(IMConnection server, Object mID, Object vertexID) {
    super(server, mID, vertexID);

    // One filling column with two rows: the scroll pane grows to fill the first row, and the
    // toolbar sits in a second row that does not grow and is aligned to its top; hidemode 3 gives
    // hidden components no space.
    MigLayout layout = new MigLayout(
    		"insets 0, fill, wrap 1, hidemode 3", "[fill]",
    		"[fill]0[nogrid, grow 0, align top]");
    setLayout(layout);
    setBorder(null);

    JScrollPane scrollPane = new GenericScrollPane(memberList,
    		CUtils.isMac ? 22 : 20, 30);
    add(scrollPane, "grow");

    addButton.setToolTipText(GUIResources.getText("tooltip", "Add a new probe"));
    addButton.setIcon(IconFactory.getAddIcon());
    removeButton.setToolTipText(GUIResources.getText("tooltip", "Remove the selected probe"));
    removeButton.setIcon(IconFactory.getRemoveIcon());
    menuButton.setIcon(IconFactory.getActionIcon());
    ListToolBar toolbar = new ListToolBar();
    toolbar.addButton(addButton);
    toolbar.addButton(removeButton);
    toolbar.addFiller();
    addButton.addActionListener(this);
    removeButton.addActionListener(this);
    menuButton.addActionListener(this);
    // Draws the toolbar's border so it reads as attached to the scroll pane above it.
    toolbar.useAttachedBorder(scrollPane);
    if (CUtils.isMac) {
    	toolbar.putClientProperty("visualPadding", new int[] {-1, 0, 0, 0});
    }
    add(toolbar, "aligny top, growx, growy 0");

    // A single MapState for this server and map is shared by every table action, and each action
    // watches its "enabled" and "editor" properties to recompute its own enabled state.
    MapState mapState = MapState.createMapState(server.getHashString(), getMapID(), null, null);
    memberList.getSelectionModel().addListSelectionListener(this);
    // The table's context menu is built from these resource files using the probelist_context
    // prefix, and the menu entries act through the actions placed in the table's ActionMap below.
    memberList.setContextMenuResourceFiles("com/dalteren/resource/devicelistmenu",
    		"com/dalteren/resource/menu", "com/dalteren/resource/menu_default");
    memberList.setContextMenuResourcePrefix("probelist_context");
    ActionMap memberActions = memberList.getActionMap();
    // Each action registers its own listeners on the table selection and on the MapState in its
    // constructor, so adding it to the ActionMap is the only wiring needed here.
    CGenericFrame.addAction(new RefreshAction(mapState, memberList), memberActions);
    CGenericFrame.addAction(new AckAction(mapState, memberList), memberActions);
    CGenericFrame.addAction(new UnAckAction(mapState, memberList), memberActions);
    CGenericFrame.addAction(new ShowStatusAction(mapState, memberList), memberActions);
    CGenericFrame.addAction(new GetInfoAction(mapState, memberList, this), memberActions);
    CGenericFrame.addAction(new ContextualChartListAction(mapState, memberList), memberActions);
    CGenericFrame.addAction(new ResetSTPktLossAction(mapState, memberList), memberActions);
    Action probeAction = new ProbeAction(mapState, memberList);
    CGenericFrame.addAction(probeAction, memberActions);
    // ProbeAction is also added as an action listener of the table, so the table's own action
    // events run the set-probe action in addition to the menu entry.
    memberList.addActionListener(probeAction);
    CGenericFrame.addAction(new UnGroupAction(mapState, this), memberActions);
    // Removes the clipboard copy binding from this table's ActionMap so that action is not offered
    // on the probe list.
    memberActions.remove("copy-to-clipboard");
    // The handler registers itself as drag gesture listener and drop target on memberList in its
    // constructor; the table's drag and drop machinery holds it, so no field stores it.
    new MemberListDnDHandler(this);
  }

  /**
   * The enclosing VertexInfoWindow can only be found once the pane is in a displayable hierarchy,
   * which is why the map's "edit-map" action and the parent-change listener are taken here and not
   * in the constructor. Outside such a window nothing is taken.
   */
  @Override
	public void addNotify() {
    super.addNotify();
    VertexInfoWindow infoWindow = (VertexInfoWindow) SwingUtilities.getAncestorOfClass(
    		VertexInfoWindow.class, this);
    if (infoWindow != null) {
			ActionMap mapActions = infoWindow.getActionMap();
			ActionMap memberActions = memberList.getActionMap();
			Action action = mapActions.get("edit-map");
			if (action != null) {
				CGenericFrame.addAction(action, memberActions);
			}
			if (infoWindow instanceof DeviceInfoWindow) {
				parentChangeListener = ((DeviceInfoWindow) infoWindow).getParentChangeListener();
			}
		}
  }

  @Override
	public String getName() {
    return "probes";
  }

  /**
   * Matches the openDeviceList call made in refresh, giving back the device list this pane opened
   * under itself as owner.
   */
  @Override
	public void dispose() {
    super.dispose();
    MapDeviceListFactory.closeDeviceList(getMapID(), getConnection(), this);
  }

  @Override
	public void applyChanges() {
    // no changes possible
  }

  @Override
	public Border getPaneBorder() {
    return BorderFactory.createEmptyBorder();
  }

  /**
   * Reads isEditable() after the superclass has handled the flag, then recomputes the button
   * states from it.
   */
  @Override
	public void setEditable(boolean editable) {
    super.setEditable(editable);
    memberList.setEditable(isEditable());
    checkEnabled();
  }

  /**
   * Blank "deviceid" and "governor" values are turned into null, so an empty string means no
   * device or no governor. Each call builds a new MemberProbeList and a new table model and drops
   * the old ones. An old CollectionFilter holds its list only through a weak reference and removes
   * itself from the source on the first event after that list is gone.
   */
  @Override
	public void refresh(VertexInfo info) {
    setTargetID(info.getInfo("target"));
    String value = info.getInfo("deviceid");
    if (value != null && value.length() == 0) {
      value = null;
    }
    deviceID = value;
    value = info.getInfo("governor");
    if (value != null && value.length() == 0) {
    	value = null;
    }
    Object governor = value;
    value = info.getInfo("address");
    if (value == null) { value = ""; }
    this.address = value;
    // The shared list is opened again on each refresh with this pane as owner, and the result is
    // cast to DeviceSubList.
    DeviceSubList model = (DeviceSubList) MapDeviceListFactory
    		.openDeviceList(getMapID(), getConnection(), this, null);
    MemberProbeList memberListModel = new MemberProbeList();
    // The initializer attaches itself only when the device id is non-null, so with no device id
    // the member list stays empty.
    new DeviceListInitializer(model, memberListModel, this.deviceID);
    memberList.setModel(new CollectionTableModel(getMapID(), getTargetID(),
    		getConnection(), memberListModel));
    // The governor is set after the model is installed because CollectionTable.setGovernor
    // forwards only to a CollectionTableModel.
    memberList.setGovernor(governor);
    memberList.setEditable(isEditable());
  }

	@Override
	public final boolean updateImmediately() {
		return true;
	}

  /**
   * With a live connection, the add button fetches the probe dialog and gives
   * EditProbeDialogDisplayer to waitUntilReadyToShow, which runs it once the dialog is ready. When
   * disconnected, either button gives error feedback and disables itself until checkEnabled next
   * runs.
   */
  @Override
	public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    IMConnection connection = getConnection();
    if (source == addButton) {
      if (connection != null && connection.isConnected()) {
        EditProbeDialog epDialog = EditProbeDialog.getInstance(this, connection);
        if (epDialog != null) {
          epDialog.setMultipleEdits(false);
          Runnable runnable = new EditProbeDialogDisplayer(this, epDialog);
          epDialog.waitUntilReadyToShow(runnable);
        }
      }
      else {
        CDebug.provideErrorFeedback(addButton);
        addButton.setEnabled(false);
      }
    }
    else if (source == removeButton) {
      if (connection != null && connection.isConnected()) {
      	// Only rows that pass getSelectedMemberProbes are removed, so the device's own row and
      	// rows without a parent path are never sent.
      	removeMemberProbes(getSelectedMemberProbes());
      }
      else {
        CDebug.provideErrorFeedback(removeButton);
        removeButton.setEnabled(false);
      }
    }
  }

  @Override
	public void valueChanged(ListSelectionEvent e) {
    checkEnabled();
  }

  protected String getAddress() {
    return this.address;
  }

  protected Object getDeviceID() {
    return this.deviceID;
  }

  /**
   * Adding needs an editable pane, a device id and a connection. With exactly one row: an entry
   * without a path needs server protocol 1.5 or higher; an entry whose path equals its own id is
   * allowed; any other entry is allowed unless it is the device itself. Zero rows or two or more
   * rows always allow adding. Example: one row with id D, path P and device id D gives false. Any
   * model other than CollectionTableModel also gives false.
   */
  private void checkEnabled() {
    boolean canAddProbes = false;
    IMConnection connection = getConnection();
    if (connection != null && connection.isConnected()) {
      TableModel tableModel = memberList.getModel();
			if (tableModel instanceof CollectionTableModel) {
				CollectionTableModel model = (CollectionTableModel) tableModel;
				if (model.getRowCount() == 1) {
					DeviceListEntry entry = (DeviceListEntry) model.getRowValue(0);
					if (entry != null) {
						String path = entry.getPath();
						if (path == null) {
							Version protocolVersion = connection.getProtocolVersion();
							canAddProbes = (protocolVersion != null &&
								protocolVersion.compareTo("1.5") >= 0);
						}
						else {
							Object entryID = entry.getID();
							if (path.equals(entryID)) {
								canAddProbes = true;
							}
							else {
								canAddProbes = !entryID.equals(getDeviceID());
							}
						}
					}
				}
				else {
					canAddProbes = true;
				}
			}
    }
    addButton.setEnabled(isEditable() && this.deviceID != null && canAddProbes);
    List<DeviceListEntry> selectedMemberProbes = getSelectedMemberProbes();
    // Remove needs an editable pane and at least one selected row that getSelectedMemberProbes
    // accepts.
    removeButton.setEnabled(isEditable() && selectedMemberProbes.size() > 0);
  }

  /**
   * All ids go into one GroupDevicesEdit for this map, created with false. Null entries are
   * skipped, and the edit is sent only when it reports itself significant.
   */
  private void removeMemberProbes(Iterable<DeviceListEntry> entries) {
  	GroupDevicesEdit edit = new GroupDevicesEdit(getMapID(), false);
  	for (DeviceListEntry entry: entries) {
  		if (entry != null) {
				edit.addDevice(entry.getID());
			}
  	}
  	if (edit.isSignificant()) {
			fireEdit(edit);
		}
  }

  /**
   * Each selected view row is converted to a model row before lookup. Rows are kept only if they
   * have a parent path, that path differs from their own id, and they are not this pane's device.
   * The result is an empty list when nothing qualifies.
   */
  private List<DeviceListEntry> getSelectedMemberProbes() {
    List<DeviceListEntry> members = new LinkedList<DeviceListEntry>();
    TableModel tableModel = memberList.getModel();
    if (tableModel instanceof CollectionTableModel) {
      CollectionTableModel model = (CollectionTableModel) tableModel;
      for (int row: memberList.getSelectedRows()) {
        if (row < model.getRowCount()) {
          DeviceListEntry entry = (DeviceListEntry) model.getRowValue(
          		memberList.convertRowIndexToModel(row));
          if (entry != null && entry.getPath() != null &&
          		!entry.getPath().equals(entry.getID()) &&
          		!entry.getID().equals(deviceID)) {
            members.add(entry);
          }
        }
      }
    }
    return members;
  }

  /**
   * Each edit is sent on its own, with a response listener whose title is the map's name and whose
   * status text is the edit's own error string. Nothing is sent while disconnected, and failures
   * show up only through that listener.
   */
  private void fireEdit(KaliEdit ... edits) {
    IMConnection conn = getConnection();
    if (conn != null && conn.isConnected()) {
    	for (KaliEdit edit: edits) {
				conn.sendEdit(edit, new KaliResponseListener(
						this,
						MapState.getMapState(getConnection(), getMapID()).getName(),
						edit.getErrorStatusString(),
						GUIResources.getText("errors", "This feature is not implemented in this version of the InterMapper server software.")));
			}
    }
  }

	/**
	 * Passed to waitUntilReadyToShow and possibly run off the event dispatch thread. In that case
	 * it posts itself again with invokeLater so that all dialog work happens on the event dispatch
	 * thread.
	 */
	private static class EditProbeDialogDisplayer implements Runnable {
		private final DeviceMemberProbesPane infoPane;
		private final EditProbeDialog editProbeDialog;

		EditProbeDialogDisplayer(DeviceMemberProbesPane pane, EditProbeDialog edit) {
			this.infoPane = pane;
			this.editProbeDialog = edit;
		}

		@Override
		public void run() {
			if (SwingUtilities.isEventDispatchThread()) {
				IMConnection server = infoPane.getConnection();
				if (server != null) {
					// When the server or the open map is missing, nothing is shown, but the dialog
					// is still disposed below.
					Map map = server.getOpenMapByID(infoPane.getMapID());
					if (map != null) {
						editProbeDialog.init(map, null);
						editProbeDialog.setTitle(GUIResources.getText("title", "Add Member Probe"));
						// The dialog is limited to the pane's own address, so the new probe
						// attaches to this device's address.
						editProbeDialog.initAddresses(Collections.singletonList(infoPane.getAddress()));
						WindowPositioner.placeNewWindow(editProbeDialog);
						WindowPositioner.setLocationRelativeTo(infoPane, editProbeDialog);
						editProbeDialog.setVisible(true);
						// wasCancelled is read right after setVisible returns, so the add happens
						// only when the user confirms.
						if (!editProbeDialog.wasCancelled()) {
							ProbeData probeData = editProbeDialog.getProbeData();
							// The probe's XML and the pane's device id go into the edit as its
							// parent, and the event goes through the map with the parent-change
							// listener, which may be null.
							DeviceAddEdit edit = new DeviceAddEdit(map, probeData.toXML(), infoPane.getDeviceID());
							edit.addDevice(infoPane.getAddress());
							if (edit.isSignificant()) {
								map.fireEdit(edit, infoPane.parentChangeListener);
							}
						}
					}
				}
				editProbeDialog.dispose();
			} else {
				SwingUtilities.invokeLater(this);
			}
		}
	}

  private static class MemberProbeList extends DetailedListModel<DeviceListEntry> {
    private final List<DeviceListEntry> members = new ArrayList<DeviceListEntry>(10);
    private Object parentID;

		MemberProbeList() {
			// does nothing
		}

    /**
     * Does nothing for a null parent. Otherwise it stores the parent id, attaches a
     * CollectionFilter to the source for later changes, and fills the list from the source's
     * current contents.
     */
    public void init(Object parent, ListModel model) {
      if (parent != null) {
        this.parentID = parent;
        model.addListDataListener(new CollectionFilter(this.parentID, this));
        init(model);
      }
    }

    @Override
		public int getSize() {
      return this.members.size();
    }

    @Override
		public DeviceListEntry getElementAt(int index) {
      return this.members.get(index);
    }

    @Override
		public int indexOf(DeviceListEntry value) {
    	return this.members.indexOf(value);
    }

    @Override
		public Iterator<DeviceListEntry> iterator() {
    	return this.members.iterator();
    }

    /**
     * When the list holds only the parent placeholder and a different entry arrives, the
     * placeholder is removed first and the newcomer goes in at index 0. Example: members [P],
     * parent P, adding M fires a removal at 0 and then an addition at 0. Null entries and entries
     * whose id equals their path are never added.
     */
    protected void add(DeviceListEntry entry) {
      int index = this.members.size();
			if (index == 1) {
				DeviceListEntry oldEntry = this.members.get(0);
				if (this.parentID.equals(oldEntry.getID()) &&
						!this.parentID.equals(entry.getID())) {
					this.members.remove(0);
					fireIntervalRemoved(this, 0, 0,
							new DeviceListEntry[] { oldEntry });
					index = 0;
				}
			}
      if (entry != null &&
          (entry.getID() == null || !entry.getID().equals(entry.getPath())) &&
          this.members.add(entry)) {
        fireIntervalAdded(this, index, index,
        		new DeviceListEntry[] { entry });
      }
    }

    /**
     * The index is taken before removal so the event reports the entry's old position; an absent
     * entry fires nothing.
     */
    protected void remove(DeviceListEntry entry) {
      int index = this.members.indexOf(entry);
			if (index >= 0 && this.members.remove(entry)) {
        fireIntervalRemoved(this, index, index,
						new DeviceListEntry[] { entry });
      }
    }

    /**
     * An entry stays or is added when it belongs under the parent (path equals parent id, not the
     * parent itself), or when it is the parent and the list is empty or holds only that parent.
     * Any other entry is removed if present. Example: a member moved to another parent is dropped,
     * and the parent's update while real members exist removes nothing.
     */
    protected void update(DeviceListEntry entry) {
			boolean isParentEntry = this.parentID.equals(entry.getID());
      if ((isParentEntry &&
					(this.members.size() == 0 ||
							(this.members.size() == 1 &&
									isParentEntry &&
									this.members.contains(entry)))) ||
					(this.parentID.equals(entry.getPath()) && !isParentEntry)) {
        // An entry already present is reported as changed in place; a new one goes through add so
        // the placeholder rule applies.
        int index = this.members.indexOf(entry);
        if (index >= 0) {
          fireContentsChanged(this, index, index,
              new DeviceListEntry[] { entry });
        }
        else {
          add(entry);
        }
      }
      else {
        remove(entry);
      }
    }

    /**
     * Rebuilds the list from the source and then reports the difference as events. The backward
     * scan stops at the first entry that has a vertex id, so only the trailing run of entries
     * without one is searched for members, and members end up in reverse source order.
     */
    protected void init(ListModel model) {
      int oldCount = this.members.size();
      DeviceListEntry[] oldEntries = this.members.toArray(
          new DeviceListEntry[this.members.size()]);
      this.members.clear();
      int len = model.getSize();
      DeviceListEntry parentEntry = null;
      for (int i = len-1; i >= 0; i--) {
        DeviceListEntry entry = (DeviceListEntry) model.getElementAt(i);
        if (this.parentID.equals(entry.getID())) {
          parentEntry = entry;
        }
        else if (entry.getVertexID() != null) {
        	i = -1;  // exit for loop
				}
        else if (this.parentID.equals(entry.getPath())) {
        	this.members.add(entry);
				}
      }
      // With no members, the parent entry becomes the only row; it is searched for across the
      // whole source if the backward scan did not find it, and it is left out when its own path
      // equals the parent id.
      if (this.members.size() == 0) {
        if (parentEntry == null) {
          for (int i = 0; parentEntry == null && i < len; i++) {
            DeviceListEntry entry = (DeviceListEntry) model.getElementAt(i);
            if (this.parentID.equals(entry.getID())) {
              parentEntry = entry;
            }
          }
        }
        if (parentEntry != null && !this.parentID.equals(parentEntry.getPath())) {
          this.members.add(parentEntry);
        }
      }
      // Growth fires an addition for the new tail, shrinkage fires a removal of the old tail with
      // the old entries, and the common prefix is then reported as changed. Example: 3 to 5 adds
      // 3..4 and changes 0..2; 5 to 2 removes 2..4 and changes 0..1; 4 to 4 changes 0..3; 0 to 0
      // fires nothing.
      int newCount = this.members.size();
      int changeCount;
      if (newCount > oldCount) {
        changeCount = oldCount;
        DeviceListEntry[] entryArray = this.members.subList(
						changeCount, newCount).toArray(
						new DeviceListEntry[newCount-changeCount]);
        fireIntervalAdded(this, changeCount, newCount-1, entryArray);
      }
      else if (newCount < oldCount) {
        changeCount = newCount;
        DeviceListEntry[] entryArray = new DeviceListEntry[oldCount-newCount];
        System.arraycopy(oldEntries, newCount, entryArray, 0, entryArray.length);
        fireIntervalRemoved(this, newCount, oldCount-1, entryArray);
      }
      else {
        changeCount = oldCount;
      }
      if (changeCount > 0) {
      	DeviceListEntry[] entryArray = this.members.subList(
						0, changeCount).toArray(
						new DeviceListEntry[changeCount]);
        fireContentsChanged(this, 0, changeCount-1, entryArray);
      }
    }
  }

  /**
   * Listens to the shared device list for one member list. The member list is held only weakly, so
   * a replaced list can be collected, and once it is gone the filter removes itself from the
   * source on the next event.
   */
  private static class CollectionFilter implements ListDataListener {
    private final Object parentID;
    private final Reference<MemberProbeList> modelRef;

    CollectionFilter(Object ID, MemberProbeList model) {
      this.parentID = ID;
      this.modelRef = new WeakReference<MemberProbeList>(model);
    }

    @Override
		public void intervalAdded(ListDataEvent e) {
      ListModel source = (ListModel) e.getSource();
      MemberProbeList model = this.modelRef.get();
			if (model != null) {
				if (source != null) {
					// Only entries whose path is the parent id are passed on. An index beyond the
					// source size is logged with the event and the source size before the lookup.
					for (int i=e.getIndex0(); i<=e.getIndex1(); i++) {
						if (i >= source.getSize()) {
							CDebug.warn("DeviceInfoWindow",
									"intervalAdded event: " + e);
							CDebug.warn("DeviceInfoWindow",
									"source ListModel size: " + source.getSize());
						}
						DeviceListEntry entry = (DeviceListEntry)
		    					source.getElementAt(i);
						if (this.parentID.equals(entry.getPath())) {
							model.add(entry);
						}
					}
				}
			} else {
				source.removeListDataListener(this);
			}
    }

    @Override
		public void intervalRemoved(ListDataEvent e) {
      ListModel source = (ListModel) e.getSource();
			MemberProbeList model = this.modelRef.get();
			if (model != null) {
				// A DetailedListEvent carries the removed entries, so they are removed one by one.
				// A plain event carries no entries, so the member list is rebuilt from the source.
				if (e instanceof DetailedListEvent) {
					DeviceListEntry[] entries = (DeviceListEntry[])
							((DetailedListEvent) e).getEntries();
					for (DeviceListEntry entrie : entries) {
						model.remove(entrie);
					}
				} else if (source != null) {
					model.init(source);
				}
			} else {
				source.removeListDataListener(this);
			}

    }

    @Override
		public void contentsChanged(ListDataEvent e) {
      ListModel source = (ListModel) e.getSource();
      MemberProbeList model = this.modelRef.get();
			if (model != null) {
				if (source != null) {
					// Each changed entry is checked again by update, which may refresh it, add it
					// or drop it depending on its current path.
					for (int i=e.getIndex0(); i<=e.getIndex1(); i++) {
						DeviceListEntry entry = (DeviceListEntry)
								source.getElementAt(i);
						model.update(entry);
					}
				}
			} else {
				source.removeListDataListener(this);
			}
    }
  }

  /**
   * checkModels runs right in the constructor and then detaches and clears both weak references.
   * The member list is therefore filled once from the source's current contents, and later changes
   * reach it through the CollectionFilter that init attaches. With a null device id nothing is
   * registered.
   */
  private static class DeviceListInitializer implements ListDataListener {
    private final WeakReference<DeviceSubList> listModelRef;
    private final WeakReference<MemberProbeList> memberModelRef;
    private final Object parentDeviceID;

    DeviceListInitializer(DeviceSubList lmodel, MemberProbeList mmodel, Object dID) {
      this.listModelRef = new WeakReference<DeviceSubList>(lmodel);
      this.memberModelRef = new WeakReference<MemberProbeList>(mmodel);
      this.parentDeviceID = dID;
			if (this.parentDeviceID != null) {
	      lmodel.addListDataListener(this);
	      checkModels();
      }
    }

    @Override
		public void intervalAdded(ListDataEvent e) {
      checkModels();
    }

    @Override
		public void intervalRemoved(ListDataEvent e) {
      checkModels();
    }

    @Override
		public void contentsChanged(ListDataEvent e) {
      checkModels();
    }

    /**
     * Only the first call can do any work, because it clears both references whatever the outcome.
     */
    private void checkModels() {
      DeviceSubList listModel = this.listModelRef.get();
      MemberProbeList memberModel = this.memberModelRef.get();
      if (this.parentDeviceID != null &&
						listModel != null && memberModel != null) {
        memberModel.init(this.parentDeviceID, listModel);
      }
			if (listModel != null) {
				listModel.removeListDataListener(this);
			}
			this.memberModelRef.clear();
			this.listModelRef.clear();
    }
  }

  /**
   * Shows a MemberProbeList as table rows through ListTableModel, whose getValueAt gives the row's
   * entry; the overrides here derive the column values from it. The governor id is kept here and
   * sent to the server, and previousGovernor allows one step of rollback when the server rejects
   * the change.
   */
  private static class CollectionTableModel extends ListTableModel
  implements KaliEventListener {
    public static final int GOVERNOR_COLUMN = 0;
    public static final int STATUS_COLUMN = 1;
    public static final int NAME_COLUMN = 2;
    public static final int PROBE_COLUMN = 3;
    public static final int POLL_INTERVAL_COLUMN = 4;

    /**
     * The governor and status headers are a single space;
     * CollectionTable.createDefaultColumnsFromModel replaces those blank column identifiers with
     * localized names.
     */
    protected static final String[] COLUMN_NAMES = new String[5];
    static {
      COLUMN_NAMES[GOVERNOR_COLUMN] = " ";
      COLUMN_NAMES[STATUS_COLUMN] = " ";
      COLUMN_NAMES[NAME_COLUMN] = GUIResources.getText("column", "Name");
      COLUMN_NAMES[PROBE_COLUMN] = GUIResources.getText("column", "Probe Type");
      COLUMN_NAMES[POLL_INTERVAL_COLUMN] = GUIResources.getText("column", "Poll Interval");
    }

    private final Object mapID;
    private final Object vertexID;
    private final IMConnection connection;
    private Object governor;
    private Object previousGovernor;

    CollectionTableModel(Object map, Object vertex, IMConnection conn, ListModel listmodel) {
      super(listmodel);
      this.mapID = map;
      this.vertexID = vertex;
      this.connection = conn;
    }

    @Override
		public int getColumnCount() {
      return COLUMN_NAMES.length;
    }

    @Override
		public String getColumnName(int column) {
      return COLUMN_NAMES[column];
    }

    /**
     * These classes pick the renderers and editors set up in CollectionTable: Boolean gets the
     * governor checkbox, Short the status renderer, String the text renderer, and Integer the poll
     * interval renderer and combo editor.
     */
    @Override
		public Class<?> getColumnClass(int column) {
      Class<?> clazz;
      switch (column) {
      case GOVERNOR_COLUMN:
        clazz = Boolean.class;
        break;
      case STATUS_COLUMN:
        clazz = Short.class;
        break;
      case NAME_COLUMN:
        clazz = String.class;
        break;
      case PROBE_COLUMN:
        clazz = String.class;
        break;
      case POLL_INTERVAL_COLUMN:
        clazz = Integer.class;
        break;
      default:
        clazz = String.class;
        break;
      }
      return clazz;
    }

    /**
     * In the governor column, connection state decides, except when there is exactly one row. Then
     * that row must be a real member (path set and different from its id), whatever the
     * connection. Of the other columns only poll interval is editable, and it does not depend on
     * the connection; commitChanges checks the connection before sending.
     */
    @Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
      boolean editable = (this.connection != null && this.connection.isConnected());
      if (columnIndex == GOVERNOR_COLUMN) {
        if (getRowCount() == 1 && rowIndex == 0) {
          DeviceListEntry device = (DeviceListEntry) getRowValue(0);
          editable = (device != null && device.getPath() != null &&
              !device.getPath().equals(device.getID()));
        }
      }
      else {
        editable = (columnIndex == POLL_INTERVAL_COLUMN);
      }
      return editable;
    }

    /**
     * An acknowledged status s is shown as -(s+1), so acknowledged status 2 reads -3 and status 0
     * reads -1; StatusComparator and StatusRenderer receive this encoded value.
     */
    @Override
		public Object getValueAt(int rowIndex, int columnIndex) {
      DeviceListEntry entry = (DeviceListEntry) super.getValueAt(rowIndex, columnIndex);
      Object value;
      switch (columnIndex) {
      case GOVERNOR_COLUMN:
        value = Boolean.valueOf(isGovernor(entry));
        break;
      case STATUS_COLUMN:
        int status = entry.getStatus();
        if (entry.isAcked()) {
          status = -(status+1);
        }
        value = Integer.valueOf(status);
        break;
      case NAME_COLUMN:
        value = entry.getName();
        break;
      case PROBE_COLUMN:
        value = entry.getProbe();
        break;
      case POLL_INTERVAL_COLUMN:
        value = entry.getPollInterval();
        break;
      default:
        value = null;
        break;
      }
      return value;
    }

    /**
     * Only the governor column is handled here; poll interval edits reach the server from
     * CollectionTable.commitChanges. Checking a non-governor member makes it governor locally and
     * then sends its id as "collection.governor" for this vertex. Unchecking the current governor
     * clears it and sends null. Entries without a path, or whose path equals their id, are
     * ignored.
     */
    @Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
      if (columnIndex == GOVERNOR_COLUMN &&
          this.connection != null && this.connection.isConnected()) {
        boolean newGovernor = Boolean.TRUE.equals(aValue);
        DeviceListEntry entry = (DeviceListEntry)
            super.getValueAt(rowIndex, columnIndex);
				if (entry.getPath() != null &&
						!entry.getPath().equals(entry.getID())) {
          boolean wasGovernor = isGovernor(entry);
          if (newGovernor) {
            setGovernor(entry.getID());
            if (!wasGovernor && isGovernor(entry)) {
            	String value;
            	if (entry.getID() != null) {
            		value = entry.getID().toString();
							}
            	else {
								value = null;
							}
              StringBuilder xmlData = new StringBuilder(32);
              // The vertex list uses the same trailing-comma form as commitChanges; for vertex 42
              // it is "<vertices>42,</vertices>".
              xmlData.append("<vertices>").
                append(this.vertexID).append(",</vertices>");
              this.connection.setAttribute(this.mapID, xmlData, "collection.governor", value, this);
            }
          }
          else if (wasGovernor) {
            setGovernor(null);
						if (!isGovernor(entry)) {
							StringBuilder xmlData = new StringBuilder(32);
							xmlData.append("<vertices>").
									append(this.vertexID).append(",</vertices>");
							this.connection.setAttribute(this.mapID, xmlData, "collection.governor", null, this);
						}
          }
        }
      }
    }

    /**
     * Column 0 is passed only because getValueAt takes a column; callers cast the result to
     * DeviceListEntry.
     */
    public Object getRowValue(int row) {
      return super.getValueAt(row, 0);
    }

    /**
     * Ids are compared by reference, so an equal but separate id object still counts as a change.
     * The old value is saved in previousGovernor before it is replaced. Only rows that are found
     * get a cell update: the old governor's row and then the new one's.
     */
    public void setGovernor(Object govID) {
      if (govID != this.governor) {
        int oldRow = -1;
        if (this.governor != null) {
          oldRow = getRowForDeviceID(this.governor);
        }
        this.previousGovernor = this.governor;
        this.governor = govID;
        if (oldRow >= 0) {
          fireTableCellUpdated(oldRow, GOVERNOR_COLUMN);
        }
        if (this.governor != null) {
          int row = getRowForDeviceID(this.governor);
          if (row >= 0) {
            fireTableCellUpdated(row, GOVERNOR_COLUMN);
          }
        }
      }
    }

    /**
     * Any non-OK reply to a governor change puts previousGovernor back. Only one step is kept, so
     * after A to B to C and a failed C the governor reverts to B.
     */
    @Override
		public void handleKaliResponse(KaliResponse evt) {
      if (evt.getResponseCode() != KaliResponse.OK) {
			  setGovernor(this.previousGovernor);
      }
    }

    @Override
		public void handleKaliUpdate(KaliUpdate evt) {
      // does nothing
    }

    /**
     * Linear scan in model order; returns -1 for a null id or when no row matches.
     */
    private int getRowForDeviceID(Object deviceID) {
      if (deviceID != null) {
        int numRows = getRowCount();
        for (int i=0; i<numRows; i++) {
          DeviceListEntry entry = (DeviceListEntry)
              getRowValue(i);
          if (entry != null && deviceID.equals(entry.getID())) {
            return i;
          }
        }
      }
      return -1;
    }

    private boolean isGovernor(DeviceListEntry entry) {
      return (this.governor != null &&
          this.governor.equals(entry.getID()));
    }
  }

	/**
	 * JTable of member probes with its own renderers, editors, fixed-width status and governor
	 * columns, and a default sort. Poll interval edits go to the server from here.
	 */
	private static class CollectionTable extends GenericTableList {
  	private final DeviceMemberProbesPane infoPane;
		private TableColumn governorColumn;

		CollectionTable(DeviceMemberProbesPane pane) {
			this.infoPane = pane;
		}

		/**
		 * JTable's constructor calls this before the subclass constructor assigns infoPane, so
		 * nothing here may use infoPane.
		 */
		@Override
		protected void initializeLocalVars() {
			super.initializeLocalVars();
			setDefaultRenderer(String.class, new DeviceListTable.TextTableCellRenderer());
			setDefaultRenderer(Short.class, new DeviceListTable.StatusRenderer());
			setDefaultRenderer(Boolean.class, new GovernorRenderer());
			setDefaultRenderer(Integer.class, new DeviceListTable.PollIntervalRenderer());
			// The governor editor is a checkbox drawn with the placeholder and governor icons and
			// a darkened governor icon while pressed; DefaultCellEditor turns its state into the
			// Boolean given to setValueAt.
			JCheckBox governorButton = new JCheckBox();
			governorButton.setHorizontalAlignment(SwingConstants.CENTER);
			governorButton.setIcon(GovernorRenderer.PLACEHOLDER_ICON);
			governorButton.setSelectedIcon(GovernorRenderer.GOVERNOR_ICON);
			Image img = ((ImageIcon) GovernorRenderer.GOVERNOR_ICON).getImage();
    	governorButton.setPressedIcon(new ImageIcon(DarkFilter.createDarkenedImage(img)));
			governorButton.setOpaque(true);
			setDefaultEditor(Boolean.class, new DefaultCellEditor(governorButton));
			// The poll interval editor is a combo offering every value in
			// PollInterval.ALL_POLL_INTERVALS.
			GenericComboBox comboEditor = new GenericComboBox(PollInterval.ALL_POLL_INTERVALS);
			comboEditor.setUseSeparator(true);
			comboEditor.setUI(GenericComboBox.createPlacardUI(comboEditor));
			setDefaultEditor(Integer.class, new DeviceListTable.PollIntervalEditor(comboEditor));
			setDataConverter(new DeviceListTable.DeviceTableDataConverter());
			setGridColor(Color.lightGray);
			setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		}

		/**
		 * Horizontal grid lines are shown only when row striping is off.
		 */
		@Override
		public void setRowStriping(boolean b) {
			super.setRowStriping(b);
			setShowHorizontalLines(!isRowStriping());
		}

		/**
		 * Disabling also clears the selection, and the selection listeners of the actions then
		 * disable the selection-dependent actions.
		 */
		@Override
		public void setEnabled(boolean b) {
			super.setEnabled(b);
			if (isEnabled()) {
				setForeground(UIManager.getColor("List.foreground"));
			}
			else {
				clearSelection();
				setForeground(Color.gray);
			}
		}

		/**
		 * Comparators follow model column order: Boolean for the governor, StatusComparator for
		 * status, strings for name, probe type and poll interval. Each new model resets the sort
		 * to probe type ascending. Column widths are set only when columns exist.
		 */
		@Override
		public void setModel(TableModel model) {
			super.setModel(model);
			setColumnComparators(new Comparator[] {
					BooleanComparator.INSTANCE,
					new DeviceListTable.StatusComparator(),
					StringComparator.INSTANCE,
					StringComparator.INSTANCE,
					StringComparator.INSTANCE
			});
			RowSorter<?> sorter = getRowSorter();
			if (sorter != null) {
				List<RowSorter.SortKey> defSortKeys = new ArrayList<RowSorter.SortKey>();
				defSortKeys.add(new RowSorter.SortKey(CollectionTableModel.PROBE_COLUMN,
						SortOrder.ASCENDING));
				sorter.setSortKeys(defSortKeys);
			}
			if (getColumnCount() > 0) {
				initColumnWidths();
			}
		}

		/**
		 * View indexes are looked up because columns may have been moved. Blank status and
		 * governor identifiers get localized names, and the governor column is remembered for the
		 * fixed sizing in initColumnWidths.
		 */
		@Override
		public void createDefaultColumnsFromModel() {
			super.createDefaultColumnsFromModel();
			TableColumnModel colModel = getColumnModel();
			if (colModel != null) {
				TableColumn column;
				int index = convertColumnIndexToView(CollectionTableModel.STATUS_COLUMN);
				if (index >= 0 && index < colModel.getColumnCount()) {
					column = colModel.getColumn(index);
					if (column != null) {
						Object columnID = column.getIdentifier();
						if (columnID == null || "".equals(columnID) || " ".equals(columnID)) {
							column.setIdentifier(GUIResources.getText("column", "Status"));
						}
					}
				}
				index = convertColumnIndexToView(CollectionTableModel.GOVERNOR_COLUMN);
				if (index >= 0 && index < colModel.getColumnCount()) {
					column = colModel.getColumn(index);
					if (column != null) {
						this.governorColumn = column;
						Object columnID = column.getIdentifier();
						if (columnID == null || "".equals(columnID) || " ".equals(columnID)) {
							column.setIdentifier(GUIResources.getText("column", "Control Probe"));
						}
					}
				}
			}
		}

		public void setGovernor(Object govID) {
			TableModel model = getModel();
			if (model instanceof CollectionTableModel) {
				((CollectionTableModel) model).setGovernor(govID);
			}
		}

		/**
		 * Fixes the status and governor columns to their renderer's preferred width and makes them
		 * non-resizable. defaultRenderersByColumnClass is null until JTable's own setup creates
		 * the default renderers, which is what the null checks guard against when this runs early
		 * from setModel.
		 */
		protected void initColumnWidths() {
			TableColumnModel colModel = getColumnModel();
			// The model index is used as the view index here, which matches the column order right
			// after the columns are created.
			TableColumn column = colModel.getColumn(
					CollectionTableModel.STATUS_COLUMN);
			if (column != null) {
				column.setResizable(false);
				if (this.defaultRenderersByColumnClass != null) {
					TableCellRenderer renderer =
							getDefaultRenderer(Short.class);
					if (renderer instanceof Component) {
						Dimension size = ((Component) renderer).getPreferredSize();
						column.setPreferredWidth(size.width);
						column.setWidth(size.width);
						column.setMinWidth(size.width);
						column.setMaxWidth(size.width);
					}
				}
			}
			column = this.governorColumn;
			if (column != null) {
				column.setResizable(false);
				if (this.defaultRenderersByColumnClass != null) {
					TableCellRenderer renderer =
							getDefaultRenderer(Boolean.class);
					if (renderer instanceof Component) {
						Dimension size = ((Component) renderer).getPreferredSize();
						column.setPreferredWidth(size.width);
						column.setWidth(size.width);
						column.setMinWidth(size.width);
						column.setMaxWidth(size.width);
					}
				}
			}
			getTableHeader().setColumnModel(colModel);
		}

		/**
		 * The row's entry is read before the value is passed down. The server is updated only when
		 * this call comes from the active editor on that same cell of an enabled table, so
		 * setValueAt called directly only updates the model.
		 */
		@Override
		public void setValueAt(Object aValue, int row, int column) {
			if (row >= 0 && row < getRowCount()) {
				boolean isEditing = isEditing();
				int rowBeingEdited = getEditingRow();
				int columnBeingEdited = getEditingColumn();
				CollectionTableModel model = (CollectionTableModel) getModel();
				DeviceListEntry changedEntry = (DeviceListEntry)
						model.getRowValue(convertRowIndexToModel(row));
				super.setValueAt(aValue, row, column);
				if (isEnabled() && isEditing && row == rowBeingEdited && column == columnBeingEdited) {
					commitChanges(aValue, changedEntry, convertColumnIndexToModel(column));
				}
			} else {
				CDebug.warn(this.getClass().getSimpleName(),
						"Attempted to set value for nonexistant row: "
								+ "0 <= " + row + " < " + getRowCount());
			}
		}

		/**
		 * Sends the edited poll interval for one device on this pane's map, using the vertex id
		 * when present and the device id otherwise. A PollInterval is reduced to its interval, and
		 * null sends null. Example: id 42 gives "<vertices>42,</vertices>". Other columns send
		 * nothing, and a disconnected server only gives a warning and error feedback.
		 */
		protected void commitChanges(Object aValue, DeviceListEntry device, int column) {
		// build map of IDs to XML by map
			java.util.Map<Object, StringBuilder> devicesByMap = new HashMap<Object, StringBuilder>(4);
			Object id = device.getVertexID();
			if (id == null) {
				id = device.getID();
			}
			StringBuilder idList = new StringBuilder(16);
			idList.append(id).append(',');
			devicesByMap.put(this.infoPane.getMapID(), idList);
			if (devicesByMap.size() > 0) {
				if (column == CollectionTableModel.POLL_INTERVAL_COLUMN) {
					Object pollInterval;
					if (aValue instanceof PollInterval) {
						pollInterval = ((PollInterval) aValue).getInterval();
					}
					else {
						pollInterval = aValue;
					}
					IMConnection connection = this.infoPane.getConnection();
					if (connection != null && connection.isConnected()) {
						String pollStr = (pollInterval != null ?
								pollInterval.toString() : null);
						StringBuilder xml = new StringBuilder(128);
						xml.append("<vertices>");
						int len = xml.length();
						for (java.util.Map.Entry<?, ?> entry: devicesByMap.entrySet()) {
							Object mapID = entry.getKey();
							// The buffer goes back to just the opening tag before each map's id
							// list is appended.
							xml.setLength(len);
							xml.append(entry.getValue());
							xml.append("</vertices>");
							connection.setAttribute(mapID, xml.toString(), "pollinterval", pollStr,
									new KaliResponseListener(this,
											GUIResources.getText("errors", "Set Poll Interval Failed"),
											GUIResources.getText("errors", "Unable to set device poll interval."),
											GUIResources.getText("errors",
													"This feature is not implemented in this version of the InterMapper server software.")));
						}
					}
					else {
						CDebug.warn(this.getClass().getSimpleName(), "Connection is not connected.");
						CDebug.provideErrorFeedback(this);
					}
				}
			}
		}
  }

  /**
   * Shows the governor flag as an icon. The placeholder is a brightened, 75 percent gray copy of
   * the governor icon, made once in the static block.
   */
  private static class GovernorRenderer extends DefaultTableListRenderer {
		public static final Icon GOVERNOR_ICON = Vertex2DShape.REFERENCE_ICON;
    public static final Icon PLACEHOLDER_ICON;
    static {
      Icon governorIcon = GOVERNOR_ICON;
      Image img = ((ImageIcon) governorIcon).getImage();
      ImageProducer prod = new FilteredImageSource(img.getSource(),
          new GrayFilter(true, 75));
      PLACEHOLDER_ICON = new ImageIcon(Toolkit.getDefaultToolkit()
          .createImage(prod));
    }

    public GovernorRenderer() {
      super();
      setIcon(GOVERNOR_ICON);
      setHorizontalAlignment(CENTER);
    }

    /**
     * The renderer's enabled state follows the table's editability, which decides the disabled
     * icon and the tooltip chosen in setValue.
     */
    @Override
		public Component getTableCellRendererComponent(JTable table,
          Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      Component c = super.getTableCellRendererComponent(table, value, isSelected,
            hasFocus, row, column);
      c.setEnabled(((JTableList) table).isEditable());
      return c;
    }

    /**
     * A true value shows the governor icon even when disabled, with a tooltip to clear it or a
     * plain label. False shows the placeholder, with no disabled icon and a "set" tooltip only
     * when enabled.
     */
    @Override
		protected void setValue(Object value) {
    	String tooltip;
      if (value != null && ((Boolean) value).booleanValue()) {
        setIcon(GOVERNOR_ICON);
				setDisabledIcon(getIcon());
        if (isEnabled()) {
        	tooltip = GUIResources.getText("tooltip", "Clear control probe");
        }
        else {
        	tooltip = GUIResources.getText("tooltip", "The control probe");
        }
      }
      else {
        setIcon(PLACEHOLDER_ICON);
        setDisabledIcon(null);
        if (isEnabled()) {
        	tooltip = GUIResources.getText("tooltip", "Set control probe");
        }
        else {
        	tooltip = null;
        }
      }
      setToolTipText(tooltip);
    }
  }

	/**
	 * Drags selected rows out as a DeviceListEntry array under a data flavor tied to this map, and
	 * accepts drops of that flavor by grouping the dropped devices under the pane's device. The
	 * cached flavor and transferable exist only for the length of one drag.
	 */
	protected static class MemberListDnDHandler
	implements DragGestureListener, DropTargetListener, DragSourceListener {
		private final DeviceMemberProbesPane probesPane;
		private DataFlavor deviceFlavor;
		private Transferable transferable;

		/**
		 * If the drag recognizer cannot be created, the failure is only logged and the table still
		 * accepts drops.
		 */
		MemberListDnDHandler(DeviceMemberProbesPane win) {
			this.probesPane = win;
			CollectionTable table = getTable();
			DragSource dragSource;
			try {
				dragSource = DragSource.getDefaultDragSource();
				dragSource.createDefaultDragGestureRecognizer(table,
						DnDConstants.ACTION_MOVE, this);
			} catch (RuntimeException err) {
				CDebug.warn("DeviceInfoWindow", "Could not initialize Member Probe drag-and-drop handler.", err);
			}
			new DropTarget(table, this);
		}

    /**
     * Drops are accepted only on an editable table with a known device id and the current map's
     * flavor. The two overloads exist because the drag and drop event types declare
     * isDataFlavorSupported separately.
     */
    public boolean isDropSupported(DropTargetDragEvent e) {
    	DataFlavor flavor = getDataFlavor();
      return (getTable().isEditable() &&
					this.probesPane.getDeviceID() != null &&
					flavor != null && e.isDataFlavorSupported(flavor));
    }

    public boolean isDropSupported(DropTargetDropEvent e) {
    	DataFlavor flavor = getDataFlavor();
      return (getTable().isEditable() &&
					this.probesPane.getDeviceID() != null &&
					flavor != null && e.isDataFlavorSupported(flavor));
    }

		/**
		 * Resets the flavor so it is built again for the current map, ignores gestures made with
		 * the middle or right button, and ends any cell edit before reading the selection. The
		 * drag image is taken from the probe type column; without an image the hotspot is passed
		 * as null.
		 */
		@Override
		public void dragGestureRecognized(DragGestureEvent e) {
			this.deviceFlavor = null;
			InputEvent inputEvent = e.getTriggerEvent();
			if ((inputEvent == null || (inputEvent.getModifiersEx() &
					(InputEvent.BUTTON2_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK)) == 0)) {
				Component comp = e.getComponent();
				if (comp instanceof CollectionTable) {
					CollectionTable table = (CollectionTable) comp;
					table.removeEditor();
					if (!table.isEditing() && table.getSelectedRowCount() > 0) {
						int[] selectedRows = table.getSelectedRows();
						if (selectedRows != null && selectedRows.length > 0) {
							DeviceListEntry[] entries = getEntries(selectedRows);
							if (entries != null && entries.length > 0) {
								this.transferable = createTransferable(entries, getDataFlavor());
								int nameColumn = table.convertColumnIndexToView(CollectionTableModel.PROBE_COLUMN);
								Point hotspot = new Point(e.getDragOrigin());
								Image dragImage = JTableList.getDragImage(table,
										selectedRows, nameColumn, nameColumn, hotspot,
										null);
								if (dragImage == null) {
									hotspot = null;
								}
								try {
									e.getDragSource().startDrag(e, null, dragImage,
											hotspot, this.transferable, this);
								} catch (InvalidDnDOperationException err) {
									// drag could not be started; ignore
								}
							}
						}
					}
				}
			}
		}

		/**
		 * Clears the per-drag transferable and cached flavor whether or not the drop succeeded.
		 */
		@Override
		public void dragDropEnd(DragSourceDropEvent dsde) {
			DeviceMemberProbesPane.MemberListDnDHandler.this.transferable = null;
			DeviceMemberProbesPane.MemberListDnDHandler.this.deviceFlavor = null;
		}

		@Override
		public void dragEnter(DragSourceDragEvent dsde) {
			dragOver(dsde);
		}

		/**
		 * Outside the Mac, the source cursor shows drop or no-drop depending on whether the
		 * dragged data supports the current map's flavor.
		 */
		@Override
		public void dragOver(DragSourceDragEvent dsde) {
			JTable table = getTable();
			table.removeEditor();
			if (!CUtils.isMac) {
				DragSourceContext dsc = dsde.getDragSourceContext();
				Cursor cursor = DragSource.DefaultMoveNoDrop;
				if (this.transferable != null &&
						this.transferable.isDataFlavorSupported(getDataFlavor())) {
					cursor = DragSource.DefaultMoveDrop;
				}
				dsc.setCursor(cursor);
			}
		}

		@Override
		public void dropActionChanged(DragSourceDragEvent dsde) {
			// does nothing
		}

		@Override
		public void dragExit(DragSourceEvent dsde) {
			if (!CUtils.isMac) {
				DragSourceContext dsc = dsde.getDragSourceContext();
				dsc.setCursor(DragSource.DefaultMoveNoDrop);
			}
		}

		@Override
		public void dragEnter(DropTargetDragEvent e) {
			dragOver(e);
		}

		/**
		 * On the Mac, clears the cursor set in dragOver; drop also calls this from its finally
		 * block.
		 */
		@Override
		public void dragExit(DropTargetEvent e) {
			if (CUtils.isMac) {
				Component comp = e.getDropTargetContext().getComponent();
				comp.setCursor(null);
			}
		}

		/**
		 * Accepts a move only when isDropSupported holds; on the Mac the table also takes focus
		 * and shows the drop cursor.
		 */
		@Override
		public void dragOver(DropTargetDragEvent e) {
			Component comp = e.getDropTargetContext().getComponent();
			if (isDropSupported(e)) {
				if (CUtils.isMac) {
					comp.requestFocus();
					comp.setCursor(DragSource.DefaultMoveDrop);
				}
				e.acceptDrag(DnDConstants.ACTION_MOVE);
			}
			else {
				e.rejectDrag();
				if (CUtils.isMac) {
					comp.setCursor(null);
				}
			}
		}

		@Override
		public void dropActionChanged(DropTargetDragEvent e) {
			// does nothing
		}

		/**
		 * Skips null entries and null ids, the pane's own device and entries already under it.
		 * Example: parent P with dropped A (path P) and B (path X) gives [P, B] after the parent
		 * is put first. A read-only pane gives error feedback. An accepted drop counts as a
		 * success even when nothing remains to group.
		 */
		@Override
		public void drop(DropTargetDropEvent e) {
			boolean success = false;
			CollectionTable table = getTable();
			table.removeEditor();
			try {
				if (isDropSupported(e)) {
					e.acceptDrop(DnDConstants.ACTION_MOVE);
					Transferable tr = e.getTransferable();
					TreeListEntry[] entries =
							(TreeListEntry[]) tr.getTransferData(getDataFlavor());
					Object parentID = this.probesPane.getDeviceID();
					List<Object> deviceIDs = new LinkedList<Object>();
					for (TreeListEntry movedEntry: entries) {
						if (movedEntry != null) {
							Object deviceID = movedEntry.getID();
							if (deviceID != null && !deviceID.equals(parentID)) {
								Object oldParentID = movedEntry.getPath();
								if (oldParentID == null || !oldParentID.equals(parentID)) {
									deviceIDs.add(deviceID);
								}
							}
						}
					}
					if (deviceIDs.size() > 0) {
						if (this.probesPane.isEditable()) {
							IMConnection server = this.probesPane.getConnection();
							if (server != null) {
								Map map = server.getOpenMapByID(this.probesPane.getMapID());
								if (map != null) {
									deviceIDs.add(0, parentID);
									GroupDevicesAction.groupDevices(table,
											deviceIDs, null, new GroupDevicesEdit(map, true),
											map, server);
								}
							}
						}
						else {
							CDebug.provideErrorFeedback(table);
						}
					}
					success = true;
				}
				else {
					e.rejectDrop();
				}
			} catch (IOException io) {
				io.printStackTrace();
				e.rejectDrop();
			} catch (UnsupportedFlavorException ufe) {
				ufe.printStackTrace();
				e.rejectDrop();
			} finally {
				// Runs on every path so the drop source always learns the result and the Mac
				// cursor is reset.
				e.dropComplete(success);
				dragExit(e);
			}
		}

    private CollectionTable getTable() {
      return this.probesPane.memberList;
    }

    /**
     * The flavor is cached and rebuilt when its "map" parameter no longer matches the pane's map
     * id; for map 7 the MIME type ends in "map=7".
     */
    private DataFlavor getDataFlavor() {
      Object mapID = this.probesPane.getMapID();
    	if (this.deviceFlavor != null) {
    		String id = deviceFlavor.getParameter("map");
    		if (id == null || !mapID.equals(id)) {
    			this.deviceFlavor = null;
    		}
    	}
    	if (this.deviceFlavor == null) {
				this.deviceFlavor = new DataFlavor(
						"application/x-dalteren-device-list-entry; class=java.lang.Object; map=" + mapID,
						"Device List Entry");
			}
      return this.deviceFlavor;
    }

		/**
		 * Turns view rows into entries, skipping rows at or beyond the row count and rows with no
		 * entry.
		 */
		private DeviceListEntry[] getEntries(int[] rows) {
			CollectionTable table = getTable();
			CollectionTableModel model = (CollectionTableModel) table.getModel();
			int numRows = rows.length;
			List<DeviceListEntry> entries = new ArrayList<DeviceListEntry>(numRows);
			for (int i=0; i<numRows; i++) {
				int row = rows[i];
				if (row < model.getRowCount()) {
					DeviceListEntry device = (DeviceListEntry)
							model.getRowValue(table.convertRowIndexToModel(row));
					if (device != null) {
						entries.add(device);
					}
				}
			}
			return entries.toArray(new DeviceListEntry[entries.size()]);
    }

    protected static Transferable createTransferable(DeviceListEntry[] nodes, DataFlavor flavor) {
    	return GenericTransferable.createTransferable(flavor, nodes);
    }
	}

  /**
   * Base for context actions that act on the selected rows. They are enabled only while the
   * MapState is enabled and at least one row is selected. Property changes and selection changes
   * both call setEnabled(true), which recomputes these conditions instead of forcing the action
   * on.
   */
  private static abstract class CollectionTableAction extends AbstractAction
  implements PropertyChangeListener, ListSelectionListener {
		protected final PropertyChangeListener propertyChangeDelegate = new WeakPropertyChangeDelegate(this);
		protected final MapState mapState;
		protected final CollectionTable table;

		CollectionTableAction(String name, MapState mState, CollectionTable ct) {
			super(name);
			this.mapState = mState;
			if (this.mapState != null) {
				this.mapState.addPropertyChangeListener("enabled", this.propertyChangeDelegate);
				this.mapState.addPropertyChangeListener("editor", this.propertyChangeDelegate);
			}
			this.table = ct;
			this.table.getSelectionModel().addListSelectionListener(this);
		}

		@Override
		public void setEnabled(boolean b) {
			super.setEnabled(b && this.mapState != null &&
					this.mapState.isEnabled() && this.table != null &&
					this.table.getSelectedRowCount() > 0);
		}

		@Override
		public void propertyChange(PropertyChangeEvent e) {
			setEnabled(true);
		}

		/**
		 * Works on ids; rows without an entry or without an id are skipped, and nothing runs when
		 * none remain.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			int[] selectedRows = table.getSelectedRows();
			if (selectedRows != null && selectedRows.length > 0) {
				List<Object> deviceIDs = getIDs(selectedRows);
				if (deviceIDs != null && !deviceIDs.isEmpty()) {
					doAction(deviceIDs);
				}
			}
		}

		@Override
		public void valueChanged(ListSelectionEvent e) {
			setEnabled(true);
		}

		protected abstract void doAction(List<?> deviceIDs);

		/**
		 * Checks the converted model row against the model's size, so stale view rows are skipped.
		 */
		protected final DeviceListEntry[] getEntries(int[] viewRows) {
    	CollectionTableModel model = (CollectionTableModel) this.table.getModel();
    	List<DeviceListEntry> entries = new ArrayList<DeviceListEntry>(viewRows.length);
			for (int row: viewRows) {
				int modelRow = this.table.convertRowIndexToModel(row);
				if (0 <= modelRow && modelRow < model.getRowCount()) {
					DeviceListEntry device = (DeviceListEntry) model.getRowValue(modelRow);
					if (device != null) {
						entries.add(device);
					}
				}
			}
    	return entries.toArray(new DeviceListEntry[entries.size()]);
    }

		/**
		 * The size check uses the view row before conversion; entries without an id are left out.
		 */
		protected List<Object> getIDs(int[] rows) {
			List<Object> deviceIDs = new LinkedList<Object>();
			CollectionTableModel model = (CollectionTableModel) this.table.getModel();
	    int numRows = rows.length;
	    for (int i=0; i<numRows; i++) {
	      int row = rows[i];
	      if (row < model.getRowCount()) {
	        DeviceListEntry device = (DeviceListEntry)
	            model.getRowValue(this.table.convertRowIndexToModel(row));
	        if (device != null) {
	        	Object id = device.getID();
	        	if (id != null) {
							deviceIDs.add(id);
						}
	        }
	      }
	    }
	    return deviceIDs;
		}
  }

	/**
	 * Like CollectionTableAction, but enabled only while the map is both enabled and in editing
	 * mode, as isEditing reports.
	 */
	private static abstract class CollectionTableEditAction extends AbstractAction
	implements PropertyChangeListener, ListSelectionListener {
		protected final PropertyChangeListener propertyChangeDelegate = new WeakPropertyChangeDelegate(this);
		protected final MapState mapState;
		protected final CollectionTable table;

		CollectionTableEditAction(String name, MapState mState, CollectionTable ct) {
			super(name);
			this.mapState = mState;
			if (this.mapState != null) {
				this.mapState.addPropertyChangeListener("enabled", this.propertyChangeDelegate);
				this.mapState.addPropertyChangeListener("editor", this.propertyChangeDelegate);
			}
			this.table = ct;
			this.table.getSelectionModel().addListSelectionListener(this);
		}

		@Override
		public void setEnabled(boolean b) {
			super.setEnabled(b && isEditing() && this.table != null &&
					this.table.getSelectedRowCount() > 0);
		}

		@Override
		public void propertyChange(PropertyChangeEvent e) {
			setEnabled(true);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			int[] selectedRows = this.table.getSelectedRows();
			if (selectedRows != null && selectedRows.length > 0) {
				List<Object> deviceIDs = getIDs(selectedRows);
				if (deviceIDs != null && !deviceIDs.isEmpty()) {
					doAction(deviceIDs);
				}
			}
		}

		@Override
		public void valueChanged(ListSelectionEvent e) {
			setEnabled(true);
		}

		protected abstract void doAction(List<?> deviceIDs);

		protected boolean isEditing() {
			return this.mapState != null && this.mapState.isEnabled() && this.mapState.isEditing();
		}

		protected DeviceListEntry[] getEntries(int[] rows) {
			CollectionTableModel model = (CollectionTableModel) this.table.getModel();
			int numRows = rows.length;
    	List<DeviceListEntry> entries = new ArrayList<DeviceListEntry>(numRows);
			for (int i = 0; i < numRows; i++) {
				int row = rows[i];
				if (row < model.getRowCount()) {
					DeviceListEntry device = (DeviceListEntry) model.getRowValue(this.table.convertRowIndexToModel(row));
					if (device != null) {
						entries.add(device);
					}
				}
			}
    	return entries.toArray(new DeviceListEntry[entries.size()]);
    }

		protected List<Object> getIDs(int[] rows) {
			List<Object> deviceIDs = new LinkedList<Object>();
			CollectionTableModel model = (CollectionTableModel) this.table.getModel();
			int numRows = rows.length;
			for (int i=0; i<numRows; i++) {
				int row = rows[i];
				if (row < model.getRowCount()) {
					DeviceListEntry device = (DeviceListEntry) model.getRowValue(this.table.convertRowIndexToModel(row));
					if (device != null) {
						Object id = device.getID();
						if (id != null) {
							deviceIDs.add(id);
						}
					}
				}
			}
			return deviceIDs;
		}
	}

	/**
	 * Adds a chart submenu for the selected device ids when the menu is built; running the action
	 * itself does nothing.
	 */
	private static class ContextualChartListAction extends CollectionTableAction
	implements GenericMenuPopulator {
		public ContextualChartListAction(MapState mapState, CollectionTable collTable) {
			super("chart_menu", mapState, collTable);
		}

		@Override
		public void initMenu(GenericMenu menu, GenericMenuFactory factory) {
			if (this.mapState != null && this.mapState.isEnabled() && this.table != null) {
				int[] selectedRows = this.table.getSelectedRows();
				if (selectedRows != null && selectedRows.length > 0) {
					List<Object> deviceIDs = getIDs(selectedRows);
					if (deviceIDs != null && !deviceIDs.isEmpty()) {
						ChartManager chartManager = ChartManager.getInstance(
								this.mapState.getServerID(), this.mapState.getID());
						new ChartMenuPopulator(chartManager,
								deviceIDs.toArray(new Object[deviceIDs.size()]))
								.initMenu(menu, factory);
					}
				}
			}
		}

		@Override
		protected void doAction(List<?> deviceIDs) {
			// does nothing
		}
	}

  /**
   * Asks the server to refresh the selected devices, and errors appear in dialogs owned by the
   * table's window.
   */
  private static class RefreshAction extends CollectionTableAction {
		RefreshAction(MapState mapState, CollectionTable collTable) {
			super("refresh-devices", mapState, collTable);
		}
    @Override
		protected void doAction(List<?> deviceIDs) {
      Map.refreshDevices(IMConnectionFactory.getConnection(this.mapState.getServerID()),
          this.mapState.getID(), deviceIDs,
          new KaliResponseListener(
              this.table,
              GUIResources.getText("errors", "Refresh Failed"),
              GUIResources.getText("errors", "Unable to refresh the map."),
              GUIResources.getText("errors", "This feature is not implemented in this version of the InterMapper server software.")));
    }
  }

  private static class AckAction extends CollectionTableAction {
			AckAction(MapState mapState, CollectionTable collTable) {
      super("acknowledge-device", mapState, collTable);
    }

    /**
     * Passes the selected entries instead of their ids to the acknowledge helper.
     */
    @Override
		public void actionPerformed(ActionEvent e) {
      int[] selectedRows = this.table.getSelectedRows();
      if (selectedRows != null && selectedRows.length > 0) {
        DeviceListEntry[] entries = getEntries(selectedRows);
        if (entries != null && entries.length > 0) {
					doAction(Arrays.asList(entries));
        }
      }
    }

    @Override
		protected void doAction(List<?> deviceIDs) {
      AcknowledgeAction.acknowledge(
          SwingUtilities.windowForComponent(this.table),
          IMConnectionFactory.getConnection(this.mapState.getServerID()),
          (List) deviceIDs);
    }
  }

  /**
   * Like AckAction, with the selected entries passed to the unacknowledge helper.
   */
  private static class UnAckAction extends CollectionTableAction {
		UnAckAction(MapState mapState, CollectionTable collTable) {
      super("unacknowledge-device", mapState, collTable);
    }

    @Override
		public void actionPerformed(ActionEvent e) {
      int[] selectedRows = this.table.getSelectedRows();
      if (selectedRows != null && selectedRows.length > 0) {
        DeviceListEntry[] entries = getEntries(selectedRows);
        if (entries != null && entries.length > 0) {
					doAction(Arrays.asList(entries));
        }
      }
    }

    @Override
		protected void doAction(List<?> deviceIDs) {
      UnAcknowledgeAction.unacknowledge(
          SwingUtilities.windowForComponent(this.table),
          IMConnectionFactory.getConnection(this.mapState.getServerID()),
          (List) deviceIDs);
    }
  }

  /**
   * Detaches the selected probes through the pane's removeMemberProbes; it needs map editing mode.
   */
  private static class UnGroupAction extends CollectionTableEditAction {
  	private final DeviceMemberProbesPane probesPane;

		UnGroupAction(MapState mapState, DeviceMemberProbesPane pane) {
      super("ungroup-devices", mapState, pane.memberList);
      this.probesPane = pane;
    }

    /**
     * Stays enabled only when the first model row has a path, meaning the list holds real members
     * and not only the parent placeholder.
     */
    @Override
    public void setEnabled(boolean b) {
      if (b) {
      	boolean hasMemberProbes = false;
      	if (this.table != null) {
          TableModel tableModel = this.table.getModel();
          if (tableModel instanceof CollectionTableModel) {
            CollectionTableModel model = (CollectionTableModel) tableModel;
            if (model.getRowCount() > 0) {
              DeviceListEntry entry = (DeviceListEntry) model.getRowValue(0);
              hasMemberProbes = (entry != null && entry.getPath() != null);
            }
          }
        }
        b = hasMemberProbes;
      }
      super.setEnabled(b);
    }

    @Override
		public void actionPerformed(ActionEvent e) {
      int[] selectedRows = this.table.getSelectedRows();
      if (selectedRows != null && selectedRows.length > 0) {
        DeviceListEntry[] entries = getEntries(selectedRows);
        if (entries != null && entries.length > 0) {
					doAction(Arrays.asList(entries));
        }
      }
    }

    @Override
		protected void doAction(List<?> devices) {
			this.probesPane.removeMemberProbes((Iterable<DeviceListEntry>) devices);
    }
  }

  private static class GetInfoAction extends CollectionTableAction {
  	private final DeviceMemberProbesPane probesPane;

    GetInfoAction(MapState mapState, CollectionTable collTable, DeviceMemberProbesPane pane) {
      super("get-info", mapState, collTable);
      this.probesPane = pane;
    }

    /**
     * With exactly one selected entry, the action is disabled when that entry is the pane's own
     * device; with several, the base checks alone decide. Example: selecting only the device row
     * disables it.
     */
    @Override
    public void setEnabled(boolean b) {
    	if (b) {
		    int[] selectedRows = this.table.getSelectedRows();
		    if (selectedRows != null && selectedRows.length > 0) {
		      DeviceListEntry[] entries = getEntries(selectedRows);
		      if (entries != null && entries.length == 1) {
		      	DeviceListEntry entry = entries[0];
		      	b = (entry != null && !entry.getID().equals(this.probesPane.getDeviceID()));
		      }
		    }
    	}
    	super.setEnabled(b);
    }

		@Override
		public void actionPerformed(ActionEvent e) {
      int[] selectedRows = this.table.getSelectedRows();
      if (selectedRows != null && selectedRows.length > 0) {
        DeviceListEntry[] entries = getEntries(selectedRows);
        if (entries != null && entries.length > 0) {
					doAction(Arrays.asList(entries));
        }
      }
    }

    /**
     * Windows open at the first selected cell's screen position plus 2 pixels, each one row height
     * lower than the last. The pane's own device is skipped, and windows already visible are
     * brought to the front.
     */
    @Override
		protected void doAction(List<?> devices) {
    	Iterator<?> itr = devices.iterator();
			Rectangle cellRect = this.table.getCellRect(this.table.getSelectedRow(), 0, false);
      Point pt = cellRect.getLocation();
      Point p = this.table.getLocationOnScreen();
      pt.translate(p.x + 2, p.y + 2);
      InfoWindowFactory infoWindowFactory = InfoWindowFactory
          .getInstance(this.mapState.getServerID(), this.mapState.getID());
      if (infoWindowFactory != null) {
        while (itr.hasNext()) {
          DeviceListEntry entry = (DeviceListEntry) itr.next();
          if (entry != null && !entry.getID().equals(this.probesPane.getDeviceID())) {
	          Window win = infoWindowFactory.getWindow(entry, pt);
	          pt.y += this.table.getRowHeight();

	          if (win != null && win.isVisible()) {
	            win.toFront();
	          }
          }
        }
      }
      else {
        CDebug.warn("DeviceInfoWindow", "InfoWindowFactory is null: " +
            this.mapState.getServerID() + "\t" + this.mapState.getID());
      }
    }
  }

  /**
   * One status popup opens per selected id, cascading 20 pixels right and down from the first
   * selected cell, or from (20,20) when the table is not showing. The point is moved back 20 first
   * so the first popup lands on the base point: base (100,50) gives (100,50), then (120,70).
   */
  private static class ShowStatusAction extends CollectionTableAction {
		ShowStatusAction(MapState mapState, CollectionTable collTable) {
      super("show-popup", mapState, collTable);
    }

    @Override
		protected void doAction(List<?> deviceIDs) {
  		IMConnection server = IMConnectionFactory.getConnection(this.mapState.getServerID());
  		if (server != null) {
  			Map map = server.getOpenMapByID(this.mapState.getID());
  			if (map != null) {
  				Point pt;
  				if (this.table != null && this.table.isShowing()) {
						Rectangle cellRect = this.table.getCellRect(this.table.getSelectedRow(), 0, false);
						pt = cellRect.getLocation();
						Point p = this.table.getLocationOnScreen();
						pt.translate(p.x + 2, p.y + 2);
					} else {
						pt = new Point(20, 20);
					}
  	      pt.x -= 20;
  	      pt.y -= 20;

					for (Object deviceID: deviceIDs) {
  	        pt.x += 20;
  	        pt.y += 20;
            boolean canUseJfx = !server.isServerVersionOlderThan("999.9");
  					map.openPopupDialog(pt, deviceID, StatusPaneFactory.currentStatusPaneType(canUseJfx));
					}
  			}
  		}
    }
  }

	/**
	 * Resets short-term packet loss for the selected ids; it needs map editing mode.
	 */
	private static class ResetSTPktLossAction extends CollectionTableEditAction {

		ResetSTPktLossAction(MapState mapState, CollectionTable collTable) {
			super("reset-short-term-pktloss", mapState, collTable);
		}

		@Override
		protected void doAction(List<?> deviceIDs) {
			ResetShortPktlossAction.resetShortPktloss(
					SwingUtilities.windowForComponent(this.table),
					this.mapState, deviceIDs);
		}
	}

  private static class ProbeAction extends CollectionTableEditAction {
		ProbeAction(MapState mapState, CollectionTable collTable) {
      super("set-device-probe", mapState, collTable);
    }

    /**
     * Also runs from the table's own action events, so outside editing mode it gives error
     * feedback instead of acting.
     */
    @Override
		public void actionPerformed(ActionEvent e) {
      if (isEditing()) {
        super.actionPerformed(e);
      }
      else {
        CDebug.provideErrorFeedback(this.table);
      }
    }

    @Override
		protected void doAction(List<?> deviceIDs) {
    	// The selected ids are grouped under this pane's map id, the single key in the map given
    	// to ProbeSetAction.
    	java.util.Map<Object, Iterable<?>> devicesByMap = new HashMap<Object, Iterable<?>>(1);
			devicesByMap.put(this.mapState.getID(), deviceIDs);
			ProbeSetAction.setProbe(
					this.table,
					IMConnectionFactory.getConnection(this.mapState.getServerID()),
					devicesByMap);
    }
  }

  /**
   * Turns a failed server reply into an error dialog owned by the component's window. UNDEFINED
   * shows the fixed unimplemented message; the listed codes show the reply's value as the message;
   * UNIMPLEMENTED is silent; any other code goes to KaliDebug. OK replies do nothing.
   */
  protected static class KaliResponseListener implements KaliEventListener {
  	private final Component comp;
    private final String errorTitle;
    private final String errorStatus;
    private final String unimplementedMsg;

    KaliResponseListener(Component p, String errTitle, String errStatus, String unimplMsg) {
    	this.comp = p;
      this.errorTitle = errTitle;
      this.errorStatus = errStatus;
      this.unimplementedMsg = unimplMsg;
    }

    @Override
		public void handleKaliResponse(KaliResponse evt) {
      int responseCode = evt.getResponseCode();
			boolean okResponse = (responseCode == KaliResponse.OK);
			if (!okResponse) {
				switch (responseCode) {
					case KaliResponse.UNDEFINED:
						OptionDialogFactory.showMessageDialogLater(
								SwingUtilities.windowForComponent(this.comp), this.errorStatus, this.unimplementedMsg, this.errorTitle,
								JOptionPane.ERROR_MESSAGE);
						break;
					case KaliResponse.UNAUTHORIZED:
					case KaliResponse.NOT_FOUND:
					case KaliResponse.UNKNOWN_USER:
					case KaliResponse.BAD_PARAMETER:
					case 408:
					case KaliResponse.SERVER_ERROR:
						OptionDialogFactory.showMessageDialogLater(
								SwingUtilities.windowForComponent(this.comp), this.errorStatus, (String) evt.getValue(), this.errorTitle,
								JOptionPane.ERROR_MESSAGE);
						break;
					case KaliResponse.UNIMPLEMENTED:
						break;
					default:
						KaliDebug.handleError(evt);
						break;
				}
			}
    }

    @Override
		public void handleKaliUpdate(KaliUpdate evt) {
      // does nothing
    }
  }
}
