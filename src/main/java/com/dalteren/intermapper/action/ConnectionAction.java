package com.dalteren.intermapper.action;

import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.net.ConnectionChangeEvent;
import com.dalteren.intermapper.net.ConnectionListener;
import com.dalteren.intermapper.net.IMConnection;

import java.beans.PropertyChangeEvent;
import java.lang.ref.WeakReference;

/**
 * This class is a superclass for all actions that can be turned on and off
 * based on the connection status, as well as on whether a particular view is
 * currently active (e.g. list view or map view).
 */
public abstract class ConnectionAction extends MapAction implements ConnectionListener {
	/**
	 * This is the connection that will be checked when determining whether to
	 * enable or disable the Action.
	 */
	private final IMConnection connection;

	public ConnectionAction(String string, IMConnection conn) {
		this(string, null, conn);
	}

	public ConnectionAction(String string, CIMDocPanel panel) {
		this(string, panel, (panel != null) ? panel.getServer() : null);
	}

	protected ConnectionAction(String string, CIMDocPanel panel, IMConnection conn) {
		super(string, panel);
		if (panel != null && conn == null) {
			conn = panel.getServer();
		}
		this.connection = conn;
		if (this.connection != null) {
			// The delegate holds this action only through a weak reference, so registering with a
			// connection does not keep the action alive; after the action is collected, the next
			// event removes the delegate.
			this.connection.addConnectionListener(new WeakConnectionListenerDelegate(this));
		}
		// setEnabled(true) only asks to be enabled; the override below checks it against the
		// connection, the view and any modal child.
		setEnabled(true);
	}

	@Override
	public void setEnabled(boolean enabled) {
		IMConnection conn = getConnection();
		Map imMap = getMap();
		// Enabled only when requested, a connection exists and is connected, the current view is
		// supported and, for document-modal actions, the map's window (or the active frame) has no
		// modal child open.
		setEnabledImpl(enabled &&
				(conn != null) &&
				conn.isConnected() &&
				supportsCurrentView() &&
				!(isDocumentModal() &&
						WindowManager.hasModalChild((imMap != null) ? imMap.getWindowAncestor() : WindowManager.getActiveFrame(
								docPanel))));
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		String type = evt.getPropertyName();

		if ("connected".equals(type)) {
			setEnabled(true);
		} else {
			super.propertyChange(evt);
		}
	}

	@Override
	public final void connectionChanged(ConnectionChangeEvent event) {
		// Any connection change re-runs the checks in setEnabled; the event's details are not
		// used.
		setEnabled(true);
	}

	@Override
	protected boolean supportsCurrentView() {
		return true;
	}

	/**
	 * Get the connection used to determine whether this action should be
	 * enabled or disabled.
	 *
	 * @return The connection assigned to this action at creation, the map's
	 * connection if null at creation or null if neither are available
	 */
	protected final IMConnection getConnection() {
		final IMConnection conn;
		// A connection given at creation takes precedence; otherwise the panel's server is read on
		// every call, so it can change over the action's life.
		if (connection != null) {
			conn = connection;
		} else if (docPanel != null) {
			conn = docPanel.getServer();
		} else {
			conn = null;
		}
		return conn;
	}

	// Forwards events while the listener is reachable; unregisters itself once it has been collected.
	private static class WeakConnectionListenerDelegate implements ConnectionListener {
		private final WeakReference<ConnectionListener> listenerRef;

		private WeakConnectionListenerDelegate(ConnectionListener listener) {
			this.listenerRef = new WeakReference<ConnectionListener>(listener);
		}

		public void connectionChanged(ConnectionChangeEvent event) {
			ConnectionListener listener = listenerRef.get();
			if (listener != null) {
				listener.connectionChanged(event);
			} else {
				IMConnection conn = event.getConnection();
				if (conn != null) {
					conn.removeConnectionListener(this);
				}
			}
		}
	}
}
