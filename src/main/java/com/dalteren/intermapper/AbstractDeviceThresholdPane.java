/*
 * Swing preference pane that edits device alert thresholds for a set of vertices, or the
 * server-wide defaults when no vertices are given, and sends the edited values back through a
 * connection. Subclasses supply the connection and the fetch and store calls. startInitialization
 * fills the thresholds and defaults maps through getAttributes and getDefaults. run then calls
 * initialize, which copies those maps into the fields, hides controls whose keys are absent, and
 * sets the supported and using-defaults states. applySettings collects each field's text and
 * visibility and passes them to setAttributes with a callback that restores the enabled state.
 * When the alert-propagation section is shown, a button opens a compatibility dialog once the
 * server version is checked and handleConfig has supplied a configuration.
 */
package com.dalteren.intermapper;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericTextField;
import com.dalteren.gui.swing.IntegerDocument;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.MigLayoutRow;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.prefs.AbstractPreferencePane;
import com.dalteren.util.NonBlockingSemaphore;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

/**
 * run only delegates to initialize, and actionPerformed reacts only to the compatibility-settings
 * button, so these two interfaces tie the pane to a worker or event queue and to its own button.
 */
public abstract class AbstractDeviceThresholdPane extends AbstractPreferencePane implements Runnable, ActionListener {

	/**
	 * Property name fired by setSupported, with the old and new states as Boolean.FALSE and
	 * Boolean.TRUE.
	 */
	public static final String SUPPORTED_PROPERTY = "supported";

	/**
	 * Property name fired by setUsingDefaults whenever the flag actually changes.
	 */
	public static final String USE_DEFAULTS_PROPERTY = "use_defaults";

	/**
	 * Sentinel that marks a key with no single value; initField blanks the field for it, and
	 * initAllFields leaves the timeout spinner unchanged.
	 */
	public static final Integer CONFLICTING_VALUES = Integer.MIN_VALUE;

	/**
	 * Timeout in seconds used when neither map holds one; initialize also treats a timeout equal
	 * to this as a default value.
	 */
	public static final int DEFAULT_TIMEOUT = 3;

	/**
	 * The string keys below index the thresholds and defaults maps and the maps sent to
	 * setAttributes; each key belongs to one control.
	 */
	public static final String DEVICE_DOWN = "device.down";

	public static final String DEVICE_CRITICAL = "device.critical";

	/**
	 * The errors* text fields are stored under the DEVICE_CRITICAL, DEVICE_ALARM and
	 * DEVICE_WARNING keys, not under keys named after errors.
	 */
	public static final String DEVICE_ALARM = "device.alarm";

	public static final String DEVICE_WARNING = "device.warning";

	public static final String PKTLOSS_CRITICAL = "pktloss.critical";

	public static final String PKTLOSS_ALARM = "pktloss.alarm";

	public static final String PKTLOSS_WARNING = "pktloss.warning";

	public static final String RTT_CRITICAL = "rtt.critical";

	public static final String RTT_ALARM = "rtt.alarm";

	public static final String RTT_WARNING = "rtt.warning";

	public static final String TIMEOUT_ATTRIBUTE = "timeout";

	/**
	 * Stored as an Integer in the maps but sent to setAttributes as "true" or "false" from the
	 * checkbox.
	 */
	public static final String IGNORE_OUTAGES = "ignoreoutages";

	/**
	 * In handleConfig this key also supplies the fallback value for the interface-level bequeath
	 * preference when the configuration lacks it.
	 */
	public static final String PROPAGATE_ALERTS = "device.inherit";

	/**
	 * Initial capacity for the per-key hash maps built in startInitialization, getAttributeValues
	 * and getAttributeVisibles.
	 */
	public static final int NUM_KEYS = 12;

	protected static final String DEFAULT_INSTRUCTIONS = GUIResources.getText("label", "Set device thresholds to alert you to network problems.");

	protected final LabelPane instructions = new LabelPane(AbstractDeviceThresholdPane.DEFAULT_INSTRUCTIONS);

	/**
	 * The model allows 0 to 9600 in steps of 1 and starts at DEFAULT_TIMEOUT.
	 */
	protected final JSpinner timeoutSpinner = new JSpinner(new SpinnerNumberModel(AbstractDeviceThresholdPane.DEFAULT_TIMEOUT, 0, 9600, 1));

	/**
	 * The constructor replaces its document with an IntegerDocument limited to 1 through 10.
	 */
	protected final JTextField downField = new GenericTextField(3);

	/**
	 * Null when the pane has no vertices; every use checks for null first.
	 */
	protected final JCheckBox ignoreOutages;

	protected final JTextField pktlossCritical = new GenericTextField(6);

	protected final JTextField pktlossAlarm = new GenericTextField(6);

	protected final JTextField pktlossWarning = new GenericTextField(6);

	protected final JTextField errorsCritical = new GenericTextField(6);

	protected final JTextField errorsAlarm = new GenericTextField(6);

	protected final JTextField errorsWarning = new GenericTextField(6);

	protected final JTextField rttCritical = new GenericTextField(8);

	protected final JTextField rttAlarm = new GenericTextField(8);

	protected final JTextField rttWarning = new GenericTextField(8);

	protected final JLabel downThresholdLabel = createHeader(GUIResources.getText("label", "Down Thresholds"));

	protected final JLabel timeoutLabel = new JLabel(GUIResources.getText("label", "Specify the timeout in seconds (1-9600):"));

	protected final JLabel downLabel = new JLabel(GUIResources.getText("label", "Number of lost packets (1 - 10):"));

	protected final JLabel threshLabel = createHeader(GUIResources.getText("label", "Other Thresholds"));

	protected final JLabel criticalLabel = new JLabel(GUIResources.getText("label", "Critical"));

	protected final JLabel alarmLabel = new JLabel(GUIResources.getText("label", "Alarm"));

	protected final JLabel warnLabel = new JLabel(GUIResources.getText("label", "Warning"));

	protected final JLabel pktlossLabel = new JLabel(GUIResources.getText("label", "Short-term packet loss:"));

	protected final JLabel errorsLabel = new JLabel(GUIResources.getText("label", "Interface SNMP errors:"));

	protected final JLabel rttLabel = new JLabel(GUIResources.getText("label", "Response time:"));

	protected final JLabel pktlossUnitsLabel = new JLabel(GUIResources.getText("label", "of last 100"));

	protected final JLabel errorsUnitsLabel = new JLabel(GUIResources.getText("label", "per minute"));

	protected final JLabel rttUnitsLabel = new JLabel(GUIResources.getText("label", "msec"));

	/**
	 * This label, the button and the annotation are only added to the layout when
	 * showAlertPropagate is true.
	 */
	protected final JLabel childDialogLabel;

	protected final JButton childDialogButton;

	protected final JLabel childDialogAnnotation;

	/**
	 * One MigLayoutRow per layout row, in the order the rows are added; the list is turned into
	 * MigLayout's row constraint string in the constructor and again at the end of initialize.
	 */
	protected final List<MigLayoutRow> rowConstraints = new LinkedList<>();

	/**
	 * Filled by getDefaults; used as the fallback for any key missing from thresholds and as the
	 * sole source in defaultAllFields.
	 */
	protected final java.util.Map<Object, Integer> defaults = new HashMap<>(10);

	/**
	 * startInitialization replaces this map: with a fresh map filled by getAttributes when there
	 * are vertices, otherwise with the defaults map itself. In the second case, the entries that
	 * initAllFields adds also land in defaults.
	 */
	protected java.util.Map<Object, Integer> thresholds = new TreeMap<>();

	/**
	 * Null means the pane edits server defaults; applySettings serializes each element with
	 * toString.
	 */
	private final Iterable<?> vertices;

	protected boolean usingDefaults = false;

	protected boolean supported = true;

	/**
	 * Also serves as isServerSettings and isServerDefaults, so it gates the whole
	 * alert-propagation path.
	 */
	private final boolean showAlertPropagate;

	/**
	 * Non-null exactly when showAlertPropagate is true. It is not added to the pane, so its state
	 * only travels as the PROPAGATE_ALERTS entry in getAttributeValues and getAttributeVisibles.
	 */
	private final JCheckBox alertPropagate;

	public AbstractDeviceThresholdPane(final Iterable<?> vertices, final boolean showAlertPropagate) {
		this.childDialogLabel = createHeader(GUIResources.getText("label", "Compatibility Settings"));
		this.childDialogButton = new JButton(GUIResources.getText("button", "Additional Settings"));
		this.childDialogAnnotation = new JLabel(GUIResources.getText("label", "Device/interface alerting and map status interactions"));
		this.vertices = vertices;
		this.showAlertPropagate = showAlertPropagate;
		// The ignore-outages checkbox exists only when the iterable has at least one element; a
		// null or empty iterable leaves the field null.
		if (vertices != null && vertices.iterator().hasNext()) {
			this.ignoreOutages = new JCheckBox(GUIResources.getText("button", "Ignore outages"));
		} else {
			this.ignoreOutages = null;
		}
		setBackground(GuiUtils.getNormalBackground());
		setOpaque(true);
		this.instructions.setBackground(GuiUtils.getNormalBackground());
		this.timeoutLabel.setLabelFor(this.timeoutSpinner);
		this.downLabel.setLabelFor(this.downField);
		this.downField.setHorizontalAlignment(SwingConstants.TRAILING);
		// One bold font, derived from warnLabel's font, is shared by the three column headers.
		final Font boldFont = this.warnLabel.getFont().deriveFont(Font.BOLD);
		this.warnLabel.setFont(boldFont);
		this.warnLabel.setHorizontalAlignment(SwingConstants.CENTER);
		this.alarmLabel.setFont(boldFont);
		this.alarmLabel.setHorizontalAlignment(SwingConstants.CENTER);
		this.criticalLabel.setFont(boldFont);
		this.criticalLabel.setHorizontalAlignment(SwingConstants.CENTER);
		this.errorsLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		this.errorsWarning.setHorizontalAlignment(SwingConstants.TRAILING);
		this.errorsAlarm.setHorizontalAlignment(SwingConstants.TRAILING);
		this.errorsCritical.setHorizontalAlignment(SwingConstants.TRAILING);
		this.pktlossLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		this.pktlossWarning.setHorizontalAlignment(SwingConstants.TRAILING);
		this.pktlossAlarm.setHorizontalAlignment(SwingConstants.TRAILING);
		this.pktlossCritical.setHorizontalAlignment(SwingConstants.TRAILING);
		this.rttLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		this.rttWarning.setHorizontalAlignment(SwingConstants.TRAILING);
		this.rttAlarm.setHorizontalAlignment(SwingConstants.TRAILING);
		this.rttCritical.setHorizontalAlignment(SwingConstants.TRAILING);
		// These minimums matter later: initField and defaultField compare stored values against
		// getMinimum. For example, a stored down count of 0 is below the minimum of 1, so the
		// default is shown instead.
		this.downField.setDocument(new IntegerDocument(1, 10));
		this.errorsCritical.setDocument(new IntegerDocument(0, 30000));
		this.errorsAlarm.setDocument(new IntegerDocument(0, 30000));
		this.errorsWarning.setDocument(new IntegerDocument(0, 30000));
		this.pktlossCritical.setDocument(new IntegerDocument(0, 100));
		this.pktlossAlarm.setDocument(new IntegerDocument(0, 100));
		this.pktlossWarning.setDocument(new IntegerDocument(0, 100));
		this.rttCritical.setDocument(new IntegerDocument(0, 7200000));
		this.rttAlarm.setDocument(new IntegerDocument(0, 7200000));
		this.rttWarning.setDocument(new IntegerDocument(0, 7200000));
		this.timeoutSpinner.setToolTipText(GUIResources.getText("tooltip", "Set or enter timeout in seconds"));
		this.downField.setToolTipText(GUIResources.getText("tooltip", "Enter alert threshold for lost packets"));
		String tooltip = GUIResources.getText("tooltip", "Enter alert threshold for interface errors");
		this.errorsCritical.setToolTipText(tooltip);
		this.errorsAlarm.setToolTipText(tooltip);
		this.errorsWarning.setToolTipText(tooltip);
		tooltip = GUIResources.getText("tooltip", "Enter alert threshold for short-term packet loss");
		this.pktlossCritical.setToolTipText(tooltip);
		this.pktlossAlarm.setToolTipText(tooltip);
		this.pktlossWarning.setToolTipText(tooltip);
		tooltip = GUIResources.getText("tooltip", "Enter alert threshold for response time");
		this.rttCritical.setToolTipText(tooltip);
		this.rttAlarm.setToolTipText(tooltip);
		this.rttWarning.setToolTipText(tooltip);

		// Five columns: row label, warning, alarm, critical, units. Hidemode 3 makes invisible
		// components take no space, which lets initialize hide whole rows.
		final MigLayout layout = new MigLayout("insets 0, fill, hidemode 3", "[]related[fill]unrelated[fill]unrelated[fill]related[]");
		setLayout(layout);
		// Each add is followed by a MigLayoutRow holding that row's gap, so rowConstraints stays
		// in step with the rows added.
		add(this.instructions, "span, alignx leading");
		MigLayoutRow rowGapInfo = new MigLayoutRow("[]unrelated");
		rowGapInfo.addComponent(this.instructions);
		this.rowConstraints.add(rowGapInfo);
		if (this.ignoreOutages != null) {
			add(this.ignoreOutages, "newline, alignx leading");
			rowGapInfo = new MigLayoutRow("[align baseline]unrelated");
			rowGapInfo.addComponent(this.ignoreOutages);
			this.rowConstraints.add(rowGapInfo);
		}
		add(this.downThresholdLabel, "newline, alignx leading, span, growx");
		rowGapInfo = new MigLayoutRow("[]unrelated");
		rowGapInfo.addComponent(this.downThresholdLabel);
		this.rowConstraints.add(rowGapInfo);
		// Span 2 lets the label cover the first two columns, so the spinner lands in the alarm
		// column.
		add(this.timeoutLabel, "newline, gapbefore indent, span 2, alignx trailing");
		add(this.timeoutSpinner, "alignx leading, wmax pref");
		rowGapInfo = new MigLayoutRow("[align baseline]related");
		rowGapInfo.addComponent(this.timeoutLabel);
		rowGapInfo.addComponent(this.timeoutSpinner);
		this.rowConstraints.add(rowGapInfo);
		add(this.downLabel, "newline, gapbefore indent, span 2, alignx trailing");
		if (CUtils.isMac) {
			// Size the timeout spinner's editor slightly wider than the down field on Mac.
			final Dimension size = this.downField.getPreferredSize();
			size.width += 2;
			this.timeoutSpinner.getEditor().setPreferredSize(size);
		}
		add(this.downField, "alignx leading, wmax pref");
		rowGapInfo = new MigLayoutRow("[align baseline]para");
		rowGapInfo.addComponent(this.downLabel);
		rowGapInfo.addComponent(this.downField);
		this.rowConstraints.add(rowGapInfo);
		add(this.threshLabel, "newline, alignx leading, span, growx");
		rowGapInfo = new MigLayoutRow("[]unrelated");
		rowGapInfo.addComponent(this.threshLabel);
		this.rowConstraints.add(rowGapInfo);
		// Skip 1 leaves the label column empty so the headers sit above the warning, alarm and
		// critical fields.
		add(this.warnLabel, "newline, skip 1, alignx center");
		add(this.alarmLabel, "alignx center");
		add(this.criticalLabel, "alignx center");
		rowGapInfo = new MigLayoutRow("[align baseline]related");
		rowGapInfo.addComponent(this.warnLabel);
		rowGapInfo.addComponent(this.alarmLabel);
		rowGapInfo.addComponent(this.criticalLabel);
		this.rowConstraints.add(rowGapInfo);
		add(this.errorsLabel, "newline, gapbefore indent, alignx trailing");
		// The sizegroup gives all nine threshold fields the same width.
		add(this.errorsWarning, "sizegroup fields");
		add(this.errorsAlarm, "sizegroup fields");
		add(this.errorsCritical, "sizegroup fields");
		// Hidemode 1 overrides the pane-wide 3, so a hidden units label shrinks to zero size but
		// still holds its cell.
		add(this.errorsUnitsLabel, "alignx leading, hidemode 1");
		rowGapInfo = new MigLayoutRow("[align baseline]related");
		rowGapInfo.addComponent(this.errorsLabel);
		rowGapInfo.addComponent(this.errorsWarning);
		rowGapInfo.addComponent(this.errorsAlarm);
		rowGapInfo.addComponent(this.errorsCritical);
		rowGapInfo.addComponent(this.errorsUnitsLabel);
		this.rowConstraints.add(rowGapInfo);
		add(this.pktlossLabel, "newline, gapbefore indent, alignx trailing");
		add(this.pktlossWarning, "sizegroup fields");
		add(this.pktlossAlarm, "sizegroup fields");
		add(this.pktlossCritical, "sizegroup fields");
		add(this.pktlossUnitsLabel, "alignx leading, hidemode 1");
		rowGapInfo = new MigLayoutRow("[align baseline]related");
		rowGapInfo.addComponent(this.pktlossLabel);
		rowGapInfo.addComponent(this.pktlossWarning);
		rowGapInfo.addComponent(this.pktlossAlarm);
		rowGapInfo.addComponent(this.pktlossCritical);
		rowGapInfo.addComponent(this.pktlossUnitsLabel);
		this.rowConstraints.add(rowGapInfo);
		add(this.rttLabel, "newline, gapbefore indent, alignx trailing");
		add(this.rttWarning, "sizegroup fields");
		add(this.rttAlarm, "sizegroup fields");
		add(this.rttCritical, "sizegroup fields");
		add(this.rttUnitsLabel, "alignx leading, hidemode 1");
		rowGapInfo = new MigLayoutRow("[align baseline]related");
		rowGapInfo.addComponent(this.rttLabel);
		rowGapInfo.addComponent(this.rttWarning);
		rowGapInfo.addComponent(this.rttAlarm);
		rowGapInfo.addComponent(this.rttCritical);
		rowGapInfo.addComponent(this.rttUnitsLabel);
		this.rowConstraints.add(rowGapInfo);
		// In server-settings mode a compatibility section is added in place of the bottom spacer
		// row.
		if (showAlertPropagate) {
			final JComponent childDialogBox = new CGenericPanel(2);
			childDialogBox.add(Box.createGlue());
			childDialogBox.add(this.childDialogButton);
			childDialogBox.add(Box.createHorizontalStrut(20));
			childDialogBox.add(this.childDialogAnnotation);
			childDialogBox.add(Box.createGlue());
			childDialogBox.setBackground(getBackground());

			// setEnabled, initialize, initAllFields and the attribute getters use alertPropagate
			// whenever isServerSettings is true, so it must be non-null on this path.
			this.alertPropagate = new JCheckBox("This checkbox is a dummy - you should not see it");

			add(this.childDialogLabel, "newline, alignx leading, span, growx");
			add(childDialogBox, "newline, alignx leading, span, growx");
			// Deferred to the event thread because it queries the connection's server version and
			// changes the button.
			SwingUtilities.invokeLater(this::linkChildDialog);
		} else {
			this.alertPropagate = null;
			// The empty label's row uses a "push" gap, which takes up the extra vertical space
			// below the threshold rows.
			final JLabel dummyLabel = new JLabel();
			dummyLabel.setBackground(getBackground());
			add(dummyLabel, "newline, skip 1, span, alignx trailing");
			rowGapInfo = new MigLayoutRow("[align baseline]push");
			rowGapInfo.addComponent(dummyLabel);
			this.rowConstraints.add(rowGapInfo);
		}
		// Converts the collected rows into one constraint string and applies it; initialize
		// repeats this after changing visibility.
		layout.setRowConstraints(MigLayoutRow.getRowConstraintsAsString(this.rowConstraints));
		final Dimension size = getPreferredSize();
		this.instructions.setSize(size);
		GuiUtils.changeNonEditableComponents(this);
	}

	/**
	 * Same answer as isServerSettings: true only when the pane was built with showAlertPropagate.
	 */
	private boolean isServerDefaults() {
		return isServerSettings();
	}

	/**
	 * Set by handleConfig; holds the server's compatibility preferences as keys mapped to
	 * booleans.
	 */
	protected java.util.Map<String, Boolean> originalConfiguration = null;

	/**
	 * Null until the first button press, which copies originalConfiguration; after that it holds
	 * the dialog's latest results.
	 */
	protected java.util.Map<String, Boolean> currentConfiguration = null;

	/**
	 * Servers at 6.1 or newer get the button's listener and a "please wait" tooltip; older servers
	 * get an obsolescence tooltip and no listener. The button is disabled in both cases until
	 * enableChildDialog runs.
	 */
	private void linkChildDialog() {
		boolean enablement = false;
		final String tip;
		if (getConnection().isServerVersionNewerOrEqualTo("6.1")) {
			this.childDialogButton.addActionListener(this);
			tip = GUIResources.getText("tooltip", "Please wait...");
		} else {
			tip = GUIResources.getText("tooltip", "Device only alerting is obsolescent - please upgrade the server for interface alerting");
		}
		this.childDialogButton.setToolTipText(tip);
		this.childDialogButton.setEnabled(false);
	}

	/**
	 * Queued by handleConfig once a configuration is stored; it enables the button and clears the
	 * waiting tooltip.
	 */
	private void enableChildDialog() {
		this.childDialogButton.setEnabled(true);
		this.childDialogButton.setToolTipText("");
	}

	@Override
	public final void actionPerformed(final ActionEvent event) {
		final Object source = event.getSource();
		if (source == this.childDialogButton) {
			// The copy is made once, so originalConfiguration keeps the values the server sent
			// while the dialog edits its own map.
			if (this.currentConfiguration == null) {
				this.currentConfiguration = new HashMap<>(this.originalConfiguration);
			}
			final java.awt.Window w = SwingUtilities.getWindowAncestor(this);
			final AlertCompatibilityDialog childDialog = new AlertCompatibilityDialog(w, this.currentConfiguration, getConnection());
			childDialog.setVisible(true);
			// The dialog's results replace currentConfiguration, so the next press opens the
			// dialog with them.
			this.currentConfiguration = childDialog.getResults();
		}
	}

	/**
	 * Acts only in server-defaults mode with a non-null config. If the interface bequeath key is
	 * missing, the device-level PROPAGATE_ALERTS default is used: its text is trimmed and counts
	 * as true when it is "true" in any case or "1". For example, a stored Integer 1 becomes true
	 * and 0 becomes false. The config map is changed in place and kept as originalConfiguration.
	 */
	protected final void handleConfig(final java.util.Map<String, Boolean> config) {
		if (isServerDefaults()) {
			if (config != null) {
				final String interfaceSpelling = "pref.threshold.interface.bequeath";
				final String localDeviceSpelling = PROPAGATE_ALERTS;
				if (!config.containsKey(interfaceSpelling)) {
					// So if we have a device-level attribute, we should use that.
					if (this.defaults.containsKey(localDeviceSpelling)) {
						final Object o = this.defaults.get(localDeviceSpelling);
						final String s = o != null ? o.toString().trim() : "";
						final boolean b = s.equalsIgnoreCase("true") || s.equals("1");
						config.put(interfaceSpelling, b);
					}
				}
				this.originalConfiguration = config;
				SwingUtilities.invokeLater(this::enableChildDialog);
			}
		}
	}

	/**
	 * Gates keys by server version. Servers at 6.6 or newer accept every key, and servers below
	 * 6.1 accept none. In between, keys ending in ".inherit" or ".bequeath" pass, and
	 * ".setmapstatus" passes only from 6.5. For example, at 6.3 "a.bequeath" passes but
	 * "a.setmapstatus" does not.
	 */
	private boolean isKeySupported(final String key) {
		final IMConnection c = getConnection();
		if (c.isServerVersionNewerOrEqualTo("6.6")) {
			return true;
		}
		if (c.isServerVersionOlderThan("6.1")) {
			return false;
		}
		return key.endsWith(".inherit") || key.endsWith(".bequeath")
				|| (c.isServerVersionNewerOrEqualTo("6.5") && key.endsWith(".setmapstatus"));
	}

	/**
	 * Appends one <pref key='k'>value</pref> element per supported entry, in the map's iteration
	 * order, with the Boolean printed as true or false. A null or empty map, or a null builder,
	 * appends nothing.
	 */
	protected final void formatConfiguration(final StringBuilder xml, final java.util.Map<String, Boolean> values) {
		if (values != null && !values.isEmpty() && xml != null) {
			for (final java.util.Map.Entry<String, Boolean> e : values.entrySet()) {
				final String k = e.getKey();
				if (isKeySupported(k)) {
					xml.append("<pref key='").append(k).append("'>").append(e.getValue()).append("</pref>");
				}
			}
		}
	}

	/**
	 * Hides every threshold control, header and label; the instructions and the compatibility
	 * section stay visible.
	 */
	public void hideAllControls() {
		if (this.ignoreOutages != null) {
			this.ignoreOutages.setVisible(false);
		}
		this.downThresholdLabel.setVisible(false);
		this.threshLabel.setVisible(false);
		this.timeoutLabel.setVisible(false);
		this.timeoutSpinner.setVisible(false);
		this.downLabel.setVisible(false);
		this.downField.setVisible(false);

		this.warnLabel.setVisible(false);
		this.alarmLabel.setVisible(false);
		this.criticalLabel.setVisible(false);

		this.pktlossCritical.setVisible(false);
		this.pktlossAlarm.setVisible(false);
		this.pktlossWarning.setVisible(false);
		this.errorsCritical.setVisible(false);
		this.errorsAlarm.setVisible(false);
		this.errorsWarning.setVisible(false);
		this.rttCritical.setVisible(false);
		this.rttAlarm.setVisible(false);
		this.rttWarning.setVisible(false);

		this.pktlossLabel.setVisible(false);
		this.pktlossUnitsLabel.setVisible(false);
		this.errorsLabel.setVisible(false);
		this.errorsUnitsLabel.setVisible(false);
		this.rttLabel.setVisible(false);
		this.rttUnitsLabel.setVisible(false);
		if (this.alertPropagate != null) {
			this.alertPropagate.setVisible(false);
		}
	}

	@Override
	public void setEnabled(boolean b) {
		// The pane's resulting state, read back through isEnabled, is applied to the spinner and
		// the threshold fields.
		super.setEnabled(b);
		b = isEnabled();
		this.timeoutSpinner.setEnabled(b);
		this.downField.setEnabled(b);
		this.pktlossCritical.setEnabled(b);
		this.pktlossAlarm.setEnabled(b);
		this.pktlossWarning.setEnabled(b);
		this.errorsCritical.setEnabled(b);
		this.errorsAlarm.setEnabled(b);
		this.errorsWarning.setEnabled(b);
		this.rttCritical.setEnabled(b);
		this.rttAlarm.setEnabled(b);
		this.rttWarning.setEnabled(b);
		// alertPropagate is non-null whenever isServerSettings is true, so no null check is needed
		// here.
		if (isServerSettings()) {
			this.alertPropagate.setEnabled(b);
		}
		// applySettings sets the shared predefined wait cursor, so an identity comparison finds
		// it; the cursor is cleared only once the pane is enabled again.
		if (isEnabled() && getCursor() == Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)) {
			setCursor(null);
		}
	}

	@Override
	public void run() {
		initialize();
	}

	/**
	 * The enabled state is captured before disabling, and reenabler restores it. setAttributes
	 * receives reenabler and is responsible for running it. When there is no live connection it
	 * runs at once, which clears the wait cursor again.
	 */
	public void applySettings(final boolean resetToDefaults) {
		final boolean wasEnabled = isEnabled();
		final Runnable reenabler = () -> setEnabled(wasEnabled);
		setEnabled(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		final IMConnection connection = getConnection();
		if (connection != null && connection.isConnected()) {
			String vertexList = null;
			if (this.vertices != null) {
				final StringBuilder xmlData = new StringBuilder(128);
				xmlData.append("<vertices>");
				// Each vertex is followed by a comma, so vertices v1 and v2 give
				// "<vertices>v1,v2,</vertices>"; with null vertices the list stays null.
				for (final Object v : this.vertices) {
					xmlData.append(v).append(',');
				}
				xmlData.append("</vertices>");
				vertexList = new String(xmlData);
			}
			setAttributes(getAttributeValues(), getAttributeVisibles(), vertexList, resetToDefaults, connection, reenabler);
		} else {
			reenabler.run();
		}
	}

	public boolean usingDefaults() {
		return this.usingDefaults;
	}

	/**
	 * Acts only on a change. Switching on loads the defaults into the fields and disables them;
	 * switching off reloads the thresholds and enables the fields. Each switch fires
	 * USE_DEFAULTS_PROPERTY.
	 */
	public void setUsingDefaults(final boolean b) {
		if (b != this.usingDefaults) {
			this.usingDefaults = b;
			if (this.usingDefaults) {
				defaultAllFields();
				setEnabled(false);
				firePropertyChange(AbstractDeviceThresholdPane.USE_DEFAULTS_PROPERTY, Boolean.FALSE, Boolean.TRUE);
			} else {
				initAllFields();
				setEnabled(true);
				firePropertyChange(AbstractDeviceThresholdPane.USE_DEFAULTS_PROPERTY, Boolean.TRUE, Boolean.FALSE);
			}
		}
	}

	public boolean isSupported() {
		return this.supported;
	}

	/**
	 * Acts only on a change. The pane stays enabled only if it is supported, not using defaults
	 * and already enabled. An unsupported pane shows a bold red notice in place of the
	 * instructions.
	 */
	protected void setSupported(final boolean b) {
		if (b != this.supported) {
			this.supported = b;
			setEnabled(this.supported && !this.usingDefaults && isEnabled());
			if (!this.supported) {
				this.instructions.setText(GUIResources.getText("label", "The ability to set Device Thresholds is not supported in this version of InterMapper."));
				this.instructions.setFont(this.instructions.getFont().deriveFont(Font.BOLD));
				this.instructions.setForeground(Color.red);
			} else {
				this.instructions.setText(AbstractDeviceThresholdPane.DEFAULT_INSTRUCTIONS);
				this.instructions.updateUI();
			}
			if (this.supported) {
				firePropertyChange(AbstractDeviceThresholdPane.SUPPORTED_PROPERTY, Boolean.FALSE, Boolean.TRUE);
			} else {
				firePropertyChange(AbstractDeviceThresholdPane.SUPPORTED_PROPERTY, Boolean.TRUE, Boolean.FALSE);
			}
		}
	}

	/**
	 * The order matters. initAllFields runs first because it can add IGNORE_OUTAGES and
	 * PROPAGATE_ALERTS keys that the visibility checks then find. setSupported must come before
	 * the timeout and ignore-outages checks, which depend on isSupported.
	 */
	protected void initialize() {
		initAllFields();

		// Hide fields and labels as necessary.
		boolean showErrorFields = true;

		this.downField.setVisible(this.thresholds.containsKey(AbstractDeviceThresholdPane.DEVICE_DOWN));
		this.errorsCritical.setVisible(this.thresholds.containsKey(AbstractDeviceThresholdPane.DEVICE_CRITICAL));
		this.errorsAlarm.setVisible(this.thresholds.containsKey(AbstractDeviceThresholdPane.DEVICE_ALARM));
		this.errorsWarning.setVisible(this.thresholds.containsKey(AbstractDeviceThresholdPane.DEVICE_WARNING));

		this.pktlossCritical.setVisible(this.thresholds.containsKey(AbstractDeviceThresholdPane.PKTLOSS_CRITICAL));
		this.pktlossAlarm.setVisible(this.thresholds.containsKey(AbstractDeviceThresholdPane.PKTLOSS_ALARM));
		this.pktlossWarning.setVisible(this.thresholds.containsKey(AbstractDeviceThresholdPane.PKTLOSS_WARNING));

		this.rttCritical.setVisible(this.thresholds.containsKey(AbstractDeviceThresholdPane.RTT_CRITICAL));
		this.rttAlarm.setVisible(this.thresholds.containsKey(AbstractDeviceThresholdPane.RTT_ALARM));
		this.rttWarning.setVisible(this.thresholds.containsKey(AbstractDeviceThresholdPane.RTT_WARNING));

		if (isServerSettings()) {
			this.alertPropagate.setVisible(this.thresholds.containsKey(PROPAGATE_ALERTS));
		}

		final boolean downEnabled = this.downField.isVisible();
		this.downLabel.setVisible(downEnabled);

		// Each row's label and units label are shown when any of that row's three fields is
		// visible.
		final boolean interfaceErrorsEnabled = this.errorsCritical.isVisible() || this.errorsAlarm.isVisible() || this.errorsWarning.isVisible();
		this.errorsLabel.setVisible(interfaceErrorsEnabled);
		this.errorsUnitsLabel.setVisible(interfaceErrorsEnabled);

		final boolean pktlossEnabled = this.pktlossCritical.isVisible() || this.pktlossAlarm.isVisible() || this.pktlossWarning.isVisible();
		this.pktlossLabel.setVisible(pktlossEnabled);
		this.pktlossUnitsLabel.setVisible(pktlossEnabled);

		final boolean rttEnabled = this.rttCritical.isVisible() || this.rttAlarm.isVisible() || this.rttWarning.isVisible();
		this.rttLabel.setVisible(rttEnabled);
		this.rttUnitsLabel.setVisible(rttEnabled);

		final boolean otherEnabled = rttEnabled || pktlossEnabled || interfaceErrorsEnabled;
		this.threshLabel.setVisible(otherEnabled);

		this.alarmLabel.setVisible(otherEnabled);
		this.warnLabel.setVisible(otherEnabled);
		// The critical header is shown only if at least one critical field is visible, in addition
		// to the other headers.
		final boolean criticalEnabled = otherEnabled && (this.pktlossCritical.isVisible() || this.errorsCritical.isVisible() || this.rttCritical.isVisible());
		this.criticalLabel.setVisible(criticalEnabled);

		// Support depends only on threshold rows and the down field; a timeout or ignore-outages
		// key alone leaves the pane unsupported.
		setSupported(otherEnabled || criticalEnabled || downEnabled);

		this.timeoutSpinner.setVisible(isSupported() && this.thresholds.containsKey(AbstractDeviceThresholdPane.TIMEOUT_ATTRIBUTE));
		final boolean timeoutEnabled = this.timeoutSpinner.isVisible();
		this.timeoutLabel.setVisible(timeoutEnabled);

		this.downThresholdLabel.setVisible(timeoutEnabled || downEnabled);

		if (this.ignoreOutages != null) {
			this.ignoreOutages.setVisible(isSupported() && this.thresholds.containsKey(AbstractDeviceThresholdPane.IGNORE_OUTAGES));
		}
		// Determine whether all attributes are the defaults and switch the
		// pane's default mode accordingly.
		boolean allDefaults = true;
		// Stops at the first non-default entry. Null values and ignore-outages are skipped, the
		// timeout must equal DEFAULT_TIMEOUT, and every other value must be negative. For example,
		// {timeout=3, rtt.warning=-1} gives true, while timeout=5 or rtt.warning=200 gives false.
		final Iterator<java.util.Map.Entry<Object, Integer>> itr = this.thresholds.entrySet().iterator();
		while (itr.hasNext() && allDefaults) {
			final java.util.Map.Entry<Object, Integer> entry = itr.next();
			final Number num = entry.getValue();
			if (num != null) {
				final Object key = entry.getKey();
				if (AbstractDeviceThresholdPane.IGNORE_OUTAGES.equals(key)) {
					;
				} else if (AbstractDeviceThresholdPane.TIMEOUT_ATTRIBUTE.equals(key)) {
					allDefaults &= num != CONFLICTING_VALUES && num.intValue() == AbstractDeviceThresholdPane.DEFAULT_TIMEOUT;
				} else {
					allDefaults &= num != CONFLICTING_VALUES && num.intValue() < 0;
				}
			}
		}
		// Because setUsingDefaults ignores a call that does not change the flag, the fields filled
		// above stay as they are when the mode is unchanged.
		setUsingDefaults(allDefaults);
		final LayoutManager layout = getLayout();
		// Reapplies the row constraints after the visibility changes above.
		if (layout instanceof MigLayout) {
			((MigLayout) layout).setRowConstraints(MigLayoutRow.getRowConstraintsAsString(this.rowConstraints));
		}
	}

	private boolean isServerSettings() {
		return this.showAlertPropagate;
	}

	/**
	 * The timeout comes from thresholds, then defaults, then DEFAULT_TIMEOUT; the conflicting
	 * sentinel leaves the spinner untouched.
	 */
	protected void initAllFields() {
		Integer value = this.thresholds.get(AbstractDeviceThresholdPane.TIMEOUT_ATTRIBUTE);
		if (value == null) {
			value = this.defaults.get(AbstractDeviceThresholdPane.TIMEOUT_ATTRIBUTE);
		}
		if (!AbstractDeviceThresholdPane.CONFLICTING_VALUES.equals(value)) {
			if (value != null) {
				this.timeoutSpinner.setValue(value);
			} else {
				this.timeoutSpinner.setValue(AbstractDeviceThresholdPane.DEFAULT_TIMEOUT);
			}
		}

		if (this.ignoreOutages != null) {
			boolean outagesMissing = false;
			value = this.thresholds.get(AbstractDeviceThresholdPane.IGNORE_OUTAGES);
			if (value == null) {
				value = this.defaults.get(AbstractDeviceThresholdPane.IGNORE_OUTAGES);
				outagesMissing = true;
			}
			// Selected whenever a value is present, is not CONFLICTING_VALUES and is not 0.
			// When the key was missing, 1 or 0 is stored back so that
			// initialize finds the key and shows the checkbox.
			final boolean boolenField = value != null && !AbstractDeviceThresholdPane.CONFLICTING_VALUES.equals(value) && value.intValue() != 0;
			this.ignoreOutages.setSelected(boolenField);
			if (outagesMissing) {
				this.thresholds.put(AbstractDeviceThresholdPane.IGNORE_OUTAGES, boolenField ? 1 : 0);
			}
		}
		initField(AbstractDeviceThresholdPane.DEVICE_DOWN, downField);
		initField(AbstractDeviceThresholdPane.DEVICE_CRITICAL, errorsCritical);
		initField(AbstractDeviceThresholdPane.DEVICE_ALARM, errorsAlarm);
		initField(AbstractDeviceThresholdPane.DEVICE_WARNING, errorsWarning);

		initField(AbstractDeviceThresholdPane.PKTLOSS_CRITICAL, pktlossCritical);
		initField(AbstractDeviceThresholdPane.PKTLOSS_ALARM, pktlossAlarm);
		initField(AbstractDeviceThresholdPane.PKTLOSS_WARNING, pktlossWarning);

		initField(AbstractDeviceThresholdPane.RTT_CRITICAL, rttCritical);
		initField(AbstractDeviceThresholdPane.RTT_ALARM, rttAlarm);
		initField(AbstractDeviceThresholdPane.RTT_WARNING, rttWarning);
		// Read from defaults, not thresholds. A missing value selects the box and stores 1 under
		// the key so that initialize shows it; 0 clears the box, and any other number selects it.
		if (isServerSettings()) {
			value = this.defaults.get(AbstractDeviceThresholdPane.PROPAGATE_ALERTS);
			final boolean propagateMissing = value == null;
			final boolean setting = value == null ? true :  !value.equals(Integer.valueOf(0));
			this.alertPropagate.setSelected(setting);
			if (propagateMissing) {
				this.thresholds.put(AbstractDeviceThresholdPane.PROPAGATE_ALERTS, 1);
			}
		}
	}

	/**
	 * A conflicting value blanks the field and skips the default. A value at or above the
	 * document's minimum is shown. A lower value falls back to the default, which is shown if it
	 * is within range and blanked otherwise. With no value in either map the field is left
	 * unchanged. For example, rtt.warning=-1 with a default of 500 shows 500.
	 */
	protected void initField(final Object key, final JTextComponent field) {
		Integer value = this.thresholds.get(key);
		if (AbstractDeviceThresholdPane.CONFLICTING_VALUES.equals(value)) {
			field.setText("");
		} else if (value != null) {
			final IntegerDocument doc = (IntegerDocument)field.getDocument();
			final int valueInt = value.intValue();
			if (valueInt >= doc.getMinimum()) {
				doc.setValue(valueInt);
			} else {
				value = null;
			}
		}
		if (value == null) {
			value = this.defaults.get(key);
			if (value != null) {
				final IntegerDocument doc = (IntegerDocument)field.getDocument();
				final int valueInt = value.intValue();
				if (valueInt >= doc.getMinimum()) {
					doc.setValue(valueInt);
				} else {
					field.setText("");
				}
			}
		}
	}

	/**
	 * Unlike initAllFields this reads only defaults, and it leaves the ignore-outages and
	 * alert-propagation checkboxes unchanged.
	 */
	protected void defaultAllFields() {
		Object value = this.defaults.get(AbstractDeviceThresholdPane.TIMEOUT_ATTRIBUTE);
		if (value != null) {
			this.timeoutSpinner.setValue(value);
		} else {
			this.timeoutSpinner.setValue(AbstractDeviceThresholdPane.DEFAULT_TIMEOUT);
		}

		defaultField(AbstractDeviceThresholdPane.DEVICE_DOWN, downField);
		defaultField(AbstractDeviceThresholdPane.DEVICE_CRITICAL, errorsCritical);
		defaultField(AbstractDeviceThresholdPane.DEVICE_ALARM, errorsAlarm);
		defaultField(AbstractDeviceThresholdPane.DEVICE_WARNING, errorsWarning);

		defaultField(AbstractDeviceThresholdPane.PKTLOSS_CRITICAL, pktlossCritical);
		defaultField(AbstractDeviceThresholdPane.PKTLOSS_ALARM, pktlossAlarm);
		defaultField(AbstractDeviceThresholdPane.PKTLOSS_WARNING, pktlossWarning);

		defaultField(AbstractDeviceThresholdPane.RTT_CRITICAL, rttCritical);
		defaultField(AbstractDeviceThresholdPane.RTT_ALARM, rttAlarm);
		defaultField(AbstractDeviceThresholdPane.RTT_WARNING, rttWarning);
	}

	/**
	 * A default below the document's minimum blanks the field; a missing default leaves the field
	 * unchanged.
	 */
	protected void defaultField(final Object key, final JTextComponent field) {
		final Integer value = this.defaults.get(key);
		if (value != null) {
			final IntegerDocument doc = (IntegerDocument)field.getDocument();
			final int valueInt = value.intValue();
			if (valueInt >= doc.getMinimum()) {
				doc.setValue(valueInt);
			} else {
				field.setText("");
			}
		}
	}

	/**
	 * Returns a fresh semaphore on each call; startInitialization passes the same one to both
	 * fetches.
	 */
	protected NonBlockingSemaphore getInitializationSemaphore() {
		return new NonBlockingSemaphore();
	}

	/**
	 * The count is raised before the vertex fetch and lowered under the semaphore's monitor just
	 * before the defaults fetch starts. Without vertices, or without a live connection, thresholds
	 * aliases defaults.
	 */
	protected void startInitialization() {
		final IMConnection connection = getConnection();
		if (connection != null && connection.isConnected()) {
			final NonBlockingSemaphore semaphore = getInitializationSemaphore();
			semaphore.increment();
			if (this.vertices != null) {
				// A new map per start, so a map handed to an earlier fetch is not reused.
				this.thresholds = new HashMap<>(AbstractDeviceThresholdPane.NUM_KEYS);
				getAttributes(this.thresholds, this.vertices, semaphore, connection);
			} else {
				this.thresholds = this.defaults;
			}
			synchronized (semaphore) {
				semaphore.decrement();
				getDefaults(this.defaults, null, semaphore, connection);
			}
		} else {
			this.thresholds = this.defaults;
		}
	}

	/**
	 * applySettings and startInitialization treat a null or disconnected result as offline.
	 */
	protected abstract IMConnection getConnection();

	/**
	 * Values are strings: the spinner value's toString, "true" or "false" for checkboxes, and
	 * trimmed field text, which is empty for a blank field. Hidden fields are included; their
	 * visibility is reported separately by getAttributeVisibles.
	 */
	protected java.util.Map<String, String> getAttributeValues() {
		final java.util.Map<String, String> values = new HashMap<>(AbstractDeviceThresholdPane.NUM_KEYS, 1.0f);
		values.put(AbstractDeviceThresholdPane.TIMEOUT_ATTRIBUTE, this.timeoutSpinner.getValue().toString());
		if (this.ignoreOutages != null) {
			values.put(AbstractDeviceThresholdPane.IGNORE_OUTAGES, String.valueOf(this.ignoreOutages.isSelected()));
		}
		values.put(AbstractDeviceThresholdPane.DEVICE_DOWN, this.downField.getText().trim());
		values.put(AbstractDeviceThresholdPane.DEVICE_CRITICAL, this.errorsCritical.getText().trim());
		values.put(AbstractDeviceThresholdPane.DEVICE_ALARM, this.errorsAlarm.getText().trim());
		values.put(AbstractDeviceThresholdPane.DEVICE_WARNING, this.errorsWarning.getText().trim());

		values.put(AbstractDeviceThresholdPane.PKTLOSS_CRITICAL, this.pktlossCritical.getText().trim());
		values.put(AbstractDeviceThresholdPane.PKTLOSS_ALARM, this.pktlossAlarm.getText().trim());
		values.put(AbstractDeviceThresholdPane.PKTLOSS_WARNING, this.pktlossWarning.getText().trim());

		values.put(AbstractDeviceThresholdPane.RTT_CRITICAL, this.rttCritical.getText().trim());
		values.put(AbstractDeviceThresholdPane.RTT_ALARM, this.rttAlarm.getText().trim());
		values.put(AbstractDeviceThresholdPane.RTT_WARNING, this.rttWarning.getText().trim());
		if (isServerSettings()) {
			values.put(AbstractDeviceThresholdPane.PROPAGATE_ALERTS, String.valueOf(this.alertPropagate.isSelected()));
		}
		return values;
	}

	/**
	 * Uses the same keys as getAttributeValues, mapped to each control's visibility.
	 */
	protected java.util.Map<String, Boolean> getAttributeVisibles() {
		final java.util.Map<String, Boolean> values = new HashMap<>(AbstractDeviceThresholdPane.NUM_KEYS, 1.0f);
		values.put(AbstractDeviceThresholdPane.TIMEOUT_ATTRIBUTE, this.timeoutSpinner.isVisible());
		if (this.ignoreOutages != null) {
			values.put(AbstractDeviceThresholdPane.IGNORE_OUTAGES, this.ignoreOutages.isVisible());
		}
		values.put(AbstractDeviceThresholdPane.DEVICE_DOWN, this.downField.isVisible());
		values.put(AbstractDeviceThresholdPane.DEVICE_CRITICAL, this.errorsCritical.isVisible());
		values.put(AbstractDeviceThresholdPane.DEVICE_ALARM, this.errorsAlarm.isVisible());
		values.put(AbstractDeviceThresholdPane.DEVICE_WARNING, this.errorsWarning.isVisible());

		values.put(AbstractDeviceThresholdPane.PKTLOSS_CRITICAL, this.pktlossCritical.isVisible());
		values.put(AbstractDeviceThresholdPane.PKTLOSS_ALARM, this.pktlossAlarm.isVisible());
		values.put(AbstractDeviceThresholdPane.PKTLOSS_WARNING, this.pktlossWarning.isVisible());

		values.put(AbstractDeviceThresholdPane.RTT_CRITICAL, this.rttCritical.isVisible());
		values.put(AbstractDeviceThresholdPane.RTT_ALARM, this.rttAlarm.isVisible());
		values.put(AbstractDeviceThresholdPane.RTT_WARNING, this.rttWarning.isVisible());
		if (isServerSettings()) {
			values.put(AbstractDeviceThresholdPane.PROPAGATE_ALERTS, this.alertPropagate.isVisible());
		}
		return values;
	}

	/**
	 * Seeds the timeout with DEFAULT_TIMEOUT first, so it stays 3 unless getAttributes overwrites
	 * it; startInitialization passes a null vertex list here.
	 */
	protected void getDefaults(final java.util.Map<Object, Integer> thresholdMap, final Iterable<?> vertexList, final NonBlockingSemaphore sema, final IMConnection connection) {
		thresholdMap.put(AbstractDeviceThresholdPane.TIMEOUT_ATTRIBUTE, AbstractDeviceThresholdPane.DEFAULT_TIMEOUT);
		getAttributes(thresholdMap, vertexList, sema, connection);
	}

	/**
	 * Fills thresholdMap with values keyed by the constants above for the given vertices, or
	 * defaults when the list is null, using the semaphore passed in.
	 */
	protected abstract void getAttributes(java.util.Map<Object, Integer> thresholdMap, Iterable<?> vertexList, NonBlockingSemaphore sema, IMConnection connection);

	/**
	 * Receives the collected values and visibility; reenabler restores the pane's prior enabled
	 * state and clears the wait cursor.
	 */
	protected abstract void setAttributes(java.util.Map<String, String> values, java.util.Map<String, Boolean> visibles, String vertexList,
			boolean resetToDefaults, IMConnection connection, Runnable reenabler);
}
