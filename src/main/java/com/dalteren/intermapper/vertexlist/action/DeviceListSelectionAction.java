/*
 * Base for actions that work on the pane's current view and selection. It listens to selection
 * changes and to the pane's "view" property, and keeps the current view only while it is a JTable.
 * It enables only with a table view that the subclass accepts and, unless supportsEmptySelection
 * allows otherwise, a non-empty selection. actionPerformed hands the current view to doAction.
 */
package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.intermapper.vertexlist.DeviceListPane;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;

import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class DeviceListSelectionAction extends DeviceListAction implements ChangeListener {
    protected Component view;


    protected DeviceListSelectionAction(String name, DeviceListPane dlw) {
        super(name, dlw);
        setEnabled(true);
    }


    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b
                && deviceListPane != null
                && (supportsEmptySelection() || !(deviceListPane.isSelectionEmpty()))
                && supportsCurrentView());
    }


    @Override
    public void setDeviceListPane(DeviceListPane win) {
        if (deviceListPane != win) {
            if (deviceListPane != null) {
                deviceListPane.removeSelectionListener(this);
                deviceListPane.removePropertyChangeListener("view", propertyChangeDelegate);
            }
            super.setDeviceListPane(win);
            if (deviceListPane != null) {
                deviceListPane.addSelectionListener(this);
                deviceListPane.addPropertyChangeListener("view", propertyChangeDelegate);
            }
            // Re-reading the view for the new pane also re-evaluates enabling.
            viewChanged();
        }
    }


    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        Component oldView = view;
        // A changed view has already re-evaluated enabling inside setCurrentView, so only events
        // that left the view unchanged go on to the base handling.
        viewChanged();
        if (view == oldView) {
            super.propertyChange(evt);
        }
    }


    @Override
    public void actionPerformed(ActionEvent evt) {
        if (deviceListPane != null) {
            doAction(deviceListPane.getCurrentView());
        }
    }


    public void stateChanged(ChangeEvent e) {
        // Any selection change re-evaluates enabling from scratch.
        setEnabled(true);
    }


    protected void setCurrentView(Component c) {
        if (c != view) {
            // A non-table view, or no view, is stored as null and disables the action.
            if (c instanceof JTable) {
                view = c;
            } else {
                view = null;
            }
            setEnabled(view != null);
        }
    }


    protected void viewChanged() {
        Component deviceListView;
        if (deviceListPane != null) {
            deviceListView = deviceListPane.getCurrentView();
        } else {
            deviceListView = null;
        }
        setCurrentView(deviceListView);
    }


    @Override
    protected boolean isDocumentModal() {
        return true;
    }


    protected boolean supportsCurrentView() {
        return true;
    }


    protected boolean supportsEmptySelection() {
        return false;
    }


    protected abstract void doAction(Component c);
}
