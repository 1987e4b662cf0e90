package com.dalteren.gui.swing;

import com.dalteren.CUtils;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.swing.action.SortTableColumnAction;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.plaf.TableUI;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/** Customized JTable used for all tables in MultiList.
 */
public class MultiListTable extends JTableList implements PrefsSavable {

	/** Prefs init column order property */
	public static final Object INIT_COLUMN_ORDER_FROM_PREFS =
		"init columns from prefs";

	// this never changes, so make it final
	protected final CellCompletionListener cellCompletionListener =
		new CellCompletionListener(this);

	protected boolean cellCompletionPopupsEnabled;

	protected boolean useDefaultTipLocation = false;
	
	/** the current cell rollover completion text */
	protected CellCompletion cellCompletion;

	/**
	* Constructs a default JTable that is initialized with a default
	* data model, a default column model, and a default selection model.
	*
	* @see #createDefaultDataModel
	* @see #createDefaultColumnModel
	* @see #createDefaultSelectionModel
	*/
	public MultiListTable() {
		this(null, null, null);
	}

	/**
	* Constructs a JTable that is initialized with <code>dm</code> as the
	* data model, a default column model, and a default selection
	* model.
	*
	* @param dm		the data model for the table
	* @see #createDefaultColumnModel
	* @see #createDefaultSelectionModel
	*/
	public MultiListTable(TableModel dm) {
		this(dm, null, null);
	}

	/**
	* Constructs a JTable that is initialized with <code>dm</code> as the
	* data model, <code>cm</code> as the column model, and a default
	* selection model.
	*
	* @param dm		the data model for the table
	* @param cm		the column model for the table
	* @see #createDefaultDataModel
	* @see #createDefaultSelectionModel
	*/
	public MultiListTable(TableModel dm, TableColumnModel cm) {
		this(dm, cm, null);
	}

	/**
	* Constructs a JTable that is initialized with <code>dm</code> as the
	* data model, <code>cm</code> as the column model, and <code>sm</code>
	* as the selection model.  If any of the parameters are <code>null</code>
	* this method will initialize the table with the corresponding default
	* model.  The <code>autoCreateColumnsFromColumnModel</code> flag is
	* set to <code>false</code> if <code>cm</code> is non-<code>null</code>,
	* otherwise it is set to <code>true</code> and the column model is
	* populated with suitable <code>TableColumns</code> for the columns in
	* <code>dm</code>.
	*
	* @param dm		the data model for the table
	* @param cm		the column model for the table
	* @param sm		the row selection model for the table
	* @see #createDefaultDataModel
	* @see #createDefaultColumnModel
	* @see #createDefaultSelectionModel
	*/
	public MultiListTable(TableModel dm, TableColumnModel cm,
										  ListSelectionModel sm) {
		super(dm, cm, sm);
		// This must follow super(). The listener field is assigned only after the superclass
		// constructor returns, so enabling the popups earlier would find it null.
		setCellCompletionPopupsEnabled(true);
	}

	/**
	* Constructs a JTable with <code>numRows</code>
	* and <code>numColumns</code> of empty cells using
	* <code>DefaultTableModel</code>.  The columns will have
	* names of the form "A", "B", "C", etc.
	*
	* @param numRows		the number of rows the table holds
	* @param numColumns	the number of columns the table holds
	* @see javax.swing.table.DefaultTableModel
	*/
	public MultiListTable(int numRows, int numColumns) {
		this(new DefaultTableModel(numRows, numColumns));
	}

	/** Adds the listener to the table's sorter.
	 * 
	 * @throws IllegalStateException if no sorter has been created yet.
	 */
	public final void addTableModelListener(TableModelListener l) {
		// Listeners register on the sorter, not on the unwrapped model returned by getModel().
		TableSorter sorter = getSorter();
		if (sorter != null) sorter.addTableModelListener(l);
		else throw new IllegalStateException(
			"TableSorter not created yet for MultiList.");
	}

	/** Removes the listener from the table's sorter.
	 * 
	 * @throws IllegalStateException if no sorter has been created yet.
	 */
	public final void removeTableModelListener(TableModelListener l) {
		TableSorter sorter = getSorter();
		if (sorter != null) sorter.removeTableModelListener(l);
		else throw new IllegalStateException(
			"TableSorter not created yet for MultiList.");
	}

	/** 
	 * @return The sorter used to sort rows of this table, or null if none.
	 */
	public TableSorter getSorter() {
		TableModel model = super.getModel();
		return model instanceof TableSorter ? (TableSorter) model : null;
	}

	/** Converts from view index to TableSorter index
	 * 
	 */
	public int convertRowIndexToModel(int viewRowIndex) {
		// Assumes a sorter is installed; when getSorter() is null this ends in a
		// NullPointerException. The sort accessors below depend on the same condition.
		return getSorter().sortedRow(viewRowIndex);
	}

	/** Converts from TableSorter index to view index
	 * 
	 */
	public int convertRowIndexToView(int modelRowIndex) {
		return getSorter().reverseRow(modelRowIndex);
	}

	/** Returns the view index of the column which is sorted for this table.
	 */
	public int getSortedColumn() {
		return convertColumnIndexToView(getSorter().getCurrentColumn());
	}

	public boolean isSortAscending() {
		return getSorter().isAscending();
	}

	/** Sorts the table on the specified view column in the given direction.
	 * 
	 */
	public void setSortedColumn(int column, boolean ascending) {
		getSorter().sortByColumn(convertColumnIndexToModel(column), ascending);
	}

	/** Sorts the table on the specified view column.
	 * 
	 */
	public void setSortedColumn(int column) {
		getSorter().sortByColumn(convertColumnIndexToModel(column));
	}

	/** Returns this table's data model, unwrapped by TableSorter. To get the
	 * 
	 * sorted model use getSorter() method.
	 */
	public TableModel getModel() {
		// JTable's own model is the sorter. This strips it, so callers see the data model they
		// set.
		TableModel model = super.getModel();
		if (model instanceof TableSorter) model =
			((TableSorter) model).getModel();
		return model;
	}

	/** Replaces existing table model or creates new TableSorter wrapped around
	 * 
	 * new table model.
	 */
	public void setModel(TableModel model) {
		// oldModel is the unwrapped model.
		TableModel oldModel = getModel();
		TableSorter sorter = getSorter();
		if (sorter != null) {
			// Once a sorter exists, only its inner model is swapped, so the sorter, its
			// comparators and its selection link are kept. The HEADER_ROW event makes the table
			// rebuild its columns.
			sorter.setModel(model);
			if (getColumnModel() != null) tableChanged(
				new TableModelEvent(sorter, TableModelEvent.HEADER_ROW));
			firePropertyChange("model", oldModel, sorter);
		} else if (!(model instanceof TableSorter)) {
			// A plain model with no sorter yet is wrapped in a new one. Only a TableSorter is
			// installed as it is.
			setSorter(createSorter(model));
		} else super.setModel(model);
	}

	/** See getSorter method.
	 * 
	 */
	public void setSorter(TableSorter sorter) {
		TableSorter oldSorter = getSorter();
		// Links the sorter to the current selection model before the sorter becomes the table's
		// model.
		sorter.setListSelectionModel(getSelectionModel());
		super.setModel(sorter);
		firePropertyChange("sorter", oldSorter, getSorter());
	}

	/** Sets the row selection model for this table to <code>newModel</code>
	 * and calls setListSelectionModel on {@link #getSorter()}.
	 *
	 * @see #getSelectionModel
	 */
	public void setSelectionModel(ListSelectionModel newModel) {
		super.setSelectionModel(newModel);
		TableSorter sorter = getSorter();
		// The sorter can still be null here, before any model has been set.
		if (sorter != null) sorter.setListSelectionModel(getSelectionModel());
	}

	/** Reads the value through the TableSorter, converting the column index
	 * 
	 * to the model.
	 */
	public Object getValueAt(int row, int column) {
		TableSorter sorter = getSorter();
		TableModel model = sorter != null ? sorter : getModel();
		// The row is a view row, which the sorter maps to the underlying model. The column is
		// converted from view order to model order.
		return model.getValueAt(row, convertColumnIndexToModel(column));
	}

	public void setValueAt(Object value, int row, int column) {
		TableSorter sorter = getSorter();
		TableModel model = sorter != null ? sorter : getModel();
		model.setValueAt(value, row, convertColumnIndexToModel(column));
	}

	public boolean isCellEditable(int row, int column) {
		// The model is asked only when the table-level check passes.
		boolean cellIsEditable = isEditable();
		if (cellIsEditable) {
			TableSorter sorter = getSorter();
			TableModel model = sorter != null ? sorter : getModel();
			cellIsEditable =
				model.isCellEditable(row, convertColumnIndexToModel(column));
		}
		return cellIsEditable;
	}

	/** See TableSorter method.
	 * 
	 */
	public void setColumnComparators(Comparator<?>[] comps) {
		TableSorter sorter = getSorter();
		if (sorter != null) sorter.setColumnComparators(comps);
	}

	@Override
	public void setUI(TableUI tableUI) {
		super.setUI(tableUI);
		// Keeps the parent's background, such as a scroll pane's viewport, matching the table
		// after a look-and-feel change.
		changeBackground();
	}

	/** Set to true to show the full text of truncated cells when the mouse
	 *  rests over them. Adds or removes a mouse listener to do the work.
	 */
	public void setCellCompletionPopupsEnabled(boolean b) {
		if (b != cellCompletionPopupsEnabled) {
			cellCompletionPopupsEnabled = b;
			if (cellCompletionPopupsEnabled) {
				cellCompletionListener.attach();
			} else {
				cellCompletionListener.detach();
			}
		}
	}

	public boolean isCellCompletionPopupsEnabled() {
		return cellCompletionPopupsEnabled;
	}

	public String getToolTipText(MouseEvent event) {
		String toolTipText = super.getToolTipText(event);
		// Marks that the tip text came from this table, so the next getToolTipLocation keeps the
		// default placement.
		useDefaultTipLocation = true;
		return toolTipText;
	}

	/** Moves the tip below the mouse point when no location is given and the
	 * 
	 * default location is not to be used.
	 */
	public Point getToolTipLocation(MouseEvent event) {
		Point location = super.getToolTipLocation(event);
		// Without a preceding getToolTipText, a tip with no location is placed 20 pixels below the
		// mouse. getPoint() returns a new Point, so shifting it leaves the event unchanged. The
		// flag is reset after every query.
		if (location == null && !useDefaultTipLocation) {
			location = event.getPoint();
			location.y += 20;
		}
		useDefaultTipLocation = false;
		return location;
	}

	/** Table nodes are named "table"
	 * 
	 */
	public String getKey() {
		return "table";
	}

	/** Restores column widths and, unless disabled by the
	 * 
	 * INIT_COLUMN_ORDER_FROM_PREFS client property, column order from
	 * previously saved prefs.
	 */
	public boolean init(Preferences prefs) {
		boolean inited = true;
		// prefs may already be the table node or its parent, and the table node is entered only if
		// it exists. A missing node or a failing store makes this return false with nothing
		// changed.
		String key = CUtils.escapePreferenceNode(getKey());
		if (!key.equals(prefs.name())) try {
			if (prefs.nodeExists(key)) prefs = prefs.node(key);
			else inited = false;
		} catch (BackingStoreException err) {
			inited = false;
		}
		if (inited && key.equals(prefs.name())) {
			TableSorter sorter = getSorter();
			if (sorter != null) sorter.init(prefs);
			TableModel model = getModel();
			if (model instanceof PrefsSavable) {
				((PrefsSavable) model).init(prefs);
			}
			Preferences listPrefs = prefs;
			boolean useColumnsNode;
			try {
				// If the store cannot answer, the "columns" layout is assumed.
				useColumnsNode = listPrefs.nodeExists("columns");
			} catch (BackingStoreException err) {
				useColumnsNode = true;
			}
			if (useColumnsNode) listPrefs = listPrefs.node("columns");
			TableColumnModel colModel = getColumnModel();
			Enumeration<TableColumn> columnEnum = colModel.getColumns();
			int numColumns = colModel.getColumnCount();
			int[] sortedColumns = new int[numColumns];
			Arrays.fill(sortedColumns, -1);
			StringBuilder buf = new StringBuilder(9);
			buf.append("column");
			List<String> names = getColumnIdentifiers(colModel);
			Iterator<String> namesItr = names.iterator();
			while (columnEnum.hasMoreElements()) {
				TableColumn column = columnEnum.nextElement();
				Object columnID = column.getIdentifier();
				int index = column.getModelIndex();
				String columnIDStr = namesItr.next();
				// In the layout without a "columns" node, columns sit directly under the table
				// node. Unnamed columns are then keyed "column" plus the model index, e.g.
				// "column3". setLength(6) cuts the buffer back to "column".
				if (columnID == null && !useColumnsNode) {
					buf.append(index);
					columnIDStr = new String(buf);
					buf.setLength(6);
				}
				prefs =
					listPrefs.node(CUtils.escapePreferenceNode(columnIDStr));
				int value = prefs.getInt("order", -1);
				// sortedColumns maps a saved position to a model index, and positions outside the
				// column range are ignored. A visible column takes a position over an earlier
				// claimant; otherwise the first claimant keeps it.
				if (value >= 0 && value < numColumns && (
					sortedColumns[value] < 0 ||
					prefs.getBoolean("visible", false))) sortedColumns[value] =
					index;
				if (column.getResizable()) {
					value = prefs.getInt("width", -1);
					if (value >= 0) column.setPreferredWidth(value);
				}
			}
			if (!Boolean.FALSE.equals(getClientProperty(
				INIT_COLUMN_ORDER_FROM_PREFS))) {
				// Places saved columns left to right by saved position. j counts only filled
				// positions, so gaps close up: saved positions {0: B, 2: A} put B first and A
				// second.
				for (int i = 0, j = 0; i < numColumns; ++i) {
					int value = sortedColumns[i];
					if (value >= 0 && value < numColumns) {
						colModel.moveColumn(convertColumnIndexToView(value),
											j++);
					}
				}
			}
			// Column-model state lives on the table node, which save() also writes. It is read
			// only in the "columns" layout.
			if (useColumnsNode && colModel instanceof PrefsSavable) ((PrefsSavable) colModel).init(listPrefs.parent());
		}
		return inited;
	}

	/** Saves column widths to prefs using column identifier names as keys. If
	 * 
	 * identifiers are duplicated or null the model index is used as the key.
	 * 
	 * Not changing the identifiers while multiple versions of the software and
	 * table models are in use is important so that users do not always see
	 * different column orderings for the same table.
	 */
	public void save(Preferences prefs) {
		String key = CUtils.escapePreferenceNode(getKey());
		// Unlike init(), save() creates the table node when it is missing.
		if (!key.equals(prefs.name())) prefs = prefs.node(key);
		TableSorter sorter = getSorter();
		if (sorter != null) sorter.save(prefs);
		TableModel model = getModel();
		if (model instanceof PrefsSavable) ((PrefsSavable) model).save(prefs);
		Preferences listPrefs = prefs.node("columns");
		Preferences parent = prefs;
		TableColumnModel colModel = getColumnModel();
		Enumeration<TableColumn> columnEnum = colModel.getColumns();
		List<String> names = getColumnIdentifiers(colModel);
		Iterator<String> namesItr = names.iterator();
		while (columnEnum.hasMoreElements()) {
			TableColumn column = columnEnum.nextElement();
			int index = column.getModelIndex();
			String columnIDStr =
				CUtils.escapePreferenceNode(namesItr.next());
			// Delete old column prefs stored directly under the table node.
			try {
				// Removes per-column nodes stored directly under the table node. A store failure
				// just leaves them in place.
				if (parent.nodeExists(columnIDStr)) parent.node(columnIDStr).removeNode();
			} catch (BackingStoreException ignored) {
			}
			prefs = listPrefs.node(columnIDStr);
			if (!Boolean.FALSE.equals(getClientProperty(
				INIT_COLUMN_ORDER_FROM_PREFS))) {
				// The order is saved as the current view position.
				int newValue = convertColumnIndexToView(index);
				// Writes only on a change. The default is chosen to differ from newValue, so a
				// missing key is always written: for newValue MIN_VALUE the default is MAX_VALUE.
				if (newValue != prefs.getInt("order", newValue ==
												Integer.MIN_VALUE ?
												Integer.MAX_VALUE :
												Integer.MIN_VALUE))
					prefs.putInt("order", newValue);
			}
			if (column.getResizable()) {
				int newValue = column.getWidth();
				if (newValue != prefs.getInt("width", newValue ==
												Integer.MIN_VALUE ?
												Integer.MAX_VALUE :
												Integer.MIN_VALUE)) prefs.putInt(
					"width", newValue);
			}
		}
		if (colModel instanceof PrefsSavable) ((PrefsSavable) colModel).save(parent);
	}

	/** Returns the table column identifiers to use in a preferences node.
	 * 
	 * Identifier names are made unique and if null are replaced with the
	 * column position.
	 */
	protected static List<String> getColumnIdentifiers(
		TableColumnModel columnModel) {
		// Names follow column-model order. A name that occurs more than once is replaced at every
		// occurrence by its list position, e.g. Name, Name, Size becomes 0, 1, Size.
		List<String> names =
			new ArrayList<String>(columnModel.getColumnCount());
		Enumeration<TableColumn> columnEnum = columnModel.getColumns();
		while (columnEnum.hasMoreElements()) {
			TableColumn column = columnEnum.nextElement();
			String columnIDStr = getColumnIdentifier(column);
			names.add(columnIDStr);
		}
		ListIterator<String> itr = names.listIterator();
		while (itr.hasNext()) {
			int index = itr.nextIndex();
			String columnIDStr = itr.next();
			if (columnIDStr == null) {
				itr.set(String.valueOf(index));
				continue;
			}
			ListIterator<String> j = names.listIterator(index + 1);
			boolean duplicate = false;
			while (j.hasNext()) {
				if (columnIDStr.equals(j.next())) {
					j.set(String.valueOf(j.previousIndex()));
					duplicate = true;
				}
			}
			if (duplicate) itr.set(String.valueOf(index));
		}
		return names;
	}

	protected static String getColumnIdentifier(TableColumn column) {
		Object columnID = column.getIdentifier();
		// Use the identifier's string form; fall back to the model index
		// when it is missing or blank.
		String columnIDStr = "";
		if (columnID != null) columnIDStr = columnID.toString();
		// A blank identifier such as "  " counts as missing.
		if (columnID == null || columnIDStr.trim().length() == 0) columnIDStr =
			String.valueOf(column.getModelIndex());
		return columnIDStr;
	}

	/** Adds sorting action and enables multiple interval selection.
	 * 
	 */
	protected void initializeLocalVars() {
		ActionMap actionMap = getActionMap();
		Action action = new SortTableColumnAction(this);
		Object command = action.getValue(Action.NAME);
		actionMap.put(command, action);
		super.initializeLocalVars();
		getSelectionModel().setSelectionMode(
			ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		setRowMargin(0);
	}

	/** Returns a SortableTableHeader instead of a regular one. This header can
	 * 
	 * be used to sort the underlying list model when a column heading is
	 * clicked.
	 */
	protected JTableHeader createDefaultTableHeader() {
		return new SortableTableHeader(columnModel);
	}

	protected void configureEnclosingScrollPane() {
		super.configureEnclosingScrollPane();
		// As in setUI, the enclosing container takes the table's background.
		changeBackground();
	}

	/** Returns a selection model similar to DefaultListSelectionModel but
	 * 
	 * working with a sorted table model.
	 */
	protected ListSelectionModel createDefaultSelectionModel() {
		// The selection is keyed to model rows, so selected rows stay selected when the sort order
		// changes.
		return new SortableListSelectionModel(this);
	}

	/**
	 * After normal painting, redraws a truncated cell under the mouse at its preferred width, over
	 * the cells to its right.
	 */
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (isCellCompletionPopupsEnabled()) {
			CellCompletion cellCompletionInfo = getCellCompletion();
			if (cellCompletionInfo != null) {
				int row = cellCompletionInfo.row;
				int column = cellCompletionInfo.column;
				Rectangle cellBounds = getCellRect(row, column, true);
				// paint cell completion tooltip
				TableCellRenderer renderer = getCellRenderer(row, column);
				Component c = renderer.getTableCellRendererComponent(this,
					getValueAt(row, column), false, true, row, column);
				Rectangle prefCellRect = getCellPreferredBounds(row, column, c);
				// do AFTER preferred bounds computed.
				if (prefCellRect.width + prefCellRect.x > cellBounds.width) {
					cellBounds.width = prefCellRect.x + prefCellRect.width;
					// clear text if any
					g.setColor(getBackground());
					// Clears the area the wider text will cover, including whatever neighbouring
					// cells painted there.
					g.fillRect(cellBounds.x + prefCellRect.x, cellBounds.y,
						prefCellRect.width - 1, cellBounds.height - 1);
					if (doRowStriping) {
						// Striped rows alternate by view row parity. The renderer is made opaque
						// so its background covers the cleared area.
						c.setBackground(
							row % 2 == 0 ? getRowStripeColor() : GuiUtils.getLightPaneBackground());
						if (c instanceof JComponent) ((JComponent) c).setOpaque(
							true);
					} else c.setBackground(getBackground());
					// Clips to the text area so painting stays inside the box drawn below.
					g.setClip(cellBounds.x + prefCellRect.x, cellBounds.y,
							  prefCellRect.width, cellBounds.height);
					// The renderer pane is added only for this paint and removed at once, so the
					// renderer has a parent while painting but does not stay in the table.
					CellRendererPane rendererPane = new CellRendererPane();
					add(rendererPane);
					rendererPane.paintComponent(g, c, this, cellBounds.x,
												cellBounds.y, cellBounds.width,
												cellBounds.height, true);
					remove(rendererPane);
					g.setColor(getGridColor());
					g.drawRect(cellBounds.x + prefCellRect.x, cellBounds.y,
							   prefCellRect.width - 1, cellBounds.height - 1);
				}
			}
		}
	}

	/** Creates a {@link TableSorter} to use with the specified tableModel.
	 * 
	 */
	protected TableSorter createSorter(TableModel tm) {
		return new TableSorter(tm);
	}

	/** Sets the cell completion info and repaints the old and new cells so
	 * 
	 * they can paint themselves correctly.
	 */
	protected void setCellCompletion(CellCompletion cellCompl) {
		CellCompletion newCellCompletion;
		// With popups disabled, any completion is dropped.
		if (isCellCompletionPopupsEnabled()) {
			newCellCompletion = cellCompl;
		} else {
			newCellCompletion = null;
		}
		CellCompletion oldCellCompletion = getCellCompletion();
		// Nothing is repainted when the completion is unchanged, and equality includes the text.
		if (oldCellCompletion == null ? newCellCompletion != null : !oldCellCompletion.equals(
			newCellCompletion)) {
			cellCompletion = newCellCompletion;
			// clear possible completion text
			if (oldCellCompletion != null) {
				Rectangle cellRect =
					getCellRect(oldCellCompletion.row, oldCellCompletion.column,
								true);
				// Repaints to the table's full width because the completion is drawn past the
				// cell's right edge.
				cellRect.width = getWidth();
				repaint(cellRect);
			}
			if (newCellCompletion != null) {
				Rectangle cellRect =
					getCellRect(newCellCompletion.row, newCellCompletion.column,
								true);
				cellRect.width = getWidth();
				repaint(cellRect);
			}
		}
	}

	protected CellCompletion getCellCompletion() {
		return cellCompletion;
	}

	/** Attempts to get text displayed from renderer. Returns null if text should
	 * 
	 * not be used.
	 */
	protected String getCellTextFromRenderer(int row, int column,
											 Component renderer) {
		String txt;
		if (renderer instanceof JLabel) {
			txt = ((JLabel) renderer).getText();
		} else {
			txt = null;
		}
		return txt;
	}

	/** Returns the bounds the cell renderer would like, based on its preferred
	 * 
	 * size.
	 */
	protected Rectangle getCellPreferredBounds(int row, int column,
											   Component renderer) {
		Rectangle bounds = new Rectangle();
		bounds.setSize(renderer.getPreferredSize());
		return bounds;
	}

	private void changeBackground() {
		Container parent = getParent();
		if (parent != null) parent.setBackground(getBackground());
	}

	/** get the renderer to convert the data to a string and use that */
	public static class RenderingTableDataConverter
	implements TableDataConverter {

		private final MultiListTable table;

		public RenderingTableDataConverter(MultiListTable t) {
			table = t;
		}

		/**
		 * row and col arrive as model indexes and are converted to view indexes before the
		 * renderer is asked. Without a renderer, or when it is not a JLabel, String.valueOf is
		 * used, which gives "null" for a null value.
		 */
		public String dataToString(int row, int col, Object value) {
			String stringValue = String.valueOf(value);
			row = table.convertRowIndexToView(row);
			col = table.convertColumnIndexToView(col);
			TableCellRenderer renderer = table.getCellRenderer(row, col);
			if (renderer != null) {
				Component rendererComponent =
					renderer.getTableCellRendererComponent(table, value, false,
														   false, row, col);
				if (rendererComponent instanceof JLabel)
					stringValue =
							((JLabel) rendererComponent).getText();
			}
			return stringValue;
		}
	}

	protected static class SortableListSelectionModel
	implements ListSelectionModel {

		private static final int MIN = -1;

		private static final int MAX = Integer.MAX_VALUE;

		private int selectionMode = MULTIPLE_INTERVAL_SELECTION;

		/**
		 * These hold the model rows of the lowest and highest selected view rows; MAX_VALUE and -1
		 * mean nothing is selected. Read them only through reversed(), since the model row of the
		 * view minimum need not be the smallest selected model row.
		 */
		private int minIndex = Integer.MAX_VALUE,
			maxIndex = -1;

		private int anchorIndex = -1,
			leadIndex = -1;

		// Used to speed up setting the leadIndex, see:
		// updateLeadAnchorIndices() and fireValueChanged()
		private int firstAdjustedIndex = Integer.MAX_VALUE,
			lastAdjustedIndex = -1;

		private boolean isAdjusting = false;

		/**
		 * This range is in view rows and is gathered only while adjusting; MAX and MIN mean
		 * nothing is pending.
		 */
		private int firstChangedIndex = MAX,
			lastChangedIndex = MIN;

		/** Selection state of each row, indexed by sorter (model) row. */
		protected BitSet value = new BitSet(32);

		protected EventListenerList listenerList = new EventListenerList();

		protected boolean leadAnchorNotificationEnabled = true;
		protected final JTable table;

		SortableListSelectionModel(JTable list) {
			this.table = list;
		}

		public int getMinSelectionIndex() {
			// Returns -1 rather than the MAX_VALUE sentinel when nothing is selected.
			return reversed(getTableSorter(),
							isSelectionEmpty() ? -1 : minIndex);
		}

		public int getMaxSelectionIndex() {
			return reversed(getTableSorter(), maxIndex);
		}

		public boolean getValueIsAdjusting() {
			return isAdjusting;
		}

		public int getSelectionMode() {
			return selectionMode;
		}

		public void setSelectionMode(int selMode) {
			switch (selMode) {
			case SINGLE_SELECTION:
			case SINGLE_INTERVAL_SELECTION:
			case MULTIPLE_INTERVAL_SELECTION:
				selectionMode = selMode;
				break;
			default:
				throw new IllegalArgumentException(
					"invalid selectionMode");
			}
		}

		public boolean isSelectedIndex(int index) {
			TableSorter sorter = getTableSorter();
			// The view-range check comes first, so the bit set is consulted only between the
			// selection's ends.
			return (
				index < reversed(sorter, minIndex) ||
				index > reversed(sorter, maxIndex)) ? false :
				value.get(sorted(sorter, index));
		}

		public boolean isSelectionEmpty() {
			TableSorter sorter = getTableSorter();
			// Also true for the sentinels, since MAX_VALUE > -1 survives conversion.
			return reversed(sorter, minIndex) > reversed(sorter, maxIndex);
		}

		public void addListSelectionListener(ListSelectionListener l) {
			listenerList.add(ListSelectionListener.class, l);
		}

		public void removeListSelectionListener(ListSelectionListener l) {
			listenerList.remove(ListSelectionListener.class, l);
		}

		public ListSelectionListener[] getListSelectionListeners() {
			return listenerList.getListeners(ListSelectionListener.class);
		}

		protected void fireValueChanged(boolean adjusting) {
			// If adjusting starts with nothing pending, no event is sent. When adjusting ends, the
			// range gathered during the drag is always reported as one summary event.
			if (adjusting && lastChangedIndex == -1) return;
			// Reset the changed range before notifying listeners.
			int oldFirstChangedIndex = firstChangedIndex;
			int oldLastChangedIndex = lastChangedIndex;
			firstChangedIndex = MAX;
			lastChangedIndex = MIN;
			TableSorter sorter = getTableSorter();
			fireValueChanged(sorted(sorter, oldFirstChangedIndex),
							 sorted(sorter, oldLastChangedIndex), adjusting);
		}

		protected void fireValueChanged(int firstIndex, int lastIndex) {
			fireValueChanged(firstIndex, lastIndex, getValueIsAdjusting());
		}

		protected void fireValueChanged(int firstIndex, int lastIndex,
										boolean adjusting) {
			TableSorter sorter = getTableSorter();
			firstIndex = reversed(sorter, firstIndex);
			lastIndex = reversed(sorter, lastIndex);
			Object[] listeners = listenerList.getListenerList();
			ListSelectionEvent e = null;
			// Listeners are notified last-added first, and all of them share one event object.
			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				if (listeners[i] == ListSelectionListener.class) {
					if (e == null) e =
						new ListSelectionEvent(this, firstIndex, lastIndex,
											   adjusting);
					((ListSelectionListener) listeners[i + 1]).valueChanged(e);
				}
			}
		}

		private void fireValueChanged() {
			// Nothing has been marked dirty since the last event.
			if (lastAdjustedIndex == -1) return;
			// If getValueIsAdjusting() is true, (eg. during a drag opereration)
			// record the bounds of the changes so that, when the drag finishes
			// (and setValueIsAdjusting(false) is called) we can post a single
			// ListSelectionEvent by creating a "summary" event that covers all
			// of the changes.
			if (getValueIsAdjusting()) {
				firstChangedIndex = Math.min(firstChangedIndex,
											 firstAdjustedIndex);
				lastChangedIndex = Math.max(lastChangedIndex,
											lastAdjustedIndex);
			}
			int oldFirstAdjustedIndex = firstAdjustedIndex;
			int oldLastAdjustedIndex = lastAdjustedIndex;
			firstAdjustedIndex = Integer.MAX_VALUE;
			lastAdjustedIndex = -1;
			TableSorter sorter = getTableSorter();
			// The dirty range is in view rows. sorted() here and reversed() in the three-argument
			// overload cancel out, so listeners receive view rows.
			fireValueChanged(sorted(sorter, oldFirstAdjustedIndex),
							 sorted(sorter, oldLastAdjustedIndex));
		}

		public <T extends EventListener> T[] getListeners(Class<T> listenerType) {
			return listenerList.getListeners(listenerType);
		}

		private void markAsDirty(int r) {
			firstAdjustedIndex = Math.min(firstAdjustedIndex, r);
			lastAdjustedIndex = Math.max(lastAdjustedIndex, r);
		}

		/**
		 * Takes a model row. The selection's ends are compared in view order and stored back in
		 * model form, and the dirty range is recorded in view rows.
		 */
		private void set(int r) {
			if (value.get(r)) return;
			value.set(r);
			TableSorter sorter = getTableSorter();
			r = reversed(sorter, r);
			markAsDirty(r);
			// Update minimum and maximum indices
			// If (r < minIndex)
			minIndex =
					sorted(sorter, Math.min(reversed(sorter, minIndex), r));
			// If (r > maxIndex)
			maxIndex =
					sorted(sorter, Math.max(reversed(sorter, maxIndex), r));
		}

		/**
		 * Takes a model row. When the cleared row was an end of the selection, the loops walk
		 * inward in view order to the next selected row. If they cross, the selection is empty and
		 * the sentinels are restored.
		 */
		private void clear(int r) {
			if (!value.get(r)) return;
			value.clear(r);
			TableSorter sorter = getTableSorter();
			r = reversed(sorter, r);
			markAsDirty(r);
			// Update minimum and maximum indices
			int minimumIndex = reversed(sorter, minIndex);
			int maximumIndex = reversed(sorter, maxIndex);
			if (r == minimumIndex) {
				for (minimumIndex++; minimumIndex <= maximumIndex && !value.get(
					sorted(sorter, minimumIndex)); minimumIndex++) {
				}
			}
			if (r == maximumIndex) {
				for (maximumIndex--; minimumIndex <= maximumIndex && !value.get(
					sorted(sorter, maximumIndex)); maximumIndex--) {
				}
			}
			if (minimumIndex > maximumIndex) {
				minIndex = MAX;
				maxIndex = MIN;
			} else {
				minIndex = sorted(sorter, minimumIndex);
				maxIndex = sorted(sorter, maximumIndex);
			}
		}

		public void setLeadAnchorNotificationEnabled(boolean flag) {
			leadAnchorNotificationEnabled = flag;
		}

		public boolean isLeadAnchorNotificationEnabled() {
			return leadAnchorNotificationEnabled;
		}

		/** Updates the anchor and lead indices. When notification is enabled
		 * 
		 * the old and new positions are marked dirty without firing an event;
		 * they are reported by the next fireValueChanged().
		 */
		private void updateLeadAnchorIndices(int newAnchor, int newLead) {
			TableSorter sorter = getTableSorter();
			if (leadAnchorNotificationEnabled) {
				int oldAnchor = reversed(sorter, anchorIndex);
				int oldLead = reversed(sorter, leadIndex);
				if (oldAnchor != newAnchor) {
					if (oldAnchor != -1) markAsDirty(oldAnchor);
					markAsDirty(newAnchor);
				}
				if (oldLead != newLead) {
					if (oldLead != -1) markAsDirty(oldLead);
					markAsDirty(newLead);
				}
			}
			// The arguments are view rows. Both are kept in model form, so they stay with their
			// rows when the sorter reorders them.
			anchorIndex = sorted(sorter, newAnchor);
			leadIndex = sorted(sorter, newLead);
		}

		private boolean contains(int low, int high, int index) {
			return index >= low && index <= high;
		}

		/**
		 * All four bounds are view rows, and an empty range is given as MAX_VALUE..-1. Each row in
		 * the union of both ranges is converted to a model row before its bit changes. Where the
		 * ranges overlap, clearFirst true lets the set win and false lets the clear win.
		 */
		private void changeSelection(int clearMin, int clearMax, int setMin,
									 int setMax, boolean clearFirst) {
			TableSorter sorter = getTableSorter();
			for (int i = Math.min(setMin, clearMin);
				 i <= Math.max(setMax, clearMax);
				 i++) {
				boolean shouldClear = contains(clearMin, clearMax, i);
				boolean shouldSet = contains(setMin, setMax, i);
				if (shouldSet && shouldClear) {
					if (clearFirst) shouldClear = false;
					else shouldSet = false;
				}
				int sortedRow = sorted(sorter, i);
				if (shouldSet) set(sortedRow);
				if (shouldClear) {
					clear(sortedRow);
				}
			}
			fireValueChanged();
		}

		private void changeSelection(int clearMin, int clearMax, int setMin,
									 int setMax) {
			changeSelection(clearMin, clearMax, setMin, setMax, true);
		}

		public void clearSelection() {
			TableSorter sorter = getTableSorter();
			// Passes false, so clearing leaves the lead and anchor where they are.
			removeSelectionIntervalImpl(reversed(sorter, minIndex),
										reversed(sorter, maxIndex), false);
		}

		public void setSelectionInterval(int index0, int index1) {
			// -1 at either end is ignored.
			if (index0 == -1 || index1 == -1) return;
			// Single-selection mode keeps only index1.
			if (getSelectionMode() == SINGLE_SELECTION) index0 = index1;
			updateLeadAnchorIndices(index0, index1);
			TableSorter sorter = getTableSorter();
			int clearMin = reversed(sorter, minIndex),
				clearMax = reversed(sorter, maxIndex);
			int setMin = Math.min(index0, index1), setMax =
				Math.max(index0, index1);
			changeSelection(clearMin, clearMax, setMin, setMax);
		}

		public void addSelectionInterval(int index0, int index1) {
			if (index0 == -1 || index1 == -1) return;
			if (getSelectionMode() == SINGLE_SELECTION) {
				setSelectionInterval(index0, index1);
				return;
			}
			updateLeadAnchorIndices(index0, index1);
			int clearMin = Integer.MAX_VALUE,
				clearMax = -1;
			int setMin = Math.min(index0, index1), setMax =
				Math.max(index0, index1);
			TableSorter sorter = getTableSorter();
			if (getSelectionMode() == SINGLE_INTERVAL_SELECTION) {
				// In single-interval mode a range that neither overlaps nor touches the current
				// selection replaces it. With 3..5 selected, adding 6..8 gives 3..8, while adding
				// 7..8 gives just 7..8.
				if (setMax < reversed(sorter, minIndex) - 1 || setMin > reversed(
					sorter, maxIndex) + 1) {
					setSelectionInterval(index0, index1);
					return;
				}
			}
			changeSelection(clearMin, clearMax, setMin, setMax);
		}

		public void removeSelectionInterval(int index0, int index1) {
			removeSelectionIntervalImpl(index0, index1, true);
		}

		private void removeSelectionIntervalImpl(int index0, int index1,
												 boolean changeLeadAnchor) {
			if (index0 == -1 || index1 == -1) return;
			if (changeLeadAnchor) updateLeadAnchorIndices(index0, index1);
			int clearMin = Math.min(index0, index1),
				clearMax = Math.max(index0, index1);
			int setMin = Integer.MAX_VALUE,
				setMax = -1;
			TableSorter sorter = getTableSorter();
			// Outside multiple-interval mode, removing rows strictly inside the selection would
			// split it, so the clear runs on to its end. With 2..8 selected, removing 4..5 clears
			// 4..8 and leaves 2..3.
			if (getSelectionMode() != MULTIPLE_INTERVAL_SELECTION) {
				if (clearMin > reversed(sorter, minIndex)
					&& clearMax < reversed(sorter, maxIndex)) {
					clearMax = reversed(sorter, maxIndex);
				}
			}
			changeSelection(clearMin, clearMax, setMin, setMax);
		}

		private void setState(int index, boolean state) {
			if (state) set(index);
			else clear(index);
		}

		public void insertIndexInterval(int index, int length, boolean before) {
			/* The first new index will appear at insMinIndex and the last
             * one will appear at insMaxIndex
             */
			if (isSelectionEmpty()) return;
			TableSorter sorter = getTableSorter();
			int start = before ? index : index + 1;
			int end = start + length - 1;
			int insMinIndex = sorted(sorter, start);
			// Finds the smallest model row among the inserted view rows. The scan stops once 0 is
			// reached, since nothing is lower.
			for (int i = start; i <= end && insMinIndex > 0; i++) {
				int sortedIndex = sorted(sorter, i);
				if (sortedIndex < insMinIndex) insMinIndex = sortedIndex;
			}
			// The new model rows are treated as one contiguous block starting at insMinIndex.
			int insMaxIndex = insMinIndex + length - 1;
			// Move the list right starting at maxIndex
			for (int i = maxIndex; i >= insMinIndex; i--) setState(
				i + length, value.get(i));
			/* If "mode" is SINGLE_SELECTION, new indices are not selected.
			 * Otherwise, the state of the new indices is taken from the
			 * previous element.
			 */
			boolean setInsertedValues;
			if (getSelectionMode() == SINGLE_SELECTION) {
				setInsertedValues = false;
			} else {
				// New rows take the state of the model row length positions before the insertion
				// point, clamped to row 0.
				int i = sorted(sorter, index) - length;
				setInsertedValues = value.get(Math.max(0, i));
			}
			// Initialize the newly inserted indices.
			for (int i = insMinIndex; i <= insMaxIndex; i++) setState(
				i, setInsertedValues);
			// Adjust the lead and anchor indices
			int newLeadIndex = reversed(sorter, leadIndex);
			int oldLead = newLeadIndex;
			// A lead or anchor after the insertion point moves down by length. One exactly at the
			// insertion point moves only when the rows go in before it.
			if (newLeadIndex > index || (before && newLeadIndex == index)) newLeadIndex +=
				length;
			int newAnchorIndex = reversed(sorter, anchorIndex);
			int oldAnchor = newAnchorIndex;
			if (newAnchorIndex > index || (before && newAnchorIndex == index)) newAnchorIndex +=
				length;
			if (newLeadIndex != oldLead || newAnchorIndex != oldAnchor) updateLeadAnchorIndices(
				newAnchorIndex, newLeadIndex);
			fireValueChanged();
		}

		public void removeIndexInterval(int index0, int index1) {
			// Removing any rows drops the whole selection rather than shifting the remaining
			// indexes.
			clearSelection();
		}

		public void setValueIsAdjusting(boolean nowAdjusting) {
			// Events are sent only when the adjusting state changes.
			if (nowAdjusting != isAdjusting) {
				isAdjusting = nowAdjusting;
				fireValueChanged(isAdjusting);
			}
		}

		public String toString() {
			String s = ((getValueIsAdjusting()) ? "~" : "=") + value.toString();
			return getClass().getName() + " " + Integer.toString(hashCode()) +
					" " + s;
		}

		public int getAnchorSelectionIndex() {
			return reversed(getTableSorter(), anchorIndex);
		}

		public int getLeadSelectionIndex() {
			return reversed(getTableSorter(), leadIndex);
		}

		public void setAnchorSelectionIndex(int newAnchorIndex) {
			updateLeadAnchorIndices(newAnchorIndex,
									reversed(getTableSorter(), leadIndex));
			fireValueChanged();
		}

		public void moveLeadSelectionIndex(int newLeadIndex) {
			// A lead of -1 is ignored while an anchor exists.
			if (newLeadIndex == -1 && anchorIndex != -1) return;
			updateLeadAnchorIndices(reversed(getTableSorter(), anchorIndex),
									newLeadIndex);
			fireValueChanged();
		}

		public void setLeadSelectionIndex(int newLeadIndex) {
			TableSorter sorter = getTableSorter();
			int newAnchorIndex = reversed(sorter, anchorIndex);
			// A lead of -1 is accepted only when the anchor is already -1. Any other lead is
			// ignored while there is no anchor.
			if (newLeadIndex == -1) {
				if (newAnchorIndex == -1) {
					updateLeadAnchorIndices(newAnchorIndex, newLeadIndex);
					fireValueChanged();
				}
				return;
			} else if (newAnchorIndex == -1) return;
			if (leadIndex == -1) leadIndex = sorted(sorter, newLeadIndex);
			// The anchor row's own state decides whether the swept range is selected or
			// deselected. anchorIndex is already in model form, which is what value expects.
			boolean shouldSelect = value.get(anchorIndex);
			int aIndex = newAnchorIndex;
			if (getSelectionMode() == SINGLE_SELECTION) {
				newAnchorIndex = newLeadIndex;
				shouldSelect = true;
			}
			int lIndex = reversed(sorter, leadIndex);
			int oldMin = Math.min(aIndex, lIndex),
				oldMax = Math.max(aIndex, lIndex);
			int newMin = Math.min(newAnchorIndex, newLeadIndex),
				newMax = Math.max(newAnchorIndex, newLeadIndex);
			updateLeadAnchorIndices(newAnchorIndex, newLeadIndex);
			// When selecting, the old anchor-to-lead range is cleared and the new one set, with
			// the set winning on overlap. Otherwise the new range is cleared and the old one
			// reselected, with the clear winning.
			if (shouldSelect) changeSelection(oldMin, oldMax, newMin, newMax);
			else changeSelection(newMin, newMax, oldMin, oldMax, false);
		}

		protected TableSorter getTableSorter() {
			return TableSorter.getTableSorter(table);
		}

		/**
		 * Maps a model row to its view row. Indexes outside 0..rowCount-1, such as the -1 and
		 * Integer.MAX_VALUE sentinels, pass through unchanged, so empty-selection markers survive
		 * every conversion.
		 */
		protected static final int reversed(TableSorter sorter, int index) {
			return index >= 0 && index < sorter.getRowCount() ? sorter.reverseRow(
				index) : index;
		}

		/**
		 * Maps a view row to its model row. Out-of-range indexes pass through unchanged, as in
		 * reversed().
		 */
		protected static final int sorted(TableSorter sorter, int index) {
			return index >= 0 && index < sorter.getRowCount() ? sorter.sortedRow(
				index) : index;
		}
	}

	private static class CellCompletionListener
	implements MouseListener, MouseMotionListener {

		private final MultiListTable table;

		private final CellCompletionDelayer cellCompletionDelayer;

		public CellCompletionListener(MultiListTable t) {
			table = t;
			cellCompletionDelayer = new CellCompletionDelayer(table);
		}

		public void attach() {
			// Removing first keeps a repeated attach from registering twice.
			table.removeMouseListener(this);
			table.addMouseListener(this);
			table.removeMouseMotionListener(this);
			table.addMouseMotionListener(this);
		}

		public void detach() {
			table.removeMouseListener(this);
			table.removeMouseMotionListener(this);

			// Detaching also hides any completion that is shown.
			stopRollover();
		}

		public void mouseClicked(MouseEvent e) {
		}

		public void mousePressed(MouseEvent e) {
		}

		public void mouseReleased(MouseEvent e) {
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
			stopRollover();
		}

		public void mouseDragged(MouseEvent e) {
			adjustRolloverLocation(e);
		}

		public void mouseMoved(MouseEvent e) {
			adjustRolloverLocation(e);
		}

		protected void adjustRolloverLocation(MouseEvent e) {
			Point loc = e.getPoint();
			int row = table.rowAtPoint(loc);
			int column = table.columnAtPoint(loc);
			// The completion is hidden outside any cell, and also for a null value, for a cell
			// that is not truncated, or when the renderer gives no text or only blank text.
			if (row >= 0 && column >= 0) {
				String cellCompletionText = null;
				Object value = table.getValueAt(row, column);
				if (value != null) {
					Component c =
						table.getCellRenderer(row,
											  column).getTableCellRendererComponent(table,
																					value,
																					false,
																					false,
																					row,
																					column);
					Rectangle cellRect = table.getCellRect(row, column, true);
					if (c != null) {
						Rectangle prefCellRect =
							table.getCellPreferredBounds(row, column, c);
						if (prefCellRect.x + prefCellRect.width > cellRect.width) {
							cellCompletionText =
									table.getCellTextFromRenderer(row, column,
																  c);
						}
					}
					// trim the completion text
					if (cellCompletionText != null) cellCompletionText =
							cellCompletionText.trim();
					// check for all whitespace
					if (cellCompletionText != null && cellCompletionText.length() ==
						0) {
						cellCompletionText = null;
					}
				}
				if (cellCompletionText != null) {
					cellCompletionDelayer.setCellCompletion(new CellCompletion(
						row, column, cellCompletionText));
				} else {
					stopRollover();
				}
			} else {
				stopRollover();
			}
		}

		/** Remove top rollover.
		 * 
		 */
		protected void stopRollover() {
			// set to null
			cellCompletionDelayer.setCellCompletion(null);
		}
	}

	/** Delays showing the cell completion by the tool tip initial delay.
	 */
	private static class CellCompletionDelayer implements ActionListener {

		private final MultiListTable table;

		private final Timer timer;

		private CellCompletion cellCompletion;

		public CellCompletionDelayer(MultiListTable t) {
			table = t;
			// The delay is read once here, so later changes to the ToolTipManager delay are not
			// picked up. The timer fires once per restart.
			this.timer =
					new Timer(ToolTipManager.sharedInstance().getInitialDelay(),
							  this);
			timer.setRepeats(false);
		}

		/** Shows the pending cell completion once the delay has passed.
		 */
		public void actionPerformed(ActionEvent e) {
			table.setCellCompletion(cellCompletion);
		}

		public void setCellCompletion(CellCompletion newCellCompletion) {
			CellCompletion oldCellCompletion = cellCompletion;
			if (oldCellCompletion == null ? newCellCompletion != null : !oldCellCompletion.equals(
				newCellCompletion)) {
				cellCompletion = newCellCompletion;
				// While no delay is pending, the shown completion is hidden at once. A new target
				// restarts the delay, and null hides the completion immediately.
				if (!timer.isRunning()) table.setCellCompletion(null);
				if (cellCompletion != null) timer.restart();
				else table.setCellCompletion(cellCompletion);
			}
		}
	}

	/** Cell completion information, used when user rolls over table cells.
	 */
	private static class CellCompletion {

		public final int row,
			column;

		public final String completionText;

		CellCompletion(int r, int c, String txt) {
			row = r;
			column = c;
			completionText = txt;
		}

		/**
		 * equals and hashCode cover row, column and text, so the same cell with different text
		 * counts as a change.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + column;
			result = prime * result +
					 ((completionText == null) ? 0 : completionText.hashCode());
			result = prime * result + row;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			if (!(obj instanceof CellCompletion)) return false;
			CellCompletion other = (CellCompletion) obj;
			if (row != other.row) return false;
			if (column != other.column) return false;
			if (completionText == null) {
				if (other.completionText != null) return false;
			} else if (!completionText.equals(other.completionText)) return false;
			return true;
		}
	}
}
