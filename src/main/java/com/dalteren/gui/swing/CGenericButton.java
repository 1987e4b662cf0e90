/*
 * A button tied to at most one Action, which receives the button's clicks while the button listens
 * to the action to mirror its enabled state. Constructors given an action default the text and
 * icon to its NAME and SMALL_ICON values. dispose detaches both listeners.
 */
package com.dalteren.gui.swing;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

public class CGenericButton extends JButton
  implements PropertyChangeListener
{
  //--------------------------------------------------
	//  Variables
	//--------------------------------------------------
	private Action action;
  
	//--------------------------------------------------
	//  Initialization
	//--------------------------------------------------
	public CGenericButton(Action action)
	{
    this((String)action.getValue(Action.NAME),
         (Icon)action.getValue(Action.SMALL_ICON), action);
	}
	
	public CGenericButton(String text, Action action)
	{
    this(text, (Icon)action.getValue(Action.SMALL_ICON), action);
	}

  public CGenericButton(Icon icon, Action action)
  {
    this((String)action.getValue(Action.NAME), icon, action);
  }

  public CGenericButton(String text)
  {
    this(text, (Icon)null);
  }

	public CGenericButton(Icon icon)
	{
		this((String)null, icon);
	}
  
	
	public CGenericButton(String text, Icon icon)
	{
		this(text, icon, null);
	}

  public CGenericButton(String text, Icon icon, Action action)
  {
    super (text, icon);
    setAction (action);
  }
  //--------------------------------------------------
	//  Overrides
	//--------------------------------------------------

  public void setEnabled(boolean b)
  {
    super.setEnabled(b);
    // Moves focus on when the button becomes disabled while holding focus, so focus does not stay
    // on an unusable control.
    if (!isEnabled() && hasFocus())
      transferFocus();
  }
  //--------------------------------------------------
	//  Methods
	//--------------------------------------------------
  public void setAction(Action a)
  {
    // Does nothing when the same action is set again, which also keeps a null action from
    // disabling a button built without one.
    if (action != a)
    {
      if (action != null)
      {
        removeActionListener (action);
        action.removePropertyChangeListener (this);
      }
      action = a;
      if (action != null)
      {
        addActionListener (action);
        action.addPropertyChangeListener (this);
      }
      // The enabled state follows the new action, and clearing the action disables the button.
      setEnabled (action != null && action.isEnabled());
    }
  }
  
  public void dispose()
  {
    setAction (null);
  }
  //-------------------------
  //  PropertyChangeListener
  //-------------------------
  public void propertyChange(PropertyChangeEvent pce)
  {
    if (pce.getPropertyName() == "enabled")
    {
      // Copies the action's new enabled value, which also moves focus away through setEnabled when
      // it turns false.
      setEnabled (((Boolean)pce.getNewValue()).booleanValue());
    }
  }
}
