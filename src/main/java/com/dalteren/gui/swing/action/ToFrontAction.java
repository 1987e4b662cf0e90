/*
 * Brings one window to the front, optionally giving it focus. The action stays enabled only while
 * that window is visible, by listening to the window's shown and hidden events. Its name is the
 * window title at construction. Instances compare, hash and test equality by their window. dispose
 * detaches the listener and drops the window.
 */
package com.dalteren.gui.swing.action;

import com.dalteren.gui.swing.WindowManager;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.AbstractAction;
import javax.swing.Action;

public final class ToFrontAction extends AbstractAction implements ComponentListener, Comparable<Action>
{
    private Window window;
    private final boolean grabFocus;

    public ToFrontAction(Window window, boolean grabFocus)
    {
        super(WindowManager.getTitle(window));
        this.window = window;
        this.grabFocus = grabFocus;
        window.addComponentListener(this);
        // Starts in step with the window's current visibility; componentShown and componentHidden
        // keep it there.
        setEnabled(window.isVisible());
    }

    public ToFrontAction(Window window)
    {
        this(window, false);
    }

    public Window getWindow()
    {
        return this.window;
    }

    /**
     * Listeners receive a disposed property change before the listener is removed and the window
     * reference is cleared.
     */
    public void dispose()
    {
        setEnabled(false);
        firePropertyChange("disposed", null, null);
        if (this.window != null) {
            this.window.removeComponentListener(this);
            this.window = null;
        }
    }

    public final void actionPerformed(ActionEvent evt)
    {
        // An iconified frame is restored first so that bringing it forward shows it.
        if (this.window instanceof Frame && ((Frame)this.window).getState() == Frame.ICONIFIED) {
            ((Frame)this.window).setState(Frame.NORMAL);
        }
        if (this.grabFocus) {
            WindowManager.toFrontAndFocus(this.window);
        } else {
            this.window.toFront();
        }
    }

    public void componentResized(ComponentEvent e){/*empty*/}
    public void componentMoved(ComponentEvent e){/*empty*/}

    public void componentShown(ComponentEvent e)
    {
        setEnabled(true);
    }

    public void componentHidden(ComponentEvent e)
    {
        if (isEnabled()) {
            setEnabled(false);
        }
    }

    public String toString()
    {
        return getValue("Name").toString() + " enabled=" + isEnabled();
    }

    /**
     * Another ToFrontAction is ordered by WindowManager.compare on the two windows. Any other
     * Action class sorts before this one, and null sorts after it.
     */
    public int compareTo(Action o)
    {
        if (o == null) return -1;
        if (o.getClass() == getClass()) {
            return WindowManager.compare(this.window, ((ToFrontAction)o).window);
        }
        return 1;
    }

    public boolean equals(Object o)
    {
        // Equality is window identity, which matches hashCode.
        return ((o instanceof ToFrontAction)) && (((ToFrontAction)o).window == this.window);
    }

    public int hashCode()
    {
        return this.window != null ? this.window.hashCode() : 0;
    }
}
