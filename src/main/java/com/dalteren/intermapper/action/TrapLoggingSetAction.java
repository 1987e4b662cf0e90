/*
 * Sets the "log-traps" attribute on devices through the DeviceAttributeSetAction machinery.
 * TrapLoggingSetter supplies the attribute name, error texts and response listener, and builds a
 * TrapLoggingDialog whose constructor lays out a checkbox with OK and Cancel and then calls
 * showDialog with the connection and the devices grouped by map. setDefaultValues seeds the
 * checkbox from current values; afterwards wasCancelled and getAttributeValue report the user's
 * choice.
 */
package com.dalteren.intermapper.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.AttributeValue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class TrapLoggingSetAction extends DeviceAttributeSetAction {
	private static final String TRAP_LOGGING_ATTRIBUTE = "log-traps"; //$NON-NLS-1$

	public TrapLoggingSetAction(CIMDocPanel panel) {
		super("set-device-trap-logging", panel);
	}

	@Override
	protected AttributeSetter getAttributeSetter() {
		return new TrapLoggingSetter();
	}

	private static class TrapLoggingSetter implements AttributeSetter {
		@Override
		public AttributeDialog showDialog(Component c,
				IMConnection connection, Map<Object, Iterable<?>> devicesByMap) {
			// Each call builds a new dialog, which runs showDialog from its constructor.
			return new TrapLoggingDialog(c, connection, devicesByMap, getAttributes());
		}

		@Override
		public String[] getAttributes() {
			return new String[] {TRAP_LOGGING_ATTRIBUTE};
		}

		@Override
		public String getErrorTitle() {
			return GUIResources.getText("errors", "Trap Logging Unchanged");
		}

		@Override
		public String getErrorStatus() {
			return GUIResources.getText("errors", "Unable to change the trap logging setting.");
		}

		@Override
		public MultipleResponseListener createSetListener(Component c) {
			return new MultipleResponseListener(c, getErrorTitle(), getErrorStatus());
		}
	}

	private static class TrapLoggingDialog extends AttributeDialog implements ActionListener {
		private final JCheckBox logTraps = new JCheckBox(GUIResources.getText("button", "Log traps from this device"));
		private final JButton ok = new JButton(GUIResources.getText("button", "OK"));
		private final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));

		/** Stays true unless the dialog is closed by a button other than Cancel. */
		private boolean cancelled = true;

		private TrapLoggingDialog(Component c,
				IMConnection connection, Map<Object, Iterable<?>> devicesByMap, String[] attributes) {
			super(c, GUIResources.getText("title", "Set Trap Logging"));
			// init must run first so the checkbox and buttons exist before showDialog starts.
			init();
			showDialog(c, connection, devicesByMap, attributes);
		}

		@Override
		protected void init() {
			JPanel contentPane = new CGenericPanel(null);
			contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

			Container panel = new Box(BoxLayout.LINE_AXIS);
			panel.add(logTraps);
			panel.add(Box.createHorizontalGlue());
			contentPane.add(panel);

			contentPane.add(Box.createVerticalStrut(10));

			Box buttonPanel = new Box(BoxLayout.LINE_AXIS);
			layoutConfirmationButtons(buttonPanel, ok, cancel);
			contentPane.add(buttonPanel);
			contentPane.setBorder(BorderFactory.createEmptyBorder(10, 20, 14, 20));

			setContentPane(contentPane);
			setResizable(false);
			getRootPane().setDefaultButton(ok);

			ok.addActionListener(this);
			cancel.addActionListener(this);

			initCancelButton(cancel);
		}

		@Override
		public void dispose() {
			super.dispose();
			ok.removeActionListener(this);
			cancel.removeActionListener(this);
		}

		/** Implements ActionListener. */
		@Override
		public void actionPerformed(ActionEvent evt) {
			Object source = evt.getSource();
			// OK or the default button disables the controls and shows a wait cursor before
			// closing.
			if (source != cancel) {
				setComponentsEnabled(false);
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			}
			// Only Cancel marks the dialog cancelled; any other button clears the flag.
			cancelled = source == cancel;
			setVisible(false);
			dispose();
		}

		@Override
		public void setDefaultValues(String attribute, Iterable<?> values) {
			// Looks for one value shared by every device: the first non-null value becomes the
			// candidate, and any later value that differs, null included, resets it to null and
			// ends the scan. Values true, true select the box; true, false or an empty list leave
			// it unchanged. Every element must be an AttributeValue or the cast fails.
			Iterator<?> itr = values.iterator();
			Object enableTrapLogging = null;
			while (itr.hasNext()) {
				AttributeValue value = (AttributeValue)itr.next();
				Object enabled = value.getValue();
				if (enableTrapLogging == null) {
					enableTrapLogging = enabled;
				} else if (!enableTrapLogging.equals(enabled)) {
					enableTrapLogging = null;
					break;
				}
			}
			if (enableTrapLogging != null) {
				// Only a value reading "true" in any letter case selects the box; any other agreed
				// value clears it.
				logTraps.setSelected("true".equalsIgnoreCase(enableTrapLogging.toString()));
			}

			// The controls are enabled and focus moved to the checkbox whether or not the values
			// agreed.
			setComponentsEnabled(true);
			logTraps.requestFocusInWindow();
		}

		/** Returns true if the dialog has been cancelled. */
		@Override
		public boolean wasCancelled() {
			return cancelled;
		}

		/** Returns the updated value. */
		@Override
		public String getAttributeValue(String attribute) {
			// The attribute name is ignored because the dialog edits a single attribute; the
			// result is "true" or "false".
			return String.valueOf(logTraps.isSelected());
		}

		/** Enables or disables the components on the dialog. */
		protected void setComponentsEnabled(boolean b) {
			logTraps.setEnabled(b);
			ok.setEnabled(b);
			cancel.setEnabled(b);
		}

		@Override
		protected OldValueListener createResponseListener(String attribute) {
			// The listener is given the attribute name, this dialog and a message that the server
			// cannot disable trap logging.
			return new OldValueListener(attribute, this,
					GUIResources.getText("errors", "Action Not Supported"),
					GUIResources.getText("errors", "This server does not support the ability to disable trap logging."));
		}
	}
}
