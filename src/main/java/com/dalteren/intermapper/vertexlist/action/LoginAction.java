/*
 * Device-list login action that stays enabled only while the pane's server has no authenticated
 * user, and hands the actual login to the shared login routine. It listens on the server's user
 * stack and moves that listener whenever the pane is replaced, so user and connection events
 * re-run the enabling check.
 */
package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.CDebug;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.User;
import com.dalteren.intermapper.UserStack;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DeviceListPane;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;

import javax.swing.SwingUtilities;

public class LoginAction extends DeviceListAction {


    public LoginAction(DeviceListPane dlw) {
        super("login", dlw);
    }


    @Override
    public void setDeviceListPane(DeviceListPane win) {
        // Moving the listener from the old pane's user stack to the new one keeps one
        // registration, and stops the action reacting to a server it no longer serves.
        if (deviceListPane != win) {
            if (deviceListPane != null) {
                IMConnection server = deviceListPane.getServer();
                if (server != null) {
                    UserStack users = server.getUsers();
                    users.removePropertyChangeListener(propertyChangeDelegate);
                }
            }
            if (win != null) {
                IMConnection server = win.getServer();
                if (server != null) {
                    UserStack users = server.getUsers();
                    users.addPropertyChangeListener(propertyChangeDelegate);
                }
            }
            super.setDeviceListPane(win);
        }
    }


    public void setEnabled(boolean b) {
        IMConnection connection;

        if (deviceListPane != null) {
            connection = deviceListPane.getServer();
        } else {
            connection = null;
        }

        // With a connection, enabling needs either no user stack or one that is not yet
        // authenticated; without one, the requested value passes on to the pane and modal checks
        // below.
        if ((b) && (connection != null)) {
            UserStack users = connection.getUsers();

            b = ((users == null) || (!users.authenticated()));
        }

        // A document-modal action is also disabled while the pane's window has a modal child open.
        setEnabledImpl((b)
            && (deviceListPane != null)
            && ((!isDocumentModal())
                || (!WindowManager.hasModalChild(SwingUtilities
                    .windowForComponent(deviceListPane)))));
    }


    public void actionPerformed(ActionEvent evt) {
        IMConnection connection = deviceListPane.getServer();

        // The current user, if any, is passed on to the login routine; with no connection the
        // action gives error feedback and disables itself.
        if (connection != null) {
            UserStack users = connection.getUsers();
            User usr;

            if (users != null) {
                usr = users.getUser();
            } else {
                usr = null;
            }

            com.dalteren.intermapper.action.LoginAction.login(deviceListPane,
                connection, usr);
        } else {
            CDebug.provideErrorFeedback(deviceListPane);
            setEnabled(false);
        }
    }


    public void propertyChange(PropertyChangeEvent evt) {
        String type = evt.getPropertyName();

        // Both user and connection changes re-run setEnabled with true, so that method alone
        // decides the final state.
        if ("user".equalsIgnoreCase(type)) {
            setEnabled(true);
        } else if ("connected".equalsIgnoreCase(type)) {
            setEnabled(true);
        } else {
            super.propertyChange(evt);
        }
    }

}
