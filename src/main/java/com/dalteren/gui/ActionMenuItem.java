/*
 * Menu items tied to a Swing Action that can be swapped or released.
 */
package com.dalteren.gui;

import javax.swing.Action;

public interface ActionMenuItem
{
  public Action getAction();

  public void setAction( Action action );

  public void dispose();

  public void setDisposeOnRemoval( boolean disposeOnRemoval );

}
