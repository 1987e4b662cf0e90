/*
 * Provides a selection action that runs a server extension against the devices currently selected
 * on a connected map. actionPerformed collects the IDs of selected DEVICE vertices, registers an
 * "addressdata" tag parser on the connection and asks the server for their "address" attribute,
 * passing an ExtensionHandler as the listener. When the response arrives, the handler removes that
 * parser, adds each returned address to a DefaultDeviceHelperAppContext built from the shared
 * context and the map's ID, and asks ExtensionCache to load the extension class. ExtensionCache
 * then calls extensionLoaded, which builds an ExtensionWindow if the extension supplies a
 * component and runs the extension on the connection. Failures at each stage are reported in error
 * dialogs.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.AddressData;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.ExtensionCache;
import com.dalteren.intermapper.ExtensionWindow;
import com.dalteren.intermapper.ext.DefaultDeviceHelperAppContext;
import com.dalteren.intermapper.ext.DeviceHelperAppContext;
import com.dalteren.intermapper.ext.Extension;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.xml.AddressDataParser;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class HelperExtensionAction extends SelectedAction {

	private final DeviceHelperAppContext context;
	private final String extensionClass;

	/**
	 *
	 * @param pane DocPanel the action is used in
	 * @param cntxt app context for associated data and command
	 * @param className class name for the associated extension
	 */
	public HelperExtensionAction (CIMDocPanel pane, DeviceHelperAppContext cntxt, String className) {
		// The action name joins "server-extension-" and the extension ID, so an ID of "ping"
		// yields "server-extension-ping".
		super("server-extension-"+cntxt.getExtensionID(), pane);
		context = cntxt;
		extensionClass = className;
		// This goes through the overriding setEnabled, so a new action is enabled only if the map,
		// connection and device-selection conditions already hold.
		setEnabled(true);
	}

	/**
	 * Conditions for enabling toolbar item for helper apps.  this action
	 * is enabled iff there is a map, the docPanel is connected and at
	 * least one of the selected Vertices is a device.
	 * @param b whether to enable the button (in addition to the base conditions)
	 * @see SelectedAction#setEnabled(boolean)
	 */
	public void setEnabled (boolean b) {
		// The requested flag is ANDed with the base conditions, so setEnabled(true) still leaves
		// the action disabled when no device is selected or the panel is offline.
		super.setEnabled(
			b &&
			(getMap() != null) &&
			docPanel.isConnected() &&
			isDeviceSelected());
	}

	public boolean supportsListView () {
		return true;
	}

	/** @see ActionListener */
	public void actionPerformed (ActionEvent e) {
		// With an empty selection the action does nothing and shows no dialog.
		if (!docPanel.isSelectionEmpty()) {
			IMConnection connection = docPanel.getServer();
			if ((connection != null) && connection.isConnected()) {
				// Only vertices of type DEVICE contribute IDs, so a selection of only non-device
				// vertices leaves this list empty.
				List<Object> IDs = new LinkedList<Object>();
				Vertex2D vertex = null;
				for (Iterator<Vertex2D> itr = docPanel.getSelectedVertices(); itr.hasNext(); ) {
					vertex = itr.next();
					// type 0 is a plain device
					if ((vertex != null) &&
							(vertex.getType() == Vertex2D.DEVICE)) {
						IDs.add(vertex.getID());
					}
				}
				// No request is sent when no device was selected, and nothing is reported in that
				// case.
				if (!IDs.isEmpty() && connection.isConnected()) {
					// The parser is registered before the request because the handler casts each
					// returned value to AddressData, and the handler removes it again when the
					// response arrives.
					connection.setTagParser(
								"addressdata",
								new AddressDataParser());
					connection.getAttribute(
									map, IDs,
									"address",
									new ExtensionHandler(
										connection,
										map.getWindowAncestor(),
										new DefaultDeviceHelperAppContext(
																context,
																map.getID().toString()),
										extensionClass));
				}
			} else {
				// Reached when the panel's server is null or disconnected while something is
				// selected.
				OptionDialogFactory.showMessageDialog(
					map.getWindowAncestor(),
					GUIResources.getText("errors", "Could not load Server Extension."),
					GUIResources.getText("errors", "Not connected to an InterMapper Server."),
					GUIResources.getText("errors", "Server Extension Error"),
					JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Stops scanning at the first device vertex; an empty selection or one without devices returns
	 * false.
	 */
	private boolean isDeviceSelected () {
		boolean deviceSelected = false;
		for (Iterator<Vertex2D> itr = docPanel.getSelectedVertices(); itr.hasNext() && !deviceSelected; ) {
			Vertex2D vertex = itr.next();
			deviceSelected = (vertex != null) &&
								(vertex.getType() == Vertex2D.DEVICE);
		}
		return deviceSelected;
	}

	/**
	 * Receives both the address response and the extension-load callback, so one instance carries
	 * the context and connection through both steps.
	 */
	private static class ExtensionHandler
									implements KaliEventListener,
												ExtensionCache.ExtensionLoadListener {

		private final DefaultDeviceHelperAppContext context;
		private final Window window;
		private final IMConnection connection;
		private final String extensionClass;

		public ExtensionHandler (
				IMConnection connection,
				Window w,
				DefaultDeviceHelperAppContext ctxt,
				String className) {

			this.connection = connection;
			context = ctxt;
			window = w;
			extensionClass = className;
		}

		public void handleKaliResponse (KaliResponse evt) {
			if ((connection != null) && connection.isConnected()) {
				// The parser is removed whether the request succeeded or failed, but only while
				// the connection is still up.
				connection.removeTagParser("addressdata");
			}
			int error = evt.getResponseCode();
			if (error == KaliResponse.OK) {
				// On OK the value is a list of AddressData, and the addresses are added to the
				// context in list order before the extension is loaded.
				List<?> values = (List<?>) evt.getValue();
				for (Iterator<?> itr = values.iterator(); itr.hasNext(); ) {
					AddressData addressData = (AddressData) itr.next();
					context.addAddress(addressData.address);
				}
				// Passing this handler as the load listener makes extensionLoaded the next step.
				ExtensionCache.loadExtension(
									connection,
									context.getExtensionID(),
									extensionClass,
									this);
			} else {
				String title = null,
					msg = null,
					status = GUIResources.getText("errors", "Unable to use Server Extension.");
				// Only UNIMPLEMENTED gets its own title and message; any other code falls back to
				// "Access Denied" and uses the response value as the message text.
				switch (error) {
					case KaliResponse.UNIMPLEMENTED:
						title = GUIResources.getText("errors", "Obsolete Server");
						msg = GUIResources.getText("errors", "You must upgrade to a newer version of InterMapper\nin order to use Server Extensions.");
						break;
				}
				if (title == null) {
					title = GUIResources.getText("errors", "Access Denied");
				}
				if (msg == null) {
					msg = (String) evt.getValue();
				}
				OptionDialogFactory.showMessageDialogLater(
						window,
						status,
						msg,
						title,
						0);
			}
		}

		public void handleKaliUpdate (KaliUpdate evt) {
			// no op - not used
		}

		/**
		 * The outcome depends on four cases: disconnected, extension loaded, load error, or
		 * extension not found. A dialog is shown whenever status is set.
		 */
		public void extensionLoaded (
				Extension ext,
				ExtensionCache.ExtensionLoadException loadError) {

			String status = null;
			String reason = null;
			Throwable error = loadError;
			String defaultErrorMsg = GUIResources.getText("errors", "Could not load Server Extension.");
			if ((connection != null) && connection.isConnected()) {
				if (ext != null) {
					KaliEventListener errorListener = null;
					// create window to display UI
					JComponent comp = ext.getComponent(context);
					// A null component means no window and no errorListener, but the extension is
					// still run.
					if (comp != null) {
						ExtensionWindow extWindow;
						// Any Throwable while building the window sets status, which skips
						// runExtension and leads to the error dialog.
						try {
							extWindow = new ExtensionWindow(
										context.getName(),
										context.getExtensionID(),
										ext,
										comp,
										new Action[] {
														connection.getExtensionManager().getMenuAction(),
														new EditServerSettingsAction(connection)
													});
						} catch (Throwable t) {
							extWindow = null;
							status = defaultErrorMsg;
							reason = GUIResources.getText("errors", "An unexpected error occurred.") +
										"\n" + t.getLocalizedMessage();
							error = t;
						}
						if (extWindow != null) {
							errorListener = new ExtensionWindow.ExtensionLoadErrorHandler(extWindow);
						}
					}
					// status is still null here only when no window construction failed, so the
					// extension runs with or without a window.
					if (status == null) {
						connection.runExtension(
									context.getExtensionID(),
									ext,
									errorListener);
					}
				} else if (loadError != null) {
					// The dialog text and the logged cause come from the load exception.
					status = loadError.getMessage();
					reason = loadError.getReason();
					error = loadError.getCause();
				} else {
					status = defaultErrorMsg;
					reason = GUIResources.getText("errors", "Server Extension {0} not found.");
					reason = MessageFormat.format(
									reason,
									new Object[] { context.getExtensionID() });
				}
			} else {
				status = defaultErrorMsg;
				reason = GUIResources.getText("errors", "Not connected to an InterMapper Server.");
			}
			if (status != null) {
				OptionDialogFactory.showMessageDialog(
					window,
					status,
					reason,
					GUIResources.getText("errors", "Server Extension Error"),
					JOptionPane.ERROR_MESSAGE);
				// In the not-found case error stays null, so only the dialog is shown and nothing
				// is logged.
				if (error != null) {
					CDebug.error("Extension", status + "\n" + reason, error);
				}
			}
		}

	}

}
