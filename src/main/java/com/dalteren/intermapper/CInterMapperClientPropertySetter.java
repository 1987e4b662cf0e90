/*
 * Connects to a remote server through IMConnection, logs in, checks for a valid license, and sets
 * one server property or preference, returning a process exit status. run resolves host and port,
 * and login and checkLicense must both succeed before openServerSettings is called. The
 * settingsOpen responder issues the set call, and its done responder closes settings, logs out and
 * stores the status. Responders may fire on other threads, so the status is stored under lock with
 * notify, and run waits on lock until a status exists. handleError stores failure the same way.
 */
package com.dalteren.intermapper;

import com.dalteren.CUtils;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.LogIMConnection;
import com.dalteren.intermapper.prefs.LicenseInfo;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Objects;

public final class CInterMapperClientPropertySetter {
	
	/**
	 * Default success exit status (zero).
	 */
	private static final int EXIT_SUCCESS = 0;
	
	/**
	 * Non-zero execution failure status.
	 */
	private static final int EXIT_FAILURE = 1;
	
	/**
	 * Guards exitStatus and is the monitor run waits on for a responder's result.
	 */
	private final Object lock;
	/**
	 * Null until some path stores a result; run's wait loop keys on that.
	 */
	private Integer exitStatus;
	/**
	 * When true, verify prints nothing; run sets it from the debug flag.
	 */
	private boolean quiet = true;
	
	public CInterMapperClientPropertySetter() {
		super();
		lock = new Object();
	}
	
	private void handleError(final Throwable t) {
		System.err.println(t.getMessage());
		synchronized (lock) {
			exitStatus = EXIT_FAILURE;
			// Wakes run if it is already waiting for a status.
			lock.notify();
		}
	}
	
	private void verify(final String text) {
		if (!quiet) {
			System.err.println(text);
		}
	}
	
	private boolean isNonASCII(final Object object) {
		// Any char above 127 counts, so "café" is flagged and plain ASCII is not; null is never
		// flagged.
		return object != null && object.toString().chars().anyMatch(c -> c > 127);
	}
	
	public void setPreference(final IMConnection connection, String preference, final Object value, final KaliEventResponder responder) {
		// Keys are given the pref. prefix, so "foo" and "pref.foo" both become "pref.foo".
		if (!preference.startsWith("pref.")) {
			preference = "pref.".concat(preference);
		}
		final StringBuilder b = new StringBuilder();
		// The value is XML-escaped and a null value gives an empty element; key "x" with value 5
		// yields <preflist><pref key='pref.x'>5</pref></preflist>.
		b.append("<preflist><pref key='");
		b.append(preference);
		b.append("'>");
		b.append(value != null ? CUtils.escapeXML(value.toString()) : "");
		b.append("</pref></preflist>");
		setProperty(connection, preference, b.toString(), responder);
	}
	
	public void setProperty(final IMConnection connection, final String property, final String value, final KaliEventResponder responder) {
		connection.setProperty(property, value, responder);
	}
	
	private boolean login(final IMConnection connection, final User user, final boolean tryGuest) throws IOException {
		verify("Created connection - logging in...");
		final String loginResult = connection.login(user, tryGuest);
		// A non-blank string from login is taken as the denial reason; null or blank means
		// success.
		if (loginResult != null && !loginResult.isBlank()) {
			System.err.println("Access denied: " + loginResult);
			return false;
		}
		return true;
	}
	
	private boolean checkLicense(final IMConnection connection) {
		verify("Initiated login - checking license...");
		final Collection<LicenseInfo> licenses = connection.getLicensesSynchronous();
		// Fails on a null collection as well as when no entry is valid.
		if (licenses == null || !LicenseInfo.hasAnyValidLicense(licenses)) {
			System.err.println("Remote IM server is not (yet) licensed");
			return false;
		}
		return true;
	}
	
	public final int run(
		final String hostName,
		final String portString,
		final String userName,
		final String password,
		final String propertyToSet,
		final String propertyValueToSet,
		final boolean isPreference,
		final boolean debug
	) {
		// Headless mode, so no display is needed.
		System.setProperty("java.awt.headless", "true");
		this.quiet = !debug;
		InetAddress address;
		try {
			if ("localhost".equals(hostName)) {
				address = InetAddress.getLocalHost();
			} else {
				address = InetAddress.getByName(hostName);
			}
		} catch (final UnknownHostException e) {
			System.err.println("Could not resolve host \"" + hostName + "\": " + e.getMessage());
			exitStatus = EXIT_FAILURE;
			return exitStatus;
		}
		// An InetAddress's string form is the host name and literal address joined by a slash.
		final String hostAddress = String.valueOf(address);
		final int port;
		// A null or blank port falls back to 8181; text such as "80x" fails parsing and returns 1
		// at once.
		if (portString != null && !portString.isBlank()) {
			try {
				port = Integer.parseInt(portString);
			} catch (final NumberFormatException parseError) {
				System.err.println("Invalid port number specification: " + parseError.getMessage());
				exitStatus = EXIT_FAILURE;
				return exitStatus;
			}
		} else {
			/* Use default port. */
			port = 8181;
		}
		try {
			final User user = new User(userName, password);
			verify("Creating connection...");
			final IMConnection connection = new LogIMConnection(hostAddress, hostName, port);
			try {
				final boolean tryGuest = true;
				if (!login(connection, user, tryGuest)) {
					exitStatus = EXIT_FAILURE;
				} else if (!checkLicense(connection)) {
					exitStatus = EXIT_FAILURE;
				} else {
					final String property = propertyToSet;
					final Object value = propertyValueToSet;
					// A failed open stores failure directly; otherwise it sends the value with
					// done as responder.
					final KaliEventResponder settingsOpen = response -> {
						if (!response.isOk()) {
							final String message = response.getValue() != null ? response.getValue().toString() : response.toString();
							System.err.println(message);
							synchronized (lock) {
								exitStatus = EXIT_FAILURE;
								lock.notify();
							}
							return;
						}
						// The settingsClose response is checked. The status is stored once close
						// and logout return.
						final KaliEventResponder done = (settingsClose) -> {
							// Close and logout run whatever the set result, and only then is the
							// status stored and run woken.
							final boolean setOk = settingsClose.isOk();
							if (!setOk) {
								System.err.println(settingsClose.getValue() != null ? settingsClose.getValue().toString() : settingsClose.toString());
							}
							verify("Set " + (isPreference ? "preference" : "property") + " - closing server settings...");
							connection.closeServerSettings();
							verify("Closed server settings - logging out...");
							connection.logout();
							synchronized (lock) {
								exitStatus = setOk ? EXIT_SUCCESS : EXIT_FAILURE;
								lock.notify();
							}
						};
						verify("Opened server settings - setting " + (isPreference ? "preference" : "property") + "...");
						if (isNonASCII(value)) {
							System.err.println("WARNING: value \"" + value + "\" contains non-ASCII characters - is this intended?");
						}
						if (isPreference) {
							setPreference(connection, property, value, done);
						} else {
							// A property value is sent as the raw string, without XML wrapping.
							setProperty(connection, property, (String)value, done);
						}
					};
					verify("Logged in - opening server settings...");
					if (connection.openServerSettings(settingsOpen)) {
						// When openServerSettings returns true, the responder is called here with
						// a locally built OK response, so the set step starts on this thread.
						settingsOpen.handleKaliResponse(new KaliResponse(-1, KaliResponse.OK));
					}
				}
			} catch (final Throwable t) {
				// Failures from login, the license check or the set step store status 1 through
				// handleError.
				handleError(t);
			}
		} catch (final Throwable t) {
			handleError(t);
		}
		synchronized (lock) {
			// The loop covers spurious wakeups; an interrupt breaks out, and a still-null status
			// is then returned as 0.
			while (exitStatus == null) {
				try {
					lock.wait();
				} catch (final InterruptedException i) {
					break;
				}
			}
		}
		return Objects.isNull(exitStatus) ? EXIT_SUCCESS : exitStatus.intValue();
	}
}
