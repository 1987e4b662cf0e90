/*
 * Ties a LogManager to the lifecycle of a server connection and its users. After a successful
 * login it opens the user's log list and calls for licenses again. Before a user logs out, that
 * user's log list is closed. On a change of connection state, logs are reopened on connect or all
 * closed on disconnect, and disposal waits until no logs remain open.
 */
package com.dalteren.intermapper.net;

import com.dalteren.intermapper.LogManager;
import com.dalteren.intermapper.User;

import java.io.IOException;

import javax.swing.SwingUtilities;

public class LogIMConnection extends IMConnection
{
    private final LogManager logManager;

    public LogIMConnection (final String name, final String address, final int port)
    {
        super (name, address, port);
        this.logManager = new LogManager (this);
    }
    @Override
    protected final boolean isLogoutActionsEnabled ()
    {
        return true;
    }

    /**
     * Calls getLicenses only for its effect; the return value is dropped.
     */
    private void recacheLicenses ()
    {
        this.getLicenses ();
    }

    @Override
    public final String login (final User u, final boolean tryGuest) throws IOException
    {
        final String val = super.login (u, tryGuest);
        // Only with the connection up and loginState 0 is the log list opened and are licenses
        // fetched again; otherwise the superclass result is just passed through.
        if (this.isConnected () && this.loginState == 0) {
            if (this.currentUser.logListOpen () == false) {
                this.logManager.openLogList (this.currentUser);
            }
            this.recacheLicenses ();
        }
        return val;
    }
    @Override
    public final synchronized void logout (final User u)
    {
        if (u != null) {
            // The log list is closed before super.logout, while u still passes isUser. A null user
            // skips logout entirely.
            if (this.getUsers ().isUser (u) && u.logListOpen ()) {
                this.closeLogList (u);
            }
            super.logout (u);
        }
    }
    @Override
    public final synchronized void closeLogList (final User u)
    {
        if (u != null) {
            if (this.getUsers ().isUser (u) && u.logListOpen ()) {
                this.logManager.closeLogList (u.getLogList ());
            }
            super.closeLogList (u);
        }
    }
    @Override
    public final void dispose ()
    {
        super.dispose ();
        this.logManager.dispose ();
    }

    @Override
    protected final boolean checkDispose ()
    {
        // The && short-circuits, so super.checkDispose is not consulted while any log is still
        // open.
        return this.logManager.countOpenLogs () == 0 && super.checkDispose ();
    }

    @Override
    protected void setConnected (final boolean c)
    {
        // Calls with an unchanged state do nothing, so logs are reopened or closed only on a real
        // transition.
        if (this.isConnected () != c) {
            super.setConnected (c);
            if (this.isConnected ()) {
                this.logManager.reopenLogs ();
            } else {
                // Closing all logs is posted to the Swing event thread instead of running on the
                // calling thread.
                SwingUtilities.invokeLater (this::disconnectImpl);
            }
        }
    }

    @Override
    protected final void userLoggedIn (final User u)
    {
        super.userLoggedIn (u);
        this.logManager.openLogList (u);
    }

    private void disconnectImpl ()
    {
        this.logManager.closeAllLogs ();
    }

    public final LogManager getLogManager ()
    {
        return this.logManager;
    }
}
