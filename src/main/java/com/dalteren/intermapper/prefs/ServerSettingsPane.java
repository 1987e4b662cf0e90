/*
 * Provides a Swing panel base for editing preferences stored on a server reached through an
 * IMConnection. Each Preference compares its view value with a cached map of server values and
 * builds a <preflist> XML payload. The payload holds only the changed preference, or, when
 * codependents are set, all linked preferences. It sends the payload with connection.setProperty;
 * on an acknowledgement it copies the captured pending values into the cache and runs an optional
 * Runnable later on the event thread, and on a refusal it shows or logs the error. ResponseCounter
 * tracks requests that are in flight, and PrefTuple offers a simpler comparison and XML builder
 * from a key, a local value and a server map.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliEventServerResponder;

import java.awt.LayoutManager;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Abstract base for server-backed preference panels; subclasses supply the concrete Preference
 * objects and the view.
 */
@SuppressWarnings("serial")
public abstract class ServerSettingsPane extends AbstractPreferencePane implements ConnectionEnablable
{
	/**
	 * Used for the version checks and by Preference.saveToServer to send settings.
	 */
	protected final IMConnection connection;

	/**
	 * In the shown code this flag is only cleared, in dispose.
	 */
	protected boolean initialized;

	public ServerSettingsPane(LayoutManager layout, boolean isDoubleBuffered, IMConnection connection)
	{
		super(layout, isDoubleBuffered);
		CDebug.registerObject(this);
		this.connection = connection;
		setBackground(GuiUtils.getNormalBackground());
	}

	public ServerSettingsPane(LayoutManager layout, IMConnection connection)
	{
		this(layout, true, connection);
	}

	public ServerSettingsPane(IMConnection connection)
	{
		this(null, connection);
	}

	/**
	 * Intentionally empty: settings are sent through Preference.saveToServer instead.
	 */
	@Override
	public void applyChanges() {
	}

	@Override
	public void dispose()
	{
		super.dispose();
		initialized = false;
	}

	/**
	 * Builds a one-entry preflist; only the value is XML-escaped, not the key. The capacity 41 is
	 * the fixed markup: 21 + 2 + 18 characters. For example, ("a","b") gives <preflist><pref
	 * key='a'>b</pref></preflist>. A null pref or value throws at length().
	 */
	public static String createXML(String pref, String value)
	{
		StringBuilder xml = new StringBuilder(41 + pref.length() + value.length());
		xml.append("<preflist><pref key='");
		xml.append(pref).append("'>");
		xml.append(CUtils.escapeXML(value));
		xml.append("</pref></preflist>");
		return xml.toString();
	}

	/**
	 * Pairs a local value with the server's value for the same key, looked up in the given map at
	 * construction.
	 */
	protected static class PrefTuple
	{
		private final String key;
		private final Object local;
		private final Object server;
		private final boolean supported;

		private PrefTuple(String key, Object local, Object server, boolean inUse)
		{
			this.key = key;
			this.local = local;
			this.server = server;
			this.supported = inUse;
		}

		protected PrefTuple(String key, Object local, boolean inUse, Map<String, Object> map)
		{
			this(key, local, map.get(key), inUse);
		}

		public boolean isSupported()
		{
			return supported;
		}

		/**
		 * Unsupported tuples never count as changed, and a null local value always does. For an
		 * Integer, a null server value counts as changed, and otherwise the server string is
		 * parsed, which throws on non-numeric text. For a Boolean, a null server value becomes
		 * "null" and parses to false, so local false with no server value is unchanged.
		 */
		private boolean hasChanged()
		{
			if (!supported)
				return false;

			boolean result;
			if (local == null)
				result = true;
			else {
				String serverString = server != null ? server.toString() : "null";
				if (local instanceof Integer)
					result = server == null || !local.equals(Integer.parseInt(serverString));
				else if (local instanceof Boolean)
					result = !local.equals(Boolean.parseBoolean(serverString));
				else
					result = !local.toString().equals(serverString);
			}
			return result;
		}

		/**
		 * Stops at the first changed tuple; an empty array gives false.
		 */
		protected static boolean hasChanged(PrefTuple[] tuples)
		{
			for (PrefTuple p : tuples) {
				if (p.hasChanged())
					return true;
			}
			return false;
		}

		/**
		 * size is only the builder's starting capacity. Unsupported tuples are skipped, and a null
		 * local value yields an empty pref element.
		 */
		protected static String createXML(PrefTuple[] tuples, int size)
		{
			StringBuilder xml = new StringBuilder(size);
			xml.append("<preflist>");
			for (PrefTuple p : tuples) {
				if (p.isSupported()) {
					xml.append("<pref key='").append(p.key).append("'>");
					xml.append(escape(p.local));
					xml.append("</pref>");
				}
			}
			xml.append("</preflist>");
			return xml.toString();
		}

		protected static String createXML(PrefTuple[] tuples)
		{
			return createXML(tuples, 1024);
		}
	}

	/**
	 * Null becomes an empty string rather than the text "null".
	 */
	private static String escape(Object v)
	{
		return v != null ? CUtils.escapeXML(v.toString()) : "";
	}

	/**
	 * Compares the version strings with String.compareTo, character by character, so the check
	 * passes when the connection's version sorts at or after the argument.
	 */
	protected final boolean isProtocolVersionAtLeast(String version)
	{
		return connection.getProtocolVersion().compareTo(version) >= 0;
	}

	protected final boolean isServerVersionAtLeast(String version)
	{
		return connection.isServerVersionNewerOrEqualTo(version);
	}

	/**
	 * One counter can be shared by several preferences to see how many saves await a reply; the
	 * methods are synchronized so the count stays consistent, and going below zero throws.
	 */
	protected class ResponseCounter
	{
		private int count = 0;

		private synchronized void up() { ++count; }
		private synchronized void down()
		{
			if (--count < 0)
				throw new IllegalStateException("ResponseCounter: underflow");
		}
		protected final synchronized int get() { return count; }
	}

	protected abstract class Preference
	{
		protected final String key;
		/**
		 * Shared cache of last-known server values; written by setInitialValue and, after an
		 * acknowledgement, by updateFromPendingSingle.
		 */
		protected final Map<String, Object> serverPropertyValues;
		protected final boolean debug;

		private final ResponseCounter counter;
		private final KaliEventServerResponder listener;
		/**
		 * May contain this preference itself; the equals checks in the loops skip it so it is
		 * handled exactly once, last.
		 */
		private final List<Preference> codependents = new ArrayList<>();
		/**
		 * View value captured when a save is sent, and committed to the cache only when the server
		 * acknowledges.
		 */
		private Object pendingValue;
		private Runnable pendingRunnable;
		private boolean outstanding;
		private boolean loaded = false;

		protected abstract Class<?> getDatumClass();
		protected abstract Object getViewValue();
		protected abstract Object getDefaultValue();
		protected Object getServerValue() { return serverPropertyValues.get(key); }

		protected Preference(final String key, Map<String, Object> serverPropertyValues,
				final ResponseCounter counter, final String errorTitle, final String errorStatus, boolean debug)
		{
			this.key = key;
			this.serverPropertyValues = serverPropertyValues;
			this.counter = counter;
			this.debug = debug;
			// Runs on each reply: it first decrements the counter and unfreezes the view, then
			// commits or reports. On a refusal the cache keeps the old value, so isChanged still
			// reports the change.
			this.listener = (r) -> {
				boolean okay = r.isOk();
				if (debug)
					System.err.println("Got " + (okay ? "ACK" : "NAK") + " from server");
				down();
				if (okay)
					updateFromPending();
				else {
					Window w = SwingUtilities.windowForComponent(ServerSettingsPane.this);
					final String error = r.getValue().toString();
					presentError(w, errorStatus, error, errorTitle);
				}
			};
		}

		/**
		 * With no window, or a hidden one, the error goes to the log instead of a dialog.
		 */
		protected void presentError(Window w, String status, String error, String title)
		{
			if (w == null || !w.isVisible()) {
				if (debug)
					System.err.println("Error: " + error);
				CDebug.error(getClass().getSimpleName(), error);
			}
			else
				OptionDialogFactory.showMessageDialog(w, status, error, title, JOptionPane.ERROR_MESSAGE);
		}

		/**
		 * The class must match getDatumClass exactly; for example, a String given to a
		 * BooleanPreference throws IllegalArgumentException.
		 */
		protected void setInitialValue(Object v)
		{
			Objects.requireNonNull(v, "Initial value for preference \"" + key + "\" may not be null");
			if (!v.getClass().equals(getDatumClass()))
				throw new IllegalArgumentException("Received initial value for preference \"" + key +
						"\" of class \"" + v.getClass().getSimpleName() + "\" - expected value of class \"" +
						getDatumClass().getSimpleName() + "\"");
			serverPropertyValues.put(key, v);
		}

		/**
		 * Marks the preference loaded, which isChanged requires. A missing key falls back to
		 * getDefaultValue, and a present one passes through convertToModelType.
		 */
		protected final void loadInitialValue(Map<String, Object> map)
		{
			Object value = map.containsKey(key) ? convertToModelType(map.get(key)) : getDefaultValue();
			loaded = true;
			setInitialValue(value);
		}

		protected Object convertToModelType(Object v) { return v; }

		private void updateFromPendingSingle()
		{
			Object v = pendingValue;
			pendingValue = null;
			serverPropertyValues.put(key, v);
		}

		/**
		 * Takes and clears the runnable before committing, so a later save may register a new one.
		 * The runnable is queued on the event thread after the codependents and this preference
		 * have updated the cache.
		 */
		private void updateFromPending()
		{
			Runnable r = pendingRunnable;
			if (r != null)
				pendingRunnable = null;
			for (Preference c : codependents) {
				if (!equals(c))
					c.updateFromPendingSingle();
			}
			updateFromPendingSingle();
			if (r != null)
				SwingUtilities.invokeLater(r);
		}

		/**
		 * Before loadInitialValue this is always false, so nothing is sent.
		 */
		private boolean isChanged()
		{
			boolean result = loaded && !Objects.equals(getServerValue(), getViewValue());
			if (debug && result)
				System.err.println("Preference with \"" + key + "\" is changed: serverValue: \"" + getServerValue() + "\", viewValue: \"" + getViewValue() + "\"");
			return result;
		}

		public final void setCodependents(Preference... c) { codependents.addAll(Arrays.asList(c)); }

		protected final String getEscapedViewValue() { return escape(getViewValue()); }

		/**
		 * Returns whether a pref element was appended; force skips the change check.
		 */
		protected final boolean append(StringBuilder b, boolean force)
		{
			if (!force && !isChanged())
				return false;
			b.append("<pref key='").append(key).append("'>").append(getEscapedViewValue()).append("</pref>");
			return true;
		}

		/**
		 * An empty result tells saveToServer there is nothing to send.
		 */
		private String getSingletonSetting(boolean force)
		{
			if (!force && !isChanged())
				return "";
			StringBuilder b = new StringBuilder("<preflist>");
			append(b, force);
			return b.append("</preflist>").toString();
		}

		protected String getSingletonSetting() { return getSingletonSetting(false); }

		// Codependent preferences are always sent together, regardless of whether they changed
		private String getSetting()
		{
			boolean force = true;
			StringBuilder b = new StringBuilder("<preflist>");
			// Codependents are written first and this preference last.
			for (Preference c : codependents) {
				if (!equals(c))
					c.append(b, true);
			}
			append(b, true);
			return b.append("</preflist>").toString();
		}

		/**
		 * Codependents switch the payload from the changed-only form to the forced form.
		 */
		private String getXML()
		{
			if (codependents.isEmpty()) {
				if (debug)
					System.err.println("Preference \"" + key + "\": get singleton setting");
				return getSingletonSetting();
			}
			if (debug)
				System.err.println("Preference \"" + key + "\": get general setting");
			return getSetting();
		}

		private void setPendingValue() { pendingValue = getViewValue(); }

		private void setPendingValues()
		{
			for (final Preference p : codependents) {
				if (!equals(p))
					p.setPendingValue();
			}
			setPendingValue();
		}

		protected void freezeView() {}

		protected void unfreezeView() {}

		private void down()
		{
			if (counter != null)
				counter.down();
			unfreezeView();
			outstanding = false;
		}

		private void up()
		{
			outstanding = true;
			freezeView();
			if (counter != null)
				counter.up();
		}

		protected final boolean isOutstanding() { return outstanding; }

		/**
		 * The order matters: the XML is built and the pending values are captured before sending,
		 * so the ACK commits what was sent. Registering a second runnable while one is pending
		 * throws, but a call without a runnable leaves the pending one in place. Nothing here
		 * checks isOutstanding before sending again.
		 */
		public final void saveToServer(Runnable runnable)
		{
			final String xml = getXML();
			if (xml == null || xml.isEmpty())
				return;
			setPendingValues();
			if (debug)
				System.err.println("Sending to server: " + xml);
			if (runnable != null) {
				if (pendingRunnable != null)
					throw new IllegalStateException("Pending \"Runnable\" contention for property \"" + key + "\"");
				pendingRunnable = runnable;
			}
			up();
			connection.setProperty(key, xml, listener);
		}

		public final void saveToServer() { saveToServer(null); }

		@SuppressWarnings("unchecked")
		protected final Class<? extends ServerSettingsPane> getParentClass() { return (Class<? extends ServerSettingsPane>)ServerSettingsPane.this.getClass(); }

		/**
		 * Equality is by key and the concrete pane class, so separate objects for the same key in
		 * the same pane class are equal; this is what the codependent loops rely on to skip self.
		 */
		@Override
		public final boolean equals(Object object)
		{
			if (object == this)
				return true;
			if (!(object instanceof Preference))
				return false;
			Preference that = (Preference)object;
			return Objects.equals(that.key, key) && Objects.equals(that.getParentClass(), getParentClass());
		}

		@Override
		public final int hashCode() { return Objects.hashCode(key) + Objects.hashCode(getParentClass()); }
	}

	protected abstract class BooleanPreference extends Preference
	{
		protected BooleanPreference(String key, Map<String, Object> serverPropertyValues,
				ResponseCounter counter, String errorTitle, String errorStatus, boolean debug)
		{
			super(key, serverPropertyValues, counter, errorTitle, errorStatus, debug);
		}

		@Override
		protected abstract Boolean getViewValue();

		/**
		 * A missing value yields the default, a Boolean passes through, and anything else is
		 * trimmed and parsed. For example, " true " gives true.
		 */
		@Override
		protected final Boolean getServerValue()
		{
			Object object = super.getServerValue();
			if (object == null)
				return getDefaultValue();
			if (object instanceof Boolean)
				return (Boolean)object;
			return Boolean.valueOf(object.toString().trim());
		}

		@Override protected final Class<?> getDatumClass() { return Boolean.class; }
		/**
		 * Unlike getServerValue, the text is not trimmed, so " true" converts to false; null
		 * yields the default.
		 */
		@Override protected final Boolean convertToModelType(Object v) { return objectToBoolean(v, getDefaultValue()); }
		@Override protected Boolean getDefaultValue() { return false; }
	}

	/**
	 * Only a case-insensitive "true" gives true; any other non-null value gives false.
	 */
	protected static final boolean objectToBoolean(Object value, boolean defaultValue)
	{
		return value != null ? Boolean.valueOf(value.toString()) : defaultValue;
	}

	/**
	 * Non-null values are trimmed; null returns the given default untouched.
	 */
	protected static final String objectToString(Object value, String defaultValue)
	{
		return value != null ? value.toString().trim() : defaultValue;
	}
}
