/*
 * Presents a list of network interfaces as table rows, with one column per interface statistic.
 * The columns cover name, router, index, status, and total, transmit and receive utilization,
 * error and discard rates. The Column enum fixes every possible column with its header and
 * ColumnType. The constructor copies the columns into presentColumns and drops the router and
 * status columns when they are not wanted; getColumn then turns a table column index into a Column
 * through that list. getValueAt, getColumnClass, getAlertStatusAt and getThresholdType each switch
 * on that Column and read rows from the interface list by index. The nested InterfaceStatsTable
 * adds a row sorter and a renderer that greys out rows the interface marks as dimmed.
 */
package com.dalteren.intermapper;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.GenericTableList;
import com.dalteren.gui.swing.ListTableModel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;

public final class InterfaceStatsTableModel extends ListTableModel<Interface>
{
    public enum Column
    {
        /**
         * Declaration order is the column order before removals; the Default comments give each
         * position when all columns are present.
         */
        INTERFACE_ROUTER(ROUTER_COLUMN_NAME, ColumnType.LABEL_DATA), // Default 0
        /**
         * Headers are looked up from GUIResources under the column group.
         */
        INTERFACE_STATUS(GUIResources.getText("column", "Status"), ColumnType.STATUS_DATA), // Default 1
        INTERFACE_INDEX(GUIResources.getText("column", "Index"), ColumnType.LABEL_DATA), // Default 2
        INTERFACE_NAME(GUIResources.getText("column", "Name"), ColumnType.LABEL_DATA), // Default 3
        
        INTERFACE_UTILIZATION(GUIResources.getText("column", "Total Utilization %"), ColumnType.THRESHOLD_DATA),
        INTERFACE_ERROR_RATE(GUIResources.getText("column", "Total Errors/min"), ColumnType.THRESHOLD_DATA), 
        INTERFACE_DISCARDS_RATE(GUIResources.getText("column", "Total Discards/min"), ColumnType.THRESHOLD_DATA), 
        
        INTERFACE_OUT_UTILIZATION(GUIResources.getText("column", "Tx Utilization %"), ColumnType.THRESHOLD_DATA),
        INTERFACE_OUT_ERROR_RATE(GUIResources.getText("column", "Tx Errors/min"), ColumnType.THRESHOLD_DATA), 
        INTERFACE_OUT_DISCARDS_RATE(GUIResources.getText("column", "Tx Discards/min"), ColumnType.THRESHOLD_DATA), 
        
        INTERFACE_IN_UTILIZATION(GUIResources.getText("column", "Rx Utilization %"), ColumnType.THRESHOLD_DATA),
        INTERFACE_IN_ERROR_RATE(GUIResources.getText("column", "Rx Errors/min"), ColumnType.THRESHOLD_DATA), 
        INTERFACE_IN_DISCARDS_RATE(GUIResources.getText("column", "Rx Discards/min"), ColumnType.THRESHOLD_DATA);
        
        final String label;
        final ColumnType type;
        /**
         * Written by every model's constructor to the constant's position in values(), which
         * equals its ordinal; it is shared by all models and does not shift when columns are
         * removed.
         */
        int colIndex = -1;
        
        Column(String columnLabel, ColumnType columnType)
        {
            label = columnLabel;
            type = columnType;
        }

        @Override
        public String toString()
        {
            return label;
        }

        public ColumnType getColumnType()
        {
            return type;
        }
    };
    
    /**
     * Groups columns for isLabelColumn, isStatusColumn and isThresholdColumn.
     */
    public enum ColumnType
    {
        LABEL_DATA,
        STATUS_DATA,
        THRESHOLD_DATA
    }
    
    protected static final String ROUTER_COLUMN_NAME = GUIResources.getText("column", "Router");
    
    /**
     * Table column indexes map into this list, so each removal shifts the later columns one place
     * left.
     */
    private final List<Column> presentColumns = new ArrayList<>(); // This is the set displayed and able to receive threshold values.
    /**
     * The same list handed to the superclass; rows are read from it by index.
     */
    private final Interface.InterfaceList fullInterfaceList;

    // Current variable settings.
    private boolean bDisplayUnnumberedLinks = false;
    private boolean isMapEditing = false;
    
    public InterfaceStatsTableModel(boolean includesRouter, boolean includesStatus, String mapID, 
            Interface.InterfaceList interfaceList, boolean displayUnnumbered)
    {
        super(interfaceList);
        fullInterfaceList = interfaceList;
        bDisplayUnnumberedLinks = displayUnnumbered;
        
        int colIndex = 0;
        for(Column column: Column.values())
        {
            presentColumns.add(column);
            column.colIndex = colIndex++;
        }
        
        // Removal is by value. With both router and status excluded, 11 of the 13 columns remain
        // and column 0 is INTERFACE_INDEX.
        if(!includesRouter)
        {
            presentColumns.remove(Column.INTERFACE_ROUTER);
        }
        
        if(!includesStatus)
        {
            presentColumns.remove(Column.INTERFACE_STATUS);
        }
    }
    
    public final void setEditable(boolean editable)
    {
        isMapEditing = editable;
    }
    
    public Interface getElementAt(int rowIndex)
    {
        // No filtering happens here, so row indexes are positions in the full interface list.
        return fullInterfaceList.getElementAt(rowIndex);
    }
    
    private Column getColumn(int columnIndex)
    {
        // An index outside presentColumns throws IndexOutOfBoundsException, so this never returns
        // null.
        return presentColumns.get(columnIndex);
    }
    
    @Override
    public final int getColumnCount()
    {
        return (presentColumns.size());
    }
    
    @Override
    public final String getColumnName(int column)
    {
        // The header is the column's label, returned by its toString.
        return (getColumn(column).toString());
    }
    
    public final int indexOf(Interface iface)
    {
        // Position in the full list, matching the row numbering getElementAt uses.
        return fullInterfaceList.indexOf(iface);
    }
    
    /**
     * Returns whether an interface should be displayed dimmed or not to the user.
     */
    public final boolean shouldUIBeDimmed(int rowIndex)
    {
        Interface iface = getElementAt(rowIndex);
        // A missing interface counts as dimmed.
        return iface != null ? iface.shouldUIBeDimmed() : true ;
    }
    
    public Interface.Status getAlertStatusAt(int rowIndex, int columnIndex)
    {
        Interface iface = getElementAt(rowIndex);
        // Label columns always report ACTIVE. The status column returns the stored status without
        // recalculating it, whereas getValueAt recalculates it first. Every case other than the
        // label columns needs a non-null interface.
        switch(getColumn(columnIndex))
        {
            default:
            case INTERFACE_ROUTER:
            case INTERFACE_INDEX:
            case INTERFACE_NAME:
                return Interface.Status.ACTIVE;
                
            case INTERFACE_STATUS:
                return iface.getStatus();
                
            case INTERFACE_UTILIZATION:
                return iface.getUtilizationAlertStatus();
                
            case INTERFACE_ERROR_RATE:
                return iface.getErrorsAlertStatus();
                
            case INTERFACE_DISCARDS_RATE:
                return iface.getDiscardsAlertStatus();
                
            case INTERFACE_OUT_UTILIZATION:
                return iface.getOutUtilizationAlertStatus();
                
            case INTERFACE_OUT_ERROR_RATE:
                return iface.getOutErrorsAlertStatus();
                
            case INTERFACE_OUT_DISCARDS_RATE:
                return iface.getOutDiscardsAlertStatus();
                
            case INTERFACE_IN_UTILIZATION:
                return iface.getInUtilizationAlertStatus();
                
            case INTERFACE_IN_ERROR_RATE:
                return iface.getInErrorsAlertStatus();
                
            case INTERFACE_IN_DISCARDS_RATE:
                return iface.getInDiscardsAlertStatus();
        }
    }
    
    public boolean isLabelColumn(int columnIndex)
    {
        Column col = getColumn(columnIndex);
        if(null != col)
        {
            // Label columns are ROUTER, INDEX and NAME.
            return (col.getColumnType().equals(ColumnType.LABEL_DATA)); 
        }
        else
        {
            return true;
        }
    }

    public boolean isStatusColumn(int columnIndex)
    {
        // Only INTERFACE_STATUS has STATUS_DATA.
        return (ColumnType.STATUS_DATA.equals(getColumn(columnIndex).getColumnType()));
    }
    
    public boolean isThresholdColumn(int columnIndex)
    {
        // The nine utilization, error and discard columns are threshold columns.
        return (ColumnType.THRESHOLD_DATA.equals(getColumn(columnIndex).getColumnType()));
    }
    
    public AbstractInterfaceThresholdPane.ThresholdType getThresholdType(int columnIndex)
    {
        // Each threshold column maps to its metric whatever the direction; for example total, Tx
        // and Rx utilization all give TRAFFIC.
        switch(getColumn(columnIndex))
        {
            case INTERFACE_IN_UTILIZATION:
            case INTERFACE_OUT_UTILIZATION:
            case INTERFACE_UTILIZATION:
                return AbstractInterfaceThresholdPane.ThresholdType.TRAFFIC;
                
            case INTERFACE_IN_ERROR_RATE:
            case INTERFACE_OUT_ERROR_RATE:
            case INTERFACE_ERROR_RATE:
                return AbstractInterfaceThresholdPane.ThresholdType.ERRORS;
                
            case INTERFACE_IN_DISCARDS_RATE:
            case INTERFACE_OUT_DISCARDS_RATE:
            case INTERFACE_DISCARDS_RATE:
                return AbstractInterfaceThresholdPane.ThresholdType.DISCARDS;
            
            default:
                // Used for apply to all.
                return AbstractInterfaceThresholdPane.ThresholdType.ALL;
        }
    }
    
    /**
     * Calculates the overall status of an interface: unless it is down, not polling
     * or acknowledged, its worst alert status is used.
     */
    private Interface.Status updateOverallStatus(Interface iface)
    {
        // Example: an interface whose stored status is not DOWN, NOT_POLLING or an acknowledged
        // status takes its worst alert status, while a DOWN interface stays DOWN whatever its
        // alerts are.
        Interface.Status stats = iface.getStatus();
        Interface.Status newStatus = stats;
        
        if(stats != Interface.Status.DOWN && stats != Interface.Status.NOT_POLLING &&
           !Interface.Status.isAckedStatus(stats))
        {
            newStatus = iface.getWorstAlertStatus();
        }
        
        // The interface is written only when the status actually changes.
        if(newStatus != stats)
        {
            iface.setStatus(newStatus);
        }

        return newStatus;
    }
            
    void onSetDisplayUnnumberedLinks(boolean bSettingOn)
    {
        // Nothing happens when the setting is unchanged.
        if(bDisplayUnnumberedLinks != bSettingOn)
        {
            bDisplayUnnumberedLinks = bSettingOn;
            // The count is taken before listeners refresh, then the whole former range is
            // reported; for an empty list the range is 0 to -1.
            int oldCount = fullInterfaceList.getFullSortedList().size();
            fireTableDataChanged();
            fullInterfaceList.updateDataListeners(0, oldCount - 1);
        }
    }
    
    public final void setElement(Interface iface)
    {
        int dummyRowIndex = -1;
        setValueAt(iface, dummyRowIndex);
    }
    
    @Override
    @SuppressWarnings("fallthrough")
    public final Class<?> getColumnClass(int columnIndex)
    {
        Class<?> clazz;
        
        // TableRowSorter picks its comparator from these classes, so utilization sorts as Double
        // and the index and rate columns sort as Integer rather than as text.
        switch(getColumn(columnIndex))
        {
            default:
            case INTERFACE_ROUTER:
            case INTERFACE_NAME:
                clazz = String.class;
                break;
                
            case INTERFACE_STATUS:
                clazz = Interface.Status.class;
                break;
                
            case INTERFACE_UTILIZATION:
            case INTERFACE_OUT_UTILIZATION:
            case INTERFACE_IN_UTILIZATION:
                clazz = Double.class;
                break;
                
            case INTERFACE_INDEX:
            case INTERFACE_ERROR_RATE:
            case INTERFACE_DISCARDS_RATE:
            case INTERFACE_OUT_ERROR_RATE:
            case INTERFACE_OUT_DISCARDS_RATE:
            case INTERFACE_IN_ERROR_RATE:
            case INTERFACE_IN_DISCARDS_RATE:
                clazz = Integer.class;
                break;
        }
        
        return (clazz);
    }
    
    @Override
    public final Object getValueAt(int rowIndex, int columnIndex)
    {
        Object value;
        Interface iface = getElementAt(rowIndex);
        
        // Reading the status column recalculates and may store the interface's overall status, so
        // painting the table can change that status.
        switch(getColumn(columnIndex))
        {
            default:
            case INTERFACE_NAME:
                value = iface.getName();
                break;
                
            case INTERFACE_ROUTER:
                value = iface.getRouter();
                break;
                
            case INTERFACE_STATUS:
                updateOverallStatus(iface);
                value = iface.getStatus();
                break;
                
            case INTERFACE_INDEX:
                value = iface.getIndex();
                break;
                
            case INTERFACE_UTILIZATION:
                value = iface.getUtilization();
                break;
                
            case INTERFACE_ERROR_RATE:
                value = iface.getErrorsPerMin();
                break;
                
            case INTERFACE_DISCARDS_RATE:
                value = iface.getDiscardsPerMin();
                break;

            case INTERFACE_OUT_UTILIZATION:
                value = iface.getOutUtilization();
                break;
                
            case INTERFACE_OUT_ERROR_RATE:
                value = iface.getOutErrorsPerMin();
                break;
                
            case INTERFACE_OUT_DISCARDS_RATE:
                value = iface.getOutDiscardsPerMin();
                break;
                
            case INTERFACE_IN_UTILIZATION:
                value = iface.getInUtilization();
                break;
                
            case INTERFACE_IN_ERROR_RATE:
                value = iface.getInErrorsPerMin();
                break;
                
            case INTERFACE_IN_DISCARDS_RATE:
                value = iface.getInDiscardsPerMin();
                break;
        }
        
        return (value);
    }
    
    /**
     * This is the JTable implementation of the interface stat table list.
     */
    public static class InterfaceStatsTable extends GenericTableList
    {
        private final StatisticsRenderer cellRenderer;
        
        /**
         * The same model feeds the table, its sorter and the renderer.
         */
        InterfaceStatsTable(InterfaceStatsTableModel m)
        {
            super(m);
            cellRenderer = new StatisticsRenderer(m);
            // The sorter reorders rows in the view, so any code holding a view row must convert it
            // to a model row.
            setRowSorter(new TableRowSorter<InterfaceStatsTableModel>(m));
            // Five pixels between columns and none between rows.
            setIntercellSpacing(new Dimension(5, 0));
        }
        
        private class StatisticsRenderer extends DefaultTableCellRenderer
        {
            private final InterfaceStatsTableModel m;
            
            StatisticsRenderer(InterfaceStatsTableModel im)
            {
                m = im;
            }
            
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, 
                    boolean isSelected, boolean hasFocus, int row, int column)
            {
                // The superclass call sets the text, colours and focus border for the cell; only
                // the foreground of dimmed rows and the padding are changed afterwards.
                JLabel rv = 
                    (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                
                // The view row is converted because the sorter reorders rows; without the
                // conversion the dimming would follow the wrong interface.
                if(m.shouldUIBeDimmed(table.convertRowIndexToModel(row)))
                {
                    rv.setForeground(Interface.IGNORED_INTERFACE_COLOR);
                }
                
                // Empty padding of 1 pixel above and below and 4 at the sides wraps the border
                // that the superclass call has just set.
                rv.setBorder(new CompoundBorder(new EmptyBorder(new Insets(1, 4, 1, 4)), getBorder()));
                return rv;
            }
        }
    }
}
