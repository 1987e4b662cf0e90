/*
 * Toggles animation debugging in GraphAnimator through one shared INSTANCE.
 */
package com.dalteren.gui.swing.action;

import com.dalteren.intermapper.graph.graph2d.GraphAnimator;

import java.awt.event.ActionEvent;

public class ToggleAnimationDebugAction extends ToggleAction
{
    public static final ToggleAnimationDebugAction INSTANCE = new ToggleAnimationDebugAction();

    public ToggleAnimationDebugAction()
    {
        super("toggle-animation-debugging");
        this.state = GraphAnimator.DEBUG;
        setSelected(this.state);
    }

    public void actionPerformed(ActionEvent evt)
    {
        super.actionPerformed(evt);
        // The animator flag is flipped on its own rather than copied from state. The constructor
        // sets both equal, so they stay in step while only this action changes them.
        GraphAnimator.setDebug(!GraphAnimator.DEBUG);
    }
}
