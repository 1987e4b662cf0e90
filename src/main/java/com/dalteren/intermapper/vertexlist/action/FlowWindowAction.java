/*
 * Opens the flow window for the chosen devices and networks. It is enabled only while the pane's
 * server is connected and returns flow context info.
 */
package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DeviceListPane;

import java.awt.Window;
import java.util.List;

import javax.swing.SwingUtilities;

public class FlowWindowAction
extends BuiltinExtensionAction {
    public FlowWindowAction(DeviceListPane dlw) {
        super("net-flows-action", "com.dalteren.intermapper.flows", dlw);
    }


    @Override
    public void setEnabled(boolean b) {
        IMConnection server = deviceListPane.getServer();

        super.setEnabled(b && server != null && server.isConnected()
                && com.dalteren.intermapper.action.FlowWindowAction.getContextInfo(server) != null);
    }


    @Override
    protected void openExtensionWindow(List<?> deviceIDs, List<?> networkIDs,
            Object graphID, IMConnection connection, Window window) {
        // Passes null as the third argument, and passes the pane's own window in place of the
        // window argument.
        com.dalteren.intermapper.action.FlowWindowAction.openFlowWindow(deviceIDs, networkIDs, null, graphID,
                connection, SwingUtilities.windowForComponent(deviceListPane));
    }
}
