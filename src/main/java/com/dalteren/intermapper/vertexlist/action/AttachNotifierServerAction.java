/*
 * Lets an administrator attach a notifier server to the devices selected in a device list, working
 * map by map. doAction first shows ConfirmationDialog, a modal table of the maps that hold the
 * selected devices; its OK handler removes unchecked maps from the shared selectedMaps map.
 * AttachNotifierServerDialog then writes the notifier change as text into a StringBuilder, and a
 * ServerDeviceListPane.GlobalNotifierUpdater applies it to the maps that remain. MapStatusModel
 * backs the table and keeps one selected flag per map row beside each map's open and editable
 * state.
 */
package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTableList;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.Chooser;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.AttachNotifierServerDialog;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListPane;
import com.dalteren.intermapper.vertexlist.server.ServerDeviceListPane;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 *  Provides functionality for attaching notifier servers to multiple
 *  devices at once.
 */
public final class AttachNotifierServerAction extends DeviceListSelectionAction {
    /** Constructs an action object which attaches notifier servers to
        multiple devices at once.  @param dlp the device list pane */
    public AttachNotifierServerAction(DeviceListPane dlp) {
	super("attach-device-notifier-server", dlp);
    }

    /** Enables this action.  This action is only enabled if the
        connection is not <code>null</code>, the current user
        administers the server, the device list pane is not
        <code>null</code>, devices are selected in the device list
        pane, the device list is connected to the server, and at least
        one selected device is not a map status probe.  @param b
        <code>true</code> to enable this action, <code>false</code>
        otherwise */
    public void setEnabled(boolean b) {
	final DeviceListPane  pane = deviceListPane;
	final IMConnection  server = getConnection();
	// Admin rights are checked on the connection's user list. A null server short-circuits before
	// getUsers is called.
	b = (b && (server != null) && server.getUsers().isAdmin() &&
	     pane != null && pane.getSelectedRowCount() > 0 && pane.isConnected());
	if (b && pane != null) {
	    b = false;

	    // Scanning stops at the first selected device that is not a map status probe. This check
	    // uses the one-argument isMapStatusProbe, unlike the acknowledge action.
	    for (Iterator<DeviceListEntry> itr = pane.getSelectedDevices(); !b && itr.hasNext(); ) {
		final DeviceListEntry  device = itr.next();

		b = !com.dalteren.intermapper.action.AcknowledgeAction.isMapStatusProbe(device);
	    }
	}
	super.setEnabled(b);
    }

    /** Returns the current server connection or <code>null</code> if
        none.  @return the current server connection or
        <code>null</code> if none */
    private IMConnection getConnection() {
	return (deviceListPane != null) ? deviceListPane.getServer() : null;
    }
    
    /** Launches the dialog for selecting maps and changing the notifier server.
        @param c the component that invoked this action */
    protected final void doAction(Component  c) {
	final IMConnection  server = getConnection();

	if (server != null) {
	    // This map is shared by both dialogs and the updater. ConfirmationDialog's OK handler
	    // removes the keys of unchecked maps from it in place.
	    final Map<Object, StringBuilder>  selectedMaps = deviceListPane.getSelectedDevicesByMap();
	    final Window  frame = WindowManager.getActiveWindow(this.deviceListPane);
	    // Construction shows the dialog. The next line reads isCancelled right away, so it relies
	    // on the modal show returning only after the user has answered.
	    final ConfirmationDialog confirm = new ConfirmationDialog(frame, server, selectedMaps);

	    // Closing the window counts as a cancel, because isCancelled starts true. Unchecking every
	    // map empties selectedMaps, which also ends the action here.
	    if (!confirm.isCancelled() && !selectedMaps.isEmpty()) {
		final StringBuilder  changedXML = new StringBuilder();
		
		// The notifier dialog writes its result into changedXML. Only a true return with non-empty
		// text leads to an update.
		if (AttachNotifierServerDialog.showDialog(frame, server, selectedMaps, changedXML, null)) {
		    final String notifierValue = changedXML.toString();

		    if (!notifierValue.isEmpty()) {
			// For panes that are not a ServerDeviceListPane, the updater receives null as its
			// list.
			final ServerDeviceListPane  list = (deviceListPane instanceof ServerDeviceListPane) ?
			    (ServerDeviceListPane)deviceListPane : null;
			final ServerDeviceListPane.GlobalNotifierUpdater updater = new ServerDeviceListPane.GlobalNotifierUpdater(list, server,
													     selectedMaps, notifierValue);
			// The wait cursor is set on the confirmation dialog, which is hidden but not yet
			// disposed, for the duration of execute.
			confirm.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			updater.execute();
			confirm.setCursor(Cursor.getDefaultCursor());
		    }
		}
	    }
	    // The dialog is disposed on every path, including cancel and an empty notifier result,
	    // because its buttons only hide it.
	    confirm.dispose();
	}
    }
    

    /**
     * A dialog box to confirm the maps to use before opening AttachNotifierServerDialog to choose the Server Notifier
     */
    private static final class ConfirmationDialog extends CGenericDialog implements ActionListener {
        private final JButton ok = new JButton(GUIResources.getText("button", "OK"));
        private final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));
        private final JLabel msgLabel = new JLabel(GUIResources.getText("label", "Select maps that you want to change Device Notifiers"));
        private final JCheckBox selectAll = new JCheckBox(GUIResources.getText("button", "Select All Maps"));
        /**
         * This is the caller's map, keyed by map ID. It is edited in place when OK is pressed.
         */
        private final Map<Object, StringBuilder> selectedMaps;
        private final MapStatusModel tableModel;
        private final GenericTableList mapStatusTable;
        /**
         * It starts true so that closing the window, which only disposes it, reads as a cancel.
         * Only the OK button clears it.
         */
        private boolean isCancelled = true;
        /**
         * These bound the visible table rows: longer lists scroll, and shorter ones still reserve
         * five rows.
         */
        private final int MIN_ROWS_SHOWN = 5;
        private final int MAX_ROWS_SHOWN = 15;

        /**
         * Constructs a dialog to choose maps to modify using a set of
         * {@link com.dalteren.intermapper.Chooser.MapStatusEnum}.
         *
         * @param w Window frame, caller.
         * @param connection server connection.
         * @param selectedMaps set of maps by ID that could be selected.
         * @see com.dalteren.gui.swing.CGenericDialog
         */
        private ConfirmationDialog(Window w, IMConnection connection, Map<Object, StringBuilder> selectedMaps) {
            super(w, null, true);
            this.selectedMaps = selectedMaps;
            // The rows come from Chooser.getStateModelData for the selected map IDs.
            // confirmSelectedMaps maps each row back to its key through the record's getId.
            final java.util.List<Chooser.MapStateRecord> maps = Chooser.getStateModelData(connection, this.selectedMaps.keySet());
            tableModel = new MapStatusModel(maps);
            mapStatusTable = new GenericTableList(tableModel);
            mapStatusTable.setPlatformDefaultSorting();

            setTitle(GUIResources.getText("title", "Confirm Modifying Notifiers for Maps"));
            String selecteAllText = GUIResources.getText("button", "Select All Maps");
            // The check box label becomes the button text followed by the record count in
            // parentheses, such as " (3)" for three maps.
            selecteAllText += " (" + maps.size() + ")";
            selectAll.setText(selecteAllText);

            setModality(DOCUMENT_MODAL, true);
            setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

            final Container contentPane = new CGenericPanel(null);
            contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

            // Column widths must be fixed before initPane runs, because initPane sizes the
            // viewport from the total returned here.
            final int tableWidth = adjustTableColumnsAndHeader(maps);
            final int rowHeight = mapStatusTable.getRowHeight(0);
            // The row count used is selectedMaps.size(), the number of map keys passed in. The row
            // height is padded by two pixels.
            initPane(contentPane, tableWidth, selectedMaps.size(), rowHeight + 2);  // assumes all rows are the same height

            final Dimension strut = new Dimension(0,6);
            contentPane.add(Box.createRigidArea(strut));


            // make sure the buttons fit
            ((JPanel)contentPane).setBorder(BorderFactory.createEmptyBorder(7, 20, 12, 20));
            setContentPane((JPanel)contentPane);

            // Packing happens after the content pane is complete, so the dialog takes the
            // preferred sizes set in initPane.
            pack();

            setResizable(false);
            JRootPane rootpane = getRootPane();
            // Pressing Enter triggers OK.
            rootpane.setDefaultButton(ok);

            ok.addActionListener(this);
            cancel.addActionListener(this);
            selectAll.addActionListener(this);
            initCancelButton(cancel);

            WindowPositioner.setLocationRelativeTo(isModal() ? null : getParent(), this);

            // Showing the dialog is the constructor's last step, so every listener, size and
            // position is in place first.
            setVisible(true);
        }

        /**
         * Set up all pieces of the dialog pane. This includes laying
         * out text and various groups of graphic components including
         * the map table and buttons.
         *
         * @param contentPane pane for action to put the content of the dialog.
         * @param tableWidth calculated value to determine the preferred size of the table.
         * @param rowsRequired how many rows are required to display all content.
         * @param tableRowHeight used to calculate the size of the table.
         */
        private void initPane(Container contentPane, int tableWidth, int rowsRequired, int tableRowHeight) {
            // Message label row
            Container panel = new Box(BoxLayout.LINE_AXIS);
            panel.add(msgLabel);
            panel.add(Box.createHorizontalGlue());
            contentPane.add(panel);

            // Space between message label and scroll pane containing table
            contentPane.add(Box.createVerticalStrut(2));

            GenericScrollPane scrollPne = new GenericScrollPane(mapStatusTable,
                    ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            contentPane.add(scrollPne);
            // Visible rows are clamped to the range 5 through 15. Two maps still get 5 rows; 40
            // maps get 15, and the rest scroll.
            int rows = Math.max(rowsRequired, MIN_ROWS_SHOWN);
            if (rows > MAX_ROWS_SHOWN) {
                rows = MAX_ROWS_SHOWN;
            }
            // For example, a padded row height of 18 and 7 rows give 18 * (7 + 2) = 162 pixels.
            int prefHeight = tableRowHeight * (rows + 2); //add two for header and scrollbar
            // This sets a floor of 300 pixels for the viewport width even when the columns are
            // narrow.
            if (tableWidth < 300) {
                tableWidth = 300;
            }
            mapStatusTable.setPreferredScrollableViewportSize(new Dimension(tableWidth, prefHeight));
            contentPane.add(Box.createVerticalStrut(6));

            Box box = new Box(BoxLayout.LINE_AXIS);
            box.add(selectAll);
            box.add(Box.createHorizontalGlue());
            contentPane.add(box);
            layoutConfirmationButtons(box, ok, cancel);
        }

        /**
         * Center the Column header and adjust each column to fill the view width
         *
         * @param maps data installed in the table
         */
        private int adjustTableColumnsAndHeader(Collection<Chooser.MapStateRecord> maps) {
            // Center justify the Column header and adjust each column to fill the view width
            final TableCellRenderer rendererFromHeader = mapStatusTable.getTableHeader().getDefaultRenderer();
            // The header is centered only when its default renderer is a JLabel, as the standard
            // Swing header renderer is.
            if (rendererFromHeader instanceof JLabel) {
                final JLabel headerLabel = (JLabel)rendererFromHeader;
                headerLabel.setHorizontalAlignment(JLabel.CENTER);
            }
            // Auto-resize is turned off so the widths computed below are kept rather than
            // stretched to fit the viewport.
            mapStatusTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

            // Adjusting the column widths.
            String longestMapName = "";
            if (!maps.isEmpty()) {
                for (Chooser.MapStateRecord mr: maps) {
                    String mapName = mr.getName();
                    // Ties keep the first name found. An empty collection leaves the empty string,
                    // so the headers alone decide every width.
                    if (mapName.length() > longestMapName.length()) {
                        longestMapName = mapName;
                    }
                }
            }
            final String paddedExtra = "ww";
            TableColumnModel columnModel = mapStatusTable.getColumnModel();
            final int colCount = tableModel.getColumnCount();
            // Get the target table font
            final Font font = mapStatusTable.getFont();
            int totalWidth = 0;
            for (int colIndex = 0; colIndex < colCount; colIndex++) {
                String longestStr = tableModel.getColumnName(colIndex);
                // Only the name column looks at map contents; the check box columns are sized to
                // their headers.
                if (colIndex == MapStatusModel.NAME_COLUMN && longestStr.length() < longestMapName.length()) {
                    longestStr = longestMapName;
                }
                // Each width is 10 pixels plus the text width of the longest string with "ww"
                // appended. A 60-pixel header plus 20 pixels for "ww" gives 90.
                final int colWidth = 10 + GraphicsUtilities.getTextWidth(longestStr + paddedExtra, font);
                TableColumn column = columnModel.getColumn(colIndex);
                column.setMinWidth(colWidth);
                column.setPreferredWidth(colWidth);
                totalWidth += colWidth;
            }
            // One pixel is added per column plus two more for the vertical grid lines. Widths of
            // 90, 200, 70 and 90 give 450 + 4 + 2 = 456.
            return totalWidth + colCount + 2; // include inter cell vertical border widths
        }

        /**
         * Did the user cancel the operation
         *
         * @return true if it was cancelled.
         */
        private boolean isCancelled() {
            return isCancelled;
        }

        /**
         * Called when the user selects a button on the dialog.
         */
        public final void actionPerformed(ActionEvent evt) {
            // OK records acceptance, prunes unchecked maps from the caller's map, then hides the
            // dialog so that control returns to doAction.
            if (evt.getSource() == ok) {
                isCancelled = false;
                tableModel.confirmSelectedMaps(selectedMaps);
                setVisible(false);
            } else if (evt.getSource() == selectAll) {
                // Checking Select All marks every row. Unchecking it leaves the current row flags
                // unchanged.
                if (selectAll.isSelected()) {
                    tableModel.onSetAllRows();
                    repaint();
                }
            } else {
                // Any other source, such as the cancel button, marks the dialog as cancelled.
                isCancelled = true;
                setVisible(false);
            }
        }
    }

    /**
     * Table data model to configure the column values
     */
    private static class MapStatusModel extends AbstractTableModel {
        /**
         * These column indexes are used by getValueAt and getColumnClass, and they must match the
         * order of COLUMN_NAMES.
         */
        private static final int SELECT_COLUMN = 0;
        private static final int NAME_COLUMN = 1;
        private static final int OPEN_COLUMN = 2;
        private static final int EDITABLE_COLUMN = 3;

        private static final String[] COLUMN_NAMES = {
                GUIResources.getText("column", "Selected"),
                GUIResources.getText("column", "Map Name"),
                GUIResources.getText("column", "Open"),
                GUIResources.getText("column", "Editable")
        };
        private final java.util.List<Chooser.MapStateRecord> maps;
        /**
         * One flag per row, parallel to maps, changed by the selection check box or by Select All.
         */
        private final boolean[] selected;

        /**
         * Creates a table data model built with a set of {@link
         * com.dalteren.intermapper.Chooser.MapStateRecord}s to
         * display. The selection of each row can be modified and the
         * modification will be saved locally.
         *
         * @param maps set of maps to build the table from.
         * @see com.dalteren.intermapper.Chooser.MapStateRecord
         */
        private MapStatusModel(java.util.List<Chooser.MapStateRecord> maps) {
            this.maps = maps;
            selected = new boolean[maps.size()];
            //  setting 'selected' true if map state is EDITABLE, false otherwise
            int k = 0;
            for (Chooser.MapStateRecord m: this.maps) {
                // Only maps whose state is EDITABLE start checked. Any other map must be checked
                // by hand.
                selected[k++] = (m.getState() == Chooser.MapStatusEnum.EDITABLE);
            }
        }

        /**
         * Updates the selected maps and return the count.
         *
         * @param selectedMaps maps to be updated with button selection.
         * @return count of maps still selected after update.
         */
        private int confirmSelectedMaps(Map<Object, StringBuilder> selectedMaps) {
            for (int row = 0; row < selected.length; row++) {
                // Unchecked rows remove their map ID from the caller's map. Checked rows leave it
                // in place, and IDs with no row are never touched.
                if (!selected[row]) {
                    final String key = maps.get(row).getId();
                    if (selectedMaps.containsKey(key)) {
                        selectedMaps.remove(key);
                    }
                }
            }
            return selectedMaps.size();
        }

        /**
         * Updates all selection booleans to true and triggers gui update.
         */
        private void onSetAllRows() {
            for (int k = 0; k < maps.size(); k++) {
                selected[k] = true;
            }
            // A single data-changed event refreshes every check box at once.
            fireTableDataChanged();
        }

        /* (non-Javadoc)
         * @see javax.swing.table.TableModel#getRowCount()
         */
        public final int getRowCount() {
            return maps.size();
        }

        /* (non-Javadoc)
         * @see javax.swing.table.TableModel#getColumnCount()
         */
        public final int getColumnCount() {
            return COLUMN_NAMES.length;
        }

        /* (non-Javadoc)
         * @see javax.swing.table.TableModel#getColumnName(int)
         */
        public final String getColumnName(int column) {
            return COLUMN_NAMES[column];
        }

        /* (non-Javadoc)
         * @see javax.swing.table.TableModel#getValueAt(int, int)
         */
        public final Object getValueAt(int row, int column) {
            // Out-of-range rows or columns throw IllegalArgumentException instead of returning
            // null.
            if (row >= 0 && row < maps.size()) {
                if (column >= 0 && column < COLUMN_NAMES.length) {
                    switch (column) {
                        case SELECT_COLUMN:
                            return selected[row];
                        case NAME_COLUMN:
                            return maps.get(row).getName();
                        case OPEN_COLUMN:
                            Chooser.MapStatusEnum e = maps.get(row).getState();
                            // Any state other than CLOSED, including EDITABLE, shows as open.
                            return Chooser.MapStatusEnum.CLOSED.equals(e) ? false : true;
                        case EDITABLE_COLUMN:
                            e = maps.get(row).getState();
                            // Only the EDITABLE state shows as editable; CLOSED and any other
                            // state show as not editable.
                            return Chooser.MapStatusEnum.EDITABLE.equals(e) ? true : false;
                        default:
                            throw new IllegalStateException("Column checking failed on column #" + column);
                    }
                } else {
                    throw new java.lang.IllegalArgumentException("Column #" + column + " out of range");
                }
            } else {
                throw new java.lang.IllegalArgumentException("Row #" + row + " out of range");
            }
        }

        /* (non-Javadoc)
         * @see javax.swing.table.TableModel#setValueAt(Object, int, int)
         */
        public final void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                // The selection editor supplies a Boolean, which is unboxed here. Edits to any
                // other column are ignored.
                selected[rowIndex] = (boolean)aValue;
            }
        }

        /* (non-Javadoc)
         * @see javax.swing.table.TableModel#getColumnClass(int)
         */
        public final Class<?> getColumnClass(int column) {
            switch (column) {
                case SELECT_COLUMN:
                case OPEN_COLUMN:
                case EDITABLE_COLUMN:
                    // In a JTable, Boolean columns render as check boxes.
                    return Boolean.class;
                case NAME_COLUMN:
                    return String.class;
                default:
                    throw new java.lang.IllegalArgumentException("Column value (" + column + ") out of range");
            }
        }

        /* (non-Javadoc)
         * @see javax.swing.table.TableModel#isCellEditable(int, int)
         */
        public final boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the selection column is editable.
            return columnIndex == 0;
        }
    }
}
