/*
 * Base for actions that open a server-provided extension window for the devices selected in a
 * device list. The action is enabled only while the pane's server is connected and has context
 * info for this action's extension ID, and it re-evaluates that whenever the server reports a
 * "serverextensions" change. On activation it gathers the addresses of the selected devices and
 * hands them to the subclass's openExtensionWindow.
 */
package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListPane;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 *  Extremely light implementation of server-provided extension
 *  activation.
 */
abstract class BuiltinExtensionAction extends DeviceListAction {
    /** The ID of the extension associated with this action. */
    private final String extensionID;

    /** Constructs a new <code>BuiltinExtensionAction</code> with the
        given name, extension ID, and device list pane.  @param name
        the action's name @param extID the extension ID @param pane
        the device list pane */
    public BuiltinExtensionAction(String name, String extID, DeviceListPane pane) {
	super(name, pane);
	this.extensionID = extID;
	// The listener is attached only to the server the pane has at construction. A pane built
	// without a server never passes on extension updates to this action.
	IMConnection server = pane.getServer();
	if (server != null)
	    server.addPropertyChangeListener("serverextensions", propertyChangeDelegate);
    }

    /* Inherited. */
    public void setEnabled(boolean b) {
	IMConnection  server = deviceListPane.getServer();
	// A requested enable is overridden to false unless the server exists, is connected and has
	// context info for this extension ID.
	super.setEnabled((b && (server != null) && server.isConnected()) ?
			 (com.dalteren.intermapper.action.BuiltinExtensionAction.getContextInfo(extensionID, server) != null) :
			 false);
    }

    /* Inherited. */
    public void actionPerformed(ActionEvent evt) {
	IMConnection  server = deviceListPane.getServer();
	if (server != null && server.isConnected()) {
	    Iterator<DeviceListEntry> itr = deviceListPane.getSelectedDevices();
	    LinkedList<String> addresses = new LinkedList<String>();

	    while (itr.hasNext()) {
		DeviceListEntry  device = itr.next();

		// Null devices and devices without an address are skipped, so the list may be shorter than
		// the selection, or empty.
		if (device != null) {
		    String  addr = device.getAddress();
		    if (addr != null) {
			addresses.add(addr);
		    }
		}
	    }
	    // The other addresses and the selected objects are passed as null, and the pane's window
	    // becomes the owner.
	    openExtensionWindow(addresses, null, null, server, SwingUtilities.windowForComponent(deviceListPane));
	}
    }

    /* Inherited. */
    public void propertyChange(PropertyChangeEvent evt){
	String  type = evt.getPropertyName();

	// The property name is matched ignoring case. Calling setEnabled(true) re-runs the connection
	// and context-info checks.
	if ("serverextensions".equalsIgnoreCase(type))
	    setEnabled(true);
	else
	    super.propertyChange(evt);
    }

    /* Inherited. */
    protected boolean isDocumentModal() {
	return true;
    }

    /** Opens the extension window.  @param addresses the addresses to
        load @param otherAddresses the locations associated with the
        objects @param objs the selected Objects
	*/
    protected abstract void openExtensionWindow(List<?> addresses, List<?> otherAddresses,
						Object objs, IMConnection server, Window owner);
}
