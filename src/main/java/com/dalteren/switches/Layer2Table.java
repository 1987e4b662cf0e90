/*
 * Swing table list whose copy offers, beside the base-class text, a newline-separated address list
 * under SwitchesContentPane.ADDRESS_LIST_FLAVOR, drawn from the columns named at construction for
 * the selected rows, or every row when row selection is off. The nested DnDHandler listens for
 * drag gestures on the table, builds its transfer data with copy(false) and starts a drag whose
 * image shows the selected cells of the "ip" column. The constructor wires both, so each table
 * gets drag support as soon as it is made.
 */
package com.dalteren.switches;

import com.dalteren.CDebug;
import com.dalteren.gui.GenericTransferable;
import com.dalteren.gui.swing.GenericTableList;
import com.dalteren.gui.swing.HidableTableColumnModel;
import com.dalteren.gui.swing.JTableList;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.InputEvent;
import java.util.Iterator;

import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

class Layer2Table extends GenericTableList {
	/**
	 * Column identifiers whose cells are collected into the address list.
	 */
	private final String[] columnsToCopy;
	
	public Layer2Table( String... ipColumns ) {
		columnsToCopy = ipColumns;
		// The handler registers itself with the default drag source, so no reference to it needs
		// keeping.
		new DnDHandler(this);
	}

	@Override public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		// Below ten rows the height is raised to ten row heights, e.g. 3 rows of 16 pixels still
		// ask for 160.
		if (getRowCount() < 10)
			size.height = Math.max(size.height, 10 * getRowHeight());
		return size;
	}
	
	
	@Override public Transferable copy( boolean includeHeaders ) {
		GenericTransferable transferable = new GenericTransferable();
		// A null result from the base copy leaves the returned transferable without any data.
		Transferable textTransferable = super.copy(includeHeaders);
		if (textTransferable != null) {
			transferable.addTransferData(textTransferable);
			boolean foundColumns = false;
			int addressColumns[] = new int[columnsToCopy.length];
			TableModel model = getModel();
			int numColumns = model.getColumnCount();
			TableColumnModel colModel = getColumnModel();
			for (int i=0; i < addressColumns.length; i++) {
				int index = -1;
				try {
					// getColumnIndex gives a view index and throws when no visible column has this
					// identifier.
					index = colModel.getColumnIndex(columnsToCopy[i]);
				} catch (IllegalArgumentException nocolumn) {
					// Fallback for hidden-capable models: scans all columns for the identifier
					// "ip", whatever columnsToCopy[i] is, and converts its model index to a view
					// index.
					if (colModel instanceof HidableTableColumnModel) {
						Iterator<TableColumn> allColumns =
							((HidableTableColumnModel)colModel).getAllColumns();
						while ((index < 0) && allColumns.hasNext()) {
							TableColumn col = allColumns.next();
							if ((col != null) && "ip".equals(col.getIdentifier()))
								index = col.getModelIndex();
						}
						if (index >= 0)
							index = convertColumnIndexToView(index);
					}
				}
				addressColumns[i] = index;
				// True once any entry lies in [0, numColumns); entries outside stay in the array
				// but are skipped below.
				foundColumns = 
					foundColumns || ((index >= 0) && (index < numColumns));
			}
			int rows[];
			// With row selection off, every row is copied, e.g. 5 rows gives {0,1,2,3,4}.
			if (getRowSelectionAllowed()) {
				rows = getSelectedRows();				
			} else {
				int numRows = getRowCount();
				rows = new int[numRows];
				for (int i=0; i<numRows; i++)
					rows[i] = i;
			}
			if ((rows != null) && (rows.length > 0) && foundColumns) {
				// Sized at 16 characters per row, enough for one dotted IPv4 address and its
				// newline.
				StringBuilder text = new StringBuilder(rows.length * 16);
				for (int row : rows) {
					for (int col : addressColumns) {
						if ((col >= 0) && (col < numColumns)) {
							// Rows run outer and columns inner, one line per non-empty cell: rows
							// {0,2} and two address columns give up to four lines.
							String strValue = getAddressAt(row, col);
							if ((strValue != null) && (strValue.length() > 0))
								text.append(strValue).append('\n');
						}
					}
				}
				if (text.length() > 0)
					transferable.addTransferData(
						SwitchesContentPane.ADDRESS_LIST_FLAVOR,
						new String(text));
			} else {
				// The beep marks that no rows or no address column were found; the text data from
				// the base copy is still returned.
				getToolkit().beep();
			}
		}
		return transferable;
	}


	/**
	 * Hook for subclasses that need address text different from the displayed cell string.
	 */
	protected String getAddressAt(int row, int col) {
		return getStringAt(row, col);
	}

	
	protected static class DnDHandler implements DragGestureListener {
		private final GenericTableList multilst;
		
		
		DnDHandler( GenericTableList list ) {
			multilst = list;
			// On a RuntimeException the failure is logged and the table stays without drag
			// support.
			try {
				DragSource dragSource = DragSource.getDefaultDragSource();
				dragSource.createDefaultDragGestureRecognizer(
					list,
					DnDConstants.ACTION_COPY_OR_MOVE,
					this);
			} catch (RuntimeException err) {
				CDebug.warn("SwitchesContentPane.DnDHandler",
					"Could not initialize Layer 2 List drag-and-drop handler.",
					err);
			}
		}
		
		
		public void dragGestureRecognized( DragGestureEvent e ) {
			// A drag starts only when the trigger event is missing or neither the middle nor the
			// right button is held, and only with a non-empty selection.
			InputEvent inputEvent = e.getTriggerEvent();
			// don't do the copying if button 2 or 3 is down
			if ((inputEvent == null) ||
				((inputEvent.getModifiersEx() &
					(InputEvent.BUTTON2_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK)
				    ) == 0))
			{
				ListSelectionModel selectionModel = multilst.getSelectionModel(); 
				if ((selectionModel != null) &&
					!selectionModel.isSelectionEmpty())
				{
					int selectedRows[] = multilst.getSelectedRows();
					Transferable transferable =
						multilst.copy(false);
					// Stays -1, and so no drag image is made, unless copy produced the address
					// list flavor.
					int index = -1;
					if (transferable.isDataFlavorSupported(
						SwitchesContentPane.ADDRESS_LIST_FLAVOR)
					) {
						TableColumnModel colModel =
							multilst.getColumnModel();
						try {
							// Same column search as in copy, but always for the "ip" identifier.
							index = colModel.getColumnIndex("ip");
						} catch (IllegalArgumentException nocolumn) {
							if (colModel instanceof HidableTableColumnModel) {
								Iterator<TableColumn> allColumns =
									((HidableTableColumnModel)colModel).getAllColumns();
								while ((index < 0) && allColumns.hasNext()) {
									TableColumn col = allColumns.next();
									if ((col != null) && "ip".equals(col.getIdentifier()))
										index = col.getModelIndex();
								}
								if (index >= 0)
									index = multilst.convertColumnIndexToView(index);
							}
						}
					}
					Point hotspot = new Point(e.getDragOrigin()); 
					Image dragImage;
					// The image covers the selected rows of the single column from index to index.
					if ((index >= 0) && (index < multilst.getColumnCount()))
						dragImage = JTableList.getDragImage(
							multilst,
							selectedRows,
							index,
							index,
							hotspot,
							String.class);
					else
						dragImage = null;
					// Without an image the hotspot is dropped so startDrag gets neither.
					if (dragImage == null)
						hotspot = null;
					try {
						// Starts with no custom cursor and no drag source listener; an
						// invalid-operation failure is printed and the drag is abandoned.
						e.getDragSource().startDrag(e, null, dragImage,
							hotspot, transferable, null);
					} catch (InvalidDnDOperationException err) {
						CDebug.printStackTrace(err);
					}
				}
			}
		}
	}
}
