/*
 * Defines the client part of a server extension. Given a context it may return a component to
 * show, start runs it over a stream pair with a debug logger, and stop ends it. Listeners are told
 * of each start and stop.
 */
package com.dalteren.intermapper.ext;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

import javax.swing.JComponent;

/**
 * A server extension: a plug-in, loaded from a jar the server sends, that shows a component for a
 * {@link Context} and talks to its part on the server over a stream pair.
 */
public interface Extension
{
    /** @return the component showing this extension for the context, or null */
    JComponent getComponent(Context context);

    /** Starts talking to the server side over the given streams. */
    void start(InputStream in, OutputStream out, Logger debug);

    void stop();

    boolean isRunning();

    void addExtensionListener(ExtensionListener l);

    void removeExtensionListener(ExtensionListener l);
}
