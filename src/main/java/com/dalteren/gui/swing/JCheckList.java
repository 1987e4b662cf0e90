package com.dalteren.gui.swing;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GuiUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * This component acts a lot like a JList but has a leading column of JCheckboxen.
 */
@SuppressWarnings("serial")
public class JCheckList<E> extends JTableList
{
	/**
	 * Creates a empty JCheckList.
	 */
	public JCheckList()
	{
		this( true );
	}

	public JCheckList( boolean stretchableToFillViewport )
	{
		// The cast picks the ListModel constructor. A null list gives a CheckListModel with no
		// rows.
		this( (ListModel<E>)null, stretchableToFillViewport );
	}

	/**
	 * Creates an JCheckList that wraps a {@link ListModel}
	 */
	public JCheckList( ListModel<E> list )
	{
		this( new CheckListModel<E>( list ), true );
	}

	/**
	 * Creates an JCheckList that wraps a {@link ListModel}
	 * @param stretchableToFillViewport true if the table should stretch it's
	 * width to fill a viewport
	 */
	public JCheckList( ListModel<E> list, boolean stretchableToFillViewport )
	{
		this( new CheckListModel<E>( list ), stretchableToFillViewport );
	}

	/**
	 * Creates an JCheckList with the given model
	 */
	public JCheckList( TableModel model )
	{
		this( model, true );
	}

	/**
	 * Creates an JCheckList with the given model
	 * @param stretchableToFillViewport true if the table should stretch it's
	 * width to fill a viewport
	 */
	public JCheckList( TableModel model, boolean stretchableToFillViewport )
	{
		super( model, stretchableToFillViewport );
		
		Action action = new ToggleBooleanAction( this, 0 );
		Object cmd = action.getValue( javax.swing.Action.NAME );
		getActionMap().put( cmd, action );
		// The space bar toggles the checkbox column (model column 0) for the selected rows. The
		// action is keyed by its own name.
		getInputMap( WHEN_FOCUSED ).put( KeyStroke.getKeyStroke( KeyEvent.VK_SPACE, 0 ), cmd );
	}

	/**
	 * Sets the data model for t be displayed.  Only
	 * CheckListModels are allowed here.
	 */
	public void setModel( TableModel model )
	{
		// Only a CheckListModel is allowed, because setListData, getSelectedValue and
		// editingStopped all cast the model to CheckListModel.
		if ( !( model instanceof CheckListModel ) )
			throw new IllegalArgumentException( "Only CheckListModels allowed in JCheckList!" );

		super.setModel( model );
		sizeColumnsToFit( -1 );
	}

	/**
	 * Create the default columns from the model
	 */
	public void createDefaultColumnsFromModel()
	{
		super.createDefaultColumnsFromModel();

		TableModel m = getModel();
		if ( m != null )
		{
			TableColumnModel cm = getColumnModel();
			if ( cm.getColumnCount() > 0 )
			{
				TableColumn checkColumn = cm.getColumn( 0 );
				if ( checkColumn != null )
				{
					// Set check column to move to size of checkbox
					// So the checkbox is centered in the column
					int checkWidth = checkColumn.getMinWidth();
					checkColumn.setWidth( checkWidth );
					checkColumn.setMinWidth( checkWidth );
					checkColumn.setMaxWidth( checkWidth );
					checkColumn.setPreferredWidth( checkWidth );
					checkColumn.setResizable( false );
				}
			}
		}
	}

	/**
	 * Set the values in the list.
	 */
	public void setListData( E[] listData )
	{
		((CheckListModel<E>)getModel()).setModel( new GenericListModel<E>( listData ) );
	}

	/**
	 * Return true if there is no selection.
	 */
	public boolean isSelectionEmpty()
	{
		return ( getSelectedRowCount() <= 0 );
	}

	/**
	 * Return the value of the selected row.
	 */
	public E getSelectedValue()
	{
		return ((CheckListModel<E>)getModel()).getValueAt( getSelectedRow() );
	}

	/**
	 * Prepares the specified renderer by adding alternate row coloring to it.
	 *
	 * @param renderer The <code>TableCellRenderer</code> to prepare
	 * @param row This <code>int</code> row number of this cell
	 * @param column This <code>int</code> column number of this cell
	 */
	@Override
	public Component prepareRenderer( TableCellRenderer renderer, int row, int column )
	{
		boolean isSelected = isCellSelected( row, column );
		// The renderer is always told the cell has no focus.
		Component c = renderer.getTableCellRendererComponent( this, getValueAt( row, column ), isSelected, false, row, column );
		// Only unselected rows are striped, with even and odd rows in different colours. setOpaque
		// is needed so the stripe background is actually painted.
		if ( doRowStriping && !isSelected )
		{
			if ( CUtils.isMac )
				c.setBackground( ( row % 2 == 0 ) ? MAC_BLUE_ROW_BG : GuiUtils.getLightPaneBackground() );
			else
				c.setBackground( ( row % 2 == 0 ) ? GuiUtils.getListEvenRowColor() : GuiUtils.getListOddRowColor() );

			((JComponent)c).setOpaque( true );
		}
		return c;
	}

	/**
	 * Invoked when editing is finished. The changes are saved and the
	 * editor is discarded.
	 *
	 * @param e  the event received
	 * @see CellEditorListener
	 */
	@Override
	public void editingStopped( ChangeEvent e )
	{
		TableCellEditor editor = getCellEditor();
		int column = convertColumnIndexToModel( getEditingColumn() );
		// When a column-wide edit of the check column ends, its value is applied to every row
		// instead of the edited cell alone.
		if ( editor != null && isColumnEdit() && column == 0 )
		{
			Object value = editor.getCellEditorValue();
			((CheckListModel)getModel()).setColumnValue( value, column );
			isColumnEdit = false;
			removeEditor();
		}
		else
			super.editingStopped( e );
	}

	/**
	 * Initialize default variables set in the constructor
	 */
	protected void initializeLocalVars()
	{
		super.initializeLocalVars();
		setColumnEditAllowed( true );
		setTableHeader( null );
		setPreferredScrollableViewportSize( new Dimension( 150, 125 ) );
	}

	/**
	 * CheckListModel wraps a {@link ListModel} and allows a checkbox
	 * column to be displayed with that model
	 */
	public static class CheckListModel<E> extends ListTableModel<E>
	{
		/**
		 * There are exactly two entries, matching getColumnCount. Any other index passed to
		 * getColumnName throws.
		 */
		protected static final String[] COLUMNS =
		{
			GUIResources.getText( "column", "Enabled" ),
			GUIResources.getText( "column", "Name" )
		};
		/**
		 * Current check states
		 */
		protected boolean[] checks;

		public CheckListModel( ListModel<E> list )
		{
			super( list );
		}

		/**
		 * Return the number of rows
		 */
		public int getRowCount()
		{
			// A null wrapped model gives zero rows.
			return ( model != null ) ? model.getSize() : 0;
		}

		/**
		 * Return the number of columns in the table
		 */
		public int getColumnCount()
		{
			return 2;
		}

		/**
		 * Return the class used to render the specified column
		 */
		public Class<?> getColumnClass( int columnIndex )
		{
			if ( columnIndex == 0 )
				return Boolean.class;
			else
				return super.getColumnClass( columnIndex );
		}

		/**
		 * Return the name of the specified column
		 */
		public String getColumnName( int columnIndex )
		{
			return COLUMNS[ columnIndex ];
		}

		/**
		 * Return true if the specified index is selected
		 */
		public boolean isSelected( int index )
		{
			// This returns the check state, not the table selection. An index outside checks
			// throws.
			return checks[index];
		}

		/**
		 * Return true if the cell is editable
		 */
		public boolean isCellEditable( int rowIndex, int columnIndex )
		{
			return columnIndex == 0 || super.isCellEditable( rowIndex, columnIndex );
		}

		/**
		 * Return the value at the given location
		 */
		public Object getValueAt( int rowIndex, int columnIndex )
		{
			if ( columnIndex == 0 )
				return ( rowIndex >= 0 && rowIndex < checks.length && checks[rowIndex] ) ? Boolean.TRUE : Boolean.FALSE;
			else
				return super.getValueAt( rowIndex, columnIndex );
		}

		/**
		 * Return the value at the specified row.
		 */
		public E getValueAt( int rowIndex )
		{
			// Column 1 holds the list element itself.
			return (E)getValueAt( rowIndex, 1 );
		}

		/**
		 * Set the value for all the rows in the column given
		 */
		public void setColumnValue( Object value, int columnIndex )
		{
			if ( columnIndex == 0 )
			{
				boolean selected = false;
				// Only a Boolean or a String equal to "true" (ignoring case) checks the box.
				// Anything else, including null, unchecks it.
				if ( value instanceof Boolean )
					selected = (Boolean)value;
				else if ( value instanceof String )
					selected = "true".equalsIgnoreCase( String.valueOf( value ) );

				int i;
				for ( i = 0; i < checks.length; i++ )
				{
					checks[i] = selected;
				}
				// The event covers rows 0 to rowCount - 1. It is clamped to row 0 when the table
				// is empty.
				i = getRowCount() - 1;
				if ( i < 0 )
					i = 0;
				fireTableChanged( new TableModelEvent( this, 0, i, columnIndex ) );
			}
			else
			{
				for ( int i = 0; i < getRowCount(); i++ )
				{
					setValueAt( value, i, columnIndex );
				}
			}
		}

		/**
		 * Set the value at the given location
		 */
		public void setValueAt( Object value, int rowIndex, int columnIndex )
		{
			if ( columnIndex == 0 )
			{
				boolean selected = false;
				if ( value instanceof Boolean )
					selected = (Boolean)value;
				else if ( value instanceof String )
					selected = "true".equalsIgnoreCase( String.valueOf( value ) );
				checks[rowIndex] = selected;
				fireTableCellUpdated( rowIndex, columnIndex );
			}
		}

		/**
		 * Set the value at the given row.
		 */
		public void setValueAt( Object aValue, int rowIndex )
		{
			setValueAt( aValue, rowIndex, 1 );
		}

		/**
		 * Reinitialize the data from the model
		 */
		public void fireTableDataChanged()
		{
			// All check states are recomputed from getBooleanFor, which drops any checks made by
			// the user. The array is reallocated when its length differs from getRowCount().
			if ( checks == null || checks.length != getRowCount() )
				initBooleans( getRowCount() );
			else
				initBooleans( 0, getRowCount() );
			super.fireTableDataChanged();
		}

		/**
		 * Reinitialize check list data from the model
		 */
		public void fireTableStructureChanged()
		{
			// A structure change reallocates checks to the model size.
			if ( model == null )
				checks = new boolean[0];
			else
				initBooleans( model.getSize() );
			super.fireTableStructureChanged();
		}

		/**
		 * Adjust the data model, set an event for the given range
		 */
		public void fireTableRowsInserted( int index0, int index1 )
		{
			// The endpoints may come in either order. For example, inserting rows 2..4 gives a
			// delta of 3, and old entries from index 2 onward shift to index 5.
			if ( getRowCount() > 0 )
			{
				int min, max;
				if ( index0 < index1 )
				{
					min = index0;
					max = index1;
				}
				else
				{
					max = index0;
					min = index1;
				}
				int delta = ( max - min ) + 1;

				// The rows at or after min move up by delta.
				if ( checks != null )
				{
					boolean[] tmp = new boolean[ checks.length + delta ];
					if ( min > 0 )
						System.arraycopy( checks, 0, tmp, 0, min );
					if ( min < checks.length )
						System.arraycopy( checks, min, tmp, max + 1, checks.length - min );
					checks = tmp;
				}
				else
				{
					checks = new boolean[ delta ];
				}
				// Only the newly inserted rows are initialised from getBooleanFor.
				initBooleans( min, max + 1 );
				super.fireTableRowsInserted( index0, index1 );
			}
		}

		/**
		 * Adjust the data model, set an event for the given range
		 */
		public void fireTableRowsDeleted( int index0, int index1 )
		{
			// checks must be non-null and must cover the range being deleted. For example, with 6
			// entries, deleting 1..2 leaves 4: entry 0 is kept and entries 3..5 move to 1..3.
			int min, max;
			if ( index0 < index1 )
			{
				min = index0;
				max = index1;
			}
			else
			{
				max = index0;
				min = index1;
			}
			int delta = ( max - min ) + 1;

			boolean[] tmp = new boolean[ checks.length - delta ];
			if ( min > 0 )
				System.arraycopy( checks, 0, tmp, 0, min );
			if ( min < tmp.length )
				System.arraycopy( checks, max + 1, tmp, min, tmp.length - min );
			checks = tmp;
			super.fireTableRowsDeleted( index0, index1 );
		}

		/**
		 * Set an event for the given range
		 */
		public void fireTableRowsUpdated( int index0, int index1 )
		{
			int min, max;
			if ( index0 < index1 )
			{
				min = index0;
				max = index1;
			}
			else
			{
				max = index0;
				min = index1;
			}
			// Updated rows are reset from getBooleanFor, which loses their current checks.
			initBooleans( min, max + 1 );
			super.fireTableRowsUpdated( index0, index1 );
		}

		/**
		 * Set up the boolean array based upon
		 * the <code>getBooleanFor</code> call.
		 */
		protected void initBooleans( int size )
		{
			checks = new boolean[size];
			initBooleans( 0, size );
		}

		/**
		 * Set up the boolean array based upon
		 * the <code>getBooleanFor</code> call.
		 */
		protected void initBooleans( int min, int max )
		{
			Object entry;
			for ( int i = min; i < max; ++i )
			{
				// Null entries keep their current state, which is false in a newly allocated
				// array.
				entry = getValueAt( i );
				if ( entry != null )
					checks[i] = getBooleanFor( entry );
			}
		}

		/**
		 * Returns a boolean argument for the given object.
		 * Subclasses should implement this method to properly
		 * initialize their boolean arguments based upon the
		 * entries in the list.
		 */
		protected boolean getBooleanFor( Object o )
		{
			// By default every row starts unchecked.
			return false;
		}
	}

    /**
     * ToggleBooleanAction alternates between checked and dechecked
     * cells within the table column.  It is usually used by JCheckLists
     * and JTables (out of convenience).
     */
    public static class ToggleBooleanAction extends AbstractAction
	{
		protected final JTable table;
		protected final int column;

		public ToggleBooleanAction( JTable t, int col )
		{
			super( "toggle column " + col );
			table = t;
			column = col;
		}

		public void actionPerformed( ActionEvent e )
		{
			if ( table.isEnabled() )
			{
				int viewColumn = table.convertColumnIndexToView( column );
				// The keystroke is ignored while a different column is being edited.
				if ( table.isEditing() && table.getEditingColumn() != viewColumn )
					return;
				int[] rows = table.getSelectedRows();
				int i = 0;
				Object value;
				boolean boolSum = true;
				// The loop scans the selected rows up to the first one that is not checked. If
				// every row is checked, all of them are unchecked. Otherwise rows from the first
				// unchecked one onward are checked. For example, with rows {3,5,7} where only 3 is
				// checked, rows 5 and 7 are set. An empty selection changes nothing.
				while ( boolSum && i < rows.length )
				{
					value = table.getValueAt( rows[i], viewColumn );
					boolSum = Boolean.TRUE.equals( value );
					++i;
				}
				if ( i >= rows.length )
					i = 0;
				else
					--i;
				boolSum = !boolSum;
				doAction( i, rows, viewColumn, Boolean.valueOf( boolSum ), e );
			}
			else
				CDebug.provideErrorFeedback( table );
		}

		protected void doAction( int firstRow, int[] rows, int viewColumn, Object value, ActionEvent e )
		{
			for ( int i=firstRow; i<rows.length; ++i )
				doAction( rows[i], viewColumn, value, e );
		}

		protected void doAction( int viewRow, int viewColumn, Object value, ActionEvent e )
		{
			// Cells that are not editable are skipped.
			if ( table.isCellEditable( viewRow, viewColumn ) )
				table.setValueAt( value, viewRow, viewColumn );
		}
	}

	/**
	 * List model backed by an array of list data.
	 */
	protected static class GenericListModel<E> extends AbstractListModel<E>
	{
		private final E[] listData;

		GenericListModel( E[] listData )
		{
			// The array is kept as given, not copied. Changing it later fires no list events.
			this.listData = listData;
		}

		public int getSize()
		{
			return listData.length;
		}

		public E getElementAt( int i )
		{
			return listData[i];
		}
	}
}
