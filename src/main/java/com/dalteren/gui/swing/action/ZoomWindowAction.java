/*
 * Zooming toggles a window between its preferred size, moved to fit on its screen, and the bounds
 * it had just before. getZoomAction returns MacZoomWindowAction when CUtils.isMac is true, which
 * instead toggles the frame's extended state between maximized and the last non-maximized state.
 * That state is kept current by a window state listener that holds the action only weakly.
 */
package com.dalteren.gui.swing.action;

import com.dalteren.CUtils;
import com.dalteren.gui.WindowPositioner;

import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class ZoomWindowAction extends WindowAction
{
	private static String ACTION_NAME = "zoom-window";
	/**
	 * Bounds from before the last zoom, restored when the window already sits at its zoomed
	 * bounds; null until the first zoom.
	 */
	protected Rectangle prevBounds;

	public static String
	getActionName() {
		return ACTION_NAME;
	}

	protected
	ZoomWindowAction(Frame win) {
		super(ACTION_NAME, win);
	}

    public void
    actionPerformed(ActionEvent evt) {
		Window win = getWindow();
		if(win == null) {
			throw new IllegalStateException("ZoomWindowAction performed, but the WeakReference is cleared!!!");
		}
		Rectangle bounds = win.getBounds();
		// getBounds reports the location relative to the parent, so a showing window uses its
		// on-screen location to match getZoomedBounds, which works in screen coordinates.
		if(win.isShowing()) {
			bounds.setLocation(win.getLocationOnScreen());
		}
		Rectangle zoomBounds = getZoomedBounds(win);
		// Already zoomed with saved bounds means restore them; otherwise the current bounds are
		// remembered and the window is zoomed.
		if(zoomBounds.equals(bounds) && prevBounds != null) {
			zoomBounds = prevBounds;
		}
		else {
			prevBounds = bounds;
		}

		win.setBounds(zoomBounds);
    }

	protected Rectangle
	getZoomedBounds(Window win) {
		// With a screen at x=0 of width 1280 and a window at x=900 with preferred width 600, the
		// edge is 1500, so x moves left by 220 to 680; a width wider than the screen would push x
		// below 0, where it is clamped to the screen's left edge.
		Rectangle zoomBounds = new Rectangle(new Point(), win.getPreferredSize());
		Rectangle screenBounds = WindowPositioner.getScreenBounds(win);

		Point loc = win.getLocationOnScreen();
		int edge = loc.x + zoomBounds.width;
		if(edge > screenBounds.x + screenBounds.width) {
			loc.x -= edge - (screenBounds.x + screenBounds.width);
		}
		if(loc.x < screenBounds.x) {
			loc.x = screenBounds.x;
		}
		edge = loc.y + zoomBounds.height;
		if(edge > screenBounds.y + screenBounds.height) {
			loc.y -= edge - (screenBounds.y + screenBounds.height);
		}
		if(loc.y < screenBounds.y) {
			loc.y = screenBounds.y;
		}
		zoomBounds.setLocation(loc);

		return zoomBounds;
	}

	public static ZoomWindowAction
	getZoomAction(Frame f) {
		ZoomWindowAction action;
		if(CUtils.isMac) {
			action = new MacZoomWindowAction(f);
		}
		else {
			action = new ZoomWindowAction(f);
		}
		return action;
	}

	protected static class MacZoomWindowAction extends ZoomWindowAction
	{
		protected ExtendedStateChangeListener frameListener;
		/**
		 * Extended state to restore when leaving maximized, updated by each toggle and by the
		 * listener on non-maximized state changes.
		 */
		protected int previousState;

		public
		MacZoomWindowAction(Frame win) {
			super(win);
		}

		/**
		 * Toggles the frame between the maximized state and its previous state.
		 */
		public void
		actionPerformed(ActionEvent evt) {
			Window win = getWindow();
			if(win instanceof Frame) {
				Frame f = (Frame)win;
				int newState;
				int currentState = f.getExtendedState();
				// From the normal state, a press maximizes and stores the normal state; the next
				// press finds MAXIMIZED_BOTH set and returns to it.
				if((currentState & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH) {
					newState = previousState;
				}
				else {
					newState = Frame.MAXIMIZED_BOTH;
				}
				f.setExtendedState(newState);
				previousState = currentState;
			}
		}

		public void
		setWindow(Window w) {
			// Windows that aren't Frames are ignored and the current window is kept; this override
			// also runs from the WindowAction constructor, before this subclass's fields are set,
			// which is why frameListener is created lazily here.
			if(!(w instanceof Frame))
				return;

			final Window oldWindow = getWindow();
			if(oldWindow != w) {
				if(oldWindow != null && frameListener != null) {
					oldWindow.removeWindowStateListener(frameListener);
				}
				super.setWindow(w);
				Window newWindow = getWindow();
				if(newWindow != null) {
					if(frameListener == null) {
						frameListener = new ExtendedStateChangeListener(this);
					}
					newWindow.addWindowStateListener(frameListener);
					if(newWindow instanceof Frame) {
						previousState = ((Frame)newWindow).getExtendedState();
					}
				}
			}
		}

		private static class ExtendedStateChangeListener
			implements WindowStateListener
		{
			private final Reference<MacZoomWindowAction> action;

			public
			ExtendedStateChangeListener(MacZoomWindowAction a) {
				action = new WeakReference<MacZoomWindowAction>(a);
			}

			/**
			 *  Invoked when the window's state is changed
			 *  by the Iconify operation, or by a restore operation.
			 */
			public void
			windowStateChanged(WindowEvent e) {
				MacZoomWindowAction maximizeAction = action.get();
				if(maximizeAction != null) {
					// Records the non-maximized state before each change, without the iconified
					// bit, so un-maximizing restores the latest non-maximized state.
					int oldState = e.getOldState() & ~Frame.ICONIFIED;
					if((oldState & Frame.MAXIMIZED_BOTH) != Frame.MAXIMIZED_BOTH) {
						maximizeAction.previousState = oldState;
					}
				}
				else {
					// Once the action has been collected, the listener removes itself from the
					// window.
					Window w = e.getWindow();
					if(w != null) {
						w.removeWindowStateListener(this);
					}
				}
			}
		}
	}
}
