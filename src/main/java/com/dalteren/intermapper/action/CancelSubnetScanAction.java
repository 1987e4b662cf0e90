/*
 * Cancels subnet scans on the networks selected in the map. It collects network vertices whose
 * status is `DISCOVER` and fires them to the map as one `SubnetScanCancelEdit`.
 */
package com.dalteren.intermapper.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.SubnetScanCancelEdit;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CancelSubnetScanAction extends SubnetScanAction
{
	public CancelSubnetScanAction(CIMDocPanel panel)
	{
		super("cancel-subnet-scan",panel);
	}
	
	/**
	 * Only visible vertices are collected here, while `isNetworkSelected` also counts hidden ones.
	 */
	public void actionPerformed(ActionEvent evt) 
	{
		List<Vertex2D> selectedNetworks = new LinkedList<Vertex2D>();
		Iterator<Vertex2D> itr = map.getSelectedVertices();
		while (itr.hasNext())
		{
			Vertex2D vertex = itr.next();
			// visible network vertices (type 1) with status 2
			if (vertex != null && 
				vertex.isVisible() && 
				vertex.getType() == Vertex2D.NETWORK &&
				vertex.getStatus() == Vertex2D.DISCOVER)
			{
				selectedNetworks.add(vertex);
			}
		}
		cancelScan(selectedNetworks,map);
		selectedNetworks.clear();
	}
	
	protected boolean isNetworkSelected() 
	{
		Iterator<Vertex2D> itr = map.getSelectedVertices();
		while (itr.hasNext())
		{
			Vertex2D vertex = itr.next();
			if (vertex != null && 
				vertex.getType() == Vertex2D.NETWORK &&
				vertex.getStatus() == Vertex2D.DISCOVER)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Convenience overload that passes an empty subnet string.
	 */
	public static void cancelScan(List<Vertex2D> networks, Map map)
	{
		cancelScan(networks,"",map);
	}
	/**
	 * All vertices go into a single edit, and `fireEdit` is called once however many networks are
	 * listed, including none.
	 */
	public static void cancelScan(List<Vertex2D> networks, String subnets,
		Map map)
	{
		SubnetScanCancelEdit edit = new SubnetScanCancelEdit(map,subnets);
		Iterator<Vertex2D> itr = networks.iterator();
		while (itr.hasNext()) 
		{
			Vertex2D vertex = itr.next();
			edit.addVertex(vertex);
		}
		map.fireEdit(edit);
	}
}
