/*
 * A Swing card layout that stacks several same-size components in one container, shows one at a
 * time, and can slide or scale from one to the next over a timed animation. Cards are registered
 * by name through addLayoutComponent. When show is asked for a hidden card that has a
 * TransitionInfo and the container is on screen, it hands the outgoing and incoming cards to the
 * hidden AnimatedPanel and makes that panel the visible card instead. The panel snapshots both
 * cards, steps a SlowInSlowOutPath on a Swing timer and repaints the moving region; when the path
 * ends or the user clicks, it calls showImmediately to reveal the real destination. The layout and
 * the panel share the card maps and currentCard through the panel's back reference, and Test is a
 * runnable demo of the effect.
 */
package com.dalteren.gui.swing;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.animation.AnimationPath;
import com.dalteren.gui.animation.SlowInSlowOutPath;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.RasterFormatException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.RepaintManager;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class AnimatedCardLayout implements LayoutManager2
{
    /**
     * Decides in animateTransition whether snapshots are dropped in favour of printing the live
     * cards; on Mac it copies the local USE_IMAGE_MAC setting, and on other platforms it is false.
     */
    private static final boolean MAC_USE_OFFSCREEN_IMAGE;
    static
    {
        final boolean USE_IMAGE_MAC = false;
        MAC_USE_OFFSCREEN_IMAGE = CUtils.isMac? USE_IMAGE_MAC : false;
    }


    /**
     *      Directions animation can move between panels.
     */
    public static enum Direction
    {
        /**
         * The numbers equal the SwingConstants compass values, running clockwise from NORTH 1 to
         * NORTH_WEST 8, and AnimatedPanel's switches compare against those constants; for example
         * EAST carries 3, the same as SwingConstants.EAST.
         */
        NORTH_WEST(8),
        NORTH_EAST(2),
        SOUTH_WEST(6),
        SOUTH_EAST(4),
        WEST(7),
        EAST(3),
        SOUTH(5),
        NORTH(1);

        /**
         *      An integer representing the direction.
         */
        public final int direction;

        Direction(int d) {
            direction = d;
        }
    }


    /*
     *	Default animation time and timer period.
     */
    private static final long MAX_TIME = 300;
    /**
     * PERIOD is the Swing Timer delay in milliseconds between animation steps; MAX_TIME is only
     * the starting value of totalTime.
     */
    private static final long PERIOD = 50; // msec


    /**
     * The animation panel is added to the parent and registered in components under this name;
     * show ignores outside requests for it but passes it to showImmediately itself to make the
     * animation panel the visible card.
     */
    private static final String ANIMATED_PANEL_KEY = "^^**animation panel**vv";


    /*
     *	Panel that animates the transition.
     */
    private final AnimatedPanel animatedPane = new AnimatedPanel(this);

    /**
     *	Contains ALL this layout manager's components (both directly on
     *  the container and accessible via {@code show(String)}).
     */
    private final Map<String, Component> components = new HashMap<String, Component>(4);
    /**
     * Keyed by component rather than by name; a missing or null entry means show switches to that
     * card without animating.
     */
    private final Map<Component, TransitionInfo> transitions = new HashMap<Component, TransitionInfo>(4);

    /**
     * Fixed at construction; show and showImmediately act on this container directly rather than
     * on a container passed in by AWT.
     */
    private final Container parentPane;

    /**
     * Duration in milliseconds given to each new SlowInSlowOutPath; a reversal reuses the running
     * path, so a change here only affects transitions started afterwards.
     */
    private long totalTime = MAX_TIME;


    /**
     * show sets this before any animation starts, so during a transition it already names the
     * destination even though the animation panel is the visible child.
     */
    private String currentCard;



    /**
     * Registers the hidden animation panel in components directly, so the map starts with one
     * entry; addLayoutComponent relies on that count to make only the first named card visible.
     */
    public AnimatedCardLayout(Container parent)
    {
        super();

        parentPane = parent;

        animatedPane.setVisible(false);
        parent.add(animatedPane, ANIMATED_PANEL_KEY);
        animatedPane.setName(ANIMATED_PANEL_KEY);

        components.put(ANIMATED_PANEL_KEY, animatedPane);
    }


    public void setAnimationTime(long ms)
    { totalTime = ms; }


    public String getShowingCard()
    { return currentCard; }


    /**
     * Returns the component mapped to currentCard; when currentCard is null or no longer
     * registered, it falls back to the first visible child, which may be the animation panel, and
     * returns null if no child is visible.
     */
    public Component getShowingComponent()
    {
        String card = getShowingCard();
        Component c = components.get(card);

        if (c == null) {
            // Uh oh... in middle of transition?  Find visible component.

            int ncomponents = parentPane.getComponentCount();

            Component comp = null;
            for (int i = 0;  c == null  &&  i < ncomponents;  i++) {
                comp = parentPane.getComponent(i);

                if (comp.isVisible()) {
                    c = comp;
                }
            }
        }

        return c;
    }



    /**
     * Looks the component up by name, so the card must already be added; for an unknown name the
     * info is stored under a null key and no card uses it.
     */
    public void setAnimationDirection(String name, Direction dir,
	    boolean cover, boolean scale)
    { setAnimationDirection(components.get(name), name, dir, cover, scale); }


    public void setAnimationDirection(Component comp, String name,
	    Direction dir, boolean cover, boolean scale)
    { setAnimationDirection(comp, new TransitionInfo(name, dir, cover, scale)); }


    public void setAnimationDirection(Component comp, TransitionInfo info)
    {
        // Replaces any earlier info for comp; storing null turns off animation into that card.
        transitions.put(comp, info);
    }


    // LayoutManager implementation

    @Override
    public void addLayoutComponent(String name, Component comp)
    { addLayoutComponent(comp, name); }



    /**
     * Resolves the card name from a TransitionInfo, then from any other constraint's toString,
     * then from the component's own name; a component that ends up with no name is still laid out
     * but cannot be shown by name.
     */
    @Override
    public void addLayoutComponent(Component comp, Object constraints)
    {
        TransitionInfo info = null;
        // components already holds the animation panel, so its size is 1 exactly when the first
        // named card arrives; in main the red panel is added at size 1 and becomes visible, while
        // the blue one is added at size 2 and stays hidden.
        comp.setVisible(components.size() == 1);  // Only first one is visible


        String name;
        if (constraints instanceof TransitionInfo) {
            info = (TransitionInfo)constraints;
            name = info.name;
        }
        else if (constraints != null) {
            name = constraints.toString();
        }
        else {
            name = comp.getName();
        }

        if (name != null) {
            // An existing component name is kept; the constraint names the component only when it
            // had none.
            if (comp.getName() == null) {
                comp.setName(name);
            }

            components.put(name, comp);
        }

        if (comp.isVisible()) {
            currentCard = name;
        }

        // A plain string constraint stores null here, so cards added that way do not animate until
        // setAnimationDirection is called for them.
        setAnimationDirection(comp, info);
    }



    /**
     * Removes the component's name mapping and its transition info but leaves currentCard as it
     * is, so getShowingComponent may then fall back to scanning for a visible child.
     */
    @Override
    public void removeLayoutComponent(Component comp)
    {
        components.values().remove(comp);
        transitions.remove(comp);
    }



    @Override
    /**
     *	Pretty pointless, but still required by API.  <CODE>0.5f</CODE>.
     */
    public float getLayoutAlignmentX(Container target)
    { return 0.5f; }

    @Override
    /**
     *	Pretty pointless, but still required by API.  <CODE>0.5f</CODE>.
     */
    public float getLayoutAlignmentY(Container target)
    { return 0.5f; }


    /**
     * Sizes and bounds are computed afresh on every call, so no cached state needs clearing.
     */
    @Override
    public void invalidateLayout(Container target)
    { }


    @Override
    public Dimension maximumLayoutSize(Container target)
    { return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE); }


    /**
     * Takes the largest minimum width and the largest minimum height over all children
     * independently, the hidden animation panel included, then adds insets; children of 100x50 and
     * 80x70 with 5-pixel insets give 110x80.
     */
    @Override
    public Dimension minimumLayoutSize(Container parent) {
        synchronized (parent.getTreeLock ()) {
            Insets insets = parent.getInsets ();
            int ncomponents = parent.getComponentCount ();

            int h=0, w=0;

            for (int i = 0 ; i < ncomponents ; i++) {
                Component comp = parent.getComponent(i);
                Dimension d = comp.getMinimumSize();

                if (d.width > w) {
                    w = d.width;
                }
                if (d.height > h) {
                    h = d.height;
                }
            }

            Dimension dimension =
                new Dimension(insets.left + insets.right + w,
                        insets.top + insets.bottom + h);

            return dimension;
        }
    }


    /**
     * Uses the same rule as minimumLayoutSize with preferred sizes, so the container asks for
     * enough room for its widest and tallest card.
     */
    @Override
    public Dimension preferredLayoutSize(Container parent)
    {
        synchronized (parent.getTreeLock ()) {
            Insets insets = parent.getInsets();
            int ncomponents = parent.getComponentCount ();

            int h=0, w=0;

            for (int i = 0 ; i < ncomponents ; i++) {
                Component comp = parent.getComponent(i);
                Dimension d = comp.getPreferredSize();

                if (d.width > w) {
                    w = d.width;
                }
                if (d.height > h) {
                    h = d.height;
                }
            }

            Dimension dimension =
                new Dimension(insets.left + insets.right + w,
                        insets.top + insets.bottom + h);
            return dimension;
        }
    }


    @Override
    public void layoutContainer(Container parent)
    {
        // Every child, hidden or not, gets the full inner area, so a card already has its final
        // size when it is shown, printed or captured.
        synchronized (parent.getTreeLock ()) {
            Insets insets = parent.getInsets();
            int ncomponents = parent.getComponentCount();

            Component comp = null;

            boolean currentFound = false;

            for (int i = 0 ; i < ncomponents ; i++) {
                comp = parent.getComponent(i);
                comp.setBounds(insets.left, insets.top,
                        parent.getWidth() - (insets.left+insets.right),
                        parent.getHeight() - (insets.top+insets.bottom));

                if (comp.isVisible()) {
                    currentFound = true;
                }
            }


            // If no child is visible but at least two children exist, the first child that is not
            // the animation panel is shown and currentCard is set to the name mapped to it.
            if (! currentFound  &&  ncomponents > 1)
            { // Hmm.. none showing.  SHOULD NOT HAPPEN, but let's try to fix...
                int i = 0;

                Component firstChild = animatedPane;
                // firstChild starts as the animation panel so the loop runs until it reaches a
                // different child; with more than one child, at least one of them differs.
                while (firstChild == animatedPane  &&  i < ncomponents) {
                    firstChild = parent.getComponent(i);
                    i++;
                }

                firstChild.setVisible(true);


                String card = null;
                // Reverse lookup over the name map; if that child was never registered by name,
                // currentCard becomes null.
                for (Map.Entry<String, Component> entry : components.entrySet())
                {
                    if (firstChild.equals(entry.getValue())) {
                        card = entry.getKey();
                    }
                }

                currentCard = card;
            }
        }
    }





    /**
     * Animates only when AnimationTimer.isEnabled() returns true, the target is registered and
     * hidden, the parent is showing and the target has TransitionInfo; in every other case it
     * falls through to showImmediately, which does nothing for an unknown or already visible card.
     */
    public void show(String name) {
        if (ANIMATED_PANEL_KEY.equals(name)) {
            return;
        }


        currentCard = name;


        if (parentPane != null  &&  AnimationTimer.isEnabled())
        {
            // Get next pane
            Component nextPane = components.get(name);
            if (nextPane != null  &&  ! nextPane.isVisible()) {
                Component prevPane = null;

                int ncomponents = parentPane.getComponentCount ();
                // The previous card is the first visible child; while a transition is running this
                // is the animation panel itself, which animateTransition maps back to a real card.
                for (int i = 0;  i < ncomponents  &&  prevPane == null;  i++) {
                    Component comp = parentPane.getComponent(i);
                    if (comp.isVisible()) {
                        prevPane = comp;
                    }
                }


                if (animatedPane != null  &&  parentPane.isShowing()) {
                  // Animate only while the parent pane is showing on screen.
                  
                  // Get the transition info
                  TransitionInfo dir = transitions.get(nextPane);
                  if (dir != null) {
                          // Start the animation
                          int direction = dir.direction.direction;
                          boolean cover = dir.covering;
                          boolean scale = dir.scaling;


                          // After the hand-off the animation panel, not the destination, becomes
                          // the visible card; the destination appears when the panel's stop calls
                          // showImmediately with the real name.
                          animatedPane.animateTransition(parentPane, prevPane, nextPane, direction, cover, scale, totalTime, name);
  
                          name = ANIMATED_PANEL_KEY;
                  }
                }
            }
        }


        showImmediately(name);
    }



    /**
     * Hides the first visible child and shows the named card with no animation, which assumes at
     * most one child is visible at a time; it does nothing when the name is unknown or the card is
     * already visible.
     */
    public void showImmediately(String name)
    {
        synchronized (parentPane.getTreeLock()) {
            Component next = components.get(name);
            if (next != null  &&  ! next.isVisible()) {
                int ncomponents = parentPane.getComponentCount();

                for (int i = 0;  i < ncomponents;  i++) {
                    Component comp = parentPane.getComponent(i);

                    if (comp.isVisible()) {
                        comp.setVisible(false);
                        break;
                    }
                }

                next.setVisible(true);


                // Making the animation panel visible leaves currentCard on the destination name
                // that show already set.
                if (next != animatedPane) {
                    currentCard = name;
                }


                // Lets the parent lay itself out again after the visibility change.
                parentPane.validate();
            }
        }
    }





    /**
     * A full-size opaque panel that stands in as the visible card during a transition. It keeps
     * images of the outgoing and incoming cards and a path of positions driven by the timer, and
     * on each paint it draws one card still and the other moving.
     */
    private static final class AnimatedPanel extends JPanel
	implements ActionListener
    {
        /**
         * Set in the constructor to coalesce, repeat and start with no delay, so the first step
         * runs on the next event dispatch and late ticks are merged instead of queued.
         */
        private final Timer animationTimer = new Timer ((int)PERIOD, this);
        /**
         * The region repainted on every step in addition to the moving corner: full height for
         * EAST and WEST, full width for NORTH and SOUTH, and empty for the diagonals, placed at
         * anchorX and anchorY.
         */
        private final Rectangle repaintRect = new Rectangle ();

        private final AnimatedCardLayout layout;

        /**
         * Non-null only while a transition runs; paint and actionPerformed treat null as finished
         * and call stop.
         */
        private AnimationPath animationPath;

        /**
         * The card name that stop passes to showImmediately; it is not cleared, so later stop
         * calls repeat it, which has no effect once that card is visible.
         */
        private String nextPaneName;

        private Component prevPane;
        private Component nextPane;

        /**
         * Kept so that a reversal replays the same direction, covering and scaling rather than the
         * settings registered for the new target.
         */
        private int currentDirection;
        private boolean covering;
        private boolean scaling;

        /**
         * Snapshots drawn instead of the live cards; either one may be null, in which case paint
         * prints the component directly.
         */
        private BufferedImage prevImage;
        private BufferedImage nextImage;

        /**
         * Counts steps since the last fresh start; actionPerformed ends the transition for a
         * hidden panel only after more than 4 steps, so the early ticks tolerate the panel not yet
         * being visible.
         */
        private int numSteps;

        /**
         * The current corner of the moving image, starting at the path's start point and advanced
         * by the path's deltas on each tick.
         */
        private int nextX;
        private int nextY;

        /**
         * The fixed corner from which imageRect is built: the start point when covering and the
         * end point otherwise.
         */
        private int anchorX;
        private int anchorY;



        AnimatedPanel(AnimatedCardLayout cl)
        {
            // With no layout manager, the panel draws everything itself in paint.
            super(null);

            layout = cl;


            animationTimer.setCoalesce(true);
            animationTimer.setRepeats(true);
            animationTimer.setInitialDelay(0);


            setOpaque (true);

            setDoubleBuffered(false);


            // A click on the panel ends the transition at once through stop; on Mac a mouse press
            // does too.
            addMouseListener (new MouseAdapter ()
            {
                public void mousePressed (MouseEvent e) {
            	    if (CUtils.isMac) {
            		stop ();
            	    }
                }

                public void mouseClicked (MouseEvent e) {
                    stop ();
                }
            }
            );
        }



        /**
         * A call for the card already being animated to returns at once. A call whose target is
         * the running transition's source counts as a reversal and reuses the stored direction,
         * covering and scaling.
         */
        public void animateTransition(Container parent, Component prev,
                Component next, int direction, boolean cover, boolean scale,
                long time, String nextName)
        {
            // Already animating to this pane
            if (next == nextPane)
            {
                return;
            }
            
            boolean reversed = (next == prevPane);

            // When the animation panel itself is the visible card, the real source is the old
            // destination on a reversal and otherwise the card the running transition started
            // from; if neither is known, the transition is dropped and stop shows nextName
            // directly.
            if (prev == this) {
                if (reversed  &&  nextPane != null) {
                    prev = nextPane;
                }
                else if (prevPane != null) {
                    prev = prevPane;
                } else {
                    nextPaneName = nextName;
                    stop ();
                    return;
                }
            }


            // Reset parameters.

            if (reversed) {
                direction = currentDirection;
                cover = covering;
                scale = scaling;
            }

            prevPane = prev;
            nextPane = next;
            nextPaneName = nextName;
            currentDirection = direction;
            covering = cover;
            scaling = scale;


            /*
             *  Take snapshots of the panels.
             */
            boolean animate = false;

            // A reversal that still has both snapshots reuses them. On Mac, a reversal without a
            // next snapshot crops one from a screen capture of this panel. Every other case takes
            // fresh snapshots below.
            if (prevPane != null  &&  nextPane != null) {
                if (reversed) {
                    if (nextImage != null  &&  prevImage != null) {
                        animate = true;
                    }
            	    else if (CUtils.isMac  &&  nextImage == null) {
                        BufferedImage img = getScreenshot(this);

                        if (img != null) {
                            // Builds the rectangle at the anchor with this panel's size and asks
                            // getImageBounds where the moving image lies now, so only that part of
                            // the capture is kept.
                            imageRect.setBounds(anchorX , anchorY,
                        	    getWidth(), getHeight());

                            Rectangle imageBounds = getImageBounds(
                        	    currentDirection, scaling,
                        	    nextX, nextY, imageRect);

                            // A crop that reaches outside the capture throws
                            // RasterFormatException; the error is logged and nextImage is left
                            // null, so paint prints the card instead.
                            try {
                                nextImage = img.getSubimage(imageBounds.x,
                                        imageBounds.y,  imageBounds.width,
                                        imageBounds.height);
                            } catch (RasterFormatException err) {
                                CDebug.warn("AnimatedCardLayout",
                                    "Error getting subimage of screen capture: " + imageBounds, err);
                                nextImage = null;
                            }
                        }


                        // The animation proceeds even without a capture, because paint falls back
                        // to printing the card.
                        animate = true;
                    }
                }


                if (! animate) {
                    if (MAC_USE_OFFSCREEN_IMAGE) {
                	if (nextImage != null) {
                	    nextImage.flush();
                	}
                        if (prevImage != null) {
                            prevImage.flush();
                        }
                        nextImage = prevImage = null;

                        animate = true;
                    } else {
                        // getGraphicsConfiguration can be null, for example before the panel is in
                        // a container; then animate stays false and the transition ends through
                        // stop.
                        GraphicsConfiguration gConfig = getGraphicsConfiguration();
                        if (gConfig != null) {


                            // PREVIOUS IMAGE

                            if (prevImage != null) {
                                prevImage.flush();
                            }

                            // On Mac the card is captured from the screen; elsewhere it is printed
                            // into an opaque image the size of the card. getScreenshot returns
                            // null for a card that is not showing, and paint then prints that
                            // card.
                            if (CUtils.isMac) {
                        	prevImage = getScreenshot(prevPane);
                            } else {
                                prevImage = gConfig.createCompatibleImage(
                                        prevPane.getWidth(), prevPane.getHeight(),
                                        Transparency.OPAQUE);

                                Graphics g = prevImage.createGraphics();
                                prevPane.print(g);
                                g.dispose();
                            }


                            // NEXT IMAGE

                            if (nextImage != null) {
                                nextImage.flush();
                            }

                            if (CUtils.isMac) {
                        	nextImage = getScreenshot(nextPane);
                        	// On Mac the animation goes ahead whether or not the capture
                        	// succeeded.
                        	animate = true;
                            } else {
                                gConfig = getGraphicsConfiguration();
                                if (gConfig != null) {
                                    nextImage = gConfig.createCompatibleImage(
                                            nextPane.getWidth(), nextPane.getHeight(),
                                            Transparency.OPAQUE);

                                    Graphics g = nextImage.createGraphics();
                                    nextPane.print(g);
                                    g.dispose();


                                    animate = true;
                                }
                            }
                        }
                    }
                }
            }


            if (animate) {
        	int w = parent.getWidth ();
        	int h = parent.getHeight ();


        	// A reversal while still animating just runs the current path backwards.
        	if (reversed  &&  animationPath != null) {
        	    animationPath.reverse();
        	}
        	else {
                    // For EAST in an 800x600 parent this gives start (0,0) and end (800,0); the
                    // anchor is then (0,0) when covering and (800,0) otherwise.
                    int[] coords = calculateCoordinates (0,0, w,h, direction);

                    nextX = coords[0];
                    nextY = coords[1];
                    int endX = coords[2];
                    int endY = coords[3];

                    if (covering) {
                        // We are going TO nextPane, covering prevPane
                        anchorX = nextX;
                        anchorY = nextY;
                    } else {
                        // We are going FROM prevPane, to nextPane
                        anchorX = endX;
                        anchorY = endY;
                    }


                    // The path runs from the start point to the end point over time milliseconds;
                    // actionPerformed takes the per-step deltas from it.
                    animationPath = new SlowInSlowOutPath(nextX,nextY, endX,endY, time);


                    // For EAST with covering the region starts as (0,0,0,600); each tick works on
                    // a copy that is extended to the moving corner.
                    repaintRect.setBounds(anchorX, anchorY, 0, 0);
                    if (direction == SwingConstants.EAST  ||  direction == SwingConstants.WEST) {
                        repaintRect.height = h;
                    } else if (direction == SwingConstants.NORTH  ||  direction == SwingConstants.SOUTH) {
                        repaintRect.width = w;
                    }


        	    // Covers the parent from its origin at w by h, the same box that
        	    // calculateCoordinates used.
        	    setBounds (0, 0, w, h);

        	    numSteps = 0;

                    // restart resets and starts the timer; a reversal skips this block and keeps
                    // the timer that is already running.
                    animationTimer.restart();
        	}
            }
            else {
                // With no usable snapshots, stop shows the destination directly.
                stop ();
            }
        }



        /**
         * A shared scratch rectangle: getImageBounds overwrites and returns it, so each result
         * holds only until the next call, and because the field is static all instances share it.
         */
        private static final Rectangle imageRect = new Rectangle ();

        /**
         * Ends the transition when the panel is still hidden after more than 4 steps or the path
         * has no next step; otherwise it moves the corner and repaints the region, the old corner,
         * and the new corner when covering.
         */
        public void actionPerformed (ActionEvent e) {
            if ((! isVisible () && numSteps > 4)  ||
        	    animationPath == null  ||  ! animationPath.hasNextStep())
            {
                stop ();
            } else {
                animationPath.calculateNextStep();
                // Works on a copy so the stored region in repaintRect does not grow from tick to
                // tick.
                Rectangle rect = new Rectangle (repaintRect);
                rect.add(nextX, nextY);

                nextX += animationPath.getDeltaX();
                nextY += animationPath.getDeltaY();

                ++numSteps;

                if (covering) {
                    // We are going TO nextPane, covering prevPane
                    rect.add(nextX, nextY);
                }


                // Paints synchronously on this tick instead of queueing a repaint.
                paintImmediately (rect);
            }
        }



        /**
         * When covering, the old card stays still and the new one moves over it; otherwise the new
         * card sits still underneath while the old one moves off. With no path it draws the next
         * card at full size and calls stop.
         */
        public void paint (Graphics g)
        {
            int w = getWidth ();
            int h = getHeight ();

	    if (animationPath != null) {

		Component staticPane;
		Component transitionPane;
		Image staticImage;
		Image transitionImage;

		if (covering) {
		    // We are going TO nextPane, covering prevPane
                    staticPane = prevPane;
                    transitionPane = nextPane;

                    staticImage = prevImage;
                    transitionImage = nextImage;
		}
		else {
		    staticPane = nextPane;
		    transitionPane = prevPane;

                    staticImage = nextImage;
                    transitionImage = prevImage;
		}


		// Draw static image / component
		imageRect.setBounds(anchorX , anchorY, w,h);
		// Without covering the direction is flipped; for example, not covering EAST in 800x600
		// gives anchor (800,0) and WEST, so at nextX 200 the old card is drawn at x 200 at full
		// size, or squeezed to x 200 and width 600 when scaling.
		Rectangle imageBounds = getImageBounds(
			getDirection(currentDirection, covering),
			scaling, nextX, nextY,
			imageRect);


		// The still card's snapshot is stretched over the whole panel; without a snapshot the live
		// card is printed.
		if (staticImage != null) {
		    g.drawImage(staticImage,  0, 0,  w, h,  this);
		} else if (staticPane != null) {
		    staticPane.print(g);
		}


		// Draw animation image / component
		if (transitionImage != null) {
		    g.drawImage(transitionImage,
			    imageBounds.x, imageBounds.y,
			    imageBounds.width, imageBounds.height, null);
		} else if (transitionPane != null) {
		    // create translates the origin to the moving image's corner and clips to w by h, so
		    // the card prints into that position.
		    g = g.create(imageBounds.x, imageBounds.y, w, h);

                    if (scaling) {
            		// For covering EAST with scaling at nextX 200 in an 800-pixel width,
            		// imageBounds is 200 by 600, giving scaleX 0.25 and scaleY 1.0.
            		double scaleX = (double)imageBounds.width / (double)w;
            		double scaleY = (double)imageBounds.height / (double)h;

            		// At 1% or less on either axis, which includes zero and negative sizes, the
            		// card is not drawn at all.
            		if (scaleX > 0.01  &&  scaleY > 0.01) {
            		    ((Graphics2D)g).scale(scaleX, scaleY);
            		} else {
            		    // User can barely see anything, so don't draw the image.
            		    transitionPane = null;
            		}
                    }


                    if (transitionPane != null) {
                        transitionPane.print(g);
                    }



                    // Disposes only the copy created above; the Graphics passed to paint remains
                    // usable.
                    g.dispose();
		}

	    }
	    else {
		if (nextImage != null) {
		    g.drawImage(nextImage,  0, 0,  w, h,  this);
		} else if (nextPane != null) {
		    nextPane.print(g);
		}

		// No path means no transition is running, so stop reveals the destination card.
		stop();
	    }
        }



        /**
         * Stops the timer, drops the path, frees both snapshots and, if a destination is known,
         * shows it through showImmediately. It is reached from clicks, from ticks once the path is
         * done, from paint when there is no path, and when animateTransition gives up.
         */
        public void stop ()
        {
            animationTimer.stop();

            animationPath = null;

            if (prevImage != null) {
                prevImage.flush();
                prevImage = null;
            }

            if (nextImage != null) {
                nextImage.flush();
                nextImage = null;
            }

            if (nextPaneName != null) {
                layout.showImmediately(nextPaneName);
            }

            // Clearing the panes means the next animateTransition treats any target as new rather
            // than as a repeat or a reversal.
            prevPane = nextPane = null;
        }





        /**
         *  Computes the bounds at which the moving image is drawn.
         */
        private static Rectangle getImageBounds(int dir, boolean scaling,
        	int nextX, int nextY,  Rectangle bounds)
        {
            // Move it so that the image is appropriately clipped
            // 	toward the leading edge of the animation
            // Also that it is scaled appropriately trailing edges
            //	due to animation


            boolean north;
            boolean east;


            // north puts the image's top edge at nextY instead of ending at it; east ends the
            // image at nextX instead of starting there. For moves along one axis the unused flag
            // is fixed, so EAST and WEST keep y at nextY and NORTH and SOUTH keep x at nextX.
            switch (dir) {
                case SwingConstants.NORTH_WEST:
                    north = true;
                    east = false;
                    break;
                case SwingConstants.NORTH_EAST:
                    north = true;
                    east = true;
                    break;
                case SwingConstants.SOUTH_WEST:
                    north = false;
                    east = false;
                    break;
                case SwingConstants.SOUTH_EAST:
                    north = false;
                    east = true;
                    break;
                case SwingConstants.NORTH:
                    north = true;
                    east = false;
                    break;
                case SwingConstants.SOUTH:
                    north = false;
                    east = false;
                    break;
                case SwingConstants.EAST:
                    north = true;
                    east = true;
                    break;
                case SwingConstants.WEST:
                    north = true;
                    east = false;
                    break;
                default:
                    north = true;
                    east = false;
            }
            
            int y, h;
            int x, w;
            
            // For covering EAST in 800x600 with anchor (0,0) and nextX 200, scaling gives
            // (0,0,200,600); without scaling it gives (-600,0,800,600), so the right edge of the
            // full-size image sits at x 200.
            if (scaling) {
                if (north) {
                    y = nextY;
                    h = bounds.height - nextY;
                } else {
                    y = bounds.y;
                    h = nextY;
                }

                if (east) {
                    x = bounds.x;
                    w = nextX;
                } else {
                    x = nextX;
                    w = bounds.width - nextX;
                }
            } else {
                h = bounds.height;
                w = bounds.width;

                if (north) {
                    y = nextY;
                } else {
                    // Places the image's bottom edge at bounds.y + nextY: the top is bounds.y -
                    // height + nextY, and adding the height gives bounds.y + nextY.
                    y = bounds.y - (bounds.height - nextY);
                }

                if (east) {
                    x = bounds.x - (bounds.width - nextX);
                } else {
                    x = nextX;
                }
            }


            // Overwrites and returns the rectangle passed in, which is why callers pass the shared
            // imageRect.
            bounds.setBounds(x,y, w,h);
            return bounds;
        }




        /**
         *  Get both starting and an ending (x,y) coordinates for
         *  animation given the box and a direction.
         */
        private static int[] calculateCoordinates(int x1, int y1, int x2,
        	int y2, int direction)
        {
            int startX, startY, endX, endY;

            // Start and end lie on opposite edges or corners of the box, with movement heading in
            // the named direction; on (0,0,800,600), NORTH runs from (0,600) to (0,0) and
            // SOUTH_WEST from (800,0) to (0,600). Unknown values behave like NORTH_WEST.
            switch (direction) {
                case SwingConstants.NORTH_WEST:
                    startX = x2;
                    startY = y2;
                    endX = x1;
                    endY = y1;
                    break;
                case SwingConstants.NORTH_EAST:
                    startX = x1;
                    startY = y2;
                    endX = x2;
                    endY = y1;
                    break;
                case SwingConstants.SOUTH_WEST:
                    startX = x2;
                    startY = y1;
                    endX = x1;
                    endY = y2;
                    break;
                case SwingConstants.SOUTH_EAST:
                    startX = x1;
                    startY = y1;
                    endX = x2;
                    endY = y2;
                    break;
                case SwingConstants.NORTH:
                    startX = x1;
                    startY = y2;
                    endX = x1;
                    endY = y1;
                    break;
                case SwingConstants.SOUTH:
                    startX = x1;
                    startY = y1;
                    endX = x1;
                    endY = y2;
                    break;
                case SwingConstants.EAST:
                    startX = x1;
                    startY = y1;
                    endX = x2;
                    endY = y1;
                    break;
                case SwingConstants.WEST:
                    startX = x2;
                    startY = y1;
                    endX = x1;
                    endY = y1;
                    break;
                default:
                    startX = x2;
                    startY = y2;
                    endX = x1;
                    endY = y1;
            }

            return new int[]{startX, startY, endX,endY};
        } 



        /**
         * With outward true the direction is returned unchanged; otherwise the opposite compass
         * point is returned, and unknown values map to SOUTH_EAST. paint passes covering as
         * outward.
         */
        private static int getDirection(int direction, boolean outward) {
            if (! outward) {
                switch (direction) {
                    case SwingConstants.NORTH_WEST:   direction = SwingConstants.SOUTH_EAST;  break;
                    case SwingConstants.NORTH_EAST:   direction = SwingConstants.SOUTH_WEST;  break;
                    case SwingConstants.SOUTH_WEST:   direction = SwingConstants.NORTH_EAST;  break;
                    case SwingConstants.SOUTH_EAST:   direction = SwingConstants.NORTH_WEST;  break;

                    case SwingConstants.NORTH:   direction = SwingConstants.SOUTH;  break;
                    case SwingConstants.EAST:    direction = SwingConstants.WEST;   break;
                    case SwingConstants.SOUTH: direction = SwingConstants.NORTH;  break;
                    case SwingConstants.WEST:  direction = SwingConstants.EAST;   break;
                    default:  direction = SwingConstants.SOUTH_EAST;  break;
                }
            }


            return direction;
        } 








        /**
         *  Get a screenshot of the given component.
         * @param c the component
         * @return a <code>BufferedImage</code>
         */
        private static BufferedImage getScreenshot(Component c)
        {
            BufferedImage image = null;
            
            
            /*
             * Check that rectangle is still on the screen, and take a screenshot.
             */

	    Rectangle bounds = c.getBounds();
	    // Returns null for an empty or not showing component, and callers then fall back to
	    // printing it; the capture rectangle is moved into screen coordinates.
	    if (! bounds.isEmpty()  &&  c.isShowing()) {
    		bounds.setLocation(c.getLocationOnScreen());


        	/*
        	 * Force all outstanding painting operations from dirty regions and doubleBuffers to be flushed.
        	 */
    	        if (EventQueue.isDispatchThread()) {
                    // Only on the event thread, pending dirty regions are painted with double
                    // buffering switched off, and the previous setting is then restored.
                    RepaintManager painter = RepaintManager.currentManager(c);
                    
                    boolean wasDoubleBuffered = painter.isDoubleBufferingEnabled();
                    painter.setDoubleBufferingEnabled(false);
            
                    painter.paintDirtyRegions();
                    
                    painter.setDoubleBufferingEnabled(wasDoubleBuffered);
                }
                
    	        
    	        
    		// Force the page to flush to (video) memory
    		c.getToolkit().sync();
    		    	
    		// Actually fire the screenshot
    		try {
    		    // Creating a Robot or capturing can throw, for example AWTException in a headless
    		    // environment; every Throwable is logged and the method returns null.
    		    image = new Robot().createScreenCapture(bounds);
    		} catch (Throwable err) {
    		    CDebug.warn("AnimatedCardLayout", "Error getting screen capture for component: " + c, err);
    		}
	    }

            return image;
        }
    }



    /**
     *  Container used to hold information about
     *	transitions.
     */
    public static class TransitionInfo
    {
	/**
	 * addLayoutComponent uses name when an instance is passed as the constraint; covering chooses
	 * whether the new card moves over the old one or the old one moves off the new one, and
	 * scaling squeezes the moving card instead of sliding it.
	 */
	public final String name;
	public final Direction direction;
	public final boolean covering;
	public final boolean scaling;

	public TransitionInfo(String name, Direction direction,
		boolean covering, boolean scale) {
	    this.name = name;
	    this.direction = direction;
	    this.covering = covering;
	    scaling = scale;
	}
    }

            


    /**
     * A demo control panel with a three-by-three grid of direction checkboxes in one ButtonGroup,
     * a duration slider, and cover and scale toggles. Each direction click or "Demo now" flips
     * between the red and blue cards using the chosen settings.
     */
    public static class Test extends JPanel implements ActionListener, ChangeListener {
        private static final String RED_PANEL_NAME = "redpanel";
        private static final String BLUE_PANEL_NAME = "bluepanel";


        private final JCheckBox coverToggle = new JCheckBox("Cover current pane", true);
        private final JCheckBox reverseToggle = new JCheckBox("Reverse on mouse press", false);
        private final JCheckBox scaleToggle = new JCheckBox("Scale new pane", true);

        private final JLabel timeLabel = new JLabel();
        /**
         * Range 50 to 1000 ms, starting at 300, the same as MAX_TIME.
         */
        private final JSlider timeSlider = new JSlider(50, 1000, 300);

        private final JButton redoButton = new JButton("Noop");
        private final JButton okButton = new JButton("Demo now");

        private final ButtonGroup radioGroup = new ButtonGroup();


        private final AnimatedCardLayout layout;

        /**
         * The card the demo last asked for; it is flipped before each show.
         */
        private String currentPane = RED_PANEL_NAME;


        Test(AnimatedCardLayout l) {
            super(null);

            layout = l;

            setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
            setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));


            Dimension hspace = new Dimension(6, 0);

            Container row = new Box(BoxLayout.LINE_AXIS);
            row.add(createDirectionCheckbox(Direction.NORTH_WEST, radioGroup, this));
            row.add(Box.createRigidArea(hspace));
            row.add(createDirectionCheckbox(Direction.NORTH, radioGroup, this));
            row.add(Box.createRigidArea(hspace));
            row.add(createDirectionCheckbox(Direction.NORTH_EAST, radioGroup, this));
            add(row);
            
            add(Box.createVerticalStrut(6));
            row = new Box(BoxLayout.LINE_AXIS);
            row.add(createDirectionCheckbox(Direction.WEST, radioGroup, this));
            row.add(Box.createRigidArea(hspace));


            // The centre cell is a disabled placeholder that keeps the grid three by three; it
            // joins the group with the NORTH_WEST command.
            JCheckBox checkbox =
        	createDirectionCheckbox(Direction.NORTH_WEST, radioGroup, this);
            checkbox.setEnabled(false);  row.add(checkbox);
            row.add(Box.createRigidArea(hspace));

            row.add(createDirectionCheckbox(Direction.EAST, radioGroup, this));
            add(row);
            
            add(Box.createVerticalStrut(6));
            row = new Box(BoxLayout.LINE_AXIS);
            row.add(createDirectionCheckbox(Direction.SOUTH_WEST, radioGroup, this));
            row.add(Box.createRigidArea(hspace));
            row.add(createDirectionCheckbox(Direction.SOUTH, radioGroup, this));
            row.add(Box.createRigidArea(hspace));
            row.add(createDirectionCheckbox(Direction.SOUTH_EAST, radioGroup, this));
            add(row);


            add(Box.createVerticalStrut(16));


            // With snapping and a minor spacing of 25, the duration moves in 25 ms steps.
            timeSlider.setMajorTickSpacing(50);
            timeSlider.setMinorTickSpacing(25);
            timeSlider.setSnapToTicks(true);
            timeSlider.setPaintTicks(true);

            timeSlider.setPaintLabels(false);
            add(timeSlider);


            timeLabel.setText(timeSlider.getValue() + " ms");
            timeLabel.setHorizontalAlignment(JLabel.CENTER);

            add(timeLabel);
            add(Box.createVerticalStrut(16));

            add(coverToggle);
            add(Box.createVerticalStrut(16));
            add(scaleToggle);
            add(Box.createVerticalStrut(16));

            reverseToggle.setEnabled(false);
            add(reverseToggle);
            add(Box.createVerticalStrut(16));
            add(redoButton);

            add(Box.createVerticalStrut(32));
            add(okButton);




            timeSlider.addChangeListener(this);
            redoButton.addActionListener(this);
            okButton.addActionListener(this);


            // The red card is already visible, so this only records it as current; show leaves
            // visible cards alone.
            layout.show(currentPane);
        }





        /**
         * The Noop button only prints and re-shows the current card. For other sources, a
         * direction checkbox's command parses as a Direction, while "Demo now" does not, so
         * valueOf throws and the selected checkbox or NORTH_WEST is used instead.
         */
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == redoButton) {
                System.out.println("showing " + currentPane);
            } else  {


                String cmd = e.getActionCommand();
                Direction dir;

                try {
                    dir = Direction.valueOf(cmd);
                } catch (Throwable t) {
                    dir = null;
                }

                if (dir == null) {
                    ButtonModel button = radioGroup.getSelection();
                    if (button != null) {
                        cmd = button.getActionCommand();
                        // Every checkbox in the group carries a Direction name as its command, set
                        // by createDirectionCheckbox, so this parse succeeds.
                        dir = Direction.valueOf(cmd);
                    } else {
                        dir = Direction.NORTH_WEST;
                    }
                }


                // Toggle between panels
                if (RED_PANEL_NAME.equals(currentPane)) {
                    currentPane = BLUE_PANEL_NAME;
                } else {
                    currentPane = RED_PANEL_NAME;
                }


                System.out.println("showing " + currentPane + "\t" + dir);
                // Settings are attached to the card about to be shown, because show looks up
                // transitions by destination.
                layout.setAnimationDirection(currentPane, dir,
                        coverToggle.isSelected(), scaleToggle.isSelected());
            }


            layout.show(currentPane);
        }



        /**
         * Updates the label and the duration for transitions that start afterwards.
         */
        public void stateChanged(ChangeEvent e) {
            int time = timeSlider.getValue();


            timeLabel.setText(time + " ms");
            layout.setAnimationTime(time);
        }







        /**
         * Uses the enum constant's name as the action command so actionPerformed can turn it back
         * into a Direction with valueOf.
         */
        private static JCheckBox createDirectionCheckbox(Direction direction, ButtonGroup radioGroup, ActionListener listener) {
            JCheckBox checkbox = new JCheckBox();

            checkbox.setActionCommand(direction.toString());
            checkbox.addActionListener(listener);
            radioGroup.add(checkbox);

            return checkbox;
        }








        /**
         * The layout is built on the panel and then installed; red is added first and so becomes
         * the visible card, while blue starts hidden.
         */
        public static void main(String[] args) {
            final JFrame frame = new JFrame("AnimationCardLayout test");

            final JPanel mainPanel = new CGenericPanel(null);
            final AnimatedCardLayout layout = new AnimatedCardLayout(mainPanel);
            mainPanel.setLayout(layout);


            JPanel redPanel = new CheckerboardPanel(Color.white, Color.red, 20);
            redPanel.setName(RED_PANEL_NAME);
            mainPanel.add(redPanel, RED_PANEL_NAME);


            JPanel bluePanel = new CheckerboardPanel(Color.black, Color.blue, 20);
            bluePanel.setName(BLUE_PANEL_NAME);
            mainPanel.add(bluePanel, BLUE_PANEL_NAME);



            Container contentPane = new CGenericPanel(new BorderLayout());
            contentPane.add(mainPanel, BorderLayout.CENTER);
            contentPane.add(new Test(layout), BorderLayout.LINE_END);



            frame.setContentPane (contentPane);
            frame.setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE);
            frame.setSize(800, 600);
            frame.setVisible(true);
        }











        /**
         * An opaque panel that fills its background colour, then paints size-pixel squares in the
         * foreground colour in alternating cells.
         */
        private static class CheckerboardPanel extends JPanel {
            private final int size;

            CheckerboardPanel(Color fg, Color bg, int s) {
                super(null);

                size = s;

                setBackground(bg);
                setForeground(fg);

                setOpaque(true);
            }


            protected void paintComponent(Graphics g) {
                super.paintComponent(g);

                g.setColor(getForeground());

                boolean paint = false;
                for (int x = 0;  x < getWidth();  x += size) {
                    // Each column starts from its own parity and the flag flips every row; with
                    // size 20, the column at x 0 paints y 20, 60, and so on, while the column at x
                    // 20 paints y 0, 40, and so on.
                    paint = x / size % 2 == 1;

                    for (int y = 0;  y < getHeight();  y += size) {
                        if (paint) {
                            g.fillRect(x, y, size, size);
                        }

                        paint = ! paint;
                    }
                }
            }
        }
    }
}
