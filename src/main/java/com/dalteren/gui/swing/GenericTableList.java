package com.dalteren.gui.swing;

import com.dalteren.CUtils;
import com.dalteren.gui.swing.action.SortTableColumnAction;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.CellRendererPane;
import javax.swing.DefaultRowSorter;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.plaf.TableUI;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class GenericTableList extends JTableList implements PrefsSavable
{
	public static final Object INIT_COLUMN_ORDER_FROM_PREFS = "init columns from prefs";

	public static class RenderingTableDataConverter implements TableDataConverter
	{
		private final GenericTableList table;

		public RenderingTableDataConverter(GenericTableList t)
		{
			table = t;
		}

		@Override
		public String dataToString(int row, int col, Object value)
		{
			String stringValue = String.valueOf(value);

			// row and col arrive as model indices and are converted to view indices for the
			// renderer lookup. A non-JLabel renderer falls back to String.valueOf(value).
			row = table.convertRowIndexToView(row);
			col = table.convertColumnIndexToView(col);

			TableCellRenderer renderer = table.getCellRenderer(row, col);

			if (renderer != null)
			{
				Component rendererComponent = renderer.getTableCellRendererComponent(table, value, false, false, row, col);

				if (rendererComponent instanceof JLabel)
					stringValue = ((JLabel)rendererComponent).getText();
			}

			return stringValue;
		}
	} // end static class RenderingTableDataConverter

	public GenericTableList()
	{
		this(null, null, null);
	} // end default constructor

	public GenericTableList(TableModel dm)
	{
		this(dm, null, null);
	} // end constructor

	public GenericTableList(TableModel dm, TableColumnModel cm)
	{
		this(dm, cm, null);
	} // end constructor

	public GenericTableList(TableModel dm, TableColumnModel cm, ListSelectionModel sm)
	{
		super(dm, cm, sm);

		this.setCellCompletionPopupsEnabled(true);

		// Any sorter set by the superclass is replaced with the one from createRowSorter.
		this.setRowSorter(this.createRowSorter(this.getModel()));
	} // end constructor

	public GenericTableList(int numRows, int numColumns)
	{
		this(new DefaultTableModel(numRows, numColumns));
	} // end constructor

	public final void setPlatformDefaultSorting()
	{
		@SuppressWarnings("hiding")
		TableRowSorter<?> sorter = new TableRowSorter<>(this.getModel());

		this.setRowSorter(sorter);
	} // end call to setPlatformDefaultSorting

	@Override
	public void setRowSorter(RowSorter<? extends TableModel> sorter)
	{
		super.setRowSorter(sorter);

		// Only on Mac is the sort state copied into header client properties on every sorter
		// change.
		if (CUtils.isMac)
		{
			RowSorter<?> newSorter = this.getRowSorter();

			if (newSorter != null)
				newSorter.addRowSorterListener(new MacHeaderSynchronizer(this));
		} // end if.
	} // end call to setRowSorter

	public Object getValueOfCell(int rowIndex, String columnName)
	{
		// An out-of-range row or a null or empty name gives null. The first column whose name
		// matches, ignoring case, is used.
		if ((rowIndex < 0) || (rowIndex >= this.getRowCount()) || (columnName == null) || columnName.isEmpty())
			return null;

		int foundCol = -1;

		for (int col = 0; (col < this.getColumnCount()) && (foundCol < 0); col++)
		{
			if (columnName.equalsIgnoreCase(this.getColumnName(col)))
				foundCol = col;
		} // end loop through Columns

		if (foundCol >= 0)
		{
			TableModel model = this.getModel();

			return model.getValueAt(this.convertRowIndexToModel(rowIndex), this.convertColumnIndexToModel(foundCol));
		} // end if.

		return null;
	} // end call to getValueOfCell

	public void setDefaultSortKeys(List<? extends RowSorter.SortKey> sortKeys)
	{
	} // end call to setDefaultSortKeys

	/**
	 * Override for JTable that takes any previous row sorter and reapplies it to
	 * the new model, if possible.
	 * 
	 * @param model the new data source for this table
	 */
	@Override
	public void setModel(TableModel model)
	{
		TableModel oldModel = this.getModel();

		super.setModel(model);

		// Only a TableRowSorter is pointed at the new model; other sorters are left as they are.
		if (oldModel != this.getModel())
		{
			RowSorter<? extends TableModel> sorter = this.getRowSorter();

			if (sorter instanceof TableRowSorter)
			{
				@SuppressWarnings("unchecked")
				TableRowSorter<TableModel> tableRowSorter = (TableRowSorter<TableModel>)sorter;

				tableRowSorter.setModel(model);
			} // end if.
		} // end if.
	} // end setModel

	public void setColumnComparators(Comparator<?>[] comps)
	{
		RowSorter<?> sorter = this.getRowSorter();

		if (sorter instanceof DefaultRowSorter)
		{
			@SuppressWarnings("unchecked")
			DefaultRowSorter<?, Integer> defaultRowSorter = (DefaultRowSorter<?, Integer>)sorter;

			for (int i = 0; i < comps.length; i++)
			{
				defaultRowSorter.setComparator(i, comps[i]);
			} // end loop through columns
		} // end if.
	} // end call to setColumnComparators

	public void setComparator(int col, Comparator<?> comp)
	{
		RowSorter<?> sorter = this.getRowSorter();

		if (sorter instanceof DefaultRowSorter)
		{
			@SuppressWarnings("unchecked")
			DefaultRowSorter<?, Integer> defaultRowSorter = (DefaultRowSorter<?, Integer>)sorter;

			defaultRowSorter.setComparator(col, comp);
		} // end if.
	} // end call to setComparator

	@Override
	public void setUI(TableUI tableUI)
	{
		super.setUI(tableUI);

		// The parent, such as a viewport, gets the table's background so the area around the rows
		// matches.
		this.changeBackground();
	} // end call to setUI

	/**
	 * This Method will set the New Background Color to the table header UI and
	 * to the table's default cell renderer.
	 * 
	 * @param newMainColor the resulting new color.
	 */
	public void setUIMainBkColor(Color newMainColor)
	{
		// Set the New Color to the Header.
		JTableHeader header = this.getTableHeader();
		IMTableHeaderUI headerUI = IMTableHeaderUI.createUI(header, newMainColor);
		header.setUI(headerUI);

		// Set the color on the table's cell renderer.
		TableCellRenderer render = this.getCellRenderer(0, 0);

		if (render != null)
			if (render instanceof DefaultTableListRenderer)
			{
				DefaultTableListRenderer defRender = (DefaultTableListRenderer)render;
				defRender.setMainBackrgoundColor(newMainColor);
			}
	} // end call to setUIMainBkColor

	private void changeBackground()
	{
		Container parent = this.getParent();

		if (parent != null)
			parent.setBackground(this.getBackground());
	} // end call to changeBackground

	protected static class MacHeaderSynchronizer implements RowSorterListener
	{
		private final Reference<JTable> tableRef;

		public MacHeaderSynchronizer(JTable table)
		{
			// The sorter holds this listener, so the table is referenced weakly and the listener
			// does not keep it reachable; a cleared reference makes every event a no-op.
			tableRef = new WeakReference<>(table);
		} // end constructor

		@Override
		public void sorterChanged(@SuppressWarnings("hiding") RowSorterEvent e)
		{
			JTable table = tableRef.get();

			if (table != null)
			{
				JTableHeader hdr = table.getTableHeader();

				if (hdr != null)
				{
					RowSorter<?> sorter = table.getRowSorter();

					// setRowSorter adds a new synchronizer to every sorter it installs, and a
					// replaced sorter keeps its listener, so events from any sorter other than the
					// current one are ignored.
					if ((sorter != null) && (sorter == e.getSource()))
					{
						List<? extends RowSorter.SortKey> sortKeys;
						RowSorter.SortKey firstSortKey;

						sortKeys = sorter.getSortKeys();

						if ((sortKeys != null) && (sortKeys.size() > 0))
						{
							RowSorter.SortKey firstSorted = null;

							for (Iterator<? extends RowSorter.SortKey> itr = sortKeys.iterator(); itr.hasNext() && (firstSorted == null);)
							{
								RowSorter.SortKey key = itr.next();

								if ((key != null) && (key.getSortOrder() != SortOrder.UNSORTED))
									firstSorted = key;
							} // end loop through sort keys

							firstSortKey = firstSorted;
						} // end if.
						else
						{
							firstSortKey = null;
						} // end else.

						int sortedColumn;
						boolean isAscending;

						// sortedColumn is a view index, or -1 with isAscending false when no key
						// has a real sort order.
						if ((firstSortKey != null) && (firstSortKey.getColumn() >= 0) && (firstSortKey.getColumn() < table.getColumnCount()) && (firstSortKey.getSortOrder() != SortOrder.UNSORTED))
						{
							sortedColumn = table.convertColumnIndexToView(firstSortKey.getColumn());
							isAscending = (firstSortKey.getSortOrder() == SortOrder.ASCENDING);
						} // end if.
						else
						{
							sortedColumn = -1;
							isAscending = false;
						} // end else.

						Object value = hdr.getClientProperty("JTableHeader.selectedColumn");

						// putClientProperty fires a change only when the value differs, so an
						// unchanged column is first reset to -1; the put below then always fires
						// and the header repaints with the new direction.
						if ((value instanceof Number) && (sortedColumn == ((Number)value).intValue()))
							hdr.putClientProperty("JTableHeader.selectedColumn", -1);
						// end if.

						hdr.putClientProperty("JTableHeader.selectedColumn", sortedColumn);
						hdr.putClientProperty("JTableHeader.sortDirection", isAscending ? "ascending" : "decending");
					} // end if.
				} // end if.
			} // end if.
		} // end call to sorterChanged
	} // end static class MacHeaderSynchronizer

	private static class CellCompletionListener implements MouseListener, MouseMotionListener
	{
		private final GenericTableList table;
		private final CellCompletionDelayer cellCompletionDelayer;

		public CellCompletionListener(GenericTableList t)
		{
			table = t;
			cellCompletionDelayer = new CellCompletionDelayer(table);
		} // end constructor

		public void attach()
		{
			// Removing first means repeated attach calls never register the listener twice.
			table.removeMouseListener(this);
			table.addMouseListener(this);
			table.removeMouseMotionListener(this);
			table.addMouseMotionListener(this);
		} // end call to attach

		public void detach()
		{
			table.removeMouseListener(this);
			table.removeMouseMotionListener(this);
			this.stopRollover();
		} // end call to detach

		@Override
		public void mouseClicked(MouseEvent e)
		{
		} // end call to mouseClicked

		@Override
		public void mousePressed(MouseEvent e)
		{
		} // end call to mousePressed

		@Override
		public void mouseReleased(MouseEvent e)
		{
		} // end call to mouseReleased

		@Override
		public void mouseEntered(MouseEvent e)
		{
		} // end call to mouseEntered

		@Override
		public void mouseExited(MouseEvent e)
		{
			this.stopRollover();
		} // end call to mouseExited

		@Override
		public void mouseDragged(MouseEvent e)
		{
			this.adjustRolloverLocation(e);
		} // end call to mouseDragged

		@Override
		public void mouseMoved(MouseEvent e)
		{
			this.adjustRolloverLocation(e);
		} // end call to mouseMoved

		protected void adjustRolloverLocation(MouseEvent e)
		{
			Point loc = e.getPoint();

			int row = table.rowAtPoint(loc);
			int column = table.columnAtPoint(loc);

			if ((row >= 0) && (column >= 0))
			{
				String cellCompletionText = null;
				Object value = table.getValueAt(row, column);

				if (value != null)
				{
					Component c = table.getCellRenderer(row, column).getTableCellRendererComponent(table, value, false, false, row, column);

					Rectangle cellRect = table.getCellRect(row, column, true);

					// Text is offered only for a cell whose renderer wants more than the cell
					// width. Trimmed blank text counts as none.
					if ((c != null) && (c.getPreferredSize().width > cellRect.width))
						cellCompletionText = table.getCellTextFromRenderer(row, column, c);
					// end if.

					if (cellCompletionText != null)
						cellCompletionText = cellCompletionText.trim();
					// end if.

					if ((cellCompletionText != null) && (cellCompletionText.length() == 0))
						cellCompletionText = null;
					// end if.
				} // end if.

				if (cellCompletionText != null)
					cellCompletionDelayer.setCellCompletion(new CellCompletion(row, column, cellCompletionText));
				else
					this.stopRollover();
				// end else.
			} // end if.
			else
			{
				this.stopRollover();
			} // end else.
		} // end call to adjustRolloverLocation

		protected void stopRollover()
		{
			cellCompletionDelayer.setCellCompletion(null);
		} // end call to stopRollover
	} // end static class CellCompletionListener

	private static class CellCompletionDelayer implements ActionListener
	{
		private final GenericTableList table;
		private final Timer timer;
		private CellCompletion cellCompletion;

		public CellCompletionDelayer(GenericTableList t)
		{
			table = t;
			// The popup waits as long as a tooltip would, and fires once per restart; each new
			// cell restarts the wait.
			timer = new Timer(ToolTipManager.sharedInstance().getInitialDelay(), this);
			timer.setRepeats(false);
		} // end constructor

		@Override
		public void actionPerformed(ActionEvent e)
		{
			table.setCellCompletion(cellCompletion);
		} // end call to actionPerformed

		public void setCellCompletion(CellCompletion newCellCompletion)
		{
			CellCompletion oldCellCompletion = cellCompletion;

			// Nothing happens unless the completion actually changes, compared with equals.
			if (((oldCellCompletion == null) ? (newCellCompletion != null) : (!oldCellCompletion.equals(newCellCompletion))))
			{
				cellCompletion = newCellCompletion;

				// A running timer means the shown completion was already cleared when the pending
				// one was set, so it is cleared here only when no delay is in progress.
				if (!timer.isRunning())
					table.setCellCompletion(null);
				// end if.

				if (cellCompletion != null)
				{
					timer.restart();
				} // end if.
				else
				{
					// A null completion takes effect at once; if the timer still fires later it
					// only passes this null on again.
					table.setCellCompletion(cellCompletion);
				} // end else.
			} // end if.
		} // end call to setCellCompletion
	} // end static class CellCompletionDelayer

	private static class CellCompletion
	{
		public final int row;
		public final int column;
		public final String completionText;

		CellCompletion(int r, int c, String txt)
		{
			row = r;
			column = c;
			completionText = txt;
		} // end constructor

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;

			result = (prime * result) + column;
			result = (prime * result) + ((completionText == null) ? 0 : completionText.hashCode());
			result = (prime * result) + row;

			return result;
		} // end call to hashCode

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
			{
				return true;
			} // end if.

			if (obj == null)
			{
				return false;
			} // end if.

			if (!(obj instanceof CellCompletion))
			{
				return false;
			} // end if.

			CellCompletion other = (CellCompletion)obj;

			if (row != other.row)
			{
				return false;
			} // end if.

			if (column != other.column)
			{
				return false;
			} // end if.

			if (completionText == null)
			{
				if (other.completionText != null)
				{
					return false;
				} // end if.
			} // end if.
			else if (!completionText.equals(other.completionText))
			{
				return false;
			} // end else, if.

			return true;
		} // end call to equals
	} // end static class CellCompletion

	protected final CellCompletionListener cellCompletionListener = new CellCompletionListener(this);

	protected boolean cellCompletionPopupsEnabled;
	protected boolean useDefaultTipLocation = false;
	protected CellCompletion cellCompletion;

	public void setCellCompletionPopupsEnabled(boolean b)
	{
		if (b != cellCompletionPopupsEnabled)
		{
			cellCompletionPopupsEnabled = b;
			if (cellCompletionPopupsEnabled)
				cellCompletionListener.attach();
			else
				cellCompletionListener.detach();
			// end else. 
		} // end if.
	} // end call to setCellCompletionPopupsEnabled

	public boolean isCellCompletionPopupsEnabled()
	{
		return cellCompletionPopupsEnabled;
	} // end call to isCellCompletionPopupsEnabled

	@SuppressWarnings("deprecation")
	@Override
	public String getToolTipText(MouseEvent event)
	{
		String toolTipText = super.getToolTipText(event);

		useDefaultTipLocation = true;

		return toolTipText;
	} // end call to getToolTipText

	@SuppressWarnings("deprecation")
	@Override
	public Point getToolTipLocation(MouseEvent event)
	{
		Point location = super.getToolTipLocation(event);
		// The 20-pixel offset below the pointer applies only when no getToolTipText call came
		// since the last location request; either way the flag is cleared here.
		if (location == null && !useDefaultTipLocation)
		{
			location = event.getPoint();
			location.y += 20;
		} // end if.

		useDefaultTipLocation = false;
		return location;
	} // end call to getToolTipLocation

	/**
	 * Get the List Key. This Key names the preferences node used for the
	 * settings of the List.
	 * @return The List Key.
	 */
	@Override
	public String getKey()
	{
		return "table";
	} // end call to getKey

	/**
	 * Restores the settings of this table from the given preferences.
	 * @return true if the settings were found and applied, false otherwise.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean init(Preferences prefs)
	{
		boolean inited = true;
		String key = CUtils.escapePreferenceNode(getKey());

		// prefs may already be the table's own node, by name, or its parent. Anything other than
		// that node afterwards means no saved settings.
		if (!key.equals(prefs.name()))
		{
			try
			{
				if (prefs.nodeExists(key))
				{
					prefs = prefs.node(key);
				} // end if.
				else
				{
					inited = false;
				} // end else.
			} // end try.
			catch (BackingStoreException err)
			{
				inited = false;
			} // end catch.
		} // end if.

		RowSorter<?> sorter = this.getRowSorter();

		if (inited && key.equals(prefs.name()))
		{
			if (sorter instanceof PrefsSavable)
			{
				((PrefsSavable)sorter).init(prefs);
			} // end if.

			TableModel model = this.getModel();

			if (model instanceof PrefsSavable)
			{
				((PrefsSavable)model).init(prefs);
			} // end if.

			boolean useColumnsNode;
			Preferences listPrefs = prefs;

			try
			{
				// If existence cannot be checked, the "columns" layout is assumed.
				useColumnsNode = listPrefs.nodeExists("columns");
			} // end try.
			catch (BackingStoreException err)
			{
				useColumnsNode = true;
			} // end catch.

			if (useColumnsNode)
			{
				listPrefs = listPrefs.node("columns");
			} // end if.

			TableColumnModel colModel = this.getColumnModel();
			Enumeration<TableColumn> columnEnum = colModel.getColumns();
			int numColumns = colModel.getColumnCount();
			int[] sortedColumns = new int[numColumns];
			Arrays.fill(sortedColumns, -1);
			StringBuilder buf = new StringBuilder(9);
			buf.append("column");

			List<String> names = getColumnIdentifiers(colModel);
			Iterator<String> namesItr = names.iterator();

			while (columnEnum.hasMoreElements())
			{
				TableColumn column = columnEnum.nextElement();
				Object columnID = column.getIdentifier();
				int index = column.getModelIndex();
				// The names list is built from the same enumeration, so it stays in step with
				// columnEnum.
				String columnIDStr = namesItr.next();

				// In the older layout, with no "columns" node, columns with a null identifier are
				// stored as "column" plus the model index, for example "column3".
				if ((columnID == null) && !useColumnsNode)
				{
					buf.append(index);
					columnIDStr = buf.toString();
					// 6 is the length of "column", so only the appended index is removed.
					buf.setLength(6); // Remove the number.
				} // end if.

				prefs = listPrefs.node(CUtils.escapePreferenceNode(columnIDStr));
				int value = prefs.getInt("order", -1);

				// The first column to claim an order slot keeps it, unless a later claimant is
				// saved as visible.
				if ((value >= 0) && (value < numColumns) && ((sortedColumns[value] < 0) || prefs.getBoolean("visible", false)))
				{
					sortedColumns[value] = index;
				} // end if.

				if (column.getResizable())
				{
					value = prefs.getInt("width", -1);

					if (value >= 0)
					{
						column.setPreferredWidth(value);
					} // end if.
				} // end if.
			} // end loop through columns

			// Only an explicit Boolean.FALSE client property turns off column ordering; save obeys
			// the same switch.
			if (!Boolean.FALSE.equals(this.getClientProperty(INIT_COLUMN_ORDER_FROM_PREFS)))
			{
				// j counts the columns placed so far. Each saved column is moved by its current
				// view index, which earlier moves change. Example: sortedColumns [2, 0, -1] moves
				// model column 2 to view 0, then model column 0 to view 1.
				for (int i = 0, j = 0; i < numColumns; i++)
				{
					int value = sortedColumns[i];

					if ((value >= 0) && (value < numColumns))
					{
						colModel.moveColumn(this.convertColumnIndexToView(value), j++);
					} // end if.
				} // end loop through columns
			} // end if.

			if (useColumnsNode && (colModel instanceof PrefsSavable))
			{
				((PrefsSavable)colModel).init(listPrefs.parent());
			} // end if.

			if (sorter instanceof DWTableRowSorter)
			{
				((DWTableRowSorter<?>)sorter).doInitialSort();
			} // end if.
		} // end if.
		else if (sorter instanceof DWTableRowSorter)
		{
			((DWTableRowSorter<?>)sorter).doInitialSort();
			inited = false;
		} // end else, if.

		return inited;
	} // end call to init

	/**
	 * This method will save the List settings to the given preferences.
	 */
	@Override
	public void save(Preferences prefs)
	{
		String key = CUtils.escapePreferenceNode(getKey());

		if (!key.equals(prefs.name()))
		{
			prefs = prefs.node(key);
		} // end if.

		RowSorter<? extends TableModel> sorter = this.getRowSorter();

		if (sorter instanceof PrefsSavable)
		{
			((PrefsSavable)sorter).save(prefs);
		} // end if.

		TableModel model = this.getModel();

		if (model instanceof PrefsSavable)
		{
			((PrefsSavable)model).save(prefs);
		} // end if.

		Preferences listPrefs = prefs.node("columns");
		Preferences parent = prefs;

		TableColumnModel colModel = this.getColumnModel();
		Enumeration<TableColumn> columnEnum = colModel.getColumns();

		List<String> names = getColumnIdentifiers(colModel);
		Iterator<String> namesItr = names.iterator();

		while (columnEnum.hasMoreElements())
		{
			TableColumn column = columnEnum.nextElement();
			int index = column.getModelIndex();
			String columnIDStr = CUtils.escapePreferenceNode(namesItr.next());

			if ((columnIDStr != null) && !columnIDStr.isEmpty())
			{
				try
				{
					// Column nodes stored directly under the table node belong to the older layout
					// and are deleted, so only the "columns" copy remains. Failures are ignored.
					if (parent.nodeExists(columnIDStr) && (parent.node(columnIDStr) != null))
					{
						parent.node(columnIDStr).removeNode();
					} // end if.
				} // end try.
				catch (@SuppressWarnings("unused") BackingStoreException e)
				{
				} // end catch.

				prefs = listPrefs.node(columnIDStr);

				if (prefs != null)
				{
					if (!Boolean.FALSE.equals(this.getClientProperty(INIT_COLUMN_ORDER_FROM_PREFS)))
					{
						// Order is saved as the view position of the column.
						int newValue = this.convertColumnIndexToView(index);

						// The default always differs from newValue, so a missing key is always
						// written and an unchanged value is never rewritten. For example, with
						// newValue 3 and no key, 3 is compared with MIN_VALUE and written.
						if (newValue != prefs.getInt("order", (newValue == Integer.MIN_VALUE) ? Integer.MAX_VALUE : Integer.MIN_VALUE))
						{
							prefs.putInt("order", newValue);
						} // end if.
					} // end if.

					if (column.getResizable())
					{
						// The current width is saved, and init restores it as the preferred width.
						int newValue = column.getWidth();

						if (newValue != prefs.getInt("width", (newValue == Integer.MIN_VALUE) ? Integer.MAX_VALUE : Integer.MIN_VALUE))
						{
							prefs.putInt("width", newValue);
						} // end if.
					} // end if.
				} // end if.
			} // end if.
		} // end loop through columns

		if (colModel instanceof PrefsSavable)
			((PrefsSavable)colModel).save(parent);
		// end if.
	} // end call to save

	protected TableRowSorter<TableModel> createRowSorter(TableModel tm)
	{
		return new GenericTableRowSorter<>(tm);
	} // end call to createRowSorter

	protected static List<String> getColumnIdentifiers(TableColumnModel columnModel)
	{
		List<String> names = new ArrayList<>(columnModel.getColumnCount());
		Enumeration<TableColumn> columnEnum = columnModel.getColumns();

		while (columnEnum.hasMoreElements())
		{
			TableColumn column = columnEnum.nextElement();
			String columnIDStr = getColumnIdentifier(column);

			names.add(columnIDStr);
		} // end loop through columns.

		ListIterator<String> itr;

		// A null name, or any name that occurs more than once, including its first occurrence, is
		// replaced by its position. Example: ["A", "B", "A"] becomes ["0", "B", "2"].
		for (itr = names.listIterator(); itr.hasNext();)
		{
			int index = itr.nextIndex();
			String columnIDStr = itr.next();

			if (columnIDStr == null)
			{
				itr.set(String.valueOf(index));

				continue;
			} // end if.

			ListIterator<String> j = names.listIterator(index + 1);
			boolean duplicate = false;

			while (j.hasNext())
			{
				if (columnIDStr.equals(j.next()))
				{
					j.set(String.valueOf(j.previousIndex()));
					duplicate = true;
				} // end if.
			} // end loop through downstream columns.

			if (duplicate)
				itr.set(String.valueOf(index));
			// end if.
		} // end loop through columns.

		return names;
	} // end call to getColumnIdentifiers

	/**
	 * A null or blank identifier falls back to the model index as text, so the result is never
	 * null or blank.
	 */
	protected static String getColumnIdentifier(TableColumn column)
	{
		Object columnID = column.getIdentifier();
		String columnIDStr = "";

		if (columnID != null)
			columnIDStr = columnID.toString();
		// end if.

		if ((columnID == null) || (columnIDStr.trim().length() == 0))
			columnIDStr = String.valueOf(column.getModelIndex());
		// end if.

		return columnIDStr;
	} // end call to getColumnIdentifier

	@Override
	protected void initializeLocalVars()
	{
		// Register the column sort action.
		ActionMap actionMap = this.getActionMap();
		// This runs from the JTable constructor before this class's field initializers, so only
		// the action map is used here.
		@SuppressWarnings("hiding")
		Action action = new SortTableColumnAction(this);
		Object command = action.getValue(Action.NAME);
		actionMap.put(command, action);

		super.initializeLocalVars();

		this.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		this.setRowMargin(0);
	} // end call to initializeLocalVars

	@Override
	protected JTableHeader createDefaultTableHeader()
	{
		return new GenericTableHeader(columnModel);
	} // end call to createDefaultTableHeader

	@Override
	protected void configureEnclosingScrollPane()
	{
		super.configureEnclosingScrollPane();

		this.changeBackground();
	} // end call to configureEnclosingScrollPane

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		if (this.isCellCompletionPopupsEnabled())
		{
			CellCompletion cellCompletionInfo = this.getCellCompletion();

			if (cellCompletionInfo != null)
			{
				int row = cellCompletionInfo.row;
				int column = cellCompletionInfo.column;

				// The stored row and column may be stale after the model or columns change, so
				// they are range-checked before painting.
				if ((0 <= row) && (row < this.getRowCount()) && (0 <= column) && (column < this.getColumnCount()))
				{
					Rectangle cellBounds = this.getCellRect(row, column, true);
					TableCellRenderer renderer = this.getCellRenderer(row, column);
					Object value = this.getValueAt(row, column);

					Component c = renderer.getTableCellRendererComponent(this, value, false, true, row, column);

					Dimension size = c.getPreferredSize();

					// Drawing happens only when the renderer needs more than the cell width; the
					// cell is then widened to the preferred width and painted over its right-hand
					// neighbours.
					if (size.width > cellBounds.width)
					{
						cellBounds.width = size.width;

						// Fill out that cell.
						g.setColor(this.getBackground());
						g.fillRect(cellBounds.x, cellBounds.y, cellBounds.width, cellBounds.height);

						if (doRowStriping)
						{
							// Even rows get the stripe colour and odd rows white, and the
							// component is made opaque so the stripe covers the cells beneath it.
							c.setBackground((row % 2) == 0 ? this.getRowStripeColor() : Color.white);

							if (c instanceof JComponent)
								((JComponent)c).setOpaque(true);
							// end if.
						} // end if.
						else
						{
							c.setBackground(this.getBackground());
						} // end else.

						g.setClip(cellBounds.x, cellBounds.y, cellBounds.width, cellBounds.height);
						CellRendererPane rendererPane = new CellRendererPane();
						// The pane is added and removed within this one paint call, so it never
						// stays a child of the table.
						this.add(rendererPane); // Temporarily add the pane to paint the expanded cell.
						rendererPane.paintComponent(g, c, this, cellBounds.x, cellBounds.y, cellBounds.width, cellBounds.height, true);
						this.remove(rendererPane);

						g.setColor(this.getGridColor());
						// The width and height are one less so the outline stays inside the
						// widened cell.
						g.drawRect(cellBounds.x, cellBounds.y, cellBounds.width - 1, cellBounds.height - 1);
					} // end if.
				} // end if.
			} // end if.
		} // end if.
	} // end call to paintComponent

	protected void setCellCompletion(CellCompletion cellCompl)
	{
		CellCompletion newCellCompletion;

		if (this.isCellCompletionPopupsEnabled())
			newCellCompletion = cellCompl;
		else
			newCellCompletion = null;

		CellCompletion oldCellCompletion = this.getCellCompletion();

		if (((oldCellCompletion == null) ? (newCellCompletion != null) : (!oldCellCompletion.equals(newCellCompletion))))
		{
			cellCompletion = newCellCompletion;

			if (oldCellCompletion != null)
			{
				Rectangle cellRect = this.getCellRect(oldCellCompletion.row, oldCellCompletion.column, true);
				// The expanded cell is drawn wider than its own bounds, so the repaint covers
				// everything from the cell's left edge to the table's right edge. Both the old and
				// the new row band are repainted.
				cellRect.width = this.getWidth();
				this.repaint(cellRect);
			} // end if.

			if (newCellCompletion != null)
			{
				Rectangle cellRect = this.getCellRect(newCellCompletion.row, newCellCompletion.column, true);
				cellRect.width = this.getWidth();
				this.repaint(cellRect);
			} // end if.
		} // end if.
	} // end call to setCellCompletion

	protected CellCompletion getCellCompletion()
	{
		return cellCompletion;
	} // end call to getCellCompletion

	protected String getCellTextFromRenderer(int row, int column, Component renderer)
	{
		String txt;

		if (renderer instanceof JLabel)
			txt = ((JLabel)renderer).getText();
		else
			txt = null;
		// end else.

		return txt;
	} // end call to getCellTextFromRenderer
} // end class GenericTableList
