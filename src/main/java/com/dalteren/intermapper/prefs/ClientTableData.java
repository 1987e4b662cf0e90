/*
 * Collects rows of string cells for a table of a given type, each row paired with an optional ID
 * object. Every add appends to both lists at once, so getIDArray()[i] always belongs to
 * getDataArray()[i].
 */
package com.dalteren.intermapper.prefs;

import java.util.ArrayList;
import java.util.List;

public class ClientTableData {

    public static final String[] DEFAULT_COLUMNS = { "name", "address", "logon", "license" };

    private final String type;
    private String[] columns;
    private List<Object> IDs;
    private List<String[]> rows;

    public ClientTableData(String type) {
        IDs = new ArrayList<>(10);
        rows = new ArrayList<>(10);

        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setColumns(String... colNames) {
        columns = colNames;
    }

    public String[] getColumns() {
        return columns;
    }

    public void addRow(String... cells) {
        addRowWithID(null, cells);
    }

    public void addRowWithID(Object id, String... cells) {
        IDs.add(id);
        rows.add(cells);
    }

    /**
     * Fills a new outer array, but each row in it is the same cells array that addRow or
     * addRowWithID received, not a copy.
     */
    public String[][] getDataArray() {
        String[][] data = new String[rows.size()] [];

        for (int i = 0; i < data.length; i++) {
            data[i] = rows.get(i);
        }

        return data;
    }

    public Object[] getIDArray() {
        return IDs.toArray(new Object[IDs.size()]);
    }
}
