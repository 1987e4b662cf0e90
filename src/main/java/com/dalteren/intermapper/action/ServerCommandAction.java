/*
 * Lets the user pick an administered server, type a command and see the server's reply. The menu
 * action turns its weakly held window into a frame and builds the dialog, whose constructor lays
 * it out and shows it. On OK the dialog looks up the connection for the chosen list entry and
 * passes it the trimmed command with a ReplyListener. It then closes without waiting for the
 * answer. The listener later shows the reply in a message dialog over the same owner, so more than
 * one command can be waiting for a reply.
 */
package com.dalteren.intermapper.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.ListComboBoxModel;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.PassiveTextField;
import com.dalteren.intermapper.AdminConnectionList;
import com.dalteren.intermapper.ListEntry;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Window-menu action that sends a raw command to a server the user administers and shows the
 * server's answer.
 */
public class ServerCommandAction extends AbstractAction {
	/** Held weakly so the action does not keep its window alive. */
	private Reference<Component> parent;

	public ServerCommandAction(Component component) {
		super("server-command");
		parent = new WeakReference<Component>(component);
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		// When the window has been garbage-collected, the reference is dropped for good, and
		// JOptionPane gives its shared root frame for the null component, which then owns the
		// dialog.
		Component component = null;
		if (parent != null) {
			component = parent.get();
			if (component == null) {
				parent.clear();
				parent = null;
			}
		}
		new ServerCommandDialog(JOptionPane.getFrameForComponent(component));
	}

	/**
	 * Modal dialog: the server, the command line and OK/Cancel. OK sends the command and closes;
	 * the reply is shown when it arrives.
	 */
	private static class ServerCommandDialog extends CGenericDialog implements ActionListener {
		private final JComboBox serverChoice;
		private final JTextField command = new PassiveTextField(32);
		private final JButton ok = new JButton(GUIResources.getText("button", "OK"));
		private final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));

		private ServerCommandDialog(Frame owner) {
			super(owner, GUIResources.getText("title", "Server Command"), true);
			setModality(DOCUMENT_MODAL, true);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			JPanel contentPane = new CGenericPanel(null);
			contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

			Container panel = new Box(BoxLayout.LINE_AXIS);
			JLabel label = new JLabel(GUIResources.getText("label", "Server:"));
			// Each choice is a ListEntry whose ID is used to look up the connection when OK is
			// pressed.
			serverChoice = new GenericComboBox(new ListComboBoxModel(new AdminConnectionList()));
			label.setLabelFor(serverChoice);
			panel.add(label);
			panel.add(Box.createHorizontalStrut(4));
			panel.add(serverChoice);
			contentPane.add(panel);
			contentPane.add(Box.createVerticalStrut(8));

			panel = new Box(BoxLayout.LINE_AXIS);
			label = new JLabel(GUIResources.getText("label", "Command:"));
			label.setLabelFor(command);
			panel.add(label);
			panel.add(Box.createHorizontalStrut(4));
			panel.add(command);
			contentPane.add(panel);
			contentPane.add(Box.createVerticalStrut(16));

			Box buttonPanel = new Box(BoxLayout.LINE_AXIS);
			layoutConfirmationButtons(buttonPanel, ok, cancel);
			contentPane.add(buttonPanel);

			contentPane.setBorder(BorderFactory.createEmptyBorder(14, 18, 14, 18));
			setContentPane(contentPane);
			setResizable(false);

			// Enter in the command field presses OK because OK is the default button.
			getRootPane().setDefaultButton(ok);
			ok.addActionListener(this);
			cancel.addActionListener(this);
			initCancelButton(cancel);
			pack();
			WindowPositioner.setLocationRelativeTo(getOwner(), this);
			// Showing is the last step, after pack and placement, so the dialog appears at its
			// final size and position.
			setVisible(true);
		}

		@Override
		public void dispose() {
			// The listeners are removed after the window is gone, so the buttons keep no reference
			// to the disposed dialog.
			super.dispose();
			ok.removeActionListener(this);
			cancel.removeActionListener(this);
		}

		/** Without a connected server or a command, OK beeps and the dialog stays open. */
		@Override
		public void actionPerformed(ActionEvent evt) {
			// Any source other than Cancel, including Enter through the default button, counts as
			// OK.
			if (evt.getSource() != cancel) {
				ListEntry entry = (ListEntry) serverChoice.getSelectedItem();
				// No selection, or an ID with no connection, gives null and so the beep below.
				IMConnection connection = entry != null ? IMConnectionFactory.getConnection(entry.getID()) : null;
				// Example: "  status  " is sent as "status"; a command of only spaces becomes
				// empty and is refused.
				String cmd = command.getText().trim();
				if (connection == null || !connection.isConnected() || cmd.isEmpty()) {
					getToolkit().beep();
					return;
				}
				// The dialog closes right after this call. The reply is shown against the dialog's
				// owner, which outlives the dialog.
				connection.doServerCommand(cmd, new ReplyListener(getOwner(), cmd));
			}
			setVisible(false);
			dispose();
		}
	}

	/** Shows the server's answer to one command, as information or as an error. */
	private static class ReplyListener implements KaliEventListener {
		private final Component owner;
		private final String command;

		ReplyListener(Component c, String cmd) {
			owner = c;
			command = cmd;
		}

		@Override
		public void handleKaliResponse(KaliResponse evt) {
			// A null value is shown as an empty reply.
			Object value = evt.getValue();
			String reply = value != null ? value.toString() : "";
			// On success the command itself heads the message and the reply is the detail. On any
			// other code a fixed failure text heads it, with the server's text as the detail.
			boolean ok = evt.getResponseCode() == KaliResponse.OK;
			OptionDialogFactory.showMessageDialogLater(owner,
					ok ? command : GUIResources.getText("errors", "The server command failed."),
					reply,
					GUIResources.getText("title", "Server Command"),
					ok ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
		}

		/**
		 * Only the one reply matters here, so updates are ignored.
		 */
		@Override
		public void handleKaliUpdate(KaliUpdate evt) {
		}
	}
}
