/*
 * Receives an Extension's start and stop notices; the extension is passed so one listener can
 * serve several.
 */
package com.dalteren.intermapper.ext;

import java.util.EventListener;

/**
 * Told when an {@link Extension} starts or stops running.
 */
public interface ExtensionListener extends EventListener
{
    void extensionStarted(Extension ext);

    void extensionStopped(Extension ext);
}
