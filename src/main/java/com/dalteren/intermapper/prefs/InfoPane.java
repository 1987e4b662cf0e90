/*
 * Base for read-only server information panes: a logo on top and, below it, a non-editable text
 * pane rendered with the IM editor kit. Subclasses start a ResponseListener for their preference
 * keys and receive the combined results in setInfo on the event thread. Hovering over a hyperlink
 * changes the cursor, and other link events go to the shared URL handler. The pane starts
 * disabled, and each change to its enabled state is copied to the text pane.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.GuiUtils;
import com.dalteren.intermapper.action.URLHandler;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.text.IMEditorKit;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.util.NonBlockingSemaphore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Insets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public abstract class InfoPane extends ServerSettingsPane implements HyperlinkListener
{
    protected static final Icon IM_LOGO=
        CUtils.getImageIcon("/com/dalteren/resource/imlogo.png");

    protected final JTextPane infoText;

    public InfoPane(final IMConnection connection)
    {
        super(new java.awt.BorderLayout(0, 0), connection);
        final JLabel logo=new JLabel(IM_LOGO);
        logo.setHorizontalAlignment(SwingConstants.LEADING);
        super.add(logo, java.awt.BorderLayout.PAGE_START);
        infoText=new JTextPane();
        infoText.setOpaque(false);
        infoText.setEditable(false);
        infoText.setCursor(null);
        infoText.setMargin(new Insets(5, 5, 5, 5));
        super.add(infoText, java.awt.BorderLayout.CENTER);
        setOpaque(true);
        setBackground(GuiUtils.getNormalBackground());
        // Starts disabled; IMCreditsPane enables it in setInfo once a preference arrives.
        setEnabled(false);
        infoText.setEditorKit(IMEditorKit.defaultKit);
        infoText.addHyperlinkListener(this);
    }

    public final Border getPaneBorder()
    {
        // Uses a black line border on Mac and no border elsewhere.
        final Border paneBorder;
        if (CUtils.isMac) {
            paneBorder=BorderFactory.createLineBorder(Color.black);
        } else {
            paneBorder=null;
        }
        return paneBorder;
    }

    /**
     * Clears loaded text and resets initialized so the next refresh reloads, then detaches the
     * caret, UI and listener; code that runs afterwards must allow for a null caret.
     */
    public void dispose()
    {
        super.dispose();
        if (initialized) {
            infoText.setText("");
            initialized=false;
        }
        infoText.setCaret(null);
        infoText.setUI(null);
        infoText.removeHyperlinkListener(this);
    }

    public final void hyperlinkUpdate(final HyperlinkEvent e)
    {
        final HyperlinkEvent.EventType type=e.getEventType();
        if (type==HyperlinkEvent.EventType.ENTERED) {
            setCursor(GraphicsUtilities.LINK_CURSOR);
        } else if (type==HyperlinkEvent.EventType.EXITED) {
            setCursor(Cursor.getDefaultCursor());
        } else {
            // Any other event type, such as activation, goes to the shared URL handler.
            URLHandler.getHandler().hyperlinkUpdate(e);
        }
    }

    public final void setEnabled(final boolean value)
    {
        // Comparing before and after means the text pane is only updated on a real change.
        final boolean enabled=isEnabled();
        super.setEnabled(value);
        if (enabled!=isEnabled()) {
            checkEnabled();
        }
    }

    private void checkEnabled()
    {
        final boolean enabled=isEnabled();
        infoText.setEnabled(enabled);
    }

    protected abstract void setInfo(final Map<String, ?> prefs);

    /**
     * Collects replies for several preference keys into one map and calls setInfo once every reply
     * and the constructor's own run have decremented the semaphore. Example with four keys: the
     * count rises to 5, each of the four replies and the initial run take one off, and the fifth
     * decrement clears it.
     */
    protected static final class ResponseListener implements KaliEventResponder, Runnable
    {
        private final NonBlockingSemaphore semaphore=new NonBlockingSemaphore();
        private final Map<String, Object> prefs;
        private final InfoPane infoPane;

        ResponseListener(final InfoPane infoPane, final IMConnection connection,
                         final List<String> keys, final boolean cache)
        {
            this.infoPane=infoPane;
            prefs=new HashMap<String, Object>(keys.size());
            // The extra increment is matched by the run below, so the count cannot reach zero
            // while keys are still being requested; null keys add nothing.
            semaphore.increment();
            for(String key: keys) {
                if (key!=null) {
                    semaphore.increment();
                    connection.getProperty(key, this, cache);
                }
            }
            // Runs that matching decrement now when already on the event thread; otherwise it is
            // queued there.
            if (EventQueue.isDispatchThread()) {
                run();
            } else {
                EventQueue.invokeLater(this);
            }
        }

        @SuppressWarnings("unchecked")
        public void handleKaliResponse(final KaliResponse evtIn)
        {
            final KaliResponse evt=evtIn;
            // Error replies and non-map values add nothing but still schedule run, so the count
            // still reaches zero.
            if (evt.getResponseCode()==KaliResponse.OK) {
                final Object value=evt.getValue();
                if (value instanceof Map) {
                    prefs.putAll((Map<String, Object>)value);
                } else {
                    CDebug.warn("InfoPane", "Unexpected response: "+value);
                }
            }
            EventQueue.invokeLater(this);
        }

        public final void run()
        {
            boolean allLoaded;
            // Decrement and test happen together under one lock, so each run checks the count its
            // own decrement left.
            synchronized(semaphore) {
                semaphore.decrement();
                allLoaded=semaphore.isClear();
            }
            if (allLoaded) {
                infoPane.setInfo(prefs);
            }
        }
    }  // END CLASS ResponseListener
}  // END CLASS InfoPane
