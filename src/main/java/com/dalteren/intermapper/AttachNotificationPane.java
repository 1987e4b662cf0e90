/*
 * Builds a Swing panel that shows which notifiers are attached to selected devices, selected
 * links, or the map's default notifier lists, and lets the user toggle the states each notifier
 * fires on and set its delay, repeat and count. refresh() asks a NotifyInfoFactory shared per
 * connection and map to open the elements on the server. Its OpenListener fills the factory's
 * cache and passes the reply to the pane, which groups NotifyInfo objects by notifier ID into
 * AggregateNotifyInfo rows shown by ConcreteNotifierTableModel. Table edits go through
 * SetAttributeListener, which writes them as XML attribute values, at once for element panes and
 * on saveChanges() for default panes. Server callbacks are moved onto the Swing event thread
 * before they touch the table or the aggregates.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.NotifierTableHelper;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.gui.swing.DetailedListEvent;
import com.dalteren.gui.swing.GenericBooleanTableCellRenderer;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericComboBoxModel;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTableList;
import com.dalteren.gui.swing.ListTableModel;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.TabularLayout;
import com.dalteren.gui.swing.treetable.TreeTableModel;
import com.dalteren.gui.swing.treetable.TreeTableModelAdapter;
import com.dalteren.intermapper.action.EditMapAction;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.NotifierTreeTableModel;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.BooleanComparator;
import com.dalteren.util.INDEXABLE_OBJECT;
import com.dalteren.util.NumberComparator;
import com.dalteren.util.StringComparator;
import com.dalteren.util.StringUtils;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Takes several listener roles: server responses and updates as a KaliEventListener, property
 * changes from the map, users and a tracked device, completion of the notifier editor, and the
 * map's pre-edit hook so unsaved default edits can be rolled back when editing ends.
 */
public class AttachNotificationPane extends JPanel implements ActionListener, KaliEventListener,
                PropertyChangeListener, PrefsSavable, NotifyEditorLauncher.NotifyEditingListener,
                Map.PreMapEditAction {
   /**
    * Attribute names the factory reacts to; an ATTRIBUTE_CHANGE naming either one makes it re-read
    * that element's notifier list.
    */
   private static final String NOTIFYLIST_ATTRIBUTE = "notifylist";
   private static final String NOTIFYLIST_ATTRIBUTE2 = "notifylist2";
   /**
    * Update types the factory registers for on the connection; CLOSE_NOTIFY_LIST is also forwarded
    * to each pane that watched the closed target.
    */
   protected static final int[] KALI_UPDATES = new int[] {
      KaliUpdate.CHANGE_NOTIFIER,
      KaliUpdate.CLOSE_NOTIFY_LIST
   };
   /**
    * Choices for the repeat column's combo editor; SEPARATOR entries draw dividers between groups,
    * and the leading 0 is the value isRepeatMappedToNone treats as no repeat.
    */
   private static final Object[] REPEAT_DATA = {
      0, GenericComboBoxModel.SEPARATOR, 5, 10, 20, 30,
    GenericComboBoxModel.SEPARATOR, 60, 120, 180, 240, 300, 600, 900, 1200, 1800,
    GenericComboBoxModel.SEPARATOR, 3600, 7200, 10800, 14400, 18000, 43200
   };
   /**
    * Choices for the delay column's combo editor, grouped by SEPARATOR entries, with 0 first.
    */
   private static final Object[] DELAY_DATA = {
      0, GenericComboBoxModel.SEPARATOR, 60, 120, 180, 240, 300, 360, 420, 480, 540,
    GenericComboBoxModel.SEPARATOR, 600, 900, 1200, 1500, 1800, 2100, 2400, 2700, 3000, 3300,
    GenericComboBoxModel.SEPARATOR, 3600, 7200, 10800, 14400, 18000, 21600,
    GenericComboBoxModel.SEPARATOR, 43200, 64800
   };
   /**
    * Choices for the count column; -1 leads the list and is the value getCount reports for a
    * stored count of 65535.
    */
   private static final Integer[] COUNT_DATA = {
      -1, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1
   };

   /**
    * Kind of element the pane edits; DEFAULT is passed only by addID when it builds a
    * default-target member for a device defaults pane.
    */
   private enum AlertableType{
      DEVICE,
      LINK,
      DEFAULT,
   }

   /**
    * Set by cancelChanges and not reset in this class, so after a cancel saveChanges sends nothing
    * from this pane.
    */
   private boolean isCancelled = false;
   /**
    * Server attribute used for reads when no new elements must be opened and for writes:
    * notifylist or notifylist_link, with a default prefix on default panes.
    */
   private final String attribute;

  /** <p>Replace keyValue for key with value in str.  If no key value
      exists, then insert it <b>before</b> the final <code>/></code>.</p>
      @param str the buffer we are modifying
      @param startIndex start searching for key at this index
      @param key the key to search for and replace
      @param value the new value to associate with the key
    */
   private static void replaceKeyValue(StringBuilder str, int startIndex, String key, String value) {
      // Keys are matched as key= and values are written single-quoted; key down with value true
      // gives down= and 'true'.
      String modifiedKey = key + "=";
      String newValue = '\'' + value + '\'';
      // Searching from startIndex keeps a match inside an earlier vertices prefix from being
      // taken.
      int index = str.indexOf(modifiedKey, startIndex);
      // When the key is absent it goes right before the last />, so <notify id='3' /> with up and
      // true becomes <notify id='3' up='true'/>; with no /> the pair is appended.
      if (index < 0) {
         int k = str.lastIndexOf("/>");
         if (k >= 0)
            str.insert(k, modifiedKey + newValue);
         else
            str.append(modifiedKey + newValue);
      } else {
         // k points just past key=; when the quoted new value already sits there the buffer is
         // left as it is.
         int k = index + modifiedKey.length();
         if (str.indexOf(newValue, k) != k) {
            // find next single quote
            int l = str.indexOf("'", k + 1);
            str.replace(k, l + 1, newValue);
         }
      }
   }

   /**
    * Selects cached notifiers whose target is one of the given element IDs; a null or empty list
    * selects nothing.
    */
   private static class TargetIdQualifier implements INDEXABLE_OBJECT.SearchQualifier<NotifyInfo> {
      final List<Object> targets;
      public TargetIdQualifier(final List<Object> targetIDs) {
          targets = targetIDs;
      }
      public boolean isQualified(NotifyInfo info) {
         if (info != null && targets != null && targets.size() > 0) {
            Object target = info.getTarget();
            if (target != null)
               return targets.contains(target);
         }
         return false;
      }
   }

   /**
    * Heading above the table, set by changeLabels.
    */
   private final JLabel tableLabel = new JLabel();
   private final GenericTableList notifications = new GenericTableList();
   private final JButton editButton = new JButton(com.dalteren.gui.GUIResources.getText("button", "Edit Notifiers..."));
   /**
    * Created only for default panes, with a label for devices or for links.
    */
   private JButton resetAllButton = null;
   private final Map myMap;

   // "resetNotifier" is supported only for Protocol Version "1.8" or newer.
   private Boolean resetSupported = null;
   private final String resetMinimumVersion = "1.8";
   private final Object graphID;
   private final IMConnection connection;
   /**
    * Targets this pane shows: device IDs, or link IDs stored as strings; empty for default panes.
    * CLOSE_NOTIFY_LIST updates remove entries and dispose() clears the list.
    */
   private final List<Object> elementIDs = new LinkedList<>();
   private final AlertableType elementType;
   /**
    * True when the pane edits a default notifier list instead of specific elements; its edits then
    * wait for saveChanges().
    */
   private final boolean isDefaults;
   /**
    * Built again on each successful reply in handleKaliResponseInEDT; null until the first one.
    */
   private ConcreteNotifierTableModel model;
   private boolean editable = false;
   private boolean defaultsForDevices = false;
   private boolean isResettingAll = false;
   /**
    * Copy of the default notifiers taken when data loads; saveChangedNotifiers compares against it
    * to skip unchanged notifiers and cancelChanges restores from it.
    */
   private List<NotifyInfo> savedDefaultNotifiers = null;
   private SetAttributeListener setAttributeListener = null;
   /**
    * True for element panes: each edit is written to the server at once instead of waiting for
    * saveChanges().
    */
   private boolean sendAttributeDirectly = false;

   /**
    * Pane for the map's default notifiers, for devices when the flag is set and for links
    * otherwise.
    */
   public AttachNotificationPane(Map m, boolean _defaultsForDevice) {
      this(m, null, null, _defaultsForDevice);
   }

   /**
    * Pane for specific elements; a non-null links list selects link mode even when deviceIDs is
    * also given, and an empty list means the defaults of that kind.
    */
   public AttachNotificationPane(Map m, List<Object> deviceIDs, List<Object> links) {
      this(m, deviceIDs, links, false);
   }

   private AttachNotificationPane(Map m, List<Object> deviceIDs, List<Object> links, boolean _defaultsForDevice) {
      // BorderLayout with a 4-pixel vertical gap between the label, the table and the controls.
      super(new BorderLayout(0, 4));
      defaultsForDevices = _defaultsForDevice;
      myMap = m;
      connection = m.getServer();
      graphID = m.getID();
      // Link mode: a non-null link list, where an empty list means link defaults.
      if (links != null) {
         isDefaults = links.isEmpty();
         if (links.size() > 0) {
            // Only the first element's type is checked; when it is a String the list is taken as
            // is, otherwise each Interface adds its ID text and other non-null objects their
            // toString.
            if (links.get(0) instanceof String) {
               elementIDs.addAll(links);
            } else {
               // store the link IDs as strings
               for (Object object : links) {
                  if (object instanceof Interface)
                     elementIDs.add(((Interface)object).getID().toString());
                  else if (object != null)
                     elementIDs.add(object.toString());
               }
            }
         }
         // An empty list gives defaultnotifylist_link; a list of two interfaces gives
         // notifylist_link.
         attribute = isDefaults ? "defaultnotifylist_link" : "notifylist_link";
         elementType = AlertableType.LINK;

         if (!isDefaults)
            sendAttributeDirectly = true;
      } else if (deviceIDs != null) {
         // Device mode: IDs are kept as given, and an empty list makes a device defaults pane.
         elementIDs.addAll(deviceIDs);
         isDefaults = deviceIDs.isEmpty();
         defaultsForDevices = isDefaults;
         attribute = isDefaults ? "defaultnotifylist" : "notifylist";
         elementType = AlertableType.DEVICE;

         if (!isDefaults)
            sendAttributeDirectly = true;
      } else {
         // No lists at all: a defaults pane whose kind follows the constructor flag.
         isDefaults = true;
         String alertType = "";
         if (defaultsForDevices) {
            attribute = "defaultnotifylist";
            elementType = AlertableType.DEVICE;
            alertType = "device";
         } else {
            attribute = "defaultnotifylist_link";
            elementType = AlertableType.LINK;
            alertType = "link";
         }
      }
      // Reset-all exists only on default panes.
      if (isDefaults) {
         if (elementType == AlertableType.DEVICE)
            resetAllButton = new JButton(com.dalteren.gui.GUIResources.getText("button", "Reset All Devices"));
         else if (elementType == AlertableType.LINK)
            resetAllButton = new JButton(com.dalteren.gui.GUIResources.getText("button", "Reset All Links"));
      }
      setOpaque(false);
      notifications.setGridColor(java.awt.Color.lightGray);
      // Horizontal grid lines are drawn only when row striping is off.
      notifications.setShowHorizontalLines(!notifications.isRowStriping());
      notifications.setColumnEditAllowed(true);
      notifications.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
      GenericBooleanTableCellRenderer booleanRenderer = new GenericBooleanTableCellRenderer(true);
      booleanRenderer.setToolTipText(GUIResources.getText("tooltip", "Use notifier when device changes to this state"));
      notifications.setDefaultRenderer(Boolean.class, booleanRenderer);
      notifications.setDefaultEditor(Boolean.class, GenericBooleanTableCellRenderer.getEditor());
      notifications.setDefaultRenderer(NotificationListEntry.class, new NotifierTableHelper.NotifierLabelRenderer());
      // Initial viewport is about five rows high; initTable later widens it to the total column
      // width.
      notifications.setPreferredScrollableViewportSize(new Dimension(150, notifications.getRowHeight() * 5));
      // Tab in the table runs the map's edit action instead of moving between cells.
      Action action = new EditMapAction(m);
      CGenericFrame.addAction(action, notifications.getActionMap());
      InputMap im = notifications.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
      im.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), action.getValue(Action.NAME));
      Comparator<Object> booleanComparator = BooleanComparator.INSTANCE;
      Comparator<Number> intComparator = com.dalteren.util.NumberComparator.INSTANCE;
      // One comparator per column: device tables have the name, seven state columns including
      // Trap, then delay, repeat and count; link tables lack Trap, giving ten, which matches
      // getColumnCount.
      if (elementType == AlertableType.DEVICE) {
         notifications.setColumnComparators(new Comparator[] { com.dalteren.util.StringComparator.INSTANCE,
         booleanComparator, booleanComparator, booleanComparator, booleanComparator, booleanComparator, booleanComparator, booleanComparator,
         intComparator, intComparator, intComparator });
      } else {
         notifications.setColumnComparators(new Comparator[] { com.dalteren.util.StringComparator.INSTANCE,
         booleanComparator, booleanComparator, booleanComparator, booleanComparator, booleanComparator, booleanComparator,
         intComparator, intComparator, intComparator });
      }
      // With exactly one element that is a DeviceListEntry, the pane follows that device's name
      // changes.
      Object source = this;
      String deviceName = null;
      if (elementIDs.size() == 1) {
         Object element = elementIDs.get(0);
         if (element instanceof DeviceListEntry) {
           DeviceListEntry entry = (DeviceListEntry)element;
            deviceName = entry.getName();
            entry.addPropertyChangeListener("name", this);
            source = entry;
         }
      }
      if (deviceName == null) {
         deviceName = GUIResources.getText("title", "Notifiers");
      }
      // A made-up name event: when its source is the DeviceListEntry, propertyChange calls
      // changeLabels; otherwise it only re-checks the edit button's visibility.
      propertyChange(new PropertyChangeEvent(source, "name", null, deviceName));
      tableLabel.setOpaque(true);
      // Opaque with the panel's background so the label covers what lies behind it.
      tableLabel.setBackground(getBackground());
      tableLabel.setLabelFor(notifications);
      // Default panes get a bold heading, one point larger, naming the kind above the table label.
      if (isDefaults) {
         String typeText = defaultsForDevices ? "Default Notifiers for Devices: " : "Default Notifiers for Links: ";
         JLabel label = new JLabel(typeText);
         Font font = label.getFont();
         Font boldFont = font.deriveFont(Font.BOLD, font.getSize() + 1);
         label.setFont(boldFont);
         Container boxPane = new Box(BoxLayout.Y_AXIS);
         boxPane.add(label);
         boxPane.add(tableLabel);
         add(boxPane, BorderLayout.PAGE_START);
      } else {
         add(tableLabel, BorderLayout.PAGE_START);
      }
      JScrollPane scrollPane = new GenericScrollPane(notifications, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                                                             ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      scrollPane.setOpaque(false);
      scrollPane.setViewportBorder(null);
      add(scrollPane, BorderLayout.CENTER);

      // Reset-all needs the server protocol version held in resetMinimumVersion.
      if (connection != null) {
        resetSupported = connection.supportsProtocolVersion(resetMinimumVersion);
      }

      Container controlPane = new Box(BoxLayout.LINE_AXIS);
      editButton.setToolTipText(GUIResources.getText("tooltip", "Click to edit notifiers"));
      controlPane.add(editButton);
      // Without protocol support the reset button is still shown, but with no action listener, so
      // clicking it does nothing.
      if (isDefaults) {
         boolean r = (resetSupported != null && resetSupported.booleanValue());
         if (r)
            resetAllButton.setToolTipText(com.dalteren.gui.GUIResources.getText("tooltip", "Click to synchronize"));
         else
           resetAllButton.setToolTipText(com.dalteren.gui.GUIResources.getText("tooltip", "Unsupported by server (disabled)"));
         controlPane.add(resetAllButton);
         if (r)
           resetAllButton.addActionListener(this);
      }
      controlPane.add(Box.createHorizontalGlue());
      add(controlPane, BorderLayout.PAGE_END);
      editButton.addActionListener(this);
      // Starts disabled; handleKaliResponseInEDT enables the table after a successful reply. The
      // constructor sends no request, and refresh() starts the load.
      setEnabled(false);
      // Starts from the map's current edit state; table cells are editable only while the map is
      // being edited.
      setEditable(m.isEditing());
      m.addPropertyChangeListener("editable", this);
      myMap.addPreEditAction(this);
      if (connection != null) {
        // User changes such as admin status reach propertyChange and re-check whether the edit
        // button is shown.
        connection.getUsers().addPropertyChangeListener(this);
      }
      checkCanEditNotifierList();
      configureNotifierEditing();
   }

   /**
    * Runs the action on the second press of a double click, whichever cell was hit.
    */
   private static void installDoubleClickAction(final JTable table, final Runnable runner) {
      table.addMouseListener(new java.awt.event.MouseAdapter() {
         public final void mousePressed(java.awt.event.MouseEvent me) {
            if (me.getClickCount() == 2)
               runner.run();
         }
      });
   }

   public boolean isCancelled() {
      return isCancelled;
   }

   /**
    * Called by the map before its edit mode changes; leaving edit mode rolls back unsaved default
    * edits.
    */
   public void beforeMapEditChange(boolean oldEditable, boolean newEditable) {
      if (oldEditable && !newEditable) {
         long sleepMils = 300L;
         cancelChanges(sleepMils);
      }
   }

   /**
    * Marks the pane cancelled. When default notifiers were copied and some were changed,
    * NotifyInfo restores them for this map and element type, and the copy is then emptied.
    */
   public void cancelChanges(long sleepMils) {
      isCancelled = true;
      if (savedDefaultNotifiers != null && savedDefaultNotifiers.size() > 0
              && setAttributeListener != null && setAttributeListener.hasChangedNotifiers()) {
         final String mapId = (myMap != null && myMap.getID() != null) ? myMap.getID().toString() : "";
         final boolean takeSavedIfNotExist = true;
         NotifyInfo.restoreDefaultNotifiers(savedDefaultNotifiers, mapId, elementType.toString(), takeSavedIfNotExist);
         savedDefaultNotifiers.clear();
      }
   }

   /**
    * Writes pending edits only while the map is still editable and the pane was not cancelled; the
    * saved copy lets unchanged notifiers be skipped.
    */
   public void saveChanges() {
      if (setAttributeListener != null && !isCancelled && myMap != null && myMap.isEditable() && setAttributeListener.hasChangedNotifiers()) {
         setAttributeListener.saveChangedNotifiers(savedDefaultNotifiers);
      }
   }

   private void configureNotifierEditing() {
     installDoubleClickAction(notifications, () -> doEditSelectedNotifyInfo());

     editButton.setEnabled(notifications.getSelectedRows().length > 0);
     // The button update is deferred with invokeLater so it reads the selection after the change;
     // a hidden button, as for non-admins, is left alone.
     notifications.getSelectionModel().addListSelectionListener(event -> SwingUtilities.invokeLater(() -> {
      // Only update the edit button while it is shown.
      if (editButton.isVisible()) {
        editButton.setEnabled(notifications.getSelectedRows().length > 0);
      }
    }));
  }

   /**
    * False until a model exists; after that the model reports whether any cell edit produced a
    * change to send.
    */
   public boolean isModified() {
      return (model != null)
                   ?  model.isModified()
                   :  false;
   }

   /**
    * Keeps the table's print job name in step with the pane name that changeLabels sets.
    */
   public final void setName(String name) {
      super.setName(name);
      notifications.putClientProperty("print-job.name", getName());
   }

   /**
    * Removes the pre-edit hook and the users listener, unbinds the model from its rows and
    * notification list, and tells the shared factory to close this pane's elements.
    */
   public void dispose() {
      if (myMap != null) {
         myMap.removePreEditAction(this);
      }
      if (connection != null) {
        connection.getUsers().removePropertyChangeListener(this);
      }
      if (model != null) {
         model.setModel(null);
         model.setNotificationList(null);
      }
      // One factory is shared by all panes on the same map and connection.
      NotifyInfoFactory factory = NotifyInfoFactory.getFactory(graphID, connection, myMap);
      // Default panes close with an empty list, which makes the factory drop its default entry
      // without a server call; element panes whose elements have all been closed skip the call.
      if (factory != null && (isDefaults || (elementIDs != null && elementIDs.isEmpty() == false)))
         factory.closeDevices(elementIDs, elementType, this);
      elementIDs.clear();
   }

   /**
    * Only admins get the edit button; it is hidden when there is no connection.
    */
   public void checkCanEditNotifierList() {
      editButton.setVisible(connection != null && connection.getUsers().isAdmin());
   }

   public void setEditable(boolean b) {
      editable = b;
      notifications.setEditable(b);
      checkEnabled();
   }

   public boolean isEditable() {
      return editable;
   }

   public void setEnabled(boolean b) {
      super.setEnabled(b);
      checkEnabled();
   }

   /**
    * The table's enabled state follows the panel's.
    */
   protected void checkEnabled() {
      boolean enabled = isEnabled();
      notifications.setEnabled(enabled);
   }

   /**
    * Confirmation dialog for reset-all; result stays -1 unless OK is pressed, so closing the
    * window counts as Cancel.
    */
   private static class ResetConfirmDialog extends CGenericDialog implements ActionListener {
      private final JLabel label_device;
      private final JLabel label_link;
      private final JButton ok;
      private final JButton cancel;

      private int result = -1;

      public ResetConfirmDialog(JDialog parent, String forType, boolean showInterfaceNotifier) {
         super(parent);
         label_device = new JLabel(GUIResources.getText("label", "Are you sure to reset notifiers for all devices?"));
         label_link = new JLabel(GUIResources.getText("label", "Are you sure to reset notifiers for all interfaces?"));
         ok = new JButton(GUIResources.getText("button", "OK"));
         cancel = new JButton(GUIResources.getText("button", "Cancel"));

         // doResetAll reads getResult() right after setVisible(true), which relies on this
         // modality to wait for the user.
         setModality(DOCUMENT_MODAL, true);
         setDefaultCloseOperation(DISPOSE_ON_CLOSE);
         setResizable(false);
         setTitle(GUIResources.getText("title", "Confirm Notifier Reset"));

         JPanel contentPane = new JPanel();
         contentPane.setBorder(getDialogBorder());
         setContentPane(contentPane);

         // Filled row by row: the question, a spacer row, then OK and Cancel in columns 1 and 2.
         TabularLayout layout = new TabularLayout(contentPane, 3, 3, 4);
         contentPane.setLayout(layout);

         int row = 0;
         layout.setTopMargin(20);
         layout.setLeftMargin(20);
         layout.setRightMargin(20);

         // Only "device" or "link" adds a question; any other type leaves the first row empty.
         if (forType.equalsIgnoreCase("device"))
            layout.addComponent(row, label_device, 4);
         else if (forType.equalsIgnoreCase("link"))
            layout.addComponent(row, label_link, 4);
         row++;

         layout.addSpaceRow(20);
         row++;

         layout.addComponentAt(row, 1, ok);
         layout.addComponentAt(row, 2, cancel);

         // Button columns are sized to the Cancel text so both buttons fit.
         layout.setColumnWidthFitText(2, 5);
         Dimension dmCancel = cancel.getPreferredSize();
         layout.setColumnWidth(1, dmCancel.width + 5);

         // Enter presses OK; initCancelButton wires Cancel.
         getRootPane().setDefaultButton(ok);
         initCancelButton(cancel);
         ok.addActionListener(this);
         cancel.addActionListener(this);

         pack();
      }

      /**
       * OK stores OK_OPTION, which is 0, and doResetAll takes result >= 0 as confirmation; events
       * from other sources leave the dialog open.
       */
      public final void actionPerformed(ActionEvent event) {
         Object source = event.getSource();
         if (source == ok) {
            result = JOptionPane.OK_OPTION; // valid answer
         } else if (source == cancel) {
            result = -1;
         } else {
            return;
         }
         setVisible(false);
      }

      /** @return the selected option. */
      public final int getResult() {
         return result;
      }
   }

   /**
    * Called when the notifier editor closes. On a successful change it copies a new name into the
    * notification list entry and redraws the selected row, or the whole table when nothing is
    * selected.
    */
   public void notifyEditingDone(NotifyEditorLauncher.EditNotifyCallParams params, boolean success) {
      if (success && params.isModified()) {
         NotifyInfo notify = params.getNotifyInfo();
         if (notify != null) {
            NotificationListEntry entry = model.getNotificationEntry(notify.getID());
            if (!entry.getName().equals(params.getNotifyName())) {
               entry.setName(params.getNotifyName());
            }
            final int[] rows = notifications.getSelectedRows();
            if (rows != null && rows.length > 0) {
               final int viewRowIndex = rows[0];
               // View rows are converted to model rows because sorting can reorder them.
               final int modelRowIndex = notifications.convertRowIndexToModel(viewRowIndex);
               model.fireTableRowUpdated(modelRowIndex);
            } else
               model.fireTableDataChanged();
         }
      }
   }

   /**
    * Asks for confirmation, sends pending edits, then asks the server to reset every element of
    * this kind on the map; the reply comes back to handleKaliResponse while isResettingAll is set.
    */
   private void doResetAll() {
      Window w = SwingUtilities.windowForComponent(this);
      boolean showLinkNotifier = connection.isServerVersionNewerOrEqualTo("6.0");
      String type = (elementType == AlertableType.DEVICE) ? "device" : "link";
      // The dialog needs a JDialog owner; in any other window no dialog is shown, result stays -1
      // and nothing is reset.
      ResetConfirmDialog confirmDialog = (w instanceof JDialog) ? new ResetConfirmDialog((JDialog)w, type, showLinkNotifier) : null;
      int result = -1;
      if (confirmDialog != null) {
         confirmDialog.setLocationRelativeTo(this);
         confirmDialog.setVisible(true);          result = confirmDialog.getResult();
      }
      if (result >= 0) {
         if (type != null) {
            IMConnection c = connection;
            KaliEventListener listener = this;
            isResettingAll = true;
            // Pending edits are sent before the reset request is issued.
            if (setAttributeListener != null && setAttributeListener.hasChangedNotifiers())
               setAttributeListener.saveChangedNotifiers(savedDefaultNotifiers);
            c.resetNotifiers(myMap.getName(), listener, type);
         }
      }
   }

   /**
    * Opens the notifier editor for the first selected row, passing the aggregate's first
    * NotifyInfo and the name and method from its notification list entry; rows with no members are
    * ignored.
    */
   private void doEditSelectedNotifyInfo() {
      final int[] rows = notifications.getSelectedRows();
      if (rows != null && rows.length > 0) {
         final int tableRow = rows[0]; // we handle only the edit of 1 notifier
         final int modelRow = notifications.convertRowIndexToModel(tableRow);
         Object obj = model.getRowObject(modelRow);
         if (obj instanceof AggregateNotifyInfo) {
           AggregateNotifyInfo info = (AggregateNotifyInfo)obj;
           if (info.getTotal() > 0) {
             boolean onDetectionMap = false;
               NotifyInfo notify = info.getFirst();
               NotificationListEntry entry = model.getNotificationEntry(notify.getID());
               NotifyEditorLauncher.EditNotifyCallParams params =
                   new NotifyEditorLauncher.EditNotifyCallParams(notify, entry.getName(), entry.getMethod(), this);
               NotifyEditorLauncher.editNotifyInfo(this, connection, params, false);
           }
         }
      }
   }

   /**
    * The edit button and table actions open the editor; the reset button starts reset-all.
    */
   public void actionPerformed(ActionEvent evt) {
      final Object source = evt.getSource();
      if (source == resetAllButton) {
        doResetAll();
      } else if (source == editButton || source == notifications) {
        doEditSelectedNotifyInfo();
      }
   }

   /**
    * Runs on the Swing thread. A failed reply shows an error and disposes the pane. A successful
    * one rebuilds the table from the reply's NotifyInfo list, or from NotifyInfo's cache when the
    * reply carries no value.
    */
   protected void handleKaliResponseInEDT(KaliResponse evt) {
      final int responseCode = evt.getResponseCode();
      final boolean okResponse = (responseCode == KaliResponse.OK);
      if (!okResponse) {
         // When the pane is not in a showing window, the window the connection has open for this
         // map owns the error dialog.
         Window win = SwingUtilities.windowForComponent(this);
         if ((win == null || !win.isShowing()) && connection != null) {
           Object resource = connection.getOpenResource(graphID);
           if (resource instanceof Window)
             win = (Window)resource;
         }
         // UNDEFINED and UNIMPLEMENTED share the not-implemented message; the listed codes and 408
         // show the server text from the reply value; other codes go to KaliDebug.
         switch (responseCode) {
         case KaliResponse.UNDEFINED:
         case KaliResponse.UNIMPLEMENTED:
            OptionDialogFactory.showMessageDialogLater(win,
                        GUIResources.getText("errors", "Unable to get the list of notifiers for this Map."),
                        GUIResources.getText("errors", "Notifier list is not implemented in this version of the InterMapper server."),
                        GUIResources.getText("errors", "Unimplemented Feature"),
                        JOptionPane.ERROR_MESSAGE);
            break;
         case KaliResponse.UNAUTHORIZED:
         case KaliResponse.NOT_FOUND:
         case KaliResponse.UNKNOWN_USER:
         case KaliResponse.BAD_PARAMETER:
         case 408:
         case KaliResponse.SERVER_ERROR:
            OptionDialogFactory.showMessageDialogLater(win,
                        com.dalteren.gui.GUIResources.getText("errors", "Unable to get notifier list for this Map."),
                        (String)evt.getValue(),
                        com.dalteren.gui.GUIResources.getText("errors", "Notifier List Error"),
                        JOptionPane.ERROR_MESSAGE);
            break;
         default:
            KaliDebug.handleError(evt);
         }
      } else {
        // An empty map ID skips the cache lookup, leaving value null so no table is built.
        final String mapId = (myMap != null && myMap.getID() != null) ? myMap.getID().toString() : "";
        Object value = evt.getValue();
        final boolean oldEvtValEmpty = (value == null);
        // A null value is replaced from NotifyInfo's cache for this map and alert type, except
        // after reset-all on a default pane.
        if (value == null && !mapId.isEmpty()) {
          final TargetIdQualifier qualifier;
          final String alertTypeStr;
          // Default panes read the whole default list; element panes read the regular list
          // filtered to their own targets.
          if (isDefaults) {
             qualifier = null;
             if (defaultsForDevices)
                 alertTypeStr = "default_device";
             else
                 alertTypeStr = "default_link";
          } else {
             qualifier = new TargetIdQualifier(elementIDs);
             alertTypeStr = (elementType == AlertableType.DEVICE)
                                                                 ? "device"
                                                                 : "link";
          }
          // After reset-all on a default pane the cached notifiers are reset to defaults and the
          // copy is taken again; value stays null, so the current table is kept.
          if (isResettingAll && isDefaults) {
              NotifyInfo.resetNotifiersToDefault(mapId, alertTypeStr, null);
              NotifyInfo.saveDefaultNotifiers(savedDefaultNotifiers, mapId, elementType.toString());
              isResettingAll = false;
          } else
              value = NotifyInfo.getCachedNotifyListRegularList(mapId, alertTypeStr, qualifier);
        }
         // value is non-null here, so list is either the cached list or the reply's own list.
         if (value != null && value instanceof List) {
            List<?> list =  (oldEvtValEmpty) ?  (List)value : (List)evt.getValue();
            DefaultListModel<AggregateNotifyInfo> listModel = new DefaultListModel<>();
            final NotifyInfoFactory factory = NotifyInfoFactory.getFactory(graphID, connection, myMap);
            if (list != null && !list.isEmpty()) {
               // Groups the flat NotifyInfo list by notifier ID: the first info with an ID creates
               // an AggregateNotifyInfo, and later infos that matchedNotifierIDs pairs with it are
               // skipped, so each ID gives one row.
               LinkedList<AggregateNotifyInfo> notifiers = new LinkedList<>();
               for (Iterator<?> itr = list.iterator(); itr.hasNext(); ) {
                  NotifyInfo info = (NotifyInfo) itr.next();
                  final Object infoID = info.getID();
                  boolean alreadyAdded = false;
                  AggregateNotifyInfo aggregateInfo = null;
                  for (Iterator<AggregateNotifyInfo> addedItr = notifiers.iterator(); addedItr.hasNext() && !alreadyAdded; ) {
                     aggregateInfo = addedItr.next();
                     alreadyAdded = NotifyInfo.matchedNotifierIDs(aggregateInfo.getID(), infoID);
                  }
                  if (!alreadyAdded) {
                     aggregateInfo = new AggregateNotifyInfo(infoID);
                     // A new aggregate is filled from the factory with one NotifyInfo per element
                     // of this pane, not with the reply's info, so rows use the factory's shared
                     // cached objects.
                     if (elementIDs != null && !elementIDs.isEmpty()) {
                        final long userId = NotifyInfo.objectToLong(infoID, 0);
                        for (Object elementID : elementIDs) {
                          // When this info's own ID and source alias name the element, the factory
                          // is asked with the info's target.
                          if ((userId == info.getID()) && (info.getSourceAlias() != null) && elementID.equals(info.getSourceAlias()))
                              aggregateInfo.add(factory.get(mapId, infoID, info.getTarget(), elementType, this));
                          else {
                            NotifyInfo local = null;
                            // Element IDs beginning with "e" are first matched through
                            // NotifyInfo.findNotifyInfoByEdge, and the found info's target keys
                            // the factory lookup.
                            if (mapId != null && !mapId.isEmpty() && elementID.toString().startsWith("e")) {
                              final String alertType = (elementType == AlertableType.LINK)
                                                                 ? "link"
                                                                 : "device";
                              local = NotifyInfo.findNotifyInfoByEdge(mapId, infoID, elementID, alertType);
                              if (local != null) {
                                aggregateInfo.add(factory.get(mapId, infoID, local.getTarget(), elementType, this));
                              }
                            }
                            // Otherwise the element ID itself is the target.
                            if (local == null)
                              aggregateInfo.add(factory.get(mapId, infoID, elementID, elementType, this));
                          }
                          alreadyAdded = true;
                        }
                     } else {
                        // Default panes get one member with a null target, which the factory files
                        // under its default key.
                        aggregateInfo.add(factory.get(mapId, infoID, null, elementType, this));
                        alreadyAdded = true;
                     }
                     notifiers.add(aggregateInfo);
                     listModel.addElement(aggregateInfo);
                  }
                  if (aggregateInfo != null) {
                     if (!alreadyAdded) {
                       aggregateInfo.add(info);
                     }
                  }
               }
            }
           // Default panes copy the current defaults on each load; cancelChanges and saveChanges
           // use this copy.
           if (isDefaults) {
              if (savedDefaultNotifiers == null)
                 savedDefaultNotifiers = new ArrayList<>();
              NotifyInfo.saveDefaultNotifiers(savedDefaultNotifiers, mapId, elementType.toString());
           }
           // A new setter and model are built on each successful load.
           setAttributeListener = new SetAttributeListener(mapId);
           // The model also adds rows for notifiers in the connection's notification list that the
           // reply lacked, and drops rows whose notifier is not in that list.
           model = new ConcreteNotifierTableModel(mapId, listModel, connection.getNotificationList(), elementIDs,
                                                  factory, setAttributeListener, elementType, notifications, savedDefaultNotifiers, isDefaults);
           notifications.setModel(model);
           // Link tables have no Trap column, so delay, repeat and count sit one column to the
           // left: 7, 8 and 9 instead of 8, 9 and 10.
           final int offset = (elementType == AlertableType.LINK) ? 1 : 0;
           initTable(notifications, 0, 8 - offset, 9 - offset, 10 - offset);
         }
      }
      // Clears the wait cursor set by refresh().
      setCursor(null);
      setEnabled(okResponse);
      // Any failure disposes the pane, which closes its elements in the factory.
      if (!okResponse)
         dispose();
   }

   /**
    * Server callbacks may come on another thread, so the work is posted to the Swing event thread.
    */
   public final void handleKaliResponse(KaliResponse evt) {
     if (!SwingUtilities.isEventDispatchThread()) {
       SwingUtilities.invokeLater(() -> handleKaliResponseInEDT(evt));
       return;
     }
     handleKaliResponseInEDT(evt);
   }

   /**
    * Only CLOSE_NOTIFY_LIST is handled: the closed target leaves elementIDs, and when an element
    * pane's last element closes, a hasRows change from true to false is fired to this pane's
    * listeners.
    */
   protected void handleKaliUpdateInEDT(KaliUpdate update) {
      if (update.getType() == KaliUpdate.CLOSE_NOTIFY_LIST) {
         Object target = update.getAttributes().getValue("target");
         if (target != null) {
            elementIDs.remove(target);
         }
         if (elementIDs.isEmpty() && !isDefaults)
             firePropertyChange("hasRows", true, false);
      }
   }

   public final void handleKaliUpdate(KaliUpdate evt) {
     if (!SwingUtilities.isEventDispatchThread()) {
       SwingUtilities.invokeLater(() -> handleKaliUpdateInEDT(evt));
       return;
     }
     handleKaliUpdateInEDT(evt);
   }

   /**
    * Name changes from the tracked device relabel the pane; events from any other source, such as
    * the map or users, re-check the edit button.
    */
   public void propertyChange(PropertyChangeEvent evt)  {
      if (evt.getSource() instanceof DeviceListEntry) {
        DeviceListEntry device = (DeviceListEntry)evt.getSource();
         changeLabels(device);
      } else
         checkCanEditNotifierList();
   }

   /**
    * Starts or repeats the load: shows a wait cursor, disables the table, rebinds the notification
    * list and asks the factory to open this pane's elements; handleKaliResponse finishes the work.
    */
   public void refresh() {
      setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
      setEnabled(false);
      if (model != null)
         model.setNotificationList(connection.getNotificationList());
      NotifyInfoFactory.getFactory(graphID, connection, myMap).openElements(elementIDs, elementType, attribute, this);
   }

   /**
    * A pane with no rows counts as empty.
    */
   public boolean isEmpty() {
      return notifications.getRowCount() <= 0;
   }

   /**
    * Preference key under which the table layout is stored.
    */
   public final String getKey() {
      return "notifier_table";
   }

   /**
    * Column layout is saved and restored through GenericTableList.
    */
   public final void save(java.util.prefs.Preferences prefs) {
      notifications.save(prefs);
   }

   public final boolean init(java.util.prefs.Preferences prefs) {
      return notifications.init(prefs);
   }

  /** Set the table label and, when not editing defaults, the pane name
      from the device.  If <code>device</code> is <code>null</code>, then
      use the labels for the selected devices.
      @param device the device or <code>null</code>.
    */
  protected void changeLabels(DeviceListEntry device) {
      String messageFormat;
      final String labelStr;
      // Default panes keep a fixed label and leave the pane name unchanged.
      if (this.isDefaults) {
         labelStr = com.dalteren.gui.GUIResources.getText("label", "Attach Notifiers to new Devices.");
      } else {
         final String title;
         if (device != null && device.getName() != null) {
            messageFormat = com.dalteren.gui.GUIResources.getText("label", "Attach Notifiers to \"{0}\".");
            labelStr = MessageFormat.format(messageFormat, device.getName());
            messageFormat = com.dalteren.gui.GUIResources.getText("title", "{0} Settings");
            title = MessageFormat.format(messageFormat, device.getName());
         } else {
           // The plural form follows the element count, so one element gives the singular text.
           messageFormat = com.dalteren.gui.GUIResources.getPlural("label", elementIDs.size(), "Attach Notifiers to selected Device.", "Attach Notifiers to selected Devices.");
           labelStr = messageFormat;
           title = com.dalteren.gui.GUIResources.getText("title", "Notifier Settings");
         }
         setName(title);
      }
      tableLabel.setText(labelStr);
   }

   /**
    * Installs renderers and combo editors on the delay, repeat and count columns, then sizes every
    * column from firstColumn onward from its header and, when rows exist, from row 0's renderer
    * and editor.
    */
   public static void initTable(JTable notificationTable, final int firstColumn, final int delayColumn,
                                final int repeatColumn, final int countColumn) {
      TableColumnModel columnModel = notificationTable.getColumnModel();
      TableColumn column = columnModel.getColumn(delayColumn);
      column.setCellRenderer(new NotifierTableHelper.TimeTableCellRenderer(GUIResources.getText("label", "None"),
                                                     GUIResources.getText("tooltip", "Choose delay interval")));
      GenericComboBox<?> comboEditor = new GenericComboBox<>(DELAY_DATA);
      comboEditor.setUseSeparator(true);
      comboEditor.setRenderer(new NotifierTableHelper.TimeListCellRenderer(GUIResources.getText("label", "None")));
      comboEditor.setUI(GenericComboBox.createPlacardUI(comboEditor));
      column.setCellEditor(new DefaultCellEditor(comboEditor));
      column = columnModel.getColumn(repeatColumn);
      column.setCellRenderer(new NotifierTableHelper.TimeTableCellRenderer(GUIResources.getText("label", "Never"),
                                                    GUIResources.getText("tooltip", "Choose repeat interval")));
      comboEditor = new GenericComboBox<>(REPEAT_DATA);
      comboEditor.setUseSeparator(true);
      comboEditor.setRenderer(new NotifierTableHelper.TimeListCellRenderer(GUIResources.getText("label", "Never")));
      comboEditor.setUI(GenericComboBox.createPlacardUI(comboEditor));
      column.setCellEditor(new DefaultCellEditor(comboEditor));
      column = columnModel.getColumn(countColumn);
      DefaultTableCellRenderer countRenderer = new IntTableCellRendererLocal();
      countRenderer.setToolTipText(GUIResources.getText("tooltip", "Choose repeat count"));
      column.setCellRenderer(countRenderer);
      comboEditor = new GenericComboBox<>(COUNT_DATA);
      comboEditor.setRenderer(new NotifierTableHelper.IntListCellRenderer());
      comboEditor.setUI(GenericComboBox.createPlacardUI(comboEditor));
      column.setCellEditor(new DefaultCellEditor(comboEditor));
      JTableHeader header = notificationTable.getTableHeader();
      // Header padding is 2 pixels plus twice the intercell width, except on macOS; an intercell
      // width of 1 gives 4.
      int headerMargin = 2 + (CUtils.isMac ? 0 : notificationTable.getIntercellSpacing().width * 2);
      // With no rows, widths come from the renderer or editor components themselves instead of row
      // 0's values.
      boolean hasRows = notificationTable.getRowCount() > 0;
      TableCellRenderer renderer;
      TableCellEditor editor;
      Component comp;
      Dimension size;
      final int LEFT_MARGIN = 20;
      // Width example: a header 40 wide and 16 high with padding 4 gives a minimum of 60; the
      // first column adds LEFT_MARGIN for 80 and gets no maximum.
      for (int i = firstColumn; i < columnModel.getColumnCount(); i++) {
         column = columnModel.getColumn(i);
         renderer = column.getHeaderRenderer();
         if (renderer == null)
            renderer = header.getDefaultRenderer();
         comp = renderer.getTableCellRendererComponent(notificationTable, column.getHeaderValue(), false, false, 0, i);
         size = comp.getPreferredSize();
         int w = size.width + size.height + headerMargin;
         column.setMinWidth(w);
         int maxWidth;
         // Later columns other than count grow to fit row 0's renderer and editor, and that width
         // also becomes the column's maximum.
         if (i > firstColumn) {
            if (i != countColumn) {
              renderer = notificationTable.getCellRenderer(0, i);
              if (hasRows)
                 comp = renderer.getTableCellRendererComponent(notificationTable, notificationTable.getValueAt(0, i), false, false, 0, i);
              else if (renderer instanceof Component)
                 comp = (Component)renderer;
              else
                 comp = null;
              if (comp != null)
                 w = Math.max(comp.getPreferredSize().width, w);
              editor = notificationTable.getCellEditor(0, i);
              if (hasRows)
                 comp = editor.getTableCellEditorComponent(notificationTable, notificationTable.getValueAt(0, i), false, 0, i);
              else if (editor instanceof DefaultCellEditor)
                 comp = ((DefaultCellEditor)editor).getComponent();
              else if (editor instanceof Component)
                 comp = (Component)editor;
              else
                 comp = null;
                 // The cap starts at the current width; an editor component can raise both.
                 maxWidth = w;
              if (comp != null) {
                 // On macOS the preferred width is set 20 below the cap.
                 maxWidth = w = Math.max(comp.getPreferredSize().width, w);
                 if (CUtils.isMac)
                    w -= 20;
              }
            } else {
              // The count column keeps its header-based width as its cap.
              maxWidth = w;
            }
            column.setMaxWidth(maxWidth);
         } else {
            w += LEFT_MARGIN;
         }
         column.setPreferredWidth(w);
         column.setWidth(w);
         // Only the first column and the delay and repeat columns can be resized by the user.
         column.setResizable(i == firstColumn || (i >= delayColumn && i < countColumn));
      }
      // The viewport becomes as wide as all columns and five rows high.
      notificationTable.setPreferredScrollableViewportSize(new Dimension(columnModel.getTotalColumnWidth(),
                                                                notificationTable.getRowHeight() * 5));
   }

   /**
    * Collects edits made through the table, writes them to the map attribute on the server, and
    * receives the replies to those writes.
    */
   private class SetAttributeListener implements KaliEventListener {
      private final String mapId;
      /**
       * Single NotifyInfo objects edited through set1, each ID and type recorded once.
       */
      private final List<NotifyInfo> changedNotifiers = new ArrayList<>();
      /**
       * Aggregates whose pending key-value pairs saveChangedNotifiers sends through
       * saveAggrNotifierN.
       */
      private final List<AggregateNotifyInfo> changedAggNotifiers = new ArrayList<>();

      private SetAttributeListener(final String mapid) {
         mapId = mapid;
      }

      boolean hasChangedNotifiers() {
         return (changedNotifiers.size() > 0 || changedAggNotifiers.size() > 0);
      }

      /**
       * Builds <vertices>target,</vertices><notifylist>notify XML</notifylist>, leaving out the
       * vertices part for the default target, and writes it to the attribute. Link notifiers are
       * skipped unless useInterfaceAlert is set.
       */
      private void sendNotifyAttribute(final String idStr, NotifyInfo notify, StringBuilder strBuf, final String[] keys,
          final String[] values, final boolean useInterfaceAlert, boolean saveAllFields) {
        if (notify == null || (notify.isLinkNotifier() && !useInterfaceAlert))
          return;
        final String targetId = notify.getTarget().toString();
        strBuf.setLength(0);
        if (!targetId.equals("default")) {
          strBuf.append("<vertices>");
          strBuf.append(targetId).append(',');
          strBuf.append("</vertices>");
        }
        strBuf.append("<notifylist>");
           int fieldStart = strBuf.length();
           // toXML gets false for a full save or any defaultnotifylist attribute, and true
           // otherwise.
           if (saveAllFields || attribute.startsWith("defaultnotifylist"))
             notify.toXML(strBuf, false);
           else
             notify.toXML(strBuf, true);
           // Search the keys only after the position where the notify fields start.
           if (keys != null && keys.length > 0 && values != null && values.length > 0) {
              for (int i = 0; i < keys.length; i++) {
                 replaceKeyValue(strBuf, fieldStart, keys[i], values[i]);
              }
           }
           strBuf.append("</notifylist>");
         // A link notifier edited under the device defaults attribute goes to its _link variant.
         if (attribute.equalsIgnoreCase("defaultnotifylist") && notify.isLinkNotifier())
           connection.setAttribute(graphID, strBuf.toString(),
                                            attribute + "_link", null, this);
         else
           connection.setAttribute(graphID, strBuf.toString(), attribute, null, this);
      }

       /**
        * Handles an edit of a single-target row: the setters have already changed the NotifyInfo,
        * so only the notifier is recorded, once per ID and type. Element panes send it at once.
        */
       public void set1(AggregateNotifyInfo n, String[] keys, String[] values) {
           final Object id = n.getID();
           final String idStr = String.valueOf(id);
           final int keyLen = (keys != null) ? keys.length : 0;
           final int valLen = (values != null) ? values.length : 0;
           final StringBuilder strBuf = new StringBuilder(154 + idStr.length() + keyLen * 8 + valLen * 8);
           NotifyInfo notify = n.getFirst();
           if (notify != null) {
               if (NotifyInfo.getNotifyFromList(changedNotifiers, notify.getID(), notify.getNotifyTypeStr()) == null)
                   changedNotifiers.add(notify);
           }
           if (sendAttributeDirectly)
               saveChangedNotifiers(savedDefaultNotifiers);
       }

       /**
        * Sends each recorded notifier that has no entry in the copy or differs from it by
        * equalContent; with no copy every one is sent. Then sends aggregates that hold pending
        * key-value pairs.
        */
       public void saveChangedNotifiers(List<NotifyInfo> oldSavedNotifiers) {
           if (changedNotifiers.size() > 0) {
               boolean savedAllFields = true;
               StringBuilder strBuf = new StringBuilder();
               for (NotifyInfo info : changedNotifiers) {
                   boolean notifierChanged = true;
                   if (oldSavedNotifiers != null && oldSavedNotifiers.size() > 0) {
                       NotifyInfo old =  NotifyInfo.getNotifyFromList(oldSavedNotifiers, info.getID(), info.getNotifyTypeStr());
                       if (old != null && old.equalContent(info))
                           notifierChanged = false;
                   }
                   if (notifierChanged)
                       saveNotifier1(info, strBuf, true);
               }
           }
           if (changedAggNotifiers != null && changedAggNotifiers.size() > 0) {
               for (AggregateNotifyInfo n : changedAggNotifiers) {
                  if (n.getChangedKVCount() > 0)
                      saveAggrNotifierN(n);
               }
           }
       }

        /**
         * Writes one notifier in full. When the server is new enough for interface alerts, device
         * and link notifiers whose target is the default or has no '-' are first synced into
         * NotifyInfo's default data.
         */
        private void saveNotifier1(NotifyInfo notify, StringBuilder strBuf, boolean savedAllFields) {
            if (notify != null) {
                final Object id = notify.getID();
                final String idStr = String.valueOf(id);
                if (strBuf == null)
                    strBuf = new StringBuilder(154 + idStr.length());
                else
                    strBuf.setLength(0);

                final boolean useInterfaceAlert = connection.isServerVersionNewerOrEqualTo("6.0");
                if (useInterfaceAlert && (notify.isDeviceNotifier() || notify.isLinkNotifier())) {
                    String targetId = notify.getTarget().toString();
                    if (targetId.equalsIgnoreCase("default") || targetId.indexOf('-') < 0) {
                        NotifyInfo.syncDefaultNotifyInfo2(mapId, notify);
                    }
                }
                sendNotifyAttribute(idStr, notify, strBuf, null, null, useInterfaceAlert, savedAllFields);
            }
        }

        /**
         * Multi-target edits are kept as key-value pairs on the aggregate until sent; element
         * panes send them at once.
         */
        void setN(AggregateNotifyInfo n, String[] keys, String[] values) {
            n.storeTempChangedKVs(keys, values);   // keep the changed values until they are sent
            if (sendAttributeDirectly)
                saveAggrNotifierN(n);
       }

       /**
        * Sends only the changed keys for all targets in one write; ID 7, targets a and b, and
        * down='true' give <vertices>a,b,</vertices><notifylist><notify id='7' down='true'
        * /></notifylist>.
        */
       void saveAggrNotifierN(AggregateNotifyInfo n) {
           final String idStr = String.valueOf(n.getID());
           Iterator<?> targets = n.getTargets();
           final int changedCount = n.getChangedKVCount();
           StringBuilder str = new StringBuilder(154 + idStr.length() + changedCount * 8 + changedCount * 8);
           if (targets != null && targets.hasNext()) {
             str.append("<vertices>");
             for ( ; targets.hasNext(); ) {
               str.append(targets.next()).append(',');
             }
             str.append("</vertices>");
           }
           str.append("<notifylist>");
           str.append("<notify id='").append(idStr).append("' ");
           n.formatChangedKVs(str);
           str.append("/></notifylist>");
           connection.setAttribute(graphID, str.toString(), attribute, null, this);
       }

       /**
        * A successful write repaints the pane. A failure shows a message where one applies and
        * calls refresh(), so the table is reloaded with the server's values.
        */
       public void handleKaliResponse(KaliResponse evt) {
          final int responseCode = evt.getResponseCode();
          final boolean okResponse = responseCode == KaliResponse.OK;
          if (okResponse) {
             AttachNotificationPane.this.repaint();
          } else {
             switch (responseCode) {
             case KaliResponse.UNDEFINED:
                OptionDialogFactory.showMessageDialogLater(SwingUtilities.windowForComponent(AttachNotificationPane.this),
                            GUIResources.getText("errors", "Unable to attach notifiers."),
                            GUIResources.getText("errors", "Notifier list is not implemented in this version of the InterMapper server."),
                            GUIResources.getText("errors", "Unimplemented Feature"),
                            JOptionPane.ERROR_MESSAGE);
                break;
             case KaliResponse.UNAUTHORIZED:
             case KaliResponse.NOT_FOUND:
             case KaliResponse.UNKNOWN_USER:
             case KaliResponse.BAD_PARAMETER:
             case 408:
             case KaliResponse.SERVER_ERROR:
                OptionDialogFactory.showMessageDialogLater(SwingUtilities.windowForComponent(AttachNotificationPane.this),
                            com.dalteren.gui.GUIResources.getText("errors", "Unable to attach notifiers."),
                            (String)evt.getValue(),
                            com.dalteren.gui.GUIResources.getText("errors", "Notifier List Error"),
                            JOptionPane.ERROR_MESSAGE);
                break;
            // UNIMPLEMENTED shows nothing, but refresh() still runs.
            case KaliResponse.UNIMPLEMENTED:
               break;
             default:
                KaliDebug.handleError(evt);
             }
             refresh();
          }
       }

       public void handleKaliUpdate(KaliUpdate evt) {
          // no updates
       }
   }

   /**
    * One table row: every NotifyInfo sharing a notifier ID across the pane's targets. Counters
    * hold how many members have each state set, and delay, repeat and count hold a value only
    * while every member agrees.
    */
   private class AggregateNotifyInfo implements PropertyChangeListener {
      private final Object notifierId;
      private final LinkedList<NotifyInfo> infoList = new LinkedList<>();
      private List<ChangeListener> changeListeners;
      /**
       * Counts of members with each state set, rebuilt by recalculate().
       */
      private int down;
      private int up;
      private int critical;
      private int alarm;
      private int warning;
      private int okay;
      private int trap;
      /**
       * Null means the members disagree or there are none.
       */
      private Number delay;
      private Number repeat;
      private Number count;
      /**
       * Pending changed keys and values for a multi-target write; a later value for the same key
       * replaces an earlier one.
       */
      private java.util.Map<String, String> tempChangedKV = null;
      /**
       * Created lazily and reused for every stateChanged call.
       */
      private ChangeEvent changeEvent; // only access this on the GUI EDT

      public AggregateNotifyInfo(final Object notifierId) {
         this.notifierId = notifierId;
         recalculate();
      }

      public Object getID() {
         return notifierId;
      }

      /**
       * get(0) throws on an empty list; doEditSelectedNotifyInfo checks the total first.
       */
      public NotifyInfo getFirst() {
        return infoList.get(0);
      }

      public int getTargetCount() {
        return getTotal();
      }

      /**
       * Walks the members' targets, skipping null members and null targets.
       */
      public Iterator<Object> getTargets() {
         return new TargetIterator(infoList.iterator());
      }

      /**
       * Matches by identity, or by equal ID and alertable type.
       */
      private boolean containsNotify(NotifyInfo info) {
         boolean found = false;
         synchronized (infoList) {
            for (NotifyInfo i : infoList) {
                if (i == info || (i.getID() == info.getID() && i.getAlertableType() == info.getAlertableType())) {
                    found = true;
                    break;
                }
            }
         }
         return found;
      }

      /**
       * Adds a copy of each member not yet in the default copy, so cancelChanges can restore
       * values from before the first edit.
       */
      void checkMissingDefNotifiers(List<NotifyInfo> savedList) {
         synchronized (infoList) {
            for (NotifyInfo i : infoList) {
               if (NotifyInfo.getNotifyFromList(savedList, i.getID(), i.getNotifyTypeStr()) == null) {
                   savedList.add(i.cloneExact());
               }
            }
         }
      }

      /**
       * A missing value is stored as an empty string; keys repeat and count with the single value
       * 60 store count as ''.
       */
      void storeTempChangedKVs(String[] keys, String[] values) {
         if (keys != null && keys.length > 0) {
            if (tempChangedKV == null) {
               tempChangedKV = new HashMap<>();
            }
            synchronized (tempChangedKV) {
               for (int k = 0; k < keys.length; k++) {
                  String vs = (values != null && k < values.length) ? values[k] : "";
                  tempChangedKV.put(keys[k], vs);
               }
            }
         }
      }

      int getChangedKVCount() {
         return (tempChangedKV != null) ? tempChangedKV.size() : 0;
      }

      /**
       * Appends each pair as key='value' and a space, in the map's iteration order.
       */
      void formatChangedKVs(StringBuilder buffer) {
         if (tempChangedKV != null && tempChangedKV.size() > 0) {
            Set<String> keys = tempChangedKV.keySet();
            for (String key : keys)
               buffer.append(key).append("='").append(tempChangedKV.get(key)).append("' ");
         }
      }

      public Boolean getDownValue() {
         return getValue(down, getTotal());
      }

      /**
       * Applies the state to every member and sets the counter to all or none, so the cell shows a
       * definite value.
       */
      public void setDown(boolean b) {
         down = b ? getTotal() : 0;
         synchronized (infoList) {
            for (NotifyInfo info : infoList)
               info.setDown(b, false);
         }
      }

      public Boolean getUpValue() {
        return getValue(up, getTotal());
      }

      public void setUp(boolean b) {
        up = b ? getTotal() : 0;
        synchronized (infoList) {
           for (NotifyInfo info : infoList)
              info.setUp(b, false);
        }
      }

      public Boolean getCriticalValue() {
        return getValue(critical, getTotal());
      }

      public void setCritical(boolean b) {
        critical = b ? getTotal() : 0;
        synchronized (infoList) {
           for (NotifyInfo info : infoList)
              info.setCritical(b, false);
        }
      }

      public Boolean getAlarmValue() {
        return getValue(alarm, getTotal());
      }

      public void setAlarm(boolean b) {
        alarm = b ? getTotal() : 0;
        synchronized (infoList) {
           for (NotifyInfo info : infoList)
              info.setAlarm(b, false);
        }
      }

      public Boolean getWarningValue() {
        return getValue(warning, getTotal());
      }

      public void setWarning(boolean b) {
        warning = b ? getTotal() : 0;
        synchronized (infoList) {
           for (NotifyInfo info : infoList)
              info.setWarning(b, false);
        }
      }

      public Boolean getOkayValue() {
        return getValue(okay, getTotal());
      }

      public void setOkay(boolean b) {
        okay = b ? getTotal() : 0;
        synchronized (infoList) {
           for (NotifyInfo info : infoList)
              info.setOkay(b, false);
        }
      }

      public Boolean getTrapValue() {
        return getValue(trap, getTotal());
      }

      public void setTrap(boolean b) {
        trap = b ? getTotal() : 0;
        synchronized (infoList) {
           for (NotifyInfo info : infoList)
              info.setTrap(b, false);
        }
      }

      public Object getDelayValue() {
        return delay;
      }

      /**
       * Delay, repeat and count setters likewise write every member, making the shared value
       * definite again.
       */
      public void setDelay(int d) {
         delay = d;
         synchronized (infoList) {
            for (NotifyInfo info : infoList)
               info.setDelay(d, false);
         }
      }

      public Object getRepeatValue() {
        return repeat;
      }

      public void setRepeat(int r) {
         repeat = r;
         synchronized (infoList) {
            for (NotifyInfo info :  infoList)
               info.setRepeat(r, false);
         }
      }

      public Object getCountValue() {
        return count;
      }

      /**
       * Count is narrowed to short for NotifyInfo.
       */
      public void setCount(int c) {
         count = c;
         synchronized (infoList) {
            for (NotifyInfo info : infoList)
               info.setCount((short)c, false);
         }
      }

      /**
       * The table model uses this to redraw a row when any of its members changes.
       */
      private void addPropertyListener(PropertyChangeListener listener) {
        if (listener != null) {
          synchronized (infoList) {
            for (NotifyInfo info : infoList) {
              info.addPropertyChangeListener(listener);
            }
          }
        }
      }

      private void removePropertyListener(PropertyChangeListener listener) {
        if (listener != null) {
          synchronized (infoList) {
            for (NotifyInfo info : infoList) {
              info.removePropertyChangeListener(listener);
            }
          }
        }
      }

      /**
       * Adds or replaces a member. An info with the same target as a member replaces it and an
       * info equal to a member is not added twice; in either case the counters are rebuilt,
       * otherwise they are updated step by step.
       */
      public void add(NotifyInfo info) {
        // A call off the Swing thread is logged and the call continues.
        if (!SwingUtilities.isEventDispatchThread())
          CDebug.error("AttachNotificationPane", "AggregateNotifyInfo.add invoked outside the GUI EDT.", new IllegalStateException());
        if (info != null) {
          boolean removed = false;
          boolean repeated = false;
          synchronized (infoList) {
            // Stops after the first target match, so at most one old member is replaced per call.
            for (Iterator<NotifyInfo> itr = infoList.iterator(); itr.hasNext() && !removed; ) {
              final NotifyInfo oldInfo = itr.next();
              if (oldInfo != null) {
                if (info == oldInfo)
                  return;
                else if (NotifyInfo.targetsMatch(info, oldInfo)) {
                  itr.remove();
                  oldInfo.removePropertyChangeListener(this);
                  removed = true;
                }
              }
            }
            search:  {
               if (!infoList.isEmpty()) {
                 for (final NotifyInfo oldInfo : infoList) {
                   if (oldInfo != null && oldInfo.equals(info)) {
                     repeated = true;
                     break search;
                   }
                 }
               }
            }
            if (!repeated) {
              // Removing before adding keeps this aggregate registered once on the info.
              info.removePropertyChangeListener(this);
              info.addPropertyChangeListener(this);
              infoList.add(info);
            }
          }
          if (removed || repeated) {
            recalculate();
            return;
          }
          if (info.getDown())
             down++;
          if (info.getUp())
             up++;
          if (info.getCritical())
             critical++;
          if (info.getAlarm())
             alarm++;
          if (info.getWarning())
             warning++;
          if (info.getOkay())
            okay++;
          if (info.getTrap())
            trap++;
          // The first member sets delay, repeat and count; the setters here touch only that
          // member.
          if (getTotal() == 1) {
             setDelay(info.getDelay());
             setRepeat(info.getRepeat());
             setCount(getCount(info));
             return;
          }
          // A later member with a different value makes the shared value null; delays 60 and 120
          // give a mixed delay cell.
          if (delay != null && delay.intValue() != info.getDelay())
             delay = null;
          if (repeat != null && repeat.intValue() != info.getRepeat())
             repeat = null;
          if (count != null && count.intValue() != getCount(info))
             count = null;
        }
      }

      public void remove(NotifyInfo info) {
         if (info != null)
            remove(info.getTarget());
      }

      /**
       * Drops the first member with that target, asks NotifyInfo's registry to stop telling this
       * aggregate about the notifier ID, then rebuilds and notifies, which lets the table remove
       * an emptied row.
       */
      public void remove(Object target) {
        if (!SwingUtilities.isEventDispatchThread())
          CDebug.error("AttachNotificationPane", "AggregateNotifyInfo.remove invoked outside the GUI EDT.", new IllegalStateException());
        if (target != null) {
          boolean removed = false;
          synchronized (infoList) {
            for (Iterator<NotifyInfo> itr = infoList.iterator(); itr.hasNext(); ) {
              final NotifyInfo otherInfo = itr.next();
              if (target.equals(otherInfo.getTarget())) {
                itr.remove();
                removed = true;
                break;
              }
            }
          }
          if (removed) {
            NotifyInfo.removePropertyChangeListener(notifierId.toString(), this);
            recalculate();
          }
        }
      }

      /**
       * Discards change listeners, detaches from every member and from NotifyInfo's registry, then
       * empties the list.
       */
      public void dispose() {
         if (changeListeners != null) {
            changeListeners.clear();
            changeListeners = null;
         }
         if (infoList != null && !infoList.isEmpty()) {
           for (NotifyInfo notify : infoList) {
             if (notify != null) {
               NotifyInfo.removePropertyChangeListener(notifierId.toString(), this);
               notify.removePropertyChangeListener(this);
             }
           }
         }
         infoList.clear();
      }

      public String toString() {
         return String.valueOf(getID());
      }

      /**
       * A "die" event removes the member that sent it; any other property change rebuilds the
       * counters.
       */
      public void propertyChange(PropertyChangeEvent evt) {
         if ("die".equalsIgnoreCase(evt.getPropertyName())) {
           remove((NotifyInfo)evt.getSource());
         } else {
           recalculate();
         }
      }

      public void addChangeListener(ChangeListener l) {
         if (changeListeners == null)
            changeListeners = new LinkedList<ChangeListener>();
         changeListeners.add(l);
      }

      public void removeChangeListener(ChangeListener l) {
         if (changeListeners != null)
            changeListeners.remove(l);
      }

      /**
       * One ChangeEvent instance is shared by all listeners.
       */
      protected void fireStateChanged() {
         if (!SwingUtilities.isEventDispatchThread())
           CDebug.error("AttachNotificationPane", "AggregateNotifyInfo.fireStateChanged() invoked outside the GUI EDT.", new IllegalStateException());
         if (changeListeners != null) {
           for (Iterator<ChangeListener> itr = changeListeners.iterator(); itr.hasNext(); ) {
              final ChangeListener listener = itr.next();
              if (changeEvent == null)
                changeEvent = new ChangeEvent(this);
              listener.stateChanged(changeEvent);
           }
         }
      }

      private int getTotal() {
        int size;
        synchronized (infoList) {
           size = infoList.size();
        }
        return size;
      }

      /**
       * Resets all counters and shared values, empties the list and re-adds a copy of each member
       * through add(), then notifies listeners.
       */
      private void recalculate() {
         if (!SwingUtilities.isEventDispatchThread())
           CDebug.error("AttachNotificationPane", "AggregateNotifyInfo.recalculate() invoked outside the GUI EDT.", new IllegalStateException());
         trap = 0;
         okay = 0;
         warning = 0;
         alarm = 0;
         critical = 0;
         up = 0;
         down = 0;
         repeat = null;
         delay = null;
         count = null;
         List<NotifyInfo> copy;
         synchronized (infoList) {
            copy = new LinkedList<>(infoList);
            infoList.clear();
         }
         for (NotifyInfo info : copy) {
            add(info);
         }
         fireStateChanged();
      }

      /**
       * A stored count of 65535 is reported as -1, the first COUNT_DATA choice.
       */
      private int getCount(NotifyInfo info) {
         int c = info.getCount();
         return c == 65535 ? -1 : c;
      }

      /**
       * All members set gives TRUE, none gives FALSE, and a mix gives null; down on 2 of 3 members
       * gives null. An empty aggregate also gives null, and counts outside 0..total throw.
       */
      private Boolean getValue(int value, int total) {
        if (total < 0 || value < 0 || value > total)
          throw new IllegalStateException("value=" + value + ", total= " + total);
        return (total == 0) ? null :
                              (value == total) ? Boolean.TRUE :
                                                 (value == 0) ? Boolean.FALSE :
                                                              null;
      }
   }

   // Not thread safe
   private static class TargetIterator implements Iterator<Object> {
      /**
       * Yields each member's non-null target, reading one element ahead.
       */
      private final Iterator<NotifyInfo> notifyItr;
      private Object nextTarget;

      private TargetIterator(Iterator<NotifyInfo> itr) {
         this.notifyItr = itr;
         this.nextTarget = null;
      }

      /**
       * Advances the underlying iterator until a member with a target is found and keeps that
       * target; repeated calls do not advance further.
       */
      public final boolean hasNext() {
         if (nextTarget == null) {
           Object nextTgt = null;
           for (; notifyItr.hasNext() && nextTgt == null; ) {
             final NotifyInfo info = notifyItr.next();
             if (info != null)
               nextTgt = info.getTarget();
           }
           nextTarget = nextTgt;
         }
         return (nextTarget != null);
      }

      /**
       * Returns the kept target and clears it so the next hasNext() reads on.
       */
      public final Object next() {
        if (hasNext()) {
           final Object nextTgt = nextTarget;
           nextTarget = null;
           return nextTgt;
        }
        throw new NoSuchElementException();
      }

      public final void remove() {
         notifyItr.remove();
      }
   }

   /**
    * Table model contract for notifier tables, so the count renderer can ask whether a count cell
    * maps to none; implementations give the repeat and count column indexes.
    */
   public static interface NotifierTableModel extends TableModel {
      default Integer getCountColumn() {
        return null;
      }

      default Integer getRepeatColumn() {
        return null;
      }

      /**
       * True only for the count column of an existing row whose repeat value maps to none.
       */
      default boolean isMapToNone(int rowIndex, int columnIndex) {
          boolean result = false;
          int rows = getRowCount();
          if (columnIndex == getCountColumn() && rowIndex < rows) {
              Object repeat = getValueAt(rowIndex, getRepeatColumn());
              result = NotifierTableModel.isRepeatMappedToNone(repeat);
          }
          return result;
      }

      /**
       * Null, the number 0, or a string that parses to 0 or fails to parse all count as none;
       * "120" gives false.
       */
      static boolean isRepeatMappedToNone(Object repeat) {
          int v;
          if (repeat == null) {
              v = 0;
          } else if (repeat instanceof Number) {
              v = ((Number) repeat).intValue();
          } else {
              v = StringUtils.strToInt32(repeat.toString(), 0);
          }
          return v == 0;
      }
   }

   /**
    * Maps the list of AggregateNotifyInfo rows onto table columns. The column numbers below follow
    * the device layout; link tables omit TRAP_COLUMN and toStaticColumnIndex shifts view columns
    * to match.
    */
   private class ConcreteNotifierTableModel extends ListTableModel<AggregateNotifyInfo> implements NotifierTableModel, ChangeListener, PropertyChangeListener {
      static final int NAME_COLUMN = 0;
      static final int DOWN_COLUMN = 1;
      static final int UP_COLUMN = 2;
      static final int CRITICAL_COLUMN = 3;
      static final int ALARM_COLUMN = 4;
      static final int WARNING_COLUMN = 5;
      static final int OK_COLUMN = 6;
      static final int TRAP_COLUMN = 7;
      static final int DELAY_COLUMN = 8;
      static final int REPEAT_COLUMN = 9;
      static final int COUNT_COLUMN = 10;
      private final List<Object> deviceIDs;
      private final NotifyInfoFactory factory;
      private final SetAttributeListener attributeSetter;
      /**
       * The connection's notifier list; rows are kept in step with it through
       * NotificationListListener.
       */
      private KaliList<NotificationListEntry> notificationList;
      private NotificationListListener listListener;
      /**
       * Set by any cell edit that produces keys to send.
       */
      private boolean ismodified = false;
      final AlertableType alertableType;
      final String mapId;
      final GenericTableList theTable;
      /**
       * Default copy shared with the pane; setValueAt adds a row's members before changing them.
       */
      final List<NotifyInfo> savedDefNotifyList;
      final boolean forDefaultNotifiers;

      ConcreteNotifierTableModel(final String _mapId, final DefaultListModel<AggregateNotifyInfo> listModel, final KaliList<NotificationListEntry> notifList,
       final List<Object> ids, final NotifyInfoFactory fact, final SetAttributeListener setter, final AlertableType type,
       final GenericTableList notificationsTable, final List<NotifyInfo> _savedDefNotifyList, boolean isDefault) {
         super(listModel);
         theTable = notificationsTable;
         mapId = _mapId;
         attributeSetter = setter;
         alertableType = type;
         // An unmodifiable view of the pane's element list, so removals made by the pane show here
         // too.
         deviceIDs = Collections.unmodifiableList(ids);
         factory = fact;
         savedDefNotifyList =  _savedDefNotifyList;
         forDefaultNotifiers = isDefault;
         // Adds rows for notifiers missing from the reply and removes rows for notifiers the list
         // does not know.
         setNotificationList(notifList);
      }

      public final Integer getRepeatColumn() {
        return REPEAT_COLUMN - ((alertableType == AlertableType.LINK) ? 1 : 0);
      }

      public final Integer getCountColumn() {
        return COUNT_COLUMN - ((alertableType == AlertableType.LINK) ? 1 : 0);
      }

      /**
       * Maps a view column to the device layout; link column 7 becomes DELAY_COLUMN 8, and column
       * 3 stays 3.
       */
      protected int toStaticColumnIndex(int colIndex) {
          return (((alertableType == AlertableType.LINK) && colIndex >= TRAP_COLUMN) ? (colIndex + 1) : colIndex);
      }

      /**
       * Disposes the old list's aggregates before switching, then subscribes to each new
       * aggregate's state changes and its members' property changes.
       */
      public void setModel(ListModel<AggregateNotifyInfo> list) {
         // model is the inherited list model here, not the pane's field.
         if (model != list) {
            if (model != null) {
               for (int i = 0, numRows = model.getSize(); i < numRows; i++) {
                  AggregateNotifyInfo info = model.getElementAt(i);
                  info.dispose();
               }
            }
            super.setModel(list);
            if (model != null) {
               for (int i = 0, numRows = model.getSize(); i < numRows; i++) {
                  AggregateNotifyInfo info = model.getElementAt(i);
                  if (info != null) {
                    info.addChangeListener(this);
                    info.addPropertyListener(this);
                  }
               }
            }
         }
      }

      /**
       * Linear scan for the row whose aggregate contains the info; -1 when there is none.
       */
      int getRowIndexByNotifyInfo(NotifyInfo notify) {
          if (model != null && model.getSize() > 0) {
              for (int i = 0, numRows = model.getSize(); i < numRows; i++) {
                  AggregateNotifyInfo info = model.getElementAt(i);
                  if (info != null && info.containsNotify(notify))
                      return i;
              }
          }
          return -1;
      }

      /**
       * A member NotifyInfo changed: its row is redrawn if found, and the table is repainted in
       * either case.
       */
      public void propertyChange(PropertyChangeEvent evt) {
        final String propName = evt.getPropertyName();
        if (propName == null || propName.isEmpty())
          return;
        final Object srcObj = evt.getSource();
        if (srcObj == null || (srcObj instanceof NotifyInfo) == false)
            return;
        final NotifyInfo notify = (NotifyInfo)srcObj;

        final int rowIndex = getRowIndexByNotifyInfo(notify);
        if (rowIndex >= 0)
              fireTableChanged(new TableModelEvent(this, rowIndex, rowIndex));
        theTable.repaint();
      }

      public final boolean isModified() {
         return ismodified;
      }

      public int getColumnCount() {
         // Ten columns for links, which have no Trap column, and eleven for devices.
         return (alertableType == AlertableType.LINK) ? 10 : 11;
      }

      /**
       * Names follow the device layout after the link shift.
       */
      public String getColumnName(int column)  {
         int realIndex = toStaticColumnIndex(column);
         String name;
         switch (realIndex)  {
         case NAME_COLUMN:
            name = GUIResources.getText("column", "Notifier Name");
            break;
         case DOWN_COLUMN:
            name = GUIResources.getText("column", "Down");
            break;
         case UP_COLUMN:
            name = GUIResources.getText("column", "Up");
            break;
         case CRITICAL_COLUMN:
            name = GUIResources.getText("column", "Critical");
            break;
         case ALARM_COLUMN:
            name = GUIResources.getText("column", "Alarm");
            break;
         case WARNING_COLUMN:
            name = GUIResources.getText("column", "Warn");
            break;
         case OK_COLUMN:
            name = GUIResources.getText("column", "OK");
            break;
         case TRAP_COLUMN:
            name = GUIResources.getText("column", "Trap");
            break;
         case DELAY_COLUMN:
            name = GUIResources.getText("column", "Delay");
            break;
         case REPEAT_COLUMN:
            name = GUIResources.getText("column", "Repeat");
            break;
         case COUNT_COLUMN:
            name = GUIResources.getText("column", "Count");
            break;
         default:
            name = "";
         }
         return name;
      }

      /**
       * Boolean columns use the table's boolean renderer and editor; the Integer columns get the
       * combo editors from initTable.
       */
      public Class<?> getColumnClass(int column) {
         Class<?> clazz;
         int staticColIndex = toStaticColumnIndex(column);
         switch (staticColIndex) {
         case NAME_COLUMN:
            clazz = NotificationListEntry.class;
            break;
         case DOWN_COLUMN:
         case UP_COLUMN:
         case CRITICAL_COLUMN:
         case ALARM_COLUMN:
         case WARNING_COLUMN:
         case OK_COLUMN:
         case TRAP_COLUMN:
            clazz = Boolean.class;
            break;
         case DELAY_COLUMN:
         case REPEAT_COLUMN:
         case COUNT_COLUMN:
            clazz = Integer.class;
            break;
         default:
            clazz = String.class;
         }
         return clazz;
      }

       /**
        * Count cells are editable only while repeat is mixed (null) or positive, the name column
        * never is, and the other columns always are.
        */
       @Override
      public boolean isCellEditable(int rowIndex, int columnIndex) {
           int staticColIndex = toStaticColumnIndex(columnIndex);
         if (staticColIndex >= COUNT_COLUMN) {
            AggregateNotifyInfo notify = (AggregateNotifyInfo)super.getValueAt(rowIndex, columnIndex);
            if (notify != null) {
               Object value = notify.getRepeatValue();
               return value == null || ((Number)value).intValue() > 0;
            }
         }
         return staticColIndex > 0;
      }

      public final NotificationListEntry getNotificationEntry(Object ID) {
         return notificationList.findID(ID);
      }

      /**
       * Name cells show the notification list entry, state cells the three-way Boolean, and delay,
       * repeat and count the shared Number, or null when mixed.
       */
      public Object getValueAt(int rowIndex, int columnIndex) {
         final int staticColIndex = toStaticColumnIndex(columnIndex);
         // The inherited getValueAt is used only to fetch the row's aggregate.
         AggregateNotifyInfo n = (AggregateNotifyInfo)super.getValueAt(rowIndex, columnIndex);
         Object value;
         switch  (staticColIndex)  {
         case NAME_COLUMN:
            value = notificationList.findID(n.getID());
            break;
         case DOWN_COLUMN:
            value = n.getDownValue();
            break;
         case UP_COLUMN:
            value = n.getUpValue();
            break;
         case CRITICAL_COLUMN:
            value = n.getCriticalValue();
            break;
         case ALARM_COLUMN:
            value = n.getAlarmValue();
            break;
         case WARNING_COLUMN:
            value = n.getWarningValue();
            break;
         case OK_COLUMN:
            value = n.getOkayValue();
            break;
         case TRAP_COLUMN:
            value = n.getTrapValue();
            break;
         case DELAY_COLUMN:
            value = n.getDelayValue();
            break;
         case REPEAT_COLUMN:
            value = n.getRepeatValue();
            break;
         case COUNT_COLUMN:
            value = n.getCountValue();
            break;
         default:
            value = null;
         }
         return value;
      }

      /**
       * Applies an edit to every member of the row, builds the matching attribute keys and values,
       * and hands them to the setter.
       */
      public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
         if (columnIndex > 0 && aValue != null) {
            final AggregateNotifyInfo n = (AggregateNotifyInfo)super.getValueAt(rowIndex, 0);
            // Default panes copy the row's members before the first change so a cancel can restore
            // them.
            if (forDefaultNotifiers && savedDefNotifyList != null)
                n.checkMissingDefNotifiers(savedDefNotifyList);
            String[] keys = null;
            String[] values = null;
           // Raw columns 1 to 6 are the same state columns in both layouts, so no shift is needed
           // for them.
           if (columnIndex < TRAP_COLUMN) {  // Boolean data type column
             final boolean value =  ((Boolean)aValue).booleanValue();
             switch (columnIndex) {
             case DOWN_COLUMN:
                keys = new String[] { "down"};
                n.setDown(value);
                break;
             case UP_COLUMN:
                keys = new String[] { "up"};
                n.setUp(value);
                break;
             case CRITICAL_COLUMN:
                keys = new String[] { "critical"};
                n.setCritical(value);
                break;
             case ALARM_COLUMN:
                keys = new String[] { "alarm"};
                n.setAlarm(value);
                break;
             case WARNING_COLUMN:
                keys = new String[] { "warn"};
                n.setWarning(value);
                break;
             case OK_COLUMN:
                keys = new String[] { "okay"};
                n.setOkay(value);
                break;
             default:
                break;
             }
             values = new String[] {String.valueOf(value)};
           } else if (columnIndex == TRAP_COLUMN && alertableType == AlertableType.DEVICE) {
             // Raw column 7 is Trap only for devices; in link tables it is Delay and goes to the
             // numeric branch below.
             final boolean value =  ((Boolean)aValue).booleanValue();
             keys = new String[] { "trap"};
             n.setTrap(value);
             values = new String[] {String.valueOf(value)};
           }
           // Numeric columns: link column 8 maps to REPEAT_COLUMN 9, and strings that do not parse
           // become 0.
           if (values == null && columnIndex >= TRAP_COLUMN) {
              int staticColIndex = toStaticColumnIndex(columnIndex);
              int value = 0;
              if (aValue instanceof Number)
                 value = ((Number)aValue).intValue();
              else
                 value = StringUtils.strToInt32(aValue.toString(), 0);
              if (staticColIndex == DELAY_COLUMN) {
                 keys = new String[] { "delay"};
                 n.setDelay(value);
              } else if (staticColIndex == REPEAT_COLUMN) {
                int oldRepeat = 0;
                final Object repeatValue = n.getRepeatValue();
                if (repeatValue != null) {
                  if (repeatValue instanceof Number)
                     oldRepeat = ((Number)repeatValue).intValue();
                  else
                    oldRepeat = StringUtils.strToInt32(repeatValue.toString(), 0);
                }
                n.setRepeat(value);
                // Turning repeat on from 0 also sets count to -1, and turning it off sets count to
                // 0, sending both keys; repeat 0 to 300 sends repeat='300' and count='-1'.
                if (oldRepeat == 0 && value != 0) {
                  n.setCount(-1);
                  keys = new String[] { "repeat", "count"};
                  values = new String[] { String.valueOf(value), "-1"};
                } else if (oldRepeat != 0 && value == 0) {
                  n.setCount(0);
                  keys = new String[] { "repeat", "count"};
                  values = new String[] { String.valueOf(value), "0"};
                } else
                  keys = new String[] { "repeat"};
              } else if (staticColIndex == COUNT_COLUMN) {
                keys = new String[] { "count"};
                n.setCount(value);
              }
              if (values == null)
                 values = new String[] { String.valueOf(value)};
           }
           // Single-member rows record the NotifyInfo for a full write; rows spanning several
           // targets send only the changed keys.
           if (keys != null) {
              ismodified = true;
              if (n.getTotal() == 1)
                 attributeSetter.set1(n, keys, values);
              else
                 attributeSetter.setN(n, keys, values);
           }
         }
         // The row is redrawn even when nothing was changed.
         fireTableChanged(new TableModelEvent(this, rowIndex));
      }

      /**
       * Moves the list listener to the new list, adds a row for each notifier not yet shown, then
       * removes rows whose notifier is missing from it.
       */
      public void setNotificationList(KaliList<NotificationListEntry> notifiers) {
         if (notifiers != notificationList) {
            if (notificationList != null)
               notificationList.removeListDataListener(listListener);
            notificationList = notifiers;
            if (notificationList != null) {
               listListener = new NotificationListListener();
               notificationList.addListDataListener(listListener);
               for (Iterator<NotificationListEntry> itr = notificationList.iterator(); itr.hasNext(); ) {
                  final ListEntry entry = itr.next();
                  final Object id = entry.getID();
                  AggregateNotifyInfo info = findID(id);
                  if (info == null)
                     addID(id);
               }
            }
            fireTableDataChanged();
            if (notificationList != null) {
               // Walking backwards keeps the indexes of rows not yet visited valid while rows are
               // removed.
               for (int i = getRowCount() - 1; i >= 0; i--) {
                  AggregateNotifyInfo info = model.getElementAt(i);
                  if (notificationList.findID(info.getID()) == null)
                     ((DefaultListModel<AggregateNotifyInfo>)model).removeElement(info);
               }
            }
         }
      }

      /**
       * Linear search using NotifyInfo.matchedNotifierIDs; a null ID gives null.
       */
      public AggregateNotifyInfo findID(Object id) {
         if (id != null) {
            for (int i = 0, len = getRowCount(); i < len; i++) {
               AggregateNotifyInfo info = model.getElementAt(i);
               if (NotifyInfo.matchedNotifierIDs(id, info.getID()))
                   return info;
            }
         }
         return null;
      }

      /**
       * An aggregate with no targets left is removed from the list; otherwise its row is redrawn.
       */
      public void stateChanged(ChangeEvent e) {
         AggregateNotifyInfo info = (AggregateNotifyInfo)e.getSource();
         if (info != null) {
            if (info.getTargetCount() == 0) {
               info = findID(info.getID());
               if (info != null)
                  ((DefaultListModel<AggregateNotifyInfo>)getModel()).removeElement(info);
            } else {
               int row = getRowIndexOf(info);
               if (row >= 0)
                  fireTableRowUpdated(row);
            }
         }
      }

      /**
       * Builds a row for a newly listed notifier: one member per element, or for link defaults one
       * member with the map ID as target, or for device defaults one with the default target.
       */
      protected void addID(Object id) {
         AggregateNotifyInfo info = new AggregateNotifyInfo(id);
         if (deviceIDs != null && !deviceIDs.isEmpty()) {
            for (Object entry : deviceIDs) {
                info.add(factory.get(mapId, id, entry, alertableType, null));
            }
         } else {
            if (alertableType.toString().equalsIgnoreCase("link")) {
                info.add(factory.get(mapId, id, mapId, alertableType, null));
            } else {
                info.add(factory.get(mapId, id, null, AlertableType.DEFAULT, null));
            }
         }
         info.addChangeListener(this);
         if (model != null) {
            ((DefaultListModel<AggregateNotifyInfo>)model).addElement(info);
         }
      }

      /**
       * Mirrors notification list changes into rows; each DetailedListEvent carries the affected
       * entries.
       */
      private class NotificationListListener implements ListDataListener {
         public void intervalAdded(ListDataEvent e) {
            NotificationListEntry[] entries = (NotificationListEntry[])((DetailedListEvent)e).getEntries();
            for (NotificationListEntry entry : entries)
               addID(entry.getID());
         }

         public void intervalRemoved(ListDataEvent e)  {
            NotificationListEntry[] entries = (NotificationListEntry[])((DetailedListEvent)e).getEntries();
            for (NotificationListEntry entry : entries) {
               AggregateNotifyInfo info = findID(entry.getID());
               if (info != null)
                  ((DefaultListModel<AggregateNotifyInfo>)model).removeElement(info);
            }
         }

         /**
          * Changed entries redraw only the name cell of their row.
          */
         public void contentsChanged(ListDataEvent e) {
            NotificationListEntry[] entries = (NotificationListEntry[])((DetailedListEvent)e).getEntries();
            for (NotificationListEntry entry : entries) {
               AggregateNotifyInfo info = findID(entry.getID());
               if (info != null) {
                  int row = getRowIndexOf(info);
                  fireTableCellUpdated(row, 0);
               }
            }
         }
      }
   }

   /**
    * Shared cache of NotifyInfo objects for one map on one connection. devices maps each target to
    * its notifiers by ID, listenerMap records which panes watch each target, and the factory
    * listens for server updates while targets are open and unregisters when none remain.
    */
   private static class NotifyInfoFactory implements KaliEventListener {
      /**
       * Key under which default-target notifiers are filed.
       */
      private static final Object DEFAULT_NOTIFIERS = "<<<defaults>>>";
      /**
       * Registry of factories by connection and then graph ID; weak keys let an unreachable
       * connection's entry go. Access is synchronized on the map itself.
       */
      private static final java.util.Map<IMConnection, java.util.Map<Object, NotifyInfoFactory>> connectionListeners =
                                                                                                          new WeakHashMap<IMConnection, java.util.Map<Object, NotifyInfoFactory>>(5);
      /** Map&lt;any, List&lt;KaliEventListener>>. */
      private final java.util.Map<Object, List<KaliEventListener>> listenerMap =
                                                                                   new HashMap<Object, List<KaliEventListener>>();
      private final java.util.Map<Object, java.util.Map<Object, NotifyInfo>> devices = new TreeMap<Object, java.util.Map<Object, NotifyInfo>>();
      private final Object graphID;
      private final IMConnection connection;
      private final Map map;

      NotifyInfoFactory(Object gID, IMConnection conn, Map map) {
         graphID = gID;
         connection = conn;
         this.map = map;
      }

     /**
      * Lookup with no fallback info.
      */
     public NotifyInfo get(String mapId, Object id, Object target, AlertableType elementType, KaliEventListener listener) {
        return get(mapId, id, target, null, elementType, listener);
     }

      /**
       * Registers the listener on each element and sends at most one open request, for elements
       * nobody watched before. When every element is already open the reply is built from cached
       * infos and delivered at once; with no elements, as for defaults, the attribute is read
       * instead. Nothing happens while the connection is down.
       */
      public void openElements(List<Object> elementIDs, AlertableType elementType, String attribute, KaliEventListener listener) {
         List<Object> newElements = new LinkedList<>();
         if (elementIDs != null && !elementIDs.isEmpty()) {
           for (Object elementID : elementIDs) {
               List<KaliEventListener> listeners = listenerMap.get(elementID);
               if (listeners == null) {
                  listeners = new LinkedList<>();
                  listenerMap.put(elementID, listeners);
               }
               // An element counts as new only if no listener was registered for it before this
               // call.
               if (listeners.isEmpty())
                  newElements.add(elementID);
               if (!listeners.contains(listener))
                    listeners.add(listener);
           }
         }
         if (connection != null && connection.isConnected()) {
           final String mapId = (graphID != null) ? graphID.toString() : "";
           final KaliEventListener openListener = new OpenListener(mapId, newElements, elementType, listener, this);
           if (newElements.size() > 0) {
              // Attribute and update listeners are registered each time new elements are opened.
              map.addAttributeListener(NOTIFYLIST_ATTRIBUTE, this);
              connection.registerUpdater(graphID, KALI_UPDATES, this);
              if (elementType == AlertableType.DEVICE)
                connection.openNotifierList(graphID, newElements,  openListener);
              else if (elementType == AlertableType.LINK)
                connection.openNotifierListLink(graphID, newElements, "", true, openListener);
           } else if (elementIDs != null && newElements.isEmpty() && !elementIDs.isEmpty()) {
             List<Object> list = new LinkedList<>();
             for (Object target : elementIDs) {
               java.util.Map<Object, NotifyInfo> notifies = devices.get(target);
               if (notifies != null) {
                   list.addAll(notifies.values());
               } else {
                 notifies = new TreeMap<>();
                 devices.put(target, notifies);
               }
               List<KaliEventListener> listeners = listenerMap.get(target);
               if (listeners == null) {
                  listeners = new LinkedList<>();
                  listenerMap.put(target, listeners);
                  listeners.add(listener);
               }
             }
             openListener.handleKaliResponse(new KaliResponse(-1, KaliResponse.OK, list));
           } else
              connection.getAttribute(graphID, newElements, attribute,  openListener);
         }
      }

      /**
       * Drops the listener's interest in the elements and tells the server about any that nobody
       * watches any more.
       */
      public void closeDevices(List<Object> elementIDs, AlertableType elementType, KaliEventListener listener) {
         removeDevices(elementIDs, elementType, listener, true);
      }

      /**
       * Replies to the factory's own registrations need no handling.
       */
      public void handleKaliResponse(KaliResponse evt) {
         // do nothing
      }

      /**
       * Updates are moved to the Swing thread before they touch the caches or panes.
       */
      public final void handleKaliUpdate(KaliUpdate evt) {
        if (!SwingUtilities.isEventDispatchThread()) {
          SwingUtilities.invokeLater(() -> handleKaliUpdateInEDT(evt));
          return;
        }
        handleKaliUpdateInEDT(evt);
      }

      /**
       * Returns the cached NotifyInfo for a notifier on a target, creating cache entries and
       * asking NotifyInfo.findNotifyInfo on a miss. defaultInfo, when given, decides an untyped
       * target's alert type and is stored when nothing is found.
       */
      protected NotifyInfo get(String mapId, Object id, Object target, NotifyInfo defaultInfo, AlertableType elementType, KaliEventListener listener) {
         // Use the provided defaultInfo if no notify info is found.
         String alertType = null;
        Object local_targetKey = target;
         String notifyTarget = (target != null) ? target.toString() : null;
         // A null target, or one ending in "default", is filed under DEFAULT_NOTIFIERS as a device
         // notifier.
         if (notifyTarget == null || notifyTarget.endsWith("default")) {
            local_targetKey = DEFAULT_NOTIFIERS;
           alertType = "device";
           notifyTarget = "default";
         }
         // Without a definite element type the alert type comes from the target text: "-r" means
         // device, "-L" or a leading "e" means link, otherwise defaultInfo's type or device.
         if (elementType == null || elementType == AlertableType.DEFAULT) {
            if (target != null) {
                if (notifyTarget.indexOf("-r") >= 0)
                    alertType = "device";
               else if (notifyTarget.indexOf("-L") >= 0 || notifyTarget.startsWith("e"))
                   alertType = "link";
                else if (defaultInfo != null) {
                  alertType = defaultInfo.getNotifyTypeStr();
                } else
                    alertType = "device";  // default to device
            }
         }
         else if (elementType == AlertableType.DEVICE)
            alertType = "device";
         else if (elementType == AlertableType.LINK)
            alertType = "link";

         java.util.Map<Object, NotifyInfo> notifies = devices.get(local_targetKey);
         // Drops cached infos for this target whose alertable type differs from the one derived
         // here, so a lookup never returns a cached info of the other kind.
         if (alertType != null && notifies != null && notifies.size() > 0 &&
              (alertType.equals("device") ||
                             alertType.equals("link"))) {
           final byte localType = NotifyInfo.deriveNotifierType(alertType, local_targetKey);
           final Set<Object> keys = notifies.keySet();
           // Keys are collected first and removed afterwards, since removing while iterating the
           // key set would fail.
           List<Object> removedKeys = new ArrayList<>();
           for (Object key : keys) {
               NotifyInfo local = notifies.get(key);
               if (local.getAlertableType() != localType) {
                   removedKeys.add(key);
               }
           }
           if (removedKeys.size() > 0) {
               for (Object key : removedKeys) {
                   NotifyInfo local = notifies.get(key);
                   if (local.getAlertableType() != localType) {
                       notifies.remove(key);
                   }
               }
           }
         }
         if (notifies == null) {
            notifies = new TreeMap<Object, NotifyInfo>();
            devices.put(local_targetKey, notifies);
         }
         // The listener is recorded for the target so a CLOSE_NOTIFY_LIST update for it reaches
         // the pane.
         if (listener != null) {
            List<KaliEventListener> listeners = listenerMap.get(local_targetKey);
            if (listeners == null) {
               listeners = new LinkedList<>();
               listenerMap.put(local_targetKey, listeners);
            }
            if (!listeners.contains(listener))
               listeners.add(listener);
         }
         // Integer IDs are keys as given and String IDs are parsed to long first; IDs of other
         // types are not looked up and always go through findNotifyInfo, whose result replaces the
         // entry.
         NotifyInfo info = null;
         Object actuakKey = id;
         if (id instanceof Integer) {
            info = notifies.get(id);
         } else if (id instanceof String) {
           final String strId = (String)id;
           actuakKey = NotifyInfo.objectToLong(strId, 0);
           info = notifies.get(actuakKey);
         }
         // On a miss, the info found, or else defaultInfo, is stored under the key.
         if (info == null) {
            info = NotifyInfo.findNotifyInfo(mapId, id, notifyTarget, alertType, true, defaultInfo);
            if (info == null && defaultInfo != null)
                info = defaultInfo;
            if (actuakKey != null)
                notifies.put(actuakKey, info);
         }
         // An info without a target gets the target text as its source alias; the pane matches
         // this against its element IDs.
         if (info != null && info.getTarget() == null)
            info.setSourceAlias(notifyTarget);
         return info;
      }

      /**
       * Detaches the listener from each element; elements left without listeners have their cached
       * infos ended with die() and are closed on the server when tellServer is set. An empty list
       * stands for the default key and never contacts the server. The factory closes itself once
       * no targets remain.
       */
      protected void removeDevices(List<Object> elementIDs, AlertableType elementType, KaliEventListener listener, boolean tellServer) {
         List<Object> devicesToRemove = new LinkedList<Object>();
         if (elementIDs != null && elementIDs.isEmpty() == false) {
            for (Iterator<Object> itr = elementIDs.iterator(); itr.hasNext(); ) {
               Object deviceID = itr.next();
               List<KaliEventListener> listeners = listenerMap.get(deviceID);
               if (listeners != null)
                  listeners.remove(listener);
               if (listeners == null || listeners.isEmpty()) {
                  devicesToRemove.add(deviceID);
                  java.util.Map<Object, NotifyInfo> notifies = devices.remove(deviceID);
                  if (notifies != null) {
                     for (Iterator<NotifyInfo> values = notifies.values().iterator(); values.hasNext(); ) {
                        NotifyInfo info = values.next();
                        info.die();
                     }
                     notifies.clear();
                  }
               }
            }
            if (devices.isEmpty())
               close();
          } else {
            removeDevices(Collections.singletonList(DEFAULT_NOTIFIERS), elementType, listener, false);
            devicesToRemove.clear();
         }
         if (tellServer && connection != null && connection.isConnected() && !devicesToRemove.isEmpty()) {
           if (elementType == AlertableType.DEVICE)
             connection.closeNotifierList(graphID, devicesToRemove);
           else if (elementType == AlertableType.LINK)
             connection.closeNotifierListLink(graphID, devicesToRemove);
         }
      }

      /**
       * Copies new values into the cached infos with initFrom, so existing objects and their
       * listeners see the change; infos not in the cache are ignored.
       */
      private void updateValue(Object target, List<NotifyInfo> notifyList) {
         for (NotifyInfo info : notifyList) {
            if (info != null) {
               java.util.Map<Object, NotifyInfo> notifies = devices.get(target);
               if (notifies != null) {
                  NotifyInfo oldInfo = notifies.get(info.getID());
                  if (oldInfo != null)
                     oldInfo.initFrom(info);
               }
            }
         }
      }

      /**
       * CHANGE_NOTIFIER refreshes cached values. CLOSE_NOTIFY_LIST drops the target, ends its
       * infos and forwards the update to each pane that watched it. A notifylist attribute change
       * re-reads that device's or link's list.
       */
      private void handleKaliUpdateInEDT(KaliUpdate update) {
         int type = update.getType();
         Object target = update.getAttributes().getValue("target");
         if (type == KaliUpdate.CHANGE_NOTIFIER) {
            List<NotifyInfo> list = (List<NotifyInfo>)update.getValue();
            if (list != null) {
               updateValue(target, list);
             }
         } else if (type == KaliUpdate.CLOSE_NOTIFY_LIST) {
            java.util.Map<Object, NotifyInfo> notifies = devices.remove(target);
            if (notifies != null) {
               for (Iterator<NotifyInfo> values = notifies.values().iterator(); values.hasNext(); ) {
                  NotifyInfo info = values.next();
                  info.die();
               }
               notifies.clear();
             }
            List<KaliEventListener> listeners = listenerMap.remove(target);
            if (listeners != null) {
               for (Iterator<KaliEventListener> itr = listeners.iterator(); itr.hasNext(); ) {
                  KaliEventListener l = itr.next();
                  l.handleKaliUpdate(update);
               }
            }
            if (devices.isEmpty())
               close();
         } else if (type == KaliUpdate.ATTRIBUTE_CHANGE) {
            String attrName = update.getAttributes().get("attribute");
            if (NOTIFYLIST_ATTRIBUTE.equals(attrName) || NOTIFYLIST_ATTRIBUTE2.equals(attrName)) {
              String targetDevice = update.getAttributes().get("device");
              String targetLink = update.getAttributes().get("edge");
              String targetLinkID = update.getAttributes().get("link");
              String targetObject = null;
              Boolean isLink = null;
              if (targetDevice != null && !targetDevice.isEmpty()) {
                  targetObject = targetDevice;
                  isLink = false;
              } else if (targetLink != null && !targetLink.isEmpty()) {
                  // For links the ID to query comes from the link attribute, while the edge
                  // attribute only marks the change as a link.
                  targetObject = targetLinkID;
                  isLink = true;
              }
              if (isLink != null) {
                  // A link change queries notifylist_link for that one link ID.
                  String attributeToQuery = "notifylist" + (isLink ? "_link" : "");
                  List<String> singletonList = new ArrayList<>();
                  singletonList.add(targetObject);
                  final String targetObject2 = targetObject;
                  connection.getAttribute(graphID, singletonList, attributeToQuery,
                    new KaliEventListener() {
                        public final void handleKaliResponse(KaliResponse evt) {
                          if (evt.getResponseCode() == KaliResponse.OK) {
                            final List<NotifyInfo> notifierList = (List<NotifyInfo>)evt.getValue();
                            if (notifierList != null) {
                              updateValue(targetObject2, notifierList);
                            }
                          }
                        }
                        public final void handleKaliUpdate(KaliUpdate evt) {
                        }
                    });
              }
            }
         }
      }

      /**
       * Removes this factory from the registry and the connection, so the next getFactory call
       * builds a new one.
       */
      private void close() {
         synchronized (connectionListeners) {
            java.util.Map<Object, ?> mapListeners = connectionListeners.get(connection);
            if (mapListeners != null) {
               mapListeners.remove(graphID);
                if (mapListeners.isEmpty())
                  connectionListeners.remove(connection);
            }
         }
         connection.removeUpdater(this, graphID, KALI_UPDATES);
         map.removeAttributeListener(NOTIFYLIST_ATTRIBUTE);
         devices.clear();
      }

      /**
       * Returns the factory for this connection and graph ID, creating and registering it on first
       * use.
       */
      static NotifyInfoFactory getFactory(Object graphID, IMConnection connection, Map map) {
         NotifyInfoFactory factory;
         synchronized (connectionListeners) {
           java.util.Map<Object, NotifyInfoFactory> mapListeners = connectionListeners.get(connection);
            if (mapListeners == null) {
               mapListeners = new TreeMap<Object, NotifyInfoFactory>();
               connectionListeners.put(connection, mapListeners);
            }
            factory = mapListeners.get(graphID);
            if (factory == null) {
               factory = new NotifyInfoFactory(graphID, connection, map);
               mapListeners.put(graphID, factory);
            }
         }
         return factory;
      }

      /**
       * Reply handler for open and attribute requests: fills the factory's cache, then passes the
       * reply on to the pane.
       */
      private static class OpenListener implements KaliEventResponder {
         private final String mapId;
         private final List<Object> elementIDs;
         private final AlertableType elementType;
         private final KaliEventListener listener;
         private final NotifyInfoFactory factory;

         private OpenListener(String mapId, List<Object> elementIDs, AlertableType elementType, KaliEventListener listener, NotifyInfoFactory factory) {
           this.mapId = mapId;
           this.elementIDs = elementIDs;
           this.elementType = elementType;
            this.listener = listener;
            this.factory = factory;
         }

         public final void handleKaliResponse(KaliResponse response) {
           if (!SwingUtilities.isEventDispatchThread()) {
             SwingUtilities.invokeLater(() -> handleKaliResponseInEDT(response));
             return;
           }
           handleKaliResponseInEDT(response);
         }

         /**
          * Each returned info is passed as defaultInfo, so the cache keeps it when NotifyInfo has
          * no entry and untyped targets take its alert type. A failed reply undoes the
          * registrations without telling the server.
          */
         private void handleKaliResponseInEDT(KaliResponse evt) {
            if (evt.getResponseCode() == KaliResponse.OK) {
               List<?> list = (List<?>)evt.getValue();
               if (list != null && !list.isEmpty()) {
                  final List<NotifyInfo> nlist = (List<NotifyInfo>)list;
                  for (NotifyInfo info : nlist) {
                    if (info != null)
                        factory.get(mapId, Long.valueOf(info.getID()), info.getTarget(), info, elementType, listener);
                    else
                        CDebug.warn("handleKaliResponseInEDT():  got null notify into");
                  }
               }
            } else {
               factory.removeDevices(elementIDs, elementType, listener, false);
            }
            listener.handleKaliResponse(evt);
         }
      }
   }

  /**
   * Count renderer that asks the table's model whether a count cell maps to none, for link tables,
   * tree tables wrapping a NotifierTreeTableModel, and this pane's model.
   */
  private static class IntTableCellRendererLocal extends NotifierTableHelper.IntTableCellRenderer {
      @Override
      public final boolean isMappedToNone(javax.swing.JTable table, int modelRow, int modelColumn) {
          boolean mapToNone = false;
          if (table != null) {
              TableModel model = table.getModel();
              if (model instanceof LinkNotifierListTable.LinkNotifierTableModel) {
                  LinkNotifierListTable.LinkNotifierTableModel m = (LinkNotifierListTable.LinkNotifierTableModel)model;
                  mapToNone = m.isMapToNone(modelRow, modelColumn);
              } else {
                  NotifierTreeTableModel m1 = null;
                  TableModel m2 = model;
                  // Tree tables are unwrapped from their adapter, and the tree model is asked only
                  // about rows within its row count.
                  if (model instanceof com.dalteren.gui.swing.treetable.TreeTableModelAdapter) {
                      com.dalteren.gui.swing.treetable.TreeTableModelAdapter a = (com.dalteren.gui.swing.treetable.TreeTableModelAdapter)model;
                      com.dalteren.gui.swing.treetable.TreeTableModel tm = a.getTreeTableModel();
                      if (tm instanceof com.dalteren.intermapper.vertexlist.NotifierTreeTableModel)
                          m1 = (com.dalteren.intermapper.vertexlist.NotifierTreeTableModel)tm;
                  }
                  if (m1 != null && modelRow < m1.getRowCount()) {
                      mapToNone = m1.isMapToNone(modelRow, modelColumn);
                  } else if (m2 instanceof ConcreteNotifierTableModel) {
                      ConcreteNotifierTableModel m = (ConcreteNotifierTableModel)m2;
                      mapToNone = m.isMapToNone(modelRow, modelColumn);
                  }
              }
          }
          return mapToNone;
      }
  }
}
