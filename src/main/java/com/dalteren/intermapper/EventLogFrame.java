/*
 * Shows one server log in a window and offers a menu of actions for that server. The constructor
 * takes the connection from the LogManager, builds the actions and attaches the LogListEntry
 * through setInfo. setInfo picks the pane type and listens for the entry's "name" and "open"
 * changes. Kali responses append a header and the recent log text, LOG_UPDATE appends new text and
 * CLOSE_LOG disables the pane. The nested actions hold the connection and component through weak
 * references and recompute their enabled state when the connection or user stack changes. dispose
 * releases those actions and detaches from the entry.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.WeakPropertyChangeDelegate;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericLogFrame;
import com.dalteren.gui.swing.CGenericLogPane;
import com.dalteren.gui.swing.MenuBuilder;
import com.dalteren.intermapper.action.DeviceFindAction;
import com.dalteren.intermapper.action.OpenDeviceListAction;
import com.dalteren.intermapper.net.ConnectionChangeEvent;
import com.dalteren.intermapper.net.ConnectionListener;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

@SuppressWarnings("serial")
public final class EventLogFrame
	extends CGenericLogFrame
	implements KaliEventListener
{
	/**
	 * These are the two update types handleKaliUpdate acts on; it ignores any other type.
	 */
	public static final int[] KALI_UPDATES = {
		KaliUpdate.LOG_UPDATE,
		KaliUpdate.CLOSE_LOG
	};
	
	/**
	 * setLogPane(int) maps EVENT_LOG to an IMLogPane and every other value, DEFAULT and COLUMNAR
	 * included, to a plain CGenericLogPane.
	 */
	public static final int DEFAULT = 0;
	public static final int EVENT_LOG = 1;
	public static final int COLUMNAR = 2;
	
	/**
	 * Added to the current entry by setInfo, and removed from it when the entry is replaced or set
	 * to null.
	 */
	protected final PropertyChangeListener propertyChangeDelegate = new WeakPropertyChangeDelegate(this);
	
	/**
	 * Used as the suffix of the window key built by getKey.
	 */
	private final String serverHash;
	/**
	 * Copied from each non-null entry in setInfo and kept when the entry is set to null, so getID
	 * and getKey still answer after dispose.
	 */
	private Object ID;
	private LogListEntry info;
	
	private Action logMenuAction;
	private EditServerSettingsAction editServerSettingsAction;
	private ServerLogAction serverLogAction;
	private RegisterServerAction registerServerAction;
	
	
	public EventLogFrame(String prefix, LogManager logManager, LogListEntry info) {
		// The title has the form "prefix : name", and getName and the "name" property handler
		// split it at the first " : ".
		super(prefix + " : " + info.getName());
		IMConnection server = logManager.getConnection();
		
		// getActionMap adds these fields only on the call that creates the map, so they are
		// assigned before the constructor asks for the map below.
		logMenuAction = logManager.getLogMenuAction();
		editServerSettingsAction = new EditServerSettingsAction(this, server);
		registerServerAction = new RegisterServerAction(this, server);
		serverLogAction = new ServerLogAction(logManager);
		
		this.serverHash = server.getHashString();
		
		// With no previous entry, setInfo always builds a pane for the entry's format and enables
		// it only if the entry is open.
		setInfo(info);
		
		ActionMap actions = getActionMap();
		
		// These connection-specific actions go on top of the shared ones that getActionMap added
		// when it created the map.
		addAction(server.getExtensionManager().getMenuAction(), actions);
		
		addAction(new DeviceListAction(server), actions);		
		addAction(new LoginAction(server, this), actions);
		addAction(new LogoutAction(server), actions);
		addAction(new CreateMapAction(server, this), actions);
		
		// The menu is built only after every action is in the map, so that it can look each action
		// up there.
		setMenuBar(new MenuBuilder(actions, "log",
			"com/dalteren/resource/menu",
			"com/dalteren/resource/menu_default"));
		
		// AWT delivers window events to this frame's processWindowEvent even when no listener is
		// registered.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		pack();
	}
	
	@Override
	protected void init() {
		super.init();
		order = 9;
		// Closing the window calls dispose below.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}
	
	@Override
	public void dispose() {
		// Each action is released and then set to null, so a second dispose call skips it.
		// setInfo(null) then removes the listener from the entry and disables the pane.
		super.dispose();
		
		if (editServerSettingsAction != null) {
			editServerSettingsAction.dispose();
			editServerSettingsAction = null;
		}
		
		if (registerServerAction != null) {
			registerServerAction.dispose();
			registerServerAction = null;
		}
		
		if (serverLogAction != null) {
			serverLogAction.dispose();
			serverLogAction = null;
		}
		
		logMenuAction = null;
		
		setInfo(null);
	}
	
	
	@Override
	public void setLogPane(CGenericLogPane pane) {
		// The new pane inherits the enabled state of the old one, and with no old pane it starts
		// disabled; setInfo then corrects the state from the entry's open flag.
		CGenericLogPane oldPane = getLogPane();
		boolean enabled = (oldPane != null)
			? oldPane.isEnabled()
			: false;
		
		super.setLogPane(pane);
		
		// The pane is read back from the base class so that the saved state is applied to whatever
		// pane it installed.
		pane = getLogPane();
		if (pane != null)
			pane.setEnabled(enabled);
	}
	
	
	/**
	 * A new pane, with none of the old text, is built only when there was no previous entry, the
	 * format changed, or the entry went from closed to open. For example, replacing a closed entry
	 * with an open one of the same format still gives a fresh pane.
	 */
	public void setInfo(final LogListEntry entry) {
		LogListEntry oldInfo = this.info;
		if (oldInfo != null)
			oldInfo.removePropertyChangeListener(propertyChangeDelegate);
		
		info = entry;
		if (info != null) {
			ID = info.getID();
			
			if ( (oldInfo == null)
				|| (info.getFormat() != oldInfo.getFormat())
				|| (info.isOpen() && !oldInfo.isOpen()) )
			{
				setLogPane(info.getFormat());
			}
			
			info.addPropertyChangeListener(propertyChangeDelegate);
		}
		
		// The pane's enabled state follows the new entry's open flag, and a null entry disables
		// it.
		if (mLogPane != null)
			mLogPane.setEnabled( (info != null) && info.isOpen() );
	}
	
	public LogListEntry getLogInfo() {
		return info;
	}
	
	
	@Override
	public String getName() {
		String name;
		
		if (info != null) {
			name = info.getName();
			
		} else {
			// Without an entry the name is the text after the first " : " in the title: "Srv :
			// Events (Closed)" gives "Events (Closed)". A title with no separator is returned
			// whole.
			name = getTitle();
			
			int index = name.indexOf( " : ", 0 );
			if ( index >= 0 )
				name = name.substring( index + " : ".length() );
		}
		
		return name;
	}
	
	public Object getID() {
		return ID;
	}
	
	
	@Override
	public void handleKaliResponse(KaliResponse response) {
		CGenericLogPane logPane = getLogPane();
		
		if (logPane != null) {
			// The response value must be a String. A null value skips the text, but the pane is
			// still enabled.
			String text = (String) response.getValue();
			if (text != null) {
				String hdr = GUIResources.getText( "label", "Last {0,number,integer} log lines..." );
				
				// Formats the header with the global line limit: a limit of 500 gives "[Last 500
				// log lines...]" with the default text.
				logPane.append(
					MessageFormat.format("[" + hdr + "]", getGlobalLineLimit()),
					null);
				
				char[] header = text.toCharArray();
				logPane.append(header, 0, header.length, null);
			}
			
			logPane.setEnabled(true);
		}
	}
	
	@Override
	public void handleKaliUpdate(KaliUpdate update) {
		CGenericLogPane logPane = getLogPane();
		
		if (logPane != null) {
			int type = update.getType();
			
			if (type == KaliUpdate.LOG_UPDATE) {
				// The value of a LOG_UPDATE must be a char[].
				logPane.append((char[]) update.getValue(), null);
				
			} else if (type == KaliUpdate.CLOSE_LOG) {
				logPane.setEnabled(false);
			}
		}
	}
	
	
	@Override
	public void propertyChange(PropertyChangeEvent e) {
		String type = e.getPropertyName();
		if ("name".equals(type)) {
			String title = getTitle();
			int index = title.indexOf( " : ", 0 );
			// Keeps the prefix and separator and swaps in the new name: "Srv : Old" with "New"
			// gives "Srv : New".
			title = title.substring(0, index + 3) + e.getNewValue();
			
			setTitle(title);
			
		} else if ("open".equals(type) ) {
			// The new value is unboxed, so it must be a non-null Boolean.
			boolean open = (Boolean) e.getNewValue();
			mLogPane.setEnabled( open );
			
			String title = getTitle();
			String closed = GUIResources.getText( "title", "{0} (Closed)" );
			
			if ( open ) {
				// de-closed-ify the title.
				String regex = closed
					.replaceAll("\\(", "\\\\(")
					.replaceAll("\\)", "\\\\)")
					.replaceAll("\\{0\\}", "(.*)");
				
				Matcher m = Pattern.compile(regex).matcher(title);
				if (m.matches())
					title = m.group(1);
				
			} else {
				// closed-ify the title.
				title = MessageFormat.format(closed, title);
				// append a timestamp to the log.
				String date = DateFormat.getDateTimeInstance(
					DateFormat.SHORT, DateFormat.MEDIUM).format(new Date());
				String footer = GUIResources.getText( "label", "{0}  Log closed." );
				mLogPane.append("-----\n"
					+ MessageFormat.format(footer, date)
					+ "\n-----", null);
			}
			
			setTitle(title);
			
		} else {
			super.propertyChange(e);
		}
	}
	
	
	public String getKey(Window win) {
		// Builds "windows/" + ID + serverHash: ID 7 with hash "abc" gives "windows/7abc", and a
		// null ID gives "windows/null...". The 8 extra characters of capacity fit the "windows/"
		// prefix.
		String idStr = String.valueOf(getID());
		StringBuilder keybuf = new StringBuilder(idStr.length() + serverHash.length() + 8);
		keybuf.append("windows/").append(idStr).append(serverHash);
		return new String(keybuf);
	}
	
	
	@Override
	public ActionMap getActionMap() {
		// Checked before the base call, because that call fills actionmap, so the shared actions
		// are added once, on the call that creates the map.
		boolean create = (actionmap == null);
		ActionMap actions = super.getActionMap();
		
		if (create) {
			addAction(Chooser.getWindowAction(), actions);
			
			addAction(CIMDocFrame.RECENT_MAPS_ACTION, actions);
			
			addAction(logMenuAction, actions);
			
			addAction(editServerSettingsAction, actions);
			addAction(registerServerAction, actions);
			addAction(serverLogAction, actions);
			
			addAction(DeviceFindAction.getInstance(), actions);
		}
		
		return actions;
	}
	
	
	private void setLogPane(int format) {
		CGenericLogPane pane;
		switch (format) {
			case EVENT_LOG: {
				pane = new IMLogPane();
				break;
			}
			
			default: {
				pane = new CGenericLogPane();
				break;
			}
		}
		
		setLogPane(pane);
	}
	
	
	/**
	 * Enabled only while the log list holds an entry named "Debug". Additions and removals in the
	 * list trigger a new check.
	 */
	private static class ServerLogAction
		extends AbstractAction
		implements ListDataListener
	{
		
		private LogManager logManager;
		
		ServerLogAction(LogManager logManager) {
			super("show-server-log");
			this.logManager = logManager;
			logManager.getLogList().addListDataListener(this);
		}
		
		@Override
		public void setEnabled(boolean b) {
			// The argument is ignored and the state is recomputed; after dispose logManager is
			// null, so the action stays disabled.
			super.setEnabled(logManager != null
				&& logManager.getLogList().findName("Debug") != null);
		}
		
		@Override
		public void actionPerformed(ActionEvent evt) {
			logManager.openLog("Debug");
		}
		
		
		@Override
		public void intervalAdded(ListDataEvent e) {
			setEnabled(true); // re-evaluates state
		}
		
		@Override
		public void intervalRemoved(ListDataEvent e) {
			setEnabled(true); // re-evaluates state
		}
		
		@Override
		public void contentsChanged(ListDataEvent e) {
			// Don't care.
		}
		
		
		/**
		 * Detaches from the log list and drops the manager; a second call does nothing.
		 */
		void dispose() {
			if (logManager != null) {
				logManager.getLogList().removeListDataListener(this);
				logManager = null;
			}
		}
	}
	
	
	/**
	 * Holds the listener through a WeakReference. Once it has been collected, the next event
	 * unregisters this delegate from the event's connection.
	 */
	private static class WeakConnectionListenerDelegate
		implements ConnectionListener
	{
		
		private final Reference<ConnectionListener> listenerRef;
		
		public WeakConnectionListenerDelegate(ConnectionListener listener) {
			listenerRef = new WeakReference<>(listener);
		}
		
		@Override
		public void connectionChanged(ConnectionChangeEvent evt) {
			ConnectionListener listener = listenerRef.get();
			if (listener == null) {
				IMConnection connection = evt.getConnection();
				if (connection != null)
					connection.removeConnectionListener(this);				
			} else {
				listener.connectionChanged(evt);
			}
		}
		
	}
	
	/**
	 * Holds the connection weakly and derives the enabled state from isEnabled on every setEnabled
	 * call. By default the connection must exist and be connected.
	 */
	private static abstract class LogConnectionAction
		extends AbstractAction
		implements ConnectionListener
	{
		
		protected final Reference<IMConnection> serverRef;
		
		protected LogConnectionAction(String name, IMConnection server) {
			super(name);
			serverRef = new WeakReference<>(server);
			if (server != null)
				server.addConnectionListener(new WeakConnectionListenerDelegate(this));
		}
		
		@Override
		public void setEnabled(boolean b) {
			IMConnection server = getConnection();
			super.setEnabled(isEnabled(server));
		}
		
		@Override
		public void actionPerformed(ActionEvent evt) {
			IMConnection server = getConnection();
			// Enablement is checked again when the action runs, because the connection may have
			// dropped since the menu state was set.
			if (isEnabled(server))
				doAction(server);
			else
				CDebug.provideErrorFeedback((Component) evt.getSource());
		}
		
		@Override
		public void connectionChanged(ConnectionChangeEvent evt) {
			setEnabled(true);
		}
		
		public void dispose() {
			// Clearing the reference makes getConnection return null, so the next recompute
			// disables the action.
			serverRef.clear();
		}
		
		
		protected boolean isEnabled(IMConnection server) {
			return (server != null) && server.isConnected();
		}
		
		protected abstract void doAction(IMConnection server);
		
		protected IMConnection getConnection() {
			return serverRef.get();
		}
		
	}
	
	/**
	 * Also holds a component weakly and uses it, rather than the event source, for error feedback
	 * and as the parent passed to doAction.
	 */
	private static abstract class LogComponentConnectionAction
		extends LogConnectionAction
	{
		
		protected final Reference<Component> componentRef;
		
		protected LogComponentConnectionAction(String name, IMConnection server, Component comp) {
			super(name, server);
			componentRef = new WeakReference<>(comp);
		}
		
		@Override
		public void actionPerformed(ActionEvent evt) {
			IMConnection server = getConnection();
			if (isEnabled(server))
				doAction(server);
			else
				CDebug.provideErrorFeedback(getComponent());
		}
		
		@Override
		public void dispose() {
			componentRef.clear();
			super.dispose();
		}
		
		
		@Override
		protected void doAction(IMConnection server) {
			// The component may be null once the reference is cleared, so subclasses check for it
			// or tolerate it.
			doAction( server, getComponent() );
		}
		
		protected abstract void doAction(IMConnection server, Component component);
		
		protected Component getComponent() {
			return componentRef.get();
		}
		
	}
	
	/**
	 * Enabled only when the base rule holds and the user stack reports an admin. Property changes
	 * on the user stack trigger a recompute.
	 */
	private static class RegisterServerAction
		extends LogComponentConnectionAction
		implements PropertyChangeListener
	{
		
		protected final PropertyChangeListener propertyChangeDelegate;
		
		RegisterServerAction(Component comp,
			IMConnection connection)
		{
			super("register-server", connection, comp);
			this.propertyChangeDelegate = new WeakPropertyChangeDelegate(this);
			// Unlike the base constructor, this one requires a non-null connection.
			connection.getUsers().addPropertyChangeListener(propertyChangeDelegate);
			setEnabled(true);
		}
		
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			setEnabled(true);
		}
		
		@Override
		protected boolean isEnabled(IMConnection connection) {
			return super.isEnabled(connection) && connection.getUsers().isAdmin();
		}
		
		@Override
		protected void doAction(IMConnection connection, Component component) {
			if (component != null)
				connection.addServerLicense(component);
		}
		
		@Override
		public void dispose() {
			IMConnection connection = getConnection();
			if (connection != null)
				connection.getUsers().removePropertyChangeListener(propertyChangeDelegate);
			super.dispose();
		}
		
	}
	
	/**
	 * Same rule and lifecycle as RegisterServerAction; it opens the server settings editor with
	 * the held component as parent.
	 */
	private static class EditServerSettingsAction
		extends LogComponentConnectionAction
		implements PropertyChangeListener
	{
		
		protected final PropertyChangeListener propertyChangeDelegate;
		
		EditServerSettingsAction(Component comp,
			IMConnection connection)
		{
			super("edit-server-settings", connection, comp);
			this.propertyChangeDelegate = new WeakPropertyChangeDelegate(this);
			connection.getUsers().addPropertyChangeListener(propertyChangeDelegate);
			setEnabled(true);
		}
		
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			setEnabled(true);
		}
		
		@Override
		protected boolean isEnabled(IMConnection connection) {
			return super.isEnabled(connection) && connection.getUsers().isAdmin();
		}
		
		@Override
		protected void doAction(IMConnection connection, Component component) {
			if (component != null)
				com.dalteren.intermapper.action.EditServerSettingsAction.editServerSettings(component, connection);
		}
		
		@Override
		public void dispose() {
			IMConnection connection = getConnection();
			if (connection != null)
				connection.getUsers().removePropertyChangeListener(propertyChangeDelegate);
			super.dispose();
		}
		
	}
	
	/**
	 * Has no initial recompute, so it keeps AbstractAction's initial enabled state until the first
	 * connection event.
	 */
	private static class DeviceListAction
		extends LogConnectionAction
	{
		
		DeviceListAction(IMConnection server) {
			super("open-device-list", server);
		}
		
		@Override
		protected void doAction(IMConnection server) {
			OpenDeviceListAction.openDeviceList(server);
		}
		
	}
	
	/**
	 * Enabled when a connection exists and either it has no user stack or the stack is not
	 * authenticated; no live connection is required.
	 */
	private static class LoginAction
		extends LogComponentConnectionAction
		implements PropertyChangeListener
	{
		
		protected final PropertyChangeListener propertyChangeDelegate;
		
		LoginAction(IMConnection server, Component comp) {
			super("login", server, comp);
			this.propertyChangeDelegate = new WeakPropertyChangeDelegate(this);
			// Listens to the user stack so that logging in or out re-evaluates the state.
			if (server != null) {
				UserStack users = server.getUsers();
				users.addPropertyChangeListener(propertyChangeDelegate);
			}
		}
		
		@Override
		protected void doAction(IMConnection server, Component comp) {
			com.dalteren.intermapper.action.LoginAction.login(comp, server, null);
		}
		
		@Override
		protected boolean isEnabled(IMConnection server) {
			boolean canLogin;
			if (server != null) {
				UserStack users = server.getUsers();
				canLogin = (users == null)
					|| !users.authenticated();
				
			} else {
				canLogin = false;
			}
			return canLogin;
		}
		
		
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			setEnabled(true);
		}
		
	}
	
	/**
	 * Follows the base rule and needs a connected server.
	 */
	private static class LogoutAction
		extends LogConnectionAction
	{
		
		LogoutAction(IMConnection server) {
			super("logout", server);
		}
		
		@Override
		protected void doAction(IMConnection server) {
			com.dalteren.intermapper.action.LogoutAction.logout(server);
		}
		
	}
	
	/**
	 * Follows the base rule and passes the held component, which may be null, to map creation.
	 */
	private static class CreateMapAction
		extends LogComponentConnectionAction
	{
		
		CreateMapAction(IMConnection server, Component comp) {
			super("create-map", server, comp);
		}
		
		@Override
		protected void doAction(IMConnection server, Component comp) {
			com.dalteren.intermapper.action.CreateMapAction.createMap(comp, server);
		}
		
	}
	
}
