/*
 * Represents a server connection that the server opens back to this client. Its socket is a
 * ReverseSocketConnection listening on the given port, and its name and hash string come from the
 * remote host reported once connected. setConnected saves that host on connect and calls dispose
 * on disconnect.
 */
package com.dalteren.intermapper.net;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.UserStack;

/**
 * Connection that waits for the server to connect back to this client,
 * using a ReverseSocketConnection.
 */
public final class ReverseIMConnection extends LogIMConnection {
    private String host;

    public ReverseIMConnection(int port) {
        super(GUIResources.getText("label", "Reverse"), GUIResources.getText(
                "label", "Reverse"), port);
    }

    public String getName() {
        return getHost();
    }

    public String getHashString() {
        return (new StringBuilder(host != null ? host : getHost())).append(':')
                .append(getPort()).toString();
    }

    public void reconnect(UserStack user) {
    }

    protected SocketConnection createSocketConnection(String str, int port) {
        return new ReverseSocketConnection(port);
    }

    protected void setConnected(boolean flag) {
        // Acts only when the state actually changes, so repeated calls with the same flag neither
        // re-save the host nor dispose again.
        if (isConnected() != flag) {
            super.setConnected(flag);
            if (isConnected()) {
                host = getHost();
            } else {
                dispose();
            }
        }
    }

}
