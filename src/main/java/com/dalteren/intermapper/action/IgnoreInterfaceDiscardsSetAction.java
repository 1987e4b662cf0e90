/*
 * Lets the user turn the ignorediscards attribute on or off for the devices selected on a map. The
 * action collects the selected vertex IDs and asks SetDialog.getInstance for the one dialog kept
 * per server and map pair. The dialog starts an asynchronous read of the attribute, ticks its
 * checkbox if any device reports true, and shows itself only when that reply arrives. OK writes
 * the checkbox state to all collected IDs in one setAttribute call. Cancel or closing the window
 * disposes the dialog, which removes it from the shared instance map.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CUtils;
import com.dalteren.gui.swing.CGenericSimpleDialog;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.MapServerKey;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;
import com.dalteren.kali.AttributeValue;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.kali.WindowClosingKaliListener;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class IgnoreInterfaceDiscardsSetAction extends SelectedDeviceEditAction {
	static public final String ACTION_COMMAND = "ignore-interface-discards";

	/**
	 * The same name is used to read the current values and to write the new one.
	 */
	static public final String ATTRIBUTE_NAME = "ignorediscards";

	/**
	* Creates a new <code>IgnoreInterfaceDiscardsSetAction</code> object
	* working on the specified <code>CIMDocPanel</code>.
	* @param panel the <code>CIMDocPanel</code>
	*/

	public IgnoreInterfaceDiscardsSetAction(CIMDocPanel panel) {
		super(ACTION_COMMAND, panel);
	}

	/**
	 * Declares this action document-modal, which matches the DOCUMENT_MODAL modality its dialog
	 * sets.
	 */
	public boolean isDocumentModal() {
		return(true);
	}

	/**
	 * Skipped entirely when the map has no server. Null vertices are dropped, and an empty ID list
	 * opens nothing. An existing dialog for the same server and map is reused as it is, keeping
	 * its original IDs; if it is showing, it is brought to the front.
	 */
	private void action(CIMDocPanel panel, Iterator itr) {
		IMConnection server = map.getServer();
		if (server != null) {
			Vertex2D v;
			List IDs = new LinkedList();
			while (itr.hasNext()) {
				v = (Vertex2D) itr.next();
				if (v != null) {
					IDs.add(v.getID());
				}
			}
			if (!IDs.isEmpty()) {
				SetDialog dialog = SetDialog.getInstance(panel, server.getHashString(), map.getID(), IDs);
				if (dialog.isShowing()) {
					dialog.toFront();
				}
			}
		}
	}

	/**
	* Displays the ignore interface discards set dialog for the selected devices.
	* @param c the parent <code>Component</code>
	* @param panel the <code>CIMDocPanel</code>
	* @param ids the selected device insances
	*/

	public void doAction(Component c, CIMDocPanel panel, Iterable<?> ids) {
		// Takes its vertices from the caller rather than from the panel selection; each element
		// must be a Vertex2D or null, or the cast in action throws ClassCastException.
		action(panel, ids.iterator());
	}

	/**
	* Displays the ignore interface discards set dialog for the selected devices.
	*/

	public void actionPerformed(ActionEvent evt) {
		// No dialog opens when nothing is selected.
		if (!docPanel.isSelectionEmpty()) {
			action(docPanel, docPanel.getSelectedVertices());
		}
	}

	/**
	 * Modal checkbox dialog bound to one server and map. It stays hidden and locked until
	 * handleKaliResponse queues run, which enables the controls and shows it.
	 */
	private static class SetDialog extends CGenericSimpleDialog implements ActionListener, KaliEventListener, Runnable {
		private final javax.swing.JCheckBox checkbox;

		private final javax.swing.JButton ok;

		private final javax.swing.JButton cancel;

		private final Object serverID;

		private final Object mapID;

		/**
		 * IDs read at construction and written on OK; set to null after the write request is sent.
		 */
		private java.util.List vertices;

		/**
		 * True only once the get request has been sent. getInstance checks it to decide whether to
		 * keep or dispose the new dialog.
		 */
		private boolean requested;

		private SetDialog(java.awt.Component c, Object srvrID, Object mID, List IDs) {
			super(javax.swing.JOptionPane.getFrameForComponent(c), com.dalteren.gui.GUIResources.getText("title", "Set Ignore Interface Discards"), true);
			checkbox = new javax.swing.JCheckBox(com.dalteren.gui.GUIResources.getText("button", "Ignore interface discards"));
			ok = new javax.swing.JButton(com.dalteren.gui.GUIResources.getText("button", "OK"));
			cancel = new javax.swing.JButton(com.dalteren.gui.GUIResources.getText("button", "Cancel"));
			serverID = srvrID;
			mapID = mID;
			vertices = IDs;
			setModality(DOCUMENT_MODAL, true);
			setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
			javax.swing.JPanel contentPane = new javax.swing.JPanel(new java.awt.BorderLayout(0, 8));
			java.awt.Container panel = new javax.swing.JPanel(com.dalteren.gui.GraphicsUtilities.DEFAULT_LEFT_FLOWLAYOUT);
			contentPane.add(panel, java.awt.BorderLayout.LINE_START);
			contentPane.add(checkbox, java.awt.BorderLayout.LINE_END);
			javax.swing.Box buttonPanel = new javax.swing.Box(2);
			layoutConfirmationButtons(buttonPanel, ok, cancel);
			contentPane.add(buttonPanel, java.awt.BorderLayout.PAGE_END);
			contentPane.setBorder(javax.swing.BorderFactory.createEmptyBorder(12, 20, 14, 20));
			setContentPane(contentPane);
			setResizable(false);
			getRootPane().setDefaultButton(ok);
			ok.addActionListener(this);
			cancel.addActionListener(this);
			pack();
			com.dalteren.gui.WindowPositioner.setLocationRelativeTo(javax.swing.SwingUtilities.windowForComponent(c), this);
			// A wait cursor and disabled controls block input until the current value has loaded,
			// so OK cannot send an unloaded checkbox state.
			java.awt.Component glassPane = getRootPane().getGlassPane();
			if (glassPane != null) {
				glassPane.setVisible(true);
				glassPane.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
			}
			checkbox.setEnabled(false);
			ok.setEnabled(false);
			cancel.setEnabled(false);
			initCancelButton(cancel);
			IMConnection connection = IMConnectionFactory.getConnection(serverID);
			// Without a live connection, or with no IDs, requested stays false and no reply will
			// ever show this dialog; getInstance then disposes it.
			if (connection != null && connection.isConnected()) {
				if (IDs != null && !IDs.isEmpty()) {
					connection.getAttribute(mapID, IDs, ATTRIBUTE_NAME, this);
					requested = true;
				}
			}
		}

		/**
		 * Also reached from the window close button through DISPOSE_ON_CLOSE. Removing by value
		 * clears this dialog's entry under any key, and removing the listeners keeps later button
		 * events away from it.
		 */
		public void dispose() {
			super.dispose();
			synchronized (instanceMap) {
				instanceMap.values().remove(this);
			}
			ok.removeActionListener(this);
			cancel.removeActionListener(this);
		}

		public void actionPerformed(ActionEvent evt) {
			// Everything but Cancel counts as confirm, including the OK default button.
			if (evt.getSource() != cancel) {
				java.awt.Component glassPane = getRootPane().getGlassPane();
				if (glassPane != null) {
					glassPane.setVisible(true);
					glassPane.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
				}
				checkbox.setEnabled(false);
				ok.setEnabled(false);
				cancel.setEnabled(false);
				IMConnection connection = IMConnectionFactory.getConnection(serverID);
				if (connection != null && connection.isConnected()) {
					Iterator itr = vertices.iterator();
					String value = checkbox.isSelected() ? "true" : "false";
					// Each ID is followed by a comma inside vertices tags, so IDs 3, 8 and 9 give
					// <vertices>3,8,9,</vertices>. The capacity is only an estimate.
					StringBuilder xmlData = new StringBuilder(vertices.size() * 10 + 10 + 16 + value.length());
					xmlData.append("<vertices>");
					while (itr.hasNext()) {
						xmlData.append(itr.next()).append(',');
					}
					xmlData.append("</vertices>");
					// A WindowClosingKaliListener, given this dialog and the failure texts,
					// handles the reply to the write.
					connection.setAttribute(mapID, new String(xmlData), ATTRIBUTE_NAME, CUtils.escapeXML(value), new WindowClosingKaliListener(this, com.dalteren.gui.GUIResources.getText("errors", "Set Ignore Interface Discards Failed"), com.dalteren.gui.GUIResources.getText("errors", "Unable to set ignore interface discards.")));
					vertices = null;
				}
			} else {
				setVisible(false);
				dispose();
			}
		}

		/**
		 * Executed on the event thread once the read reply arrives. The focus request is deferred
		 * so that it runs after the dialog becomes visible.
		 */
		public void run() {
			checkbox.setEnabled(true);
			ok.setEnabled(true);
			cancel.setEnabled(true);
			java.awt.Component glassPane = getRootPane().getGlassPane();
			if (glassPane != null) {
				glassPane.setVisible(false);
			}
			javax.swing.SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					checkbox.requestFocusInWindow();
				}
			});
			setVisible(true);
		}

		/**
		 * Ticks the checkbox if at least one device's value parses as true; for example, false,
		 * false, true ticks it. An error code or a null list leaves the box clear. The dialog is
		 * shown in every case.
		 */
		public void handleKaliResponse(KaliResponse evt) {
			int error = evt.getResponseCode();
			if (error == KaliResponse.OK) {
				List values = (java.util.List) evt.getValue();
				if (values != null) {
					Iterator itr = values.iterator();
					AttributeValue value;
					while (itr.hasNext()) {
						value = (AttributeValue) itr.next();
						if (Boolean.parseBoolean((String) value.getValue())) {
							checkbox.setSelected(true);
						}
					}
				}
			}
			// Run switches the remaining work onto the event thread.
			java.awt.EventQueue.invokeLater(this);
		}

		public void handleKaliUpdate(KaliUpdate evt) {
			/* updates to the attribute are not reflected in the dialog */
		}

		/**
		 * Holds at most one dialog per server and map pair; every access locks the map itself.
		 */
		private static final Map<MapServerKey, SetDialog> instanceMap = new HashMap<MapServerKey, SetDialog>(2);

		/**
		 * Returns the existing dialog for the key or constructs a new one. A new dialog is kept
		 * only if it actually sent its request.
		 */
		public static SetDialog getInstance(Component c, Object serverID, Object mapID, java.util.List<Object> IDs) {
			MapServerKey key = new MapServerKey(serverID, mapID);
			SetDialog dialog;
			synchronized (instanceMap) {
				dialog = instanceMap.get(key);
				if (dialog == null) {
					dialog = new SetDialog(c, serverID, mapID, IDs);
					// dispose locks instanceMap again from inside this block, which is allowed
					// because Java monitors are reentrant.
					if (dialog.requested) {
						instanceMap.put(key, dialog);
					} else {
						dialog.dispose();
					}
				}
			}
			return(dialog);
		}
	}
}
