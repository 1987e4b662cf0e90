/*
 * Edit action that groups the selected device entries by map through the inherited getDevicesByMap
 * and passes them, with the pane and its server, to the shared poll-interval routine.
 */
package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.intermapper.action.DevicePollIntervalSetAction;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListPane;

import java.util.List;

public class PollIntervalSetAction extends DeviceListSelectionEditAction {


    public PollIntervalSetAction(DeviceListPane dlw) {
        super("set-device-poll", dlw);
    }


    protected void doAction(List<DeviceListEntry> devices) {
        DeviceListPane pane = deviceListPane;

        DevicePollIntervalSetAction.setPollInterval(pane, pane.getServer(),
            getDevicesByMap(devices));
    }

}
