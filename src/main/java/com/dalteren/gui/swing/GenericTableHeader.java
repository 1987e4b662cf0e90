package com.dalteren.gui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.CellRendererPane;
import javax.swing.JLabel;
import javax.swing.RowSorter;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Replacement for JTableHeader that provides the following enhancements:
 * <ul>
 * 	<li>We will bleed the sort indicator at the far side of the table over the right-side
 * 	remainder of the header.
 * 	<li>When a header value won't fit and there is no default tool tip, the text of the
 * 	header renderer component is shown as the tool tip.
 * </ul>
 */
public class GenericTableHeader extends JTableHeader {
	/**
	 * Constructor
	 * @param	cm The ColumnModel
	 */
	public GenericTableHeader(TableColumnModel cm) {
		super(cm);
	}
	/**
	 * Falls back to the text of the header renderer component when the default
	 * JTableHeader tool tip is missing and the header value doesn't fit in its column.
	 * @param	e The mouse event
	 * @return	The tool tip text for that column
	 */
	public String getToolTipText(MouseEvent e) {
		// The standard JTableHeader tool tip always wins; the renderer text is only a fallback
		// when it returns null.
		String rv = super.getToolTipText(e);
		if (rv == null) {
			int col = columnModel.getColumnIndexAtX(e.getX());
			if (col >= 0) {
				TableColumn tc = columnModel.getColumn(col);
				TableCellRenderer headerRenderer = tc.getHeaderRenderer();
				if (headerRenderer == null) {
					headerRenderer = this.getDefaultRenderer();
				}
				// Row -1 asks the renderer for the header cell. col here is a view index taken
				// from the column model.
				Component c = headerRenderer.getTableCellRendererComponent(this.getTable(), tc.getHeaderValue(), false, false, -1, col);
				// The text is offered only when the rendered label is wider than its header cell,
				// so titles that fit get no tool tip.
				if (c != null && c.getPreferredSize().width > this.getHeaderRect(col).width && c instanceof JLabel) {
					rv = ((JLabel)c).getText();
					// A blank label yields null so that no empty tool tip window appears.
					if (rv != null && rv.trim().length() == 0) {
						rv = null;
					}
				}
			}
		}
		return(rv);
	}
	
	/**
	 * Returns the top-left point to position the tooltip window (only necessary if we are 
	 * showing an additional one for the header renderer)
	 * @param	e	MouseEvent
	 * @return	Point
	 */
	public Point getToolTipLocation(MouseEvent e) {
		Point p = this.getDefaultToolTipLocation(e);
		// The location changes only when the tool tip came from the renderer fallback. This calls
		// getToolTipText again, which renders the header cell a second time.
		if (p == null && super.getToolTipText(e) == null && this.getToolTipText(e) != null) {
			int col = columnModel.getColumnIndexAtX(e.getX());
			if (col >= 0) {
				Rectangle r = this.getHeaderRect(col);
				p = r.getLocation();
				// Places the tip one pixel up and left of the header cell's top-left corner.
				p.translate(-1, -1);
			}
		}
		return(p);
	}
	
	protected void paintComponent(Graphics g) {
		// The filler is painted only for left-to-right headers; right-to-left goes straight to
		// default painting.
		if (this.getComponentOrientation().isLeftToRight()) {
			Rectangle clip = g.getClipBounds();
			Point leftPoint = new Point(clip.x + clip.width - 1, clip.y);
			int col = this.columnAtPoint(leftPoint);
			// A negative column means the right edge of the clip lies past the last column, in the
			// empty remainder of the header.
			if (col < 0) {
			    // Paint the sort indicator for the last column over all remaining space on the right
			    TableColumnModel cm = this.getColumnModel();
			    int nColumns = cm.getColumnCount();
			    // First determine which column is currently sorted
			    int currentSortedColumn = -1;
			    RowSorter<?> sorter = this.getTable().getRowSorter();
			    if (sorter instanceof GenericTableRowSorter) {
				    GenericTableRowSorter<?> gSorter = (GenericTableRowSorter<?>) sorter;
				    currentSortedColumn = gSorter.getCurrentColumn();
			    }
			    // Find the next col to display a dangler for
			    int nextCol = nColumns - 1;
				// Keeps the sorted column out of the filler's renderer call, unless it is the only
				// column.
				if (nextCol > 0 && this.getTable().convertColumnIndexToModel(nextCol) == currentSortedColumn) {
		            nextCol--;
				}
				// The header rect and renderer still come from the last column even when nextCol
				// moved.
				col = nColumns-1;
				TableColumn aColumn = null;
				if (nColumns > 0) {
			        aColumn = cm.getColumn(col);
				}
		        TableCellRenderer headerRenderer = null;
			    if (aColumn != null) {
			        headerRenderer = aColumn.getHeaderRenderer();
			    }
	            if (headerRenderer == null) {
	                headerRenderer = this.getDefaultRenderer();
	            }
	            if (headerRenderer != null) {
					Rectangle rightRect = this.getHeaderRect(col);
					rightRect.x += rightRect.width;
					// With a clip ending at x 800 and the last column ending at 600, the filler is 200
					// wide starting at x 600.
					rightRect.width = clip.x + clip.width - rightRect.x;
					Component rendererComponent =
						headerRenderer.getTableCellRendererComponent(this.getTable(),
				                                                    " ",
				                                                    false, false,
				                                                    -1, nextCol);
					if (rendererComponent != null) {
						CellRendererPane cellPane = null;
						// Reuses the header's own renderer pane if one is a child. Otherwise a
						// temporary pane is used that is never added to the header.
						for (int i = this.getComponentCount() - 1; i >= 0 && cellPane == null; i--) {
							Component c = this.getComponent(i);
							if (c instanceof CellRendererPane) {
								cellPane = (CellRendererPane) c;
							}
						}
						if (cellPane == null) {
							cellPane = new CellRendererPane();
						}
						
						// Fill the bk color since we're going to start rendering over it
						Color bk = IMTableHeaderUI.getHeaderBkColor(false, false);
						if (bk == null) {
							bk = this.getBackground();
						}
						if (bk != null) {
							Color oldColor = g.getColor();
							g.setColor(bk);
							g.fillRect(rightRect.x, rightRect.y, rightRect.width, rightRect.height);
							g.setColor(oldColor);
						}
						
						cellPane.paintComponent(g, rendererComponent, this, 
												rightRect.x, rightRect.y, rightRect.width, rightRect.height,
												true);
						// Detaches the renderer component that paintComponent added, so the shared
						// renderer does not stay parented to the pane.
						cellPane.removeAll();
						
						// Clip the remaining space starting at the right-most of the right-most
						// column + possible dragged distance
						int minX = rightRect.x;
						aColumn = this.getDraggedColumn();
						if (aColumn != null) {
			                col = this.getTable().convertColumnIndexToView(aColumn.getModelIndex());
			                rightRect = this.getHeaderRect(col);
			                rightRect.x += this.getDraggedDistance();
			                // A column dragged past the last column's edge pushes the clip
			                // boundary out to its own right edge.
			                minX = Math.max(rightRect.x + rightRect.width, minX);
						}
						
						// Restrict the clip so the default painting doesn't paint over
						// the area filled above
						g.clipRect(clip.x, clip.y, minX - clip.x, clip.height);
					}
	            }
			}
		}
		// Always runs. When the filler was painted it runs under the narrowed clip.
		super.paintComponent(g);
	}
	
	/**
	 * Called to move the header to indicate the current drag position.  This ensures that the
	 * dragged header is never further right than the right-most column.
	 * @param newDistance The desired right-hand shift
	 */
	public void setDraggedDistance(int newDistance) {
		TableColumn dragColumn = this.getDraggedColumn();
		if (dragColumn != null) {
			// Clip movement to the right to the location of the right-most column
			TableColumnModel colModel = this.getColumnModel();
			if (colModel != null) {
				int nColumns = colModel.getColumnCount();
				if (nColumns > 0) {
					// First find the right-point of the rightmost column
					Rectangle r = this.getHeaderRect(nColumns - 1);
					// Right edge of the rightmost column in view order.
					int rightPt = r.x + r.width;
					
					// Find the header rect for the dragged column
					// and adjust by the desired distance
					int col = this.getTable().convertColumnIndexToView(dragColumn.getModelIndex());
					r = this.getHeaderRect(col);
					r.x += newDistance;
					
					// Only the dragged column's left edge is limited, and only to the right. With
					// the last edge at 600, a column at x 500 and a requested 150, the distance is
					// cut by 50 to 100.
					if (r.x > rightPt) {
						// Adjust distance so that the dragged column doesn't go
						// past the rightmost column
						newDistance -= r.x - rightPt;
					}
				}
			}
		}
		super.setDraggedDistance(newDistance);
	}

	/**
	 * Called to have the dragged distance adjusted to keep the current dragged column within 
	 * bounds.
	 */
	public void setDraggedColumn(TableColumn aColumn) {
		super.setDraggedColumn(aColumn);
		if (aColumn != null) {
			// A newly dragged column has its current distance clamped again.
			this.setDraggedDistance(this.getDraggedDistance());
		}
	}
	
	/**
	 * Convenience to call the super-class method
	 */
	protected final Point getDefaultToolTipLocation(MouseEvent event) {
		// Lets getToolTipLocation reach JTableHeader's default while overriding it.
		return(super.getToolTipLocation(event));
	}
	
}
