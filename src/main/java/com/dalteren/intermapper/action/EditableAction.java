/*
 * Action that can only be enabled while its map is editable. It listens for the map's "editable"
 * property, moves that listener whenever the map changes, and re-evaluates enablement on each
 * change.
 */
package com.dalteren.intermapper.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;

import java.beans.PropertyChangeEvent;

public abstract class EditableAction extends ConnectionAction {
	public EditableAction(String name, CIMDocPanel panel) {
		super(name, panel);
	}

	@Override
	public void setEnabled(boolean b) {
		// Any request to enable is refused while no map is set or the map is not editable.
		super.setEnabled(b && map != null && map.isEditable());
	}

	@Override
	public void setMap(Map graph) {
		// Setting the same map again is skipped, so the listener is never registered twice.
		if (map != graph) {
			if (map != null) 
				map.removePropertyChangeListener("editable", propertyChangeDelegate);
			if (graph != null) 
				graph.addPropertyChangeListener("editable", propertyChangeDelegate);
			super.setMap(graph);
		}
	}

	/* (non-Javadoc)
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		String type = evt.getPropertyName();
		if ("editable".equals(type))
			setEnabled(map.isEditable());
		else
			super.propertyChange(evt);
	}
	
}
