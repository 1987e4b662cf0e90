/*
 * Device-list action that passes the pane and its server to the shared probe-reload routine, with
 * enabling rules from the inherited action.
 */
package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.intermapper.vertexlist.DeviceListPane;

import java.awt.event.ActionEvent;

public class ReloadProbesAction extends DeviceListAction {


    public ReloadProbesAction(DeviceListPane dlw) {
        super("reload-probes", dlw);
    }


    public void actionPerformed(ActionEvent evt) {
        com.dalteren.intermapper.action.ReloadProbesAction
            .doAction(deviceListPane, deviceListPane.getServer());
    }

}
