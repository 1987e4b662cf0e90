package com.dalteren.intermapper.net;
import com.dalteren.BoundPropertyChanges;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.Chooser;
import com.dalteren.intermapper.ServerRegisterDialog2;
import com.dalteren.intermapper.WelcomeWindow;
import com.dalteren.intermapper.dataset.ServerStorageType;
import com.dalteren.intermapper.ext.ExtensionInfo;
import com.dalteren.intermapper.trialkey.WebTrialLicenseDialog;
import com.dalteren.intermapper.trialkey.WebTrialLicenseInfo;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliEventUpdater;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.net.SocketFactory;
import com.dalteren.util.NonBlockingSemaphore;
import com.dalteren.util.StringUtils;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class
IMConnection
	implements KaliEventListener, BoundPropertyChanges, SocketFactory.ConnectionConfirmation {
	protected final String address;
	protected final SocketConnection connection;
	protected volatile int loginState;
	protected String log;
	protected String serverProdVersionStr = "";
	private String name;


	// combined NDD mode flags reported by the server
	private short ndd_modes_combined = 2;
	private boolean serverReportsData = false;

	/**
	 * Each non-null semaphore is incremented here and decremented once when the response arrives.
	 */
	private class DatabaseEnabledChecker implements KaliEventResponder {
		private final NonBlockingSemaphore semaphore;

		DatabaseEnabledChecker(final NonBlockingSemaphore sema) {
			semaphore = sema;
			if (semaphore != null) {
				semaphore.increment();
			}
		}

		public void handleKaliResponse(KaliResponse evt) {
			boolean reporting;
			if (evt.getResponseCode() == 200) {
				Object value = evt.getValue();
				if (value instanceof Map) {
					Map<?, ?> valueMap = (Map) value;
					value = valueMap.get("pref.reportsserver.enabled");
				}
				if (value == null) {
					value = Boolean.FALSE;
				}
				// Only "true" (any case) gives true. A missing key or any other value gives false.
				reporting = Boolean.valueOf(value.toString());
			} else {
				reporting = false;
			}
			if (semaphore != null) {
				semaphore.decrement();
			}
			serverReportsData = reporting;
			setClientProperty("pref.reportsserver.enabled", Boolean.toString(reporting));
		} // end of inner class DatabaseEnabledChecker.handleKaliResponse(KaliResponse evt)
	}

	private class NDDIMFFlagsListener implements KaliEventResponder {
		private final boolean gettingValue;

		private NDDIMFFlagsListener(boolean gettingValue) {
			this.gettingValue = gettingValue;
		}

		public void handleKaliResponse(KaliResponse evt) {
			if (evt.getResponseCode() != 200)
				KaliDebug.handleError(evt);
			else if (gettingValue) {
				String value = (String) evt.getValue();
				// Only the low 16 bits are kept, e.g. "65537" becomes 1.
				if (value != null)
					ndd_modes_combined = (short) (0xFFFF & StringUtils.strToInt32(value, 0));
			} // end if we were not setting the value, perhaps we were getting it
		}
	} // end inner class NDDIMFFlagsListener


	private class VersionListener implements KaliEventResponder {
		static final String VERSION_PROPERTY = "version";

		public void handleKaliResponse(KaliResponse evt) {
			if (evt.getResponseCode() != 200)
				KaliDebug.handleError(evt);
			else {
				String value = (String) evt.getValue();
				if (value == null)
					CDebug.error(log, "No value returned for version property!");
				else {
					// A version such as "6.1/DataCenter" (case ignored) marks an IMDC server. In
					// that case serverProdVersionStr and the NDD flags are left unchanged.
					if (value.matches("(?i)\\d+.*/datacenter")) {
						setErrorMessage(GUIResources
								.getText("errors", "This appears to be an IMDC server."));
					} else {
						CDebug.info(log, "Connected to InterMapper v" + value);
						serverProdVersionStr = value;
						// Older servers are not asked for nddmodes, so ndd_modes_combined keeps
						// its default of 2.
						if (isServerVersionNewerOrEqualTo("6.1")) {
							connection
									.getProperty("nddmodes", new NDDIMFFlagsListener(true));
						} // end if this version of the server is 6.1 or newer
					}
				} // end else value is not null
			} // end else no error from server
		} // end inner class VersionListener.handleKaliResponse(KaliResponse evt)
	} // end inner class VersionListener

	private class DiskUsageListener implements KaliEventUpdater {
		public void handleKaliUpdate(KaliUpdate evt) {
		}
	}

	protected final void setLocale(NonBlockingSemaphore semaphore) {
		String s = Locale.getDefault().toString();
		// Sends the JVM default locale string, e.g. "en_US".
		connection.setProperty("locale", s, new LocaleSetter(log, semaphore, s));
	}

	private static final class LocaleSetter implements KaliEventResponder {
		private final NonBlockingSemaphore semaphore;
		private final String log;
		private final String desiredLocale;

		LocaleSetter(String address, NonBlockingSemaphore sema, String desiredLocale) {
			log = address;
			semaphore = sema;
			this.desiredLocale = desiredLocale;
			// Unlike the other responders, this one requires a non-null semaphore.
			semaphore.increment();
		}

		public void handleKaliResponse(KaliResponse evt) {
			String msg;
			if (evt.getResponseCode() != 200) {
				msg = "Could not set server locale to \"" + desiredLocale + "\".";
			} else {
				msg = "Server locale set to \"" + desiredLocale + "\"";
			}
			Object value = evt.getValue();
			if (value != null) {
				msg += "\n" + value.toString();
			}
			CDebug.info(log, msg);
			semaphore.decrement();
		}
	}


	/**
	 * Handles a single response. Afterwards its map fields are null, so it must not be reused.
	 */
	private static class PropertyListenerProxy implements KaliEventResponder {
		private final String property;
		private Map<String, Object> cache;
		private Map<String, List<KaliEventListener>> listenersCache;

		PropertyListenerProxy(String key, Map<String, Object> propertyCache, Map<String, List<KaliEventListener>> lCache) {
			property = key;
			cache = propertyCache;
			listenersCache = lCache;
		}

		public void handleKaliResponse(final KaliResponse evt) {
			List<KaliEventListener> listeners;
			// On error the cache keeps its old value, but the waiting listeners still receive the
			// error response.
			if (evt.getResponseCode() != 200) {
				KaliDebug.handleError(evt);
				synchronized (cache) {
					// Removing the listener list under the cache lock means later requests for
					// this property start a fresh list. The listeners themselves are called
					// outside the lock.
					listeners = listenersCache.remove(property);
				}
			} else {
				Object value = evt.getValue();
				synchronized (cache) {
					cache.put(property, value);
					listeners = listenersCache.remove(property);
				}
			}
			if (listeners != null) {
				Iterator<KaliEventListener> it = listeners.iterator();
				KaliEventListener l;
				while (it.hasNext()) {
					l = it.next();
					if (l != null) {
						l.handleKaliResponse(evt);
					}
				}
				listeners.clear();
			}
			cache = null;
			listenersCache = null;
		}
	}

	public static abstract class LookupListener implements KaliEventResponder {
		protected String host;
		protected int subnetMask;

		@SuppressWarnings("unused")
		protected LookupListener() {
			this(null);
		}

		protected LookupListener(String hostname) {
			this(hostname, -1);
		}

		@SuppressWarnings("SameParameterValue")
		protected LookupListener(String hostname, int mask) {
			setAddress(hostname);
			setMask(mask);
		}

		public void setMask(int mask) {
			subnetMask = mask;
		}

		public void setAddress(String addr) {
			host = addr;
		}

		public void handleKaliResponse(KaliResponse evt) {
			// On 200 the server's value replaces host. On 404 or 599 host is kept and, if the
			// server gave no text, the error reads like "'host' not found.". Other codes pass the
			// value, which may be null, as the error.
			String addr = host;
			String value = (String) evt.getValue();
			String error = null;
			switch (evt.getResponseCode()) {
				case 200:
					addr = value;
					break;

				case 404:
				case 599:
					error = value;
					if (error == null) {
						error = GUIResources.getText("errors", "{0} not found.");
						error =
								MessageFormat.format(
										error,
										"'"
												+ addr
												+ "'"
								);
					}
					break;

				default:
					KaliDebug.handleError(evt);
					error = value;
			}
			gotAddress(addr, error);
		}

		public abstract void gotAddress(String addr, String errorMessage);
	} // end inner class LookupListener

	private static class ExtensionListGetter implements KaliEventResponder {
		private final IMConnection connection;
		private final List<ExtensionInfo> extensions;
		private final NonBlockingSemaphore semaphore;

		ExtensionListGetter(List<ExtensionInfo> list, IMConnection conn, NonBlockingSemaphore sema) {
			extensions = list;
			connection = conn;
			semaphore = sema;
			if (semaphore != null) {
				semaphore.increment();
			}
		}

		public void handleKaliResponse(KaliResponse evt) {
			// The list is cleared even on failure, so listeners then get an empty list.
			connection.removeTagParser("extensionlist");
			extensions.clear();
			if (evt.getResponseCode() == 200) {
				Object value = evt.getValue();
				if (value instanceof Collection) {
					extensions.addAll((Collection<ExtensionInfo>) value);
				}
			}
			if (semaphore != null) {
				semaphore.decrement();
			}
			connection.firePropertyChange("serverextensions", null, extensions);
			connection.prefetchExtensions();
		}
	}

	private static class StorageTypeGetter implements KaliEventResponder {
		private final IMConnection connection;
		private final List<ServerStorageType> storageTypes;
		private final NonBlockingSemaphore semaphore;

		StorageTypeGetter(List<ServerStorageType> list, IMConnection conn, NonBlockingSemaphore sema) {
			storageTypes = list;
			connection = conn;
			semaphore = sema;
			if (semaphore != null) {
				semaphore.increment();
			}
		}

		@SuppressWarnings("unchecked")
		public void handleKaliResponse(KaliResponse evt) {
			connection.removeTagParser("serverstorage");
			storageTypes.clear();
			if (evt.getResponseCode() == 200) {
				Object value = evt.getValue();
				if (value instanceof List) {
					List<Map<String, String>> items = (List<Map<String, String>>) value;
					Map<String, String> item;
					ServerStorageType entry;
					String name;
					for (Iterator<Map<String, String>> it = items.iterator(); it.hasNext(); ) {
						item = (Map<String, String>) it.next();
						// A missing name becomes "". A missing or non-"true" exportable value
						// becomes false.
						name = item.get("name");
						entry = new ServerStorageType(
								item.get("id"),
								(name != null ? name : ""),
								item.get("tip"),
								Boolean.parseBoolean(item.get("exportable"))
						);
						storageTypes.add(entry);
					}
				}
			}
			if (semaphore != null) {
				semaphore.decrement();
			}
			connection.firePropertyChange("serverstoragetypes", null, storageTypes);
		}
	}

	private static class ServerRegistrar implements Runnable, KaliEventResponder {
		/**
		 * Both the lock and dialog are static, so at most one registration or trial dialog exists
		 * across all connections.
		 */
		protected static final Object lock = new Object();
		protected static CGenericDialog dialog;
		protected final IMConnection connection;
		protected final Component component;
		protected final IMMLAlert immlAlertForTrial;
		protected final Runnable cancelListener;

		ServerRegistrar(IMConnection conn, IMMLAlert alertForTrial, Runnable listener) {
			this(conn, null, alertForTrial, listener);
		}

		ServerRegistrar(IMConnection conn, Runnable listener) {
			this(conn, null, null, listener);
		}

		ServerRegistrar(IMConnection conn, Component comp, IMMLAlert alertForTrial, Runnable listener) {
			connection = conn;
			component = comp;
			immlAlertForTrial = alertForTrial;
			cancelListener = listener;
		}

		public void run() {
			// A true result shows the window at once. This object is also passed in to receive the
			// server's reply.
			if (connection.openServerSettings(this)) {
				showServerRegistrationWindow();
			}
		}

		@SuppressWarnings("fallthrough")
		public void handleKaliResponse(KaliResponse evt) {
			int error = evt.getResponseCode();
			// A 402 while a registration or trial dialog is already open counts as success, so no
			// error box appears and the connection stays up. showServerRegistrationWindow then
			// does nothing because the dialog is still set.
			if (error == 402) {
				synchronized (lock) {
					if (dialog != null) {
						error = 200;
					}
				}
			}
			if (error != 200) {
				String msg = null;
				String reason = null;
				switch (error) {
					case 401:
						msg = (String) evt.getValue();
						if (msg != null) {
							int eol;
							// The text is split only when a newline follows at least one
							// character, e.g. "Denied\nBad password" gives msg "Denied" and reason
							// "Bad password". A null value, or one without such a newline, falls
							// through to the generic 402 message.
							if ((eol = msg.indexOf('\n', 0)) > 0) {
								reason = msg.substring(eol + 1);
								msg = msg.substring(0, eol);
								break;
							}
						}
					case 402:
					case 405:
					case 406:
						msg = GUIResources.getText("errors", "Unable to open server settings for {0}.");
						msg =
								MessageFormat.format(
										msg,
										connection
								);
						reason = (String) evt.getValue();
						break;

					case 599:
						break;

					default:
						KaliDebug.handleError(evt);
				}

				if (msg != null) {
					OptionDialogFactory.showMessageDialog(null, msg, reason, connection.toString(), 0);
				}

				// The connection is dropped after any failure except 402-with-open-dialog, but
				// only if a login state has been recorded.
				if (connection.loginState != 0) {
					connection.disconnect();
				}
			} else {
				showServerRegistrationWindow();
			}

		}

		private void showServerRegistrationWindow() {
			Runnable runner;
			synchronized (lock) {
				// The runner is built only when no dialog is open. It checks again under the lock
				// because it runs later on the event queue, and another runner may have set the
				// dialog by then.
				if (dialog == null) {
					runner = new Runnable() {
						public void run() {
							boolean alreadyOpen;
							boolean isUbuntu = CUtils.isLinux;
							if (immlAlertForTrial == null) {
								final ServerRegisterDialog2 registerDialog;
								synchronized (lock) {
									alreadyOpen = (dialog != null);
									if (!alreadyOpen) {
										Chooser parentFrame = null;
										if (CUtils.isLinux)
										{
											parentFrame = Chooser.ensureNormalIfShowing();
										}
										dialog =
												new ServerRegisterDialog2(
														parentFrame, connection,
														null, (byte) 2);
										if (isUbuntu) {
											WelcomeWindow welcomeWindow = WelcomeWindow.getInstance();
											if (welcomeWindow != null) {
												welcomeWindow.setKnownTopDialog(dialog);
											} else {
												WelcomeWindow.setStaticKnownTopDialog(dialog);
											}
										}
									}
									// The cast requires the shared dialog to be a
									// ServerRegisterDialog2.
									registerDialog = (ServerRegisterDialog2) dialog;
								}
								if (alreadyOpen) {
									registerDialog.setAlwaysOnTop(true);
									registerDialog.toFront();
								} else {
									// A dialog with no component is centred on the screen.
									if (component == null) {
										registerDialog.setLocationRelativeTo(null);
									}
									registerDialog.addActionListener(
											new ActionListener() {
												// do the nasty dirty thing and remove ourselves, just close the
												// connection, tell the caller we are done
												public void actionPerformed(ActionEvent e) {
													// Removing this listener first keeps a second action
													// on this dialog from closing the settings again.
													registerDialog.removeActionListener(this);

													connection.closeServerSettings();
													if (registerDialog.wasCancelled() && cancelListener != null) {
														cancelListener.run();
														WelcomeWindow.hideWelcomeWindow();
													}

													// Clearing the shared dialog lets the next request
													// open a new window.
													synchronized (lock) {
														dialog = null;
													}
												}
											}
									);


									registerDialog.setVisible(true);

									registerDialog.setAlwaysOnTop(true);
									registerDialog.toFront();
								}
							} else {
								final WebTrialLicenseDialog trialDialog;
								synchronized (lock) {
									alreadyOpen = (dialog != null);
									if (!alreadyOpen) {
										Chooser parentFrame = null;
										if (CUtils.isLinux)
										{
											parentFrame = Chooser.ensureNormalIfShowing();
										}
										WebTrialLicenseInfo webTrialInfo = new WebTrialLicenseInfo(1, immlAlertForTrial.requestFreeLink);
										dialog = new WebTrialLicenseDialog(parentFrame, connection, webTrialInfo, true);

										// A free-version trial dialog is not recorded as the
										// welcome window's top dialog.
										if (isUbuntu && !webTrialInfo.isFreeVersion()) {
											WelcomeWindow welcomeWindow = WelcomeWindow.getInstance();
											if (welcomeWindow != null) {
												welcomeWindow.setKnownTopDialog(dialog);
											} else {
												WelcomeWindow.setStaticKnownTopDialog(dialog);
											}
										}
										WebTrialLicenseDialog tempTrialDialog = (WebTrialLicenseDialog) dialog;
										immlAlertForTrial.setTrialInfoDialog(webTrialInfo, tempTrialDialog);
										tempTrialDialog.addActionListener(immlAlertForTrial);
									}
									trialDialog = (WebTrialLicenseDialog) dialog;
								}
								if (alreadyOpen) {
									trialDialog.setAlwaysOnTop(true);
									trialDialog.toFront();
								} else {
									if (component == null) {
										trialDialog.setLocationRelativeTo(null);
									}
									trialDialog.addActionListener(
											new ActionListener() {
												// remove ourselves and tell the caller we are done
												public void actionPerformed(ActionEvent e) {
													trialDialog.removeActionListener(this);

													if (trialDialog.wasCancelled() && cancelListener != null) {
														cancelListener.run();

														Window welcomeWindow = WelcomeWindow.getInstance();
														if (welcomeWindow != null && welcomeWindow.isShowing()) {
															welcomeWindow.setVisible(false);
															welcomeWindow.dispose();
														}
													}

													// pause before the shared dialog is cleared
													try {
														Thread.sleep(2000);
													} catch (InterruptedException e1) {
													}
													// Until this point the dialog stays set, so during
													// the pause 402 replies are still treated as success
													// and no new window opens.
													synchronized (lock) {
														dialog = null;
													}
												}
											}
									);


									// The free version submits at once without showing the dialog.
									if (trialDialog.isFreeVersion()) {
										trialDialog.pressSubmitButton();
									} else {
										trialDialog.setVisible(true);
										trialDialog.setAlwaysOnTop(true);
										trialDialog.toFront();
									}
								}
							}
						}
					};
				} else {
					runner = null;
				}
			}
			if (runner != null) {
				EventQueue.invokeLater(runner);
			}

		}
	}
}
// end of class IMConnection
