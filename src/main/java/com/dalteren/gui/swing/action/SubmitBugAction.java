/*
 * Menu action that logs that the user started a bug report and opens the bug report window through
 * CDebug.
 */
package com.dalteren.gui.swing.action;

import com.dalteren.CDebug;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class SubmitBugAction
    extends
        AbstractAction
{
    public SubmitBugAction()
    {
        super("submit-bug");
    }
    
    @Override
    public void actionPerformed(final ActionEvent evt)
    {
		CDebug.info("BugReporter", "User initiated Bug Reporter.");
		CDebug.displayBugWindow(null, 2, null, null);
    }

} // end of class SubmitBugAction
