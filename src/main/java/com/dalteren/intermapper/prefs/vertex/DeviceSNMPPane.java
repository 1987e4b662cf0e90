/*
 * Shows a device's SNMP system and vendor details and lets the user change the device's SNMP
 * community string on the server. refresh(VertexInfo) fills the read-only labels from the supplied
 * VertexInfo. refresh() asks the server once for the server-wide read-only community and for this
 * vertex's current community; two listener objects write the replies into defaultCommunity,
 * originalCommunity and communityField. applyChanges sends an edited community back with
 * setAttribute and counts it in responses, and handleKaliResponse decrements that count and shows
 * an error dialog on failure.
 */
package com.dalteren.intermapper.prefs.vertex;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CommunityField;
import com.dalteren.gui.swing.IMMLPane;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.SelectableLabel;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.text.IMDocument;
import com.dalteren.kali.AttributeValue;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

// Displays SNMP system and vendor information for a device
public class DeviceSNMPPane extends VertexInfoPane implements ActionListener, KaliEventListener {
	// ---------------------------------------------------------------------
	private static final String				DEFAULT_INSTRUCTIONS			= GUIResources.getText("label", "The following information was retrieved via SNMP.");
	/**
	 * Shown instead of DEFAULT_INSTRUCTIONS, in italics, when the VertexInfo says SNMP is not
	 * available.
	 */
	private static final String				NO_SNMP_INSTRUCTIONS			= GUIResources.getText("label", "No SNMP information is available.");

	private final JLabel					instructions					= new JLabel(DEFAULT_INSTRUCTIONS);
	private final JTextField				communityField					= new CommunityField();
	private final JButton					defaultButton					= new JButton(GUIResources.getText("button", "Use Default"));
	private final SelectableLabel			sysName							= new SelectableLabel(GUIResources.getText("label", "<unknown>"));
	private final SelectableLabel			sysLocation						= new SelectableLabel(GUIResources.getText("label", "<unknown>"));
	private final SelectableLabel			sysContact						= new SelectableLabel(GUIResources.getText("label", "<unknown>"));
	private final SelectableLabel			sysOID							= new SelectableLabel(GUIResources.getText("label", "<unknown>"));
	private final SelectableLabel			lastReboot						= new SelectableLabel(GUIResources.getText("label", "<unknown>"));
	private final SelectableLabel			make							= new SelectableLabel(GUIResources.getText("label", "<unknown>"));
	private final SelectableLabel			model							= new SelectableLabel(GUIResources.getText("label", "<unknown>"));
	private final SelectableLabel			serial							= new SelectableLabel(GUIResources.getText("label", "<unknown>"));
	private final IMMLPane					description						= new IMMLPane(true);

	/**
	 * Set by DefaultCommunityListener from the pref.snmp.rocommunity reply. The Use Default button
	 * copies it into the field, so until that reply arrives the button puts in an empty string.
	 */
	protected String						defaultCommunity				= "";
	/**
	 * The community last read from the server, and the baseline applyChanges compares against.
	 * DeviceCommunityListener sets it to null when the read fails or the vertices disagree. This
	 * starts as "" and not null, so DefaultCommunityListener fills the field only if the device
	 * reply arrived first and left this null.
	 */
	protected String						originalCommunity				= "";
	/**
	 * Set by refresh() once both requests are issued, so they are sent at most once; applyChanges
	 * sends nothing until then.
	 */
	protected boolean						initialized						= false;
	/**
	 * Count of setAttribute requests still awaiting a reply; incremented in applyChanges,
	 * decremented in handleKaliResponse, and reported by outstandingResponses.
	 */
	protected int							responses						= 0;

	// ---------------------------------------------------------------------
	// Constructor
	// ---------------------------------------------------------------------
	public DeviceSNMPPane(IMConnection server, Object mID, Object vertexID) {
		super(server, mID, vertexID);

		// Two columns per row: a label column that does not grow and a left-aligned value column;
		// wrap 2 starts a new row after each label/value pair.
		MigLayout layout = new MigLayout("insets panel, fill, wrap 2", "para![align label, grow 0]related[align leading]");
		setLayout(layout);
		setBorder(null);

		JLabel sysInfoHeader = createHeader(GUIResources.getText("label", "System Information"));
		JLabel entityMIBHeader = createHeader(GUIResources.getText("label", "Vendor Information"));

		JLabel sysNameLabel = new JLabel("sysName:");
		JLabel sysLocLabel = new JLabel(GUIResources.getText("label", "Location:"));
		JLabel sysConLabel = new JLabel(GUIResources.getText("label", "Contact:"));
		JLabel sysOIDLabel = new JLabel("ObjectID:");
		JLabel lastRebootLabel = new JLabel(GUIResources.getText("label", "Rebooted:"));
		JLabel sysDescrLabel = new JLabel(GUIResources.getText("label", "Description:"));

		JLabel makeLabel = new JLabel(GUIResources.getText("label", "Manufacturer:"));
		JLabel modelLabel = new JLabel(GUIResources.getText("label", "Model:"));
		JLabel serialLabel = new JLabel(GUIResources.getText("label", "Serial:"));

		// Row constraints are built in step with the add calls: each row appends its own
		// constraint and then the gap before the next row. Their order must match the order of
		// rows added, or every later row gets the wrong alignment or gap. The last append, "push",
		// takes up spare height below the serial row.
		StringBuilder rowConstraints = new StringBuilder(128);
		rowConstraints.append("[align baseline]");
		rowConstraints.append("para");
		add(instructions, "span, alignx leading, wrap");

		rowConstraints.append("[]");
		rowConstraints.append("unrelated");
		add(sysInfoHeader, "span, growx, alignx leading, wrap");

		rowConstraints.append("[align baseline]");
		rowConstraints.append("related");
		sysNameLabel.setLabelFor(sysName);
		add(sysNameLabel, "gapbefore para");
		add(sysName);

		rowConstraints.append("[align baseline]");
		rowConstraints.append("related");
		sysLocLabel.setLabelFor(sysLocation);
		add(sysLocLabel, "gapbefore para");
		sysLocation.setColumns(30);
		add(sysLocation);

		rowConstraints.append("[align baseline]");
		rowConstraints.append("related");
		sysConLabel.setLabelFor(sysContact);
		add(sysConLabel, "gapbefore para");
		sysContact.setColumns(30);
		add(sysContact);

		rowConstraints.append("[align baseline]");
		rowConstraints.append("related");
		lastRebootLabel.setLabelFor(lastReboot);
		add(lastRebootLabel, "gapbefore para");
		lastReboot.setColumns(30);
		add(lastReboot);

		rowConstraints.append("[align baseline]");
		rowConstraints.append("related");
		sysOIDLabel.setLabelFor(sysOID);
		add(sysOIDLabel, "gapbefore para");
		sysOID.setColumns(30);
		add(sysOID);

		rowConstraints.append("[align baseline]");
		rowConstraints.append("para");
		sysDescrLabel.setLabelFor(description);
		sysDescrLabel.setOpaque(false);
		// pushy and aligny top keep this label at the top of the row, which can be taller than one
		// line because of the five-row description.
		add(sysDescrLabel, "gapbefore para, aligny top, pushy");

		description.setBorder(null);
		description.setOpaque(false);
		description.setRows(5);
		description.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		// The scroll pane, its viewport and the description are all transparent and borderless, so
		// the description blends in with the plain labels above it.
		JScrollPane scrollpane = new JScrollPane(description);
		scrollpane.setOpaque(false);
		scrollpane.getViewport().setOpaque(false);
		scrollpane.setBorder(null);
		scrollpane.setViewportBorder(null);
		add(scrollpane, "grow");

		rowConstraints.append("[]");
		rowConstraints.append("unrelated");
		add(entityMIBHeader, "span, growx, alignx leading, wrap");

		rowConstraints.append("[align baseline]");
		rowConstraints.append("related");
		makeLabel.setLabelFor(make);
		add(makeLabel, "gapbefore para");
		make.setColumns(30);
		add(make);

		rowConstraints.append("[align baseline]");
		rowConstraints.append("related");
		modelLabel.setLabelFor(model);
		add(modelLabel, "gapbefore para");
		model.setColumns(30);
		add(model);

		rowConstraints.append("[align baseline]");
		rowConstraints.append("push");
		serialLabel.setLabelFor(serial);
		add(serialLabel, "gapbefore para");
		serial.setColumns(30);
		add(serial);

		// Applied only after every row is added, because the builder holds one constraint per row
		// added above.
		layout.setRowConstraints(rowConstraints.toString());

		defaultButton.setToolTipText(GUIResources.getText("tooltip", "Set to server-wide default community string"));
		communityField.setToolTipText(GUIResources.getText("tooltip", "Enter SNMP community string"));
		defaultButton.addActionListener(this);
	}

	// ---------------------------------------------------------------------
	// Override VertexInfoPane methods
	// ---------------------------------------------------------------------
	@Override
	public String getName() {
		return "snmp";
	}

	@Override
	public void applyChanges() {
		String newCommunity = communityField.getText();
		// If originalCommunity is null (failed read or vertices that disagree), equals is always
		// false, so any non-null text is sent, including an empty one.
		if (initialized && (newCommunity != null) && !newCommunity.equals(originalCommunity)) {
			IMConnection connection = getConnection();
			if ((connection != null) && connection.isConnected()) {
				Object vertexID = getTargetID();
				if (vertexID != null) {
					// The capacity is only a size hint for the vertices wrapper plus the ID; the
					// builder grows if the ID is longer.
					StringBuilder xmlData = new StringBuilder(36 + newCommunity.length());
					xmlData.append("<vertices>").append(vertexID).append("</vertices>");
					// Counted before the request so outstandingResponses covers it. The reply
					// comes to this pane's handleKaliResponse, which decrements the count.
					responses++;
					connection.setAttribute(getMapID(), new String(xmlData), "community", CUtils.escapeXML(newCommunity), this);
				}
			}
		}
	}

	@Override
	public int outstandingResponses() {
		return responses;
	}

	@Override
	public void refresh() {
		// If no live connection exists, initialized stays false and the next call tries again.
		if (!initialized) {
			IMConnection server = getConnection();
			if ((server != null) && server.isConnected()) {
				// The two replies can arrive in either order. The listeners coordinate only
				// through originalCommunity, as described on that field.
				server.getProperty("pref.snmp.rocommunity", new DefaultCommunityListener(this), true);
				server.getAttribute(getMapID(), Collections.singleton(getTargetID()), "community", new DeviceCommunityListener(this));
				initialized = true;
			}
		}
	}

	@Override
	public void refresh(VertexInfo info) {
		setTargetID(info.getInfo("target"));

		Font f = instructions.getFont();
		String value, unknown;

		String instructionText;
		// With SNMP available, missing values show as blank; without it they show as "<unknown>",
		// and the instructions switch to the italic no-SNMP text.
		if (Boolean.valueOf(info.getInfo("snmp"))) {
			unknown = "";
			instructionText = DEFAULT_INSTRUCTIONS;
			f = f.deriveFont(Font.PLAIN);
		} else {
			unknown = GUIResources.getText("label", "<unknown>");
			instructionText = NO_SNMP_INSTRUCTIONS;
			f = f.deriveFont(Font.ITALIC);
		}
		instructions.setText(instructionText);
		instructions.setFont(f);

		value = (String) info.getInfo("sysname");
		if ((value == null) || value.length() == 0) {
			value = unknown;
		}
		sysName.setText(value);

		value = (String) info.getInfo("syslocation");
		if ((value == null) || value.length() == 0) {
			value = unknown;
		}
		sysLocation.setText(value);

		value = (String) info.getInfo("syscontact");
		if ((value == null) || value.length() == 0) {
			value = unknown;
		}
		sysContact.setText(value);

		value = (String) info.getInfo("sysoid");
		if ((value == null) || value.length() == 0) {
			value = unknown;
		}
		sysOID.setText(value);

		// The vendor fields treat absent and empty differently: null always shows "<unknown>",
		// even when SNMP is available, and only an empty string follows the SNMP flag. For
		// example, with SNMP true, a null entmfg shows "<unknown>" but "" shows blank.
		value = (String) info.getInfo("entmfg");
		if (value == null) {
			value = GUIResources.getText("label", "<unknown>");
		} else if (value.length() == 0) {
			value = unknown;
		}
		make.setText(value);

		value = (String) info.getInfo("entmodel");
		if (value == null) {
			value = GUIResources.getText("label", "<unknown>");
		} else if (value.length() == 0) {
			value = unknown;
		}
		model.setText(value);

		value = (String) info.getInfo("entserial");
		if (value == null) {
			value = GUIResources.getText("label", "<unknown>");
		} else if (value.length() == 0) {
			value = unknown;
		}
		serial.setText(value);

		value = (String) info.getInfo("reboot");
		if ((value == null) || value.length() == 0) {
			value = unknown;
		}
		lastReboot.setText(value);

		value = (String) info.getInfo("sysdescr");
		if ((value == null) || value.length() == 0) {
			value = unknown;
		}
		// The whole value must fit the backslash pattern to be left unchanged. Text with no
		// backslash, such as "Linux router", cannot match, so it is wrapped in the lastReboot font
		// to look like the labels. An empty value does match (the outer group is starred) and is
		// not wrapped.
		if (!value.matches("([^\\\\]*(\\\\[nr]|([^\\\\]+\\\\))+[^\\\\]*)*")) {
			value = IMDocument.applyFont(value, lastReboot.getFont());
		}
		description.setText(value);

		// resize [single line] JTextPane to look like a JLabel
		description.setSize(lastReboot.getSize());
	}

	@Override
	public void setEditable(boolean editable) {
		super.setEditable(editable);
		// Uses isEditable() after super has run, so the field follows the state the base class
		// actually stored, not the raw argument.
		communityField.setEditable(isEditable());
	}

	// ---------------------------------------------------------------------
	// Implement ActionListener Interface
	// ---------------------------------------------------------------------
	@Override
	public void actionPerformed(ActionEvent evt) {
		communityField.setText(defaultCommunity);
	}

	// ---------------------------------------------------------------------
	// Implement KaliEventListener Interface
	// ---------------------------------------------------------------------
	@Override
	public void handleKaliResponse(KaliResponse evt) {
		// Only setAttribute replies reach this method; the two refresh() requests have their own
		// listeners.
		responses--;
		int error = evt.getResponseCode();
		String title = null;
		// 200 and 599 show nothing. Every other code falls through to the dialog, and the first
		// title assigned wins. For example, 403 goes to default and gets "Community Unchanged",
		// 500 gets "Server Error", and 404 gets "Access Denied".
		switch (error) {
			case 200:
			case 599:
				break;

			default:
				title = GUIResources.getText("errors", "Community Unchanged");
			case 500:
				if (title == null) {
					title = GUIResources.getText("errors", "Server Error");
				}

			case 401:
			case 404:
			case 405:
			case 406:
				if (title == null) {
					title = GUIResources.getText("errors", "Access Denied");
				}

				String status = GUIResources.getText("errors", "Unable to set SNMP community string.");
				// The reply value is cast to String and used as the dialog's detail text.
				OptionDialogFactory.showMessageDialogLater(SwingUtilities.windowForComponent(this), status, (String) evt.getValue(), title, JOptionPane.ERROR_MESSAGE);
				break;
		}
	}

	@Override
	public void handleKaliUpdate(KaliUpdate evt) {
	}

	// ---------------------------------------------------------------------
	// Inner class to handle getProperty response
	// ---------------------------------------------------------------------
	private static class DefaultCommunityListener implements KaliEventListener {
		/**
		 * A static nested class holding an explicit pane reference, so the reply can update the
		 * pane's fields directly.
		 */
		private final DeviceSNMPPane	snmpPane;

		DefaultCommunityListener(DeviceSNMPPane pane) {
			snmpPane = pane;
		}

		@Override
		public void handleKaliResponse(KaliResponse evt) {
			// On success the reply value is a Map keyed by preference name; non-200 replies leave
			// defaultCommunity unchanged.
			if (evt.getResponseCode() == 200) {
				Map<?, ?> prefs = (Map<?, ?>) evt.getValue();
				Object community = prefs.get("pref.snmp.rocommunity");
				if (community != null) {
					snmpPane.defaultCommunity = String.valueOf(community);
					// Fills the field only when the device read has already returned with no
					// single community; otherwise the device's own value stays in the field.
					if (snmpPane.originalCommunity == null) {
						snmpPane.communityField.setText(snmpPane.defaultCommunity);
					}
				}
			}
		}

		@Override
		public void handleKaliUpdate(KaliUpdate evt) {
		}
	}

	// ---------------------------------------------------------------------
	// Inner class to handle the getAttribute response
	// ---------------------------------------------------------------------
	private static class DeviceCommunityListener implements KaliEventListener {
		private final DeviceSNMPPane	snmpPane;

		DeviceCommunityListener(DeviceSNMPPane pane) {
			snmpPane = pane;
		}

		@Override
		public void handleKaliResponse(KaliResponse evt) {
			// Stays null on a non-200 reply, so a failed read clears both originalCommunity and
			// the field.
			String community = null;
			if (evt.getResponseCode() == 200) {
				Object value = evt.getValue();
				// A multi-vertex reply is reduced to one string only if all values agree. For
				// example, ["public","public"] gives "public", but ["public","private"] gives
				// null. Items that are not AttributeValue are skipped.
				if (value instanceof Iterable) {
					Iterator<?> itr = ((Iterable<?>) value).iterator();
					while (itr.hasNext()) {
						Object attrValue = itr.next();
						if (attrValue instanceof AttributeValue) {
							String communityStr = (String) ((AttributeValue) attrValue).getValue();
							if (community == null) {
								community = communityStr;
							} else if (!community.equals(communityStr)) {
								community = null;
								break;
							}
						}

					}
				} else if (value instanceof AttributeValue) {
					community = (String) ((AttributeValue) value).getValue();
				}
			}
			// Stored before filling the field, so applyChanges compares the user's edit against
			// exactly what was shown.
			snmpPane.originalCommunity = community;
			snmpPane.communityField.setText(snmpPane.originalCommunity);
		}

		@Override
		public void handleKaliUpdate(KaliUpdate evt) {
		}
	}
} // End of class: DeviceSNMPPane
