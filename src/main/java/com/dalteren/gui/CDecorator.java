/*
 * Decides where windows open and stores their bounds in user Preferences under
 * "/com/dalteren/remote/" plus a key taken from PrefsSavable.getKey or the window title.
 * placeWindow first tries stored bounds. If there are none, it clamps the preferred size to the
 * screen and places the window at the next stagger point kept per graphics configuration. The
 * static helpers find the screen a window or component is on: a component's position is summed up
 * to its top-level container and matched to the screen with the largest overlap. The usable screen
 * rectangle is then shrunk by fixed insets and, where available, taskbar insets.
 */
package com.dalteren.gui;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.util.prefs.PrefsSavable;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.prefs.Preferences;

// ///////////////////////////////////////////////////////////////////////////
// public final class CDecorator
//
// A simple class used to help with saving and retrieving window positions,
// and setting up new ones.
// ///////////////////////////////////////////////////////////////////////////
public final class CDecorator
{
	// Amount to inset the window by automatically if using default insets.
	private static final Insets	DEFAULT_INSETS	= new Insets(4, 4, 6, 4);

	/**
	 * Each new staggered window is moved this many pixels right (and VERT_OFFSET down) from the
	 * previous one on the same screen.
	 */
	private static final int	HORIZ_OFFSET	= 20;
	private static final int	VERT_OFFSET		= 20;
	private static final CDecorator	defaultInstance	= new CDecorator();

	/**
	 * Maps a GraphicsConfiguration to its current stagger Point; as a WeakHashMap it drops an
	 * entry once its configuration is no longer referenced elsewhere.
	 */
	private final Map			locations		= new WeakHashMap(6);

	public static final CDecorator getDefaultDecorator()
	{
		return defaultInstance;
	}

	public void setNextStaggerLocation(GraphicsConfiguration configuration,
			Point loc)
	{
		// The given Point object itself is stored and later advanced in place, so the next window
		// placed on that configuration lands 20 pixels right and below it.
		locations.put(configuration, loc);
	}

	public void placeWindow(Window win)
	{
		Point point = null;
		Dimension size = null;
		String decoratorKey = getKey(win);

		if (decoratorKey != null)
		{
			try
			{
				final Preferences prefs = Preferences.userRoot().node(
						"/com/dalteren/remote/" + decoratorKey);

				// PrefsSavable windows restore themselves; others use initWindowBounds, and a
				// false result leaves size and point null so the window is sized and staggered as
				// new.
				if ((win instanceof PrefsSavable) ? ((PrefsSavable) win)
						.init(prefs) : initWindowBounds(prefs, win))
				{
					final Rectangle bounds = win.getBounds();

					size = bounds.getSize();

					// keep the stored location only if it is on a screen
					if (getScreenBounds(win,
							getGraphicsConfiguration(win, bounds),
							CGraphics.EMPTY_INSETS).intersects(bounds))
						point = bounds.getLocation();
				}
			}
			catch (final Throwable e)
			{
				CDebug.printStackTrace(e);

				// A failure while restoring drops the location, but a size already read is kept.
				point = null;
			}
		}

		if (size == null)
		{
			final Rectangle screen;

			if (CUtils.is1_4)
			{
				final GraphicsEnvironment graphicsEnvironment = GraphicsEnvironment
						.getLocalGraphicsEnvironment();

				screen = graphicsEnvironment.getMaximumWindowBounds();
			}
			else
				screen = getScreenBounds(win);

			size = win.getPreferredSize();

			final Insets insets = win.getInsets();

			// Example: a 1024-pixel-wide usable area and left and right insets of 4 cap a
			// preferred width of 1200 at 1016.
			size.width = Math.min(screen.width - insets.left - insets.right, size.width);
			size.height = Math.min(screen.height - insets.top - insets.bottom, size.height);
		}

		if (point == null)
		{
			// set the size to the preferred size
			win.setSize(size);

			// and now determine the stagger location
			point = calculateNextStaggerLocation(win);
		}

		// finally we set the bounds to the window
		win.setBounds(point.x, point.y, size.width, size.height);
	}

	private Point calculateNextStaggerLocation(final Window window)
	{
		final Rectangle bounds = getScreenBounds(window);
		// The Point from the map is advanced in place, so each call moves the stagger position for
		// that screen for every later window.
		Point point = (Point) locations.get(getGraphicsConfiguration(window));

		// Stagger new windows if no stored location.
		if (point == null)
		{
			// The first window on a screen starts from the screen's top-left corner and, after the
			// offset below, lands 20 pixels right and below it, e.g. (4,4) becomes (24,24).
			point = new Point(bounds.x, bounds.y);
			locations.put(getGraphicsConfiguration(window), point);
		}

		point.x = point.x + HORIZ_OFFSET;
		point.y = point.y + VERT_OFFSET;

		// Wrap the stagger point around when it leaves the screen.
		final Dimension size = window.getSize();
		final int maxX = bounds.x + bounds.width;
		final int maxY = bounds.y + bounds.height;

		// When the next step would pass the right or bottom edge, that coordinate restarts at the
		// screen edge without an offset.
		if (point.x + HORIZ_OFFSET > maxX)
			point.x = bounds.x;

		if (point.y + VERT_OFFSET > maxY)
			point.y = bounds.y;

		// Keep the window itself inside the screen.
		final Point safePoint = new Point(point);

		if (safePoint.x + size.width > maxX)
			safePoint.x = maxX - size.width;

		if (safePoint.y + size.height > maxY)
			safePoint.y = maxY - size.height;

		return safePoint;
	}

	public static final void placeNewWindow(Window window)
	{
		getDefaultDecorator().placeWindow(window);
	}

	public static final boolean initWindowBounds(final Preferences prefs,
			final Window win)
	{
		final boolean loaded;
		final int w = prefs.getInt("width", -1);
		final int h = prefs.getInt("height", -1);

		// Both stored dimensions must be positive; missing keys read as -1, so a never-saved
		// window reports false and its bounds stay untouched.
		if ((w > 0) && (h > 0))
		{
			loaded = true;

			win.setBounds(prefs.getInt("loc_x", 0), prefs.getInt("loc_y", 0), w, h);
		}
		else
			loaded = false;

		return loaded;
	}

	public static final void storeWindowBounds(Window win)
	{
		storeWindowBounds(getKey(win), win);
	}

	public static final void storeWindowBounds(final String decoratorKey,
			final Window win)
	{
		// A null or empty key stores nothing, e.g. a plain Window that is neither a Frame, a
		// Dialog nor PrefsSavable.
		if ((decoratorKey != null) && (decoratorKey.length() > 0))
		{
			try
			{
				final Preferences prefs = Preferences.userRoot().node(
						"/com/dalteren/remote/" + decoratorKey);

				if (win instanceof PrefsSavable)
					((PrefsSavable) win).save(prefs);
				else
					storeWindowBounds(prefs, win);
			}
			catch (final Throwable e)
			{
				CDebug.printStackTrace(e);
			}
		}
	}

	public static final void storeWindowBounds(final Preferences prefs,
			final Window win)
	{
		prefs.putInt("loc_x", win.getX());
		prefs.putInt("loc_y", win.getY());
		prefs.putInt("width", win.getWidth());
		prefs.putInt("height", win.getHeight());
	}

	public static final String getKey(Window win)
	{
		String decoratorKey = null;

		if (win instanceof PrefsSavable)
			decoratorKey = ((PrefsSavable) win).getKey();

		// A PrefsSavable returning null falls back to the Frame or Dialog title.
		if (decoratorKey == null)
		{
			if (win instanceof Frame)
				decoratorKey = ((Frame) win).getTitle();
			else if (win instanceof Dialog)
				decoratorKey = ((Dialog) win).getTitle();
		}

		return decoratorKey;
	}

	public static final Rectangle getScreenBounds(Component comp)
	{
		return getScreenBounds(comp, null);
	}

	public static final Rectangle getScreenBounds(Component comp, Insets insets)
	{
		return getScreenBounds(comp, getGraphicsConfiguration(comp), insets);
	}

	public static final Rectangle getScreenBounds(Component comp,
			GraphicsConfiguration gc, Insets insets)
	{
		Rectangle bounds = null;

		// The configuration falls back from the given one, to the component's own, to the default
		// screen device's, so a rectangle is always produced.
		if (gc == null)
			gc = comp.getGraphicsConfiguration();

		if (gc == null)
		{
			final GraphicsEnvironment graphicsEnvironment = GraphicsEnvironment
					.getLocalGraphicsEnvironment();
			final GraphicsDevice graphicsDevice = graphicsEnvironment
					.getDefaultScreenDevice();

			gc = graphicsDevice.getDefaultConfiguration();
		}

		// A copy is taken so the inset arithmetic below does not alter the configuration's own
		// rectangle.
		bounds = new Rectangle(gc.getBounds());

		if (insets == null)
			insets = DEFAULT_INSETS;

		// Example: a 1024x768 screen at (0,0) with DEFAULT_INSETS (4,4,6,4) gives (4,4,1016,758),
		// before any taskbar insets are removed.
		bounds.x += insets.left;
		bounds.y += insets.top;
		bounds.width -= insets.left + insets.right;
		bounds.height -= insets.top + insets.bottom;

		if (CUtils.is1_4)
		{
			// here we take screen insets into account (taskbar), if any
			final Insets sInsets = getScreenInsets(comp.getToolkit(), gc);

			if (sInsets != null)
			{
				bounds.x += sInsets.left;
				bounds.y += sInsets.top;
				bounds.width -= sInsets.left + sInsets.right;
				bounds.height -= sInsets.top + sInsets.bottom;
			}
		}

		return bounds;
	}

	/**
	 * For windows see {@link #getGraphicsConfiguration(Component)} and
	 * {@link #getGraphicsConfiguration(Component, Rectangle)}.
	 * 
	 * @see #getGraphicsConfiguration(Component, Rectangle)
	 * @see Component#getGraphicsConfiguration()
	 */
	public static final GraphicsConfiguration getGraphicsConfiguration(
			final Window window)
	{
		// search for the nearest visible owner
		Window win = window;

		// Hidden windows report no useful position, so the search climbs owners until a visible
		// one is found and that window's bounds choose the screen.
		while ((win != null) && !win.isVisible())
		{
			Window temp = win.getOwner();

			win = temp;
		}

		final GraphicsConfiguration configuration;

		if (win != null)
			configuration = getGraphicsConfiguration(win, win.getBounds());
		else
			configuration = window.getGraphicsConfiguration();

		return configuration;
	}

	/**
	 * @see #getGraphicsConfiguration(Component, Rectangle)
	 */
	public static final GraphicsConfiguration getGraphicsConfiguration(
			final Component component)
	{
		GraphicsConfiguration configuration = null;

		if (component == null)
		{
			final GraphicsEnvironment graphicsEnvironment = GraphicsEnvironment
					.getLocalGraphicsEnvironment();
			final GraphicsDevice graphicsDevice = graphicsEnvironment
					.getDefaultScreenDevice();

			configuration = graphicsDevice.getDefaultConfiguration();
		}
		else if (component instanceof Window)
			configuration = getGraphicsConfiguration((Window) component);
		else
		{
			Container topLevel = null;

			if ((component instanceof Applet))
				topLevel = (Container) component;
			else
			{
				// search for topLevel
				Container temp = component.getParent();

				while (temp != null)
				{
					if ((temp instanceof Window) || (temp instanceof Applet))
					{
						topLevel = temp;

						break;
					}

					temp = temp.getParent();
				}
			}

			// A component that is not showing, or has no showing Window or Applet above it, falls
			// back to the default screen configuration.
			if (((component != null) && !component.isShowing())
					|| (topLevel == null)
					|| !topLevel.isShowing())
			{
				final GraphicsEnvironment graphicsEnvironment = GraphicsEnvironment
						.getLocalGraphicsEnvironment();
				final GraphicsDevice graphicsDevice = graphicsEnvironment
						.getDefaultScreenDevice();

				configuration = graphicsDevice.getDefaultConfiguration();
			}
			else
			{
				/**
				 * getLocationOnScreen is only used for applets; otherwise the
				 * location is summed up to the top-level container.
				 */
				final Point location;

				if (topLevel instanceof Applet)
					location = component.getLocationOnScreen();
				else
				{
					// our own getLocationOnScreen
					location = new Point(0, 0);

					Component temp = component; // comp is already showing

					// Adding each location up to and including the top-level gives screen
					// coordinates, since the top-level window's location is itself on screen.
					while (temp != null)
					{
						Point cLoc = temp.getLocation();

						location.x += cLoc.x;
						location.y += cLoc.y;

						if (temp == topLevel)
							temp = null; // break
						else
							temp = temp.getParent();
					}
				}

				Rectangle bounds = component.getBounds();

				bounds.setLocation(location.x, location.y);

				configuration = getGraphicsConfiguration(component, bounds);
			}
		}

		return configuration;
	}

	/**
	 * Returns the screen configuration with the largest intersection with the
	 * given bounds, or the component's own configuration if none intersects.
	 * 
	 * @see #getGraphicsConfiguration(Component, int, int)
	 * @see Component#getGraphicsConfiguration()
	 */
	public static final GraphicsConfiguration getGraphicsConfiguration(
			final Component comp, final Rectangle bounds)
	{
		final GraphicsEnvironment graphicsEnvironment = GraphicsEnvironment
				.getLocalGraphicsEnvironment();
		final GraphicsDevice[] devices = graphicsEnvironment.getScreenDevices();

		GraphicsConfiguration found = null;
		int largestIntersectionArea = 0;

		for (int i = 0; i < devices.length; i++)
		{
			final GraphicsDevice graphicsDevice = devices[i];
			final GraphicsConfiguration[] config = graphicsDevice.getConfigurations();

			for (int k = 0; k < config.length; k++)
			{
				final GraphicsConfiguration configuration = config[k];

				// configurations that fail are skipped
				try
				{
					final Rectangle gcBounds = configuration.getBounds();

					if (gcBounds.intersects(bounds))
					{
						final Rectangle intersection = gcBounds.intersection(bounds);
						final int intersectionArea = intersection.width * intersection.height;

						// The strict comparison keeps the first configuration on a tie; a
						// rectangle with 60% on one screen and 40% on another picks the first.
						if (largestIntersectionArea < intersectionArea)
						{
							largestIntersectionArea = intersectionArea;
							found = configuration;
						}
					}
				}
				catch (final RuntimeException ex)
				{
				}
			}
		} // for all screen

		// When the rectangle meets no screen, the component's own configuration is returned, which
		// may be null.
		return (found != null) ? found : comp.getGraphicsConfiguration();
	}

	/**
	 * Returns the screen configuration containing the given point.
	 * 
	 * @see #getGraphicsConfiguration(Component, Rectangle)
	 */
	public static final GraphicsConfiguration getGraphicsConfiguration(
			final Component comp, final int x, final int y)
	{
		final GraphicsEnvironment ge = GraphicsEnvironment
				.getLocalGraphicsEnvironment();
		final GraphicsDevice[] gd = ge.getScreenDevices();

		for (int i = 0; i < gd.length; i++)
		{
			final GraphicsDevice device = gd[i];
			final GraphicsConfiguration[] config = device.getConfigurations();

			for (int j = 0; j < config.length; j++)
			{
				final GraphicsConfiguration configuration = config[j];

				try
				{
					final Rectangle bounds = configuration.getBounds();

					// The first configuration, in device order, whose bounds contain the point
					// wins.
					if (bounds.contains(x, y))
						return configuration;
				}
				catch (final RuntimeException ex)
				{
				}
			}
		} // for all screen

		return comp.getGraphicsConfiguration();
	}

	/**
	 * Centers window on parent component, keeping it on the screen.
	 * 
	 * @see java.awt.Component#isShowing()
	 */
	public static final void setLocationRelativeTo(final Component comp,
			final Window window)
	{
		final Rectangle screenBounds;
		final Point point;
		Container topLevel = null;

		if (comp != null)
		{
			if ((comp instanceof Window) || (comp instanceof Applet))
				topLevel = (Container) comp;
			else
			{
				// searching for parent
				Container parent = comp.getParent();

				while (parent != null)
				{
					if ((parent instanceof Window)
							|| (parent instanceof Applet))
					{
						topLevel = parent;

						break;
					}

					parent = parent.getParent();
				}
			}
		}

		// Screen bounds come from the window itself with no anchor, from the anchor's top-level
		// Window, or else the full toolkit screen size at (0,0), as for an applet.
		if (comp == null)
			screenBounds = getScreenBounds(window);
		else if (topLevel instanceof Window)
			screenBounds = getScreenBounds((Window) topLevel);
		else
		{
			// Use the whole screen; topLevel can also be an applet.
			screenBounds = new Rectangle(new Point(), window.getToolkit()
					.getScreenSize());
		}

		final Dimension windowSize = window.getSize();
		int x;
		int y;

		// With nothing visible to center on, the window is centered on the chosen screen area
		// instead.
		if (((comp != null) && !comp.isShowing()) || (topLevel == null)
				|| !topLevel.isShowing())
		{
			x = screenBounds.x + (screenBounds.width - windowSize.width) / 2;
			y = screenBounds.y + (screenBounds.height - windowSize.height) / 2;
		}
		else
		{
			Dimension compSize = comp.getSize();

			/**
			 * getLocationOnScreen is only used for applets; otherwise the
			 * location is summed up to the top-level container.
			 */
			if (topLevel instanceof Applet)
				point = comp.getLocationOnScreen();
			else
			{
				// our own getLocationOnScreen
				point = new Point(0, 0);

				Component temp = comp; // comp is already showing

				while (temp != null)
				{
					Point cLoc = temp.getLocation();

					point.x += cLoc.x;
					point.y += cLoc.y;

					if (temp == topLevel)
						temp = null; // break
					else
						temp = temp.getParent();
				}
			}

			// The arithmetic shift halves with rounding toward negative infinity, so a window 11
			// pixels wider than the anchor starts 6 pixels to its left.
			x = point.x + ((compSize.width - windowSize.width) >> 1);
			y = point.y + ((compSize.height - windowSize.height) >> 1);

			int diff;

			// A window left of the screen's left edge snaps to it; one overflowing the right edge
			// is shifted left by the overflow, and the same rules apply vertically.
			if (x > screenBounds.x)
			{
				if ((diff = screenBounds.x + screenBounds.width - x - windowSize.width) < 0)
					x += diff;
			}
			else
				x = screenBounds.x;

			if (y > screenBounds.y)
			{
				if ((diff = screenBounds.y + screenBounds.height - y - windowSize.height) < 0)
					y += diff;
			}
			else
				y = screenBounds.y;
		} // point on screen

		window.setLocation(x, y);
	}

	private static final Insets getScreenInsets(Toolkit toolkit,
			GraphicsConfiguration gc)
	{
		Insets insets = null;

		// Screen insets are queried only when CUtils.is1_4 is set; otherwise null is returned and
		// getScreenBounds skips them.
		if (CUtils.is1_4)
			insets = toolkit.getScreenInsets(gc);

		return insets;
	}
}
