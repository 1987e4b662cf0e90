/*
 * Edit action that groups the selected device entries by map and hands them, with the pane and its
 * server, to the shared set-probe routine.
 */
package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListPane;

import java.util.List;

public class ProbeSetAction extends DeviceListSelectionEditAction {


    public ProbeSetAction(DeviceListPane dlw) {
        super("set-device-probe", dlw);
    }


    protected void doAction(List<DeviceListEntry> devices) {
        DeviceListPane pane = deviceListPane;

        com.dalteren.intermapper.action.ProbeSetAction.setProbe(pane,
            pane.getServer(), getDevicesByMap(devices));
    }

}
