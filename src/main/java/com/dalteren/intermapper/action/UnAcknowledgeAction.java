/*
 * Lets a user clear acknowledgement or maintenance mode on selected devices and their alarm
 * points. actionPerformed picks which selected entries qualify and opens an UnAckMsgDialog, which
 * reuses the acknowledge dialog but adds nothing in init. That dialog handles the "alarmpointlist"
 * response: it builds a checkbox table when some returned point is acked or in maintenance mode,
 * and otherwise clicks OK itself. OK, whether pressed by the user or clicked automatically, runs
 * doAction once per map. doAction builds valuelist XML for the chosen points, marks matching local
 * Device vertices unacknowledged and passes the XML with the map ID to the inherited
 * unacknowledge.
 */
package com.dalteren.intermapper.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.DefaultTableListRenderer;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.graph.graph2d.Device;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.AlertableListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.kali.AttributeValue;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class UnAcknowledgeAction extends AcknowledgeAction {
  public UnAcknowledgeAction(final CIMDocPanel panel) {
    super("unacknowledge-device", panel);
  }

  @Override
  public void actionPerformed(final ActionEvent evt) {
    final Iterator<DeviceListEntry> itr = docPanel.getSelectedDevices();
    if (itr.hasNext()) {
      // The first entry is set aside and decided on only after the rest of the selection has been
      // checked.
      DeviceListEntry firstDevice = itr.next();
      final ArrayList<AlertableListEntry> alertables = new ArrayList<AlertableListEntry>(docPanel.getSelectedVertexCount());
      AlertableListEntry alertable;
      while (itr.hasNext()) {
        alertable = itr.next();
        // From the rest of the selection, only acked or maintenance-mode entries are kept, and
        // null entries are skipped.
        if (alertable != null && (alertable.isAcked() || alertable.inMaintenanceMode()))
          alertables.add(alertable);
      }
      // The first device joins when it qualifies itself or when nothing else did. Example: first
      // unacked and second acked gives a list holding only the second; neither acked gives a list
      // holding only the first.
      if (alertables.isEmpty() || (firstDevice.isAcked() || firstDevice.inMaintenanceMode()))
        alertables.add(firstDevice);

      unacknowledge(docPanel, docPanel, alertables);
    }
  }

  @Override
  public void setEnabled(final boolean b) {
    // The action needs a map, a live connection and a non-empty selection; the selected devices
    // decide the rest.
    boolean enabled = b && getMap() != null && docPanel.isConnected() && !docPanel.isSelectionEmpty();
    if (enabled) {
      final Iterator<DeviceListEntry> itr = docPanel.getSelectedDevices();
      if (itr.hasNext()) {
        DeviceListEntry device = itr.next();
        if (device != null) {
          // A lone selected device must not be the map status probe and must be acked or in
          // maintenance mode.
          enabled = !isMapStatusProbe(device, getMap());
          enabled = enabled && (device.isAcked() || device.inMaintenanceMode());
          // With more than one selection, the probe check on the first device no longer blocks.
          // The loop stops at the first acked or maintenance-mode device among the first, second
          // and later entries, and a null second entry enables the action outright.
          if (itr.hasNext()) {
            device = itr.next();
            if (device != null) {
              // multiple selections so enable if current device is ack'ed or in maintenance mode
              for (enabled = enabled || device.isAcked() || device.inMaintenanceMode(); !enabled && itr.hasNext();) {
                device = itr.next();
                // any ack'ed or mainteanance mode device is taken as a sign to enable this action
                enabled = device != null && (device.isAcked() || device.inMaintenanceMode());
              }
            } else
              enabled = true; // multiple selections so enable
          }
        } else
          enabled = false;
      }
    }
    super.setEnabled(enabled);
  }

  /**
   * The panel serves both as the component whose active window parents the dialog and as the
   * source of the server connection.
   */
  private static void unacknowledge(final Component c, final CIMDocPanel panel, final List<AlertableListEntry> alertables) {
    final Window win = WindowManager.getActiveWindow(c);
    new UnAckMsgDialog(win, panel, panel.getServer(), alertables);
  }

  /**
   * For callers that have a connection but no doc panel; the dialog gets a null panel and the
   * given connection.
   */
  public static void unacknowledge(final Component c, final IMConnection connection, final List<AlertableListEntry> alertables) {
    final Window win = WindowManager.getActiveWindow(c);
    final CIMDocPanel nullPanel = null;
    new UnAckMsgDialog(win, nullPanel, connection, alertables);
  }

  /**
   * Returns the map vertex of the first entry whose vertex ID or ID equals id, or null if none is found.
   */
  private static Vertex2D getVertex2D(final Object id, final List<AlertableListEntry> entries, final Graph2D map) {
    Vertex2D vertex = null;
    final Iterator<AlertableListEntry> itr = entries.iterator();
    while (itr.hasNext() && vertex == null) {
      final AlertableListEntry entry = itr.next();
      if (entry != null) {
        final Object vertexID = entry.getVertexID();
        // Entries without a vertex ID never match, and the lookup always uses the vertex ID, even
        // when the match came from the entry's own ID.
        if (vertexID != null && id != null && (id.equals(vertexID) || id.equals(entry.getID())))
          vertex = map.getVertex2D(vertexID);
      }
    }
    return vertex;
  }

  /**
   * The acknowledge dialog reused for un-acknowledging, constructed with null as its last
   * argument; init adds nothing, and initTable sets up the alarm point table once
   * handleKaliResponse receives the list.
   */
  private static final class UnAckMsgDialog extends AckMsgDialog {
    protected UnAckMsgDialog(final Window w, final CIMDocPanel panel, final IMConnection server, final List<AlertableListEntry> alertables) {
      super(w, panel, server, alertables, null);
    }

    @Override
    protected void init(final Container contentPane) {
    }

    @Override
    public void actionPerformed(final ActionEvent evt) {
      // Read before hiding, because isShowing turns false once the dialog is hidden, and doAction
      // needs to know whether the user saw the point table.
      final boolean alarmPointsShown = alarmPoints != null && alarmPoints.isShowing();
      setVisible(false);
      dispose();
      if (evt.getSource() != cancel) {
        // alertables is grouped by map ID; each group is processed against its own map, with no
        // message.
        for (final Map.Entry<Object, List<AlertableListEntry>> e : alertables.entrySet())
          doAction(e.getValue(), e.getKey(), null, alarmPointsShown);
      }
    }

    @Override
    public void handleKaliResponse(final KaliResponse evt) {
      final IMConnection conn = getConnection();
      // The alarm point list parser is removed as soon as any response arrives, whatever its code.
      if (conn != null && conn.isConnected())
        conn.removeTagParser("alarmpointlist");
      final int error = evt.getResponseCode();
      if (error == KaliResponse.OK) {
        final List<?> attributeList = (List<?>)evt.getValue();
        if (attributeList != null && !attributeList.isEmpty()) {
          // responses here get wrapped in an AttributeValue object
          AttributeValue value;
          // Leading entries are removed from the response list until a non-null AttributeValue
          // turns up or the list runs out, so the list is consumed as it is read.
          do
            value = (AttributeValue)attributeList.remove(0);
          while (value == null && attributeList.size() > 0);
          if (value != null) {
            final List<?> list = (List<?>)value.getValue();
            if (list != null) {
              // set the list of alarm points
              final List<AlarmPointInfo> alarmpointsList = new LinkedList<AlarmPointInfo>();
              boolean gotAlarmPoints = false;
              for (final Iterator<?> itr = list.iterator(); itr.hasNext();) {
                final AlarmPointInfo info = (AlarmPointInfo)itr.next();
                if (info != null && info.getName() != null) {
                  // Non-device points are kept whatever their state, while device points are kept
                  // only when acked or in maintenance mode; points without a name are dropped.
                  if (!info.isDevice() || info.isAcknowledged() || info.isInMaintenanceMode()) {
                    gotAlarmPoints |= info.isAcknowledged() || info.isInMaintenanceMode();
                    alarmpointsList.add(info);
                  }
                }
              }
              // The table is built only when some kept point is acked or in maintenance mode.
              // Example: a list holding one unacked non-device point keeps it but leaves
              // gotAlarmPoints false, so no table is built and OK is clicked automatically.
              if (gotAlarmPoints)
                initTable(alarmpointsList);
            }
          }
        }
        // A visible table means the user must choose, so the dialog is shown again later on the
        // event thread. Otherwise, or on an error code, the unack runs at once through the OK
        // button with no user input.
        if (alarmPoints != null && alarmPoints.isVisible())
          SwingUtilities.invokeLater(() -> setVisible(true));
        else
          // do unacks now
          ok.doClick();
      } else
        // do unacks now
        ok.doClick();
    }

    @Override
    public void handleKaliUpdate(final KaliUpdate evt) {
      // don't care about updates
    }

    @Override
    public void valueChanged(final ListSelectionEvent e) {
      // nothing to do now
    }

    @Override
    protected String getDefaultTitle() {
      return GUIResources.getText("title", "Un-Acknowledge");
    }

    @Override
    protected void checkOKEnabled() {
      // OK is enabled as soon as any row's checkbox is set; with no rows it stays disabled.
      boolean enabled = false;
      final int rows = alarmPoints.getRowCount();
      final TableModel model = alarmPoints.getModel();
      for (int i = 0; !enabled && i < rows; i++)
        enabled = (Boolean)model.getValueAt(i, UnackAlarmPointTableModel.SELECTION_COL);
      ok.setEnabled(enabled);
    }

    @Override
    protected AlarmPointTableModel createTableModel(final List<AlarmPointInfo> list) {
      return new UnackAlarmPointTableModel(list);
    }

    @Override
    protected void initTable(final List<AlarmPointInfo> apList) {
      super.initTable(apList);
      alarmPoints.setDefaultRenderer(AlarmPointInfo.class, new AckRenderer(alarmPoints));
      final TableColumnModel columnModel = alarmPoints.getColumnModel();
      final TableColumn column = columnModel.getColumn(UnackAlarmPointTableModel.SELECTION_COL);
      // The checkbox column is fixed at its minimum width plus the cell spacing on both sides plus
      // two pixels. Example: minimum 15 and spacing 1 give 15 + 2 + 2 = 19.
      final int margin = alarmPoints.getIntercellSpacing().width * 2 + 2;
      final int w = column.getMinWidth() + margin;
      column.setMinWidth(w);
      column.setMaxWidth(w);
      column.setPreferredWidth(w);
      column.setWidth(w);
      column.setResizable(false);
      column.setCellRenderer(new SelectBooleanRenderer());
      // Moves the checkbox column to the left edge of the view.
      columnModel.moveColumn(UnackAlarmPointTableModel.SELECTION_COL, 0);
      // The viewport is sized to the full column width and four rows.
      alarmPoints.setPreferredScrollableViewportSize(new Dimension(columnModel.getTotalColumnWidth(), alarmPoints.getRowHeight() * 4));
      // OK stays off until a point is checked.
      ok.setEnabled(false);
      if (alarmPoints.getRowCount() == 1) {
        // if there is only one alarm point then check the column and hide it
        alarmPoints.setValueAt(Boolean.TRUE, 0, alarmPoints.convertColumnIndexToView(UnackAlarmPointTableModel.SELECTION_COL));
        columnModel.removeColumn(column);
      }
      pack();
    }

    @Override
    protected void doAction(final List<AlertableListEntry> entries, final Object gID, final String msg, final boolean alarmPointsShown) {
      // actually performs the unack operation
      final LinkedList<AlarmPointInfo> devicePoints = new LinkedList<AlarmPointInfo>();
      final IMConnection conn = getConnection();
      final Graph2D graph;
      // The map is found among the connection's open maps by gID; without a connection or an ID
      // there is no local vertex state to update.
      if (conn != null && gID != null)
        graph = conn.getOpenMapByID(gID);
      else
        graph = null;
      // A single entry with a shown table uses the user's checkboxes, while several entries share
      // the first table row. With one entry and no shown table, neither branch runs, devicePoints
      // stays empty and nothing is sent.
      if (alarmPointsShown && entries.size() == 1) {
        // allow alarm point selection
        final AlertableListEntry alertable = entries.get(0);
        // only care about alertable here
        Object id = alertable.getVertexID();
        // Falls back to the entry's own ID when it has no vertex ID.
        if (id == null)
          id = alertable.getID();

        final int numRows = alarmPoints.getRowCount();
        // unack or mainenance mode exit these points
        final List<Object> unacks = new LinkedList<Object>();
        final TableModel model = alarmPoints.getModel(); // using model, not the view
        boolean unacked = false;
        // Rows are walked in model order; model column 1 holds the AlarmPointInfo and the
        // selection column holds the checkbox.
        for (int i = 0; i < numRows; i++)
          if ((Boolean)model.getValueAt(i, UnackAlarmPointTableModel.SELECTION_COL)) {
            AlarmPointInfo info = (AlarmPointInfo)model.getValueAt(i, 1);
            if (info != null) {
              // device unacks are handled differently
              if (info.isDevice()) {
                // A device point with no device ID in a one-row table gets the entry's ID on a
                // clone, so the table row's own info stays unchanged.
                if (info.getDeviceID() == null && numRows == 1 && id != null) {
                  // when there is only one alarm point then set the device id on a copy
                  info = info.clone();
                  info.setID(id);
                }
                devicePoints.add(info);
              } else if (info.isAcknowledged() || info.isInMaintenanceMode()) {
                // Any selected point whose severity is not 1 allows the local Device vertex to be
                // marked unacknowledged below.
                if (info.getSeverity() != 1)
                  unacked = true;
                // only add acked or maintenance mode points
                unacks.add(info.getID());
              }
            }
          }

        // handle non-device alarm points
        final StringBuilder xmlBuffer = new StringBuilder(128);
        if (id != null) {
          // Non-device points go into one value element whose text lists point IDs, each followed
          // by a comma. Example: target D with points 4 and 7 gives <valuelist><value
          // target="D">4,7,</value></valuelist>.
          xmlBuffer.append("<valuelist><value target=\"").append(id).append("\">");
          if (unacks.size() > 0) {
            for (final Object obj : unacks)
              xmlBuffer.append(obj).append(',');
            xmlBuffer.append("</value></valuelist>");
            final String xml = new String(xmlBuffer);
            if (xml.trim().length() > 0) {
              // update the local device state
              if (unacked && graph != null && graph.isEnabled()) {
                final Vertex2D vertex = graph.getVertex2D(alertable.getVertexID());
                if (vertex != null && vertex.getType() == Vertex2D.DEVICE)
                  ((Device)vertex).unacknowledge(true);
              }
              unacknowledge(xml, gID);
            }
          } else if (devicePoints.isEmpty())
            // no selected points
            getToolkit().beep();
        }
      } else if (entries.size() > 1) {
        // devices unacked here
        final AlarmPointInfo prototype = (AlarmPointInfo)alarmPoints.getValueAt(0, alarmPoints.convertColumnIndexToView(1));
        Object id;
        AlarmPointInfo info;
        for (final AlertableListEntry entry : entries) {
          // only care about devices here
          if (entry != null) {
            id = entry.getVertexID();
            if (id == null)
              id = entry.getID();
            // clone our prototype so we don't lose the selected data
            if (id != null) {
              info = prototype.clone();
              info.setID(id);
              devicePoints.add(info);
            }
          }
        }
      }

      // Runs whenever devicePoints has entries, so device points from either branch above are sent
      // here.
      if ((!alarmPointsShown || devicePoints.size() > 0) && devicePoints.size() > 0) {
        final StringBuilder xmlBuffer = new StringBuilder(devicePoints.size() * 30 + 25);
        xmlBuffer.append("<valuelist>");
        // len marks the end of the opening tag, so a list in which every point was skipped sends
        // nothing.
        final int len = xmlBuffer.length();
        AlarmPointInfo info;
        for (final Iterator<AlarmPointInfo> itr = devicePoints.iterator(); itr.hasNext();) {
          info = itr.next();
          // skip non-acked points
          if (info != null && (info.isAcknowledged() || info.isInMaintenanceMode())) {
            // Each device point becomes a self-closing element. Example: points A and B give
            // <valuelist><value target="A"/><value target="B"/></valuelist>.
            xmlBuffer.append("<value target=\"").append(info.getID()).append("\"/>");
            // update the local device state
            if (graph != null && graph.isEnabled()) {
              // The vertex is found through the entries, matching on either their vertex ID or
              // their ID.
              final Vertex2D vertex = UnAcknowledgeAction.getVertex2D(info.getID(), entries, graph);
              if (vertex != null && vertex.getType() == Vertex2D.DEVICE)
                ((Device)vertex).unacknowledge(true);
            }
          }
        }
        if (xmlBuffer.length() > len) {
          // something was selected
          xmlBuffer.append("</valuelist>");
          final String xml = new String(xmlBuffer).trim();
          if (xml.length() > 0)
            unacknowledge(xml, gID);
        }
      } // else nothing to unack
    }
  }

  private static class UnackAlarmPointTableModel extends AckMsgDialog.AlarmPointTableModel {
    /**
     * The selection column sits after the base columns, so its model index equals the base column
     * count. Example: with four base names SELECTION_COL is 4 and the array has five slots.
     */
    protected static final int SELECTION_COL;
    protected static final String[] UNACK_COLUMN_NAMES = new String[(SELECTION_COL = COLUMN_NAMES.length) + 1]; // inserted selection column
    static {
      // Only the first four base names are copied; the last slot, the selection header, is left
      // blank.
      UNACK_COLUMN_NAMES[0] = COLUMN_NAMES[0];
      UNACK_COLUMN_NAMES[1] = COLUMN_NAMES[1];
      UNACK_COLUMN_NAMES[2] = COLUMN_NAMES[2];
      UNACK_COLUMN_NAMES[3] = COLUMN_NAMES[3];
      UNACK_COLUMN_NAMES[UNACK_COLUMN_NAMES.length - 1] = "";
    }

    /**
     * One checkbox flag per model row, all false at start; its size is fixed by the list given to
     * the constructor.
     */
    private final List<Boolean> selections;

    UnackAlarmPointTableModel(final List<AckMsgDialog.AlarmPointInfo> list) {
      super(list, UNACK_COLUMN_NAMES);
      final int len = list.size();
      selections = new ArrayList<Boolean>(len);
      while (selections.size() < len)
        selections.add(Boolean.FALSE);
    }

    @Override
    public boolean isCellEditable(final int row, final int column) {
      // Only the checkbox is editable, and only for rows whose point is enabled and acked or in
      // maintenance mode.
      if (column == getEditableColumn()) {
        final AckMsgDialog.AlarmPointInfo info = (AckMsgDialog.AlarmPointInfo)getValueAt(row, 1);
        return (info.isEnabled() && (info.isAcknowledged() || info.isInMaintenanceMode()));
      }
      return false;
    }

    @Override
    public Class<?> getColumnClass(final int column) {
      if (column == SELECTION_COL)
        return Boolean.class;
      return super.getColumnClass(column);
    }

    @Override
    public Object getValueAt(final int row, final int column) {
      if (column == SELECTION_COL)
        return selections.get(row);
      return super.getValueAt(row, column);
    }

    @Override
    public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
      if (columnIndex == getEditableColumn()) {
        // Writes to other columns are ignored, and any value other than Boolean.TRUE clears the
        // flag. The change event covers just that one cell.
        selections.set(rowIndex, Boolean.TRUE.equals(aValue));
        fireTableChanged(new TableModelEvent(this, rowIndex, rowIndex, columnIndex));
      }
    }

    @Override
    protected int getEditableColumn() {
      return SELECTION_COL;
    }
  }

  /**
   * Draws a checkbox only where the cell can be edited and a blank cell elsewhere, so points that
   * cannot be unacked show no box.
   */
  private static class SelectBooleanRenderer extends DefaultTableListRenderer {
    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
      Component c = null;
      if (table.isCellEditable(row, column)) {
        final TableCellRenderer renderer = table.getDefaultRenderer(Boolean.class);
        if (renderer != null)
          c = renderer.getTableCellRendererComponent(table, value, isSelected, false, row, column);
      }
      if (c == null)
        c = super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
      return c;
    }

    @Override
    protected void paintComponent(final Graphics g) {
      // Fills only the background when opaque and does not call super, so the blank cell paints no
      // content.
      if (isOpaque()) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
      }
    }
  }
}
