/*
 * Builds and shows the right-click menu for one edge. The constructor fills a private ActionMap
 * with actions bound to the edge and graph, then calls show, which hands getActionMap, getMenu and
 * getPrefix to Graph2DMenuTask.showPopupMenu. Because the map's parent is the graph's ActionMap,
 * menu entries whose names are not among the edge actions fall back to the graph's own actions.
 */
package com.dalteren.intermapper.graph.graph2d.mouse;

import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.intermapper.graph.graph2d.Edge2D;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.action.Edge2DAcknowledgeAction;
import com.dalteren.intermapper.graph.graph2d.action.Edge2DAttachNotificationAction;
import com.dalteren.intermapper.graph.graph2d.action.Edge2DChartListAction;
import com.dalteren.intermapper.graph.graph2d.action.Edge2DDiscardsAndOutagesAction;
import com.dalteren.intermapper.graph.graph2d.action.Edge2DErrorsAction;
import com.dalteren.intermapper.graph.graph2d.action.Edge2DFlowWindowAction;
import com.dalteren.intermapper.graph.graph2d.action.Edge2DPopupAction;
import com.dalteren.intermapper.graph.graph2d.action.Edge2DRemoveAction;
import com.dalteren.intermapper.graph.graph2d.action.Edge2DStatisticsWindowAction;
import com.dalteren.intermapper.graph.graph2d.action.Edge2DUnacknowledgeAction;
import com.dalteren.intermapper.graph.graph2d.action.Edge2DUtilizationAction;
import com.dalteren.intermapper.graph.graph2d.action.InterfaceDataRetentionSetAction;
import com.dalteren.intermapper.graph.graph2d.action.LinkSpeedSetAction;

import java.awt.event.MouseEvent;

import javax.swing.ActionMap;

public class Edge2DMenuTask extends Graph2DMenuTask
{

	public Edge2DMenuTask(MouseEvent evt, Edge2D edge, Graph2D graph)
	{
		// Setting the parent first lets lookups by action name fall through to the graph's
		// actions.
		this.actions.setParent(graph.getActionMap());
		CGenericFrame.addAction(new Edge2DPopupAction(graph, edge),this.actions);
		CGenericFrame.addAction(new Edge2DAttachNotificationAction(graph, edge),this.actions);
		CGenericFrame.addAction(new Edge2DFlowWindowAction(graph, edge),this.actions);
		CGenericFrame.addAction(new Edge2DRemoveAction(graph, edge),this.actions);
		CGenericFrame.addAction(new LinkSpeedSetAction(graph, edge),this.actions);
		CGenericFrame.addAction(new Edge2DAcknowledgeAction(graph, edge),this.actions);
		CGenericFrame.addAction(new Edge2DUnacknowledgeAction(graph, edge),this.actions);
		CGenericFrame.addAction(new InterfaceDataRetentionSetAction(graph, edge),this.actions);
		CGenericFrame.addAction(new Edge2DChartListAction(graph, edge),this.actions);
		CGenericFrame.addAction(new Edge2DStatisticsWindowAction(graph, edge),this.actions);
		CGenericFrame.addAction(new Edge2DUtilizationAction(graph, edge),this.actions);
		CGenericFrame.addAction(new Edge2DErrorsAction(graph, edge),this.actions);
		CGenericFrame.addAction(new Edge2DDiscardsAndOutagesAction(graph, edge),this.actions);

		// Has to come after every addAction, because the menu is built from the action map when it
		// is shown.
		show(evt);
	}
	
	/**
	 * Declared below the constructor, but field initializers run before the constructor body, so
	 * actions is never null there.
	 */
	private final ActionMap actions = new ActionMap();
	
	protected javax.swing.ActionMap getActionMap()
	{
		return this.actions;
	}


	/* (non-Javadoc)
	 * @see com.dalteren.intermapper.graph.graph2d.mouse.Graph2DMenuTask#getMenu()
	 */
	protected String getMenu()
	{
		// Resource name appended to "com/dalteren/resource/" when the menu is built.
		return "edgemenu";
	}




	/* (non-Javadoc)
	 * @see com.dalteren.intermapper.graph.graph2d.mouse.Graph2DMenuTask#getPrefix()
	 */
	protected String getPrefix()
	{
		// Passed with the action map to MenuBuilder when the popup is built.
		return "edge";
	}

}
