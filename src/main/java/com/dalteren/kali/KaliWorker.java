package com.dalteren.kali;

import com.dalteren.intermapper.net.IMConnection;

import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Sends one request on a background thread and blocks there until handleKaliResponse wakes it. The
 * result then goes to the consumer, or to get() when there is no consumer.
 */
public abstract class KaliWorker<R> extends SwingWorker<R, Void> implements KaliEventResponder {

    protected R result;
    protected Exception exceptionToThrow;
    private boolean responded;

    private final Consumer<R> consumer;
    protected final IMConnection connection;

    protected KaliWorker(Consumer<R> consumer, IMConnection connection) {
        this.consumer = consumer;
        this.connection = connection;
    }

    /**
     * This method is only invoked from a swing worker thread executing the background operation.
     * Do not invoke from the EDT or a deadlock may occur.
     */
    protected void registerKaliParser() {
        // default no-op implementation for methods that do not send a server request
    }

    /**
     * This method is only invoked from a swing worker thread executing the background operation.
     * Do not invoke from the EDT or a deadlock may occur.
     */
    protected abstract void invokeKaliRequest();

    /**
     * This method is only invoked from a swing worker thread executing the background operation.
     * Do not invoke from the EDT or a deadlock may occur.
     */
    protected abstract void handleKaliReply(KaliResponse result);

    @Override
    protected final void done() {
        if (consumer == null) {
            // result has already been wrapped in Future
        } else {
            // done() runs on the EDT, so the consumer runs there too. It also runs after a
            // failure, when result may be null.
            consumer.accept(result);
        }
    }

    @Override
    protected final R doInBackground() throws Exception {
        // This runs in a background thread
        registerKaliParser();
        // Any other code that synchronizes on the shared connection waits while this request is
        // sent.
        synchronized (connection) {
            invokeKaliRequest();
        }
        try {
            synchronized (this) {
                // Woken by the notify in handleKaliResponse.
                while (!responded) {
                    this.wait();
                }
            }
        } catch (final InterruptedException ie) {
            // An error already reported by the response is kept in preference to the interruption.
            if (exceptionToThrow == null) {
                exceptionToThrow = ie;
            }
        }
        if (exceptionToThrow != null) {
            throw exceptionToThrow;
        }
        return result;
    }

    @Override
    public final void handleKaliResponse(final KaliResponse response) {
        if (response == null) {
            exceptionToThrow = new IllegalStateException("Null KALI response");
        } else if (response.getResponseCode() != KaliResponse.OK) {
            // A non-200 reply becomes the exception thrown from doInBackground. Its text is the
            // response value, or "Error #" and the code when there is no value.
            final String s = response.getValue() != null
                    ? response.getValue().toString()
                    : "Error #" + response.getResponseCode();
            exceptionToThrow = new IllegalArgumentException(s);
        } else {
            handleKaliReply(response);
        }

        // wake up the waiting background thread
        synchronized (this) {
            responded = true;
            this.notify();
        }
    }

    public R evaluateNoException() {
        R r = null;
        execute();
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                throw new IllegalStateException("Cannot call \"evaluateNoException()\" from the EDT");
            }
            r = get();
        } catch (InterruptedException | ExecutionException ex) {
        }
        return r;
    }

    public R evaluate() throws Exception {
        R r = null;
        execute();
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                throw new IllegalStateException("Cannot call \"evaluate()\" from the EDT");
            }
            r = get();
        } catch (InterruptedException | ExecutionException ex) {
            Throwable e = ex.getCause();
            // The cause is unwrapped so the caller sees the exception thrown by doInBackground and
            // not the ExecutionException.
            throw ((e instanceof Exception) ? (Exception) e : ex);
        }
        return r;
    }

}
