/*
 * Saves the open map on the server and reports the server's reply. actionPerformed sends a save
 * without a name, and this object receives the reply as its listener. A VERIFY reply opens a name
 * prompt on the Swing event thread, which this object runs as its own Runnable, and then saves
 * again under the entered name. Error replies become error dialogs whose title depends on the
 * reply code. The static saveAs methods take a separate path: a modal NameDialog collects a name
 * that the server's checkFileName accepts, then saveMap is sent with the given listener or with a
 * default one that only reports errors.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericTextField;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class SaveMapOnServerAction extends ConnectionAction implements KaliEventListener, Runnable {

	public SaveMapOnServerAction(CIMDocPanel panel) {
		this("save-map", panel);
	}

	public SaveMapOnServerAction(String action, CIMDocPanel panel) {
		super(action, panel);
	}

	/**
	 * The save starts with no name; a name is asked for only if the server answers VERIFY.
	 */
	public void actionPerformed(ActionEvent event) {
		save(null);
	}

	/**
	 * OK and UNIMPLEMENTED need no action. SERVER_ERROR sets its own title and then falls into the
	 * access cases, which use "Access Denied" only when no title is set yet: NOT_FOUND shows
	 * "Access Denied", and SERVER_ERROR shows "Server Error". The reply value is cast to String
	 * and used as the dialog message.
	 */
	public void handleKaliResponse(KaliResponse response) {
		int responseCode = response.getResponseCode();
		String title = null;

		switch (responseCode) {
			case KaliResponse.OK:
			case KaliResponse.UNIMPLEMENTED:
				break;
			case KaliResponse.VERIFY:
				saveAs();
				break;
			case KaliResponse.SERVER_ERROR:
				title = "Server Error";
				// fall through
			case KaliResponse.UNAUTHORIZED:
			case KaliResponse.NOT_FOUND:
			case KaliResponse.UNKNOWN_USER:
			case KaliResponse.BAD_PARAMETER:
				if (title == null)
					title = "Access Denied";
				CDebug.showErrorDialog(map, title, (String)response.getValue(), "Save Error",
										JOptionPane.ERROR_MESSAGE);
				break;
			default:
				KaliDebug.handleError(response);
				break;
		}
	}

	public void handleKaliUpdate(KaliUpdate update) {
		// not used
	}

	/**
	 * A null result means the prompt was cancelled, so nothing is sent; an empty entry is still
	 * passed on to save.
	 */
	public void run() {
		String saveAs = JOptionPane.showInputDialog(map, "Save as:", "Save As", JOptionPane.PLAIN_MESSAGE);
		if (saveAs != null)
			save(saveAs);
	}

	/**
	 * This object is passed as the listener, so a VERIFY reply loops back into a prompt and
	 * another save. With no server, only the error dialog is shown and nothing is sent.
	 */
	public void save(String name) {
		IMConnection server = map.getServer();

		if (server == null) {
			CDebug.showErrorDialog(map, "Unable to save "+map.getName()+'.',
									"You must be connected to an InterMapper server in order to save a Map.",
									"Save Error", JOptionPane.ERROR_MESSAGE);
		} else {
			server.saveMap(map.getID(), name, this);
		}
	}

	/**
	 * The input dialog has to run on the event dispatch thread, so off that thread this Runnable
	 * is queued with invokeLater instead.
	 */
	protected void saveAs() {
		if (SwingUtilities.isEventDispatchThread())
			run();
		else
			SwingUtilities.invokeLater(this);
	}

	/**
	 * Passing no listener makes the five-argument form install its default error reporter.
	 */
	public static boolean saveAs(Object mapID, String name, IMConnection server, Component c) {
		return saveAs(mapID, name, server, c, null);
	}

	/**
	 * Asks for a new name for the map and saves it on the server under that name. Returns whether
	 * the save was sent; l (or, when null, an error reporter) gets the reply.
	 */
	public static boolean saveAs(Object mapID, String name, IMConnection server, final Component c, KaliEventListener l) {
		// No dialog is shown without a connected server; false then means nothing was sent.
		if (server == null || !server.isConnected())
			return false;
		Window w = SwingUtilities.windowForComponent(c);
		String title = MessageFormat.format(GUIResources.getText("title", "Save {0} As"), name);
		// If the component sits inside a Dialog, that Dialog owns the new one, so the new dialog
		// stacks above it; otherwise the component's frame is the owner.
		NameDialog dialog = (w instanceof Dialog) ? new NameDialog((Dialog) w, title, name, server)
				: new NameDialog(JOptionPane.getFrameForComponent(c), title, name, server);
		// The NameDialog constructor returns only after the modal dialog has closed, so the choice
		// is already known here.
		if (dialog.wasCancelled())
			return false;
		// The default listener stays silent for OK and UNIMPLEMENTED and shows any other reply
		// later, using the value's text as detail or an empty string when the value is null.
		if (l == null) {
			l = new KaliEventListener() {
				public void handleKaliResponse(KaliResponse response) {
					int code = response.getResponseCode();
					if (code != KaliResponse.OK && code != KaliResponse.UNIMPLEMENTED) {
						Object value = response.getValue();
						OptionDialogFactory.showMessageDialogLater(SwingUtilities.windowForComponent(c),
								MessageFormat.format(GUIResources.getText("errors", "Unable to save {0}."), dialog.getSaveName()),
								value != null ? value.toString() : "", GUIResources.getText("errors", "Save Error"),
								JOptionPane.ERROR_MESSAGE);
					}
				}

				public void handleKaliUpdate(KaliUpdate update) {
				}
			};
		}
		server.saveMap(mapID, dialog.getSaveName(), l);
		return true;
	}

	/**
	 * Modal dialog asking for a map name on a server. It shows itself from the constructor, so
	 * the name (or the cancellation) is known once the constructor returns. A name is accepted
	 * only when isValidName agrees; otherwise the error is shown and the dialog stays open.
	 */
	public static class NameDialog extends CGenericDialog implements ActionListener {

		protected final IMConnection server;
		protected JTextField nameField;
		/** The reason the last name was refused, shown with getErrorStatus(). */
		protected String errMsg;

		private final JButton ok = new JButton(GUIResources.getText("button", "OK"));
		private final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));
		/**
		 * Starts true, so closing the window or pressing Cancel leaves the dialog cancelled; only
		 * an accepted name clears it.
		 */
		private boolean cancelled = true;
		private String saveName;

		public NameDialog(Frame owner, String title, String name, IMConnection conn) {
			super(owner, title != null ? title : "", true);
			server = conn;
			open(owner, name);
		}

		public NameDialog(Dialog owner, String title, String name, IMConnection conn) {
			super(owner, title != null ? title : "", true);
			server = conn;
			open(owner, name);
		}

		private void open(Window owner, String name) {
			setModality(DOCUMENT_MODAL, true);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			initPane(name);
			setResizable(false);
			getRootPane().setDefaultButton(ok);
			ok.addActionListener(this);
			cancel.addActionListener(this);
			// Pressing Enter in the field runs the same handler as OK.
			nameField.addActionListener(this);
			initCancelButton(cancel);
			pack();
			WindowPositioner.setLocationRelativeTo(owner, this);
			nameField.selectAll();
			// On a modal dialog this call blocks until dispose, which is what makes the
			// constructors wait for the user's choice.
			setVisible(true);
		}

		/** Builds the name row and, as the last row, the OK and Cancel buttons. */
		protected void initPane(String name) {
			JPanel contentPane = new CGenericPanel(null);
			contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
			contentPane.setBorder(BorderFactory.createEmptyBorder(14, 18, 14, 18));

			Box row = new Box(BoxLayout.LINE_AXIS);
			JLabel label = new JLabel(getLabel());
			nameField = new GenericTextField(name != null ? name : "", 24);
			label.setLabelFor(nameField);
			row.add(label);
			row.add(Box.createHorizontalStrut(4));
			row.add(nameField);
			contentPane.add(row);
			contentPane.add(Box.createVerticalStrut(12));

			Box buttons = new Box(BoxLayout.LINE_AXIS);
			buttons.add(Box.createHorizontalGlue());
			layoutConfirmationButtons(buttons, ok, cancel);
			contentPane.add(buttons);
			setContentPane(contentPane);
		}

		protected String getLabel() {
			return GUIResources.getText("label", "Save Map As:");
		}

		protected String getErrorStatus() {
			return GUIResources.getText("errors", "Please choose a different name.");
		}

		protected String getErrorTitle() {
			return GUIResources.getText("errors", "Illegal Map Name");
		}

		/** A name the server accepts as a file name; errMsg tells why one is refused. */
		protected boolean isValidName(String name) {
			// Cleared first, so a message left from an earlier refusal cannot make a good name
			// fail.
			errMsg = null;
			try {
				server.checkFileName(name, false);
			} catch (IllegalArgumentException e) {
				errMsg = e.getMessage();
			}
			return errMsg == null;
		}

		public boolean wasCancelled() {
			return cancelled;
		}

		/** The accepted name, trimmed, or null when the dialog was cancelled. */
		public String getSaveName() {
			return saveName;
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			// Cancel closes the dialog with cancelled still true and saveName still null; any
			// other source, OK or Enter, goes through validation.
			if (evt.getSource() == cancel) {
				dispose();
				return;
			}
			// For example, "  Core Map  " is trimmed to "Core Map" before it is checked and
			// stored.
			String name = nameField.getText().trim();
			if (isValidName(name)) {
				saveName = name;
				cancelled = false;
				dispose();
			} else {
				// On a refused name the dialog stays open, the error shows the server's reason,
				// and focus goes back to the field for another try.
				OptionDialogFactory.showMessageDialog(this, getErrorStatus(), errMsg, getErrorTitle(),
						JOptionPane.ERROR_MESSAGE);
				nameField.requestFocusInWindow();
			}
		}
	}
}
