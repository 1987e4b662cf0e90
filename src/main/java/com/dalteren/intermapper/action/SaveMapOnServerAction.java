package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Saves the map on its server. This action also serves as the response listener and as the
 * Runnable for the name prompt.
 */
public class SaveMapOnServerAction extends ConnectionAction implements KaliEventListener, Runnable {

	public SaveMapOnServerAction(CIMDocPanel panel) {
		this("save-map", panel);
	}

	public SaveMapOnServerAction(String action, CIMDocPanel panel) {
		super(action, panel);
	}

	public void actionPerformed(ActionEvent event) {
		save(null);
	}

	public void handleKaliResponse(KaliResponse response) {
		int responseCode = response.getResponseCode();
		String title = null;

		// A 307 response turns a plain save into a Save As prompt. A 500 response sets the title
		// to "Server Error" and falls through. Codes 401 to 406 use "Access Denied".
		switch (responseCode) {
			case 200:
			case 599:
				break;
			case 307:
				saveAs();
				break;
			case 500:
				title = "Server Error";
				// fall through
			case 401:
			case 404:
			case 405:
			case 406:
				if (title == null)
					title = "Access Denied";
				CDebug.showErrorDialog(map, title, (String)response.getValue(), "Save Error",
										JOptionPane.ERROR_MESSAGE);
				break;
			default:
				KaliDebug.handleError(response);
				break;
		}
	}

	public void handleKaliUpdate(KaliUpdate update) {
		// not used
	}

	/**
	 * A cancelled prompt returns null and saves nothing.
	 */
	public void run() {
		String saveAs = JOptionPane.showInputDialog(map, "Save as:", "Save As", JOptionPane.PLAIN_MESSAGE);
		if (saveAs != null)
			save(saveAs);
	}

	/**
	 * name is null for a plain save from actionPerformed.
	 */
	public void save(String name) {
		IMConnection server = map.getServer();

		if (server == null) {
			CDebug.showErrorDialog(map, "Unable to save "+map.getName()+'.',
									"You must be connected to an InterMapper server in order to save a Map.",
									"Save Error", JOptionPane.ERROR_MESSAGE);
		} else {
			server.saveMap(map.getID(), name, this);
		}
	}

	/**
	 * The prompt must run on the event dispatch thread. A response handled on another thread
	 * therefore posts it there.
	 */
	protected void saveAs() {
		if (SwingUtilities.isEventDispatchThread())
			run();
		else
			SwingUtilities.invokeLater(this);
	}

}
