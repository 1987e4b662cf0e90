/*
 * JPanel subclass with extra constructors that take a BoxLayout axis. Those start from a null
 * layout and then install a BoxLayout bound to this panel. Any value other than the four BoxLayout
 * axis constants throws IllegalArgumentException. The border variant sets a border only when one
 * is given.
 */
package com.dalteren.gui.swing;

import java.awt.LayoutManager;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * generic panel class that allows a Box layout to be set via the constructor
 */
@SuppressWarnings("JavaDoc")
public class CGenericPanel
    extends JPanel
{
    public CGenericPanel() {
        super();
    }

    public CGenericPanel(boolean isDoubleBuffered) {
        super(isDoubleBuffered);
    }

    public CGenericPanel(LayoutManager layout) {
        super(layout);
    }

    public CGenericPanel(LayoutManager layout, boolean isDoubleBuffered) {
        super(layout, isDoubleBuffered);
    }

    /**
     * BoxLayout must target this panel itself; the switch rejects any other axis before one is
     * built.
     */
    private void setBoxLayout(int boxDirection) {
        switch(boxDirection) {
            case BoxLayout.X_AXIS:
            case BoxLayout.Y_AXIS:
            case BoxLayout.LINE_AXIS:
            case BoxLayout.PAGE_AXIS:
                super.setLayout(new BoxLayout(this, boxDirection));
                break;
            default:
                throw new IllegalArgumentException("Box direction must be horizontal or vertical");
        }
    }

    public CGenericPanel(int boxDirection, boolean isDoubleBuffered) {
        this(null, isDoubleBuffered);

        setBoxLayout(boxDirection);
    }

    public CGenericPanel(int boxDirection, Border border) {
        this((LayoutManager) null);

        setBoxLayout(boxDirection);

        // A null border leaves the panel's default border in place.
        if (border != null) {
            super.setBorder(border);
        }
    }

    public CGenericPanel(int boxDirection) {
        this(boxDirection, (Border) null);
    }
}
