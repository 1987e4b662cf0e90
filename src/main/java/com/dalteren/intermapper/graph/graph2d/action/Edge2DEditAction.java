/*
 * Base for per-edge actions that may run only while the map is in editing mode. Besides the base
 * class's listeners, it listens for the map's "editor" property and re-evaluates enabled whenever
 * that property changes. All other property changes go to the base class.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.graph.graph2d.Edge2D;
import com.dalteren.intermapper.graph.graph2d.Graph2D;

import java.beans.PropertyChangeEvent;

abstract class Edge2DEditAction extends Edge2DAction {

	public Edge2DEditAction(Graph2D graph, Edge2D edge, String name) {
		super(graph, edge, name);
	}

	/**
	 * @see javax.swing.Action#setEnabled(boolean)
	 */
	public void setEnabled(boolean b) {
		Map map = getMap();
		// Adds the map's editing state to the caller's flag; the base class then adds its own
		// enabled-map check.
		super.setEnabled(b && map != null && map.isEditing());
	}

	/**
	 * @see com.dalteren.intermapper.graph.graph2d.action.Edge2DAction#setMap(com.dalteren.intermapper.Map)
	 */
	public void setMap(Map graph) {
		Map map = getMap();
		if (map != graph) {
			if (map != null) {
				map.removePropertyChangeListener("editor", propertyChangeDelegate);
			}
			// The "editor" listener is moved before super.setMap runs, because that call
			// re-evaluates enabled through this class's override.
			if (graph != null) {
				graph.addPropertyChangeListener("editor", propertyChangeDelegate);
			}
			super.setMap(graph);
		}
	}

	/**
	 * @see com.dalteren.intermapper.graph.graph2d.action.Edge2DAction#propertyChange(java.beans.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		String type = evt.getPropertyName();
		if ("editor".equals(type)) {
			Map map = getMap();
			// An "editor" change recomputes enabled from the map's current editing state rather
			// than from the event's new value.
			setEnabled(map != null && map.isEditing());
		} else {
			super.propertyChange(evt);
		}
	}
}
