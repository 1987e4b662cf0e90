/*
 * Device-list action that forwards the pane's server to the shared probe import routine, with
 * enabling left to the inherited action.
 */
package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.intermapper.vertexlist.DeviceListPane;

import java.awt.event.ActionEvent;

public class ImportProbeAction extends DeviceListAction {


    public ImportProbeAction(DeviceListPane dlw) {
        super("import-probe", dlw);
    }


    public void actionPerformed(ActionEvent evt) {
        com.dalteren.intermapper.action.ImportProbeAction
            .importProbe(deviceListPane.getServer());
    }

}
