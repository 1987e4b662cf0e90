/*
 * Holds one parsed table: a title, id and timestamp fixed at construction, plus column headers,
 * widths, tooltips, a caption and row data that the same-package parser fills in through
 * package-private adders. Cells collect in a pending row that newRow commits, so the caller must
 * call newRow at each row start and once more at the end.
 */
package com.dalteren.intermapper.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * This represents an intermapper table.  The <table> XML element maps to this
 * class.
 */
public class TableInfo {
    // Contains the Strings for the table column headers.
    private final List<String> columns = new ArrayList<>(4);
    private final List<Integer> columnWidths = new ArrayList<>(4);
    private final List<String> columnTooltips = new ArrayList<>(4);

    // The rows data.   Each row list should be the same length as the columns
    private final List<List<String>> rows = new ArrayList<>(4);

    private String caption;
    public final Object ID;
    public final String title;
    public final long timestamp;

    /**
     * Pending row: created by the first addCell after a commit and stored into rows by the next
     * newRow.
     */
    private List<String> currentRow = null;

    TableInfo(Object id, String title, long timestamp) {
        ID = id;
        this.title = title;
        this.timestamp = timestamp;
    }

    public void setCaption(String c) {
        caption = c;
    }

    public String getCaption() {
        return caption;
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return columns.size();
    }

    public List<String> getColumns() {
        return columns;
    }

    public List<String> getColumnTips() {
        return columnTooltips;
    }

    public List<Integer> getColumnWidths() {
        return columnWidths;
    }

    public List<List<String>> getData() {
        return rows;
    }


    void addColumn(String col) {
        columns.add(col);
    }

    void addColumnWidth(int w) {
        columnWidths.add(w);
    }

    void addTip(String tip) {
        columnTooltips.add(tip);
    }

    /**
     * Commits the pending row; when no cell arrived since the last commit, null is appended, so
     * getData can hold null entries and getRowCount counts them.
     */
    void newRow() {
        if (null != currentRow && currentRow.size() == 0) {
            // if the currentRow is empty, ignore it.
            currentRow = null;
        }
        rows.add(currentRow);
        currentRow = null;
    }

    void addCell(String data) {
        if (currentRow == null) {
            // Sized to the number of columns seen so far, as a capacity hint only.
            currentRow = new ArrayList<>(columns.size());
        }
        currentRow.add(data);
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(80);
        buf.append("TableInfo:").append(ID).append("[ ").append(title).append(" @ ").append(timestamp).append(" ]");
        return new String(buf);
    }
}
