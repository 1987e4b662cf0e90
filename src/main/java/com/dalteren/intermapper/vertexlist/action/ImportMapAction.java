/*
 * Device-list action that hands the pane's server to the shared map import routine, passing true
 * as its second argument.
 */
package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.intermapper.vertexlist.DeviceListPane;

import java.awt.event.ActionEvent;

public class ImportMapAction extends DeviceListAction {


    public ImportMapAction(DeviceListPane dlw) {
        super("import-map", dlw);
    }


    public void actionPerformed(ActionEvent evt) {
        com.dalteren.intermapper.action.ImportMapAction
            .importMap(deviceListPane.getServer(), true);
    }

}
