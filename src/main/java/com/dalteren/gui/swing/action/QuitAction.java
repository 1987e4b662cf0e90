/*
 * Swing action named "quit" that asks the running application to quit, or exits the JVM with
 * status zero when none exists.
 */
package com.dalteren.gui.swing.action;

import com.dalteren.CGenericApp;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class QuitAction
extends AbstractAction
{
	public QuitAction()
	{
		super("quit");
	}

	public void actionPerformed(ActionEvent evt)
	{
		final CGenericApp app = CGenericApp.getApp();
		if (app != null)
			app.doQuit();
		else
			System.exit(0);
	}
}
