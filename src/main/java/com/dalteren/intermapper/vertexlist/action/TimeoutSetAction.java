/*
 * Edit action that groups the selected device entries by map and passes them, with the pane and
 * its server, to the shared timeout-setting routine.
 */
package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListPane;

import java.util.List;

public class TimeoutSetAction extends DeviceListSelectionEditAction {


    public TimeoutSetAction(DeviceListPane dlw) {
        super("set-device-timeout", dlw);
    }


    protected void doAction(List<DeviceListEntry> devices) {
        DeviceListPane pane = deviceListPane;

        com.dalteren.intermapper.action.TimeoutSetAction
            .setTimeout(pane, pane.getServer(), getDevicesByMap(devices));
    }

}
