/*
 * Shows one server-side table for a map target in a non-modal dialog, with a caption, a timestamp,
 * a Refresh button and a row count in the scroll pane's corner. The static showTableWindow keeps
 * at most one window per connection, map ID and target, and calls openTable, which asks the
 * connection for the table. The connection answers through handleKaliResponse, and later pushes
 * updates through handleKaliUpdate. Both route TableInfo data into update on the event thread,
 * which either rebuilds or appends to the table model. Refresh closes and reopens the table,
 * keeping the current column widths; dispose unregisters the window and closes the table on the
 * server.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.FontCache;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.CorneredScrollPane;
import com.dalteren.gui.swing.GenericTableList;
import com.dalteren.gui.swing.IMMLPane;
import com.dalteren.gui.swing.JTableList;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.TableSorter;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.xml.TableInfo;
import com.dalteren.intermapper.xml.TableInfoParser;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.StringComparator;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.TextAttribute;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class TableWindow extends JDialog implements ActionListener,
                                                    KaliEventListener {

  /**
   * Open windows keyed by the string built in showTableWindow; all reads and writes synchronize on
   * this map, since responses can arrive off the event thread.
   */
  protected static final java.util.Map INSTANCES = new TreeMap();
  /**
   * Shared across all windows; it is installed on the Mac when the first window is registered and
   * removed when the last one is disposed.
   */
  protected static final KeyEventPostProcessor KEY_REDIRECTOR = new KeyEventRedirector();

  /**
   * Starts with an empty read-only model; update replaces it, and the code unwraps a TableSorter
   * wherever it needs the DefaultTableModel underneath.
   */
  protected final GenericTableList table = new GenericTableList(new NonEditableTableModel());
  protected final IMConnection connection;
  protected final Object target;
  /**
   * Key this window is stored under in INSTANCES; dispose removes it by this key.
   */
  protected final Object key;

  private final IMMLPane caption = new IMMLPane();
  private final JLabel timestamp = new JLabel();
  private final JLabel rowsLabel = new JLabel();
  private final JButton refreshButton = new JButton(GUIResources.getText("button", "Refresh"));
  private final CorneredScrollPane scrollpane = new CorneredScrollPane(table);
  /**
   * Set to null by dispose, which turns handleKaliResponse, openTable and closeTable into no-ops
   * for a disposed window.
   */
  protected Map map;

  /**
   * Set once the window has been displayed; update only auto-shows a window that was never shown,
   * so a window hidden by TABLE_CLOSE stays hidden until showTableWindow reopens it.
   */
  protected boolean shown = false;

  /**
   * Pixel widths to reuse on the next full rebuild; null means derive widths from the TableInfo,
   * and entries of zero or less mean compute from the renderers.
   */
  private int[] previousColumnWidths = null;


  /**
   * Non-modal with an empty title; update later sets the title from the server's TableInfo.
   */
  protected TableWindow (Dialog dialog, Map map,
                         IMConnection connection, Object target, Object windowKey) {

    super(dialog, "", false);

    this.connection = connection;
    this.target = target;
    this.key = windowKey;

    init(map);
  }


  protected TableWindow (Frame frame, Map map,
                         IMConnection connection, Object target, Object windowKey) {

    super(frame, "", false);

    this.connection = connection;
    this.target = target;
    this.key = windowKey;

    init(map);
  }


  /**
   * Builds the layout top to bottom: caption, timestamp row with Refresh, then the table scroll
   * pane with the row count in its left corner. It registers listeners only after pack.
   */
  private void init (Map newMap) {

    map = newMap;

    if (CUtils.isMac) {
      // Mac-only root pane hints for a small, non-zoomable utility-style window.
      getRootPane().putClientProperty("Window.style", "small");
      getRootPane().putClientProperty("apple.awt.smallTitleBar", "true");
      getRootPane().putClientProperty("Window.zoomable", "false");
    }

    setDefaultCloseOperation(DISPOSE_ON_CLOSE);


    /* Build our main content pane. */

    JPanel contentPane = new CGenericPanel(null);

    if (!GUIResources.ignoreComponentOrientation()) {
      contentPane.applyComponentOrientation(ComponentOrientation.getOrientation(Locale.getDefault()));
    }

    contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
    contentPane.setOpaque(true);
    contentPane.setBackground(null);

    contentPane.add(Box.createVerticalStrut(6));

    /* Add the caption. */

    Dimension indent = new Dimension(8, 0);
    Box pane = new Box(BoxLayout.LINE_AXIS);

    pane.add(Box.createRigidArea(indent));
    pane.add(caption);
    pane.add(Box.createHorizontalGlue());

    contentPane.add(pane);

    contentPane.add(Box.createVerticalStrut(4));


    /* Add the timestamp and the Refresh button. */

    pane = new Box(BoxLayout.LINE_AXIS);

    pane.add(Box.createRigidArea(indent));

    Font font = timestamp.getFont();

    // Caps the timestamp at 9 points; the same font is then given to the Refresh button, so both
    // shrink together.
    if ((font != null) && (font.getSize() > 9)) {
      font = font.deriveFont(9F);
      timestamp.setFont(font);
    }

    pane.add(timestamp);
    pane.add(Box.createHorizontalGlue());

    refreshButton.setFont(font);
    refreshButton.putClientProperty("JButton.buttonType", "toolbar");
    refreshButton.putClientProperty("JButton.buttonType", "textured");

    pane.add(refreshButton);
    pane.add(Box.createRigidArea(new Dimension(6, 0)));

    contentPane.add(pane);


    contentPane.add(Box.createVerticalStrut(6));


    /* Now add the table. */

    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    table.setCellSelectionEnabled(true);
    table.setRowStriping(false);
    table.setRowMargin(1);

    if (CUtils.isMac) {
      table.setSelectionForeground(JTableList.MAC_FOCUSED_SELECTION_FG);
      table.setSelectionBackground(JTableList.MAC_FOCUSED_SELECTION_BG);
    }

    /* Add the row count message after putting
       a sample message in to get the width right. */

    String rowsText = GUIResources.getText("label", "{0,number,integer} rows");
    // A sample count of 888 sizes the label before any data arrives; openTable later uses this
    // preferred size for the progress bar.
    rowsLabel.setText(MessageFormat.format(rowsText, new Object[]{new Integer(888)}));
    font = rowsLabel.getFont();

    // Fonts above 12 points are brought down to 11 on the Mac or 12 elsewhere, so the corner label
    // fits the scroll bar area.
    if (font.getSize() > 12) {
      java.util.Map attr = new HashMap(16);
      attr.put(TextAttribute.SIZE, CUtils.isMac ? 11F : 12F);
      font = FontCache.getFont(attr, font);
      rowsLabel.setFont(font);
    }

    rowsLabel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));

    scrollpane.setScrollArea("SCROLL_AREA_LEFT", rowsLabel);

    contentPane.add(scrollpane);


    /* Set it all up. */

    setContentPane(contentPane);

    scrollpane.setViewportBorder(null);
    scrollpane.setOpaque(false);

    if (CUtils.isMac) {

      timestamp.setOpaque(true);
      rowsLabel.setOpaque(true);

      Border border = scrollpane.getBorder();

      if (border != null) {

        Insets insets = border.getBorderInsets(scrollpane);

        // Negative empty insets cancel the border's left, bottom and right insets, so the scroll
        // pane sits flush with the window edges; the top edge keeps its border.
        border = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, -insets.left, -insets.bottom, -insets.right),
                                                    border);
        scrollpane.setBorder(border);
      }
    }

    // Disabling traversal keys lets Tab reach the window and button as ordinary key events instead
    // of moving focus.
    setFocusTraversalKeysEnabled(false);
    refreshButton.setFocusTraversalKeysEnabled(false);

    pack();

    /* Add some listeners. */

    if (map != null) {
      // With no map there is no child-window tracking; handleKaliResponse also ignores responses
      // in that case.
      addWindowListener(new TableWindowListener(map));
    }

    refreshButton.addActionListener(this);

    // Registers the table tag parser on the connection; handleKaliUpdate removes it on TABLE_CLOSE
    // and showTableWindow puts it back when reopening.
    connection.setTagParser("table", TableInfoParser.getInstance(connection));
  }

  /**
   * Lets callers turn the focus ring on the Refresh button on or off.
   */
  protected final void showFocusByRefresh(boolean enabled)
  {
    refreshButton.setFocusPainted(enabled);
  }

  /**
   * The only action source registered is the Refresh button.
   */
  public void actionPerformed(final ActionEvent event) {
    refreshTable();
  }

  /**
   * Handles the reply to openTable. An OK reply carrying TableInfo subscribes this window to
   * further updates and rebuilds the table on the event thread. Any other reply becomes an error
   * message, which is shown later and disposes the window.
   */
  public void handleKaliResponse (final KaliResponse response) {

    if (map != null) {

      int responseCode = response.getResponseCode();
      Object value = response.getValue();
      String msg = null;

      switch (responseCode) {

        case KaliResponse.OK:
          if (value instanceof TableInfo) {
            TableInfo info = (TableInfo)value;
            // Registers for later KaliUpdate pushes under the table ID the server returned.
            map.addTableListener(info.ID, this);
            if (EventQueue.isDispatchThread()) {
              update(info, false);
            }
            else {
              // Swing components must be touched on the event thread, so off-thread replies are
              // queued there.
              EventQueue.invokeLater(new TableUpdater(this, info, false));
            }
          }
          else if (value instanceof String) {
            msg = (String)value;
          }
          else {
            msg = GUIResources.getText("errors", "Unexpected reply from the server:");
            msg += ("\n" + value);
          }
          break;

        case KaliResponse.UNIMPLEMENTED:
          msg = GUIResources.getText("errors", "This feature is not implemented in this version of the InterMapper server software.");
          // The minimum server version is inserted into the localized message as a format
          // argument.
          msg += ("\n" + MessageFormat.format(GUIResources.getText("errors", "Please upgrade the server to {0} or later."), new Object[]{"4.5"}));
          break;

        default:
          if (value != null) {
            msg = value.toString();
          }
          else {
            // With no value to report, the numeric response code is formatted into the message,
            // for example "Unknown error: 7."
            msg = GUIResources.getText("errors", "Unknown error: {0}.  See the Client Debug Log for details.");
            msg = MessageFormat.format(msg, new Object[]{new Integer(responseCode)});
          }
          break;

      } // switch

      if (msg != null) {
        // The dialog is shown later and owned by the map window, so it survives this dialog's
        // disposal on the next line.
        OptionDialogFactory.showMessageDialogLater(getOwner(), getErrorStatus(), msg,
                                                   getErrorTitle(), JOptionPane.ERROR_MESSAGE);
        dispose();
      }
      else {
        // Only a successful load re-enables Refresh; openTable disabled it.
        refreshButton.setEnabled(true);
      }
    } // if map != null
  }


  /**
   * TABLE_CLOSE hides the window without disposing it, so it stays in INSTANCES and can be
   * reopened. TABLE_DATA appends rows, and any other update type that carries TableInfo rebuilds
   * the table.
   */
  public void handleKaliUpdate (KaliUpdate update) {

    int type = update.getType();

    if (type == KaliUpdate.TABLE_CLOSE) {

      // The tag parser is removed before hiding; showTableWindow reinstalls it if the window is
      // reopened.
      connection.removeTagParser("table");

      if (EventQueue.isDispatchThread()) {
        setVisible(false);
      }
      else {
        EventQueue.invokeLater(new TableCloser(this));
      }
    }

    else {

      Object value = update.getValue();
      TableInfo info = null;

      if (value instanceof TableInfo) {
        info = (TableInfo)value;
      }

      if (info != null) {

        // Only TABLE_DATA appends; every other type carrying TableInfo replaces the whole model.
        boolean append = (type == KaliUpdate.TABLE_DATA);

        if (EventQueue.isDispatchThread()) {
          update(info, append);
        }
        else {
          EventQueue.invokeLater(new TableUpdater(this, info, append));
        }
      }
    }
  }


  /**
   * Applies a TableInfo to the window. Title, caption and timestamp change only when present. Rows
   * are then either appended to the current model or used to build a new model, with comparators
   * and column widths. An empty row can mark the end of the data; when it does, the progress bar
   * is swapped back for the row count.
   */
  protected void update (final TableInfo info, final boolean appendToTable) {

    boolean hasColumns = (info.getColumnCount() > 0);
    boolean lastRowReceived = false;

    /* If there is a title, set the dialog's title. */

    String text = info.title;

    if (text != null) {
      setTitle(text);
    }

    /* If there is a caption, set the caption. */

    text = info.getCaption();

    if (text != null) {
      caption.setText(text);
    }

    /* If there is a time stamp, set it. */

    long date = info.timestamp;

    // The timestamp is in seconds, so it is multiplied by 1000 for Date; zero or negative means no
    // timestamp.
    if (date > 0L) {
      String timeText = GUIResources.getText("errors", "This data collected on: {0}");
      timestamp.setText(MessageFormat.format(timeText, new Object[]{new Date(info.timestamp * 1000L)}));
    }


    /* Add the data to the table. */

    DefaultTableModel tableModel;

    if (appendToTable) {

      TableModel model = table.getModel();
      if (model instanceof TableSorter) {
        model = ((TableSorter)model).getModel();
      }

      // If the unwrapped model is not a DefaultTableModel, its column names and cells are copied
      // into a new read-only model so rows can still be appended.
      if (!(model instanceof DefaultTableModel)) {
        CDebug.error("TableWindow", "Table model is not a DefaultTableModel: " + model.getClass());

        int numColumns = model.getColumnCount();
        int numOldRows = model.getRowCount();
        Object[][] data = new Object[numOldRows][numColumns];
        Object[] columns = new Object[numColumns];

        for (int col = 0; col < numColumns; col++) {
          columns[col] = model.getColumnName(col);
          for (int rowIdx = 0; rowIdx < numOldRows; rowIdx++) {
            data[rowIdx][col] = model.getValueAt(rowIdx, col);
          }
        }

        model = new NonEditableTableModel(data, columns);
      }

      tableModel = (DefaultTableModel)model;

      List rows = info.getData();

      if (rows != null) {

        List data;

        if (!rows.isEmpty()) {

          data = (List)rows.get(0);

          // A leading empty row is dropped before appending, so it cannot be taken as the end
          // marker.
          if ((data == null) || data.isEmpty()) {
            rows.remove(0);
          }

          // The loop stops at the first empty row that has more rows after it, or at any empty row
          // when the table has no columns. For example, with columns and rows A, empty, B, it adds
          // A and stops before B; with A, B, empty, it adds A and B and does not mark the end.
          for (Iterator iterator = rows.iterator() ; iterator.hasNext() && !lastRowReceived ;) {

            data = (List)iterator.next();

            if ((data != null) && !data.isEmpty()) {
              tableModel.addRow(data.toArray());
            }

            /* Check for last row. */

            else {
              /* An empty row ends the data if more rows follow it,
                 or if the table has no columns. */
              lastRowReceived = iterator.hasNext() || !hasColumns;
            }

          } // Iterate through rows.

        } // if (!rows.isEmpty())
      }
    }

    else {

      /* Get columns and data from the TableInfo. */

      List names = info.getColumns();
      // A null column list is passed straight to the model constructor as null names.
      String[] columnNames = ((names != null) ? (String[])names.toArray(new String[names.size()]) : null);

      List list = info.getData();

      // As in the append branch, a leading empty row is removed first.
      if (!list.isEmpty()) {

        List row = (List)list.get(0);

        if ((row == null) || row.isEmpty()) {
          list.remove(0);
        }
      }

      int i;
      int numRows = list.size();
      Object[][] data = new Object[numRows][];

      // Here an empty row ends the data only when there are no columns. With columns, its slot in
      // data stays null.
      for (i = 0; (i < numRows) && !lastRowReceived; i++) {

        List row = (List)list.get(i);

        /* Check to see if this is the last row; in which case,
           we need to truncate the data. */

        if ((row == null) || row.isEmpty()) {

          /* An empty row ends the data only if the table has no columns. */
          lastRowReceived = !hasColumns;
        }
        else {
          data[i] = row.toArray();
        }
      }

      // The loop leaves i one past the empty row, so decrementing gives the number of rows before
      // it. For example, with 5 rows and row 3 empty, i is 4, becomes 3, and rows 0 to 2 are kept.
      if (lastRowReceived && ((i - 1) < numRows) && (numRows > 0)) {

        if (i > 0) {
          i--;
        }

        Object[][] tmp = new Object[i][];
        System.arraycopy(data, 0, tmp, 0, i);

        data = tmp;
      }

      /* Create the table model and insert it into the table. */

      tableModel = new NonEditableTableModel(data, columnNames);

      // Replacing the model discards any TableSorter wrapping the old one; the comparators below
      // are set again for the new column count.
      table.setModel(tableModel);

      /* Create and set the comparators. */

      Comparator[] comparators = new Comparator[table.getColumnCount()];

      for (i = 0; i < comparators.length; i++) {
        // Every column sorts with the same string comparator, whatever its values.
        comparators[i] = StringComparator.INSTANCE;
      }

      table.setColumnComparators(comparators);

      /* Set column margins. */

      TableColumnModel columnModel = table.getColumnModel();

      // Enforces a column margin of at least 2 pixels.
      if (columnModel.getColumnMargin() < 2) {
        columnModel.setColumnMargin(2);
      }

      /* Fill in column widths from the TableInfo if we didn't use a previous set. */

      if ((previousColumnWidths == null) || (previousColumnWidths.length == 0)) {

        List defaultColumnWidths = info.getColumnWidths();

        if ((defaultColumnWidths != null) && (defaultColumnWidths.size() > 0)) {

          Component header = table.getTableHeader();

          if (header != null) {

            int value;
            int[] widths = new int[defaultColumnWidths.size()];
            FontMetrics metrics = header.getFontMetrics(header.getFont());
            // One hundred 'm' characters act as a wide sample. Each server width is capped at 100
            // characters and converted to the pixel width of that many 'm's in the header font.
            // For example, 12 becomes the width of "mmmmmmmmmmmm".
            char[] hdrValue = new char[100];

            Arrays.fill(hdrValue, 'm');

            i = 0;

            for (Iterator iterator = defaultColumnWidths.iterator() ; iterator.hasNext() ; ) {

              value = ((Integer)iterator.next()).intValue();

              if (value > hdrValue.length) {
                value = hdrValue.length;
              }
              // Zero or negative counts are stored unchanged, so resizeTableColumns computes those
              // columns from their renderers.
              if (value > 0) {
                value = metrics.charsWidth(hdrValue, 0, value);
              }

              widths[i++] = value;
            }

            previousColumnWidths = widths;
          }
        }
      }

      /* Set the column widths.  We'll use the    */
      /* previous set of widths, if there was one. */

      resizeTableColumns(table, previousColumnWidths);
    }


    /* Update the row count message. */

    String rowsText = GUIResources.getText("label", "{0,number,integer} rows");
    // Recomputed after every update, whether rows were appended or the model was rebuilt.
    rowsLabel.setText(MessageFormat.format(rowsText, new Object[]{new Integer(table.getRowCount())}));

    /* If we have the last row, re-arrange the footer. */

    if (lastRowReceived) {
      Component leftCorner = scrollpane.getScrollArea("SCROLL_AREA_LEFT");
      // Puts the row count back in place of the progress bar set by openTable. Saved widths are
      // cleared, so the next rebuild takes widths from the server data again.
      if (leftCorner != rowsLabel) {
        scrollpane.setScrollArea("SCROLL_AREA_LEFT", rowsLabel);
        if (leftCorner != null) {
          scrollpane.remove(leftCorner);
        }
        scrollpane.revalidate();
        previousColumnWidths = null;
      }
    }

    // Only the first update shows the window; later updates leave its visibility alone.
    if (!isVisible() && !shown) {
      showWindow();
    }
  } // update


  /**
   * Removes the window from INSTANCES under the lock, and only if it was still registered closes
   * the table on the server. Nulling map afterwards makes later responses and refreshes do
   * nothing.
   */
  public void dispose () {

    super.dispose();

    boolean removed;

    synchronized (INSTANCES) {

      removed = (INSTANCES.remove(key) != null);

      // The last registered window takes the Mac key redirector down with it.
      if (CUtils.isMac && removed && INSTANCES.isEmpty()) {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventPostProcessor(KEY_REDIRECTOR);
      }
    }

    if (removed) {
      closeTable();
    }

    if (map != null) {
      map = null;
    }
  }


  /**
   * Sets shown before showing, so an update triggered while showing does not call this again.
   */
  protected void showWindow () {
    shown = true;
    setVisible(true);
  }


  /**
   * Disables Refresh and swaps the corner component for an indeterminate progress bar of the same
   * preferred size, then sends the request. The response re-enables Refresh, and an update with an
   * end marker restores the row count.
   */
  protected void openTable () {

    if ((map != null) && (connection != null)) {

      refreshButton.setEnabled(false);

      /* Show a progress bar instead of the row count message. */

      JProgressBar progress = new JProgressBar(JProgressBar.HORIZONTAL);
      progress.setIndeterminate(true);

      Component leftCorner = scrollpane.getScrollArea("SCROLL_AREA_LEFT");
      scrollpane.setScrollArea("SCROLL_AREA_LEFT", progress);

      Dimension size;

      if (leftCorner != null) {
        size = leftCorner.getPreferredSize();
        scrollpane.remove(leftCorner);
      }
      else {
        size = rowsLabel.getPreferredSize();
      }

      progress.setMaximumSize(size);
      progress.setPreferredSize(size);

      openTableImpl();
    }
  }


  /**
   * Uses the connection's own openTable, with this window as the response listener.
   */
  protected void openTableImpl () {
    connection.openTable(map.getID(), target, this);
  }


  /**
   * The table is closed before the widths are read. This clears the rows but keeps the columns, so
   * the widths saved here carry into the rebuild done by update.
   */
  protected void refreshTable () {

    closeTable();

    /* Save the existing column widths, if the window is showing. */

    if (table.isShowing()) {

      TableColumnModel columnModel = table.getColumnModel();
      int numColumns = columnModel.getColumnCount();
      int[] widths = new int[numColumns];

      for (int i = 0; i < numColumns; i++) {

        TableColumn column = columnModel.getColumn(i);

        if (column != null) {
          widths[i] = column.getWidth();
        }
        else {
          // A missing column is saved as -1, which resizeTableColumns treats as "compute from
          // renderers".
          widths[i] = -1;
        }
      }

      previousColumnWidths = widths;
    }

    openTable();
  }

  /**
   * Stops updates for this target, closes the table on the server, and empties the rows while
   * keeping the column structure.
   */
  protected void closeTable() {

    if ((map != null) && (connection != null)) {
      map.removeTableListener(target);
      closeTableImpl();
      TableModel model = table.getModel();
      if (model instanceof TableSorter) {
        model = ((TableSorter)model).getModel();
      }
      if (model instanceof DefaultTableModel) {
        ((DefaultTableModel)model).setRowCount(0);
      }
    }
  }

  protected void closeTableImpl() {
    connection.closeTable(map.getID(), target, null);
  }

  protected String getErrorStatus() {
    return GUIResources.getText("errors", "Unable to open table.");
  }

  protected String getErrorTitle() {
    return GUIResources.getText("errors", "Table Error");
  }


  /**
   * Builds the key from the connection hash string, the map ID and the target. It reuses the
   * matching window, or creates one owned by the map's window, starts loading it, and registers it
   * under the lock. A new window stays hidden until its first update.
   */
  public static void showTableWindow (Map map, IMConnection connection, Object target) {

    if ((map != null) && (connection != null)) {

      Object key = "" + connection.getHashString() + map.getID() + target;
      TableWindow window;

      synchronized (INSTANCES) {

        window = (TableWindow)INSTANCES.get(key);

        if (window == null) {

          Window win = map.getWindowAncestor();

          TableWindow newWindow;
          if (win instanceof Dialog) {
            newWindow = new TableWindow((Dialog)win, map, connection, target, key);
          }
          else {
            newWindow = new TableWindow((Frame)win, map, connection, target, key);
          }

          // The table is requested before registration; the window stays hidden until the first
          // update calls showWindow.
          newWindow.openTable();

          // An empty INSTANCES map means this is the first window, so the Mac key redirector is
          // installed now.
          if (CUtils.isMac && INSTANCES.isEmpty()) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(KEY_REDIRECTOR);
          }

          INSTANCES.put(key, newWindow);
        }
      }

      // An existing window is brought forward when it is visible, and reopened and shown again
      // when a TABLE_CLOSE update has hidden it.
      if ((window != null) && window.isVisible()) {
        window.toFront();
      }
      else if ((window != null) && window.shown) {
        connection.setTagParser("table", TableInfoParser.getInstance(connection));
        window.openTable();
        window.showWindow();
      }
    }
  }

  /**
   * Sets each column's preferred and current width. A positive saved width is used as is.
   * Otherwise the width is the header's preferred width plus its height plus a margin, widened to
   * fit the first row's cell if there is one.
   */
  private static void resizeTableColumns (JTable table, int[] columnWidths) {

    JTableHeader header = table.getTableHeader();
    TableColumnModel columnModel = table.getColumnModel();

    boolean hasRows = (table.getRowCount() > 0);
    // The margin is 2 pixels on the Mac; elsewhere it also adds twice the intercell spacing, so a
    // spacing of 1 gives 4.
    int headerMargin = (2 +   // Internal label margin
                        (CUtils.isMac ? 0 :
                         (table.getIntercellSpacing().width * 2)));

    for (int i = 0; i < columnModel.getColumnCount(); i++) {

      TableColumn column = columnModel.getColumn(i);

      /* If we got a width, try to use it. */

      int width = -1;

      if ((columnWidths != null) && (i < columnWidths.length)) {
        width = columnWidths[i];
      }

      if (width <= 0) {

        /* Set it from the header renderer. */

        TableCellRenderer renderer = column.getHeaderRenderer();

        if (renderer == null) {
          renderer = header.getDefaultRenderer();
        }

        Component comp = renderer.getTableCellRendererComponent(table, column.getHeaderValue(),
                                                                false, false, 0, i);

        Dimension size = comp.getPreferredSize();
        width = size.width + size.height + headerMargin;

        /* Now if there's a row, check the size of the renderer for that row. */

        renderer = table.getCellRenderer(0, i);

        // With no rows, the cell renderer's own preferred width is used if it is a Component;
        // otherwise only the header width counts.
        if (hasRows) {
          comp = renderer.getTableCellRendererComponent(table, table.getValueAt(0, i),
                                                        false, false, 0, i);
        }
        else if (renderer instanceof Component) {
          comp = (Component)renderer;
        }
        else {
          comp = null;
        }

        if (comp != null) {
          width = Math.max(comp.getPreferredSize().width, width);
        }
      }

      column.setPreferredWidth(width);
      column.setWidth(width);
    }
  }


  /**
   * Carries a TableInfo and the append flag onto the event thread for update.
   */
  private static class TableUpdater implements Runnable {

    private final TableWindow table;
    private final boolean append;
    private final TableInfo info;

    TableUpdater (TableWindow window, TableInfo updateInfo, boolean appendRows) {

      this.table = window;
      this.append = appendRows;
      this.info = updateInfo;
    }

    public void run () {
      table.update(info, append);
    }
  }


  /**
   * Hides, but does not dispose, a window from the event thread in response to TABLE_CLOSE.
   */
  private static class TableCloser implements Runnable {

    private final Component tableWindow;

    TableCloser (Component component) {
      tableWindow = component;
    }

    public void run () {
      tableWindow.setVisible(false);
    }
  }


  /**
   * Makes every cell read-only while keeping DefaultTableModel's row operations for appending and
   * clearing.
   */
  private static class NonEditableTableModel extends DefaultTableModel {

    NonEditableTableModel() {
    }

    NonEditableTableModel (Object[][] data, Object[] columns) {
      super(data, columns);
    }

    public boolean isCellEditable (int row, int column) {
      return false;
    }
  }


  /**
   * Registers the dialog as a child window of its map when it opens and removes it when it closes.
   */
  private static class TableWindowListener extends WindowAdapter {

    private final Map map;

    TableWindowListener (Map windowMap) {
      this.map = windowMap;
    }

    public void windowOpened(WindowEvent evt) {
      map.addChildWindow(evt.getWindow());
    }

    public void windowClosed(WindowEvent evt) {
      map.removeChildWindow(evt.getWindow());
    }
  }


  /**
   * On the Mac, forwards unconsumed key events from an active, non-modal table window to its owner
   * window. If the owner consumes the copy, the original is consumed too.
   */
  private static class KeyEventRedirector implements KeyEventPostProcessor {

    /**
     * Timestamp of the last event forwarded. The copy keeps the original's timestamp, so it is not
     * forwarded a second time when it passes through this processor again.
     */
    private long lastSeen = -1L;

    public boolean postProcessKeyEvent (KeyEvent event) {

      boolean consumed = false;

      if (!event.isConsumed() && (lastSeen != event.getWhen())) {

        Component component = event.getComponent();
        Window win = (component instanceof Window ? (Window)component :
                      SwingUtilities.windowForComponent(component));

        if ((win instanceof TableWindow) && win.isActive() && !((Dialog)win).isModal()) {
          Container parent = win.getParent();
          if (parent != null) {
            lastSeen = event.getWhen();
            // The copy has the owner window as its source but keeps the original's ID, timestamp,
            // modifiers, key code, character and location.
            KeyEvent newEvent = new KeyEvent(parent,
                                             event.getID(),
                                             lastSeen,
                                             event.getModifiers(),
                                             event.getKeyCode(),
                                             event.getKeyChar(),
                                             event.getKeyLocation());
            parent.dispatchEvent(newEvent);
            if (consumed = newEvent.isConsumed()) {
              event.consume();
            }
          }
        }
      }

      return consumed;
    }
  }
}
