package com.dalteren.intermapper.action;

import com.dalteren.intermapper.AboutWin;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action for displaying the "About this Software" dialog.
 */
public class AboutAction
    extends AbstractAction
{

  /**
   * Creates a new about action for displaying the "About this Software"
   * dialog.
   */
  public AboutAction()
  {
    super("about");
  }

  /**
   * Invoked when an action occurs.  This action brings up the
   * &quot;About...&quot; dialog.
   *
   * @param  evt  the action event.
   */
  public final void actionPerformed(ActionEvent evt)
  {
    // The dialog comes from getInstance rather than being constructed here, so every invocation
    // shows that same window.
    AboutWin.getInstance().setVisible(true);
  }

}
