/*
 * Edits the server's default SNMP settings in a preferences pane: the community string, the
 * default SNMP version, the SNMPv3 user with its authentication and privacy protocols and
 * passwords, and the trap-listening options. refresh asks the connection for every key matching
 * the SNMP preference pattern. handleKaliResponse stores the returned map in prefs and queues a
 * FieldInitializer on the event thread, which fills the controls and then enables the pane. Item
 * and action events keep dependent controls enabled, disabled or focused as the version and
 * protocols change. getChanges calls createXML, which compares each control with the stored map
 * and emits only the changed keys as one XML string.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.AppInfo;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.swing.BoundedPlainDocument;
import com.dalteren.gui.swing.CommunityField;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericComboBoxModel;
import com.dalteren.gui.swing.GenericTextField;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.PassivePasswordField;
import com.dalteren.gui.swing.PassiveTextField;
import com.dalteren.gui.swing.PasswordComboPane;
import com.dalteren.gui.swing.TabularLayout;
import com.dalteren.intermapper.SNMPCommons;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputVerifier;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Acts as its own listener for the version and protocol combos and the alternate-port checkbox,
 * and as the callback for the server property request.
 */
public class SNMPPane extends ServerSettingsPane implements ActionListener, ItemListener, KaliEventListener {

	/**
	 * Wildcard key sent to getProperty and used as the single key of the map returned by
	 * getChanges; the individual keys read from the reply all start with pref.snmp.
	 */
	private static final String SNMP_PREFS = "pref.snmp.*";
	
	/**
	 * Localized label used as the authentication protocol when the server sends none;
	 * FieldInitializer passes it to setAuthProtocol.
	 */
	protected final String NONE = GUIResources.getText("label", "None");
	
	protected final JLabel communityLabel = new JLabel(GUIResources.getText("label", "SNMPv1-2c Community:"));
	protected final CommunityField communityField = new CommunityField(16);
	protected final JTextField userNameField = new PassiveTextField(32);
	protected final JComboBox<String> snmpVersion = new GenericComboBox<String>(SNMPCommons.getSNMPVersions());
	/**
	 * Starts with the model built for SHA-2; ensureCorrectAuthModel or FieldInitializer may swap
	 * in another model later.
	 */
	protected final JComboBox<String> authProtocol = new GenericComboBox<String>(SNMPCommons.createAuthTypesModel("SHA-2"));
	protected final JComboBox<String> privProtocol = new GenericComboBox<String>(SNMPCommons.createPrivacyModel());
	protected final PassivePasswordField authPassword = new PassivePasswordField(16);
	protected final PassivePasswordField privPassword = new PassivePasswordField(16);

	protected final JCheckBox listenForTraps = new JCheckBox(GUIResources.getText("button", "Listen for SNMP traps on UDP port 162"));
	protected final JCheckBox altListen = new JCheckBox(GUIResources.getText("button", "Also listen for SNMP traps on port:"));
	protected final JCheckBox verboseLogging = new JCheckBox(GUIResources.getText("button", "Verbose trap logging"));
	
	protected final JTextField portField = new GenericTextField(6);

	/**
	 * Starts empty so that the first checkSNMPv3Version call always counts as a version change and
	 * sets the SNMPv3 controls.
	 */
	private String lastSelectedSNMPVersion = "";
	/**
	 * Stays null until a 200 reply carrying a Map arrives; while it is null or empty, createXML
	 * returns null and getChanges reports nothing.
	 */
	private Map<String, Object> prefs;
	private final PasswordComboPane community_combo;
	private final PasswordComboPane authPassword_combo;
	private final PasswordComboPane privPassword_combo;
	/**
	 * These two models are swapped into shaXCombox: SHA-1 variants while the combo is hidden,
	 * SHA-2 variants while SHA-2 is chosen.
	 */
	private final GenericComboBoxModel sha1VariantModel = SNMPCommons.createSHAVariantsModel("SHA-1");
	private final GenericComboBoxModel sha2VariantModel = SNMPCommons.createSHAVariantsModel("SHA-2");

	/**
	 * Filled by createSNMPv3Controls; onEnableSNMPv3Controls enables or disables all of these
	 * labels together.
	 */
	private final List<Component> snmpv3Labels;
	/**
	 * Set by FieldInitializer to true only when the server sends its list of supported privacy
	 * protocols. It gates the SNMPv3 enabling and the SNMPv3 keys written by createXML.
	 */
	protected boolean supportsSNMPv3;
	
	protected final JComboBox<String> shaXCombox = new GenericComboBox<String>(sha2VariantModel);

	/**
	 * Holds the last value passed to setAuthProtocol; because it starts empty, the first SHA value
	 * always goes through the model check.
	 */
	private String lastAuth_protocol = "";
	
	protected boolean supportSHA2 = false;
	protected boolean supportSHA3 = false;
	
	/**
	 * Passed to every sanitizeSNMPv3User and classifySNMPv3User call, so display, saving and
	 * verification all use the same at-sign rule.
	 */
	private static final boolean ALLOW_AT_SIGN = false;

	public SNMPPane(final IMConnection connection) {
		super(connection);
		if (supportSHA3 == true) {
			// SHA-3 support implies SHA-2 support
			supportSHA2 = true;
		} else {
			// SHA-2 is offered on a console build or when the connected server reports version 6.6
			// or newer. The result fixes the layout built below, so it must be computed before
			// createSNMPv3Controls runs.
			supportSHA2 = AppInfo.isConsole() || connection.isServerVersionNewerOrEqualTo("6.6");
		}
		
		// Each secret field is wrapped in a PasswordComboPane; createXML reads the values back
		// through these wrappers with getPlainTextFieldValue.
		community_combo = new PasswordComboPane(communityField,
				PasswordComboPane.SHOW_CONCEALED_TEXT);
		authPassword_combo = new PasswordComboPane(authPassword,
				PasswordComboPane.SHOW_CONCEALED_TEXT);
		privPassword_combo = new PasswordComboPane(privPassword,
				PasswordComboPane.SHOW_CONCEALED_TEXT);
		// match background in new combo boxes
		community_combo.setBackground(getBackground());
		authPassword_combo.setBackground(getBackground());
		privPassword_combo.setBackground(getBackground());

		// When the version changes, itemStateChanged routes the event to checkSNMPv3Version.
		snmpVersion.addItemListener(this);

		// Layout the GUI.
		int rowIndex = 0;
		// rowIndex counts grid rows. addSpaceRow also uses up a row, so rowIndex is advanced after
		// each spacer as well.
		final TabularLayout tbLayout = new TabularLayout(this, 4, 8, 5);
		this.setLayout(tbLayout);
		final LabelPane topLabel = new LabelPane(GUIResources.getText("label", "These options control how InterMapper interacts using the Simple Network Management Protocol (SNMP)."));
		tbLayout.setLeftMargin(15);
		tbLayout.setTopMargin(20);
		tbLayout.addComponent(rowIndex, topLabel, 5);
		rowIndex++;
		tbLayout.addSpaceRow(10);
		rowIndex++;
		
		JLabel label = new JLabel(GUIResources.getText("label", "SNMP Version:"));
		label.setLabelFor(snmpVersion);
		tbLayout.addComponent(rowIndex, label);
		tbLayout.addComponent(rowIndex, snmpVersion);
		rowIndex++;

		communityLabel.setLabelFor(communityField);
		tbLayout.addComponent(rowIndex, communityLabel);
		tbLayout.addComponent(rowIndex, community_combo, 3);
		rowIndex++;
		tbLayout.addSpaceRow(10);
		rowIndex++;

		snmpv3Labels = new LinkedList<Component>();
		// Returns the next free row: three SNMPv3 rows are added without SHA-2 support and five
		// with it.
		rowIndex = createSNMPv3Controls(tbLayout, snmpv3Labels, rowIndex);


		tbLayout.addSpaceRow(10);
		rowIndex++;

		// The trap options start in column 1 and span three columns, leaving the right-aligned
		// label column 0 empty.
		tbLayout.addComponentAt(rowIndex, 1, listenForTraps, 3);
		rowIndex++;

		final Dimension spacer = new Dimension(4, 0);
		// altListen and the port field share one grid cell by packing them into a horizontal Box
		// with a 4-pixel gap.
		final Box pane = new Box(BoxLayout.LINE_AXIS);
		altListen.setHorizontalAlignment(SwingConstants.LEADING);
		pane.add(altListen);
		pane.add(Box.createRigidArea(spacer));
		pane.add(portField);
		tbLayout.addComponentAt(rowIndex, 1, pane, 3);
		rowIndex++;
		
		tbLayout.addComponentAt(rowIndex, 1, verboseLogging, 3);
		rowIndex++;
		tbLayout.addSpaceRow(10);
		rowIndex++;

		tbLayout.setColumnWidthFitText(0, 5);
		tbLayout.setColumnWidthFitText(1, 5);
		tbLayout.setColumnWidthFitText(2, 5);
		int colWidth = supportSHA2 ? 80 : 140;
		tbLayout.setColumnWidth(3, colWidth);

		tbLayout.setColumnTextHoriAlign(0, SwingConstants.RIGHT);
		// Caps the community field at its preferred width so it does not stretch across the three
		// columns it spans.
		communityField.setMaximumSize(communityField.getPreferredSize());
		communityField.setDocument(new BoundedPlainDocument(255));
		userNameField.setDocument(new BoundedPlainDocument(32));
		authPassword.setDocument(new BoundedPlainDocument(255));
		privPassword.setDocument(new BoundedPlainDocument(255));
		
		// A Swing InputVerifier keeps focus in the field while verify returns false. The user name
		// must be non-empty and pass classifySNMPv3User, and the port must be non-empty.
		userNameField.setInputVerifier(new UserNameInputVerifier());
		portField.setInputVerifier(new EnabledNonEmptyInputVerifier());
		// FieldFocuser pulls focus back to the port field whenever it becomes showing while
		// validateData reports an error.
		portField.addHierarchyListener(new FieldFocuser());
		
		// configure input validation
		new InputValidator(portField, this);

		// register listeners
		authProtocol.addItemListener(this);
		privProtocol.addItemListener(this);
		altListen.addActionListener(this);

		// Set tool tips for controls.
		snmpVersion.setToolTipText(GUIResources.getText("tooltip", "Choose default SNMP version"));
		communityField.setToolTipText(GUIResources.getText("tooltip", "Enter SNMP community string"));
		authProtocol.setToolTipText(GUIResources.getText("tooltip", "Choose SNMP authentication method"));
		authPassword.setToolTipText(GUIResources.getText("tooltip", "Enter authentication key or password"));
		userNameField.setToolTipText(GUIResources.getText("tooltip", "Enter SNMPv3 user name"));
		privProtocol.setToolTipText(GUIResources.getText("tooltip", "Choose SNMPv3 authentication encryption method"));
		privPassword.setToolTipText(GUIResources.getText("tooltip", "Enter authentication key or password"));
		listenForTraps.setToolTipText(GUIResources.getText("tooltip", "Use standard trap port"));
		altListen.setToolTipText(GUIResources.getText("tooltip", "Listen on additional port"));
		verboseLogging.setToolTipText(GUIResources.getText("tooltip", "Use verbose logging"));
		portField.setToolTipText(GUIResources.getText("tooltip", "Enter port number"));
		/*
		 * Disable (gray out) all controls by default. They are enabled
		 * once the server's settings have been read.
		 */
		setEnabled(false);
		GuiUtils.changeNonEditableComponents(this);
	}

	/**
	 * Adds the user name, authentication and privacy rows starting at rowIndex, records each label
	 * in the list, and returns the next free row. With SHA-2 support, the authentication row also
	 * holds shaXCombox and each password gets its own labelled row spanning three columns.
	 * Otherwise each password sits beside its protocol combo and spans two columns.
	 */
	private int createSNMPv3Controls(final TabularLayout tbLayout, final List<Component> snmpv3LabelCtrols,
			int rowIndex) {
		JLabel label = new JLabel(GUIResources.getText("label", "User name:"));
		label.setLabelFor(userNameField);
		tbLayout.addComponent(rowIndex, label);
		tbLayout.addComponent(rowIndex, userNameField, 3);
		rowIndex++;
		snmpv3LabelCtrols.add(label);

		label = new JLabel(GUIResources.getText("label", "SNMPv3 Authentication:"));
		tbLayout.addComponent(rowIndex, label);
		tbLayout.addComponent(rowIndex, authProtocol);
		snmpv3LabelCtrols.add(label);
		
		int colspan = 2;
		if (supportSHA2) {
			tbLayout.addComponent(rowIndex, shaXCombox, 1);
			shaXCombox.setSelectedIndex(0);
			rowIndex++;
			label = new JLabel(GUIResources.getText("label", "Authentication password:"));
			tbLayout.addComponent(rowIndex, label);
			snmpv3LabelCtrols.add(label);
			colspan = 3;
		}

		
		// colspan is 2 when the password shares the protocol's row and 3 when it has a row of its
		// own.
		tbLayout.addComponent(rowIndex, authPassword_combo, colspan);
		rowIndex++;

		label = new JLabel(GUIResources.getText("label", "Privacy:"));
		snmpv3LabelCtrols.add(label);
		tbLayout.addComponent(rowIndex, label);
		tbLayout.addComponent(rowIndex, privProtocol);
		
		if (supportSHA2) {
			rowIndex++;
			label = new JLabel(GUIResources.getText("label", "Privacy password:"));
			snmpv3LabelCtrols.add(label);
			tbLayout.addComponent(rowIndex, label);
		}
		
		tbLayout.addComponent(rowIndex, privPassword_combo, colspan);
		rowIndex++;
		
		return rowIndex;
	}

	/**
	 * Returns null when the input is acceptable, or a localized error message otherwise. Only the
	 * alternate port is checked, and only after the first server reply has arrived and while
	 * altListen is ticked. A port of only spaces counts as empty. On error this method also
	 * requests focus for the port field.
	 */
	public String validateData() {
		String msg = null;
        String strValue;

        if (initialized && altListen.isSelected())
        {
            strValue = portField.getText();
            if (strValue.trim().length() == 0)
            {
                portField.requestFocusInWindow();
                msg = GUIResources.getText("errors",
                    "Alternate SNMP trap port is invalid.");
            }
        }

        return msg;
    }
	
	public String getName() {
		return "SNMP";
	}

	/**
	 * Returns a map holding one entry, from the wildcard key to the XML built by createXML, or
	 * null when createXML finds no change. A HashMap with capacity 1 and load factor 1 holds that
	 * single entry without resizing.
	 */
	public Map<String, Object> getChanges(final boolean apply) {
		final String xml = createXML();
		if (xml != null && xml.trim().length() > 0) {
			final Map<String, Object> changesMap = new HashMap<String, Object>(1, 1);
			changesMap.put(SNMP_PREFS, xml);
			return changesMap;
		}
		return null;
	}

	/**
	 * Sends the request only until the first reply sets initialized, so later calls do nothing.
	 * The wait cursor stays until handleKaliResponse clears it.
	 */
	public void refresh() {
		if (!initialized) {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			connection.getProperty(SNMP_PREFS, this, false);
		}
	}
	
	// handle SNMPv3 related controls when enabled/disabled
	private void onEnableSNMPv3Controls (final boolean enabled) {
		boolean localEnable = enabled;
		authProtocol.setEnabled(localEnable);
		authPassword_combo.setEnabled(localEnable);
		privProtocol.setEnabled(localEnable);
		privPassword_combo.setEnabled (localEnable);
		userNameField.setEnabled(enabled);
		if (enabled) {
			final String selected = (String)authProtocol.getSelectedItem(); 
			shaXCombox.setEnabled (selected.equals ("SHA-2")
						|| selected.equals ("SHA-3"));
		} else {
			shaXCombox.setEnabled(false);
		}
		
		for (final Component comp: snmpv3Labels) {
			if (comp instanceof JLabel) {
				comp.setEnabled (enabled);
			}
		}
	}
	
	/**
	 * When the version changes, the SNMPv3 controls are enabled if the new version equals SNMPv3
	 * ignoring case, and disabled otherwise. When the version is unchanged and is not exactly
	 * SNMPv3, they are disabled again. For example, choosing SNMPv2c after SNMPv3 disables them,
	 * and a later call with SNMPv2c still selected disables them once more. An unchanged SNMPv3
	 * selection leaves them as they are.
	 */
	private void checkSNMPv3Version () {
        final Object version = snmpVersion.getSelectedItem();
        final String versionStr = version.toString();
		if (!lastSelectedSNMPVersion.equalsIgnoreCase(versionStr)) { //version has changed
			final boolean isV3 = versionStr.equalsIgnoreCase("SNMPv3");
			onEnableSNMPv3Controls (isV3);
			lastSelectedSNMPVersion = versionStr;
        } else if (! versionStr.equals("SNMPv3")) {
        	//continue to be other than V3
			onEnableSNMPv3Controls (false);
		}
	}

	/**
	 * Keeps the current model when it already lists the protocol. Otherwise it installs the model
	 * built for SHA, for SHA-2 (only when supported) or for SHA-3 (only when supported). Any other
	 * missing name, such as MD5, leaves the model unchanged.
	 */
	void ensureCorrectAuthModel (final String auth_protocol) {
		final GenericComboBoxModel model = (GenericComboBoxModel)authProtocol.getModel();
		// switch the auth model if it doesn't offer the requested protocol
		if (model.indexOfItem(auth_protocol) < 0) {
			if (auth_protocol.equals("SHA")) {
				final GenericComboBoxModel m1 = SNMPCommons.createAuthTypesModel("SHA");
				this.authProtocol.setModel(m1);
			} else if (auth_protocol.equals("SHA-2") && supportSHA2) {
				final GenericComboBoxModel m2 = SNMPCommons.createAuthTypesModel("SHA-2");
				authProtocol.setModel(m2);
			} else if (auth_protocol.equals("SHA-3") && supportSHA3) {
				final GenericComboBoxModel m3 = SNMPCommons.createAuthTypesModel("SHA-3");
				authProtocol.setModel(m3);	
			}
		}
	}
	
	/**
	 * Selects a server-supplied authentication protocol. A SHA-1 name checks the model and is
	 * selected directly. Another SHA name is mapped by getAuthType; if the result starts with
	 * SHA-, that family is selected in authProtocol and the raw name in shaXCombox. A repeated or
	 * non-SHA value is simply selected in authProtocol.
	 */
	void setAuthProtocol(final String auth_protocol) {	
		boolean isSha2OrSha3 = false;
		if (!lastAuth_protocol.equals(auth_protocol) && auth_protocol.startsWith("SHA")) { 
			boolean isSHA1 = SNMPCommons.isStrSHA1(auth_protocol);
			if (isSHA1 == true) {
				ensureCorrectAuthModel(auth_protocol);
				authProtocol.setSelectedItem (auth_protocol);
			} else {
				final String authType = SNMPCommons.getAuthType(auth_protocol, supportSHA2);
				if (authType != null && authType.startsWith("SHA-")) { //A SHA-X
					isSha2OrSha3 = true;
					ensureCorrectAuthModel(auth_protocol);
					authProtocol.setSelectedItem (authType);
				}
				// The raw value is given to shaXCombox even when it did not map to a SHA-X family;
				// in that case the block below resets the combo anyway.
				shaXCombox.setSelectedItem (auth_protocol);
			}
		} else {
			authProtocol.setSelectedItem (auth_protocol);
		}
		
		// Only the SHA-2 layout contains shaXCombox. There, any value that did not resolve to
		// SHA-2 or SHA-3 resets the combo to the first SHA-1 variant, hidden and disabled.
		if (supportSHA2 && isSha2OrSha3 == false)
		{
			shaXCombox.setModel(sha1VariantModel);
			shaXCombox.setSelectedIndex(0);
			shaXCombox.setVisible(false);
			shaXCombox.setEnabled(false);
		}
		
		lastAuth_protocol = auth_protocol;
	}
	
	/**
	 * Called from itemStateChanged with the new authentication choice. A SHA-1 choice swaps in the
	 * hidden SHA-1 variants. SHA-2 shows the SHA-2 variants at index 0, but only when the combo's
	 * item count differs from that model's size, so an earlier variant choice survives reselecting
	 * SHA-2. A non-SHA choice, or no SHA-2 support, hides and disables the combo.
	 */
	void checkSHACombox (final String auth_protocol) {
		int selectedIndex = -1;
			
		if (supportSHA2 && auth_protocol.startsWith("SHA")) {	
		
			final int count = shaXCombox.getItemCount();
			
			boolean isSHA1 = SNMPCommons.isStrSHA1(auth_protocol);
			if (isSHA1 == true) {
				shaXCombox.setModel(sha1VariantModel);
				shaXCombox.setVisible(false);
				selectedIndex = 0;
			} else if (supportSHA2 && (auth_protocol.equals ("SHA-2")) && count != sha2VariantModel.getSize()) {
				shaXCombox.setVisible(true);
				shaXCombox.setEnabled(true);
				shaXCombox.setModel(sha2VariantModel);
				selectedIndex = 0;
			}		
			
			if (selectedIndex >= 0) {
				shaXCombox.setSelectedIndex(selectedIndex);
			}
			shaXCombox.setEnabled(auth_protocol.equals ("SHA-2") || auth_protocol.equals ("SHA-3"));
		} else {
			shaXCombox.setModel(sha1VariantModel);
			shaXCombox.setVisible(false);
			selectedIndex = 0;
			shaXCombox.setSelectedIndex(selectedIndex);
			shaXCombox.setEnabled(false);	
		}
	}

	/**
	 * Works in two stages. On SELECTED events it recomputes whether the authentication password,
	 * the privacy combo and the privacy password are enabled. Then, for every event, it routes by
	 * source. The gate needs supportsSNMPv3 and an authProtocol that is visible and enabled, so
	 * with SNMPv3 off, any SELECTED event disables the privacy password.
	 */
	public void itemStateChanged(final ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			boolean enabled = supportsSNMPv3 && authProtocol.isVisible() && authProtocol.isEnabled();
			if (enabled && e.getSource() == authProtocol ) {
				final String selected = (String)authProtocol.getSelectedItem();
				enabled = !SNMPCommons.isStrNone(selected);
				/* turn off the auth password field and priv combo if not used */
				if ((enabled == false) && authPassword.isFocusOwner()) {
					authPassword.transferFocus();
				}
				authPassword_combo.setEnabled (enabled); 
				/* disable the Privacy combo unless auth is set */
				if ((enabled == false) && (privProtocol.isFocusOwner())) {
					privProtocol.transferFocus();
				}
				privProtocol.setEnabled (enabled);
				if ((enabled == false) && (userNameField.isFocusOwner())) {
					userNameField.transferFocus();
				}
				checkSHACombox (selected);
			}
			/* disable privacy password if there is no privacy requested */
			enabled = enabled && 
				!SNMPCommons.isStrNone((String)privProtocol.getSelectedItem()) ;
			if ((enabled == false) && privPassword.isFocusOwner()) {
				privPassword.transferFocus();
			}
			privPassword_combo.setEnabled(enabled);

		}
		// A JComboBox change fires DESELECTED for the old item and SELECTED for the new one, so
		// this routing runs twice per change. checkSNMPv3Version tolerates the repeat because it
		// compares against lastSelectedSNMPVersion.
		if (e.getSource() == snmpVersion) {
			checkSNMPv3Version();
		} else if (e.getSource() == authProtocol ) {
			if (!SNMPCommons.isStrNone((String)authProtocol.getSelectedItem())) {
				// Moves the user straight into the password once a real protocol is chosen, and
				// re-derives the privacy password state from the privacy choice.
				authPassword.requestFocusInWindow();
				privPassword_combo.setEnabled (!SNMPCommons.isStrNone((String)privProtocol.getSelectedItem()));
			} else if (authPassword.isFocusOwner()) {
				authPassword.transferFocus();  // just to be sure
				privPassword_combo.setEnabled(false);
			} 
		} else if (e.getSource() == privProtocol ) {
			if (!SNMPCommons.isStrNone((String)privProtocol.getSelectedItem())) {
				privPassword.requestFocusInWindow();
				privPassword_combo.setEnabled(true);
			} else if (privPassword.isFocusOwner()) {
				privPassword.transferFocus();  // just to be sure
				privPassword_combo.setEnabled(false);
			}
		}
	}

	/**
	 * Fired only by the altListen checkbox. The port field is editable only while both the pane
	 * and the box are enabled and ticked. Focus follows the box, and the pane's validity flag is
	 * refreshed from validateData.
	 */
	public void actionPerformed(final ActionEvent evt) {
		portField.setEnabled(isEnabled() && altListen.isSelected());
		
		if (altListen.isSelected()) {
			portField.requestFocusInWindow();
		} else if (portField.isFocusOwner()) {
			altListen.requestFocusInWindow();
		}
		setHasValidInput(validateData() == null);
	}
	
	public void handleKaliResponse(final KaliResponse evt) {
		setCursor(null);
		// Set even on error replies, so refresh never asks again and validateData starts checking
		// the port.
		initialized = true;

		final int responseCode = evt.getResponseCode();
		boolean okResponse = responseCode == 200;

		if (!okResponse) {
			// 401 and 406 show the server-supplied text as the detail, 300 reports that the server
			// lacks this feature, and any other code goes to KaliDebug.
			switch (responseCode) {
				case 401:
				case 406:
					OptionDialogFactory.showMessageDialogLater(SwingUtilities.windowForComponent(SNMPPane.this),
							GUIResources.getText("errors", "Unable to get default SNMP settings."),
							(String)evt.getValue(),
							GUIResources.getText("errors", "Invalid Preferences"),
							JOptionPane.ERROR_MESSAGE);
					break;
				case 300:
					OptionDialogFactory.showMessageDialogLater(SwingUtilities.windowForComponent(SNMPPane.this),
							GUIResources.getText("errors", "Unable to get default SNMP settings for this InterMapper server."),
							GUIResources.getText("errors", "Server Preferences are not implemented in this version of the InterMapper server."),
							GUIResources.getText("errors", "Unimplemented Feature"),
							JOptionPane.ERROR_MESSAGE);
					break;
				default:
					KaliDebug.handleError(evt);
					break;
			}
		} else {
			final Object value = evt.getValue();
			if (value instanceof Map) {
				@SuppressWarnings("unchecked")
				final Map<String, Object> tmpMap = (Map<String, Object>)value;
				prefs = tmpMap;
			}
		}
		// Queued on the event dispatch thread for every reply. On failure, prefs keeps any earlier
		// map (null at first) and the pane is left disabled, because okResponse becomes the
		// enabled flag.
		EventQueue.invokeLater(new FieldInitializer(this, prefs, okResponse, supportSHA2, supportSHA2));
	}

	public void handleKaliUpdate(final KaliUpdate evt) {
		// not implemented
	}

	/**
	 * Runs checkEnabled only when the enabled state actually flips, so repeating the same value
	 * does not reset the child controls.
	 */
	public void setEnabled (final boolean enable) {
		final boolean enabled = isEnabled();
		super.setEnabled(enable);
		if (enabled != isEnabled()) {
			checkEnabled();
		}
	}

	/**
	 * authProtocol is not set here directly; checkSNMPv3Version enables it through
	 * onEnableSNMPv3Controls. The lines after that call have the final say over the user name, the
	 * privacy combo and the privacy password.
	 */
	protected void checkEnabled () {
		boolean enabled = isEnabled();

		communityLabel.setEnabled(enabled);
		communityField.setEnabled(enabled);
	   
		listenForTraps.setEnabled(enabled);
		altListen.setEnabled(enabled);
		portField.setEnabled(enabled && altListen.isSelected());
		checkSNMPv3Version();

		enabled = enabled && supportsSNMPv3;
		authPassword_combo.setEnabled(enabled && 
			!SNMPCommons.isStrNone((String)authProtocol.getSelectedItem()));
		privProtocol.setEnabled(enabled);
		userNameField.setEnabled(enabled);
		privPassword.setEnabled(enabled && 
			!SNMPCommons.isStrNone((String)privProtocol.getSelectedItem()));
	}


	/**
	 * Copies the server's preferences into the pane's controls on the event thread. The enabled
	 * flag is applied last, so checkEnabled sees the final selections and supportsSNMPv3.
	 */
	private static class FieldInitializer implements Runnable {
		private final SNMPPane pane;
		private final Map<String, Object> prefs;
		private final boolean enabled;
		private final boolean useSHA2;
		private final boolean useSHA3;

		FieldInitializer(final SNMPPane snmpPane, final Map<String, Object> values, 
			final boolean enable, final boolean sha2, final boolean sha3) {
			pane = snmpPane;
			prefs = values;
			enabled = enable;
			useSHA2 = sha2;
			useSHA3 = sha3;
		}

		// invoked in dispatch thread after all data are populated in the panel
		public void run() {
			if (prefs != null && !prefs.isEmpty()) {
				Object value = prefs.get("pref.snmp.rocommunity");
				// A missing community key is shown as public.
				String strValue = value == null ? "public" : value.toString();
				// Handle Microsoft Excel's strange behavior before displaying the value
				strValue = CUtils.sanitizeCSVString(strValue);
				pane.communityField.setText(strValue);
				value = prefs.get("pref.snmp.traplisten");
				// Only the exact string true ticks a box; a missing key or any other value leaves
				// it unticked.
				pane.listenForTraps.setSelected("true".equals(value));
				value = prefs.get("pref.snmp.alttraplisten");
				pane.altListen.setSelected("true".equals(value));
				value = prefs.get("pref.snmp.alttraplisten.port");
				if (value != null) {
					strValue = value.toString();
					try {
						// The server's port is kept only when it parses as an int; a missing or
						// non-numeric value falls back to the literal below.
						Integer.parseInt(strValue);
					} catch (final NumberFormatException err) {
						strValue = null;
					}
				} else {
					strValue = null;
				}
				if (strValue == null) {
					strValue = "161";
				}
				pane.portField.setText(strValue);
				value = prefs.get("pref.snmp.traplog.verbose");
                // The verbose-logging checkbox is hidden when the server sends no such key;
                // createXML then leaves this pref out.
                pane.verboseLogging.setVisible(value != null);
				pane.verboseLogging.setSelected("true".equals(value));

				// Splits a comma list in which every entry must end with a comma: text after the
				// last comma is not added, and a comma at index 0 ends the loop at once. With
				// SHA-2 support, "MD5,SHA," becomes [MD5, SHA-1].
				value = prefs.get("pref.snmp.snmpv3supportedauthprotocols");
				if (value != null) {
					String list = (String) value;
					boolean supportSHA2_SHA3 = useSHA2 || useSHA3;

					// tokenize list
					int index = 0;
					int comma = 0;
					List<String> protocolList = new LinkedList<String>();
					comma = list.indexOf(',', index);
					while (comma > 0) {
						String proto = list.substring(index, comma++);
						// A bare SHA becomes SHA-1, matching the label used by SHA-2-era models;
						// createXML maps SHA-1 back to SHA when saving.
						if (supportSHA2_SHA3 == true && proto.equalsIgnoreCase("SHA")) {
							proto = "SHA-1";
						}
						protocolList.add(proto);
						index = comma;
						comma = list.indexOf(',', index);
					}
					pane.authProtocol.setModel(SNMPCommons.createComboModel(protocolList));
				}
				value = prefs.get("pref.snmp.snmpv3supportedprivprotocols");
				if (value != null) {
					String list = (String) value;
					int index = 0;
					int comma = 0;
					List<String> protocolList = new LinkedList<String>();
					comma = list.indexOf(',', index);
					while (comma > 0) {
						final String proto = list.substring(index, comma++);
						protocolList.add(proto);
						index = comma;
						comma = list.indexOf(',', index);
					}
					pane.privProtocol.setModel(SNMPCommons.createComboModel(protocolList));
					// The presence of the privacy protocol list alone decides whether the pane
					// treats the server as SNMPv3-capable.
					pane.supportsSNMPv3 = true;
				} else {
					pane.supportsSNMPv3 = false;
				}
				value = prefs.get("pref.snmp.snmpv3username");
				if (value != null) {
					final String userName = CUtils.sanitizeSNMPv3User(value.toString(), ALLOW_AT_SIGN);
					pane.userNameField.setText(userName);
				}
				value = prefs.get("pref.snmp.snmpv3authprotocol");
				if (value == null) {
					value = pane.NONE;
				}
				// Runs after the authentication model may have been replaced above, so the
				// selection applies to the server's own list.
				pane.setAuthProtocol(value.toString());
				
				value = prefs.get("pref.snmp.snmpv3authpassword");
				if (value != null) {
					pane.authPassword.setText(value.toString());
				}
				value = prefs.get("pref.snmp.snmpv3privprotocol");
				if (value != null) {
					// A non-editable JComboBox ignores setSelectedItem for an item not in its
					// list, so an unknown server value keeps the current selection.
					pane.privProtocol.setSelectedItem(value);
				}
				value = prefs.get("pref.snmp.snmpv3privpassword");
				if (value != null) {
					pane.privPassword.setText(value.toString());
				}
				value = prefs.get("pref.snmp.defaultsnmpver");
				if (value != null) {
					// Selecting the version fires item events that run checkSNMPv3Version.
					pane.snmpVersion.setSelectedItem(value);
				}
			}
			// Runs even when prefs is null or empty, so the pane always ends in the state given by
			// the reply code.
			pane.setEnabled(enabled);
		}
	}
	
	/**
	 * A missing key reads as an empty string, so an empty control compares equal to an absent key
	 * and is not sent.
	 */
	private static String getStrValue (final Map<String, Object> prefsMap, final String key) {
		final Object oldValue = prefsMap.get(key);
		final String oldValueStr = oldValue != null ? oldValue.toString() : "";
		return oldValueStr;
	}

	/**
	 * Builds a preflist with one pref element for each control whose value differs from the stored
	 * map. Text and combo values are escaped with CUtils.escapeXML; booleans and the port are
	 * appended as they are. SNMPv3 keys are written only while their control is visible and
	 * supportsSNMPv3 is set.
	 */
	protected String createXML() {
		String strValue;
		String xmlStr;

		if (prefs == null || prefs.isEmpty()) {
			xmlStr = null;
		} else {
			final StringBuilder xml = new StringBuilder(264);
			xml.append("<preflist>");


			//	 rocommunity
			strValue = community_combo.getPlainTextFieldValue();
			if (!strValue.equals(getStrValue (prefs, "pref.snmp.rocommunity"))) {
				xml.append("<pref key='pref.snmp.rocommunity'>").append(CUtils.escapeXML(strValue)).append("</pref>");
			}
		
			// trap listen
			strValue = String.valueOf(listenForTraps.isSelected());
			if (!strValue.equals(getStrValue (prefs, "pref.snmp.traplisten"))) {
				xml.append("<pref key='pref.snmp.traplisten'>").append(strValue).append("</pref>");
			}

			// alt trap listen
			strValue = String.valueOf(altListen.isSelected());
			if (!strValue.equals(getStrValue (prefs, "pref.snmp.alttraplisten"))) {
				xml.append("<pref key='pref.snmp.alttraplisten'>").append(strValue).append("</pref>");
			}

			// alt trap listen port
			strValue = portField.getText();
			// A blank port is never sent, even when it differs from the stored value.
			if (strValue.trim().length() > 0 &&
					!strValue.equals(getStrValue (prefs, "pref.snmp.alttraplisten.port"))) {
				xml.append("<pref key='pref.snmp.alttraplisten.port'>").append(strValue).append("</pref>");
			}

			// Verbose logging
			if (verboseLogging.isVisible()) {
    			strValue = String.valueOf(verboseLogging.isSelected());
				if (!strValue.equals(getStrValue (prefs, "pref.snmp.traplog.verbose"))) {
    				xml.append("<pref key='pref.snmp.traplog.verbose'>").append(strValue).append("</pref>");
    			}
			}

			// default SNMP version
			if (snmpVersion.isVisible() && supportsSNMPv3) {
				strValue = (String) snmpVersion.getSelectedItem();
				if (!strValue.equals(getStrValue (prefs, "pref.snmp.defaultsnmpver"))) {
					xml.append("<pref key='pref.snmp.defaultsnmpver'>").append(CUtils.escapeXML(strValue)).append("</pref>");
				}
			}

			//  user name
			if (userNameField.isVisible() && supportsSNMPv3) {
				strValue = CUtils.sanitizeSNMPv3User(userNameField.getText(), ALLOW_AT_SIGN);
				if (!strValue.equals(getStrValue (prefs, "pref.snmp.snmpv3username"))) {
					xml.append("<pref key='pref.snmp.snmpv3username'>").append(CUtils.escapeXML(strValue)).append("</pref>");
				}
			}

			// authentication protocol
			if (authProtocol.isVisible() && supportsSNMPv3) {
				final Object currentVal = getStrValue (prefs, "pref.snmp.snmpv3authprotocol");
				strValue = (String) authProtocol.getSelectedItem();
				// The value is compared twice: first the combo label, then the mapped value. SHA-1
				// maps to SHA, and a SHA-2 or SHA-3 label becomes the variant chosen in
				// shaXCombox. For example, a stored SHA shown as SHA-1 differs at first, maps back
				// to SHA, and so writes nothing.
				if (!strValue.equals(currentVal)) {
					/* check if SHA-2 or 3 are supported */
					final boolean useSHA2Or3 = supportSHA2 || supportSHA3;
					if (strValue.equals("SHA-1") || 
						strValue.equals("SHA")) {
						strValue = "SHA";
					} else if (useSHA2Or3 && strValue.startsWith("SHA-")) {
						strValue = (String)shaXCombox.getSelectedItem();
					}

					if (!strValue.equals(currentVal)) {
						xml.append("<pref key='pref.snmp.snmpv3authprotocol'>").append(CUtils.escapeXML(strValue)).append("</pref>");
					}
				}
			}

			// authentication password
			if (authPassword_combo.isVisible() && supportsSNMPv3) {
				strValue = authPassword_combo.getPlainTextFieldValue();
				if (!strValue.equals(getStrValue (prefs, "pref.snmp.snmpv3authpassword"))) {
					xml.append("<pref key='pref.snmp.snmpv3authpassword'>").append(CUtils.escapeXML(strValue)).append("</pref>");
				}
			}

			// privacy protocol and password
			if (privProtocol.isVisible() && supportsSNMPv3) {
				strValue = (String) privProtocol.getSelectedItem();
				// Compares against the raw stored object rather than getStrValue, so when the key
				// is absent any selection counts as a change.
				if (!strValue.equals(prefs.get("pref.snmp.snmpv3privprotocol"))) {
					xml.append("<pref key='pref.snmp.snmpv3privprotocol'>").append(CUtils.escapeXML(strValue)).append("</pref>");
				}
				strValue = privPassword_combo.getPlainTextFieldValue();
				if (!strValue.equals(getStrValue (prefs, "pref.snmp.snmpv3privpassword"))) {
					xml.append("<pref key='pref.snmp.snmpv3privpassword'>").append(CUtils.escapeXML(strValue)).append("</pref>");
				}
			}

			// "<preflist>" is 10 characters long, so a greater length means at least one pref was
			// appended; otherwise nothing changed and null is returned.
			if (xml.length() > 10) {
				xml.append("</preflist>");
				xmlStr = new String(xml);
			} else {
				xmlStr = null;
			}
		}

		return xmlStr;
	}
	
	private class FieldFocuser implements HierarchyListener {

		/**
		 * Reacts only to the SHOWING_CHANGED bit. When the port field becomes visible while
		 * validateData reports an error, focus returns to it; validateData itself also asks for
		 * that focus.
		 */
		public void hierarchyChanged(final HierarchyEvent e) {
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
				final Component c = e.getComponent();
				if (c.isShowing() && validateData() != null) {
					c.requestFocusInWindow();
				}
			}
		}
	}
	
	public static class EnabledNonEmptyInputVerifier extends InputVerifier {
		/**
		 * Returns false for a disabled field and for empty text. Unlike validateData, spaces count
		 * as content here. The cast assumes the input is a text component.
		 */
		public boolean verify (final JComponent input) {
			boolean allowed = input.isEnabled();
			if (allowed) {
				final JTextComponent textField = (JTextComponent) input;
				final String text = textField.getText();
				allowed = text.length() > 0;
			}
			return allowed;
		}
	}
	
	private static class UserNameInputVerifier extends InputVerifier {
		/**
		 * A disabled field fails. A text field passes only when it is non-empty and
		 * classifySNMPv3User returns a nonzero result. Any other enabled component passes on the
		 * enabled check alone.
		 */
		public boolean verify (final JComponent input) {
			boolean allowed = input.isEnabled();
			if (allowed && (input instanceof JTextComponent)) {
				final JTextComponent textField = (JTextComponent) input;
				final String text = textField.getText();
				allowed = text.length() > 0 && CUtils.classifySNMPv3User (text, ALLOW_AT_SIGN) != 0;
			}
			return allowed;
		}
	}
}
