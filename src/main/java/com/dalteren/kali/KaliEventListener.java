package com.dalteren.kali;

import java.util.EventListener;

/**
 * Implemented by all objects that wish to be informed when a KaliEvent has occurred.
 *
 */
public interface KaliEventListener extends EventListener {
    /**
     * @param evt A KaliResponse that was received.
     */
    void handleKaliResponse(KaliResponse evt);

    /** 
     * @param evt A KaliUpdate that signals the server's state has changed.
     */
    void handleKaliUpdate(KaliUpdate evt);

    /**
     * @return whether property changes are deferred for this listener
     */
    default boolean isPropertyChangeDeferred() {
        // Nothing is deferred unless a subtype overrides this, as KaliEventServerResponder does.
        return false;
    }
}
