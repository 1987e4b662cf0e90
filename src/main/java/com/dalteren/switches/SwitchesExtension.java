/*
 * Plugs a Switches Server view into the host's extension framework by handing out one shared
 * content pane, configured from the host context, and starting it on a connection to the server.
 * Connections live in a static cache keyed weakly by connection ID, so instances started with the
 * same ID share one live connection. start(Object, Logger) tries the cache first and remembers the
 * ID, and the stream-based start then creates a connection and caches it under that ID. Pane setup
 * always runs on the Swing event thread, and pane change events keep the running flag and listener
 * notices in step with the real connection state.
 */
package com.dalteren.switches;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.ExtensionWindow;
import com.dalteren.intermapper.ext.BuiltinContext;
import com.dalteren.intermapper.ext.Context;
import com.dalteren.intermapper.ext.Extension;
import com.dalteren.intermapper.ext.ExtensionListener;

import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public class SwitchesExtension implements Extension, ChangeListener {

    public static final String EXTENSION_ID = "com.dalteren.intermapper.switches";

    // connections are shared between extension instances, keyed weakly by connection ID
    private static final Map<Object, SwitchesConnection> SWITCHES_CONN_CACHE
            = new WeakHashMap<Object, SwitchesConnection>(4);


    private final EventListenerList eventListeners = new EventListenerList();
    private final SwitchesContentPane contentPane;

    /**
     * Weak, so remembering the last ID does not keep its cache entry alive; the stream-based start
     * reads it to decide where to cache a new connection.
     */
    private Reference<?> connectionCacheKey;
    private boolean running;


    public SwitchesExtension() {
        this(new SwitchesContentPane());
    }

    public SwitchesExtension(SwitchesContentPane pane) {
        contentPane = pane;
    }

    //////////////////////////////////////////
    //////////////////////////////////////////

    @Override
    public JComponent getComponent(Context ctxt) {
        // Only a BuiltinContext supplies addresses, and only its first address becomes the host
        // filter; the map comes from the mapid attribute, and both are null when there is no
        // context.
        String address = null;
        if (ctxt instanceof BuiltinContext) {
            final String[] addresses = ((BuiltinContext) ctxt).getAddresses();
            if (addresses != null && addresses.length > 0) {
                address = addresses[0];
            }
        }
        return getComponent(ctxt != null ? ctxt.getAttribute("mapid") : null, address);
    }

    /**
     * Always returns the same pane, reconfigured on each call, so every caller shares its map and
     * filter.
     */
    public SwitchesContentPane getComponent(String mapID, String hostFilter) {
        final SwitchesContentPane pane = getComponent();
        pane.setMap(mapID);
        pane.setHostFilter(hostFilter);

        return pane;
    }

    public SwitchesContentPane getComponent() {
        return contentPane;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void addExtensionListener(ExtensionListener l) {
        eventListeners.add(ExtensionListener.class, l);
    }

    @Override
    public void removeExtensionListener(ExtensionListener l) {
        eventListeners.remove(ExtensionListener.class, l);
    }

    /**
     * Returns true only when a still-connected cached connection was found and started; on false
     * nothing is started, and a later stream-based start creates the connection and caches it
     * under this ID.
     */
    public boolean start(Object connectionID, Logger log) {
        SwitchesConnection switchesConn;

        synchronized (SWITCHES_CONN_CACHE) {
            // The ID is remembered even on a cache miss, because the stream-based start needs it
            // to store the connection it creates.
            connectionCacheKey = new WeakReference<Object>(connectionID);
            switchesConn = SWITCHES_CONN_CACHE.get(connectionID);
            // A cached connection that has disconnected is evicted, so it is neither reused nor
            // found by later lookups.
            if (switchesConn != null && !switchesConn.isConnected()) {
                SWITCHES_CONN_CACHE.remove(connectionID);
                switchesConn = null;
            }
        }

        final boolean usedCachedConn;
        if (switchesConn != null) {
            start(switchesConn, log);
            usedCachedConn = true;
        } else {
            usedCachedConn = false;
        }

        return usedCachedConn;
    }

    /**
     * Assumes streams are already connected and established.
     *
     * @param in stream to Switches Server.
     * @param out stream to Switches Server.
     */
    @Override
    public void start(InputStream in, OutputStream out,
                      Logger log) {
        SwitchesConnection conn;
        synchronized (SWITCHES_CONN_CACHE) {
            // The key is null if start(Object, Logger) was never called, and the referent is null
            // once the ID has been collected; either way the new connection is used but not
            // cached.
            final Object connectionID = connectionCacheKey != null
                    ? connectionCacheKey.get()
                    : null;
            conn = connectionID != null
                    ? SWITCHES_CONN_CACHE.get(connectionID)
                    : null;
            // A live cached connection takes priority over the given streams, which are then left
            // unused here.
            if (conn == null || !conn.isConnected()) {
                conn = new SwitchesConnection(in, out, log);
                if (connectionID != null) {
                    SWITCHES_CONN_CACHE.put(connectionID, conn);
                }
            }
        }
        start(conn, log);
    }

    public void start(final SwitchesConnection conn,
                      final Logger log) {
        // Off the event thread, the same call is re-posted there and this returns at once, before
        // the pane is initialized.
        if (SwingUtilities.isEventDispatchThread()) {
            try {
                // Removing first means repeated starts keep a single registration of this
                // listener.
                contentPane.removeChangeListener(this);
                contentPane.addChangeListener(this);
                contentPane.init(conn);
                running = true;
            } catch (Throwable t) {
                // Any throwable leaves the extension not running and is logged rather than
                // propagated; listeners hear only about a successful start.
                log.log(Level.WARNING, "Could not initialize Switches GUI.", t);
                running = false;
            } finally {
                if (running) {
                    fireExtensionStarted();
                }
            }
        } else {
            SwingUtilities.invokeLater(() -> start(conn, log));
        }
    }

    @Override
    public void stop() {
        // running is cleared before disconnecting, so if the disconnect raises a change event, the
        // nested stop sees it false and fires no second notice.
        final boolean wasRunning = running;
        running = false;

        if (wasRunning) {
            contentPane.disconnect();
            fireExtensionStopped();
        }
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // A reconnect while stopped fires a start notice; a disconnect stops the extension and,
        // inside an ExtensionWindow, shows a not-connected status and clears busy.
        if (contentPane.isConnected()) {
            if (!running) {
                running = true;
                fireExtensionStarted();
            }
        } else {
            stop();

            final Window win = SwingUtilities.windowForComponent(contentPane);
            if (win instanceof ExtensionWindow) {
                ((ExtensionWindow) win).setStatus(
                        GUIResources.getText("errors", "Not connected to a Switches Server."));
                ((ExtensionWindow) win).setBusy(false);
            }
        }
    }

    private void fireExtensionStarted() {
        final ExtensionListener[] listeners
                = eventListeners.getListeners(ExtensionListener.class);
        // Iterates last to first, so the most recently added listener hears first.
        for (int i = listeners.length - 1; i >= 0; i--) {
            listeners[i].extensionStarted(this);
        }
    }

    private void fireExtensionStopped() {
        final ExtensionListener[] listeners
                = eventListeners.getListeners(ExtensionListener.class);
        for (int i = listeners.length - 1; i >= 0; i--) {
            listeners[i].extensionStopped(this);
        }
    }

    /////////////////////////
    // testing

    public static void main(String[] args) throws UnknownHostException, IOException {
        // Test harness: needs a host and a port, opens a plain socket and shows the extension in
        // its own window.
        if (args.length < 2) {
            System.err.println("You must specify address AND port.");
            System.exit(1);
        }

        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        final String address = args[0];
        final String portStr = args[1];
        int port = 8181;
        try {
            port = Integer.parseInt(portStr);
        } catch (NumberFormatException nan) {
            System.err.println("Illegal port value: " + portStr);
            System.exit(1);
        }

        System.setProperty("apple.laf.useScreenMenuBar", "true");

        final Logger log = Logger.getAnonymousLogger();
        log.setLevel(Level.FINEST);
        log.finest("Testing Switches protocol.");

        final Socket skt = new Socket(address, port);

        final ExtensionWindow extWindow = new ExtensionWindow(
                "Device Locator", "com.dalteren.switches", null, null, null);
        final Extension extension = new SwitchesExtension();
        extWindow.setContentPane(extension.getComponent(null));
        extWindow.setExtension(extension);

        // Called from the main thread, so the pane setup is posted to the event thread.
        extension.start(skt.getInputStream(), skt.getOutputStream(), log);
    }

}
