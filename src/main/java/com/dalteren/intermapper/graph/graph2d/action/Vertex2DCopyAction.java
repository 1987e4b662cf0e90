/*
 * Copies the current selection to the clipboard through Swing's TransferHandler copy action, using
 * the panel's current view as the source component. Whether the action is enabled depends on the
 * map being editable, the selection not being empty and the panel not being in link notifier view.
 * setMap moves an "editable" listener to each new map, and propertyChange recomputes the enabled
 * state when that property changes.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.action.SelectedAction;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;

import javax.swing.Action;
import javax.swing.TransferHandler;

public class Vertex2DCopyAction extends SelectedAction {
	
	public Vertex2DCopyAction(CIMDocPanel doc) {
		super("copy-to-clipboard", doc);
	}
	
	public boolean supportsListView() {
		return ! docPanel.isLinkNotifierView();
	}
	
	public boolean isEnabled() {
		boolean isEnabled = false;
		// The enabled state is computed again on every call from the panel and the map rather than
		// read from a stored flag.
		if (docPanel != null && docPanel.isEnabled() && map != null && map.isEditable() && ! docPanel.isSelectionEmpty() && ! docPanel.isLinkNotifierView()) {
			isEnabled = true;
		}
		return isEnabled;
	}
	
	public void setEnabled(boolean b) {
		super.setEnabled(b && map != null && map.isEditable() && ! docPanel.isSelectionEmpty() && ! docPanel.isLinkNotifierView());
	}
	
	/**
	 * Override the Action implementation, to watch the new map for property changes.
	*/
	public void setMap(Map m) {
		if (map != null) {
			// The listener is moved from the old map to the new one before the base class switches
			// maps, so only the current map's editable changes reach this action.
			map.removePropertyChangeListener("editable", propertyChangeDelegate);
		}
		if (m != null) {
			m.addPropertyChangeListener("editable", propertyChangeDelegate);
		}
		super.setMap(m);
	}
	
	public void actionPerformed(ActionEvent e) {
		ActionEvent evt = e;
		// the copy is performed on the current view
		Object source = docPanel.getCurrentView();
		// The TransferHandler copy action exports from the component that is the event source, so
		// the passed event is changed to point at the current view.
		evt.setSource(source);
		Action copy = TransferHandler.getCopyAction();
		copy.actionPerformed(evt);
	}
	
	/**
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent e) {
		String property = e.getPropertyName();
		
		if ("editable".equals(property)) {
			// The new editable value becomes the flag passed to setEnabled, which still ANDs it
			// with the other conditions.
			setEnabled(((Boolean) e.getNewValue()).booleanValue());
		} else {
			super.propertyChange(e);
		}
	}
}
