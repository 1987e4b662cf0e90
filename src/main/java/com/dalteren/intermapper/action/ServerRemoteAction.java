/*
 * Opens a modal dialog in which the user picks an open server connection and enters an address and
 * port, then asks that server, through a "remote" debug request, to connect out to the address.
 * The action keeps only a weak hold on its parent and resolves it to a frame when it fires. The
 * dialog builds its layout, registers itself as listener on its fields, buttons and combo box, and
 * shows itself from its own constructor, so construction returns only after the modal dialog
 * closes. Changing the server choice refreshes the From label and the enabled state, and a server
 * failure reported later arrives through handleKaliResponse.
 */
package com.dalteren.intermapper.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericTextField;
import com.dalteren.gui.swing.IntegerDocument;
import com.dalteren.gui.swing.ListComboBoxModel;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.ListEntry;
import com.dalteren.intermapper.OpenConnectionList;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;

public class ServerRemoteAction extends AbstractAction {
	/**
	 * Held weakly so the action does not keep its component alive; once the component is
	 * collected, the reference is dropped for good.
	 */
	private Reference<Component> parent;

	public ServerRemoteAction(Component component) {
		super("reverse-connect");
		parent = new WeakReference<Component>(component);
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		Component component = null;

		// After the reference is nulled, component stays null, and getFrameForComponent(null)
		// falls back to JOptionPane's shared root frame.
		if (parent != null) {
			component = parent.get();
			if (component == null) {
				parent.clear();
				parent = null;
			}
		}

		// No reference is kept; the constructor shows the dialog and blocks until it is dismissed.
		new ServerReverseDialog(JOptionPane.getFrameForComponent(component));
	}

	private static class ServerReverseDialog extends CGenericDialog implements ActionListener, ItemListener, KaliEventListener {
		private final JComboBox serverChoice;
		private final JLabel fromAddress;
		private final JTextField portField;
		private final JTextField toAddress = new GenericTextField(16);

		private final JButton ok = new JButton(GUIResources.getText("button", "OK"));
		private final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));

		private ServerReverseDialog(Frame frame) {

			super(frame, "", true);

			setModality(DOCUMENT_MODAL, true);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);

			//--------

			final JPanel contentPane = new CGenericPanel(null);
			contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

			Container panel;
			JLabel label;

			//--------

			panel = new Box(BoxLayout.LINE_AXIS);

			label = new JLabel(GUIResources.getText("label", "Server:"));
			// Each item is a ListEntry whose ID is later resolved to a live connection by
			// getSelectedServer.
			serverChoice = new GenericComboBox(new ListComboBoxModel(new OpenConnectionList()));
			label.setLabelFor(serverChoice);
			panel.add(label);
			panel.add(Box.createHorizontalStrut(4));
			panel.add(serverChoice);

			contentPane.add(panel);

			contentPane.add(Box.createVerticalStrut(8));

			//--------

			panel = new Box(BoxLayout.LINE_AXIS);

			label = new JLabel(GUIResources.getText("label", "From:"));
			fromAddress = new JLabel(GUIResources.getText("label", "<select a server>"));
			label.setLabelFor(fromAddress);
			panel.add(label);
			panel.add(Box.createHorizontalStrut(4));
			panel.add(fromAddress);

			contentPane.add(panel);

			contentPane.add(Box.createVerticalStrut(24));

			//--------

			panel = new Box(BoxLayout.LINE_AXIS);

			label = new JLabel(GUIResources.getText("label", "To:"));
			label.setLabelFor(toAddress);
			panel.add(label);
			panel.add(Box.createHorizontalStrut(4));
			panel.add(toAddress);

			contentPane.add(panel);

			contentPane.add(Box.createVerticalStrut(8));

			//--------

			panel = new Box(BoxLayout.LINE_AXIS);

			portField = new GenericTextField(String.valueOf(8181), 6);

			label = new JLabel(GUIResources.getText("label", "Port:"));
			label.setLabelFor(portField);
			panel.add(label);
			panel.add(Box.createHorizontalStrut(5));

			// The maximum width is capped at six '0' widths so the line-axis Box does not stretch
			// the port field across the dialog.
			Dimension size = portField.getMaximumSize();
			size.width = portField.getColumns() * portField.getFontMetrics(portField.getFont()).charWidth('0');
			portField.setMaximumSize(size);
			// Replacing the document discards the text given to the constructor, which is why the
			// default port is set again on the next line.
			portField.setDocument(new IntegerDocument(1, 65535));
			portField.setText(String.valueOf(8181));
			panel.add(portField);

			contentPane.add(panel);

			contentPane.add(Box.createVerticalStrut(8));

			//--------

			final Box buttonPanel = new Box(BoxLayout.LINE_AXIS);
			layoutConfirmationButtons(buttonPanel, ok, cancel);
			contentPane.add(buttonPanel);

			contentPane.setBorder(BorderFactory.createEmptyBorder(14, 18, 14, 18));
			setContentPane(contentPane);

			setResizable(false);
			JRootPane rootpane = getRootPane();
			rootpane.setDefaultButton(ok);

			toAddress.setInputVerifier(GenericTextField.TRIMMED_NON_EMPTY_VERIFIER);
			toAddress.addActionListener(this);
			portField.addActionListener(this);
			ok.addActionListener(this);
			cancel.addActionListener(this);

			serverChoice.addItemListener(this);
			// Runs the selection handler once before showing, so the From label and port state
			// match the initial selection; the event argument is never read, so null is fine.
			itemStateChanged(null);

			initCancelButton(cancel);

			serverChoice.setToolTipText(GUIResources.getText("tooltip", "Choose server to connect from"));
			portField.setToolTipText(GUIResources.getText("tooltip", "Enter server port"));
			toAddress.setToolTipText(GUIResources.getText("tooltip", "Enter server address"));

			pack();
			WindowPositioner.setLocationRelativeTo(frame, this);
			setVisible(true);

			try {
				Thread.sleep(75);
			} catch (InterruptedException ignored) {
			}
		}

		@Override
		public void dispose() {
			// Listeners are detached on every close path, whether OK, Cancel or the window's close
			// box.
			super.dispose();
			toAddress.removeActionListener(this);
			portField.removeActionListener(this);
			ok.removeActionListener(this);
			cancel.removeActionListener(this);
			serverChoice.removeItemListener(this);
		}

		@Override
		public void actionPerformed(ActionEvent evt) {

			final Object source = evt.getSource();
			// Any source other than Cancel submits, so Enter in the address or port field acts
			// like OK.
			if (source != cancel) {

				final IMConnection connection = getSelectedServer();
				// A server that is selected but disconnected is rejected with a beep, and focus
				// returns to the combo box.
				if (connection != null && connection.isConnected()) {

					String address = toAddress.getText();
					if (address != null && address.trim().length() > 0) {

						address = address.trim();
						// -1 marks an invalid port: "0", "70000" or unparsable text stays -1,
						// while "8181" gives 8181.
						int portNumber = -1;

						String port = portField.getText();
						if (port.length() > 0) {
							try {
								portNumber = Integer.parseInt(port);
								if (portNumber > 65535 || portNumber == 0) {
									portNumber = -1;
								}
							} catch (Exception ignored) {
								portNumber = -1;
							}
						}

						if (portNumber > 0) {
							Map<String, String> args = new HashMap<String, String>(4, 1f);
							// The trimmed text is sent as it was typed, not the parsed number;
							// only the map's fixed size of four slots is tuned here.
							args.put("port", port);
							args.put("address", address);
							// This dialog is the response listener, yet it is disposed right after
							// sending, so any error is shown over the parent window.
							connection.doServerDebug("remote", args, this);

							setVisible(false);
							dispose();
						} else {
							getToolkit().beep();
							portField.requestFocus();
						}

					} else {
						getToolkit().beep();
						toAddress.requestFocus();
					}
				} else {
					getToolkit().beep();
					serverChoice.requestFocus();
				}
			} else {
				setVisible(false);
				dispose();
			}
		}

		@Override
		public void itemStateChanged(ItemEvent evt) {

			final IMConnection connection = getSelectedServer();
			String address;
			if (connection != null) {
				address = connection.getHost();
			} else {
				address = GUIResources.getText("label", "<select a server>");
			}
			fromAddress.setText(address);

			// Only the From label and the port field follow the connection state; the address
			// field stays editable.
			boolean enabled = connection != null && connection.isConnected();

			fromAddress.setEnabled(enabled);
			portField.setEnabled(enabled);
		}

		@Override
		public void handleKaliUpdate(KaliUpdate evt) {
		}

		@Override
		public void handleKaliResponse(KaliResponse evt) {

			final int error = evt.getResponseCode();
			if (error != KaliResponse.OK) {
				// On failure the response value is cast to String and shown as the detail text of
				// the error dialog.
				OptionDialogFactory.showMessageDialog(getParent(), GUIResources.getText("errors", "Unable to setup a reverse connection from the chosen server."), (String) evt.getValue(), GUIResources.getText("errors", "Reverse Connection"), JOptionPane.ERROR_MESSAGE);
			}
		}

		private IMConnection getSelectedServer() {

			IMConnection conn;
			// Returns null when nothing is selected or when the factory has no connection for the
			// entry's ID.
			final ListEntry entry = (ListEntry) serverChoice.getSelectedItem();
			if (entry != null) {
				conn = IMConnectionFactory.getConnection(entry.getID());
			} else {
				conn = null;
			}
			return conn;
		}
	}
}
