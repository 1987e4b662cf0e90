/*
 * Creates a new map by calling the shared createMap routine with the device list pane and its
 * server. Beyond what DeviceListAction provides, it has no selection or enablement logic of its
 * own.
 */
package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.intermapper.vertexlist.DeviceListPane;

import java.awt.event.ActionEvent;

/**
 *  Implements the Create Map action for creating a new map.
 */
public class CreateMapAction extends DeviceListAction {
    /** Constructs a new <code>CreateMapAction</code> with the given
        device list pane.  @param dlw the device list pane */
    public CreateMapAction(DeviceListPane dlw) {
	super("create-map", dlw);
    }

    /* Inherited. */
    public void actionPerformed(ActionEvent evt) {
	com.dalteren.intermapper.action.CreateMapAction.createMap(deviceListPane, deviceListPane.getServer());
    }
}
