/*
 * Device-list action that starts a MIB import on the pane's server, and is enabled only while that
 * server exists and is connected.
 */
package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DeviceListPane;

import java.awt.event.ActionEvent;

public class ImportMIBAction extends DeviceListAction {


    public ImportMIBAction(DeviceListPane dlw) {
        super("import-mib", dlw);
    }


    public void setEnabled(boolean b) {
        // A request to enable becomes false when there is no pane, no server or a disconnected
        // server, and a request to disable stays false.
        if ((b) && (deviceListPane != null)) {
            IMConnection server = deviceListPane.getServer();
            b = ((server != null) && (server.isConnected()));
        } else {
            b = false;
        }

        super.setEnabled(b);
    }


    public void actionPerformed(ActionEvent evt) {
        com.dalteren.intermapper.action.ImportMIBAction
            .importMIB(deviceListPane.getServer());
    }

}
