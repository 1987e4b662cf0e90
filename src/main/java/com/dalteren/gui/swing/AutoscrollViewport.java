package com.dalteren.gui.swing;

import com.dalteren.gui.Decorator;
import com.dalteren.gui.animation.AnimationPath;
import com.dalteren.gui.animation.LinearAnimationPath;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.Timer;

/**
 * This class provides support for the following:
 * <ul>
 *   <li>scroll animation
 *   <li>animation control
 *   <li>autoscrolling
 *   <li>optionally showing a decorator over the viewport.
 * </ul>
 */
public class AutoscrollViewport extends JViewport implements MouseMotionListener {
    public static final int UNIT_INCREMENT = 10;

    /**
     * Reference that is used to animate scrolling of rectangles.
     */
    protected final ScrollAnimator rectScroller;

    /**
     * Weak reference to the view listener managed by this viewport.
     */
    private Reference<JViewport.ViewListener> viewListener;

    /**
     * Optional decorator to draw as a shade over this viewport.
     */
    private Decorator decorator;

    /**
     * Flag to control rectangular scrolling animation.
     */
    private boolean animateScrolling;

    /**
     * Creates a new AutoscrollViewport.
     */
    public AutoscrollViewport() {
        // Must exist before anything calls scrollRectToVisible(), which can hand the request to
        // it.
        rectScroller = new ScrollAnimator(this);
        setAutoscrolls(true);
        setAnimateScrolling(true);
    }

    /**
     * Overriden to remove ComponentListener from the view that is managed by
     * this viewport as well.
     *
     * @see JComponent#remove(int)
     */
    @Override
    public void remove(int index) {
        // The listener is weakly held and may already be cleared. It is detached while the
        // component is still at this index.
        if (viewListener != null && viewListener.get() != null) {
            getComponent(index).removeComponentListener(viewListener.get());
        }
        super.remove(index);
    }

    /**
     * If we are to scroll animated, run animation; if not, call super
     * implementation.
     *
     * @param contentRect The Rectangle to perform the scrolling in.
     * @see JComponent#scrollRectToVisible(Rectangle)
     */
    @Override
    public void scrollRectToVisible(Rectangle contentRect) {
        // Animation also requires the global AnimationTimer to be enabled (see
        // isAnimateScrolling()).
        if (isAnimateScrolling()) rectScroller.scrollToRectangle(contentRect);
        else
            scrollRectToVisibleImpl(contentRect);
    }

    /**
     * This is a convenience method that invokes
     * <code>scrollRectToVisible()</code> with the visible rectangle in
     * viewport coordinates.
     */
    public void refreshView() {
        Rectangle contentRect = getViewRect();
        contentRect.setLocation(0, 0);
        scrollRectToVisible(contentRect);
    }

    /**
     * This is the <i>real</i> call to scroll the rectangle. Called by subclass
     * and by our ScrollAnimator. This invokes the super's
     * <code>scrollRectToVisible()</code> method.
     *
     * @see JComponent#scrollRectToVisible(Rectangle)
     */
    protected void scrollRectToVisibleImpl(Rectangle contentRect) {
        // The animator must call this, not scrollRectToVisible(). Otherwise each step would start
        // a new animation.
        super.scrollRectToVisible(contentRect);
    }

    /**
     * Overriden for additional initialization of the view listener. Delegates
     * to super and then:
     * <ul>
     *   <li>sets the viewListener property
     * </ul>
     */
    @Override
    protected JViewport.ViewListener createViewListener() {
        // A new listener is created only when none exists or the weak reference has been cleared.
        if (viewListener == null || viewListener.get() == null) {
            JViewport.ViewListener view = super.createViewListener();
            viewListener = new WeakReference<JViewport.ViewListener>(view);
        }
        return viewListener.get();
    }

    /**
     * Overridden to add listeners.
     *
     * @see JViewport#setView(Component)
     */
    @Override
    public void setView(Component view) {
        // Detaches from the old view so that drags on it no longer autoscroll this viewport.
        if (getView() != null) getView().removeMouseMotionListener(this);
        super.setView(view);
        if (view != null) {
            // Autoscrolls makes Swing keep sending drag events while the pointer is outside the
            // view. mouseDragged() also checks this flag.
            if (view instanceof JComponent) ((JComponent) view).setAutoscrolls(true);
            view.addMouseMotionListener(this);
        }
    }

    /**
     * Overriden to additionally paint the decorator, if one is set. Paints
     * superclass then invokes the decorator's paint method.
     *
     * @param g The Graphics to paint in.
     * @see JComponent#paint(Graphics)
     */
    @Override
    public void paint(Graphics g) {
        super.paint(g);

        // Paint the decorator over the view
        Decorator decor = getDecorator();
        if (decor != null) {
            // Painted after the viewport contents so the decorator lies over the view.
            decor.paint(this, g, 0, 0, getWidth(), getHeight());
        }
    }

    /**
     * Sets the decorator.
     *
     * @param newDecorator The decorator to set.
     */
    public void setDecorator(Decorator newDecorator) {
        decorator = newDecorator;
        repaint();
    }

    /**
     * Gets the decorator for this panel.
     *
     * @return The decorator for this panel, or null if non set.
     */
    public Decorator getDecorator() {
        return decorator;
    }

    /**
     * Sets whether scrolling should be animated. The scrolling will be animated
     * only if the animation timer is enabled in addition to the value being set.
     *
     * @param enabled True if the scrolling should be animated.
     */
    public void setAnimateScrolling(boolean enabled) {
        animateScrolling = enabled;
    }

    /**
     * Gets whether the scrolling should be animated, based on whether the
     * animation timer is enabled.
     *
     * @return whether the scrolling should be animated, based on whether the
     *         animation timer is enabled.
     * @see #setAnimateScrolling(boolean)
     */
    public boolean isAnimateScrolling() {
        return AnimationTimer.isEnabled() && animateScrolling;
    }

    /**
     * Lets this class act as a MouseMotionListener.
     *
     * @param evt The MouseEvent, such as Mouse_Dragged.
     */
    @Override
    public void mouseDragged(MouseEvent evt) {
        Component view = getView();
        if (view != null && view instanceof JComponent && ((JComponent) view).getAutoscrolls()) {
            // The listener is registered on the view, so these coordinates are in view space, the
            // same space as getViewRect().
            autoscroll(evt.getX(), evt.getY());
        }
    }

    /**
     * Lets this class act as a MouseMotionListener by implementing an empty
     * MouseMotionListener method.
     *
     * @param e The MouseEvent, such as Mouse_Moved.
     */
    @Override
    public void mouseMoved(MouseEvent e) {
    }

    /**
     * Propagates autoscroll to its view. This is similar to {@link JViewport},
     * setting the view position directly without animation.
     *
     * @param xCoord is the x-coordinate
     * @param yCoord is the y-coordinate
     */
    protected void autoscroll(int xCoord, int yCoord) {
        // determine which direction to scroll the view

        Rectangle vRect = getViewRect();

        // Scrolls only while the pointer is outside the visible rectangle.
        if (!vRect.contains(xCoord, yCoord)) {
            Rectangle vBounds = getView().getBounds();

            Point pos = vRect.getLocation();
            // Moves just far enough to bring the pointer to the edge. For example, view rect x =
            // 100 and width 300 with a drag at x = 450 gives pos.x = 150.
            if (xCoord <= vRect.x) pos.x = xCoord;
            else
                if (xCoord >= vRect.x + vRect.width) pos.x = xCoord - vRect.width;
            if (yCoord <= vRect.y) pos.y = yCoord;
            else
                if (yCoord >= vRect.y + vRect.height) pos.y = yCoord - vRect.height;

            // stop the scrolling at the view bounds
            if (pos.x < vBounds.x) pos.x = vBounds.x;
            else
                if (pos.x + vRect.width > vBounds.width) pos.x = vBounds.width - vRect.width;
            if (pos.y < vBounds.y) pos.y = vBounds.y;
            else
                if (pos.y + vRect.height > vBounds.height) pos.y = vBounds.height - vRect.height;

            if (pos.x != vRect.x || pos.y != vRect.y) {
                // don't scroll before the viewport
                if (pos.x < 0) pos.x = 0;
                // The bounds clamp above can still go negative when the view is smaller than the
                // viewport.
                if (pos.y < 0) pos.y = 0;
                // we set the view position directly
                // here we do not need the animated <code>scrollRectToVisible()</code>
                setViewPosition(pos);
            }

        }
    }

    /**
     * Calculates the amount a range's position has to be adjusted so that it
     * is as fully visible as possible in the parent.
     *
     * @param parentWidth
     *            the width of the parent in pixels
     * @param childWidth
     *            the width of the range in pixels
     * @param childAt
     *            the start of the range relative to the parent
     * @return the adjustment to apply, or 0 if none is needed
     */
    protected static int positionAdjustment(int parentWidth, int childWidth, int childAt) {
        // Example: parent 100, range 30 wide at 90 gives -90 + 100 - 30 = -20, so the range ends
        // at 100. A range at -10 gives +10.
        if (childAt >= 0 && childWidth + childAt <= parentWidth) return 0; // range already fully visible
        else
            if (childAt <= 0 && childWidth + childAt >= parentWidth) return 0; // range covers the whole parent
            else
                if (childAt > 0 && childWidth <= parentWidth) {
                    // range fits but extends past the end; align its end with the parent's end
                    return -childAt + parentWidth - childWidth;
                } else if (childAt >= 0) return -childAt; // align the start of the range
                else
                    if (childAt <= 0) return -childAt; // align the start of the range
                    else
                        return 0;
    }

    /**
     * A utility class that controls the animated scrolling.
     */
    private static class ScrollAnimator implements ActionListener {
        private static final int SCROLL_TIME = 300;
        /**
         * 10 steps at the 30 ms timer period take about 300 ms.
         */
        private static final int NUM_STEPS = 10;

        private final Rectangle destination = new Rectangle();
        private final Rectangle stepRect = new Rectangle();
        private final AutoscrollViewport viewport;
        private final Timer timer;
        private AnimationPath animationPath = null;
        private boolean offsetXNeeded = false;
        private boolean offsetYNeeded = false;

        /**
         * Creates a new ScrollAnimator.
         *
         * @param scrollViewport The viewport this animator should interact with.
         */
        ScrollAnimator(AutoscrollViewport scrollViewport) {
            this.viewport = scrollViewport;
            // A private Swing timer, independent of the AnimationTimer delay and its throttling.
            timer = new Timer(30, this);
            timer.setInitialDelay(0);
            timer.setRepeats(true);
            // Coalescing is off so that queued ticks are not merged and no path step is skipped.
            timer.setCoalesce(false);
        }

        /**
         * Handles the {@link Timer} event on the underlying timer.
         *
         * @param event The {@link Timer} event.
         */
        @Override
        public void actionPerformed(ActionEvent event) {
            if (animationPath != null && animationPath.hasNextStep()) {
                animationPath.calculateNextStep();
                int stepX = animationPath.getDeltaX();
                int stepY = animationPath.getDeltaY();

                // get the animation step, ensuring the animation rect snaps nicely
                // to the destination.
                int x = stepRect.x + stepX;
                int y = stepRect.y + stepY;
                Rectangle vpRect = viewport.getViewRect();

                if (offsetXNeeded) stepX += vpRect.width - destination.width;
                if (offsetYNeeded) stepY += vpRect.height - destination.height;

                stepRect.setBounds(stepX, stepY, destination.width, destination.height);

                // Bypasses the animated override so this step scrolls directly.
                viewport.scrollRectToVisibleImpl(stepRect);

                if (animationPath.hasNextStep()) stepRect.setLocation(x, y);
            }

            // Stops once the path is finished or absent. The source check guards against calls
            // that did not come from a Timer.
            if ((animationPath == null || !animationPath.hasNextStep()) && (event.getSource() instanceof Timer)) {
                ((Timer) event.getSource()).stop();
            }
        }

        /**
         * Scroll the supplied rectangle to visible.
         *
         * @param view The Rectangle to scroll to view.
         */
        void scrollToRectangle(Rectangle view) {
            Rectangle vpRect = viewport.getViewRect();

            // map the rect into the viewport and init stepRect
            destination.setBounds(view.x + vpRect.x, view.y + vpRect.y, view.width, view.height);
            stepRect.setBounds(vpRect.x, vpRect.y, destination.width, destination.height);

            // animation rect moves sideways if needed
            if (destination.x + destination.width > vpRect.x + vpRect.width) {
                // Places the starting rectangle's right edge on the viewport's right edge, so
                // scrolling right reveals the target's far edge.
                stepRect.x += vpRect.width - destination.width;
                offsetXNeeded = true;
            } else offsetXNeeded = false;

            // animation rect moves downwards if needed
            if (destination.y + destination.height > vpRect.y + vpRect.height) {
                stepRect.y += vpRect.height - destination.height;
                offsetYNeeded = true;
            } else offsetYNeeded = false;

            // we calculate the final position the viewport has to be using positionAdjustment.
            // To compute the end of the animation, it's straight linear animation to this
            // final calculated destination point.
            int destX = -positionAdjustment(vpRect.width, view.width, view.x);
            int destY = -positionAdjustment(vpRect.height, view.height, view.y);

            // animation path
            animationPath = new LinearAnimationPath(0, 0, destX, destY, NUM_STEPS);

            // Restarting replaces any animation already running. With an initial delay of 0, the
            // first step fires at once.
            timer.restart();
        }
    }
}
