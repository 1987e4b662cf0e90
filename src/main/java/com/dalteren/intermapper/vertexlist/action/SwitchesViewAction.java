/*
 * Action that switches to the switches view, enabled only when the pane supports switches and the
 * user is an admin or holds priv.layer2. It listens for serverextensions and pref.layer2.allowed
 * on the pane's server and for changes on that server's user stack. It moves all three listeners
 * whenever it is attached to another pane, so those events re-run the enabling check.
 */
package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.intermapper.UserStack;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DeviceListPane;

import java.beans.PropertyChangeEvent;

public class SwitchesViewAction extends ChangeViewAction {
    public SwitchesViewAction(DeviceListPane panel) {
        super(panel, "switches");
    }

    @Override
    public void setDeviceListPane(DeviceListPane win) {
        // The old pane is read through getDeviceListPane before super.setDeviceListPane replaces
        // it, so the listeners come off the old server first.
        DeviceListPane deviceListPane = getDeviceListPane();

        if (deviceListPane != win) {
            if (deviceListPane != null) {
                IMConnection conn = deviceListPane.getServer();
                if (conn != null) {
                    conn.removePropertyChangeListener(
                        "serverextensions",
                        propertyChangeDelegate);
                    conn.removePropertyChangeListener("pref.layer2.allowed",
                        propertyChangeDelegate);
                    conn.getUsers().removePropertyChangeListener(propertyChangeDelegate);
                }
            }

            if (win != null) {
                IMConnection conn = win.getServer();
                if (conn != null) {
                    conn.addPropertyChangeListener(
                        "serverextensions",
                        propertyChangeDelegate);
                    conn.addPropertyChangeListener("pref.layer2.allowed",
                        propertyChangeDelegate);
                    conn.getUsers().addPropertyChangeListener(propertyChangeDelegate);
                }
            }

            super.setDeviceListPane(win);
        }
    }


    public void setEnabled(boolean b) {
        DeviceListPane deviceListPane = getDeviceListPane();
        boolean isAdmin = false;

        // Privileges are looked up only when enabling was requested and a pane exists; otherwise
        // isAdmin stays false and the action is disabled.
        if ((b) && (deviceListPane != null)) {
            IMConnection connection = deviceListPane.getServer();

            if (connection != null) {
                UserStack users = connection.getUsers();

                isAdmin = users.isAdmin()
                    || users.hasPrivilege("priv.layer2");
            }
        }

        super.setEnabled((b)
            && (deviceListPane != null)
            && (deviceListPane.isSwitchesSupported())
            && (isAdmin));
    }

    public void propertyChange(PropertyChangeEvent evt) {
        String type = evt.getPropertyName();

        // All three events re-check with true, leaving the decision to setEnabled.
        if ("serverextensions".equalsIgnoreCase(type)) {
            setEnabled(true);
        } else if ("pref.layer2.allowed".equalsIgnoreCase(type)) {
            setEnabled(true);
        } else if ("privs".equalsIgnoreCase(type)) {
            setEnabled(true);
        } else {
            super.propertyChange(evt);
        }
    }
}
