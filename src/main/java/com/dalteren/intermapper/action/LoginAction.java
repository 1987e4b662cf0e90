/*
 * Logs in to the doc panel's server connection on a background daemon thread and reports failures
 * in an error dialog. The action stays enabled only while the panel has a server whose user stack
 * is absent or unauthenticated. That state is re-evaluated whenever the user stack or the panel's
 * enabled property fires a change. The static login method does the work: its worker sorts each
 * failure into handled by Chooser, cancelled by the user, or shown with a message.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Chooser;
import com.dalteren.intermapper.User;
import com.dalteren.intermapper.UserStack;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.InvalidLoginException;
import com.dalteren.util.ThreadPool;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.text.MessageFormat;

import javax.swing.JOptionPane;

/**
 *	Attempts to log in to an intermapper server.
 */

public class LoginAction extends MapAction {

	public LoginAction(CIMDocPanel panel) {
		super("login", panel);

		// Listens to the server's user stack through the weak delegate so authentication changes
		// re-run setEnabled; a panel without a server at construction registers nothing.
		IMConnection server = docPanel.getServer();
		if (server != null)
			server.getUsers().addPropertyChangeListener(propertyChangeDelegate);
	}

	public void setEnabled(boolean b) {
		IMConnection connection = docPanel.getServer();
		UserStack users = connection != null ? connection.getUsers() : null;
		// Skips MapAction's map and view checks: the state depends only on b, a present
		// connection, and a user stack that is null or unauthenticated.
		setEnabledImpl(b && connection != null && (users == null || !users.authenticated()));
	}

	public boolean supportsListView() {
		return true;
	}

	public void actionPerformed(ActionEvent evt) {
		login(getMap(), docPanel.getServer(), null);
	}

	public void propertyChange(PropertyChangeEvent evt) {
		// Both user stack events and panel enabled changes re-evaluate with true, ignoring the
		// event's new value, so the server state alone decides.
		if (evt.getSource() instanceof UserStack)
			setEnabled(true);
		else
			if ("enabled".equalsIgnoreCase(evt.getPropertyName()))
				setEnabled(true);
			else
				super.propertyChange(evt);
	}

	/**
	 * A null connection is only logged; the worker then fails on the login call, and its catch
	 * returns at the null check without showing a dialog.
	 */
	public static final void login(Component c, IMConnection connection, User user) {
		if (connection == null)
			CDebug.warn("LoginAction", "null connection in login", new Exception("Stack Trace"));
		ThreadPool.runDaemon(new LoginListener(c, connection, user), "LoginAction for " + connection);
	}

	private static class LoginListener implements Runnable {

		private final Component		component;
		private final IMConnection	connection;
		private final User			user;

		public LoginListener(Component c, IMConnection conn, User u) {
			component = c;
			connection = conn;
			user = u;
		}

		public void run() {
			String msg = null;
			try {
				// A non-null return is an error text; throwing it routes it through the same
				// failure handling as real exceptions.
				String err_msg = connection.login(user, false);
				if (err_msg != null)
					throw new InvalidLoginException(err_msg);
			} catch (Throwable t) {
				// Returns silently when Chooser reports that it has dealt with the failure itself.
				if (connection == null || Chooser.handleConnectionException(component, t, connection.toString(), connection.getHost() + ":" + connection.getPort(), connection.getPort()))
					return;

				msg = t.getMessage();
				// Reference comparison: only the exact CANCEL_MESSAGE instance counts as a user
				// cancel, which shows nothing.
				if (msg == IMConnection.CANCEL_MESSAGE) {
					msg = null;
					return;
				}

				CDebug.printStackTrace(t);
				// Prefers the localized message and falls back to a generic text naming the
				// connection.
				msg = t.getLocalizedMessage();
				if (msg == null) {
					String err = GUIResources.getText("errors", "An error occurred while attempting to log in to {0}.");
					msg = MessageFormat.format(err, connection.toString());
				}
			} finally {
				// Only a set msg opens the dialog, so the Chooser and cancel paths, which leave
				// msg null, stay quiet.
				if (msg != null) {
					String status = GUIResources.getText("errors", "Unable to log in to {0}.");
					status = MessageFormat.format(status, connection.toString());

					OptionDialogFactory.showMessageDialog(status, msg, connection.toString(), JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}
}
