/*
 * Wraps another action so that it fires with the modifier keys of the last mouse press. setAction
 * copies the wrapped action's values and enabled state, then follows its property changes.
 * mousePressed records the modifiers, and actionPerformed forwards a copy of the event that
 * carries them.
 */
package com.dalteren.gui.swing.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;

public class ButtonMouseAction extends AbstractAction
  implements MouseListener, PropertyChangeListener
{
  private ActionListener actionListener;
  private int modifiers;

  public ButtonMouseAction (String name)
  {
    super (name);
  }

  /**
   * Call this before actionPerformed, which forwards to the listener set here. Every key must be a
   * String, or the cast below fails.
   */
  public void setAction (AbstractAction action)
  {
    actionListener = action;
    Object[] keys = action.getKeys ();
    action.addPropertyChangeListener (this);
    for (Object key : keys)
    {
      String name = (String) key;
      putValue (name, action.getValue (name));
    }

    setEnabled (action.isEnabled ());
  }

  public void actionPerformed (ActionEvent e)
  {
    actionListener.actionPerformed (
      new ActionEvent (e.getSource (), e.getID (), e.getActionCommand (),
                       modifiers));
    // Clearing the modifiers stops a later event with no mouse press from reusing old ones.
    modifiers = 0;
  }

  public void mousePressed (MouseEvent e)
  {
    modifiers = e.getModifiers ();
  }

  public void mouseClicked (MouseEvent e) {}
  public void mouseReleased (MouseEvent e) {}
  public void mouseEntered (MouseEvent e) {}
  public void mouseExited (MouseEvent e) {}

  public void propertyChange (PropertyChangeEvent e)
  {
    String name = e.getPropertyName ();
    if ("enabled".equalsIgnoreCase (name))
    {
      setEnabled ((Boolean) e.getNewValue ());
    }
    else
    {
      putValue (name, e.getNewValue ());
    }
  }
}
