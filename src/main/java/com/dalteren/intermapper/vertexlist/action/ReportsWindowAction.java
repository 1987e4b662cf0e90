/*
 * Admin action that opens the reports window for the selected devices, or for the server itself
 * when no selected device has an ID. It listens for the pref.reportsserver.enabled server property
 * so changes re-run the enabling check. It stays usable while the pane's window has a modal child,
 * and it requires protocol version 1.3.
 */
package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.CDebug;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListPane;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ReportsWindowAction extends DeviceListAdminAction {
    public ReportsWindowAction(DeviceListPane pane) {
        super("reports-window", pane);

        // With no server at construction time no listener is registered, so changes to that
        // preference never reach this action.
        IMConnection imc = pane.getServer();
        if (imc != null) {
            imc.addPropertyChangeListener(
                "pref.reportsserver.enabled",
                propertyChangeDelegate);
        }
    }


    public void propertyChange(PropertyChangeEvent evt) {
        String type = evt.getPropertyName();

        if ("pref.reportsserver.enabled"
                .equalsIgnoreCase(type)) {
            setEnabled(true);
        } else {
            super.propertyChange(evt);
        }
    }


    public void actionPerformed(ActionEvent e) {
        IMConnection conn = deviceListPane.getServer();
        if ((deviceListPane.isConnected()) && (conn != null)) {
            Iterator<DeviceListEntry> devices
                = deviceListPane.getSelectedDevices();
            // Collects the non-null IDs of non-null selected entries; for example, three selected
            // devices where one lacks an ID give two IDs.
            List<Object> imids = new LinkedList<Object>();
            while (devices.hasNext()) {
                DeviceListEntry device = devices.next();
                if (device != null) {
                    Object imid = device.getIMID();
                    if (imid != null) {
                        imids.add(imid);
                    }
                }
            }
            // An empty list falls back to the server's own ID; if that is null too, the reports
            // routine gets an empty iterator.
            if (imids.isEmpty()) {
                Object imid = conn.getIMID();
                if (imid != null) {
                    imids.add(imid);
                }
            }
            com.dalteren.intermapper.action.ReportsWindowAction
                .openReportsWindow(imids.iterator(), conn, deviceListPane);
        } else {
            // A disconnected pane or a missing server only gives error feedback on the current
            // view.
            CDebug.provideErrorFeedback(deviceListPane.getCurrentView());
        }
    }


    @Override
    protected boolean isDocumentModal() {
        return false;
    }


    protected String getMinimumProtocolVersion() {
        return "1.3";
    }
}
