package com.dalteren.intermapper.net;

import com.dalteren.AppInfo;
import com.dalteren.BoundPropertyChanges;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.MediaManager;
import com.dalteren.intermapper.SNUtilities;
import com.dalteren.intermapper.ServerExtensionManager;
import com.dalteren.intermapper.User;
import com.dalteren.intermapper.UserStack;
import com.dalteren.intermapper.dataset.ServerStorageType;
import com.dalteren.intermapper.ext.ExtensionInfo;
import com.dalteren.intermapper.notify.NotificationManager;
import com.dalteren.intermapper.sound.SoundSetList;
import com.dalteren.intermapper.vertexlist.DeviceList;
import com.dalteren.intermapper.xml.PrefListParser;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.net.SocketFactory;
import com.dalteren.util.NonBlockingSemaphore;
import com.dalteren.util.Version;
import com.dalteren.xml.XMLName;
import java.awt.EventQueue;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import javax.swing.BoundedRangeModel;

/**
 * Base class for a connection to an InterMapper server.
 * <p>
 * A connection contacts the server, checks the protocol version, registers
 * the client and logs in. Afterwards commands are sent to the server and the
 * Kali updates it reports are handed to the registered listeners.
 *
 * @see IMConnectionFactory
 */
public abstract class IMConnection implements KaliEventListener, BoundPropertyChanges, SocketFactory.ConnectionConfirmation {
	public static final String CANCEL_MESSAGE;

	private static final Version CLIENT_LICENSE_POOL_VERSION;

	/** Guards {@code errMsg}. */
	private final Object ERROR_MSG_LOCK = new Object();

	protected final String address;
	protected final SocketConnection connection;
	protected SocketConnection dataConnection;
	protected String clientID ;

	protected String log ;

	protected volatile User currentUser ;

	protected volatile List<String> availableAuthTypes;
	protected volatile String authType;
	protected volatile int loginState ;
	protected volatile String illegalChars ;
	
	private final List<ConnectionListener> listenerList = new LinkedList<ConnectionListener>();

	private final KaliUpdateListenerMap updaterMap = new KaliUpdateListenerMap();	

	private final Map<Object, BoundedRangeModel> graphProgressMonitors =
			new HashMap<Object, BoundedRangeModel>(8);

	private final MediaManager mediaManager = new MediaManager( this );

	private final SoundSetList soundSetList = new SoundSetList( mediaManager );
	
	private final DeviceList devicelistmodel = new DeviceList();
	
	private final NotificationManager notificationManager = new NotificationManager();
	
	private final ServerExtensionManager extensionManager = new ServerExtensionManager( this );

	private final UserStack users;

	private boolean connected;

	private Version serverProtocolVersion = null;

	private boolean compressMaps  = true;

	private boolean serverReportsData = false;

	private boolean registerAtLogin = false;

	private final ProtocolChecker protocolChecker = new ProtocolChecker();

	protected final NonBlockingSemaphore loginSemaphore = new NonBlockingSemaphore();

	protected final Object loginLock = new Object();

	private final List<ExtensionInfo> extensionList = new LinkedList<ExtensionInfo>();

	private final List<ServerStorageType> storageTypeList = new LinkedList<ServerStorageType>();

	protected int serverSettingsCounter;

	protected volatile boolean reconnecting;

	private volatile boolean useSavedLogin;

	private volatile String errMsg;

	private final class ConnectionPropertyListener
			implements KaliEventResponder {
		private final String key;

		private final NonBlockingSemaphore semaphore;

		ConnectionPropertyListener (final String key, final NonBlockingSemaphore semaphore) {
			this.key = key;

			this.semaphore = semaphore;
			if ( this.semaphore != null ) {
				semaphore.increment();
			}
		}

		ConnectionPropertyListener (final String key) {
			this(key, null);
		}

		public void handleKaliResponse (final KaliResponse evt) {
			// Only a 200 response updates the client property; a Map value is narrowed to this
			// key, and a missing value is stored as null.
			if ( evt.getResponseCode() == 200 ) {
				Object value = evt.getValue();
				if ( value instanceof Map<?, ?> ) {
					value = ((Map<?, ?>)value).get( key );
				}
				final String strValue;
				if ( value != null ) {
					strValue = value.toString();
				} else {
					strValue = null;
				}
				setClientProperty( key, strValue );
			}

			// Decremented on every response, success or not, so a waiter on the semaphore is never
			// held by a failed property.
			if ( semaphore != null ) {
				semaphore.decrement();
			}
		}
	}

	private class VersionListener
			implements KaliEventResponder {
		static final String VERSION_PROPERTY = "version";

		public void handleKaliResponse (final KaliResponse evt) {
			if ( evt.getResponseCode() != 200 ) {
				KaliDebug.handleError( evt );
			} else {
				final String value = (String)evt.getValue();
				if ( value == null ) {
					CDebug.error( log, "No value returned for version property!" );
				} else if ( value.matches( "(?i)\\d+.*/datacenter" ) ) {
					setErrorMessage(GUIResources.getText("errors", "This appears to be an IMDC server."));
				} else {
					CDebug.info( log, "Connected to InterMapper v" + value );
					serverProdVersionStr = value;

					// The nddmodes property is requested only from servers at 6.1 or later.
					if ( isServerVersionNewerOrEqualTo( "6.1" ) ) {
						connection.getProperty("nddmodes",
											   new NDDIMFFlagsListener(true)
						);
					}
				}
			}
		}
	}

	protected static class DemoTimerStarter
			implements Runnable, ConnectionListener {
		private final IMConnection imc;

		DemoTimerStarter (final IMConnection conn) {
			this.imc = conn;
		}

		public void run () {
			// Re-checked because the connection may have dropped before the event thread ran this.
			if ( imc.isConnected() ) {
				// Register this connection as a demo session
				SNUtilities.addDemoConnection( imc );
			}
		}

		/**
		 * One-shot: the listener removes itself on the first connection change, whether or not the
		 * connection is up.
		 */
		public void connectionChanged (final ConnectionChangeEvent e) {
			imc.removeConnectionListener( this );

			if ( imc.isConnected() ) {
				// Invoke 'run()' on EDT
				EventQueue.invokeLater( this );
			}
		}
	}

	public UserStack getUsers () {
		return users;
	}

	public boolean isCompressingMaps () {
		return compressMaps;
	}

	public void setCompressMaps (final boolean compress) {
		compressMaps = compress;
	}

	public void setRegisterAtLogin (final boolean register) {
		// Ignored while connected; the getter also reports false while connected.
		registerAtLogin = (register) && (!isConnected());
	}

	public boolean isRegisterAtLogin () {
		return (registerAtLogin) && (!isConnected());
	}

	public boolean isConnected () {
		return this.connected;
	}

	public boolean isConnecting () {
		return (!loginSemaphore.isClear());
	}

	public boolean isSecure () {
		return connection.isSecure();
	}

	public MediaManager getMediaManager () {
		return mediaManager;
	}
	
	public NotificationManager getNotificationManager () {
		return notificationManager;
	}
	
	public ServerExtensionManager getExtensionManager () {
		return extensionManager;
	}

	public SoundSetList getSoundSetList () {
		return soundSetList;
	}

	/*------------------------------------------------------------------------*\
		      Update Listener Registry
	\*------------------------------------------------------------------------*/

	/**
	 * Registers <code>listener</code> to receive Kali updates with the specified
	 * <code>objID</code>.
	 * <p>
	 * Calling this method does not prevent the callback ({@code listener})
	 * from receiving and handling other updates.
	 * <p>
	 * @param  objID     ID of the object with which this update is associated
	 * @param  updates   unique identifier(s) for the Kali update
	 * @param  listener  the object to be notified of the update
	 *
	 * @see    #removeUpdater(Object,int[])
	 * @see    #removeUpdater(KaliEventListener,Object,int[])
	 */
	public void registerUpdater(final Object objID, final int[] updates, final KaliEventListener listener) {
		final Map<XMLName, Object> attributes;
		// A non-null objID becomes an OBJECT_ID attribute filter; null registers a wildcard for
		// the given update ids.
		if (objID != null) {
			attributes = new HashMap<XMLName, Object>(4);
			attributes.put(XMLName.getInstance(KaliUpdate.OBJECT_ID), objID.toString());
		} else {
			attributes = null;
		}

		addKaliUpdateListener(objID, attributes, listener, updates);
	}

	/**
	 * De-registers the listeners receiving Kali updates with the specified
	 * <code>objID</code>.
	 * <p>
	 * @param  objID     ID of the object with which this update is associated
	 * @param  updates   unique identifier for the Kali update
	 *
	 * @see    #removeUpdater(KaliEventListener,Object,int[])
	 * @see    #registerUpdater(Object,int[],KaliEventListener)
	 */
	public void removeUpdater(final Object objID, final int[] updates) {
		final Map<XMLName, Object> attributes;
		if (objID != null) {
			attributes = new HashMap<XMLName, Object>(4);
			attributes.put(XMLName.getInstance(KaliUpdate.OBJECT_ID), objID.toString());
		} else {
			attributes = null;
		}

		removeKaliUpdateListener(objID, attributes, null, updates);
	}

	/* Remove a Kali updater registered for the given object */
	public void removeUpdater(final KaliEventListener updater, final Object objID, final int[] updates) {
		// A null objID here would mean a wildcard, which only the two-argument form removes.
		if (objID == null) {
			throw new IllegalArgumentException("Use two-argument form of \"removeUpdater()\" " +
											   "rather than a null \"objID\" to de-register wildcard updater");
		}

		final Map<XMLName, Object> attributes = new HashMap<XMLName, Object>(4);
		attributes.put(XMLName.getInstance(KaliUpdate.OBJECT_ID), objID.toString());

		removeKaliUpdateListener(objID, attributes, updater, updates);
	}

	/* Remove an updater by virtue of the updater rather than the objID used to register it */
	public final void removeUpdater(final KaliEventListener updater, final int[] updates) {
		// Null id and attributes remove the updater from every object it was registered for.
		final Object anyID = null;
		final Map<XMLName, Object> attributes = null;

		removeKaliUpdateListener(anyID, attributes, updater, updates);
	}

	/**
	 * Register {@code l} to receive {@code KaliUpdate}s matching {@code updates}.
	 * This method can optionally be called with the {@code attributes} parameter set to {@code null}.
	 * <p>
	 * @param attributes the XML attributes a {@code KaliUpdate} must include in order to be delivered to {@code l}.
	 * @param l the {@code KaliEventListener} that will handle {@code KaliUpdate}s matching {@code updates}.
	 * @param updates the known unique IDs for the Kali updates to be monitored by {@code l}.
	 */
	public void addKaliUpdateListener(final Map<XMLName, ?> attributes, final KaliEventListener l, final int ... updates) {
		addKaliUpdateListener(null, attributes, l, updates);
	}

	/**
	 * Register {@code l} to receive {@code KaliUpdate}s matching {@code updates}
	 * and any object identified by {@code objID}.
	 * <p>
	 * @param objID the ID of the object whose attributes will be matched against {@code attributes}.
	 * @param attributes the XML attributes a {@code KaliUpdate} must include in order to be delivered to {@code l}.
	 * @param l the {@code KaliEventListener} that will handle {@code KaliUpdate}s matching {@code updates}.
	 * @param updates the known unique IDs for the Kali updates to be monitored by {@code l}.
	 */
	public void addKaliUpdateListener(final Object objID, final Map<XMLName, ?> attributes, final KaliEventListener l, final int ... updates) {
		// A null listener or an empty updates array registers nothing.
		if (l != null) {
			for (final int updateID : updates) {
				updaterMap.addListener(updateID, objID, attributes, l);
			}
		}
	}

	/**
	 * Remove {@code l} from receiving {@code KaliUpdates} matching {@code updates}.
	 * This method can optionally be called with the {@code attributes} parameter set to {@code null}.
	 * <p>
	 * @param attributes the XML attributes a previously registered {@code KaliUpdate} must include in order to be removed.
	 * @param l the {@code KaliEventListener} that will be removed
	 * @param updates the known unique IDs for the Kali updates that {@code l} will no longer monitor.
	 */
	public void removeKaliUpdateListener(final Map<XMLName, ?> attributes, final KaliEventListener l, final int ... updates) {
		removeKaliUpdateListener(null, attributes, l, updates);
	}

	/**
	 * Remove {@code l} from receiving {@code KaliUpdates} matching {@code updates}
	 * and any object identified by {@code objID}.
	 * <p>
	 * @param objID the ID of the object whose attributes will be matched against {@code attributes}.
	 * @param attributes the XML attributes a {@code KaliUpdate} must include in order to be removed.
	 * @param l the {@code KaliEventListener} that will be removed
	 * @param updates the known unique IDs for the Kali updates that {@code l} will no longer monitor.
	 */
	public void removeKaliUpdateListener(final Object objID, final Map<XMLName, ?> attributes, final KaliEventListener l, final int ... updates) {
		for (final int updateID : updates) {
			updaterMap.removeListener(updateID, objID, attributes, l);
		}
	}

	protected boolean hasKaliUpdateListener(final int updateID) {
		return updaterMap.hasListener(updateID);
	}

	protected Iterable<KaliEventListener> getKaliUpdateListeners(final Object objID, final Map<XMLName, ?> attributes, final int updateID) {
		return updaterMap.getListeners(updateID, objID, attributes);
	}

	public void addConnectionListener(final ConnectionListener listener) {
		// Null and duplicate listeners are ignored.
		if (listener != null) {
			synchronized (listenerList) {
				if (!listenerList.contains(listener)) {
					listenerList.add(listener);
				}
			}
		}
	}

	public void removeConnectionListener(final ConnectionListener listener) {
		synchronized (listenerList) {
			listenerList.remove(listener);
		}
	}

	public String toString() {
		return getName();
	}

	public String getCurrentRealm() {
		return (currentUser != null) ? currentUser.getRealm() : getName();
	}

	/**
	 * Returns an integer value for the {@code IMConnection} suitable for use
	 * as a hash table key. The hash value is identical for equivalent {@code IMConnection}s.
	 * <p>
	 * @return the hash value for this {@code IMConnection}
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Uses only the address, which keeps it consistent with equals, where equal connections
		// always share an address.
		return address.hashCode();
	}

	/**
	 * Two {@code IMConnection}s are equivalent if they are of the same class
	 * and have the same address.
	 * <p>
	 * @return {@code true} if the specified {@code IMConnection} is equivalent to this
	 * 		  {@code IMConnection}; {@code false} otherwise
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		} else if (o == null || o.getClass() != this.getClass()) {
			return false;
		} else {
			return address.equals(((IMConnection)o).address);
		}
	}

	// Get rid of this connection and free up resources.
	public void dispose() {
		// Connection state is updated first so that listeners are notified before the listener
		// list is cleared at the end.
		if (isConnected()) {
			disconnect();
		} else {
			// Not connected; update the connection state directly
			setConnected(false);
		}

		reconnecting = false;
		connection.disconnect();
		if (dataConnection != null) {
			dataConnection.disconnect();
		}

		final Class<?> factoryClass;
		try {
			// The factory is reached by reflection; if it is absent the failure is logged outside
			// an applet and disposal continues.
			factoryClass = Class.forName("com.dalteren.intermapper.net.IMConnectionFactory");
			factoryClass.getMethod("removeConnection", IMConnection.class).invoke(null, this);
		} catch (final Throwable err) {
			if (AppInfo.getApplet() == null) {
				CDebug.printStackTrace( err );
			}
		}

		extensionList.clear();

		storageTypeList.clear();

		extensionManager.dispose();

		graphProgressMonitors.clear();

		setErrorMessage(null);

		mediaManager.dispose();

		soundSetList.removeAll();

		synchronized (listenerList) {
			listenerList.clear();
		}
	}

	protected void finalize()
			throws Throwable {
		dispose();
		super.finalize();
	}

	/*------------------------------------------------------------------------*\
		      'Version' methods
	\*------------------------------------------------------------------------*/

	public void version(final KaliEventListener listener)
			throws IOException {
		final Version ver = getProtocolVersion();
		final String versionString =
				(ver == null) ? "2.9" : ver.toString();
		version(versionString, listener);
	}

	public synchronized void version(final String v,
									 final KaliEventListener k)
			throws IOException {
		connection.version( v, k );
	}

	public void parseIPAddress(final String ipText,
							   final LookupListener listener) {
		int index = ipText.indexOf('/', 0);
		if (index < 0) {
			index = ipText.length();
		}
		final String addr = ipText.substring(0, index);
		final String mask = (index < ipText.length())
					  ? ipText.substring(index + 1)
					  : "-1";
		int subnetMask;
		try {
			subnetMask = Integer.parseInt(mask);
		} catch (final NumberFormatException err) {
			subnetMask = -1;
		}

		if (subnetMask < 0) {
			listener.setAddress(ipText);
		} else {
			listener.setAddress(addr);
		}
		listener.setMask(subnetMask);

		int hitDots = 0;
		final char[] data = addr.toCharArray();
		// Each pass reads one octet and skips the dot that follows it
		for (int i = 0 ; i < data.length ; ++i) {
			char c = data[i];
			if ((c < '0') || (c > '9')) {
				lookup(addr, listener);
				return;
			}
			int octet = 0;
			for ( ; (c != '.') ; ) {
				if ((c < '0') || (c > '9')) {
					lookup(addr, listener);
					return;
				}
				octet = (octet * 10) + (c - '0');
				if (++i >= data.length) {
					break;
				}
				c = data[i];
			}
			if (octet > 255) {
				lookup(addr, listener);
				return;
			}
			++hitDots;
		}

		// "1.2.3.4." also counts 4 octets, so the trailing dot must be rejected separately.
		if ((hitDots != 4) || (addr.endsWith("."))) {
			lookup(addr, listener);
			return;
		}
		listener.gotAddress(addr, null);
	}

	public synchronized void findDevice(final Object graphID,
										final String search,
										final boolean caseSensitive,
										final KaliEventListener listener) {
		if (checkConnection()) {
			connection.findDevice(graphID, search, caseSensitive, listener);
		}
	}

	public synchronized void lookup(final String name,
									final KaliEventListener listener) {
		if (checkConnection()) {
			connection.lookup(name, listener);
		}
	}

	private String getUserName(final User usr) {
		String username = usr.getName();
		// A missing or empty name is treated as "(GUEST)", and the result is always lower case.
		if ((username == null) || (username.length() == 0)) {
			username = "(GUEST)";
		}
		return username.toLowerCase();
	}

	/**
	 * Set the error message.
	 *
	 * @param msg a message to display to the user
	 * 			  {@code null} -> no message
	 * 			  not {@code null} -> "<msg>"
	 *
	 */
	void setErrorMessage(final String msg) {
		synchronized (ERROR_MSG_LOCK) {
			errMsg = msg;
		}
	}

	/**
	 * Get the current error message.
	 * <p>
	 * @return error message to display to user, else the cancellation message of the
	 *         current thread, or {@code null} if there is no message
	 */
	protected String getErrorMessage() {
		synchronized (ERROR_MSG_LOCK) {
			// A per-thread cancel message is returned only while no general error is set.
			if (errMsg == null) {
				// Fall back to a cancellation message stored for the current 'Thread'
				return cancelMsgs.get(Thread.currentThread());
			}
			return errMsg;
		}
	}

	public String getLogName() {
		return log;
	}

	protected final void setLogName(final String logname) {
		this.log = logname;
		connection.setLog(logname);
	}

	/** Cache the value of a server property as a client property */
	private void cachePropertyValue(final String property, final NonBlockingSemaphore semaphore) {
		connection.getProperty(property, new ConnectionPropertyListener(property, semaphore));
	}

	private void cachePropertyValue(final String property) {
		cachePropertyValue(property, null);
	}

	/*------------------------------------------------------------------------*\
		      Initialize Connection
	\*------------------------------------------------------------------------*/

	/**
	 * Connects to the server, checks the protocol, registers the client and logs in.
	 * <p>
	 * @param authMode - Authorization mode
	 * @param checkPrefs - Whether the saved login is used
	 * @return an error message, or {@code null} on success
	 */
	protected String initConnection(String authMode, final boolean checkPrefs)
			throws IOException {
		// Lock order is loginLock, then this. The wait() calls below release only the monitor of
		// this, so response callbacks can get in and notify. loginLock stays held, so a second
		// login attempt blocks for the whole of this one.
		synchronized (loginLock) {
			synchronized (this) {
				String error;
				
				// Clears any earlier error so that every getErrorMessage() below sees only what
				// this attempt produces.
				setErrorMessage(null);

				reconnecting = false;

				// -1 means no login response has arrived yet; the unbounded wait further down
				// depends on a response changing it.
				loginState = -1;

				serverSettingsCounter = 0;

				// 'getErrorMessage()' may return the value set by another thread attempting to log in...
				synchronized (ERROR_MSG_LOCK) {
					// Holding cancelMsgs across the read and the clear means no other thread can
					// store a cancel message between them. If one is already pending, this attempt
					// is skipped and that message is returned.
					synchronized(cancelMsgs) {
						// If the error message is NOT null, an earlier cancel message is still pending and is
						// presented to the user...
						error = getErrorMessage();
						if (error == null) {
							// ...otherwise clean up
							cancelMsgs.clear();
						}
					}
				}

				if (error == null) {
					loginSemaphore.increment();

					try {
						// Snapshot of the response count; a larger count after the 30 second wait
						// is how a server reply is told apart from silence.
						final int responses = protocolChecker.getResponseCount();

						final List<Integer> updates = new LinkedList<Integer>();

						// Listen for the basic updates unless a listener is already registered for them
						if (!hasKaliUpdateListener(KaliUpdate.DONE_ID)) {
							updates.add(KaliUpdate.DONE_ID);
						}

						if (!hasKaliUpdateListener(KaliUpdate.DISCONNECT_ID)) {
							updates.add(KaliUpdate.DISCONNECT_ID);
						}

						if (!hasKaliUpdateListener(KaliUpdate.ALERT)) {
							updates.add(KaliUpdate.ALERT);
						}

						if (!hasKaliUpdateListener(KaliUpdate.PROPERTY_CHANGE)) {
							updates.add(KaliUpdate.PROPERTY_CHANGE);
						}

						if (!hasKaliUpdateListener(KaliUpdate.PROPERTY_CHANGE2)) {
							updates.add(KaliUpdate.PROPERTY_CHANGE2);
						}

						if (!updates.isEmpty()) {
							final int[] updateIDs = new int[updates.size()];
							final Iterator<Integer> itr = updates.iterator();

							for (int i = 0; (i < updateIDs.length) && itr.hasNext(); ) {
								final Integer id = itr.next();
								if (id != null) {
									updateIDs[i++] = id;
								}
							}

							addKaliUpdateListener(null, this, updateIDs);
						}

						addKaliUpdateListener(null, devicelistmodel, DeviceList.KALI_UPDATES);

						// The socket may still be opening in the background; the loop re-checks
						// isDone() after every notify or 30 second timeout.
						if (!connection.isConnected()) {
							try {
								// Wait for the socket connector to finish connecting to the server.
								final SocketConnector connector = getSocketConnector();

								while (!connector.isDone()) {
									wait(30000L);
								}

								final IOException ioerr = connector.getError();
								// A connect failure is rethrown so the catch below can turn it
								// into the cancel message if this thread cancelled.
								if (ioerr != null) {
									throw ioerr;
								}
							} catch (final InterruptedException err) {
							}
						}

						// The version handshake is sent only when the socket is up and no error or
						// cancel is pending.
						if ((connection.isConnected()) && (getErrorMessage() == null)) {
							// We've connected to the server, say hi to it.
							version(protocolChecker);
						}

						/**
						 * Check whether an error occurred or the attempt was cancelled.
						 */
						error = getErrorMessage();
						if (error == null) {
							final String servername = getName();

							// Default result: if nothing else sets an error and the server never
							// answers, this "No response" message is returned.
							error = MessageFormat.format(
								GUIResources.getText("errors", "No response from {0}."), servername);

							if (connection.isConnected()) {
								try {
									// Wait for at most 30 seconds
									wait(30000L);
									// Without a new response the default message is kept even if
									// getErrorMessage() is now null.
									if (responses < protocolChecker.getResponseCount()) {
										/**
										 * The server responded; replace the default message
										 * by any error set in the meantime.
										 */
										error = getErrorMessage();
									}

									if (connection.isConnected()) {
										if ((error == null) && (!users.isUser())) {
											serverProtocolVersion = (protocolChecker.getProtocolVersion());

											// Each listener built with this semaphore increments
											// it on creation and decrements on any response, so
											// waitUntilClear returns once all of them answered or
											// after 15 seconds.
											final NonBlockingSemaphore semaphore = new NonBlockingSemaphore();

											// Get the auth types, send the auth type, and get the logon sequence
											connection.getProperty("authtypes", getAuthTypeChecker(semaphore));

											boolean notLoggedInYet = true;

											// Parse <preflist> responses from the server
											setTagParser("preflist", new PrefListParser(), true);

											cachePropertyValue("pref.client.storecred", semaphore);
											cachePropertyValue("tzoffset", semaphore);

											// Default set before the server's own properties
											// arrive.
											illegalChars = "/";

											serverReportsData = false;

											// Tell the server which client version is connecting
											connection.setProperty("clientversion",
																   new String(new StringBuilder(30).
																		append(AppInfo.getAppName()).
																		append(' ').
																		append(AppInfo.VERSION)),
																   null
											);

											// Get the 'version' of the InterMapper server...
											connection.getProperty(VersionListener.VERSION_PROPERTY, new VersionListener());

											String clientIDStr = null;

											// The serial number class is loaded by reflection; if
											// it is absent or fails, no client id is sent. Stack
											// traces are printed only outside an applet.
											Object sn = null;
											Class<?> snClass = null;
											try {
												snClass = Class.forName("com.dalteren.intermapper.SerialNumber");
												sn = snClass.getMethod("getCurrentSerialNumber", (Class[])null).invoke(null, (Object[])null);
											} catch (final Throwable err) {
												if (AppInfo.getApplet() == null) {
													CDebug.printStackTrace( err );
												}
											}

											if ((sn != null) && (snClass != null)) {
												Object typeString = null;
												Object hash = null;
												Object timeLimited = Boolean.FALSE;
												boolean validSerial = false;
												try {
													typeString = snClass.getMethod("getTypeString", (Class[])null).invoke(sn, (Object[])null);
													hash = snClass.getMethod("hash", (Class[])null).invoke(sn, (Object[])null);
													timeLimited = snClass.getMethod("isTimeLimitedVersion", (Class[])null).invoke(sn, (Object[])null);
													validSerial = (Boolean)snClass.getMethod("isValidClientLicense", (Class[])null).invoke(sn, (Object[])null) &&
																  !(Boolean)snClass.getMethod("isSoftwareExpired", (Class[])null).invoke(sn, (Object[])null) &&
																  !(Boolean)snClass.getMethod("isServiceContractExpired", (Class[])null).invoke(sn, (Object[])null);
												} catch (final Throwable err) {
													if (AppInfo.getApplet() == null) {
														CDebug.printStackTrace( err );
													}
												}

												// A time-limited or invalid license is sent as a
												// pooled type to servers at or above
												// CLIENT_LICENSE_POOL_VERSION; older servers get a
												// demo session instead.
												if ((Boolean.TRUE.equals(timeLimited)) || (!validSerial)) {
													if (serverProtocolVersion.compareTo(CLIENT_LICENSE_POOL_VERSION) >= 0) {
														typeString = "POOL-" + typeString;
													} else {
														// Client is under demo limitations, so register it as a demo session once connected...
														addConnectionListener(new DemoTimerStarter(this));
													}
												}

												if ((typeString != null) && (hash != null)) {
													final String type = typeString.toString();

													// Sized for the type plus two hex digits per hash
													// byte, e.g. "ABC" and a 4 byte hash give 3 + 8 = 11
													// characters.
													final StringBuilder clientIdBuilder = new StringBuilder((type.length() + (((byte[])hash).length * 2)));
													clientIdBuilder.append(type);
													clientIdBuilder.append(CUtils.toHexString((byte[])hash));

													clientIDStr = new String(clientIdBuilder);
												}
											}

											// Stored even when null, so a failed serial lookup
											// clears an id from an earlier attempt.
											clientID = clientIDStr;
											if (clientIDStr != null) {
												error = GUIResources.getText("errors", "Unable to register client with server.");
												connection.setProperty("clientid", clientIDStr, new SerialChecker(this, semaphore));
											}

											setLocale(semaphore);

											semaphore.waitUntilClear(15000L);

											/**
											 * The callbacks of the commands above may have set an error message.
											 */
											error = getErrorMessage();
										}

										if (error == null) {
											// okay, now let's try to log in.
											if (authMode != null) {
												if (availableAuthTypes == null) {
													if ("ANONYMOUS".equalsIgnoreCase(authMode)) {
														authMode = "ANONYMOUS";
													} else {
														authMode = null;
													}
												} else {
													authMode = getNextAuthType(authMode);
												}
											}
											authType = authMode;

											/**
											 * The user name is sent only without an auth type or for an "ANONYMOUS" login.
											 */
											final String username;
											// The user name is withheld for any named auth type
											// other than ANONYMOUS.
											if ((authType != null) && (!"ANONYMOUS".equalsIgnoreCase(authType))) {
												username = null;
											} else {
												username = currentUser.getName();
											}

											// Read later by the login response handling, so it
											// must be set before login() is sent.
											useSavedLogin = checkPrefs;
											connection.login(username, authType, this);

											/** 
											 * Wait for some prescribed amount of time...
											 */
											wait(15000L);

											/* Check for errors */
											error = getErrorMessage();

											// This wait has no timeout. It relies on a login
											// response changing loginState and notifying this
											// monitor.
											if ((loginState == -1) && (error == null)) {
												/**
												 * Not logged in and no errors. Wait until a response
												 * changes this state.
												 */
												wait();
												error = getErrorMessage();
											}
										}
									} else if (error == null) {
										error = MessageFormat.format(
											GUIResources.getText("errors", "Unable to connect to {0}."), servername);
									}
								} catch (final InterruptedException err) {
								}
							}
						}
					} catch (final IOException io) {
						// cancelMsgs is a WeakHashMap, so a thread's cancellation message will be garbage collected
						// after the thread dies
						// An IOException can be generated in response to a user hitting cancel during
						// the login process, so check for a cancellation message before rethrowing this
						// IOException
						error = cancelMsgs.get(Thread.currentThread());
						// An IOException is rethrown unless this thread stored a cancel message,
						// in which case the attempt ends quietly with CANCEL_MESSAGE.
						if (error == null) {
							throw io;
						}
						error = CANCEL_MESSAGE;
					} finally {
						// We're done connecting
						loginSemaphore.decrement();
					}
				}

				/**
				 * Wait until the login attempt is finished before exiting.
				 */
				try {
					// Other code can hold the login semaphore too, so this waits until every
					// holder has released it before returning.
					while ( isConnecting() ) {
						wait();
					}
				} catch (final InterruptedException ie) {
				}

				final String loginMsgError = getErrorMessage();
				// An error set by a callback takes priority over the locally computed one.
				return ((loginMsgError != null) ? loginMsgError : error);
			}
		}
	}
	

	// Collection of cancellation messages created by threads that originate cancellation. We're using a  WeakHashMap,
	// so threads can be GC'ed when they die.
	private final Map<Thread, String> cancelMsgs = Collections.synchronizedMap(new WeakHashMap<Thread, String>(20));
}
