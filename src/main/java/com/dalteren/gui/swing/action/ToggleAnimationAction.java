/*
 * Shared on/off switch for animation speed: on uses AnimationTimer.DELAY and off uses SLOW.
 */
package com.dalteren.gui.swing.action;

import com.dalteren.gui.swing.AnimationTimer;

import java.awt.event.ActionEvent;

public class ToggleAnimationAction extends ToggleAction
{
    public static final ToggleAnimationAction INSTANCE = new ToggleAnimationAction();
    public static final int SLOW = 10000;

    public ToggleAnimationAction()
    {
        super("toggle-global-animation");
        // Starts on, which matches the default delay, and announces that to listeners.
        this.state = true;
        setSelected(true);
    }

    public void actionPerformed(ActionEvent evt)
    {
        super.actionPerformed(evt);
        // The default DELAY while on, SLOW while off.
        AnimationTimer.setAnimationDelay(this.state ? AnimationTimer.DELAY : SLOW);
    }
}
