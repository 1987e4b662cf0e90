/*
 * Exports map data from the device list through ExportMapAction. With a selection, it exports only
 * the selected devices, collects the distinct maps they belong to as names or string IDs, and
 * picks the first as the export's map. With no selection, it exports with no map list. Several
 * distinct maps leave the map unset. Because the action is document-modal, it is disabled while
 * the pane's window has a modal child.
 */
package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.intermapper.Chooser;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.action.ExportMapAction;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListPane;
import com.dalteren.intermapper.vertexlist.server.ServerDeviceListPane;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Handles export function for maps
 */
public final class ExportDataAction extends DeviceListAction
{
	public ExportDataAction(DeviceListPane dlw)
	{
		super("export-direct", dlw);
	}

	
	public final void actionPerformed(ActionEvent evt)
	{
		if (deviceListPane != null) 
		{ 
			Object firstMapID = null;
			String firstMapName = null;
			boolean hasSelection = false;
			Iterator<DeviceListEntry> selectedDevices = deviceListPane.getSelectedDevices(); 
			Collection<Object> mapIDs = null;
			boolean doSelectedOnly = false; 
			
			// doSelectedOnly becomes true as soon as the iterator has any entry, even a null one.
			if (selectedDevices != null && selectedDevices.hasNext())
			{
				// Build a separate list of map names since the map might have been deleted (would be null if
				// we queried the map object now)
				mapIDs = new ArrayList<Object>();
				DeviceListEntry entry;
				Object localMapID;
				
				doSelectedOnly = true;
				
				while (selectedDevices.hasNext())
				{
					entry = selectedDevices.next();
					
					if (entry != null)
					{
						hasSelection = true;
						localMapID = entry.getMap();
						if (localMapID instanceof Map)
						{
							Map map = (Map) localMapID;   
							String mapName = map.getName();
							if (!mapIDs.contains(mapName))
								mapIDs.add(mapName);
							if (firstMapName == null)
								firstMapName = mapName;
						}
						else if (localMapID != null)
						{
							String strId = localMapID.toString();
							if (!mapIDs.contains(strId))
								mapIDs.add(strId);
							if (firstMapID == null)
								firstMapID = strId;
						}
					}
				} 
			}
			
			// A map known only by its ID gets its name from the server pane, using the server's
			// users.
			if (firstMapName == null && firstMapID != null && deviceListPane instanceof ServerDeviceListPane)
			{
				firstMapName = ServerDeviceListPane.getMapName(firstMapID, deviceListPane.getServer().getUsers());
			}
			
			Runnable restorer = CGenericFrame.waitOnComponent(deviceListPane); 
			boolean forDataOnly = true;
			// With no selection, mapIDs stays null and is passed on as null.
			Collection<Chooser.MapStateRecord> maps = Chooser.getStateModelData(deviceListPane.getServer(), mapIDs);
			
			// TODO: Support more than one selected map for export
			if (mapIDs != null && mapIDs.size() > 1)
			{ 
				firstMapName = null; 
				firstMapID = null;
			}  
			
			ExportMapAction.export(deviceListPane, firstMapName, firstMapID, deviceListPane.getServer(),
					restorer, doSelectedOnly, forDataOnly, maps);  
		}
	} // End actionPerformed 

	
	protected final boolean isDocumentModal()
	{
		return true;
	}
}
