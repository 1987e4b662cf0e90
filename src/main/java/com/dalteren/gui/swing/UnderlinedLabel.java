/*
 * Makes a text label behave like a hyperlink. Turning it "underlined" gives it a link cursor, an
 * underline under its text, its own tooltip, and makes mouse clicks fire action events to
 * registered listeners. When it is not underlined the label shows a second tooltip, and clicks are
 * ignored. One stateless mouse listener is shared by every label; it is attached in addNotify,
 * removed in removeNotify, and routes clicks into fireActionPerformed. The action command starts
 * as the label text and can be replaced; the new command goes out as a property change.
 */
package com.dalteren.gui.swing;

import com.dalteren.gui.GraphicsUtilities;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A JLabel that renders itself as a clickable link
 */
public class UnderlinedLabel extends JLabel
{
    /**
     * One instance for all labels; it finds the label from each event's source, so it keeps no
     * state of its own.
     */
    protected static final MouseListener CLICK_LISTENER = new ClickListener();

    /**
     * Drives the cursor, which tooltip is shown, whether the underline is painted, and whether
     * clicks fire actions.
     */
    protected boolean underlined;
    protected String actionCommand;
    protected String underlinedToolTip;
    protected String normalToolTip;

    public UnderlinedLabel()
    {
        // No background, no focus and no border, so the label shows only its text.
        setBackground(null);

        setFocusable(false);
        setBorder(null);
    }

    public UnderlinedLabel(String text)
    {
        this();

        setText(text);
        // The command defaults to the label text, so listeners receive the text unless
        // setActionCommand changes it.
        setActionCommand(getText());
    }

    public UnderlinedLabel(String text, String tip)
    {
        this(text);

        setUnderlinedToolTipText(tip);
    }

    @Override
    public void addNotify()
    {
        // Super is called first, and the click listener is registered only while the label is
        // displayable; removeNotify undoes it, so each attach and detach pair leaves one
        // registration.
        super.addNotify();

        addMouseListener(CLICK_LISTENER);
    }

    @Override
    public void removeNotify()
    {
        super.removeNotify();

        removeMouseListener(CLICK_LISTENER);
    }

    public void addActionListener(ActionListener l)
    {
        // Stored in the component's shared listener list under the ActionListener key, where
        // fireActionPerformed looks them up.
        listenerList.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l)
    {
        listenerList.remove(ActionListener.class, l);
    }

    public ActionListener[] getActionListeners()
    {
        return listenerList.getListeners(ActionListener.class);
    }

    public String getEnabledToolTipText()
    {
        return underlinedToolTip;
    }

    public void setUnderlinedToolTipText(String tip)
    {
        // A new tip replaces the shown tooltip at once only if the label is underlined; otherwise
        // it is kept until setUnderlined(true).
        if (tip == null ? underlinedToolTip != null : !tip.equals(underlinedToolTip))
        {
            underlinedToolTip = tip;

            if (isUnderlined())
            {
                setToolTipText(underlinedToolTip);
            }
        }
    }

    public String getDisabledToolTipText()
    {
        return normalToolTip;
    }

    public void setDisabledToolTipText(String tip)
    {
        // Counterpart of setUnderlinedToolTipText: applied immediately only while the label is not
        // underlined.
        if (tip == null ? normalToolTip != null : !tip.equals(normalToolTip))
        {
            normalToolTip = tip;

            if (!isUnderlined())
            {
                setToolTipText(normalToolTip);
            }
        }
    }

    public boolean isUnderlined()
    {
        return underlined;
    }

    public void setUnderlined(boolean value)
    {
        // Acts only on a real change, then switches cursor and tooltip together and repaints so
        // the underline appears or disappears.
        if (value != underlined)
        {
            underlined = value;

            String newTooltip;
            if (underlined)
            {
                setCursor(GraphicsUtilities.LINK_CURSOR);
                newTooltip = getEnabledToolTipText();
            }
            else
            {
                // A null cursor makes the label use its parent's cursor again.
                setCursor(null);
                newTooltip = getDisabledToolTipText();
            }

            setToolTipText(newTooltip);
            repaint();
        }
    }

    public void setActionCommand(String cmd)
    {
        // Null-safe comparison: a null command counts as a change only if one was set, and a
        // non-null one counts if none was set or the text differs.
        if (cmd == null ? actionCommand != null : actionCommand == null || !cmd.equals(actionCommand))
        {
            String oldCmd = actionCommand;
            actionCommand = cmd;
            // Listeners observe the change under the property name "ActionCommandKey".
            firePropertyChange("ActionCommandKey", oldCmd, actionCommand);
        }
    }

    public String getActionCommand()
    {
        return actionCommand;
    }

    /**
     * Lets the label paint normally, then draws one line the width of the text string just below
     * it, placed to match the label's own vertical and horizontal alignment.
     */
    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        if (underlined)
        {
            g.setFont(getFont());
            FontMetrics metrics = g.getFontMetrics();
            String text = getText();

            Insets insets = getInsets();
            Rectangle2D bounds = metrics.getStringBounds(text, g);

            float y;
            switch (getVerticalAlignment())
            {
                case SwingConstants.CENTER:
                    // Centred: e.g. height 20 and text height 14 give (20 - 14) / 2 = 3, and with
                    // no top inset the line lands at 3 + 14 = 17.
                    y = (int) ((getHeight() - bounds.getHeight()) / 2D);
                    break;
                case SwingConstants.BOTTOM:
                    y = (int) (getHeight() - bounds.getHeight());
                    break;
                default:
                    // case SwingConstants.TOP:
                    y = 0;
                    break;
            }

            // Moves y from the top of the text to its bottom edge, shifted by the top inset.
            y += bounds.getHeight() + insets.top;

            int hAlignment = getHorizontalAlignment();
            // Reduces the four horizontal constants to LEADING or TRAILING (CENTER passes
            // through), mapping LEFT and RIGHT differently for left-to-right and right-to-left
            // orientation.
            if (getComponentOrientation().isLeftToRight())
            {
                if (hAlignment == SwingConstants.LEFT)
                {
                    hAlignment = SwingConstants.LEADING;
                }
                else if (hAlignment == SwingConstants.RIGHT)
                {
                    hAlignment = SwingConstants.TRAILING;
                }
            }
            else
            {
                if (hAlignment == SwingConstants.LEADING || hAlignment == SwingConstants.RIGHT)
                {
                    hAlignment = SwingConstants.TRAILING;
                }
                else if (hAlignment == SwingConstants.TRAILING || hAlignment == SwingConstants.LEFT)
                {
                    hAlignment = SwingConstants.LEADING;
                }
            }

            float x;
            switch (hAlignment)
            {
                case SwingConstants.CENTER:
                    x = (float) ((getWidth() - bounds.getWidth()) / 2D);
                    break;
                case SwingConstants.LEADING:
                    // Uses the string bounds' own x offset rather than 0.
                    x = (float) bounds.getX();
                    break;
                default:
                    // case SwingConstants.TRAILING:
                    x = (float) (getWidth() - bounds.getWidth());
                    break;
            }

            x += insets.left;

            // The line is exactly as wide as the string bounds, from x to x + width.
            g.drawLine((int) (x), (int) (y), (int) (x + bounds.getWidth()), (int) (y));
        }
    }

    /**
     * Only an underlined, enabled label fires; otherwise clicks are dropped silently.
     */
    protected void fireActionPerformed()
    {
        // if we are disabled, or not underlined, then
        // ignore click events.
        if (underlined && isEnabled())
        {
            Object[] listeners = listenerList.getListenerList();
            ActionEvent e = null;

            // The listener list stores (class, listener) pairs, so stepping back by 2 visits each
            // entry, newest first.
            for (int i = listeners.length - 2; i >= 0; i -= 2)
            {
                if (listeners[i] == ActionListener.class)
                {
                    // The event is built lazily, once, and only if at least one ActionListener is
                    // present; every listener receives the same instance.
                    if (e == null)
                    {
                        int modifiers = 0;
                        // Copies the modifier keys from the event being dispatched, when that is
                        // an input or action event; otherwise they stay 0.
                        AWTEvent currentEvent = EventQueue.getCurrentEvent();

                        if (currentEvent instanceof InputEvent)
                        {
                            modifiers = ((InputEvent) currentEvent).getModifiers();
                        }
                        else if (currentEvent instanceof ActionEvent)
                        {
                            modifiers = ((ActionEvent) currentEvent).getModifiers();
                        }

                        e = new ActionEvent(
                            this,
                            ActionEvent.ACTION_PERFORMED,
                            getActionCommand(),
                            EventQueue.getMostRecentEventTime(),
                            modifiers);
                    }

                    ((ActionListener) listeners[i + 1]).actionPerformed(e);
                }
            }
        }
    }

    private static class ClickListener extends MouseAdapter
    {
        public void mouseClicked(MouseEvent e)
        {
            // The listener is only added to UnderlinedLabel instances, which is what makes this
            // cast hold.
            UnderlinedLabel link = (UnderlinedLabel) e.getSource();
            if (link != null)
            {
                link.fireActionPerformed();
            }
        }
    }
}
