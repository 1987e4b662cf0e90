/*
 * Supplies the contents of a logger menu and does nothing when performed. initMenu adds a "(root)"
 * submenu of level choices backed by DebugLevelMenuAction, then a separator, then lets CDebugFrame
 * add the other categories.
 */
package com.dalteren.gui.swing.action;

import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericMenuFactory;
import com.dalteren.gui.GenericMenuPopulator;
import com.dalteren.gui.GenericSortedMenu;
import com.dalteren.gui.swing.CDebugFrame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class DebugLoggerAction extends AbstractAction
  implements GenericMenuPopulator
{
  public DebugLoggerAction ()
  {
    super ("debug-logger-action");
  }

  public void actionPerformed (ActionEvent evt)
  {
    // do nothing... it's a menu at the debug frame
  }

  public void initMenu (GenericMenu loggerMenu,
                        GenericMenuFactory factory)
  {
    // add a new item for the Root level
    GenericMenu priorityMenu = factory.createMenu ("(root)");
    DebugLevelMenuAction menuAction =
      new DebugLevelMenuAction ("root", null);
    menuAction.initMenu (priorityMenu, factory);
    loggerMenu.add  (priorityMenu);

    // add other items
    loggerMenu.addSeparator ();
    // The menu passed in must be a GenericSortedMenu, or this cast throws ClassCastException.
    CDebugFrame.setCategoryMenu ((GenericSortedMenu) loggerMenu, factory);
  }
}
