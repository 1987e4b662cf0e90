package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.action.SelectedEditAction;
import com.dalteren.intermapper.graph.Edge;
import com.dalteren.intermapper.graph.graph2d.Edge2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.Edge2DShowEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DShowEdit;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Class ShowAdjacentAction.
 */
public class ShowAdjacentAction extends SelectedEditAction
{

	// ************************************************
	// S H O W   A D J A C E N T    A C T I O N
	// ************************************************

	/**
	 * Action constructor.
     * @param docPanel The {@link CIMDocPanel CIMDocPanel} that this action is associated with.
	 */
	public ShowAdjacentAction( final CIMDocPanel docPanel )
	{
		super( "show-adjacent", docPanel );
	}


	// **********************************************
	// S E T   M A P
	// **********************************************

	/**
	 * Sets the Map associated with this Action.
	 * @param m a Map.
	 */
	@Override
    public void setMap( final Map m )
	{
		// The "hidden" listener moves only when the map actually changes, so it is never
		// registered twice. The old map is released before the new one is attached.
		if ( map != m )
		{
			if ( map != null ) map.removePropertyChangeListener( "hidden", propertyChangeDelegate );
			if ( m != null ) m.addPropertyChangeListener( "hidden", propertyChangeDelegate );
			super.setMap( m );
		}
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
		// The action stays disabled unless a selected vertex has a hidden edge or a hidden
		// neighbour.
		super.setEnabled( b && isHiddenAdjacent() );
	}


	// ****************************************
	// A C T I O N   P E R F O R M E D
	// ****************************************

	/**
	 * Invoked when the action occurs.
	 * @param evt the event
	 */
	@Override
    public void actionPerformed( final ActionEvent evt )
	{
		final List<Vertex2D> revealed = new LinkedList<Vertex2D>();
		final Iterator<Vertex2D> elist = map.getSelectedVertices();
		final Vertex2DShowEdit vertexEdit = new Vertex2DShowEdit( map, true/*show*/ );
		final Edge2DShowEdit edgeEdit = new Edge2DShowEdit( map, false/*hide*/ );
		final Edge2DShowEdit edgeEdit2 = new Edge2DShowEdit( map, true/*show*/ );
		while ( elist.hasNext() )
		{
			final Vertex2D v = elist.next();
			if ( v != null )
			{
				for ( final Iterator<Edge> adjelist = v.getEdgesLeaving(); adjelist.hasNext(); )
				{
					final Edge2D e = (Edge2D) adjelist.next();
					if ( e != null )
					{
						final Vertex2D adj = e.getEnd2D();
						if ( adj != null && !adj.isVisible() && !revealed.contains( adj ) )
						{
							// Before a hidden neighbour is shown, its other visible edges are
							// hidden and recorded in edgeEdit. This way the neighbour appears
							// joined only by the edge to the selected vertex.
							hideEdges( adj, e, edgeEdit );
							revealed.add( adj );
							vertexEdit.addVertex( adj );
						}
						// The connecting edge itself is shown and recorded separately in
						// edgeEdit2.
						if ( !e.isVisible() )
						{
							e.setVisible( true );
							edgeEdit2.addEdge( e );
						}
					}
				}
				for ( final Iterator<Edge> adjelist = v.getEdgesEntering(); adjelist.hasNext(); )
				{
					final Edge2D e = (Edge2D) adjelist.next();
					if ( e != null )
					{
						final Vertex2D adj = e.getStart2D();
						if ( adj != null && !adj.isVisible() && !revealed.contains( adj ) )
						{
							hideEdges( adj, e, edgeEdit );
							revealed.add( adj );
							vertexEdit.addVertex( adj );
						}
						if ( !e.isVisible() )
						{
							e.setVisible( true );
							edgeEdit2.addEdge( e );
						}
					}
				}
			}
		}
		// Visibility is applied to all revealed vertices in one batch, and the revealed vertices
		// are then selected.
		map.setVerticesVisible( revealed, true );
		vertexEdit.selectVertices();

		boolean edgeHidden = false;
		boolean vertexShown = false;
		// Up to three edits are posted in this order: edges hidden, vertices shown, edges shown.
		// Empty edits are skipped.
		if ( edgeEdit.isSignificant() )
		{
			map.postEdit( edgeEdit );
			edgeHidden = true;
		}
		if ( vertexEdit.isSignificant() )
		{
			map.postEdit( vertexEdit );
			vertexShown = true;
		}
		if ( edgeEdit2.isSignificant() )
		{
			map.postEdit( edgeEdit2 );
			edgeHidden = true;
		}
		// When only edges changed, the enabled state is recomputed here, because no vertex was
		// shown.
		if ( edgeHidden && !vertexShown ) setEnabled( true );
	}


	// *********************************************
	// P R O P E R T Y   C H A N G E
	// *********************************************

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
			// An old or new value that is not a Number is read as 0.
			final int oHidden = ( value instanceof Number ) ? ((Number) value).intValue() : 0;
			value = evt.getNewValue();
			final int nHidden = ( value instanceof Number ) ? ((Number) value).intValue() : 0;

			final boolean wasEnabled = isEnabled();

			boolean b = ( nHidden > 0 );
			// The costly adjacency scan runs only when the result may change. That is when nothing
			// is hidden any more, when the first vertex becomes hidden, when the count grows while
			// disabled, or when it shrinks while enabled. For example, going from 5 to 6 hidden
			// while enabled causes no rescan.
			if ( !b || oHidden <= 0 || ( nHidden > oHidden && !wasEnabled ) || ( nHidden < oHidden && wasEnabled ) )
				setEnabled( b );
		}
		// Every event, including "hidden", is also passed to the superclass.
		super.propertyChange( evt );
	}

	// ****************************************
	// I S   H I D D E N   A D J A C E N T
	// ****************************************

	private boolean isHiddenAdjacent()
	{
		boolean isHidden = false;
		if ( map != null )
		{
			// With no hidden vertices, only hidden edges of the selection count. If fewer vertices
			// are hidden than selected, the hidden vertices are scanned. Otherwise the whole
			// selection is scanned. For example, 2 hidden and 40 selected walks only the 2 hidden
			// vertices.
			final int nHidden = map.getHiddenVertexCount();
			final int nSelected = map.getSelectedVertexCount();
			Iterator<Vertex2D> list;
			Iterator<Edge> adj;
			if ( nHidden <= 0 )
			{
				// No hidden vertices, so look for hidden edges of the selection.
				if ( nSelected > 0 )
				{
					for ( list = map.getSelectedVertices(); list.hasNext() && !isHidden; )
					{
						final Vertex2D object = list.next();
						if ( object != null )
						{
							for ( adj = object.getEdgesLeaving(); adj.hasNext() && !isHidden; )
							{
								final Edge2D edge = (Edge2D) adj.next();
								if ( edge != null ) isHidden = !edge.isVisible();
							}
							if ( !isHidden )
							{
								for ( adj = object.getEdgesEntering(); adj.hasNext() && !isHidden; )
								{
									final Edge2D edge = (Edge2D) adj.next();
									if ( edge != null ) isHidden = !edge.isVisible();
								}
							}
						}
					}
				}
			} else if ( nHidden < nSelected )
			{
				// Quick check to see if any hidden vertices are incident to selected vertices.
				for ( list = map.getHiddenVertices().iterator(); list.hasNext() && !isHidden; )
				{
					final Vertex2D vertex = list.next();
					if ( vertex != null && !vertex.isVisible() )
					{
						for ( adj = vertex.getEdgesEntering(); adj.hasNext() && !isHidden; )
						{
							final Edge2D edge = (Edge2D) adj.next();
							if ( edge != null )
							{
								final Vertex2D v = edge.getStart2D();
								// A hidden vertex counts only if it is joined to a visible,
								// selected vertex other than itself, so self-loops are ignored.
								isHidden = ( v != null && v.isVisible() && v.isSelected() && v != vertex );
							}
						}
						if ( !isHidden )
						{
							for ( adj = vertex.getEdgesLeaving(); adj.hasNext() && !isHidden; )
							{
								final Edge2D edge = (Edge2D) adj.next();
								if ( edge != null )
								{
									final Vertex2D v = edge.getEnd2D();
									isHidden = ( v != null && v.isVisible() && v.isSelected() && v != vertex );
								}
							}
						}
					}
				}
			} else if ( nSelected > 0 )
			{
				// Search through the whole selection to discover
				// hidden adjacent vertices or hidden edges.
				for ( list = map.getSelectedVertices(); list.hasNext() && !isHidden; )
				{
					final Vertex2D vertex = list.next();
					if ( vertex != null )
					{
						for ( adj = vertex.getEdgesLeaving(); adj.hasNext() && !isHidden; )
						{
							final Edge2D edge = (Edge2D) adj.next();
							if ( edge != null )
							{
								// In the selection scan, a hidden incident edge counts, and so
								// does a visible edge that leads to a hidden vertex other than the
								// vertex itself.
								if ( edge.isVisible() )
								{
									final Vertex2D v = edge.getEnd2D();
									isHidden = ( v != null && !v.isVisible() && v != vertex );
								} else
									isHidden = true;
							}
						}
						if ( !isHidden )
						{
							for ( adj = vertex.getEdgesEntering(); adj.hasNext() && !isHidden; )
							{
								final Edge2D edge = (Edge2D) adj.next();
								if ( edge != null )
								{
									if ( edge.isVisible() )
									{
										final Vertex2D v = edge.getStart2D();
										isHidden = ( v != null && !v.isVisible() && v != vertex );
									} else
										isHidden = true;
								}
							}
						}
					}
				}
			}
		}
		return isHidden;
	}


	// ****************************************
	// H I D E   E D G E S
	// ****************************************

	private static void hideEdges( final Vertex2D v, final Edge2D e, final Edge2DShowEdit edit )
	{
		// Every visible edge of v except e is hidden, in both directions, and each one is recorded
		// in edit.
		Edge2D e2;

		for ( Iterator<Edge> edges = v.getEdgesEntering(); edges.hasNext(); )
		{
			e2 = (Edge2D) edges.next();
			if ( e2 != e && e2.isEdgeVisible() )
			{
				e2.setVisible( false );
				edit.addEdge( e2 );
			}
		}
		for ( Iterator<Edge> edges = v.getEdgesLeaving(); edges.hasNext(); )
		{
			e2 = (Edge2D) edges.next();
			if ( e2 != e && e2.isEdgeVisible() )
			{
				e2.setVisible( false );
				edit.addEdge( e2 );
			}
		}
	}

}
