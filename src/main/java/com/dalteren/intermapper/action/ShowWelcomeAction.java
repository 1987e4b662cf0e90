/*
 * Menu action that creates the welcome window through WelcomeWindow.createInstance with a null
 * argument and makes it visible.
 */
package com.dalteren.intermapper.action;

import com.dalteren.intermapper.WelcomeWindow;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Show the Welcome Window dialog.
 */
public class ShowWelcomeAction extends AbstractAction {


    // ============ Constructor ============
    public ShowWelcomeAction() {
        super("show-welcome");
    }


    // ============ Method ============
    @Override
    public void actionPerformed(ActionEvent evt) {
        WelcomeWindow.createInstance(null).setVisible(true);
    }


}
