/*
 * Base for edits whose undo and redo do the same thing. After the superclass has checked and
 * flipped the done state, toggle swaps the current values with those held in undoData.
 */
package com.dalteren.intermapper.graph.graph2d.edit;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
* An abstract edit that toggles its state on both undo and redo.
*/
public abstract class AbstractToggleEdit extends AbstractUndoableEdit {
  
  protected final List<Object> undoData = new ArrayList<Object>(2);
  
  public void undo() throws CannotUndoException {
    // super.undo throws CannotUndoException when undo is not allowed, so toggle runs only on a
    // permitted undo; redo works the same way.
    super.undo();
    toggle();
  }
  
  public void redo() throws CannotRedoException {
    super.redo();
    toggle();
  }
  
  protected abstract void toggle();
  
  public void die() {
    super.die();
    undoData.clear();
  }

}
