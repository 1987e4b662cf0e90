package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.action.MapAction;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.vertexlist.DeviceListPane;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * Class SelectUnselectedVertices.
 */
public class SelectUnselectedVertices extends MapAction
{

	// ****************************************
	// S E L E C T   U N S E L E C T E D
	// ****************************************

	/**
	 * Action constructor.
	 * @param view The {@link CIMDocPanel CIMDocPanel} that this action is associated with.
	 */
	public SelectUnselectedVertices( CIMDocPanel view )
	{
		super( "select-unselected", view );
	}

	@Override
    public boolean supportsListView() { return true; }

	// ****************************************
	// A C T I O N   P E R F O R M E D
	// ****************************************

	/**
	 * Invoked when the action occurs.
	 * Selects all unselected vertices.
	 * If all are selected, deselects all.
	 * If none are selected, selects all.
	 * @param evt the event
	 */
	@Override
    public void actionPerformed( ActionEvent evt )
	{
		// The icon view changes the map's selection. List views go through the view's own action
		// or its table.
		if ( docPanel.isIconView() )
		{
			// Change selection in the icon view.
			int numSelected = map.getSelectedVertexCount();
			if ( numSelected == 0 )
			{
				map.selectAll();
			} else {
				int numVertices = map.getVertexCount();
				int numHidden = map.getHiddenVertexCount();
				int numVisible = numVertices - numHidden;
				// The count is compared against visible vertices only. For example, with 10
				// vertices, 3 hidden and 7 selected, everything visible is selected, so the
				// selection is cleared.
				if ( numSelected == numVisible )
				{
					map.selectNone();
				} else {
					// Every visible vertex is added to the selection, and already selected ones
					// stay selected. Every child component of the map is cast to Vertex2D.
					Component[] c = map.getComponents();
					map.setSelectionIsAdjusting( true );
					for ( int i = 0; i < c.length; i++ )
					{
						Vertex2D v = (Vertex2D) c[ i ];
						if ( v.isVisible() )
						{
							map.selectVertex( v, true );
						}
					}
					map.setSelectionIsAdjusting( false );
				}
			}
		} else {
			// Now to deal with list views...
			Component view = docPanel.getCurrentView();
            JTable table;
			if ( view instanceof JComponent )
			{
				// An action the view registers under this action's name takes precedence and ends
				// handling here.
				ActionMap actionMap = ( (JComponent) view ).getActionMap();
				if ( actionMap != null )
				{
					// View is a list view, so implement at that level...
					Action action = actionMap.get( getValue( NAME ) );
					if ( action != null ) { action.actionPerformed( evt ); return; }
				}
			}
			if ( ( table = DeviceListPane.getTableForView( view ) ) != null )
			{
				// The embedded table may do the work for us.
				int numSelected = table.getSelectedRowCount();
				if ( numSelected == 0 )
				{
					table.selectAll();
				} else if ( numSelected == table.getRowCount() )
				{
					table.clearSelection();
				} else {
					// Invert current selection.
					int[] selrows = table.getSelectedRows();
					int numRows = table.getRowCount();
					ListSelectionModel selModel = table.getSelectionModel();
					selModel.setValueIsAdjusting( true );
					// The selection is inverted by selecting all rows and then removing the old
					// ones. For example, with 5 rows and rows 1 and 3 selected, the result is rows
					// 0, 2 and 4.
					selModel.setSelectionInterval( 0, numRows - 1 );
					for ( int index = 0; index < selrows.length; index += 1 )
					{
						int row = selrows[ index ];
						selModel.removeSelectionInterval( row, row );
					}
					selModel.setValueIsAdjusting( false );
				}
			}
		}
	}


	// *****************************
	// S E T   E N A B L E D
	// *****************************

    /**
	 * Sets whether or not this action is active.
	 * @param b true if this Action is enabled
	 */
	@Override
    public void setEnabled( boolean b )
	{
		// This only narrows enabling. False is passed through unchanged.
		if ( b )
		{
			if ( docPanel.isIconView() )
			{
				Map map = getMap();
				if ( map != null )
				{
					final int nVertices = map.getVertexCount();
					final int nHidden = map.getHiddenVertexCount();
					final int nVisible = nVertices - nHidden;
					// The action is enabled only when at least one vertex is visible.
					b = ( nVisible > 0 );
				} else {
					b = false;
				}
			} else {
				final JTable table = DeviceListPane.getTableForView( docPanel.getCurrentView() );
				if ( table != null )
				{
					final int numRows = table.getRowCount();
					b = ( numRows > 0 );
				} else {
					b = false;
				}
			}
		}

		super.setEnabled( b );
	}


	@Override
    protected boolean isDocumentModal() { return true; }

}
