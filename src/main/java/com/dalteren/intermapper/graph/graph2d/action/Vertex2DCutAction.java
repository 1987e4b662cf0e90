/*
 * Cuts the selection by delegating to Swing's TransferHandler cut action, with the document panel
 * as the event source. The action has no enabled flag of its own. It listens to the given copy and
 * remove actions and, whenever either changes its "enabled" property, recomputes its state from
 * both of them and the panel's view. The cut runs only when the panel reports a first selected
 * vertex.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.TransferHandler;

public class Vertex2DCutAction extends AbstractAction implements PropertyChangeListener {
	private final CIMDocPanel docPanel;
	private final Action copyAction;
	private final Action removeAction;
	
	public Vertex2DCutAction(CIMDocPanel doc, Action copy, Action remove) {
		super("cut-to-clipboard");
		docPanel = doc;
		copyAction = copy;
		removeAction = remove;
		// Both actions must be non-null here, since listeners are registered on them at once.
		copy.addPropertyChangeListener(this);
		remove.addPropertyChangeListener(this);
		setEnabled(true);
	}
	
	
	public boolean supportsListView() {
		return ! docPanel.isLinkNotifierView();
	}
	
	/**
	 * Enabled only when both the copy and the remove actions are enabled.
	 */
	public void setEnabled(boolean b) {
		// The passed flag is ignored; the state always follows the copy and remove actions and the
		// panel's view mode.
		super.setEnabled(copyAction.isEnabled() && removeAction.isEnabled() && ! docPanel.isLinkNotifierView());
	}
	
	public void actionPerformed(ActionEvent e) {
		Vertex2D selected = docPanel.getFirstSelectedVertex();
		if (selected != null) {
			ActionEvent evt = e;
			Object source = docPanel;
			// The cut action exports from the event source's TransferHandler, so the event is
			// pointed at the document panel.
			evt.setSource(source);
			Action cut = TransferHandler.getCutAction();
			cut.actionPerformed(evt);
		}
	}

	/**
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent e) {
		String property = e.getPropertyName();

		if ("enabled".equals(property)) {
			// Any enabled change on either watched action triggers a fresh recomputation, so the
			// value passed here does not matter.
			setEnabled(true);
		}
	}
}
