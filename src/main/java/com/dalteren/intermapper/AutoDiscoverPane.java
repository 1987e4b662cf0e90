/*
 * Builds a Swing panel that gathers auto-discovery settings and turns them into an
 * AutoDiscoverEdit for a map. The settings are a start host or address, an optional address range,
 * an SNMP community, a hop limit, a scan-all/filter choice and optional SNMPv3 credentials. The
 * constructor lays out the controls; the range field and SNMPv3 pane are added only for servers at
 * 6.1 or newer. It requests the default router and community properties, then fills the fields
 * from the given prefs or fetches saved prefs from the server and fills them when the reply
 * arrives. Two NonBlockingSemaphore counters track pending asynchronous work: one for construction
 * and property replies, one for address lookups started by lookupAddresses. routerAddress comes
 * from saved prefs or a successful lookup, and getEdit returns null while it is unset.
 * AutoDiscoverPrefs holds the values and, while recording is switched on, lists the names of
 * fields whose values changed.
 */
package com.dalteren.intermapper;

import com.dalteren.AppInfo;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.BoundedRangeComponent;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericComboBoxModel;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.PassiveTextField;
import com.dalteren.gui.swing.PasswordComboPane;
import com.dalteren.gui.swing.SpinnerFactory;
import com.dalteren.gui.swing.TabularLayout;
import com.dalteren.intermapper.graph.graph2d.edit.AutoDiscoverEdit;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.prefs.Access;
import com.dalteren.kali.KaliEdit;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.util.NonBlockingSemaphore;
import com.dalteren.util.StringUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

public class AutoDiscoverPane extends JPanel
                       implements ActionListener, ItemListener
{

	/**
	 * Counts unfinished setup work. The constructor holds it during construction, and each
	 * PropertyListener holds it from creation until its reply arrives; waitUntilReady hands its
	 * Runnable to this counter.
	 */
	private final NonBlockingSemaphore readySemaphore = new NonBlockingSemaphore();
	/**
	 * Counts address lookups in flight: lookupAddresses increments it just before parseIPAddress,
	 * and gotAddress decrements it as its last step; waitForAddressResolution hands its Runnable
	 * to this counter.
	 */
	private final NonBlockingSemaphore addressSemaphore = new NonBlockingSemaphore();

	private final PassiveTextField addressField = new PassiveTextField();
	private final JTextField communityField = new PassiveTextField(16);
	/**
	 * Starts checked; its text is set later from the part of the hop resource string before the
	 * number placeholder.
	 */
	private final JCheckBox limitHops = new JCheckBox("", true);
	/**
	 * Starts checked; clearing it empties filterList and disables the filter button in
	 * itemStateChanged.
	 */
	private final JCheckBox useFilters = new JCheckBox(
			GUIResources.getText("button", "Scan for devices on all networks"), true);
	private final JButton filter = new JButton(GUIResources.getText("button", "Edit Filters..."));
	/**
	 * Hop spinner; its value is read only while limitHops is checked, and it is enabled only then.
	 */
	private final BoundedRangeComponent changeHops;
	/**
	 * Stays null when the server is older than 6.1; every use checks for null first.
	 */
	private JTextField rangeField = null;

	/**
	 * Comma-terminated filter list passed unchanged to AutoDiscoverEdit; emptied when scan-all is
	 * cleared, restored to "ACTIVE," when it is rechecked with an empty list, and replaced by the
	 * filter dialog's result unless that dialog is cancelled.
	 */
	private String filterList = "ACTIVE,";
	private String routerAddress;
	private final IMConnection connection;
	private final boolean forNewMap;

	/**
	 * This and the SNMPv3 fields below stay null unless the server is 6.1 or newer, because only
	 * then is createSnmpV3Pane called.
	 */
	private JCheckBox useSnmpV3 = null;
	private JPanel snmpv3Pane = null;
	private JTextField userNameField = null;

	private GenericComboBox<String> authProtocols = null;

	private PasswordComboPane authPassword = null;

	private GenericComboBox<String> privProtocols = null;

	private PasswordComboPane privPassword = null;
	/**
	 * Holds exactly twelve entries filled by createSnmpV3Pane: the pane itself plus five
	 * label/control pairs and shaXCombox. enableSNMPv3Controls walks all of them, so the array
	 * size must match the number stored.
	 */
	private Component[] snmp3Comps = null;
	private AutoDiscoverPrefs discoveryPrefs = null;

	private TabularLayout snmp3layout = null;

	protected static final String NONE = GUIResources.getText("label", "None");
	/**
	 * Equals the localized "None" label, so a stored "None" protocol selects that entry in the
	 * protocol combos.
	 */
	private static final String SNMPV3_PROTOCOL_NONE = NONE;

	/**
	 * shaXCombox switches between these two variant models in checkSHACombox; it starts on the
	 * SHA-2 model.
	 */
	private final GenericComboBoxModel sha1VariantModel = SNMPCommons.createSHAVariantsModel("SHA-1");
	private final GenericComboBoxModel sha2VariantModel = SNMPCommons.createSHAVariantsModel("SHA-2");
	protected final JComboBox<String> shaXCombox = new GenericComboBox<>(sha2VariantModel);

	/**
	 * True in the console application or for servers at 6.6 or newer. It decides whether the auth
	 * list is built for the SHA-2 family and whether shaXCombox is placed in the layout.
	 */
	private final boolean supportSHA2;

	public static final String KALIKEY_NDDMODE_TAG = "pref.nddmodes";
	/**
	 * All saved discovery keys share this prefix; e.g. the hop key below expands to
	 * "pref.nddmodes.ad_hops", and the server is queried by the prefix alone.
	 */
	public static final String KALIKEY_AUTODISCOVER_PREFIX = KALIKEY_NDDMODE_TAG + ".ad_";

	static final String KALIKEY_DISCOVER_SCHEDULEBITS = KALIKEY_AUTODISCOVER_PREFIX + "schedulebits";
	static final String KALIKEY_DISCOVER_STARTADDRESS = KALIKEY_AUTODISCOVER_PREFIX + "startaddress";
	static final String KALIKEY_DISCOVER_IPRANGE = KALIKEY_AUTODISCOVER_PREFIX + "iprange";
	static final String KALIKEY_DISCOVER_COMMUNITY = KALIKEY_AUTODISCOVER_PREFIX + "community";
	static final String KALIKEY_DISCOVER_HOPS = KALIKEY_AUTODISCOVER_PREFIX + "hops";
	static final String KALIKEY_DISCOVER_SCANALL = KALIKEY_AUTODISCOVER_PREFIX + "scanallnets";
	static final String KALIKEY_DISCOVER_FILTERS = KALIKEY_AUTODISCOVER_PREFIX + "filters";

	static final String KALIKEY_DISCOVER_USESNMPV3 = KALIKEY_AUTODISCOVER_PREFIX + "usesnmpv3";
	static final String KALIKEY_DISCOVER_USERNAME = KALIKEY_AUTODISCOVER_PREFIX + "username";
	static final String KALIKEY_DISCOVER_AUTHPROTO = KALIKEY_AUTODISCOVER_PREFIX + "authproto";
	static final String KALIKEY_DISCOVER_AUTHPASS = KALIKEY_AUTODISCOVER_PREFIX + "authpass";
	static final String KALIKEY_DISCOVER_PRIVPROTO = KALIKEY_AUTODISCOVER_PREFIX + "privproto";
	static final String KALIKEY_DISCOVER_PRIVPASS = KALIKEY_AUTODISCOVER_PREFIX + "privpass";

	private static final boolean ALLOW_AT_SIGN = false;

	/**
	 * @param server        IMConnection
	 * @param commitButton  JButton
	 * @param discoveryInfo initial discovery preferences, may be null
	 * @param forNewMap     whether the pane is used to create a new map
	 */
	public AutoDiscoverPane(final IMConnection server, final JButton commitButton,
			final AutoDiscoverPrefs discoveryInfo, final boolean forNewMap) {
		// The null layout is replaced by a TabularLayout once the property requests are sent.
		super((LayoutManager) null);

		this.forNewMap = forNewMap;
		// E.g. a server reporting 6.4, outside the console, leaves SHA-2 support off.
		this.supportSHA2 = AppInfo.isConsole() || server.isServerVersionNewerOrEqualTo("6.6");
		this.connection = server;

		// From here on discoveryPrefs is never null, and when prefs were passed in it is that same
		// object, so server values fetched later land in the caller's instance.
		discoveryPrefs = discoveryInfo != null ? discoveryInfo : new AutoDiscoverPrefs();

		// Holds the ready counter for the whole constructor, so it cannot reach zero when the
		// first property reply comes back before the layout and listeners exist; it is released
		// just before the fields are initialized.
		this.readySemaphore.increment();

		// Fetch the default router address property.
		connection.getProperty("defaultrouter", new PropertyListener("defaultrouter", addressField, readySemaphore), true);
		// Fetch the default SNMP community property.
		connection.getProperty("pref.snmp.rocommunity", new PropertyListener("pref.snmp.rocommunity", communityField, readySemaphore),
				false);

		int rowIndex = 0;

		TabularLayout tbLayout = new TabularLayout(this, 5, "AutoDiscover");
		setLayout(tbLayout);
		tbLayout.setLeftMargin(0);
		tbLayout.setRightMargin(5);

		JLabel label = new JLabel(GUIResources.getText("label", "Enter a starting host name, or IP address:"));
		label.setLabelFor(addressField);
		tbLayout.addComponent(rowIndex, label, 3);
		++rowIndex;
		addressField.setToolTipText(GUIResources.getText("tooltip", "Enter IP address"));
		tbLayout.addComponent(rowIndex, addressField, 3);
		++rowIndex;

		// Error label shown under the address field; the negative row gap pulls it up against the
		// field.
		JLabel errorLabelAddress = new JLabel();
		JPanel errorPane1 = CGenericDialog.layoutErrorLabel(addressField, errorLabelAddress);
		tbLayout.addComponent(rowIndex, errorPane1);
		tbLayout.setRowGapAdjustment(rowIndex, -5);
		++rowIndex;

		JLabel errorLabelRange;

		// The range field is created only for 6.1+ servers; otherwise errorLabelRange stays null,
		// which later skips the range field's dependencies.
		if (connection.isServerVersionNewerOrEqualTo("6.1")) {
			this.rangeField = new PassiveTextField();
			label = new JLabel(GUIResources.getText("label", "Enter an IP address range to discover:"));
			label.setLabelFor(this.rangeField);
			tbLayout.addComponent(rowIndex, label, 3);
			++rowIndex;
			this.rangeField.setToolTipText(GUIResources.getText("tooltip", "Enter range of IP addresses to be discovered"));
			tbLayout.addComponent(rowIndex, this.rangeField, 3);
			++rowIndex;

			errorLabelRange = new JLabel();
			JPanel errorPane2 = CGenericDialog.layoutErrorLabel(this.rangeField, errorLabelRange);
			tbLayout.addComponent(rowIndex, errorPane2);
			tbLayout.setRowGapAdjustment(rowIndex, -5);
			++rowIndex;
		} else
			errorLabelRange = null;

		label = new JLabel(GUIResources.getText("label", "Specify a SNMP Community:"));
		label.setLabelFor(communityField);
		tbLayout.addComponent(rowIndex, label);
		// "public" stays only until the rocommunity property reply or initializeFields overwrites
		// it; a failed reply writes an empty string here.
		communityField.setText("public");
		communityField.setToolTipText(GUIResources.getText("tooltip", "Enter Community string"));
		tbLayout.addComponent(rowIndex, communityField, 2);
		tbLayout.setRowGapAdjustment(rowIndex, 3);
		++rowIndex;

		// Stays 0 when no SNMPv3 pane is built, which skips the outer column widening further
		// down.
		int snmp3FirstColWidth = 0;
		this.useSnmpV3 = null;

		if (connection.isServerVersionNewerOrEqualTo("6.1")) {
			this.useSnmpV3 = new JCheckBox( GUIResources.getText("label", "Use SNMPv3 if available"));
			tbLayout.addComponent(rowIndex, useSnmpV3, 3);
			++rowIndex;
			useSnmpV3.addActionListener(this);

			// Must run after useSnmpV3 exists, because the user-name verifier keeps a reference to
			// that checkbox; it also sets snmpv3Pane before the pane is added on the next line.
			snmp3FirstColWidth = createSnmpV3Pane();
			tbLayout.addComponent(rowIndex, snmpv3Pane, 3);
			++rowIndex;

		} // end if

		JPanel optionsPane = new CGenericPanel((LayoutManager) null);
		optionsPane.setLayout(new BoxLayout(optionsPane, BoxLayout.PAGE_AXIS));
		optionsPane.setBorder(BorderFactory
				.createCompoundBorder(
						BorderFactory.createTitledBorder(
								GUIResources.getText("label", "Discovery Options")),
						BorderFactory.createEmptyBorder(2, 6, 6, 6)));

		tbLayout.addComponent(rowIndex, optionsPane, 3);
		++rowIndex;

		// Splits the resource text around its number placeholder so the spinner sits inside the
		// sentence. E.g. "Stay within {0,number,integer} hops of starting device" gives pre "Stay
		// within " on the checkbox and post " hops of starting device" as a label after the
		// spinner.
		Box controlPane = new Box(BoxLayout.LINE_AXIS);
		String text = GUIResources.getText("button", "Stay within {0,number,integer} hops of starting device");
		int breakIndex = text.indexOf('{', 0);

		String pre, post;
		// Without a placeholder the whole text goes on the checkbox and no trailing label is
		// added.
		if (breakIndex < 0) {
			pre = text;
			post = null;
		} else {
			pre = text.substring(0, breakIndex);
			breakIndex = text.indexOf('}', breakIndex);
			// A missing closing brace drops everything after the placeholder.
			if (breakIndex < 0 || breakIndex >= text.length())
				post = null;
			else
				post = text.substring(breakIndex + 1);
		}

		limitHops.setText(pre);
		limitHops.setToolTipText(GUIResources.getText("tooltip", "Select to limit number of hops"));
		limitHops.setHorizontalTextPosition(SwingConstants.TRAILING);

		controlPane.add(limitHops);
		controlPane.add(Box.createHorizontalStrut(2));
		changeHops = SpinnerFactory.createNumberSpinner(1, 0, 100);
		Component comp = changeHops.getComponent();
		if (comp instanceof JComponent)
			((JComponent) comp).setToolTipText(GUIResources.getText("tooltip", "Set or enter number of hops"));
		controlPane.add(comp);
		if (post != null)
			controlPane.add(new JLabel(post));
		controlPane.add(Box.createHorizontalGlue());

		optionsPane.add(controlPane);

		controlPane = new Box(BoxLayout.LINE_AXIS);

		useFilters.setToolTipText(GUIResources.getText("tooltip",
				"Clear to scan only specified network, select to scan any found network"));
		controlPane.add(useFilters);
		controlPane.add(Box.createRigidArea(new Dimension(8, 0)));

		// The filter button uses a font two points smaller than its default; a null font is left
		// alone.
		Font f = filter.getFont();

		if (f != null) {
			f = f.deriveFont(f.getSize2D() - 2.0f);
			filter.setFont(f);
		}

		filter.setToolTipText(GUIResources.getText("tooltip", "Limit search by applying filters"));
		controlPane.add(filter);
		controlPane.add(Box.createHorizontalGlue());

		optionsPane.add(controlPane);

		addressField.setInputVerifier(new AddressVerifier());
		
		if (this.rangeField != null)
			rangeField.setInputVerifier(new AddressRangeVerifier()); // an empty range is allowed
		
		// Wires the address field to the commit button and its error label, using AddressChecker's
		// messages.
		CGenericDialog.createDependencies(addressField, commitButton, // The commit button will be
																		// updated if the field
																		// changes.
				errorLabelAddress, // changes in appearance
				new AddressChecker(), false, true);

		// Use the label foreground color for the address field's invalid state.
		Color foreground = UIManager.getColor("Label.foreground");
		// Falls back to black when the look and feel gives no label color.
		if (foreground == null)
			foreground = Color.black;

		addressField.setInvalidColor(foreground);

		if (errorLabelRange != null)
			CGenericDialog.createDependencies(this.rangeField, commitButton, errorLabelRange,
					new AddressRangeChecker(), false, true);

		if (snmp3FirstColWidth > 0) {
			// Widens the outer first column to the SNMPv3 pane's label column plus 21, so labels
			// in both layouts line up.
			tbLayout.setColumnWidth(0, snmp3FirstColWidth + 21);
			tbLayout.setColumnTextHoriAlign(0, 4);
		}

		limitHops.addItemListener(this);
		useFilters.addItemListener(this);
		filter.addActionListener(this);

		if (authProtocols != null)
			authProtocols.addActionListener(this);

		// Sets the spinner's enabled state to match the hop checkbox's initial checked state.
		checkChangeHopsEnabled();
		// Releases the constructor's hold; waiters run once the property replies have also
		// arrived.
		readySemaphore.decrement();

		// With prefs that have an empty start address, saved prefs are requested from the server
		// and applied on reply; otherwise the given prefs fill the fields at once. With null prefs
		// the fields keep their defaults.
		if (discoveryInfo != null)
			if (discoveryInfo.isStartedEmpty())
				getPrefsFromServer_AutoDiscovery(server, discoveryInfo);
			else
				initializeFields(discoveryInfo);

	}// end constructor
		// ---------------------------------------------------------

	public AutoDiscoverPrefs getADPrefs() {
		// Lazily creates prefs, though the constructor already guarantees a non-null value.
		if (this.discoveryPrefs == null)
			this.discoveryPrefs = new AutoDiscoverPrefs();

		return this.discoveryPrefs;

	} // end getADPrefs
		// ---------------------------------------------------------

	public final boolean isMapCreationRangeLimited() {

		// True only when creating a new map and the range field holds non-blank text; e.g. "   "
		// counts as no range.
		return (this.forNewMap && this.rangeField != null && !this.rangeField.getText().isBlank());

	}// end isMapCreationRangeLimited
		// ---------------------------------------------------------

	private int createSnmpV3Pane() {

		// Builds the SNMPv3 pane with five label/control rows and records every component for
		// enableSNMPv3Controls; returns the fitted width of its label column.
		snmpv3Pane = new CGenericPanel((LayoutManager) null);
		snmp3layout = new TabularLayout(snmpv3Pane, 4, 6, 4, "SnmpV3Pane");
		int rowIndex = 0;

		snmp3layout.setTopMargin(20);
		snmp3layout.setLeftMargin(12);
		snmp3layout.setRightMargin(5);
		snmp3layout.setBottomMargin(15);

		// ------------------------------------------------
		// Collect the components belonging to SNMPv3 parameters
		// -----------------------------------------------
		this.snmp3Comps = new Component[12];
		int compIndex = 0;
		this.snmp3Comps[compIndex++] = snmpv3Pane;

		snmpv3Pane
				.setBorder(BorderFactory
						.createCompoundBorder(
								BorderFactory.createTitledBorder(
										GUIResources.getText("label", "SNMPv3 parameters")),
								BorderFactory.createEmptyBorder(2, 6, 6, 6)));
		snmpv3Pane.setBackground(getBackground());

		JLabel label = new JLabel(GUIResources.getText("label", "User name:"));

		this.userNameField = new PassiveTextField();
		// The verifier reads the useSnmpV3 checkbox to decide whether a disabled, empty user name
		// is acceptable.
		userNameField.setInputVerifier(new UserNameInputVerifier(this.useSnmpV3));

		snmp3layout.addComponent(rowIndex, label);
		snmp3layout.addComponent(rowIndex, this.userNameField, 3);
		++rowIndex;

		this.snmp3Comps[compIndex++] = label;
		this.snmp3Comps[compIndex++] = userNameField;

		// The auth protocol list is built for the SHA-2 family only when the server supports it.
		String shaVer = (this.supportSHA2 == true ? "SHA-2" : "SHA-1");
		GenericComboBoxModel authModel = SNMPCommons.createAuthTypesModel(shaVer);

		label = new JLabel(GUIResources.getText("label", "Authentication protocol:"));

		this.authProtocols = new GenericComboBox<>(authModel);
		this.authProtocols.setSelectedIndex(0);
		this.authProtocols.addItemListener(this);

		snmp3layout.addComponent(rowIndex, label);
		snmp3layout.addComponent(rowIndex, this.authProtocols);

		// shaXCombox is laid out only with SHA-2 support, yet it is still stored in snmp3Comps
		// below, so enabling the pane also touches it.
		if (this.supportSHA2)
			snmp3layout.addComponent(rowIndex, this.shaXCombox);

		++rowIndex;

		this.snmp3Comps[compIndex++] = label;
		this.snmp3Comps[compIndex++] = this.authProtocols;
		this.snmp3Comps[compIndex++] = this.shaXCombox;

		label = new JLabel(GUIResources.getText("label", "Authentication password:"));
		// Both passwords are limited to 24 characters.
		this.authPassword = new PasswordComboPane(PasswordComboPane.SHOW_CONCEALED_TEXT);
		this.authPassword.setPasswordMaxLength(24);

		snmp3layout.addComponent(rowIndex, label);
		snmp3layout.addComponent(rowIndex, this.authPassword, 3);
		++rowIndex;

		this.snmp3Comps[compIndex++] = label;
		this.snmp3Comps[compIndex++] = this.authPassword;

		GenericComboBoxModel privModel = SNMPCommons.createComboModel(SNMPCommons.getPrivacyTypes());

		label = new JLabel(GUIResources.getText("label", "Privacy protocol:"));
		this.privProtocols = new GenericComboBox<>(privModel);
		this.privProtocols.setSelectedIndex(0);
		this.privProtocols.addItemListener(this);

		snmp3layout.addComponent(rowIndex, label);
		snmp3layout.addComponent(rowIndex, privProtocols);
		++rowIndex;
		this.snmp3Comps[compIndex++] = label;
		this.snmp3Comps[compIndex++] = this.privProtocols;

		label = new JLabel(GUIResources.getText("label", "Privacy password:"));
		this.privPassword = new PasswordComboPane(PasswordComboPane.SHOW_CONCEALED_TEXT);
		this.privPassword.setPasswordMaxLength(24);

		snmp3layout.addComponent(rowIndex, label);
		snmp3layout.addComponent(rowIndex, this.privPassword, 3);
		++rowIndex;

		this.snmp3Comps[compIndex++] = label;
		this.snmp3Comps[compIndex++] = this.privPassword;

		snmp3layout.setColumnWidthFitText(0, 3);
		snmp3layout.setColumnWidthFitText(1, 5);
		snmp3layout.setColumnWidthFitText(2, 5);
		snmp3layout.setColumnTextHoriAlign(0, 4);

		// Returned to the constructor, which widens the outer layout's first column from it.
		return snmp3layout.getFixedColumnWidth(0);

	}// end createSnmpV3Pane

	// -----------------------------------------------------------

	private void enableSNMPv3Controls(final boolean enable) {

		// Sets every recorded SNMPv3 component on or off, then, when enabling, recomputes the
		// password fields from their combos. Without that, a blanket enable would leave a password
		// field editable while its protocol is None. Only called when the SNMPv3 controls exist.
		if (this.snmp3Comps != null)
			for (Component c : this.snmp3Comps)
				c.setEnabled(enable);

		if (enable) {
			// check the protocol combo boxes to keep them consistent
			checkProtocolControls(this.authProtocols, this.authPassword, true);
			checkProtocolControls(privProtocols, privPassword, true);

			// After checkProtocolControls, the variant combo is also hidden and disabled when the
			// chosen auth protocol is not in the SHA family.
			String shaType = (String) authProtocols.getSelectedItem();

			if (shaType != null && !shaType.startsWith("SHA-")) {
				this.shaXCombox.setVisible(false);
				this.shaXCombox.setEnabled(false);
			}

		}

	}// end enableSNMPv3Controls
		// ---------------------------------------------------------

	private void initializeFields(final AutoDiscoverPrefs discoveryInfo) {

		if (discoveryInfo != null) {

			// The saved start address becomes routerAddress directly, without a lookup, so getEdit
			// can build an edit right after prefs are loaded.
			this.routerAddress = discoveryInfo.startaddress;
			this.addressField.setText(discoveryInfo.startaddress);
			this.communityField.setText(CUtils.sanitizeCSVString(discoveryInfo.community));
			if (this.rangeField != null)
				this.rangeField.setText(discoveryInfo.ipRange);

			// Stored hops are at least 1 because setHops clamps, so the spinner never receives a
			// value below 1 from here.
			this.changeHops.setValue(discoveryInfo.hops);
			this.filterList = discoveryInfo.filters;

			// - - - - - - - - - - - - - - - - - - - - - - - - - - -
			if (this.userNameField != null)
				this.userNameField.setText(CUtils.sanitizeSNMPv3User(discoveryInfo.userName, false));

			// The checkbox and the blanket enable are applied before the combos are set; the
			// checkProtocolControls calls below then correct each password field for its saved
			// protocol.
			if (this.useSnmpV3 != null) {
				this.useSnmpV3.setSelected(discoveryInfo.useSNMPv3);
				enableSNMPv3Controls(discoveryInfo.useSNMPv3);

			}

			String authProto = discoveryInfo.authProtocol;
			// An empty stored protocol is shown as the None entry.
			if (authProto.isEmpty())
				authProto = SNMPV3_PROTOCOL_NONE;

			String shaType; // SHA family

			if (this.authProtocols != null) {
				shaType = "";

				// For a SHA-family name with SHA-2 support, getAuthType maps the stored name to
				// its family entry. That entry is selected, and the stored name itself is selected
				// later in the variant combo. The flag is written straight into the field, so no
				// change is recorded.
				if (supportSHA2 && authProto.startsWith("SHA")) {

					shaType = SNMPCommons.getAuthType(authProto, supportSHA2);
					authProtocols.setSelectedItem(shaType);

					discoveryInfo.useSNMPv3 = true;

				} else
					authProtocols.setSelectedItem(authProto);

				this.authPassword.setText(discoveryInfo.authPassword);
				checkProtocolControls(authProtocols, authPassword, discoveryInfo.useSNMPv3);

				// checkSHACombox must run first so the variant combo holds the model that contains
				// the stored name before it is selected.
				if (supportSHA2 && !shaType.isEmpty()) {
					checkSHACombox(shaType);
					shaXCombox.setSelectedItem(authProto);
				} // end if

			} // end if

			String privProto = discoveryInfo.privProtocol;
			if (privProto.isEmpty())
				privProto = SNMPV3_PROTOCOL_NONE;

			if (this.privProtocols != null) {
				this.privProtocols.setSelectedItem(privProto);
				this.privPassword.setText(discoveryInfo.privPassword);
				checkProtocolControls(this.privProtocols, this.privPassword, discoveryInfo.useSNMPv3);
			}

		}

	}// end initializeFields
		// --------------------------------------------------------

	private void getPrefsFromServer_AutoDiscovery(final IMConnection conn,
			final AutoDiscoverPrefs discoveryInfo) {

		// The reply is handled asynchronously by AutoDiscoverInfoGetter, which fills discoveryInfo
		// and then calls initializeFields.
		if (conn != null && discoveryInfo != null) {
			AutoDiscoverInfoGetter getter = new AutoDiscoverInfoGetter(discoveryInfo);
			getter.getAutoDiscoveryPrefs(conn);
		}

		return;
	}// end getPrefsFromServer_AutoDiscovery
		// ------------------------------------------------------------

	public final void saveDiscoveryInfo(final AutoDiscoverPrefs discoveryInfo,
			final boolean recordChanges) {

		// Copies widget state into the prefs. With recordChanges, each setter that sees a new
		// value appends its field name to the modified list, and recording is switched off again
		// at the end.
		if (discoveryInfo != null) {

			if (recordChanges)
				discoveryInfo.setRecordFieldChange(true);

			String community = "";
			if (this.communityField != null)
				community = this.communityField.getText();
			discoveryInfo.setCommunity(community);

			String address = this.addressField.getText().trim();
			discoveryInfo.setStartAddress(address);
			discoveryInfo.setFilters(this.filterList);

			int hops = -1;

			// When the hop box is unchecked, -1 is passed, and setHops clamps it to 1. E.g. a
			// spinner value of 5 with the box cleared is stored as 1.
			if (this.limitHops.isSelected())
				hops = ((Number) this.changeHops.getValue()).intValue();

			discoveryInfo.setHops(hops);
			String range = "";
			if (this.rangeField != null)
				range = this.rangeField.getText();

			discoveryInfo.setIPRange(range);

			// Without the SNMPv3 checkbox (servers before 6.1) the flag is always saved as false.
			if (this.useSnmpV3 != null)
				discoveryInfo.setUseSNMPv3(this.useSnmpV3.isSelected());
			else
				discoveryInfo.setUseSNMPv3(false);

			// Credentials are copied only while SNMPv3 is selected. Otherwise the earlier
			// credential values stay in the prefs, and setUseSNMPv3(false) has already dropped
			// their names from the modified list.
			if (discoveryInfo.useSNMPv3 && this.userNameField != null) {
				String shaType = (String) this.authProtocols.getSelectedItem();

				// "SHA-1" is saved as "SHA"; "SHA-2" or "SHA-3" is replaced by the variant chosen
				// in shaXCombox; any other protocol name is saved as shown.
				if (shaType.equalsIgnoreCase("SHA-1"))
					shaType = "SHA";
				else if (shaType.equalsIgnoreCase("SHA-2") || shaType.equalsIgnoreCase("SHA-3"))
					shaType = (String) this.shaXCombox.getSelectedItem();

				discoveryInfo.setUserName(CUtils.sanitizeSNMPv3User(this.userNameField.getText(), false));
				discoveryInfo.setauthProtocol(shaType);

				// ------------------------------------------------------------
				String authPassword = (!SNMPCommons.isStrNone(discoveryInfo.authProtocol)
						? this.authPassword.getText()
						: "");
				discoveryInfo.setAuthPassword(authPassword);
				discoveryInfo.setPrivacyProtocol((String) this.privProtocols.getSelectedItem());
				String privPassword = (!SNMPCommons.isStrNone(discoveryInfo.privProtocol)
						? this.privPassword.getText()
						: "");
				discoveryInfo.setPrivacyPassword(privPassword);
			}

			if (recordChanges)
				discoveryInfo.setRecordFieldChange(false);

		}

	} // end saveDiscoveryInfo
		// ---------------------------------------------------------

	public final void selectScanAllDevices(final boolean scanAll) {

		// Setting a new state fires itemStateChanged, which also updates filterList and the filter
		// button.
		this.useFilters.setSelected(scanAll);
	}

	// --------------------------------------------------------------------------

	public final boolean isScanningAllDevices() {

		return this.useFilters.isSelected();
	}// end isScanningAllDevices
		// --------------------------------------------------------------------------

	// Internal stuff

	/**
	 * Verifies the trimmed text of a text component.
	 */
	private abstract static class BaseVerifier extends InputVerifier {
		protected abstract boolean verify(String str);

		@Override
		public final boolean verify(final JComponent comp) {
			// Non-text components give null and are rejected; otherwise surrounding spaces are
			// trimmed before the subclass check.
			String str = (comp instanceof JTextComponent) ? ((JTextComponent) comp).getText() : null;
			str = StringUtils.trimEnds(str, " ", false);
			return str != null ? verify(str) : false;

		}
	}

	private static final Pattern IPV4_PATTERN = Pattern.compile(
			"^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
	/**
	 * Dot-separated labels that start with a letter and continue with letters, digits or hyphens:
	 * "core-sw.lan" matches, while "1router" or a trailing dot does not.
	 */
	private static final Pattern HOSTNAME_PATTERN = Pattern
			.compile("^([a-zA-Z][-a-zA-Z0-9]*\\.)*[a-zA-Z][-a-zA-Z0-9]*$");

	private static class AddressVerifier extends BaseVerifier {
		@Override
		public boolean verify(final String str) {
			if (IPV4_PATTERN.matcher(str).matches())
				return true;
			if (HOSTNAME_PATTERN.matcher(str).matches())
				return true;

			return false;
		}
	}

	// ---------------
	public static class AddressRangeVerifier extends BaseVerifier {
		@Override
		protected boolean verify(final String str) {

			// An empty range is valid and means no range limit.
			if (str == null || str.isEmpty())
				return true;

			if (!Access.isValidAddressFilter(str)) {
				// treat the str as a host name followed by a mask length
				int last = str.lastIndexOf('/');

				try {
					int m;

					// Text that Access rejects passes only as "hostname/mask" with a mask from 1
					// to 31. E.g. "gw.lan/24" passes, but "gw.lan/32", "/24" and "gw.lan/x" fail;
					// the parse runs only after the host part matches.
					if (last <= 0 || !HOSTNAME_PATTERN.matcher(str.substring(0, last)).matches()
							|| (m = Integer.parseInt(str.substring(last + 1))) <= 0 || m >= 32)
						return false;
				} catch (NumberFormatException e) {
					return false;
				}
			}

			return true;
		}
	}

	public void waitUntilReady(final Runnable run) {
		this.readySemaphore.waitUntilClear(run);
	}

	public void waitForAddressResolution(final Runnable run) {

		this.addressSemaphore.waitUntilClear(run);

	} // end waitForAddressResolution
	// ------------------------------------------------------------------------

	@Override
	public void itemStateChanged(final ItemEvent itemEvent) {

		Object source = itemEvent.getSource();

		// Clearing scan-all empties the filter list; rechecking it with no filters restores
		// "ACTIVE,". The filter button follows the checkbox.
		if (source == useFilters) {

			if (!useFilters.isSelected())
				filterList = "";

			else if (this.filterList == null || this.filterList.isEmpty())
				filterList = "ACTIVE,";

			filter.setEnabled(useFilters.isSelected());

		} else if (source == limitHops)
			checkChangeHopsEnabled();
		else if (source == this.authProtocols && itemEvent.getStateChange() == ItemEvent.SELECTED)
			checkProtocolControls(this.authProtocols, this.authPassword, true);
		else if (source == this.privProtocols && itemEvent.getStateChange() == ItemEvent.SELECTED)
			checkProtocolControls(this.privProtocols, this.privPassword, true);

	} // end itemStateChanged
		// ------------------------------------------------------------------

	void checkProtocolControls(final GenericComboBox<String> combbox,
			final JComponent textField,
			final boolean usingSNMPv3) {

		// A None protocol always disables its password control; any other protocol enables it only
		// when usingSNMPv3 is true. The auth combo also updates the SHA variant combo.
		String selected = (String) combbox.getSelectedItem();

		if (SNMPCommons.isStrNone(selected))
			textField.setEnabled(false);
		else
			textField.setEnabled(usingSNMPv3);

		if (combbox == this.authProtocols)
			checkSHACombox(selected);
	} // end checkProtocolControls
		// ---------------------------------------------------------------

	void checkSHACombox(final String auth_protocol) {
		// ------------------------------------------
		// For SHA-family
		if (this.supportSHA2 && auth_protocol.startsWith("SHA")) {

			// SHA-1 (stored as "SHA") hides the variant combo on the SHA-1 model at index 0. SHA-2
			// loads the SHA-2 model only when the current item count differs from that model's
			// size. When the counts match, the swap is skipped and the chosen variant is kept.
			int count = this.shaXCombox.getItemCount();
			int selectedIndex = -1;

			if (auth_protocol.equals("SHA-1") || auth_protocol.equals("SHA")) {
				this.shaXCombox.setVisible(false);
				this.shaXCombox.setModel(this.sha1VariantModel);

				this.shaXCombox.setVisible(false);
				selectedIndex = 0;

			} else if (this.supportSHA2 && auth_protocol.equals("SHA-2")) {

				if (count != this.sha2VariantModel.getSize()) {

					this.shaXCombox.setVisible(true);
					this.shaXCombox.setEnabled(true);

					this.shaXCombox.setModel(this.sha2VariantModel);
					selectedIndex = 0;

				} // end if

			} // end checking SHA version

			if (selectedIndex >= 0)
				this.shaXCombox.setSelectedIndex(selectedIndex);

			// The variant combo is enabled only for "SHA-2" or "SHA-3".
			this.shaXCombox.setEnabled(auth_protocol.equals("SHA-2") || auth_protocol.equals("SHA-3"));

		} // end SHAMode
		else {
			// Non-SHA protocols, or any protocol without SHA-2 support, reset the combo to the
			// SHA-1 model, hidden and disabled.
			this.shaXCombox.setModel(this.sha1VariantModel);
			this.shaXCombox.setVisible(false);
			this.shaXCombox.setSelectedIndex(0);
			this.shaXCombox.setEnabled(false);

		}
		// ------------------------------------------------------

	}// end checkSHACombox
		// ---------------------------------------------------

	@Override
	public final void actionPerformed(final ActionEvent evt) {

		// The filter button opens the filter dialog; the SNMPv3 checkbox switches the whole SNMPv3
		// pane on or off.
		if (evt.getSource() == filter)
			getFilters();

		else if (evt.getSource() == useSnmpV3) {
			boolean enabled = this.useSnmpV3.isSelected();
			enableSNMPv3Controls(enabled);
		}

	}// end actionPerformed

	// ------------------------------------------------------------------

	public KaliEdit getEdit(Map map) {

		KaliEdit edit;

		// Returns null until a start address is known and a map is given.
		if (this.routerAddress == null || map == null)
			edit = null;
		else {

			if (this.discoveryPrefs == null)
				this.discoveryPrefs = new AutoDiscoverPrefs();

			// Saves the current widgets into discoveryPrefs without recording changes, so the edit
			// reflects what is on screen.
			if (this.discoveryPrefs != null)
				saveDiscoveryInfo(this.discoveryPrefs, false);

			// An unchecked hop limit sends -1, no limit; the stored count stays at least 1.
			final int hops = this.limitHops.isSelected() ? this.discoveryPrefs.hops : -1;
			// SNMPv3 credentials go into the edit only when SNMPv3 is selected. routerAddress is
			// passed rather than the typed text, so a resolved "/mask" suffix is kept.
			if (this.discoveryPrefs.useSNMPv3)
				edit = new AutoDiscoverEdit(map, this.routerAddress, this.discoveryPrefs.community,
						hops, this.filterList, this.discoveryPrefs.ipRange, this.discoveryPrefs.userName,
						this.discoveryPrefs.authProtocol, this.discoveryPrefs.authPassword,
						this.discoveryPrefs.privProtocol, this.discoveryPrefs.privPassword);
			else
				edit = new AutoDiscoverEdit(map, this.routerAddress, this.discoveryPrefs.community,
						hops, this.filterList, this.discoveryPrefs.ipRange);
		}

		return edit;
	}// end getEdit
		// ------------

	public void lookupAddresses() {

		// Cleared first so a stale address cannot be used while the lookup is pending or after it
		// fails.
		routerAddress = null;
		String address = addressField.getText().trim();

		// Empty text or no live connection gives error feedback only; no lookup starts and the
		// address counter is untouched.
		if (address.length() == 0)
			CDebug.provideErrorFeedback(addressField);
		else if (connection == null || !connection.isConnected())
			CDebug.provideErrorFeedback(addressField);
		else {

			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			LookupListener callback;

			int comma = address.indexOf(',', 0);
			if (comma > 0)
				address = address.substring(0, comma);

			address = address.trim();
			callback = new LookupListener(address);
			// Incremented before the request so waiters cannot run before gotAddress decrements
			// it.
			addressSemaphore.increment();
			this.connection.parseIPAddress(address, callback);

		}

	}// end lookupAddresses
		// -----------------------------------------------------------------------------

	private void gotAddress(final String originalAddress, final String address,
			final String error) {

		// Restores the cursor set to wait by lookupAddresses.
		this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		if (error == null) { // if no error, then the address is valid.

			// On success the resolved form is kept, and the field is reset to the looked-up text,
			// so entries after a comma disappear from it.
			this.routerAddress = address;
			this.addressField.setText(originalAddress);
		} else { // Report the error in a message dialog.
			// On failure no start address remains, and the dialog names the address that failed.
			routerAddress = null;
			String status = GUIResources.getText("errors", "Unable to start discovery at {0}.");

			Window w = SwingUtilities.windowForComponent(this);

			OptionDialogFactory.showMessageDialog(w, MessageFormat.format(status, address), error,
					GUIResources.getText("errors", "Invalid Address"), JOptionPane.ERROR_MESSAGE);
		}

		// Decremented last, after routerAddress is settled, so waiters see the final value.
		addressSemaphore.decrement();
	}// end gotAddress
	// ----------------------------------------------------------------------------

	private void getFilters() {

		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		Window w = SwingUtilities.windowForComponent(this);

		ScanFilterDialog filterDialog;
		final boolean includeRangeField = false;

		if (w instanceof Dialog)
			filterDialog = new ScanFilterDialog(w, this.filterList, this.connection, includeRangeField);
		else
			filterDialog = new ScanFilterDialog(w, this.filterList, this.connection, includeRangeField);

		// The result is read right after setVisible returns; a cancelled dialog leaves filterList
		// unchanged.
		filterDialog.setVisible(true);

		setCursor(Cursor.getDefaultCursor());

		if (!filterDialog.wasCancelled())
			this.filterList = filterDialog.getFilterList();
	}// end getFilters
		// -------------------------------------------------------------

	private void checkChangeHopsEnabled() {
		changeHops.getComponent().setEnabled(limitHops.isSelected());
	}// end checkChangeHopsEnabled
		// ---------------------------------------------------------

	private abstract static class BaseChecker implements CGenericDialog.InputChecker {
		private final boolean required;

		protected BaseChecker(boolean required) {
			this.required = required;
		}

		@Override
		public final String checkInput(JTextComponent comp) {
			// Returns null when there is no verifier or it accepts the text. A rejected blank
			// field gives "Required field." only when required, otherwise null. Other rejected
			// text gets the subclass message; e.g. an empty address field yields "Required
			// field.", and "1router" yields "Invalid address.".
			InputVerifier verifier = comp.getInputVerifier();

			if (verifier != null && !verifier.verify(comp)) {
				String str = comp.getText();
				if (str != null && !str.isEmpty())
					str = StringUtils.trimEnds(str);

				if (str == null || str.isEmpty())
					return required ? GUIResources.getText("errors", "Required field.") : null;
				else
					return checkInput(str);
			}

			return null;
		}
	}

	private final static class AddressChecker extends BaseChecker {
		public AddressChecker() {
			// The start address must be filled in.
			super(true /* required */);
		}

		@Override
		public final String checkInput(final String str) {
			return GUIResources.getText("errors", "Invalid address.");
		}
	}

	public final static class AddressRangeChecker extends BaseChecker {
		public AddressRangeChecker() {
			// A blank range passes the verifier, so this checker reports only malformed ranges.
			super(false /* required */ );
		}

		@Override
		public final String checkInput(final String str) {
			return GUIResources.getText("errors", "Invalid address range.");
		}
	}

	private static class PropertyListener implements KaliEventResponder {

		private final String property;
		private final JTextComponent textComponent;
		private final NonBlockingSemaphore semaphore;

		private PropertyListener(final String property, final JTextComponent textComponent,
				final NonBlockingSemaphore semaphore) {
			this.property = property;
			this.textComponent = textComponent;
			this.semaphore = semaphore;
			// Each listener holds the shared counter from creation until its reply arrives.
			semaphore.increment();
		}

		// Extracts the property value from a response that may hold a map of properties.
		private String responseToValue(final KaliResponse response) {
			// The reply may be a map of properties keyed by name or a single value; a missing
			// entry or null gives an empty string.
			Object value = response.getValue();
			if (value instanceof java.util.Map<?, ?>) {
				java.util.Map<?, ?> m = (java.util.Map<?, ?>) value;
				value = m.get(property);
			}
			return (value != null ? value.toString() : "");
		}

		@Override
		public void handleKaliResponse(final KaliResponse response) {
			// A failed reply blanks the field, then releases the counter in every case.
			textComponent.setText(response.isOk() ? responseToValue(response) : "");
			semaphore.decrement();
		}
	}

	// --------------------------------------------------------------------------
	private class LookupListener extends IMConnection.LookupListener {

		private final String originalAddress;

		private LookupListener(final String address) {
			this.originalAddress = address;
		}

		@Override
		public final void gotAddress(String address, final String error) {

			if (error == null && subnetMask >= 0) {
				String addrWithMask = address + "/" + Integer.toString(subnetMask);
				AutoDiscoverPane.this.gotAddress(originalAddress, addrWithMask, error);

			} else
				AutoDiscoverPane.this.gotAddress(originalAddress, address, error);

		}

	}// end LookupListener
		// -----------------------------------------------------------------------------

	private class AutoDiscoverInfoGetter implements KaliEventResponder {
		private final AutoDiscoverPrefs discoveryInfo;

		private AutoDiscoverInfoGetter(final AutoDiscoverPrefs info) {
			this.discoveryInfo = info;

		}

		// ------------------------------

		private void getAutoDiscoveryPrefs(final IMConnection conn) {

			// Requests every saved discovery pref by the shared prefix, bypassing the cache;
			// nothing happens while disconnected.
			if (this.discoveryInfo != null && conn != null && conn.isConnected()) {
				String property = KALIKEY_AUTODISCOVER_PREFIX;
				boolean useCached = false;
				KaliEventResponder listener = this;
				conn.getProperty(property, listener, useCached);
			}

		}// end getAutoDiscoveryPrefs
			// ---------------------------------------------------------------------------

		private void setAutoDiscoveryPref(final String key, String value) {

			// Matches the full key case-insensitively and sends the value through the matching
			// setter; unknown keys are ignored and null becomes "". Hops that fail to parse become
			// 0, which setHops clamps to 1.
			if (value == null)
				value = "";

			if (this.discoveryInfo != null && key != null) {
				if (key.equalsIgnoreCase(KALIKEY_DISCOVER_STARTADDRESS))
					this.discoveryInfo.setStartAddress(value);
				else if (key.equalsIgnoreCase(KALIKEY_DISCOVER_IPRANGE))
					this.discoveryInfo.setIPRange(value);
				else if (key.equalsIgnoreCase(KALIKEY_DISCOVER_COMMUNITY)) {
					this.discoveryInfo.setCommunity(CUtils.sanitizeCSVString(value));
				} else if (key.equalsIgnoreCase(KALIKEY_DISCOVER_HOPS))
					this.discoveryInfo.setHops((short) StringUtils.strToInt32(value, 0));
				else if (key.equalsIgnoreCase(KALIKEY_DISCOVER_SCANALL))
					this.discoveryInfo.setscanAllNetworks(StringUtils.strToBool(value, false));
				else if (key.equalsIgnoreCase(KALIKEY_DISCOVER_FILTERS))
					this.discoveryInfo.setFilters(value);
				else if (key.equalsIgnoreCase(KALIKEY_DISCOVER_USESNMPV3))
					this.discoveryInfo.setUseSNMPv3(StringUtils.strToBool(value, false));
				else if (key.equalsIgnoreCase(KALIKEY_DISCOVER_USERNAME))
					this.discoveryInfo.setUserName(CUtils.sanitizeSNMPv3User(value, false));
				else if (key.equalsIgnoreCase(KALIKEY_DISCOVER_AUTHPROTO))
					this.discoveryInfo.setauthProtocol(value);
				else if (key.equalsIgnoreCase(KALIKEY_DISCOVER_AUTHPASS))
					this.discoveryInfo.setAuthPassword(value);
				else if (key.equalsIgnoreCase(KALIKEY_DISCOVER_PRIVPROTO))
					this.discoveryInfo.setPrivacyProtocol(value);
				else if (key.equalsIgnoreCase(KALIKEY_DISCOVER_PRIVPASS))
					this.discoveryInfo.setPrivacyPassword(value);
			}

		}// end setAutoDiscoveryPref
			// ---------------------------------------------------------------------------

		@Override
		public final void handleKaliResponse(final KaliResponse evt) {

			int error = evt.getResponseCode();

			// Only an OK reply is applied; otherwise the fields keep their current values.
			if (error == KaliResponse.OK) {

				java.util.Map<?, ?> prefs = (java.util.Map<?, ?>) evt.getValue();

				if (prefs != null && !prefs.isEmpty()) {

					Set<?> prefenceKeyset = prefs.keySet();

					for (Iterator<?> iter = prefenceKeyset.iterator(); iter.hasNext();) {
						String preferenceKey = iter.next().toString();
						Object pref = prefs.get(preferenceKey);

						// Only keys with the discovery prefix and non-null values are applied;
						// each value must be a String, since the cast throws otherwise.
						if (pref != null && preferenceKey.startsWith(KALIKEY_AUTODISCOVER_PREFIX)) {
							String strVal = (String) pref;
							setAutoDiscoveryPref(preferenceKey, strVal);
						} // end if

					} // end for =============

				} // end if -----------

				// Runs even when the map is empty, so fields show whatever the prefs held before.
				initializeFields(this.discoveryInfo);

			} // end if 200

		}// end handleKaliResponse
			// ------------------------------------------------------------------------

	}// end AutoDiscoverInfoGetter
		// ----------------------------------------------------------------------------------

	private static class UserNameInputVerifier extends InputVerifier {

		final JCheckBox chkUseSNMPv3;

		UserNameInputVerifier(final JCheckBox usev3) {
			this.chkUseSNMPv3 = usev3;
		}

		@Override
		public boolean verify(final JComponent input) {

			// An enabled field needs a non-empty name that classifySNMPv3User does not rate 0. A
			// disabled field passes only when there is no SNMPv3 checkbox or it is unchecked.
			boolean allowed = input.isEnabled();
			if (allowed) {

				if (input instanceof JTextComponent) {

					JTextComponent textField = (JTextComponent) input;

					String text = textField.getText();
					allowed = (text.length() > 0) && (CUtils.classifySNMPv3User(text, false) != 0);

				}

			} else
				allowed = (this.chkUseSNMPv3 == null || !this.chkUseSNMPv3.isSelected());

			return allowed;
		}
	}

	// ----------------------------------------------------------------------------------------

	public static class AutoDiscoverPrefs {

		private String startaddress = "";
		private String ipRange = "";
		private String community = "";
		private int hops = 1;
		private boolean scanAllNetworks = false;
		private String filters = "ACTIVE,";
		private boolean useSNMPv3 = false;
		private String userName = "";
		private String authProtocol = SNMPV3_PROTOCOL_NONE;
		private String authPassword = "";
		private String privProtocol = SNMPV3_PROTOCOL_NONE;
		private String privPassword = "";

		private boolean recordFieldChange = false;
		private List<String> modifiedFields = null;

		/**
		 * Names of the SNMPv3 fields; "ad_usesnmpv3" is last, so copyFrom sets the flag after the
		 * credentials.
		 */
		private static String[] ad_fields = { "ad_username", "ad_authproto",
				"ad_authpass", "ad_privproto", "ad_privpass",
				"ad_usesnmpv3" };

		/**
		 * Names of the non-SNMPv3 fields, copied first by copyFrom.
		 */
		private static String[] other_fields = { "ad_startaddress", "ad_iprange",
				"ad_community", "ad_hops", "ad_scanallnets", "ad_filters" };

		private boolean anyAuthProtolChanged() {

			// True when any SNMPv3 field name is in the modified list.
			if (this.modifiedFields != null && this.modifiedFields.size() > 0) {

				for (int k = 0; k < ad_fields.length; k++)
					if (this.modifiedFields.indexOf(ad_fields[k]) >= 0)
						return true;

			}

			return false;

		} // end anyAuthProtolChanged
			// --------------------------------------------------------------------------------------

		public void copyFrom(final AutoDiscoverPrefs srcPefs) {

			// Copies through the string getter/setter pairs, so each value is normalized and
			// tracked like user input. Because the flag comes last, a source with SNMPv3 off drops
			// the credential names just recorded. A source with SNMPv3 on and changed credentials
			// also records "ad_usesnmpv3".
			if (srcPefs != null && srcPefs != this) {
				for (int k = 0; k < other_fields.length; k++) {
					String value = srcPefs.getFieldAsStr(other_fields[k]);
					seFieldAsStr(other_fields[k], value);
				}

				for (int k = 0; k < ad_fields.length; k++) {
					String value = srcPefs.getFieldAsStr(ad_fields[k]);
					seFieldAsStr(ad_fields[k], value);
				}

			}
		}// end copyFrom
			// ----------------------------------------------------------------------------------------------

		public AutoDiscoverPrefs() {
			this.startaddress = "";
			this.ipRange = "";
			this.community = "";
			this.hops = 1;
			this.scanAllNetworks = false;
			this.filters = "ACTIVE,";

		}// end constructor
			// ----------------------------------------------

		public String getFieldAsStr(final String key) {
			// Unknown keys give "". Hops are returned as decimal text and booleans as "true" or
			// "false", matching what seFieldAsStr parses.
			if (key.equalsIgnoreCase("ad_startaddress"))
				return this.startaddress;

			if (key.equalsIgnoreCase("ad_iprange"))
				return this.ipRange;

			if (key.equalsIgnoreCase("ad_community"))
				return this.community;

			if (key.equalsIgnoreCase("ad_hops"))
				return "" + this.hops;

			if (key.equalsIgnoreCase("ad_scanallnets"))
				return (this.scanAllNetworks ? "true" : "false");

			if (key.equalsIgnoreCase("ad_filters"))
				return this.filters;

			if (key.equalsIgnoreCase("ad_usesnmpv3"))
				return (this.useSNMPv3 ? "true" : "false");

			if (key.equalsIgnoreCase("ad_username"))
				return this.userName;

			if (key.equalsIgnoreCase("ad_authproto"))
				return this.authProtocol;

			if (key.equalsIgnoreCase("ad_authpass"))
				return this.authPassword;
			if (key.equalsIgnoreCase("ad_privproto"))
				return this.privProtocol;
			if (key.equalsIgnoreCase("ad_privpass"))
				return this.privPassword;

			return "";
		}// end getFieldAsStr

		public void seFieldAsStr(final String key, final String value) {
			// Unknown keys are ignored. Booleans are true only for "true" in any letter case, and
			// hops that fail to parse become 0 and are then clamped to 1.
			if (key.equalsIgnoreCase("ad_startaddress"))
				setStartAddress(value);
			else if (key.equalsIgnoreCase("ad_iprange"))
				setIPRange(value);
			else if (key.equalsIgnoreCase("ad_community"))
				setCommunity(value);
			else if (key.equalsIgnoreCase("ad_hops")) {
				int hops = StringUtils.strToInt32(value, 0);
				setHops(hops);

			} else if (key.equalsIgnoreCase("ad_scanallnets")) {
				boolean bVal = value.equalsIgnoreCase("true");
				setscanAllNetworks(bVal);
			} else if (key.equalsIgnoreCase("ad_filters"))
				setFilters(value);
			else if (key.equalsIgnoreCase("ad_usesnmpv3"))
				setUseSNMPv3(value.equalsIgnoreCase("true"));
			else if (key.equalsIgnoreCase("ad_username"))
				setUserName(value);
			else if (key.equalsIgnoreCase("ad_authproto"))
				setauthProtocol(value);
			else if (key.equalsIgnoreCase("ad_authpass"))
				setAuthPassword(value);
			else if (key.equalsIgnoreCase("ad_privproto"))
				setPrivacyProtocol(value);
			else if (key.equalsIgnoreCase("ad_privpass"))
				setPrivacyPassword(value);

		}// end seFieldAsStr
			// ------------------------------------------------------------

		public void setUseSNMPv3(final boolean usev3) {

			boolean lastVal = this.useSNMPv3;
			this.useSNMPv3 = usev3;

			// Turning SNMPv3 off removes every SNMPv3 name from the modified list. The flag is
			// then recorded only if it flipped; while on, it is also recorded whenever any
			// credential field is listed.
			if (!this.useSNMPv3 && this.modifiedFields != null && this.modifiedFields.size() > 0) {
				for (int k = 0; k < ad_fields.length; k++)
					if (this.modifiedFields.indexOf(ad_fields[k]) >= 0) {
						this.modifiedFields.remove(ad_fields[k]);
					} // end if

			} // end if

			if (lastVal != this.useSNMPv3 || anyAuthProtolChanged())
				setModified("ad_usesnmpv3");
		}

		public void setStartAddress(final String value) {
			// Compares without regard to letter case, so "GW.lan" over "gw.lan" is neither stored
			// nor recorded.
			if (!this.startaddress.equalsIgnoreCase(value)) {
				this.startaddress = value;
				setModified("ad_startaddress");
			}
		}

		public void setIPRange(final String value) {
			if (!this.ipRange.equalsIgnoreCase(value)) {
				this.ipRange = value;
				setModified("ad_iprange");
			}

		}

		public void setCommunity(final String value) {
			if (!this.community.equalsIgnoreCase(value)) {
				this.community = value;
				setModified("ad_community");
			}

		}

		public void setHops(int hops) {
			// Hops below 1 are stored as 1; e.g. -1 or 0 becomes 1.
			if (hops < 1)
				hops = 1;

			if (this.hops != hops) {
				this.hops = hops;
				setModified("ad_hops");
			}

		}

		public void setscanAllNetworks(final boolean bScanAll) {
			if (this.scanAllNetworks != bScanAll) {
				this.scanAllNetworks = bScanAll;
				setModified("ad_scanallnets");
			}
		}

		public void setFilters(final String value) {
			if (!this.filters.equalsIgnoreCase(value)) {
				this.filters = value;
				setModified("ad_filters");
			}

		}

		public void setUserName(final String value) {
			if (!this.userName.equalsIgnoreCase(value)) {
				// The comparison uses the raw value while the sanitized form is stored.
				this.userName = CUtils.sanitizeSNMPv3User(value, false);

				setModified("ad_username");
			}
		}

		public void setauthProtocol(String value) {
			// --------------------------------------------------
			// "SHA-1" is stored as "SHA"
			if (value != null && value.equalsIgnoreCase("SHA-1"))
				value = "SHA";

			// Because "SHA-1" is turned into "SHA" before comparing, setting "SHA-1" over "SHA"
			// records nothing.
			if (!this.authProtocol.equalsIgnoreCase(value)) {
				this.authProtocol = value;
				setModified("ad_authproto");
			}
			// --------------------------------------------------

		}

		public void setAuthPassword(final String value) {
			if (!this.authPassword.equalsIgnoreCase(value)) {
				this.authPassword = value;
				setModified("ad_authpass");
			}
		}

		public void setPrivacyProtocol(final String value) {
			if (!this.privProtocol.equalsIgnoreCase(value)) {
				this.privProtocol = value;
				setModified("ad_privproto");
			}
		}

		public void setPrivacyPassword(final String value) {

			if (!this.privPassword.equalsIgnoreCase(value)) {
				this.privPassword = value;
				setModified("ad_privpass");
			}
		}

		private void setModified(final String fieldName) {
			// Names are recorded only while recording is on; the list is created on first use and
			// holds each name once.
			if (this.recordFieldChange) {
				if (this.modifiedFields == null)
					this.modifiedFields = new ArrayList<>();

				if (this.modifiedFields.indexOf(fieldName) < 0)
					this.modifiedFields.add(fieldName);
			}

		}// end setModified
			// ---------------------------------------------

		public void resetModified() {

			if (this.modifiedFields != null && this.modifiedFields.size() > 0)
				this.modifiedFields.clear();

		}// end resetModified
			// -------------------------------------------------

		public boolean isModified() {

			return (this.modifiedFields != null && this.modifiedFields.size() > 0);

		}// end isModified
			// --------------------------------------------------

		public List<String> getModifiedFieldList() {

			// Returns the internal list itself, or null if nothing was ever recorded.
			return this.modifiedFields;

		}// end getModifiedFieldList
			// ------------------------------------------------------

		private void setRecordFieldChange(final boolean record) {

			// saveDiscoveryInfo turns this on around its copy when asked to record changes.
			this.recordFieldChange = record;
		}

		boolean isStartedEmpty() {
			// An empty start address makes the pane fetch saved prefs from the server instead of
			// using these values.
			return this.startaddress.isEmpty();
		}

	}// end AutoDiscoverPrefs
		// ----------------------------------------------------------------------------------

}// end class AutoDiscoverPane
	// =======================
