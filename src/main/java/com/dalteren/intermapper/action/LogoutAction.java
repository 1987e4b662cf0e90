/*
 * Logs out of the doc panel's server, in list view as well as icon view; a panel enabled change
 * re-evaluates the state with true rather than the new value.
 */
package com.dalteren.intermapper.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.net.IMConnection;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;

public class LogoutAction extends ConnectionAction {

	public LogoutAction(CIMDocPanel panel) {
		super("logout", panel);
	}

	public boolean supportsListView() {
		return true;
	}

	public void actionPerformed(ActionEvent evt) {
		logout(docPanel.getServer());
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if ("enabled".equalsIgnoreCase(evt.getPropertyName()))
			setEnabled(true);
		else
			super.propertyChange(evt);
	}

    /**
     * Runs on the calling thread; a null connection throws here.
     */
    public static final void logout(IMConnection connection) {
        connection.logout();
    }
}
