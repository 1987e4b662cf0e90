/*
 * An undo manager that owns one undo Action and one redo Action and keeps their enabled state in
 * step with the edit history, and their names too when a listener watches the "Name" key. Each
 * recorded edit, and each undo or redo run through the actions, calls update, which refreshes both
 * actions. The recorded edits can also be iterated.
 */
package com.dalteren.gui.swing;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

public class GenericUndoManager extends UndoManager implements Iterable<UndoableEdit> {
	private final UndoAction mUndoAction = new UndoAction();
	private final RedoAction mRedoAction = new RedoAction();

	@Override
	public void undoableEditHappened(UndoableEditEvent evt) {
		// super records the edit first, so canUndo and canRedo already reflect it when the actions
		// refresh.
		super.undoableEditHappened(evt);
		update();
	}

	public UndoAction getUndoAction() {
		return mUndoAction;
	}

	public RedoAction getRedoAction() {
		return mRedoAction;
	}

	public Action[] getActions() {
		Action[] actions = new Action[2];
		actions[0] = getUndoAction();
		actions[1] = getRedoAction();
		return actions;
	}

	protected Iterator<UndoableEdit> getEdits() {
		// This iterates the edits list inherited from CompoundEdit, oldest first, including edits
		// already undone but kept for redo.
		return edits.iterator();
	}

	@Override
	public final Iterator<UndoableEdit> iterator() {
		return getEdits();
	}

	protected void update() {
		mUndoAction.update();
		mRedoAction.update();
	}

	public class UndoAction extends AbstractAction {
		public UndoAction() {
			super("Undo");
			this.setEnabled(false);
		}

		@Override
		public void setEnabled(boolean b) {
			// The argument is ignored, and enablement always follows canUndo, so no caller can
			// force another state.
			super.setEnabled(canUndo());
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			if (canUndo()) {
				undo();
			} else {
				Toolkit.getDefaultToolkit().beep();
			}
			// Both actions are refreshed because an undo can make a redo possible, and the
			// reverse.
			GenericUndoManager.this.update();
		}

		void update() {
			// The name is pushed only when someone listens for "Name" changes. AbstractAction
			// leaves changeSupport null until a listener is added.
			if (changeSupport != null && changeSupport.hasListeners("Name")) {
				this.putValue("Name", GenericUndoManager.this.getUndoPresentationName());
			}
			this.setEnabled(GenericUndoManager.this.canUndo());
		}

	} // class UndoAction

	public class RedoAction extends AbstractAction {
		public RedoAction() {
			super("Redo");
			this.setEnabled(false);
		}

		@Override
		public void setEnabled(boolean b) {
			// As in UndoAction, the argument is ignored and enablement follows canRedo.
			super.setEnabled(canRedo());
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			if (canRedo()) {
				redo();
			} else {
				Toolkit.getDefaultToolkit().beep();
			}
			GenericUndoManager.this.update();
		}

		void update() {
			if (this.changeSupport != null && this.changeSupport.hasListeners("Name")) {
				this.putValue("Name", GenericUndoManager.this.getRedoPresentationName());
			}
			this.setEnabled(GenericUndoManager.this.canRedo());
		}

	} // class RedoAction

}
