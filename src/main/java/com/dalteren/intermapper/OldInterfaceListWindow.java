/*
 * Shows a modal dialog that lists a device's interfaces, one row per edge leaving or entering the
 * device, with per-interface attributes fetched from the server. The constructor builds the table
 * model from the device's edge list models, configures the table and then calls refresh. refresh
 * sends one getAttribute request per attribute plus one for the device's display-unnumbered
 * setting, and each GetAttributeListener writes its values back through setAttribute and counts
 * down the outstanding responses under a shared lock. The response that brings the count to zero
 * posts run to the event thread, which either reports the last error or shows the dialog. Row
 * actions live in the action map as TableSelectionAction subclasses, and the map's editing state
 * gates editability, the checkbox and most actions.
 */
package com.dalteren.intermapper;

import com.dalteren.BoundPropertyChanges;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.DefaultTableListRenderer;
import com.dalteren.gui.swing.DetailedListModel;
import com.dalteren.gui.swing.GenericBooleanTableCellRenderer;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTableList;
import com.dalteren.gui.swing.ListTableModel;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.TableDataConverter;
import com.dalteren.intermapper.action.EditMapAction;
import com.dalteren.intermapper.graph.Edge;
import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;
import com.dalteren.intermapper.graph.graph2d.Device;
import com.dalteren.intermapper.graph.graph2d.Edge2D;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DRemoveAction;
import com.dalteren.intermapper.graph.graph2d.drawable.Mark;
import com.dalteren.intermapper.graph.graph2d.drawable.MarkX;
import com.dalteren.intermapper.graph.graph2d.edit.Edge2DRemoveEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Edge2DShowEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DShowEdit;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.AttributeValue;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.BooleanComparator;
import com.dalteren.util.NumberComparator;
import com.dalteren.util.StringComparator;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.SwingPropertyChangeSupport;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * OldInterfaceListWindow
 *
 * Represents a list of interfaces.
 */

public class OldInterfaceListWindow extends CGenericDialog implements ActionListener, Runnable, PropertyChangeListener, PrefsSavable, TableModelListener {
  /**
   * Attribute names sent to the server in getAttribute requests; setAttribute matches incoming
   * names against them case-insensitively to pick which InterfaceInfo field to fill.
   */
  public static final String IF_ALIAS = "interface.alias";
  public static final String IF_NAME = "interface.name";
  public static final String IF_DESCR = "interface.description";
  public static final String IF_TYPE = "interface.type";
  public static final String IF_SPEED = "interface.speed.actual";
  public static final String IF_SPEED_RX = "interface.speed.recv.actual";
  public static final String IF_VLAN = "interface.vlan.native";
  public static final String IF_INDEX = "interface.index";
  public static final String CHANGETIME = "interface.uptime";
	/**
	 * Device-level attribute: refresh queries it for the device ID alone rather than for the
	 * interfaces, and the checkbox sends it back with the device ID wrapped in a vertices element.
	 */
	public static final String DISP_UNNUM_INT = "displayunnumberedinterfaces";

  // Attributes queried for each interface.
  private static final String[] ATTRIBUTES = { IF_ALIAS, IF_NAME, IF_DESCR, IF_TYPE, IF_SPEED, IF_SPEED_RX, IF_VLAN, IF_INDEX, };

  // Member variables
  protected final GenericTableList interfaceTable = new GenericTableList();
  /**
   * Row model over the device's edges; it also serves as the table's data converter, so copied
   * cell text comes from its dataToString.
   */
  protected final InterfaceTableModel interfaceTableModel;
  /**
   * Kept hidden until the server's value for the display-unnumbered attribute arrives in
   * setAttribute; enabled only while the map is being edited.
   */
  protected final JCheckBox displayUnnumberedInterfaces = new JCheckBox(GUIResources.getText("button", "Display unnumbered interfaces"));
  /**
   * Labelled Refresh; it is the dialog's default button and is disabled by refresh until run
   * re-enables it after the last counted response.
   */
  private final JButton ok = new JButton(GUIResources.getText("button", "Refresh"));
  /**
   * Guards responses and errorMessage, which are written by responseReceived from the thread
   * delivering each server reply and read by run on the event thread.
   */
  private final Object lock = new Object();
  protected final Object deviceID;
  /**
   * Built lazily by getActionMap on its first call and cleared in dispose.
   */
  protected ActionMap actionmap;
  /**
   * Set to null in dispose, which is why the actions and handlers test it for null before use.
   */
  protected Map map;
  /**
   * Number of counted replies still outstanding; refresh sets it to ATTRIBUTES.length + 1, which
   * is 9 with the eight queried attributes.
   */
  private int responses;	// Tracks responses from server.
  /**
   * Last non-null error passed by a counted reply; run shows it instead of the dialog when set.
   */
  private String errorMessage;	// Message to display to the user.

  /**
   * Uses the map itself as the parent component for finding the owning frame.
   */
  public OldInterfaceListWindow(final Map targetMap, final Device device) {
    this(targetMap, targetMap, device);
  }

  public OldInterfaceListWindow(final Component parent, final Map targetMap, final Device device) {
    // The title is passed as null here and set below once the device name is known.
    super(JOptionPane.getFrameForComponent(parent), /* title */ null, true);

    // A named device gets a formatted title, for example "Interfaces for router1"; a null name
    // falls back to a fixed title.
    String name = device.getName();
    if (name != null) {
      final String title = GUIResources.getText("title", "Interfaces for {0}");
      setTitle(MessageFormat.format(title, name));
    } else {
      setTitle(GUIResources.getText("title", "Device Interfaces"));
    }
    // Narrows the modality requested by the super call to document modality, so only windows of
    // the same document are blocked.
    setModality(DOCUMENT_MODAL);
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

    // Construct the table
    map = targetMap;

    // Kept for the display-unnumbered requests and for telling which end of an edge is this device
    // in the remove action.
    deviceID = device.getID();

    // The device is passed as the anchor vertex that setValueAt steps away from; its leaving edges
    // are passed first, so they become the first rows, followed by the entering edges.
    interfaceTableModel = new InterfaceTableModel(device, device.getEdgesLeavingModel(), device.getEdgesEnteringModel());
    // Starts editable only if the map is already in editing mode; checkEnabled keeps this in step
    // afterwards.
    interfaceTableModel.setEditable(map.isEditing());

    interfaceTable.setModel(interfaceTableModel);
    // Supplies dataToString, so the status column copies as words such as Down rather than an edge
    // object.
    interfaceTable.setDataConverter(interfaceTableModel);
    interfaceTable.setContextMenuResourceFiles("com/dalteren/resource/edgemenu", "com/dalteren/resource/menu", "com/dalteren/resource/menu_default");
    interfaceTable.setContextMenuResourcePrefix("edge");
    // Lets the user edit the set of shown columns; the column indices used below are model indices
    // and stay valid because columns are looked up through the column model.
    interfaceTable.setColumnEditAllowed(true);

    // This call runs the overridden getActionMap, which builds the row actions and needs map to be
    // set already.
    ActionMap actions = getActionMap();
    ActionMap listActions = interfaceTable.getActionMap();
    if (listActions != null) {
      // A fresh map receives every dialog action and takes the table's own map as its parent, so a
      // dialog action wins on a shared key while the table's other actions stay reachable.
      ActionMap newActionMap = new ActionMap();
      Object keys[] = actions.keys();
      for (int i = 0, numKeys = keys.length; i < numKeys; ++i) {
        Object key = keys[i];
        if (key != null) {
          newActionMap.put(key, actions.get(key));
        }
      }
      // The parent link keeps the table's built-in actions, such as selection and copy, working
      // through the merged map.
      newActionMap.setParent(listActions);
      interfaceTable.setActionMap(newActionMap);
    } else {
      interfaceTable.setActionMap(actions);
    }

    // Tab inside the table is bound to the "edit-map" key only when the action map holds an action
    // under that key.
    final Object cmd = "edit-map";
    final Action action = actions.get(cmd);
    if (action != null) {
      final InputMap inputMap = interfaceTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
      inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), cmd);
    }

    interfaceTable.setGridColor(Color.lightGray);
    // Horizontal grid lines are drawn only when the table does not stripe its rows, so the two
    // cues are not shown together.
    interfaceTable.setShowHorizontalLines(!interfaceTable.isRowStriping());
    interfaceTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    // Renderers are chosen by column class: Long covers both speed columns, Integer covers VLAN
    // and index, Edge2D covers status.
    interfaceTable.setDefaultRenderer(Long.class, new SpeedRenderer());
    interfaceTable.setDefaultRenderer(Integer.class, new NumberRenderer());
    interfaceTable.setDefaultRenderer(String.class, new LabelRenderer());
    interfaceTable.setDefaultRenderer(Edge2D.class, new StatusRenderer());
    interfaceTable.setDefaultRenderer(Boolean.class, GenericBooleanTableCellRenderer.INSTANCE);
    interfaceTable.setDefaultEditor(Boolean.class, GenericBooleanTableCellRenderer.getEditor());
    // Asks for a viewport 150 pixels wide and five rows tall; init later sizes the window from
    // saved or packed bounds.
    interfaceTable.setPreferredScrollableViewportSize(new Dimension(150, 5 * interfaceTable.getRowHeight()));

    // Add the appropriate comparators to the columns.
    final Comparator<?>[] comparators = new Comparator[interfaceTable.getColumnCount()];
    comparators[InterfaceTableModel.VISIBLE_COL] = BooleanComparator.INSTANCE;
    comparators[InterfaceTableModel.STATUS_COL] = new StatusComparator();
    comparators[InterfaceTableModel.ALIAS_COL] = StringComparator.INSTANCE;
    comparators[InterfaceTableModel.NAME_COL] = StringComparator.INSTANCE;
    comparators[InterfaceTableModel.DESCR_COL] = StringComparator.INSTANCE;
    comparators[InterfaceTableModel.TYPE_COL] = StringComparator.INSTANCE;
    comparators[InterfaceTableModel.SPEED_COL] = NumberComparator.INSTANCE;
    comparators[InterfaceTableModel.SPEED_RX_COL] = NumberComparator.INSTANCE;
    comparators[InterfaceTableModel.INDEX_COL] = NumberComparator.INSTANCE;
    comparators[InterfaceTableModel.VLAN_COL] = NumberComparator.INSTANCE;
    interfaceTable.setColumnComparators(comparators);

    final TableColumnModel columnModel = interfaceTable.getColumnModel();
    // The visible column is pinned to its minimum width by setting width, minimum, maximum and
    // preferred to the same value and disabling resizing.
    TableColumn column = columnModel.getColumn(InterfaceTableModel.VISIBLE_COL);
    int columnWidth = column.getMinWidth();
    column.setWidth(columnWidth);
    column.setMaxWidth(columnWidth);
    column.setMinWidth(columnWidth);
    column.setMaxWidth(columnWidth);
    column.setPreferredWidth(columnWidth);
    column.setResizable(false);

    final JTableHeader header = interfaceTable.getTableHeader();
    // Extra width for the status column: 2 pixels, plus twice the intercell spacing except on Mac;
    // with spacing 1 that is 4.
    columnWidth = 2 + (CUtils.isMac ? 0 : (interfaceTable.getIntercellSpacing().width * 2));
    column = columnModel.getColumn(InterfaceTableModel.STATUS_COL);
    TableCellRenderer renderer = column.getHeaderRenderer();
    if (renderer == null) {
      renderer = header.getDefaultRenderer();
    }
    // The header cell is rendered once only to measure it; a null header renderer falls back to
    // the table header's default.
    Component comp = renderer.getTableCellRendererComponent(interfaceTable, column.getHeaderValue(), false, false, 0, InterfaceTableModel.STATUS_COL);
    Dimension size = comp.getPreferredSize();
    // Header width plus header height plus the extra, for example 40 + 18 + 4 = 62, making room
    // for the status icon beside the title.
    columnWidth = size.width + size.height + columnWidth;
    column.setPreferredWidth(columnWidth);
    column.setWidth(columnWidth);
    column.setMaxWidth(columnWidth);

    // The VLAN column is found through its title in the column model, and its renderer shows "-"
    // for zero or negative values instead of a number.
    column = columnModel.getColumn(columnModel.getColumnIndex(interfaceTableModel.getColumnName(InterfaceTableModel.VLAN_COL)));
    column.setCellRenderer(new NonZeroNumberRenderer());

    // The vertical scrollbar is always shown, so the table width does not change as rows are
    // added.
    final JScrollPane scrollPane = new GenericScrollPane(interfaceTable, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    scrollPane.setViewportBorder(null);

    // Do the layout
    final JPanel contentPane = new CGenericPanel(new BorderLayout(/* hgap */ 0, /* vgap */ 4));
    contentPane.setOpaque(true);
    // Empty border of 12 top, 18 left, 14 bottom and 18 right pixels around the whole content.
    contentPane.setBorder(BorderFactory.createEmptyBorder(12, 18, 14, 18));

    contentPane.add(scrollPane, BorderLayout.CENTER);

    // Bottom row: the checkbox, a filler that grows up to Short.MAX_VALUE, then the Refresh
    // button, which pushes the button to the trailing end.
    Container panel = new Box(BoxLayout.LINE_AXIS);
    panel.add(displayUnnumberedInterfaces);
    // Stays hidden until setAttribute receives the display-unnumbered value from the server.
    displayUnnumberedInterfaces.setVisible(false);
    displayUnnumberedInterfaces.setEnabled(map.isEditing());
    panel.add(new Box.Filler(new Dimension(8, 0), new Dimension(8, 0), new Dimension(Short.MAX_VALUE, 0)));
    panel.add(ok);
    contentPane.add(panel, BorderLayout.PAGE_END);
    setContentPane(contentPane);

    // Enter in the dialog triggers the Refresh button.
    getRootPane().setDefaultButton(ok);

    // Add the listeners
    interfaceTableModel.addTableModelListener(this);
    displayUnnumberedInterfaces.addActionListener(this);
    ok.addActionListener(this);
    map.addPropertyChangeListener("editor", this);

    // Turns off focus traversal keys on the dialog, so Tab is left to the table's "edit-map"
    // binding.
    setFocusTraversalKeysEnabled(false);

    // The dialog is not shown here; run shows it after the last counted reply, or shows an error
    // dialog instead.
    refresh();
  }

  /* Ensure that we stop listening to the events. */
  public void dispose() {
    // Closes the window first, then detaches from the button and the map and releases the model's
    // edge listeners.
    super.dispose();
    ok.removeActionListener(this);
    if (map != null) {
      map.removePropertyChangeListener("editor", this);
      map = null;
    }
    // Disposes every InterfaceInfo, removing their listeners on the edges, and unhooks the model
    // from the device's edge lists.
    interfaceTableModel.dispose();
    if (actionmap != null) {
      actionmap.clear();
      actionmap = null;
    }
  }

  @Deprecated
  public void show() {
    if (!isVisible()) {
      // Only when opening: restores the size and column state saved under the
      // "/com/dalteren/remote/" node plus getKey(), then positions the dialog relative to its
      // parent.
      init(Preferences.userRoot().node("/com/dalteren/remote/" + getKey()));
      WindowPositioner.setLocationRelativeTo(getParent(), this);
    }
    super.show();
  }

  @Deprecated
  public void hide() {
    // Bounds are stored only if this call really hid the dialog, so an early return from
    // super.hide saves nothing.
    if (isVisible()) {
      super.hide();
      if (!isVisible()) {
        WindowPositioner.storeWindowBounds(getKey(), this);
      }
    }
  }

////////////////////////////////////  PrefsSavable methods.  ////////////////////////////////////

  public String getKey() {
    // All instances share this key, so every interface list window reads and writes the same
    // stored size.
    return "windows/interfaces";
  }

  /**
   * Width and height are written only when they differ from the stored value, keeping unchanged
   * preferences from being rewritten.
   */
  public void save(final Preferences prefs) {
    int oldValue, newValue;

    newValue = getWidth();
    // The default is picked to differ from the new value, so a missing key always counts as
    // changed: a width of 600 compares against Integer.MIN_VALUE and is stored.
    oldValue = prefs.getInt("width", (newValue == Integer.MIN_VALUE) ? Integer.MAX_VALUE : Integer.MIN_VALUE);
    if (newValue != oldValue) {
      prefs.putInt("width", newValue);
    }

    newValue = getHeight();
    oldValue = prefs.getInt("height", (newValue == Integer.MIN_VALUE) ? Integer.MAX_VALUE : Integer.MIN_VALUE);
    if (newValue != oldValue) {
      prefs.putInt("height", newValue);
    }

    // A timestamp is stored with the size, and the table saves its own column settings into the
    // same node.
    WindowPositioner.storeTimestamp(prefs);
    interfaceTable.save(prefs);
  }

  public boolean init(final Preferences prefs) {
    // -1 marks a missing value; both dimensions must be positive for the saved size to be used.
    int width = prefs.getInt("width", -1);
    int height = prefs.getInt("height", -1);
    if ((width > 0) && (height > 0)) {
      setSize(width, height);
    } else {
      // Without a saved size the dialog packs, then is clamped to 70% of the screen bounds; on a
      // 1920 by 1080 screen that caps it at 1344 by 756.
      pack();
      final Rectangle bounds = WindowPositioner.getScreenBounds(this);
      setSize((int)Math.min(getWidth(), bounds.width * 0.70F), (int)Math.min(getHeight(), bounds.height * 0.70F));
    }
    // The return value comes from the table's own restore of its column state.
    return interfaceTable.init(prefs);
  }

////////////////////////////////////  ActionListener interface.  ////////////////////////////////////

  public void actionPerformed(final ActionEvent evt) {
    // Refresh re-queries the server; the checkbox sends its new state to the server.
    final Object source = evt.getSource();
    if (source == ok) {
      refresh();
    } else if (source == displayUnnumberedInterfaces) {
      // The checkbox is acted on only while the map is enabled and editing; otherwise checkEnabled
      // disables it and the table again.
      if ((map != null) && map.isEnabled() && map.isEditing()) {
        final IMConnection conn = map.getServer();
        if ((conn != null) && conn.isConnected()) {
          final String idStr = String.valueOf(deviceID);
          // Capacity is exact for the wrapper: "<vertices>" is 10 characters, "</vertices>" is 11,
          // plus the ID's text.
          final StringBuilder xmlData = new StringBuilder(10 + idStr.length() + 11);
          xmlData.append("<vertices>").append(deviceID).append("</vertices>");
          // The response listener only reports a failure; the checkbox keeps the state the user
          // clicked either way.
          conn.setAttribute(map,
							new String(xmlData),
							DISP_UNNUM_INT,
							String.valueOf(displayUnnumberedInterfaces.isSelected()),
							new DisplayUnnumberedInterfacesSetListener(this));
        } else {
			// No connected server: the checkbox gives error feedback and nothing is sent.
			CDebug.provideErrorFeedback(displayUnnumberedInterfaces);
        }
      } else {
        checkEnabled();
      }
    }
  }

  public void propertyChange(final PropertyChangeEvent evt) {
    // Only the map's "editor" property, compared without case, changes what may be edited here.
    if ((evt.getSource() == map) && "editor".equalsIgnoreCase(evt.getPropertyName())) {
      checkEnabled();
    }
  }

  private void checkEnabled() {
    // One flag drives the checkbox, cell editability and the repaint that shows the new cell
    // state.
    final boolean isEditing = (map != null) && map.isEnabled() && map.isEditing();
    displayUnnumberedInterfaces.setEnabled(isEditing);
    interfaceTableModel.setEditable(isEditing);
    interfaceTable.repaint();
  }

  /**
   * New rows get their attributes fetched right away, without a full refresh.
   */
  public void tableChanged(final TableModelEvent e) {
    if (e.getType() == TableModelEvent.INSERT) {
      final IMConnection serv = map.getServer();
      if ((serv != null) && serv.isConnected()) {
	// The event's first and last rows are both included in the loop.
	int start = e.getFirstRow();
	int end = e.getLastRow();
	InterfaceInfo info;

	for (int row = start; row <= end; ++row) {
	  // One request per attribute per new row: two inserted rows make 16 requests.
	  info = (InterfaceInfo)interfaceTableModel.getRowValue(row);

	  for (int i = 0; i < ATTRIBUTES.length; ++i) {
	    final String attr = ATTRIBUTES[i];
	    // The listener is built with counts false, so these replies fill in values without
	    // touching the response count used by refresh.
	    serv.getAttribute(map, Collections.singletonList(info), attr, new GetAttributeListener(attr, this, false));
	  }
	}
      }
    }
  }

////////////////////////////////////  Runnable interface  ////////////////////////////////////

  public void run() {
    // Runs on the event thread once all counted replies are in, or at once when no server is
    // connected.
    setCursor(Cursor.getDefaultCursor());
    setComponentsEnabled(true);

    // A non-null error replaces showing the list; the message is one passed by a counted reply.
    if (errorMessage != null) {
      // Display the error message
      OptionDialogFactory.showMessageDialogLater(getOwner(),
                                                 GUIResources.getText("errors", "Unable to list interfaces."),
                                                 errorMessage,
                                                 GUIResources.getText("errors", "Access Denied"),
                                                 JOptionPane.ERROR_MESSAGE);
    } else {
      // Show ourself
      show();
    }
  }

////////////////////////////////////  ActionMap manipulation.  ////////////////////////////////////

  public ActionMap getActionMap() {
    // Built once and cached; the constructor's call creates every action with the map that was set
    // just before.
    if (actionmap == null) {
      actionmap = new ActionMap();

      // Device actions
      CGenericFrame.addAction(new LinkSpeedSetAction(), actionmap);
      CGenericFrame.addAction(new Edge2DRemoveAction(), actionmap);
      CGenericFrame.addAction(new Edge2DVisibilityAction("show-edge", interfaceTable, /* visible */ true), actionmap);
      CGenericFrame.addAction(new Edge2DVisibilityAction("hide-edge", interfaceTable, /* visible */ false), actionmap);
      CGenericFrame.addAction(new Edge2DAcknowledgeAction(), actionmap);
      CGenericFrame.addAction(new Edge2DUnacknowledgeAction(), actionmap);
      CGenericFrame.addAction(new Edge2DFlowWindowAction(), actionmap);
      CGenericFrame.addAction(new InterfaceDataRetentionSetAction(), actionmap);

      // General actions
      CGenericFrame.addAction(new EditMapAction(map), actionmap);
    }

    return actionmap;
  }

////////////////////////////////////  Methods to handle remote methods.  ////////////////////////////////////

  public void setAttribute(final String name, final List<AttributeValue> values) {
    // Works on a copy of the interface list; removeInterface takes each matched entry out of the
    // copy, so the copy shrinks as values are assigned and the model is untouched.
    final List<InterfaceInfo> interfaceList = interfaceTableModel.getInterfaces();
    Iterator<AttributeValue> itr = values.iterator();

    // Every branch walks each AttributeValue and applies its one value to all interfaces named in
    // its targets.
    if (IF_ALIAS.equalsIgnoreCase(name)) {
      while (itr.hasNext()) {
        final AttributeValue attrValue = itr.next();
        final Object value = attrValue.getValue();
        InterfaceInfo ifInfo;

        final Iterator<Object> targets = attrValue.getTargets().iterator();
        while (targets.hasNext()) {
          // Targets are edge IDs; an ID that matches no remaining interface yields null and is
          // skipped.
          ifInfo = removeInterface(targets.next(), interfaceList);
          if (ifInfo != null) {
            ifInfo.setAlias((String)value);
          }
        }
      }
    } else if (IF_NAME.equalsIgnoreCase(name)) {
      while (itr.hasNext()) {
        final AttributeValue attrValue = itr.next();
        final Object value = attrValue.getValue();
        InterfaceInfo ifInfo;

        final Iterator<Object> targets = attrValue.getTargets().iterator();
        while (targets.hasNext()) {
          ifInfo = removeInterface(targets.next(), interfaceList);
          if (ifInfo != null) {
            ifInfo.setName((String)value);
          }
        }
      }
    } else if (IF_DESCR.equalsIgnoreCase(name)) {
      while (itr.hasNext()) {
        final AttributeValue attrValue = itr.next();
        final Object value = attrValue.getValue();
        InterfaceInfo ifInfo;

        final Iterator<Object> targets = attrValue.getTargets().iterator();
        while (targets.hasNext()) {
          ifInfo = removeInterface(targets.next(), interfaceList);
          if (ifInfo != null) {
            ifInfo.setDescription((String)value);
          }
        }
      }
    } else if (IF_TYPE.equalsIgnoreCase(name)) {
      while (itr.hasNext()) {
        final AttributeValue attrValue = itr.next();
        final Object value = attrValue.getValue();
        InterfaceInfo ifInfo;

        final Iterator<Object> targets = attrValue.getTargets().iterator();
        while (targets.hasNext()) {
          ifInfo = removeInterface(targets.next(), interfaceList);
          if (ifInfo != null) {
            ifInfo.setType((String)value);
          }
        }
      }
    } else if (IF_SPEED.equalsIgnoreCase(name)) {
      while (itr.hasNext()) {
        final AttributeValue attrValue = itr.next();
        final Object value = attrValue.getValue();
        InterfaceInfo ifInfo;

        final Iterator<Object> targets = attrValue.getTargets().iterator();
        while (targets.hasNext()) {
          ifInfo = removeInterface(targets.next(), interfaceList);
          if (ifInfo != null) {
            // Speed values arrive as decimal strings; Long.parseLong throws NumberFormatException
            // on anything else.
            ifInfo.setSpeed(Long.parseLong((String)value));
          }
        }
      }
    } else if (IF_SPEED_RX.equalsIgnoreCase(name)) {
      while (itr.hasNext()) {
        final AttributeValue attrValue = itr.next();
        final Object value = attrValue.getValue();
        InterfaceInfo ifInfo;

        final Iterator<Object> targets = attrValue.getTargets().iterator();
        while (targets.hasNext()) {
          ifInfo = removeInterface(targets.next(), interfaceList);
          if (ifInfo != null) {
            ifInfo.setRXSpeed(Long.parseLong((String)value));
          }
        }
      }
    } else if (CHANGETIME.equalsIgnoreCase(name)) {
      while (itr.hasNext()) {
        final AttributeValue attrValue = itr.next();
        final Object value = attrValue.getValue();
        InterfaceInfo ifInfo;

        final Iterator<Object> targets = attrValue.getTargets().iterator();
        while (targets.hasNext()) {
          ifInfo = removeInterface(targets.next(), interfaceList);
          if (ifInfo != null) {
            ifInfo.setChangeTime(Long.parseLong((String)value));
          }
        }
      }
    } else if (IF_INDEX.equalsIgnoreCase(name)) {
      while (itr.hasNext()) {
        final AttributeValue attrValue = itr.next();
        final Object value = attrValue.getValue();
        InterfaceInfo ifInfo;

        final Iterator<Object> targets = attrValue.getTargets().iterator();
        while (targets.hasNext()) {
          ifInfo = removeInterface(targets.next(), interfaceList);
          if (ifInfo != null) {
            // Index and VLAN are parsed as int, so text beyond the int range throws
            // NumberFormatException.
            ifInfo.setIndex(Integer.parseInt((String)value));
          }
        }
      }
    } else if (IF_VLAN.equalsIgnoreCase(name)) {
      while (itr.hasNext()) {
        final AttributeValue attrValue = itr.next();
        final Object value = attrValue.getValue();
        InterfaceInfo ifInfo;

        final Iterator<Object> targets = attrValue.getTargets().iterator();
        while (targets.hasNext()) {
          ifInfo = removeInterface(targets.next(), interfaceList);
          if (ifInfo != null) {
            ifInfo.setVLAN(Integer.parseInt((String)value));
          }
        }
      }
    } else if (DISP_UNNUM_INT.equalsIgnoreCase(name)) {
      // Starts true and is ANDed with every value, so one value other than "true" clears it:
      // "true" and "false" give false, and an empty list leaves it true.
      boolean display = true;
      Object value;

      // Select this checkbox if we receive a value of 'true'.
      while (itr.hasNext()) {
        final AttributeValue attrValue = itr.next();
        value = attrValue.getValue();
        display = display && ((value != null) && "true".equalsIgnoreCase(value.toString()));
      }
      // First arrival reveals the checkbox; later arrivals only update its state.
      displayUnnumberedInterfaces.setVisible(true);	// Only show the checkbox once the value has arrived.
      displayUnnumberedInterfaces.setSelected(display);
    }

    // Values are set directly on InterfaceInfo without model events, so the table is repainted to
    // show them.
    interfaceTable.repaint();
  }

////////////////////////////////////  Miscellaneous methods.  ////////////////////////////////////

  /* Enables all the components in this list window. */
  protected void setComponentsEnabled(final boolean value) {
    // Only the Refresh button is toggled; the table stays usable while queries are outstanding.
    ok.setEnabled(value);
  }

  /* Queries the server again for the interface attributes. */
  protected void refresh() {
    // Turn on the wait cursor
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    // Wait cursor and disabled Refresh stay until run restores them.
    setComponentsEnabled(false);

    // Reset the response count and error message.
    final IMConnection conn = map.getServer();
    if ((conn != null) && conn.isConnected()) {
      synchronized (lock) {
        // The count and error are reset together under the lock before any request goes out, so an
        // early reply decrements the new count.
        responses = ATTRIBUTES.length + 1;
        errorMessage = null;
      }

      // Query interface attributes.
      for (final String attr : ATTRIBUTES) {
        // Each request covers every interface in one call, using a snapshot of the current rows;
        // the two-argument listener counts toward responses.
        conn.getAttribute(map, interfaceTableModel.getInterfaces(), attr, new GetAttributeListener(attr, this));
      }

      // Query display unnumbered interface attribute.
      conn.getAttribute(map, Collections.singletonList(deviceID), DISP_UNNUM_INT, new GetAttributeListener(DISP_UNNUM_INT, this));
    } else {
			// With no connected server: error feedback, error cleared, and run posted at once, so
			// the dialog still opens with whatever values its rows already hold.
			CDebug.provideErrorFeedback(this);
      synchronized (lock) {
        errorMessage = null;
      }
      SwingUtilities.invokeLater(this);
    }
  }

  /**
   * Called once per counting response, from whatever thread delivers it. Only the call that brings
   * the count to zero posts run() to the event thread. A non-null error replaces errorMessage, so
   * run() reports the last error any response passed.
   */
  private void responseReceived(final String error) {
    boolean finished;

    synchronized (lock) {
      --responses;
      finished = (responses == 0);
      if (error != null) {
        errorMessage = error;
      }
    }

    if (finished) {
      SwingUtilities.invokeLater(this);
    }
  }

////////////////////////////////////  Helper functions.  ////////////////////////////////////

  private static InterfaceInfo removeInterface(final Object edgeID, final List<InterfaceInfo> interfaces) {
    // Returns the first interface whose ID equals edgeID and removes it from the list; null
    // entries passed over on the way are removed too, and a null edgeID returns null with the list
    // unchanged.
    InterfaceInfo ifInfo;

    if (edgeID != null) {
      for (final Iterator<InterfaceInfo> itr = interfaces.iterator(); itr.hasNext(); ) {
        ifInfo = itr.next();
        if (ifInfo != null) {
          if (edgeID.equals(ifInfo.getID())) {
            // Removing the match means a second target with the same ID finds nothing and is
            // skipped.
            itr.remove();
            return ifInfo;
          }
        } else {
          itr.remove();
        }
      }
    }
    return null;
  }

////////////////////////////////////  InterfaceInfo class  ////////////////////////////////////

  private static class InterfaceInfo implements BoundPropertyChanges, PropertyChangeListener {
    /**
     * Status codes from getStatus: UP when the edge has no mark or an unrecognised colour label.
     */
    private static final int UP = 0;
    private static final int DOWN = 1;
    private static final int ACK = 2;

    // Member variables
    protected final Edge2D edge;
    private PropertyChangeSupport changeSupport;
    /**
     * Cached so propertyChange can tell whether a "visible" event from the edge really changed it.
     */
    private boolean visible;
    private String alias;
    private String name;
    private String description;
    private String type;
    private long speed;
    private long rxSpeed;
    private long changeTime;
    private int index;
    private int vlan;

    /**
     * Registers on the edge at once; dispose is the matching removal and must be called when the
     * row goes away.
     */
    InterfaceInfo(final Edge2D interfaceEdge) {
      edge = interfaceEdge;
      visible = interfaceEdge.isVisible();
      interfaceEdge.addPropertyChangeListener(this);
    }

    public void dispose() {
      // Dropping the change support stops any later forwarded events from being fired.
      changeSupport = null;
      edge.removePropertyChangeListener(this);
    }

    public void addPropertyChangeListener(final PropertyChangeListener listener) {
      if (changeSupport == null) {
        // Created on first listener, so an InterfaceInfo with no listeners fires nothing.
        changeSupport = new SwingPropertyChangeSupport(this);
      }
      changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(final PropertyChangeListener listener) {
      if (changeSupport != null) {
        changeSupport.removePropertyChangeListener(listener);
      }
    }

    /**
     * Edge events are forwarded with this InterfaceInfo as the source, which is how the list model
     * finds the row.
     */
    public void propertyChange(final PropertyChangeEvent e) {
      final String property = e.getPropertyName();
      if ("visible".equalsIgnoreCase(property)) {
        boolean nowVisible = edge.isVisible();
        if (nowVisible != visible) {
          visible = nowVisible;
          // The old value is the opposite of the new one: becoming visible fires FALSE to TRUE.
          firePropertyChange("visible",
                             (visible ? Boolean.FALSE : Boolean.TRUE),
                             (visible ? Boolean.TRUE : Boolean.FALSE));
        }
      } else {
        // All other edge properties, including "removed", are forwarded unchanged.
        firePropertyChange(e.getPropertyName(), e.getOldValue(), e.getNewValue());
      }
    }

    public Object getID() {
      return edge.getID();
    }

    public boolean isVisible() {
      return visible;
    }

    /**
     * The edge is changed first and the cache set after, so isVisible reports the new value
     * whether or not the edge fires an event.
     */
    public void setVisible(final boolean isVisible) {
      edge.setVisible(isVisible);
      visible = isVisible;
    }

    /**
     * The mark's colour label is compared without case: "down" gives DOWN, "acknowledge" gives
     * ACK.
     */
    public int getStatus() {
      Mark mark = edge.getMark();
      int status = UP;
      if (mark != null) {
        if ("down".equalsIgnoreCase(mark.getColorLabel())) {
          status = DOWN;
        } else if ("acknowledge".equalsIgnoreCase(mark.getColorLabel())) {
          status = ACK;
        }
      }
      return status;
    }

    public String getAlias() {
      return alias;
    }

    public void setAlias(final String value) {
      alias = value;
    }

    public String getName() {
      return name;
    }

    public void setName(final String value) {
      name = value;
    }

    public String getDescription() {
      return description;
    }

    public void setDescription(final String value) {
      description = value;
    }

    public String getType() {
      return type;
    }

    public void setType(final String value) {
      type = value;
    }

    public long getSpeed() {
      return speed;
    }

    public void setSpeed(final long value) {
      speed = value;
    }

    public long getRXSpeed() {
      return rxSpeed;
    }

    public void setRXSpeed(final long value) {
      rxSpeed = value;
    }

    public int getIndex() {
      return index;
    }

    public void setIndex(final int value) {
      index = value;
    }

    public int getVLAN() {
      return vlan;
    }

    public void setVLAN(final int value) {
      vlan = value;
    }

    public long getChangeTime() {
      return changeTime;
    }

    public void setChangeTime(final long value) {
      changeTime = value;
    }

    Edge2D getEdge2D() {
      return edge;
    }

    /**
     * Shows the edge ID, or an empty string when the edge has none.
     */
    public String toString() {
      Object ID = getID();
      return (ID == null) ? "" : String.valueOf(ID);
    }

    /**
     * Listeners always run on the event thread: directly when already on it, otherwise queued with
     * the values captured now.
     */
    private void firePropertyChange(final String property, final Object oldValue, final Object newValue) {
      if (changeSupport != null) {
        final Runnable eventFirer = new PropertyChangeEventFirer(changeSupport, property, oldValue, newValue);
        if (SwingUtilities.isEventDispatchThread()) {
          eventFirer.run();	// Execute immediately
        } else {
          SwingUtilities.invokeLater(eventFirer);	// Correct thread
        }
      }
    }
  }

////////////////////////////////////  PropertyChangeEventFirer class  ////////////////////////////////////

  private static class PropertyChangeEventFirer implements Runnable {
    /**
     * Holds one event's values so it can be fired later on the event thread.
     */
    private final PropertyChangeSupport changeSupport;
    private final String property;
    private final Object oldValue;
    private final Object newValue;

    PropertyChangeEventFirer(final PropertyChangeSupport support, final String propertyName, final Object oldValue, final Object newValue) {
      this.changeSupport = support;
      this.property = propertyName;
      this.oldValue = oldValue;
      this.newValue = newValue;
    }

    public void run() {
      changeSupport.firePropertyChange(this.property, this.oldValue, this.newValue);
    }
  }

////////////////////////////////////  InterfaceListModel class  ////////////////////////////////////

  private static class InterfaceListModel extends DetailedListModel<InterfaceInfo> implements PropertyChangeListener, ListDataListener {
    /**
     * The two source lists are the device's edge list models; list holds one InterfaceInfo per
     * edge, rows from the first list followed by rows from the second.
     */
    private final ListModel incomingInterfaces;
    private final ListModel outgoingInterfaces;
    private final List<InterfaceInfo> list;

    InterfaceListModel(final ListModel inList, final ListModel outList) {
      this.incomingInterfaces = inList;
      this.outgoingInterfaces = outList;
      // Sized for every edge of both lists.
      this.list = new ArrayList<InterfaceInfo>(inList.getSize() + outList.getSize());

      // Listening on both source lists lets new edges appear as rows through intervalAdded.
      incomingInterfaces.addListDataListener(this);
      outgoingInterfaces.addListDataListener(this);

      InterfaceInfo info;
      int numInterfaces;

      numInterfaces = incomingInterfaces.getSize();
      for (int i = 0; i < numInterfaces; ++i) {
        // Elements of the source lists are cast to Edge2D.
        info = new InterfaceInfo((Edge2D)incomingInterfaces.getElementAt(i));
        info.addPropertyChangeListener(this);
        list.add(info);
      }

      numInterfaces = outgoingInterfaces.getSize();
      for (int i = 0; i < numInterfaces; ++i) {
        info = new InterfaceInfo((Edge2D)outgoingInterfaces.getElementAt(i));
        info.addPropertyChangeListener(this);
        list.add(info);
      }
    }

	@Override
    public int getSize() {
      return list.size();
    }

	@Override
    public InterfaceInfo getElementAt(final int index) {
      return list.get(index);
    }

	@Override
    public int indexOf(final InterfaceInfo value) {
      return list.indexOf(value);
    }

    /**
     * Returns the live list's iterator, so dispose can remove entries through it.
     */
    public Iterator<InterfaceInfo> iterator() {
      return list.iterator();
    }

    /**
     * Each entry is unhooked and removed, leaving the list empty, then both source lists stop
     * notifying this model.
     */
    public void dispose() {
      for (final Iterator<InterfaceInfo> itr = iterator(); itr.hasNext(); ) {
        final InterfaceInfo info = itr.next();
        dispose(info);
        itr.remove();
      }

      incomingInterfaces.removeListDataListener(this);
      outgoingInterfaces.removeListDataListener(this);
    }

    // Tracks changes to the listed interfaces.
	@Override
    public void propertyChange(final PropertyChangeEvent e) {
      // Events whose source is not a listed InterfaceInfo are ignored.
      final Object source = e.getSource();
      if (source instanceof InterfaceInfo) {
        final InterfaceInfo info = (InterfaceInfo)source;
        final int index = indexOf(info);
        if (index >= 0) {
          // A "removed" event deletes the row; any other property only repaints that row through a
          // contents-changed event.
          if ("removed".equalsIgnoreCase(e.getPropertyName())) {
            remove(index);
          } else {
            fireContentsChanged(this, index, index, new InterfaceInfo[] { info });
          }
        }
      }
    }

    /**
     * Disposing the removed entry drops its listeners on both the edge and this model before the
     * removal event is fired.
     */
    private void remove(final int index) {
      InterfaceInfo info = list.remove(index);
      dispose(info);
      fireIntervalRemoved(this, index, index, new InterfaceInfo[] { info });
    }

    private void dispose(final InterfaceInfo info) {
      if (info != null) {
        info.removePropertyChangeListener(this);
        info.dispose();
      }
    }

    /* Called whenever an interface is added. */
	@Override
    public void intervalAdded(final ListDataEvent e) {
      // The event's indices are put in ascending order before the loop, so a reversed range works.
      int startRow = e.getIndex0();
      int endRow = e.getIndex1();
      if (endRow < startRow) { int tmp = startRow; startRow = endRow; endRow = tmp; }
      // New rows are appended, so the fired range runs from the old size to the new size minus
      // one: five rows plus two new gives rows 5 to 6.
      final int changedIndex0 = getSize();
      final ListModel model = (ListModel)e.getSource();
      final List<InterfaceInfo> changedEntries = new ArrayList<InterfaceInfo>(endRow - startRow + 1);

      InterfaceInfo info;
      for (int i = startRow; i <= endRow; ++i) {
        info = new InterfaceInfo((Edge2D)model.getElementAt(i));
        // Only entries not already in the list get a listener and are appended.
        if (!list.contains(info)) {
          info.addPropertyChangeListener(this);
          list.add(info);
          changedEntries.add(info);
        }
      }

      final int changedIndex1 = getSize();
      // Nothing is fired when no row was appended.
      if (changedIndex0 < changedIndex1) {
        fireIntervalAdded(this, changedIndex0, changedIndex1 - 1, changedEntries.toArray(new InterfaceInfo[changedEntries.size()]));
      }
    }

	@Override
    public void intervalRemoved(final ListDataEvent e) {
    }

	@Override
    public void contentsChanged(final ListDataEvent e) {
    }

    /**
     * A copy, so callers such as setAttribute can remove from it without changing the rows.
     */
    public List<InterfaceInfo> getInterfaceList() {
      return new ArrayList<InterfaceInfo>(list);
    }
  }

////////////////////////////////////  InterfaceTableModel class  ////////////////////////////////////

  private static class InterfaceTableModel extends ListTableModel implements TableDataConverter {
    // Column numbers
    public static final int VISIBLE_COL = 0;
    public static final int ALIAS_COL = 1;
    public static final int NAME_COL = 2;
    public static final int DESCR_COL = 3;
    public static final int TYPE_COL = 4;
    public static final int SPEED_COL = 5;
    public static final int SPEED_RX_COL = 6;
    public static final int VLAN_COL = 7;
    public static final int INDEX_COL = 8;
    public static final int STATUS_COL = 9;

    // Member variables
    // Column names
    private static final String[] COLUMN_TITLES;
    static {
      // Eight attributes plus two gives 10 titles, one for each index 0 to 9; the two extra are
      // the visible and status columns.
      COLUMN_TITLES = new String[ATTRIBUTES.length + 2];
      // The visible column's title is a single space.
      COLUMN_TITLES[VISIBLE_COL] = " ";
      COLUMN_TITLES[ALIAS_COL] = GUIResources.getText("column", "ifAlias");
      COLUMN_TITLES[NAME_COL] = GUIResources.getText("column", "Name");
      COLUMN_TITLES[DESCR_COL] = GUIResources.getText("column", "Description");
      COLUMN_TITLES[TYPE_COL] = GUIResources.getText("column", "Type");
      COLUMN_TITLES[SPEED_COL] = GUIResources.getText("column", "TX Speed");
      COLUMN_TITLES[SPEED_RX_COL] = GUIResources.getText("column", "RX Speed");
      COLUMN_TITLES[STATUS_COL] = GUIResources.getText("column", "Status");
      COLUMN_TITLES[VLAN_COL] = GUIResources.getText("column", "VLAN");
      COLUMN_TITLES[INDEX_COL] = GUIResources.getText("column", "Index");
    }

    /**
     * The device vertex; setValueAt picks whichever end of an edge is not this vertex.
     */
    private final Vertex2D anchorVertex;
    /**
     * Mirrors the map's editing state and gates isCellEditable.
     */
    private boolean editable;

    InterfaceTableModel(final Vertex2D v, final ListModel incomingInterfaces, final ListModel outgoingInterfaces) {
      // The list model combines the two edge lists; the base class keeps it as model.
      super(new InterfaceListModel(incomingInterfaces, outgoingInterfaces));
      this.anchorVertex = v;
    }

    /**
     * Passes disposal on to the list model, releasing every row's listeners.
     */
    public void dispose() {
      ((InterfaceListModel)model).dispose();
    }

    public void setEditable(final boolean b) {
      editable = b;
    }

    public boolean isEditable() {
      return editable;
    }

	@Override
    public int getColumnCount() {
      return COLUMN_TITLES.length;
    }

	@Override
    public String getColumnName(final int column) {
      return COLUMN_TITLES[column];
    }

	@Override
    public Class<?> getColumnClass(final int column) {
      // These classes pick the renderers the window registered: Boolean gets a checkbox, Long the
      // speed renderer, Edge2D the status icon.
      final Class<?> clazz;
      switch (column) {
      case VISIBLE_COL:
        clazz = Boolean.class;
        break;
      case ALIAS_COL:
      case NAME_COL:
      case DESCR_COL:
      case TYPE_COL:
        clazz = String.class;
        break;
      case SPEED_COL:
      case SPEED_RX_COL:
        clazz = Long.class;
        break;
      case VLAN_COL:
      case INDEX_COL:
        clazz = Integer.class;
        break;
      case STATUS_COL:
        clazz = Edge2D.class;
        break;
      default:
        clazz = String.class;
        break;
      }
      return clazz;
    }

	@Override
    public boolean isCellEditable(final int rowIndex, final int columnIndex) {
      // Only the visible checkbox can be edited, and only while editable is true.
      return isEditable() && (columnIndex == VISIBLE_COL);
    }

	@Override
    public Object getValueAt(final int rowIndex, final int columnIndex) {
      // The base model's value for the row is its InterfaceInfo whatever the column, and this
      // switch picks the field.
      InterfaceInfo info = (InterfaceInfo)super.getValueAt(rowIndex, columnIndex);
      final Object value;
      switch (columnIndex) {
      case VISIBLE_COL:
        // Speeds, VLAN and index are boxed so their column classes match the renderers and
        // comparators.
        value = info.isVisible() ? Boolean.TRUE : Boolean.FALSE;
        break;
      case ALIAS_COL:
        value = info.getAlias();
        break;
      case NAME_COL:
        value = info.getName();
        break;
      case DESCR_COL:
        value = info.getDescription();
        break;
      case TYPE_COL:
        value = info.getType();
        break;
      case SPEED_COL:
        value = Long.valueOf(info.getSpeed());
        break;
      case SPEED_RX_COL:
        value = Long.valueOf(info.getRXSpeed());
        break;
      case VLAN_COL:
        value = Integer.valueOf(info.getVLAN());
        break;
      case INDEX_COL:
        value = Integer.valueOf(info.getIndex());
        break;
      case STATUS_COL:
        // The status column holds the whole edge, which the status renderer and comparator read.
        value = info.getEdge2D();
        break;
      default:
        value = null;
        break;
      }
      return value;
    }

	@Override
    public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
      // Only a non-null value for the visible column is handled; other columns are never editable.
      if ((columnIndex == VISIBLE_COL) && (aValue != null)) {
        boolean visible = Boolean.TRUE.equals(aValue);
        final InterfaceInfo info = (InterfaceInfo)super.getValueAt(rowIndex, columnIndex);
        final Edge2D edge = info.edge;
        // The far end is whichever end is not the device: the end vertex, or the start vertex when
        // the end is the device.
        Vertex2D vertex = edge.getEnd2D();
        if (vertex == anchorVertex) {
          vertex = edge.getStart2D();
        }
        // The edits go to the far vertex's graph, cast to Map.
        final Map map = (Map)vertex.getGraph2D();

        /* If the new value of this interface is visible and the parent vertex is not
         * visible, make it so and hide all the other edges attached to that vertex. */
        Vertex2DShowEdit vertexEdit = null;
        if (visible) {
          // Showing an edge whose far vertex is hidden: the vertex will be shown, and every other
          // visible edge on that vertex is hidden first, collected into one hide edit.
          if (visible != vertex.isVisible()) {
            vertexEdit = new Vertex2DShowEdit(map, visible);

            Edge2DShowEdit hideEdit = new Edge2DShowEdit(map, /* showEdge */ false);
            Edge2D otherEdge;
            Iterator<Edge> itr = vertex.getEdgesEntering();
            while (itr.hasNext()) {
              otherEdge = (Edge2D)itr.next();
              if ((otherEdge != edge) && otherEdge.isEdgeVisible()) {
                otherEdge.setVisible(false);
                hideEdit.addEdge(otherEdge);
              }
            }

            itr = vertex.getEdgesLeaving();
            while (itr.hasNext()) {
              otherEdge = (Edge2D)itr.next();
              if ((otherEdge != edge) && otherEdge.isEdgeVisible()) {
                otherEdge.setVisible(false);
                hideEdit.addEdge(otherEdge);
              }
            }

            // The hide edit is posted only if at least one other edge was added to it.
            if (hideEdit.isSignificant()) {
              map.postEdit(hideEdit);
            }
          }
        } else {
          /* If the new value of this interface is hidden and the parent vertex is not
           * hidden, make it so if no other visible edges are attached to that vertex. */
          if ((vertex.getType() == Vertex2D.NETWORK) && (visible != vertex.isVisible())) {
            // Stays true while each other edge is hidden or is this edge; the loops stop at the
            // first other visible edge.
            boolean singleEdge = true;
            Iterator<Edge> itr = vertex.getEdgesEntering();
            Edge2D otherEdge;
            while (singleEdge && itr.hasNext()) {
              otherEdge = (Edge2D)itr.next();
              singleEdge = (otherEdge == edge) || !otherEdge.isVisible();
            }

            if (singleEdge) {
              itr = vertex.getEdgesLeaving();
              Edge2D otherEdge1;
              while (singleEdge && itr.hasNext()) {
                otherEdge1 = (Edge2D)itr.next();
                singleEdge = (otherEdge1 == edge) || !otherEdge1.isVisible();
              }
            }

            if (singleEdge) {
              vertexEdit = new Vertex2DShowEdit(map, visible);
            }
          }
        }

        // The edge edit is made before the edge changes.
        Edge2DShowEdit edgeEdit = new Edge2DShowEdit(map, edge, visible);
        info.setVisible(visible);
        // A vertex edit is applied, its vertex selected and posted before the edge edit.
        if (vertexEdit != null) {
          vertex.setVisible(visible);
          vertexEdit.addVertex(vertex);
          vertexEdit.selectVertices();
          map.postEdit(vertexEdit);
        }
        map.postEdit(edgeEdit);
        // Only this cell is announced as updated, which also re-evaluates the visibility actions
        // through their table listener.
        fireTableCellUpdated(rowIndex, columnIndex);
      }
    }

    public Object getRowValue(final int row) {
      // Returns the row's InterfaceInfo; the column passed makes no difference.
      return super.getValueAt(row, VISIBLE_COL);
    }

    /* Converts the data in a given cell to a string for greater interoperability. */
    public String dataToString(final int row, final int col, final Object value) {
      // Null values and unknown columns give an empty string.
      String text = "";

      if (value != null) {
        switch (col) {
        case VISIBLE_COL:
          // A shown interface copies as "X", a hidden one as an empty string.
          text = Boolean.TRUE.equals(value) ? "X" : "";
          break;
        case ALIAS_COL:
        case NAME_COL:
        case DESCR_COL:
        case TYPE_COL:
          text = value.toString();
          break;
        case SPEED_COL:
        case SPEED_RX_COL:
        case VLAN_COL:
        case INDEX_COL:
          text = value.toString();
          break;
        case STATUS_COL:
          {
            // A visible mark gives AdminDown for "acknowledge", Down for "down" and Unknown for
            // other labels; no visible mark gives Active.
            final Mark mark = ((Edge2D)value).getMark();
            if ((mark != null) && mark.isVisible()) {
              String color = mark.getColorLabel();
              if ("acknowledge".equalsIgnoreCase(color)) {
                text = GUIResources.getText("label", "AdminDown");
              } else if ("down".equalsIgnoreCase(color)) {
                text = GUIResources.getText("label", "Down");
              } else {
                text = GUIResources.getText("label", "Unknown");
              }
            } else {
              text = GUIResources.getText("label", "Active");
            }
          }
          break;
        default:
          text = "";
          break;
        }
      }

      return text;
    }

    public List<InterfaceInfo> getInterfaces() {
      // A copy of the rows, safe for callers to trim.
      return ((InterfaceListModel)model).getInterfaceList();
    }
  }

////////////////////////////////////  GetAttributeListener class  ////////////////////////////////////

  /** Listens for the response to an <code>IMConnection.getAttribute</code> request. */
  private static class GetAttributeListener implements KaliEventListener {
    /**
     * responseCounts decides whether a reply decrements the dialog's outstanding count; the
     * two-argument constructor sets it true.
     */
    private final boolean responseCounts;
    private final String attribute;
    private final OldInterfaceListWindow dialog;

    GetAttributeListener(final String attributeName, final OldInterfaceListWindow d) {
      this(attributeName, d, true);
    }

    GetAttributeListener(final String attributeName, final OldInterfaceListWindow d, final boolean counts) {
      this.attribute = attributeName;
      this.dialog = d;
      responseCounts = counts;
    }

    /* Called when a response to our getattribute request arrives from the server. */
	@Override
	@SuppressWarnings("unchecked")
    public void handleKaliResponse(final KaliResponse evt) {
      // A successful reply passes its list of AttributeValue to the dialog; a non-list value is
      // dropped.
      final int error = evt.getResponseCode();
      String errorMsg = null;

      if (error == KaliResponse.OK) {
        final Object responseValue = evt.getValue();
        if (responseValue instanceof List) {
          dialog.setAttribute(attribute, (List)responseValue);
        }
      } else {
        // A failed display-unnumbered query only leaves its checkbox hidden; the list still opens.
        if (!DISP_UNNUM_INT.equals(attribute)) {
          final Object errorValue = evt.getValue();
          // The server's text is used when it is a String; otherwise the code itself becomes the
          // message, for example "500".
          errorMsg = (errorValue instanceof String) ? (String)errorValue : String.valueOf(error);
        }
        // The listed codes, including the bare numeric one, are passed over silently; any other
        // failure code also goes to KaliDebug.handleError.
        switch (error) {
        case KaliResponse.UNAUTHORIZED:
        case KaliResponse.NOT_FOUND:
        case KaliResponse.UNKNOWN_USER:
        case KaliResponse.BAD_PARAMETER:
        case 408:
        case KaliResponse.SERVER_ERROR:
        case KaliResponse.UNIMPLEMENTED:
          break;
        default:
          KaliDebug.handleError(evt);
          break;
        }
      }

      // Counted replies decrement whether they succeeded or failed, so the dialog still opens
      // after errors.
      if (responseCounts) {
        dialog.responseReceived(errorMsg);
      }
    }

	@Override
    public void handleKaliUpdate(final KaliUpdate evt) {
    }
  }

////////////////////////////////////  LabelRenderer class  ////////////////////////////////////

  private static class LabelRenderer extends DefaultTableListRenderer {
    /**
     * Text renderer whose minimum and maximum sizes equal its preferred size.
     */
    LabelRenderer() {
      super();
    }

	@Override
    public Dimension getMinimumSize() {
      return getPreferredSize();
    }

	@Override
    public Dimension getMaximumSize() {
      return getPreferredSize();
    }
  }

////////////////////////////////////  NumberRenderer class  ////////////////////////////////////

  private static class NumberRenderer extends LabelRenderer {
    /**
     * Each renderer has its own locale number format; SpeedRenderer changes its fraction digits
     * without affecting other renderers.
     */
    protected final NumberFormat format = NumberFormat.getNumberInstance();

    NumberRenderer() {
      super();
      setHorizontalAlignment(SwingConstants.CENTER);
      setHorizontalTextPosition(SwingConstants.LEADING);
    }

	@Override
    protected void setValue(final Object value) {
      String strValue;
      if (value == null) {
        strValue = "";
      } else {
        // Values are truncated to long before formatting, with locale grouping: 12345 shows as
        // "12,345" in an English locale.
        strValue = format.format(((Number)value).longValue());
      }
      setText(strValue);
    }
  }

////////////////////////////////////  NonZeroNumberRenderer class  ////////////////////////////////////

  private static class NonZeroNumberRenderer extends NumberRenderer {
    protected static final String ZERO_VALUE = "-";

    NonZeroNumberRenderer() {
      super();
    }

	@Override
    protected void setValue(final Object value) {
      String strValue;
      if (value == null) {
        strValue = "";
      } else {
        long lvalue = ((Number)value).longValue();
        // Zero or negative shows "-", so an unset VLAN of 0 is not shown as a number.
        if (lvalue <= 0) {
          strValue = ZERO_VALUE;
        } else {
          strValue = format.format(lvalue);
        }
      }
      setText(strValue);
    }
  }

////////////////////////////////////  SpeedRenderer class  ////////////////////////////////////

  private static class SpeedRenderer extends NonZeroNumberRenderer {
    /**
     * Prefixes for each division by 1000; five entries cap the scaling at four divisions.
     */
    private static final String[] PREFIX = { "", "k", "M", "G", "T", };

    SpeedRenderer() {
      super();
      // Up to three fraction digits and at least one integer digit, so 0.5 shows as "0.5".
      format.setMinimumFractionDigits(0);
      format.setMaximumFractionDigits(3);
      format.setMinimumIntegerDigits(1);
      setHorizontalAlignment(SwingConstants.TRAILING);
    }

	@Override
    protected void setValue(final Object value) {
      String strValue;
      if (value == null) {
        strValue = "";
      } else {
        // Divides by 1000 until below 1000 or out of prefixes: 1,500,000,000 gives 1.5 with "G",
        // shown as "1.5 G".
        float scaled = ((Number)value).floatValue();
        if (scaled <= 0) {
          strValue = ZERO_VALUE;
        } else {
          int unitPrefix = 0;

          while (scaled >= 1000 && unitPrefix < PREFIX.length - 1) {
            scaled /= 1000;
            unitPrefix++;
          }

          // Number, space, prefix; a value under 1000 gets an empty prefix, for example "999 ".
          StringBuilder builder = new StringBuilder(9);
          builder.append(format.format(scaled)).append(' ').append(PREFIX[unitPrefix]);
          strValue = new String(builder);
        }
      }
      setText(strValue);
    }
  }

////////////////////////////////////  StatusRenderer class  ////////////////////////////////////

  /**
   * Draws a status icon for the given interface.
   */
  private static class StatusRenderer extends DefaultTableListRenderer {
    /**
     * Draws the icon in the middle of the cell.
     */
    StatusRenderer() {
      super();
      setHorizontalAlignment(SwingConstants.CENTER);
    }

	@Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
      // Focus is passed as false, so the status cell never shows a focus border.
      final Component c = super.getTableCellRendererComponent(table, value, isSelected, /* hasFocus */ false, row, column);
      final Icon icon = (value == null) ? null : new EdgeStatusIcon((Edge2D)value);
      // The icon is set on whichever component the superclass returned, with text cleared so only
      // the icon shows.
      if (c == this) {
        this.setIcon(icon);
        this.setText("");
      } else if (c instanceof JLabel) {
        ((JLabel)c).setIcon(icon);
        ((JLabel)c).setText("");
      } else if (c instanceof AbstractButton) {
        ((AbstractButton)c).setIcon(icon);
        ((AbstractButton)c).setText("");
      }
      return c;
    }

	@Override
    public Dimension getMinimumSize() {
      return getPreferredSize();
    }
  }

////////////////////////////////////  EdgeStatusIcon class  ////////////////////////////////////

  private static class EdgeStatusIcon implements Icon {
    private final Edge2D edge;

    EdgeStatusIcon(final Edge2D edge) {
      super();
      this.edge = edge;
    }

	@Override
    public int getIconWidth() {
      // Fixed 32 by 14 icon; paintIcon centres its drawing in this box.
      return 32;
    }

	@Override
    public int getIconHeight() {
      return 14;
    }

	@Override
    public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
      // Extra rendering hints are added only when there are any.
      final RenderingHints hints = GraphicsUtilities.getRenderingHints();
      if (hints != null && !hints.isEmpty()) {
        ((Graphics2D)g).addRenderingHints(hints);
      }

      final int width = getIconWidth();
      final int height = getIconHeight();

      final boolean edgeIsVisible = edge.isVisible();
      Mark m = edge.getMark();

      // Nothing is painted when the edge has no start vertex or that vertex has no graph, since
      // colours come from the graph's colour table.
      final Vertex2D start = edge.getStart2D();
      if (start != null) {
        Graph2D graph = start.getGraph2D();

        if (graph != null) {
          ColorDefinitions colortable = graph.getColorTable();

          // A visible edge with a visible MarkX gets a new MarkX with the same colour label,
          // centred in the icon and forced visible.
          if (edgeIsVisible && (m instanceof MarkX) && m.isVisible()) {
            m = new MarkX(colortable, new Point2D.Float(x + width / 2.0f, y + height / 2.0f), 0.0, m.getColorLabel());
            m.setVisible(true);
            try {
            m.paint(g);
            } catch (NullPointerException npe) {
              CDebug.error("Interface List Window", "markX.getCenter() -> "+m.getCenter());
              CDebug.error("Interface List Window", "markX.getColorLabel() -> "+m.getColorLabel());
              CDebug.error("Interface List Window", "markX.getColor() -> "+m.getColor());
              CDebug.error("Interface List Window", "g == "+g);
              throw npe;
            }
          } else {
            /* Otherwise paint a status-colored dot whose color depends on
             * whether the edge is visible. */
            Color ovalColor;
            // Otherwise a dot is filled in one of two status-type colours from the colour table,
            // chosen by whether the edge is visible.
            if (edgeIsVisible) {
              ovalColor = colortable.getColor(Vertex2D.STATUSTYPES[3]);
            } else {
              ovalColor = colortable.getColor(Vertex2D.STATUSTYPES[1]);
            }
            g.setColor(ovalColor);
            // A 10 pixel dot centred in the box: offset (32 - 10) / 2 = 11 across and (14 - 10) /
            // 2 = 2 down.
            g.fillOval(x + (width - 10) / 2, y + (height - 10) / 2, 10, 10);
          }
        }
      }
    }
  }

////////////////////////////////////  StatusComparator class  ////////////////////////////////////

  /** Compares two edges based on their status. */
  private static class StatusComparator implements Comparator<Edge2D> {
    StatusComparator() {
    }

	@Override
    public int compare(final Edge2D edge1, final Edge2D edge2) {
      // Visible edges sort before hidden ones; among visible edges, unmarked come before marked
      // and marked ones order by colour label.
      int comp = 0;
      if (edge1.isVisible() && edge2.isVisible()) {
        final Mark mark1 = edge1.getMark();
        final Mark mark2 = edge2.getMark();

        if ((mark1 != null) && mark1.isVisible()) {
          if ((mark2 != null) && mark2.isVisible()) {
            // Only visible marks count; a mark that exists but is hidden is treated as no mark.
            comp = StringComparator.INSTANCE.compare(mark1.getColorLabel(), mark2.getColorLabel());
          } else {
            comp = 1;	// Marked edges sort after unmarked ones.
          }
        } else if ((mark2 != null) && mark2.isVisible()) {
          comp = -1;	// Unmarked edges sort before marked ones.
        } else {
          comp = 0;
        }
      } else if (edge1.isVisible()) {
        comp = -1;	// Show visible interfaces first
      } else if (edge2.isVisible()) {
        comp = 1;
      } else {
        comp = 0;
      }

      return comp;
    }
  }

////////////////////////////////////  TableSelectionAction class  ////////////////////////////////////

  protected static abstract class TableSelectionAction extends AbstractAction implements ListSelectionListener, Runnable {
    /**
     * The table whose selection drives this action; subclasses read rows from its model.
     */
    protected final JTable list;

    TableSelectionAction(final String name, final JTable list) {
      super(name);

      this.list = list;
      // Listens to selection before the first enableAction, so the enabled state tracks every
      // later selection change.
      list.getSelectionModel().addListSelectionListener(this);
      enableAction();
    }

	@Override
    public void actionPerformed(final ActionEvent evt) {
      // View rows are converted to model rows, so doAction reads the model correctly when the
      // table is sorted.
      if (list.getSelectedRowCount() > 0) {
        doAction(convertRowIndicesToModel(list.getSelectedRows(), this.list));
      }
    }

	// If this is true, an update of the enabled state is already queued.
	private volatile boolean needRunEnabled = false;

	@Override
	public final void valueChanged(final ListSelectionEvent e) {
		// Coalesces bursts of selection events: only the first event after a run queues another
		// run; later ones see the flag set and do nothing.
		final boolean wasNeeded = needRunEnabled;
		needRunEnabled = true;
		if (wasNeeded == false) {
			SwingUtilities.invokeLater(this);
		}
	}

	/**
	 * Re-evaluates whether the action is enabled or disabled. This should
	 * be invoked on the event dispatch thread.
	 */
	public final void run() {
		// The flag is cleared before re-evaluating, so an event arriving during enableAction
		// queues a fresh run.
		needRunEnabled = false;
		enableAction();
	}

    /**
     * Model column whose value isEnabled tests; conversion to the view column happens in
     * enableAction.
     */
    protected abstract int getColumn();

    protected abstract void doAction(final int[] rows);

    protected abstract boolean isEnabled(final Object value);

    /**
     * Enabled when at least one selected row's value in the column passes isEnabled; no selection
     * disables it.
     */
    protected void enableAction() {
      boolean nowEnabled = list.getSelectedRowCount() > 0;
      if (nowEnabled) {
        final int[] rows = list.getSelectedRows();
        nowEnabled = false;

        // The model column is turned into its view position because the values are read through
        // the table.
        final int column = list.convertColumnIndexToView(getColumn());
        // Stops at the first row that passes; null values are skipped.
        for (int i = 0; !nowEnabled && (i < rows.length); ++i) {
          Object rowValue = list.getValueAt(rows[i], column);
          if (rowValue != null) {
            nowEnabled = isEnabled(rowValue);
          }
        }
      }

      // setEnabled is called only on a real change, avoiding needless property events.
      if (nowEnabled != isEnabled()) {
        setEnabled(nowEnabled);
      }
    }

    /* Converts an array of view-based row indices to model-based indices. */
    protected static int[] convertRowIndicesToModel(final int[] viewRows, final JTable table) {
      // Returns a new array of the same length, keeping the order of viewRows.
      final int[] modelRows = new int[viewRows.length];

      for (int i = 0; i < modelRows.length; ++i) {
        modelRows[i] = table.convertRowIndexToModel(viewRows[i]);
      }

      return modelRows;
    }
  }

////////////////////////////////////  LinkSpeedSetAction class  ////////////////////////////////////

  private class LinkSpeedSetAction extends TableSelectionAction {
    LinkSpeedSetAction() {
      // Registered under the "set-link-speed" key; rows are judged by their edge in the status
      // column.
      super("set-link-speed", interfaceTable);
    }

	@Override
    protected int getColumn() {
      return InterfaceTableModel.STATUS_COL;
    }

	@Override
    protected void doAction(final int[] rows) {
      final List<Object> IDs = new ArrayList<Object>(rows.length);
      final int edgeColumn = getColumn();
      Edge2D edge;

      final TableModel model = list.getModel();
      for (final int rowIndex : rows) {
	// Row indices outside the model's current size are skipped, since rows can change between
	// selection and action.
	if (rowIndex >= 0 && rowIndex < model.getRowCount()) {
	  edge = (Edge2D)model.getValueAt(rowIndex, edgeColumn);
	  // Only edges passing isEnabled are sent; a selection with none gives error feedback instead.
	  if (isEnabled(edge)) {
	    IDs.add(edge.getID());
	  }
	}
      }

      if (IDs.size() > 0) {
	// The Refresher reloads the list when the link speed call runs it.
	com.dalteren.intermapper.graph.graph2d.action.LinkSpeedSetAction.setLinkSpeed(map, IDs, new Refresher());
      } else {
		CDebug.provideErrorFeedback(list);
      }
    }

	@Override
    protected boolean isEnabled(final Object value) {
      // Needs the map enabled and in editing mode, and accepts only edges that are not
      // user-defined.
      if (map != null && map.isEnabled() && map.isEditing()) {
	Object value2 = value;
	if (value2 instanceof InterfaceInfo) {
	  value2 = ((InterfaceInfo)value2).getEdge2D();
	}
	if (value2 instanceof Edge2D) {
	  return !((Edge2D)value2).isUserDefined();
	}
	CDebug.warn("Interface List Window", "Value of unknown type found in table: " + value2);
      }
      return false;
    }
  }

////////////////////////////////////  InterfaceDataRetentionSetAction class  ////////////////////////////////////

  private class InterfaceDataRetentionSetAction extends TableSelectionAction {
    InterfaceDataRetentionSetAction() {
      // Registered under "set-data-retention"; same row rules as link speed plus the server
      // conditions in isEnabled.
      super("set-data-retention", interfaceTable);
    }

	@Override
    protected int getColumn() {
      return InterfaceTableModel.STATUS_COL;
    }

	@Override
    protected void doAction(final int[] rows) {
      final List<Object> IDs = new ArrayList<Object>(rows.length);
      final int edgeColumn = getColumn();
      Edge2D edge;

      final TableModel model = list.getModel();
      for (final int rowIndex : rows) {
	if (rowIndex >= 0 && rowIndex < model.getRowCount()) {
	  edge = (Edge2D)model.getValueAt(rowIndex, edgeColumn);
	  if (isEnabled(edge)) {
	    IDs.add(edge.getID());
	  }
	}
      }

      if (IDs.size() > 0) {
	com.dalteren.intermapper.graph.graph2d.action.InterfaceDataRetentionSetAction.setDataRetention(OldInterfaceListWindow.this, map, IDs);
      } else {
		CDebug.provideErrorFeedback(list);
      }
    }

	@Override
    protected boolean isEnabled(final Object value) {
      if (map != null && map.isEnabled() && map.isEditing()) {
	final IMConnection conn = map.getServer();
	// Also needs a connected server that reports a configured database or support for per-dataset
	// retention.
	if (conn != null && conn.isConnected() && (conn.isDatabaseConfigured() || conn.isPerDatasetRetentionPolicySupported())) {
	  Object value2 = value;
	  if (value2 instanceof InterfaceInfo) {
	    value2 = ((InterfaceInfo)value2).getEdge2D();
	  }
	  if (value2 instanceof Edge2D) {
	    return !((Edge2D)value2).isUserDefined();
	  }
	  CDebug.warn("Interface List Window", "Value of unknown type found in table: " + value2);
	}
      }
      return false;
    }
  }

////////////////////////////////////  Edge2DAcknowledgeAction class  ////////////////////////////////////

  private class Edge2DAcknowledgeAction extends TableSelectionAction {
    /**
     * Registered under "acknowledge-edge"; works in viewing mode as well, since isEnabled does not
     * check editing.
     */
    Edge2DAcknowledgeAction() {
      super("acknowledge-edge", interfaceTable);
    }

	@Override
    protected int getColumn() {
      return InterfaceTableModel.STATUS_COL;
    }

	@Override
    protected void doAction(final int[] rows) {
      final int edgeColumn = getColumn();
      final TableModel model = list.getModel();
      // This call is given the edges themselves, while unacknowledge is given their IDs.
      final List<Edge> edgeIDs = new LinkedList<Edge>();
      Edge2D edge;

      for (final int rowIndex : rows) {
	if (rowIndex >= 0 && rowIndex < model.getRowCount()) {
	  edge = (Edge2D)model.getValueAt(rowIndex, edgeColumn);
	  if (isEnabled(edge)) {
	    edgeIDs.add(edge);
	  }
	}
      }

      if (!edgeIDs.isEmpty()) {
	com.dalteren.intermapper.graph.graph2d.action.Edge2DAcknowledgeAction.acknowledgeByEdges(OldInterfaceListWindow.this, map.getID(), map.getServer(), edgeIDs, null);
      }
    }

	@Override
    protected boolean isEnabled(final Object value) {
      // Enabled for edges that are not user-defined and carry a visible MarkX.
      if (map != null && map.isEnabled()) {
	Object value2 = value;
	if (value2 instanceof InterfaceInfo) {
	  value2 = ((InterfaceInfo)value2).getEdge2D();
	}
	if (value2 instanceof Edge2D) {
	  boolean nowEnabled;
	  Edge2D edge = (Edge2D)value2;
	  nowEnabled = !edge.isUserDefined();
	  if (nowEnabled) {
	    Mark mark = edge.getMark();
	    nowEnabled = (mark instanceof MarkX) && mark.isVisible();
	  }
	  return nowEnabled;
	}
	CDebug.warn("Interface List Window", "Value of unknown type found in table: " + value2);
      }
      return false;
    }
  }

////////////////////////////////////  Edge2DUnacknowledgeAction class  ////////////////////////////////////

  private class Edge2DUnacknowledgeAction extends TableSelectionAction {
    Edge2DUnacknowledgeAction() {
      super("unacknowledge-edge", interfaceTable);
    }

	@Override
    protected int getColumn() {
      return InterfaceTableModel.STATUS_COL;
    }

	@Override
    protected void doAction(final int[] rows) {
      final int edgeColumn = getColumn();
      final TableModel model = list.getModel();
      // IDs are collected here, not edges.
      final List<Object> edgeIDs = new LinkedList<Object>();
      Edge2D edge;

      for (final int rowIndex : rows) {
	if (rowIndex >= 0 && rowIndex < model.getRowCount()) {
	  edge = (Edge2D)model.getValueAt(rowIndex, edgeColumn);
	  if (isEnabled(edge)) {
	    edgeIDs.add(edge.getID());
	  }
	}
      }

      if (!edgeIDs.isEmpty()) {
	com.dalteren.intermapper.graph.graph2d.action.Edge2DUnacknowledgeAction.unacknowledge(OldInterfaceListWindow.this, map.getID(), map.getServer(), edgeIDs, null);
      }
    }

	@Override
    protected boolean isEnabled(final Object value) {
      if (map != null && map.isEnabled()) {
	Object value2 = value;
	if (value2 instanceof InterfaceInfo) {
	  value2 = ((InterfaceInfo)value2).getEdge2D();
	}
	if (value2 instanceof Edge2D) {
	  boolean nowEnabled;
	  Edge2D edge = (Edge2D)value2;
	  nowEnabled = !edge.isUserDefined();
	  if (nowEnabled) {
	    Mark mark = edge.getMark();
	    nowEnabled = (mark instanceof MarkX) && mark.isVisible();
	  }
	  return nowEnabled;
	}
	CDebug.warn("Interface List Window", "Value of unknown type found in table: " + value2);
      }
      return false;
    }
  }

////////////////////////////////////  Edge2DFlowWindowAction class  ////////////////////////////////////

  private class Edge2DFlowWindowAction extends TableSelectionAction {
    Edge2DFlowWindowAction() {
      // Registered under "net-flows-action"; every selected row with an edge opens its own flow
      // window.
      super("net-flows-action", interfaceTable);
    }

	@Override
    protected int getColumn() {
      return InterfaceTableModel.STATUS_COL;
    }

	@Override
    protected void doAction(final int[] rows) {
      final int edgeColumn = getColumn();
      Edge2D edge;

      final TableModel model = list.getModel();
      for (final int rowIndex : rows) {
	if (rowIndex >= 0 && rowIndex < model.getRowCount()) {
	  edge = (Edge2D)model.getValueAt(rowIndex, edgeColumn);
	  if (edge != null) {
	    com.dalteren.intermapper.graph.graph2d.action.Edge2DFlowWindowAction.openFlowWindow(edge, map);
	  }
	}
      }
    }

	@Override
    protected boolean isEnabled(final Object value) {
      // Any non-null status value qualifies, in any map mode.
      return value != null;
    }
  }

////////////////////////////////////  Edge2DRemoveAction class  ////////////////////////////////////

  private class Edge2DRemoveAction extends TableSelectionAction {
    Edge2DRemoveAction() {
      super("remove-edge", interfaceTable);
    }

	@Override
    protected int getColumn() {
      return InterfaceTableModel.STATUS_COL;
    }

	@Override
    protected void doAction(final int[] rows) {
      final int edgeColumn = getColumn();
      final TableModel model = list.getModel();
      // Each selected row goes to one of two lists: far vertices to remove, or user-defined edges
      // to remove.
      final List<Vertex2D> vertices = new LinkedList<Vertex2D>();
      final List<Edge2D> edges = new LinkedList<Edge2D>();
      Edge2D edge;

      for (final int rowIndex : rows) {
	if (rowIndex >= 0 && rowIndex < model.getRowCount()) {
	  edge = (Edge2D)model.getValueAt(rowIndex, edgeColumn);
	  if (isEnabled(edge)) {
	    // The far vertex is the end vertex unless it is missing or is this device, in which case
	    // the start vertex is used.
	    Vertex2D vertex = edge.getEnd2D();
	    if (vertex == null || deviceID.equals(vertex.getID())) {
	      vertex = edge.getStart2D();
	    }
	    // A leaf network takes its edge with it, so the vertex is removed; otherwise only a
	    // user-defined edge is removed.
	    if (isLeafNetwork(vertex)) {
	      vertices.add(vertex);
	    } else if (edge.isUserDefined()) {
	      edges.add(edge);
	    }
	  }
	}
      }

      // Vertices are removed in one call before the edges.
      boolean removeVertices = !vertices.isEmpty();
      if (removeVertices) {
	Vertex2DRemoveAction.remove(map, null, null, vertices, true, list, true);
      }
      if (!edges.isEmpty()) {
	// Each edge is hidden, a remove edit is posted, then the edge is disposed.
	for (final Edge2D removedEdge : edges) {
	  removedEdge.setVisible(false);
	  map.postEdit(new Edge2DRemoveEdit(map, removedEdge));
	  removedEdge.dispose();
	}
      } else if (!removeVertices) {
	CDebug.provideErrorFeedback(list);
	return;
      }
      refresh();
    }

	@Override
    protected boolean isEnabled(final Object value) {
      if (map != null && map.isEnabled() && map.isEditing()) {
	Object value2 = value;
	if (value2 instanceof InterfaceInfo) {
	  value2 = ((InterfaceInfo)value2).getEdge2D();
	}
	if (value2 instanceof Edge2D) {
	  final Edge2D edge = (Edge2D)value2;
	  Vertex2D vertex = edge.getEnd2D();
	  if (vertex == null || deviceID.equals(vertex.getID())) {
	    vertex = edge.getStart2D();
	  }
	  // Passes for rows whose far vertex is a leaf network or whose edge is user-defined.
	  return isLeafNetwork(vertex) || edge.isUserDefined();
	}
	CDebug.warn("Interface List Window", "Value of unknown type found in table: " + value2);
      }
      return false;
    }
  }

////////////////////////////////////  Edge2DVisibilityAction class  ////////////////////////////////////

  private class Edge2DVisibilityAction extends TableSelectionAction implements TableModelListener {
    /**
     * Value that doAction writes to the visible column for each selected row.
     */
    protected final Boolean newVisibility;

    public Edge2DVisibilityAction(final String name, final JTable table, final boolean visibility) {
      super(name, table);
      newVisibility = Boolean.valueOf(visibility);
      // Also listens to the model, since a row's visible value can change without any selection
      // change.
      table.getModel().addTableModelListener(this);
    }

	@Override
    public void tableChanged(final TableModelEvent e) {
      // Re-evaluates immediately on the event thread, otherwise queues itself.
      if (SwingUtilities.isEventDispatchThread()) {
        super.run();
      } else {
        SwingUtilities.invokeLater(this);
      }
    }

	@Override
    protected int getColumn() {
      return InterfaceTableModel.VISIBLE_COL;
    }

	@Override
    protected void doAction(final int[] rows) {
      final int edgeColumn = getColumn();
      final TableModel model = list.getModel();

      for (final int rowIndex : rows) {
	if (rowIndex >= 0 && rowIndex < model.getRowCount()) {
	  // Goes through the model's setValueAt, so each row gets the same vertex and edge edits as
	  // clicking its checkbox.
	  model.setValueAt(newVisibility, rowIndex, edgeColumn);
	}
      }
      refresh();
    }

	@Override
    protected boolean isEnabled(final Object value) {
      // Enabled for rows whose visible value differs from the target, and only while the map is
      // editing.
      return map != null && map.isEnabled() && map.isEditing() && !newVisibility.equals(value);
    }
  }

////////////////////////////////////  Refresher class  ////////////////////////////////////

  private class Refresher implements Runnable {
    /**
     * Passed to the link speed call so the list reloads when that call runs it.
     */
    Refresher() {
    }

	@Override
    public void run() {
      refresh();
    }
  }

////////////////////////////////////  Miscellaneous helper functions.  ////////////////////////////////////

  private static boolean isLeafNetwork(final Vertex2D vertex) {
    // A network vertex with at most one edge in total; the vertex at the far end of a network's
    // only edge counts.
    return (vertex != null) && (vertex.getType() == Vertex2D.NETWORK) && (vertex.getEdgesEnteringCount() + vertex.getEdgesLeavingCount() <= 1);
  }

////////////////////////////////////  DisplayUnnumberedInterfacesSetListener class  ////////////////////////////////////

  /** Listens for new 'display unnumbered interfaces' values. */
  private static class DisplayUnnumberedInterfacesSetListener implements KaliEventListener {
    /**
     * Component that failure dialogs are placed relative to.
     */
    private final Component component;

    /**
     * Creates a new setattribute listener.
     *
     * @param c The component to show error messages relative to.
     */
    DisplayUnnumberedInterfacesSetListener(final Component c) {
      this.component = c;
    }

    /**
     * Called when the server responds to the setattribute request.
     *
     * If the request did not succeed (status code 200), an error message is shown.
     *
     * @param evt The request response.
     */
	@Override
    public void handleKaliResponse(final KaliResponse evt) {
      final int error = evt.getResponseCode();
      // Any non-OK code shows an error dialog with the reply value cast to String as its detail;
      // success does nothing.
      if (error != KaliResponse.OK) {
        OptionDialogFactory.showMessageDialogLater(component, GUIResources.getText("errors", "Unable to change the 'Display unnumbered interfaces' behavior."), (String)evt.getValue(), GUIResources.getText("errors", "Change Behavior Failed"), JOptionPane.ERROR_MESSAGE);
      }
    }

    public void handleKaliUpdate(final KaliUpdate evt) {
    }
  }
}
