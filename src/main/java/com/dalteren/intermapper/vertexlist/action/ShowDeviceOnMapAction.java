/*
 * Highlights each selected device on its map through the shared highlight routine, using the
 * entry's vertex ID, its map and the pane's server.
 */
package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.intermapper.action.HighlightVertexAction;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListPane;

import java.awt.Component;
import java.util.Iterator;

public class ShowDeviceOnMapAction extends DeviceListSelectionAction {
    public ShowDeviceOnMapAction(DeviceListPane dlw) {
        super("show-device", dlw);
    }


    protected void doAction(Component c) {
        IMConnection connection = deviceListPane.getServer();
        Iterator<DeviceListEntry> itr = deviceListPane.getSelectedDevices();

        // Makes one highlight call per non-null selected entry, and passes the server even when it
        // is null, leaving that case to the routine.
        while (itr.hasNext()) {
            DeviceListEntry entry = itr.next();
            if (entry != null) {
                HighlightVertexAction.showVertex(entry.getVertexID(),
                    entry.getMap(), connection);
            }
        }
    }
}
