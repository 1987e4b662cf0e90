/*
 * Opens a fixed getting-started web page through CUtils.openURL. I/O and URI-syntax failures are
 * passed to CDebug.handleError under the "Welcome Window" label instead of being thrown.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.CUtils;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.swing.AbstractAction;

public class GettingStartedAction extends AbstractAction
{
	public GettingStartedAction()
	{
		super("get-started"); // this sets the default "name"
	}

	@Override
	public void actionPerformed( ActionEvent evt )
	{
		OpenGetStartedPage();
	}

	/**
	 * Static, so it can be called without constructing the action.
	 */
	public static void OpenGetStartedPage()
	{
		try {
			CUtils.openURL("https://www.netmapper.example/resources/quick-start/getting-started");	
		} catch (IOException ioe) {
			CDebug.handleError("Welcome Window", ioe);
		} catch (URISyntaxException badUri) {
			CDebug.handleError("Welcome Window", badUri);
		}
	}
}
