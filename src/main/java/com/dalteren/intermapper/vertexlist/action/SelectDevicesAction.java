/*
 * Selects every device row in the pane's list view, and is enabled only when that view is a table
 * with some rows unselected and the pane is not showing switches.
 */
package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.intermapper.vertexlist.DeviceListPane;

import java.awt.Component;

import javax.swing.JTable;

public class SelectDevicesAction extends DeviceListSelectionAction {
    public SelectDevicesAction(DeviceListPane win) {
        super("select-all-devices", win);
    }


    public void setEnabled(boolean b) {
        // For example, a table with 10 rows and all 10 selected disables the action while 9
        // selected enables it, and an empty table disables it.
        if (b && deviceListPane.isListViewWithDevices()
                && (view instanceof JTable)) {
            JTable table = (JTable) view;
            int numRows = table.getRowCount();
            b = ((numRows > 0)
                && (table.getSelectedRowCount() < numRows));
        }
        super.setEnabled(b && !deviceListPane.isSwitchesView());
    }


    protected void doAction(Component c) {
        if (deviceListPane.isListViewWithDevices()) {
            deviceListPane.selectAllDevices();
        }
    }


    /**
     * Returning true lets the action run with nothing selected.
     */
    protected boolean supportsEmptySelection() {
        return true;
    }

}
