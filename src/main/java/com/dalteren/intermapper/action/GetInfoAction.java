/*
 * Opens info windows for the current selection, going ahead only when shouldOpenMultipleWindows
 * accepts a prompt made plural for the selected vertex count. In icon view, each window's screen
 * position comes from the vertex center or the popup-menu context point. The map's scroll offset
 * is removed, the map scale is applied and the map's screen origin is added. In list view, each
 * window is anchored just inside its selected table row. Any window that is already visible is
 * brought to the front.
 */
package com.dalteren.intermapper.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListPane;
import com.dalteren.intermapper.vertexlist.DeviceListTable;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.JTable;

public class GetInfoAction extends SelectedAction
{
	public GetInfoAction( CIMDocPanel docPanel )
	{
		super( "get-info", docPanel );
	}
	
	@Override
	public boolean supportsListView()
	{
		return true;
	}
	
	@Override
	public void setEnabled( boolean enable )
	{
		// Forces the action off when there is no connection, no map, or a detection map, whatever
		// state the caller asked for.
		super.setEnabled( enable && docPanel.isConnected() && getMap() != null && !getMap().isDetectionMap() );
	}
	
	@Override
	public void actionPerformed( ActionEvent evt )
	{
		int numWindows = docPanel.getSelectedVertexCount();
		String openRequestMsg = GUIResources.getPlural("errors", numWindows, "Are you sure you want to open {0,number,integer} Info Window?", "Are you sure you want to open {0,number,integer} Info Windows?", true);
		if (shouldOpenMultipleWindows(openRequestMsg, numWindows, docPanel)) {
			Iterator< DeviceListEntry > deviceItr = docPanel.getSelectedDevices();
			Iterator< Vertex2D > vertexItr = docPanel.getSelectedVertices();

			if( docPanel.isIconView() )	// icon view
			{
				// Use the context point only for a single vertex opened from the
				// popup menu; otherwise many windows would be stacked on top of
				// one another.
				boolean useContextPoint = (docPanel.getSelectedVertexCount() == 1 && isFromPopupMenu(evt));
				
				float   scale         = map.getScale();
				Point   mapOnScreen   = map.getLocationOnScreen();
				// The same pt is passed back into getCenter on each later iteration.
				Point   pt            = null;
			
				while( vertexItr.hasNext() )
				{
					Vertex2D vertex = vertexItr.next();
					// From the vertex iterator, only NETWORK-type vertices are opened; vertices of
					// any other type are skipped.
					if( vertex != null && vertex.getType() == Vertex2D.NETWORK)
					{
						if( useContextPoint )
							pt = map.getContextPoint();
			 			else
			 			{
			 				pt = vertex.getCenter( pt );
							pt.x -= map.getOffsetX();	// account for any scrolling
							pt.y -= map.getOffsetY();
						}
					
						// Example: center (100,40) with offset (20,0) gives (80,40); at scale 0.5
						// this becomes (40,20), rounded to ints, before the map's screen origin is
						// added.
						if( scale != 1 ) pt.setLocation( pt.x * scale, pt.y * scale );
						pt.translate( mapOnScreen.x, mapOnScreen.y );
				
						Window win = docPanel.getInfo(vertex, pt);
						if( win != null && win.isVisible() )	// if it was already up...
							win.toFront();	// ...bring it to the front
					}
				}
				// Selected list entries are resolved to a map vertex through their vertex ID;
				// entries with no vertex on this map are skipped, and no type filter applies here.
				while( deviceItr.hasNext() )
				{
					DeviceListEntry entry = deviceItr.next();
					if( entry != null )
					{
						Vertex2D vertex = map.getVertex2D( entry.getVertexID() );
						if( vertex != null )
						{
							if( useContextPoint )
								pt = map.getContextPoint();
							else
							{
								pt = vertex.getCenter( pt );
								pt.x -= map.getOffsetX();	// account for any scrolling
								pt.y -= map.getOffsetY();
							}
					
							if( scale != 1 ) pt.setLocation( pt.x * scale, pt.y * scale );
							pt.translate( mapOnScreen.x, mapOnScreen.y );
				
							Window win = docPanel.getInfo( vertex, pt );
							if( win != null && win.isVisible() )	// if it was already up...
								win.toFront();         	// ...bring it to the front
						}
					}
				}
			}
			else // list view
			{
				JTable table = DeviceListPane.getTableForView(docPanel.getCurrentView());
				// Only a DeviceListTable gives row geometry, so only this branch can place windows
				// next to rows.
				if( table instanceof DeviceListTable )
				{
					DeviceListTable listView = (DeviceListTable)table;
					Point viewOnScreen = listView.getLocationOnScreen();

					// Windows follow the table's selected rows here rather than docPanel's
					// selected devices.
					int[] rows = listView.getSelectedRows();
					for (int row : rows) {
		 				DeviceListEntry entry = DeviceListPane.getDeviceInfo(row, listView);
						if( entry != null )
						{
							Rectangle cellRect = listView.getCellRect(row, 0, false);
							Point pt = cellRect.getLocation();
							// Anchors each window 2 pixels inside the top-left corner of the row's
							// first cell, converted to screen coordinates.
							pt.translate( viewOnScreen.x + 2, viewOnScreen.y + 2);
						
							Window win = docPanel.getInfo( entry, pt );
							if( win != null && win.isVisible() )	// if it was already up...
								win.toFront();
						}
		 			}
				}
				else
				{
					Iterator<DeviceListEntry> devices = docPanel.getSelectedDevices();
					while (devices.hasNext())
					{
						DeviceListEntry deviceInfo = devices.next();
						if( deviceInfo != null )
						{
							// No screen position is known for other table types, so getInfo
							// receives a null point.
							Window win = docPanel.getInfo( deviceInfo, null );
							if( win != null && win.isVisible() )	// if it was already up...
								win.toFront();
						}
					}
				}
			}
		}
	}
}
