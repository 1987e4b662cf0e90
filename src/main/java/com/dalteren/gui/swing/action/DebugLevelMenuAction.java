/*
 * Fills a radio menu with every CDebug level name and selects the one matching the logger's
 * current level; doAction sets the logger to the given level.
 */
package com.dalteren.gui.swing.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericMenuFactory;

public class DebugLevelMenuAction extends RadioMenuAction
{
  private final String log;

  public DebugLevelMenuAction (String log)
  {
    this (log, log);
  }

  public DebugLevelMenuAction (String log, String name)
  {
    super (log);
    // The superclass takes the first argument; the second is the logger name passed to CDebug.
    this.log = name;
  }

  public void doAction (String priority)
  {
    CDebug.setLevelFor (log, priority);
  }

  public void initMenu (GenericMenu menu,
                        GenericMenuFactory factory)
  {
    String [] levels = CDebug.getAllLevels ();
    initMenu (menu, levels, levels, factory);

    CDebug.getLevelFor (log);

    group.setSelection
      (group.getItem (CDebug.getLevel (CDebug.getLevelFor (log))));
  }
}
