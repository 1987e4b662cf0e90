/*
 * Base for on/off actions. Each actionPerformed flips the state and announces the new value as a
 * SwingSelectedKey property change. Every newly added listener is sent the current value at once,
 * so it starts in sync.
 */
package com.dalteren.gui.swing.action;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;

public class ToggleAction extends AbstractAction
{
    public static final String SELECTED = "SwingSelectedKey";
    protected boolean state;

    public ToggleAction(String name)
    {
        super(name);
    }

    public boolean getState()
    {
        return this.state;
    }

    /**
     * Only fires the event; neither the state field nor the action's stored values change here.
     */
    public void setSelected(boolean b)
    {
        if (b)
            firePropertyChange("SwingSelectedKey", Boolean.FALSE, Boolean.TRUE);
        else
            firePropertyChange("SwingSelectedKey", Boolean.TRUE, Boolean.FALSE);
    }

    public void actionPerformed(ActionEvent evt)
    {
        // Reads through getState, so a subclass that overrides it flips its real state rather than
        // the field's old value.
        this.state = (!getState());
        setSelected(this.state);
    }

    public synchronized void addPropertyChangeListener(PropertyChangeListener listener)
    {
        super.addPropertyChangeListener(listener);
        if (getState())
            listener.propertyChange(new PropertyChangeEvent(this, "SwingSelectedKey", Boolean.FALSE, Boolean.TRUE));
        else
            listener.propertyChange(new PropertyChangeEvent(this, "SwingSelectedKey", Boolean.TRUE, Boolean.FALSE));
    }
}
