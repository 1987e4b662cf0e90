package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.action.SelectedVertexEditAction;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DShowAdjacentEdit;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.util.Version;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;

/**
 * An action responsible for showing adjacent vertices to selected ones.
 */
public class ServerShowAdjacentAction extends SelectedVertexEditAction
{

	// *************************************************************
	// S E R V E R   S H O W  A D J A C E N T   A C T I O N
	// *************************************************************

	/**
	 * Action constructor.
	 * @param docPanel The {@link CIMDocPanel CIMDocPanel} that this action is associated with.
	 */
	public ServerShowAdjacentAction( CIMDocPanel docPanel )
	{
		super( "server-show-adjacent", docPanel );
	}

	@Override
    public boolean supportsListView() { return false; }

	@Override
    public boolean supportsCollections() { return false; }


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
		boolean enableAction = b;
		if ( enableAction )
		{
			final IMConnection server = docPanel.getServer();
			// The action needs a connected server. With no server or a lost connection, it is
			// disabled.
			if ( server != null && server.isConnected() )
			{
				// A server that reports no protocol version also disables the action.
				final Version version = server.getProtocolVersion();
				// Match any version above 1.2
				enableAction = version != null && version.compareTo( "1.3" ) >= 0;
			} else {
				enableAction = false;
			}
		}

		super.setEnabled( enableAction );
	}


	// ****************************************
	// A C T I O N   P E R F O R M E D
	// ****************************************

	/**
	 * Invoked when the action occurs.  Posts an edit that shows the vertices
adjacent to the selected visible devices.
	 * @param evt the event
	 */
	@Override
    public void actionPerformed( ActionEvent evt )
	{
		final Vertex2DShowAdjacentEdit edit = new Vertex2DShowAdjacentEdit( map );
		// Only selected vertices that are non-null, visible and of type 1 are added to the edit.
		for ( Iterator<Vertex2D> e = docPanel.getSelectedVertices(); e.hasNext(); )
		{
			final Vertex2D v = e.next();
			if ( v != null && v.isVisible() && ( v.getType() == Vertex2D.NETWORK ) )
			{
				edit.addVertex( v );
			}
		}

		// An edit that collected no vertices is not posted.
		if ( edit.isSignificant() )
		{
			map.postEdit( edit );
		}
	}


	/**
	 * This applies the same filter as actionPerformed, but to vertices looked up by id in
	 * docGraph. Ids with no vertex are skipped.
	 */
	@Override
    protected void doAction( Map docGraph, List<?> idVector )
	{
		final Vertex2DShowAdjacentEdit edit = new Vertex2DShowAdjacentEdit( map );
		for ( Object id : idVector )
		{
			final Vertex2D v = docGraph.getVertex2D( id );
			if ( v != null && v.isVisible() && ( v.getType() == Vertex2D.NETWORK ) )
			{
				edit.addVertex( v );
			}
		}

		if ( edit.isSignificant() )
		{
			map.postEdit( edit );
		}
	}

}
