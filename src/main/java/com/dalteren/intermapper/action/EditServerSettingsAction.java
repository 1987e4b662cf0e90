/*
 * Opens the server settings window for a connected server, optionally jumping to one preference
 * pane. All of the static editServerSettings overloads end in the six-argument form. That form
 * asks the connection to open a settings session with a ServerSettingsListener. If the call
 * returns true, the window is shown at once and the session is closed right after setVisible. The
 * listener also handles the server's reply: on OK it shows the same window on the Swing event
 * thread, and on the listed errors it closes the session and shows a message dialog. A missing or
 * disconnected connection gets an error dialog instead.
 */
package com.dalteren.intermapper.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.NotificationListEntry;
import com.dalteren.intermapper.ServerPrefsWindow;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.prefs.AbstractPrefsWindow;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class EditServerSettingsAction extends AdminAction {

    public static void editServerSettings(Component comp, IMConnection connection) {
        // The two nulls select the (String, PREFS_PANECHANGE_LISTENER) overload, so the call
        // passes through it and ends in the six-argument form with forLinkNotifiers false and no
        // notifier or pane selection.
        editServerSettings(comp, connection, null, null);
    }

    public static void editServerSettings(Component comp, IMConnection connection, String pref, boolean forLinkNotifiers, NotificationListEntry notifier) {
        editServerSettings(comp, connection, pref, forLinkNotifiers, notifier, null);
    }
    
    public static void editServerSettings(Component comp, IMConnection connection, String pref, boolean forLinkNotifiers, NotificationListEntry notifier, AbstractPrefsWindow.PREFS_PANECHANGE_LISTENER changeListener) {
        // The connection must be both non-null and connected; otherwise the else branch reports
        // the error and no session is opened.
        if (connection != null && connection.isConnected()) {
            // A false return shows nothing here.
            if (connection.openServerSettings(new ServerSettingsListener(comp, connection, pref, forLinkNotifiers, notifier, changeListener))) {
                ServerPrefsWindow window = ServerPrefsWindow.getServerSettingsWindow(connection, forLinkNotifiers, notifier);
                // With no pref, the window opens on whatever pane it shows by default.
                if (pref != null)
                    window.select(pref, changeListener);
                window.setVisible(true);
                // Ends the settings session opened above, once setVisible has been called.
                connection.closeServerSettings();
            }
        } else {
            String status = GUIResources.getText("errors", "Unable to open server settings for {0}.");	// $NON-NLS-1$
            // The connection's text fills {0} in the heading and is also passed as the dialog's
            // third text; a null connection gives an empty string there.
            OptionDialogFactory.showMessageDialog(comp, MessageFormat.format(status, connection),
                                       GUIResources.getText("errors", "You must be connected to an InterMapper server in order to edit the server settings."),	// $NON-NLS-1$
                                       (connection != null ? connection.toString() : ""), //$NON-NLS-1$
                                       JOptionPane.OK_OPTION);
        }
    }

    public static void editServerSettings(Component comp, IMConnection connection, String pref) {
        editServerSettings(comp, connection, pref, false, null);
    }

    public static void editServerSettings(Component comp, IMConnection connection, String pref, AbstractPrefsWindow.PREFS_PANECHANGE_LISTENER changeListener) {
        editServerSettings(comp, connection, pref, false, null, changeListener);
    }
    
    public EditServerSettingsAction(IMConnection conn) {
        super("edit-server-settings", conn);
    }
    
    public EditServerSettingsAction(CIMDocPanel panel) {
        super("edit-server-settings", panel);
    }

    @Override
    public boolean supportsListView() {
        return true;
    }
        
    /* (non-Javadoc)
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
    @Override
    public void actionPerformed(ActionEvent evt) {
        // Uses the action's own panel and connection, with no preference pane preselected.
        editServerSettings(docPanel, getConnection());
    }

    static {
        ServerPrefsWindow.class.getName(); // Keeps a reference to ServerPrefsWindow.
    }

    /**
     * Kali listener handed to openServerSettings. It carries the same arguments as the call so it
     * can rebuild the window from the response, and as a Runnable it does that work when
     * scheduled.
     */
    private static class ServerSettingsListener implements KaliEventListener, Runnable {
        
        private final Component component;
        private final IMConnection server;
        private final String initialPref;
        private final boolean forLinkNotifiers;
        private final NotificationListEntry initNotifier;
        private final AbstractPrefsWindow.PREFS_PANECHANGE_LISTENER pefChangeListener;
        
        ServerSettingsListener(Component c, IMConnection connection, String pref, boolean forLinkNotifiers, NotificationListEntry notifier, AbstractPrefsWindow.PREFS_PANECHANGE_LISTENER changeListener) {
            component = c;
            server = connection;
            initialPref = pref;
            this.forLinkNotifiers = forLinkNotifiers;
            initNotifier = notifier;
            pefChangeListener = changeListener;
        }
        
        @Override
        public void run() {
            ServerPrefsWindow window = ServerPrefsWindow.getServerSettingsWindow(server, forLinkNotifiers, initNotifier);
            if (initialPref != null)
                window.select(initialPref, pefChangeListener);
            window.setVisible(true);
        }

        @Override
        public void handleKaliResponse(KaliResponse evt) {
            int error = evt.getResponseCode();
            String status = null;
            String reason = null;
            switch (error) {
            case KaliResponse.OK:
                // Defers run() to the Swing event thread, where the window is built and shown.
                SwingUtilities.invokeLater(this);
                break;
            case KaliResponse.UNAUTHORIZED: {
                String msg = (String) evt.getValue();
                // A server text with a newline after its first character is split in two: "Access
                // denied\nAdmin required" gives status "Access denied" and reason "Admin
                // required". A text with no newline, or one that starts with a newline, falls
                // through to the generic message below.
                int eol = msg.indexOf('\n', 0);
                if (eol > 0) {
                    status = msg.substring(0, eol);
                    reason = msg.substring(eol + 1);
                    break;
                }
                // Fall through to the generic message
            }
            case KaliResponse.ALREADY_OPEN:
            case KaliResponse.UNKNOWN_USER:
            case KaliResponse.BAD_PARAMETER:
                status = GUIResources.getText("errors", "Unable to open server settings for {0}.");	// $NON-NLS-1$
                status = MessageFormat.format(status, server);
                reason = (String) evt.getValue();
                break;
            // An unimplemented request shows no dialog and leaves the session as it is.
            case KaliResponse.UNIMPLEMENTED:
                break;
            default:
                // Unlisted codes go to the debug handler; status stays null, so no dialog follows.
                KaliDebug.handleError(evt);
                break;
            }
            if (status != null) {
                // Closes the session before the dialog for every code that set a status.
                server.closeServerSettings();
                OptionDialogFactory.showMessageDialog(component, status, reason, server.toString(), JOptionPane.OK_OPTION);
            }
        }

        @Override
        public void handleKaliUpdate(KaliUpdate update) {
            // Ignore all updates.
        }
        
    }

}
