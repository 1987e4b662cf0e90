/*
 * Keeps actions in a map keyed by name. A later add under the same name replaces the earlier
 * action, and looking up an unknown name returns null.
 */
package com.dalteren.gui.swing;

import java.util.HashMap;

import javax.swing.Action;

public class CGenericActionList
{
  //--------------------------------------------------
	//  Variables
	//--------------------------------------------------
	
  private HashMap mActions = new HashMap();
  
	//--------------------------------------------------
	//  Method
	//--------------------------------------------------
  public Action findAction (String actionName)
  {
    return (Action) mActions.get (actionName);
  }
  
  public void removeAction (String actionName)
  {
    mActions.remove (actionName);
  }
  
  public void removeAction (Action action)
  {
    // Finds the entry by the action's NAME value, not by identity, so an entry added under another
    // name stays in place.
    Object name = action.getValue(Action.NAME);
    if (name != null)
      removeAction(name.toString());
  }
  
  public void addAction (String actionName, Action action)
  {
    mActions.put (actionName, action);
  }
  
  public void addAction (Action action)
  {
    // A null NAME stores the action under a null key, which HashMap allows.
    addAction ((String)action.getValue (Action.NAME), action);
  }
  
  public void addActions (Action[] actions)
  {
    for (int i=0; i < actions.length; i++)
      addAction (actions[i]);
  }
  
  public void clear ()
  {
    mActions.clear();
  }
}
