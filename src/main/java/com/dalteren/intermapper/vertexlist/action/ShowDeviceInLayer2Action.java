/*
 * Shows the one selected device in the layer 2 view by passing its address, the server and the
 * pane's window to the shared routine. Enabling requires an admin or a user with priv.layer2,
 * switches being allowed on the server, and exactly one selected row. The constructor registers
 * for serverextensions, pref.layer2.allowed and user-stack changes so that each of them re-runs
 * that check.
 */
package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.CDebug;
import com.dalteren.intermapper.UserStack;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.prefs.map.SwitchesPane;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListPane;

import java.awt.Component;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.util.Iterator;

import javax.swing.SwingUtilities;

public class ShowDeviceInLayer2Action extends DeviceListSelectionAction {
    public ShowDeviceInLayer2Action(DeviceListPane dlp) {
        super("show-in-layer2", dlp);

        // Listeners are attached only when the pane already has a server at construction.
        IMConnection conn = dlp.getServer();
        if (conn != null) {
            conn.addPropertyChangeListener(
                "serverextensions", propertyChangeDelegate);
            conn.addPropertyChangeListener("pref.layer2.allowed",
                propertyChangeDelegate);
            conn.getUsers().addPropertyChangeListener(propertyChangeDelegate);
        }
    }


    public void setEnabled(boolean b) {
        IMConnection connection;

        if (deviceListPane != null) {
            connection = deviceListPane.getServer();
        } else {
            connection = null;
        }

        boolean isLayer2Admin;
        if (connection != null) {
            UserStack users = connection.getUsers();

            // Either admin status or the layer 2 privilege qualifies, and without a connection the
            // user is treated as having neither.
            isLayer2Admin = users.isAdmin()
                || users.hasPrivilege("priv.layer2");
        } else {
            isLayer2Admin = false;
        }

        // For example, two selected rows disable the action even for an admin.
        super.setEnabled(b && isLayer2Admin && SwitchesPane
            .isSwitchesAllowed(deviceListPane.getServer())
            && (deviceListPane.getSelectedRowCount() == 1));
    }


    protected void doAction(Component c) {
        boolean success = false;

        IMConnection connection = deviceListPane.getServer();
        if (connection != null) {
            DeviceListEntry entry = null;
            // Takes the first non-null entry from the selection iterator fetched with true, and
            // the loop stops as soon as one is found.
            Iterator<DeviceListEntry> itr = deviceListPane
                .getSelectedDevices(true);

            while ((itr.hasNext()) && (entry == null)) {
                entry = itr.next();
            }

            if (entry != null) {
                String address = entry.getAddress();
                if (address != null) {
                    Window w = SwingUtilities.getWindowAncestor(deviceListPane);
                    com.dalteren.intermapper.action.ShowDeviceInLayer2Action
                        .showDeviceInLayer2(address, connection, w);
                    success = true;
                }
            }
        }

        // Error feedback covers no server, no usable entry, and an entry without an address.
        if (!success) {
            CDebug.provideErrorFeedback(deviceListPane);
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        String type = evt.getPropertyName();

        // Each of the three events re-checks enabling with true only while a pane is present.
        if ("serverextensions".equalsIgnoreCase(type)) {
            setEnabled(deviceListPane != null);
        } else if ("pref.layer2.allowed".equalsIgnoreCase(type)) {
            setEnabled(deviceListPane != null);
        } else if ("privs".equalsIgnoreCase(type)) {
            setEnabled(deviceListPane != null);
        } else {
            super.propertyChange(evt);
        }
    }
}
