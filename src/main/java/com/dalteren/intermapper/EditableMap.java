/*
 * Adds editing to a map: it forwards locally posted undoable edits to the server connection,
 * follows the server's edit lock to switch edit mode on and off, and mirrors server undo groups
 * into compound edits on the local undo stack. While editing, postEdit records an edit with the
 * undo manager and then fires it, or each edit in a container, to the server, registering this map
 * as the edit's listener. After that, editFired forwards later firings unless a pending undo
 * target is being skipped. A single shared sentinel, DEAD_EDIT, is posted with an edit ID to mark
 * clear, undo and resync points. Server updates arrive in handleKaliUpdateInEDT, which fills
 * in-progress compound edits between BEGIN_UNDO and END_UNDO before passing each update to the
 * superclass. Reads and changes of undoManager are guarded by undoManagerLock.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.GenericUndoManager;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.graph.graph2d.Edge2D;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.AbstractCompoundKaliEdit;
import com.dalteren.intermapper.graph.graph2d.edit.AbstractKaliEdit;
import com.dalteren.intermapper.graph.graph2d.edit.KaliEditContainer;
import com.dalteren.intermapper.graph.graph2d.edit.PollChangeEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DOriginEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DShapeEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DTextPositionEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DTranslateEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DWireResizeEdit;
import com.dalteren.intermapper.graph.graph2d.mouse.Edge2DMouseListener;
import com.dalteren.intermapper.graph.graph2d.mouse.Graph2DMouseTask;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEdit;
import com.dalteren.kali.KaliEditListener;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.undo.UndoableEdit;

public final class EditableMap extends Map implements KaliEditListener {

	/**
	 * Update types the connection delivers to this map itself; setUpdateListener registers them
	 * and removeUpdateListener unregisters them.
	 */
	private static final int[] UNDO_UPDATES = { KaliUpdate.BEGIN_UNDO,
			KaliUpdate.END_UNDO };
	/**
	 * Lock update types the connection delivers to lockListener rather than to the map.
	 */
	private static final int[] LOCK_UPDATES = { KaliUpdate.ADD_LOCK,
			KaliUpdate.REMOVE_LOCK, KaliUpdate.RELEASE_LOCK };
	/**
	 * Static sentinel shared by every EditableMap instance; its toggle and fireEdit do nothing,
	 * and its edit ID is reset before each posting.
	 */
	private static final AbstractKaliEdit DEAD_EDIT = new AbstractKaliEdit(
			null) {
		@Override
		public void toggle() {
			// ignore
		}

		@Override
		protected void fireEdit() {
			// ignore
		}

	};
	static {
		// Killed once at class initialisation; under the UndoableEdit contract a dead edit can no
		// longer be undone or redone.
		DEAD_EDIT.die();
	}

	/**
	 * Maps the undo ID announced by BEGIN_UNDO to the compound edit still in progress for it; the
	 * entry is removed on END_UNDO and the map is emptied on dispose.
	 */
	private final java.util.Map<Object, UndoableEdit> editsInProgress = new HashMap<>(
			10);
	private final LockListener lockListener = new LockListener();
	private final Object undoManagerLock = new Object();
	private GenericUndoManager undoManager;
	/**
	 * Undo ID set by undoTo or resyncTo; while it is non-null, editFired forwards nothing until an
	 * edit carrying an equal ID is fired.
	 */
	private Object ignoreUntil;

	public EditableMap(Object serverID, Object mapID, Object imid) {
		super(serverID, mapID, imid);
	}

	@Override
	public final void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Clears the undo stack when the map is disabled; the null check skips this if the call
		// comes from the superclass constructor, before this class's fields are initialised.
		if (!isEnabled()) {
			if (undoManagerLock != null) {
				clearUndoStack();
			}
		}
	}

	@Override
	public final void dispose() {
		super.dispose();
		editsInProgress.clear();
	}

	@Override
	public void setUndoManager(GenericUndoManager newUndoManager) {
		// Detaches the old manager before attaching the new one; a null argument is still stored,
		// which leaves the map with no undo manager.
		synchronized (undoManagerLock) {
			if (undoManager != null) {
				removeUndoableEditListener(undoManager);
			}
			if (newUndoManager != null) {
				super.setUndoManager(newUndoManager);
			}
			undoManager = newUndoManager;
		}
	}

	@Override
	public final void setEditable(boolean editable) {
		mapState.setEditable(editable);
	}

	@Override
	public final void setEditing(boolean editing) {
		mapState.setEditing(editing);
		// The default cursor depends on the editing flag, so it is reapplied after each change.
		setCursor(getDefaultCursor());
	}

	@Override
	void changePollInterval(int poll) {
		int oldPoll = getPollInterval();
		// Only a real change is recorded; the PollChangeEdit keeps the old interval so an undo can
		// restore it.
		if (oldPoll != poll) {
			setPollInterval(poll);
			postEdit(new PollChangeEdit(this, oldPoll));
		}
	}

	/**
	 * Posts the dead edit with a null edit id.
	 */
	void clearUndoStack() {
		// A null ID marks a plain clear point; postEdit(UndoableEdit, KaliEventListener) never
		// forwards the sentinel to the server.
		DEAD_EDIT.setKaliEditID(null);
		postEdit(DEAD_EDIT);
	}

	/**
	 * Marks the stack with the sentinel carrying editID and arms ignoreUntil so that editFired
	 * drops firings until that ID comes back; super.postEdit bypasses this class's forwarding.
	 */
	void undoTo(Object editID) {
		CDebug.debug(String.valueOf(getID()), "UNDO TO " + editID);
		DEAD_EDIT.setKaliEditID(editID);
		ignoreUntil = editID;
		synchronized (undoManagerLock) {
			super.postEdit(DEAD_EDIT);
		}
	}

	/**
	 * Searches the undo stack for an entry that the sentinel with this ID equals. If one is found,
	 * this behaves like undoTo. Otherwise, or when there is no undo manager, it disarms the skip,
	 * clears the sentinel's ID and falls back to a full resync().
	 */
	void resyncTo(Object editID) {
		CDebug.debug(String.valueOf(getID()), "RESYNC UNDO STACK TO " + editID);
		DEAD_EDIT.setKaliEditID(editID);
		boolean onStack = false;
		synchronized (undoManagerLock) {
			if (undoManager != null) {
				for (UndoableEdit e : undoManager) {
					if (DEAD_EDIT.equals(e)) {
						onStack = true;
						break;
					}
				}
				if (onStack) {
					ignoreUntil = editID;
					super.postEdit(DEAD_EDIT);
				}
			}
		}
		if (!onStack) {
			ignoreUntil = null;
			DEAD_EDIT.setKaliEditID(null);
			resync();
		}
	}

	@Override
	public void fireEdit(final KaliEdit edit, KaliEventListener editListener) {
		IMConnection server = getServer();
		// Edits are dropped silently while there is no connected server.
		if (server == null || !server.isConnected()) {
			return;
		}
		// An undoable edit that has no listener of its own but matches an edit on the stack gets
		// an EditListener, so that a rejection from the server resyncs the stack.
		if (editListener == null && edit.isUndoable()) {
			boolean onStack = false;
			synchronized (undoManagerLock) {
				if (undoManager != null) {
					for (UndoableEdit e : undoManager) {
						if (edit.compareTo(e) == 0) {
							onStack = true;
							break;
						}
					}
				}
			}
			if (onStack) {
				editListener = getUndoableKaliEditListener(edit);
			}
		}
		super.fireEdit(edit, editListener);
	}

	@Override
	protected Edge2DMouseListener createEdgeMouseListener() {
		return new EditingEdge2DMouseListener(this);
	}

	@Override
	protected KaliEventListener getUndoableKaliEditListener(KaliEdit edit) {
		// The edit's error status string becomes the title of the dialog shown if the server
		// rejects the edit.
		return new EditListener(this, edit.getErrorStatusString());
	}

	@Override
	public Cursor getDefaultCursor() {
		return isEditing() ? Cursor.getDefaultCursor() : super.getDefaultCursor();
	}

	@Override
	public void acquireEditLock() {
		// The response goes to lockListener; the false flag here differs from the true flag used
		// in LockInterruptListener.run after an administrator chooses Interrupt.
		if (isEditable()) {
			getServer().acquireLock(this, lockListener, false);
		}
	}

	@Override
	protected final void removeUpdateListener() {
		IMConnection server = getServer();
		if (server != null) {
			// Both update groups are unregistered before the superclass removes its own updaters.
			server.removeUpdater(getID(), LOCK_UPDATES);
			server.removeUpdater(getID(), UNDO_UPDATES);
		}
		super.removeUpdateListener();
	}

	@Override
	protected final void setUpdateListener() {
		IMConnection server = getServer();
		if (server != null) {
			server.registerUpdater(getID(), LOCK_UPDATES, lockListener);
			server.registerUpdater(getID(), UNDO_UPDATES, this);
		}
		super.setUpdateListener();
	}

	@Override
	public void postEdit(UndoableEdit e, KaliEventListener listener) {
		synchronized (undoManagerLock) {
			// The edit is recorded with the undo manager first, still under the lock. It is
			// forwarded only while editing, only if it is significant or is a compound edit still
			// in progress, and never if it is the sentinel.
			super.postEdit(e, listener);
			if (isEditing()
					&& (e.isSignificant()
							|| ((e instanceof AbstractCompoundKaliEdit) && ((AbstractCompoundKaliEdit) e)
									.isInProgress()))&& e != DEAD_EDIT) {
				if (e instanceof KaliEdit) {
					KaliEdit edit = (KaliEdit) e;
					edit.addEditListener(this);
					fireEdit(edit, listener);
				}
				// This check is separate from the KaliEdit branch, so an object that is both is
				// fired itself and then through each of its members.
				if (e instanceof KaliEditContainer) {
					for (KaliEdit edit : ((KaliEditContainer) e)) {
						edit.addEditListener(this);
						fireEdit(edit, listener);
					}
				}
			}
		}
	}

	@Override
	public String toString() {
		return super.toString() + ", editable=" + isEditable()
				+ ", editing=" + isEditing();
	}

	@Override
	public void editFired(KaliEdit edit) {
		// Example: after undoTo("42"), firings with other IDs are dropped; the firing with ID "42"
		// clears ignoreUntil and that edit's ID and is itself not forwarded.
		if (ignoreUntil != null) {
			if (ignoreUntil.equals(edit.getKaliEditID())) {
				ignoreUntil = null;
				edit.setKaliEditID(null);
			}
		} else {
			fireEdit(edit);
		}
	}

	@Override
	protected final void handleKaliUpdateInEDT(KaliUpdate update) {
		// Updates are handled only while the map is enabled and has a server, and each handled
		// update is then passed to the superclass to be applied.
		if (isEnabled() && getServer() != null) {
			int type = update.getType();
			KaliAttributes attr = update.getAttributes();
			Object undoID = (attr == null ? null : attr
					.getValue(KaliUpdate.UNDO_ID));
			// BEGIN_UNDO looks for the compound edit with this undo ID on the stack and tracks it
			// only while it is still in progress.
			if (type == KaliUpdate.BEGIN_UNDO) {
				boolean onStack = false;
				UndoableEdit edit = null;
				synchronized (undoManagerLock) {
					if (undoManager != null) {
						for (UndoableEdit e : undoManager) {
							if (e instanceof AbstractCompoundKaliEdit
									&& undoID != null 
									&& undoID.equals(((AbstractKaliEdit)e).getKaliEditID())) {
								onStack = true;
								edit = e;
								break;
							}
						}
					}
				}
				if (onStack && edit instanceof AbstractCompoundKaliEdit
						&& ((AbstractCompoundKaliEdit) edit).isInProgress()) {
					editsInProgress.put(undoID, edit);
				}
			} else {
				// The cast holds because only AbstractCompoundKaliEdit instances are ever put into
				// editsInProgress.
				AbstractCompoundKaliEdit compoundEdit = (AbstractCompoundKaliEdit) editsInProgress
						.get(undoID);
				// A tracked group that is no longer in progress ignores the update; the stack is
				// not cleared in that case.
				if (compoundEdit != null) { 
					if (compoundEdit.isInProgress()) {
						if (type == KaliUpdate.END_UNDO) {
							compoundEdit.end();
							editsInProgress.remove(undoID);
						} else if (undoID != null) {
							Object value = update.getValue();
							KaliEdit undoEdit = null;
							if (type == KaliUpdate.TRANSLATE) { 
								if (attr == null) {
									throw new NullPointerException(
											"No attributes found for " + update
													+ ".");
								}
								// Integer.parseInt throws NumberFormatException if a delta
								// attribute is missing or not numeric.
								int dx = Integer.parseInt(attr
										.getValue(KaliUpdate.DELTA_X));
								int dy = Integer.parseInt(attr
										.getValue(KaliUpdate.DELTA_Y));
								List<Vertex2D> vertices = new LinkedList<Vertex2D>();
								Vertex2D v;
								final Iterator<Vertex2D> itr = getVertices(
										value.toString(),
										"creation of UndoableEdit for KU_translate");
								while (itr.hasNext()) {
									v = itr.next();
									if (v != null) {
										vertices.add(v);
									}
								}
								// The vertex list is built first, leaving out null entries,
								// because the translate edit takes the whole list at construction.
								Vertex2DTranslateEdit edit = new Vertex2DTranslateEdit(
										this, vertices, dx, dy);
								undoEdit = edit;
							} else if (type == KaliUpdate.SHAPE_CHANGE) {
								if (attr == null) {
									throw new NullPointerException(
											"No attributes found for " + update
													+ ".");
								}
								Vertex2DShapeEdit edit = new Vertex2DShapeEdit(
										this,
										attr.getValue(KaliUpdate.SHAPE),
										attr.getValue(KaliUpdate.ICON_ID));
								Vertex2D v;
								final Iterator<Vertex2D> itr = getVertices(
										value.toString(),
										"creation of UndoableEdit for KU_shapechange");
								while (itr.hasNext()) {
									v = itr.next();
									if (v != null) {
										edit.add(v, v.getUI(), v.getIcon());
									}
								}
								// The shape edit records each vertex's current UI and icon, then
								// is closed before it is added to the group.
								edit.end();
								undoEdit = edit;
							} else if (type == KaliUpdate.WIRE_RESIZE) {
								if (attr == null) {
									throw new NullPointerException(
											"No attributes found for " + update
													+ ".");
								}
								int dsx = Integer.parseInt(attr
										.getValue(KaliUpdate.DELTA_SX));
								int dsy = Integer.parseInt(attr
										.getValue(KaliUpdate.DELTA_SY));
								int dex = Integer.parseInt(attr
										.getValue(KaliUpdate.DELTA_EX));
								int dey = Integer.parseInt(attr
										.getValue(KaliUpdate.DELTA_EY));
								AbstractKaliEdit edit;
								Vertex2D v;
								final Iterator<Vertex2D> itr = getVertices(
										value.toString(),
										"creation of UndoableEdit for KU_wireresize");
								while (itr.hasNext()) {
									v = itr.next();
									if (v != null) {
										// Wire resizes add one sub-edit per vertex directly to the
										// group, so undoEdit stays null for this type.
										edit = new Vertex2DWireResizeEdit(this,
												v, dsx, dsy, dex, dey);
										compoundEdit.addKaliEdit(edit);
									}
								}
							} else if (type == KaliUpdate.LABEL_POS_CHANGE) {
								if (attr == null) {
									throw new NullPointerException(
											"No attributes found for " + update
													+ ".");
								}
								Vertex2DTextPositionEdit edit = new Vertex2DTextPositionEdit(
										this, attr
												.getValue(KaliUpdate.POSITION));
								Vertex2D v;
								final Iterator<Vertex2D> itr = getVertices(
										value.toString(),
										"creation of UndoableEdit for KU_labelpositionchange");
								while (itr.hasNext()) {
									v = itr.next();
									if (v != null) {
										edit.add(v, v.getLabelPosition());
									}
								}
								edit.end();
								undoEdit = edit;
							} else if (type == KaliUpdate.ORIGIN_CHANGE) {
								if (attr == null) {
									throw new NullPointerException(
											"No attributes found for " + update
													+ ".");
								}
								Vertex2DOriginEdit edit = new Vertex2DOriginEdit(
										this, attr.getValue(KaliUpdate.ORIGIN));
								Vertex2D v;
								final Iterator<Vertex2D> itr = getVertices(
										value.toString(),
										"creation of UndoableEdit for KU_originchange");
								while (itr.hasNext()) {
									v = itr.next();
									if (v != null) {
										// Each vertex's current alignment is stored in the origin
										// edit's converted form.
										edit.add(
												v,
												Vertex2DOriginEdit
														.convert(v
																.getAlignment()));
									}
								}
								edit.end();
								undoEdit = edit;
							}

							if (undoEdit != null) {
								compoundEdit.addKaliEdit(undoEdit);
							}
						}
					}
				} else if ((type == KaliUpdate.TRANSLATE) 
						|| (type == KaliUpdate.ORIGIN_CHANGE)
						|| (type == KaliUpdate.ADD_VERTEX)
						|| (type == KaliUpdate.REMOVE_VERTEX) 
						|| (type == KaliUpdate.REMOVE_EDGE)
						|| (type == KaliUpdate.SHOW_VERTEX)
						|| (type == KaliUpdate.HIDE_VERTEX)
						|| (type == KaliUpdate.SHOW_LABEL)
						|| (type == KaliUpdate.HIDE_LABEL)
						|| (type == KaliUpdate.COLOR_CHANGE)
						|| (type == KaliUpdate.LABEL_POS_CHANGE)
						|| (type == KaliUpdate.FONT_CHANGE)
						|| (type == KaliUpdate.SHAPE_CHANGE)
						|| (type == KaliUpdate.WIRE_RESIZE)
						|| (type == KaliUpdate.SHOW_EDGE) 
						|| (type == KaliUpdate.HIDE_EDGE)) {
					// An editing update that arrives outside any tracked group clears the local
					// undo stack, so undo never steps over a change the stack did not record.
					clearUndoStack();
				}
			}
			super.handleKaliUpdateInEDT(update);
		}
	}

	private void deferredSetEditing(final boolean editing) {
		// Queues the change on the Swing event thread instead of applying it from the callback's
		// thread.
		SwingUtilities.invokeLater(() -> EditableMap.this.setEditing(editing));
	}

	/** Receives lock updates, which switch the map into or out of edit mode, and responses to lock requests. */
	private class LockListener implements KaliEventListener {
		/** LockListener's callback. Handles KaliResponse events for locks the LockListener has requested via {@link #acquireEditLock()}. */
		@Override
		public void handleKaliResponse(KaliResponse evt) {
			// Editing is switched on only for OK; every other code, UNIMPLEMENTED included,
			// switches it off.
			int error = evt.getResponseCode();
			switch (error) {
			case KaliResponse.OK:
			case KaliResponse.UNIMPLEMENTED:
				break;

			case KaliResponse.UNAUTHORIZED:
			case KaliResponse.NOT_FOUND:
				String status = GUIResources.getText("errors",
						"Unable to edit {0}.");
				OptionDialogFactory
						.showMessageDialogLater(
								EditableMap.this.getParent(),
								MessageFormat.format(status,
										EditableMap.this.getName()),
								(String) evt.getValue(), EditableMap.this.getName(),
								0);
				break;

			// another connection holds the lock
			case KaliResponse.ALREADY_OPEN:
				// The server's message is handed to a LockInterruptListener, which asks on the
				// event thread whether to interrupt the other connection.
				SwingUtilities.invokeLater(new LockInterruptListener(evt
						.getValue().toString()));
				break;

			// other errors
			default:
				KaliDebug.handleError(evt);
				break;
			}
			deferredSetEditing(error == KaliResponse.OK);
		}

		/**
		 * LockListener's callback. Handles KaliUpdate.ADD_LOCK,
		 * KaliUpdate.REMOVE_LOCK, and KaliUpdate.RELEASE_LOCK.
		 */
		@Override
		public void handleKaliUpdate(KaliUpdate update) {
			// Update types other than the three lock types leave editSetting null, so the editing
			// mode is not changed.
			Boolean editSetting = null;
			int type = update.getType();
			if (type == KaliUpdate.ADD_LOCK) {
				CDebug.debug(String.valueOf(getID()), "Lock event: " + update);
				editSetting = true;
			} else if (type == KaliUpdate.RELEASE_LOCK) {
				editSetting = false;
			} else if (type == KaliUpdate.REMOVE_LOCK) {
				CDebug.debug(String.valueOf(getID()), "Lock event: " + update);
				editSetting = false;
			}

			if (editSetting != null) {
				deferredSetEditing(editSetting);
			}
		}
	}

	/**
	 * Scheduled by LockListener when the lock is already held. It holds the server's message for
	 * its dialogs and also receives the response to the interrupting lock request.
	 */
	protected class LockInterruptListener implements KaliEventResponder,
			Runnable {

		private final String message;

		LockInterruptListener(final String msg) {
			message = msg;
		}

		/**
		 * LockInterruptListener callback. Handles KaliResponse events for locks
		 * the LockInterruptListener has requested in {@link #run()}.
		 */
		@Override
		public void handleKaliResponse(KaliResponse evt) {
			int error = evt.getResponseCode();
			String errMsg = null;
			switch (error) {
			case KaliResponse.OK:
			case KaliResponse.UNIMPLEMENTED:
				break;

			// other errors
			default:
				KaliDebug.handleError(evt);
				break;

			// ALREADY_OPEN keeps its permission message and falls through to the shared dialog;
			// UNAUTHORIZED and NOT_FOUND show the server's text instead.
			case KaliResponse.ALREADY_OPEN:
				errMsg = GUIResources
						.getText("errors",
								"You do not have enough permissions to interrupt the other connection.");
				// fall through
			case KaliResponse.UNAUTHORIZED:
			case KaliResponse.NOT_FOUND:
				if (errMsg == null)
					errMsg = (String) evt.getValue();
				final String status = GUIResources.getText("errors",
						"Unable to edit {0}.");
				OptionDialogFactory
						.showMessageDialogLater(
								EditableMap.this.getParent(),
								MessageFormat.format(status, EditableMap.this.getName()),
								errMsg,
								EditableMap.this.getName(),
								0);
				break;
			} // end of error code switch
			deferredSetEditing(error == KaliResponse.OK);
		}

		/**
		 * LockInterruptListener callback. Asks an administrator whether the
		 * other connection's lock should be interrupted and requests the lock
		 * if so; other users are told that another connection is editing.
		 */
		@Override
		public void run() {
			final IMConnection connection = EditableMap.this.getServer();
			// A disconnected or disabled map shows no dialog and only leaves edit mode.
			if (connection != null && EditableMap.this.isEnabled()) {
				Component parentComponent = EditableMap.this.getWindowAncestor();
				if (connection.getUsers().isAdmin()) {
					if (parentComponent == null) {
						parentComponent = EditableMap.this.getParent();
					}
					Object cancelButton = GUIResources.getText("button",
							"Cancel");
					Object interruptButton = GUIResources.getText("button",
							"Interrupt");
					// The button order is reversed on Mac, so Interrupt is index 1 there and index
					// 0 elsewhere; Cancel is the default button.
					int response = OptionDialogFactory
							.getOptionNow(
									parentComponent,
									GUIResources
											.getText("errors",
													"Would you like to interrupt the other connection?"),
									message, null, -1, 2,
									CUtils.isMac ? new Object[] {
											cancelButton,
											interruptButton } : new Object[] {
											interruptButton,
											cancelButton },
									cancelButton, CGenericDialog.DOCUMENT_MODAL,
									true);

					// response #s will differ for Mac ...
					if (response == (CUtils.isMac ? 1 : 0)) {
						// acquire another request for the lock
						connection.acquireLock(EditableMap.this, this, true);
					} else {
						// If the administrator declines, the edit-map action is enabled again.
						Action action = EditableMap.this.getEditMapAction();
						if (action != null) {
							action.setEnabled(true);
						}
					}
				} else {
					// A user who is not an administrator is taken out of edit mode and only told
					// that another connection is editing.
					EditableMap.this.setEditing(false);
					OptionDialogFactory
							.showMessageDialog(
									parentComponent,
									GUIResources
											.getText("errors",
													"Another connection is editing this map."),
									message, EditableMap.this.getName(),
									2);
				}
			} else if (EditableMap.this.isEditing()) {
				EditableMap.this.setEditing(false);
			}
		}

	}

	/**
	 * Mouse adapter for edges while the map is being edited.
	 */
	protected static class EditingEdge2DMouseListener extends
			Edge2DMouseListener {

		EditingEdge2DMouseListener(EditableMap m) {
			super(m);
		}

		/** Callback to respond to mouse presses in edges. */
		@Override
		public Graph2DMouseTask mousePressed(MouseEvent evt, Edge2D edge) {
			Graph2DMouseTask task;
			// While editing, the edge supplies its own mouse task instead of the inherited
			// handling.
			if (map.isEditing()) {
				if (Graph2D.MOUSE_EVT_DEBUG > 0) {
					CDebug.out("EditingEdge2DMouseListener.mousePressed: "
							+ evt.paramString());
					if (Graph2D.MOUSE_EVT_DEBUG >= 2)
						Thread.dumpStack();
				}
				task = edge.getMouseTask(evt);
			} else {
				task = super.mousePressed(evt, edge);
			}
			return task;
		}

		/** Callback to respond to mouse releases in edges. */
		@Override
		public Graph2DMouseTask mouseReleased(MouseEvent evt, Edge2D edge) {
			Graph2DMouseTask task;
			if (map.isEditing()) {
				if (Graph2D.MOUSE_EVT_DEBUG > 0) {
					CDebug.out("EditingEdge2DMouseListener.mouseReleased: "
							+ evt.paramString());
					if (Graph2D.MOUSE_EVT_DEBUG >= 2)
						Thread.dumpStack();
				}
				task = edge.getMouseTask(evt);
			} else {
				task = super.mouseReleased(evt, edge);
			}
			return task;
		}

		/** Callback to respond to mouse drags in edges. */
		@Override
		public void mouseDragged(MouseEvent evt, Edge2D edge) {
			// While editing, drags are passed on with a null edge.
			super.mouseDragged(evt, (map.isEditing() ? (Edge2D) null : edge));
		}
	}

	/**
	 * Handles responses to undoable edits.
	 */
	protected static class EditListener extends KaliEditHandler implements
			Runnable {

		/**
		 * editID is the ID of the rejected response, passed to resyncTo; message is the server
		 * text to show, or null when no dialog is needed.
		 */
		private String editID = null;
		private String message = null;

		protected EditListener(EditableMap m, String errStatus) {
			super(m, errStatus);
		}

		/** Callback to respond to edit events. */
		@Override
		public void handleKaliResponse(KaliResponse evt) {
			EditableMap map = (EditableMap) getMap();
			CDebug.debug(map != null ? String.valueOf(map.getID()) : null,
					"Edit response: " + evt);
			final int error = evt.getResponseCode();
			// OK needs no action. UNAUTHORIZED and BAD_PARAMETER keep the server text and lead to
			// a resync. For UNIMPLEMENTED, String.matches requires a whole-string match, so
			// "Unknown" drops the text while "Unknown verb" keeps it. Other codes go to the
			// inherited handler and return without a resync.
			if (error != KaliResponse.OK) {
				if (map != null) {
					message = (String) evt.getValue();
					switch (error) {
					// errors that lead to a resync of the undo stack
					case KaliResponse.UNAUTHORIZED:
					case KaliResponse.BAD_PARAMETER:
						break;

					case KaliResponse.UNIMPLEMENTED:
						if (message.matches("(?i)unknown")) {
							message = null;
						}
						break;

					// other errors
					default:
						message = null;
						super.handleKaliResponse(evt);
						return;
					}
					editID = String.valueOf(evt.getID());
					// The dialog and the resync run later on the Swing event thread.
					SwingUtilities.invokeLater(this);
				} else {
					KaliDebug.handleError(evt);
				}
			}
		}

		/** Notifies the user that his/her edit was not accepted */
		@Override
		public void run() {
			final EditableMap map = (EditableMap) getMap();
			if (map != null) {
				// The dialog appears only when a message was kept; the resync still runs if the
				// map is enabled.
				if (message != null) {
					CDebug
							.provideErrorFeedback(map.isShowing() ? (Component) map
									: map.getWindowAncestor());
					OptionDialogFactory.showMessageDialog(map.getParent(),
							errorStatus, message, map.getName(),
							0);
				}
				if (map.isEnabled()) {
					map.resyncTo(editID);
				}
			}
		}
	}
}
