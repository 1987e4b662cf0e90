package com.dalteren.intermapper.net;
import com.dalteren.BoundPropertyChanges;
import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.MapList;
import com.dalteren.intermapper.MediaManager;
import com.dalteren.intermapper.NotificationList;
import com.dalteren.intermapper.User;
import com.dalteren.intermapper.UserStack;
import com.dalteren.intermapper.dataset.ServerStorageModel;
import com.dalteren.intermapper.dataset.ServerStorageType;
import com.dalteren.intermapper.ext.ExtensionInfo;
import com.dalteren.intermapper.notify.Notification;
import com.dalteren.intermapper.sound.SoundSet;
import com.dalteren.intermapper.sound.SoundSetList;
import com.dalteren.intermapper.xml.ExtensionListParser;
import com.dalteren.intermapper.xml.PrefListParser;
import com.dalteren.intermapper.xml.ProbeListParser;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliListParser;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.net.SocketFactory;
import com.dalteren.util.NonBlockingSemaphore;
import com.dalteren.util.ThreadPool;
import com.dalteren.util.Version;
import com.dalteren.xml.XMLName;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import javax.swing.SwingUtilities;

//##############################################################################
public abstract class IMConnection implements
				      KaliEventListener,
				      BoundPropertyChanges,
				      SocketFactory.ConnectionConfirmation
{
    public static final String CANCEL_MESSAGE;
    private static final String[] AUTH_TYPES;
    protected final KaliListParser listParser = new KaliListParser();
    private final ConnectionChangeEvent eventForThis;
    protected final String address;
    protected final SocketConnection connection;
    private final Map<String, Object> properties = new HashMap<>(20);
    private final Map<String, List<KaliEventListener>> propertyListeners = new HashMap<>(4);
    private final List<ConnectionListener> listenerList = new LinkedList<>();
    private final KaliUpdateListenerMap updaterMap = new KaliUpdateListenerMap();
    private final MediaManager mediaManager = new MediaManager(this);
    private final SoundSetList soundSetList = new SoundSetList(mediaManager);
    private final AtomicInteger numChildren = new AtomicInteger(0);
    private final List<ExtensionInfo> extensionList = new LinkedList<>();
    private final List<ServerStorageType> storageTypeList = new LinkedList<>();
    private final UserStack users;
    protected final NonBlockingSemaphore diskUsageSemaphore = new NonBlockingSemaphore();
    protected ServerStorageModel diskUsage;
    protected int dataConnectionFailures;
    protected boolean openingDataConnection;
    protected String log;
    protected volatile List<String> availableAuthTypes;
    protected volatile String authType;
    protected volatile int loginState;
    protected volatile Runnable postConnectHandler;
    private NotificationList notificationList;
    private boolean connected;
    private Version serverProtocolVersion = null;
    private SocketConnector socketConnector;
    protected volatile boolean reconnecting;
    private volatile String errMsg;
    
    //##########################################################################
    private final class ConnectionPropertyListener
	implements KaliEventResponder
    {
	
	private final String key;
	private final NonBlockingSemaphore semaphore;
	
	ConnectionPropertyListener(String key, NonBlockingSemaphore semaphore)
	{
	    this.key = key;
	    this.semaphore = semaphore;
	    // Each listener counts as one outstanding request on the semaphore until its response
	    // arrives, whatever the response code.
	    if (this.semaphore != null)
		{
		    this.semaphore.increment();
		}
	}
	
	ConnectionPropertyListener(String key)
	{
	    this(key, null);
	}
	
	@Override
	public void handleKaliResponse(KaliResponse evt)
	{
	    // A non-200 response leaves the property unchanged. A 200 with no value stores null.
	    if (evt.getResponseCode() == 200)
		{
		    Object value = evt.getValue();
		    // The response may be a map of several properties or the bare value itself.
		    if (value instanceof Map)
			{
			    value = ((Map)value).get(key);
			}
		    String strValue = null;
		    if (value != null)
			{
			    strValue = value.toString();
			}
		    IMConnection.this.setClientProperty(key, strValue);
		}
	    
	    if (semaphore != null)
		{
		    semaphore.decrement();
		}
	}
	
    }
    
    //##########################################################################
    private class IllegalFileCharChecker
	implements KaliEventResponder
    {
	
	private final NonBlockingSemaphore semaphore;
	
	IllegalFileCharChecker(NonBlockingSemaphore sema)
	{
	    semaphore = sema;
	    if (semaphore != null)
		{
		    semaphore.increment();
		}
	}
	
	@Override
	public void handleKaliResponse(KaliResponse evt)
	{
	    if (evt.getResponseCode() == 200)
		{
		    illegalChars = (String)evt.getValue();
		}
	    
	    if (semaphore != null)
		{
		    semaphore.decrement();
		}
	}
	
    }
    
    //##########################################################################
    private static class ExtensionListGetter
	implements KaliEventResponder
    {
	
	private final IMConnection connection;
	private final List<ExtensionInfo> extensions;
	private final NonBlockingSemaphore semaphore;
	
	ExtensionListGetter(List<ExtensionInfo> list,
			    IMConnection conn,
			    NonBlockingSemaphore sema)
	{
	    extensions = list;
	    connection = conn;
	    semaphore = sema;
	    if (semaphore != null)
		{
		    semaphore.increment();
		}
	}
	
	@Override
	public void handleKaliResponse(KaliResponse evt)
	{
	    // The extensionlist parser is only needed for this one response, so it is removed as soon
	    // as the response arrives.
	    connection.removeTagParser("extensionlist");
	    // The list is cleared even when the request failed, which leaves it empty rather than
	    // stale.
	    extensions.clear();
	    if (evt.getResponseCode() == 200)
		{
		    Object value = evt.getValue();
		    if (value instanceof Collection)
			{
			    extensions.addAll((Collection<ExtensionInfo>)value);
			}
		}
	    
	    // The semaphore is released before listeners are told, so anyone waiting on it sees the
	    // count drop first.
	    if (semaphore != null)
		{
		    semaphore.decrement();
		}
	    connection.firePropertyChange("serverextensions", null, extensions);
	    connection.prefetchExtensions();
	}
	
    }
    
    // Retries logging in every saved user once a minute until connected
    // or until reconnecting is cancelled.
    public void reconnect(UserStack savedUserStack)
    {
	// The monitor is held for the whole retry loop, but wait() releases it. A second caller gets
	// in, sees reconnecting already set and returns at once. A notify ends the current wait early.
	synchronized (this)
	    {
		if (!reconnecting)
		    {
			reconnecting = true;
			CDebug.info(log,
				    new String(new StringBuilder(64)
					       .append("Attempting to reconnect to ").append(address)
					       .append(" every ").append(60000).append("ms.")));
			// The user level is the index of the top user, so level 2 means three users, hence the
			// +1 in the log below.
			int reconnectingUsers = savedUserStack.getUserLevel();
			while (!connected && reconnecting)
			    {
				try
				    {
					wait(60000L);
				    }
				catch (InterruptedException interrupt)
				    {
					reconnecting = false;
				    }
				if (!reconnecting || checkDispose())
				    {
					break;
				    }
				CDebug.info(address,
					    new Date() + " Reconnecting to " + address
					    + "\nReconnecting Users:" + savedUserStack
					    + " (" + (reconnectingUsers + 1) + ")");
				String loginErrorMessage = null;
				try
				    {
					boolean noErrors = true;
					// Users are logged in from the bottom of the stack up. The loop stops at the
					// first user whose login fails, unless the connection came up anyway.
					for (int i = 0; noErrors && i <= reconnectingUsers; i++)
					    {
						User usr = savedUserStack.getUser(i);
						loginErrorMessage = login(usr);
						noErrors = loginErrorMessage == null || connected;
						if (noErrors)
						    {
							CDebug.info(log, "Reconnecting " + usr);
							try
							    {
								userLoggedIn(usr);
							    }
							catch (Throwable t)
							    {
								CDebug.warn(log, "Caught exception while reconnecting: " + t);
								if (getErrorMessage() == null)
								    {
									setErrorMessage(t.getLocalizedMessage());
								    }
								noErrors = false;
							    }
						    }
					    }
					// Only some of the saved users made it back on. j walks the users now logged
					// in, and any saved user not found at position j is listed as lost.
					if (connected &&
					    users.getUserLevel() < savedUserStack.getUserLevel())
					    {
						// Report the saved users that could not be logged in again.
						String reason = GUIResources.getText("errors", "Unable to log in {0} to {1}.");
						StringBuilder buff = new StringBuilder(128);
						int j = 0;
						for (int i = 0; i <= savedUserStack.getUserLevel(); i++)
						    {
							User usr = savedUserStack.getUser(i);
							if (usr != null && !usr.equals(users.getUser(j)))
							    {
								buff.append(usr).append(", ");
							    }
							else
							    {
								j++;
							    }
						    }
						if (buff.length() > 0)
						    {
							// Drops the trailing ", " left after the last name.
							buff.setLength(Math.max(0, buff.length() - 2));
						    }
						OptionDialogFactory.showMessageDialog(GUIResources.getText("errors", "Unable to reconnect."),
										      MessageFormat.format(reason, new String(buff), getName()),
										      GUIResources.getText("errors", "Reconnect Error"),
										      2);
						// The lost users are forgotten, so they are not retried.
						savedUserStack.popAll();
					    }
				    }
				catch (IOException e)
				    {
					// retried on the next pass
				    }
				finally
				    {
					// Retrying goes on only while still disconnected and the last login gave no
					// error message. An IOException with no message keeps the loop going, and a
					// real login error ends it.
					reconnecting = !connected && loginErrorMessage == null;
					// A cancelled login ends reconnecting without showing a dialog.
					if (!connected &&
					    loginErrorMessage != null &&
					    !CANCEL_MESSAGE.equals(loginErrorMessage))
					    {
						String status = GUIResources.getText("errors", "Unable to log in to {0}.");
						OptionDialogFactory.showMessageDialog(MessageFormat.format(status, getName()),
										      loginErrorMessage,
										      GUIResources.getText("errors", "Reconnect Error"),
										      2);
					    }
				    }
			    }
			if (connected)
			    {
				SoundSet ss = mediaManager.getSoundSet("default_sound_set");
				if (ss != null)
				    {
					Notification notify = ss.getNotification(3, 0L, 0L, 0L);
					if (notify != null)
					    {
						notify.run();
					    }
				    }
			    }
			reconnecting = false;
		    }
	    }
	CDebug.info(log, "done reconnecting.");
    }
    
    protected boolean checkConnection()
    {
	boolean disconnectIfNeeded = true;
	boolean disconnectOnEDT = false;
	return checkConnection(disconnectIfNeeded, disconnectOnEDT);
    }
    
    protected boolean checkConnection(boolean disconnectIfNeeded)
    {
	boolean disconnectOnEDT = false;
	return checkConnection(disconnectIfNeeded, disconnectOnEDT);
    }
    
    protected boolean checkConnection(boolean disconnectIfNeeded,
				      boolean disconnectOnEDT)
    {
	// Reports a connection only when this object and the socket both think it is up. A disconnect
	// is triggered only when this side still believes it is connected.
	boolean connectionIsConnected = connection != null && connection.isConnected();
	boolean thisIsConnected = connected;
	if (thisIsConnected && !connectionIsConnected && disconnectIfNeeded)
	    {
		// With disconnectOnEDT set off the event thread, the disconnect is queued, and this
		// returns false before it has happened.
		if (!SwingUtilities.isEventDispatchThread() && disconnectOnEDT)
		    {
			SwingUtilities.invokeLater(() -> disconnect("The connection to the server was unexpectedly lost.", true));
		    }
		else
		    {
			disconnect("The connection to the server was unexpectedly lost.", true);
		    }
	    }
	return thisIsConnected && connectionIsConnected;
    }
    
    protected void setConnected(boolean b)
    {
	// Only a real change of state does anything, so repeated calls with the same value fire no
	// events.
	if (connected != b)
	    {
		connected = b;
		if (connected)
		    {
			dataConnectionFailures = 0;
			openingDataConnection = false;
			// handlePostConnect turns loginState 5 into 0, so the loginState 100 check below sees
			// an independent state.
			if (loginState == 5)
			    {
				Runnable runner = getPostConnectHandler();
				if (runner == null)
				    {
					runner = new ServerRegistrar(this, null);
				    }
				handlePostConnect(runner);
			    }
			if (loginState == 100 && getPostConnectHandler() == null)
			    {
				handlePostConnect(new IMMLAlert(this));
			    }
			if (connection != null && connection.isConnected())
			    {
				openSoundSetList(soundSetList, soundSetList);
			    }
			if (notificationList != null)
			    {
				openNotificationList(notificationList);
			    }
			if (loginState != -1)
			    {
				// The socket may have dropped since the login. In that case this disconnects and
				// returns early, which skips the connected log line and the listener notification
				// here.
				if (connection == null || !connection.isConnected())
				    {
					CDebug.warn(log, "***UNEXPECTED LOGIN FAILURE*** - Disconnecting...");
					CDebug.info(log, "errMsg = " + errMsg);
					CDebug.info(log, "loginState = " + loginState);
					if (connection != null)
					    {
						CDebug.info(log,
							    "connection.isConnected() = " + connection.isConnected(),
							    new Exception("Stack Trace"));
					    }
					else
					    {
						CDebug.info(log, "connection is null", new Exception("Stack Trace"));
					    }
					disconnect();
					return;
				    }
				initConnectionProperties();
			    }
		    }
		else
		    {
			postConnectHandler = null;
			serverProtocolVersion = null;
			authType = null;
			availableAuthTypes = null;
			// Properties and their listeners are cleared together under the properties lock. Only
			// settings.path is carried over to the next session.
			synchronized (properties)
			    {
				// the settings path survives a disconnect
				Object settingsPath = properties.get("settings.path");
				properties.clear();
				propertyListeners.clear();
				if (settingsPath != null)
				    {
					properties.put("settings.path", settingsPath);
				    }
			    }
			if (loginState != 100)
			    {
				closeSoundSetList();
			    }
			users.popAll();
			updaterMap.clear();
			soundSetList.removeAll();
			extensionList.clear();
			storageTypeList.clear();
			synchronized (diskUsageSemaphore)
			    {
				if (diskUsage != null)
				    {
					diskUsage.clear();
					diskUsage = null;
				    }
				// Counts the semaphore down to zero, so nothing is left waiting on a disk-usage
				// request that will never be answered.
				diskUsageSemaphore.decrement(diskUsageSemaphore.getCount());
			    }
		    }
		setRegisterAtLogin(false);
		String debugStr = toString();
		StringBuilder info = new StringBuilder(54 + debugStr.length());
		info.append(new Date()).append(' ').append(debugStr).append(" is ");
		if (connected)
		    {
			info.append("now");
		    }
		else
		    {
			info.append("no longer");
		    }
		info.append(" connected.");
		CDebug.info(log, info.toString());
		fireConnectionChanged();
	    }
    }
    
    protected void userLoggedIn(User usr)
    {
	if (usr != null && usr.mapListOpen())
	    {
		MapList list = usr.getMapList();
		Map<XMLName, Object> attributes = new HashMap<>(4);
		attributes.put(XMLName.getInstance(KaliUpdate.USER), getUserName(usr));
		addKaliUpdateListener(attributes, list, MapList.KALI_UPDATES);
		openMapList(usr, list);
	    }
    }
    
    protected KaliEventListener saveUserLoginPrefs(String prefPath,
						   User usr,
						   KaliEventListener listener)
    {
	return new LoginInfoSaver(prefPath, usr, listener, this);
    }
    
    protected void clearUserLoginPrefs(String prefPath)
    {
	try
	    {
		if (Preferences.userRoot().nodeExists(prefPath))
		    {
			Preferences userPref = Preferences.userRoot().node(prefPath);
			try
			    {
				userPref.removeNode();
			    }
			catch (BackingStoreException err)
			    {
				// If the whole node cannot be removed, the stored credential keys are at least
				// removed one by one.
				CDebug.printStackTrace("Cannot remove user login information from preferences:", err);
				userPref.remove("key");
				userPref.remove("DIGEST-MD5");
			    }
		    }
	    }
	catch (BackingStoreException err2)
	    {
		CDebug.error(log, "Unable to remove old user login information from preferences:", err2);
	    }
    }
    
    protected synchronized void initConnectionProperties()
    {
	if (connection != null && connection.isConnected())
	    {
		// Each tag parser is registered before the request whose reply it parses. None of these
		// requests pass a semaphore, so nothing waits for their replies.
		setTagParser("maplist", listParser);
		ProbeListParser probeParser = new ProbeListParser();
		setTagParser("probelist", probeParser);
		setTagParser("probedata", probeParser);
		setTagParser("preflist", new PrefListParser());
		connection.getProperty("illegalfilechars", new IllegalFileCharChecker(null));
		getProperty("imid", new ConnectionPropertyListener("imid"), false);
		connection.getProperty("pref.reportsserver.enabled", new DatabaseEnabledChecker(null));
		getProperty("settings.path", new ConnectionPropertyListener("settings.path"), false);
		setTagParser("extensionlist", new ExtensionListParser());
		connection.getProperty("serverextensions", new ExtensionListGetter(extensionList, this, null));
		getProperty("pref.layer2.allowed", new ConnectionPropertyListener("pref.layer2.allowed"), false);
		setTagParser("serverstorage", listParser);
		getProperty("serverstoragetypes", new StorageTypeGetter(storageTypeList, this, null));
		cachePropertyValue("pref.info.sys.name");
		cachePropertyValue("nddmodes");
	    }
    }
    
    protected void fireConnectionChanged()
    {
	ConnectionListener[] listeners = null;
	synchronized (listenerList)
	    {
		if (listenerList.size() > 0)
		    {
			// The listeners are copied under the lock and called outside it. A listener may then
			// add or remove listeners without disturbing this loop, and no lock is held during its
			// callback.
			listeners = listenerList.toArray(new ConnectionListener[listenerList.size()]);
		    }
	    }
	if (listeners != null)
	    {
		for (ConnectionListener listener : listeners)
		    {
			listener.connectionChanged(eventForThis);
		    }
	    }
    }
    
    protected int getNextChildNum()
    {
	// Numbers are unique across threads. The first call returns 1.
	return numChildren.incrementAndGet();
    }
    
    protected Runnable getPostConnectHandler()
    {
	return postConnectHandler;
    }
    
    protected void handlePostConnect(Runnable runner)
    {
	postConnectHandler = runner;
	// The handler runs on the calling thread and is kept as the current post-connect handler.
	runner.run();
	if (loginState == 5)
	    {
		loginState = 0;
	    }
    }
    
    protected SocketConnector getSocketConnector()
    {
	SocketConnector sktConn;
	synchronized (this)
	    {
		sktConn = socketConnector;
		if (sktConn == null)
		    {
			sktConn = socketConnector = new SocketConnector(this);
			ThreadPool.runDaemon(socketConnector, address + " Socket");
		    }
	    }
	return sktConn;
    }
    
    protected String[] getSupportedAuthTypes()
    {
	return AUTH_TYPES;
    }
    
    protected KaliEventListener getAuthTypeChecker(NonBlockingSemaphore semaphore)
    {
	return new AuthTypeChecker(semaphore);
    }
    
    // Splits a challenge of comma-separated key=value directives, honouring
    // quoted and backslash-escaped values.  Repeated realm directives are
    // collected into one list.  Format problems are stored as the error message.
    protected Object parseChallenge(String challengeStr,
				    String authenticationType,
				    List<String> required,
				    List<String> singles)
    {
	Map<String, Object> directives = new HashMap<>(16);
	List<String> realmList = new LinkedList<>();
	// Because realm is present before parsing starts, even the first realm directive counts as a
	// duplicate and is appended to this list. The key exists even when the challenge names no
	// realm.
	directives.put("realm", realmList);
	// Delimiters come back as tokens, so realm="a",nonce=x yields realm, =, ", a, ", ",", nonce,
	// =, x and gives the directives realm=[a] and nonce=x.
	StringTokenizer tokenizer = new StringTokenizer(challengeStr, "\\\"=,", true);
	StringBuilder qtdStr = new StringBuilder(16);
	boolean inQuote = false;
	boolean escaped = false;
	String key = null;
	Object value = null;
	String prevToken = null;
	String errorMsg = null;
	// Parsing stops at the first format error, but the directives found so far are still returned.
	while (tokenizer.hasMoreElements() && errorMsg == null)
	    {
		String token = (String)tokenizer.nextElement();
		// A backslash only escapes inside quotes, and the whole following token is taken
		// literally, not just one character.
		if (escaped)
		    {
			qtdStr.append(token);
			escaped = false;
		    }
		else if ("\"".equals(token))
		    {
			// Only the closing quote sets the value. The opening quote clears the buffer so each
			// quoted value starts empty.
			inQuote = !inQuote;
			if (!inQuote)
			    {
				value = qtdStr.toString();
			    }
			else
			    {
				qtdStr.setLength(0);
			    }
		    }
		else if (inQuote)
		    {
			if ("\\".equals(token))
			    {
				escaped = true;
			    }
			else
			    {
				qtdStr.append(token);
			    }
		    }
		else if ("=".equals(token))
		    {
			key = prevToken;
		    }
		else if (",".equals(token) &&
			 key != null &&
			 prevToken != null &&
			 prevToken.length() > 0)
		    {
			value = prevToken;
		    }
		else if (key != null)
		    {
			value = token;
		    }
		else
		    {
			prevToken = token;
		    }
		if (value != null)
		    {
			if (key == null)
			    {
				String msg = GUIResources.getText("errors",
								  "{0}: authentication challenge is not in the right format:\n{1}");
				errorMsg = MessageFormat.format(msg, authenticationType, challengeStr);
			    }
			else
			    {
				// Duplicate keys are matched exactly, but the realm test ignores case. A repeated
				// key in singles is only logged, and its later value replaces the earlier one.
				boolean duplicate = directives.containsKey(key);
				if (duplicate)
				    {
					if (singles.contains(key))
					    {
						CDebug.warn(log,
							    authenticationType + ": Multiple '" + key
							    + "' directives are not allowed in the authentication challenge:\n"
							    + challengeStr);
					    }
					else if ("realm".equalsIgnoreCase(key))
					    {
						realmList.add(value.toString());
						value = realmList;
					    }
				    }
				directives.put(key, value);
			    }
			// Every stored directive resets the key/value state, so the next key must follow a
			// fresh "=".
			prevToken = null;
			key = null;
			value = null;
		    }
	    }
	// Errors are ranked: a format error first, then an unclosed quote, then a dangling key, and
	// only then the first missing required key.
	if (errorMsg == null)
	    {
		if (inQuote)
		    {
			String msg = GUIResources.getText("errors",
							  "{0}: Missing end-quote in the authentication challenge:\n{1}");
			errorMsg = MessageFormat.format(msg, authenticationType, challengeStr);
		    }
		else if (key != null)
		    {
			String msg = GUIResources.getText("errors",
							  "{0}: No value found for {1} directive in authentication challenge:\n{2}");
			errorMsg = MessageFormat.format(msg, authenticationType, "'" + key + "'", challengeStr);
		    }
		else
		    {
			Iterator<String> requiredKeys = required.iterator();
			while (requiredKeys.hasNext() && errorMsg == null)
			    {
				String reqKey = requiredKeys.next();
				if (!directives.containsKey(reqKey))
				    {
					String msg = GUIResources.getText("errors",
									  "{0}: No {1} found in the authentication challenge:\n{2}");
					errorMsg = MessageFormat.format(msg, authenticationType, "'" + reqKey + "'", challengeStr);
				    }
			    }
		    }
	    }
	if (errorMsg != null)
	    {
		setErrorMessage(errorMsg);
	    }
	return directives;
    }
    
}
