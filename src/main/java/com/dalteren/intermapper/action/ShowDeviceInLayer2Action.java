/*
 * Enables and runs a Layer 2 (switches) view of one selected device. The enabled state is
 * recomputed from user privileges, whether switches are allowed on the connection, and the panel
 * selection, whenever the connection, its user stack or the selection changes. When run, the
 * action either uses the device's known address directly or first asks the server for the device's
 * "address" attribute and finishes from AddressDataListener. showDeviceInLayer2 opens the device
 * list window and points its switches view at that address, falling back to error feedback when
 * any step fails.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.AddressData;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.UserStack;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.prefs.map.SwitchesPane;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListPane;
import com.dalteren.intermapper.vertexlist.server.DeviceListWindow;
import com.dalteren.intermapper.xml.AddressDataParser;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.switches.SwitchesContentPane;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ShowDeviceInLayer2Action
        extends ConnectionAction
        implements ChangeListener {

    /**
     * Registers for server-extension, layer2-preference and user-stack changes so propertyChange
     * can re-check enablement; the panel's selection events reach stateChanged.
     */
    public ShowDeviceInLayer2Action(CIMDocPanel panel) {
        super("show-in-layer2", panel);
        IMConnection conn = getConnection();
        if (conn != null) {
            conn.addPropertyChangeListener("serverextensions", propertyChangeDelegate);
            conn.addPropertyChangeListener("pref.layer2.allowed", propertyChangeDelegate);
            conn.getUsers().addPropertyChangeListener(propertyChangeDelegate);
        }
        panel.addSelectionListener(this);
    }

    @Override
    public void setEnabled(boolean enabled) {
        boolean nowEnabled = enabled;
        // Extra checks apply only when enabling is requested and map is set; a request for false
        // is passed through unchanged.
        if (nowEnabled && map != null) {
            nowEnabled = false;
            IMConnection connection = docPanel.getServer();
            if (connection != null) {
                UserStack users = connection.getUsers();
                if ((users.isAdmin() || users.hasPrivilege("priv.layer2"))
                        && SwitchesPane.isSwitchesAllowed(getConnection())
                        && !docPanel.isSelectionEmpty()) {

                    // Counting stops at 2, which is enough to tell exactly one from several. For
                    // example, three selected devices stop the loop at 2 and disable the action.
                    // Null entries are not counted.
                    Iterator itr = docPanel.getSelectedDevices(true);
                    int numSelectedDevices = 0;
                    while (itr.hasNext() && numSelectedDevices < 2) {
                        DeviceListEntry entry = (DeviceListEntry) itr.next();
                        if (entry != null) {
                            numSelectedDevices++;
                        }
                    }
                    nowEnabled = numSelectedDevices == 1;
                }
            }
        }
        super.setEnabled(nowEnabled);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Stays false unless a show or an address lookup was started; any failed check ends in
        // error feedback on the panel.
        boolean success = false;
        IMConnection connection = getConnection();
        if (connection != null) {
            UserStack users = connection.getUsers();
            if (users.isAdmin() || users.hasPrivilege("priv.layer2")) {
                DeviceListEntry entry = null;
                // Takes the first non-null selected device; later entries are ignored.
                Iterator itr = docPanel.getSelectedDevices(true);
                while (itr.hasNext() && entry == null) {
                    entry = (DeviceListEntry) itr.next();
                }
                if (entry != null) {
                    String address = entry.getAddress();
                    // Without a cached address, the server is asked for the vertex's "address"
                    // attribute in the current map, and the rest happens asynchronously in
                    // AddressDataListener.
                    if (address == null) {
                        Map currentMap = getMap();
                        if (currentMap != null) {
                            // The parser for "addressdata" replies is installed before the request
                            // and removed by the listener once the response arrives.
                            connection.setTagParser("addressdata", new AddressDataParser());
                            connection.getAttribute(currentMap.getID(),
                                    Collections.singletonList(entry.getVertexID()),
                                    "address",
                                    new AddressDataListener(connection, SwingUtilities.getWindowAncestor(docPanel)));
                            // Here success means only that the request was sent, not that the
                            // device was shown.
                            success = true;
                        }
                    } else {
                        showDeviceInLayer2(address, getConnection(), SwingUtilities.getWindowAncestor(docPanel));
                        success = true;
                    }
                }
            }
        }
        if (!success) {
            CDebug.provideErrorFeedback(docPanel);
        }
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // Ignores intermediate selection updates. It passes true so that setEnabled does the real
        // checks, and it does nothing while the map is absent or disabled.
        if (!docPanel.isSelectionAdjusting()) {
            if (map != null && map.isEnabled()) {
                setEnabled(true);
            }
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String type = evt.getPropertyName();
        // All three properties only trigger a re-check, and each passes false when there is no
        // panel. The property names are matched without regard to case.
        if ("serverextensions".equalsIgnoreCase(type)) {
            setEnabled(docPanel != null);
        } else if ("pref.layer2.allowed".equalsIgnoreCase(type)) {
            setEnabled(docPanel != null);
        } else if ("privs".equalsIgnoreCase(type)) {
            setEnabled(docPanel != null);
        } else {
            super.propertyChange(evt);
        }
    }

    private static DeviceListWindow open(IMConnection connection, Window window, boolean bringToFront) {
        DeviceListWindow dlw = OpenDeviceListAction.openDeviceList(connection, Boolean.valueOf(bringToFront));
        // When the list window is not brought forward, the caller's window is raised again;
        // showDeviceInLayer2 always passes true.
        if (!bringToFront && window != null) {
            window.toFront();
        }
        return dlw;
    }

    public static void showDeviceInLayer2(String address, IMConnection connection, Window window) {
        boolean success = false;
        if (connection != null) {
            boolean bringToFront = true;
            DeviceListWindow dlw = open(connection, window, bringToFront);
            DeviceListPane dlp = dlw.getDeviceListPane();

            // If the switches view is not showing yet, it is opened already filtered to the
            // address. Otherwise the existing pane's host filter is replaced. Any other outcome,
            // including unsupported switches, gives error feedback on the window.
            if (dlp.isSwitchesSupported()) {
                if (!dlp.isSwitchesView()) {
                    dlp.showSwitchesView(address);
                    success = true;
                } else {
                    Component switchesPane = dlp.getSwitchesView();
                    if (switchesPane instanceof SwitchesContentPane) {
                        ((SwitchesContentPane) switchesPane).setHostFilter(address);
                        success = true;
                    }
                }
            }
        }
        if (!success) {
            CDebug.provideErrorFeedback(window);
        }
    }

    /**
     * Receives the server's answer to the address lookup and keeps the connection and parent
     * window needed to finish the show.
     */
    private static class AddressDataListener implements KaliEventResponder {

        private final Window window;
        private final IMConnection connection;

        private AddressDataListener(IMConnection connection, Window window) {
            this.connection = connection;
            this.window = window;
        }

        @Override
        public void handleKaliResponse(KaliResponse evt) {
            if (connection != null && connection.isConnected()) {
                // The parser is removed only while still connected; the response is processed
                // either way.
                connection.removeTagParser("addressdata");
            }
            Object value = evt.getValue();
            if (evt.getResponseCode() == KaliResponse.OK && value instanceof List) {
                String address = null;
                Iterator itr = ((List) value).iterator();
                // Uses the address of the first non-null AddressData in the list. If an OK
                // response holds no address, nothing is shown and no error appears.
                while (itr.hasNext() && address == null) {
                    AddressData addressData = (AddressData) itr.next();
                    if (addressData != null) {
                        address = addressData.address;
                    }
                }
                if (address != null) {
                    final String addr = address;
                    // The show is handed to the Swing event thread with invokeLater.
                    SwingUtilities.invokeLater(() -> showDeviceInLayer2(addr, connection, window));
                }
            } else {
                // A non-OK code or a non-list value shows an error dialog whose detail is the
                // value's text, or a fixed message when the value is null.
                String title = GUIResources.getText("errors", "Access Denied");
                String status = GUIResources.getText("errors", "Unable to find device address.");
                String msg;
                if (value != null) {
                    msg = value.toString();
                } else {
                    msg = GUIResources.getText("errors", "Null value returned by server.");
                }
                OptionDialogFactory.showMessageDialog(window, status, msg, title, JOptionPane.ERROR_MESSAGE);
            }
        }
    }

}
