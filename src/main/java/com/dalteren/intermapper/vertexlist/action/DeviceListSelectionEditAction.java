/*
 * Base for actions that edit the selected devices. It enables when the pane is connected and at
 * least one selected device is editable: its map must be editable on the server, and it must have
 * no path, be a member probe, or belong to a subclass that accepts collections. When run, it
 * gathers the editable selected devices and passes them to the list form of doAction, where the
 * shown subclasses group them by map with getDevicesByMap.
 */
package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListPane;

import java.awt.Component;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class DeviceListSelectionEditAction
extends DeviceListSelectionAction {

    /**
     * Returned as the minimum protocol version, so these actions need a server that supports 1.0.
     */
    protected static final String SUPPORTS_GLOBAL_EDITS_VERSION = "1.0";

    protected DeviceListSelectionEditAction(String name, DeviceListPane dlw) {
        super(name, dlw);
        setEnabled(true);
    }


    @Override
    public void setEnabled(boolean b) {
        DeviceListPane pane = deviceListPane;
        boolean isEnabled = b && pane != null && pane.isConnected() && !pane.isSelectionEmpty();

        if (isEnabled && pane != null) {
            // Enabled only if at least one selected device is editable
            isEnabled = false;
            for (Iterator<DeviceListEntry> itr = deviceListPane.getSelectedDevices();
            !isEnabled && itr.hasNext(); ) {
                DeviceListEntry device = itr.next();
                isEnabled = device != null && isEnabled(device);
            }
        }

        super.setEnabled(isEnabled);
    }


    @Override
    protected void doAction(Component c) {
        Iterator<DeviceListEntry> itr = deviceListPane.getSelectedDevices();
        LinkedList<DeviceListEntry> devices = new LinkedList<DeviceListEntry>();
        while (itr.hasNext()) {
            DeviceListEntry device = itr.next();

            if (device != null) {
                if (isEnabled(device) && canEdit(device.getMap())) {
                    devices.add(device);
                }
            }
        }

        // The list holds only devices that passed both checks, and it may be empty.
        doAction(devices);
    } // End doAction()


    @Override
    protected String getMinimumProtocolVersion() {
        return SUPPORTS_GLOBAL_EDITS_VERSION;
    }


    protected boolean supportsCollections() {
        return false;
    }


    protected boolean isEnabled(DeviceListEntry device) {
        // A device with a path counts only if it is a member probe or the subclass supports
        // collections.
        return (supportsCollections() || device.getPath() == null || device.isMemberProbe())
                && canEdit(device.getMap());
    }


    protected boolean canEdit(Object graphID) {
        IMConnection connection = deviceListPane.getServer();
        return (connection != null) && connection.isConnected()
                && connection.isMapEditable(graphID);
    }


    protected abstract void doAction(List<DeviceListEntry> devices);


    protected static Map<Object, Iterable<?>> getDevicesByMap(Iterable<DeviceListEntry> devices) {
        // Groups IDs by map. For example, entries A (map m1, vertex 5), B (m1, no vertex, ID 7)
        // and C (m2, vertex 9) give {m1: [5, 7], m2: [9]}. An entry with neither ID is dropped.
        Map<Object, Iterable<?>> deviceMap = new HashMap<Object, Iterable<?>>(10);
        for (Iterator<DeviceListEntry> itr = devices.iterator(); itr.hasNext(); ) {
            DeviceListEntry entry = itr.next();

            Object id = entry.getVertexID();
            if (id == null) {
                id = entry.getID();
            }
            if (id != null) {
                Object mapID = entry.getMap();
                List<Object> deviceList = (List<Object>)deviceMap.get(mapID);
                if (deviceList == null) {
                    deviceList = new LinkedList<Object>();
                    deviceMap.put(mapID, deviceList);
                }
                deviceList.add(id);
            } // End if we have a valid ID for the device
        }

        return deviceMap;
    }
}
