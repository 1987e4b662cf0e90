/*
 * Exposes a button's click as an action that is enabled only while the button is. The constructor
 * copies the button's enabled state and keeps it in sync through an "enabled" property listener.
 * Performing the action calls doClick on the button when both are enabled.
 */
package com.dalteren.gui.swing.action;

import com.dalteren.WeakPropertyChangeDelegate;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;

public class ButtonClickAction extends AbstractAction
  implements PropertyChangeListener
{
  private final AbstractButton button;

  public ButtonClickAction (String cmd, AbstractButton b)
  {
    super (cmd);
    button = b;

    setEnabled (button.isEnabled ());
    button.addPropertyChangeListener ("enabled", new WeakPropertyChangeDelegate (this));
  }

  public void actionPerformed (ActionEvent e)
  {
    if (isEnabled () && button.isEnabled ())
    {
      button.doClick ();
    }
  }

  public void propertyChange (PropertyChangeEvent e)
  {
    setEnabled (button.isEnabled ());
  }
}
