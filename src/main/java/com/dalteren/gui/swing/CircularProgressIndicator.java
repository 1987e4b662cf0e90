/*
 * Shows the spinning icon as a transparent Swing component. On every paint the icon is resized to
 * the component's smaller side. A private timer advances the icon every ANIMATION_RATE
 * milliseconds and repaints. The timer runs only while the component is both enabled and showing.
 * Hierarchy and enabled-property changes start or stop it, and a tick that finds either condition
 * false stops it too.
 */
package com.dalteren.gui.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.Timer;


public class CircularProgressIndicator  extends JComponent
{
    public static final int ANIMATION_RATE = 150;  // Delay in milliseconds

    private final CircularProgressIcon icon;

    //--------------------------------------------------------------------------------------------------------------

    public CircularProgressIndicator()
    {
        this(50, 10);
    }

    public CircularProgressIndicator(int size, int segments)
    {
        setOpaque(false);
        icon = new CircularProgressIcon(size, segments);
        // The animator is not stored; the listeners it registers on this component keep it
        // reachable for as long as the component is.
        new CircleAnimator(this, icon);
    }

    //--------------------------------------------------------------------------------------------------------------

    public Dimension getPreferredSize()
    {
        // Preferred size follows the icon, which paintComponent resizes, so after a paint it
        // reports the last painted size.
        return new Dimension(icon.getIconWidth(), icon.getIconHeight());
    }

    public Dimension getMinimumSize()
    {
        return new Dimension(8, 8);
    }

    @Override protected void paintComponent(Graphics g)
    {
        // Sizing to the smaller side keeps the square icon inside the bounds. A 50x30 component
        // paints a 30-pixel icon at its top-left corner.
        icon.setSize(Math.min(getWidth(), getHeight()));
        icon.paintIcon(this, g, 0, 0);
    }

    public CircularProgressIcon getIcon()  {  return icon;  }

    //--------------------------------------------------------------------------------------------------------------
    // Inner Classes
    //--------------------------------------------------------------------------------------------------------------

    private static class CircleAnimator  extends Timer
        implements ActionListener, HierarchyListener
    {
        private final Component component;
        private final CircularProgressIcon icon;

        CircleAnimator(Component comp, CircularProgressIcon ic)
        {
            // A null listener is passed so the timer itself can be added as listener once it is
            // constructed.
            super(ANIMATION_RATE, null);

            component = comp;
            icon = ic;

            addActionListener(this);
            component.addHierarchyListener(this);
            component.addPropertyChangeListener("enabled", new PropertyChangeListener()
            {
                // Enabling or disabling fires no hierarchy event, so it reuses hierarchyChanged,
                // which ignores its argument.
                public void propertyChange(PropertyChangeEvent evt)  {  hierarchyChanged(null);  }
            });
        }

        public void actionPerformed(ActionEvent evt)
        {
            if (component.isEnabled() && component.isShowing())
            {
                icon.incrementProgress();
                component.repaint();
            }
            else
            {
                // The timer stops itself once the component is hidden or disabled;
                // hierarchyChanged starts it again when it is enabled and showing.
                stop();
            }
        }

        public void hierarchyChanged(HierarchyEvent e)
        {
            boolean shouldRun =
                    (component.isEnabled() && component.isShowing());
            // restart rather than start cancels any pending tick, so the first frame comes a full
            // delay later.
            if (isRunning())
            {
                if (!shouldRun)  stop();
            }
            else
            {
                if (shouldRun)  restart();
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------

    public static void main(String[] args)
    {
        int initialSize = 64;
        int numSegments = 10;

        if (args != null && args.length > 0)
        {
            try
            {
                // A non-numeric argument keeps 10 segments; a count below 3 is raised to 3 by the
                // icon.
                numSegments = Integer.parseInt(args[0]);
            }
            catch (NumberFormatException e)  {  }
        }

        JFrame frame = new JFrame(numSegments + " CircularProgressIndicator");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        Container contentPane = frame.getContentPane();

        contentPane.add(new CircularProgressIndicator(initialSize, numSegments));

        frame.pack();
        frame.setVisible(true);
    }
}
