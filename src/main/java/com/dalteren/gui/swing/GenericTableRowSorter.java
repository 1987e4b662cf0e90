package com.dalteren.gui.swing;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableModel;

/**
 * A enhanced row sorter for use in sorting associated TableModels
 */
public class GenericTableRowSorter<M extends TableModel> extends DWTableRowSorter<M> {
	
	/**
	 * Stateless, so one instance is shared by all sorters. A null cell throws
	 * NullPointerException.
	 */
	private static final ComparableComparator COMPARABLE_COMPARATOR	= new ComparableComparator();
	
	protected ArrayList<ColumnDef> columnDefs = new ArrayList<ColumnDef>(10);

	/**
	 * Creates a sorter for the given model that re-sorts on updates.
	 * @param tm the model to sort
	 */
	public GenericTableRowSorter(M tm) {
		super(tm);
		// Updated rows are re-sorted instead of keeping their position.
		this.setSortsOnUpdates(true);
	}
	
	public void rowsInserted(int firstRow, int lastRow) {
		super.rowsInserted(firstRow, lastRow);
	}
	
	public void rowsUpdated(int firstRow, int lastRow) {
		int rowsInModel = this.getModelRowCount();
		if (rowsInModel > 0) {
			// A row past the model's end throws. An empty model ignores every update.
			if (firstRow >= rowsInModel || lastRow >= rowsInModel) {
				throw new IndexOutOfBoundsException("Invalid range");
			}
			
			if (rowsInModel > 0 && firstRow < rowsInModel && lastRow < rowsInModel) {
				try {
					if (firstRow < this.getModelRowCount() && lastRow < this.getModelRowCount()) {
						super.rowsUpdated(firstRow, lastRow);
					}
				} catch (Exception e) {
					// If the superclass rejects the range, all rows are re-sorted instead.
					this.allRowsChanged();
					System.err.println("Exception in rowsUpdated() with firstRow = " + firstRow + ", endRow = " + lastRow +
									   " but rowsInModel = " + rowsInModel);
				}
			} else {
				System.err.println("Calling rowsUpdated() with firstRow = " + firstRow + ", endRow = " + lastRow +
								   " but rowsInModel = " + rowsInModel);
			}
		}
	}
	
	public String getKey() {
		return("sort");
	}

	/**
	 * @see javax.swing.DefaultRowSorter#getComparator(int)
	 */
	public Comparator<?> getComparator(int column) {
		Comparator<?> c = null;
		// Only columns that have a ColumnDef get a comparator here. Columns past the list return
		// null even though isSortable reports them sortable.
		if (this.columnDefs.size() != 0 && column < this.columnDefs.size() && this.isSortable(column)) {
			c = this.columnDefs.get(column).getComp();
			if (c == null) {
				// Without an explicit comparator, String columns use the locale Collator and other
				// Comparable classes use compareTo. Any other class falls back to the Collator.
				Class<?> columnClass = ((TableModel) this.getModel()).getColumnClass(column);
				if (columnClass == String.class) {
					c = Collator.getInstance();
				} else {
					if (Comparable.class.isAssignableFrom(columnClass)) {
						c = COMPARABLE_COMPARATOR;
					} else {
						c = Collator.getInstance();
					}
				}
			}
		}
		return(c);
	}

	/**
	 * Sets the Comparator to use when comparing in sorted order, or null
	 * to use the default.
	 *
	 * @param column    column index of SortKey to set Comparator of
	 * @param comparator Comparator to use on specified column
	 */
	public void setComparator(int column, Comparator<?> comparator) {
		// Setting a comparator also marks the column sortable. The rows are re-sorted only if the
		// column is already a sort key.
		this.setColumnDef(column, comparator, true);
		if (this.canFindSortKey(column)) {
			this.sort();
		}
	}

	/**
	 * Returns the position in the sort keys of the key for the TableModel
	 * index <code>column</code>, or -1 if that column is not among the sort keys.
	 *
	 * @param column    the index of the TableModel column to look for
	 * @return the index of the corresponding SortKey, or -1 if the column is
	 *         unsorted
	 */
	public int findSortKey(int column) {
		int skeycol = -1;
		List <? extends RowSorter.SortKey> skeys = this.getSortKeys();
		for (int i=0;i<skeys.size();i++) {
			// Returns the first matching key only.
			if (skeys.get(i).getColumn() == column) {
				skeycol = i;
				break;
			}
		}
		return skeycol;
	}
	
	boolean canFindSortKey(int column) {
		return this.findSortKey(column) != -1;
	}



	/**
	 * Determines whether the specified column is sortable.
	 * @param column    the TableModel column index
	 * @return <code>true</code> if the specified column is sortable,
	 *         otherwise <code>false</code>
	 */
	public boolean isSortable(int column) {
		boolean cansort;
		if (column < this.columnDefs.size()) {
			cansort = this.columnDefs.get(column).isSortable();
		} else {
			// Columns never defined are sortable by default.
			cansort = true;
		}

		return(cansort);
	}

	/**
	 * Specifies whether the specified column should be allowed to be sorted.
	 *
	 * @param column    the TableModel column index
	 * @param isSorted whether the specified column should be sortable or not
	 */
	public void setSortable(int column, boolean isSorted) {
		this.setColumnDef(column, null, isSorted);
	}
	
	/**
	 * Defines a sortable column 
	 * @param   column the TableModel column index
	 * @param   comparator used to compare elements in this column
	 * 			The column's cell's class must implement the Comparable Interface if
	 * 			this value is null
	 * @param   isSorted toggle sort capability for this column
	 */
	public void setColumnDef(int column, Comparator<?> comparator, boolean isSorted){
		if (column >= this.columnDefs.size()) {
			// Pads with sortable default entries. With size 2 and column 5, entries 2 to 4 are
			// added, then column 5 gets its own.
			int numtoAdd = column - this.columnDefs.size();
			for (int i = 0; i < numtoAdd; i++) {
				this.columnDefs.add(new ColumnDef(null,true));
			}
			this.columnDefs.add(new ColumnDef(comparator,isSorted));
		} else {
			ColumnDef cdef = this.columnDefs.get(column);
			cdef.setComp(comparator);
			cdef.setSortable(isSorted);
			// The entry at an existing index is replaced with a new ColumnDef.
			this.columnDefs.set(column, new ColumnDef(comparator,isSorted));
		}
	}
	
	public int getColumnCount() {
		return((( TableModel)this.getModel()).getColumnCount());
	}
	
	/**
	 * @return The current column being sorted, or -1 if none
	 */
	public int getCurrentColumn() {
		if (this.getSortKeys().size()==0) {
			return -1;
		}
		RowSorter.SortKey tmpkey = (RowSorter.SortKey)this.getSortKeys().get(0);
		// A model index: the primary (first) sort key.
		return tmpkey.getColumn();
	}

	/**
	 * @return true if the current column is being sorted ascending,
	 * 	false if it isn't, or is unsorted
	 */
	public boolean isAscending() {
		if (this.getSortKeys().size()==0) {
			return false;
		}
		RowSorter.SortKey tmpkey = (RowSorter.SortKey)this.getSortKeys().get(0);
		// DESCENDING and UNSORTED both give false.
		return (tmpkey.getSortOrder().equals(SortOrder.ASCENDING));
	}

	private static class ComparableComparator implements Comparator<Comparable> {
		public int compare(Comparable o1, Comparable o2) {
			return o1.compareTo(o2);
		}
	}
	
	private static class ColumnDef {
		private Comparator<?> comp;
		private boolean canSort;
		public ColumnDef(Comparator<?> cp, boolean srt){
			this.comp=cp;
			this.canSort=srt;
		}
		public Comparator<?> getComp() {
			return this.comp;
		}
		public void setComp(Comparator<?> cp) {
			this.comp = cp;
		}
		public boolean isSortable() {
			return this.canSort;
		}
		public void setSortable(boolean srt) {
			this.canSort = srt;
		}
	}
	
}
