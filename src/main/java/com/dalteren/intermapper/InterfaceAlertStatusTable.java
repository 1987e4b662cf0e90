/*
 * Shows a device's interfaces in alert-status dialogs, with each cell's colour, weight, alignment
 * and border chosen from the alert status the model reports for that cell. A double-click on a
 * discards, errors or traffic threshold cell opens the threshold dialog for that one interface.
 * Colours come from the map's colour table, or a fresh ColorDefinitions when there is no map, and
 * setColors can swap them later. Threshold cells get status borders only after a non-empty border
 * map is set and setUseStatusBorder(true) is called; otherwise every cell gets a padded default
 * border.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.gui.GuiUtils;
import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Interface table extension in InfoWindow-type dialog, for compact styling and
 * double-click support
 */
public class InterfaceAlertStatusTable extends InterfaceStatsTableModel.InterfaceStatsTable
        implements MouseListener {

    /**
     * Tag for the debug message written when an interface row is double-clicked.
     */
    private static final String LOG = "InterfaceAlertStatusAction";

    /**
     * Passed on to the threshold dialog; null when the table was built without a map.
     */
    final Map mapObj;

    private final AlertStatusRenderer statusRenderer;

    /**
     * Border for each status, used only by threshold cells; null until setStatusBorderMap is
     * called.
     */
    HashMap<Interface.Status, Border> statusBorderMap = null;

    /**
     * Enable this table
     */
    private boolean running = true;

    /**
     * Whether threshold cells get a border chosen by their status
     */
    private boolean isUsingStatusBorder = false;

    /**
     * Constructor
     * 
     * @param m
     *            Model data source
     * @param map
     *            Worldview map
     */
    InterfaceAlertStatusTable(InterfaceStatsTableModel m, Map map) {
        super(m);

        // Without a map a default ColorDefinitions is used, so the renderers always have a colour
        // table to look up.
        ColorDefinitions colors = (map == null) ? new ColorDefinitions() : map.getColorTable();

        mapObj = map;

        // Removes the gap between cells, so each cell's own padded border sets the spacing.
        setIntercellSpacing(new Dimension(0, 0));

        // One renderer instance serves the number and text columns, while status columns use
        // Interface's renderer built with the same colours.
        statusRenderer = new AlertStatusRenderer(this, colors);
        setDefaultRenderer(Integer.class, statusRenderer);
        setDefaultRenderer(Double.class, statusRenderer);
        setDefaultRenderer(String.class, statusRenderer);
        setDefaultRenderer(Interface.Status.class, new Interface.StatusRenderer(colors));

        addMouseListener(this);
    }

    /**
     * Constructor
     * 
     * @param m
     *            Model data source
     */
    InterfaceAlertStatusTable(InterfaceStatsTableModel m) {
        this(m, null);
    }

    /**
     * Reaches only the number and text renderer; the status-column renderer keeps the colours it
     * was built with.
     */
    public void setColors(ColorDefinitions c) {
        statusRenderer.setColors(c);
    }

    public void setStatusBorderMap(HashMap<Interface.Status, Border> status_borders) {
        // The map is kept as the same object, and borders are looked up on every render, so later
        // changes to it show at the next repaint.
        statusBorderMap = status_borders;
    }

    /**
     * Enable or disable the status borders of threshold cells
     * 
     * @param b
     */
    public void setUseStatusBorder(boolean b) {
        isUsingStatusBorder = b;
    }

    /**
     * Look up the border for a status
     * 
     * @param stats
     * @return The border, or null if status borders are not in use
     */
    protected Border getStatusCellBorder(Interface.Status stats) {
        // A border is returned only when borders are enabled and the map is non-null and
        // non-empty; a status absent from the map still gives null.
        if (isUsingStatusBorder && statusBorderMap != null && !statusBorderMap.isEmpty())
            return statusBorderMap.get(stats);

        return null;
    }

    @Override
    public void mouseClicked(MouseEvent evt) {
        // Clicks do nothing unless running is true.
        if (!running) return;

        if (evt.getClickCount() == 2) {
            // Reads the selected cell, not the mouse position, and converts both indexes to model
            // indexes because sorting or moved columns can make view and model differ.
            int row = getSelectedRow();
            int column = getSelectedColumn();
            if (column >= 0 && row >= 0) {
                int rowIndex = convertRowIndexToModel(row);
                int columnIndex = convertColumnIndexToModel(column);
                InterfaceStatsTableModel model = (InterfaceStatsTableModel) getModel();
                Interface i = model.getElementAt(rowIndex);
                if (i != null) {
                    CDebug.debug(LOG, "interface@" + row + "(" + rowIndex + "): " + i.toXML());
                    if (model.isThresholdColumn(columnIndex)) {
                        AbstractInterfaceThresholdPane.ThresholdType type = model
                                .getThresholdType(columnIndex);
                        // Show its own interface pane
                        List<String> list = new ArrayList<>();
                        // The dialog gets a list holding just this interface's ID, and a title
                        // made of its index and quoted name, for example 3 'eth0'.
                        list.add(i.getID().toString());
                        String title = i.getIndex() + " '" + i.getName() + "'";
                        // Only these three threshold types open the dialog, at interface level;
                        // any other type does nothing.
                        switch (type) {
                        case DISCARDS:
                        case ERRORS:
                        case TRAFFIC:
                            InterfaceThresholdDialog.openThresholdDialog(mapObj, i.getID().toString(), list,
                                    title, AbstractInterfaceThresholdPane.ContextLevel.INTERFACE, type, null);
                        default:
                        }

                    }
                }
            }
        }
    }

    @Override
    public void mouseEntered(MouseEvent evt) {
    }

    @Override
    public void mouseExited(MouseEvent evt) {
    }

    @Override
    public void mousePressed(MouseEvent evt) {
    }

    @Override
    public void mouseReleased(MouseEvent evt) {
    }

    /**
     * Show alert status of column and row
     * 
     *
     */
    private static class AlertStatusRenderer extends DefaultTableCellRenderer {

        private final InterfaceAlertStatusTable theTable;

        private ColorDefinitions alertColors;

        public AlertStatusRenderer(InterfaceAlertStatusTable table, ColorDefinitions colors) {
            theTable = table;
            alertColors = colors;
        }

        public void setColors(ColorDefinitions colors) {
            alertColors = colors;
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {

            JLabel rv;

            // Starts from the default label, which already carries the value text and selection
            // colours, then overrides them by status.
            rv = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
                    row, column);

            // Negative rows keep the plain default label.
            if (row >= 0) {
                int rowIndex = table.convertRowIndexToModel(row);
                int columnIndex = table.convertColumnIndexToModel(column);

                InterfaceStatsTableModel model = (InterfaceStatsTableModel) table.getModel();
                Interface.Status status = model.getAlertStatusAt(rowIndex, columnIndex);
                boolean isDimmed = model.shouldUIBeDimmed(rowIndex);
                boolean isLinkStatus = model.isStatusColumn(columnIndex);
                boolean isLabel = model.isLabelColumn(columnIndex);
                boolean isThreshold = model.isThresholdColumn(columnIndex);
                // The colour is looked up by the status's XML name.
                Color color = alertColors.getColor(status.toXML());

                // Outside the status column an ACTIVE cell is drawn black, as is any status with
                // no colour entry; WARNING colours are adjusted for contrast against the cell
                // background.
                if ((isLinkStatus == false && status == Interface.Status.ACTIVE)
                        || (color == null)) {
                    color = Color.black;
                } else if (status.equals(Interface.Status.WARNING)) {
                    color = GuiUtils.adjustContrastColor(color, rv.getBackground());
                }
                // Dimmed rows use the ignored interface color
                if (isDimmed) {
                    // Overrides every status colour above, though selected rows below still use
                    // the contrast foreground instead.
                    color = Interface.IGNORED_INTERFACE_COLOR;
                }

                // Selected rows use a contrasting foreground
                if (isSelected) {
                    rv.setForeground(GuiUtils.getContrastForeground(rv.getBackground()));
                } else {
                    // Unselected cells reset to the table's unselected background before the
                    // status colour is applied as foreground.
                    rv.setBackground(GuiUtils.getTableListBackground(false));
                    rv.setForeground(color);
                }

                // Threshold values are right-aligned and all other columns left-aligned.
                if (isThreshold) {
                    rv.setHorizontalAlignment(SwingConstants.RIGHT);
                } else {
                    rv.setHorizontalAlignment(SwingConstants.LEFT);
                }

                Font f = rv.getFont();
                // The status column is always bold; labels and the ACTIVE, UNKNOWN and NOT_POLLING
                // statuses drop bold, and other statuses are bold, so a DOWN threshold cell is
                // bold while an ACTIVE one is plain.
                if (isLinkStatus) {
                    rv.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
                }
                // Label columns and non-alert statuses are drawn plain
                else if (isLabel
                        || status == Interface.Status.ACTIVE
                        || status == Interface.Status.UNKNOWN
                        || status == Interface.Status.NOT_POLLING
                            ) {
                    rv.setFont(f.deriveFont(f.getStyle() & ~Font.BOLD));
                } else {
                    rv.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
                }

                // Threshold cells may use a border chosen by their status;
                // otherwise use the default padded border
                boolean borderSet = false;
                // A status border replaces the padded border entirely, and only when
                // getStatusCellBorder returns one.
                if (isThreshold) {
                    Border border = theTable.getStatusCellBorder(status);
                    if (border != null) {
                        rv.setBorder(border);
                        borderSet = true;
                    }
                }
                if (!borderSet) {
                    // Wraps the label's current border in padding of 1 pixel top and bottom and 4
                    // pixels left and right.
                    rv.setBorder(new CompoundBorder(
                            new EmptyBorder(new Insets(1, 4, 1, 4)),
                            getBorder()));
                }
            }
            return rv;
        }

    }
}
