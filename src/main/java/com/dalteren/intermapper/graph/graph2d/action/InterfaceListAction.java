/*
 * Opens or raises the interfaces windows of the selected device vertices, choosing its behaviour
 * by the server's protocol version. Both setEnabled and actionPerformed compare that version with
 * 1.2. At or above it, several selected devices are handled, and each device's interfaces window
 * is fetched from the document panel and brought to front if visible. Below it, or when the
 * version is unknown, only one device is handled, through the older interface list window.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.OldInterfaceListWindow;
import com.dalteren.intermapper.action.SelectedAction;
import com.dalteren.intermapper.graph.graph2d.Device;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.util.Version;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;

/**
 * Opens the interfaces window of the selected devices.
 */
public class InterfaceListAction extends SelectedAction
{
	/**
	 * Lowest protocol version that gets the multi-device path; a null version is treated like an
	 * older one.
	 */
	private static final Version INTERFACE_LIST_PROTOCOL = new Version("1.2");
	
    /**
	 * Constructor.
     */
	public InterfaceListAction(CIMDocPanel panel)
    {
		super("interface-list-action", panel);
    }

	public boolean supportsListView()
	{
		return true;
	}
	
	/**
	 * Enabled when a selected vertex is a device (type 0) that is not a submap.
	 */
	public void setEnabled(boolean b)
    {
		boolean isEnabled = false;
		
		// Nothing is enabled without a map and at least one selected vertex, and a missing or
		// disconnected server keeps it disabled.
		if(b && getMap() != null && docPanel.getSelectedVertexCount() >= 1)
		{
            IMConnection server = docPanel.getServer();
			
            if(server != null && server.isConnected())
            {
				Version protocolVersion = server.getProtocolVersion();
				
				if(protocolVersion != null && protocolVersion.compareTo(INTERFACE_LIST_PROTOCOL) >= 0)
				{
					Iterator<DeviceListEntry> itr = docPanel.getSelectedDevices();
					
					// Stops at the first selected entry whose vertex is a device that is not
					// really a submap; null entries and entries whose vertex is missing are passed
					// over.
					while(itr.hasNext() && !isEnabled)
					{
						DeviceListEntry entry = itr.next();
						
						if(entry != null)
						{
							Object vertexId = entry.getVertexID();
							Vertex2D vertex = docPanel.getMap().getVertex2D(vertexId);
							
							isEnabled = (vertex != null
										 && vertex.getType() == Vertex2D.DEVICE
										 && !vertex.isReallySubMap());
						}
					}
				}
				else if(docPanel.getSelectedVertexCount() == 1)
				{
					Iterator<Vertex2D> itr = docPanel.getSelectedVertices();
					Vertex2D vertex = null;
					
					while(itr.hasNext() && vertex == null)
						vertex = itr.next();
					
					isEnabled = (vertex != null
								 && vertex.getType() == Vertex2D.DEVICE
								 && !vertex.isReallySubMap());
				}
            }
		}
		
	    super.setEnabled(isEnabled);
    }
	
    public void actionPerformed(ActionEvent evt)
    {
        Map mMap = getMap();
		
		if(mMap != null && !docPanel.isSelectionEmpty())
        {
			// The confirmation counts selected device IDs, so selecting three devices asks about
			// opening 3 Interfaces Windows before anything else happens.
			List<?> deviceIDs = docPanel.getSelectedDeviceIDs();
			int numWindows = deviceIDs.size();
			String openRequestMsg = GUIResources.getPlural("errors", numWindows,
				"Are you sure you want to open {0,number,integer} Interfaces Window?",
				"Are you sure you want to open {0,number,integer} Interfaces Windows?", true);
			
			if(shouldOpenMultipleWindows(openRequestMsg, numWindows, docPanel))
			{
				Iterator<Vertex2D> itr = docPanel.getSelectedVertices();
				Vertex2D vertex = null;
				
				// Advances to the first device vertex, so a selection of a non-device vertex
				// followed by devices A and B leaves vertex at A, and the loop below then goes on
				// to B.
				while(itr.hasNext() && (vertex == null || vertex.getType() != Vertex2D.DEVICE))
					vertex = itr.next();
				
				// Nothing happens unless a selected vertex is a device; the walk starts from the first one.
				if(vertex != null && vertex.getType() == Vertex2D.DEVICE)
				{
		            IMConnection server = docPanel.getServer();
					
		            if(server != null && server.isConnected())
		            {
						Version protocolVersion = server.getProtocolVersion();
						
						if(protocolVersion != null && protocolVersion.compareTo(INTERFACE_LIST_PROTOCOL) >= 0)
						{
							// Walks the rest of the selection from that first device, skipping
							// non-device vertices; a window is raised only when the panel returns
							// one that is already visible.
							while(vertex != null)
							{
								if(vertex.getType() == Vertex2D.DEVICE)
								{
									Window win = docPanel.getInterfacesWindow(vertex);
									
									if(win != null && win.isVisible())
										win.toFront();
								}
								
								vertex = itr.hasNext() ? itr.next() : null;
							}
						}
						else
							new OldInterfaceListWindow(docPanel, mMap, (Device)vertex);
		            }
				}
			}
		}
    }
}
