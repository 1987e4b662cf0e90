/*
 * A non-modal dialog that shows a status pane inside a scroll pane and sizes itself around that
 * pane's content as popup updates arrive. Content comes in through updatePopupInfo, which hands it
 * to the inner Updater. The Updater also listens for the window being shown and resized. On first
 * show it measures the decoration size around the viewport, and from then on it keeps a bounding
 * size that paint and setBounds enforce. Non-tearing popups start with a pending user location and
 * stay hidden until the first text arrives; they then pack, clamp to the screen and show.
 * Resizability follows whether the pane overflows the viewport, and scroll bar show/hide and a Mac
 * maximize listener also feed into setResizable.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.IMMLContentPaneSizeListener;
import com.dalteren.gui.ScrollPaneController;
import com.dalteren.gui.StatusPaneBase;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.ResizeTrackable;
import com.dalteren.gui.swing.ResizeTracker;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.xml.PopupInfo;
import com.dalteren.util.StringUtils;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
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
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneLayout;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Shared state: boundingSize caps the window size in paint. adjustments holds the measured
 * window-minus-viewport difference. initialLocation stays non-null until update places the first
 * content.
 */
public class PopupDialog2 extends JDialog
	implements IMPopup,
			   IMMLContentPaneSizeListener,
			   ScrollPaneController,
			   ResizeTrackable {

	/**
	 * Upper limits taken from the shared popup viewport bounds; they cap the viewport sizes
	 * computed in the constructor and in componentResized.
	 */
	private static final int MAX_POP_WIDTH = (int) PopupWindow.viewportBounds.getWidth();
	private static final int MAX_POP_HEIGHT = (int) PopupWindow.viewportBounds.getHeight();

	/**
	 * Default decoration allowances used to size the initial viewport; componentShown later
	 * corrects the viewport by the difference between these and the measured adjustments.
	 */
	private static final int ADJ_WIDTH = 64;
	private static final int ADJ_HEIGHT = 96;

	/**
	 * Non-null only on Mac; when set, the Updater coalesces resize work through a timer instead of
	 * applying it inside componentResized.
	 */
	private static final Integer RESIZE_DELAY =
		CUtils.isMac ? 30 : null;

	private static Image emptyImage;

	private final JScrollPane scrollpane;
	private final StatusPaneBase imml;
	private final boolean tearing; // we tear off new, resizable windows
	private final Updater updater;
	/**
	 * While this is null, setVisible(true) does not show the window; disposeIMML sets it back to
	 * null.
	 */
	private Object target;
	/**
	 * Set by the maximize listener so that the next setResizable call forces resizable once; that
	 * call then clears it.
	 */
	private boolean resizableNow = false;
	private boolean openImmediately; // open on first content
	private Point initialLocation; // user location waiting for server size
	/**
	 * Null until componentShown measures it. While null, the bounding-size helpers do nothing and
	 * componentResized ignores size changes.
	 */
	private Dimension adjustments; // initial adjustments to IMML size

	/**
	 * True on Linux and Windows, where scroll bar room is added into the bounding size.
	 */
	private final boolean budgetScrollBars;

	// resizable when the imml pane is bigger than the viewport
	private boolean isPaneResizable() {
		Dimension preferred = imml.getPreferredSize();
		Dimension view = scrollpane.getViewport().getSize();
		// Either dimension overflowing counts; e.g. a 400x200 pane in a 300x300 viewport is
		// resizable.
		return preferred.getWidth() > view.getWidth() ||
		preferred.getHeight() > view.getHeight();
	}

	// the scrollbars fit "in" the size of the window and not
	// "above" it. this applies only to linux and win platforms,
	// not for macs, where the scrollbars are not "rigid"
	private int getScrollBarTransverseWidth() {
		// Uses the bar's maximum transverse size without checking whether the bar is showing, so
		// the allowance is the same either way.
		return budgetScrollBars ? (int) scrollpane.getVerticalScrollBar().getMaximumSize().getWidth() : 0;
	}
	private int getScrollBarTransverseHeight() {
		return budgetScrollBars ? (int) scrollpane.getHorizontalScrollBar().getMaximumSize().getHeight() : 0;
	}

	/**
	 * Called only from componentShown, right after adjustments is set. With corrections, the
	 * current viewport bounds are shifted by them and the window is re-packed around the new
	 * viewport. Without corrections, the preferred scrollable viewport size is used as is. A pane
	 * that fits gets its preferred size plus adjustments, with no scroll bar room.
	 */
	private void initializeBoundingSize(Dimension corrections) { // NOPMD
		if (adjustments != null) {
			if (isPaneResizable()) {
				int x = getScrollBarTransverseWidth();
				int y = getScrollBarTransverseHeight();
				Dimension d = imml.getPreferredScrollableViewportSize();
				if (corrections != null) {
					Dimension d2 = imml.getScrollableViewportBounds();
					d2.width += corrections.width;
					d2.height += corrections.height;
					imml.setScrollableViewportBounds(d2);
					// E.g. viewport 300x200, corrections 56x66, adjustments 8x30 and 15 pixel bars
					// give a viewport of 356x266 and a bounding size of 379x311.
					setBoundingSize(new Dimension(d2.width + adjustments.width + x,
												  d2.height + adjustments.height + y));
				} else {
					setBoundingSize(new Dimension(d.width + adjustments.width + x,
												  d.height + adjustments.height + y));
				}
				if (corrections != null) { // NOPMD
					pack();
					revalidate();
				}
			} else {
				Dimension d = imml.getPreferredSize();
				setBoundingSize(new Dimension(d.width + adjustments.width,
											  d.height + adjustments.height));
			}
		}
	}

	/**
	 * Same computation as initializeBoundingSize without corrections; it is run after content or
	 * viewport changes once adjustments is known.
	 */
	private void updateBoundingSize() {
		if (adjustments != null) {
			if (isPaneResizable()) {
				int x = getScrollBarTransverseWidth();
				int y = getScrollBarTransverseHeight();
				Dimension d = imml.getPreferredScrollableViewportSize();
				setBoundingSize(new Dimension(d.width + adjustments.width + x,
											  d.height + adjustments.height + y));
			} else {
				Dimension d = imml.getPreferredSize();
				setBoundingSize(new Dimension(d.width + adjustments.width,
											  d.height + adjustments.height));
			}
		}
	}

	/**
	 * Maximum window size enforced in paint. Null until set by the constructor, setBounds or the
	 * helpers below; once created, it is changed in place.
	 */
	private Dimension boundingSize = null;
	private Dimension getBoundingSize() {
		return boundingSize;
	}
	/**
	 * Copies on first use and then updates the same object, so a caller's Dimension, such as
	 * savedSize, is never aliased.
	 */
	private void setBoundingSize(Dimension b) {
		if (boundingSize == null) {
			boundingSize = new Dimension(b);
		} else {
			boundingSize.width = b.width;
			boundingSize.height = b.height;
		}
	}
	/**
	 * Does nothing while boundingSize is null, so it only grows a bound that already exists.
	 */
	private void incrementBoundingSize(Dimension increment) {
		if (boundingSize != null) {
			boundingSize.width += increment.width;
			boundingSize.height += increment.height;
		}
	}

	/**
	 * Shrinks the window in whichever dimension exceeds the bound; e.g. 500x300 against 400x400
	 * becomes 400x300. A window within the bounds is left alone, so this never enlarges it.
	 */
	private void applyBounds(Dimension current, Dimension bounds) {
		if (bounds != null) {
			if (current.width > bounds.width || current.height > bounds.height) {
				setSize(new Dimension(Math.min(current.width, bounds.width),
									  Math.min(current.height, bounds.height)));
			}
		}
	}

	@Override
	public synchronized void paint(Graphics g) {
		// Runs the bound check on every paint, so any resize beyond boundingSize is pulled back at
		// the next repaint.
		CDebug.ASSERT(null, SwingUtilities.isEventDispatchThread(), "should only be called on EDT");
		applyBounds(getSize(), getBoundingSize());
		super.paint(g);
	}

	/**
	 * conceal defers showing until the first content arrives. With tearing, the window is built
	 * from the given viewport bounds at once. Otherwise the location stays pending, and the
	 * bounding size and viewport are derived from size.
	 */
	public PopupDialog2(Frame owner, Point location, StatusPaneBase pane,
						String title, Object target,
						boolean conceal,
						boolean tearing,
						Dimension size,
						Dimension viewportBounds) {
		super(owner, title, false);
		this.tearing = tearing;
		openImmediately = !conceal;
		// there might need to be a window listener later, to set
		// non-resizable again when maximize stops...
		if (CUtils.isMac) {
			addWindowStateListener(new MaximizeListener());
			// Client properties read by the Mac look and feel for a small, non-zoomable title bar.
			getRootPane().putClientProperty("Window.style", "small");
			getRootPane().putClientProperty("apple.awt.smallTitleBar", "true");
			getRootPane().putClientProperty("Window.zoomable", "false");
		}
		setTarget(target);
		imml = pane;
		Component paneComponent = imml.getComponent();
		// With focus traversal keys disabled on both the pane and the dialog, Tab key events are
		// delivered to the components instead of moving focus.
		paneComponent.setFocusTraversalKeysEnabled(false);
		// Content size callbacks from the pane arrive in onContentSizeChange.
		imml.SetContentPaneSizeListener(this);
		scrollpane = new GenericScrollPane(paneComponent, 20, 30);
		scrollpane.setBorder(BorderFactory.createEmptyBorder());
		scrollpane.setViewportBorder(BorderFactory.createEmptyBorder());
		budgetScrollBars = CUtils.isLinux || CUtils.isWindows;
		if (CUtils.isWindows) {
			scrollpane.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
		}
		// A freshly set ScrollPaneLayout needs syncWithScrollPane to pick up the pane's existing
		// viewport and bars before it can lay them out.
		ScrollPaneLayout layout = new MacScrollPaneLayout();
		scrollpane.setLayout(layout);
		layout.syncWithScrollPane(scrollpane);
		if (!GUIResources.ignoreComponentOrientation()) {
			scrollpane.applyComponentOrientation(ComponentOrientation.getOrientation(Locale.getDefault()));
		}
		setContentPane(scrollpane);
		// One listener on both bars, so their showing and hiding switches resizability.
		ComponentListener scrollbarListener = new ResizableListener();
		scrollpane.getVerticalScrollBar().addComponentListener(scrollbarListener);
		scrollpane.getHorizontalScrollBar().addComponentListener(scrollbarListener);
		setBackground(GuiUtils.getLightPaneBackground());
		setFocusTraversalKeysEnabled(false);
		// The resizeTracker field initializer has already run at this point, since field
		// initializers run before the constructor body.
		resizeTracker.attach(this);
		updater = new Updater();
		addComponentListener(updater);
		// This goes through the overridden setCursor, so under LAF decoration the default cursor
		// becomes the one restored after a resize.
		setCursor(Cursor.getDefaultCursor());
		// Closing only hides the window; closePopupInfo is what disposes it.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		// Tearing: pack to the given viewport bounds now, and make the window resizable only if
		// the pane overflows. No location is left pending, so setVisible is not deferred.
		if (tearing) {
			imml.setScrollableViewportBounds(viewportBounds);
			pack();
			setResizable(isPaneResizable());
			if (location != null) {
				setLocation(location);
			}
			initialLocation = null;
		} else {
			// The starting bounding size takes the larger of the requested size and the maximum
			// popup size in each dimension.
			int x = Math.max((size != null ? size.width : 0), MAX_POP_WIDTH);
			int y = Math.max((size != null ? size.height : 0), MAX_POP_HEIGHT);
			initialLocation = location;
			setBoundingSize(new Dimension(x,y));
			Dimension vbounds;
			if (viewportBounds != null) {
				imml.setScrollableViewportBounds(viewportBounds);
			} else {
				// Without explicit bounds, the viewport is the bounding size plus the default
				// allowance, capped at the maximum popup size.
				vbounds = new Dimension(Math.min(x+ADJ_WIDTH, MAX_POP_WIDTH),
										Math.min(y+ADJ_HEIGHT, MAX_POP_HEIGHT));
				imml.setScrollableViewportBounds(vbounds);
			}
			// Resizable until update settles it on the first content.
			setResizable(true);
		}
	}

	/**
	 * Element-wise largest size passed to setBounds while the location is pending and adjustments
	 * is unmeasured. update restores it as the bounding size; componentShown clears it.
	 */
	private Dimension savedSize = null;

	@Override
	public final void setBounds(int x, int y, int w, int h) {
		if (initialLocation != null && adjustments == null) {
			// the size needs to be saved in case we get called before
			// we get to the location setting
			// switch to track maximum size
			if (savedSize == null || (savedSize.width < w || savedSize.height < h)) {
				savedSize = savedSize == null ? new Dimension(w,h) :
					new Dimension(Math.max(w, savedSize.width), Math.max(h, savedSize.height));
			}
		}
		// Every explicit setBounds also replaces the bounding size, so paint does not shrink a
		// size set here.
		if (boundingSize == null) {
			boundingSize = new Dimension(w,h);
		} else {
			boundingSize.width = w;
			boundingSize.height = h;
		}
		super.setBounds(x,y,w,h);
	}

	// relaxLimits is not used
	public PopupDialog2(Frame owner, Point location, StatusPaneBase pane,
						String title, Object target,
						boolean relaxLimits,
						boolean conceal
						) {
		// Delegates with tearing false and null size and viewport bounds, so the non-tearing path
		// starts from the maximum popup size.
		this(owner, location, pane, title, target, conceal, false, null, null);
	}

	// while a non-tearing popup still waits for its initial location,
	// showing is deferred until the first content arrives
	@Override
	public final void setVisible(boolean b) {
		boolean suppress = !tearing && initialLocation != null && b;
		// Hiding always goes through; showing needs a non-null target. A suppressed show only sets
		// openImmediately, so update shows the window once content arrives and initialLocation has
		// been cleared.
		if (!b || getTarget() != null) { // don't ever really show empty windows
			if (!suppress) {
				super.setVisible(b);
			} else {
				openImmediately = true;
			}
		}
		if (b && !suppress) {
			requestFocusInWindow();
		}
	}

	@Override
	public final void setTarget(Object target) {
		this.target = target;
	}

	@Override
	public final Object getTarget() {
		return target;
	}

	@Override
	public void dispose() {
		// The pane is disposed and the target cleared before the view is detached and the window
		// released.
		disposeIMML();
		scrollpane.setViewportView(null);
		super.dispose();
	}

	/**
	*  Resizing of this window depends on whether or not scroll
	*  bars are activated.
	*/
	@Override
	public void setResizable(boolean newResizable) {
		// A pending maximize forces this one call to resizable whatever the argument is; the flag
		// is then cleared.
		super.setResizable(newResizable || resizableNow);
		resizableNow = false;
		// A resizable window with no icon set gets the blank icon.
		if (isResizable()) {
			List<Image> iconImages = getIconImages();
			if (iconImages.isEmpty()) {
				setIconImage(getEmptyImage());
			}
		}
		// On Mac before 10.7, a resizable window keeps or creates a square filler in the lower
		// right corner, sized by ScrollBar.width or, when that is 0, the vertical bar's preferred
		// width. A non-resizable window gets a null corner.
		if (CUtils.isMac && !CUtils.isMac_10_7) {
			Component corner = null;
			if (isResizable()) {
				corner = scrollpane.getCorner(JScrollPane.LOWER_RIGHT_CORNER);
				if (corner == null) {
					int growboxWidth = UIManager.getInt("ScrollBar.width");
					if (growboxWidth == 0){
						growboxWidth = scrollpane.getVerticalScrollBar().getPreferredSize().width;
					}
					Dimension square = new Dimension(growboxWidth, growboxWidth);
					corner = Box.createRigidArea(square);
				}
			}
			scrollpane.setCorner(JScrollPane.LOWER_RIGHT_CORNER, corner);
		}
	}

	@Override
	public synchronized void updatePopupInfo(PopupInfo popupInfo) {
		updater.update(popupInfo);
	}

	/**
	 * Close the popup and dispose of it.
	 */
	@Override
	public void closePopupInfo() {
		// Hides before disposing.
		setVisible(false);
		dispose();
	}

	@Override
	public void setTitle(String title) {
		// Callable from any thread. Off the EDT the title is applied later through invokeLater, so
		// getTitle may still return the old title right after the call.
		if (SwingUtilities.isEventDispatchThread()) {
			setTitleImpl(title);
		} else {
			SwingUtilities.invokeLater(
			new Runnable() {
				@Override
				public void run() {
					setTitleImpl(title);
				}
			}
			);
		}
	}

	/**
	 * Name is mapped onto the title, so setName goes through setTitle's EDT handling.
	 */
	public String getName() {
		return getTitle();
	}

	public void setName(String name) {
		setTitle(name);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(96);
		builder.append("PopupDialog ").append(getTitle()).append(" (").
				append(this.target).append(')');
		return builder.toString();
	}

	/**
	 * Sets the title; must be called on the EDT.
	 */
	protected void setTitleImpl(String title) {
		super.setTitle(title);
		// Mirrors the title into the pane component's print-job.name client property.
		imml.getComponent().putClientProperty("print-job.name", getTitle());
	}

	/**
	 * Respond to a change in size of the content pane, growing the
	 * viewport slightly when no scroll bar is shown.
	 */
	protected void onContentSizeChange(int newWidth, int newHeight, boolean noScrollBars) {
		// The viewport grows only in a dimension whose scroll bar is hidden, and only when the new
		// size exceeds the old by at most the extension limit. E.g. an old width of 300 accepts
		// 301 to 320 but not 321. The bounding size grows by the same amounts, so paint does not
		// clip the larger view.
		if (imml != null) {
			Container pane = getContentPane();
			Dimension oldViewBounds = imml.getScrollableViewportBounds();
			Integer w = null;
			Integer h = null;
			pane.invalidate();
			if (!scrollpane.getHorizontalScrollBar().isVisible() &&
				oldViewBounds.width < newWidth && newWidth <= oldViewBounds.width + MAXIMUM_WIDTH_EXTENSION) {
				w = newWidth;
			}
			if (!scrollpane.getVerticalScrollBar().isVisible() &&
				oldViewBounds.height < newHeight && newHeight <= oldViewBounds.height + MAXIMUM_HEIGHT_EXTENSION) {
				h = newHeight;
			}
			if (w != null || h != null) {
				Dimension newViewBounds = new Dimension(w != null ? w : oldViewBounds.width,
														h != null ? h : oldViewBounds.height);
				imml.setScrollableViewportBounds(newViewBounds);
				// only increase, only way it can be non-null is if set
				incrementBoundingSize(new Dimension(w != null ? (w - oldViewBounds.width) : 0,
													h != null ? (h - oldViewBounds.height) : 0));
			}
			pane.repaint();
		}
	}

	/**
	 * In some cases (a port's popups), this might change the popup's
	 * size.
	 */
	@Override
	public final void onContentSizeChange(Dimension d, Rectangle unusedVisibleRect, boolean noScrollBars) {
		onContentSizeChange(d.width, d.height, noScrollBars);
	}

	/**
	 * Tolerances for onContentSizeChange; larger jumps are left to the scroll bars.
	 */
	private static final int MAXIMUM_WIDTH_EXTENSION = 20;
	private static final int MAXIMUM_HEIGHT_EXTENSION = 10;

	/**
	 * We dispose of the backend image map.
	 */
	private void disposeIMML() {
		// Clearing the target first means a later setVisible(true) cannot show the window.
		setTarget(null);
		if (imml != null) {
			imml.dispose();
		}
	}

	/*
	 * Lazily creates a shared 1x1 image used as an empty window icon.
	 */
	private static Image getEmptyImage() {
		// Created once from the default screen configuration and shared by every dialog.
		if (emptyImage == null) {
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice gs = ge.getDefaultScreenDevice();
			GraphicsConfiguration gc = gs.getDefaultConfiguration();
			emptyImage = gc.createCompatibleImage(1, 1, Transparency.BITMASK);
		}
		return emptyImage;
	}

	//--------------------------- Resize Tracking ---------------------------//

	private final ResizeTracker resizeTracker = new ResizeTracker() {
		@Override
		public void resizeCompleted() {
			// Restores the cursor saved before the resize, run through the tracker's defer.
			defer(
			new Runnable() {
				@Override
				public void run() {
					restoreCursor();
				}
			}
			);
		}
	};

	/**
	 * Last non-resize cursor set under LAF decoration.
	 */
	private Cursor savedCursor = null;

	@Override
	public final void resizeTrackableMousePressed(MouseEvent e) {
		resizeTracker.resizeTrackableMousePressed(e);
	}

	@Override
	public final void resizeTrackableMouseReleased(MouseEvent e) {
		resizeTracker.resizeTrackableMouseReleased(e);
	}

	/*
	 * On a LAF-decorated window, non-resize cursors are remembered
	 * so they can be restored once a resize completes.
	 */
	@Override
	public final void setCursor(Cursor cursor) {
		if (WindowManager.usingLAFDecoration() && !WindowManager.isResizeCursor(cursor)) {
			savedCursor = cursor;
		}
		super.setCursor(cursor);
	}

	public final void restoreCursor() {
		// Calls the superclass directly, so the cursor being restored is not recorded again.
		super.setCursor(savedCursor);
	}

	//--------------------------- Implementation ----------------------------//

	protected final void repack() {
		Container pane = getContentPane();
		// Invalidating before pack makes the layout recompute preferred sizes from the changed
		// content.
		pane.invalidate();
		pack();
		pane.repaint();
	}

	// used when adjustments can't be measured
	private static Dimension fallbackAdjustments = null;

	//----------------------------- Updater ----------------------------//
	// "fires" in new large contents of popup

	/**
	 * Handle a change in the textual content, fired by
	 * the server popup manager.  This is called on the
	 * EDT.
	 */
	private class Updater extends ComponentAdapter {
		private Integer previousWidth = null, previousHeight = null;
		private final ResizeTask resizeTask;

		{
			// A ResizeTask is created only when a delay is configured.
			resizeTask = PopupDialog2.RESIZE_DELAY != null
						? new ResizeTask(PopupDialog2.RESIZE_DELAY)
						: null;
		}

		/**
		 * Coalesces resize bursts: call stores the latest viewport and window size, and each run
		 * applies whatever was stored last.
		 */
		private class ResizeTask {
			private final long delay;
			private final Timer sched = new Timer();
			private Long dueTime = null;
			private Dimension viewPort = null;
			private Dimension size = null;

			public ResizeTask(long delay) {
				this.delay = delay;
			}

			private class Task extends TimerTask {
				@Override
				public void run() {
					// The timer thread hands the work to the EDT. The lock on ResizeTask keeps
					// call from replacing viewPort and size while they are in use.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
					synchronized (ResizeTask.this) {
						ResizeTask.this.dueTime = null;
						int w = ResizeTask.this.size.width;
						int h = ResizeTask.this.size.height;
						imml.setScrollableViewportBounds(ResizeTask.this.viewPort);
						scrollpane.revalidate();
						// recompute the bounds after revalidating
						updateBoundingSize();
						setResizable(PopupDialog2.this.isPaneResizable());
						Dimension d2 = getBoundingSize();
						// The next delta is measured from the smaller of the bound and the actual
						// size.
						previousWidth = (d2 == null ? w : (Math.min((int) getBoundingSize().getWidth(), w)));
						previousHeight = (d2 == null ? h : (Math.min((int) getBoundingSize().getHeight(), h)));
					}
						}
					});
				}
			}

			public synchronized void call(Dimension viewPort, Dimension size) {
				this.viewPort = viewPort;
				this.size = size;
				// When dueTime lies in the future, it is pushed out by the delay without
				// scheduling. Otherwise a new task is scheduled, so each call made while dueTime
				// is null schedules its own run.
				if (dueTime != null && System.currentTimeMillis() < dueTime) {
					dueTime = System.currentTimeMillis() + delay;
				} else {
					sched.schedule(new Task(), delay);
				}
			}
		}

		/*
		 * Measures the decoration adjustments on first show;
		 * 6x28 is used when they can't be measured.
		 */
		@Override
		public final void componentShown(ComponentEvent evt) {
			CDebug.ASSERT(null, SwingUtilities.isEventDispatchThread(),
						  "should only be called on EDT");
			// Measurement: adjustments is the window size minus the viewport size minus any
			// showing bar. E.g. a 320x260 window with a 300x220 viewport and a 12 pixel vertical
			// bar gives 8x40.
			previousWidth = PopupDialog2.this.getWidth();
			previousHeight = PopupDialog2.this.getHeight();
			if (PopupDialog2.this.adjustments == null) {
				Dimension viewportBounds = PopupDialog2.this.scrollpane.getViewport().getSize();
				int w, h, xsb, ysb; // NOPMD
				JScrollBar sb;
				xsb = ((sb = PopupDialog2.this.scrollpane.getVerticalScrollBar()) != null && sb.isShowing()) ? sb.getWidth() : 0;
				ysb = ((sb = PopupDialog2.this.scrollpane.getHorizontalScrollBar()) != null && sb.isShowing()) ? sb.getHeight() : 0;
				w = previousWidth - (int) viewportBounds.getWidth() - xsb;
				h = previousHeight - (int) viewportBounds.getHeight() - ysb;
				// A non-positive result in either dimension is discarded. The first good
				// measurement from any dialog is used instead, or else the fixed default.
				if (w > 0 && h > 0) {
					PopupDialog2.this.adjustments = new Dimension(w,h);
					if (fallbackAdjustments == null) {
						fallbackAdjustments = new Dimension(w,h);
					}
				} else if (fallbackAdjustments != null) {
					PopupDialog2.this.adjustments = new Dimension(fallbackAdjustments);
				} else {
					PopupDialog2.this.adjustments = new Dimension(6,28);
				}
				// The pending-location size is dropped once the real decoration size is known.
				savedSize = null;
				// initializeBoundingSize uses adjustments;
				// unless tearing, the viewport is corrected by the
				// difference from the default adjustments
				Dimension corrections;
				if (!tearing) {
					// E.g. measured adjustments of 8x40 give corrections of 56x56.
					corrections = new Dimension((int) (ADJ_WIDTH - PopupDialog2.this.adjustments.getWidth()),
												(int) (ADJ_HEIGHT - PopupDialog2.this.adjustments.getHeight()));
				} else {
					corrections = null;
				}
				initializeBoundingSize(corrections);
			} else {
				// so that resize only there if we have scrollbars
				PopupDialog2.this.setResizable(PopupDialog2.this.isPaneResizable());
			}
		}

		/**
		 * We use this post component-resize snapshot of the size
		 * to recompute the size of the underlying viewport.
		 */
		@Override
		public final void componentResized(ComponentEvent evt) {
			CDebug.ASSERT(null, SwingUtilities.isEventDispatchThread(),
						  "should only be called on EDT");
			// disallow size-adjust unless activated
			if (PopupDialog2.this.adjustments != null && PopupDialog2.this.isResizable()) {
				int w = PopupDialog2.this.getWidth();
				int h = PopupDialog2.this.getHeight();
				// The first resize only records the size; deltas are taken from the following one.
				if (previousWidth != null && previousHeight != null) {
					int deltaW = w - previousWidth;
					int deltaH = h - previousHeight;
					// A shrink or no change only re-bases the previous size, capped by the bound,
					// and leaves the viewport unchanged.
					if (deltaW <= 0 && deltaH <= 0) { // NOPMD
						// shouldn't/can't shrink
						Dimension d = getBoundingSize();
						previousWidth = (d == null ? w : (Math.min((int) d.getWidth(), w)));
						previousHeight = (d == null ? h : (Math.min((int) d.getHeight(), h)));
					} else {
						// Growth in either dimension widens the viewport by the same delta, never
						// below the pane's preferred size and never above the maximum popup size.
						// E.g. viewport 300x200, delta +40x-10 and preferred 320x150 give 340x190.
						Dimension d = PopupDialog2.this.imml.getScrollableViewportBounds();
						Dimension p = PopupDialog2.this.imml.getPreferredSize();
						int newVPx, newVPy;
						newVPx = (int) Math.max(d.getWidth() + deltaW, p.getWidth());
						newVPy = (int) Math.max(d.getHeight() + deltaH, p.getHeight());
						Dimension newVP = new Dimension(Math.min(newVPx, MAX_POP_WIDTH),
														Math.min(MAX_POP_HEIGHT, newVPy));
						// On Mac the work goes through ResizeTask; elsewhere the same steps run at
						// once.
						if (resizeTask != null) {
							resizeTask.call(newVP, new Dimension(w, h));
						} else {
							PopupDialog2.this.imml.setScrollableViewportBounds(newVP);
							PopupDialog2.this.updateBoundingSize();
							PopupDialog2.this.setResizable(PopupDialog2.this.isPaneResizable());
							d = getBoundingSize();
							previousWidth = (d == null ? w :
											 (Math.min((int) PopupDialog2.this.getBoundingSize().getWidth(), w)));
							previousHeight = (d == null ? h :
											  (Math.min((int) PopupDialog2.this.getBoundingSize().getHeight(), h)));
						}
					}
				} else {
					previousWidth = w;
					previousHeight = h;
				}
			}
		}

		private Rectangle getBoundsForPoint(Point point) {
			Component c = PopupDialog2.this;
			// Screen bounds, less the shared popup insets, of the display that holds the point.
			GraphicsConfiguration conf = WindowPositioner.getGraphicsConfiguration(c, point.x, point.y);
			Insets screenInsets = PopupWindow.SCREEN_INSETS;
			return WindowPositioner.getScreenBounds(c, conf, screenInsets);
		}

		private Point boundToScreen(Point point) {
			Dimension size = PopupDialog2.this.getSize();
			Rectangle bounds = getBoundsForPoint(point);
			// Moves the point so that the dialog, at its current size, fits within those bounds.
			return WindowPositioner.boundPointAndSize(point, size, bounds);
		}

		/**
		 * Last applied text and title; update returns early when both match.
		 */
		private char lastText[] = null;
		private String lastTitle = "";

		private boolean sameCharArrays(char text1[], char text2[]) {
			// Compares content; two nulls are equal, and null against non-null is unequal.
			if (text1 == null && text2 == null || text1 == text2) {
				return true;
			}
			if (text1 != null && text2 != null) {
				if (text1.length != text2.length) {
					return false;
				}
				int k;
				for (k=0; k<text1.length && text1[k]==text2[k]; k++) {
					;
				}
				return (k>=text1.length);
			}
			return false;
		}

		/**
		* Applies new popup content; edge titles ending in a number
		* get the interface name appended.
		*/
		public void update(PopupInfo update) {
			CDebug.ASSERT(null, SwingUtilities.isEventDispatchThread(),
						  "should only be called on EDT");
			char[] newText = update.getText();
			String newTitle = update.getTitle();
			boolean sameText = sameCharArrays(lastText, newText);
			boolean sameTitle = lastTitle.equals(newTitle);
			// dampened updates--at least for title and text
			if (sameText && sameTitle) {
				return;
			}
			lastText = newText;
			lastTitle = newTitle;
			String mapName = update.getMapName();
			String edgeId = update.getTarget();
			// Targets starting with e or L that have a map name are treated as edges. E.g. a title
			// ending in ": 12" whose interface is named eth0 becomes "...: 12 (eth0)". A name that
			// already contains a parenthesis is bracketed instead, and a failed lookup leaves the
			// title unchanged.
			if (edgeId != null && mapName != null && (edgeId.startsWith("e") ||
					edgeId.startsWith("L")))
			{
				int k = newTitle.lastIndexOf(':');
				// At least one character must follow the last colon.
				if (k >= 0 && (k + 1) < newTitle.length()) {
					String subTitle = newTitle.substring(k + 1).trim();
					if (subTitle.length() > 0 && Character.isDigit(subTitle.charAt(0))) {
						if (StringUtils.isDecimalNumber(subTitle)) {
							Interface iface = Interface.findInterfaceByEdge(update.getMapName(), edgeId);
							if (iface != null) {
								String ifaceName = iface.getName();
								if (ifaceName.indexOf('(') >= 0) {
									newTitle = newTitle + " [" + iface.getName() + "]";
								} else {
									newTitle = newTitle + " (" + iface.getName() + ")";
								}
							}
						}
					}
				}
			}
			// Null text only updates the remembered text and title; the pane and window are left
			// as they are.
			if (newText != null) {
				boolean immediateDisplay = true;
				String oldTitle = getTitle();
				// An empty or missing title marks the first fill, which takes the placement path
				// below even when the window is visible.
				boolean redisplay = oldTitle == null || oldTitle.isEmpty();
				// the popup still waits for its user-requested location
				if (initialLocation != null && savedSize != null) {
					// restore the size saved before the first content arrived
					setBoundingSize(savedSize);
				}
				setTitle(newTitle);
				imml.setServerVersion(update.getServerVersion());
				imml.setImmlText(newText, newTitle, immediateDisplay);
				boolean textChanged = imml.textLenAndRowsChanged();
				// The bounding size is recomputed only when the pane reports changed text length
				// and rows and no location is pending.
				if (initialLocation == null && textChanged) {
					updateBoundingSize();
				}
				// An already shown popup only repacks on changed text; first content or a pending
				// location goes through placement and showing.
				if (isVisible() && !redisplay && initialLocation == null) {
					if (textChanged) {
						repack();
					}
				} else {
					if (initialLocation != null) {
						Point l = initialLocation;
						// initialLocation is cleared before setVisible so that setVisible no
						// longer suppresses the show.
						initialLocation = null;
						// we might need to shrink down the size
						// here, in case it's too big
						pack();
						// Clamping to the screen uses the packed size.
						setLocation(boundToScreen(l));
						setResizable(PopupDialog2.this.isPaneResizable());
					}
					// openImmediately is set either by a non-concealed constructor or by a
					// suppressed setVisible(true).
					if (openImmediately) {
						openImmediately = false;
						setVisible(true);
						toFront();
					} else if (isVisible()) {
						toFront();
					}
				}
			}
		}
	}


	//----------------------------- ResizableListener ------------------//
	// listen to show/hide of scrollbars to enable/disable resize

	private class ResizableListener extends ComponentAdapter {
		@Override
		public void componentShown(ComponentEvent e) {
			setResizable(true);
		}
		@Override
		public void componentHidden(ComponentEvent e) {
			Component sb = e.getComponent();
			if (sb instanceof JScrollBar) {
				Container parent = sb.getParent();
				if (parent instanceof JScrollPane) {
					JScrollPane sp = (JScrollPane) parent;
					Component vsb = sp.getVerticalScrollBar();
					Component hsb = sp.getHorizontalScrollBar();
					setResizable(vsb.isVisible() || hsb.isVisible());
				}
			}
		}
	}

	//------------------------------ MacScrollPaneLayout ---------------//
	// handle lower right hand corner

	private static class MacScrollPaneLayout extends ScrollPaneLayout {
		@Override
		public void layoutContainer(Container parent) {
			super.layoutContainer(parent);
			if (lowerRight != null) {
				Dimension rightSize = lowerRight.getMinimumSize();
				if (lowerRight.getHeight() == 0) {
					Component verticalComp = null;
					if (parent.getComponentOrientation().isLeftToRight()) {
						if (vsb != null) {
							verticalComp = vsb;
						}
					} else {
						if (rowHead != null) {
							verticalComp = rowHead;
						}
					}
					if (verticalComp != null) {
						Rectangle rect = verticalComp.getBounds();
						rect.height -= rightSize.height;
						verticalComp.setBounds(rect);
						rect.y += rect.height;
						rect.height = rightSize.height;
						lowerRight.setBounds(rect);
					}
				}
				if (lowerRight.getWidth() == 0) {
					Component horizontalComp = hsb;
					if (horizontalComp != null) {
						Rectangle rect = horizontalComp.getBounds();
						rect.width -= rightSize.width;
						horizontalComp.setBounds(rect);
						rect.x += rect.width;
						rect.width = rightSize.width;
						lowerRight.setBounds(rect);
					}
				}
			}
		}
	}

	/**
	 * A maximize sets resizableNow, so the next setResizable call keeps the window resizable.
	 */
	private class MaximizeListener implements WindowStateListener {
		@Override
		public void windowStateChanged(WindowEvent e) {
			if ((e.getNewState() & Frame.MAXIMIZED_BOTH) != 0) {
				boolean old = true;
				PopupDialog2.this.resizableNow = true;
			}
		}
	}

	@Override
	public final void setViewportBounds(Dimension d) {
		// Viewport bounds are held by the pane; these methods only delegate.
		imml.setScrollableViewportBounds(d);
	}

	@Override
	public final Dimension getViewportBounds() {
		return imml.getScrollableViewportBounds();
	}
}
