/*
 * Device-list action that logs the pane's server out while it is connected; otherwise it gives
 * error feedback and disables itself.
 */
package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.CDebug;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DeviceListPane;

import java.awt.event.ActionEvent;

public class LogoutAction extends DeviceListAction {
    public LogoutAction(DeviceListPane dlw) {
        super("logout", dlw);
    }


    public void actionPerformed(ActionEvent e) {
        IMConnection connection = deviceListPane.getServer();

        if ((connection != null) && (connection.isConnected())) {
            connection.logout();
        } else {
            CDebug.provideErrorFeedback(deviceListPane);
            setEnabled(false);
        }
    }
}
