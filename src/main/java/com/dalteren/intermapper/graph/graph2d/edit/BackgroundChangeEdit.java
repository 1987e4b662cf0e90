/*
 * Names a background icon for the graph under the "iconid" attribute. The edit cannot be undone or
 * redone, is not significant, ignores listeners and has no value of its own, so that attribute
 * carries the whole request.
 */
package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.kali.KaliEditListener;

/**
* An edit that contains the background image icon name.
*/
public class BackgroundChangeEdit extends AbstractKaliEdit {
	
	/**
	 * iconName is stored exactly as given, including null.
	 */
	public BackgroundChangeEdit(Graph2D graph, String iconName) {
		super(graph);
		attributes.put("iconid", iconName);
	}
	
	public boolean canUndo() {
		return false;
	}
	
	public boolean canRedo() {
		return false;
	}
	
	public boolean isSignificant() {
		return false;
	}
	
	public String getPresentationName() {
		return GUIResources.getText("label", "Background Image");
	}
	
	public String getKaliEditName() {
		return "backgroundchange";
	}
	
	public String getErrorStatusString() {
		return GUIResources.getText("errors", "Unable to set the background of the map.");
	}
	
	/**
	 * Listeners are dropped here, so nothing is ever notified of this edit.
	 */
	public void addEditListener(KaliEditListener listener) {}
	
	protected void toggle() {}
	
}
