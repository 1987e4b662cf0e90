/*
 * Shows a borderless popup window that displays status text for one target inside a scroll pane,
 * sized and clamped to the screen, and animates its appearance and disappearance. The constructor
 * picks a text pane type and installs it in the scroll pane, then adds a glass pane that does the
 * scaling. Callers set a target, then push content through updatePopupInfo, which resizes the
 * window and may open it; close clears the target and shrinks the window away. Window bounds
 * changes go through reshape, which caps the size and keeps the window on screen; the glass pane's
 * animation also sets the bounds on each step.
 */
package com.dalteren.intermapper;

import com.dalteren.CUtils;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.IJFXStatusPaneBase;
import com.dalteren.gui.StatusPaneBase;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.animation.AnimationPath;
import com.dalteren.gui.animation.LinearAnimationPath;
import com.dalteren.gui.swing.AnimationTimer;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.IMMLPane;
import com.dalteren.gui.swing.IMMLToTablePane;
import com.dalteren.intermapper.chart.ChartManager;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.xml.PopupInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;

public class PopupWindow extends javax.swing.JWindow
		implements IMPopup {

	private final ChartManager chartManager;
	private final javax.swing.JScrollPane scrollpane;
	private Object target;
	private String title;
	private StatusPaneBase imml;
	private boolean opened;
	private boolean constrainToScreen = true;
	private final Point popupLocation;
	private final ScalingGlassPane scalingPane;

	private static final int MAX_POP_HEIGHT;
	private static final int MAX_POP_WIDTH;
	static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(4, 4, 4, 4);
	static final Insets SCREEN_INSETS = new Insets(10, 10, 10, 10);
	static final Dimension viewportBounds;
	private static final Rectangle grc = WindowPositioner.getMaxiWindowBounds();

	static {
		// Height cap is the smaller of 4 + 6/7 of the screen and the screen minus 128, rounded
		// down to a multiple of 8; for a 1080 height that is min(929, 952) = 929, giving 928. The
		// width cap is the smaller of 3/4 of the screen width (also a multiple of 8) and the
		// height cap plus 160; for a 1920 width that is min(1440, 1088) = 1088.
		int s = grc.height;
		MAX_POP_HEIGHT = ((4 + s * 6 / 7) < (s - 128) ? (4 + s * 6 / 7) : (s - 128)) / 8 * 8;
		s = grc.width;
		MAX_POP_WIDTH = (s * 3 / 4 / 8 * 8 < (MAX_POP_HEIGHT + 160) ? (s * 3 / 4 / 8 * 8) : (MAX_POP_HEIGHT + 160));
		viewportBounds = new Dimension(MAX_POP_WIDTH, MAX_POP_HEIGHT);
	}

	public PopupWindow(java.awt.Window owner, ChartManager chartManager, MouseListener l, Object _target) {
		super(owner);
		this.chartManager = chartManager;

		popupLocation = new Point();
		scrollpane = new GenericScrollPane();
		scrollpane.setOpaque(true);

		// A black line border is added on every platform except Solaris when that platform is
		// neither Mac nor Windows.
		if (!CUtils.isSolaris || CUtils.isMac || CUtils.isWindows)
			scrollpane.setBorder(BorderFactory.createLineBorder(Color.black));

		setContentPane(scrollpane);

		IMConnection conn = chartManager.getConnection();
		// With no connection the JFX pane type is never allowed; otherwise it depends on the
		// server version check.
		boolean canUseJfx = conn != null ? !conn.isServerVersionOlderThan("999.9") : false;
		int type = StatusPaneFactory.currentStatusPaneType(canUseJfx);
		createTextPane(l, type, _target);

		// The glass pane installs itself on this window in its own constructor, so nothing else
		// has to register it.
		scalingPane = new ScalingGlassPane(this);

		getRootPane().putClientProperty("Window.shadow", Boolean.FALSE);

		pack();
	}

	@Override
	public void dispose() {
		// close runs first so the glass pane's animation state is settled before the text pane and
		// the children are torn down.
		close();
		removeTextPane();
		removeAll();
		super.dispose();
	}

	public void setPopupLocation(Point pt) {
		popupLocation.setLocation(pt);
	}

	/**
	 * Does nothing while a pane is installed, so a second call never replaces the existing pane.
	 * Type 1 gives a table pane, and type 2 asks the factory for a pane but keeps it only if it is
	 * JFX-based. Any other type gives a plain IMML pane. If type 2 yields nothing usable, the
	 * scroll pane is left empty.
	 */
	public synchronized void createTextPane(MouseListener l, int type, Object targetID) {
		if (imml == null) {
			StatusPaneBase comp = null;

			switch (type) {
				case 1: {
					comp = new IMMLToTablePane(false);
				}
				break;

				case 2: {
					comp = StatusPaneFactory.createStatusPane(targetID, type);
					if (!(comp instanceof IJFXStatusPaneBase)) {
						comp = null;
					}
				}
				break;

				default: {
					comp = new IMMLPane(false);
				}
				break;
			}

			if (comp != null) {
				setTextPane(comp, l);
			}
		}
	}

	/**
	 * Returns the component of the pane that was detached, or null when there was none, so a
	 * caller can reuse or dispose it.
	 */
	public synchronized JComponent removeTextPane() {
		StatusPaneBase pane = imml;

		if (imml != null) {
			imml = null;
			scrollpane.setViewportView(null);
		}

		return (pane != null) ? pane.getComponent() : null;
	}

	private synchronized void setTextPane(StatusPaneBase pane, MouseListener mouseListener) {
		// Re-setting the same pane only invalidates it for a new layout. A different pane replaces
		// the old one after being styled and tagged with the current target, and gets its
		// hyperlink listener from the chart manager.
		if (pane != imml) {
			removeTextPane();

			if (pane != null) {
				JComponent c = pane.getComponent();
				c.setOpaque(true);
				c.setBackground(GuiUtils.getLightPaneBackground());
				c.setBorder(EMPTY_BORDER);
				c.setCursor(null);

				Object t = getTarget();
				if (t != null) {
					c.putClientProperty("target", t);
				}

				chartManager.attachHyperlinkListener(t, mouseListener, pane);
			}

			imml = pane;
			// The shared cap size is passed to the pane so that its preferred viewport size can
			// respect the popup's maximum bounds.
			imml.setScrollableViewportBounds(viewportBounds);
			scrollpane.setViewportView(imml.getComponent());
			scrollpane.revalidate();
		}
		else {
			imml.getComponent().invalidate();
		}
	}

	public String getPopupTitle() {
		return title;
	}

	public void setTarget(Object targ) {
		// Setting the same target again reopens the popup. A new target clears the title, which
		// makes the next updatePopupInfo treat its content as a first open.
		if ((targ != null) && targ.equals(target)) {
			open();
		}
		else {
			target = targ;
			title = null;

			if ((imml != null) && (targ != null)) {
				imml.getComponent().putClientProperty("target", targ);
			}
		}
	}

	public final Object getTarget() {
		return target;
	}

	public final synchronized Dimension getPaneSize() {
		return (imml != null) ?
				imml.getPreferredScrollableViewportSize() :
				new Dimension(scrollpane.getViewport().getSize());
	}

	@Deprecated
	public void show() {
		if (target == null)
			return;
		super.show();
	}

	public void open() {
		setConstrainToScreen(true);

		// The first call after a close only sets the flag; the scale-up animation from
		// popupLocation starts on a later call while the flag is still set.
		if (opened) {
			scalingPane.start(popupLocation.x, popupLocation.y);
		}
		else {
			opened = true;
		}
	}

	public void close() {
		opened = false;
		title = null;
		target = null;

		// A visible popup shrinks away through the reverse animation, which hides the window when
		// it ends; otherwise the glass pane is stopped at once.
		if (isVisible()) {
			scalingPane.reverse();
		}
		else {
			scalingPane.stop();
		}
	}

	@Deprecated
	public void reshape(int x, int y, int w, int h) {
		// Bounds are checked against the screen holding the point 10 pixels right of and below
		// popupLocation. The null checks on popupLocation and scrollpane cover calls made before
		// the constructor has assigned those fields.
		int px = popupLocation != null ? popupLocation.x + 10 : x;
		int py = popupLocation != null ? popupLocation.y + 10 : y;
		Rectangle screen = WindowPositioner.getScreenBounds(this, WindowPositioner.getGraphicsConfiguration(this, px, py), SCREEN_INSETS);
		int maxHeight = Math.min(MAX_POP_HEIGHT, screen.height);
		int maxWidth = Math.min(MAX_POP_WIDTH, screen.width);

		// When the height is cut, room for the vertical scroll bar is added to the width, and when
		// the width is cut, room for the horizontal bar is added to the height. For example, a
		// 1200 high request with a 928 cap becomes 928 and the width grows by the bar's width. The
		// height is capped again afterwards, since the horizontal bar may push it back over the
		// limit.
		if (h > maxHeight) {
			h = maxHeight;

			if (scrollpane != null) {
				Component vsb = scrollpane.getVerticalScrollBar();

				if (vsb != null) {
					Dimension size = vsb.getPreferredSize();

					if (size != null) {
						w += size.width;
					}
				}
			}
		}

		if (w > maxWidth) {
			w = maxWidth;

			if (scrollpane != null) {
				Component hsb = scrollpane.getHorizontalScrollBar();

				if (hsb != null) {
					Dimension size = hsb.getPreferredSize();

					if (size != null) {
						h += size.height;
					}
				}
			}

			if (h > maxHeight) {
				h = maxHeight;
			}
		}

		if (constrainToScreen) {
			int xd, yd;
			int left = screen.x;
			int top = screen.y;

			// A window starting right of the left edge is moved left by however far it overhangs
			// the right edge, and one at or left of the left edge snaps to it; the same applies
			// vertically. With screen x 10, width 1900, x 1500 and w 600, the overhang is
			// 10+1900-1500-600 = -190, so x becomes 1310.
			if (x > left) {
				xd = screen.x + screen.width - x - w;

				if (xd < 0) {
					x += xd;
				}
			}
			else {
				x = left;
			}

			if (y > top) {
				yd = screen.y + screen.height - y - h;

				if (yd < 0) {
					y += yd;
				}
			}
			else {
				y = top;
			}
		}

		super.reshape(x, y, w, h);
	}

	public void setBounds(int x, int y, int w, int h) {
		// Calls to setBounds, including those made on each animation step, go through the same
		// clamping as reshape.
		reshape(x, y, w, h);
	}

	public void updatePopupInfo(PopupInfo popupInfo) {
		if (target != null) {
			boolean firstOpen = false;

			if (imml != null) {
				// firstOpen is only true when a pane exists and no content has been applied since
				// the target was set, because title is only assigned at the end of update.
				firstOpen = (title == null);
				imml.dispose();
			}

			update(popupInfo, firstOpen);
		}
	}

	public void closePopupInfo() {
		close();
	}

	public String toString() {
		StringBuilder str = new StringBuilder(96);
		str.append("PopupWindow ").append(title).append(" (").append(target).append(')');
		return str.toString();
	}

	public void setConstrainToScreen(boolean b) {
		constrainToScreen = b;
	}

	private synchronized void update(PopupInfo update, boolean open) {
		// Missing info or missing text closes the popup instead of showing an empty window.
		if ((update == null) || (update.getText() == null)) {
			close();
		}
		else {
			if (imml != null) {
				imml.setImmlText(update.getText(), update.getTitle(), false);

				Dimension dmSize = imml.getPreferredSize();
				setSize(dmSize);
				revalidate();
				repaint();
			}

			// While the animation runs, its steps own the window size, so the preferred size is
			// applied only when it is idle.
			if (!scalingPane.isRunning()) {
				setSize(getPreferredSize());
			}

			if (open) {
				open();
			}
			else if (imml != null) {
				imml.getComponent().repaint();
			}

			// Stored last so that a later updatePopupInfo treats this content as already shown.
			title = update.getTitle();
		}
	}

	/**
	 * Glass pane that hides the real content during an animation and paints a snapshot of it
	 * stretched to its own size, while a Swing timer grows or shrinks the window step by step. It
	 * counts as running exactly while it is visible.
	 */
	private static class ScalingGlassPane extends JComponent
			implements ActionListener, Runnable {

		private static final int SCALE_TIME = 200; // 200ms to 'pop' down
		private static final int NUM_SCALE_STEPS = 8;
		private final Timer timer;
		private final RootPaneContainer container;
		private float scale;
		private int screenX;
		private int screenY;
		private AnimationPath animationPath;
		private boolean closeWhenDone;
		private java.awt.Image image;

		ScalingGlassPane(RootPaneContainer parent) {
			container = parent;
			// Eight steps over 200 ms gives one tick every 25 ms. The first tick fires at once,
			// and ticks are not merged when the event queue lags.
			timer = new Timer(SCALE_TIME / NUM_SCALE_STEPS, this);
			timer.setRepeats(true);
			timer.setCoalesce(false);
			timer.setInitialDelay(0);

			container.setGlassPane(this);
			setOpaque(true);
		}

		public void paint(Graphics g) {
			if (image == null) {
				// The snapshot is taken lazily on the first paint and kept until stop clears it,
				// so all frames of one animation show the same picture.
				image = createImage(container);
			}

			if (image != null) {
				int w = getWidth();
				int h = getHeight();

				if ((w > 0) || (h > 0)) {
					g.drawImage(image, 0, 0, w, h, this);
				}
			}
		}

		public void paintChildren(Graphics g) {
			// do nothing
		}

		public void paintComponent(Graphics g) {
			// do nothing
		}

		public void start(int popupX, int popupY) {
			// Starts only when idle, from scale 0. When animations are disabled, it goes straight
			// to the final state through stop, on the event thread.
			if (!isRunning() && (getComponentCount() == 0)) {
				setPopupLocation(popupX, popupY);
				setScale(0.0f);
				closeWhenDone = false;

				if (AnimationTimer.isEnabled()) {
					setVisible(true);
					java.awt.Container content = container.getLayeredPane();
					content.setVisible(false);

					// The path runs from 0 to 1000 in 8 steps; each step's x delta is divided by
					// 1000 and added to scale.
					animationPath = new LinearAnimationPath(0, 0, 1000, 1000, NUM_SCALE_STEPS);
					timer.restart();
				}
				else if (!EventQueue.isDispatchThread()) {
					EventQueue.invokeLater(this);
				}
				else {
					run();
				}
			}
		}

		public void stop() {
			setVisible(false);

			// Ending a close hides the window. Ending an open shows the content again and gives
			// the window its full preferred size at the stored screen position.
			if (closeWhenDone) {
				if (container instanceof java.awt.Window) {
					((java.awt.Window) container).setVisible(false);
				}
				else {
					java.awt.Container content = container.getRootPane();
					java.awt.Window win = SwingUtilities.windowForComponent(content);

					if (win != null) {
						win.setVisible(false);
					}
				}
			}
			else { // open
				java.awt.Container content = container.getLayeredPane();
				content.setVisible(true);

				java.awt.Component parent;

				if (container instanceof java.awt.Component) {
					parent = (java.awt.Component) container;
				}
				else {
					parent = SwingUtilities.windowForComponent(this);
				}

				if (parent != null) {
					Dimension size = parent.getPreferredSize();
					parent.setBounds(screenX, screenY, size.width, size.height);
					parent.setVisible(true);
				}
			}

			// Clearing the snapshot makes the next animation take a fresh one.
			image = null;
		}

		public void reverse() {
			if (getComponentCount() == 0) {
				// Scale is not reset here, so the shrink continues from the current scale; after a
				// completed open that is 1.
				closeWhenDone = true;

				if (AnimationTimer.isEnabled()) {
					setVisible(true);
					java.awt.Container content = container.getLayeredPane();
					content.setVisible(false);

					animationPath = new LinearAnimationPath(1000, 1000, 0, 0, NUM_SCALE_STEPS);
					timer.restart();
				}
				else {
					stop();
				}
			}
		}

		public boolean isRunning() {
			return isVisible();
		}

		public void setPopupLocation(int x, int y) {
			screenX = x;
			screenY = y;
		}

		public float getScale() {
			return scale;
		}

		public void setScale(float s) {
			scale = s;
		}

		public void actionPerformed(ActionEvent evt) {
			java.awt.Component parent;

			if (container instanceof java.awt.Component) {
				parent = (java.awt.Component) container;
			}
			else {
				parent = SwingUtilities.windowForComponent(this);
			}

			if (parent != null) {
				Dimension size = parent.getPreferredSize();
				int delta;

				if ((animationPath != null) && animationPath.hasNextStep()) {
					animationPath.calculateNextStep();
					delta = animationPath.getDeltaX();
					// Scale is added up from the path's deltas, so a delta of 125 adds 0.125.
					// Values within 0.05 of the end are snapped to 1 or 0 so that rounding cannot
					// leave the window almost, but not fully, sized.
					scale += delta / 1000.0f;

					if (delta > 0) {
						if (scale > 0.95f) {
							scale = 1.0f;
						}
					}
					else if (scale < 0.05f) {
						scale = 0.0f;
					}

					size.width *= scale;
					size.height *= scale;

					setScale(scale);
				}
				else {
					delta = 0;
				}

				// The animation ends when the path runs out, a step yields no movement, or the
				// scale hits its bound; stop then applies the final state. Otherwise the root
				// pane, window and glass pane all take the scaled size.
				if (((animationPath != null) && !animationPath.hasNextStep()) ||
						(delta == 0) ||
						((delta > 0) && (scale >= 1)) ||
						((delta < 0) && (scale <= 0))) {
					timer.stop();
					stop();
				}
				else {
					container.getRootPane().setSize(size.width, size.height);
					parent.setBounds(screenX, screenY, size.width, size.height);
					setSize(size.width, size.height);
				}

				if (!parent.isVisible()) {
					parent.setVisible(true);
				}
			}
		}

		public void run() {
			stop();
		}

		/**
		 * The picture is of the scroll pane's view rather than the scroll pane itself, at the
		 * view's current size. It is null when there is no view or the view has no area. An
		 * undisplayed view falls back to the default screen configuration.
		 */
		private static Image createImage(RootPaneContainer container) {
			Component child = container.getContentPane();

			if (child instanceof JScrollPane) {
				child = ((JScrollPane) child).getViewport().getView();
			}

			if (child == null) {
				return null;
			}

			GraphicsConfiguration gc = child.getGraphicsConfiguration();

			if (gc == null) {
				GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
				GraphicsDevice gs = ge.getDefaultScreenDevice();
				gc = gs.getDefaultConfiguration();
			}

			final Image img;
			int w = child.getWidth();
			int h = child.getHeight();

			if ((w > 0) && (h > 0)) {
				img = gc.createCompatibleImage(child.getWidth(), child.getHeight(), Transparency.OPAQUE);
				Graphics g = ((BufferedImage) img).createGraphics();
				child.paint(g);
				g.dispose();
			}
			else {
				img = null;
			}

			return img;
		}
	}
}
