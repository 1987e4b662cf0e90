/*
 * Shows or hides the debug window, reading the state from its real visibility so each toggle
 * inverts what is actually on screen.
 */
package com.dalteren.gui.swing.action;

import com.dalteren.CDebug;

import java.awt.event.ActionEvent;

public class ToggleDebugAction extends ToggleAction
{
    public ToggleDebugAction()
    {
        super("toggle-debug-window");
    }

    public boolean getState()
    {
        return CDebug.isVisible();
    }

    public void actionPerformed(ActionEvent evt)
    {
        super.actionPerformed(evt);
        CDebug.setVisible(this.state);
    }
}
