/*
 * Asks the server to reset short-term packet loss for the selected devices by setting the
 * resetpktloss attribute, with an empty value, on them. The public overloads narrow step by step:
 * a Map supplies its window ancestor, and a Map plus window becomes a MapState through the
 * server's hash string and the map ID. The MapState then finds the connection by server ID. Each
 * step quietly does nothing when its input is null or the connection is missing or not connected.
 * The outcome goes to SetAttributeListener, which shows an error dialog over the given window.
 */
package com.dalteren.intermapper.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.MapState;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Component;
import java.awt.Window;
import java.text.MessageFormat;

import javax.swing.JOptionPane;

public class ResetShortPktlossAction extends SelectedDeviceEditAction {
    private static final String ATTRIBUTE = "resetpktloss";
    
    public ResetShortPktlossAction (CIMDocPanel mPanel) {
        super("reset-short-term-pktloss", mPanel);
    }
    
    /**
     * owner is ignored: dialogs attach to the window ancestor of mPanel's map instead.
     */
    public void doAction (Component owner, CIMDocPanel mPanel, Iterable<?> IDs) {
        resetShortPktloss(mPanel.getMap(), IDs);
    }
    
    public static void resetShortPktloss (Map map, Iterable<?> IDs) {
        resetShortPktloss(map.getWindowAncestor(), map, IDs);
    }

    public static void resetShortPktloss (Window w, Map map, Iterable<?> IDs) {
        if (map != null) {
            IMConnection server = map.getServer();
            if (server != null) {
                resetShortPktloss(w, MapState.getMapState(server.getHashString(), map.getID()), IDs);
            }
        }
    }
    
    public static void resetShortPktloss (Window w, MapState mapState, Iterable<?> IDs) {
        if (mapState != null) {
            IMConnection connection = IMConnectionFactory.getConnection(mapState.getServerID());
            if (connection != null && connection.isConnected()) {
                // The vertices are sent as XML built from IDs, and the result is reported only
                // through the listener.
                connection.setAttribute(mapState.getID(), createVerticesXML(IDs), ATTRIBUTE, "", new SetAttributeListener(w));
            }
        }
    }

    public static class SetAttributeListener implements KaliEventListener {
        private final Window win;
        public SetAttributeListener (Window w) {
            win = w;
        }
        
        @Override
        public void handleKaliResponse (KaliResponse evt) {
            int error = evt.getResponseCode();
            String title = null, status = null;
            String errorMsg = null;
            // OK leaves title, status and errorMsg null, so the check below shows nothing on
            // success. UNIMPLEMENTED and BAD_PARAMETER are both treated as an older server and get
            // an upgrade message. Any other code gets a generic failure, with the response value
            // as detail when there is one.
            switch (error) {
                case KaliResponse.OK:  /*  success  */
                    break;
                case KaliResponse.UNIMPLEMENTED:
                case KaliResponse.BAD_PARAMETER: {
                    title = GUIResources.getText("errors", "Unimplemented Feature");
                    status = GUIResources.getText("errors", "This feature is not implemented in this version of the InterMapper server software.");
                    String txt = GUIResources.getText("errors", "Please upgrade the server to {0} or later.");
                    errorMsg = MessageFormat.format(txt, "4.5.2");
                    break;
                }
                default: {
                    title = GUIResources.getText("errors", "Reset Packet Loss Failed");
                    status = GUIResources.getText("errors", "Unable to reset short-term packet loss.");
                    Object value = evt.getValue();
                    if (value != null) {
                        errorMsg = value.toString();
                    }
                    break;
                }
            }
            if (errorMsg != null || status != null) {
                OptionDialogFactory.showMessageDialogLater(win, status, errorMsg, title, JOptionPane.ERROR_MESSAGE);
            }
        }
        
        @Override
        public void handleKaliUpdate (KaliUpdate evt) { }
    }
}
