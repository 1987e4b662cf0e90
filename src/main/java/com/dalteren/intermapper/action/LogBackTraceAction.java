/*
 * Opens a non-modal dialog where the user picks a server connection from a combo box and, on
 * confirmation, asks that connection to log its protocol backtrace. The action holds its parent
 * component weakly and uses it only to find the owning frame. The dialog remembers the last chosen
 * connection ID in a static weak reference. That ID is written when a visible dialog is hidden and
 * read back when the next dialog is built. The OK button is enabled only while the selected entry
 * resolves to a connected IMConnection, and this is rechecked on every selection change.
 */
package com.dalteren.intermapper.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.ListComboBoxModel;
import com.dalteren.intermapper.ConnectionList;
import com.dalteren.intermapper.ListEntry;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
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
import javax.swing.WindowConstants;

public class LogBackTraceAction extends AbstractAction {

	/**
	 * Held weakly so the action does not keep the parent component reachable; dropped to null once
	 * the referent is collected.
	 */
	private Reference<Component>	parent;

	public LogBackTraceAction(Component parent) {
		super("log-backtrace");
		this.parent = new WeakReference<Component>(parent);
	}

	public void actionPerformed(ActionEvent evt) {
		Component c = null;
		if (parent != null) {
			c = parent.get();
			// Once the parent has been collected, the reference is cleared and discarded, so later
			// calls go straight to a null component.
			if (c == null) {
				parent.clear();
				parent = null;
			}
		}
		// The dialog shows itself from its constructor, so creating it is enough; with a null
		// component, JOptionPane supplies its shared root frame as owner.
		new ServerChoiceDialog(JOptionPane.getFrameForComponent(c));
	}

	private static class ServerChoiceDialog extends CGenericDialog implements ActionListener, ItemListener {

		private final JComboBox serverChoice;
		private final JButton ok = new JButton(GUIResources.getText("button", "Dump Protocol"));
		private final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));

		/**
		 * Shared across dialog instances: a weak reference to the ID of the entry that was
		 * selected when the last dialog was hidden.
		 */
		private static Reference<?> lastServer;

		private ServerChoiceDialog(Frame f) {
			super(f, GUIResources.getText("title", "Log Protocol Backtrace"), false);

			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

			JPanel contentPane = new CGenericPanel(null);
			contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

			/* Server choice */
			Box panel = new Box(BoxLayout.LINE_AXIS);
			JLabel serverLabel = new JLabel(GUIResources.getText("label", "Server:"));
			serverChoice = new GenericComboBox(new ListComboBoxModel(new ConnectionList()));
			// Restores the previous choice if its ID is still reachable; an ID that has been
			// collected clears the static reference instead.
			if (lastServer != null) {
				Object selection = lastServer.get();
				if (selection != null) {
					setSelectedServer(selection);
				} else
					lastServer = null;
			}
			serverLabel.setLabelFor(serverChoice);
			panel.add(serverLabel);
			panel.add(Box.createHorizontalStrut(4));
			serverChoice.setToolTipText(GUIResources.getText("tooltip", "Choose server connection to log"));
			panel.add(serverChoice);
			panel.add(Box.createHorizontalGlue());
			contentPane.add(panel);

			// Buttons underneath
			contentPane.add(Box.createVerticalStrut(24));
			Box buttonPanel = new Box(BoxLayout.LINE_AXIS);
			layoutConfirmationButtons(buttonPanel, ok, cancel);
			contentPane.add(buttonPanel);

			contentPane.setBorder(BorderFactory.createEmptyBorder(14, 18, 14, 18));
			setContentPane(contentPane);
			setResizable(false);

			getRootPane().setDefaultButton(ok);
			ok.addActionListener(this);
			cancel.addActionListener(this);

			// Pins the label's current preferred width as its minimum so the line box cannot
			// squeeze it.
			Dimension serverSize = serverLabel.getPreferredSize();
			serverLabel.setPreferredSize(serverSize);
			serverLabel.setMinimumSize(serverSize);

			serverChoice.addItemListener(this);
			// Runs the enable check once by hand with a null event, so OK starts in the right
			// state before any selection change.
			itemStateChanged(null);

			pack();
			WindowPositioner.setLocationRelativeTo(f, this);

			initCancelButton(cancel);
			setVisible(true);
		}

		@Deprecated
		public void hide() {
			// The selection is recorded only while the dialog is visible, so a repeat hide on an
			// already hidden dialog leaves the stored ID alone.
			if (isVisible()) {
				Object selection = serverChoice.getSelectedItem();
				if (selection != null)
					lastServer = new WeakReference(((ListEntry)selection).getID());
				else
					lastServer = null;
			}

			super.hide();
		}

		public void dispose() {
			super.dispose();
			// Listeners are detached after disposal so the buttons and combo box stop referring to
			// this dialog.
			ok.removeActionListener(this);
			cancel.removeActionListener(this);
			serverChoice.removeItemListener(this);
		}

		public void actionPerformed(ActionEvent evt) {
			Object source = evt.getSource();
			// Any source other than Cancel, including OK fired as the root pane's default button,
			// triggers the dump.
			if (source != cancel) {
				IMConnection connection = getSelectedServer();
				if (connection != null && connection.isConnected())
					connection.logBackTrace();
				else {
					// No selection or a disconnected server: beep, refocus the combo box and keep
					// the dialog open.
					getToolkit().beep();
			 		serverChoice.requestFocus();
					toFront();
					return;
				}
			}

			// hide runs before dispose so the current selection is stored in lastServer first.
			hide();
			dispose();
		}

		public void itemStateChanged(ItemEvent evt) {
			IMConnection connection = getSelectedServer();
			ok.setEnabled(connection != null && connection.isConnected());
		}

		/**
		 * Resolves the selected entry's ID to a connection through the factory; returns null when
		 * nothing is selected.
		 */
		private IMConnection getSelectedServer() {
			ListEntry entry = (ListEntry)serverChoice.getSelectedItem();
			IMConnection conn;
			if (entry != null)
				conn = IMConnectionFactory.getConnection(entry.getID());
			else
				conn = null;
			return conn;
		}

		/**
		 * Selects the first entry whose ID equals id; with a null id or no match, the selection
		 * stays as it was.
		 */
		private void setSelectedServer(Object id) {
			if (id != null) {
				for (int i = 0; i < serverChoice.getItemCount(); i++) {
					ListEntry entry = (ListEntry) serverChoice.getItemAt(i);
					if (entry != null && id.equals(entry.getID())) {
						serverChoice.setSelectedIndex(i);
						return;
					}
				}
			}
		}
	}
}
