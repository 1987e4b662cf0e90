/*
 * Applies BuiltinDefaultAction.setDefaultAction to the selected vertices, passing null as its
 * second argument. Any failed response from that request is reported in an error dialog over the
 * document panel.
 */
package com.dalteren.intermapper.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Component;
import java.util.List;

import javax.swing.JOptionPane;

public class ResetDefaultAction extends SelectedVertexEditAction {
    public ResetDefaultAction (CIMDocPanel mPanel) {
        super("set-default-action-default", mPanel);
    }
    
    protected boolean isDocumentModal () { return true; }
    
    /**
     * Each call builds a new listener bound to docPanel, so a failure dialog appears over the
     * panel that started the request.
     */
    protected void doAction (Map m, List<?> IDs) {
        KaliEventListener listener = new ResponseListener(docPanel);
        BuiltinDefaultAction.setDefaultAction(docPanel, null, m, IDs, listener);
    }
    
    /**
     * KaliResponse.OK is silent success. Every other response code, known or not, falls into the
     * default branch and shows a dialog. Updates are ignored.
     */
    private static class ResponseListener implements KaliEventListener {
        private final Component component;
        
        ResponseListener (Component c) {
            component = c;
        }
        
        @Override
        public void handleKaliResponse (KaliResponse evt) {
            int error = evt.getResponseCode();
            switch (error) {
                case KaliResponse.OK:  /*  success  */
                    break;
                default: {
                    String reason;
                    Object value = evt.getValue();
                    // The response value's toString() becomes the dialog's detail text; with no
                    // value, a generic message pointing to the client log is used.
                    if (value != null) {
                        reason = value.toString();
                    } else {
                        reason = GUIResources.getText("errors", "An unexpected error occurred.  See Client Log for details.");
                    }
                    OptionDialogFactory.showMessageDialog(
                            component,
                            GUIResources.getText("errors", "Unable to change the default action."),
                            reason,
                            GUIResources.getText("errors", "Double-click Action Unchanged"),
                            JOptionPane.ERROR_MESSAGE);
                    break;
                }
            }
        }
        
        @Override
        public void handleKaliUpdate (KaliUpdate evt) { }
    }
}
