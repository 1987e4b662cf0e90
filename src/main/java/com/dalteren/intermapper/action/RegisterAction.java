/*
 * Registers the client user: performing the action, or calling registerClient directly, shows the
 * client license dialog anchored to the given component. Performing the action passes null, so
 * that dialog has no anchor component.
 */
package com.dalteren.intermapper.action;

import com.dalteren.intermapper.ClientLicenseDialog;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Let the client register.
 *
 */
public class RegisterAction extends AbstractAction {
    /**
     * Creates a RegisterAction.
     */
    public RegisterAction() {
        // AbstractAction takes this string as the action's name.
        super("register-client");
    }

    /**
     * Show the client registration dialog.
     *
     * @param evt   the event that triggered this
     */
    public void actionPerformed(ActionEvent evt) {
        registerClient(null);
    }

    /**
     * Show the client user registration dialog.
     *
     * @param comp the component that the dialog will be anchored to
     */
    public static void registerClient(Component comp) {
        ClientLicenseDialog.showLicenseDialog(comp);
    }
}
