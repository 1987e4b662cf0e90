/*
 * Base for the per-edge actions: each instance holds one edge and the map it belongs to, and keeps
 * its enabled state tied to that map. It does this by listening for the map's "enabled" and
 * "ancestor" property changes. Enabling always requires an enabled map, and subclasses add their
 * own conditions by overriding setEnabled and calling up. After dispose the action holds neither
 * edge nor map and is disabled.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.WeakPropertyChangeDelegate;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.graph.graph2d.Edge2D;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.net.IMConnection;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;

abstract class Edge2DAction
extends AbstractAction
implements PropertyChangeListener {
	/**
	 * This delegate, not the action itself, is what gets registered on the map, so every add and
	 * remove of a listener must pass this same object.
	 */
	protected final PropertyChangeListener propertyChangeDelegate = new WeakPropertyChangeDelegate(this);

	private Edge2D edge;
	private Map map;

	public Edge2DAction(Graph2D graph, Edge2D edge, String name) {
		super(name);
		// The edge is assigned before setMap because setMap calls setEnabled, and subclass
		// overrides that run during this constructor read the edge.
		this.edge = edge;
		if (graph instanceof Map) {
			setMap((Map)graph);
		} else {
			// A graph that is not a Map leaves the action with no map, and therefore disabled.
			setEnabled(false);
		}
	}

	public void dispose() {
		setMap(null);
		edge = null;
	}

	/**
	 * @see javax.swing.Action#setEnabled(boolean)
	 */
	public void setEnabled(boolean b) {
		// Overrides call this with their own flag, so this map check is applied on top of every
		// subclass condition.
		super.setEnabled(b && map != null && map.isEnabled());
	}

	/**
	 * Returns false for a missing map, missing connection or disconnected server, without
	 * attempting the version comparison.
	 */
	protected boolean isServerMinVersion(String minimumVersion) {
		boolean result = false;
		if (map != null) {
			IMConnection c = map.getServer();
			if (c != null && c.isConnected()) {
				result = c.isServerVersionNewerOrEqualTo(minimumVersion);
			}
		}
		return result;
	}

	/**
	 * @param graph The map to set.
	 */
	public void setMap(Map graph) {
		// Setting the same map again does nothing. Otherwise listeners move from the old map to
		// the new one, and enabled is re-evaluated, which is false for null.
		if (map != graph) {
			if (map != null) {
				map.removePropertyChangeListener("enabled", propertyChangeDelegate);
				map.removePropertyChangeListener("ancestor", propertyChangeDelegate);
			}
			map = graph;
			if (map != null) {
				map.addPropertyChangeListener("enabled", propertyChangeDelegate);
				map.addPropertyChangeListener("ancestor", propertyChangeDelegate);
			}
			setEnabled(map != null);
		}
	}

	/**
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		String type = evt.getPropertyName();
		if ("enabled".equals(type)) {
			setEnabled((Boolean)evt.getNewValue());
		} else if ("ancestor".equals(type)) {
			// A null new ancestor means the map has left its parent hierarchy, so the action
			// detaches and disables itself.
			if (evt.getNewValue() == null) {
				setMap(null);
			}
		}
	}

	protected Map getMap() {
		return map;
	}

	protected Edge2D getEdge() {
		return edge;
	}
}
