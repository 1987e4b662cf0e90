/*
 * Opens a modal dialog that asks for a port, then waits for an incoming connection on it and opens
 * that server in the chooser. When the user presses Listen, a ReverseIMConnection is built for the
 * port and a daemon thread runs the dialog's run method. That thread calls login until it
 * connects, the user stops listening, or an error is shown. The connection and listening fields
 * are shared between the Swing thread and the worker, with changes made under LOCK. The worker
 * keeps its own reference to the connection and compares it with the current one to tell whether
 * it has been stopped or replaced.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericTextField;
import com.dalteren.gui.swing.IntegerDocument;
import com.dalteren.gui.swing.MenuBuilder;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.action.ButtonClickAction;
import com.dalteren.intermapper.Chooser;
import com.dalteren.intermapper.User;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;
import com.dalteren.intermapper.net.InvalidLoginException;
import com.dalteren.intermapper.net.ReverseIMConnection;
import com.dalteren.util.ThreadPool;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.BindException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class PassiveConnectAction extends AbstractAction {
	/**
	 * Held weakly so this action does not keep the component alive; once it has been collected the
	 * reference is dropped, and the dialog falls back to the frame JOptionPane gives for a null
	 * component.
	 */
	private Reference<Component> parent;

	public PassiveConnectAction(Component parent) {
		super("passive-connect");
		this.parent = new WeakReference<Component>(parent);
	}

	public void actionPerformed(ActionEvent evt) {
		Component c = null;
		if (this.parent != null) {
			c = this.parent.get();
			if (c == null) {
				this.parent.clear();
				this.parent = null;
			}
		}

		Frame f = JOptionPane.getFrameForComponent(c);
		ListenDialog d = new ListenDialog(f);
		WindowPositioner.setLocationRelativeTo(f, d);
		// The dialog is modal, so this returns only after it is hidden; the cancel call then stops
		// a listener still running or disposes the dialog.
		d.setVisible(true);
		d.cancel();
		
		try {
			Thread.sleep(75L);
		} catch (InterruptedException ex) {}
	}

	private static class ListenDialog extends CGenericDialog implements ActionListener, Runnable {
		private final JTextField portField;
		private final JButton accept = new JButton(GUIResources.getText("button", "Listen"));
		private final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));

		/**
		 * Guards changes to connection and listening, but run reads both outside the lock in its
		 * loop test.
		 */
		private final Object LOCK = new Object();
		/**
		 * Replaced on each Listen and set to null on stop, so a worker holding an older connection
		 * sees it is no longer current.
		 */
		private IMConnection connection;

		private boolean listening;

		private ListenDialog(Frame f) {
			super(f, "", true);
			setModality(DOCUMENT_MODAL, true);
			setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

			JPanel contentPane = new CGenericPanel(null);
			contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

			Container panel = new Box(BoxLayout.LINE_AXIS);

			this.portField = new GenericTextField(String.valueOf(8181), 6);
			JLabel label = new JLabel(GUIResources.getText("label", "Port:"));
			label.setLabelFor(this.portField);

			panel.add(label);
			panel.add(Box.createHorizontalStrut(5));
			Dimension size = this.portField.getMaximumSize();
			// Caps the width at columns times the width of a digit, so a 6-column field with
			// 7-pixel digits is held at 42 pixels instead of stretching in the box.
			size.width = (this.portField.getColumns() * this.portField.getFontMetrics(this.portField.getFont()).charWidth('0'));
			this.portField.setMaximumSize(size);
			// Installing the new document drops the earlier text, which is why the default port is
			// set again on the next line.
			this.portField.setDocument(new IntegerDocument(1, 65535));
			this.portField.setText(String.valueOf(8181));
			panel.add(this.portField);
			contentPane.add(panel);
			contentPane.add(Box.createVerticalStrut(12));

			Box buttonPanel = new Box(BoxLayout.LINE_AXIS);
			layoutConfirmationButtons(buttonPanel, this.accept, this.cancel);
			contentPane.add(buttonPanel);

			// Empty border of 14 pixels above and below and 18 at the sides.
			contentPane.setBorder(BorderFactory.createEmptyBorder(12 + 2, 16 + 2, 12 + 2, 16 + 2));
			setContentPane(contentPane);
			setResizable(false);

			getRootPane().setDefaultButton(this.accept);

			this.portField.addActionListener(this);
			this.accept.addActionListener(this);
			this.cancel.addActionListener(this);
			initCancelButton(this.cancel);

			this.portField.requestFocusInWindow();

			// Meta-W runs CancelAction, which calls cancel directly; Escape, and Meta-period on
			// Mac, click the cancel button, so they go through actionPerformed.
			String cmd = "close";
			InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_W, MenuBuilder.META_KEY), cmd);
			getRootPane().getActionMap().put(cmd, new CancelAction());
			cmd = "cancel";
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cmd);
			if (CUtils.isMac) {
				inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, MenuBuilder.META_KEY), cmd);
			}
			getRootPane().getActionMap().put(cmd, new ButtonClickAction(cmd, this.cancel));

			addWindowListener(new CloseListener());

			// Fixes the cancel button at the size it has while reading Cancel, so switching its
			// label to Stop and back does not resize the layout.
			size = this.cancel.getPreferredSize();
			this.cancel.setPreferredSize(size);
			this.cancel.setMinimumSize(size);
			this.cancel.setMaximumSize(size);
			pack();
		}

		public void dispose() {
			super.dispose();
			this.portField.removeActionListener(this);
			this.accept.removeActionListener(this);
			this.cancel.removeActionListener(this);
		}

		/**
		 * Pressing Enter in the port field and clicking Listen both arrive here; any source other
		 * than the cancel button is a listen request.
		 */
		public void actionPerformed(ActionEvent evt) {
			Object source = evt.getSource();
			
			if (source == this.cancel) {
				cancel();

			} else {
				// Empty text, non-numeric text, 0 and values above 65535 all leave p at -1; for
				// example "70000" becomes -1 and only beeps and refocuses the field.
				int p = -1;

				String port = this.portField.getText();
				if (port.length() > 0) {
					try {
						p = Integer.parseInt(port);
						if (p > 65535 || p == 0)
							p = -1;
					} catch (Exception ex) {
						p = -1;
					}
				}

				if (p > 0) {
					// Clear to accept.
					synchronized (this.LOCK) {
						// setListening starts the worker only when listening was false; the port
						// field and Listen button are disabled while listening, so a second
						// request cannot arrive.
						this.connection = new ReverseIMConnection(p);
						setListening(true);
					}

				} else {
					getToolkit().beep();
					this.portField.requestFocus();
				}
			}
		}

		/**
		 * While listening, this stops the listener, which clears the connection so the worker's
		 * loop exits; otherwise it closes the dialog.
		 */
		public void cancel() {
			if (this.listening) {
				setListening(false);

			} else {
				setVisible(false);
				dispose();
			}
		}

		public void run() {
			IMConnection passiveConnection;
			String reason;
			
			passiveConnection = this.connection;
			reason = null;

			// An InterruptedIOException leaves reason null, so login is retried as long as this
			// connection is still current and not connected.
			while (this.listening && passiveConnection == this.connection && !passiveConnection.isConnected()) {
				String title = GUIResources.getText("errors", "Cannot connect to ''{0}''.");
				title = MessageFormat.format(title, new Object[] { passiveConnection });

				try {
					passiveConnection.login(null);
					
				} catch (InterruptedIOException ex) {
					// Keep going; the loop condition decides whether to stop listening.
					
				} catch (InvalidLoginException ex) {
					reason = ex.getMessage();
					// The message is compared by reference: when it is that exact object, no
					// dialog is shown and the loop test runs again.
					if (reason == IMConnection.CANCEL_MESSAGE) {
						reason = null;
					} else {
						reason = ex.getLocalizedMessage();
					}
					
				} catch (ConnectException ex) {
					reason = GUIResources.getText("errors", "Connection failure.");
					
				} catch (NoRouteToHostException ex) {
					reason = GUIResources.getText("errors", "No route to host");
					
				} catch (UnknownHostException ex) {
					reason = GUIResources.getText("errors", "Unknown host.");
					
				} catch (BindException ex) {
					// Total failure.
					title = GUIResources.getText("errors", "Can not accept connections.");
					// The ##### pattern prints the port without grouping, so 8181 is shown as 8181
					// and not as 8,181.
					reason = GUIResources.getText("errors", "Unable to bind to port {0,number,#####}.");
					reason = MessageFormat.format(reason, new Object[] { Integer.valueOf(passiveConnection.getPort()) });
					
				} catch (IOException ex) {
					reason = ex.getMessage();
					// A message equal to CANCEL_MESSAGE is kept as it is, so the finally block
					// returns without showing anything.
					if (!IMConnection.CANCEL_MESSAGE.equals(reason)) {
						reason = ex.getLocalizedMessage();
					}
					
				} catch (Throwable t) {
					CDebug.printStackTrace(t);
					reason = t.getMessage();
					if (!IMConnection.CANCEL_MESSAGE.equals(reason)) {
						// Fall back to a generic message when the error has none.
						reason = t.getLocalizedMessage();
						if (reason == null) {
							reason = GUIResources.getText("errors", "An error occurred while opening {0}.");
							reason = MessageFormat.format(reason, new Object[] { passiveConnection });
						}
					}
					
				} finally {
					// Dispose of a connection that is no longer the current one.
					if (passiveConnection != this.connection) {
						try {
							passiveConnection.dispose();
						} catch (Throwable t) {}
					}

					// A cancel message ends the worker without resetting listening; any other
					// reason queues a warning and leaves the loop.
					if (reason != null) {
						if (reason.equals(IMConnection.CANCEL_MESSAGE)) {
							return;
						}
						OptionDialogFactory.showMessageDialogLater(this, title, reason, this.connection.getName(), JOptionPane.WARNING_MESSAGE);
						break;
					}
				}
			}

			// Succeeds only if no stop or new Listen replaced the connection while it was
			// connecting; the hide waits on the Swing thread, or happens directly if that call
			// fails.
			if (passiveConnection.isConnected() && passiveConnection == this.connection) {
				try {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							ListenDialog.this.setVisible(false);
						}
					});
				} catch (Throwable t) {
					setVisible(false);
				}

				IMConnectionFactory.cacheConnection(passiveConnection);

				// A connection with no user opens the server with the name and password of a new,
				// empty User.
				User usr = passiveConnection.getUsers().getUser();
				if (usr == null) {
					usr = new User();
				}
				
				Chooser.openServer(passiveConnection.getHost(), passiveConnection.getPort(), usr.getName(), usr.getPass(), null);
				dispose();
			}

			synchronized (this.LOCK) {
				// Restores the controls after a failure, but only when no newer connection has
				// taken over in the meantime.
				if (passiveConnection == this.connection) {
					setListening(false);
				}
			}
			return;
		}

		/**
		 * Acts only on a real change: true starts the worker thread, disables input and relabels
		 * the cancel button Stop; false clears the connection and restores the controls.
		 */
		private void setListening(boolean b) {
			synchronized (this.LOCK) {
				if (b != this.listening) {
					this.listening = b;

					if (b) {
						ThreadPool.runDaemon(this, "Passive Connection Listener");
						this.portField.setEnabled(false);
						this.accept.setEnabled(false);
						this.cancel.setText(GUIResources.getText("button", "Stop"));

					} else {
						this.connection = null;
						this.portField.setEnabled(true);
						this.accept.setEnabled(true);
						this.cancel.setText(GUIResources.getText("button", "Cancel"));
					}
				}
			}
		}

		private class CancelAction extends AbstractAction {
			CancelAction() {
				super("Cancel");
			}

			public void actionPerformed(ActionEvent e) {
				ListenDialog.this.cancel();
			}
		}

		private class CloseListener extends WindowAdapter {
			/**
			 * The window's close button does nothing by itself, so this stops any listener and
			 * then hides and disposes the dialog in every case.
			 */
			public void windowClosing(WindowEvent e) {
				ListenDialog.this.cancel();
				ListenDialog.this.setVisible(false);
				ListenDialog.this.dispose();
			}
		}
	}
}
