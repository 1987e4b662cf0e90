/*
 * Lets the user pick an icon in a shared dialog and applies it, together with the shape name taken
 * from the menu command, to the selected vertices. doAction records each changed vertex's old UI
 * and icon in one edit and posts it to the map. Item events from the menu items drive doAction.
 * Every instance shares one weakly held dialog, which getDialog rebuilds when the parent frame
 * changes.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.EditIconDialog;
import com.dalteren.intermapper.action.SelectedToggleEditAction;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DShapeEdit;
import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShape;
import com.dalteren.kali.KaliEdit;
import com.dalteren.kali.KaliEditListener;

import java.awt.CheckboxMenuItem;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JOptionPane;

public class Vertex2DIconAction extends SelectedToggleEditAction {

	public static final String[] LABELS = {"Icon..."};
	private static final String[] COMMANDS = {"icon"};
	/**
	 * Held weakly so the dialog can be garbage-collected when nothing else holds it; only
	 * getDialog reads or replaces it.
	 */
	private static Reference dialog;
	private KaliEditListener editListener;
	
	public Vertex2DIconAction(CIMDocPanel docpan, KaliEditListener kel) {
		super("vertex-icon-action", docpan);
		editListener = kel;
	}

	public void doAction(String shape) {
		// A null icon skips the edit entirely, and the listener is instead called with null.
		Icon icon = getDialog(JOptionPane.getFrameForComponent(map)).editIcon(map);
		if (icon != null) {
			Vertex2DShapeEdit edit = new Vertex2DShapeEdit(map, shape, icon);
			Iterator selectedVertices = map.getSelectedVertices();
			Vertex2D vertex;
			while (selectedVertices.hasNext()) {
				vertex = (Vertex2D) selectedVertices.next();
				Vertex2DShape ui = (Vertex2DShape) vertex.getUI();
				// Icons are compared by identity, so an equal but distinct icon object still
				// counts as a change; vertices already matching both are left out of the edit.
				if (!shape.equals(ui.getType()) || (vertex.getIcon() != icon)) {
					edit.add(vertex, ui, vertex.getIcon());
					vertex.setShape(shape);
					vertex.setIcon(icon);
				}
			}
			// The edit is ended before the listener is attached and it is posted, even when no
			// vertex was added to it.
			edit.end();
			edit.addEditListener(editListener);
			map.postEdit(edit);
		} else {
			editListener.editFired(null);
		}
	}

	public void itemStateChanged(ItemEvent e) {
		super.itemStateChanged(e);
		Object src = e.getSource();
		try {
			// Reflection reads the state and command from any source that has these methods; if
			// that fails, the catch handles only the AWT and Swing checkbox items. The action runs
			// only on a DESELECTED event while the item still reports a checked state.
			boolean state = ((Boolean) src.getClass().getMethod("getState",(Class[]) null).invoke(src, (Object[]) null)).booleanValue();
			if ((e.getStateChange() == ItemEvent.DESELECTED) && state) doAction((String) src.getClass().getMethod("getActionCommand"
                    ,(Class[]) null).invoke(src, (Object[]) null));
		} catch (Throwable t) {
			if (src instanceof CheckboxMenuItem){
				CheckboxMenuItem cb = (CheckboxMenuItem) src;
				if ((e.getStateChange() == ItemEvent.DESELECTED) && cb.getState()) {
					doAction(cb.getActionCommand());
				}
			} else if (src instanceof JCheckBoxMenuItem){
				JCheckBoxMenuItem cb = (JCheckBoxMenuItem) src;
				if ((e.getStateChange() == ItemEvent.DESELECTED) && cb.getState()) {
					doAction(cb.getActionCommand());
				}
			}
		}
	}

	public void editFired(KaliEdit edit) {
		editListener.editFired(edit);
	}
	
	protected void selectionChanged() {
	}
	
	public void initMenu(Menu menu) {
		initMenu(menu, LABELS, COMMANDS);
	}

	public void initMenu(JMenu menu) {
		initMenu(menu, LABELS, COMMANDS);
	}

	// Reuses the cached dialog unless it belongs to another frame
	private static EditIconDialog getDialog(Frame parent) {
		EditIconDialog dialog = null;
		Rectangle r = null;
		if (Vertex2DIconAction.dialog != null) {
			dialog = (EditIconDialog) Vertex2DIconAction.dialog.get();
			if (dialog != null) {
				if (dialog.getParent() != parent) {
					// The old dialog's bounds are carried over so the replacement opens with the
					// same position and size.
					r = dialog.getBounds();
					dialog = null;
					Vertex2DIconAction.dialog.clear();
				}
			}
		}
		if (dialog == null) {
			dialog = new EditIconDialog(parent);
			if (r != null) dialog.setBounds(r);
			Vertex2DIconAction.dialog = new WeakReference(dialog);
		}
		return dialog;
	}
	
}
