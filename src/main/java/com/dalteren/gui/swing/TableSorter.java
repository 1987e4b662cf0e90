/*
 * Presents a wrapped TableModel in sorted order by keeping two inverse permutations: indices maps
 * view rows to model rows, and reverseIndices maps model rows back to view rows. Sorting uses
 * several keys: comparators holds one comparator per model column, columnOrder ranks the columns
 * by priority, and columnDirections holds each column's direction; compare walks them and
 * shuttlesort merges with it. Model events go through tableChanged to modelStructureChanged,
 * rowsInserted, rowsDeleted or rowsUpdated, which patch both arrays in place where they can and
 * otherwise fall back to a full sort before firing translated events. Those handlers and sort take
 * LOCK before the model's own monitor. The sort column and directions are saved to and restored
 * from Preferences, and changes of column or direction fire bound property events.
 */
package com.dalteren.gui.swing;

import com.dalteren.BoundPropertyChanges;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.util.prefs.PrefsSavable;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.SwingPropertyChangeSupport;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * <p>
 * TableSorter is a decorator for TableModels; adding sorting functionality to a supplied TableModel. TableSorter does
 * not store or copy the data in its TableModel; instead it maintains a map from the row indexes of the view to the row
 * indexes of the model. As requests are made of the sorter (like getValueAt(row, col)) they are passed to the
 * underlying model after the row numbers have been translated via the internal mapping array. This way, the TableSorter
 * appears to hold another copy of the table with the rows in a different order.
 * </p>
 * 
 * <p>
 * TableSorter registers itself as a listener to the underlying model, just as the JTable itself would. Events recieved
 * from the model are examined, sometimes manipulated (typically widened), and then passed on to the TableSorter's
 * listeners (typically the JTable).
 * </p>
 * 
 * <p>
 * When the model changes its underlying structure (e.g., columns get added or removed) registered listeners of the
 * TableSorter are informed by a TableModelEvent of type TableModelEvent.HEADER_ROW.
 * </p>
 */
public class TableSorter extends AbstractTableModel implements BoundPropertyChanges, TableModelListener, PrefsSavable {
    /** The name of the bound property indicating a change in the sort column. */
    public static final String SORT_COLUMN_PROPERTY = "sortColumn";

    /** The name of the bound property indicating a change in the sort direction. */
    public static final String SORT_DIRECTION_PROPERTY = "sortDirection";

    /** Logging service name. */
    private static final String LOG = "TableSorter";

    /** Control verbose logging messages. */
    private static final Boolean DEBUGGING = false; // Set to true during debugging to log sorting and indexing

    /**
     * Monitor for the two index arrays. Every method here that also locks the model takes this
     * monitor first, so new code that needs both should keep that order to avoid deadlock.
     */
    protected final Object LOCK = new Object();

    /** The property change support object. */
    protected PropertyChangeSupport changeSupport;

    /** The underlying table model. */
    protected TableModel model;

    /** The list selection model. */
    protected ListSelectionModel selectionModel;

    /** The index translation from display order to model order. */
    protected int[] indices;

    /** The index translation from model order to display order. */
    protected int[] reverseIndices;

    /** The sort direction. */
    protected boolean ascending = true;

    /** The column by which we are to sort. */
    private int currentSort = -1;

    /**
     * Comparators indexed by model column; a null entry makes that column unsortable for
     * isColumnSortable. The array can be longer than the model's column count, so compare only
     * consults entries below the smaller of the two.
     */
    protected Comparator<?> comparators[];

    /**
     * Column priority list, with the primary sort key first. In most paths the used entries come
     * first and the unused tail holds -1, and loops over it stop at the first negative entry.
     * Example: [2, 0, -1] sorts by column 2, then breaks ties on column 0.
     */
    protected int columnOrder[];

    /**
     * Per-column direction indexed by model column, true for ascending. compare applies the
     * direction of whichever column decided the comparison, so each key keeps the direction it had
     * when it was last the primary key.
     */
    protected boolean columnDirections[];

    /**
     * Creates a table sorter without an underlying table model. Use the <code>setModel</code> method to populate a
     * model.
     */
    public TableSorter() {
        // Both arrays start as the same empty array so reallocateIndices can read their lengths
        // before any model exists; the first reallocation that changes the length gives each its
        // own array.
        synchronized (LOCK) {
            indices = new int[0];
            reverseIndices = indices;
        }
    }

    /**
     * Creates a table sorter with the specified underlying table model.
     */
    public TableSorter(final TableModel model) {
        // The no-argument constructor runs first so that the index arrays exist before setModel
        // calls reallocateIndices.
        this();
        setModel(model);
    }

    /**
     * Change the underlying table model.
     * 
     * @param model
     *                The new table model.
     */
    public void setModel(final TableModel model) {
        // Detaches from the previous model so its events stop reaching this sorter before the new
        // one is registered.
        if (this.model != null) {
            this.model.removeTableModelListener(this);
        }

        this.model = model;
        // A null model throws NullPointerException at this call, after the old model's listener
        // has already been removed.
        model.addTableModelListener(this);
        // Brings the index arrays to the new model's row count: growing keeps the existing mapping
        // for the old rows, while shrinking resets every row to identity.
        reallocateIndices();

        final int numColumns = model.getColumnCount();

        // For the first model the per-column arrays are sized to its column count, with an empty
        // priority list (all -1). Directions are filled with true only when ascending is set;
        // otherwise they keep Java's default of false.
        if (comparators == null) {
            comparators = new Comparator[numColumns];
            columnOrder = new int[numColumns];
            Arrays.fill(columnOrder, -1);
            columnDirections = new boolean[numColumns];

            if (ascending) {
                Arrays.fill(columnDirections, ascending);
            }
        } else if (comparators.length < numColumns) {
            Comparator<?> tmp[] = new Comparator[numColumns];
            System.arraycopy(comparators, 0, tmp, 0, comparators.length);
            comparators = tmp;
            int tmpInt[] = new int[numColumns];
            System.arraycopy(columnOrder, 0, tmpInt, 0, columnOrder.length);
            Arrays.fill(tmpInt, columnOrder.length, tmpInt.length, -1);
            columnOrder = tmpInt;
            boolean tmpBool[] = new boolean[numColumns];
            System.arraycopy(columnDirections, 0, tmpBool, 0, columnDirections.length);
            columnDirections = tmpBool;
        } else if (numColumns < comparators.length) {
            for (int i = comparators.length - 1; i >= numColumns; i--) {
                // The scan stops at the first -1 because nothing after it is in use.
                for (int index = 0; index < columnOrder.length && columnOrder[index] >= 0; index++) {
                    if (columnOrder[index] == i) {
                        /* Shift everything over by one. */
                        System.arraycopy(columnOrder, index + 1, columnOrder, index, //
                                columnOrder.length - index - 1);
                        columnOrder[columnOrder.length - 1] = -1;
                    }
                }
            }
        }

        // Re-sorts by the remembered column and direction. sortByColumnImpl fires no table event
        // of its own, so listeners learn of the new order only through later events.
        if (currentSort >= 0) {
            // We have not changed whether we sort ascending, but underlying
            // model has change. So sort again to keep ordered.
            sortByColumnImpl(currentSort, ascending);
        }
    }

    /**
     * Get the column index of the column currently being used to sort rows, or -1 if the rows are unsorted.
     */
    protected final int getCurrentSort() {
        return currentSort;
    }

    /**
     * Set the list selection model so that the sorter can obtain the selected rows when the table is reordered.
     */
    public void setListSelectionModel(final ListSelectionModel model) {
        // sortByColumnImpl uses this selection model to record the selected model rows before a
        // re-sort and select them again at their new view positions afterwards; null disables that
        // step.
        selectionModel = model;
    }

    /**
     * Set the comparator for the specified column.
     */
    public void setColumnComparator(final Comparator<?> comp, final int col) {
        // Reads comparators.length, so setModel or setColumnComparators must have run first. A
        // column past the end grows all three per-column arrays to col + 1, with new priority
        // slots set to -1 and new directions set to false.
        if (col >= comparators.length) {
            Comparator<?> tmp[] = new Comparator[col + 1];
            System.arraycopy(comparators, 0, tmp, 0, comparators.length);
            comparators = tmp;
            int tmpInt[] = new int[col + 1];
            System.arraycopy(columnOrder, 0, tmpInt, 0, columnOrder.length);
            Arrays.fill(tmpInt, columnOrder.length, tmpInt.length, -1);
            columnOrder = tmpInt;
            boolean tmpBool[] = new boolean[col + 1];
            System.arraycopy(columnDirections, 0, tmpBool, 0, columnDirections.length);
            columnDirections = tmpBool;
        }

        // Removing a comparator also removes the column from the priority list by shifting later
        // entries left and writing -1 into the last slot; the scan stops at the first -1.
        if (comp == null) {
            boolean done = false;

            for (int index = 0; !done && index < columnOrder.length; index++) {
                if (columnOrder[index] < 0) {
                    done = true;
                } else if (col == columnOrder[index]) {
                    /* Shift everything over by one. */
                    System.arraycopy(columnOrder, index + 1, columnOrder, index, //
                            columnOrder.length - index - 1);
                    columnOrder[columnOrder.length - 1] = -1;
                    done = true;
                }
            }
        } else if (comparators[col] == null) {
            boolean done = false;

            for (int index = 0; !done && index < columnOrder.length; index++) {
                if (columnOrder[index] < 0) {
                    columnOrder[index] = col;
                    done = true;
                }
            }
        }

        comparators[col] = comp;

        // Sorts by this column when nothing is sorted yet or when the current column has no
        // comparator. sortByColumn flips the direction if col is already the current column.
        if (currentSort < 0 || !isColumnSortable(getCurrentColumn())) {
            // This is the first sortable comparator, so go ahead and use it.
            sortByColumn(col);
        }
    }

    /**
     * Set the comparators for all columns to enable complex sorting.
     */
    public void setColumnComparators(Comparator<?> comps[]) {
        // Reads model.getColumnCount(), so a model must already be set. A short array is padded
        // with null entries up to the model's column count, which leaves those columns unsortable.
        if (comps.length < model.getColumnCount()) {
            Comparator<?> tmp[] = new Comparator[model.getColumnCount()];
            System.arraycopy(comps, 0, tmp, 0, comps.length);
            comps = tmp;
        }

        // Copies the references into a fresh array, so later changes to the caller's array have no
        // effect on the sorter.
        comparators = new Comparator[comps.length];
        final int numComparators = comparators.length;
        System.arraycopy(comps, 0, comparators, 0, numComparators);
        // Resets the priority to every column in index order and every direction to false. sort
        // then sets the direction of the chosen primary column from ascending.
        columnOrder = new int[numComparators];
        columnDirections = new boolean[numComparators];

        for (int i = 0; i < numComparators; i++) {
            // Default column order
            columnOrder[i] = i;
        }

        // Keeps the current sort column if it still has a comparator; otherwise it picks the
        // lowest-numbered sortable column. If no column is sortable, sortColumn stays as it was.
        int sortColumn = currentSort;

        if (sortColumn < 0 || !isColumnSortable(sortColumn)) {
            int i = 0;

            while (i < numComparators && !isColumnSortable(i)) {
                i++;
            }

            if (i < numComparators) {
                sortColumn = i;
            }
        }

        // The else branch runs only when sortColumn is a valid index with no comparator, which
        // means no column is sortable at all.
        if (sortColumn >= 0 && sortColumn < numComparators) {
            if (isColumnSortable(sortColumn)) {
                sortByColumn(sortColumn, ascending);
            } else {
                // Emptying both arrays makes reallocateIndices see a length mismatch and refill
                // every row with its own index, which puts the view back in model order. With zero
                // rows the arrays simply stay empty.
                synchronized (LOCK) {
                    indices = reverseIndices = new int[0];
                    reallocateIndices();
                }

                // Sorting on a column without a comparator sets currentSort to -1 and fires
                // SORT_COLUMN_PROPERTY if the column changed.
                sort(sortColumn);

                if (getRowCount() > 0) {
                    fireTableChanged(new TableModelEvent(this, 0, getRowCount() - 1));
                }
            }
        }
    }

    /**
     * Convert a row in the table to an entry in the model.
     */
    public int sortedRow(final int row) {
        // Maps a view row to a model row. A row at or past the end is reported with a stack trace
        // and checkModel re-syncs the arrays, but the lookup below still runs afterwards.
        synchronized (LOCK) {
            if (row >= indices.length) {
                CDebug.error(LOG, "Invalid row argument in TableSorter.sortedRow: " + row + " >= " + indices.length
                        + " ?= " + getRowCount(), new Exception("Stack Trace"));
                checkModel();
            }

            return indices[row];
        }
    }

    /**
     * Convert an entry in the model to a row in the table.
     */
    public int reverseRow(final int row) {
        // Maps a model row to a view row. The bound check uses indices.length, which matches
        // reverseIndices.length because every path here replaces both arrays together.
        synchronized (LOCK) {
            if (row >= indices.length) {
                CDebug
                        .error(LOG, "Invalid row argument in TableSorter.reverseRow: " + row + " >= "
                                + indices.length + " ?= " + getRowCount(), new Exception("Stack Trace"));
                checkModel();
            }

            return reverseIndices[row];
        }
    }

    /**
     * Compare two rows for sorting purposes.
     */
    public int compare(final int row1, final int row2) {
        // Allocates a fresh value cache for each call. The cache is indexed by model column and
        // sized from columnOrder.length.
        final Object vals[] = new Object[columnOrder.length];

        return compare(row1, row2, vals);
    }

    /**
     * Compare two rows for sorting purposes.
     */
    protected int compare(final int row1, final int row2, final Object vals[]) {
        // Walks columnOrder until a comparator reports a difference, skipping columns that have no
        // comparator or lie past the model's column count. row2's value in each column is read
        // once and kept in vals, so findInsertionPoint can compare many rows against the same row
        // while reading its values only once. Example: with columnOrder [2, 0, -1], equal values
        // in column 2 make the comparator return 0, and column 0 then decides the result.
        int result = 0;
        // Starting col at currentSort means an unsorted table (currentSort of -1) skips the loop,
        // so every pair compares equal.
        int col = currentSort;
        final int numColumns = Math.min(comparators.length, getColumnCount());

        for (int i = 0; result == 0 && i < columnOrder.length && col >= 0; i++) {
            col = columnOrder[i];

            if (col >= 0 && col < numColumns) {
                final Comparator c = comparators[col];

                if (c != null) {
                    Object val = vals[col];

                    if (val == null) {
                        // null marks an empty cache slot, so a model value that is itself null is
                        // read again on each use.
                        val = vals[col] = model.getValueAt(row2, col);
                    }

                    result = c.compare(model.getValueAt(row1, col), val);
                }
            }
        }

        boolean direction;

        // When the loop ends with col at -1, the result is 0, so the direction chosen here changes
        // nothing. A nonzero result always comes from the column now held in col.
        if (col >= 0) {
            direction = columnDirections[col];
        } else {
            // REVIEW Is this correct? Sort by {-1} sort order or descending?
            direction = ascending;
        }

        // Descending order negates the comparator's result. Example: a result of 3 with direction
        // false returns -3.
        return direction ? result : -result;
    }

    /**
     * Update the index arrays to reflect number of rows in the underlying model.
     */
    public void reallocateIndices() {
        // Requires a non-null model. Growing keeps the mapping for the old rows and places each
        // new row at the end of the view in model order. Shrinking throws the old mapping away and
        // resets every row to identity, so the caller must re-sort. Example: [2, 0, 1] with the
        // model grown to 5 rows becomes [2, 0, 1, 3, 4].
        synchronized (LOCK) {
            final int rowCount = model.getRowCount();
            final int oldLen = indices.length;

            if (rowCount != oldLen) {
                int[] oldIndices = null;
                int[] oldReverse = null;

                // The old arrays are kept only when growing, since after shrinking they may hold
                // model rows that no longer exist.
                if (rowCount > oldLen) {
                    oldIndices = indices;
                    oldReverse = reverseIndices;
                }

                indices = new int[rowCount];
                reverseIndices = new int[rowCount];
                int row = 0;

                if (oldIndices != null) {
                    System.arraycopy(oldIndices, 0, indices, 0, oldLen);
                    System.arraycopy(oldReverse, 0, reverseIndices, 0, oldLen);
                    row = oldLen;
                }

                // Row starts at oldLen after a copy and at 0 otherwise, so only the entries not
                // copied are filled with identity.
                for (; row < rowCount; row++) {
                    indices[row] = row;
                    reverseIndices[row] = row;
                }
            }
        }
    }

    /** Get this table's underlying model. */
    public TableModel getModel() {
        return model;
    }

    /**
     * Sort by the specified column, reversing the sort direction if it is already the sort column.
     */
    public void toggleSortOrder(final int column) {
        // Behaves exactly like sortByColumn(int).
        sortByColumn(column);
    }

    /**
     * Same as sortedRow: converts a view row to a model row.
     */
    public int convertRowIndexToModel(final int index) {
        return sortedRow(index);
    }

    /**
     * Same as reverseRow: converts a model row to a view row.
     */
    public int convertRowIndexToView(final int index) {
        return reverseRow(index);
    }

    /**
     * The view and model row counts are always equal because the sorter only reorders rows and
     * never filters them.
     */
    public int getViewRowCount() {
        return getRowCount();
    }

    public int getModelRowCount() {
        return getRowCount();
    }

    /**
     * Resize and resort the indices after a structural change in the underlying model, and notify listeners with a
     * header row event.
     */
    public void modelStructureChanged() {
        // Requires a non-null model, since it locks on it. The row mapping is reset or extended
        // and then re-sorted, and the HEADER_ROW event is fired only after both monitors are
        // released, so listeners never run while holding them.
        synchronized (LOCK) {
            synchronized (model) {
                reallocateIndices();

                // REVIEW TableSorter can probably resort the table faster than this
                if (currentSort >= 0) {
                    sortByColumnImpl(currentSort, ascending);
                }

                final Logger logger = Logger.getLogger(LOG);

                // The full order check runs only when INFO logging is enabled for this logger,
                // because it compares every pair of adjacent rows.
                if (logger.isLoggable(Level.INFO) && !checkSorting()) {
                    logger.warning("tableChanged0 broke the sort!");
                }
            }
        }

        // A HEADER_ROW event tells a JTable to rebuild its columns as well as its rows.
        fireTableChanged(new TableModelEvent(this, TableModelEvent.HEADER_ROW));
    }

    /**
     * Treat every row of the model as updated.
     */
    public void allRowsChanged() {
        // endRow is the last model row, or 0 for an empty model, so the range passed on is never
        // negative.
        int endRow = getModelRowCount();

        if (endRow > 0) {
            --endRow;
        }

        rowsUpdated(0, endRow);
    }

    /**
     * Handle the insertion of the model rows <code>startRow</code> through <code>endRow</code>, placing them in
     * sorted position and notifying listeners.
     */
    public void rowsInserted(int startRow, int endRow) {
        // When the model's row count has changed and a sort is active, the inserted rows are
        // placed into the existing order without a full sort. First every old entry that refers to
        // a model row at or after startRow moves up by the number of rows inserted. Then each new
        // row is binary-searched into place. Without a sort the new rows are appended at the end
        // of the view.
        List<TableModelEvent> events;

        synchronized (LOCK) {
            synchronized (model) {
                final int len = model.getRowCount();
                int oldLen = indices.length;

                if (len != oldLen) {
                    final int newIndices[] = new int[len];
                    final int newReverse[] = new int[len];
                    // delta counts the inserted rows. Example: inserting rows 3 to 5 gives delta
                    // 3, so an old model row 4 becomes row 7.
                    final int delta = endRow - startRow + 1;

                    System.arraycopy(indices, 0, newIndices, 0, oldLen);

                    if (currentSort >= 0) {
                        for (int i = 0; i < oldLen; i++) {
                            final int index = newIndices[i];

                            // Shift model rows at or after the insertion point by the number of inserted rows
                            if (index >= startRow) {
                                newIndices[i] = index + delta;
                            }
                        }

                        for (int i = startRow; i <= endRow; i++) {
                            // Only the first oldLen entries are in sorted order, and oldLen grows
                            // by one after each inserted row. A negative result encodes the
                            // insertion point p as -(p + 1), so -3 decodes to 2.
                            int index = findInsertionPoint(newIndices, 0, oldLen - 1, i);

                            if (index < 0) {
                                index = -(index + 1);
                            }

                            // Entries from the insertion point onward shift right by one to open a
                            // slot. When the point is the last array slot there is nothing to
                            // move.
                            if (index < len - 1) {
                                // The checks below only log the arraycopy arguments that would be
                                // out of range; the copy still runs, and any
                                // ArrayIndexOutOfBoundsException it throws is caught and reported.
                                if (index < 0) {
                                    CDebug.error(LOG, "negative source index: " + index);
                                }

                                if (index + 1 < 0) {
                                    CDebug.error(LOG, "negative dest index: " + (index + 1));
                                }

                                if (oldLen - index < 0) {
                                    CDebug.error(LOG, "negative length: " + (oldLen - index));
                                }

                                if (index + (oldLen - index) > len) {
                                    CDebug.error(LOG, "length > src length: " + (index + (oldLen - index)));
                                }

                                if (index + 1 + (oldLen - index) > len) {
                                    CDebug.error(LOG, "length > dest length: " + (index + 1 + (oldLen - index)));
                                }

                                try {
                                    System.arraycopy(newIndices, index, newIndices, index + 1, oldLen - index);
                                } catch (final ArrayIndexOutOfBoundsException err) {
                                    CDebug
                                            .error(LOG, "index: " + index + "\nnewIndices.length: "
                                                    + newIndices.length + "\noldLen: " + oldLen + "\noldLen - index = "
                                                    + (oldLen - index));
                                    CDebug.handleError(LOG, err);
                                }
                            }

                            // The new model row takes the freed slot, and the count of ordered
                            // entries grows to include it.
                            newIndices[index] = i;
                            ++oldLen;
                        }

                        // The reverse mapping is rebuilt over the whole view, because every entry
                        // after each insertion point has moved one position.
                        for (int i = 0; i < len; i++) {
                            final int index = newIndices[i];

                            if (index >= newReverse.length) {
                                final StringBuilder errMsg = new StringBuilder();
                                errMsg.append("large newReverse index: " + index);
                                errMsg.append("\n\tSorter: INSERT " + startRow + "-" + endRow + "\t" + currentSort);
                                append(errMsg, "indices", indices);
                                append(errMsg, "reverseIndices", reverseIndices);
                                append(errMsg, "newIndices", newIndices);
                                append(errMsg, "newReverse", newReverse);
                                errMsg.append("\n\tstartRow\t=\t" + startRow);
                                errMsg.append("\n\tendRow\t=\t" + endRow);
                                errMsg.append("\n\tdelta\t=\t" + delta);
                                errMsg.append("\n\tlen\t=\t" + len);
                                errMsg.append("\n\toldLen\t=\t" + oldLen);
                                errMsg.append("\n\ti\t=\t" + i);
                                errMsg.append("\n\tindex\t=\tnewIndices[" + i + "]\t=\t" + index);
                                CDebug.error(LOG, new String(errMsg));
                            }

                            newReverse[index] = i;
                        }
                    } else {
                        // With no sort column, the old entries are kept and each new row at the
                        // end of the model maps to the same view row.
                        System.arraycopy(reverseIndices, 0, newReverse, 0, oldLen);

                        for (int i = oldLen; i < len; i++) {
                            newIndices[i] = newReverse[i] = i;
                        }
                    }

                    indices = newIndices;
                    reverseIndices = newReverse;
                    // The events are built after the new arrays are in place, so createEvents can
                    // look up the view positions of the inserted model rows and split them into
                    // contiguous runs.
                    events = createEvents(startRow, endRow, TableModelEvent.INSERT);
                } else {
                    // The row count already matches indices, so the mapping is only reconciled. A
                    // successful re-sort is announced as a whole-table change; otherwise the
                    // model's insert range is forwarded unchanged.
                    reallocateIndices();

                    if (currentSort >= 0 && sortByColumnImpl(currentSort, ascending)) {
                        events = Collections.singletonList(new TableModelEvent(this));
                    } else {
                        events = Collections.singletonList(new TableModelEvent(this, startRow, endRow, //
                                TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT));
                    }
                }
            }
        }

        // Events are fired only after both monitors are released.
        if (events.size() > 0) {
            final Iterator<TableModelEvent> itr = events.iterator();

            while (itr.hasNext()) {
                fireTableChanged(itr.next());
            }
        }
    }

    /**
     * Handle the deletion of the model rows <code>startRow</code> through <code>endRow</code>, removing them from the
     * indices and notifying listeners.
     */
    public void rowsDeleted(int startRow, int endRow) {
        // When the index arrays are at least as long as the model, the deleted rows are removed
        // from the view order by compacting indices in one pass and renumbering the model rows
        // that followed the deleted range. If the counts disagree in a way this cannot handle, the
        // arrays are reallocated and re-sorted instead.
        List<TableModelEvent> events;

        synchronized (LOCK) {
            synchronized (model) {
                final int len = model.getRowCount();
                final int oldLen = indices.length;

                if (oldLen >= len) {
                    int newIndices[] = new int[len];
                    int newReverse[] = new int[len];
                    int delta = endRow - startRow + 1;
                    // The delete events must be built before the arrays are replaced, because only
                    // the old reverseIndices still knows where the deleted rows appeared in the
                    // view.
                    events = createEvents(startRow, endRow, TableModelEvent.DELETE);

                    // With nothing left in the model, the new arrays are empty and no copying is
                    // needed.
                    if (len > 0) {
                        if (currentSort >= 0) {
                            // A deleted range that runs past reverseIndices is reported, and delta
                            // is clipped so it covers only the rows that exist.
                            if (startRow + delta - 1 >= reverseIndices.length) {
                                final StringBuilder errMsg = new StringBuilder();
                                errMsg.append("large reverseIndices index: " + (startRow + delta - 1));
                                errMsg.append("\n\tSorter: DELETE " + startRow + "-" + endRow + "\t" + currentSort);
                                errMsg.append("\n\tindices.length\t=\t" + indices.length);
                                append(errMsg, "indices", indices);
                                errMsg.append("\n\treverseIndices.length\t=\t" + reverseIndices.length);
                                append(errMsg, "reverseIndices", reverseIndices);
                                append(errMsg, "newIndices", newIndices);
                                append(errMsg, "newReverse", newReverse);
                                errMsg.append("\n\tstartRow\t=\t" + startRow);
                                errMsg.append("\n\tendRow\t=\t" + endRow);
                                errMsg.append("\n\tdelta\t=\t" + delta);
                                errMsg.append("\n\tlen\t=\t" + len);
                                errMsg.append("\n\toldLen\t=\t" + oldLen);
                                CDebug.error(LOG, new String(errMsg));
                                delta = reverseIndices.length - startRow;
                            }

                            // If fewer rows were deleted than the model lost, the single pass
                            // below cannot account for every row, so the mapping is rebuilt and
                            // re-sorted. A successful re-sort replaces the events with one
                            // whole-table change.
                            if (delta < oldLen - len) {
                                // This should NEVER happen, but we must check in order to avoid an index out of
                                // bounds exception when copying the reverse array below.
                                final StringBuilder errMsg = new StringBuilder();
                                errMsg.append("small delta: ").append(delta).append(" < ").append(oldLen - len);
                                errMsg.append("\n\tSorter: DELETE " + startRow + "-" + endRow + "\t" + currentSort);
                                errMsg.append("\n\tindices.length\t=\t" + indices.length);
                                append(errMsg, "indices", indices);
                                errMsg.append("\n\treverseIndices.length\t=\t" + reverseIndices.length);
                                append(errMsg, "reverseIndices", reverseIndices);
                                append(errMsg, "newIndices", newIndices);
                                append(errMsg, "newReverse", newReverse);
                                errMsg.append("\n\tstartRow\t=\t" + startRow);
                                errMsg.append("\n\tendRow\t=\t" + endRow);
                                errMsg.append("\n\tdelta\t=\t" + delta);
                                errMsg.append("\n\tlen\t=\t" + len);
                                errMsg.append("\n\toldLen\t=\t" + oldLen);
                                CDebug.error(LOG, new String(errMsg));
                                reallocateIndices();

                                if (sortByColumnImpl(currentSort, ascending)) {
                                    events = Collections.singletonList(new TableModelEvent(this));
                                }

                                newIndices = indices;
                                newReverse = reverseIndices;
                            } else {
                                // Collects the view positions of the deleted model rows and sorts
                                // them ascending so the pass below can skip them in order.
                                // Example: with reverseIndices [3, 0, 2, 1], deleting model rows 1
                                // and 2 gives view positions [0, 2].
                                final int reversedDeletion[] = new int[delta];
                                System.arraycopy(reverseIndices, startRow, reversedDeletion, 0, delta);

                                if (delta > 1) {
                                    Arrays.sort(reversedDeletion);
                                }

                                int skipIndex = reversedDeletion[0]; // row index to be skipped
                                int j = 0; // indices index
                                int k = 1; // reversedDeletion index

                                // Walks the old view order with j, skipping the deleted positions,
                                // and writes the survivors to newIndices[i]. Model rows after the
                                // deleted range move down by delta. Example: indices [1, 3, 2, 0]
                                // with rows 1 and 2 deleted skips views 0 and 2, keeps 3
                                // (renumbered 3 - 2 = 1) and 0, and yields newIndices [1, 0] and
                                // newReverse [1, 0].
                                for (int i = 0; i < len; i++) {
                                    // A loop rather than an if, because deleted rows can sit next
                                    // to each other in the view. Once the list is used up,
                                    // skipIndex becomes -1, which j never equals.
                                    while (j == skipIndex) {
                                        j++;

                                        if (k < reversedDeletion.length) {
                                            skipIndex = reversedDeletion[k++];
                                        } else {
                                            skipIndex = -1;
                                        }
                                    }

                                    // This check and the two below only log an index that would
                                    // fall out of range; the access that follows still runs.
                                    if (j >= indices.length) {
                                        final StringBuilder errMsg = new StringBuilder();
                                        errMsg.append("large indices index(j): " + j);
                                        errMsg.append("\n\tSorter: DELETE " + startRow + "-" + endRow + "\t"
                                                + currentSort);
                                        append(errMsg, "reversedDeletion", reversedDeletion);
                                        append(errMsg, "indices", indices);
                                        append(errMsg, "reverseIndices", reverseIndices);
                                        append(errMsg, "newIndices", newIndices);
                                        append(errMsg, "newReverse", newReverse);
                                        errMsg.append("\n\tstartRow\t=\t" + startRow);
                                        errMsg.append("\n\tendRow\t=\t" + endRow);
                                        errMsg.append("\n\tdelta\t=\t" + delta);
                                        errMsg.append("\n\tlen\t=\t" + len);
                                        errMsg.append("\n\toldLen\t=\t" + oldLen);
                                        errMsg.append("\n\tj\t=\t" + j);
                                        errMsg.append("\n\tk\t=\t" + k);
                                        errMsg.append("\n\tskipIndex\t=\t" + skipIndex);
                                        errMsg.append("\n\ti\t=\t" + i);
                                        CDebug.error(LOG, new String(errMsg));
                                    }

                                    int index = indices[j++];

                                    if (index >= startRow) {
                                        index -= delta;

                                        if (index < 0) {
                                            final StringBuilder errMsg = new StringBuilder();
                                            errMsg.append("negative newReverse index: " + index);
                                            errMsg.append("\n\tSorter: DELETE " + startRow + "-" + endRow + "\t"
                                                    + currentSort);
                                            append(errMsg, "reversedDeletion", reversedDeletion);
                                            append(errMsg, "indices", indices);
                                            append(errMsg, "reverseIndices", reverseIndices);
                                            append(errMsg, "newIndices", newIndices);
                                            append(errMsg, "newReverse", newReverse);
                                            errMsg.append("\n\tstartRow\t=\t" + startRow);
                                            errMsg.append("\n\tendRow\t=\t" + endRow);
                                            errMsg.append("\n\tdelta\t=\t" + delta);
                                            errMsg.append("\n\tlen\t=\t" + len);
                                            errMsg.append("\n\toldLen\t=\t" + oldLen);
                                            errMsg.append("\n\tj\t=\t" + j);
                                            errMsg.append("\n\tk\t=\t" + k);
                                            errMsg.append("\n\tskipIndex\t=\t" + skipIndex);
                                            errMsg.append("\n\ti\t=\t" + i);
                                            CDebug.error(LOG, new String(errMsg));
                                        }
                                    }

                                    if (index >= newReverse.length) {
                                        final StringBuilder errMsg = new StringBuilder();
                                        errMsg.append("large newReverse index: " + index);
                                        errMsg.append("\n\tSorter: DELETE " + startRow + "-" + endRow + "\t"
                                                + currentSort);
                                        append(errMsg, "reversedDeletion", reversedDeletion);
                                        append(errMsg, "indices", indices);
                                        append(errMsg, "reverseIndices", reverseIndices);
                                        append(errMsg, "newIndices", newIndices);
                                        append(errMsg, "newReverse", newReverse);
                                        errMsg.append("\n\tstartRow\t=\t" + startRow);
                                        errMsg.append("\n\tendRow\t=\t" + endRow);
                                        errMsg.append("\n\tdelta\t=\t" + delta);
                                        errMsg.append("\n\tlen\t=\t" + len);
                                        errMsg.append("\n\toldLen\t=\t" + oldLen);
                                        errMsg.append("\n\tj\t=\t" + j);
                                        errMsg.append("\n\tk\t=\t" + k);
                                        errMsg.append("\n\tskipIndex\t=\t" + skipIndex);
                                        errMsg.append("\n\ti\t=\t" + i);
                                        CDebug.error(LOG, new String(errMsg));
                                    }

                                    newIndices[i] = index;
                                    newReverse[index] = i;
                                }
                            }
                        } else {
                            // Without a sort the first len entries are kept as they are.
                            System.arraycopy(indices, 0, newIndices, 0, len);
                            System.arraycopy(reverseIndices, 0, newReverse, 0, len);
                        }
                    }

                    indices = newIndices;
                    reverseIndices = newReverse;
                } else {
                    // The model has more rows than indices even though rows were deleted, so the
                    // mapping is reconciled and re-sorted rather than patched.
                    reallocateIndices();

                    if (currentSort >= 0 && sortByColumnImpl(currentSort, ascending)) {
                        events = Collections.singletonList(new TableModelEvent(this));
                    } else {
                        events = Collections.singletonList(new TableModelEvent(this, startRow, endRow, //
                                TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE));
                    }
                }
            }
        }

        if (events.size() > 0) {
            final Iterator<TableModelEvent> itr = events.iterator();

            while (itr.hasNext()) {
                fireTableChanged(itr.next());
            }
        }
    }

    /**
     * Handle an update of the model rows <code>startRow</code> through <code>endRow</code> in all columns.
     */
    public void rowsUpdated(final int startRow, final int endRow) {
        // Treats the update as touching every column.
        rowsUpdated(startRow, endRow, TableModelEvent.ALL_COLUMNS);
    }

    /**
     * Handle an update of the model rows <code>startRow</code> through <code>endRow</code>, relocating rows whose
     * sort position changed and notifying listeners of the affected view range.
     */
    public void rowsUpdated(final int startRow, final int endRow, final int column) {
        // Without a sort the mapping is only reconciled and the model range is forwarded. With a
        // sort, a change in the row count forces a full re-sort. A single changed row is moved to
        // its new place by binary search and shifting. Several changed rows trigger a full
        // re-sort. The fired event covers the span of view rows that the changed rows occupied
        // before and after.
        TableModelEvent event;

        if (currentSort >= 0) {
            final Logger logger = Logger.getLogger(LOG);
            final boolean debugging = DEBUGGING && logger.isLoggable(Level.INFO);

            synchronized (LOCK) {
                synchronized (model) {
                    final int numRows = model.getRowCount();
                    final int oldLen = indices.length;

                    // When the row count changed, the mapping is rebuilt and re-sorted and a
                    // whole-table event is sent instead of a range.
                    if (numRows > 0) {
                        if (numRows != oldLen) {
                            reallocateIndices();

                            if (currentSort >= 0) {
                                // REVIEW Could reuse the existing indices, instead of sorting again.
                                sortByColumnImpl(currentSort, ascending);
                            }

                            event = new TableModelEvent(this);

                            if (debugging && !checkSorting()) {
                                logger.warning("tableChanged1 broke the sort!");
                            }
                        } else {
                            int lastChangedRow;
                            int max, min;

                            // When startRow exists, the range is clipped to the last row (a
                            // whole-table event ends at Integer.MAX_VALUE) and min and max start
                            // at startRow's view position. When startRow is past the end, the loop
                            // below does not run and the whole view is reported.
                            if (startRow < oldLen) {
                                lastChangedRow = Math.min(numRows - 1, endRow);
                                min = max = reverseRow(startRow);
                            } else {
                                lastChangedRow = startRow - 1;
                                min = 0;
                                max = numRows - 1;
                            }

                            int row = Integer.MIN_VALUE;

                            // Widens min and max to cover the view positions of every changed
                            // model row.
                            for (int i = startRow; i <= lastChangedRow; i++) {
                                // Recalculate for all rows involved in the update
                                if (i >= oldLen) {
                                    final StringBuilder errMsg = new StringBuilder();
                                    errMsg.append("illegal row index: " + i);
                                    errMsg.append("\n\t\tSorter: UPDATE " + startRow + "-" + endRow + "\t"
                                            + currentSort);
                                    append(errMsg, "indices", indices);
                                    append(errMsg, "reverseIndices", reverseIndices);
                                    errMsg.append("\n\t\tstartRow\t=\t" + startRow);
                                    errMsg.append("\n\t\tendRow\t=\t" + endRow);
                                    errMsg.append("\n\t\tlastChangedRow\t=\t" + lastChangedRow);
                                    errMsg.append("\n\t\tnumRows\t=\t" + numRows);
                                    errMsg.append("\n\t\tmin\t=\t" + min);
                                    errMsg.append("\n\t\tmax\t=\t" + max);
                                    errMsg.append("\n\t\trow\t=\t" + row);
                                    CDebug.error(LOG, new String(errMsg));
                                }

                                row = reverseRow(i);

                                // Update the range of rows affected
                                if (row < min) {
                                    min = row;
                                } else if (row > max) {
                                    max = row;
                                }
                            }

                            // min equal to max means one view row changed. increased is true when
                            // the row still sorts at or after its upper neighbour, and decreased
                            // is true when it sorts at or before its lower neighbour. Both true
                            // means the row is already in place. If only decreased is true, the
                            // row must move up; if only increased is true, it must move down.
                            if (min == max && numRows > 0) {
                                final boolean increased = (min == 0 || compare(startRow, sortedRow(min - 1)) >= 0);
                                final boolean decreased = (min == numRows - 1 || compare(startRow, sortedRow(min + 1)) <= 0);

                                if (decreased != increased) {
                                    // Skip computation if data has been changed in such a way that
                                    // the row doesn't need to be relocated.
                                    int[] oldIndices = null;
                                    int[] oldReverse = null;

                                    if (debugging) {
                                        // Keep the current order for comparison.
                                        oldIndices = indices.clone();
                                        oldReverse = reverseIndices.clone();
                                    }

                                    int index;

                                    // Moving up: the new slot is searched in views 0 to min-1, the
                                    // entries from that slot to min-1 shift down one, and the row
                                    // takes the slot. Example: values [10, 20, 30, 40] with the
                                    // last row changed to 15 gives the insertion point 1, and the
                                    // result is [10, 15, 20, 30].
                                    if (decreased) {
                                        index = findInsertionPoint(indices, 0, min - 1, startRow);

                                        if (index < 0) {
                                            index = -(index + 1);
                                        }

                                        System.arraycopy(indices, index, indices, index + 1, min - index);
                                    } else {
                                        // Moving down: the search covers views min+1 to the end.
                                        // Example: values [10, 20, 30, 40] with the first row
                                        // changed to 35 gives the insertion point 3.
                                        index = findInsertionPoint(indices, min + 1, oldLen - 1, startRow);

                                        if (index < 0) {
                                            index = -(index + 1);
                                        }

                                        // The entries between min+1 and the slot before the
                                        // insertion point shift up one to fill the row's old slot,
                                        // so the row lands one position before the insertion
                                        // point. In the example, 3 becomes 2, and the result is
                                        // [20, 30, 35, 40].
                                        --index;

                                        // The checks below only log the arraycopy arguments that
                                        // would be out of range; the copy still runs.
                                        if (min < 0) {
                                            CDebug.error(LOG, "negative dest index: " + min);
                                        }

                                        if (min + 1 < 0) {
                                            CDebug.error(LOG, "negative source index: " + (min + 1));
                                        }

                                        if (index - min < 0) {
                                            CDebug.error(LOG, "negative length: " + (index - min));
                                        }

                                        if (min + 1 + (index - min) > oldLen) {
                                            CDebug.error(LOG, "length > src length: " + (min + 1 + (index - min)));
                                        }

                                        if (min + (index - min) > oldLen) {
                                            CDebug.error(LOG, "length > dest length: " + (min + (index - min)));
                                        }

                                        // Shift rows downward
                                        System.arraycopy(indices, min + 1, indices, min, index - min);
                                    }

                                    indices[index] = startRow;

                                    int lowT, highT;

                                    // Only the views between the old and new positions changed, so
                                    // only their reverse entries are rewritten.
                                    if (index < min) {
                                        lowT = index;
                                        highT = min;
                                    } else {
                                        lowT = min;
                                        highT = index;
                                    }

                                    // Update reverse indices
                                    for (int i = lowT; i <= highT; i++) {
                                        reverseIndices[indices[i]] = i;
                                    }

                                    // Widens the reported range to include the row's new position.
                                    row = reverseRow(startRow);

                                    // Update the range of rows affected
                                    if (row < min) {
                                        min = row;
                                    } else if (row > max) {
                                        max = row;
                                    }

                                    // In debug mode a bad result is undone by restoring the saved
                                    // arrays and doing a full sort, and both orders are logged.
                                    if (debugging && !checkSorting()) {
                                        // This should never fail
                                        logger.warning("attempt to skip broke the sort! " + decreased + " != "
                                                + increased);
                                        int badIndices[] = indices;
                                        indices = oldIndices;
                                        reverseIndices = oldReverse;
                                        sort(currentSort);
                                        logger.warning("bad:\t\t" + Arrays.toString(badIndices));
                                        logger.warning("new:\t\t" + Arrays.toString(indices));
                                    }
                                }
                            } else {
                                // Several rows changed, so the table is fully re-sorted and the
                                // range is widened to cover the new positions of the changed rows.
                                if (sortByColumnImpl(currentSort, ascending)) {
                                    // Verify the resort
                                    if (debugging && !checkSorting()) {
                                        logger.warning("forced sort broke the sort!");
                                    }

                                    for (int i = startRow; i <= lastChangedRow; i++) {
                                        // Recalculate for all changed rows
                                        row = reverseRow(i);

                                        // Update the range of rows affected
                                        if (row < min) {
                                            min = row;
                                        } else if (row > max) {
                                            max = row;
                                        }
                                    }

                                    if (debugging) {
                                        logger.info("\t" + min + "-" + max);
                                    }
                                }
                            }

                            // A single view row can name the updated column. A span of rows is
                            // reported for all columns, because rows inside it moved.
                            int eventColumn;

                            if (min == max) {
                                eventColumn = column;
                            } else {
                                eventColumn = TableModelEvent.ALL_COLUMNS;
                            }

                            // Clamps the range to the existing rows before building the event.
                            if (min < 0) {
                                min = 0;
                            }

                            if (max >= numRows) {
                                max = numRows - 1;
                            }

                            event = new TableModelEvent(this, min, max, eventColumn);
                        }
                    } else if (oldLen > 0) {
                        event = new TableModelEvent(this);
                        // The model is empty, so shrink the indices to match
                        reallocateIndices();

                        if (debugging && !checkSorting()) {
                            logger.warning("tableChanged4 broke the sort!");
                        }
                    } else {
                        // Both the model and the mapping are empty, so the range is forwarded as
                        // it came.
                        event = new TableModelEvent(this, startRow, endRow);
                    }
                }
            }
        } else {
            // Without a sort the mapping is only reconciled with the row count.
            reallocateIndices();
            event = new TableModelEvent(this, startRow, endRow);
        }

        // Fired after the monitors are released, for the same reason as in rowsInserted.
        fireTableChanged(event);
    }

    /**
     * Set the comparator for the specified column.
     */
    public void setComparator(final int column, final Comparator<?> comparator) {
        // Same as setColumnComparator, with the arguments in the other order.
        setColumnComparator(comparator, column);
    }

    /**
     * Get the comparator for the specified column.
     */
    public Comparator<?> getComparator(final int column) {
        // Returns null for a column without a comparator and throws for a column past the end of
        // the array.
        return comparators[column];
    }

    /**
     * Sort this table's rows on a specified column.
     */
    protected void sort(final int col) {
        // checkModel runs first so the arrays match the model's row count before sorting. A
        // sortable column becomes the primary key: its old priority entry is removed, the list
        // shifts right by one, and the column goes first. Example: [1, 3, 0, -1] sorted by 0
        // becomes [0, 1, 3, -1]. If the column was not listed, the shift drops the last entry.
        synchronized (LOCK) {
            checkModel();
            final int oldColumn = currentSort;

            if (isColumnSortable(col)) {
                currentSort = col;

                if (columnOrder[0] != currentSort) {
                    for (int index = 0; index < columnOrder.length; index++) {
                        if (columnOrder[index] < 0) {
                            index = columnOrder.length;
                        } else if (currentSort == columnOrder[index]) {
                            /* Shift everything over by one. */
                            System.arraycopy(columnOrder, index + 1, columnOrder, index, columnOrder.length - index - 1);
                            columnOrder[columnOrder.length - 1] = -1;
                            index = columnOrder.length;
                        }
                    }

                    System.arraycopy(columnOrder, 0, columnOrder, 1, columnOrder.length - 1);
                    columnOrder[0] = currentSort;
                }

                // Only the primary column takes the current direction; the other keys keep their
                // own.
                columnDirections[col] = ascending;

                synchronized (model) {
                    // shuttlesort reads from a copy and writes into indices, and the model is
                    // locked so values cannot change during the sort. Because the merge is stable
                    // and starts from the current view order, rows that compare equal keep their
                    // previous order.
                    shuttlesort(indices.clone(), indices, 0, indices.length);
                }

                // The reverse mapping is rebuilt from the finished order.
                for (int i = 0; i < indices.length; i++) {
                    // NOTE relies on updating indices in order to be correct
                    reverseIndices[indices[i]] = i;
                }
            } else {
                // A column without a comparator clears the sort column but leaves the current row
                // order unchanged.
                currentSort = -1;
            }

            // Listeners hear about the column change only after the reorder is complete.
            if (currentSort != oldColumn && changeSupport != null) {
                changeSupport.firePropertyChange(SORT_COLUMN_PROPERTY, oldColumn, currentSort);
            }
        }
    }

    /**
     * A merge sort that shuttles values between the two arrays. It requires twice the space of an in-place algorithm
     * and makes NlogN assigments. The number of compares appears to vary between N-1 and NlogN depending on the
     * initial order; unlike qsort, it is stable.
     */
    protected void shuttlesort(final int from[], final int to[], final int low, final int high) {
        // The roles of the two arrays swap at each level: the halves are sorted into from by
        // recursing with the arrays swapped, then merged into to. Both arrays must therefore start
        // with the same contents over the range, which is why sort passes a clone. Ranges under
        // two elements are already equal in both arrays.
        if (high - low < 2) {
            return;
        }

        // An unsigned shift keeps the midpoint correct even if low + high overflows int.
        final int middle = (low + high) >>> 1;
        shuttlesort(to, from, low, middle);
        shuttlesort(to, from, middle, high);

        int p = low;
        int q = middle;

        /*
         * This is an optional short-cut; at each recursive call, check to see if the elements in this sub-array are
         * already ordered. If so, no further comparisons are needed; the sub-array can just be copied. If the
         * comparison of the last element of the first half and the first element of the second half is such that the
         * first happens before the last, then the two halves of the sub-array can be concatenated in that order without
         * ever inspecting the contents.
         */
        if (high - low >= 4 && compare(from[middle - 1], from[middle]) <= 0) {
            for (int i = low; i < high; i++) {
                to[i] = from[i];
            }
        } else {
            for (int i = low; i < high; i++) {
                // The right-hand element is taken only when it is strictly smaller or the left
                // half is used up, so equal rows keep left-before-right order and the sort is
                // stable.
                if (q < high && (p >= middle || compare(from[p], from[q]) > 0)) {
                    to[i] = from[q++];
                } else {
                    to[i] = from[p++];
                }
            }
        }
    }

    /**
     * Get the value for a specified cell in the table.
     */
    @Override
    public Object getValueAt(final int aRow, final int aColumn) {
        // checkModel re-syncs the mapping first. A row outside the view returns null instead of
        // throwing.
        synchronized (LOCK) {
            checkModel();

            if (aRow < 0 || aRow >= indices.length) {
                return null;
            }

            return model.getValueAt(sortedRow(aRow), aColumn);
        }
    }

    /**
     * Set the value for a specified cell in the table.
     */
    @Override
    public void setValueAt(final Object aValue, final int aRow, final int aColumn) {
        synchronized (LOCK) {
            checkModel();
            // Writes through to the model row shown at aRow. The model's own event then comes back
            // through tableChanged.
            model.setValueAt(aValue, sortedRow(aRow), aColumn);
        }
    }

    /**
     * Get the column number being used to sort records, or -1 if the records are unsorted.
     */
    public int getSortingColumn() {
        return currentSort;
    }

    /**
     * Reusing the current column flips the direction, and a new column keeps the current one.
     * Example: sorted ascending on column 2, a call with 2 sorts descending, and a call with 4
     * sorts column 4 ascending.
     */
    public void sortByColumn(final int column) {
        boolean order = ascending;

        if (currentSort == column) {
            order = !order;
        }

        sortByColumn(column, order);
    }

    /**
     * Order the rows by the specified column.
     * 
     * @param column
     *                The model column to sort.
     * @param sortAscending
     *                True for ascending, false for descending sort order.
     */
    public void sortByColumn(final int column, final boolean sortAscending) {
        // Listeners are told about rows 0 to the last row only when the column was sortable and a
        // sort actually took place.
        if (sortByColumnImpl(column, sortAscending)) {
            fireTableChanged(new TableModelEvent(this, 0, getRowCount() - 1));
        }
    }

    public int getCurrentColumn() {
        return currentSort;
    }

    /**
     * Returns null when nothing is sorted or there is no model.
     */
    public final String getSortingColumnName() {
        String name = null;

        if (currentSort >= 0 && model != null) {
            name = model.getColumnName(currentSort);
        }

        return name;
    }

    public boolean isAscending() {
        return ascending;
    }

    /**
     * Change the sort order of the current column.
     * 
     * @param sortOrder
     *                True for ascending, false for descending sort order.
     */
    public void setAscending(final boolean sortOrder) {
        // A re-sort happens only when there are rows, columns and a sort column. The field is then
        // set in every case, so the direction also applies to the next sort. When no re-sort
        // happens, it changes without a SORT_DIRECTION_PROPERTY event.
        if (getRowCount() > 0 && getColumnCount() > 0 && currentSort >= 0) {
            // sortByColumn updates the field, fires SORT_DIRECTION_PROPERTY on a change and
            // fires a table event after re-sorting.
            sortByColumn(currentSort, sortOrder);
        }

        ascending = sortOrder;
    }

    @Override
    public int getRowCount() {
        // Reports zero rows, and below zero columns, when no model is set.
        return (model == null) ? 0 : model.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return (model == null) ? 0 : model.getColumnCount();
    }

    @Override
    public String getColumnName(final int aColumn) {
        // These pass-through column queries require a model to be set.
        return model.getColumnName(aColumn);
    }

    @Override
    public Class<?> getColumnClass(final int aColumn) {
        return model.getColumnClass(aColumn);
    }

    @Override
    public boolean isCellEditable(final int row, final int column) {
        // Translates the view row before asking the model.
        return model.isCellEditable(sortedRow(row), column);
    }

    public boolean isColumnSortable(final int column) {
        // A column is sortable only if it exists in the model and has a non-null comparator.
        return (column >= 0 && column < getColumnCount()) && comparators != null && column < comparators.length
                && comparators[column] != null;
    }

    /**
     * This method is called when the underlying model generates an event. The TableModelEvent is examined and either a
     * modelStructureChanged, rowsInserted, rowsDeleted, rowsUpdated, or constructor method is called accordingly.
     */
    @Override
    public void tableChanged(final TableModelEvent e) {
        // Debug mode keeps copies of the arrays before handling the event so a broken result can
        // be compared with them and undone.
        final Logger logger = Logger.getLogger(LOG);
        final boolean debugging = DEBUGGING && logger.isLoggable(Level.INFO);
        int goodIndices[] = null;
        int goodReverse[] = null;

        if (debugging) {
            // Store what I believe to be the correct order
            goodIndices = indices.clone();
            goodReverse = reverseIndices.clone();
        }

        List<TableModelEvent> events = null;
        final int type = e.getType();
        int startRow = e.getFirstRow();
        int endRow = e.getLastRow();

        if (debugging) {
            logger.info("tableChanged " + e.getType() + ", " + e.getFirstRow() + "-" + e.getLastRow() + ", "
                    + e.getColumn() + "\t" + currentSort);
        }

        if (type == TableModelEvent.UPDATE) {
            // HEADER_ROW and ALL_COLUMNS are both -1, so this matches a structure change. No
            // return follows, so the original event is also forwarded below.
            if (startRow == -1 && endRow == -1 && e.getColumn() == -1) {
                modelStructureChanged();
            } else {
                // Other updates, including whole-table changes that end at Integer.MAX_VALUE, go
                // to rowsUpdated with the range in ascending order. That method fires its own
                // event, hence the early return.
                if (endRow < startRow) {
                    // Swap the rows.
                    final int tmp = startRow;
                    startRow = endRow;
                    endRow = tmp;
                }

                rowsUpdated(startRow, endRow);

                return; // Do not create two events!
            }
        } else if (startRow > -1) {
            // ALL_COLUMNS marks a change to whole rows; any other column value marks a column
            // inserted or deleted.
            if (e.getColumn() == -1) {
                if (endRow < startRow) {
                    // Swap the rows.
                    final int tmp = startRow;
                    startRow = endRow;
                    endRow = tmp;
                }

                synchronized (LOCK) {
                    synchronized (model) {
                        final int len = model.getRowCount();
                        final int oldLen = indices.length;

                        // If the row count still matches the mapping, there is nothing to adjust,
                        // and the event is not forwarded.
                        if (len == oldLen) {
                            return;
                        } else if (type == TableModelEvent.DELETE && oldLen >= len) {
                            rowsDeleted(startRow, endRow);

                            return; // No point duplicating effort; rowsDeleted handles everything
                        } else if (type == TableModelEvent.INSERT && len >= oldLen) {
                            rowsInserted(startRow, endRow);

                            return; // No point duplicating effort; rowsInserted handles everything
                        } else {
                            // The event type does not fit the change in row count, so the mapping
                            // is rebuilt and re-sorted. A successful re-sort is sent as a
                            // whole-table change; otherwise the model's event is forwarded.
                            reallocateIndices();

                            if (currentSort >= 0 && sortByColumnImpl(currentSort, ascending)) {
                                events = Collections.singletonList(new TableModelEvent(this));
                            } else {
                                events = Collections.singletonList(e);
                            }
                        }
                    }
                }
            } else {
                if (type == TableModelEvent.DELETE) {
                    // A deleted column is removed from the priority list, and its comparator and
                    // direction slots are cut out. After col++, col is the index just past the
                    // removed column. Example: with four comparators and column 1 deleted, entries
                    // 0 and then 2 to 3 are copied into a three-entry array.
                    int col = e.getColumn();

                    for (int index = 0; index < columnOrder.length; index++) {
                        if (columnOrder[index] < 0) {
                            index = columnOrder.length;
                        } else if (col == columnOrder[index]) {
                            /* Shift everything over by one. */
                            System.arraycopy(columnOrder, index + 1, columnOrder, index, columnOrder.length - index - 1);
                            columnOrder[columnOrder.length - 1] = -1;
                            index = columnOrder.length;
                        }
                    }

                    Comparator<?> tmp[] = new Comparator[this.comparators.length - 1];
                    System.arraycopy(this.comparators, 0, tmp, 0, col++);
                    System.arraycopy(this.comparators, col, tmp, col - 1, this.comparators.length - col);
                    this.comparators = tmp;
                    boolean tmpBool[] = new boolean[columnDirections.length - 1];
                    System.arraycopy(columnDirections, 0, tmpBool, 0, col - 1);
                    System.arraycopy(columnDirections, col, tmpBool, col - 1, columnDirections.length - col);
                    columnDirections = tmpBool;
                } else {
                    // An inserted column gets a null comparator and a false direction at its
                    // index, with later entries moving up one. columnOrder gains one -1 slot at
                    // the end, and its existing entries keep their numbers.
                    int col = e.getColumn();

                    Comparator<?> tmp[] = new Comparator[this.comparators.length + 1];
                    System.arraycopy(this.comparators, 0, tmp, 0, col);
                    col++;
                    System.arraycopy(this.comparators, col - 1, tmp, col, this.comparators.length - col + 1);
                    this.comparators = tmp;
                    int tmpInt[] = new int[columnOrder.length + 1];
                    System.arraycopy(columnOrder, 0, tmpInt, 0, columnOrder.length);
                    Arrays.fill(tmpInt, columnOrder.length, tmpInt.length, -1);
                    columnOrder = tmpInt;
                    columnOrder[columnOrder.length - 1] = -1;
                    boolean tmpBool[] = new boolean[columnDirections.length + 1];
                    System.arraycopy(columnDirections, 0, tmpBool, 0, col - 1);
                    System.arraycopy(columnDirections, col - 1, tmpBool, col, columnDirections.length - col + 1);
                    columnDirections = tmpBool;
                }
            }
        }

        // Unless one of the branches built replacement events, the model's own event is forwarded
        // as it is.
        if (events == null || events.isEmpty()) {
            events = Collections.singletonList(e);
        }

        if (events.size() == 1) {
            fireTableChanged(events.get(0));
        } else {
            final Iterator<TableModelEvent> itr = events.iterator();

            while (itr.hasNext()) {
                fireTableChanged(itr.next());
            }
        }

        // When debug logging finds a broken order, the arrays saved before the event are restored,
        // reconciled and sorted from scratch. The broken and repaired arrays are then logged along
        // with the positions where they differ.
        if (debugging && !checkSorting()) {
            logger.warning("tableChanged broke the sort!");
            final int badIndices[] = indices;
            final int badReverse[] = reverseIndices;
            indices = goodIndices;
            reverseIndices = goodReverse;
            reallocateIndices();
            sort(currentSort);
            logger.warning("original:\t" + Arrays.toString(goodIndices));
            logger.warning("mangled:\t" + Arrays.toString(badIndices));
            logger.warning("now:\t\t" + Arrays.toString(indices));
            logger.warning("Roriginal:\t" + Arrays.toString(goodReverse));
            logger.warning("Rmangled:\t" + Arrays.toString(badReverse));
            logger.warning("Rnow:\t\t" + Arrays.toString(reverseIndices));
            final StringBuilder msg = new StringBuilder(indices.length * (indices.length / 10));

            for (int i = 0; i < indices.length; i++) {
                if (i < badIndices.length && badIndices[i] != indices[i]) {
                    msg.append(i);
                }
            }

            if (msg.length() > 0) {
                logger.warning(msg.toString());
            }

            if (!Arrays.equals(badIndices, indices)) {
                logger.warning("indices were not sorted correctly");
            }

            if (!Arrays.equals(badReverse, reverseIndices)) {
                logger.warning("reverseIndices were not sorted correctly");
            }
        }
    }

    /**
     * Append the contents of an array to a string builder.
     * 
     * @param buf
     *                The string builder containing an error message.
     * @param arrayName
     *                The name of the array to append to the string buffer.
     * @param array
     *                The array to be appended.
     */
    private static void append(final StringBuilder buf, final String arrayName, final int array[]) {
        // Produces a tab-separated line such as "name = [1, 2, 3]", or "<null>" or "<empty>" for a
        // missing or empty array.
        buf.append("\n\t").append(arrayName).append("\t=\t");

        if (array == null) {
            buf.append("<null>");
        } else if (array.length == 0) {
            buf.append("<empty>");
        } else {
            buf.append('[');
            for (int i = 0; i < array.length - 1; i++) {
                buf.append(array[i]).append(", ");
            }

            buf.append(array[array.length - 1]).append(']');
        }
    }

    @Override
    public void addPropertyChangeListener(final PropertyChangeListener l) {
        // The support object is created on the first registration. The fire sites check for null,
        // so no property events are built before a listener exists.
        if (changeSupport == null) {
            changeSupport = new SwingPropertyChangeSupport(this);
        }

        changeSupport.addPropertyChangeListener(l);
    }

    public void addPropertyChangeListener(final String s, final PropertyChangeListener l) {
        if (changeSupport == null) {
            changeSupport = new SwingPropertyChangeSupport(this);
        }

        changeSupport.addPropertyChangeListener(s, l);
    }

    @Override
    public void removePropertyChangeListener(final PropertyChangeListener l) {
        if (changeSupport != null) {
            changeSupport.removePropertyChangeListener(l);
        }
    }

    public void removePropertyChangeListener(final String s, final PropertyChangeListener l) {
        if (changeSupport != null) {
            changeSupport.removePropertyChangeListener(s, l);
        }
    }

    /**
     * Return the name of the node that is used by this object for saving preferences.
     * 
     * @return The name of the preferences node that this object uses.
     */
    @Override
    public String getKey() {
        // The raw node name. init and save pass it through CUtils.escapePreferenceNode before
        // using it.
        return "sort";
    }

    /**
     * Initialize this object from values in the preferences object, which is either the node named by getKey or its
     * parent.
     * 
     * @param prefs
     *                The preferences object for this object.
     * @return True if the preferences were found and the object has been initialized; false otherwise.
     */
    @Override
    public boolean init(Preferences prefs) {
        // prefs may already be the sorter's node (when its name equals the escaped key) or its
        // parent. For a parent, the child node is used if it exists. A missing node or a
        // BackingStoreException makes the method return false without restoring anything.
        boolean inited = true;
        final String key = CUtils.escapePreferenceNode(getKey());

        if (!key.equals(prefs.name())) {
            try {
                if (prefs.nodeExists(key)) {
                    prefs = prefs.node(key);
                } else {
                    inited = false;
                }
            } catch (final BackingStoreException err) {
                inited = false;
            }
        }

        if (inited && key.equals(prefs.name())) {
            // The current format stores columnOrder and columnDirections as space-separated lists.
            // When columnOrder is absent, the single-column keys "column" and "ascending" are read
            // instead.
            String value = prefs.get("columnOrder", null);

            if (value == null) {
                // Fall back to the older single-column preference keys.
                final int column = prefs.getInt("column", -1);

                if (column != -1) {
                    sortByColumn(column, prefs.getBoolean("ascending", false));
                    inited = true;
                }
            } else {
                // Fields are parsed into the priority slots one by one. A field that is not a
                // number leaves that slot's existing value, fields beyond the array are ignored,
                // and unfilled slots become -1. Example: "2 0" with four slots gives [2, 0, -1,
                // -1].
                String fields[] = value.split("\\s+");
                int i = 0;

                while (i < fields.length && i < columnOrder.length) {
                    try {
                        final int col = Integer.parseInt(fields[i]);
                        columnOrder[i] = col;
                    } catch (final NumberFormatException err) {
                    }

                    i++;
                }

                if (i < columnOrder.length) {
                    Arrays.fill(columnOrder, i, columnOrder.length, -1);
                }

                value = prefs.get("columnDirections", null);
                i = 0;

                // A field counts as ascending only if it equals "true" ignoring case. A missing
                // value or any other text leaves the direction false.
                if (value != null) {
                    fields = value.split("\\s+");

                    while (i < fields.length && i < columnDirections.length) {
                        columnDirections[i] = "true".equalsIgnoreCase(fields[i]);
                        i++;
                    }
                }

                if (i < columnDirections.length) {
                    Arrays.fill(columnDirections, i, columnDirections.length, false);
                }

                // The restored primary column is sorted with its stored direction. A column number
                // outside the directions array is logged with both arrays, and ascending order is
                // used instead.
                if (columnOrder.length > 0 && columnOrder[0] >= 0) {
                    final int col = columnOrder[0];
                    final boolean ascend;

                    if (col >= 0 && col < columnDirections.length) {
                        ascend = columnDirections[col];
                    } else {
                        // The capacity is only a size hint for the message.
                        final StringBuilder errMsg = new StringBuilder(87 //
                                + columnDirections.length * 7 + 18 + columnOrder.length * 4);
                        errMsg.append("Invalid index for columnDirections array: ");
                        errMsg.append(col);
                        append(errMsg, "columnOrder", columnOrder);
                        errMsg.append("\n\tcolumnDirections\t=\t");

                        if (columnDirections.length == 0) {
                            errMsg.append("<empty>");
                        } else {
                            errMsg.append('[');
                            for (int j = 0; j < columnDirections.length - 1; j++) {
                                errMsg.append(columnDirections[j]).append(", ");
                            }

                            errMsg.append(columnDirections[columnDirections.length - 1]).append(']');
                        }

                        CDebug.error(LOG, new String(errMsg));
                        ascend = true;
                    }

                    sortByColumn(col, ascend);
                    inited = true;
                }
            }
        }

        return inited;
    }

    /**
     * Save this object's values to the preferences object, writing only values that have changed.
     */
    @Override
    public void save(Preferences prefs) {
        // Writes to the escaped "sort" child unless prefs already is that node. The priority is
        // written up to its first -1 and the directions for every column. Each key is written only
        // when its value differs from the stored one, so unchanged state makes no writes to the
        // store.
        final String key = CUtils.escapePreferenceNode(getKey());

        if (!key.equals(prefs.name())) {
            prefs = prefs.node(key);
        }

        StringBuilder str = new StringBuilder(getColumnCount() * 3);

        for (int i = 0; i < columnOrder.length && columnOrder[i] >= 0; i++) {
            str.append(columnOrder[i]).append(' ');
        }

        if (str.length() > 0) {
            str.deleteCharAt(str.length() - 1);
        }

        String value = prefs.get("columnOrder", null);

        // When no columnOrder has been stored yet, the older single-column key is removed so init
        // reads only the current format from now on. "ascending" is handled the same way below.
        if (value == null) {
            prefs.remove("column");
        }

        String newValue = str.toString();

        if (!newValue.equals(value)) {
            prefs.put("columnOrder", newValue);
        }

        str = new StringBuilder(getColumnCount() * 6);

        for (int i = 0; i < columnDirections.length; i++) {
            str.append(columnDirections[i]).append(' ');
        }

        if (str.length() > 0) {
            str.deleteCharAt(str.length() - 1);
        }

        value = prefs.get("columnDirections", null);

        if (value == null) {
            prefs.remove("ascending");
        }

        newValue = str.toString();

        if (!newValue.equals(value)) {
            prefs.put("columnDirections", newValue);
        }
    }

    /**
     * Implementation of sortByColumn.
     * 
     * @param column
     *                The model column to sort.
     * @param order
     *                True to sort in ascending order, false for descending.
     * @return True if the table was resorted, false otherwise.
     */
    protected boolean sortByColumnImpl(final int column, final boolean order) {
        // Returns false and changes nothing when the column has no comparator. Otherwise it
        // records the direction and fires SORT_DIRECTION_PROPERTY on a change, notes the model
        // rows behind the current selection, sorts, and selects those rows at their new view
        // positions. Example: views 2 and 5 are selected, so sortedRow of each is kept, and after
        // the sort reverseRow of those model rows is selected.
        final boolean sorted = isColumnSortable(column);

        if (sorted) {
            final boolean oldOrder = ascending;

            if (oldOrder != order) {
                ascending = order;

                if (changeSupport != null) {
                    changeSupport.firePropertyChange(SORT_DIRECTION_PROPERTY, Boolean.valueOf(oldOrder),
                            Boolean.valueOf(ascending));
                }
            }

            final int rows[];
            final int numSelectedRows;
            final int numRows = getRowCount();

            if (selectionModel != null) {
                int iMin = selectionModel.getMinSelectionIndex();
                int iMax = selectionModel.getMaxSelectionIndex();

                // Swaps the bounds if they arrive in reverse; an empty selection reports -1 for
                // both, which the check below rejects.
                if (iMax < iMin) {
                    int tmp = iMax;
                    iMax = iMin;
                    iMin = tmp;
                }

                // Clips the selection to the rows that exist.
                if (numRows <= iMax) {
                    iMax = numRows - 1;
                }

                if (iMin >= 0 && iMax >= 0 && numRows > iMin) {
                    rows = new int[1 + (iMax - iMin)];
                    int n = 0;

                    // Only indices that are actually selected inside the span are recorded, so n
                    // can be smaller than the array length.
                    for (int i = iMin; i <= iMax; i++) {
                        if (selectionModel.isSelectedIndex(i)) {
                            rows[n++] = sortedRow(i);
                        }
                    }

                    numSelectedRows = n;
                } else {
                    rows = null;
                    numSelectedRows = 0;
                }
            } else {
                rows = null;
                numSelectedRows = 0;
            }

            sort(column);

            if (selectionModel != null && numSelectedRows > 0 && rows != null && rows.length > 0) {
                // Marking the selection as adjusting groups the clear and the re-selections into
                // one change for listeners.
                selectionModel.setValueIsAdjusting(true);
                selectionModel.clearSelection();

                // When every row was selected, one interval restores the whole selection.
                if (numSelectedRows >= getRowCount()) {
                    selectionModel.addSelectionInterval(0, getRowCount() - 1);
                } else {
                    for (int i = 0; i < numSelectedRows && i < rows.length; i++) {
                        int selRow = rows[i];

                        if (selRow >= 0 && selRow < numRows) {
                            selRow = reverseRow(selRow);
                            selectionModel.addSelectionInterval(selRow, selRow);
                        }
                    }
                }

                selectionModel.setValueIsAdjusting(false);
            }
        }

        return sorted;
    }

    /**
     * Check that this sorter's indices match the row count of the underlying model, and if not, reset the model.
     */
    public void checkModel() {
        // A length mismatch is fixed by running setModel again, which re-registers the listener,
        // resizes the arrays and re-sorts. That re-sort calls checkModel again, but the lengths
        // match by then, so the recursion stops.
        synchronized (LOCK) {
            final int ind = indices.length;
            final int rows = model.getRowCount();

            if (ind != rows) {
                CDebug.warn(LOG, "Sorter not informed of a change in model.");
                setModel(model);
            }
        }
    }

    /**
     * Verify that our indices are arranged in order.
     * 
     * @return True if the indices are in correct order; false if they are broken.
     */
    private boolean checkSorting() {
        // Confirms that each adjacent pair of view rows compares less than or equal, and that the
        // two arrays are inverses of each other in both directions. Arrays of different lengths
        // fail at once; empty arrays pass.
        boolean value = false;

        if (reverseIndices.length == indices.length) {
            final int len = indices.length;
            value = true;
            for (int i = 0; i < len && value; i++) {
                if (i < len - 1) {
                    value = (compare(indices[i], indices[i + 1]) <= 0);

                    if (!value) {
                        Logger.getLogger(LOG).warning("broke sort: " + i + ": " + compare(indices[i], indices[i + 1]));
                    }
                }

                if (value) {
                    value = (reverseIndices[indices[i]] == i);

                    if (!value) {
                        Logger.getLogger(LOG).warning("broke reversal: " + reverseIndices[indices[i]] + " != " + i);
                    }

                    value = (indices[reverseIndices[i]] == i);

                    if (!value) {
                        Logger.getLogger(LOG).warning("broke reverseIndices: " + indices[reverseIndices[i]] + " != " + i);
                    }
                }
            }
        }

        return value;
    }

    /**
     * Turns a range of model rows into the view rows they occupy, sorts those view rows, and emits
     * one event per contiguous run. Example: model rows 2 to 4 at views 7, 1 and 8 give events for
     * 1 to 1 and 7 to 8.
     */
    private List<TableModelEvent> createEvents(int start, int end, final int type) {
        final List<TableModelEvent> events = new LinkedList<TableModelEvent>();

        if (end < start) {
            final int tmp = start;
            start = end;
            end = tmp;
        }

        // Preliminary sanity checks
        end = Math.min(reverseIndices.length - 1, end);
        start = Math.max(0, start);
        final int rows[] = new int[end - start + 1];
        if (!CDebug.ASSERT(LOG, rows.length != 0, "Zero rows in createEvents.")) {
            CDebug.error(LOG, start + " - " + end, new Exception("Stack Trace"));
        }
        int j = 0;

        for (int i = start; i <= end; i++) {
            // Each row is checked by mapping it to the view and back; a mismatch is only logged.
            rows[j++] = reverseRow(i);
            final int sortedRow = sortedRow(rows[j - 1]);

            if (i != sortedRow) {
                // We don't allow this case
                final StringBuilder errMsg = new StringBuilder();
                errMsg.append(i).append(" != ").append(sortedRow).append(" in createEvents.");
                errMsg.append("\n\tindices.length\t=\t" + indices.length);
                append(errMsg, "indices", indices);
                errMsg.append("\n\treverseIndices.length\t=\t" + reverseIndices.length);
                append(errMsg, "reverseIndices", reverseIndices);
                errMsg.append("\n\tstart\t=\t" + start);
                errMsg.append("\n\tend\t=\t" + end);
                errMsg.append("\n\type\t=\t" + type);
                errMsg.append("\n\ti\t=\t" + i);
                errMsg.append("\n\tj\t=\t" + j);
                errMsg.append("\n\tevents\t=\t" + events);
                CDebug.error(LOG, new String(errMsg), new Exception("Stack Trace"));
            }
        }

        Arrays.sort(rows);
        // -1 marks that no run has started yet.
        end = -1;
        start = -1;

        for (final int nextRow : rows) {
            if (start < 0) {
                end = nextRow;
                start = nextRow;
            } else if (nextRow == end + 1) {
                end = nextRow;
            } else {
                events.add(new TableModelEvent(this, start, end, TableModelEvent.ALL_COLUMNS, type));
                end = nextRow;
                start = nextRow;
            }
        }

        // Emits the last open run; an empty row list produces no events.
        if (start >= 0) {
            events.add(new TableModelEvent(this, start, end, TableModelEvent.ALL_COLUMNS, type));
        }

        return events;
    }

    /**
     * Binary-searches the view positions low to high of indexArray for the model row row, using
     * one value cache for row's values across all comparisons. Returns the matching position, or
     * -(p + 1) for insertion point p, the same encoding as Arrays.binarySearch. Example: with
     * values [10, 20, 30] and a row value of 25, low ends at 2 and the result is -3.
     */
    private int findInsertionPoint(final int indexArray[], int low, int high, final int row) {
        final Object columnValues[] = new Object[columnOrder.length];

        while (low <= high) {
            final int mid = (low + high) >>> 1;
            final int cmp = compare(indexArray[mid], row, columnValues);

            if (cmp < 0) {
                low = mid + 1;
            } else if (cmp > 0) {
                high = mid - 1;
            } else {
                return mid; // key found
            }
        }

        return -(low + 1); // key not found
    }

    /**
     * Get the table sorter associated with the table.
     * 
     * @param t
     *                The Table to interrogate
     * @return The table sorter associated with the table or null.
     */
    public static TableSorter getTableSorter(final JTable t) {
        // Prefers the sorter a MultiListTable reports, and otherwise uses the table's model if it
        // is a TableSorter. Returns null for a null table or when neither source yields one.
        TableSorter sorter = null;

        if (t instanceof MultiListTable) {
            sorter = ((MultiListTable) t).getSorter();
        }

        if (sorter == null && t != null) {
            final TableModel model = t.getModel();

            if (model instanceof TableSorter) {
                sorter = (TableSorter) model;
            }
        }

        return sorter;
    }
}
