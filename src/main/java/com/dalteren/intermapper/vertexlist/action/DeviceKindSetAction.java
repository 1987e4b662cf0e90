package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListPane;

import java.util.List;

public class DeviceKindSetAction extends DeviceListSelectionEditAction {
    public DeviceKindSetAction(DeviceListPane dlw) {
        super("set-device-kind", dlw);
    }


    @Override
    public void setEnabled(boolean b) {
        boolean enabled = false;

        if (b && deviceListPane != null) {
            /* Make sure the user is logged on to a server with a configured database */
            IMConnection server = deviceListPane.getServer();
            if (server != null && server.isConnected()) {
                // Only a configured database enables this, unlike data retention. The inherited
                // checks must also pass.
                if (server.isDatabaseConfigured()) {
                    enabled = true;
                }
            } // End if server is connected
        } // End if we have a pane to work on

        super.setEnabled(enabled);
    } // End setEnabled()


    @Override
    protected void doAction(List<DeviceListEntry> devices) {
        com.dalteren.intermapper.action.DeviceKindSetAction.setDeviceKind(deviceListPane,
                deviceListPane.getServer(), getDevicesByMap(devices));
    } // End doAction()


    /**
     * Returning true lets collection entries with a non-null path count as editable, both when
     * enabling and when choosing devices.
     */
    @Override
    public boolean supportsCollections() {
        return true;
    }
}
