/*
 * Asks a connected server to reload its probes and reports the outcome in a dialog.
 * actionPerformed checks the connection, then calls the static doAction overloads, which other
 * code can also call with its own component or listener. The component form wraps the component in
 * ReloadProbesListener. That listener reads the server's reply: on OK it shows a plain message
 * built from the first result string; on UNIMPLEMENTED it stays silent; on any other code it shows
 * an error dialog.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Reload connected probes.
 */
public class ReloadProbesAction extends EditAction
{
    /**
     * Create a ReloadProbesAction for the specified document.
     *
     * @param pane  the document this action will act on
     */
    public ReloadProbesAction(CIMDocPanel pane)
    {
        super("reload-probes", pane);
    }

    /** {@inheritDoc} This action also applies in table view. */
    @Override
    public boolean supportsListView()
    {
        return true;
    }

    /**
     * React to this action.
     *
     * @param evt   the event that triggered this action
     */
    @Override
    public void actionPerformed(ActionEvent evt)
    {
        IMConnection server = docPanel.getServer();
        // Without a connected server, no request is sent and only error feedback is given.
        if (server != null && server.isConnected())
            doAction(docPanel, server);
        else
            CDebug.provideErrorFeedback(docPanel);
    }

    public static void doAction(Component c, IMConnection imc)
    {
        // The component is used only to find the window that parents the result dialog.
        doAction(imc, new ReloadProbesListener(c));
    }

    public static void doAction(IMConnection imc, KaliEventListener listener)
    {
        // The outcome arrives later through the listener, not as a return value.
        imc.reloadProbes(listener);
    }

    private static class ReloadProbesListener implements KaliEventListener
    {
        private final Component component;

        ReloadProbesListener(Component c)
        {
            component = c;
        }

        @Override
        public void handleKaliResponse(KaliResponse evt)
        {
            int responseCode = evt.getResponseCode();
            switch (responseCode) {
                case KaliResponse.OK:
                {
                    @SuppressWarnings("unchecked")
                    List<Object> res = (List<Object>)evt.getValue();
                    // A null or empty result list produces no dialog.
                    if ((res != null) && !res.isEmpty()) {
                        // remove(0) takes the first element out of the reply's own list; any
                        // further elements are ignored.
                        String str = (String)res.remove(0);
                        if (str != null) {
                            // The text is split at its first newline. For example, "Done\nAll
                            // loaded" gives status "Done" and reason "All loaded"; text without a
                            // newline becomes the whole status with no reason.
                            int newLine = str.indexOf('\n', 0);
                            String status;
                            String reason;
                            if (newLine < 0) {
                                status = str;
                                reason = null;
                            }
                            else {
                                status = str.substring(0, newLine);
                                reason = str.substring(newLine + 1);
                            }
                            // The dialog is parented on the window that contains the component
                            // passed to doAction.
                            OptionDialogFactory.showMessageDialogLater(
                                SwingUtilities.windowForComponent(component), status, reason,
                                GUIResources.getText("title", "Reload Probes"),
                                JOptionPane.PLAIN_MESSAGE);
                        }
                    }
                }
                break;

                // An unimplemented request is deliberately silent, unlike other failures.
                case KaliResponse.UNIMPLEMENTED:
                    // Do nothing.
                    break;

                default:
                    // For failure codes, the reply value is cast to String and shown as the error
                    // reason.
                    OptionDialogFactory.showMessageDialogLater(
                        SwingUtilities.windowForComponent(component),
                        GUIResources.getText("errors", "Unable to reload probes."),
                        (String)evt.getValue(),
                        GUIResources.getText("errors", "Reload Probes Error"),
                        JOptionPane.ERROR_MESSAGE);
                    break;
            }
        }

        /**
         * Progress updates are ignored; only the final response leads to a dialog.
         */
        @Override
        public void handleKaliUpdate(KaliUpdate evt)
        {
            // Nothing to do.
        }
    }
}
