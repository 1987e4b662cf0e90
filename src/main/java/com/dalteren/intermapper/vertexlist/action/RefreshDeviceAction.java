/*
 * Asks the connected server to refresh the selected devices, sending one refresh request for each
 * map the selection touches. The action requires protocol version 1.4.
 */
package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListPane;

import java.awt.Component;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RefreshDeviceAction extends DeviceListSelectionAction {
    public RefreshDeviceAction(DeviceListPane dlp) {
        super("refresh-devices", dlp);
    }


    protected void doAction(Component c) {
        IMConnection conn = deviceListPane.getServer();
        // Nothing happens when the pane has no server or the server is disconnected.
        if ((conn != null) && (conn.isConnected())) {
            Iterator<DeviceListEntry> entries = deviceListPane
                .getSelectedDevices();
            // The TreeMap keyed by each entry's map groups the entries, so five selected devices
            // on two maps give two refresh calls; the map keys must be comparable with each other,
            // and null entries are skipped.
            Map<Object, List<DeviceListEntry>> devices
                = new TreeMap<Object, List<DeviceListEntry>>();
            while (entries.hasNext()) {
                DeviceListEntry entry = entries.next();
                if (entry != null) {
                    List<DeviceListEntry> group = devices.get(entry.getMap());
                    if (group == null) {
                        group = new LinkedList<DeviceListEntry>();
                        devices.put(entry.getMap(), group);
                    }
                    group.add(entry);
                }
            }

            Iterator<Map.Entry<Object, List<DeviceListEntry>>>
                itr = devices.entrySet().iterator();
            Map.Entry<Object, List<DeviceListEntry>> e;
            while (itr.hasNext()) {
                e = itr.next();
                conn.refresh(e.getKey(), e.getValue(), null);
            }
        }
    }


    protected String getMinimumProtocolVersion() {
        return "1.4";
    }
}
