/*
 * Enables the "datasets" view switch only when the pane's server speaks protocol version 1.4 or
 * later. The version check runs only on enable requests, so a disable passes straight through.
 */
package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DeviceListPane;
import com.dalteren.util.Version;

public class DatasetViewAction extends ChangeViewAction {

    public DatasetViewAction(DeviceListPane panel) {
        super(panel, "datasets");
    }


    @Override
    public void setEnabled(boolean b) {

        boolean datasetViewAvailable = false;
        DeviceListPane deviceListPane = getDeviceListPane();

        if (b && deviceListPane != null) { /* Only check if we're doing an enable */

            IMConnection connection = deviceListPane.getServer();
            // A missing connection or an unknown version leaves the view unavailable instead of
            // failing.
            Version protocolVersion = connection != null ? connection.getProtocolVersion() : null;
            datasetViewAvailable = protocolVersion != null && protocolVersion.compareTo("1.4") >= 0;
        }

        super.setEnabled(b && deviceListPane != null && datasetViewAvailable);
    }
}
