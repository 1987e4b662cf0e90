/*
 * Adapts a ListModel whose elements are DataTypeInfo rows into a five-column table, with one
 * column per Column constant in declaration order. Each method turns a column index into a
 * constant through Column.values()[index], so the enum order is the column order. Cells are read
 * from the row's getters, and only the retention policy column can be edited, writing the chosen
 * policy's ID back into the row.
 */
package com.dalteren.intermapper.vertexlist;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.ListTableModel;
import com.dalteren.intermapper.dataset.DataTypeInfo;
import com.dalteren.intermapper.reports.RetentionPolicy;

import javax.swing.ListModel;

/**
 * Table model for a list of DataTypeInfo rows.
 *
 */
public class DataTypeListTableModel extends ListTableModel
{

    /**
     * Available columns.
     */
    public enum Column
    {
        /**
         * Each label is looked up through GUIResources once, when the enum is first used, with the
         * English text given as the default.
         */
        NAME(GUIResources.getText("column", "Name")),
        TYPE(GUIResources.getText("column", "Type")),
        POLICY(GUIResources.getText("column", "Retention Policy")),
        COUNT(GUIResources.getText("column", "Count")),
        VARIABLE(GUIResources.getText("column", "Variable"));

        private String label;

        Column(String s)
        {
            label = s;
        }

        public String toString()
        {
            return label;
        }

    }


    /**
     * Instantiates a new data type table model.
     *
     * @param list the list
     */
    public DataTypeListTableModel(ListModel list) { super(list); }

    /**
     * The column count is the number of Column constants, so a new constant adds a column and
     * needs matching cases in getColumnClass and getValueAt, or it falls through to their
     * defaults.
     */
    public int getColumnCount() { return Column.values().length; }

    public String getColumnName(int column) { return DataTypeListTableModel.Column.values()[column].toString(); }

    public Class<?> getColumnClass(int columnIndex)
    {
        Class<?> clazz;
        // The index picks a constant by ordinal, so an index outside 0..4 throws
        // ArrayIndexOutOfBoundsException.
        switch( DataTypeListTableModel.Column.values()[columnIndex] ) {
            case NAME:
                clazz = String.class;
                break;
            case TYPE:
                clazz = Object.class;
                break;
            case POLICY:
                clazz = DataTypeInfo.class;
                break;
            case COUNT:
                clazz = Integer.class;
                break;
            case VARIABLE:
                clazz = String.class;
                break;
            default:
                clazz = Object.class;
                break;
        }
        return clazz;
    }

    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return (DataTypeListTableModel.Column.values()[columnIndex] == DataTypeListTableModel.Column.POLICY);
    }

    /**
     * Passing -1 as the column makes the two-argument form return the whole row element instead of
     * a single cell value.
     */
    public Object getValueAt( int rowIndex )
    {
        return getValueAt(rowIndex, -1);
    }

    public Object getValueAt(int rowIndex, int columnIndex)
    {
        Object rowValue = model.getElementAt( rowIndex );
        Object value;

        // Any row element that is not a DataTypeInfo gives null, whatever column is asked for.
        if( (rowValue instanceof DataTypeInfo) ) {

            // A negative column index skips the switch and returns the DataTypeInfo row itself.
            if( (columnIndex >= 0) ) {
                DataTypeInfo dataset = (DataTypeInfo) rowValue;

                switch( DataTypeListTableModel.Column.values()[columnIndex] ) {
                    case NAME:
                        value = dataset.getName();
                        break;
                    case TYPE:
                        value = dataset.getDescription();
                        break;
                    case POLICY:
                        value = dataset.getRetentionPolicyID();
                        break;
                    case COUNT:
                        value = dataset.getCount();
                        break;
                    case VARIABLE:
                        value = dataset.getVariableName();
                        break;
                    default:
                        value = rowValue;
                        break;
                }
            }
            else
                value = rowValue;
        }
        else
            value = null;

        return value;
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
        // Only the POLICY column is editable; it stores the retention policy ID:
        if( DataTypeListTableModel.Column.values()[columnIndex] == DataTypeListTableModel.Column.POLICY ) {

            Object rowValue = model.getElementAt( rowIndex );
            // Rows that are not DataTypeInfo are left unchanged, and edits to any column other
            // than POLICY do nothing.
            if( (rowValue instanceof DataTypeInfo) ) {

                // A RetentionPolicy is reduced to its ID first, so the only values allowed past
                // the next check are a String or null. An Integer, for example, throws
                // IllegalArgumentException naming its class, and null is passed on as a null
                // policy ID.
                if( (aValue instanceof RetentionPolicy) )
                    aValue = ((RetentionPolicy)aValue).getID();

                if( (aValue != null && !(aValue instanceof String)) )
                    throw new IllegalArgumentException("RetentionPolicy ID must be a String!\n" + aValue.getClass());

                ((DataTypeInfo)rowValue).setRetentionPolicyID( (aValue != null ? aValue.toString() : null) );
            }

        }
    }
}
