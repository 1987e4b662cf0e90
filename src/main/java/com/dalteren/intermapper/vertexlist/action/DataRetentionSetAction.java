package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.intermapper.action.DeviceDataRetentionSetAction;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListPane;

import java.util.List;

/**
 * This is a kind of tricky one.  It is by default disabled if the
 * IMConnection isDatabaseConfigured() returns false.  BUT,
 * if isPerDatasetRetentionPolicySupported() returns true, then it
 * is available, no matter what isDatabaseConfigured() says.
 */
public class DataRetentionSetAction extends DeviceListSelectionEditAction {

    public DataRetentionSetAction(DeviceListPane dlw) {
        super("set-data-retention", dlw);
    }


    /**
     * The result is still combined with the inherited checks: a connected pane, a nonempty
     * selection, at least one editable selected device, and protocol 1.0 or later.
     */
    @Override
    public void setEnabled(boolean b) {
        boolean enabled = false;

        if (b && (deviceListPane != null)) {
            /* Make sure the user is logged on to a server with a configured database or per-dataset retention */
            IMConnection server = deviceListPane.getServer();
            if ((server != null) && server.isConnected()) {
                // Per-dataset retention support enables this even when no database is configured;
                // either one is enough.
                if (server.isDatabaseConfigured() || server.isPerDatasetRetentionPolicySupported()) {
                    enabled = true;
                }
            } // End if server is connected
        } // End if we have a pane to work on

        super.setEnabled(enabled);
    } // End setEnabled()


    @Override
    protected void doAction(List<DeviceListEntry> devices) {
        // Selected devices arrive already filtered to editable ones and are grouped by map before
        // the call.
        DeviceDataRetentionSetAction.setDataRetention(deviceListPane,
                deviceListPane.getServer(), getDevicesByMap(devices));
    } // End doAction()
}
