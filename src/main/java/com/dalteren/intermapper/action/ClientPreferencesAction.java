/*
 * Opens the single client preferences window.
 */
package com.dalteren.intermapper.action;

import com.dalteren.intermapper.ClientPrefsWindow;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ClientPreferencesAction extends AbstractAction
{
	public ClientPreferencesAction() 
	{
		super("edit-client-settings");
	}
	
	public void actionPerformed(ActionEvent evt)
	{
		openPreferences();
	}
	
	/**
	 * Static, so callers can show the window without holding an action instance.
	 */
	public static void openPreferences()
	{
		ClientPrefsWindow.getInstance().setVisible(true);
	}
}
