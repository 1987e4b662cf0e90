/*
 * Autoscrolls a graph during a drag through one shared instance. processMouseDragged starts or
 * stops the scrolling from each real drag. While it runs, the timer scrolls toward the last screen
 * point every 100 ms and feeds a synthetic drag back into the component. The dispatching flag
 * stops that synthetic drag from re-entering dragged, and isRunning lets the graph tell the two
 * kinds of drag apart.
 */
package com.dalteren.intermapper.graph.graph2d;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Keeps a graph scrolling while a drag goes on outside its visible area: a timer scrolls toward
 * the pointer and sends the graph a new drag event at the pointer, so the dragged items follow the
 * view. One graph autoscrolls at a time.
 */
final class GraphAutoscroller implements ActionListener {

    private static final GraphAutoscroller INSTANCE = new GraphAutoscroller();

    /**
     * Fires every 100 ms while the pointer stays outside the visible area.
     */
    private final Timer timer = new Timer(100, this);
    private JComponent component;
    private MouseEvent event;
    /**
     * Kept in screen coordinates because the component moves under a fixed pointer as it scrolls.
     */
    private Point screenPoint;
    /**
     * True while this class sends its own drag event, which the graph then passes to its
     * listeners.
     */
    private boolean dispatching;

    private GraphAutoscroller() {
        timer.setRepeats(true);
    }

    static void stop(JComponent c) {
        INSTANCE.stopImpl(c);
    }

    static boolean isRunning(JComponent c) {
        // False while the synthetic drag is being dispatched, so the graph treats that drag like a
        // real one.
        return INSTANCE.timer.isRunning() && INSTANCE.component == c && !INSTANCE.dispatching;
    }

    /**
     * A drag inside the visible area stops the scrolling; one outside it scrolls toward the pointer
     * and keeps scrolling until the next drag inside, the button release or stop.
     */
    static void processMouseDragged(MouseEvent e) {
        INSTANCE.dragged(e);
    }

    private void dragged(MouseEvent e) {
        // The synthetic drag reaches here again through the graph and must not restart or move the
        // scrolling.
        if (dispatching) {
            return;
        }
        JComponent c = (JComponent) e.getComponent();
        // A hidden component or a pointer back inside the view ends the scrolling for that
        // component.
        if (!c.isShowing() || c.getVisibleRect().contains(e.getX(), e.getY())) {
            stopImpl(c);
            return;
        }
        // A drag on another graph first stops the current one, since only one graph scrolls at a
        // time.
        if (component != c) {
            stopImpl(component);
            component = c;
        }
        event = e;
        screenPoint = e.getLocationOnScreen();
        // Scrolls once at once, so the view reacts before the first timer tick.
        c.scrollRectToVisible(new Rectangle(e.getX(), e.getY(), 1, 1));
        if (!timer.isRunning()) {
            timer.start();
        }
    }

    private void stopImpl(JComponent c) {
        // A stop for a component that is not the current one is ignored, so another graph cannot
        // cancel this one's scrolling; null stops whatever runs.
        if (c == null || c == component) {
            timer.stop();
            component = null;
            event = null;
            screenPoint = null;
        }
    }

    public void actionPerformed(ActionEvent evt) {
        JComponent c = component;
        // A component that vanished or was hidden between ticks ends the timer.
        if (c == null || event == null || !c.isShowing()) {
            stopImpl(c);
            return;
        }
        Point origin = c.getLocationOnScreen();
        // The screen point is turned into component coordinates. For example, with the component
        // at screen (100,50) and the pointer at (400,60), the point is (300,10).
        c.scrollRectToVisible(new Rectangle(screenPoint.x - origin.x, screenPoint.y - origin.y, 1, 1));
        // The pointer stays put while the view moves, so its place in the graph changes.
        origin = c.getLocationOnScreen();
        // If the scroll moved the origin to (60,50), the new drag lands at (340,10), so the
        // dragged items follow the moving view.
        MouseEvent drag = new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(),
            event.getModifiers(), screenPoint.x - origin.x, screenPoint.y - origin.y,
            screenPoint.x, screenPoint.y, event.getClickCount(), false, MouseEvent.NOBUTTON);
        // Set around the dispatch and cleared in finally, so an exception from a listener cannot
        // leave real drags ignored.
        dispatching = true;
        try {
            c.dispatchEvent(drag);
        } finally {
            dispatching = false;
        }
    }
}
