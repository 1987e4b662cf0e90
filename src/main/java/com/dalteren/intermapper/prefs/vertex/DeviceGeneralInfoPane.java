/*
 * Builds and drives the general settings panel for one device on a map: address and host name with
 * a resolve mode, a vantage-point flag, database kind and retention policy, latitude/longitude and
 * a comment. The constructor lays out the controls and calls refresh(), which asks the connection
 * for the address and coordinate attributes; listener classes feed the replies into setAddressData
 * and setLatLongData, while refresh(VertexInfo) fills the other fields from info already held.
 * Each loader records the shown value in originalValues, keyed by component, and applyChanges
 * compares current values against that map so it sends setAttribute requests only for changed
 * fields. Each request raises a pending-response counter that SetAttributeListener lowers on
 * reply, and enableControls recomputes editability, visibility and the layout's row constraints
 * after state changes.
 */
package com.dalteren.intermapper.prefs.vertex;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.WeakPropertyChangeDelegate;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CoordinateDocument;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericTextArea;
import com.dalteren.gui.swing.GenericTextField;
import com.dalteren.gui.swing.ListComboBoxModel;
import com.dalteren.gui.swing.MigLayoutRow;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.SelectableLabel;
import com.dalteren.intermapper.AddressData;
import com.dalteren.intermapper.AddressData.ResolveWhen;
import com.dalteren.intermapper.DefaultListEntry;
import com.dalteren.intermapper.KaliList;
import com.dalteren.intermapper.ListEntry;
import com.dalteren.intermapper.action.DeviceKindSetAction;
import com.dalteren.intermapper.action.SetCalibrationPointAction;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DReferenceEdit;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.prefs.AbstractPreferencePane;
import com.dalteren.intermapper.reports.DataRetentionPolicyList;
import com.dalteren.intermapper.reports.DeviceKindList;
import com.dalteren.intermapper.reports.RetentionPolicyPane;
import com.dalteren.intermapper.xml.AddressDataParser;
import com.dalteren.kali.AttributeValue;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.LayoutManager;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.text.Caret;

import net.miginfocom.swing.MigLayout;

/**
 * Listens to property changes from the vertex and the retention policy list through
 * propertyChangeDelegate, and to item changes of the resolve-mode combo box.
 */
public class DeviceGeneralInfoPane extends VertexInfoPane implements
		PropertyChangeListener, ItemListener {
	protected final JTextField addressField;
	protected final JTextField dnsField;
	protected final JComboBox addressResolveType;
	protected final SelectableLabel imidField;
	protected final JComboBox kindChoice;
	protected final GenericComboBox policyChoice;
	protected final JLabel imidLabel;
	protected final JLabel kindLabel;
	protected final JLabel policyLabel;
	protected final JLabel addressHeading;
	protected final JLabel databaseHeading;
	protected final JLabel locationHeading;
	protected final JLabel commentHeading;
	protected final JCheckBox vantageToggle;
	protected final JTextArea commentField;
	protected final GenericTextField latField;
	protected final GenericTextField longField;
	protected final PropertyChangeListener propertyChangeDelegate;
	/**
	 * Maps each editable control to the value it showed when last loaded or sent; applyChanges
	 * treats a control as changed only when its current value differs from this entry, and the
	 * loaders overwrite entries so freshly fetched data does not count as an edit.
	 */
	protected final Map<Object, Object> originalValues;
	/**
	 * One MigLayoutRow per layout row, in the same order the rows are added in the constructor;
	 * the layout's row constraint string is rebuilt from this list whenever control visibility
	 * changes.
	 */
	protected final List<MigLayoutRow> rowConstraints;
	protected KaliList<DefaultListEntry> deviceKindList;
	protected DataRetentionPolicyList dataRetentionPolicyList;
	/**
	 * Holds the policy ID still waiting to be selected; it stays registered on the policy list
	 * until setDataRetentionPolicy finds the entry, then it is removed and set to null.
	 */
	protected SelectionInitializer dataRetentionSelectionInitializer;
	/**
	 * Parent and device IDs from the vertex info, with empty strings stored as null;
	 * enableControls compares them with the target ID to tell a member probe, a collection and a
	 * standalone device apart.
	 */
	protected Object parentID;
	protected Object deviceID;
	protected Vertex2D vertex2d;
	/**
	 * True once the attribute requests in refresh() have been sent; it stays false while the
	 * connection is down so a later refresh tries again.
	 */
	protected boolean initialized;
	/**
	 * Count of setAttribute requests sent by applyChanges whose replies have not yet arrived.
	 */
	protected int responses;

	/**
	 * Builds all controls and the layout before calling refresh(); the controls are final fields,
	 * so later code swaps models, text and visibility rather than components.
	 */
	public DeviceGeneralInfoPane(IMConnection server, Object mID, Object vertexID) {
		super(server, mID, vertexID);

		addressField = new GenericTextField(32);
		dnsField = new GenericTextField(32);

		vantageToggle = new JCheckBox(GUIResources.getText("button",
				"Use as Map's Vantage Point"));

		latField = new GenericTextField();
		longField = new GenericTextField();
		commentField = new GenericTextArea(10, 20);
		addressResolveType = new GenericComboBox();
		imidField = new SelectableLabel(null);
		kindChoice = new JComboBox();
		policyChoice = new GenericComboBox();
		// Listeners are registered through this delegate rather than the pane itself, and dispose
		// removes the same delegate.
		propertyChangeDelegate = new WeakPropertyChangeDelegate(this);
		originalValues = new HashMap();
		rowConstraints = new LinkedList();

		JLabel addressLabel = new JLabel(GUIResources
				.getText("label", "Address:"));
		addressLabel.setLabelFor(addressField);
		JLabel dnsLabel = new JLabel(GUIResources.getText("label", "Host Name:"));
		dnsLabel.setLabelFor(dnsField);
		JLabel latLabel = new JLabel(GUIResources.getText("label", "Latitude:"));
		latLabel.setLabelFor(latField);

		JLabel longLabel = new JLabel(GUIResources.getText("label", "Longitude:"));
		longLabel.setLabelFor(longField);

		JScrollPane commentScrollPane = new JScrollPane(commentField, 20, 30);

		imidLabel = new JLabel("IMID:");
		imidLabel.setLabelFor(imidField);
		kindLabel = new JLabel(GUIResources.getText("label", "Kind:"));
		kindLabel.setLabelFor(kindChoice);

		addressHeading = createHeader(GUIResources.getText("label", "Address"));
		databaseHeading = createHeader(GUIResources
				.getText("label", "Database Information"));
		locationHeading = createHeader(GUIResources
				.getText("label", "Geographical Location"));
		commentHeading = createHeader(GUIResources.getText("label", "Comment"));
		policyLabel = new JLabel(GUIResources
				.getText("label", "Retention Policy:"));
		policyLabel.setLabelFor(policyChoice);
		policyChoice.setUseSeparator(true);

		// Three columns with wrap 3; hidemode 3 makes hidden controls take no space, so rows
		// collapse when enableControls hides them. Row gaps are not fixed here but come from
		// rowConstraints below.
		MigLayout layout = new MigLayout("insets panel, fill, wrap 3, hidemode 3",
				"[min:pref:pref, align label]related[fill]", "[align top]push");
		setLayout(layout);
		setBorder(null);

		// Each row records its components and gap spec in a MigLayoutRow, added in the same order
		// as the components, so the list lines up with the layout's rows.
		MigLayoutRow rowGapInfo = new MigLayoutRow("[]unrelated");
		rowGapInfo.addComponent(addressHeading);
		this.rowConstraints.add(rowGapInfo);
		add(addressHeading, "span, growx, alignx leading, wrap");

		rowGapInfo = new MigLayoutRow("[]related");
		rowGapInfo.addComponent(addressLabel);
		rowGapInfo.addComponent(addressField);
		this.rowConstraints.add(rowGapInfo);
		add(addressLabel, "gapbefore para");
		add(addressField, "wmax pref, sgx fields, wrap");

		rowGapInfo = new MigLayoutRow("[]");
		rowGapInfo.addComponent(dnsLabel);
		rowGapInfo.addComponent(dnsField);
		this.rowConstraints.add(rowGapInfo);
		add(dnsLabel, "gapbefore para");
		add(dnsField, "sgx fields, wrap");

		rowGapInfo = new MigLayoutRow("related[]");
		rowGapInfo.addComponent(this.addressResolveType);
		this.rowConstraints.add(rowGapInfo);
		add(this.addressResolveType, "skip 1, wmax pref, wrap");

		rowGapInfo = new MigLayoutRow("unrelated[]");
		rowGapInfo.addComponent(this.vantageToggle);
		this.rowConstraints.add(rowGapInfo);
		add(this.vantageToggle, "skip 1, wrap");

		rowGapInfo = new MigLayoutRow("para[]unrelated");
		rowGapInfo.addComponent(databaseHeading);
		this.rowConstraints.add(rowGapInfo);
		add(databaseHeading, "span, growx, alignx leading, wrap");

		rowGapInfo = new MigLayoutRow("[]related");
		rowGapInfo.addComponent(this.imidLabel);
		rowGapInfo.addComponent(this.imidField);
		this.rowConstraints.add(rowGapInfo);
		add(this.imidLabel, "gapbefore para");
		add(this.imidField, "wrap");

		rowGapInfo = new MigLayoutRow("[]related");
		rowGapInfo.addComponent(this.kindLabel);
		rowGapInfo.addComponent(this.kindChoice);
		this.rowConstraints.add(rowGapInfo);
		add(this.kindLabel, "gapbefore para");
		add(this.kindChoice, "wrap,w pref::pref");

		rowGapInfo = new MigLayoutRow("[]para");
		rowGapInfo.addComponent(this.policyLabel);
		rowGapInfo.addComponent(this.policyChoice);
		this.rowConstraints.add(rowGapInfo);
		add(this.policyLabel, "gapbefore para");
		// No wrap here: the next row starts through the newline constraint on the location
		// heading.
		add(this.policyChoice, "w pref::min(200,max)");

		rowGapInfo = new MigLayoutRow("[]unrelated");
		rowGapInfo.addComponent(locationHeading);
		this.rowConstraints.add(rowGapInfo);
		add(locationHeading, "newline, span, growx, alignx leading");

		rowGapInfo = new MigLayoutRow("[]related!");
		rowGapInfo.addComponent(latLabel);
		rowGapInfo.addComponent(latField);
		this.rowConstraints.add(rowGapInfo);
		add(latLabel, "newline, gapbefore para");
		add(latField, "sgx fields");

		rowGapInfo = new MigLayoutRow("[]para");
		rowGapInfo.addComponent(longLabel);
		rowGapInfo.addComponent(longField);
		this.rowConstraints.add(rowGapInfo);
		add(longLabel, "newline, gapbefore para");
		add(longField, "sgx fields");

		rowGapInfo = new MigLayoutRow("[]unrelated");
		rowGapInfo.addComponent(commentHeading);
		this.rowConstraints.add(rowGapInfo);
		add(commentHeading, "newline, span, growx, alignx leading");

		rowGapInfo = new MigLayoutRow("[]push");
		rowGapInfo.addComponent(commentScrollPane);
		this.rowConstraints.add(rowGapInfo);
		add(commentScrollPane, "gapbefore para, span, grow");

		// The row constraint string is built from the collected rows once every row is in place.
		layout.setRowConstraints(MigLayoutRow.getRowConstraintsAsString(
				this.rowConstraints, true));

		// Each option pairs a ResolveWhen value with its label; enableControls and applyChanges
		// read resolveType back from the selected item.
		this.addressResolveType.setModel(new DefaultComboBoxModel(new Object[] {
				new AddressResolutionType(ResolveWhen.ADDRESS,
						GUIResources.getText("button",
								"Resolve address to update name")),
				new AddressResolutionType(ResolveWhen.NAME, GUIResources
						.getText("button", "Resolve name to update address")),
				new AddressResolutionType(ResolveWhen.NONE, GUIResources.getText(
						"button", "Don't change address or name")) }));

		this.addressResolveType.addItemListener(this);

		// Both documents get references to both fields, each with the hemisphere letters for its
		// own axis, so a pasted coordinate pair can be split across latitude and longitude.
		this.longField.setDocument(new CoordinateDocument.PasteParsingDocument("eE", "wW", this.latField,
				this.longField));
		this.latField.setDocument(new CoordinateDocument.PasteParsingDocument("nN", "sS", this.latField,
				this.longField));

		this.addressField.setToolTipText(GUIResources.getText("tooltip", "Enter address"));
		this.dnsField.setToolTipText(GUIResources.getText("tooltip", "Enter DNS name"));
		this.latField.setToolTipText(GUIResources.getText("tooltip",
				"Enter or paste Latitude"));
		this.longField.setToolTipText(GUIResources.getText("tooltip",
				"Enter or paste Longitude"));
		this.kindChoice.setToolTipText(GUIResources.getText("tooltip",
				"Choose Kind (to store in database)"));
		this.policyChoice.setToolTipText(GUIResources.getText("tooltip",
				"Choose database retention policy"));
		this.commentField.setToolTipText(GUIResources.getText("tooltip", "Edit comment"));

		// Only the two coordinate fields are attached; validateData below likewise checks just
		// these two.
		AbstractPreferencePane.InputValidator validator = new AbstractPreferencePane.InputValidator(
				this);
		validator.attachField(this.latField);
		validator.attachField(this.longField);

		// Runs last because refresh() uses the controls created above; it sends nothing while
		// there is no live connection.
		refresh();
	}

	/**
	 * Returns null when the input is acceptable, otherwise a message; it only checks that latitude
	 * and longitude are both filled or both blank, e.g. "45.1" with an empty longitude yields the
	 * longitude message. Nothing is checked before the first successful refresh or while either
	 * field is hidden.
	 */
	public String validateData() {
		String msg = null;
		if (this.initialized)
			if ((this.latField.isVisible())
					&& (this.longField.isVisible())) {
				String latValue = this.latField.getText().trim();
				String longValue = this.longField.getText().trim();
				if (latValue.length() > 0) {
					if (longValue.length() == 0)
						msg = GUIResources.getText("errors", "Longitude is empty.");
				} else if (longValue.length() > 0) {
					msg = GUIResources.getText("errors", "Latitude is empty.");
				}
			}
		return msg;
	}

	public String getName() {
		return "general";
	}

	/**
	 * Detaches from the vertex and the shared policy list, closes the list, and gives both combos
	 * empty models so they drop their references to the kind and policy lists.
	 */
	public void dispose() {
		super.dispose();
		if (this.vertex2d != null)
			this.vertex2d.removePropertyChangeListener("reference",
					this.propertyChangeDelegate);
		if (this.dataRetentionPolicyList != null) {
			if (this.dataRetentionSelectionInitializer != null) {
				this.dataRetentionPolicyList
						.removeListDataListener(this.dataRetentionSelectionInitializer);
				this.dataRetentionSelectionInitializer = null;
			}
			this.dataRetentionPolicyList.close();
			this.dataRetentionPolicyList.removePropertyChangeListener(this.propertyChangeDelegate);
		}
		this.policyChoice.setModel(new DefaultComboBoxModel());
		this.kindChoice.setModel(new DefaultComboBoxModel());
		this.commentField.setUI(null);
		this.commentField.setCaret(null);
	}

	/**
	 * Returns how many requests sent by applyChanges have not yet been counted back by
	 * SetAttributeListener.
	 */
	public int outstandingResponses() {
		return this.responses;
	}

	/**
	 * Sends one setAttribute request per changed field, each with its own SetAttributeListener;
	 * nothing happens before the first successful refresh or without a live connection.
	 */
	public void applyChanges() {
		IMConnection connection = getConnection();
		if ((this.initialized) && (connection != null)
				&& (connection.isConnected())) {
			// The vertex list carries the single target ID followed by a comma, e.g. target 17
			// gives <vertices>17,</vertices>; the same string prefixes the address and comment
			// payloads.
			StringBuilder xmlData = new StringBuilder(128);
			xmlData.append("<vertices>").append(getTargetID()).append(',')
					.append("</vertices>");
			String vertexList = new String(xmlData);

			// The selected item is normally an AddressResolutionType; any other value falls back
			// to NONE.
			Object addressResolveTypeValue = this.addressResolveType.getSelectedItem();
			ResolveWhen resolveWhen;
			if ((addressResolveTypeValue instanceof AddressResolutionType))
				resolveWhen = ((AddressResolutionType) addressResolveTypeValue).resolveType;
			else if ((addressResolveTypeValue instanceof ResolveWhen))
				resolveWhen = (AddressData.ResolveWhen) addressResolveTypeValue;
			else
				resolveWhen = AddressData.ResolveWhen.NONE;
			String name = this.dnsField.getText();
			Object originalName = this.originalValues.get(this.dnsField);
			String address = this.addressField.getText();
			Object originalAddress = this.originalValues.get(this.addressField);
			// The resolve item is compared by identity, which matches because the combo holds the
			// option objects created in the constructor. Name and address are XML-escaped into
			// attribute values.
			if ((addressResolveTypeValue != this.originalValues.get(this.addressResolveType))
					|| ((name != null) && (!name.equals(originalName)))
					|| ((address != null) && (!address.equals(originalAddress)))) {
				xmlData.setLength(0);
				xmlData.append("<addressdata resolve='").append(resolveWhen.toString())
						.append("' name='").append(CUtils.escapeXML(name))
						.append("' address='").append(CUtils.escapeXML(address))
						.append("'/>");

				// Counted before the request is sent, ahead of its reply.
				this.responses += 1;
				connection.setAttribute(getMapID(), vertexList
						+ xmlData.toString(), "address", null, new SetAttributeListener(
						this, GUIResources.getText("errors", "Set Address Failed"),
						GUIResources.getText("errors", "Unable to set device address.")));
			}
			// Compares against the Boolean stored when the vertex was loaded or last changed.
			if ((this.vertex2d != null)
					&& (!Boolean.valueOf(this.vantageToggle.isSelected()).equals(
							this.originalValues.get(this.vantageToggle)))) {
				com.dalteren.intermapper.Map map = connection.getOpenMapByID(getMapID());
				if (map != null) {
					Vertex2DReferenceEdit vantagePtEdit = new Vertex2DReferenceEdit(
							getMapID());
					// Only the first existing reference point is taken; its flag is flipped and it
					// joins the same edit as this vertex, so the vantage point change is posted
					// and fired as one edit.
					Iterator itr = map.getReferencePoints();
					if (itr.hasNext()) {
						Vertex2D ref = (Vertex2D) itr.next();

						ref.setReference(!ref.isReference());
						vantagePtEdit.addVertex(ref);
					}
					this.vertex2d.setReference(this.vantageToggle.isSelected());
					vantagePtEdit.addVertex(this.vertex2d);
					vantagePtEdit.end();
					map.postEdit(vantagePtEdit);
					vantagePtEdit.fireEdit();
					// Recorded right away so a second apply does not repeat the edit.
					this.originalValues.put(this.vantageToggle, Boolean
							.valueOf(this.vantageToggle.isSelected()));
				}
			}

			if ((!this.latField.getText().equals(this.originalValues.get(this.latField)))
					|| (!this.longField.getText().equals(
							this.originalValues.get(this.longField)))) {
				String latStr = this.latField.getText();
				String longStr = this.longField.getText();

				// Only send coordinates when both or neither are filled in
				if (!((latStr.trim().length() == 0) ^ (longStr.trim().length() == 0))) {
					// Reads both fields into the string sent as the terrapt attribute value.
					String latLong = SetCalibrationPointAction.getLatLongValues(this.latField,
							this.longField);
					this.responses += 1;
					connection.setAttribute(getMapID(), vertexList, "terrapt",
							CUtils.escapeXML(latLong), new SetAttributeListener(this,
									GUIResources.getText("errors", "Lat. / Long. Error"),
									GUIResources.getText("errors",
											"Can't set this benchmark.")));
					this.originalValues.put(this.latField, this.latField.getText());
					this.originalValues.put(this.longField, this.longField.getText());
				}
			}
			// Comparison uses the sanitized text, and after sending, the sanitized text becomes
			// the new original.
			String newComment = CUtils.sanitizeCSVString(this.commentField.getText());
			if (!newComment.equals(this.originalValues.get(this.commentField))) {
				xmlData.setLength(0);
				xmlData.append("<value>").append(CUtils.escapeXML(newComment))
						.append("</value>");

				this.responses += 1;
				connection.setAttribute(getMapID(), vertexList + xmlData.toString(),
						"comment", null, new SetAttributeListener(this,
								GUIResources.getText("errors", "Set Comment Failed"),
								GUIResources.getText("errors", "Unable to set comment.")));
				this.originalValues.put(this.commentField, newComment);
			}
			Object selectedPolicy = this.policyChoice.getSelectedItem();
			Object originalValue = this.originalValues.get(this.policyChoice);
			// Any selection that is not a ListEntry, such as null, sends nothing; otherwise the
			// entry's ID is sent as the attribute value.
			if (((selectedPolicy instanceof ListEntry))
					&& ((originalValue == null) || (!originalValue.equals(selectedPolicy)))) {
				this.responses += 1;
				connection.setAttribute(getMapID(), vertexList,
						"reports.retention.policy", CUtils
								.escapeXML(((ListEntry) selectedPolicy).getID()
										.toString()),
						new SetAttributeListener(this, GUIResources.getText("errors",
								"Set Retention Policy Failed"), GUIResources.getText(
								"errors", "Unable to set device data retention.")));
			}

			// A null selection, as when the kind row is hidden or its list not loaded, sends
			// nothing.
			ListEntry entry = (ListEntry) this.kindChoice.getSelectedItem();
			if ((entry != null) && (!entry.equals(this.originalValues.get(this.kindChoice)))) {
				this.responses += 1;
				connection.setAttribute(getMapID(), vertexList, "reports.devicekind",
						CUtils.escapeXML(entry.getID().toString()),
						new SetAttributeListener(this, GUIResources
								.getText("errors", "Set Device Kind Failed"),
								GUIResources.getText("errors",
										"Unable to set device kind.")));
			}
		}
	}

	/**
	 * Fetches address and coordinate data at most once per initialized cycle; refreshAttributes
	 * clears the flag to force a new fetch. The addressdata tag parser is installed before the
	 * request so the reply is parsed into AddressData objects, and setAddressData removes it
	 * again.
	 */
	public void refresh() {
		if (!this.initialized) {
			IMConnection server = getConnection();
			if ((server != null) && (server.isConnected())) {
				initRetentionPolicyList(null);
				server.setTagParser("addressdata", new AddressDataParser());
				server.getAttribute(getMapID(), Collections.singleton(getTargetID()),
						"address", new AddressDataListener(this));

				server.getAttribute(getMapID(), Collections.singleton(getTargetID()),
						"terrapt", new LatLongListener(this));
				this.initialized = true;
			}
		}
	}

	/**
	 * Fills fields from info the caller already holds, keyed by names such as address, dnsname and
	 * imid; a missing address or name becomes empty text. It also re-sends the attribute requests
	 * through refreshAttributes, then applies kind and policy and calls enableControls so
	 * visibility reflects the new IDs.
	 */
	public void refresh(VertexInfo devinfo) {
		String value = devinfo.getInfo("target");
		setTargetID(value);

		value = devinfo.getInfo("address");
		if (value == null)
			value = "";
		this.addressField.setText(value);

		value = devinfo.getInfo("dnsname");
		if (value == null)
			value = "";
		this.dnsField.setText(value);

		value = devinfo.getInfo("imid");
		// The IMID row is shown only when the raw value parses; an unparsable or missing value
		// hides it.
		if (value != null) {
			value = parseDeviceIMID(value);
			if (value != null)
				this.imidField.setText(value);
		}
		this.imidField.setVisible(value != null);
		this.imidLabel.setVisible(value != null);

		// Empty parent and device IDs become null so enableControls can test them with null checks
		// and equals.
		value = devinfo.getInfo("parent");
		if ((value != null) && (value.length() == 0))
			value = null;
		this.parentID = value;

		value = devinfo.getInfo("deviceid");
		if ((value != null) && (value.length() == 0))
			value = null;
		this.deviceID = value;
		this.vertex2d = devinfo.getVertex2D();
		boolean isVantagePoint = (this.vertex2d != null)
				&& (this.vertex2d.isReference());
		// Subscribing to the reference property lets propertyChange keep the vantage toggle in
		// step when the flag changes elsewhere.
		if (this.vertex2d != null)
			this.vertex2d.addPropertyChangeListener("reference",
					this.propertyChangeDelegate);
		this.vantageToggle.setSelected(isVantagePoint);
		this.originalValues.put(this.vantageToggle, Boolean.valueOf(isVantagePoint));

		setComment(devinfo.getInfo("comment"));

		refreshAttributes();

		setKind(devinfo.getInfo("devicekind"));
		setDataRetentionPolicy(devinfo.getInfo("retentionpolicy"));
		enableControls();
	}

	public void setEditable(boolean editable) {
		super.setEditable(editable);
		enableControls();
	}

	/**
	 * Handles two sources: the shared retention policy list and the current vertex. For the list,
	 * the pending policy ID is applied again, or cleared when the list reports itself unsupported,
	 * which also drops the initializer.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getSource() == this.dataRetentionPolicyList) {
			if (this.dataRetentionPolicyList != null) {
				Object policyID;
				if (this.dataRetentionSelectionInitializer != null)
					policyID = this.dataRetentionSelectionInitializer.selectedPolicy;
				else
					policyID = null;
				if (!this.dataRetentionPolicyList.isSupported()) {
					if (this.dataRetentionSelectionInitializer != null) {
						this.dataRetentionPolicyList
								.removeListDataListener(this.dataRetentionSelectionInitializer);
						this.dataRetentionSelectionInitializer = null;
					}
					policyID = null;
				}
				setDataRetentionPolicy(policyID);
			}
		} else if ((evt.getSource() == this.vertex2d) && (this.vertex2d != null)) {
			boolean isVantagePoint = (this.vertex2d != null)
					&& (this.vertex2d.isReference());

			this.vantageToggle.setSelected(isVantagePoint);
			this.originalValues.put(this.vantageToggle, Boolean.valueOf(isVantagePoint));
		}
	}

	public void itemStateChanged(ItemEvent e) {
		// A new resolve mode changes which of the address and name fields may be edited.
		if (e.getStateChange() == ItemEvent.SELECTED)
			enableControls();
	}

	/**
	 * Clearing the flag first makes refresh() issue the requests again even if they were sent
	 * before.
	 */
	protected void refreshAttributes() {
		this.initialized = false;
		refresh();
	}

	/**
	 * The current selection is captured before the model swap and set again afterwards.
	 */
	protected void setDeviceKindList(KaliList<DefaultListEntry> newKindList) {
		Object selectedKind = this.kindChoice.getSelectedItem();
		this.deviceKindList = newKindList;
		this.kindChoice.setModel(new ListComboBoxModel(this.deviceKindList));
		this.kindChoice.setSelectedItem(selectedKind);
	}

	/**
	 * Selects the kind entry for an ID. A null ID hides the kind row; an ID with no loaded list
	 * records null and requests the list, whose reply calls setDeviceKindList and then setKind
	 * again. An ID missing from the list falls back to the entry with ID "0".
	 */
	protected void setKind(Object kindID) {
		boolean needList = false;
		ListEntry entry = null;
		if (kindID != null) {
			if (this.deviceKindList == null)
				needList = true;
			else {
				entry = this.deviceKindList.findID(kindID);
				if (entry == null)
					entry = this.deviceKindList.findID("0");
			}
		}
		this.kindChoice.setSelectedItem(entry);
		this.kindChoice.setVisible(kindID != null);
		this.kindLabel.setVisible(kindID != null);
		// Stored even when null, so applyChanges sees no change until an entry is picked.
		this.originalValues.put(this.kindChoice, entry);
		if (needList) {
			IMConnection server = getConnection();
			if ((server != null) && (server.isConnected()))
				DeviceKindSetAction.getDeviceKindList(server, new DeviceKindListListener(
						this, kindID));
		}
		this.kindChoice.repaint();
		// Visibility may have changed above, so the row constraints are rebuilt.
		LayoutManager layout = getLayout();
		if ((layout instanceof MigLayout)) {
			((MigLayout) layout).setRowConstraints(MigLayoutRow
					.getRowConstraintsAsString(this.rowConstraints, true));
		}
	}

	/**
	 * Binds the combo to the per-connection policy list from getInstance and registers the
	 * initializer that selects policyID once the list has data. Removing before adding avoids
	 * stacking a second registration on repeat calls.
	 */
	protected void initRetentionPolicyList(Object policyID) {
		IMConnection server = getConnection();
		if ((server != null) && (server.isConnected())) {
			this.dataRetentionPolicyList = DataRetentionPolicyList.getInstance(server);

			this.policyChoice.setModel(RetentionPolicyPane.createPolicyListComboBoxModel(
					this.dataRetentionPolicyList, true, true));

			if (this.dataRetentionSelectionInitializer == null)
				this.dataRetentionSelectionInitializer = new SelectionInitializer(this,
						policyID);
			else
				this.dataRetentionSelectionInitializer.selectedPolicy = policyID;
			this.dataRetentionPolicyList
					.removeListDataListener(this.dataRetentionSelectionInitializer);
			this.dataRetentionPolicyList
					.addListDataListener(this.dataRetentionSelectionInitializer);
			this.dataRetentionPolicyList.addPropertyChangeListener(this.propertyChangeDelegate);

			// If the list is still empty after init, a prototype display value gives the combo a
			// width; setDataRetentionPolicy clears it again.
			this.dataRetentionPolicyList.init();
			if (this.dataRetentionPolicyList.getSize() == 0)
				this.policyChoice.setPrototypeDisplayValue("IM46Charts");
		}
	}

	/**
	 * Selects the entry for policyID, creating the list on first use. When the entry is already
	 * present the initializer is dropped because the selection is done; otherwise it keeps the ID
	 * and retries on each list data change. A null or unknown ID selects nothing and stores null
	 * as the original.
	 */
	protected void setDataRetentionPolicy(Object policyID) {
		ListEntry entry = null;
		if (policyID != null) {
			if (this.dataRetentionPolicyList == null)
				initRetentionPolicyList(policyID);
			else if (this.dataRetentionSelectionInitializer != null) {
				this.dataRetentionSelectionInitializer.selectedPolicy = policyID;
			}
			if (this.dataRetentionPolicyList != null) {
				entry = this.dataRetentionPolicyList.findID(policyID);
				if ((entry != null) && (this.dataRetentionSelectionInitializer != null)) {
					this.dataRetentionPolicyList
							.removeListDataListener(this.dataRetentionSelectionInitializer);
					this.dataRetentionSelectionInitializer = null;
				}
			}
			if ((this.dataRetentionPolicyList == null)
					|| (!this.dataRetentionPolicyList.isSupported())) {
				IMConnection server = getConnection();
				if ((server == null)
						|| ((!server.isPerDatasetRetentionPolicySupported()) && (!server
								.isDatabaseConfigured())))
					policyID = null;
			}
		}
		this.policyChoice.setPrototypeDisplayValue(null);
		this.policyChoice.setSelectedItem(entry);
		this.originalValues.put(this.policyChoice, entry);
		enableControls();
	}

	protected void setAddressData(List<Object> values) {
		IMConnection server = getConnection();
		if (server != null) {
			// The tag parser installed by refresh() is removed once the reply arrives.
			server.removeTagParser("addressdata");
		}
		// Merges the AddressData replies, one per target. A name or address is shown only when
		// every reply has the same value: names "a","a" with addresses "1","2" show name "a" and
		// clear the address. The resolve mode comes from a single reply; with several replies or
		// none it is NONE.
		if (values != null) {
			AddressData value = null;
			String addr = null;
			String hostname = null;
			boolean commonName = true;
			boolean commonAddress = true;
			int numValues = 0;
			Iterator itr = values.iterator();
			while (itr.hasNext()) {
				value = (AddressData) itr.next();
				if (commonName) {
					if (hostname == null)
						hostname = value.name;
					else if (!hostname.equals(value.name)) {
						hostname = null;
						commonName = false;
					}
				}
				if (commonAddress) {
					if (addr == null)
						addr = value.address;
					else if (!addr.equals(value.address)) {
						addr = null;
						commonAddress = false;
					}
				}
				numValues++;
			}
			this.dnsField.setText(hostname);
			this.addressField.setText(addr);
			ResolveWhen resolve;
			if ((value == null) || (numValues > 1))
				resolve = ResolveWhen.NONE;
			else
				resolve =value.resolve;
			ComboBoxModel comboBoxModel = this.addressResolveType.getModel();
			Object valueToSelect = null;
			// Scans the resolve options for the one whose resolveType matches and stops at the
			// first match; no match leaves the combo with a null selection.
			for (int i = 0; (i < comboBoxModel.getSize()) && (valueToSelect == null); i++) {
				valueToSelect = comboBoxModel.getElementAt(i);

				if ((!(valueToSelect instanceof AddressResolutionType))
						|| (resolve != ((AddressResolutionType) valueToSelect).resolveType))
					valueToSelect = null;
			}
			this.addressResolveType.setSelectedItem(valueToSelect);
			// Originals are read back from the controls after setting them, so applyChanges
			// compares against exactly what is shown.
			this.originalValues.put(this.dnsField, this.dnsField.getText());
			this.originalValues.put(this.addressField, this.addressField.getText());
			this.originalValues.put(this.addressResolveType, this.addressResolveType
					.getSelectedItem());
		}
	}

	/**
	 * Uses the coordinate string only when all replies agree; a mismatch or an empty list passes
	 * null to setLatLongValues, and the field texts after that call become the originals.
	 */
	protected void setLatLongData(List<?> values) {
		if (values != null) {
			String coords = null;
			for (Iterator itr = values.iterator(); itr.hasNext();) {
				AttributeValue value = (AttributeValue) itr.next();

				String coordString = (String) value.getValue();
				if (coords == null)
					coords = coordString;
				else if (!coords.equals(coordString)) {
					coords = null;
					break;
				}
			}
			SetCalibrationPointAction
					.setLatLongValues(coords, this.latField, this.longField);
			this.originalValues.put(this.latField, this.latField.getText());
			this.originalValues.put(this.longField, this.longField.getText());
		}
	}

	/**
	 * Keeps the caret where it was, clamped to the new text length, e.g. caret 40 on a new
	 * 25-character comment lands at 25.
	 */
	protected void setComment(String newComment) {
		int caretPosition = this.commentField.getCaretPosition();
		this.commentField.setText(newComment);
		if (caretPosition >= 0)
			this.commentField.setCaretPosition(Math.min(caretPosition, this.commentField
					.getText().length()));
		this.originalValues.put(this.commentField, newComment);
	}

	/**
	 * Recomputes editability and visibility from the editable flag, the server's database and
	 * retention capabilities, the parent, device and target IDs and the resolve mode, then
	 * rebuilds the layout rows.
	 */
	protected void enableControls() {
		IMConnection server = getConnection();
		boolean databaseEnabled = (isEditable()) && (server != null)
				&& (server.isDatabaseConfigured());

		this.kindChoice.setEnabled(databaseEnabled);
		this.kindChoice
				.setVisible((this.deviceKindList != null) && (this.deviceKindList.getSize() > 0));
		this.kindLabel.setVisible(this.kindChoice.isVisible());

		// A member probe has a parent that matches neither the target nor the device ID; its
		// address, resolve mode, coordinates and vantage toggle are locked or hidden. E.g. parent
		// "5", target "9", device "7" is a member probe; parent "9" is not.
		boolean editingMemberProbe = (this.parentID != null)
				&& (!this.parentID.equals(getTargetID()))
				&& (!this.parentID.equals(this.deviceID));

		this.addressResolveType.setEnabled((isEditable()) && (!editingMemberProbe));
		this.addressResolveType.setVisible(!editingMemberProbe);
		Object value = this.addressResolveType.getSelectedItem();
		ResolveWhen resolveType;
		if ((value instanceof AddressResolutionType))
			resolveType = ((AddressResolutionType) value).resolveType;
		else {
			resolveType = AddressData.ResolveWhen.NONE;
		}
		// The resolve mode decides which field can be typed: ADDRESS leaves the address editable,
		// NAME the host name, NONE both.
		this.addressField
				.setEditable((!editingMemberProbe)
						&& (isEditable())
						&& ((resolveType == ResolveWhen.ADDRESS) || (resolveType == ResolveWhen.NONE)));
		this.dnsField
				.setEditable((!editingMemberProbe)
						&& (isEditable())
						&& ((resolveType == ResolveWhen.NAME) || (resolveType == ResolveWhen.NONE)));

		boolean canEditPolicy;
		// With per-dataset retention support the policy is offered regardless of the database;
		// otherwise only when the pane is editable and a database is configured.
		if ((server != null) && (server.isPerDatasetRetentionPolicySupported()))
			canEditPolicy = true;
		else {
			canEditPolicy = databaseEnabled;
		}

		// True when there is no parent or the parent matches neither ID, so the policy row is
		// hidden only when the parent equals the target or device ID.
		boolean editingNonCollection = (this.parentID == null)
				|| ((!this.parentID.equals(getTargetID())) && (!this.parentID
						.equals(this.deviceID)));

		this.policyChoice.setVisible((editingNonCollection) && (canEditPolicy));
		this.policyChoice
				.setEnabled((this.policyChoice.isVisible())
						&& ((databaseEnabled) || ((server != null) && (server
								.isPerDatasetRetentionPolicySupported()))));
		this.policyLabel.setVisible(this.policyChoice.isVisible());

		this.latField.setEditable((!editingMemberProbe) && (isEditable()));
		this.longField.setEditable((!editingMemberProbe) && (isEditable()));

		this.vantageToggle.setVisible(!editingMemberProbe);
		this.vantageToggle.setEnabled(isEditable());
		this.commentField.setEditable(isEditable());
		// The caret is hidden on a read-only comment; dispose sets it to null, hence the check.
		Caret caret = this.commentField.getCaret();
		if (caret != null)
			caret.setVisible(this.commentField.isEditable());
		// A heading is shown only while at least one control in its section is visible.
		this.addressHeading.setVisible((this.addressField.isVisible())
				|| (this.dnsField.isVisible()) || (this.addressResolveType.isVisible())
				|| (this.vantageToggle.isVisible()));
		this.databaseHeading.setVisible((this.policyChoice.isVisible())
				|| (this.imidField.isVisible()) || (this.kindChoice.isVisible()));
		this.locationHeading.setVisible((this.latField.isVisible())
				|| (this.longField.isVisible()));

		// Visibility changes above only reach the row gaps once the constraint string is rebuilt.
		LayoutManager layout = getLayout();
		if ((layout instanceof MigLayout))
			((MigLayout) layout).setRowConstraints(MigLayoutRow
					.getRowConstraintsAsString(this.rowConstraints, true));
	}

	/**
	 * Accepts exactly eleven characters: groups of 2, 4 and 4 letters, digits, '_' or '-', then a
	 * literal 'd'. Each group is decoded and the parts are joined as device.<g1>.<g2>.<g3>; any
	 * other input is logged and yields null.
	 */
	private static String parseDeviceIMID(String s) {
		String imidStr = null;
		if (s != null) {
			Pattern pattern = Pattern
					.compile("^([A-Za-z0-9_-]{2})([A-Za-z0-9_-]{4})([A-Za-z0-9_-]{4})d$");

			Matcher m = pattern.matcher(s);
			if ((m.matches()) && (m.groupCount() == 3)) {
				StringBuilder IMID = new StringBuilder(29);
				IMID.append("device");
				for (int i = 1; i <= m.groupCount(); i++) {
					String part = m.group(i);
					IMID.append('.').append(CUtils.decodeIMID(part));
				}
				imidStr = IMID.toString();
			} else {
				CDebug.error("DeviceInfoWindow", "Invalid IMID: " + s);
			}
		}
		return imidStr;
	}

	/**
	 * Reply handler for the device kind list request made in setKind; it carries the wanted kind
	 * ID so the selection can be applied once the list exists.
	 */
	private static class DeviceKindListListener implements KaliEventListener {
		private final DeviceGeneralInfoPane pane;
		private final Object kindID;

		DeviceKindListListener(DeviceGeneralInfoPane infopane, Object id) {
			this.pane = infopane;
			this.kindID = id;
		}

		public void handleKaliResponse(KaliResponse kr) {
			// A successful reply with no value clears the kind; a failure clears both the list and
			// the kind, hiding the row.
			if (kr.getResponseCode() == KaliResponse.OK) {
				this.pane.setDeviceKindList(new DeviceKindList(kr));
				this.pane.setKind(kr.getValue() == null ? null : this.kindID);
			} else {
				this.pane.setDeviceKindList(null);
				this.pane.setKind(null);
			}
		}

		public void handleKaliUpdate(KaliUpdate ku) {
		}
	}

	/**
	 * Retries selecting selectedPolicy whenever the shared policy list changes;
	 * setDataRetentionPolicy unregisters it once the entry is found.
	 */
	private static class SelectionInitializer implements ListDataListener {
		private final DeviceGeneralInfoPane pane;
		public Object selectedPolicy;

		SelectionInitializer(DeviceGeneralInfoPane infopane, Object policyID) {
			this.pane = infopane;
			this.selectedPolicy = policyID;
		}

		public void intervalAdded(ListDataEvent evt) {
			update();
		}

		public void intervalRemoved(ListDataEvent evt) {
			update();
		}

		public void contentsChanged(ListDataEvent evt) {
			update();
		}

		/**
		 * Every list data event, whatever its interval, triggers the same retry.
		 */
		public void update() {
			this.pane.setDataRetentionPolicy(this.selectedPolicy);
		}
	}

	/**
	 * Flattens the terrapt reply into a list: an Iterable value contributes each element, any
	 * other non-null value one element, and an error reply an empty list.
	 */
	private static class LatLongListener implements KaliEventListener {
		private final DeviceGeneralInfoPane infopane;

		LatLongListener(DeviceGeneralInfoPane pane) {
			this.infopane = pane;
		}

		public void handleKaliResponse(KaliResponse evt) {
			LinkedList values = new LinkedList();
			if (evt.getResponseCode() == KaliResponse.OK) {
				Object value = evt.getValue();
				Iterator itr;
				if ((value instanceof Iterable)) {
					itr = ((Iterable) value).iterator();
					while (itr.hasNext())
						values.add(itr.next());
				} else if (value != null)
					values.add(value);
			}
			this.infopane.setLatLongData(values);
		}

		public void handleKaliUpdate(KaliUpdate evt) {
		}
	}

	/**
	 * Same flattening as LatLongListener, for the address reply; its elements are cast to
	 * AddressData by setAddressData.
	 */
	private static class AddressDataListener implements KaliEventListener {
		private final DeviceGeneralInfoPane infopane;

		AddressDataListener(DeviceGeneralInfoPane pane) {
			this.infopane = pane;
		}

		public void handleKaliResponse(KaliResponse evt) {
			LinkedList values = new LinkedList();
			if (evt.getResponseCode() == KaliResponse.OK) {
				Object value = evt.getValue();
				Iterator itr;
				if ((value instanceof Iterable)) {
					itr = ((Iterable) value).iterator();
					while (itr.hasNext())
						values.add(itr.next());
				} else if (value != null)
					values.add(value);
			}
			this.infopane.setAddressData(values);
		}

		public void handleKaliUpdate(KaliUpdate evt) {
		}
	}

	/**
	 * Combo item pairing a resolve mode with its label; toString supplies the text the combo
	 * shows.
	 */
	private static class AddressResolutionType {
		public final ResolveWhen resolveType;
		public final String description;

		public AddressResolutionType(ResolveWhen resolve, String name) {
			this.resolveType = resolve;
			this.description = name;
		}

		public String toString() {
			return this.description;
		}
	}

	/**
	 * Reply handler for one setAttribute request; it lowers the pane's pending count and reports
	 * failures with its own title and message.
	 */
	private static class SetAttributeListener implements KaliEventListener {
		private final String errorTitle;
		private final String errorStatus;
		private final DeviceGeneralInfoPane infoPane;

		public SetAttributeListener(DeviceGeneralInfoPane pane, String errorTitle,
				String errorStatus) {
			this.infoPane = pane;
			this.errorTitle = errorTitle;
			this.errorStatus = errorStatus;
		}

		public void handleKaliResponse(KaliResponse evt) {
			// Decremented first, for every reply code.
			this.infoPane.responses -= 1;
			int error = evt.getResponseCode();
			String title = null;
			// Cases fall through: OK and UNIMPLEMENTED show nothing; SERVER_ERROR takes the Server
			// Error title; UNAUTHORIZED, NOT_FOUND, UNKNOWN_USER and BAD_PARAMETER take Access
			// Denied; any other code takes this listener's own title. Each error case then shows a
			// dialog with the status message, the reply value and that title.
			switch (error) {
			case KaliResponse.UNIMPLEMENTED:
			case KaliResponse.OK:
				break;
			default:
				title = this.errorTitle;
			case KaliResponse.SERVER_ERROR:
				if (title == null)
					title = GUIResources.getText("errors", "Server Error");
			case KaliResponse.UNAUTHORIZED:
			case KaliResponse.NOT_FOUND:
			case KaliResponse.UNKNOWN_USER:
			case KaliResponse.BAD_PARAMETER:
				if (title == null)
					title = GUIResources.getText("errors", "Access Denied");
				String status = this.errorStatus;
				OptionDialogFactory.showMessageDialogLater(SwingUtilities
						.windowForComponent(this.infoPane), status, (String) evt.getValue(),
						title, 0);
			}
		}

		public void handleKaliUpdate(KaliUpdate evt) {
		}
	}
}
