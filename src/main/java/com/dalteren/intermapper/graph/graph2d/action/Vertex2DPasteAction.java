/*
 * Pastes clipboard content into the current view of a document panel and keeps its enabled state
 * in step with the clipboard. Enablement is worked out again whenever the system clipboard's
 * flavors change, through a weakly held FlavorListener, and whenever the panel fires a "clipboard"
 * property change. The paste itself is handed to Swing's TransferHandler paste action, with the
 * current view as the event source.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.action.EditAction;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import javax.swing.Action;
import javax.swing.TransferHandler;

public class Vertex2DPasteAction extends EditAction
{
    public Vertex2DPasteAction(CIMDocPanel docPanel)
    {
        super("paste-from-clipboard", docPanel);

        Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
        if (clip != null)
        {
            // The listener holds this action only weakly, so the system clipboard does not keep it
            // alive; once the reference is cleared, the listener removes itself on the next flavor
            // change.
            clip.addFlavorListener(new FlavorListenerDelegate(this));
        }

        if (docPanel != null)
        {
            docPanel.addPropertyChangeListener("clipboard", propertyChangeDelegate);
        }

        setEnabled(true);
    }

    @Override
    public boolean supportsListView()
    {
        return !docPanel.isLinkNotifierView();
    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
        // TransferHandler's paste action works on the event source and that component's transfer
        // handler, so the source is pointed at the current view instead of the invoking control.
        evt.setSource(docPanel.getCurrentView());
        TransferHandler.getPasteAction().actionPerformed(evt);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Only a request to enable is checked; false passes through unchanged. The clipboard is
        // read on every call, and any exception while reading it leaves the action disabled.
        if (enabled)
        {
            if (GraphicsEnvironment.isHeadless())
            {
                enabled = false;
            }
            else
            {
                try
                {
                    enabled = !isOnDetectionMap() && !docPanel.isLinkNotifierView() &&
                              isEnabled(Toolkit.getDefaultToolkit().getSystemClipboard());
                }
                catch (Exception e)
                {
                    enabled = false;
                }
            }
        }
        super.setEnabled(enabled);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        // The property name is matched case-insensitively; the change makes setEnabled check the
        // clipboard again rather than forcing the action on.
        if ("clipboard".equalsIgnoreCase(evt.getPropertyName()))
        {
            setEnabled(true);
        }
        else
        {
            super.propertyChange(evt);
        }
    }

    @Override
    protected boolean isDocumentModal()
    {
        return true;
    }

    protected boolean isEnabled(Clipboard clip)
    {
        return (clip != null) && isEnabled(clip.getAvailableDataFlavors());
    }

    /**
     * Asks the panel's own transfer handler whether it can import these flavors; without a panel
     * or a handler the answer is false.
     */
    protected boolean isEnabled(DataFlavor[] flavors)
    {
        boolean enabled = false;
        if (docPanel != null)
        {
            TransferHandler handler = docPanel.getTransferHandler();
            if (handler != null)
            {
                enabled = handler.canImport(docPanel, flavors);
            }
        }
        return enabled;
    }

    private static class FlavorListenerDelegate implements FlavorListener
    {
        private final Reference<Action> actionRef;

        public FlavorListenerDelegate(Action action)
        {
            actionRef = new WeakReference<Action>(action);
        }

        @Override
        public void flavorsChanged(FlavorEvent evt)
        {
            Action action = actionRef.get();
            if (action != null)
            {
                // Passing true still goes through setEnabled, which checks the clipboard contents
                // again.
                action.setEnabled(evt.getSource() instanceof Clipboard);
            }
            else
            {
                actionRef.clear();
                Object src = evt.getSource();
                if (src instanceof Clipboard)
                {
                    ((Clipboard) src).removeFlavorListener(this);
                }
            }
        }
    }
}
