/*
 * Replaces the map's selection with exactly the vertices in its down-list model, selecting each
 * entry as a Vertex2D while walking the model's iterator.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.action.MapAction;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;

import java.awt.event.ActionEvent;
import java.util.Iterator;

public class SelectDownDevicesAction extends MapAction
{
	public SelectDownDevicesAction( CIMDocPanel dp )
	{
		super( "select-down-devices", dp );
	}
///////////////////////////////////////////////////////////
	public void actionPerformed( ActionEvent e )
	{
		Iterator iter = map.getDownListModel().iterator();
		// Cleared first, so devices selected earlier that are not down are dropped.
		map.selectNone();
		int n = 0;
		while( iter.hasNext() ) {
			map.selectVertex( (Vertex2D)iter.next(), true );
			n++;
		}
	}
}
