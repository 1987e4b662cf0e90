package com.dalteren.intermapper.prefs.map;

import com.dalteren.CUtils;
import com.dalteren.WeakPropertyChangeDelegate;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.IMMLPane;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.UserStack;
import com.dalteren.intermapper.action.EditServerSettingsAction;
import com.dalteren.intermapper.graph.graph2d.edit.Layer2ConnectEdit;
import com.dalteren.intermapper.net.ConnectionChangeEvent;
import com.dalteren.intermapper.net.ConnectionListener;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.text.IMDocument;
import com.dalteren.kali.AttributeValue;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.util.Layer2Utils;
import com.dalteren.util.Version;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
	Lets users control the Layer 2 mapping settings of a map.
*/
public final class SwitchesPane
extends AbstractMapSettingsPane
implements PropertyChangeListener, ActionListener, HyperlinkListener
{
	/** Internal message saying that the ability to use Layer 2 mapping was explicitly disallowed by the server. */
	public static final String DISALLOWED_WARNING =
		GUIResources.getText("errors",
			"The ability to perform Layer 2 mapping is not allowed " +
			"by the InterMapper Administrator.  " +
			"You can control the discovery process via the " +
			"\\U2=#SRVR\\Server Settings\\!U0\\.");

	/** Internal message saying that the ability to use Layer 2 mapping was not possible because this server is too old. */
	public static final String UNSUPPORTED_WARNING =
		GUIResources.getText("errors",
			"The ability to perform Layer 2 mapping is not supported" +
			" in this version of InterMapper.");

	/** Internal message saying that a non-admin user is not allowed to use the Layer 2 mapping features. */
	public static final String UNAUTHORIZED_WARNING =
		GUIResources.getText("errors", "You are not authorized to access Layer 2 mapping features.");

	/** Internal message saying that the Layer 2 feature was not installed. */
	public static final String NOT_INSTALLED_STATUS = GUIResources.getText("errors",
		"The Layer 2 feature is not installed on this server.");

	/** Internal message explaining the reason the Layer 2 feature is not installed. */
	public static final String NOT_INSTALLED_REASON = GUIResources.getText("errors",
		"The Layer 2 feature is a separate install for Linux, Solaris and FreeBSD. "
		+ "To use Layer 2, you must install a compatible version of InterMapper DataCenter "
		+ "on the machine running InterMapper.");

	/** Property name to turn on or off Layer 2 scans. */
	public static final String SWITCHES_ENABLED_PROPERTY = "layer2.enabled";

	/** Property name controlling whether the map is changed automatically to show Layer 2 connections. */
	public static final String SWITCHES_AUTO_CONNECT_PROPERTY = "layer2.connect";

	/** Property name to control how things are shown when a Layer 2 connection is made. */
	private static final String SWITCHES_OPTIONS_PROPERTY = "layer2.options";

	/** Option to show interfaces when a connection is made. */
	private static final String SHOW_CONNECTED_OPTION = "show_connected";

	/** Setting that hides leaf interfaces and/or hosts. */
	private static final String HIDE_LEAVES_OPTION = "hide_leaves";

	/** Setting that hides only leaf interfaces and hosts that are down. */
	private static final String HIDE_DOWN_LEAVES_OPTION = "hide_down_leaves";

	/** Setting that hides interfaces flagged as <i>propVirtual</i>. */
	private static final String HIDE_PROPVIRTUAL_OPTION = "hide_propvirtual";

	private static final String WARNING_TEXT_PREF = "pref.layer2.warning";

	private static final String DATABASE_TIMESTAMP_PREF = "pref.layer2.timestamp";

	private static final String SUPPORTED_INSTRUCTIONS = GUIResources.getText("label",
		"You can enable Layer 2 features for any map. Use the Layer 2 pane " +
		"of the " +
		"\\U2=#SRVR\\Server Settings\\!U0\\ window to control the Layer 2 Scan process.");

	/** The auto-layout text, without any server-issued warning. */
	private static final String AUTO_LAYOUT_TEXT = GUIResources.getText("label",
		"\\G\\You can use Layer 2 to arrange the connections on a map visually " +
		"to reflect the most recent network topology. " +
		"  \\B\\This feature is experimental; " +
		"it may cause significant changes to your map.\\!B\\  " +
		"When you choose \\B\\Automatically change the map to show Layer 2 connections\\!B\\, " +
		"Intermapper automatically creates a backup of the map.  " +
		"To revert to the previous version, choose \\B\\Restore...\\!B\\ from the file menu.");

	private static final String CUSTOMIZE_INSTRUCTIONS = GUIResources.getText("label",
		"You can customize the appearance of your map when the Layer 2 " +
		"connections are refreshed to show more or fewer details.");

	/** Minimum protocol version that supports this information. */
	private static final Version SUPPORTED_PROTOCOL_VERSION = new Version("1.3");

	private final IMMLPane instructions = new IMMLPane(true);
	private final IMMLPane warningText = new IMMLPane(true);
	private final LabelPane customizeInstructions = new LabelPane(CUSTOMIZE_INSTRUCTIONS);
	private final JCheckBox enabledSwitches = new JCheckBox(
		GUIResources.getText("button", "Enable Layer 2 scan for this map"));
	private final JCheckBox enabledAutoConnect = new JCheckBox(
		GUIResources.getText("button", "Automatically change this map to show Layer 2 connections"), true);
	private final JCheckBox showInterfacesOnConnection = new JCheckBox(
		GUIResources.getText("button", "Show interfaces when a connection is made"), true);
	private final JCheckBox hideUnconnectedInterfaces = new JCheckBox(
		GUIResources.getText("button", "Hide interfaces that have nothing connected"), true);
	private final JCheckBox hidePropVirtualInterfaces = new JCheckBox(
		GUIResources.getText("button", "Hide propVirtual interfaces"), true);
	private final JLabel lastUpdatedLabel = new JLabel(GUIResources.getText("label", "Use data from:"));
	private final JButton changeNowButton = new JButton(GUIResources.getText("button", "Change Now"));
	private final JButton okButton = new JButton(GUIResources.getText("button", "OK"));
	private final JTextPane databaseTimestamp = new JTextPane();
	/**
	 * Options read from the server that this pane does not handle are kept here so they are saved
	 * again.
	 */
	private final List<String> unusedOptions = new LinkedList<String>();
	private final ConnectionPropertyListener allowedListener;
	private final ConnectionPropertyListener timestampListener;
	private final ConnectionPropertyListener privsListener;

	/**
	 * Each starting value matches the initial selection of its checkbox.
	 */
	private boolean originalEnabledState = false;
	private boolean originalAutoConnectState = true;
	private boolean originalshowInterfacesState = true;
	private boolean originalHideUnconnectedState = true;
	private boolean originalHidePropVirtualState = true;
	private boolean initialized;

	/**
		Constructs the Switches pane settings for the indicated map.
		@param	m	a map instance.
	*/
	public SwitchesPane(Map m)
	{
		// Without a map there is no server either.
		this(m, m != null ? m.getServer() : null);
	}

	/**
		Constructs the SwitchesPane for the indicated map on the specified server.

		@param	m	a map instance, or <code>null</code>.
		@param	server the server to listen to, or <code>null</code> to use the map's server.
	*/
	public SwitchesPane(Map m, IMConnection server)
	{
		super(m);

		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		instructions.setText(SUPPORTED_INSTRUCTIONS);
		instructions.wrapToWidth(400);
		instructions.setBackground(null);
		instructions.setOpaque(false);
		add(instructions);

		add(Box.createRigidArea(new Dimension(0, 6)));
		Container row = new Box(BoxLayout.LINE_AXIS);
			enabledSwitches.setToolTipText(GUIResources.getText("tooltip", "Select to turn on Layer 2 scan for this map"));
			row.add(enabledSwitches);
			row.add(Box.createHorizontalGlue());
		add(row);
		add(Box.createRigidArea(new Dimension(0, 8)));

		// Get the indent level from a checkbox
		final JCheckBox emptyCheckBox = new JCheckBox();
		// A checkbox's preferred width is used as one indent level, so indented rows line up with
		// the checkbox text.
		final int indent = emptyCheckBox.getPreferredSize().width;

		// Add a last-ditch warning.
		warningText.setBorder(BorderFactory.createEmptyBorder(0, indent, 0, 4));
		warningText.setBackground(null);
		warningText.setOpaque(false);
		add(warningText);

		// Note what the width of the top row is
		int rowWidth = row.getPreferredSize().width;
		final Dimension indentDim = new Dimension(indent, 0);
		final Dimension emptyDim = new Dimension(0, 0);

		add(Box.createRigidArea(new Dimension(0, 4)));
		row = new Box(BoxLayout.LINE_AXIS);
			// Indent to the level of the first checkbox's text
			row.add(new Box.Filler(emptyDim, indentDim, indentDim));

			enabledAutoConnect.setToolTipText(GUIResources.getText("tooltip", "Select to allow automatic changes to map"));
			row.add(enabledAutoConnect);

			row.add(Box.createHorizontalGlue());
		add(row);
		rowWidth = Math.max(rowWidth, row.getPreferredSize().width);
		add(Box.createRigidArea(new Dimension(0, 8)));

		// This block occupies two columns.
		//	Col 1: customizeInstructions/showInterfacesOnConnection/hideUnconnectedInterfaces/hidePropVirtualInterfaces
		//	Col 2: changeNowButton/lastUpdatedLabel/databaseTimestamp
		row = new Box(BoxLayout.LINE_AXIS);
		JPanel column = new CGenericPanel(null);
			column.setLayout(new BoxLayout(column, BoxLayout.PAGE_AXIS));
			// Two indent levels place this column one level under the auto-connect checkbox.
			column.setBorder(BorderFactory.createEmptyBorder(0, indent*2, 0, 0));
			column.setBackground(null);
			column.setOpaque(false);

			customizeInstructions.setAlignmentX(0.0f);
			column.add(customizeInstructions);
			column.add(Box.createRigidArea(new Dimension(0, 4)));

			showInterfacesOnConnection.setAlignmentX(0.0f);
			showInterfacesOnConnection.setToolTipText(GUIResources.getText("tooltip", "Select to enable, clear to disable"));
			column.add(showInterfacesOnConnection);
			rowWidth = Math.max(rowWidth, showInterfacesOnConnection.getPreferredSize().width);

			hideUnconnectedInterfaces.setAlignmentX(0.0f);
			hideUnconnectedInterfaces.setToolTipText(GUIResources.getText("tooltip", "Select to enable, clear to disable"));
			column.add(hideUnconnectedInterfaces);
			rowWidth = Math.max(rowWidth, hideUnconnectedInterfaces.getPreferredSize().width);

			hidePropVirtualInterfaces.setAlignmentX(0.0f);
			hidePropVirtualInterfaces.setToolTipText(GUIResources.getText("tooltip", "Select to enable, clear to disable"));
			column.add(hidePropVirtualInterfaces);

			column.add(Box.createVerticalGlue());
			rowWidth = Math.max(rowWidth, hidePropVirtualInterfaces.getPreferredSize().width);
		row.add(column);

		row.add(Box.createRigidArea(new Dimension(4, 0)));

		column = new CGenericPanel(null);
			column.setLayout(new BoxLayout(column, BoxLayout.PAGE_AXIS));
			column.setBackground(null);
			column.setOpaque(false);

			changeNowButton.setAlignmentX(0.5f);
			changeNowButton.setToolTipText(GUIResources.getText("tooltip", "Arrange map connections now"));
			column.add(changeNowButton);

			lastUpdatedLabel.setLabelFor(databaseTimestamp);
			lastUpdatedLabel.setAlignmentX(0.5f);
			column.add(lastUpdatedLabel);

			databaseTimestamp.setBackground(UIManager.getColor("Label.background"));
			databaseTimestamp.setForeground(UIManager.getColor("Label.foreground"));
			databaseTimestamp.setDisabledTextColor(UIManager.getColor("Label.foreground"));
			databaseTimestamp.setOpaque(false);
			databaseTimestamp.setEditable(false);
			databaseTimestamp.setCursor(null);
			databaseTimestamp.setBorder(null);
			databaseTimestamp.setAlignmentX(0.5f);
			// Don't let the column expand wider than this (to let the text get centered).
			final int maxColumnWidth = column.getMaximumSize().width;
			column.add(databaseTimestamp);

			column.add(Box.createVerticalGlue());
			// The width captured before the timestamp pane was added is reapplied. Extra row width
			// then goes to the row, not this column, keeping its items centered.
			column.setMaximumSize(new Dimension(maxColumnWidth, column.getMaximumSize().height));
		row.add(column);
		add(row);

		final Dimension minIndentDim = new Dimension(8, 0);
		final Dimension indent32Dim = new Dimension(32, 0);
		add(Box.createRigidArea(new Dimension(0, 16)));
		row = new Box(BoxLayout.LINE_AXIS);
			row.setBackground(null);
			// This filler pushes the OK button to the right edge of the widest checkbox row. It
			// can grow by at most twice the button width.
			row.add(new Box.Filler(emptyDim, new Dimension(rowWidth, 0),
				new Dimension(rowWidth+okButton.getPreferredSize().width*2, 0)));
			row.add(okButton);
			// This filler keeps at least 8 pixels after the button, prefers 32, and can grow
			// without bound.
			row.add(new Box.Filler(minIndentDim, indent32Dim, new Dimension(Short.MAX_VALUE, 0)));
		add(row);

		add(Box.createVerticalGlue());

		add(Box.createVerticalGlue());	// To keep the instructions from spreading out.

		// dispose removes the same two property names.
		if (map != null)
		{
			map.addPropertyChangeListener("editor", this);
			map.addPropertyChangeListener("switchesEnabled", this);
		}

		// The enable checkbox is usable only while the map is being edited.
		enabledSwitches.setEnabled(map != null && map.isEditing());

		checkEnabled();

		// The OK button stays hidden until an action listener is added.
		okButton.getParent().setVisible(false);
		okButton.setVisible(false);

		// Only these three controls reach actionPerformed; Change Now is told apart there, and the
		// others just refresh enabled states.
		enabledSwitches.addActionListener(this);
		hideUnconnectedInterfaces.addActionListener(this);
		changeNowButton.addActionListener(this);

		Font f = customizeInstructions.getFont();
		if (f != null)
			customizeInstructions.setFont(f.deriveFont(f.getSize2D()-1));

		// Set up a reasonable default warning text.
		setWarningText(null);

		final StyledDocument timestampDoc = databaseTimestamp.getStyledDocument();
		final MutableAttributeSet style = new SimpleAttributeSet();
		StyleConstants.setAlignment(style, StyleConstants.ALIGN_CENTER);
		StyleConstants.setItalic(style, true);
		f = enabledSwitches.getFont();
		if (f != null)
		{
			f = f.deriveFont(f.getSize2D()-1);
			enabledAutoConnect.setFont(f);
			showInterfacesOnConnection.setFont(f);
			hideUnconnectedInterfaces.setFont(f);
			hidePropVirtualInterfaces.setFont(f);

			f = f.deriveFont(Font.ITALIC);
			lastUpdatedLabel.setFont(f);

			StyleConstants.setFontFamily(style, f.getFamily());
			StyleConstants.setFontSize(style, f.getSize());
		}
		// Replacing the paragraph attributes at offset 0 applies the centered italic style to the
		// still-empty document, whether or not a font was found.
		timestampDoc.setParagraphAttributes(0, 0, style, true);
		f = okButton.getFont();
		if (f != null)
		{
			f = f.deriveFont(f.getSize2D()-1);
			changeNowButton.setFont(f);
		}

		// An explicitly given server takes precedence over the map's server.
		final IMConnection connection;
		if (server != null)
			connection = server;
		else if (map != null)
			connection = map.getServer();
		else
			connection = null;
		// Each listener attaches to the connection in its own constructor.
		allowedListener = new AllowedListener(this, connection);
		timestampListener = new TimestampListener(this, connection);
		privsListener = new PrivilegesListener(this, connection);
	}

	public void refresh()
	{
		// Only the first call queries the server; later calls do nothing, even when the first ran
		// with no map.
		if (!initialized)
		{
			final IMConnection connection;
			if (map != null)
				connection = map.getServer();
			else
				connection = null;

			final boolean supported = isSwitchesProtocolSupported(connection);
			// allowed is forced false when the protocol is too old, while installed is reported
			// independently.
			setSupported(supported,
				supported && connection != null && connection.isLayer2Allowed(),
				connection != null && connection.isLayer2Installed());
			// The old timestamp is cleared before a new one is requested.
			databaseTimestamp.setText(null);
			if (supported)
				refresh(connection);
		}

		initialized = true;
	}

	public String getName()
	{
		return "switches";
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		instructions.setEnabled(enabled);
	}

	public void dispose()
	{
		if (map != null)
		{
			map.removePropertyChangeListener("editor", this);
			map.removePropertyChangeListener("switchesEnabled", this);

			final IMConnection server = map.getServer();
			allowedListener.detachFromConnection(server);
			timestampListener.detachFromConnection(server);
			privsListener.detachFromConnection(server);
		}
	}

	/**
		Applies the settings in this pane to the map on the server.
	*/
	public void applyChanges()
	{
		// Nothing is sent for a pane never shown (refresh() never ran), for a map that is not being
		// edited, or while disconnected; the original states are left as they were.
		if (initialized && map != null && map.isEditing())
		{
			final IMConnection connection = map.getServer();
			if (connection != null && connection.isConnected())
			{
				final boolean nowEnabled = enabledSwitches.isSelected();
				final boolean nowAutoConnect = enabledAutoConnect.isSelected();
				// Both attributes are sent together if either one differs, and only while the
				// checkbox is usable.
				if (enabledSwitches.isEnabled() && enabledSwitches.isVisible() &&
				    (nowEnabled != originalEnabledState || nowAutoConnect != originalAutoConnectState))
					setSwitchesEnabled(map, connection, nowEnabled, nowAutoConnect);

				// Send the options only if one of them changed.
				if ((showInterfacesOnConnection.isVisible() &&
				        showInterfacesOnConnection.isSelected() != originalshowInterfacesState) ||
				    (hidePropVirtualInterfaces.isVisible() &&
				        hidePropVirtualInterfaces.isSelected() != originalHidePropVirtualState) ||
				    (hideUnconnectedInterfaces.isVisible() &&
				        hideUnconnectedInterfaces.isSelected() != originalHideUnconnectedState))
				{
					// Yes, this is a rather unstructured approach to saving information.
					// If more settings get made into options, this should be redesigned.
					final StringBuilder options = new StringBuilder(256);
					// Each chosen option is followed by a comma, then any unrecognised options
					// read from the server. For example, "show_connected,hide_leaves,". Java's
					// split drops the trailing empty field when this is read back.
					if (showInterfacesOnConnection.isVisible() && showInterfacesOnConnection.isSelected())
						options.append(SHOW_CONNECTED_OPTION).append(',');
					if (hidePropVirtualInterfaces.isVisible() && hidePropVirtualInterfaces.isSelected())
						options.append(HIDE_PROPVIRTUAL_OPTION).append(',');
					if (hideUnconnectedInterfaces.isVisible() && hideUnconnectedInterfaces.isSelected())
						options.append(HIDE_LEAVES_OPTION).append(',');
					for (String s : unusedOptions)
						options.append(s).append(',');
					connection.setAttribute(map, null, SWITCHES_OPTIONS_PROPERTY, options.toString(),
						new SetAttributeListener(map));
				}
			}
		}
	}

	/**
		If something else causes us to cancel the changes,
		then this method is called to clean up any work done by
		the Layer 2 panel.
	*/
	public void cancelChanges()
	{
		// Restore the original selections and invert the originals so applyChanges sends them.
		enabledSwitches.setSelected(originalEnabledState);
		enabledAutoConnect.setSelected(originalAutoConnectState);
		showInterfacesOnConnection.setSelected(originalshowInterfacesState);
		hidePropVirtualInterfaces.setSelected(originalHidePropVirtualState);
		hideUnconnectedInterfaces.setSelected(originalHideUnconnectedState);
		// Inverting every original state makes each "changed" test in applyChanges come out true,
		// so all the restored values are sent. For example, an original false with the box now
		// false compares against true and counts as changed.
		originalEnabledState = !originalEnabledState;
		originalAutoConnectState = !originalAutoConnectState;
		originalshowInterfacesState = !originalshowInterfacesState;
		originalHidePropVirtualState = !originalHidePropVirtualState;
		originalHideUnconnectedState = !originalHideUnconnectedState;

		// This will officially set the state.
		applyChanges();

		// Put the original states back.
		originalEnabledState = !originalEnabledState;
		originalAutoConnectState = !originalAutoConnectState;
		originalshowInterfacesState = !originalshowInterfacesState;
		originalHidePropVirtualState = !originalHidePropVirtualState;
		originalHideUnconnectedState = !originalHideUnconnectedState;
	}

	/**
		Applies the changes and rearranges the map when "Change Now" is clicked;
		otherwise updates the dependent controls.
	*/
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == changeNowButton)
		{
			applyChanges();
			// map is non-null here: the button is enabled only when enabledSwitches is, which
			// requires a map. Applying first lets the server have the current settings before the
			// edit fires.
			map.fireEdit(new Layer2ConnectEdit(map));
		}
		// Keep the other items up to date when appropriate.
		else
			checkEnabled();
	}

	/**
		Changes the cursor over links, and opens the Layer 2 pane of the
		server settings when a link is activated.
	*/
	public void hyperlinkUpdate(HyperlinkEvent e)
	{
		final HyperlinkEvent.EventType type = e.getEventType();
		final Component message = (Component)e.getSource();
		// ENTERED and EXITED only change the cursor; any other event type opens the server
		// settings. This listener is attached only for admins with Layer 2 authorization.
		if (type == HyperlinkEvent.EventType.ENTERED)
			message.setCursor(GraphicsUtilities.LINK_CURSOR);
		else if (type == HyperlinkEvent.EventType.EXITED)
			message.setCursor(null);
		else
			EditServerSettingsAction.editServerSettings(map.getWindowAncestor(), map.getServer(), "Layer 2");
	}

	/** Responds to map property changes. */
	public void propertyChange(PropertyChangeEvent e)
	{
		// The editing state is rechecked on every map property change, not just "editor".
		enabledSwitches.setEnabled(map != null && map.isEditing());

		// Layer 2 turned on by someone other than this editor or server?
		if ("switchesEnabled".equalsIgnoreCase(e.getPropertyName()))
			enabledSwitches.setSelected(Boolean.TRUE.equals(e.getNewValue()));

		checkEnabled();
	}

	/**
		Adds a listener to the "OK" button and shows the button.
	*/
	public void addActionListener(ActionListener l)
	{
		if (l != null)
		{
			okButton.addActionListener(l);
			okButton.setVisible(true);
			okButton.getParent().setVisible(true);
		}
	}

	/** Removes an action listener. */
	public void removeActionListener(ActionListener l)
	{
		okButton.removeActionListener(l);
		// Hide the button when no listeners remain.
		okButton.setVisible(okButton.getActionListeners().length > 0);
		okButton.getParent().setVisible(okButton.isVisible());
	}

	/**
		Sets the warning text.
		@param	warning		text to append, or <code>null</code> for nothing.
	*/
	private void setWarningText(String warning)
	{
		final StringBuilder txt = new StringBuilder(AUTO_LAYOUT_TEXT.length() + 4 +
			(warning != null ? warning.length() : 0));
		txt.append(AUTO_LAYOUT_TEXT);
		// Make the warning text smaller
		IMDocument.adjustFontSize(txt, 2, customizeInstructions.getFont());
		if (warning != null)
			txt.append(warning);
		warningText.setText(txt.toString());
	}

	/**
		Sets the pane to show if it is supportable on this server or not.

		@param	supported		<code>true</code> if the server's protocol supports the feature.
		@param	allowed			<code>true</code> if the administrator allows the feature.
		@param	installed		<code>true</code> if the feature is installed on the server.
	*/
	private void setSupported(boolean supported, boolean allowed, boolean installed)
	{
		final String instructionText;
		boolean isAdmin = false;
		// Official permissions.
		boolean layer2Authorized = false;
		if (map != null && map.isEditable())
		{
			final IMConnection server = map.getServer();
			if (server != null && server.isConnected())
			{
				final UserStack users = server.getUsers();
				isAdmin = users.isAdmin();
				// Admins, or users with the Layer 2 privilege.
				layer2Authorized = users.isAdmin() || users.hasPrivilege("priv.layer2");
			}
		}

		// The order sets precedence: lack of authorization wins over every server state, and
		// allowed wins over not installed.
		if (!layer2Authorized)
			instructionText = UNAUTHORIZED_WARNING;
		else if (allowed)
			instructionText = SUPPORTED_INSTRUCTIONS;
		else if (supported && !installed)
			instructionText = NOT_INSTALLED_STATUS + "\n\n" + NOT_INSTALLED_REASON;
		else if (supported)
			instructionText = DISALLOWED_WARNING;
		else
			instructionText = UNSUPPORTED_WARNING;

		// Removing first keeps repeated setSupported calls from registering this listener more
		// than once.
		instructions.removeHyperlinkListener(this);
		if (isAdmin && layer2Authorized)
			instructions.addHyperlinkListener(this);
		instructions.setText(IMDocument.applyFont(instructionText, (new JLabel()).getFont()));
		// A height under 20 is taken to mean not laid out yet, so the pane is given a size wrapped
		// at 300.
		if (instructions.getHeight() < 20)
			instructions.setSize(instructions.wrapToWidth(300));
		// Visibility of this checkbox is what checkEnabled reads as "supported" for all dependent
		// controls.
		enabledSwitches.setVisible(layer2Authorized && supported && installed);
		enabledSwitches.setEnabled(layer2Authorized && allowed && map != null && map.isEditing());
		checkEnabled();
	}

	/**
		Requests the Layer 2 settings of the map from the map's server.

		@param	server		unused; the map's server is queried.
	*/
	private void refresh(IMConnection server)
	{
		final IMConnection connection = map != null ? map.getServer() : null;
		// While disconnected nothing is requested and the controls keep their current values.
		if (connection != null && connection.isConnected())
		{
			connection.getAttribute(map, null, SWITCHES_ENABLED_PROPERTY, new EnabledPropertyListener());
			connection.getAttribute(map, null, SWITCHES_AUTO_CONNECT_PROPERTY, new AutoConnectPropertyListener());
			connection.getAttribute(map, null, SWITCHES_OPTIONS_PROPERTY, new SwitchesOptionPropertyListener());
			connection.getProperty(WARNING_TEXT_PREF, new WarningTextListener(), true);
			// A synthetic change event makes timestampListener fetch the timestamp pref now,
			// rather than waiting for a server change.
			timestampListener.propertyChange(new PropertyChangeEvent(
				connection, DATABASE_TIMESTAMP_PREF, null, ""));
		}
	}

	/**
		Updates the dependent check boxes, enabling or disabling them,
		as necessary.
	 */
	private void checkEnabled()
	{
		// Dependents are shown when the enable checkbox is visible, and usable only when it is
		// both enabled and selected.
		final boolean supported = enabledSwitches.isVisible();
		final boolean enabled = enabledSwitches.isEnabled() && enabledSwitches.isSelected();
		enabledAutoConnect.setVisible(supported);
		enabledAutoConnect.setEnabled(enabled);
		showInterfacesOnConnection.setVisible(supported);
		showInterfacesOnConnection.setEnabled(enabled);
		hideUnconnectedInterfaces.setVisible(supported);
		hideUnconnectedInterfaces.setEnabled(enabled);
		hidePropVirtualInterfaces.setVisible(supported);
		hidePropVirtualInterfaces.setEnabled(enabled);
		lastUpdatedLabel.setVisible(supported);
		databaseTimestamp.setVisible(supported);
		changeNowButton.setVisible(supported);
		changeNowButton.setEnabled(enabled);
		okButton.setEnabled(enabled);
		warningText.setVisible(supported);
		customizeInstructions.setVisible(supported);
	}

	/**
		Returns <code>true</code> if Layer 2 is supported on <i>server</i>
		and allowed by the administrator.
	*/
	public static boolean isSwitchesAllowed(IMConnection server)
	{
		// isSwitchesSupported is false for null, so server is non-null when isLayer2Allowed is
		// called.
		return isSwitchesSupported(server) && server.isLayer2Allowed();
	}

	/**
		Returns <code>true</code> if Layer 2 is installed on this server and the
		server version is new enough to inspect the status.
	*/
	public static boolean isSwitchesSupported(IMConnection server)
	{
		return server != null && server.isLayer2Installed() && isSwitchesProtocolSupported(server);
	}

	/**
		Returns <code>true</code> if <code>server</code> is connected and uses a modern enough
		protocol to support the inquiry about whether switches are enabled.

        @param  server  to check on.
        @return <code>true</code> if enough functionality to query switch-related preferences.
	*/
	public static boolean isSwitchesProtocolSupported(IMConnection server)
	{
		boolean supported = false;
		if (server != null && server.isConnected())
		{
			final Version protocolVersion = server.getProtocolVersion();
			// A null protocol version counts as unsupported. For example, "1.2" gives false and
			// "1.3" gives true.
			supported = protocolVersion != null && protocolVersion.compareTo(SUPPORTED_PROTOCOL_VERSION) >= 0;
		}
		return supported;
	}

	/**
		Asks the server to alter the switch database enabled state.

		@param	map		an editable map; nothing is done if <code>null</code>.
		@param	connection	a server.
		@param	useLayer2	<code>true</code> to enable Layer 2, <code>false</code> to disable.
		@param	autoConnect	<code>true</code> to change the map automatically to show Layer 2 connections.
	*/
	static public void setSwitchesEnabled(Map map, IMConnection connection,
		boolean useLayer2, boolean autoConnect)
	{
		if (connection != null && connection.isConnected() && map != null)
		{
			// Two separate requests, each with its own result listener, so each failure can show
			// its own dialog.
			connection.setAttribute(map, null, SWITCHES_ENABLED_PROPERTY,
				String.valueOf(useLayer2), new SetAttributeListener(map));
			connection.setAttribute(map, null, SWITCHES_AUTO_CONNECT_PROPERTY,
				String.valueOf(autoConnect), new SetAttributeListener(map));
		}
	}

	/**
		Listens to see if the enabled property was set by inquiry.
	*/
	private class EnabledPropertyListener implements KaliEventResponder
	{
		public void handleKaliResponse(KaliResponse evt)
		{
			final int responseCode = evt.getResponseCode();
			if (responseCode == KaliResponse.OK)
			{
				Object value = evt.getValue();
				// Only a single-element list is unwrapped. An empty or longer list becomes null,
				// which reads as false here.
				if (value instanceof List)
				{
					final List<?> valueList = (List<?>)value;
					if (valueList.size() == 1)
						value = valueList.get(0);
					else
						value = null;
				}
				if (value instanceof AttributeValue)
					value = ((AttributeValue)value).getValue();
				originalEnabledState = value != null && Boolean.valueOf(value.toString());
				enabledSwitches.setSelected(originalEnabledState);
				checkEnabled();
			}
			else
			{
				KaliDebug.handleError(evt);
				// A failed inquiry hides the enable checkbox through setSupported. An authorized
				// user then sees UNSUPPORTED_WARNING.
				setSupported(false, false, true);
			}
		}
	}

	/**
		Listens to see if the autoConnect property was set by inquiry.
	*/
	private class AutoConnectPropertyListener implements KaliEventResponder
	{
		public void handleKaliResponse(KaliResponse evt)
		{
			final int responseCode = evt.getResponseCode();
			if (responseCode == KaliResponse.OK)
			{
				Object value = evt.getValue();
				if (value instanceof List)
				{
					final List<?> valueList = (List<?>)value;
					if (valueList.size() == 1)
						value = valueList.get(0);
					else
						value = null;
				}
				if (value instanceof AttributeValue)
					value = ((AttributeValue)value).getValue();
				// Unlike the enabled flag, a missing value reads as true, matching the checkbox
				// default.
				originalAutoConnectState = value == null || Boolean.valueOf(value.toString());
				enabledAutoConnect.setSelected(originalAutoConnectState);
			}
			else
			{
				enabledAutoConnect.setVisible(false);
			}
		}
	}

	/**
		Listens for the Layer 2 options of the map.
	*/
	private class SwitchesOptionPropertyListener implements KaliEventResponder
	{
		public void handleKaliResponse(KaliResponse evt)
		{
			// Cleared on every response, including failures, so repeated responses do not
			// accumulate stale options.
			unusedOptions.clear();
			final int responseCode = evt.getResponseCode();
			if (responseCode == KaliResponse.OK)
			{
				Object value = evt.getValue();
				if (value instanceof List)
				{
					final List<?> valueList = (List<?>)value;
					if (valueList.size() == 1)
						value = valueList.get(0);
					else
						value = null;
				}
				if (value instanceof AttributeValue)
					value = ((AttributeValue)value).getValue();

				boolean showIntsOnConn = false;
				boolean hideUnconnInts = false;
				boolean onlyHideDownInts = false;
				boolean hidePropVirtInts = false;
				if (value != null)
				{
					// For example, "show_connected, foo" sets showIntsOnConn and keeps "foo".
					// hide_down_leaves is not kept in unusedOptions, so it is not written back by
					// applyChanges.
					final String[] options = value.toString().split(",");
					for (String s : options)
					{
						s = s.trim();
						if (s.equalsIgnoreCase(SHOW_CONNECTED_OPTION))
							showIntsOnConn = true;
						else if (s.equalsIgnoreCase(HIDE_DOWN_LEAVES_OPTION))
							onlyHideDownInts = true;
						else if (s.equalsIgnoreCase(HIDE_LEAVES_OPTION))
							hideUnconnInts = true;
						else if (s.equalsIgnoreCase(HIDE_PROPVIRTUAL_OPTION))
							hidePropVirtInts = true;
						// Keep options this pane doesn't handle, so they are saved again.
						else
							unusedOptions.add(s);
					}
				}
				originalshowInterfacesState = showIntsOnConn;
				originalHideUnconnectedState = hideUnconnInts;
				originalHidePropVirtualState = hidePropVirtInts;
				showInterfacesOnConnection.setSelected(showIntsOnConn);
				// Either hide_leaves or hide_down_leaves checks this box, but only hide_leaves
				// sets its original state.
				hideUnconnectedInterfaces.setSelected(onlyHideDownInts || hideUnconnInts);
				hidePropVirtualInterfaces.setSelected(hidePropVirtInts);
			}
			else
			{
				// These stay disabled only until the next checkEnabled call, which sets their
				// enabled state again.
				showInterfacesOnConnection.setEnabled(false);
				hideUnconnectedInterfaces.setEnabled(false);
				hidePropVirtualInterfaces.setEnabled(false);
			}
		}
	}

	/**
		Listens for the server's warning text pref and resets the warning text
		to the default.
	*/
	private class WarningTextListener implements KaliEventResponder
	{
		public void handleKaliResponse(KaliResponse evt)
		{
			if (evt.getResponseCode() == KaliResponse.OK)
			{
				final Object value = evt.getValue();
				if (value instanceof java.util.Map<?, ?>)
				{
					@SuppressWarnings("unchecked")
					final java.util.Map<String, Object> prefs = (java.util.Map<String, Object>)value;
					if (!prefs.isEmpty())
					{
						prefs.get(WARNING_TEXT_PREF);
						final String serverWarningText = null;
						CUtils.SwingUtilities.invokeLater(()->setWarningText(serverWarningText));
					}
				}
			}
		}
	}

	/**
		Listens to see when the database was last updated, as a
		decoration to accompany a "Change Now" button, and continues to keep it
		updated with relative times.
    */
	private static class DatabaseTimestampListener
	implements KaliEventResponder, ActionListener, Runnable
	{
		/**
		 * A one-shot 60-second timer. run() restarts it only for a positive timestamp, so the
		 * relative-time label is redrawn once a minute while a timestamp is known.
		 */
		private final Timer timer = new Timer(60000, this);
		private final JTextComponent label;
		private long timestamp;

		DatabaseTimestampListener(JTextComponent l)
		{
			label = l;
			timer.setRepeats(false);
		}

		public void handleKaliResponse(KaliResponse evt)
		{
			// Reset first so that a failed request, a missing pref or an unparseable value all
			// show as -1. Long.parseLong(null) also throws NumberFormatException, which covers a
			// missing entry.
			timestamp = -1;
			if (evt.getResponseCode() == KaliResponse.OK)
			{
				final Object value = evt.getValue();
				if (value instanceof java.util.Map<?, ?>)
				{
					@SuppressWarnings("unchecked")
					final java.util.Map<String, Object> prefs = (java.util.Map<String, Object>)value;
					if (!prefs.isEmpty())
					{
						final Object timestampValue = prefs.get(DATABASE_TIMESTAMP_PREF);
						final String timestampText = timestampValue == null ? null
							: timestampValue.toString().trim();
						try
						{
							timestamp = Long.parseLong(timestampText);
						}
						catch (NumberFormatException nan)
						{
							timestamp = -1;
						}
					}
				}
			}
			// The label is always updated on the Swing thread, including after a failed response.
			CUtils.SwingUtilities.invokeLater(this);
		}

		public void actionPerformed(ActionEvent e)
		{
			// javax.swing.Timer fires on the event thread, so run() is called directly.
			run();
		}

		public void run()
		{
			label.setText(Layer2Utils.getTimestampLabel("{0}", Long.valueOf(timestamp), ""));
			// Trigger it to update itself.
			if (timestamp > 0L)
				timer.restart();
		}

		/** Starts the timer that refreshes the label. */
		public void start()
		{
			timer.start();
		}

		/** Stops the timer that refreshes the label. */
		public void stop()
		{
			timer.stop();
		}
	}

	/**
		Listens for the result of setting an attribute, and reports
		failures in a dialog over the map's window.
	*/
	private static class SetAttributeListener implements KaliEventResponder
	{
		private final Window win;

		SetAttributeListener(Map m)
		{
			// The window is looked up once, when the request is made.
			win = m.getWindowAncestor();
		}

		public void handleKaliResponse(KaliResponse evt)
		{
			final int responseCode = evt.getResponseCode();
			if (responseCode != KaliResponse.OK)
			{
				String status, reason;
				final Object value = evt.getValue();
				String title = GUIResources.getText("errors", "Invalid Settings");

				status = GUIResources.getText("errors", "Unable to change the Layer 2 Mapping settings.");
				if (value != null)
					reason = value.toString();
				else
					reason = null;
				switch (responseCode)
				{
					// These codes are treated as a server too old for the feature; a reason is
					// always set, so the dialog is shown.
					case KaliResponse.UNDEFINED :
					case KaliResponse.BAD_PARAMETER :
						status = GUIResources.getText("errors",
							"Layer 2 Mapping is not implemented in this version of the InterMapper server software.");
						reason = GUIResources.getText("errors", "Please upgrade the server to {0} or later.");
						reason = MessageFormat.format(reason, "5.4");
						title = GUIResources.getText("errors", "Unimplemented Feature");
						break;
					// A 401 keeps the server-supplied reason as the dialog text.
					case KaliResponse.UNAUTHORIZED :
						// Show the server's reason.
						break;
					default :
						// Other codes are logged, and a dialog appears only if the server sent a
						// reason.
						KaliDebug.handleError(evt);
				}
				if (reason != null)
					OptionDialogFactory.showMessageDialogLater(win, status, reason,
						title, JOptionPane.WARNING_MESSAGE);
			}
		}
	}

	/**
		Superclass that manages attaching property listeners.
		Takes advantage of WeakPropertyChangeDelegate to avoid ever-stronger references.
	*/
	private static abstract class ConnectionPropertyListener implements ConnectionListener, PropertyChangeListener
	{
		/**
		 * The server holds this delegate, not the listener itself. The same delegate instance must
		 * be passed when removing, or the registration stays.
		 */
		protected final PropertyChangeListener propertyChangeDelegate = new WeakPropertyChangeDelegate(this);
		protected final IMConnection connection;
		protected final SwitchesPane pane;
		protected final String property;

		ConnectionPropertyListener(String propName, SwitchesPane sp, IMConnection imc)
		{
			property = propName;
			pane = sp;
			connection = imc;
			// This runs before any subclass field initializer, so an overriding attachToConnection
			// may use only fields of this class. TimestampListener's timestampUpdater does not
			// exist yet at this point.
			attachToConnection(connection);
		}

		public void connectionChanged(ConnectionChangeEvent event)
		{
			// On an event for our own connection, remove the listeners first and re-add them only
			// while still connected. This keeps repeated events from registering twice. Events for
			// any other connection only remove this listener from it.
			if (event.getConnection() == connection)
			{
				detachFromConnection(connection);
				if (connection.isConnected())
					attachToConnection(connection);
			}
			else
			{
				final IMConnection wrongConnection = event.getConnection();
				if (wrongConnection != null)
					detachFromConnection(wrongConnection);
			}
		}

		protected void attachToConnection(IMConnection server)
		{
			if (server != null)
			{
				server.addPropertyChangeListener(property, propertyChangeDelegate);
				server.addConnectionListener(this);
			}
		}

		protected void detachFromConnection(IMConnection server)
		{
			if (server != null)
			{
				server.removePropertyChangeListener(property, propertyChangeDelegate);
				server.removeConnectionListener(this);
			}
		}
	}

	private static class PrivilegesListener extends ConnectionPropertyListener
	{
		PrivilegesListener(SwitchesPane sp, IMConnection imc)
		{
			super("privs", sp, imc);
		}

		/**
		 * Privileges come from the connection's UserStack, not from a server property. The
		 * delegate is registered there without a property name, so propertyChange filters on
		 * "privs".
		 */
		protected void attachToConnection(IMConnection server)
		{
			if (server != null)
			{
				server.addConnectionListener(this);
				UserStack users = server.getUsers();
				if (users != null)
				{
					users.addPropertyChangeListener(propertyChangeDelegate);
				}
			}
		}

		protected void detachFromConnection(IMConnection server)
		{
			if (server != null)
			{
				server.removeConnectionListener(this);
				UserStack users = server.getUsers();
				if (users != null)
				{
					users.removePropertyChangeListener(propertyChangeDelegate);
				}
			}
		}

		public void propertyChange(PropertyChangeEvent evt)
		{
			if (property.equalsIgnoreCase(evt.getPropertyName()))
				pane.setSupported(
					isSwitchesProtocolSupported(connection),
					connection.isLayer2Allowed(),
					connection.isLayer2Installed());
		}
	}

	private static class AllowedListener extends ConnectionPropertyListener
	{
		AllowedListener(SwitchesPane sp, IMConnection imc)
		{
			super("pref.layer2.allowed", sp, imc);
		}

		public void propertyChange(PropertyChangeEvent evt)
		{
			// Any change to the allowed pref re-evaluates the pane. Here allowed is not combined
			// with the protocol check as it is in refresh().
			pane.setSupported(
				isSwitchesProtocolSupported(connection),
				connection.isLayer2Allowed(),
				connection.isLayer2Installed());
		}
	}

	private static class TimestampListener extends ConnectionPropertyListener
	{
		/**
		 * Field initializers run after the superclass constructor body, so pane is already set
		 * here. The base attachToConnection has run by then and does not touch this field.
		 */
		private final DatabaseTimestampListener timestampUpdater = new DatabaseTimestampListener(pane.databaseTimestamp);

		TimestampListener(SwitchesPane sp, IMConnection imc)
		{
			super(DATABASE_TIMESTAMP_PREF, sp, imc);
			// With no timestamp yet, a timer tick only redraws the label and does not restart.
			timestampUpdater.start();
		}

		public void propertyChange(PropertyChangeEvent evt)
		{
			// The event only triggers a fresh fetch of the timestamp pref; the event's new value
			// is not used.
			connection.getProperty(DATABASE_TIMESTAMP_PREF, timestampUpdater, false);
		}

		protected void detachFromConnection(IMConnection server)
		{
			super.detachFromConnection(server);
			// Stopping here also happens on every reattach in connectionChanged. The timer resumes
			// only when a response with a positive timestamp reaches run().
			timestampUpdater.stop();
		}
	}
}
