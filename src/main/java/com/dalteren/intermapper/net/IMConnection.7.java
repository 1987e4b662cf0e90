package com.dalteren.intermapper.net;
import com.dalteren.BoundPropertyChanges;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.IMMLPane;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.User;
import com.dalteren.intermapper.UserStack;
import com.dalteren.intermapper.dataset.ServerStorageType;
import com.dalteren.intermapper.ext.ExtensionInfo;
import com.dalteren.intermapper.xml.ExtensionListParser;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliListParser;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.net.SocketFactory;
import com.dalteren.util.NonBlockingSemaphore;
import com.dalteren.xml.XMLName;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.border.Border;

/**
 * Abstract base class for InterMapper connections to remote servers.
 */
public abstract class IMConnection implements KaliEventListener,
		BoundPropertyChanges, SocketFactory.ConnectionConfirmation {

	/**
	 * Text parser for Kali list replies.
	 */
	protected final KaliListParser listParser = new KaliListParser();

	/**
	 * Underlying socket connection.
	 */
	protected final SocketConnection connection;

	/**
	 * Map of connection properties.
	 */
	private final Map<String, Object> properties = new HashMap<>(20);

	/**
	 * Map of property change listeners.
	 */
	private final Map<String, List<KaliEventListener>> propertyListeners = new HashMap<>(4);

	/**
	 * Semaphore for blocking until login completes.
	 */
	protected final NonBlockingSemaphore loginSemaphore = new NonBlockingSemaphore();

	/**
	 * List of server extensions.
	 */
	private final List<ExtensionInfo> extensionList = new LinkedList<>();

	/**
	 * List of server storage types.
	 */
	private final List<ServerStorageType> storageTypeList = new LinkedList<>();

	/**
	 * Stack of users for this connection.
	 */
	private final UserStack users;

	/**
	 * Listener of the login dialog; told when login is done.
	 */
	protected ActionListener loginDialogListener;

	/**
	 * Log identifier for debug output.
	 */
	protected String log;

	/**
	 * Current user credentials.
	 */
	protected volatile User currentUser;

	/**
	 * List of available authentication types.
	 */
	protected volatile List<String> availableAuthTypes;

	/**
	 * Currently selected authentication type.
	 */
	protected volatile String authType;

	/**
	 * Current login state.
	 */
	protected volatile int loginState;

	/**
	 * Cryptographic challenge data.
	 */
	protected volatile Object crypt;

	/**
	 * Whether waiting for user input during login.
	 */
	protected volatile boolean waitingForUserInput;

	/**
	 * Handler to run after connection is established.
	 */
	protected volatile Runnable postConnectHandler;

	/**
	 * Whether currently connected to the server.
	 */
	private boolean connected;

	/**
	 * Whether server reports data is enabled.
	 */
	private boolean serverReportsData = false;

	/**
	 * Last login error message.
	 */
	private Object loginError;

	/**
	 * Whether reconnection is in progress.
	 */
	protected volatile boolean reconnecting;

	/**
	 * Whether to use saved login credentials.
	 */
	private volatile boolean useSavedLogin;

	/**
	 * Get the next authentication type to try, ordered by strength.
	 *
	 * @param authMode the current authentication mode
	 * @return the next authentication type, or null if none remain
	 */
	protected String getNextAuthType(String authMode) {
		// Returns the first type, at or after authMode in the supported list, that is still in
		// availableAuthTypes. Callers that first remove a rejected type therefore get the next
		// weaker one. Example: with supported [A, B, C], available [C] and authMode A, the result
		// is C. The result is null when authMode is null, when authMode is not in the list, or
		// when a null entry is reached. availableAuthTypes must be non-null once a match is found.
		String[] authTypes = getSupportedAuthTypes();

		if (authTypes != null) {
			for (int i=0; i<authTypes.length && authMode != null; ++i) {
				String auth = authTypes[i];

				if (auth == null) {
					authMode = null;
				} else if (authMode.equalsIgnoreCase(auth)) {
					if (availableAuthTypes.contains(auth)) {
						// Found the next auth type.  Try this one.
						authMode = auth;
						break;
					}

					// This one isn't available.  Try the next.
					authMode = (i < authTypes.length - 1) ? authTypes[i+1] : null;
				} else if (i == authTypes.length - 1) {
					authMode = null;
				}
			}
		} else {
			authMode = null;
		}

		return authMode;
	}

	/**
	 * Called when login completes (success or failure).
	 */
	protected synchronized void loginDone() {
		// The listener is told through a reflective call to a no-argument done method. Any failure
		// there is ignored, so waiting threads are still woken below.
		if (loginDialogListener != null) {
			try {
				Class<? extends ActionListener> clazz = loginDialogListener.getClass();
				clazz.getMethod("done", (Class[]) null).invoke(loginDialogListener, (Object[]) null);
			} catch (Throwable err1) {
			}
		}

		if (currentUser != null) {
			currentUser.setAuthType(authType);
		}

		// Wakes threads waiting on this connection for the login to end; notifyAll needs the
		// monitor this synchronized method holds.
		this.notifyAll();
	}

	/**
	 * Handle a Kali response from the server.
	 * Processes login challenges and responses.
	 *
	 * @param evt the Kali response event
	 */
	@Override
	@SuppressWarnings("unchecked")
	public synchronized void handleKaliResponse(KaliResponse evt) {
		int code = evt.getResponseCode();
		User usr = currentUser;

		switch (code) {
		// A non-null reply value becomes the user name, and the stored secrets are cleared before
		// this finishes like a plain success.
		case 201:
			{
				Object value = evt.getValue();
				if (value != null) {
					usr.setName(value.toString());
				}
				usr.setRealm(null);
				usr.setPass(null);
				usr.setSASLDigestMD5_SS(null);
			}
			// Fall through to finish the login.
		case 200:
			// A login state of 5 is kept; any other state becomes 0 on success.
			if (loginState != 5) {
				loginState = 0;
			}
			loginDone();
			// The challenge data is cleared only after waiters have been woken.
			crypt = null;
			break;
		case 301:
			{
				// Authentication challenge.
				if ("ANONYMOUS".equals(authType)) {
					authType = null;
				}

				crypt = evt.getValue();
				List<String> realmList;

				if (("DIGEST-MD5".equals(authType) || "GSSAPI".equals(authType)) &&
				 crypt != null) {
					List<String> required = new LinkedList<>();
					List<String> singles = new LinkedList<>();

					if ("DIGEST-MD5".equals(authType)) {
						required.add("nonce");
						singles.add("stale");
						singles.add("maxbuf");
						singles.add("charset");
						singles.add("cipher");
						singles.add("algorithm");
						singles.add("nonce");

						// The whole DIGEST-MD5 challenge, values included, is lowercased before
						// parsing, so keys such as "nonce" and "algorithm" match whatever case the
						// server uses.
						crypt = crypt.toString().toLowerCase();
					} else if (authType == "GSSAPI") {
						required.add("kdc");
						required.add("service");
						singles.add("kdc");
					}

					crypt = parseChallenge(crypt.toString(), authType, required, singles);
					// The pending login error travels with the parsed challenge.
					if (crypt instanceof Map) {
						((Map<String, Object>)crypt).put("LOGIN_ERROR", loginError);
					}

					// A parse failure shows up as the error message, and login ends here without
					// prompting.
					if (getErrorMessage() != null) {
						waitingForUserInput = false;
						loginDone();
						return;
					} else if (crypt instanceof Map) {
						realmList = (List<String>)((Map<String, Object>)crypt).get("realm");
					} else {
						realmList = null;
					}

					if ("DIGEST-MD5".equals(authType) &&
					 (!(crypt instanceof Map) ||
					  !((Map<String, Object>)crypt).containsKey("algorithm"))) {
						CDebug.warn(log, "DIGEST-MD5: No algorithm found in the digest-challenge:\n" + evt.getValue());
					}
				} else {
					realmList = null;
				}

				// A prompt or a saved-login lookup is needed when there is no user, the user is
				// the one already on the stack, the name is missing, there is neither a password
				// nor a digest secret, or a prompt is already pending. Otherwise the stored
				// credentials answer the challenge directly.
				if (usr == null || usr.equals(users.getUser()) ||
				 usr.getName() == null ||
				 (usr.getPass() == null && usr.getSASLDigestMD5_SS() == null) ||
				 waitingForUserInput) {
					waitingForUserInput = true;
					String username, realm, pw;
					byte[] ss;

					if (usr == null) {
						username = pw = realm = null;
						ss = null;
					} else {
						username = usr.getName();
						pw = usr.getPass();
						realm = usr.getRealm();
						ss = usr.getSASLDigestMD5_SS();
					}

					// Saved credentials are looked up only when the user has neither a password
					// nor a digest secret, the user stack holds no user, and saved logins are
					// enabled. Realms are tried in server order, then "\\default\\". A realm
					// already set on the user goes first and is removed from the list so it is not
					// searched twice.
					if (pw == null && ss == null && !getUsers().isUser() &&
					 useSavedLogin) {
						List<String> realmsToCheck = new ArrayList<>();
						if (realmList != null) {
							realmsToCheck.addAll(realmList);
						}
						realmsToCheck.add("\\default\\");

						if (realm == null) {
							while (realm == null && !realmsToCheck.isEmpty()) {
								realm = realmsToCheck.remove(0);
							}
						} else {
							realmsToCheck.remove(realm);
						}

						if (realm != null) {
							// An empty name lets any saved user in the realm match.
							if ("".equalsIgnoreCase(username)) {
								username = null;
							}
							// The iterator is taken only after the list has been trimmed. The list
							// must not change while the iterator is in use, or iteration will
							// throw.
							Iterator<String> itr = realmsToCheck.iterator();
							Preferences loginPrefs;
							String nameKey, realmKey;
							String thisName, thisPW;
							byte[] thisSS;
							User userMatch;

							loginPrefs = Preferences.userRoot().node("/com/dalteren/login/" + CUtils.escapePreferenceNode(getHashString()));
							userMatch = null;
							User bestUser = null;

							nameKey = (username != null) ? CUtils.escapePreferenceNode(username) : null;
							// Preferences are laid out as login node, then realm, then user name,
							// each user holding "key" and "DIGEST-MD5". An exact name match is
							// tried first. After that the realm's children are scanned and names
							// match regardless of case; with no username, the first child with
							// credentials wins.
							while (realm != null && userMatch == null) {
								realmKey = CUtils.escapePreferenceNode(realm);

								try {
									Preferences realmPrefs, userPrefs;

									if (loginPrefs.nodeExists(realmKey)) {
										realmPrefs = loginPrefs.node(realmKey);

										if (nameKey != null &&
										 realmPrefs.nodeExists(nameKey)) {
											userPrefs = realmPrefs.node(nameKey);
											thisName = username;
											thisPW = userPrefs.get("key", null);
											thisSS = userPrefs.getByteArray("DIGEST-MD5", null);

											if (thisPW != null || thisSS != null) {
												userMatch = new User(thisName, thisPW);
												userMatch.setSASLDigestMD5_SS(thisSS);
												userMatch.setRealm(realm);
												userMatch.setSaveInfo(true);
											}
										}

										if (userMatch == null) {
											String[] names = realmPrefs.childrenNames();

											for (int i=0; i<names.length && userMatch == null; ++i) {
												thisName = names[i];
												if (thisName == null || thisName.length() == 0) {
													thisName = "\\default\\";
												}
												String childKey = CUtils.escapePreferenceNode(thisName);

												if (realmPrefs.nodeExists(childKey)) {
													userPrefs = realmPrefs.node(childKey);
													thisPW = userPrefs.get("key", null);
													thisSS = userPrefs.getByteArray("DIGEST-MD5", null);

													if (thisPW != null || thisSS != null) {
														bestUser = new User(thisName, thisPW);
														bestUser.setSASLDigestMD5_SS(thisSS);
														bestUser.setRealm(realm);
														bestUser.setSaveInfo(true);

														if (username == null ||
														 bestUser.getName().equalsIgnoreCase(username)) {
															userMatch = bestUser;
														}
													}
												}
											}
										}
									}
								} catch (BackingStoreException err) {
								}

								// A failing preference store only skips the current realm; the
								// search goes on with the next one.
								if (itr.hasNext()) {
									realm = itr.next();
								} else {
									realm = null;
								}
							}

							if (username == null && userMatch == null &&
							 bestUser != null &&
							 (bestUser.getSASLDigestMD5_SS() != null ||
							  bestUser.getPass() != null)) {
								userMatch = bestUser;
							}

							if (userMatch != null) {
								waitingForUserInput = false;
								currentUser = userMatch;
								authenticate(userMatch, realmList, authType, crypt, this);
								return;
							}
						}
					}

					if ("GSSAPI".equals(authType)) {
						waitingForUserInput = false;
						currentUser = usr;
						authenticate(usr, realmList, authType, crypt, this);
						break;
					}

					// A new prompt is opened only when no login dialog is listening or a previous
					// attempt failed.
					if (loginDialogListener != null && loginError == null) {
						// The loginDialogListener is already handling this.
						return;
					}

					getLoginInfo(usr, realmList, null);
				} else {
					authenticate(usr, realmList, authType, crypt, this);
				}
			}
			break;
		case 406:
			{
				// Authentication mechanism rejected.
				// Try another one if available.
				if (authType != null && availableAuthTypes != null) {
					// The rejected mechanism is dropped and the next weaker available one is
					// requested, keeping any server message as the login error. If that request
					// cannot be sent, login ends with a no-shared-mechanism error.
					availableAuthTypes.remove(authType);
					authType = getNextAuthType(authType);

					String errorMessage = evt.getValue().toString();
					if (errorMessage != null && errorMessage.trim().length() > 0) {
						loginError = errorMessage;
					}

					try {
						connection.login(null, authType, this);
						break;
					} catch (IOException err) {
					}
				}

				authType = null;
				crypt = null;
				setErrorMessage(GUIResources.getText("errors", "No shared authentication mechanism."));
				loginDone();
			}
			break;
		case 307:
			{
				Object value = evt.getValue();
				if (value != null) {
					usr.setName(value.toString());
				}
				usr.setRealm(null);
				usr.setPass(null);
				usr.setSASLDigestMD5_SS(null);
				if (loginState != 5) {
					// This works like 201 but finishes with state 100 instead of 0; a state of 5
					// is still kept.
					loginState = 100;
				}
				loginDone();
				crypt = null;
			}
			break;
		case 401:
			// Without a current mechanism there is nothing to fall back to, so a 401 ends the
			// login.
			if (authType == null) {
				setErrorMessage(evt.getValue().toString());
				loginDone();
				break;
			}
			if (availableAuthTypes != null) {
				availableAuthTypes.remove(authType);
				authType = getNextAuthType(authType);
			} else {
				authType = null;
			}
			// Fall through to log in again with the next authentication type.
		case 303:
		case 305:
			{
				boolean wasWaitingForInput = waitingForUserInput;

				try {
					// A 303 or 305 reply always marks the login as waiting for input; after a 401
					// the previous value is kept. The flag is restored if the new login request
					// cannot be sent.
					waitingForUserInput = waitingForUserInput || code != 401;

					String errorMessage = evt.getValue().toString();
					if (errorMessage == null || errorMessage.trim().length() == 0) {
						errorMessage = GUIResources.getText("errors", "Invalid login.");
					}
					loginError = errorMessage;

					String username;
					// The name is sent only for anonymous or untyped logins.
					if (authType != null && !"ANONYMOUS".equals(authType)) {
						username = null;
					} else {
						username = usr.getName();
					}

					synchronized (this) {
						connection.login(username, authType, this);
						return;
					}
				} catch (IOException err) {
					waitingForUserInput = wasWaitingForInput;
				}

				setErrorMessage(evt.getValue().toString());
				loginDone();
			}
			break;
		case 600:
			authType = null;
			crypt = null;
			setErrorMessage(evt.getValue().toString());

			// The user is logged out on the server before waiters are woken.
			connection.logout(usr.getName());
			loginDone();
			break;
		// Any other reply code ends the login with the server's text as the error.
		default:
			setErrorMessage(evt.getValue().toString());
			loginDone();
		}
	}

	/**
	 * Handle a Kali update from the server.
	 * Routes the update to registered listeners.
	 *
	 * @param update the Kali update to handle
	 */
	@Override
	public void handleKaliUpdate(KaliUpdate update) {
		int ID = update.getType();
		Iterable<KaliEventListener> listeners;

		KaliAttributes attributes = update.getAttributes();

		if (attributes != null) {
			// User names are lowercased before listener lookup and dispatch, so updates route the
			// same whatever case the server sends.
			String userName = attributes.getValue(KaliUpdate.USER);
			if (userName != null) {
				attributes.put(XMLName.getInstance(KaliUpdate.USER), userName.toLowerCase());
			}
		}

		listeners = getKaliUpdateListeners(update.getTargetID(), attributes, ID);
		// Falls back to listeners registered without a target when none match the update's target.
		if (listeners == null || !listeners.iterator().hasNext()) {
			listeners = getKaliUpdateListeners(null, attributes, ID);
		}

		dispatchKaliUpdate(update, listeners);
	}

	/**
	 * Dispatch a Kali update to the registered listeners.
	 *
	 * @param update the update to dispatch
	 * @param updaters the listeners to receive the update
	 */
	protected void dispatchKaliUpdate(KaliUpdate update, Iterable<KaliEventListener> updaters) {
		if (updaters != null) {
			int ID = update.getType();

			for (KaliEventListener updater : updaters) {
				// This connection handles its own updates here and then disposes of them; other
				// listeners get the update directly.
				if (updater == this) {
					String msg = (update.getValue() != null) ? update.getValue().toString() : "";

					if (ID == KaliUpdate.DISCONNECT_ID) {
						// In state -1 the error is stored and waiters are woken. While still
						// connecting, the error is stored and state 0 becomes -1. Only an
						// established connection is torn down.
						if (loginState == -1) {
							setErrorMessage(msg);
							synchronized (this) {
								this.notifyAll();
							}
						} else if (!connected && isConnecting()) {
							setErrorMessage(msg);
							if (loginState == 0) {
								loginState = -1;
							}
						} else {
							// We have been disconnected.
							KaliAttributes options = update.getAttributes();
							// Boolean.valueOf is true only for "true" in any case, so a missing
							// retry attribute also sets reconnecting.
							if (options == null || !Boolean.valueOf(options.get("retry"))) {
								synchronized (this) {
									reconnecting = true;
								}
							}
							disconnect("KU_goodbye: " + msg, true);
						}
					} else if (ID == KaliUpdate.DONE_ID) {
						// Shutting down.
						disconnect(msg);
					} else if (ID == KaliUpdate.ALERT) {
						String title = MessageFormat.format(GUIResources.getText("errors", "Alert from {0}"), getName());
						KaliAttributes options = update.getAttributes();
						IMMLPane message = null;
						List<String> labels = new LinkedList<>();
						List<String> actions = new LinkedList<>();
						String defaultButton = null;
						String closeAction = null;
						String status = msg;

						if (options != null) {
							Object value;

							value = options.get("title");
							if (value != null) {
								title = (String)value;
							}

							value = options.get("imml");
							if ("true".equals(value)) {
								message = new IMMLPane(true);
								message.setCursor(null);
								message.setOpaque(false);
								message.setText(status);
								// Alert text is wrapped to 400 pixels, and the border gets 4 extra
								// pixels on the right.
								message.setSize(message.wrapToWidth(400));

								Border border = message.getBorder();
								Insets insets;
								if (border != null) {
									insets = border.getBorderInsets(message);
									insets.right += 4;
								} else {
									insets = new Insets(0, 0, 0, 4);
								}
								message.setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
							}

							value = options.get("buttons");
							if (value != null) {
								String buttonList = (String)value;
								int comma, index;
								String buttonLabel, buttonAction;

								index = 0;
								comma = buttonList.indexOf(',', index);

								// Every button entry must end with a comma, as "label#action,".
								// Text after the last comma is ignored, and a list that starts
								// with a comma yields no buttons. Example: "OK#ok,Cancel," gives
								// labels [OK, Cancel] and actions [ok, null].
								while (comma > 0) {
									buttonLabel = buttonList.substring(index, comma++);
									// index is reused here for the position of '#'; it is reset to
									// the start of the next entry below.
									index = buttonLabel.indexOf('#', 0);
									if (index >= 0) {
										buttonAction = buttonLabel.substring(index + 1);
										buttonLabel = buttonLabel.substring(0, index);
									} else {
										buttonAction = null;
									}

									labels.add(buttonLabel);
									actions.add(buttonAction);

									index = comma;
									comma = buttonList.indexOf(',', index);
								}

								// The default button is read only when buttons are given.
								value = options.get("default");
								defaultButton = (value != null) ? (String)value : null;
							}

							// Button order is reversed on Mac.
							if (CUtils.isMac) {
								Collections.reverse(labels);
								Collections.reverse(actions);
							}

							value = options.get("onclose");
							if (value != null) {
								closeAction = (String)value;
							}
						}

						if (message != null) {
							IMMLAlert alert = new IMMLAlert(this, title, message, labels.toArray(), actions.toArray(), defaultButton, closeAction);
							message.addHyperlinkListener(alert);
							message.disableImplicitUrlHyperlinks();
							// An alert that arrives in state -1 becomes the post-connect handler
							// and is given the login semaphore.
							if (loginState == -1) {
								postConnectHandler = alert;
								alert.setSemaphore(loginSemaphore);
							}
							alert.showLater();
						} else {
							// A plain alert shows its first line as the status and the trimmed
							// remaining text as the detail.
							int eol = status.indexOf('\n', 0);
							String reason = null;

							if (eol >= 0) {
								reason = status.substring(eol + 1).trim();
								status = status.substring(0, eol);
							}
							OptionDialogFactory.showMessageDialogLater(null, status, reason, title, JOptionPane.WARNING_MESSAGE);
						}
					} else if (ID == KaliUpdate.PROPERTY_CHANGE2) {
						KaliAttributes attributes = update.getAttributes();

						if (attributes != null) {
							String changedProperty, newValue;
							Object oldValue;

							changedProperty = attributes.get("property");
							newValue = attributes.get("newval");

							// The properties lock guards both the value cache and the listener
							// map. Dropping the cached value makes the next read go to the server.
							synchronized (properties) {
								oldValue = properties.remove(changedProperty);
								propertyListeners.remove(changedProperty);
							}

							// The detection map status goes to its own handler and fires no
							// property change.
							if ("detectionmap.autodiscovery.status".equals(changedProperty)) {
								onDetectionMapStatusUpdate(newValue);
							} else if (changedProperty != null) {
								firePropertyChange(changedProperty, oldValue, newValue);
							}
						}
					} else if (ID == KaliUpdate.PROPERTY_CHANGE) {
						KaliAttributes attributes = update.getAttributes();

						if (attributes != null) {
							String changedProperty = attributes.get("property");
							Object oldValue;

							synchronized (properties) {
								oldValue = properties.remove(changedProperty);
								propertyListeners.remove(changedProperty);
							}

							if ("pref.reportsserver.enabled".equals(changedProperty)) {
								// The flag is flipped at once and then re-read from the server.
								serverReportsData = !serverReportsData;
								synchronized (this) {
									connection.getProperty("pref.reportsserver.enabled", new DatabaseEnabledChecker(null));
								}
							} else if ("pref.layer2.allowed".equals(changedProperty)) {
								synchronized (this) {
									connection.getProperty("pref.layer2.allowed", new ConnectionPropertyListener("pref.layer2.allowed"));
								}
							} else if ("serverextensions".equals(changedProperty)) {
								// The parser is registered before the request so the reply can be
								// parsed; ExtensionListGetter removes it when the reply arrives.
								setTagParser("extensionlist", new ExtensionListParser());
								synchronized (this) {
									connection.getProperty("serverextensions", new ExtensionListGetter(extensionList, this, null));
								}
							} else if ("imid".equals(changedProperty)) {
								synchronized (this) {
									connection.getProperty("imid", new ConnectionPropertyListener("imid"));
								}
							} else if ("serverstoragetypes".equals(changedProperty)) {
								synchronized (this) {
									setTagParser("serverstorage", listParser);
									getProperty("serverstoragetypes", new StorageTypeGetter(storageTypeList, this, null));
								}
							} else if (changedProperty != null) {
								firePropertyChange(changedProperty, oldValue, null);
							}
						}
					}

					update.dispose();
					continue;
				} else if (updater != null) {
					updater.handleKaliUpdate(update);
				}
			}
		} else {
			// An update with no listeners draws a warning only while connected.
			if (connected)
				CDebug.warn(log, "No updater registered for " + update);
		}
	}

	/**
	 * Response handler for connection property requests.
	 */
	private final class ConnectionPropertyListener implements KaliEventResponder {
		/**
		 * The property key being listened for.
		 */
		private final String key;

		/**
		 * Semaphore for synchronization.
		 */
		private final NonBlockingSemaphore semaphore;

		/**
		 * Create a listener that doesn't use a semaphore.
		 *
		 * @param key the property key
		 */
		ConnectionPropertyListener(String key) {
			this(key, null);
		}

		/**
		 * Create a listener with a semaphore.
		 *
		 * @param key the property key
		 * @param semaphore the semaphore to increment/decrement
		 */
		ConnectionPropertyListener(String key, NonBlockingSemaphore semaphore) {
			// The semaphore is incremented here and decremented on any response, so each request
			// stays balanced even when it fails.
			this.key = key;
			this.semaphore = semaphore;
			if (this.semaphore != null) {
				semaphore.increment();
			}
		}

		/**
		 * Handle a Kali response for the property.
		 *
		 * @param evt the Kali response event
		 */
		@Override
		@SuppressWarnings("unchecked")
		public void handleKaliResponse(KaliResponse evt) {
			if (evt.getResponseCode() == 200) {
				Object value = evt.getValue();
				String strValue;

				// The reply may be a map of properties, from which only this key is taken. A
				// non-200 reply leaves the client property unchanged.
				if (value instanceof Map) {
					value = ((Map<String, ?>)value).get(key);
				}

				if (value != null) {
					strValue = value.toString();
				} else {
					strValue = null;
				}

				setClientProperty(key, strValue);
			}

			if (semaphore != null) {
				semaphore.decrement();
			}
		}
	}

	/**
	 * Response handler for server extension list requests.
	 */
	private static class ExtensionListGetter implements KaliEventResponder {
		/**
		 * The list to populate with extension info.
		 */
		private final List<ExtensionInfo> extensions;

		/**
		 * The connection that owns this response.
		 */
		private final IMConnection connection;

		/**
		 * Semaphore for synchronization.
		 */
		private final NonBlockingSemaphore semaphore;

		/**
		 * Create a new extension list getter.
		 *
		 * @param list the list to populate
		 * @param conn the connection
		 * @param sema the semaphore (may be null)
		 */
		ExtensionListGetter(List<ExtensionInfo> list, IMConnection conn, NonBlockingSemaphore sema) {
			extensions = list;
			connection = conn;
			semaphore = sema;
			if (semaphore != null) {
				semaphore.increment();
			}
		}

		/**
		 * Handle the extension list response.
		 *
		 * @param evt the Kali response event
		 */
		@Override
		@SuppressWarnings("unchecked")
		public void handleKaliResponse(KaliResponse evt) {
			// The list is cleared on every reply, so a failed request leaves it empty; listeners
			// are still notified and extensions prefetched.
			connection.removeTagParser("extensionlist");
			extensions.clear();

			if (evt.getResponseCode() == 200) {
				Object value = evt.getValue();

				if (value instanceof Collection) {
					extensions.addAll((Collection<ExtensionInfo>)value);
				}
			}

			if (semaphore != null) {
				semaphore.decrement();
			}

			connection.firePropertyChange("serverextensions", null, extensions);
			connection.prefetchExtensions();
		}
	}

}
