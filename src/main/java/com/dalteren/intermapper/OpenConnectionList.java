/*
 * A connection list that holds only connected connections and keeps itself current through
 * connection-change events. Each added connection gets a listener delegate that holds the real
 * listener weakly, so a connection keeps this list reachable only through a weak reference. The
 * list's own field keeps the listener alive for as long as the list exists.
 */
package com.dalteren.intermapper;

import com.dalteren.intermapper.net.ConnectionChangeEvent;
import com.dalteren.intermapper.net.ConnectionListener;
import com.dalteren.intermapper.net.IMConnection;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Connection list which populates itself with open connections
 */
public class OpenConnectionList extends ConnectionList {

    /**
     * This strong reference is what keeps the weakly referenced listener from being collected.
     */
    private final ConnectionListener connectionListener = new OpenConnectionListener();
    private final ConnectionListener connectionListenerDelegate =
        new WeakConnectionListenerDelegate(connectionListener);

    public OpenConnectionList() { this(true); }

    protected OpenConnectionList(boolean initNow) {
        // The superclass is told not to initialise, so initList runs only when initNow is true and
        // a subclass can defer it.
        super(false);
        if (initNow) {
            initList();
        }
    }

    /**
     * Listeners are attached even to a disconnected connection, so a later connect event still
     * adds it.
     */
    public void add(DefaultListEntry dle) {
        if (dle != null) {
            IMConnection imc = getConnection(dle.getID());
            if (imc != null) {
                attachListeners(imc);
                if (imc.isConnected()) {
                    super.add(dle);
                }
            }
        }
    }

    protected void attachListeners(IMConnection imc) {
        // Removing before adding keeps repeated add calls from registering the delegate twice.
        imc.removeConnectionListener(connectionListenerDelegate);
        imc.addConnectionListener(connectionListenerDelegate);
    }

    private class OpenConnectionListener implements ConnectionListener {
        public void connectionChanged(ConnectionChangeEvent evt) {
            IMConnection imc = evt.getConnection();
            if (imc != null) {
                if (imc.isConnected()) {
                    add(imc);
                } else {
                    remove(imc);
                }
            }
        }
    }

    private static class WeakConnectionListenerDelegate implements ConnectionListener {
        private final Reference<ConnectionListener> listenerRef;

        WeakConnectionListenerDelegate(ConnectionListener listener) {
            listenerRef = new WeakReference<>(listener);
        }

        public void connectionChanged(ConnectionChangeEvent evt) {
            ConnectionListener listener = listenerRef.get();
            // Once the list has been collected, the delegate unregisters itself on the next event
            // from that connection.
            if (listener == null) {
                IMConnection conn = evt.getConnection();
                conn.removeConnectionListener(this);
            } else {
                listener.connectionChanged(evt);
            }
        }
    }
}
