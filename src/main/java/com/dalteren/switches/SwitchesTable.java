/*
 * Holds a table as column names plus a row-major grid of strings, built from arrays or from the
 * per-column lists the payload decoder collects, with lookup by column name through a lazily built
 * map. The nested TableModelUpdater subclasses carry data into a Swing DefaultTableModel: execute
 * runs them at once on the event dispatch thread, or queues them there with invokeLater from any
 * other thread or whenever the ALWAYS_DEFER_TO_EDT flag is set.
 */
package com.dalteren.switches;

import com.dalteren.CDebug;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

class SwitchesTable
{
    /**
     * Both arrays are kept as passed; a null data array becomes an empty grid.
     */
    SwitchesTable(String[] columns, String[][] dataArray)
    {
        columnNames = columns;
        rowData = dataArray != null ? dataArray : new String[0][0];
    }

    /**
     * Turns columns into rows: the row count is the longest column, and shorter or null columns
     * leave null cells. For example, {a: [1, 2], b: [3]} gives rows [1, 3] and [2, null], in the
     * map's iteration order.
     */
    SwitchesTable(Map<String, List<String>> dataMap)
    {
        columnNames = new String[ dataMap.size() ];

        // Determine highest number of rows per column
        Iterator<String>[] colItr = (Iterator<String>[]) new Iterator[ columnNames.length ];
        int idx = 0;
        int numRows = 0;
        for (Map.Entry<String, List<String>> columnInfo : dataMap.entrySet()) {
            columnNames[idx] = columnInfo.getKey();
            List<String> column = columnInfo.getValue();
            if (column != null) {
                int numRowsInColumn = column.size();
                if (numRowsInColumn > numRows)
                    numRows = numRowsInColumn;
                // A null column keeps a null iterator, which the fill loop skips.
                colItr[idx] = column.iterator();
            }
            ++idx;
        }

        // Initialize data array
        rowData = new String[ numRows ][ columnNames.length ];

        // Load column data
        for (String[] row : rowData) {
            idx = 0;
            for (Iterator<String> data : colItr) {
                if (data != null && data.hasNext())
                    row[idx] = data.next();
                ++idx;
            }
        }
    }

    public String[] getColumnNames()
    {
        // Only the names are copied; getRow returns the stored row, and getDataArray copies just
        // the outer array, so its rows are this table's own arrays.
        return columnNames.clone();
    }

    public int getColumn(String columnName)
    {
        // The name-to-index map is built on the first lookup by name.
        if (columnNameMapping == null)
            initColumnNameMapping();
        Integer col = columnNameMapping.get(columnName);
        if (col == null)
            col = -1;
        return col.intValue();
    }

    public int getColumnCount()
    {
        return columnNames.length;
    }

    public int getRowCount()
    {
        return rowData.length;
    }

    public String[] getRow(int index)
    {
        return rowData[index];
    }

    public String getValueAt(String columnName, int row)
    {
        if (columnNameMapping == null)
            initColumnNameMapping();
        Integer col = columnNameMapping.get(columnName);
        // An unknown name becomes the column count, one past the last index, so the array access
        // below throws ArrayIndexOutOfBoundsException.
        if (col == null)
            col = getColumnCount();
        return getValueAt(row, col.intValue());
    }

    public String getValueAt(int row, int col)
    {
        return rowData[row][col];
    }

    public String[][] getDataArray()
    {
        return rowData.clone();
    }

    public Iterator<String[]> getRows()
    {
        return Arrays.asList(rowData).iterator();
    }

    public Iterator<String[]> getRows(int startIndex)
    {
        // listIterator throws IndexOutOfBoundsException when startIndex is outside 0 to the row
        // count.
        return Arrays.asList(rowData).listIterator(startIndex);
    }

    public String toString()
    {
        StringBuilder str = new StringBuilder(rowData.length * 128);
        str.append('[');

        String value;
        for (String[] row : rowData) {
            value = Arrays.toString(row);
            str.append(value);
            str.append(',');
        }
        // Each row is followed by a comma and the final one is replaced by the closing bracket;
        // with no rows the result is "[]".
        if (str.length() > 1)
            str.setCharAt(str.length() -1, ']');
        else
            str.append(']');

        return str.toString();
    }

    private final String[] columnNames;
    private final String[][] rowData; // [rowIndex][columnIndex]
    private void initColumnNameMapping()
    {
        int numCols = getColumnCount();
        columnNameMapping = new HashMap<String, Integer>(numCols *2);
        String[] colNames = getColumnNames();
        // With duplicate names the later column's index wins.
        for (int i = 0; i < numCols; ++i)
            columnNameMapping.put(colNames[i], i);
    }
    private Map<String, Integer> columnNameMapping;

    private static final boolean ALWAYS_DEFER_TO_EDT;
    static {
        /*
         * When set, table model updates are always deferred to the EDT
         * with invokeLater(), even when already called on the EDT.
         */
        String s = System.getProperty("com.dalteren.intermapper.bugs.BZ12295", "false");
        // Boolean.valueOf accepts "true" in any case; any other value, including the default,
        // leaves deferral off.
        ALWAYS_DEFER_TO_EDT = Boolean.valueOf(s).booleanValue();
    }

    private abstract static class TableModelUpdater implements Runnable
    {
        public final void execute()
        {
            if (ALWAYS_DEFER_TO_EDT || !SwingUtilities.isEventDispatchThread())
                SwingUtilities.invokeLater(this);
            else
                run();
        }
    }

    public static class TableDataSetter extends TableModelUpdater
    {
        public TableDataSetter(DefaultTableModel dtm, SwitchesTableColumnModel tcm, Object[] columns, Object[][] data)
        {
            model = dtm;
            columnModel = tcm;
            newData = data;
            newColumns = columns;
        }

        /**
         * Calls the column model's store methods before replacing all data and columns and its
         * restore methods after; a null column model skips both, and a null model makes run do
         * nothing.
         */
        public void run()
        {
            if (model != null) {
                if (columnModel != null) {
                    columnModel.storeColumnOrder();
                    columnModel.storeSortKeys();
                }
                try {
                    model.setDataVector(newData, newColumns);
                }
                catch (Exception e)
                {
                    // Failures are logged and rethrown to whoever called run.
                    CDebug.error("SwitchesTable", "BZ12295: " + e.toString(), e);
                    throw e;
                }
                if (columnModel != null) {
                    columnModel.restoreColumnOrder();
                    columnModel.restoreSortKeys();
                }
            }
        }

        private final DefaultTableModel model;
        private final SwitchesTableColumnModel columnModel;
        private final Object[][] newData;
        private final Object[] newColumns;
    }

    public static class TableDataAdder extends TableModelUpdater
    {
        TableDataAdder(DefaultTableModel dtm, String[][] rows, int offset, int numRows)
        {
            model = dtm;
            newRows = rows;
            newRowsOffset = offset;
            numNewRows = numRows;
        }

        /**
         * Appends rows newRowsOffset up to newRowsOffset + numNewRows only while the model holds
         * fewer rows than that end; a 10-row model given offset 10 and 5 rows gains rows 10 to 14
         * and one insert event for 10 to 14, while a model already at 15 rows is left unchanged.
         */
        public void run()
        {
            int start = model.getRowCount();
            if (start < (newRowsOffset + numNewRows)) {
                Vector<Vector> dataVector = model.getDataVector();
                // Rows go straight into the model's data vector under its lock, and one insert
                // event covers them all afterwards.
                synchronized (dataVector) {
                    for (int i = newRowsOffset, endRow = newRowsOffset + numNewRows; i < endRow; ++i) {
                        Vector rowVector = convertToVector(newRows[i]);
                        dataVector.add(rowVector);
                    }
                }
                try {
                    model.fireTableRowsInserted(start, start + (numNewRows -1));
                }
                catch (Exception e)
                {
                    CDebug.error("SwitchesTable", "BZ12295: " + e.toString(), e);
                    throw e;
                }
            }
        }

        private final DefaultTableModel model;
        private final int numNewRows;
        private final int newRowsOffset;
        private final String[][] newRows;
        protected static Vector<?> convertToVector(Object[] data)
        {
            // A null source row becomes a null row in the model.
            if (data == null)
                return null;
            Vector<Object> result = new Vector<Object>();
            for (int i = 0; i < data.length; ++i)
                result.add(data[i]);
            return result;
        }
    }
}
