package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.DeviceListModel;
import com.dalteren.intermapper.graph.graph2d.Device;

import java.awt.event.ActionEvent;
import java.util.Iterator;

/**
 * Extension of SelectAllVerticesAction that selects all devices rather than all
 * vertices.
 *
 */
public class SelectDevicesAction extends SelectAllVerticesAction {
    
    public SelectDevicesAction(CIMDocPanel panel) {
        super("select-all-devices", panel);
    }
    
    /**
     * Selects all devices, replacing the current selection.
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
        if (docPanel.isIconView()) {
            // Select all nodes that are devices from the map
            final DeviceListModel model = map.getDeviceListModel();
            // Replaces the current selection instead of adding to it.
            map.setSelectionIsAdjusting(true);
            map.selectNone();
            // The model is iterated while holding its lock.
            synchronized (model.getLock()) {
                final Iterator<Device> iter = model.iterator();
                while (iter.hasNext()) {
                    map.selectVertex(iter.next(), true);
                }
            }
            map.setSelectionIsAdjusting(false);
        } else if (docPanel.isListViewWithDevices()) {
            docPanel.selectAllDevices();
        }
    }
    
    @Override
    protected final boolean supportsCurrentView() {
        // The action is offered only in these two kinds of view.
        return docPanel.isIconView() || docPanel.isListViewWithDevices();
    }
}
