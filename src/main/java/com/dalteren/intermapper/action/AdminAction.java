/*
 * Base for actions that need administrator rights: enablement requires a connection whose users
 * report admin. A property-change listener on the connection's users makes a "privs" change re-run
 * that check.
 */
package com.dalteren.intermapper.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.net.IMConnection;

import java.beans.PropertyChangeEvent;

public abstract class AdminAction extends ConnectionAction {
	public AdminAction(String name, IMConnection server) {
		this(name,null,server);
	}

	public AdminAction(String name, CIMDocPanel docPanel) {
		// A null docPanel leaves the action without a server.
		this(name,docPanel,(docPanel != null) ? docPanel.getServer() : null);
	}

	protected AdminAction(String name, CIMDocPanel docPanel, IMConnection server) {
		super(name,docPanel,server);

		server = getConnection();
		if (server != null) {
			//We want ACL change notifications
			server.getUsers().addPropertyChangeListener(propertyChangeDelegate);
		}
	}

	public void setEnabled(boolean enabled) {
		final IMConnection server = getConnection();
		super.setEnabled(enabled && (server != null) && server.getUsers().isAdmin());
	}

	public void propertyChange(PropertyChangeEvent evt) {
		final String type = evt.getPropertyName();

		if ("privs".equals(type)) {
			// Passing true only re-runs the admin check in setEnabled, so losing privileges
			// disables the action.
			setEnabled(true);
		} else {
			super.propertyChange(evt);
		}
	}
}
