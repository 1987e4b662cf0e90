/*
 * A Swing split pane used as a test extension: text inserted into the lower, editable area is
 * written as bytes to the output stream passed to start(), while a daemon thread appends bytes
 * read from the input stream to the upper, read-only area. start() records the streams and logger
 * under the object's lock and launches the thread only when not already running. The running flag
 * links start(), stop(), the document listener and the reader thread. The thread ends on end of
 * stream, on an exception, or when the flag is found cleared after a read; it then appends a
 * closing notice, closes both streams and notifies listeners.
 */
package com.dalteren.intermapper.ext;

import com.dalteren.util.logging.jul.JavaUtilLoggingDebug;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/***************************************
 * A simple Extension for testing.
 *
 * Text typed into the lower JTextArea is
 * written to the OutputStream passed to
 * start(); data read from the InputStream
 * is appended to the upper JTextArea by a
 * daemon Thread.
 ***************************************/
public class TestExtension
       extends JSplitPane
       implements Extension,
                  Runnable,
                  DocumentListener
{
    /**
     * Document of the lower, editable area; each insertion is forwarded to the output stream, and
     * any text already present when the thread starts is sent first.
     */
    private final Document inputText;
    /**
     * Document of the upper, read-only area, which receives what the reader thread reads.
     */
    private final Document outputText;

    /**
     * Streams and logger are assigned by start() only when no run is active; the reader thread
     * copies them under the lock before use.
     */
    private InputStream input;
    private OutputStream output;
    private Logger debugLog;

    /**
     * Set by a successful start() and cleared by stop() or when the reader thread finishes; it
     * keeps a second start() from launching another thread.
     */
    private boolean running;

    public TestExtension()
    {
        // Vertical split with continuous layout, so the output area sits on top and the input area
        // below.
        super(JSplitPane.VERTICAL_SPLIT, true);

        // Create output Component
        JTextArea outputField = new JTextArea();
        outputField.setEditable(false);
        outputField.setLineWrap(true);
        setTopComponent(new JScrollPane(outputField));

        // Create input Component
        JTextArea inputField = new JTextArea();
        inputField.setLineWrap(true);
        setBottomComponent(new JScrollPane(inputField));

        inputText = inputField.getDocument();
        outputText = outputField.getDocument();

        // Listen for text typed into the input field
        inputText.addDocumentListener(this);

        inputField.requestFocusInWindow();
    }

    public String getID()
    {
        return "test";
    }

    @Override
    public String getName()
    {
        return "Test";
    }

    public String getDescription()
    {
        return "A simple Extension used for testing.";
    }

    @Override
    public JComponent getComponent(Context cntxt)
    {
        return this;
    }

    @Override
    public void start(InputStream in,
                      OutputStream out,
                      Logger debug)
    {
        boolean runNow;

        synchronized(this)
        {
            // Checking and claiming the flag in one locked step means two concurrent start() calls
            // cannot both launch a thread; the later one only logs.
            runNow = !running;

            if (runNow)
            {
                running = true;

                input = in;
                output = out;
                this.debugLog = debug;
            }
        }

        if (runNow)
        {
            // The thread is started outside the lock; its first step in run() takes the same lock
            // to copy the fields.
            debug.info("Starting new Thread...");

            Thread thread = new Thread(this, getName());
            // Daemon, so a thread blocked in read() does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();

            fireExtensionStarted();
        }
        else
        {
            debug.info("Already running.");
        }
    }

    @Override
    public synchronized void stop()
    {
        // Only clears the flag; the reader thread sees it after its current read returns, then
        // closes the streams.
        running = false;
    }

    @Override
    public synchronized boolean isRunning()
    {
        return running;
    }

    @Override
    public void addExtensionListener(ExtensionListener l)
    {
        // listenerList is the EventListenerList inherited from JComponent, keyed here by
        // ExtensionListener.class.
        listenerList.add(ExtensionListener.class, l);
    }

    @Override
    public void removeExtensionListener(ExtensionListener l)
    {
        listenerList.remove(ExtensionListener.class, l);
    }

    @Override
    public void insertUpdate(DocumentEvent e)
    {
        boolean insertNow;

        synchronized(this)
        {
            // Typing is forwarded only while running and once a stream has been supplied;
            // otherwise the text just stays in the input area.
            insertNow = running && output != null;
        }

        if (insertNow)
        {
            try
            {
                Document fromDoc = e.getDocument();
                // The event's offset and length cover only the inserted span, so pasting "abc"
                // sends those three characters in a single write using the default charset.
                String text = fromDoc.getText(e.getOffset(), e.getLength());

                output.write(text.getBytes());
                output.flush();
            }
            catch (Throwable t)
            {
                debugLog.log(JavaUtilLoggingDebug.ERROR_LEVEL,
                             "Error while copying from input to output: " + t.getMessage(),
                             t);
            }
        }
    }

    /**
     * Deletions and attribute changes are not sent to the output.
     */
    @Override
    public void removeUpdate(DocumentEvent e)
    {
    }

    @Override
    public void changedUpdate(DocumentEvent e)
    {
    }

    @Override
    public void run()
    {
        InputStream in;
        OutputStream out;
        Logger debug;

        // Try to grab references now.
        // This does not prevent the references from being changed later,
        // but the changes are not guaranteed to be visible in this
        // Thread.
        synchronized(this)
        {
            // If stop() ran before this thread got the lock, the locals stay null and run()
            // returns without touching the streams.
            if (running)
            {
                in = input;
                out = output;
                debug = debugLog;
            }
            else
            {
                in = null;
                out = null;
                debug = null;
            }
        }

        if (in != null && out != null && debug != null)
        {
            debug.info("Running...");

            // Initialize the output in the event there was input already
            if (inputText.getLength() > 0)
            {
                try
                {
                    String text = inputText.getText(0, inputText.getLength() - 1);

                    out.write(text.getBytes());
                    out.flush();
                }
                catch (Throwable t)
                {
                    debug.log(JavaUtilLoggingDebug.ERROR_LEVEL,
                              "Error while initializing the output field: " + t.getMessage(),
                              t);
                }
            }

            // Read and update output
            byte[] buff = new byte[256];
            int len;

            try
            {
                len = 0;

                while (true)
                {
                    // Blocks until data arrives; returns -1 at end of stream, which ends the loop.
                    len = in.read(buff, 0, buff.length);

                    // Each chunk of at most 256 bytes is decoded separately with the default
                    // charset and appended at the end.
                    if (len > 0)
                        outputText.insertString(outputText.getLength(),
                                                new String(buff, 0, len),
                                                null);

                    // The flag is tested only after a read returns, so stop() takes effect on the
                    // next data or end of stream.
                    if (!running || len < 0)
                    {
                        debug.info("Stopping...");
                        break;
                    }
                }
            }
            catch (SocketException se)
            {
                debug.log(JavaUtilLoggingDebug.ERROR_LEVEL,
                          "SocketException: " + se.getMessage(),
                          se);

                String msg = se.getMessage();

                // A message containing "Socket closed" is taken as the result of a local close and
                // gets only the log entry, with no printed stack trace.
                if (msg.indexOf("Socket closed", 0) < 0)
                    se.printStackTrace();
                // else if caught the local socket close is okay,
                // so we just log and keep going
            }
            catch (Throwable t)
            {
                debug.log(JavaUtilLoggingDebug.ERROR_LEVEL,
                          "Error occurred: " + t.getMessage(),
                          t);

                t.printStackTrace();
            }
            finally
            {
                //mark self as stopped now to prevent update anomalies
                synchronized(this)
                {
                    // Cleared before the streams are closed, so insertUpdate starts no new write
                    // to a stream being closed.
                    running = false;
                }

                try
                {
                    // convey message to user of closed connection
                    outputText.insertString(outputText.getLength(),
                                            "CONNECTION CLOSED",
                                            null);
                }
                catch (BadLocationException ex)
                {
                    // do nothing, this should not occur
                }

                // close streams
                debug.info("Closing streams...");
                // Close failures are swallowed so both closes and the stop notification always
                // run.
                try { in.close(); } catch (Throwable t) {}
                try { out.close(); } catch (Throwable t) {}

                // Listeners are notified on this reader thread, not on the Swing event thread.
                fireExtensionStopped();
            }

            debug.info("Fin");
        }
    }

    /**
     * Called from start() on the caller's thread; every registered ExtensionListener gets
     * extensionStarted with this extension.
     */
    private void fireExtensionStarted()
    {
        ExtensionListener[] listeners = listenerList.getListeners(ExtensionListener.class);

        for (int i = listeners.length - 1; i >= 0; i--)
        {
            listeners[i].extensionStarted(this);
        }
    }

    private void fireExtensionStopped()
    {
        ExtensionListener[] listeners = listenerList.getListeners(ExtensionListener.class);

        for (int i = listeners.length - 1; i >= 0; i--)
        {
            listeners[i].extensionStopped(this);
        }
    }
}
