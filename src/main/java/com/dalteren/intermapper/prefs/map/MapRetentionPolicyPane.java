/*
 * Lets the user pick a data retention policy for a map and sends it to the server as the map
 * attribute "reports.retention.policy". refresh acts only while the embedded policy pane is
 * uninitialized. Both refresh and the policy pane's "supported" property change lead into
 * setSupported. setSupported shows or hides the picker, chooses instruction or warning text and
 * asks the server for the current policy. The reply lands in handleKaliResponse, which records it
 * as originalPolicy. applyChanges sends only a selection that differs from that value, and
 * SetPolicyListener reports failures of the send in a warning dialog.
 */
package com.dalteren.intermapper.prefs.map;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.swing.IMMLPane;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.UserStack;
import com.dalteren.intermapper.action.EditServerSettingsAction;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.reports.RetentionPolicyPane;
import com.dalteren.intermapper.text.IMDocument;
import com.dalteren.kali.AttributeValue;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkEvent.EventType;
import javax.swing.event.HyperlinkListener;

/**
 * Choose data retention policy.
 */
@SuppressWarnings("serial")
public class MapRetentionPolicyPane extends AbstractMapSettingsPane
		implements KaliEventListener, PropertyChangeListener, HyperlinkListener {
	private static final String SUPPORTED_INSTRUCTIONS = GUIResources.getText("label",
			"Choose a data retention policy that will apply to all devices and interfaces on this map."
					+ " Data retention policies can be edited using the InterMapper Reports web-based "
					+ "administration interface.");

	/**
	 * Used when the server supports per-dataset retention; its link markup is what hyperlinkUpdate
	 * reacts to when the listener is attached.
	 */
	private static final String SUPPORTED_5_5_INSTRUCTIONS = GUIResources.getText("label",
			"Choose a data retention policy that will apply to new charts on this map."
					+ " Data retention policies can be edited via the \\U2=#SRVR\\Server Settings\\!U0\\.");

	private static final String UNSUPPORTED_WARNING =
			GUIResources.getText("errors",
					"\\B\\The ability to set the Data Retention Policy is not supported in this version of InterMapper.");

	private static final String UNCONFIGURED_WARNING =
			GUIResources.getText("errors",
					"\\B1\\This InterMapper server is not configured for use with InterMapper Reports.");

	private final IMMLPane instructions = new IMMLPane(true);
	private final RetentionPolicyPane policyPane = new RetentionPolicyPane();
	/**
	 * Policy last read from the server, or null when no successful read has happened; applyChanges
	 * compares against it to skip unchanged selections.
	 */
	private Object originalPolicy;

	public MapRetentionPolicyPane(Map m) {
		super(m);
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		// Initial text only; setSupported replaces it once support is known.
		instructions.setText(SUPPORTED_5_5_INSTRUCTIONS);
		instructions.setBackground(null);
		instructions.setOpaque(false);
		add(instructions);
		add(Box.createRigidArea(new Dimension(0, 6)));

		policyPane.setBackground(null);
		add(policyPane);

		// Re-runs setSupported whenever the policy pane's "supported" state changes, which can
		// happen after its asynchronous refresh.
		policyPane.addPropertyChangeListener("supported", this);
	}

	@Override
	public void refresh() {
		if (!policyPane.isInitialized()) {
			IMConnection connection = map.getServer();
			
			// Closed before refreshing so a stale state is cleared; when disconnected the pane is
			// only closed and setSupported reflects its current support flag.
			policyPane.close(connection);
			if (connection != null && connection.isConnected()) {
				policyPane.refresh(connection);
			}
			
			setSupported(policyPane.isSupported());
		}
	}

	@Override
	public void dispose() {
		super.dispose();
		// Only an initialized policy pane holds server state that needs closing.
		if (policyPane.isInitialized()) {
			policyPane.close(map.getServer());
		}
	}

	@Override
	public String getName() {
		return "retention_policy";
	}

	@Override
	public void applyChanges() {
		Object policy = policyPane.getSelectedPolicy();
		// A null selection sends nothing, and so does a selection equal to the stored policy. If
		// originalPolicy is null because the read failed, any non-null selection is sent.
		if (policy == null || (originalPolicy != null && originalPolicy.equals(policy))) {
			return;
		}

		IMConnection connection = map.getServer();
		if (connection != null && connection.isConnected()) {
			// The value is sent as text via toString; the listener gets the map's window so error
			// dialogs have an owner.
			connection.setAttribute(map, null, "reports.retention.policy", policy.toString(),
					new SetPolicyListener(map.getWindowAncestor()));
		}
	}

	@Override
	public void handleKaliResponse(KaliResponse evt) {
		if (evt.getResponseCode() == KaliResponse.OK) {
			Object value = evt.getValue();
			// A list reply is unwrapped only when it has exactly one element. For example, a
			// two-element list becomes null, and that null is still stored and passed to the
			// policy pane.
			if (value instanceof List) {
				List<?> valueList = (List<?>) value;
				if (valueList.size() == 1) {
					value = valueList.get(0);
				} else {
					value = null;
				}
			}
			// Attribute wrappers are reduced to their raw value so equals in applyChanges compares
			// like with like.
			if (value instanceof AttributeValue) {
				value = ((AttributeValue) value).getValue();
			}
			originalPolicy = value;
			policyPane.setSelectedPolicy(originalPolicy);
		} else {
			// On failure the selection stays as it was but the stored policy is cleared, so a
			// later apply sends whatever is selected.
			originalPolicy = null;
		}
	}

	@Override
	public void handleKaliUpdate(KaliUpdate evt) {}

	@Override
	public void hyperlinkUpdate(HyperlinkEvent e) {
		// Entering and leaving the link only change the cursor; any other event type opens the
		// server settings at the "Data Retention" section.
		EventType type = e.getEventType();
		Component message = (Component) e.getSource();

		if (type == EventType.ENTERED) {
			message.setCursor(GraphicsUtilities.LINK_CURSOR);
		} else if (type == EventType.EXITED) {
			message.setCursor(null);
		} else {
			EditServerSettingsAction.editServerSettings(map.getWindowAncestor(), map.getServer(),
					"Data Retention");
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getSource() == policyPane) {
			setSupported(policyPane.isSupported());
		}
	}

	/**
	 * The policy list counts as available only if the policy pane reports support. Without
	 * per-dataset support, a present connection must also have a configured database. Example:
	 * supported, connected, no per-dataset support, database not configured gives false and shows
	 * UNCONFIGURED_WARNING.
	 */
	private void setSupported(boolean supported) {
		IMConnection connection;
		if (map != null) {
			connection = map.getServer();
		} else {
			connection = null;
		}

		boolean gotPolicyList;
		if (connection != null && connection.isPerDatasetRetentionPolicySupported()) {
			gotPolicyList = supported;
		} else {
			gotPolicyList = supported && (connection == null || connection.isDatabaseConfigured()
					|| connection.isPerDatasetRetentionPolicySupported());
		}

		setEnabled(gotPolicyList);
		policyPane.setEnabled(gotPolicyList);
		policyPane.setVisible(gotPolicyList);

		// Removed first so repeated calls never leave the listener attached twice, and so
		// non-admins lose a link added earlier.
		instructions.removeHyperlinkListener(this);

		String instructionText;
		if (gotPolicyList) {
			if (connection != null && connection.isConnected()) {
				// The reply is delivered to handleKaliResponse, which selects the server's current
				// policy.
				connection.getAttribute(map, null, "reports.retention.policy", this);
			}

			if (connection != null && connection.isPerDatasetRetentionPolicySupported()) {
				instructionText = SUPPORTED_5_5_INSTRUCTIONS;
			} else {
				instructionText = SUPPORTED_INSTRUCTIONS;
			}
		} else if (supported) {
			instructionText = UNCONFIGURED_WARNING;
		} else {
			instructionText = UNSUPPORTED_WARNING;
		}

		// The instruction link becomes active only for an admin user on an editable map with a
		// live connection.
		if (map != null && map.isEditable() && connection != null && connection.isConnected()) {
			UserStack users = connection.getUsers();
			if (users.isAdmin()) {
				instructions.addHyperlinkListener(this);
			}
		}

		// Styled with the default label font so the text matches ordinary Swing labels.
		instructions.setText(IMDocument.applyFont(instructionText, new JLabel().getFont()));

		// A height under 20 is treated as not yet laid out, and the text is wrapped to 300 pixels
		// wide to get a usable size.
		if (instructions.getHeight() < 20) {
			instructions.setSize(instructions.wrapToWidth(300));
		}

		revalidate();
	}


	/**
	 * Shows a warning dialog for a failed policy change; an OK response is silent.
	 */
	@SuppressWarnings("hiding")
	private static class SetPolicyListener implements KaliEventListener {
		private final Window win;

		SetPolicyListener(Window c) {
			win = c;
		}

		@Override
		public void handleKaliResponse(KaliResponse evt) {
			int responseCode = evt.getResponseCode();

			if (responseCode == KaliResponse.OK) {
				return;
			}

			Object value = evt.getValue();
			String title = GUIResources.getText("errors", "Invalid Settings");
			String status = GUIResources.getText("errors",
					"Unable to change the Data Retention settings.");
			String reason = null;

			if (value != null) {
				reason = value.toString();
			}

			// BAD_PARAMETER and UNDEFINED replace all texts with an unimplemented-feature message
			// asking for server 5.0 or later. UNAUTHORIZED keeps the server's value as the reason,
			// and other codes are also logged through KaliDebug.
			switch (responseCode) {
			case KaliResponse.BAD_PARAMETER:
			case KaliResponse.UNDEFINED:
				status = GUIResources.getText("errors",
						"This feature is not implemented in this version of the InterMapper server software.");
				reason = GUIResources.getText("errors", "Please upgrade the server to {0} or later.");
				reason = MessageFormat.format(reason, "5.0");
				title = GUIResources.getText("errors", "Unimplemented Feature");
				break;
			case KaliResponse.UNAUTHORIZED:
				break;
			default:
				KaliDebug.handleError(evt);
				break;
			}
			// No dialog appears when there is no reason, e.g. UNAUTHORIZED with a null value.
			if (reason != null) {
				OptionDialogFactory.showMessageDialogLater(win, status, reason, title, JOptionPane.WARNING_MESSAGE);
			}
		}

		@Override
		public void handleKaliUpdate(KaliUpdate evt) {}
	}

}
