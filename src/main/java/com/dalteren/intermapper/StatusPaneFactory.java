/*
 * Chooses which status-pane implementation to build (a JavaFX pane when one can be loaded and
 * created, otherwise the Swing IMML panes) and, for each server/map pair, tracks popup information
 * per target. A caller registers a listener with openPopupInfo; the first listener for a target
 * makes the factory ask the server to open the popup. The reply goes to PopupInfoOpenListener,
 * which caches the PopupInfo, passes it to every listener and subscribes a PopupInfoUpdateListener
 * for later change and close events. listenerMap and infoCache are shared state, guarded together
 * by the infoCache monitor, and server calls and listener callbacks are made outside that lock.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.IJFXStatusPaneBase;
import com.dalteren.gui.StatusPaneBase;
import com.dalteren.gui.swing.IMMLPane;
import com.dalteren.gui.swing.IMMLToTablePane;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;
import com.dalteren.intermapper.xml.PopupInfo;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.xml.XMLName;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * This class controls the creation of the heart of a status window and has a
 * static accessor for it: createStatusPane(Object targetID, int statusWndClassType)
 */
public class StatusPaneFactory
{
    /**
     * Sentinel meaning the pane type is not resolved yet; currentStatusPaneType tests with <= so
     * any value at or below it triggers resolution.
     */
    public static final int STATUSWND_PANE_UNDEFINED = -1;

    public static final int STATUSWND_PANE_OLDIMML = 0;

    public static final int STATUSWND_PANE_SWINGTABLE = 1;

    public static final int STATUSWND_PANE_JFXPANE = 2;

    public static final String JFX_MIN_VERSION = "999.9";

    /**
     * Resolved on the first call that allows JavaFX, then reused; calls with canUseJavaFx false
     * return OLDIMML without reading or setting it.
     */
    private static int CURRENT_STATUSWND_PANE_TYPE = STATUSWND_PANE_UNDEFINED;

    public static int currentStatusPaneType(boolean canUseJavaFx)
    {
        if (!canUseJavaFx) {
            return STATUSWND_PANE_OLDIMML;
        }
  
        // Each Java-version branch probes getJfxStatusPaneClass, which also test-instantiates the
        // class; for example Java 1.6 on a non-Windows system skips the probe and settles on
        // OLDIMML.
        if (CURRENT_STATUSWND_PANE_TYPE <= STATUSWND_PANE_UNDEFINED) {
            if (CUtils.is1_8) {
                CURRENT_STATUSWND_PANE_TYPE = (StatusPaneFactory
                        .getJfxStatusPaneClass() != null) ? //
                                STATUSWND_PANE_JFXPANE
                                : STATUSWND_PANE_OLDIMML;
            } else if (CUtils.is1_7) {
                CURRENT_STATUSWND_PANE_TYPE = ((StatusPaneFactory
                        .getJfxStatusPaneClass() != null)) //
                                ? STATUSWND_PANE_JFXPANE //
                                : STATUSWND_PANE_OLDIMML;
            } else if (CUtils.is1_6 && CUtils.isWindows) {
                CURRENT_STATUSWND_PANE_TYPE = ((StatusPaneFactory
                        .getJfxStatusPaneClass() != null)) //
                                ? STATUSWND_PANE_JFXPANE //
                                : STATUSWND_PANE_OLDIMML;
            } else {
                CURRENT_STATUSWND_PANE_TYPE = STATUSWND_PANE_OLDIMML;
            }
        }

        return CURRENT_STATUSWND_PANE_TYPE;
    }

    /**
     * The unchecked cast is guarded by isAssignableFrom, so a JFX class that loads but does not
     * extend StatusPaneBase falls back to IMMLPane.class instead of being returned.
     */
    public static Class<? extends StatusPaneBase> currentStatusPaneClass(
            boolean canTryJavaFx)
    {
        int type = currentStatusPaneType(canTryJavaFx);

        switch (type) {
            case STATUSWND_PANE_JFXPANE: {
                Class<?> c = StatusPaneFactory.getJfxStatusPaneClass();
                return (c != null)
                        && StatusPaneBase.class.isAssignableFrom(c)
                                ? (Class<? extends StatusPaneBase>) c
                                : IMMLPane.class;
            }
            // currentStatusPaneType only yields JFXPANE or OLDIMML, and every other value also
            // maps to IMMLPane here.
            case STATUSWND_PANE_OLDIMML:
            default: {
                return IMMLPane.class;
            }
        }
    }

    // Notifications
    private static final int KALI_UPDATES[] = {
            KaliUpdate.POPUP_CHANGE,
            KaliUpdate.POPUP_CLOSE
    };

    // Cache

    private static final StatusPaneFactoryCache instanceCache =
            new StatusPaneFactoryCache();

    /** targetID -> cached PopupInfo */
    private final java.util.Map<Object, PopupInfo> infoCache =
            new HashMap<Object, PopupInfo>();

    /**
     * Registers the info with this factory's server and map IDs before storing it; a PopupInfo
     * replaced for the same target is decached so only the newest one stays registered. Callers
     * hold the infoCache lock.
     */
    private void encache(Object targetID, PopupInfo popupInfo)
    {
        popupInfo.encache(serverID, mapID, targetID);

        PopupInfo previous = infoCache.put(targetID, popupInfo);
        if (previous != null) {
            previous.decache();
        }
    }

    private void decache(Object target)
    {
        PopupInfo i = infoCache.remove(target);
        if (i != null) {
            i.decache();
        }
    }

    /**
     * Returns null when the shared cache yields no factory for the pair. Static callers lock the
     * returned map, which is the same monitor the instance methods use.
     */
    private static java.util.Map<Object, PopupInfo> mapToMapping(
            Object serverId, Object mapId)
    {
        StatusPaneFactory f = instanceCache.getInstance(serverId, mapId);
        return (f != null) ? f.infoCache : null;
    }

    /**
     * This call removes from the memory info-cache the PopupInfo of a certain
     * target, or all cached PopupInfos of the map.
     * 
     * @param serverId
     * @param mapId
     * @param target if this is non-null then just the entry for this target is
     *            removed; otherwise the entire cache is cleared
     * @return true if one or more items were cleared
     */
    public static boolean removePopupInfoFromCache(Object serverId,
            Object mapId, Object target)
    {
        boolean result = false;

        java.util.Map<Object, PopupInfo> m = mapToMapping(serverId, mapId);
        if (m != null) {
            synchronized (m) {
                if (target != null) {
                    PopupInfo i = m.remove(target);
                    if (i != null) {
                        i.decache();
                        result = true;
                    }
                } else {
                    // Clearing everything reports true only when the map held entries, so an
                    // already empty cache gives false.
                    int size = m.size();
                    if (size > 0) {
                        m.clear();
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * This is a fancy method for finding a loadable JFX class or panel.
     * <p/>
     * It tries various loaders and then instantiates the class once to make
     * sure it is usable.
     */
    public static Class<?> getJfxStatusPaneClass()
    {
        // Tries three lookups in turn (Class.forName with this class's caller loader, this class's
        // own loader, then the system loader), ignoring each failure so the next one still runs.
        // Every call repeats the lookups and the trial instantiation.
        Class<?> aClass = null;
        boolean debugJfxload = false;

        String className = "com.dalteren.gui.jfx.JfxStatusPane";
        
        try {
            aClass = Class.forName("com.dalteren.gui.jfx.JfxStatusPane");
        } catch (Throwable e) {
        }

        if (null == aClass) {
            try {
                ClassLoader clasLoader =
                        StatusPaneFactory.class.getClassLoader();

                if (clasLoader != null) {
                    aClass = clasLoader
                            .loadClass("com.dalteren.gui.jfx.JfxStatusPane");
                }
            } catch (Throwable e) {
            }
        }

        if (null == aClass) {
            try {
                aClass = ClassLoader.getSystemClassLoader()
                        .loadClass("com.dalteren.gui.jfx.JfxStatusPane");
            } catch (Throwable e) {
            }
        }

        /*
         * If we are given a class, make sure it can actually be instantiated.
         */
        if (aClass != null) {
            try {
                // A throwaway instance proves the class is usable; any Throwable, such as a
                // linkage error from a missing JavaFX runtime, is logged and turns the result into
                // null.
                aClass.newInstance();
            } catch (Throwable t) {
                CDebug.warn("Unable create JFX object of class "
                        + aClass.getName() + ": " + t.getLocalizedMessage());
                aClass = null;
            }
        }

        return aClass; 
    }

    // Data
    private final Object serverID;

    private final Object mapID;

    /**
     * Requests to open
     * <p/>
     * Object target -> java.util.List<PopupInfoListener> (LinkedList)
     */
    private final java.util.Map<Object, List<PopupInfoListener>> listenerMap =
            new HashMap<Object, List<PopupInfoListener>>();

    /**
     * Instances are normally obtained through getInstance, which goes through the shared per-map
     * cache.
     */
    public StatusPaneFactory(Object serverID, Object mapID)
    {
        this.serverID = serverID;
        this.mapID = mapID;
    }

    /**
     * Returns null until a successful server response has been cached for the target, or after the
     * target's last listener has closed.
     */
    public PopupInfo getPopupInfo(Object targetID)
    {
        PopupInfo info;
        synchronized (infoCache) {
            info = infoCache.get(targetID);
        }
        return info;
    }

    /**
     * With no listeners yet, the listener is registered and a request goes to the server without
     * looking at the cache. A new listener joining an existing target gets the cached info
     * immediately if useCache allows and info exists. Otherwise it falls through to a server
     * request. A listener already registered is not added again, but popupInfo stays null, so the
     * request is re-sent. Example: A opens (request sent); B opens after the reply arrived (B gets
     * the cache, no request); A opens again (request sent).
     */
    public void openPopupInfo(Object targetID, PopupInfoListener listener,
            boolean useCache)
    {
        PopupInfo popupInfo = null;

        /*
         * Two options:
         * 
         * 1. There is no listener for the target yet: register it and send a
         * request to the server.
         * 
         * 2. There are one-or-more listeners already: add this one and, if
         * allowed, hand it the cached PopupInfo instead of asking the server.
         */ 
        synchronized (infoCache) {
            List<PopupInfoListener> listeners = listenerMap.get(targetID);

            if (listeners == null) {
                listeners = new LinkedList<PopupInfoListener>();
                listenerMap.put(targetID, listeners);

                listeners.add(listener);
            } else if (!listeners.contains(listener)) {
                listeners.add(listener);

                if (useCache) {
                    popupInfo = infoCache.get(targetID);
                }
            }
        }
       
        /*
         * Send something to the listener if we have it cached.
         */
        if (popupInfo != null) {
            /* Send the cached up-to-date value immediately. */
            listener.updatePopupInfo(popupInfo);
        } else {
            /* Fulfill the request. */
            IMConnection connection = getConnection();
            // When the connection is missing or down, the listener stays registered but no request
            // is made.
            if (connection != null && connection.isConnected()) {
                connection.openPopup(getMapID(), targetID,
                        new PopupInfoOpenListener(targetID));
            }
        }
    }

    public void openPopupInfo(Object targetID, PopupInfoListener listener)
    {
        final boolean useCache = true;
        openPopupInfo(targetID, listener, useCache);
    }

    /**
     * This method removes the listener and -- if it was the last one for the
     * target -- drops the cached info and closes the popup on the server.
     * 
     * @param targetID
     * @param listener
     */
    public void closePopupInfo(Object targetID, PopupInfoListener listener)
    {
        // Decided under the lock, but the server close happens after releasing it.
        boolean needsFullClose = false;

        synchronized (infoCache) {
            List<PopupInfoListener> listeners = listenerMap.get(targetID);

            if (listeners != null) {
                // An unknown target or listener changes nothing; removing the last listener also
                // drops the cached info.
                listeners.remove(listener);

                if (listeners.size() <= 0) {
                    needsFullClose = true;
                    listenerMap.remove(targetID);
                    decache(targetID);
                }
            }
        }
        if (needsFullClose) {
            closePopupOnServer(targetID);
        }
    }

    protected Object getMapID()
    {
        return mapID;
    }

    /**
     * Looked up by serverID on every call; the result may be null, which every caller checks.
     */
    protected IMConnection getConnection()
    {
        return IMConnectionFactory.getConnection(serverID);
    }

    /**
     * Removes every listener and the cached info for the target, then tells each removed listener
     * to close outside the lock. Nothing is sent to the server, because callers use it when the
     * server already reported failure or closure.
     */
    protected void closeAllPopupInfo(Object targetID)
    {
        List<PopupInfoListener> listeners;
        synchronized (infoCache) {
            listeners = listenerMap.remove(targetID);
            decache(targetID);
            if (listeners != null && listeners.size() <= 0) {
                listeners = null;
            }
        }
        if (listeners != null) {
            for (PopupInfoListener l : listeners) {
                l.closePopupInfo();
            }
        }
    }

    /**
     * The listener list is copied under the lock so callbacks iterate a snapshot and can call open
     * or close without changing the list being looped over. Info is cached only while someone
     * listens. With no listeners, the popup is closed on the server.
     */
    protected void updatePopupInfo(Object targetID, PopupInfo popupInfo)
    {
        List<PopupInfoListener> listeners;
        synchronized (infoCache) {
            listeners = listenerMap.get(targetID);
            
            if (listeners == null || listeners.size() <= 0) {
                listeners = null;
            } else {
                listeners = new LinkedList<PopupInfoListener>(listeners);
                encache(targetID, popupInfo);
            }
        }

        if (listeners != null) {
            for (PopupInfoListener l : listeners) {
                l.updatePopupInfo(popupInfo);
            }
        } else {
            /*
             * It's stale ... close on the server and let it GC
             */
            closePopupOnServer(targetID);
        }
    }

    /**
     * Passes no response listener, so the outcome of the close is not observed.
     */
    private void closePopupOnServer(Object targetID)
    {
        IMConnection connection = getConnection();
        if (connection != null && connection.isConnected()) {
            connection.closePopup(getMapID(), targetID, null);
        }
    }

    public static StatusPaneFactory getInstance(Object serverID, Object mapID)
    {
        return instanceCache.createInstance(serverID, mapID);
    }

    /**
     * This method creates (and instantiates) a status pane depending on the
     * statusWndClassType variable
     * 
     * @param targetID
     * @param statusWndClassType
     * @return the pane, or null for an unknown type
     */
    public static StatusPaneBase createStatusPane(Object targetID,
            int statusWndClassType)
    {
        // For the JFX type, the pane is used only if the created object implements
        // IJFXStatusPaneBase. A failed cast or construction is caught and leads to the OLDIMML
        // fallback; for example, type 2 with no loadable class becomes 0 and yields an IMMLPane. A
        // successful JFX pane keeps type 2, so neither Swing branch below runs, and an
        // unrecognised type such as 5 returns null.
        StatusPaneBase pane = null;

        if (statusWndClassType == STATUSWND_PANE_JFXPANE) {
            Class<?> jfxPaneClass = StatusPaneFactory.getJfxStatusPaneClass();
            if (jfxPaneClass != null) {
                try {
                    Object obj = jfxPaneClass.newInstance();
                    if (obj != null && obj instanceof IJFXStatusPaneBase) {
                        pane = (StatusPaneBase) obj;
                    }
                } catch (InstantiationException iex) {
                    iex.printStackTrace();
                } catch (IllegalAccessException iax) {
                    iax.printStackTrace();
                } catch (Throwable tx) {
                    tx.printStackTrace();
                }
            }

            if (pane == null) {
                // Use the original status window.
                statusWndClassType = STATUSWND_PANE_OLDIMML;
            }
        }

        if (statusWndClassType == STATUSWND_PANE_SWINGTABLE) {

            pane = new IMMLToTablePane(false);

        } else if (statusWndClassType == STATUSWND_PANE_OLDIMML) {

            pane = new IMMLPane(false);

            pane.getComponent()
                    .setBackground(GuiUtils.getLightPaneBackground());

        }

        // Shared styling for every pane built here; the target is stored as the "target" client
        // property only when given.
        if (pane != null) {
            pane.getComponent().setOpaque(true);
            pane.getComponent().setBorder(PopupWindow.EMPTY_BORDER);
            pane.getComponent().setCursor(null);
            if (targetID != null) {
                pane.getComponent().putClientProperty("target", targetID);
            }
        }

        return pane;
    }

    // Listener

    private class PopupInfoOpenListener implements KaliEventListener
    {
        /**
         * One instance is created per open request and carries the target whose reply it handles.
         */
        private final Object targetID;

        public PopupInfoOpenListener(Object id)
        {
            this.targetID = id;
        }

        @Override
        public void handleKaliResponse(KaliResponse response)
        {
            
            IMConnection connection = getConnection();

            // The attribute mask limits update subscriptions (and their removal) to events for
            // this target.
            java.util.Map<XMLName, Object> kaliAttributeMask =
                    Collections.singletonMap(
                            XMLName.getInstance(KaliUpdate.TARGET),
                            targetID);

            // 200 = success, 404 = popup no longer exists on the server
            if (response.getResponseCode() != KaliResponse.OK) {
                // Only codes other than NOT_FOUND are reported as errors, but any non-OK reply
                // closes all listeners and drops the update subscription.
                if (response.getResponseCode() != KaliResponse.NOT_FOUND) {
                    KaliDebug.handleError(response);
                }
                
                closeAllPopupInfo(targetID);
                if (connection != null) {
                    connection.removeKaliUpdateListener(getMapID(),
                            kaliAttributeMask, null, KALI_UPDATES);
                }
            } else {
                // On success the info is cached and sent to the listeners first, then a
                // PopupInfoUpdateListener is subscribed for change and close events on this
                // target.
                updatePopupInfo(targetID, (PopupInfo) response.getValue());

                if (connection != null) {
                    connection.addKaliUpdateListener(getMapID(),
                            kaliAttributeMask, new PopupInfoUpdateListener(),
                            KALI_UPDATES);
                }
            }
        }

        @Override
        public void handleKaliUpdate(KaliUpdate evt)
        {
            // Not used
        }
    }

    private class PopupInfoUpdateListener implements KaliEventListener
    {
        @Override
        public void handleKaliResponse(KaliResponse evt)
        {
            // Not used
        }

        @Override
        public void handleKaliUpdate(KaliUpdate evt)
        {
            // The target comes from the event attributes rather than a stored field, so the
            // handler acts on whatever target the event names.
            int type = evt.getType();
            Object targetID =
                    evt.getAttributes().getValue(KaliUpdate.TARGET);
       
            if (type == KaliUpdate.POPUP_CHANGE) {
                updatePopupInfo(targetID, (PopupInfo) evt.getValue());
            } else if (type == KaliUpdate.POPUP_CLOSE) {
                // On a server-side close, all listeners are dropped and this listener unsubscribes
                // itself for the target.
                closeAllPopupInfo(targetID);
                IMConnection connection = getConnection();
                if (connection != null) {
                    connection.removeKaliUpdateListener(getMapID(),
                            Collections.singletonMap(
                                    XMLName.getInstance(KaliUpdate.TARGET),
                                    targetID),
                            this, KALI_UPDATES);
                }
            }
        }
    }

    /**
     * Supplies the per-map cache with new factories built from the server and map IDs it is given.
     */
    private static class StatusPaneFactoryCache extends
            PerMapInstanceCache<StatusPaneFactory>
    {
        @Override
        protected StatusPaneFactory instantiate(Object serverID, Object mapID)
        {
            return new StatusPaneFactory(serverID, mapID);
        }
    }
}
