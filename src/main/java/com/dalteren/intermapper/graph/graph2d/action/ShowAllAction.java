package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.action.EditAction;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DShowEdit;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Action responsible for showing all hidden elements within a map.
 */
public class ShowAllAction extends EditAction
{

	// ********************************************
	// S H O W   A L L    A C T I O N
	// ********************************************

	/**
	 * Action constructor.
	 * @param view The {@link CIMDocPanel CIMDocPanel} that this action is associated with.
	 */
	public ShowAllAction( final CIMDocPanel view )
	{
		super( "show-all", view );
	}


	// ****************************************
	// S E T   E N A B L E D
	// ****************************************

	/**
	 * Enables or disables this AbstractAction. If the state has changed,
this results in a PropertyChangeEvent being fired.
	 * @param b the {@code AbstractAction} is enabled if b is true.
	 */
	@Override
    public void setEnabled( final boolean b )
	{
		// Enabling needs a map in editing mode with at least one hidden vertex.
		super.setEnabled( b && map != null && map.isEditing() && map.getHiddenVertexCount() > 0 );
	}


	// *****************************************
	// S E T   M A P
	// *****************************************

	/**
	 * Sets the Map associated with this Action.
	 * @param m a Map.
	 */
	@Override
    public void setMap( final Map m )
	{
		if ( map != m )
		{
			// The "hidden" listener moves only when the map changes, so it is never registered
			// twice on one map.
			if ( map != null ) map.removePropertyChangeListener( "hidden", propertyChangeDelegate );
			if ( m != null ) m.addPropertyChangeListener( "hidden", propertyChangeDelegate );
			super.setMap( m );
		}
	}


	// ****************************************
	// P R O P E R T Y   C H A N G E
	// ****************************************

	/**
	 * Upon real changes to the map, will update the enabled state of this action.
	 * @param evt The PropertyChangeEvent.
	 */
	@Override
    public void propertyChange( final PropertyChangeEvent evt )
	{
		String type = evt.getPropertyName();
		if ( "hidden".equals( type ) )
		{
			Object value;
			value = evt.getOldValue();
			final int oHidden = ( value instanceof Number ) ? ((Number) value).intValue() : 0;
			value = evt.getNewValue();
			final int nHidden = ( value instanceof Number ) ? ((Number) value).intValue() : 0;

			// The enabled state is recomputed only when the hidden count crosses zero. For
			// example, 3 to 5 makes no call, 0 to 1 enables and 1 to 0 disables. Events for
			// "hidden" are not passed to the superclass. Other events are.
			if ( ( oHidden <= 0 && nHidden > 0 ) || ( oHidden > 0 && nHidden <= 0 ) )
				setEnabled( nHidden > 0 );
		} else
			super.propertyChange( evt );
	}

	// ****************************************
	// A C T I O N   P E R F O R M E D
	// ****************************************

	/**
	 * Invoked when an action occurs. Shows any hidden vertices
and selects them.
	 * @param evt the {@link ActionEvent ActionEvent}
	 */
	@Override
    public void actionPerformed( final ActionEvent evt )
	{
		final List<Vertex2D> vertexlist = map.getHiddenVertices();
		final List<Vertex2D> revealed = new LinkedList<Vertex2D>();
		final Vertex2DShowEdit edit = new Vertex2DShowEdit( map, true/*show*/ );
		final Iterator<Vertex2D> itr = vertexlist.iterator();
		map.setSelectionIsAdjusting( true );
		Vertex2D vertex;
		while ( itr.hasNext() )
		{
			vertex = itr.next();
			// Only entries that are non-null and still hidden are revealed.
			if ( vertex != null && !vertex.isVisible() )
			{
				revealed.add( vertex );
				edit.addVertex( vertex );
			}
		}
		// Visibility is applied in one batch, and the edit then selects the revealed vertices
		// before the edit is posted.
		map.setVerticesVisible( revealed, true );
		edit.selectVertices();
		map.postEdit( edit );
		vertexlist.clear();
	}


	@Override
    protected boolean isDocumentModal() { return true; }


}
