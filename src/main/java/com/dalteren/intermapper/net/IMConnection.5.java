package com.dalteren.intermapper.net;
import com.dalteren.BoundPropertyChanges;
import com.dalteren.CDebug;
import com.dalteren.intermapper.MediaManager;
import com.dalteren.intermapper.UserStack;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.notify.Notification;
import com.dalteren.intermapper.sound.SoundSet;
import com.dalteren.intermapper.sound.SoundSetList;
import com.dalteren.intermapper.xml.PopupInfoParser;
import com.dalteren.intermapper.xml.PrefListParser;
import com.dalteren.intermapper.xml.SoundSetListParser;
import com.dalteren.kali.KaliEdit;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.net.SocketFactory;
import com.dalteren.util.ThreadPool;
import com.dalteren.util.Version;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import javax.swing.SwingUtilities;

/**
 * Client-side handle to one server. It holds a command connection and an optional data connection.
 * Most requests first test the connection and silently do nothing when it is down.
 */
public abstract class IMConnection implements KaliEventListener, BoundPropertyChanges, SocketFactory.ConnectionConfirmation {

    /** Utility class for performing one-off map edits */
    public abstract class OneOffMapEdit {

        protected final com.dalteren.intermapper.Map map;

        private final boolean force;
        private final boolean revert;
        private final boolean close;
        private final KaliEventResponder onClose;
        private boolean complete = false;

        public OneOffMapEdit(com.dalteren.intermapper.Map map, boolean force, boolean revert, boolean close, KaliEventResponder onClose) {
            this.map = map;
            this.force = force;
            this.revert = revert;
            if (close) {
                // Closing after the edit only happens when the lock is also reverted. With revert
                // false, both close and onClose are dropped, so a non-reverting edit never closes
                // the map.
                this.close = revert;
                this.onClose = revert ? onClose : null;
            } else {
                this.close = false;
                this.onClose = null;
            }
        }

        /** Equivalent to calling <code>OneOffMapEdit(map, force, true)</code> */
        public OneOffMapEdit(com.dalteren.intermapper.Map map, boolean force) {
            this(map, force, true);
        }

        /** Equivalent to calling <code>OneOffMapEdit(map, force, revert, false, null)</code> */
        public OneOffMapEdit(com.dalteren.intermapper.Map map, boolean force, boolean revert) {
            this(map, force, revert, false, null);
        }

        public final boolean isComplete() {
            return complete;
        }

        /**
         * If the map is already editing, body runs at once on the calling thread, and no lock is
         * taken or released. Otherwise body runs later on the Swing event thread, and only if the
         * lock request returns 200. On any other code body never runs and isComplete() stays
         * false.
         */
        public final void apply() {
            if (map.isEditing()) {
                try {
                    body();
                }
                finally {
                    // Set in finally, so isComplete() turns true even when body throws.
                    complete = true;
                }
            }
            else {
                final Object id = map.getID();
                acquireLock(id, new KaliEventResponder() {
                    @Override
                    public void handleKaliResponse(KaliResponse evt) {
                        if (evt.getResponseCode() == 200) {
                            map.setEditing(true);
                            SwingUtilities.invokeLater(() -> {
                                try {
                                    body();
                                }
                                finally {
                                    complete = true;
                                    // Without revert the map is left in editing mode and the lock
                                    // is kept after body finishes.
                                    if (revert) {
                                        map.setEditing(false);
                                        releaseLock(id, close, onClose);
                                    }
                                }
                            });
                        }
                        else {
                            CDebug.warn(log, "Error acquiring lock on map \"" + map + "\": " + evt);
                        }
                    }
                }, force);
            }
        }

        protected abstract void body();
    }

    protected final String address;

    protected final SocketConnection connection;
    /**
     * Guarded by synchronizing on this map. propertyListeners is guarded by the same lock.
     */
    private final Map<String, Object> properties = new HashMap<>(20);
    private final Map<String, List<KaliEventListener>> propertyListeners = new HashMap<>(4);
    private final MediaManager mediaManager = new MediaManager(this);

    protected SocketConnection dataConnection;
    protected String log;
    protected volatile int loginState;

    private final UserStack users;

    private String name;
    private boolean connected;

    protected volatile boolean reconnecting;

    public void sendEdit(KaliEdit edit, KaliEventListener l) {
        sendEdit(edit, l, false);
    }

    /**
     * Send a configuration edit to the connection
     */
    protected synchronized void sendEdit(KaliEdit edit, KaliEventListener l, boolean deferred) {
        // A deferred edit skips the connection check and is sent over connection as it stands. The
        // returned id is stored on the edit.
        if (deferred || checkConnection()) {
            int ID = connection.sendEdit(edit.getKaliEditName(), edit.getKaliEditAttributes(), edit.getKaliEditValue(), l);
            edit.setKaliEditID(String.valueOf(ID));
        }
    }

    public synchronized void refreshLayer2(KaliEventResponder r) {
        if (checkConnection()) {
            connection.refreshLayer2(r);
        }
    }

    public void refreshLayer2() {
        refreshLayer2(null);
    }

    public synchronized void stopLayer2(KaliEventResponder r) {
        if (checkConnection()) {
            connection.stopLayer2(r);
        }
    }

    public synchronized void testAutoMateConfiguration(String mode, String SQLServerName, KaliEventListener l) {
        if (checkConnection()) {
            connection.testAutoMateConfiguration(mode, SQLServerName, l);
        }
    }

    public synchronized void testAutoMateConfiguration(String mode, String SQLServerName, String SQLServerUserName, Integer SQLServerPort, String SQLServerUserPassword, String database, KaliEventListener l) {
        if (checkConnection()) {
            connection.testAutoMateConfiguration(mode, SQLServerName, SQLServerUserName, SQLServerPort, SQLServerUserPassword, database, l);
        }
    }

    public void editTask(int task, boolean set, boolean enabled, String label, String targets, String frequency) {
        // These methods test only the socket state instead of calling checkConnection, and they
        // run without this object's lock.
        if (connection.isConnected()) {
            connection.editTask(task, set, enabled, label, targets, frequency, null);
        }
    }

    public void listAutoMateTasks(KaliEventListener l) {
        if (connection.isConnected()) {
            connection.listAutoMateTasks(l);
        }
    }

    public void enumInterfaces(Object MapID, Object objID, KaliEventListener l, byte byMediaType, boolean deferEnum) {
        if (connection.isConnected()) {
            connection.enumInterfaces(MapID, objID, l, byMediaType, deferEnum);
        }
    }

    public void enumInterfaces2(Object MapID, Object objID, KaliEventListener l, List<String> traffic_links) {
        if (connection.isConnected()) {
            connection.enumInterfaces2(MapID, objID, l, traffic_links);
        }

    }

    public void enumInterfaces2(Object MapID, Object objID, KaliEventListener l, byte byMediaType, String traffic_links[]) {
        if (connection.isConnected()) {
            connection.enumInterfaces2(MapID, objID, l, byMediaType, traffic_links);
        }
    }

    public void enumAckedInterfaces(com.dalteren.intermapper.Map map, Object id, KaliEventListener l) {
        if (connection.isConnected()) {
            connection.enumAckedInterfaces(map.getID(), id, l);
        }
    }

    public void queryInterface(Object view, Object object, Object link, KaliEventListener l) {
        if (connection.isConnected()) {
            connection.queryInterface(view, object, link, l);
        }
    }

    public void queryInterfaceThresholds(Object view, List<Object> objectIDs, KaliEventListener l) {
        if (connection.isConnected()) {
            connection.queryInterfaceThresholds(view, objectIDs, l);
        }
    }

    public synchronized void refresh(Object editSource, List<?> objSet, KaliEventListener l) {
        if (checkConnection()) {
            connection.refresh(editSource, objSet, l);
        }
    }

    public synchronized void acknowledge(Object editSource, String render, String reason, long ack_time, boolean ping_allowed, KaliEventListener l) {
        if (checkConnection()) {
            // Any non-negative ack_time, including 0, selects maintenance mode. Negative values
            // give a plain acknowledge.
            if (ack_time >= 0) {
                connection.setMaintenanceMode(editSource, render, reason, ack_time, ping_allowed, l);
            }
            else {
                connection.acknowledge(editSource, render, reason, ping_allowed, l);
            }
        }
    }

    public synchronized void unacknowledge(Object editSource, String render, KaliEventListener l) {
        if (checkConnection()) {
            connection.unacknowledge(editSource, render, l);
        }
    }

    public synchronized void openPopup(Graph2D graph, Object elem, KaliEventListener l) {
        if (checkConnection()) {
            // The popup parser is installed once, on the first popup opened on this connection.
            if (getTagParser("popup") == null) {
                setTagParser("popup", new PopupInfoParser(this));
            }

            connection.openPopup(graph.getID(), elem, l);
        }
    }

    public synchronized void openPopup(Object graphView, Object elem, KaliEventListener l) {
        if (checkConnection()) {
            if (getTagParser("popup") == null) {
                setTagParser("popup", new PopupInfoParser(this));
            }

            connection.openPopup(graphView, elem, l);
        }
    }

    public synchronized void closePopup(Graph2D graph, Object elem, KaliEventListener l) {
        if (checkConnection(false)) {
            connection.closePopup(graph.getID(), elem, l);
        }
    }

    public synchronized void closePopup(Object graphView, Object elem, KaliEventListener l) {
        if (checkConnection(false)) {
            connection.closePopup(graphView, elem, l);
        }
    }

    public synchronized void openNetworkInfo(Object gID, List<?> parms, KaliEventListener l) {
        if (checkConnection()) {
            connection.openNetworkInfo(gID, parms, l);
        }
    }

    public synchronized void closeNetworkInfo(Object gID, List<?> parms, KaliEventListener l) {
        if (checkConnection()) {
            connection.closeNetworkInfo(gID, parms, l);
        }
    }

    public synchronized void openDeviceInfo(Object gID, List<?> parms, KaliEventListener l) {
        if (checkConnection()) {
            connection.openDeviceInfo(gID, parms, l);
        }
    }

    public synchronized void closeDeviceInfo(Object gID, List<?> parms, KaliEventListener l) {
        if (checkConnection()) {
            connection.closeDeviceInfo(gID, parms, l);
        }
    }

    public synchronized void resolveOptionList(Object mapID, List<?> optionList, Map<Object, Object> contextParams, KaliEventListener listener) {
        if (checkConnection()) {
            connection.resolveOptionList(mapID, optionList, contextParams, listener);
        }
    }

    public synchronized void abortActivePages(KaliEventListener l) {
        if (checkConnection()) {
            connection.abortActivePages(l);
        }
    }

    public synchronized void abortActiveTasks(KaliEventListener l) {
        if (checkConnection()) {
            connection.abortActiveTasks(l);
        }
    }

    public synchronized void getAttribute(Graph2D graph, Iterable<?> objNameSet, String attr, KaliEventListener l) {
        if (checkConnection()) {
            this.getAttribute(graph.getID(), objNameSet, attr, l);
        }
    }

    public synchronized void getAttribute(Object editSource, Iterable<?> objNameSet, String attr, KaliEventListener l) {
        if (checkConnection()) {
            connection.getAttribute(editSource, objNameSet, attr, l);
        }
    }

    public synchronized void setAttribute(Graph2D graph, Object objName, String attr, String value, KaliEventListener l) {
        if (checkConnection()) {
            setAttribute(graph.getID(), objName, attr, value, l);
        }
    }

    public synchronized void setAttribute(Object editSource, Object objName, String attr, String value, KaliEventListener l) {
        if (checkConnection()) {
            connection.setAttribute(editSource, objName, attr, value, l);
        }
    }

    public void getProperty(String key, KaliEventListener l, boolean getEffectiveValue) {
        getProperty(key, l, getEffectiveValue, false);
    }

    public void getProperty(String key, KaliEventListener l) {
        getProperty(key, l, true, false);
    }

    public synchronized void getProperty(String key, KaliEventListener l, boolean getEffectiveValue, boolean expectConnection, boolean runOnEDTIfDisconnecting) {
        // With expectConnection only the socket state is tested, and checkConnection is not
        // called.
        if (expectConnection
                ? (connection != null && connection.isConnected())
                : checkConnection(true, runOnEDTIfDisconnecting))
        {
            if (expectConnection) {
                setTagParser("preflist", new PrefListParser(), expectConnection);
            }

            if (getEffectiveValue) {
                boolean cachePropertyResponse;
                boolean alreadyRequested;
                Object value;

                // The cache lookup and the listener queueing share one lock on properties.
                // Concurrent requests for the same uncached key therefore send a single server
                // request, and every queued listener waits on that one request.
                synchronized (properties) {
                    cachePropertyResponse = properties.containsKey(key);
                    value = properties.get(key);

                    if (cachePropertyResponse) {
                        alreadyRequested = false;
                    }
                    else {
                        // queue the listener; only the first one triggers a server request
                        List<KaliEventListener> listeners = propertyListeners.get(key);
                        alreadyRequested = (listeners != null);

                        if (listeners == null) {
                            listeners = new LinkedList<>();
                            propertyListeners.put(key, listeners);
                        }

                        listeners.add(l);
                    }
                }

                if (cachePropertyResponse) {
                    // A cached value is answered synchronously on the caller's thread, with id -1
                    // and code 200. No server round trip is made.
                    l.handleKaliResponse(new KaliResponse(-1, 200, value));
                }
                else if (!alreadyRequested) {
                    connection.getProperty(key, new PropertyListenerProxy(key, properties, propertyListeners));
                }
            }
            else {
                // Non-effective lookups bypass both the cache and the listener queue.
                connection.getProperty(key, l);
            }
        }
    }

    public void getProperty(String key, KaliEventListener l, boolean getEffectiveValue, boolean expectConnection) {
        getProperty(key, l, getEffectiveValue, expectConnection, false);
    }

    public String getClientProperty(String key) {
        synchronized (properties) {
            Object obj = properties.get(key);
            return (obj != null) ? obj.toString() : null;
        }
    }

    public String replaceClientProperty(String key, Object value) {
        synchronized (properties) {
            Object old = properties.put(key, value);
            return (old != null) ? old.toString() : null;
        }
    }

    /**
     * Runs the wrapped listener first, then stores the new value in the client properties and
     * fires the change. The update happens only if the response was ok, and it still happens if
     * the wrapped listener throws.
     */
    private class KaliWrapper implements KaliEventListener {

        private final KaliEventListener wrapped;

        private final String property;
        private final Object oldValue;
        private final Object newValue;

        private KaliWrapper(KaliEventListener wrapped, String property, Object oldValue, Object newValue) {
            Objects.requireNonNull(wrapped, "Cannot wrap a null listener");
            this.wrapped = wrapped;

            this.property = property;
            this.oldValue = oldValue;
            this.newValue = newValue;
        }


        @Override
        public void handleKaliResponse(KaliResponse evt) {
            // Read before the wrapped listener runs, so the cache update follows the server's
            // result.
            boolean success = evt.isOk();
            try {
                wrapped.handleKaliResponse(evt);
            }
            finally {
                if (success) {
                    IMConnection.this.setClientProperty(property, oldValue, newValue);
                }
            }
        }

        @Override
        public final void handleKaliUpdate(KaliUpdate upd) {
            wrapped.handleKaliUpdate(upd);
        }

        @Override
        public final boolean isPropertyChangeDeferred() {
            throw new IllegalStateException("Instance of KaliListenerWrapper should never be queries for ");
        }
    }

    /* Extract the `value` from the xml containing the preference setting, where the xml is of the form
       "<preflist><pref key='propertyKey'>value</pref></preflist>"
     */
    private static String getValueFromXML(String key, String value) {
        // Example: key "a" and value "<preflist><pref key='a'>on</pref></preflist>" give "on".
        // Null is returned when the prefix differs, even by quote style or spacing, or when no '<'
        // follows. Text between the tags that contains '<' is cut at the first '<'.
        String start = "<preflist><pref key='" + key + "'>";
        if (value.startsWith(start)) {
            String valueAndEnd = value.substring(start.length());
            int end = valueAndEnd.indexOf('<');
            if (end >= 0) {
                return valueAndEnd.substring(0,end);
            }
        }

        return null;
    }

    public int setProperty(String key, String value, KaliEventListener l) {
        Object wrappedValue;
        Object oldWrappedValue;
        int response;

        // Deferral is decided by the listener. A null listener means the change is applied
        // immediately.
        boolean propertyChangeDeferred = (l != null) && l.isPropertyChangeDeferred();
        boolean cachePropertyResponse;

        synchronized (properties) {
            cachePropertyResponse = properties.containsKey(key);
            oldWrappedValue = cachePropertyResponse ? properties.get(key) : null;
        }

        // Only pref.layer2.allowed is converted, and only in deferred mode. The value is taken out
        // of its preflist XML and stored as a Boolean. A blank, missing or non-"true" value gives
        // false. For example, "<preflist><pref key='pref.layer2.allowed'>TRUE</pref></preflist>"
        // gives true.
        if (propertyChangeDeferred && "pref.layer2.allowed".equals(key)) {
            String logicalValue = getValueFromXML(key, value);

            wrappedValue = (logicalValue != null && !logicalValue.isBlank()) ? Boolean.valueOf(logicalValue).booleanValue() : false;
        }
        else {
            wrappedValue = value;
        }

        // The wrapper is used only when the key is already cached and the change is deferred. A
        // deferred change to an uncached key leaves the cache untouched.
        KaliEventListener listener = (cachePropertyResponse && propertyChangeDeferred) ? new KaliWrapper(l, key, oldWrappedValue, wrappedValue) : l;

        synchronized (this) {
            // Returns -1 when there is no connection.
            response = checkConnection() ? connection.setProperty(key, value, listener) : -1;
        }

        // The immediate cache update applies only to keys already cached, and only when not
        // deferred. Uncached keys are never added here, so a later getProperty still asks the
        // server.
        if (response >= 0 && cachePropertyResponse && !propertyChangeDeferred) {
            setClientProperty(key, wrappedValue);
        }

        // Any key containing "license", in any letter case, refreshes licenses, even when the send
        // returned -1.
        if (key.toLowerCase().contains("license")) {
            refreshLicenses();
        }

        return response;
    }

    public void setClientProperty(String key, Object value) {
        // The old value is passed on in its toString() form, not as the original object.
        String oldValue = replaceClientProperty(key, value);
        firePropertyChange(key, oldValue, value);
    }

    /**
     * The caller supplies oldValue for the change event; the entry being replaced is not
     * consulted.
     */
    public void setClientProperty(String key, Object oldValue, Object newValue) {

        synchronized (properties) {
            properties.put(key, newValue);
        }
        firePropertyChange(key, oldValue, newValue);
    }


    public synchronized void logBackTrace() {
        logBackTrace(null);
    }

    public synchronized void logBackTrace(File db) {
        OutputStream ostream = null;

        // With no file, or when the file cannot be opened, the backtrace is requested with a null
        // stream.
        if (db != null) {
            try {
                // The buffer is 128 * 1024 = 131072 bytes.
                ostream = new BufferedOutputStream(new FileOutputStream(db), 128 * 1024);
            }
            catch (FileNotFoundException ex) {
                CDebug.warn(log, "Cannot log protocol backtrace to file " + db, ex);
            }
        }

        try {
            connection.logBackTrace(ostream);
        }
        finally {
            // Errors while closing are swallowed, so they cannot hide an exception from
            // logBackTrace.
            if (ostream != null) {
                try {
                    ostream.close();
                }
                catch (Throwable t) {
                }
            }
        }
    }

    private void setTagParser(String element, KaliElementHandler parser, boolean expectConnection) {
        SocketConnection dataConn;
        // The data connection is read under the lock, but its parser is set after the lock is
        // released. The parser goes on both connections.
        synchronized (this) {
            if (expectConnection ? (connection != null && connection.isConnected()) : checkConnection()) {
                connection.setTagParser(element, parser);
                dataConn = dataConnection;
            }
            else {
                dataConn = null;
            }
        }

        if (dataConn != null) {
            dataConn.setTagParser(element, parser);
        }
    }

    public void setTagParser(String element, KaliElementHandler parser) {
        setTagParser(element, parser, false);
    }

    public synchronized KaliElementHandler getTagParser(String element) {
        if (checkConnection()) {
            KaliElementHandler handler = connection.getTagParser(element);
            if (handler != null) {
                // Each handler returned is bound to this connection as its owner.
                handler.setOwningConnection(this);
            }

            return handler;
        }

        return null;
    }

    public synchronized void removeTagParser(String element) {
        SocketConnection dataConn;
        if (checkConnection()) {
            connection.removeTagParser(element);
            synchronized (this) {
                dataConn = dataConnection;
            }
            if (dataConn != null) {
                dataConn.removeTagParser(element);
            }
        }
    }

    public synchronized void getIconSet(String setName, KaliEventListener l) {
        if (checkConnection()) {
            connection.getIconSet(setName, l);
        }
    }

    public synchronized void getIcon(String iconID, KaliEventListener l, File icon) {
        if (checkConnection()) {
            SocketConnection dataConn = getDataConnection();
            dataConn.getIcon(iconID, l, icon);
        }
    }

    public synchronized void createIconSet(String name, KaliEventListener l) {
        if (checkConnection()) {
            connection.createIconSet(name, l);
        }
    }

    public synchronized void getSound(String soundID, KaliEventListener l, File icon) {
        if (checkConnection(false)) {
            SocketConnection dataConn = getDataConnection();
            dataConn.getSound(soundID, l, icon);
        }
    }

    public synchronized void openSoundSetList(SoundSetList soundSetList, KaliEventListener l) {
        if (checkConnection()) {
            // The update listener is registered before the request is sent.
            addKaliUpdateListener(null, l, SoundSetList.KALI_UPDATES);
            if (getTagParser("soundsetlist") == null) {
                setTagParser("soundsetlist", new SoundSetListParser(getMediaManager()));
            }

            connection.openSoundSetList(l);
        }
    }

    public synchronized void closeSoundSetList() {
        if (checkConnection(false)) {
            connection.closeSoundSetList();
        }

        // Update listeners are removed even when the connection is down.
        removeKaliUpdateListener(null, null, SoundSetList.KALI_UPDATES);
    }

    public final void setIgnoredLinks(com.dalteren.intermapper.Map map, List<String> ignoredLinks, KaliEventListener l) {
        // Example: links ["a","b"] give "<vertices/><links>a,b</links>", and an empty list gives
        // "<vertices/><links></links>". The value sent is null, and the connection is used without
        // checkConnection.
        StringBuilder buf = new StringBuilder();
        String attr = "unmonitoredlinks";
        String value = null;
        String obj_name = "<vertices/>";
        String edit_src = "<links>";

        buf.append(obj_name);
        buf.append(edit_src);

        boolean first = true;
        for (String name : ignoredLinks) {
            if (!first) {
                buf.append(",");
            }
            buf.append(name);
            first = false;
        }
        buf.append("</links>");
        String render = buf.toString();
        connection.setAttribute(map.getID(), render, attr, value, l);
    }

    public void getIgnoredLinks(com.dalteren.intermapper.Map map, KaliEventListener l) {
        String attr = "unmonitoredlinks";
        List<String> names = null;
        // The object-name set passed is null.
        connection.getAttribute(map.getID(), names, attr, l);
    }

    public synchronized void doServerDebug(String cmd, Map<String, String> optList, KaliEventListener l) {
        if (checkConnection()) {
            connection.doServerDebug(cmd, optList, l);
        }
    }

    public synchronized void doServerCommand(String cmd, KaliEventListener l) {
        if (checkConnection()) {
            connection.doServerCommand(cmd, l);
        }
    }

    public synchronized void doCheckUpgrade(Version checkVer, KaliEventListener l) {
        if (checkConnection()) {
            connection.doCheckUpgrade(checkVer, l);
        }
    }

    public void killClient(Object agentID, KaliEventListener l) {
        // Example: agentID 42 sends "killconnection 42".
        doServerCommand("killconnection " + agentID, l);
    }

    /**
     * Asks the user whether to accept the connection to a server whose
     * certificate could not be verified.
     */
    @Override
    public boolean confirmConnection(String subjectDN, String errorMessage) {
        return (new ConnectionConfirmer(getName())).confirmConnection(subjectDN, errorMessage);
    }

    /**
     * Disconnects without any error message.
     */
    public void disconnect() {
        disconnect(null, false);
    }

    /**
     * Disconnects with the given error message.
     */
    public void disconnect(String err) {
        disconnect(err, true);
    }

    /**
     * Disconnects with the given error message.
     *
     * @param err error message to be logged
     * @param sound true to play the connection-lost notification
     */
    public synchronized void disconnect(String err, boolean sound) {
        // Teardown also runs when the connected flag is false but loginState is -1 or 100 and the
        // socket is still open. In every other case the call does nothing, not even notifyAll.
        if (connected || (((loginState == -1) || (loginState == 100)) && connection.isConnected())) {
            // The data connection is closed before the main connection.
            SocketConnection dataConn = dataConnection;
            if (dataConn != null) {
                dataConn.disconnect();
            }

            // A null error is the quiet path: no notification sound and no reconnect attempt.
            if (err == null) {
                connection.disconnect();
                CDebug.debug(log, address + " disconnected.");
                setConnected(false);
            }
            else {
                connection.disconnect(err);
                CDebug.warn(log, new StringBuilder(address).append(" disconnected because: ").append(err).toString());

                if (sound) {
                    SoundSet ss = mediaManager.getSoundSet("default_sound_set");
                    if (ss != null) {
                        Notification notify = ss.getNotification(7, 0L, 0L, 0L);
                        if (notify != null)
                            notify.run();
                    }
                }

                // This UserStack is built from users before setConnected(false) and is handed to
                // the reconnect thread. Reconnect then runs on a daemon thread, outside this
                // object's lock.
                final UserStack u = new UserStack(users);

                setConnected(false);

                if (!checkDispose()) {
                    // A reconnect starts only when checkDispose() is false, the stack holds a user
                    // and no reconnect is already under way.
                    if (u.isUser() && !reconnecting) {
                        ThreadPool.runDaemon(new Runnable() {
                            @Override
                            public void run() { reconnect(u); }
                        }, "Reconnect to " + getName());
                    }
                }
            }
            // Wakes threads waiting on this object's monitor once the teardown has finished.
            notifyAll();
        }
    }
}
