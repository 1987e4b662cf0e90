/*
 * Offers an SNMP walk on the selected devices. The action enables itself only when the map is
 * editable or the server reports at least ALWAYS_READABLE_TABLE_SERVER_VERSION, the doc panel's
 * server is connected with protocol 1.1 or later, and a device is selected. Running it finds a
 * parent window and opens an SNMPWalkDialog, which collects a starting OID and an optional row
 * limit and keeps them in static fields after a successful run. The dialog then asks
 * SNMPTableWindow to show one table per selected ID. Those windows are kept in the shared
 * INSTANCES map, keyed by connection, map, target and OID, so repeating a walk reuses and
 * refreshes an existing window.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.BoundedTextField;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.ColumnLayout;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.TableWindow;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.xml.TableInfoParser;
import com.dalteren.util.Version;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.JTextComponent;

public class SNMPWalkAction extends SelectedAction {

  /**
   * Servers at or above this version let the walk run even when the map is not editable;
   * shouldBeEnabled compares against it in both the map and the no-map cases.
   */
  private static final String ALWAYS_READABLE_TABLE_SERVER_VERSION = "6.3.1";

  @SuppressWarnings("hiding")
  public SNMPWalkAction(CIMDocPanel docPanel) {
    super("snmpwalk-action", docPanel);
  }

  /**
   * Moves the "editable" listener from the old map to the new one before delegating, so only the
   * current map's editability toggles the action. Doing nothing when the map is unchanged keeps
   * the listener from being added twice.
   */
  @Override
  public void setMap(Map m) {
    if (this.map != m) {
      if (this.map != null) {
        this.map.removePropertyChangeListener("editable", propertyChangeDelegate);
      }
      if (m != null) {
        m.addPropertyChangeListener("editable", propertyChangeDelegate);
      }
      super.setMap(m);
    }
  }

  /**
   * An "editable" change recomputes the enabled state from scratch; every other property goes to
   * the superclass.
   */
  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    String type = evt.getPropertyName();
    if ("editable".equals(type)) {
      setEnabled(shouldBeEnabled());
    } else {
      super.propertyChange(evt);
    }
  }

  /**
   * When there is a map, an editable map always qualifies; otherwise the map's server must be
   * present and new enough. With no map, the doc panel's server is checked the same way, and with
   * neither the result is false.
   */
  private static boolean shouldBeEnabled(Map map, CIMDocPanel docPanel) {
    //Is the SNMPWalk action enabled for the specified Map?
    final boolean result;
    if (map != null) {
      if (map.isEditable()) {
        result = true;
      } else {
        final IMConnection server = map.getServer();
        result = (server != null) && server.isServerVersionNewerOrEqualTo(ALWAYS_READABLE_TABLE_SERVER_VERSION);
      }
    } else if (docPanel != null) {
      //Special case where there is no Map
      final IMConnection server = docPanel.getServer();
      result = (server != null) && server.isServerVersionNewerOrEqualTo(ALWAYS_READABLE_TABLE_SERVER_VERSION);
    } else {
      result = false;
    }
    return result;
  }

  private boolean shouldBeEnabled() {
    //Is the SNMPWalk action currently enabled?
    return shouldBeEnabled(getMap(), this.docPanel);
  }

  /**
   * A false request passes straight through. A true request survives only if the map/server check
   * passes, the doc panel's server is connected and speaks protocol 1.1 or later, and the
   * selection yields at least one non-null device entry. The superclass then applies its own
   * collection and empty-selection checks.
   */
  @Override
  public void setEnabled(boolean b) {
    boolean isEnabled = b;
    if (isEnabled) {
      isEnabled = false;
      if (shouldBeEnabled()) {
        final IMConnection server = this.docPanel.getServer();
        if ((server != null) && server.isConnected()) {
          final Version protocolVersion = server.getProtocolVersion();
          if (protocolVersion != null && protocolVersion.compareTo("1.1") >= 0 && !this.docPanel.isSelectionEmpty()) {
            final Iterator<DeviceListEntry> itr = this.docPanel.getSelectedDevices();
            // Stops at the first non-null entry; an iterator holding only nulls leaves the action
            // disabled.
            while (itr.hasNext() && !isEnabled) {
              isEnabled = (itr.next() != null);
            }
          }
        }
      }
    }
    super.setEnabled(isEnabled);
  }

  @Override
  public boolean supportsListView() {
    return true;
  }

  /**
   * Returning false makes SelectedAction.setEnabled reject selections made up only of collections
   * or submaps.
   */
  @Override
  public boolean supportsCollections() {
    return false;
  }

  /**
   * An empty selection or an empty ID list does nothing rather than opening a dialog with no
   * targets.
   */
  @Override
  public void actionPerformed(ActionEvent evt) {
    if (!this.docPanel.isSelectionEmpty()) {
      List<Object> IDs = this.docPanel.getSelectedDeviceIDs();
      if (!IDs.isEmpty()) {
        doSNMPWalk(this.docPanel, this.docPanel.getMap(), IDs);
      }
    }
  }

  /**
   * The owning window is the component itself if it is a window, else its window ancestor, else
   * the map's window ancestor. Which dialog constructor runs depends on whether that window is a
   * Dialog, and the constructor builds and shows the dialog, so no reference is kept.
   */
  public static void doSNMPWalk(Component c, Map map, Iterable<?> IDs) {
    Window win = null;
    if (c instanceof Window) {
      win = (Window) c;
    } else {
      win = SwingUtilities.windowForComponent(c);
    }
    if (win == null) {
      //No Window was found from the Component. Search for one starting from the Map.
      win = map.getWindowAncestor();
    }
    if (win instanceof Dialog) {
      new SNMPWalkDialog((Dialog) win, map, IDs);
    } else {
      new SNMPWalkDialog((Frame) win, map, IDs);
    }
  }

  /**
   * Prompt for the starting OID and optional row limit. Its constructor runs init, which lays out
   * the controls and ends by showing the dialog; actionPerformed then launches the walks and
   * disposes it.
   */
  private static class SNMPWalkDialog extends CGenericDialog implements ActionListener, ItemListener, ChangeListener {

    //The last OID, # of rows, and limit rows value the user entered
    //This is common to all instances of the SNMPWalkDialog
    private static String previousOID = "ifTable";
    /**
     * Shared by every dialog and updated only after an OK that produced no error, so Cancel or a
     * failed attempt leaves the previous values in place.
     */
    private static boolean previousLimitRowsValue = false;
    private static int previousRowsSpinnerValue = 100;

    private final JButton ok = new JButton(GUIResources.getText("button", "OK"));
    private final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));
    private final JTextComponent OIDField = new BoundedTextField(16, 255);
    /**
     * Starts at the remembered value and accepts 1 through Integer.MAX_VALUE in steps of 1, so a
     * chosen row limit is never zero or negative.
     */
    private final JSpinner rowsSpinner = new JSpinner(new SpinnerNumberModel(previousRowsSpinnerValue, 1, Integer.MAX_VALUE, 1));
    private final JCheckBox limitRows = new JCheckBox(GUIResources.getText("button", "Limit by number of rows:"), previousLimitRowsValue);
    /**
     * Holds the IDs copied from the caller's Iterable, so actionPerformed walks this list instead
     * of iterating the caller's collection a second time.
     */
    private final List<Object> idList = new LinkedList<>();
    private Map map;

    @SuppressWarnings("hiding")
    private SNMPWalkDialog(Dialog parent, Map map, Iterable<?> IDs) {
      super(parent, null, true);
      init(map, IDs);
    }

    @SuppressWarnings("hiding")
    private SNMPWalkDialog(Frame parent, Map map, Iterable<?> IDs) {
      super(parent, null, true);
      init(map, IDs);
    }

    @SuppressWarnings("hiding")
    private void init(Map map, Iterable<?> IDs) {
      this.map = map;

      //Reset fields to the user's previous values
      this.OIDField.setText(previousOID);
      setModality(DOCUMENT_MODAL, true);
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);

      //Format the title of the the Dialog
      {
        // The iterator is read once. The first ID is taken here to test whether it is the only
        // one, and it is added to idList along with the rest in the loop below. A name-based title
        // is set only for a single ID whose vertex and name both exist.
        Iterator<?> itr = IDs.iterator();
        if (itr.hasNext()) {
          Object vID = itr.next();
          if (!itr.hasNext()) {
            //Only 1 ID. Try and show the name of the Vertex2D in the title.
            Vertex2D vertex = this.map.getVertex2D(vID);
            if (vertex != null) {
              String name = vertex.getName();
              if (name != null) {
                name = name.trim();
                // Long names are cut to 30 characters plus "...", so a 42-character name shows its
                // first 30 characters followed by the ellipsis.
                if (name.length() > 30) {
                  name = name.substring(0, 30) + "...";
                }
                final String title = GUIResources.getText("title", "SNMPWalk for {0}");
                setTitle(MessageFormat.format(title, name));
              }
            }
          }
          this.idList.add(vID);
        }
        while (itr.hasNext()) {
          this.idList.add(itr.next());
        }
      }

      //Organize the dialog into main and button panels
      JPanel contentPane = new CGenericPanel(new BorderLayout(0, 12));
      JPanel pane = new CGenericPanel(null);
      pane.setLayout(new ColumnLayout(pane));

      //Add the OID label and field
      JLabel label = new JLabel(GUIResources.getText("label", "SNMP Object ID:"));
      label.setHorizontalAlignment(SwingConstants.TRAILING);
      this.OIDField.setToolTipText(GUIResources.getText("tooltip", "Enter SNMP Object ID"));
      label.setLabelFor(this.OIDField);
      pane.add(label);
      pane.add(this.OIDField);

      //Add the row limit controls
      {
        Container c = new Box(BoxLayout.LINE_AXIS);
        this.limitRows.setToolTipText(GUIResources.getText("tooltip", "Select to limit rows"));

        c.add(this.limitRows);
        c.add(Box.createRigidArea(new Dimension(4, 1)));
        // Matches the spinner to the checkbox's initial state here, because itemStateChanged only
        // fires on later changes.
        this.rowsSpinner.setEnabled(this.limitRows.isSelected());

        this.rowsSpinner.setToolTipText(GUIResources.getText("tooltip", "Set or enter number of rows"));
        c.add(this.rowsSpinner);
        pane.add(Box.createRigidArea(new Dimension(1, 1)));
        pane.add(c);
      }
      contentPane.add(pane, BorderLayout.CENTER);

      Box box3 = new Box(BoxLayout.LINE_AXIS);
      layoutConfirmationButtons(box3, this.ok, this.cancel);
      contentPane.add(box3, BorderLayout.PAGE_END);
      contentPane.setBorder(BorderFactory.createEmptyBorder(10, 18, 14, 18));
      setContentPane(contentPane);
      setResizable(false);
      getRootPane().setDefaultButton(this.ok);
      // Listeners are attached only after the remembered text, spinner value and checkbox state
      // are in place, so those initial values trigger neither stateChanged nor itemStateChanged.
      this.ok.addActionListener(this);
      this.cancel.addActionListener(this);
      this.limitRows.addItemListener(this);
      this.rowsSpinner.addChangeListener(this);

      {
        JComponent editor = this.rowsSpinner.getEditor();
        if (editor instanceof JSpinner.DefaultEditor) {
          JFormattedTextField textField = ((JSpinner.DefaultEditor) editor).getTextField();
          textField.setColumns(6);
          JFormattedTextField.AbstractFormatter formatter = textField.getFormatter();
          // With allowsInvalid off, the spinner's text field rejects edits the formatter cannot
          // accept as they are typed, instead of keeping invalid text.
          if (formatter instanceof DefaultFormatter) {
            ((DefaultFormatter) formatter).setAllowsInvalid(false);
          }
        }
        // Caps the spinner's height at its preferred height while keeping its maximum width, so
        // the box layout can widen it but not stretch it vertically.
        Dimension size = this.rowsSpinner.getPreferredSize();
        size.width = this.rowsSpinner.getMaximumSize().width;
        this.rowsSpinner.setMaximumSize(size);
      }

      //This dialog just needs to be the right size
      pack();

      WindowPositioner.setLocationRelativeTo(this.map.getWindowAncestor(), this);
      initCancelButton(this.cancel);
      setVisible(true);
    }

    /**
     * Removes the button listeners after the superclass releases the window, so a disposed dialog
     * no longer reacts to its buttons.
     */
    @Override
    public void dispose() {
      super.dispose();
      this.ok.removeActionListener(this);
      this.cancel.removeActionListener(this);
    }

    /**
     * Enables the spinner exactly while the checkbox is checked. Focus moves into its editor only
     * on the disabled-to-enabled transition, so unchecking never takes focus.
     */
    @Override
    public void itemStateChanged(ItemEvent evt) {
      boolean isEnabled = this.rowsSpinner.isEnabled();
      this.rowsSpinner.setEnabled(this.limitRows.isSelected());
      if (!isEnabled && this.rowsSpinner.isEnabled()) {
        this.rowsSpinner.getEditor().requestFocusInWindow();
      }
    }

    /**
     * Any change to the spinner value checks "Limit by number of rows", so adjusting the count
     * also turns the limit on.
     */
    @Override
    public void stateChanged(ChangeEvent e) {
      this.limitRows.setSelected(true);
    }

    /**
     * OK with a blank OID gives error feedback and returns, leaving the dialog open. Every other
     * path, Cancel included, hides and disposes the dialog.
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
      final Object source = evt.getSource();

      if (source == this.ok) {
        //Get the startingOID
        String startingOID = this.OIDField.getText().trim();
        if (startingOID.length() == 0) {
          CDebug.provideErrorFeedback(this.OIDField);
          return;
        }

        // -1 is passed to the table windows when the checkbox is off; with the checkbox on and the
        // spinner at 250, 250 is passed instead.
        int rows = -1;
        if (this.limitRows.isSelected()) {
          rows = ((Number) this.rowsSpinner.getValue()).intValue();
        }

        //Open a new SNMPTableWindow for each Object in the list
        String errMsg = null;
        if (this.map != null) {
          if (this.map.isEnabled()) {
            // Passing a null panel limits the check to the map: it must be editable, or its server
            // must meet the version constant.
            if (SNMPWalkAction.shouldBeEnabled(this.map, null)) {
              IMConnection connection = this.map.getServer();
              if ((connection != null) && connection.isConnected()) {
                // The wait cursor covers the loop that opens or refreshes one table window per ID
                // and is cleared afterwards.
                this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                for (Object id : this.idList) {
                  SNMPTableWindow.showSNMPWalk(this.map, connection, id, startingOID, rows);
                }
                this.setCursor(null);
              } else {
                errMsg = GUIResources.getText("errors", "Not connected to an InterMapper Server.");
              }
            } else {
              errMsg = GUIResources.getText("errors", "This action requires that ''{0}'' be editable.");
              errMsg = MessageFormat.format(errMsg, this.map.getName());
            }
          } else {
            errMsg = GUIResources.getText("errors", "''{0}'' is not currently enabled.");
            errMsg = MessageFormat.format(errMsg, this.map.getName());
          }
        } else {
          errMsg = GUIResources.getText("errors", "This action requires an editable Map.");
        }
        if (errMsg != null) {
          OptionDialogFactory.showMessageDialog(this, GUIResources.getText("errors", "Unable to perform an SNMPWalk."), errMsg, GUIResources.getText("errors", "SNMPWalk Error"), JOptionPane.ERROR_MESSAGE);
        } else {
          //Set the previousOID, previousLimitRowsValue, and previousRowsSpinnerValue
          previousOID = this.OIDField.getText();
          previousLimitRowsValue = this.limitRows.isSelected();
          // The spinner value is saved even when the limit is off, so the next dialog offers the
          // same count.
          previousRowsSpinnerValue = ((Number) this.rowsSpinner.getValue()).intValue();
        }
      }
      setVisible(false);

      //Release the dialog's resources and remove the button listeners.
      dispose();
    }

  }

  /**
   * Table window showing the result of one walk for one target and starting OID. openTableImpl and
   * closeTableImpl issue the server requests, and PrefsSavable saves and restores its size and
   * table settings under "windows/snmpwalk".
   */
  private static class SNMPTableWindow extends TableWindow implements PrefsSavable {

    private final String startOID;
    /**
     * Not final because refreshTable and showSNMPWalk replace it when an existing window is asked
     * for again with a new limit.
     */
    private int rows;

    @SuppressWarnings("hiding")
    protected SNMPTableWindow(Dialog parent, Map map, IMConnection connection, Object target, String oid, int rows, Object key) {
      super(parent, map, connection, target, key);
      this.startOID = oid;
      this.rows = rows;
      this.table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
      showFocusByRefresh(false);
    }

    @SuppressWarnings("hiding")
    protected SNMPTableWindow(Frame parent, Map map, IMConnection connection, Object target, String oid, int rows, Object key) {
      super(parent, map, connection, target, key);
      this.startOID = oid;
      this.rows = rows;
      this.table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
      showFocusByRefresh(false);
    }

    /**
     * Bounds are stored only if the window is no longer visible after the superclass's dispose.
     */
    @Override
    public void dispose() {
      super.dispose();
      if (!isVisible()) {
        WindowPositioner.storeWindowBounds(getKey(), this);
      }
    }

    /**
     * Every SNMP walk window returns this same key, so they all share one stored set of bounds.
     */
    @Override
    public String getKey() {
      return "windows/snmpwalk";
    }

    /**
     * Restores bounds and table settings, then moves the window horizontally while keeping its
     * restored y and size. The return value reports only whether WindowPositioner restored a
     * location.
     */
    @Override
    public boolean init(Preferences prefs) {
      final boolean locationInited = WindowPositioner.initWindowBounds(prefs, this);
      this.table.init(prefs);

      //Move the window horizontally outside the screen bounds
      final int min = CUtils.isMac ? Short.MIN_VALUE : Integer.MIN_VALUE;
      final int max = CUtils.isMac ? Short.MAX_VALUE : Integer.MAX_VALUE;
      final Rectangle screenBounds = WindowPositioner.getScreenBounds(this);
      final Dimension size = getSize();
      final int x;
      // On a non-Mac system with screen x of 0 and a window width of 600, 0 > Integer.MIN_VALUE +
      // 600, so x becomes Integer.MIN_VALUE + 1. The else branch applies only when the screen's x
      // is too close to the minimum for that.
      if (screenBounds.x > (min + size.width)) {
        x = min + 1;
      } else {
        x = max - (screenBounds.width + 2);
      }
      setBounds(x, getY(), size.width, size.height);
      return locationInited;
    }

    @Override
    public void save(Preferences prefs) {
      int newValue = getWidth();
      // The default passed to getInt always differs from the current value, so a missing key
      // counts as changed and is written. For example, a width of 500 compares against the default
      // Integer.MIN_VALUE, while a width of Integer.MIN_VALUE compares against Integer.MAX_VALUE.
      // An unchanged stored value is not rewritten.
      if (newValue != prefs.getInt("width", (newValue == Integer.MIN_VALUE) ? Integer.MAX_VALUE : Integer.MIN_VALUE)) {
        prefs.putInt("width", newValue);
      }
      newValue = getHeight();
      if (newValue != prefs.getInt("height", (newValue == Integer.MIN_VALUE) ? Integer.MAX_VALUE : Integer.MIN_VALUE)) {
        prefs.putInt("height", newValue);
      }
      WindowPositioner.storeTimestamp(prefs);
      this.table.save(prefs);
    }

    @Override
    protected void showWindow() {
      // Placement is done before the superclass shows the window.
      WindowPositioner.placeNewWindow(this);
      super.showWindow();
    }

    @Override
    protected void openTableImpl() {
      // Requests a server table of type "snmpwalk" for this map and target, starting at startOID
      // and using the current row limit, with this window receiving the results. A null OID sends
      // nothing; closeTableImpl closes the same map, target and OID.
      if (this.startOID != null) {
        this.connection.openTable(this.map.getID(), this.target, "snmpwalk", this.startOID, this.rows, this);
      }
    }

    @Override
    protected void closeTableImpl() {
      if (this.startOID != null) {
        this.connection.closeTable(this.map.getID(), this.target, this.startOID, null);
      }
    }

    /**
     * Replaces the row limit and then refreshes; showSNMPWalk calls this for a visible window that
     * is requested again.
     */
    protected void refreshTable(int rows) {
      this.rows = rows;
      refreshTable();
    }

    @Override
    protected String getErrorStatus() {
      return GUIResources.getText("errors", "Unable to perform an SNMPWalk.");
    }

    @Override
    protected String getErrorTitle() {
      return GUIResources.getText("errors", "SNMPWalk Error");
    }

    /**
     * Nothing happens when map or connection is null. The key joins the connection's hash string,
     * map ID, target and OID, so a second walk of the same target and OID finds the existing
     * window even with a different row limit. For example, target 12 with OID "ifTable" gives one
     * key whatever the rows.
     */
    public static void showSNMPWalk(Map map, IMConnection connection, Object trgt, String oid, int rows) {
      if ((map != null) && (connection != null)) {
        final Object key = new String(new StringBuilder(84).append(connection.getHashString()).append(map.getID()).append(trgt).append(oid));
        boolean wasAlreadyOpen;
        SNMPTableWindow window;

        //Find any existing SNMPTableWindow or create one if necessary.
        synchronized (INSTANCES) {
          window = (SNMPTableWindow) INSTANCES.get(key);
          wasAlreadyOpen = (window != null);
          if (window == null) {
            SNMPTableWindow tw;
            Window win = map.getWindowAncestor();
            if (win instanceof Dialog) {
              tw = new SNMPTableWindow((Dialog) win, map, connection, trgt, oid, rows, key);
            } else {
              tw = new SNMPTableWindow((Frame) win, map, connection, trgt, oid, rows, key);
            }
            tw.openTable();

            //On Mac, install the key redirector when the first table window opens
            if (CUtils.isMac) {
              // isEmpty is checked before the put below, so it is true only when no other table
              // window is registered.
              if (INSTANCES.isEmpty()) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(KEY_REDIRECTOR);
              }
            }

            //Store the new SNMPTableWindow in the static map so it can be reused in the future.
            INSTANCES.put(key, tw);
          }
        }

        // Only a window that already existed reaches here. If visible, it is re-queried with the
        // new row limit and raised. One that a TABLE_CLOSE update has hidden is reopened and shown.
        if (window != null) {
          //Show and refresh the SNMPTableWindow
          if (window.isVisible()) {
            if (wasAlreadyOpen) {
              window.refreshTable(rows);
            }
            window.toFront();
          }
          else if (window.shown) {
            // Reinstalls the table tag parser on the connection and stores this call's row limit
            // before reopening, so the reopened table uses the new limit.
            connection.setTagParser("table", TableInfoParser.getInstance(connection));
            window.rows = rows;
            window.openTable();
            window.showWindow();
          }
        }
      }
    }

  }

}
