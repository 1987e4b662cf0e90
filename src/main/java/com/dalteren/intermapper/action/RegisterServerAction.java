/*
 * Administrator action that asks the document's server connection to add a server license, passing
 * the document panel. The result of getServer is used without a null check.
 */
package com.dalteren.intermapper.action;

import com.dalteren.intermapper.CIMDocPanel;

import java.awt.event.ActionEvent;

/**
 * Let the server register.
 *
 */
public class RegisterServerAction extends AdminAction {
    /**
     * Creates a RegisterServerAction.
     *
     * @param pane	the document this action will act on
     */
    public RegisterServerAction(CIMDocPanel pane) {
        super("register-server", pane);
    }

    /**
     * Show the server registration dialog.
     *
     * @param evt	the event that triggered this
     */
    public void actionPerformed(ActionEvent evt) {
        docPanel.getServer().addServerLicense(docPanel);
    }
}
