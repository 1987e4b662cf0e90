package com.dalteren.intermapper.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;

import java.util.Iterator;

public abstract class SelectedVertexEditAction
	extends SelectedEditAction
{
	public SelectedVertexEditAction(String name,
							CIMDocPanel panel)
	{
		super(name, // super supplies localized name
			panel);
	}
	
	/**
	 * SelectedVertexEditAction supports ListView.
	 */
	public boolean supportsListView()
	{
		return true;
	}
	
	/** Enable this EditAction if a Vertex is selected. */
	
	public void setEnabled(boolean b)
	{
		// The action is enabled only when the caller allows it and at least one vertex is
		// selected.
		super.setEnabled(b && docPanel.getSelectedVertexCount() > 0);
	}
	
	/**
	 * Runs only when something is selected, and doAction is called only when at least one selected
	 * vertex is non-null. It is never called with an empty ID list.
	 */
	public void actionPerformed(java.awt.event.ActionEvent evt)
	{
		// Do nothing if nothing selected.
		
		if (!docPanel.isSelectionEmpty())  {
			java.util.List<Object> IDs = new java.util.LinkedList<Object>();
			// Collect the IDs of the currently selected vertices.
			Iterator<Vertex2D> itr = docPanel.getSelectedVertices();
			while (itr.hasNext())  {
				Vertex2D vertex = itr.next();
				if (vertex != null)  {
					IDs.add(vertex.getID());
				}
			}
			if (!IDs.isEmpty())  {
				doAction(map, IDs);
			}
		}
	}
	
	protected abstract void doAction(Map map, java.util.List<?> vertexIDs);
}
