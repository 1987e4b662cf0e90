package com.dalteren.intermapper.net;

import com.dalteren.AppInfo;
import com.dalteren.BoundPropertyChanges;
import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.ExtensionCache;
import com.dalteren.intermapper.LoginDialog;
import com.dalteren.intermapper.MapList;
import com.dalteren.intermapper.MapListEntry;
import com.dalteren.intermapper.MapState;
import com.dalteren.intermapper.SNUtilities;
import com.dalteren.intermapper.User;
import com.dalteren.intermapper.UserStack;
import com.dalteren.intermapper.ext.ContextInfo;
import com.dalteren.intermapper.ext.ExtensionInfo;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.net.SocketFactory;
import com.dalteren.util.NonBlockingSemaphore;
import com.dalteren.util.Version;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import javax.swing.Icon;
import javax.swing.UIManager;

/**
    The base connection class.
**/
public abstract class IMConnection implements KaliEventListener, BoundPropertyChanges, SocketFactory.ConnectionConfirmation
{
	public static final String			CANCEL_MESSAGE;
	private final Object				ERROR_MSG_LOCK = new Object();

	protected final SocketConnection	connection;
	private final Map<String, Object>	properties = new HashMap<String, Object>(20);
	private final List<Reference<com.dalteren.intermapper.Map>>	openMaps = new LinkedList<Reference<com.dalteren.intermapper.Map>>();
	private final List<ExtensionInfo>	extensionList = new LinkedList<ExtensionInfo>();
	protected final List<Reference<IMConnection>>	childConnections = new LinkedList<Reference<IMConnection>>();
	protected SocketConnection			dataConnection;
	protected int						dataConnectionFailures;
	protected boolean					openingDataConnection;
	protected ActionListener			loginDialogListener;
	protected String					clientID;
	protected String					log;

	protected PropertyChangeSupport changeSupport;

	protected volatile User				currentUser;
	protected volatile List<String>		availableAuthTypes;
	protected volatile String			authType;
	protected volatile int				loginState;
	protected volatile Object			crypt;
	protected volatile boolean			waitingForUserInput;
	protected volatile String			illegalChars;

	private Object						loginError;


//##########
//#                STATICS                        Static inner classes
//##########
	private static class ReferenceListIterator<T> implements Iterator<T>
	{
		private final Iterator<Reference<T>> itr;
		private T value;

		ReferenceListIterator(Iterator<Reference<T>> i)
		{
			itr = i;
		}

		public boolean hasNext()
		{
			// Skips references whose target has been collected and removes them from the list. The
			// found value is held until next() takes it, so next() succeeds only after hasNext()
			// returned true.
			while (value == null && itr.hasNext())
			{
				Reference<T> ref = itr.next();
				if (ref != null)
				{
					value = ref.get();
					if (value == null)
						itr.remove();
				}
			}
			return (value != null);
		}

		public T next() throws NoSuchElementException
		{
			T nextValue = value;
			if (nextValue == null)
				throw new NoSuchElementException();
			value = null;
			return nextValue;
		}

		/**
		 * Removal is not offered because hasNext() has already moved the underlying iterator past
		 * the returned element.
		 */
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	private interface Authenticator
	{
		void reset();
		String update(IMConnection imc, User usr, Object challenge);
		String getErrorMessage();
		String getUserName();
		boolean needsLogin();
		KaliEventListener getListener(KaliEventListener listener);
	}

	protected interface AuthenticatorFactory
	{
		Authenticator getAuthenticator(String authType);
	}

	protected static class DefaultAuthenticatorFactory implements AuthenticatorFactory
	{
		public Authenticator getAuthenticator(String authType)
		{
			Authenticator authenticator;
			// A null type gives OldAuthenticator. An unknown type, ANONYMOUS included, gives null.
			if (authType == null)
			{
				authenticator = new OldAuthenticator();
			}
			else if ("DIGEST-MD5".equalsIgnoreCase(authType))
			{
				authenticator = new SASLDigestMD5Authenticator();
			}
			else if ("PLAIN".equalsIgnoreCase(authType))
			{
				authenticator = new IMAuthAuthenticator();
			}
			else if ("GSSAPI".equalsIgnoreCase(authType))
			{
				authenticator = new GSSAPIKrb5Authenticator();
			}
			else
			{
				authenticator = null;
			}
			return authenticator;
		}
	}

	private static class CachingAuthenticatorFactory implements AuthenticatorFactory
	{
		private final Map<String, Authenticator> cache = new HashMap<String, Authenticator>(4);
		private AuthenticatorFactory defaultFactory;

		private CachingAuthenticatorFactory(AuthenticatorFactory factory)
		{
			defaultFactory = factory;
		}

		private void setAuthenticator(String authType, Authenticator authenticator)
		{
			cache.put(authType, authenticator);
		}

		public Authenticator getAuthenticator(String authType)
		{
			// Cached entries take precedence over the default factory. A null type is a legal key.
			Authenticator authenticator = cache.get(authType);
			if (authenticator == null && defaultFactory != null)
			{
				authenticator = defaultFactory.getAuthenticator(authType);
			}
			return authenticator;
		}
	}

//##########
//#                INSTANCE                        Instance methods
//##########
	public boolean isMapEditable(Object mapID)
	{
		boolean editableMap = false;

		if (mapID != null)
		{
			UserStack userStack = getUsers();

			synchronized (userStack)
			{
				int numUsers = userStack.getUserLevel() + 1;

				// User levels 0 through getUserLevel() are searched. The map counts as editable if
				// any level's list marks it so, and the search stops at the first such entry.
				for (int i = 0; (i < numUsers) && !editableMap; i++)
				{
					User u = userStack.getUser(i);
					if (u.mapListOpen())
					{
						MapList maplist = u.getMapList();
						if (maplist != null)
						{
							MapListEntry entry = maplist.findID(mapID);
							if (entry != null)
								editableMap = entry.isEditable();
						}
					}
				}
			}
		}

		return editableMap;
	}

	public boolean isDetectionMap(Object mapID)
	{
		boolean isDetectionMap = false;

		if (mapID != null)
		{
			UserStack userStack = getUsers();

			synchronized (userStack)
			{
				int numUsers = userStack.getUserLevel() + 1;

				for (int i = 0; (i < numUsers) && !isDetectionMap; i++)
				{
					User u = userStack.getUser(i);
					if (u.mapListOpen())
					{
						MapList maplist = u.getMapList();
						if (maplist != null)
						{
							MapListEntry entry = maplist.findID(mapID);
							if (entry != null)
								isDetectionMap = entry.isDetectionMap();
						}
					}
				}
			}
		}

		return isDetectionMap;
	}

	public com.dalteren.intermapper.Map getOpenMapByID(Object id)
	{
		com.dalteren.intermapper.Map openMap;
		synchronized (openMaps)
		{
			openMap = getOpenMapByID(openMaps, id);
		}
		return openMap;
	}

	public Iterator<com.dalteren.intermapper.Map> getOpenMaps()
	{
		return new ReferenceListIterator<com.dalteren.intermapper.Map>(openMaps.iterator());
	}

	public MapState getMapState(Object mapID)
	{
		return MapState.getMapState(this, mapID);
	}

	protected String createDefaultLoginMessage()
	{
		String servername = getName();

		String msg = GUIResources.getText ("errors", "Authorization is required for {0}.");
		return MessageFormat.format (msg, servername);
	}

	protected void getLoginInfo(User usr, List<String> realmList, AuthenticatorFactory	authenticatorFactory)
	{
		Class<?> login;

		try
		{
			if (loginDialogListener == null)
			{
				// The listener is created once and reused until its done() clears it. The
				// enclosing instance is passed first because the listener is an inner class.
				loginDialogListener = (ActionListener)Class.forName("com.dalteren.intermapper.net.IMConnection$LoginDialogListener")
						.getDeclaredConstructor(new Class[] { IMConnection.class, List.class, AuthenticatorFactory.class })
						.newInstance(new Object[] { this, realmList, authenticatorFactory });
			}

			final String className = "com.dalteren.intermapper.LoginDialog";
			login = Class.forName(className);
			Integer configuration = getStoreCred();

			// setConfiguration is optional, and any failure to call it is ignored.
			try
			{
				Method m = login.getMethod("setConfiguration", new Class [] { Integer.class });
				m.invoke(null, new Object [] { configuration });
			}
			catch (Throwable t) {}

			login.getMethod("getUserAndPass", new Class [] { Frame.class, Component.class, Object.class, Object.class, Icon.class, User.class, List.class, ActionListener.class })
				.invoke(null, new Object [] { null, null, createDefaultLoginMessage(), loginError, loginError != null ? UIManager.getIcon("OptionPane.warningIcon") : null, usr, realmList, loginDialogListener });
		}
		catch (final Throwable t)
		{
			Throwable cause = t;
			if (AppInfo.getApplet() == null)
			{
				if (cause instanceof InvocationTargetException)
					cause = ((InvocationTargetException)cause).getTargetException();

				if (!(cause instanceof HeadlessException))
					CDebug.printStackTrace(cause);
			}

			waitingForUserInput = false;
			setErrorMessage(createDefaultLoginMessage());
			loginDone();
		}
		finally
		{
			// The previous error is shown at most once.
			loginError = null;
		}
	}

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		if (changeSupport == null)
			changeSupport = new PropertyChangeSupport(this);

		changeSupport.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String property, PropertyChangeListener listener)
	{
		if (changeSupport == null)
			changeSupport = new PropertyChangeSupport(this);

		synchronized (properties)
		{
			if (!properties.containsKey(property))
			{
				// Records the property name with a null value if it is not yet known.
				properties.put(property, null);
			}
		}
		changeSupport.addPropertyChangeListener(property, listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		if (changeSupport != null)
			changeSupport.removePropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(String property, PropertyChangeListener listener)
	{
		if (changeSupport != null)
			changeSupport.removePropertyChangeListener(property, listener);
	}

	protected void firePropertyChange(String property, Object oldValue, Object newValue)
	{
		if (changeSupport != null)
			changeSupport.firePropertyChange(property, oldValue, newValue);
	}

	protected void addChildConnection(IMConnection childConnection)
	{
		// Children are recorded only when this has a main connection. Weak references do not keep
		// them alive.
		if (connection != null)
			childConnections.add(new WeakReference<IMConnection>(childConnection));
	}

	public Iterator<Reference<IMConnection>> getChildConnections()
	{
		// This iterates the list itself, so entries may hold references that have been cleared.
		return childConnections.iterator();
	}

	protected synchronized SocketConnection getDataConnection()
	{
		SocketConnection conn;
		if (dataConnection != null && dataConnection.isConnected())
		{
			// Existing data connection is ready for use
			conn = dataConnection;
		}
		else
		{
			dataConnection = null;
			// Request a new data connection unless one is already being opened
			// or three attempts in a row have failed
			if (!openingDataConnection && checkConnection() && dataConnectionFailures < 3)
			{
				openingDataConnection = true;
				getProperty("temporaryotp", new DataConnectionCreator(this), false);
				CDebug.debug(log, "Requested temporaryotp for data connection: " + new Date());
			}
			// Use the main connection meanwhile
			conn = connection;
		}
		return conn;
	}

	protected synchronized void setDataConnection(SocketConnection conn, boolean failure)
	{
		// Setting the same connection again changes nothing, including the failure count.
		if (conn == dataConnection)
			return;

		if (dataConnection != null)
		{
			// The replaced connection is left to close when it is finalized, without keep-alive.
			dataConnection.setCloseOnFinalize(true);
			dataConnection.setKeepAlive(false);
		}

		dataConnection = conn;
		openingDataConnection = false;

		if (failure)
			dataConnectionFailures++;
		else if (dataConnection != null)
		{
			dataConnectionFailures = 0;
			prefetchExtensions();
		}
	}

	protected synchronized void prefetchExtensions()
	{
		// Calling getDataConnection may itself start a new request. Extensions are prefetched only
		// over a separate data connection, never over the main one.
		SocketConnection dataConn = getDataConnection();
		if (dataConn != null && dataConn != connection)
		{
			for (ExtensionInfo extInfo : extensionList)
			{
				if (extInfo != null && extInfo.shouldPrefetch())
				{
					Iterator<ContextInfo> contexts = extInfo.getContexts();
					while (contexts.hasNext())
					{
						ContextInfo ctxtInfo = contexts.next();
						if (ctxtInfo != null)
						{
							String className = ctxtInfo.getExtensionClass();
							if (className != null)
								ExtensionCache.loadExtension(this, extInfo.getID(), className, null);
						}
					}
				}
			}
		}
	}

	private static com.dalteren.intermapper.Map getOpenMapByID(final List<Reference<com.dalteren.intermapper.Map>> maps, final Object idObj)
	{
		if (idObj != null && !maps.isEmpty())
		{
			for (ListIterator<Reference<com.dalteren.intermapper.Map>> itr = maps.listIterator(); itr.hasNext();)
			{
				Reference<com.dalteren.intermapper.Map> ref = itr.next();
				com.dalteren.intermapper.Map m = ref.get();
				// Cleared entries are pruned during the search. The first map with an equal ID
				// wins.
				if (m == null)
					itr.remove();
				else if (idObj.equals(m.getID()))
					return m;
			}
		}
		return null;
	}


//##########
//#                                                Inner classes
//##########
	protected static class DemoTimerStarter implements Runnable, ConnectionListener
	{
		private final IMConnection imc;

		DemoTimerStarter(IMConnection conn)
		{
			imc = conn;
		}

		public void run()
		{
			// Runs on the event queue: register the connection as a demo connection
			if (imc.isConnected())
				SNUtilities.addDemoConnection(imc);
		}

		public void connectionChanged(ConnectionChangeEvent e)
		{
			// Removed on the first change event, so this runs once. If that event is not a
			// connect, the connection is never registered as a demo connection.
			imc.removeConnectionListener(this);
			if (imc.isConnected())
			{
				// Connection established; finish on the event queue.
				EventQueue.invokeLater(this);
			}
		}
	}

	/**
		Handles the result of the login dialog shown by
		{@link #getLoginInfo}.
	**/
	protected class LoginDialogListener implements ActionListener
	{
		private final AuthenticatorFactory	authenticatorFactory;
		private final List<String>			realmList;
		private volatile LoginDialog		login;

		LoginDialogListener(final List<String> realms, AuthenticatorFactory factory)
		{
			realmList = realms;
			authenticatorFactory = factory;
		}

		public void actionPerformed (ActionEvent evt)
		{
			login = (LoginDialog)evt.getSource();
			User usr = login.getUser();
			try
			{
				synchronized (IMConnection.this)
				{
					// A missing user, or one already on the stack, is treated as a cancel.
					if (usr != null && !getUsers().isUser(usr))
					{
						if (crypt != null)
						{
							currentUser = usr;
							if (connection.isConnected())
							{
								// Authentication continues without done() or notifyAll, so callers
								// keep waiting for its outcome.
								authenticate(usr, realmList, authType, crypt, IMConnection.this, authenticatorFactory);
								return;
							}
						}
						// No challenge or no connection: fall through and finish below.
					}
					else
					{
						setErrorMessage(CANCEL_MESSAGE);
						crypt = null;
						authType = null;
					}
					done();
					IMConnection.this.notifyAll();
				}
			}
			finally
			{
				// The dialog lock is always released, even after an early return.
				login.releaseLock(this);
			}
		}

		public void done()
		{
			synchronized (IMConnection.this)
			{
				waitingForUserInput = false;
				loginDialogListener = null;
			}
		}
	}

	private class ProtocolChecker implements KaliEventResponder
	{
		private final Version MAX_VERSION = new Version("2.9");
		private final Version MIN_VERSION = new Version(SocketConnection.MIN_PROTOCOL_VERSION);

		private int numResponses;
		private Version serverProtoVersion;
		private int versionTry;
		private String origErrMsg;

		int getResponseCount()
		{
			synchronized (IMConnection.this)
			{
				return numResponses;
			}
		}

		Version getProtocolVersion()
		{
			synchronized (IMConnection.this)
			{
				return serverProtoVersion;
			}
		}

		public void handleKaliResponse(KaliResponse evt)
		{
			synchronized (IMConnection.this)
			{
				numResponses++;

				String errorMessage = null;

				if (evt.getResponseCode() == 200)
				{
					Version serverProtocol = new Version(evt.getValue().toString());
					CDebug.info(log, "Server Protocol = " + serverProtocol);

					// An exact MAX_VERSION match skips the range checks.
					if (!MAX_VERSION.equals(serverProtocol))
					{
						int compare = MIN_VERSION.compareTo(serverProtocol);
						if (compare > 0)
						{
							String s = GUIResources.getText("errors", "The server \"{0}\" is too old to work with this version of {1}.");
							errorMessage = MessageFormat.format(s, new Object[] { getName(), AppInfo.getAppName() });
						}
						else if (compare < 0)
						{
							// A server newer than MIN_VERSION must still be a version this client
							// knows. A negative index means it is not.
							compare = SocketConnection.getProtocolVersionIndex(serverProtocol.toString());
							if (compare < 0)
							{
								String s = GUIResources.getText("errors", "This version of {0} is too old to work with this server.");
								errorMessage = MessageFormat.format(s, AppInfo.getAppName());
							}
						}
					}

					versionTry = 0;
					serverProtoVersion = serverProtocol;
				}
				else
				{
					errorMessage = evt.getValue().toString();
					if (versionTry == 0)
						origErrMsg = errorMessage;

					// On 501 the next legal protocol version is sent, and this same responder
					// handles the reply. Returning skips notifyAll so waiters keep waiting. If the
					// send throws, the current error is reported.
					if (evt.getResponseCode() == 501)
					{
						if (versionTry < SocketConnection.LEGAL_PROTOCOL_VERSIONS.length)
						{
							try
							{
								version(SocketConnection.LEGAL_PROTOCOL_VERSIONS[versionTry++], this);
								return; // Try again
							}
							catch (IOException exc)
							{
							}
						}
						else
						{
							// Once every legal version has been tried, the error from the first
							// attempt is reported instead of the last.
							versionTry = 0;
							errorMessage = origErrMsg;
						}
					}
				}

				// A null result keeps any error already set. The lock makes the read and the write
				// one step, so the other checkers cannot interleave.
				synchronized (ERROR_MSG_LOCK)
				{
					if (errorMessage == null)
						errorMessage = getErrorMessage();

					setErrorMessage(errorMessage);
				}
				IMConnection.this.notifyAll();
			}
		}
	}

	/**
		AuthTypeChecker parses the comma-separated list of authentication
		types returned by the server and, while unauthenticated, keeps
		the ones this client supports.
	**/
	private class AuthTypeChecker implements KaliEventResponder
	{
		private final NonBlockingSemaphore semaphore;

		AuthTypeChecker(final NonBlockingSemaphore sema)
		{
			semaphore = sema;
			semaphore.increment();
		}

		public void handleKaliResponse(KaliResponse evt)
		{
			int response = evt.getResponseCode();
			List<String>		authMechanisms = new LinkedList<String>();

			if (response == 200)
			{
				String types = (String)evt.getValue();
				if (types != null)
				{
					int index = 0;
					// Walks the list one name at a time. For "PLAIN,GSSAPI" the first pass takes
					// "PLAIN" at comma 5 and moves comma to 6. The next pass finds no further
					// comma, takes "GSSAPI" from index 6 and ends with index -1.
					int comma = types.indexOf(',', index);
					while (index >= 0)
					{
						String auth;
						if (comma < 0)
						{
							auth = types.substring(index);
						}
						else
						{
							// The post-increment moves comma past the separator, so the next name
							// starts after it.
							auth = types.substring(index, comma++);
						}

						// Names are matched ignoring case and stored in upper case. Entries are
						// compared as they are, without trimming, and unknown names are dropped.
						if (auth.equalsIgnoreCase("DIGEST-MD5"))
						{
							authMechanisms.add("DIGEST-MD5");
						}
						else if (auth.equalsIgnoreCase("ANONYMOUS"))
						{
							authMechanisms.add("ANONYMOUS");
						}
						else if (auth.equalsIgnoreCase("PLAIN"))
						{
							authMechanisms.add("PLAIN");
						}
						else if (auth.equalsIgnoreCase("GSSAPI"))
						{
							authMechanisms.add("GSSAPI");
						}
						
						index = comma;
						comma = types.indexOf(',', index);
					}
				}
			}

			// The list replaces the available types only while loginState is -1. A non-200 reply
			// then installs an empty list.
			if (loginState == -1)
				availableAuthTypes = authMechanisms;

			semaphore.decrement();
		}
	}

	/**
		Stores a property value returned by the server as a client property.
	**/
	private final class ConnectionPropertyListener implements KaliEventResponder
	{
		private final String key;
		private final NonBlockingSemaphore semaphore;

		ConnectionPropertyListener(final String key, final NonBlockingSemaphore semaphore)
		{
			this.key = key;
			this.semaphore = semaphore;
			if (this.semaphore != null)
				semaphore.increment();
		}

		ConnectionPropertyListener(final String key)
		{
			this(key, null);
		}

		public void handleKaliResponse(final KaliResponse evt)
		{
			if (evt.getResponseCode() == 200)
			{
				Object value = evt.getValue();
				// A map reply is narrowed to this listener's key. A missing value is stored as
				// null.
				if (value instanceof Map)
				{
					value = ((Map)value).get(key);
				}
				String strValue;
				if (value != null)
					strValue = value.toString();
				else
					strValue = null;

				setClientProperty(key, strValue);
			}

			if (semaphore != null)
				semaphore.decrement();
		}
	}

	/**
		IllegalFileCharChecker handles the returned list of
		illegal chars passed back from the Server.
	**/
	private class IllegalFileCharChecker implements KaliEventResponder
	{
		private final NonBlockingSemaphore semaphore;

		IllegalFileCharChecker(final NonBlockingSemaphore sema)
		{
			semaphore = sema;
			if (semaphore != null)
				semaphore.increment();
		}

		public void handleKaliResponse(final KaliResponse evt)
		{
			if (evt.getResponseCode() == 200)
				illegalChars = (String)evt.getValue();

			if (semaphore != null)
				semaphore.decrement();
		}
	}

	/**
		SerialChecker handles the server's response to the client's
		registration. A 408 response starts demo mode and, for a pooled
		client id, sends the id again without its "POOL-" prefix.
	**/
	private static class SerialChecker implements KaliEventResponder
	{
		private final NonBlockingSemaphore	semaphore;
		private final IMConnection			imc;

		SerialChecker(IMConnection conn, NonBlockingSemaphore sema)
		{
			imc = conn;
			semaphore = sema;
			semaphore.increment();
		}

		public void handleKaliResponse(KaliResponse evt)
		{
			final String errorMessage;

			int responseCode = evt.getResponseCode();

			if (responseCode == 200)
			{
				errorMessage = null;
			}
			else if (responseCode == 408)
			{
				DemoTimerStarter demoStarter = new DemoTimerStarter(imc);
				// While the connection is still being made, demo mode waits for the change event.
				// Otherwise it is queued at once, and run() checks isConnected itself.
				if (!imc.isConnected() && imc.isConnecting())
					imc.addConnectionListener(demoStarter);
				else
					EventQueue.invokeLater(demoStarter);

				errorMessage = null;

				String clientIDStr = imc.clientID;
				if (clientIDStr.startsWith("POOL-"))
				{
					clientIDStr = clientIDStr.substring("POOL-".length());
					imc.clientID = clientIDStr;
					// The semaphore is raised again before the id is resent because this checker
					// gets the reply and decrements once more. Waiters are held until both replies
					// arrive.
					semaphore.increment();
					imc.connection.setProperty("clientid", clientIDStr, this);
				}
			}
			else
			{
				errorMessage = evt.getValue().toString();
			}

			synchronized (imc.ERROR_MSG_LOCK)
			{
				// Only the first error is kept, so a later success does not clear an earlier
				// failure.
				if (imc.getErrorMessage() == null)
					imc.setErrorMessage(errorMessage);
			}
			semaphore.decrement();
		}
	}
}
