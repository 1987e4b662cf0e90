package com.dalteren.intermapper.net;
import com.dalteren.BoundPropertyChanges;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.FileList;
import com.dalteren.intermapper.LogList;
import com.dalteren.intermapper.MapList;
import com.dalteren.intermapper.User;
import com.dalteren.intermapper.UserStack;
import com.dalteren.intermapper.ext.Extension;
import com.dalteren.intermapper.reports.RetentionPolicy;
import com.dalteren.intermapper.vertexlist.DeviceList;
import com.dalteren.intermapper.xml.DeviceListParser;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliListParser;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.net.SocketFactory;
import com.dalteren.util.Version;
import com.dalteren.xml.XMLName;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

public abstract class IMConnection
		implements KaliEventListener, BoundPropertyChanges, SocketFactory.ConnectionConfirmation {
	public static final String	CANCEL_MESSAGE			= "Login canceled by user.";
	protected static final String	CANCEL_MESSAGE_LOCAL	= GUIResources.getText("errors", CANCEL_MESSAGE);

	protected final KaliListParser listParser = new KaliListParser();

	protected final String			address;
	protected final SocketConnection	connection;
	private final Map<String, Object> properties = new HashMap<>(20);
	private final DeviceList devicelistmodel = new DeviceList();
	protected final Object loginLock = new Object();

	private final UserStack users;
	protected String log;
	protected volatile User currentUser;

	protected volatile List<String> availableAuthTypes;

	protected volatile int loginState;

	protected volatile boolean waitingForUserInput;

	private static final String[] AUTH_TYPES = {
		"ANONYMOUS",
		"GSSAPI",
		"PLAIN",
		"DIGEST-MD5",
		null
	};

	private static final Version CLIENT_LICENSE_POOL_VERSION = new Version("1.2");

	private boolean connected /* = false */;

	private boolean serverReportsData = false;

	private Object loginError /* = null */;

	/**
	 * Set a cancel message for the specified thread.
	 * 
	 * @param openingThread the Thread which should have the cancel exit code
	 */
	public void setCancel(Thread openingThread) {
		// A cancel message is only recorded while the login has failed or not yet succeeded
		// (loginState -1).
		if (loginState == -1)
			cancelMsgs.put(openingThread, CANCEL_MESSAGE_LOCAL);
	}

	/**
	 * Remove any cancel message for the specified thread.
	 * 
	 * @param openingThread the Thread to remove a cancel exit code from
	 */
	public void clearCancel(Thread openingThread) {
		cancelMsgs.remove(openingThread);
	}

	/**
	 * Weak keys let entries of finished threads disappear. The map is wrapped because it is
	 * written and read from several threads.
	 */
	private final Map<Thread, String> cancelMsgs = Collections
			.synchronizedMap(new WeakHashMap<Thread, String>(20));

	/**
	 * attempt to log in to server, trying guest access first
	 */
	public String login(User usr) throws IOException {
		return login(usr, true);
	}

	/**
	 * attempt to log in to server, and prompt for authentication
	 */
	public String login(User usr, boolean tryGuest) throws IOException {
		// Locks are always taken loginLock first, then this. wait() below releases only this, so
		// other logins stay blocked while the user is prompted. Code that wakes the waiter must
		// synchronize on this alone; taking loginLock would block forever.
		synchronized (loginLock) {
			synchronized (this) {
				if (usr == null)
					usr = new User();
				// While a super user is on the stack no other login is allowed; the message at the
				// end of this block is returned instead.
				if (!users.isSuperUser()) {
					// Already logged in as this user, so a null (no error) result means success
					// and nothing is sent.
					if (tryGuest && users.isUser(usr)) {
						return null;
					}
					currentUser = usr;
					String authMode;
					// Guest access is only tried when no user is logged in and the server either
					// has not reported its auth types yet or lists ANONYMOUS.
					if (tryGuest && !users.isUser() && (availableAuthTypes == null || availableAuthTypes.contains("ANONYMOUS"))) {
						authMode = "ANONYMOUS";
					} else {
						String auth = null;
						String[] authTypes = getSupportedAuthTypes();
						// Takes the first entry that is not ANONYMOUS. If there is none, authMode
						// stays null, which DefaultAuthenticatorFactory maps to OldAuthenticator.
						for (int i = 0 ; auth == null && i < authTypes.length ; ++i) {
							if (!"ANONYMOUS".equalsIgnoreCase(authTypes[i])) {
								auth = authTypes[i];
							}
						}
						authMode = auth;
					}
					StringBuilder debugStr = new StringBuilder(60);
					debugStr.append(System.identityHashCode(this)).append(" login '").append(currentUser).append("' [auth:").append(authMode).append(", guest:").append(tryGuest).append(']');
					CDebug.info(log, new String(debugStr));
					String errorMessage = initConnection(authMode, tryGuest);
					// authenticate() sets waitingForUserInput when credentials must be asked for.
					// Each wake-up re-reads the error and re-runs initConnection unless the user
					// canceled. An interrupt leaves the loop with the last error message.
					while (waitingForUserInput) {
						try {
							wait();
						} catch (InterruptedException intrpt) {
							break;
						}
						errorMessage = getErrorMessage();
						if (CANCEL_MESSAGE.equalsIgnoreCase(errorMessage)) return errorMessage;
						errorMessage = initConnection(authMode, tryGuest);
					}
					if (errorMessage == null) errorMessage = getErrorMessage();
					// With no connection and no message there is nothing to report but the failure
					// itself, so it is thrown rather than returned.
					if (!connection.isConnected()) {
						if (errorMessage == null) {
							throw new IOException(GUIResources.getText("errors", "Incompatible server."));
						} else {
							return errorMessage;
						}
					}
					// note: errorMessage may be null here
					if (loginState == -1) {
						if (!users.isUser()) {
							CDebug.warn(log, "***INVALID LOGIN*** - Disconnecting...");
							connected = true; // trick disconnect into doing its
																// work
							if (errorMessage == null) {
								disconnect();
								errorMessage = MessageFormat.format(GUIResources.getText("errors", "Unable to log in to {0}."), address);
							} else disconnect(errorMessage, false);
							loginState = -1; // disconnect() will have changed
															 // this again
						} else if (errorMessage == null) {
							errorMessage = GUIResources.getText("errors", "Invalid login.");
						}
					} else {
						// isConnected() is checked again after each step, so a connection lost
						// while pushing the user or requesting privileges still ends in the
						// disconnect branch below.
						boolean connectionSucceeded = connection.isConnected() && errorMessage == null;
						if (connectionSucceeded) {
							connection.setTagParser("maplist", listParser); // pick up the new map list
							users.pushUser(currentUser);
							connectionSucceeded = connection.isConnected();
						}
						if (connectionSucceeded) {
							connection.getProperty("privs", new PrivilegesListener(users));
							connectionSucceeded = connection.isConnected();
						}
						if (!connectionSucceeded) {
							CDebug.warn(log, "***COULD NOT LOGIN*** - Disconnecting...");
							CDebug.info(log, "errMsg = " + errorMessage);
							CDebug.info(log, "connection.isConnected() = " + connection.isConnected());
							connected = true; // trick disconnect into doing its
																// work
							if (errorMessage == null) {
								disconnect();
								errorMessage = GUIResources.getText("errors", "Unexpectedly disconnected during login.");
							} else {
								disconnect(errorMessage, false);
							}
							loginState = -1; // disconnect() will have changed
														 // this again
							CDebug.warn(
								log,
								"Connection failed.  Attempted orderly disconnect.  isConnected() == " + isConnected()
								+ " and loginState == " + loginState);
						}
					}
					// Stays marked connected after a failed login only if the link itself is still
					// up.
					setConnected(isConnected() || loginState != -1);
					return errorMessage;
				}
				return GUIResources.getText("errors", "Must log out current authenticated user in order to log in new user.");
			}
		}
	}

	public synchronized void logout() {
		User currentUser  = users.getUser();
		logout(currentUser);
	}

	/**
	 * The map list is closed before the server logout. If popUser reports no user left, privileges
	 * are cleared and the connection is dropped. Otherwise privileges are fetched again for the
	 * user now on top of the stack.
	 */
	public synchronized void logout(User usr) {
		if (usr != null && users.isUser(usr)) {
			if (usr.mapListOpen()) {
				closeMapList(usr);
			}
			connection.logout(usr.getName());
			runLogoutActions();

			if (!users.popUser(usr)) {
				users.setPrivileges(Collections.emptyList());
				disconnect();
			} else {
				connection.getProperty("privs", new PrivilegesListener(users));
			}
		}
	}

	protected abstract boolean isLogoutActionsEnabled();

	private final ArrayList<Runnable> onLogout = new ArrayList<Runnable>();

	/**
	 * Runs the actions in reverse order of registration. Each is queued on the Swing event thread,
	 * so they run after logout returns. The list is then cleared, so each action runs at most
	 * once.
	 */
	private void runLogoutActions() {
		if (isLogoutActionsEnabled()) {
			synchronized (onLogout) {
				ListIterator<Runnable> it = onLogout.listIterator(onLogout.size());
				while (it.hasPrevious()) {
					Runnable r = it.previous();
					javax.swing.SwingUtilities.invokeLater(r);
				}
				onLogout.clear();
			}
		}
	}

	/**
	 * Returns false when logout actions are disabled or when an equal Runnable is already
	 * registered.
	 */
	public boolean addLogoutAction(Runnable r) {
		if (isLogoutActionsEnabled()) {
			synchronized (onLogout) {
				if (onLogout.contains(r)) return false;
				onLogout.add(r);
				return true;
			}
		}
		return false;
	}

  /**
   * Handle an authentication challenge from the server.
   */
	protected void authenticate(User usr,
			List<String> realmList, String auth, Object challenge, KaliEventListener listener) {
		authenticate(usr, realmList, auth, challenge, listener, null);
	}

	protected void authenticate(User usr, List<String> realmList,
			String auth, Object challenge, KaliEventListener listener,
			AuthenticatorFactory authenticatorFactory) {
		if (usr.equals(users.getUser())) return;
		if (challenge == null) return;
		String username = usr.getName();
		String key;
		if (authenticatorFactory == null) {
			authenticatorFactory = new DefaultAuthenticatorFactory();
		}
		// An unknown auth type gives no authenticator, and an empty key is sent.
		Authenticator authenticator = authenticatorFactory.getAuthenticator(auth);
		if (authenticator != null) {
			authenticator.reset();
			key = authenticator.update(this, usr, challenge);
			// A null key has three meanings: prompt the user (needsLogin), fail with the
			// authenticator's error, or go on with an empty key.
			if (key == null) {
				if (authenticator.needsLogin()) {
					String errorMsg = authenticator.getErrorMessage();
					loginError = errorMsg;
					waitingForUserInput = true;
					// The factory is wrapped so the retry after the prompt gets this same
					// authenticator instance back. reset() is called on every use, so the cached
					// instance starts over each time.
					if (!(authenticatorFactory instanceof CachingAuthenticatorFactory)) {
						authenticatorFactory = new CachingAuthenticatorFactory(authenticatorFactory);
						((CachingAuthenticatorFactory)authenticatorFactory).setAuthenticator(
							auth, authenticator);
					}
					getLoginInfo(usr, realmList, authenticatorFactory);
					return;
				}
				String errorMsg = authenticator.getErrorMessage();
				if (errorMsg != null) {
					setErrorMessage(errorMsg);
					loginDone();
					return;
				} else {
					key = "";
				}
			}
			// A name reported by the authenticator replaces the one the user typed, both on the
			// User and in the authenticate request.
			username = authenticator.getUserName();
			if (username != null) {
				usr.setName(username);
			}
			listener = authenticator.getListener(listener);
		} else {
			key = "";
		}
		// Builds a preference path such as /com/dalteren/login/<hash>/<realm>/<user>. A null realm
		// or an empty user name is stored under the placeholder node \default\ instead.
		StringBuilder str = new StringBuilder("/com/dalteren/login/").append(CUtils.escapePreferenceNode(getHashString())).append('/');
		String realm = usr.getRealm();
		if (realm == null) realm = "\\default\\";
		else realm = CUtils.escapePreferenceNode(realm);
		str.append(realm);
		if (usr.shouldSaveInfo()) {
			str.append('/');
			String usrname = usr.getName();
			if (usrname == null || usrname.isEmpty()) {
				str.append("\\default\\");
			} else {
				str.append(CUtils.escapePreferenceNode(usrname));
			}
			listener = saveUserLoginPrefs(new String(str), usr, listener);
		} else {
			clearUserLoginPrefs(new String(str));
		}
		connection.authenticate(username, key, listener);
	}

	public synchronized void runExtension(String extensionID, Extension extension, KaliEventListener l) {
		if (checkConnection()) {
			getProperty("temporaryotp", new ChildAuthenticator(this, extensionID, extension, l), false);
			CDebug.debug(log, "Requested temporaryotp: " + new Date());
		}
	}

	public synchronized void openMapList(MapList list) {
		if (users.isUser())
			openMapList(users.getUser(), list);
	}

	public synchronized void openMapList(User usr, MapList list) {
		if (users.isUser(usr) && connection.isConnected()) {
			// The update listener is registered only on the first open for this user; later calls
			// only ask the server for the list again.
			if (!usr.mapListOpen()) {
				Map<XMLName, Object> attributes = new HashMap<>(4);
				attributes.put(XMLName.getInstance(KaliUpdate.USER), getUserName(usr));
				addKaliUpdateListener(attributes, list, MapList.KALI_UPDATES);
				usr.setMapList(list);
			}
			if (getTagParser("maplist") == null) setTagParser("maplist", listParser);
			connection.openMapList(usr.getName(), list);
		}
	}

	public synchronized void openLogList(LogList list) {
		if (users.isUser())
			openLogList(users.getUser(), list, list);
	}

	public synchronized void openLogList(User usr, LogList list, KaliEventListener listener) {
		if (users.isUser(usr) && checkConnection()) {
			if (!usr.logListOpen()) {
				Map<XMLName, Object> attributes = new HashMap<>(4);
				attributes.put(XMLName.getInstance(KaliUpdate.USER), getUserName(usr));
				addKaliUpdateListener(attributes, listener, LogList.KALI_UPDATES);
				usr.setLogList(list);
			}
			if (getTagParser("loglist") == null) setTagParser("loglist", listParser);
			connection.openLogList(usr.getName(), listener);
		}
	}

	public synchronized void closeMapList(User usr) {
		if (usr != null) {
			// Local cleanup happens even when the server cannot be told, so the user never keeps a
			// stale list.
			if (checkConnection(false))
				connection.closeMapList(usr.getName());
			Map<XMLName, Object> attributes = new HashMap<>(4);
			attributes.put(XMLName.getInstance(KaliUpdate.USER), getUserName(usr));
			removeKaliUpdateListener(attributes, usr.getMapList(), MapList.KALI_UPDATES);
			usr.setMapList(null);
			if (checkDispose()) disconnect();
		}
	}

	public synchronized void closeLogList(User usr) {
		if (usr != null) {
			if (checkConnection(false))
				connection.closeLogList(usr.getName());
			Map<XMLName, Object> attributes = new HashMap<>(4);
			attributes.put(XMLName.getInstance(KaliUpdate.USER), getUserName(usr));
			removeKaliUpdateListener(attributes, usr.getLogList(), LogList.KALI_UPDATES);
			usr.setLogList(null);
		}
	}

	public synchronized void openFileList(KaliEventListener listener) {
		if (checkConnection()) {
			if (getTagParser("filelist") == null) setTagParser("filelist", listParser);
			addKaliUpdateListener(null, listener, FileList.KALI_UPDATES);
			connection.openFileList(listener);
		}
	}

	public synchronized void closeFileList() {
		if (checkConnection(false))
			connection.closeFileList();
		removeKaliUpdateListener(null, null, FileList.KALI_UPDATES);
	}

	public synchronized void openDeviceList(DeviceList list) {
		openDeviceList(list, list);
	}

	public synchronized void openDeviceList(DeviceList list, KaliEventListener listener) {
		if (checkConnection()) {
			list.setOpen(true);
			// One parser instance handles both the devicelist and the device tags and is created
			// only once.
			if (getTagParser("devicelist") == null) {
				DeviceListParser parser = new DeviceListParser();
				parser.setOwningConnection(this);
				setTagParser("devicelist", parser);
				setTagParser("device", parser);
			}
			connection.openDeviceList(null, listener);
		}
	}

	public synchronized void openMapDeviceList(Object mapID, KaliEventListener listener) {
		if (checkConnection()) {
			// With no listener given, updates go to this connection's own DeviceList.
			if (listener == null)
				listener = devicelistmodel;
			if (getTagParser("devicelist") == null) {
				DeviceListParser parser = new DeviceListParser();
				parser.setOwningConnection(this);
				setTagParser("devicelist", parser);
				setTagParser("device", parser);
			}
			connection.openDeviceList(mapID, listener);
		}
	}

	public synchronized void changeDeviceListExtraColumns(Object mapID, Object columns, KaliEventListener l) {
		if (checkConnection()) {
			connection.changeDeviceListExtraColumns(mapID, columns, l);
		}
	}

	public synchronized void closeDeviceList() {
		if (checkConnection(false)) {
			devicelistmodel.setOpen(false);
			connection.closeDeviceList(null);
		}
		if (checkDispose()) disconnect();
	}

	public synchronized void closeMapDeviceList(Object mapID) {
		if (checkConnection(false))
			connection.closeDeviceList(mapID);
	}

	public boolean isDatabaseConfigured() {
		return serverReportsData;
	}

	/**
	 * Reads the same key as isLayer2Allowed. Installed means any value other than "missing";
	 * allowed means the value is "true", ignoring case.
	 */
	public boolean isLayer2Installed() {
		Object layer2Installed;
		synchronized(properties) {
			layer2Installed = properties.get("pref.layer2.allowed");
		}
		return (layer2Installed != null && !"missing".equalsIgnoreCase(layer2Installed.toString()));
	}

	public boolean isLayer2Allowed() {
		Object layer2Allowed;
		synchronized(properties) {
			layer2Allowed = properties.get("pref.layer2.allowed");
		}
		return (layer2Allowed != null && Boolean.valueOf(layer2Allowed.toString()));
	}

	public String getServerOS() {
		Object serverOS;
		synchronized (properties) {
			serverOS = properties.get("pref.info.sys.name");
		}
		return serverOS != null ? serverOS.toString() : null;
	}

	public int getStoreCred() {
		Object result;
		synchronized (properties) {
			result = properties.get("pref.client.storecred");
		}
		// A missing value gives 0. A non-numeric value throws NumberFormatException.
		return result != null ? Integer.valueOf(result.toString()) : 0;
	}

	public final java.time.ZoneOffset getServerZoneOffset() {
		Object result;
		synchronized (properties) {
			result = properties.get("tzoffset");
		}
		// Only a String is parsed, in ZoneOffset forms such as "Z" or "-05:00". Anything else
		// falls back to the client's offset, which makes isTimeZoneSkew report false.
		if (result instanceof String) {
			String s = (String)result;
			if (!s.isBlank()) {
				try {
					return java.time.ZoneOffset.of(s);
				} catch (Exception e) {
					// Illegal time zone specification which Java won't
					// parse.  Fall through to return the local offset!
				}
			}
		}
		return java.time.ZonedDateTime.now().getOffset();
	}

	public final boolean isTimeZoneSkew() {
		// Offsets are compared at this moment, so a daylight-saving change on one side only can
		// make the result change over time. For example, a client at +01:00 and a server at -05:00
		// count as skewed.
		java.time.ZoneOffset client = java.time.ZonedDateTime.now().getOffset();
		java.time.ZoneOffset server = getServerZoneOffset();
		return !Objects.equals(client, server);
	}

	/**
	 * Checks whether the currently connected IM server supports per-dataset<br/>
	 * (per device/interface/notifier/link) retention policies.<br/>
	 * This requires server protocol version 1.4.
	 *
	 * @return <code>true</code> if the IM server supports per-dataset retention policies
	 */
	public boolean isPerDatasetRetentionPolicySupported() {
		return supportsProtocolVersion("1.4");
	}

    public synchronized void openRetentionPolicyList(KaliEventListener l) {
        if (checkConnection()) {
            if (getTagParser("policylist") == null) setTagParser("policylist", listParser);
            connection.openRetentionPolicyList(l);
        }
    }

    public synchronized void closeRetentionPolicyList() {
        if (checkConnection(false))
            connection.closeRetentionPolicyList();
    }

    public synchronized void addRetentionPolicy(RetentionPolicy newPolicy, KaliEventListener listener) {
    	if (checkConnection(false))
			connection.addRetentionPolicy(newPolicy.toXML(), listener);
    }

    public synchronized void removeRetentionPolicy(List<?> policyIDs, KaliEventListener listener) {
    	if (checkConnection(false))
			connection.removeRetentionPolicy(policyIDs, listener);
    }

    public synchronized void editRetentionPolicy(RetentionPolicy policy, KaliEventListener listener) {
    	if (checkConnection(false))
			connection.editRetentionPolicy(policy.toXML(), listener);
    }

	public synchronized void openInterfaceList(Object graphID, List<?> devices, KaliEventListener listener) {
		if (checkConnection())
			connection.openInterfaceList(graphID, devices, listener);
	}

	public synchronized void closeInterfaceList(Object graphID, List<?> devices) {
		if (checkConnection(false))
			connection.closeInterfaceList(graphID, devices);
	}

	public synchronized void openNotifierList(Object graphID, List<?> devices, KaliEventListener listener) {
		if (checkConnection())
			connection.openNotifierList(graphID, devices, listener);
	}

	public synchronized void closeNotifierList(Object graphID, List<?> devices) {
		if (checkConnection(false))
			connection.closeNotifierList(graphID, devices);
	}

	public synchronized void openNotifierListLink(Object graphID, List<?> links, String notifierId, boolean bNoDefaults, KaliEventListener listener) {
		if (checkConnection()) {
			// Abbreviated IDs are used only above 16 links on servers 6.1 or newer. For example,
			// 17 links on 6.1 gives true, while 16 links gives false.
			boolean useAbbrevIDs = links != null && links.size() > 16 && isServerVersionNewerOrEqualTo("6.1");
			connection.openNotifierListLink(graphID, links, notifierId, listener, useAbbrevIDs, bNoDefaults);
		}
	}

	public synchronized void openNotifierListLink(Object graphID, String formattedLinkIDs, String notifierId, boolean bNoDefaults, KaliEventListener listener) {
		if (checkConnection())
			connection.openNotifierListLink(graphID, formattedLinkIDs, notifierId, listener, bNoDefaults);
	}

	public synchronized void openNotifierListLink(Object graphID, List<?> links, String notifierId, KaliEventListener listener) {
		openNotifierListLink(graphID, links, notifierId, false, listener);
	}

	public synchronized void closeNotifierListLink(Object graphID, List<?> links) {
		if (checkConnection(false))
			connection.closeNotifierListLink(graphID, links);
	}

	/**
	 * Code 200 carries a comma-separated list that is split without trimming, so "a, b" yields "
	 * b". Code 300 grants priv.admin only. Any other code leaves the privileges unchanged.
	 */
	private static class PrivilegesListener implements KaliEventResponder {
		private final UserStack userStack;

		private PrivilegesListener(UserStack stack) {
			userStack = stack;
		}

		public void handleKaliResponse(KaliResponse evt) {
			int response = evt.getResponseCode();
			switch (response) {
			case 200:
				String privs = (String)evt.getValue();
				List<String> privList;
				if (privs != null) {
					String[] privArray = privs.split(",");
					privList = new LinkedList<String>();
					privList.addAll(Arrays.asList(privArray));
				} else {
					privList = Collections.emptyList();
				}
				userStack.setPrivileges(privList);
				break;
			case 300:
				userStack.setPrivileges(Collections.singletonList("priv.admin"));
				break;
			default:
				break;
			}
		}
	}

  /**
   * Factory interface for creating Authenticators for different authentication mechanisms.
   */
	protected interface AuthenticatorFactory {
		public Authenticator getAuthenticator(String auth);
	}

	/**
	 * Matches mechanism names ignoring case. A null name gives OldAuthenticator, and an unknown
	 * name gives null.
	 */
	protected static class DefaultAuthenticatorFactory implements AuthenticatorFactory {
		public Authenticator getAuthenticator(String auth) {
			Authenticator authenticator;
			if (auth == null) {
				authenticator = new OldAuthenticator();
			} else if ("DIGEST-MD5".equalsIgnoreCase(auth)) {
				authenticator = new SASLDigestMD5Authenticator();
			} else if ("PLAIN".equalsIgnoreCase(auth)) {
				authenticator = new IMAuthAuthenticator();
			} else if ("GSSAPI".equalsIgnoreCase(auth)) {
				authenticator = new GSSAPIKrb5Authenticator();
			} else {
				authenticator = null;
			}
			return authenticator;
		}
	}
	/**
	 * Returns a cached instance first and only asks the wrapped factory on a cache miss.
	 */
	private static class CachingAuthenticatorFactory implements AuthenticatorFactory {
		private final Map<String, Authenticator> cache = new HashMap<>(4);
		private AuthenticatorFactory defaultFactory;

		private CachingAuthenticatorFactory(AuthenticatorFactory factory) {
			defaultFactory = factory;
		}

		private void setAuthenticator(String auth, Authenticator authenticator) {
			cache.put(auth, authenticator);
		}

		public Authenticator getAuthenticator(String auth) {
			Authenticator authenticator = cache.get(auth);
			if (authenticator == null && defaultFactory != null) {
				authenticator = defaultFactory.getAuthenticator(auth);
			}
			return authenticator;
		}
	}

  /**
   * An Authenticator handles some part of the authentication protocol and/or obtaining and
   * calculating the authentication status.  
   * 
   * Authenticators may be cached, so should be able to be used more than once.
   * Additionally, Authenticators should have a reset() method to restore them to 
   * an idle state.
   */
	private interface Authenticator {
		public void reset();
		public String update(IMConnection conn, User usr, Object challenge);
		public String getErrorMessage();
		public String getUserName();
		public boolean needsLogin();
		public KaliEventListener getListener(KaliEventListener l);
	}
}
