/*
 * Shows and edits a device's mapping behavior and two Layer 2 attributes held on the server.
 * refresh(VertexInfo) records the target, parent and device IDs and forces refresh(), which
 * decides from the connection which checkboxes apply, registers attribute-change listeners and
 * requests the current values. Each reply reaches an inner listener, which sets the control and
 * records the value in originalValues. applyChanges() sends only values that differ from
 * originalValues and counts each request in responses until its SetAttributeListener answers.
 * Connection and privilege listeners re-run the refresh when the server changes, and dispose()
 * unregisters all of them.
 */
package com.dalteren.intermapper.prefs.vertex;

import com.dalteren.CUtils;
import com.dalteren.WeakPropertyChangeDelegate;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.MigLayoutRow;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.DeviceBehavior;
import com.dalteren.intermapper.UserStack;
import com.dalteren.intermapper.net.ConnectionChangeEvent;
import com.dalteren.intermapper.net.ConnectionListener;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.AttributeValue;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.Version;
import com.dalteren.xml.XMLName;

import java.awt.LayoutManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

final public class DeviceAdvancedPane extends VertexInfoPane {
    /**
     * Attribute names sent to the server with getAttribute, setAttribute and the Kali update
     * masks.
     */
    private final static String LAYER2_IGNORED = "layer2.ignored";
    private final static String LAYER2_CONNECT = "layer2.allowconnect";
    private final static String MAPPING = "mapping";
    private final JLabel mappingHeading =
	createHeader(GUIResources.getText("label", "Mapping Behavior"));
    private final JLabel layer2Heading =
	createHeader(GUIResources.getText("label", "Layer 2"));
    private final JRadioButton mapAsRouter =
	new JRadioButton(GUIResources.getText
			 ("label",
			  "Determine network information for each port separately."));
    private final JRadioButton mapAsSwitch =
	new JRadioButton(GUIResources.getText
			 ("label",
			  "Propagate all network number information from one port to all ports."));
    private final JRadioButton mapAsEndSystem =
	new JRadioButton(GUIResources.getText
			 ("label",
			  "Do not propagate network information about the ports."));
    private final JCheckBox ignoreLayer2 =
	new JCheckBox(GUIResources.getText
		      ("button",
		       "Poll this address for Layer 2 information"),
		      false);
    private final JCheckBox connectLayer2 =
	new JCheckBox(GUIResources.getText
		      ("button",
		       "Allow Layer 2 connection"),
		      true);
    /**
     * Last value known to be on the server, keyed by the control that shows it: each checkbox maps
     * to a Boolean, and the button group maps to a mapping string, or null when the value is
     * unknown or mixed. applyChanges compares against these to skip unchanged settings.
     */
    private final Map<Object, Object> originalValues = new HashMap<Object, Object>();
    /**
     * One entry per added component, in the order the components are added; enableControls
     * rebuilds the layout's row constraints from this list.
     */
    private final List<MigLayoutRow> rowConstraints = new LinkedList<MigLayoutRow>();
    private final KaliEventListener layer2IgnoredListener = new Layer2IgnoredListener();
    private final KaliEventListener layer2ConnectListener = new Layer2ConnectListener();
    private final ConnectionPropertyListener allowedListener;
    private final ConnectionPropertyListener privsListener;
    private final ButtonGroup mapAsButtonGroup = new ButtonGroup();
    /**
     * supportsLayer2 controls whether the connect checkbox is shown; supportsLayer2Ignored
     * controls the poll checkbox and also needs protocol 1.4 or later.
     */
    private boolean supportsLayer2;
    private boolean supportsLayer2Ignored;
    private Object parentID;
    private Object deviceID;
    /**
     * False until refresh() has asked for the mapping on a live connection. refreshAttributes
     * clears it to force a full reload, and the update listeners ignore change events while it is
     * false.
     */
    private boolean initialized;
    /**
     * Count of setAttribute requests sent by applyChanges that have not been answered yet.
     */
    private int responses;

    public DeviceAdvancedPane(final IMConnection server,
			      final Object mID,
			      final Object vertexID) {
	super(server, mID, vertexID);
	// Each radio button's action command is its mapping string, so the group's selected model
	// yields the value to send to the server.
	mapAsRouter.setActionCommand(DeviceBehavior.Mapping.ROUTER.getMapping());
	mapAsButtonGroup.add(mapAsRouter);
	mapAsSwitch.setActionCommand(DeviceBehavior.Mapping.SWITCH.getMapping());
	mapAsButtonGroup.add(mapAsSwitch);
	mapAsEndSystem.setActionCommand(DeviceBehavior.Mapping.END_SYSTEM.getMapping());
	mapAsButtonGroup.add(mapAsEndSystem);
	// hidemode 3 makes hidden components take no space, so the rows hidden by enableControls leave
	// no empty gap.
	MigLayout layout =
	    new MigLayout("insets panel, fill, wrap 3, hidemode 3",
			  "",
			  "[]unrelated[]related[]related[]unrelated[]unrelated[]related[]push");
	setLayout(layout);
	setBorder(null);

	MigLayoutRow rowGapInfo = new MigLayoutRow("[fill]unrelated!");
	rowGapInfo.addComponent(mappingHeading);
	rowConstraints.add(rowGapInfo);
	add(mappingHeading, "alignX leading, growy 0, growx");

	rowGapInfo = new MigLayoutRow("[]related!");
	rowGapInfo.addComponent(mapAsRouter);
	rowConstraints.add(rowGapInfo);
	add(mapAsRouter,
	    "newline, gapbefore para, " +
	    "alignX leading, growy 0, sgx checkboxes");
	rowGapInfo = new MigLayoutRow("[]related!");
	rowGapInfo.addComponent(mapAsSwitch);
	rowConstraints.add(rowGapInfo);
	add(mapAsSwitch,
	    "newline, gapbefore para, " +
	    "alignX leading, growy 0, sgx checkboxes");
	rowGapInfo = new MigLayoutRow("[]paragraph");
	rowGapInfo.addComponent(mapAsEndSystem);
	rowConstraints.add(rowGapInfo);
	add(mapAsEndSystem,
	    "newline, gapbefore para, " +
	    "alignX leading, growy 0, sgx checkboxes");

	rowGapInfo = new MigLayoutRow("[fill]unrelated!");
	rowGapInfo.addComponent(layer2Heading);
	rowConstraints.add(rowGapInfo);
	add(layer2Heading, "newline, alignX leading, growy 0, growx");
	rowGapInfo = new MigLayoutRow("[]related!");
	rowGapInfo.addComponent(ignoreLayer2);
	rowConstraints.add(rowGapInfo);
	add(ignoreLayer2,
	    "newline, gapbefore para, " +
	    "alignX leading, growy 0, sgx checkboxes");
	rowGapInfo = new MigLayoutRow("[]push");
	rowGapInfo.addComponent(connectLayer2);
	rowConstraints.add(rowGapInfo);
	add(connectLayer2,
	    "newline, gapbefore para, " +
	    "alignX leading, growy 0, sgx checkboxes");
	layout.setRowConstraints(MigLayoutRow.getRowConstraintsAsString(rowConstraints, true));
	// Both listeners attach themselves to the connection in their constructors and call
	// refreshAttributes when privileges or the layer-2 preference change.
	allowedListener = new AllowedListener(this, server);
	privsListener = new PrivilegesListener(this, server);
    }

    public String getName() {
	return "advanced";
    }

    /**
     * Does nothing until the first refresh has run and the connection is up. Each changed, visible
     * setting becomes one asynchronous setAttribute call on the single target vertex.
     */
    public void applyChanges() {
	IMConnection connection = getConnection();
	if (initialized &&
	    connection != null &&
	    connection.isConnected()) {
	    StringBuilder xmlData = new StringBuilder(128);
	    // The vertex list is the target ID followed by a comma inside a vertices element, for
	    // example <vertices>42,</vertices> for target 42.
	    String vertexList =
		xmlData
		.append("<vertices>")
		.append(getTargetID())
		.append(',')
		.append("</vertices>")
		.toString();
	    boolean newIgnoredState = ignoreLayer2.isSelected();
	    boolean newConnectState = connectLayer2.isSelected();
	    // The checkbox reads "poll", but the attribute means "ignored", so the value sent is the
	    // inverse: a ticked box sends "false".
	    if (newIgnoredState !=
		Boolean.TRUE.equals(originalValues.get(ignoreLayer2)) &&
		ignoreLayer2.isVisible())
		{
		    responses++;
		    connection.setAttribute(getMapID(),
					    vertexList,
					    LAYER2_IGNORED,
					    Boolean.toString(!newIgnoredState),
					    new SetAttributeListener
					    (GUIResources.getText("errors",
								  "Layer 2 Settings Unchanged"),
					     GUIResources.getText("errors",
								  "Unable to change Layer 2 settings.")));
		}
	    if (newConnectState !=
		Boolean.TRUE.equals(originalValues.get(connectLayer2)) &&
		connectLayer2.isVisible()) {
		responses++;
		connection.setAttribute(getMapID(),
					vertexList,
					LAYER2_CONNECT,
					Boolean.toString(newConnectState),
					new SetAttributeListener
					(GUIResources.getText("errors",
							      "Layer 2 Settings Unchanged"),
					 GUIResources.getText("errors",
							      "Unable to change Layer 2 settings.")));
	    }
	    // Both checkbox baselines are updated even when nothing was sent, for example because the
	    // box is hidden, so a later apply compares against what the user last saw.
	    originalValues.put(ignoreLayer2, newIgnoredState);
	    originalValues.put(connectLayer2, newConnectState);
	    // The mapping is only sent when all three radio buttons are visible; enableControls hides
	    // them for collection entries.
	    if (mapAsRouter.isVisible() &&
		mapAsSwitch.isVisible() &&
		mapAsEndSystem.isVisible()) {
		ButtonModel selectedMapping = mapAsButtonGroup.getSelection();
		if (selectedMapping != null) {
		    Object oldMapping = originalValues.get(mapAsButtonGroup);
		    String newMapping = selectedMapping.getActionCommand();
		    // The reference check skips the case where both values are null. The null action
		    // command falls back to END_SYSTEM, and equals then decides whether a request is
		    // needed.
		    if (newMapping != oldMapping) {
			if (newMapping == null)
			    newMapping = DeviceBehavior.Mapping.END_SYSTEM.getMapping();
			if (!newMapping.equals(oldMapping)) {
			    responses++;
			    connection.setAttribute
				(getMapID(),
				 vertexList,
				 MAPPING,
				 CUtils.escapeXML(newMapping),
				 new SetAttributeListener
				 (GUIResources.getText
				  ("errors", "Set Network Propagation Behavior Failed"),
				  GUIResources.getText
				  ("errors", "Unable to change the network propagation for this device.")));
			    originalValues.put(mapAsButtonGroup, newMapping);
			}
		    }
		}
	    }
	}
    }

    /**
     * Blank parent or device IDs are stored as null, so enableControls treats a missing parent as
     * a non-collection entry.
     */
    public void refresh(final VertexInfo devinfo) {
	setTargetID(devinfo.getInfo("target"));
	String value = devinfo.getInfo("parent");
	if (value != null && value.length() == 0) value = null;
	parentID = value;
	value = devinfo.getInfo("deviceid");
	if (value != null && value.length() == 0) value = null;
	deviceID = value;
	refreshAttributes();
	enableControls();
    }

    /**
     * Layer 2 support needs three things: a connected user who is admin or holds priv.layer2, a
     * connection that reports Layer 2 as allowed, and, for the poll checkbox, protocol version 1.4
     * or later. When not connected, both flags end up false.
     */
    public void refresh() {
	IMConnection server = getConnection();
	final boolean layer2Authorized;
	if (server != null && server.isConnected()) {
	    UserStack users = server.getUsers();
	    layer2Authorized = users.isAdmin() || users.hasPrivilege("priv.layer2");
	} else
	    layer2Authorized = false;
	boolean newSupportsLayer2 =
	    server != null && server.isLayer2Allowed() && layer2Authorized;
	final boolean newSupportsLayer2Ignored;
	if (newSupportsLayer2 && server != null) {
	    Version protocolVersion = server.getProtocolVersion();
	    newSupportsLayer2Ignored =
		protocolVersion != null &&
		protocolVersion.compareTo("1.4") >= 0;
	} else
	    newSupportsLayer2Ignored = false;
	// Skips the reload when the refresh has already happened and neither support flag has changed.
	if (!initialized ||
	    newSupportsLayer2 != supportsLayer2 ||
	    newSupportsLayer2Ignored != supportsLayer2Ignored) {
	    supportsLayer2 = newSupportsLayer2;
	    supportsLayer2Ignored = newSupportsLayer2Ignored;
	    // Four update listeners are registered: connect and ignored, each matched once by VERTEX
	    // and once by DEVICE, all keyed on the target ID. dispose() removes the same four
	    // combinations.
	    if (!initialized && server != null) {
		Map<XMLName, Object> kaliAttributeMask =
		    new HashMap<XMLName, Object>(4);
		kaliAttributeMask.put
		    (XMLName.getInstance(KaliUpdate.ATTRIBUTE),
		     LAYER2_CONNECT);
		kaliAttributeMask.put
		    (XMLName.getInstance(KaliUpdate.VERTEX),
		     getTargetID());
		server.addKaliUpdateListener(getMapID(),
					     kaliAttributeMask,
					     layer2ConnectListener,
					     KaliUpdate.ATTRIBUTE_CHANGE);
		kaliAttributeMask =
		    new HashMap<XMLName, Object>(4);
		kaliAttributeMask.put
		    (XMLName.getInstance(KaliUpdate.ATTRIBUTE),
		     LAYER2_IGNORED);
		kaliAttributeMask.put
		    (XMLName.getInstance(KaliUpdate.VERTEX),
		     getTargetID());
		server.addKaliUpdateListener(getMapID(),
					     kaliAttributeMask,
					     layer2IgnoredListener,
					     KaliUpdate.ATTRIBUTE_CHANGE);
		kaliAttributeMask =
		    new HashMap<XMLName, Object>(4);
		kaliAttributeMask.put
		    (XMLName.getInstance(KaliUpdate.ATTRIBUTE),
		     LAYER2_CONNECT);
		kaliAttributeMask.put
		    (XMLName.getInstance(KaliUpdate.DEVICE),
		     getTargetID());
		server.addKaliUpdateListener(getMapID(),
					     kaliAttributeMask,
					     layer2ConnectListener,
					     KaliUpdate.ATTRIBUTE_CHANGE);
		kaliAttributeMask =
		    new HashMap<XMLName, Object>(4);
		kaliAttributeMask.put
		    (XMLName.getInstance(KaliUpdate.ATTRIBUTE),
		     LAYER2_IGNORED);
		kaliAttributeMask.put
		    (XMLName.getInstance(KaliUpdate.DEVICE),
		     getTargetID());
		server.addKaliUpdateListener(getMapID(),
					     kaliAttributeMask,
					     layer2IgnoredListener,
					     KaliUpdate.ATTRIBUTE_CHANGE);
	    }
	    // These requests only go out for the attributes the flags allow; the replies arrive later
	    // through the two Layer 2 listeners.
	    refreshConnectState();
	    refreshIgnoredState();
	    connectLayer2.setVisible(supportsLayer2);
	    ignoreLayer2.setVisible(supportsLayer2Ignored);
	}
	// The mapping request is what marks the pane as initialized. Without a connection this step is
	// skipped, so the next refresh() tries again.
	if (!initialized &&
	    server != null &&
	    server.isConnected()) {
	    server.getAttribute(getMapID(),
				Collections.singleton(getTargetID()),
				MAPPING,
				new MappingListener());
	    initialized = true;
	}
    }

    /**
     * The connection is fetched before super.dispose() runs, so the detaching below works on the
     * connection the pane held while live.
     */
    public void dispose() {
	IMConnection server = getConnection();
	super.dispose();
	allowedListener.detachFromConnection(server);
	privsListener.detachFromConnection(server);
	if (server != null) {
	    Map<XMLName, Object> kaliAttributeMask =
		new HashMap<XMLName, Object>(8);
	    kaliAttributeMask.put
		(XMLName.getInstance(KaliUpdate.ATTRIBUTE),
		 LAYER2_CONNECT);
	    kaliAttributeMask.put
		(XMLName.getInstance(KaliUpdate.VERTEX),
		 getTargetID());
	    server.removeKaliUpdateListener(getMapID(),
					    kaliAttributeMask,
					    layer2ConnectListener,
					    KaliUpdate.ATTRIBUTE_CHANGE);
	    // The same mask is reused: this put replaces the ATTRIBUTE entry and keeps the VERTEX
	    // entry, so it matches the ignored/vertex registration.
	    kaliAttributeMask.put
		(XMLName.getInstance(KaliUpdate.ATTRIBUTE),
		 LAYER2_IGNORED);
	    server.removeKaliUpdateListener(getMapID(),
					    kaliAttributeMask,
					    layer2IgnoredListener,
					    KaliUpdate.ATTRIBUTE_CHANGE);
	    // The mask is cleared so the VERTEX key does not linger next to DEVICE for the
	    // device-keyed pair.
	    kaliAttributeMask.clear();
	    kaliAttributeMask.put
		(XMLName.getInstance(KaliUpdate.ATTRIBUTE),
		 LAYER2_CONNECT);
	    kaliAttributeMask.put
		(XMLName.getInstance(KaliUpdate.DEVICE),
		 getTargetID());
	    server.removeKaliUpdateListener(getMapID(),
					    kaliAttributeMask,
					    layer2ConnectListener,
					    KaliUpdate.ATTRIBUTE_CHANGE);
	    kaliAttributeMask.put
		(XMLName.getInstance(KaliUpdate.ATTRIBUTE),
		 LAYER2_IGNORED);
	    server.removeKaliUpdateListener(getMapID(),
					    kaliAttributeMask,
					    layer2IgnoredListener,
					    KaliUpdate.ATTRIBUTE_CHANGE);
	}
    }

    /**
     * A non-zero value means applyChanges still has replies pending; SetAttributeListener counts
     * them down.
     */
    public int outstandingResponses() {
	return responses;
    }

    public void setEditable(final boolean editable) {
	super.setEditable(editable);
	enableControls();
    }

    /**
     * Clearing initialized makes refresh() re-register its listeners and re-request every value.
     */
    private void refreshAttributes() {
	initialized = false;
	refresh();
    }

    /**
     * Mapping controls are hidden when the parent ID equals the target or device ID, and shown
     * when there is no parent. For example, with parent "7" and target "7" they are hidden; with
     * parent "7", target "9" and device "3" they are shown.
     */
    private void enableControls() {
	final boolean editingNonCollection =
	    parentID == null ||
	    (!parentID.equals(getTargetID()) && !parentID.equals(deviceID));
	mappingHeading.setVisible(editingNonCollection);
	mapAsRouter.setVisible(editingNonCollection);
	mapAsRouter.setEnabled(isEditable());
	mapAsSwitch.setVisible(editingNonCollection);
	mapAsSwitch.setEnabled(isEditable());
	mapAsEndSystem.setVisible(editingNonCollection);
	mapAsEndSystem.setEnabled(isEditable());
	ignoreLayer2.setVisible(supportsLayer2Ignored);
	connectLayer2.setVisible(supportsLayer2);
	ignoreLayer2.setEnabled(isEditable());
	connectLayer2.setEnabled(isEditable());
	// The Layer 2 heading appears only when at least one of its checkboxes is visible.
	layer2Heading.setVisible(ignoreLayer2.isVisible() ||
				 connectLayer2.isVisible());
	// Row constraints are rebuilt after the visibility changes above.
	LayoutManager layout = getLayout();
	if (layout instanceof MigLayout) {
	    ((MigLayout)layout).setRowConstraints(MigLayoutRow.getRowConstraintsAsString(rowConstraints, true));
	}
    }

    /**
     * A null argument means the values were missing or disagreed, so the control is hidden instead
     * of showing a guess. The stored state is inverted, because "true" for ignored unticks the
     * poll box.
     */
    private void setLayer2Ignored(final String ignoredStateStr) {
	if (ignoredStateStr != null) {
	    ignoreLayer2.setSelected(!Boolean.valueOf(ignoredStateStr));
	    originalValues.put(ignoreLayer2, ignoreLayer2.isSelected());
	} else
	    ignoreLayer2.setVisible(false);
    }

    private void setLayer2Connect(final String connectStateStr) {
	if (connectStateStr != null) {
	    connectLayer2.setSelected(Boolean.valueOf(connectStateStr));
	    originalValues.put(connectLayer2, connectLayer2.isSelected());
	} else
	    connectLayer2.setVisible(false);
    }

    /**
     * Both refresh methods send a request only when the attribute is supported and the connection
     * is up; the reply goes to the matching Layer 2 listener.
     */
    private void refreshIgnoredState() {
	if (supportsLayer2Ignored) {
	    IMConnection server = getConnection();
	    if (server != null && server.isConnected()) {
		server.getAttribute(getMapID(),
				    Collections.singleton(getTargetID()),
				    LAYER2_IGNORED,
				    layer2IgnoredListener);
	    }
	}
    }

    private void refreshConnectState() {
	if (supportsLayer2) {
	    IMConnection server = getConnection();
	    if (server != null && server.isConnected()) {
		server.getAttribute(getMapID(),
				    Collections.singleton(getTargetID()),
				    LAYER2_CONNECT,
				    layer2ConnectListener);
	    }
	}
    }

    /**
     * Combines the mapping of every returned attribute value. If all non-null values agree, for
     * example "router" and "router", the button whose action command matches is selected. A
     * disagreement, such as "router" against "switch", leaves mappingValue null.
     */
    private class MappingListener implements KaliEventResponder {
	public void handleKaliResponse(final KaliResponse evt) {
	    String mappingValue = null;
	    if (evt.getResponseCode() == KaliResponse.OK) {
		Object value = evt.getValue();
		if (value instanceof Iterable) {
		    Iterator<?> itr = ((Iterable<?>)value).iterator();
		    boolean validMap = true;
		    while (itr.hasNext()) {
			Object attributeValue = itr.next();
			// After a mismatch, validMap stays false, so later values cannot bring a stale
			// agreement back.
			if (attributeValue != null && validMap) {
			    if (attributeValue instanceof AttributeValue)
				attributeValue = ((AttributeValue)attributeValue).getValue();
			    final String mapStr;
			    if (attributeValue != null)
				mapStr = attributeValue.toString();
			    else
				mapStr = "";
			    if (mappingValue == null)
				mappingValue = mapStr;
			    else if (!mappingValue.equals(mapStr)) {
				mappingValue = null;
				validMap = false;
			    }
			}
		    }

		    Enumeration<AbstractButton> mapAsButtons =
			mapAsButtonGroup.getElements();
		    while (mapAsButtons.hasMoreElements()) {
			AbstractButton button = mapAsButtons.nextElement();
			mapAsButtonGroup.setSelected
			    (button.getModel(),
			     mappingValue != null && mappingValue.equals(button.getActionCommand()));
		    }
		}
	    }
	    // Runs for every response code, so a failed request records null as the server value.
	    originalValues.put(mapAsButtonGroup, mappingValue);
	}
    }

    private class Layer2IgnoredListener implements KaliEventListener {
	/**
	 * Reduces the reply to one string: a single AttributeValue is used directly; several values
	 * are used only if they all match, and the loop stops at the first mismatch, leaving null.
	 */
	public void handleKaliResponse(final KaliResponse evt) {
	    if (evt.getResponseCode() == KaliResponse.OK) {
		Object value = evt.getValue();
		String valueStr = null;
		if (value instanceof Iterable) {
		    Iterator<?> itr = ((Iterable<?>)value).iterator();
		    while (itr.hasNext()) {
			Object attrValue = itr.next();
			if (attrValue instanceof AttributeValue) {
			    String attrValueStr =
				(String)((AttributeValue)attrValue).getValue();
			    if (valueStr == null)
				valueStr = attrValueStr;
			    else if (!valueStr.equals(attrValueStr)) {
				valueStr = null;
				break;
			    }
			}
		    }
		} else if (value instanceof AttributeValue)
		    valueStr = (String)((AttributeValue)value).getValue();
		setLayer2Ignored(valueStr);
	    }
	}

	/**
	 * A change event triggers a fresh getAttribute instead of reading the event, and only once
	 * initialized.
	 */
	public void handleKaliUpdate(final KaliUpdate evt) {
	    if (evt.getType() == KaliUpdate.ATTRIBUTE_CHANGE &&
		initialized)
		refreshIgnoredState();
	}
    }

    private class Layer2ConnectListener implements KaliEventListener {
	/**
	 * Same reduction as Layer2IgnoredListener, applied to the connect attribute and passed to
	 * setLayer2Connect.
	 */
	public void handleKaliResponse(final KaliResponse evt) {
	    if (evt.getResponseCode() == KaliResponse.OK) {
		Object value = evt.getValue();
		String valueStr = null;
		if (value instanceof Iterable) {
		    Iterator<?> itr = ((Iterable<?>)value).iterator();
		    while (itr.hasNext()) {
			Object attrValue = itr.next();
			if (attrValue instanceof AttributeValue) {
			    String attrValueStr =
				(String)((AttributeValue)attrValue).getValue();
			    if (valueStr == null)
				valueStr = attrValueStr;
			    else if (!valueStr.equals(attrValueStr)) {
				valueStr = null;
				break;
			    }
			}
		    }
		} else if (value instanceof AttributeValue)
		    valueStr = (String)((AttributeValue)value).getValue();
		setLayer2Connect(valueStr);
	    }
	}

	public void handleKaliUpdate(final KaliUpdate evt) {
	    if (evt.getType() == KaliUpdate.ATTRIBUTE_CHANGE &&
		initialized)
		refreshConnectState();
	}
    }

    /**
     * Ties a pane to one connection: it listens for the named property through
     * propertyChangeDelegate and for connection changes. Subclasses decide what to refresh when
     * the property changes.
     */
    private static abstract class ConnectionPropertyListener
	implements ConnectionListener,
		   PropertyChangeListener {
	protected final PropertyChangeListener propertyChangeDelegate =
	    new WeakPropertyChangeDelegate(this);
	protected final IMConnection connection;
	protected final DeviceAdvancedPane pane;
	protected final String property;

	/**
	 * The fields are assigned before attachToConnection runs, because the subclass overrides read
	 * property and the delegate.
	 */
	ConnectionPropertyListener(final String propName,
				   final DeviceAdvancedPane sp,
				   final IMConnection imc) {
	    property = propName;
	    pane = sp;
	    connection = imc;
	    attachToConnection(connection);
	}

	/**
	 * For its own connection it always detaches and re-attaches only while connected, so
	 * reconnecting does not add a second registration. Events from another connection just remove
	 * this listener there.
	 */
	public final void connectionChanged(final ConnectionChangeEvent event) {
	    if (event.getConnection() == connection) {
		detachFromConnection(connection);
		if (connection.isConnected())
		    attachToConnection(connection);
	    } else {
		IMConnection wrongConnection = event.getConnection();
		if (wrongConnection != null)
		    detachFromConnection(wrongConnection);
	    }
	}

	protected void attachToConnection(final IMConnection server) {
	    if (server != null) {
		server.addPropertyChangeListener(property,
						 propertyChangeDelegate);
		server.addConnectionListener(this);
	    }
	}

	protected void detachFromConnection(final IMConnection server) {
	    if (server != null) {
		server.removePropertyChangeListener(property,
						    propertyChangeDelegate);
		server.removeConnectionListener(this);
	    }
	}
    }

    /**
     * Watches the connection's UserStack rather than a connection property, so changes to the
     * user's privileges reload the pane.
     */
    private static class PrivilegesListener extends ConnectionPropertyListener {
	PrivilegesListener(final DeviceAdvancedPane sp,
			   final IMConnection imc) {
	    super("privs", sp, imc);
	}

	protected void attachToConnection(final IMConnection server) {
	    if (server != null) {
		server.addConnectionListener(this);
		UserStack users = server.getUsers();
		if (users != null)
		    users.addPropertyChangeListener(propertyChangeDelegate);
	    }
	}

	protected void detachFromConnection(final IMConnection server) {
	    if (server != null) {
		server.removeConnectionListener(this);
		UserStack users = server.getUsers();
		if (users != null) {
		    users.removePropertyChangeListener(propertyChangeDelegate);
		}
	    }
	}

	/**
	 * The user stack may report several properties; only "privs", matched case-insensitively,
	 * triggers a reload.
	 */
	public void propertyChange(final PropertyChangeEvent evt) {
	    if (property.equalsIgnoreCase(evt.getPropertyName())) {
		pane.refreshAttributes();
	    }
	}
    }

    /**
     * Registered for pref.layer2.allowed only, so every event it gets triggers a reload.
     */
    private static class AllowedListener extends ConnectionPropertyListener {
	private AllowedListener(final DeviceAdvancedPane sp,
				final IMConnection imc) {
	    super("pref.layer2.allowed", sp, imc);
	}

	public void propertyChange(final PropertyChangeEvent evt) {
	    pane.refreshAttributes();
	}
    }

    /**
     * Answers one applyChanges request: it decrements responses and shows an error dialog for
     * failure codes.
     */
    private class SetAttributeListener implements KaliEventResponder {
	private final String errorTitle;
	private final String errorStatus;

	private SetAttributeListener(final String errorTitle,
				     final String errorStatus) {
	    this.errorTitle = errorTitle;
	    this.errorStatus = errorStatus;
	}

	public void handleKaliResponse(final KaliResponse evt) {
	    responses--;
	    int error = evt.getResponseCode();
	    String title = null;
	    // Cases fall through on purpose. An unlisted code keeps errorTitle, SERVER_ERROR gets
	    // "Server Error", and the listed access codes get "Access Denied". Each of these ends at
	    // the dialog, while OK and UNIMPLEMENTED show nothing.
	    switch (error) {
	    default:
		title = errorTitle;
	    case KaliResponse.SERVER_ERROR:
		if (title == null) {
		    title = GUIResources.getText("errors", "Server Error");
		}
	    case KaliResponse.UNAUTHORIZED:
	    case KaliResponse.NOT_FOUND:
	    case KaliResponse.UNKNOWN_USER:
	    case KaliResponse.BAD_PARAMETER:
		{
		    if (title == null) {
			title = GUIResources.getText("errors", "Access Denied");
		    }
		    String status = errorStatus;
		    // The response value is passed as the dialog's detail string, and the dialog is shown
		    // later rather than from inside this callback.
		    OptionDialogFactory.showMessageDialogLater
			(SwingUtilities.windowForComponent(DeviceAdvancedPane.this),
			 status,
			 (String)evt.getValue(),
			 title,
			 JOptionPane.ERROR_MESSAGE);
		}
	    case KaliResponse.OK:
	    case KaliResponse.UNIMPLEMENTED:
		break;
	    }
	}
    }
}
