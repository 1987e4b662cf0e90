package com.dalteren.gui.swing;

import javax.swing.SwingUtilities;

/**
 * This defers executing a Runnable on the AWT event thread.  Additional calls while a run is
 * still pending will result in only a single call.
 */
public class CondensingSwingDeferrer implements Runnable {
    private final Runnable runnable;

    public CondensingSwingDeferrer(Runnable runnable) {
        this.runnable = runnable;
    }

    private volatile boolean requested = false;
    @Override
    public final void run() {
        // Only a call that finds no request pending schedules one.
        boolean wasRequested = requested;  // Multiprocessor cache visibility
        requested = true;
        if (!wasRequested) SwingUtilities.invokeLater(() -> {
            // The flag is cleared before running, so a call made during runnable.run schedules
            // another run.
            requested = false;
            runnable.run();
        });
    }

    /**
     * Reset requested and run now if on the AWT event dispatch thread, otherwise queue it on that thread.
     */
    public final void runImmediately() {
        // A run already queued by run() still executes as well.
        requested = false;  // Multiprocessor cache visibility
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }
}
