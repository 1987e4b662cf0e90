/*
 * Selects every row in the devices table whose status is among getEnabledStatuses. It listens to
 * the filtered tree-table model's counts for those statuses, so any count change re-evaluates
 * enabling. It enables only on a filtered tree-table view, when some device has those statuses and
 * the selection is not already exactly those devices. An empty selection is allowed because the
 * action builds its own selection.
 */
package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.gui.swing.treetable.JTreeTable;
import com.dalteren.gui.swing.treetable.TreeTableModel;
import com.dalteren.intermapper.vertexlist.CountListener;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListPane;
import com.dalteren.intermapper.vertexlist.FilteredDeviceTreeTableModel;

import java.awt.Component;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

public abstract class DeviceStatusAction
extends DeviceListSelectionAction implements CountListener {

    protected DeviceStatusAction(String name, DeviceListPane dlp) {
        super(name, dlp);
    }


    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b && isEnabledForCurrentStatus());
    }


    @Override
    public void setDeviceListPane(DeviceListPane win) {
        if (deviceListPane != win) {
            if (deviceListPane != null) {
                // Count listeners move from the old pane's model to the new one, so counts from a
                // pane no longer in use stop driving this action.
                TreeTableModel tableModel = deviceListPane.getDevicesView().getTreeTableModel();
                if (tableModel instanceof FilteredDeviceTreeTableModel) {
                    FilteredDeviceTreeTableModel model = (FilteredDeviceTreeTableModel)tableModel;
                    for (int status : getEnabledStatuses()) {
                        model.removeStatusCountListener(status, this);
                    }
                }
            }

            super.setDeviceListPane(win);

            if (deviceListPane != null) {
                TreeTableModel tableModel = deviceListPane.getDevicesView().getTreeTableModel();
                if (tableModel instanceof FilteredDeviceTreeTableModel) {
                    FilteredDeviceTreeTableModel model = (FilteredDeviceTreeTableModel)tableModel;
                    for (int status : getEnabledStatuses()) {
                        model.addStatusCountListener(status, this);
                    }
                }
            }

            setEnabled(true);
        }
    }


    /**
     * A count change re-runs the full enable check; the new count itself is not used.
     */
    public void countChanged(int newCount) {
        setEnabled(true);
    }


    public void countChanged2(int newCount, Object callingFrom) {
        setEnabled(true);
    }


    @Override
    protected void doAction(Component c) {
        if (c instanceof JTable) {
            JTable table = (JTable)c;
            int numDevices = table.getRowCount();
            ListSelectionModel model = table.getSelectionModel();
            // Marks the clear and the additions as one adjusting run, so listeners that wait for
            // the end of adjustment react once.
            model.setValueIsAdjusting(true);
            model.clearSelection();
            // Arrays.binarySearch needs this array in ascending order, so subclasses must return
            // their statuses sorted.
            int[] statusArray = getEnabledStatuses();

            DeviceListEntry entry;
            for (int i = 0; i < numDevices; i++) {
                // Table row i and the pane's device entry i are treated as the same device.
                entry = deviceListPane.getDeviceInfo(i);
                if (entry != null && Arrays.binarySearch(statusArray, entry.getStatus()) >= 0) {
                    model.addSelectionInterval(i, i);
                }
            }
            model.setValueIsAdjusting(false);
        }
    }


    @Override
    protected boolean supportsCurrentView() {
        JTable table;
        boolean supportsView = false;

        table = DeviceListPane.getTableForView(deviceListPane.getCurrentView());
        if (table instanceof JTreeTable) {
            supportsView = ((JTreeTable)table).getTreeTableModel()
                    instanceof FilteredDeviceTreeTableModel;
        }

        return supportsView;
    }


    @Override
    protected boolean supportsEmptySelection() {
        return true;
    }


    protected boolean isEnabledForCurrentStatus() {

        int[] status = getEnabledStatuses();
        boolean isEnabled = false;

        DeviceListPane pane = deviceListPane;
        if (pane != null) {

            // Sums the filtered model's counts for the enabled statuses; any other kind of view
            // leaves the total at zero, which disables the action.
            JTable table = DeviceListPane.getTableForView(deviceListPane.getCurrentView());
            TreeTableModel treeTableModel;
            int numStatusDevices = 0;

            if (table instanceof JTreeTable) {
                treeTableModel = ((JTreeTable)table).getTreeTableModel();
                if (treeTableModel instanceof FilteredDeviceTreeTableModel) {
                    FilteredDeviceTreeTableModel model = (FilteredDeviceTreeTableModel)treeTableModel;
                    for (int s : status) {
                        numStatusDevices += model.getDeviceStatusCount(s, false);
                    }
                }
            }

            if (numStatusDevices > 0) {
                int numSelectedStatusDevices = 0;
                // Lookup by status, so every status must lie between 0 and 7.
                boolean[] enabledStatuses = new boolean[8];
                Arrays.fill(enabledStatuses, false);
                for (int s : status) {
                    enabledStatuses[s] = true;
                }

                DeviceListEntry devEntry;
                for (Iterator<DeviceListEntry> selectedDevices = deviceListPane.getSelectedDevices();
                !isEnabled && selectedDevices.hasNext();) {
                    devEntry = selectedDevices.next();
                    // A selected device with another status means running the action would change
                    // the selection, so the loop can stop here.
                    if (enabledStatuses[devEntry.getStatus()]) {
                        numSelectedStatusDevices++;
                    } else {
                        isEnabled = true;
                    }
                }

                // Example: statuses 2 and 3 with counts 4 and 1 give a total of 5. If exactly
                // those 5 devices are selected, 5 < 5 fails and the action stays disabled; with 3
                // of them selected, it enables.
                isEnabled |= numSelectedStatusDevices < numStatusDevices;

            } // End if there are devices with these statuses at all
        }

        return isEnabled;
    } // End isEnabledForCurrentStatus


    protected abstract int[] getEnabledStatuses();
}
