/*
 * Adds to Swing's undo manager one undo action and one redo action that follow its state. The
 * manager refreshes both after every recorded edit, and each action refreshes both after it runs,
 * so their enabled flags track canUndo and canRedo.
 */
package com.dalteren.gui.swing;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoManager;

//////////////////////////////
/// CGenericUndoManager
//////////////////////
/// Implements default undo/redo functionality for text components
/// and possibly other clients.
//////////////////////
/// @see javax.swing.undo.UndoManager
//////////////////////////////

public class CGenericUndoManager
  extends UndoManager
{
  /**
   * Each is bound to this manager at construction, and every getter returns these same two
   * instances, so menus wired to them see later updates.
   */
  private UndoAction mUndoAction = new UndoAction(this);
  private RedoAction mRedoAction = new RedoAction(this);

  public void undoableEditHappened( UndoableEditEvent e )
   { super.undoableEditHappened(e); update(); }

  public UndoAction getUndoAction() { return mUndoAction; }
  public RedoAction getRedoAction() { return mRedoAction; }

  public Action[] getActions()
  {
    Action[] actions = new Action[2];
    actions[0] = getUndoAction();
    actions[1] = getRedoAction();

    return actions;
  }

  /**
   * Iterates the manager's live edit list, which holds both undoable edits and already-undone
   * edits still available for redo.
   */
  public Iterator getEdits()
   { return edits.iterator(); }

  protected void update()
  {
    mUndoAction.update();
    mRedoAction.update();
  }


  //////////////////////////////
  /// UndoAction
  //////////////////////
  /// Action performing undo on its CGenericUndoManager
  /// @see CGenericUndoManager
  //////////////////////////////
  public static class UndoAction
    extends AbstractAction
  {
    private final CGenericUndoManager undoManager;

    public UndoAction(CGenericUndoManager manager)
    {
      super("Undo");
      this.undoManager = manager;
      setEnabled(false);
    }

    public void actionPerformed(ActionEvent actionEvent)
    {
      // With nothing to undo the action only beeps; in either case both actions are refreshed
      // afterwards.
      if ( undoManager.canUndo() )
      {
        undoManager.undo();
      }
      else
      {
        Toolkit.getDefaultToolkit().beep();
      }
      undoManager.update();
    }

    void update()
    {
      // changeSupport stays null until a listener is added, so the presentation name is computed
      // only when some listener could receive it; the enabled flag is refreshed every time.
      if ( changeSupport != null )
      {
        if ( changeSupport.hasListeners( "Name" ) )
        {
          // Only update the name when someone listens for it
          putValue( "Name", undoManager.getUndoPresentationName() );
        }
      }

      setEnabled( undoManager.canUndo() );
    } // end method update()
  } // end class UndoAction


  //////////////////////////////
  /// RedoAction
  //////////////////////
  /// Action performing redo on its CGenericUndoManager
  /// @see CGenericUndoManager
  //////////////////////////////
  public static class RedoAction
    extends AbstractAction
  {
    private final CGenericUndoManager undoManager;

    public RedoAction(CGenericUndoManager manager)
    {
      super("Redo");
      this.undoManager = manager;
      setEnabled(false);
    }

    public void actionPerformed(ActionEvent actionEvent)
    {
      // Mirrors undo: with nothing to redo the action only beeps, then both actions are refreshed.
      if ( undoManager.canRedo() )
      {
        undoManager.redo();
      }
      else
      {
        Toolkit.getDefaultToolkit().beep();
      }
      undoManager.update();
    }

    void update()
    {
      if ( changeSupport != null )
      {
        if ( changeSupport.hasListeners( "Name" ) )
        {
          putValue( "Name", undoManager.getRedoPresentationName() );
        }
      }

      setEnabled( undoManager.canRedo() );
    } // end method update()
  } // end class RedoAction
} // end class CGenericUndoManager
