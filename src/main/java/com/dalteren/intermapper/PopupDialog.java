/*
 * Shows IMML content in a non-modal popup dialog inside a scroll pane, sizing the window to the
 * content and keeping it on screen. Updates arrive through update off the event thread.
 * BoundsChecker stores them under its own lock, and its run method applies them on the event
 * thread: it sets the title and text, refits the bounds, and shows the dialog when the first text
 * arrives. BoundsChecker.checkBounds limits each requested size to max_width/max_height and the
 * chosen screen. Its component listeners record the bounds last applied, so a drag by the user can
 * be told apart from a programmatic resize. ResizableListener makes the dialog resizable while
 * either scroll bar is showing.
 */
package com.dalteren.intermapper;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.IMMLContentPaneSizeListener;
import com.dalteren.gui.ScrollPaneController;
import com.dalteren.gui.StatusPaneBase;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.intermapper.xml.PopupInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.util.List;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.ScrollPaneLayout;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Popup dialog window. Uses IMML to decode its rendering data.
 */
public class PopupDialog extends JDialog implements IMPopup, IMMLContentPaneSizeListener, ScrollPaneController {
    /**
     * Default size caps in pixels, copied into max_width/max_height; those grow only when
     * relaxLimits is set and the user drags the window larger.
     */
    private static final int MAX_WIDTH = 800;
    private static final int MAX_HEIGHT = 900;

    /**
     * Shared 1x1 image, created on first use by getEmptyImage and set as the icon when a resizable
     * dialog has no icons.
     */
    private static Image emptyImage;

    private int max_width = MAX_WIDTH;
    private int max_height = MAX_HEIGHT;
    private final JScrollPane scrollpane;
    private final StatusPaneBase imml;
    private final BoundsChecker boundsChecker;
    /**
     * While this is null, setVisible(true) is ignored; disposeIMML clears it.
     */
    private Object target;
    /**
     * Set by MaximizeListener; forces the next setResizable call to true once, and that call
     * resets it.
     */
    private boolean resizableNow = false;
    /**
     * False when constructed hidden; showNow1 then sizes the dialog but does not show it.
     */
    private final boolean openImmediately;
    /**
     * Frame insets captured in componentShown; null until the dialog is first shown, and
     * getInsetsOfDialog falls back while it is null.
     */
    private Insets insets = null;
    private final boolean relaxLimits;
    
    public PopupDialog(Frame owner, Point ptClick, StatusPaneBase imml, String title, Object target, boolean relaxLimits,
            boolean hidden) {
        // Builds a non-modal dialog. The IMML component is placed in a scroll pane and packed, the
        // window is placed at the click point within screen limits, and then the change listener
        // is attached so later content changes refit the window.
        super(owner, title, false);
        this.relaxLimits = relaxLimits;
        openImmediately = !hidden;

        if (CUtils.isMac) {
            this.addWindowStateListener(new MaximizeListener());

            // On Mac, asks for a small title bar and turns off zoom; maximize events are handled
            // by MaximizeListener.
            getRootPane().putClientProperty("Window.style", "small");
            getRootPane().putClientProperty("apple.awt.smallTitleBar", "true");
            getRootPane().putClientProperty("Window.zoomable", "false");
        }
        

        setTarget(target);
        this.imml = imml;
        this.imml.getComponent().setFocusTraversalKeysEnabled(false);

        scrollpane = new GenericScrollPane(this.imml.getComponent());
        scrollpane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollpane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollpane.setBorder(null);
        if (CUtils.isWindows) {
            // On Windows the viewport scrolls through an offscreen backing store.
            scrollpane.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
        }
        ScrollPaneLayout spl = new MacScrollPaneLayout();
        scrollpane.setLayout(spl);
        // The layout is replaced after the scroll pane already holds its viewport and bars, so
        // sync copies those existing children into the new layout.
        spl.syncWithScrollPane(scrollpane);
        if (!GUIResources.ignoreComponentOrientation()) {
            scrollpane.applyComponentOrientation(ComponentOrientation.getOrientation(Locale.getDefault()));
        }
        setContentPane(scrollpane);
        {
            // One listener watches both scroll bars: a bar being shown makes the dialog resizable,
            // and a bar being hidden keeps it resizable only while the other bar is still visible.
            ComponentListener cl = new ResizableListener();
            scrollpane.getVerticalScrollBar().addComponentListener(cl);
            scrollpane.getHorizontalScrollBar().addComponentListener(cl);
        }
        setBackground(Color.white);
        setFocusTraversalKeysEnabled(false);
        boundsChecker = new BoundsChecker();
        addComponentListener(boundsChecker);
        setCursor(Cursor.getDefaultCursor());

        setDefaultCloseOperation(HIDE_ON_CLOSE);
        // Starts non-resizable, and pack sets the initial size to the content's preferred size
        // before it is clamped at the click point.
        setResizable(false);
        pack();

        checkBounds(ptClick.x, ptClick.y, getWidth(), getHeight());
        imml.addChangeListener(new DisclosureListener());
    }
    
    public PopupDialog(Frame owner, Point ptClick, StatusPaneBase imml, String title, Object target, boolean hidden) {
        this(owner, ptClick, imml, title, target, false, hidden);
    }

    @Override
    public void setVisible(boolean b) {
        // Hiding always goes through, while showing needs a target, so a dialog whose target was
        // cleared by dispose does not reappear; focus is requested in either case.
        if (!b || getTarget() != null) {
            super.setVisible(b);
        }
        imml.getComponent().requestFocusInWindow();
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public Object getTarget() {
        return target;
    }

    @Override
    public void dispose() {
        disposeIMML();

        scrollpane.setViewportView(null);
        super.dispose();
    }
    
    @Override
    public void setResizable(boolean newResizable) {
        // ORing with resizableNow keeps a maximized window resizable even when a caller asks for
        // false; the flag applies to this one call only.
        super.setResizable(newResizable || resizableNow);
        resizableNow = false;
        
        if (isResizable()) {
            List<Image> iconImages = getIconImages();
            if (iconImages.isEmpty()) {
                setIconImage(getEmptyImage());
            }
        }
        
        // On Mac before 10.7, a resizable dialog gets a square rigid area in the lower-right
        // corner as wide as a scroll bar, using the vertical bar's preferred width when UIManager
        // reports 0; the corner is removed when the dialog becomes non-resizable.
        if (CUtils.isMac && !CUtils.isMac_10_7) {
            Component corner = scrollpane.getCorner(ScrollPaneConstants.LOWER_RIGHT_CORNER);

            if (isResizable()) {
                if (corner == null) {
                    int growboxWidth = UIManager.getInt("ScrollBar.width"); //$NON-NLS-1$
                    if (growboxWidth == 0) {
                        growboxWidth = scrollpane.getVerticalScrollBar().getPreferredSize().width;
                    }
                    corner = Box.createRigidArea(new Dimension(growboxWidth, growboxWidth));
                }
            } else if (corner != null) {
                corner = null;
            }
            scrollpane.setCorner(ScrollPaneConstants.LOWER_RIGHT_CORNER, corner);
        }
    }

    public void updatePopupInfo(PopupInfo popupInfo) {
        update(popupInfo);
    }

    /**
     * Hides before disposing, so window listeners see the dialog hidden first.
     */
    public void closePopupInfo() {
        setVisible(false);
        dispose();
    }

    @Override
    public void setTitle(String title) {
        // Title changes always run on the event thread; a call made elsewhere is queued with
        // invokeLater.
        if (SwingUtilities.isEventDispatchThread()) {
            setTitleImpl(title);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setTitleImpl(title);
                }
            });
        }
    }

    @Override
    public String getName() {
        // Name and title are the same value, so setName also takes the event-thread path through
        // setTitle.
        return getTitle();
    }

    @Override
    public void setName(String name) {
        setTitle(name);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(96);
        sb.append("PopupDialog ").append(getTitle()).append(" (").append(target).append(')'); //$NON-NLS-1$ //$NON-NLS-2$
        return sb.toString();
    }

    protected void setTitleImpl(String title) {
        super.setTitle(title);
        // Also stores the title as the print-job name on the IMML component.
        imml.getComponent().putClientProperty("print-job.name", getTitle());
    }
    
    /**
     * Fallback frame insets, used only while no real insets are known.
     */
    private static Insets DEFAULT_INSETS = new Insets(28, 1, 1, 1);
    
    /**
     * Returns the insets cached by componentShown if there are any. Otherwise it uses live
     * getInsets, except on Linux while the dialog is hidden, where DEFAULT_INSETS is used. The
     * result is a clone, so callers may add to it freely.
     */
    private Insets getInsetsOfDialog() {
        Insets result = (insets != null) ? insets : DEFAULT_INSETS;
        if (insets == null) {
            if (isVisible() || !CUtils.isLinux) {
                result = getInsets();
            }
        }
        return (Insets) result.clone();
    }

    private void showNow1() {
        // Initial size is the IMML preferred size plus the frame insets; for example, 300x200 with
        // insets 28/1/1/1 gives 302x229, and 317x239 on Linux or Solaris after the extra 15x10.
        Dimension size = imml.getPreferredSize();

        Insets insets = getInsetsOfDialog();
        size.width += insets.left + insets.right;
        size.height += insets.top + insets.bottom;

        if (CUtils.isLinux || CUtils.isSolaris) {
            size.width += 15;
            size.height += 10;
        }

        checkBounds(getX(), getY(), size.width, size.height);
        // Sizing always happens; showing and raising happen only when the dialog was not
        // constructed hidden.
        if (openImmediately) {
            setVisible(true);
            toFront();
        }
    }
    
    private void onContentSizeChange(int width, int height) {
        // A zero or negative content size falls back to a full refit from the preferred size.
        if (width > 0 && height > 0) {
            Insets insets = getInsetsOfDialog();
            width += insets.left + insets.right;
            height += insets.top + insets.bottom;
    
            boundsChecker.checkBounds(new Rectangle(getX(), getY(), width, height));
        } else {
            boundsChecker.updateBounds();
        }
    }
    
    public void onContentSizeChange(Dimension s, Rectangle visibleRect, boolean keepContentAtSamePlace) {
        // Only the content size is used.
        onContentSizeChange(s.width, s.height);
    }

    private void disposeIMML() {
        setTarget(null);
        if (imml != null) {
        }
    }

    protected final void updateBounds() {
        // Thin delegates, so subclasses reach the BoundsChecker logic without seeing the inner
        // class.
        boundsChecker.updateBounds();
    }

    protected final void checkBounds(int x, int y, int width, int height) {
        boundsChecker.checkBounds(new Rectangle(x, y, width, height));
    }

    private void update(PopupInfo update) {
        boundsChecker.update(update);
    }

    private static Image getEmptyImage() {
        // Created once, on first need, from the default screen's configuration, with bitmask
        // transparency.
        if (emptyImage == null) {
            GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice device = env.getDefaultScreenDevice();
            GraphicsConfiguration config = device.getDefaultConfiguration();
    
            emptyImage = config.createCompatibleImage(1, 1, Transparency.BITMASK);
        }
        return emptyImage;
    }

    /**
     * Listens to the dialog's own component events and also runs as the event-thread half of
     * update. bounds holds the last bounds applied or moved to. inCheckBounds is raised while
     * checkBounds runs. userResized records whether the last resize came from the user. text,
     * title and svrVersion are passed from update to run under this object's monitor.
     */
    private class BoundsChecker extends ComponentAdapter implements Runnable {
        private char[] text;
        private String title;
        private String svrVersion;
        private boolean inCheckBounds;
        private boolean userResized;

        private final Rectangle bounds = new Rectangle();

        @Override
        public final void componentShown(ComponentEvent evt) {
            Insets insets = getInsets();
            if (!insets.equals(PopupDialog.this.insets)) {
                PopupDialog.this.insets = (Insets) insets.clone();
            }
        }

        @Override
        public final void componentMoved(ComponentEvent evt) {
            // Records position and size so componentResized can compare against them.
            int x = PopupDialog.this.getX();
            int y = PopupDialog.this.getY();
            bounds.setBounds(x, y, getWidth(), getHeight());
        }

        @Override
        public final void componentResized(ComponentEvent evt) {
            // A resize counts as the user's when the dialog is visible, checkBounds is not
            // running, and the size differs from the recorded bounds.
            int w = getWidth();
            int h = getHeight();
            userResized = isVisible() && (!inCheckBounds) && ((bounds.width != w) || (bounds.height != h));
            if (userResized) {
                if (relaxLimits) {
                    if (w > max_width) {
                        max_width = w;
                    }
                    if (h > max_height) {
                        max_height = h;
                    }
                }

                // The window is then shrunk to no more than the preferred size plus any showing
                // scroll bars. If the left or top edge moved, x or y shifts so the opposite edge
                // stays put: for example, with bounds.x 100, a drag to x 50 and width 500 against
                // a limit of 400 gives x 150 and width 400, so the right edge stays at 550.
                Dimension maxSize = getPreferredSize();
                JComponent c = (JComponent) scrollpane.getVerticalScrollBar();
                if (c.isShowing()) {
                    maxSize.width += c.getPreferredSize().width;
                }
                c = (JComponent) scrollpane.getHorizontalScrollBar();
                if (c.isShowing()) {
                    maxSize.height += c.getPreferredSize().height;
                }

                int width = getWidth();
                int height = getHeight();
                if ((width > maxSize.width) || (height > maxSize.height)) {
                    int x = getX();
                    int y = getY();
                    if (width > maxSize.width) {
                        if (x != bounds.x) {
                            x += width - maxSize.width;
                        }
                        width = maxSize.width;
                    }
                    if (height > maxSize.height) {
                        if (y != bounds.y) {
                            y += height - maxSize.height;
                        }
                        height = maxSize.height;
                    }
                    setBounds(x, y, width, height);
                }
            }
        }

        public void update(PopupInfo update) {
            //make copies of anything from the PopupInfo that we may need, because this is occuring off
            //the event thread and it may change.
            synchronized (this) {
                // Copies the fields while holding the lock because this runs off the event thread;
                // several updates before run executes collapse into the latest one.
                text = update.getText();
                title = update.getTitle();
                svrVersion = update.getServerVersion();
            }
            SwingUtilities.invokeLater(this);
        }

        //Run this from the event thread.
        public void run() {
            //get the member fields, all in one shot
            char[] newText;
            String newTitle;
            // Takes and clears the pending text and title together, so a run with nothing pending
            // finds newText null and does nothing.
            synchronized (this) {
                newText = text;
                newTitle = title;
                text = null;
                title = null;
            }

            if (newText != null) {
                final boolean display = true;
                if (display) {
                    String oldTitle = getTitle();
                    setTitle(newTitle);

                    imml.setServerVersion(svrVersion);
                    imml.setImmlText(newText, newTitle, true);

                    // Refits to the new content; after a user resize, revalidate lays the content
                    // out again within the kept size.
                    updateBounds();
                    if (userResized) {
                        imml.getComponent().revalidate();
                    }

                    // A hidden dialog whose previous title was null or empty is getting its first
                    // content, so it is sized and shown; otherwise only a repaint is needed.
                    if (!isVisible() && (oldTitle == null || oldTitle.length() == 0)) {
                        showNow1();
                    } else {
                        imml.getComponent().repaint();
                    }
                }
            }
        }

        public void updateBounds() {
            // Target size is the content plus insets. After a user resize, if either user
            // dimension is smaller, each dimension takes the larger value: a user size of 500x300
            // against content of 400x350 gives 500x350. When neither is smaller, the window goes
            // back to the content size.
            Dimension size = imml.getPreferredSize();

            Insets insets = getInsetsOfDialog();
            size.width += insets.left + insets.right;
            size.height += insets.top + insets.bottom;

            int w = size.width;
            int h = size.height;
            if (userResized) {
                if ((this.bounds.width < w) || (this.bounds.height < h)) {
                    w = Math.max(this.bounds.width, w);
                    h = Math.max(this.bounds.height, h);
                }
            }

            setWindowBounds(getX(), getY(), w, h);
        }

        public void checkBounds(Rectangle bounds) {
            // Changes the given rectangle in place: it is clamped to min(cap, screen) in each
            // direction and then moved on screen before being applied with setBounds.
            // inCheckBounds is raised for the duration, and userResized is reset at the end.
            inCheckBounds = true;

            GraphicsConfiguration gc = WindowPositioner.getGraphicsConfiguration(PopupDialog.this, bounds.x, bounds.y);
            Rectangle screen = WindowPositioner.getScreenBounds(PopupDialog.this, gc, PopupWindow.SCREEN_INSETS);

            Insets insets = getInsetsOfDialog();

            int left = screen.x;
            int top = screen.y;

            int maxWidth = Math.min(max_width, screen.width);
            int maxHeight = Math.min(max_height, screen.height);

            // Clamping the height adds room for a vertical scroll bar plus 3 to the width.
            // Clamping the width adds room for a horizontal bar plus 3 to the height, which is
            // clamped again.
            if (bounds.height > maxHeight) {
                bounds.height = maxHeight;
                bounds.width += scrollpane.getVerticalScrollBar().getPreferredSize().width + 3;
            }
            if (bounds.width > maxWidth) {
                bounds.width = maxWidth;
                bounds.height += scrollpane.getHorizontalScrollBar().getPreferredSize().height + 3;
                if (bounds.height > maxHeight) {
                    bounds.height = maxHeight;
                }
            }
            // A window starting right of the screen's left edge is moved left by however far its
            // right edge plus the right inset passes the screen; one starting at or left of that
            // edge is pinned to it. The vertical case below works the same way.
            if (bounds.x > left) {
                int xd = screen.x + screen.width - bounds.x - bounds.width - insets.right;
                if (xd < 0) {
                    bounds.x += xd;
                }
            } else {
                bounds.x = left;
            }
            if (bounds.y > top) {
                int yd = screen.y + screen.height - bounds.y - bounds.height - insets.bottom;
                if (yd < 0) {
                    bounds.y += yd;
                }
            } else {
                bounds.y = top;
            }
            setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
            userResized = false;
            inCheckBounds = false;
        }

        /**
         * Writes the request into the bounds field, clamps it there, and then reads back the
         * dialog's actual bounds, so the field matches the window afterwards.
         */
        private void setWindowBounds(int x, int y, int w, int h) {
            bounds.setBounds(x, y, w, h);
            checkBounds(bounds);
            getBounds(bounds);
        }
    }

    /**
     * After the standard layout, a lower-right corner that got no height takes its minimum height
     * from the bottom of the vertical bar (or of the row header in right-to-left layouts). For
     * example, a 300-pixel bar with a 15-pixel corner becomes 285 pixels, with the corner at y
     * 285. A corner with no width is cut from the right end of the horizontal bar in the same way.
     */
    private static class MacScrollPaneLayout extends ScrollPaneLayout {
        @Override
        public void layoutContainer(Container parent) {
            super.layoutContainer(parent);

            if (lowerRight != null) {
                Dimension lowerRightSize = lowerRight.getMinimumSize();

                if (lowerRight.getHeight() == 0) {
                    Component vertComp = null;
                    if (parent.getComponentOrientation().isLeftToRight()) {
                        if (vsb != null) {
                            vertComp = vsb;
                        }
                    } else {
                        if (rowHead != null) {
                            vertComp = rowHead;
                        }
                    }
                    if (vertComp != null) {
                        Rectangle vsbBounds = vertComp.getBounds();
                        vsbBounds.height -= lowerRightSize.height;
                        vertComp.setBounds(vsbBounds);

                        vsbBounds.y += vsbBounds.height;
                        vsbBounds.height = lowerRightSize.height;
                        lowerRight.setBounds(vsbBounds);
                    }
                }

                if (lowerRight.getWidth() == 0) {
                    Component horizComp = hsb;
                    if (horizComp != null) {
                        Rectangle hsbBounds = horizComp.getBounds();
                        hsbBounds.width -= lowerRightSize.width;
                        horizComp.setBounds(hsbBounds);

                        hsbBounds.x += hsbBounds.width;
                        hsbBounds.width = lowerRightSize.width;
                        lowerRight.setBounds(hsbBounds);
                    }
                }
            }
        }
    }

    private class MaximizeListener implements WindowStateListener {
        public void windowStateChanged(WindowEvent e) {
            // Maximizing in either direction makes the next setResizable call leave the dialog
            // resizable.
            if ((e.getNewState() & (Frame.MAXIMIZED_HORIZ | Frame.MAXIMIZED_VERT)) != 0) {
                resizableNow = true;
            }
        }
    }

    private class ResizableListener extends ComponentAdapter {
        @Override
        public void componentShown(ComponentEvent e) {
            setResizable(true);
        }

        @Override
        public void componentHidden(ComponentEvent e) {
            Component c = e.getComponent();
            if (c instanceof JScrollBar) {
                c = c.getParent();
                if (c instanceof JScrollPane) {
                    JScrollPane sp = (JScrollPane) c;
                    c = sp.getVerticalScrollBar();
                    Component h = sp.getHorizontalScrollBar();

                    // When one bar hides, the dialog stays resizable only if either bar is still
                    // visible.
                    setResizable(c.isVisible() || h.isVisible());
                }
            }
        }
    }
    
    private class DisclosureListener implements ChangeListener {
        /**
         * Content changes in the IMML pane refit the dialog, always on the event thread.
         */
        public void stateChanged(ChangeEvent e) {
            if (SwingUtilities.isEventDispatchThread()) {
                updateBounds();
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        updateBounds();
                    }});
            }
        }   
    }

    /**
     * Passes viewport sizing straight through to the IMML pane.
     */
    public final void setViewportBounds(Dimension bounds) {
        imml.setScrollableViewportBounds(bounds);
    }
    public final Dimension getViewportBounds() {
        return imml.getScrollableViewportBounds();
    }
}
