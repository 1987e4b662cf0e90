/*
 * Edits the device timeout, ignore-outages and threshold values of a map, or of chosen vertices on
 * it, over a server connection, with a checkbox that switches between custom values and the server
 * defaults. getAttributes sends twelve asynchronous reads, and getDefaults sends one wildcard
 * preference read. Each reply listener stores its result and releases a slot in a shared
 * NonBlockingSemaphore, and whichever listener empties it runs the pane itself as the follow-up
 * Runnable. On save, setAttributes fills a fresh semaphore with twelve slots, and
 * setAttributesImpl releases one per field by sending a changed value or skipping it.
 * SetAttributeListener gathers failed replies into a single dialog once every slot is released.
 * refresh must run once before applyChanges sends anything.
 */
package com.dalteren.intermapper.prefs.map;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.MigLayoutRow;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.AbstractDeviceThresholdPane;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.AttributeValue;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.util.NonBlockingSemaphore;

import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Pane for editing the device thresholds of a map or its vertices, with an option
 * to fall back to the server defaults.
 */
public class DeviceThresholdPane extends AbstractDeviceThresholdPane implements ItemListener {
	/**
	 * Server-side attribute names. The thresholds and defaults maps key the same values by shorter
	 * names such as "device.down"; only timeout and ignoreoutages use one name for both.
	 */
	private static final String DEVICE_DOWN_ATTR = "device.threshold.down";
	private static final String DEVICE_CRITICAL_ATTR = "device.threshold.critical";
	private static final String DEVICE_ALARM_ATTR = "device.threshold.alarm";
	private static final String DEVICE_WARNING_ATTR = "device.threshold.warning";
	private static final String PKTLOSS_CRITICAL_ATTR = "pktloss.threshold.critical";
	private static final String PKTLOSS_ALARM_ATTR = "pktloss.threshold.alarm";
	private static final String PKTLOSS_WARNING_ATTR = "pktloss.threshold.warning";
	private static final String RTT_CRITICAL_ATTR = "rtt.threshold.critical";
	private static final String RTT_ALARM_ATTR = "rtt.threshold.alarm";
	private static final String RTT_WARNING_ATTR = "rtt.threshold.warning";

	/**
	 * Its selection mirrors usingDefaults() in both directions, through setUsingDefaults and
	 * itemStateChanged.
	 */
	protected final JCheckBox useDefaults = new JCheckBox(GUIResources.getText("button", "Use Server defaults"), false);
	/**
	 * Passed with every attribute read and write, and to isDetectionMap.
	 */
	protected final Object mapID;

	private final IMConnection connection;
	/**
	 * Set once by the first refresh(); until then applyChanges sends nothing.
	 */
	protected boolean initialized = false;


	/**
	 * This constructor takes the entire map.
	 */
	public DeviceThresholdPane(final Map m)
	{
		// An empty vertex list targets the whole map.
		this(m, Collections.EMPTY_LIST);
	}

	/**
	 * This constructor takes the map and the vertices to edit.
	 */
	public DeviceThresholdPane(final Map m, final Iterable<?> vertexList)
	{
		this(m.getServer(), m.getID(), vertexList);
	}
	public DeviceThresholdPane(final IMConnection conn, final Object mID, final Iterable<?> vertexList)
	{
		// Indents the rows under the defaults checkbox.
		this(conn, mID, vertexList, true);
	}

	/**
	 * Is this type of threshold appropriate to the map, i.e., this is not a detection map?
	 */
	public final boolean isAppropriateToMap()
	{
		// The connection is asked on every call; the answer is not cached.
		return !connection.isDetectionMap(mapID);
	}


	public DeviceThresholdPane(final IMConnection conn, final Object mID, final Iterable<?> vertexList,
							   final boolean indentAfterCheckbox)
	{
		super(vertexList, false);

		mapID = mID;
		connection = conn;

		// Position at which the defaults checkbox is inserted: one past whichever of instructions
		// or ignoreOutages is found later. For example, instructions at 0 and ignoreOutages at 3
		// give 4. If neither is a child, it stays 0 and the checkbox goes first.
		int defaultCheckBoxIndex = 0;
		{
			boolean foundInstructions = false;
			boolean foundIgnoreOutages = false;
			// Stops once both are found, or at the end of the children when one is missing.
			for (int i = 0; (!foundInstructions) || (!foundIgnoreOutages); i++)
			{
				if (i >= getComponentCount())
				{
					break;
				}
				final Component c = getComponent(i);
				if (c == instructions)
				{
					foundInstructions = true;
					defaultCheckBoxIndex = i + 1;
				}
				else if (c == ignoreOutages)
				{
					foundIgnoreOutages = true;
					defaultCheckBoxIndex = i + 1;
				}
			}
		}

		// At index 0 nothing precedes the checkbox, so it takes "wrap" to end its own row;
		// otherwise "newline" starts a fresh row after the preceding component.
		add(useDefaults, (defaultCheckBoxIndex > 0 ? "newline" : "wrap") + ", span, alignx leading, growy 0", defaultCheckBoxIndex);
		{
			// Adds a paragraph gap after the checkbox row, inserted at the front of
			// rowConstraints.
			final MigLayoutRow rowGapInfo = new MigLayoutRow("[]para");
			rowGapInfo.addComponent(useDefaults);
			rowConstraints.add(0, rowGapInfo); // after gap
			final LayoutManager layout = getLayout();
			// Only a MigLayout with indenting requested is changed. Heading labels move in one
			// paragraph gap and value rows two, and the row constraints are rewritten so the new
			// gap is applied.
			if (layout instanceof MigLayout && indentAfterCheckbox)
			{
				final MigLayout migLayout = (MigLayout) layout;
				migLayout.setComponentConstraints(downThresholdLabel,
												  "gapbefore para, newline, alignx leading, span, growx");
				migLayout.setComponentConstraints(timeoutLabel,
												  "newline, gapbefore para*2, span 2, alignx trailing");
				migLayout.setComponentConstraints(downLabel,
												  "newline, gapbefore para*2, span 2, alignx trailing");
				migLayout.setComponentConstraints(threshLabel,
												  "gapbefore para, newline, alignx leading, span, growx");
				migLayout.setComponentConstraints(errorsLabel, "newline, gapbefore para*2, alignx trailing");
				migLayout.setComponentConstraints(pktlossLabel, "newline, gapbefore para*2, alignx trailing");
				migLayout.setComponentConstraints(rttLabel, "newline, gapbefore para*2, alignx trailing");
				migLayout.setRowConstraints(MigLayoutRow.getRowConstraintsAsString(rowConstraints));
			}
		}
		// The listener is attached before setSelected. If that call changes the box, the resulting
		// itemStateChanged reaches setUsingDefaults with the current value and stops at its
		// equality check.
		useDefaults.addItemListener(this);
		useDefaults.setSelected(usingDefaults());
		useDefaults.setToolTipText(GUIResources.getText("tooltip", "Clear to use custom thresholds"));
	}


	public DeviceThresholdPane(final Map m, final String header)
	{
		// Whole map with no extra indent, and the header text replaces the instructions.
		this(m.getServer(), m.getID(), Collections.EMPTY_LIST, false);
		this.getInstructionsPane().setText(header);
		this.getInstructionsPane().updateUI();
	}


	@Override
	public final void hideAllControls()
	{
		// The checkbox belongs to this class, so it is hidden here before the inherited controls.
		useDefaults.setVisible(false);
		super.hideAllControls();
	}

	@Override
	public final String getName()
	{
		// Fixed identifier, the same for every instance.
		return "device_threshold";
	}


	@Override
	public void applyChanges()
	{
		// A pane never shown (refresh() never ran) holds no read values, so sends none.
		if (initialized)
		{
			// Passes the current defaults choice along with the edited values.
			applySettings(usingDefaults());
		}
	}


	@Override
	public void refresh()
	{
		// Only the first call starts loading, so later refreshes neither reread the server nor
		// discard edits.
		if (!initialized)
		{
			startInitialization();
			initialized = true;
		}
	}

	public final JCheckBox getDefaultsControl()
	{
		return useDefaults;
	}

	public final LabelPane getInstructionsPane()
	{
		return instructions;
	}

	@Override
	public final void setUsingDefaults(final boolean b)
	{
		// This guard ends the loop in which setSelected fires itemStateChanged, which calls back
		// here with an equal value.
		if (b != usingDefaults())
		{
			super.setUsingDefaults(b);
			useDefaults.setSelected(usingDefaults());
		}
	}

	@Override
	protected void setSupported(final boolean b)
	{
		if (b != isSupported())
		{
			super.setSupported(b);
			// The checkbox shows only when thresholds are supported and a separate, non-null,
			// non-empty defaults map exists. The identity comparison hides it when defaults and
			// thresholds are one object.
			useDefaults.setVisible(isSupported() && (defaults != thresholds) && (defaults != null) && (!defaults.isEmpty()));
		}
	}


	@Override
	public final void itemStateChanged(final ItemEvent evt)
	{
		if (evt.getSource() == useDefaults)
		{
			setUsingDefaults(useDefaults.isSelected());
		}
	}



	/*********** Abstract AbstractDeviceThresholdPane implementation **************/
	@Override
	protected final IMConnection getConnection()
	{
		return connection;
	}


	@Override
	protected void initialize()
	{
		super.initialize();
		// Rechecked after loading, because the defaults map may only now be filled.
		useDefaults.setVisible(isSupported() && (defaults != thresholds) && (defaults != null) && (!defaults.isEmpty()));
	}

	@Override
	protected final void getAttributes(final java.util.Map<Object, Integer> thresholdMap, final Iterable<?> vertexList,
									   final NonBlockingSemaphore sema, final IMConnection server)
	{
		// Twelve slots, one per getAttribute call below, each released once by its listener.
		// Adding or removing a call without changing this count stops the semaphore from clearing
		// at the right time.
		sema.increment(12);
		// timeout and ignoreoutages are stored under their attribute names; the rest use the
		// shortened keys.
		server.getAttribute(mapID, vertexList, "timeout", createGetListener("timeout", thresholdMap, sema));
		server.getAttribute(mapID, vertexList, "ignoreoutages", createGetListener("ignoreoutages", thresholdMap, sema));
		server.getAttribute(mapID, vertexList, DEVICE_DOWN_ATTR, createGetListener("device.down", thresholdMap, sema));
		server.getAttribute(mapID, vertexList, DEVICE_CRITICAL_ATTR, createGetListener("device.critical", thresholdMap,
																					   sema));
		server.getAttribute(mapID, vertexList, DEVICE_ALARM_ATTR, createGetListener("device.alarm", thresholdMap, sema));
		server.getAttribute(mapID, vertexList, DEVICE_WARNING_ATTR, createGetListener("device.warning", thresholdMap,
																					  sema));
		server.getAttribute(mapID, vertexList, PKTLOSS_CRITICAL_ATTR, createGetListener("pktloss.critical",
																						thresholdMap, sema));
		server.getAttribute(mapID, vertexList, PKTLOSS_ALARM_ATTR, createGetListener("pktloss.alarm", thresholdMap,
																					 sema));
		server.getAttribute(mapID, vertexList, PKTLOSS_WARNING_ATTR, createGetListener("pktloss.warning", thresholdMap,
																					   sema));
		server.getAttribute(mapID, vertexList, RTT_CRITICAL_ATTR, createGetListener("rtt.critical", thresholdMap, sema));
		server.getAttribute(mapID, vertexList, RTT_ALARM_ATTR, createGetListener("rtt.alarm", thresholdMap, sema));
		server.getAttribute(mapID, vertexList, RTT_WARNING_ATTR, createGetListener("rtt.warning", thresholdMap, sema));
	}


	@Override
	protected void getDefaults(final java.util.Map<Object, Integer> thresholdMap, final Iterable<?> vertexList,
							   final NonBlockingSemaphore sema, final IMConnection server)
	{
		// One slot for the single wildcard preference request.
		sema.increment();
		// The pane is the runner, started on the Swing thread once the last pending read releases
		// the semaphore.
		server.getProperty("pref.threshold.*", new GetPreferenceListener(thresholdMap, sema, this), false);
	}

	@Override
	protected final void setAttributes(final java.util.Map<String, String> values,
									   final java.util.Map<String, Boolean> fieldVisible, final String vertexList,
									   final boolean resetToDefaults, final IMConnection connection, final Runnable enabler)
	{
		final NonBlockingSemaphore sema = new NonBlockingSemaphore();
		// Twelve slots, one per field in setAttributesImpl, each of which either sends a value or
		// releases its slot directly.
		sema.increment(12);
		// The set listener registers its error report with waitUntilClear when it is built, before
		// the enabler below is registered.
		final KaliEventListener setListener = createSetListener(sema);
		setAttributesImpl(values, fieldVisible, vertexList, resetToDefaults, connection, sema, setListener);
		sema.waitUntilClear(enabler);
	}

	private void setAttributesImpl(final java.util.Map<String, String> values,
								   final java.util.Map<String, Boolean> fieldVisible, final String vertexList,
								   final boolean resetToDefaults, final IMConnection connection,
								   final NonBlockingSemaphore sema, final KaliEventListener setListener)
	{
		// Each field either sends its value or releases its slot in the semaphore.
		String value = values.get("timeout");
		// Sent only when the field is marked visible and has a non-empty value.
		// Boolean.TRUE.equals treats a missing flag as hidden.
		if (Boolean.TRUE.equals(fieldVisible.get("timeout")) && (value != null) && (value.length() > 0))
		{
			// On reset, timeout takes the server default, or 3 when none is known, rather than the
			// -1 the threshold fields send.
			if (resetToDefaults)
			{
				final Object defaultValue = defaults.get("timeout");
				if (defaultValue == null)
				{
					value = String.valueOf(3); // fallback when no default is known
				}
				else
				{
					value = defaultValue.toString();
				}
			}
			setAttribute("timeout", "timeout", value, vertexList, setListener, sema);
		}
		else
		{
			sema.decrement();
		}

		value = values.get("ignoreoutages");
		// Without an ignoreOutages control the slot is released unsent. This field is never reset
		// to a default.
		if (ignoreOutages == null)
		{
			sema.decrement();
		}
		else if (Boolean.TRUE.equals(fieldVisible.get("ignoreoutages")) && (value != null) && (value.length() > 0))
		{
			setAttribute("ignoreoutages", "ignoreoutages", value, vertexList, setListener, sema);
		}
		else
		{
			sema.decrement();
		}

		value = values.get("device.down");
		if (Boolean.TRUE.equals(fieldVisible.get("device.down")) && (value != null) && (value.length() > 0))
		{
			if (resetToDefaults)
			{
				// On reset, every threshold field sends -1 in place of the edited value.
				value = "-1";
			}
			setAttribute("device.down", DEVICE_DOWN_ATTR, value, vertexList, setListener, sema);
		}
		else
		{
			sema.decrement();
		}

		value = values.get("device.critical");
		if (Boolean.TRUE.equals(fieldVisible.get("device.critical")) && (value != null) && (value.length() > 0))
		{
			if (resetToDefaults)
			{
				value = "-1";
			}
			setAttribute("device.critical", DEVICE_CRITICAL_ATTR, value, vertexList, setListener, sema);
		}
		else
		{
			sema.decrement();
		}

		value = values.get("device.alarm");
		if (Boolean.TRUE.equals(fieldVisible.get("device.alarm")) && (value != null) && (value.length() > 0))
		{
			if (resetToDefaults)
			{
				value = "-1";
			}
			setAttribute("device.alarm", DEVICE_ALARM_ATTR, value, vertexList, setListener, sema);
		}
		else
		{
			sema.decrement();
		}

		value = values.get("device.warning");
		if (Boolean.TRUE.equals(fieldVisible.get("device.warning")) && (value != null) && (value.length() > 0))
		{
			if (resetToDefaults)
			{
				value = "-1";
			}
			setAttribute("device.warning", DEVICE_WARNING_ATTR, value, vertexList, setListener, sema);
		}
		else
		{
			sema.decrement();
		}

		value = values.get("pktloss.critical");
		if (Boolean.TRUE.equals(fieldVisible.get("pktloss.critical")) && (value != null) && (value.length() > 0))
		{
			if (resetToDefaults)
			{
				value = "-1";
			}
			setAttribute("pktloss.critical", PKTLOSS_CRITICAL_ATTR, value, vertexList, setListener, sema);
		}
		else
		{
			sema.decrement();
		}

		value = values.get("pktloss.alarm");
		if (Boolean.TRUE.equals(fieldVisible.get("pktloss.alarm")) && (value != null) && (value.length() > 0))
		{
			if (resetToDefaults)
			{
				value = "-1";
			}
			setAttribute("pktloss.alarm", PKTLOSS_ALARM_ATTR, value, vertexList, setListener, sema);
		}
		else
		{
			sema.decrement();
		}

		value = values.get("pktloss.warning");
		if (Boolean.TRUE.equals(fieldVisible.get("pktloss.warning")) && (value != null) && (value.length() > 0))
		{
			if (resetToDefaults)
			{
				value = "-1";
			}
			setAttribute("pktloss.warning", PKTLOSS_WARNING_ATTR, value, vertexList, setListener, sema);
		}
		else
		{
			sema.decrement();
		}

		value = values.get("rtt.critical");
		if (Boolean.TRUE.equals(fieldVisible.get("rtt.critical")) && (value != null) && (value.length() > 0))
		{
			if (resetToDefaults)
			{
				value = "-1";
			}
			setAttribute("rtt.critical", RTT_CRITICAL_ATTR, value, vertexList, setListener, sema);
		}
		else
		{
			sema.decrement();
		}

		value = values.get("rtt.alarm");
		if (Boolean.TRUE.equals(fieldVisible.get("rtt.alarm")) && (value != null) && (value.length() > 0))
		{
			if (resetToDefaults)
			{
				value = "-1";
			}
			setAttribute("rtt.alarm", RTT_ALARM_ATTR, value, vertexList, setListener, sema);
		}
		else
		{
			sema.decrement();
		}

		value = values.get("rtt.warning");
		if (Boolean.TRUE.equals(fieldVisible.get("rtt.warning")) && (value != null) && (value.length() > 0))
		{
			if (resetToDefaults)
			{
				value = "-1";
			}
			setAttribute("rtt.warning", RTT_WARNING_ATTR, value, vertexList, setListener, sema);
		}
		else
		{
			sema.decrement();
		}
	}

	/**
	 * Returns without sending when the stored value has the same text. For example, stored 80 and
	 * "80" match and release the slot here, while "080" does not match and is sent.
	 */
	private void setAttribute(final Object key, final String attribute, final String value,
							  final Object vertexList, final KaliEventListener setListener,
							  final NonBlockingSemaphore sema)
	{
		// Only send values that differ from the current ones.
		final Integer originalValue;
		if (thresholds != null)
		{
			originalValue = thresholds.get(key);
		}
		else
		{
			originalValue = null;
		}
		if ((originalValue != null) && String.valueOf(originalValue).equals(String.valueOf(value)))
		{
			sema.decrement();
		}
		else
		{
			// The set listener releases the slot when the reply arrives, so each field releases
			// exactly one slot on either path.
			connection.setAttribute(mapID, vertexList, attribute, value, setListener);
			int intValue = CONFLICTING_VALUES;
			try
			{
				intValue = Integer.parseInt(value);
			}
			catch (NumberFormatException nan)
			{
				intValue = CONFLICTING_VALUES;
			}
			// Records what was sent, or CONFLICTING_VALUES for non-numeric text, so the next apply
			// compares against it.
			thresholds.put(key, intValue);
		}
	}


	/*********** end of Abstract AbstractDeviceThresholdPane implementation **************/


	private KaliEventListener createGetListener(final String key, final java.util.Map<Object, Integer> thresholdMap,
												final NonBlockingSemaphore sema)
	{
		return new GetAttributeListener(key, thresholdMap, this, sema);
	}

	private KaliEventListener createSetListener(final NonBlockingSemaphore sema)
	{
		// The dialog parent is this pane's window, or null when the pane is not inside one.
		return new SetAttributeListener(SwingUtilities.windowForComponent(this), sema);
	}

	/**
	 * Reads one attribute across all targeted vertices and merges the results into one integer in
	 * the shared map.
	 */
	private static class GetAttributeListener implements KaliEventResponder, Runnable
	{
		private final Object attribute;
		private final NonBlockingSemaphore semaphore;
		private final Runnable runner;
		private final java.util.Map<Object, Integer> thresholdMap;
		private String text;

		private GetAttributeListener(final Object key, final java.util.Map<Object, Integer> m, final Runnable r,
									 final NonBlockingSemaphore sema)
		{
			attribute = key;
			semaphore = sema;
			runner = r;
			thresholdMap = m;
		}

		@Override
		public final void handleKaliResponse(final KaliResponse evt)
		{
			final int error = evt.getResponseCode();
			if (error == KaliResponse.OK)
			{
				// All vertex values equal give that value: "5","5" gives "5". Any difference gives
				// "": "5","7" gives "". An empty or null list, or a failed reply, leaves text
				// null.
				final List<?> values = (List) evt.getValue();
				String status = null;
				if (values != null)
				{
					final Iterator<?> itr = values.iterator();
					while (itr.hasNext())
					{
						final AttributeValue value = (AttributeValue) itr.next();
						final String statusString = (String) value.getValue();
						if (status == null)
						{
							status = statusString;
						}
						else if (!status.equals(statusString))
						{
							status = "";
							break;
						}
					}
				}
				text = status;
			}
			else
			{ text = null; }
			// The map update and slot release happen on the Swing thread.
			SwingUtilities.invokeLater(this);
		}


		@Override
		public final void run()
		{
			// Null text leaves the map entry untouched but still releases the slot below.
			if (text != null)
			{
				if (text.length() == 0)
				{
					// The empty string marks vertices that disagree.
					thresholdMap.put(attribute, CONFLICTING_VALUES);
				}
				else
				{
					try
					{
						thresholdMap.put(attribute, Integer.valueOf(text));
					}
					catch (NumberFormatException err)
					{
						// Values that are not integers are read as booleans: "true" gives 1, "false"
						// gives 0, and anything else is taken as conflicting.
						thresholdMap.put(attribute, (Boolean.valueOf(text)).booleanValue() ? 1 :
														"false".equalsIgnoreCase(text) ? 0 : CONFLICTING_VALUES);
					}
				}
			}
			final boolean run;
			// The decrement and the clear check happen together, so only the listener that empties
			// the semaphore runs the runner, and only once.
			synchronized (semaphore)
			{
				semaphore.decrement();
				run = semaphore.isClear();
			}
			if (run)
			{
				runner.run();
			}
		}
	}

	// Provide feedback if an error occurs when editing thresholds.
	private static class SetAttributeListener implements KaliEventResponder, Runnable
	{
		private final NonBlockingSemaphore semaphore;
		/**
		 * Values carried by failed replies, in arrival order.
		 */
		private final List<Object> errors = new LinkedList<>();
		private final Window win;

		private SetAttributeListener(final Window w, final NonBlockingSemaphore sema)
		{
			win = w;
			semaphore = sema;
			// Registered at construction, so run fires once every slot, sent or skipped, has been
			// released.
			semaphore.waitUntilClear(this);
		}

		@Override
		public final void handleKaliResponse(final KaliResponse evt)
		{
			// Counts every reply, successful or not, toward clearing the semaphore.
			synchronized (semaphore)
			{
				semaphore.decrement();
				if (evt.getResponseCode() != KaliResponse.OK)
				{
					errors.add(evt.getValue());
				}
			}
		}

		@Override
		public final void run()
		{
			// Takes the first non-null error, then appends each later non-null error that differs
			// from the last one added, with newlines between. For example, "a","a","b" gives
			// "a\nb", while "a","b","a" gives "a\nb\na". With no errors, errMsg stays null and no
			// dialog is shown.
			String errMsg = null;
			final Iterator<Object> itr = errors.iterator();
			while (itr.hasNext() && (errMsg == null))
			{
				errMsg = (String) itr.next();
			}
			// A single error is used as is; the builder runs only when more remain.
			if (itr.hasNext())
			{
				final StringBuilder errorStr = new StringBuilder(128);
				if (errMsg != null)
				{
					errorStr.append(errMsg);
				}
				while (itr.hasNext())
				{
					final String err = (String) itr.next();
					if ((err != null) && ((errMsg == null) || (!errMsg.equals(err))))
					{
						errorStr.append('\n').append(err);
						errMsg = err;
					}
				}
				errMsg = new String(errorStr);
			}
			if (errMsg != null)
			{
				OptionDialogFactory.showMessageDialogLater(win,
														   GUIResources.getText("errors",
																				"Unable to set device thresholds."),
														   errMsg, GUIResources.getText("errors",
																						"Set Threshold Failed"),
														   0);
			}
		}
	}


	// The response will be a map that we need to query the pieces, not a pref.threshold.* !!!
	private static class GetPreferenceListener implements KaliEventResponder
	{
		private final Runnable runner;
		private final java.util.Map<Object, Integer> thresholdMap;
		private final NonBlockingSemaphore semaphore;

		private GetPreferenceListener(final java.util.Map<Object, Integer> m, final NonBlockingSemaphore sema,
									  final Runnable r)
		{
			runner = r;
			thresholdMap = m;
			semaphore = sema;
		}

		@Override
		public final void handleKaliResponse(final KaliResponse evt)
		{
			// Cleared first, so a failed or empty reply leaves no defaults, which hides the
			// defaults checkbox.
			thresholdMap.clear();
			final int error = evt.getResponseCode();
			if (error == KaliResponse.OK)
			{
				// Each "pref.threshold.X" entry is stored under key X. Values that are not
				// integers are logged and skipped.
				final java.util.Map<?, ?> prefs = (java.util.Map) evt.getValue();
				if ((prefs != null) && (!prefs.isEmpty()))
				{
					Object value;
					value = prefs.get("pref.threshold.device.down");
					if (value != null)
					{
						try
						{
							thresholdMap.put("device.down", Integer.valueOf((String) value));
						}
						catch (NumberFormatException err)
						{
							CDebug.warn("DeviceThresholdPane",
										"Illegal threshold value: pref.threshold.device.down = " + value);
						}
					}
					value = prefs.get("pref.threshold.device.critical");
					if (value != null)
					{
						try
						{
							thresholdMap.put("device.critical", Integer.valueOf((String) value));
						}
						catch (NumberFormatException err)
						{
							CDebug.warn("DeviceThresholdPane",
										"Illegal threshold value: pref.threshold.device.critical = " +
										value);
						}
					}
					value = prefs.get("pref.threshold.device.alarm");
					if (value != null)
					{
						try
						{
							thresholdMap.put("device.alarm", Integer.valueOf((String) value));
						}
						catch (NumberFormatException err)
						{
							CDebug.warn("DeviceThresholdPane",
										"Illegal threshold value: pref.threshold.device.alarm = " + value);
						}
					}
					value = prefs.get("pref.threshold.device.warning");
					if (value != null)
					{
						try
						{
							thresholdMap.put("device.warning", Integer.valueOf((String) value));
						}
						catch (NumberFormatException err)
						{
							CDebug.warn("DeviceThresholdPane",
										"Illegal threshold value: pref.threshold.device.warning = " + value);
						}
					}
					value = prefs.get("pref.threshold.pktloss.critical");
					if (value != null)
					{
						try
						{
							thresholdMap.put("pktloss.critical", Integer.valueOf((String) value));
						}
						catch (NumberFormatException err)
						{
							CDebug
									.warn("DeviceThresholdPane",
										  "Illegal threshold value: pref.threshold.pktloss.critical = " +
										  value);
						}
					}
					value = prefs.get("pref.threshold.pktloss.alarm");
					if (value != null)
					{
						try
						{
							thresholdMap.put("pktloss.alarm", Integer.valueOf((String) value));
						}
						catch (NumberFormatException err)
						{
							CDebug.warn("DeviceThresholdPane",
										"Illegal threshold value: pref.threshold.pktloss.alarm = " + value);
						}
					}
					value = prefs.get("pref.threshold.pktloss.warning");
					if (value != null)
					{
						try
						{
							thresholdMap.put("pktloss.warning", Integer.valueOf((String) value));
						}
						catch (NumberFormatException err)
						{
							CDebug.warn("DeviceThresholdPane",
										"Illegal threshold value: pref.threshold.pktloss.warning = " + value);
						}
					}
					value = prefs.get("pref.threshold.rtt.critical");
					if (value != null)
					{
						try
						{
							thresholdMap.put("rtt.critical", Integer.valueOf((String) value));
						}
						catch (NumberFormatException err)
						{
							CDebug.warn("DeviceThresholdPane",
										"Illegal threshold value: pref.threshold.rtt.critical = " + value);
						}
					}
					value = prefs.get("pref.threshold.rtt.alarm");
					if (value != null)
					{
						try
						{
							thresholdMap.put("rtt.alarm", Integer.valueOf((String) value));
						}
						catch (NumberFormatException err)
						{
							CDebug.warn("DeviceThresholdPane",
										"Illegal threshold value: pref.threshold.rtt.alarm = " + value);
						}
					}
					value = prefs.get("pref.threshold.rtt.warning");
					if (value != null)
					{
						try
						{
							thresholdMap.put("rtt.warning", Integer.valueOf((String) value));
						}
						catch (NumberFormatException err)
						{
							CDebug.warn("DeviceThresholdPane",
										"Illegal threshold value: pref.threshold.rtt.warning = " + value);
						}
					}
					// device.inherit is read here although no attribute read fetches it.
					value = prefs.get("pref.threshold.device.inherit");
					if (value != null)
					{
						try
						{
							thresholdMap.put("device.inherit", Integer.valueOf((String) value));
						}
						catch (NumberFormatException err)
						{
							CDebug.warn("DeviceThresholdPane",
										"Illegal threshold value: pref.threshold.device.inherit = " + value);
						}
					}
				}
			}
			final boolean run;
			synchronized (semaphore)
			{
				semaphore.decrement();
				run = semaphore.isClear();
			}
			// This listener runs on the connection's callback, so the runner is posted to the
			// Swing thread.
			if (run)
			{
				SwingUtilities.invokeLater(runner);
			}
		}
	}
}
