/*
 * Per-edge action that fills a menu with chart entries for its edge by delegating to a
 * ChartMenuPopulator. It does this only while the map is present and enabled, and it disposes
 * itself after filling the menu once.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericMenuFactory;
import com.dalteren.gui.GenericMenuPopulator;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.chart.ChartMenuPopulator;
import com.dalteren.intermapper.graph.graph2d.Edge2D;
import com.dalteren.intermapper.graph.graph2d.Graph2D;

import java.awt.event.ActionEvent;

public class Edge2DChartListAction
extends Edge2DAction
implements GenericMenuPopulator {
	public Edge2DChartListAction(Graph2D graph, Edge2D edge) {
		super(graph, edge, "chart_menu");
	}

	public void actionPerformed(ActionEvent e) {
		// not used
	}

	/**
	 * If the map is missing or disabled, the menu is left untouched. In every case dispose runs
	 * afterwards, so a second call finds no map and adds nothing.
	 */
	public void initMenu(GenericMenu menu, GenericMenuFactory factory) {
		Edge2D edge = getEdge();
		Map m = getMap();
		if (m != null && m.isEnabled()) {
			new ChartMenuPopulator(m, edge.getID()).initMenu(menu, factory);
		}
		dispose();
	}
}
