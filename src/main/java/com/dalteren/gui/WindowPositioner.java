package com.dalteren.gui;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.util.logging.ProfileDetailLogger;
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
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

/**
 * WindowPositioner handles calculating window positions on multiple screens and
 * restoring positions from user preferences.
 *
 */
public final class WindowPositioner {

	private static final int TOP_MARGIN = 4;
	private static final int LEFT_MARGIN = 4;
	private static final int BOTTOM_MARGIN = 6;
	private static final int RIGHT_MARGIN = 4;
	private static final Insets DEFAULT_INSETS = new Insets(
			TOP_MARGIN, LEFT_MARGIN, BOTTOM_MARGIN, RIGHT_MARGIN);
	
	private static final int HORIZ_OFFSET = 20;
	private static final int VERT_OFFSET = 20;
	
	private static final WindowPositioner DEFAULT_INSTANCE = new WindowPositioner();
	
	/**
	 * Returns true if this environment supports multiple visual display screen
	 * devices. Note that it is possible for a virtual device environment to return
	 * true for this and isVirtualDeviceEnvironment.
	 */
	public static boolean isMultipleScreen() {
		try {
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			// In a headless environment this reports false instead of throwing.
			return ge.getScreenDevices().length > 1;
		} catch (HeadlessException e) {
			return false;
		}
	}

	/**
	 * Returns true if this environment supports a virtual device configuration
	 * on one of its display screen devices. Note that it is possible for a
	 * virtual device environment to return true for this and isMultipleScreen.
	 */
	public static boolean isVirtualDeviceEnvironment() {
		try {
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
	    
			for (GraphicsDevice gd : ge.getScreenDevices()) {
				for (GraphicsConfiguration gc : gd.getConfigurations()) {
					Rectangle bounds = safeGetBounds(gc);
					// Any configuration not based at the origin counts, which includes a secondary
					// screen placed beside the main one.
					if (bounds != null && (bounds.x != 0 || bounds.y != 0))
						return true;
				}
			}
			return false;
		} catch (HeadlessException e) {
			return false; 
		}
	}
	
	/**
	 * Calculates the bounds of the entire virtual screen, which is the combination
	 * of all the screens. This is used in a virtual device environment
	 * where there are different graphics configurations for each screen.
	 */
	public static final Rectangle getVirtualScreenBounds() {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		
		// get overall bounding box
		Rectangle result = new Rectangle();
		
		for (GraphicsDevice gd : ge.getScreenDevices()) {
			for (GraphicsConfiguration gc : gd.getConfigurations()) {
				Rectangle bounds = safeGetBounds(gc);
				if (bounds != null) {
					// The result starts as an empty rectangle at (0,0), so the union always
					// includes the origin. Example: screens (0,0,1920,1080) and
					// (-1280,0,1280,1024) give (-1280,0,3200,1080).
					int lowX = Math.min(bounds.x, result.x);
					int highX = Math.max(bounds.x+bounds.width, result.x+result.width);
					int lowY = Math.min(bounds.y, result.y);
					int highY = Math.max(bounds.y+bounds.height, result.y+result.height);

					if (lowX < result.x)
						result.x = lowX;
					if (lowY < result.y)
						result.y = lowY;
					if (highX - lowX > result.width)
						result.width = highX - lowX;
					if (highY - lowY > result.height)
						result.height = highY - lowY;
				}
			}
		}
		// Zero width or height means no configuration reported bounds.
		if (result.width != 0 && result.height != 0)
			return result;
		
		// no usable bounds found; fall back to the toolkit's screen size
		return new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
	}

	/**
	 * Calculates the maximum bounds for a window requested to be 
	 * maximized.
	 * @see java.awt.GraphicsEnvironment#getMaximumWindowBounds()
	 * @see #getVirtualScreenBounds
	 */
	public static final Rectangle getMaxiWindowBounds() {

		Rectangle limits;
		
		// In a virtual layout the result spans all screens and ignores taskbars and menu bars;
		// otherwise it is the environment's maximum window bounds.
		if (isVirtualDeviceEnvironment()) {
			limits = getVirtualScreenBounds();
		} else {
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment(); 
			limits = ge.getMaximumWindowBounds();
		}
		return limits;
	}
	
	// Prints the screen configuration to stderr.
	@SuppressWarnings("unused")
	private static class Verify {
		public void run() {
			System.err.println("IsMultiple: "+isMultipleScreen());
			System.err.println("IsVirtual: "+isVirtualDeviceEnvironment());
			GraphicsEnvironment graphEnv = GraphicsEnvironment.getLocalGraphicsEnvironment(); 
			GraphicsConfiguration[] configurations 
					= graphEnv.getDefaultScreenDevice().getConfigurations();
			System.err.println("Found "+configurations.length+" configurations");
			int i = 1;
			for (GraphicsConfiguration gc : configurations) {
				System.err.println("conf #"+(i++)+": "+gc);
			}
		}
	}
	
	/**
	 * One cascade point per screen configuration. Weak keys let an entry vanish once its
	 * configuration is no longer referenced elsewhere, which restarts that screen's cascade at its
	 * top-left.
	 */
	private final Map<GraphicsConfiguration, Point> locations = new WeakHashMap<>(6);

	// initialize graphics device logging
	static {
		// Registered once, when the class loads.
		CDebug.addProfileDetailLogger(new GraphicsDeviceListLogger());
	}
	
	public static final WindowPositioner getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}
	
	public void setNextStaggerLocation(GraphicsConfiguration gConfig, Point location) {
		// The given Point is stored as is and later placements advance it in place, so the
		// caller's object changes.
		locations.put(gConfig, location);
	}
	
	/**
	 * Calculates where to position the window. This method provides a 
	 * primitive window cascade mechanism. 
	 */
	private Point calculateNextStaggerLocation(Window theWindow) {

		// determine location to open a new window on the current
		// screen, this is either:
		//	- top-left of useable window screen
		//	- one stagger distance from the previously-opened window's
		//	  position
		//	- an attempt is made to anchor the whole thing within the
		//	  current device bounds
		Rectangle screenBounds = getScreenBounds(theWindow);
		// The configuration comes from the window's owner chain, so a window that is not yet
		// visible staggers on the screen of its first visible owner.
		Point location = locations.get(getGraphicsConfiguration(theWindow));

		if (location == null) {
			location = new Point(screenBounds.x, screenBounds.y);
			locations.put(getGraphicsConfiguration(theWindow), location);
		}

		Dimension winSize = theWindow.getSize();
		int right = screenBounds.x + screenBounds.width;
		int bottom = screenBounds.y + screenBounds.height;
		// The Point held in the map is advanced in place, so each call moves the cascade 20 pixels
		// right and down before use. The first window on a screen whose usable area starts at
		// (4,4) lands at (24,24). Each coordinate that passes the right or bottom edge wraps back
		// to the screen's left or top on its own.
		if ((location.x += HORIZ_OFFSET) > right)
			location.x = screenBounds.x;
		if ((location.y += VERT_OFFSET) > bottom)
			location.y = screenBounds.y;

		// Clamping works on a copy, so pulling a large window back on screen leaves the stored
		// cascade point alone for the next window. Example: right edge 1916, cascade x 1700, width
		// 400 gives x 1516 while the stored x stays 1700.
		Point result = new Point(location);
		if (result.x + winSize.width > right) {
			result.x = right - winSize.width;
		}
		if (result.y + winSize.height > bottom) {
			result.y = bottom - winSize.height;
		}
		return result;
	}

	/**
	 * Places a window using the default positioner.
	 */
	private static void placeWindow(Window theWindow) {
		placeWindow(theWindow, null);
	}

	private static Preferences getPrefNodeFromKey(String key) {
		String prefix = "/com/dalteren/remote/";
		// The key becomes a path under an absolute user node, so a key containing slashes creates
		// nested nodes. A path Preferences rejects throws IllegalArgumentException, which both
		// callers catch.
		return Preferences.userRoot().node(prefix + key);
	}

	/**
	 * Places a window using its bounds stored in the user preferences, or
	 * otherwise by platform or staggered placement.
	 */
	public static void placeWindow(Window theWindow, WindowPositioner windowLocator) {
		Objects.requireNonNull(theWindow);
		if (theWindow == null) {
			return;
		}
	
		// Try to get the window bounds from the user preferences.
		// Otherwise compute a size and location.
		Point loc = null;
		Dimension dim = null;
		String key = getKey(theWindow);
		if (key != null) {
			try {
				Preferences prefs = getPrefNodeFromKey(key);
				boolean inited;
				if (theWindow instanceof PrefsSavable) {
					inited = ((PrefsSavable)theWindow).init(prefs);
				}
				else {
					inited = initWindowBounds(prefs, theWindow);
				}
				if (inited) {
					Rectangle winBounds = theWindow.getBounds();
					dim = winBounds.getSize();
					Rectangle screenBounds = getScreenBounds(
							theWindow, 
							getGraphicsConfiguration(theWindow, winBounds), 
							GraphicsUtilities.EMPTY_INSETS);
					// A restored location is kept only if the saved rectangle still overlaps a
					// screen; the restored size is kept either way.
					if (screenBounds.intersects(winBounds)) {
						loc = winBounds.getLocation();	
					}
				}
			} catch (Throwable t) {
				CDebug.printStackTrace(t);
				loc = null;
			}
		}
		
		if (dim == null) {
			dim = theWindow.getPreferredSize();
			
			Insets insets = theWindow.getInsets();
			//we first set the size so we can ensure it fits on the screen.
			Rectangle screenBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
			//fall back to the component's screen bounds when the maximum window bounds look implausible
			if ( (screenBounds.x > 100 && screenBounds.width < 120) || (screenBounds.y > 100 && screenBounds.height < 120) ) {
				screenBounds = getScreenBounds(theWindow, GraphicsUtilities.EMPTY_INSETS);
			}
			
			// The preferred size is capped to the screen minus the window's own insets, so a large
			// window still fits.
			dim.width = Math.min( (screenBounds.width - insets.left-insets.right), dim.width);
			dim.height= Math.min( (screenBounds.height - insets.top-insets.bottom), dim.height);
		}
	
		if (loc == null) {
			// Only the default positioner, or none, lets the platform choose; any other positioner
			// always staggers.
			boolean deferToNative = windowLocator == null || windowLocator.equals(getDefaultInstance()); 

			theWindow.setSize(dim);
			// Platform placement is used only for windows not yet showing; a showing window is
			// staggered instead.
			if (deferToNative && !theWindow.isShowing()) {
				// just set the window size -- the platform chooses the position
				// for non-showing windows.
				theWindow.setLocationByPlatform(true);					
			} else {
				// stagger from the previously placed window.
				if (windowLocator == null) {
					windowLocator = getDefaultInstance();
				}
				loc = windowLocator.calculateNextStaggerLocation(theWindow);
				theWindow.setLocation(loc);
			}
		} else {
			theWindow.setBounds(loc.x, loc.y, dim.width, dim.height);
		}

	}

	/**
	 * returns whether a component is an applet.
	 */
	private static boolean isApplet(Component c) {
		return c instanceof Applet;
	}
	
	/**
	 * Places the window properly.  Identical to calling placeWindow(Window).
	 * @param theWindow The new window to be placed.
	 */
	public static final void placeNewWindow(Window theWindow) {
		placeWindow(theWindow);
	}

	/**
	 * Initializes window bounds (if available) from preferences.  
	 * If successfully initialized, returns true. 
	 */
	public static final boolean initWindowBounds(Preferences prefs, Window theWindow) {
		// A missing or non-positive width or height leaves the window untouched and returns false.
		int width = prefs.getInt("width", -1);
		int height = prefs.getInt("height", -1);
		boolean result = ( width > 0 && height > 0);
		if (result) {
			int x = prefs.getInt("loc_x", 0);
			int y = prefs.getInt("loc_y", 0);

			Rectangle limits = getMaxiWindowBounds();
			// The saved position is moved inside the maximum window bounds and kept within the
			// 16-bit range. Example: limits 0..1920, saved x 1800, width 400 gives x 1520.
			if (x < Math.max(Short.MIN_VALUE, limits.x)) {
				x = Math.max(Short.MIN_VALUE, limits.x);
			} else if (x+width > Math.min(Short.MAX_VALUE, limits.x + limits.width)) {
				x = Math.min(Short.MAX_VALUE, limits.x + limits.width) - width;				
			} 
			if (y < Math.max(Short.MIN_VALUE, limits.y)) {
				y = Math.max(Short.MIN_VALUE, limits.y);
			} else if (y+height > Math.min(Short.MAX_VALUE, limits.y) + limits.height) {
				y = Math.min(Short.MAX_VALUE, limits.y + limits.height) - height;				
			} 

			if (y < 0) {
				// keep the top of the window on screen.
				y = 0;
			}
			
			theWindow.setBounds(x, y, width, height);
			if (theWindow instanceof ScrollPaneController) {
				int w = prefs.getInt("scroll_width", -1);
				int h = prefs.getInt("scroll_height", -1);
				if (w > 0 && h > 0) {
					Dimension d = new Dimension(w,h);
					((ScrollPaneController)theWindow).setViewportBounds(d);
				}
			}
			
		}
		return result;
	}
	
	/**
	 * Store the window bounds of the argument in user preferences. 
	 */
	public static final void storeWindowBounds(Window theWindow) {
		storeWindowBounds(getKey(theWindow), theWindow);
	}
	
	/**
	 * Store the window bounds of the argument in user preferences. 
	 */
	public static final void storeWindowBounds(String key, Window theWindow) {
		// A null or empty key stores nothing.
		if (key == null || key.isEmpty()) 
			return;
		try {
			Preferences prefs = getPrefNodeFromKey(key);
			if (theWindow instanceof PrefsSavable) {
				((PrefsSavable)theWindow).save(prefs);
			} else {
				storeWindowBounds(prefs, theWindow);
			}
		} catch (Throwable t) {
			CDebug.printStackTrace(t);
		}
	}

	public static final void storeWindowBounds(Preferences prefs, Window theWindow) {
		int newValue = theWindow.getX();
		// Only writes when the value differs from what is stored. The default passed to getInt is
		// picked so it never equals newValue (MAX_VALUE when newValue is MIN_VALUE, otherwise
		// MIN_VALUE), so a missing key always counts as changed and gets written.
		if (newValue != prefs.getInt("loc_x", 
				newValue == Integer.MIN_VALUE?Integer.MAX_VALUE:Integer.MIN_VALUE)) 
			prefs.putInt("loc_x", newValue);
		newValue = theWindow.getY();		
		if (newValue != prefs.getInt("loc_y", 
				newValue == Integer.MIN_VALUE?Integer.MAX_VALUE:Integer.MIN_VALUE)) 
			prefs.putInt("loc_y", newValue);
		newValue = theWindow.getWidth();
		if (newValue != prefs.getInt("width", 
				newValue == Integer.MIN_VALUE?Integer.MAX_VALUE:Integer.MIN_VALUE)) 
			prefs.putInt("width", newValue);
		newValue = theWindow.getHeight();
		if (newValue != prefs.getInt("height", 
				newValue == Integer.MIN_VALUE?Integer.MAX_VALUE:Integer.MIN_VALUE)) 
			prefs.putInt("height", newValue);

		if (theWindow instanceof ScrollPaneController) {
			Dimension d = ((ScrollPaneController)theWindow).getViewportBounds();
			if (d != null) {
				prefs.putInt("scroll_width", d.width);
				prefs.putInt("scroll_height", d.height);
			}
		}
		
		// The timestamp is written on every call, even when none of the bounds changed.
		storeTimestamp(prefs);
	}
	

	/**
	 * Records the time of the last store in the preferences.
	 */
	public static final void storeTimestamp(Preferences prefs) {
		prefs.putLong("timestamp", System.currentTimeMillis());
	}
	

	
	/**
	 * Gets a preferences key for the given window.
	 */
	public static final String getKey(Window theWindow) {
		String key = null;
		if (theWindow instanceof PrefsSavable) {
			key = ((PrefsSavable)theWindow).getKey();
		} else if (theWindow instanceof CGenericFrame) {
			CGenericFrame gframe = (CGenericFrame)theWindow;
			key = gframe.getFrameIdentifier();
		} 
		if (key == null) {
			if (theWindow instanceof Frame) {
				key = ((Frame)theWindow).getTitle();
			} else if (theWindow instanceof Dialog) {
				key = ((Dialog)theWindow).getTitle();
			} 
			if (key != null) {
				key = CUtils.escapePreferenceNode(key);
			}			
		}
		return key;
	}
	
	/**
	 * @see #getVirtualScreenBounds
	 * @see #getScreenBounds
	 */
	public static final Rectangle getVirtualScreenBounds(Component c) {
		if (isVirtualDeviceEnvironment())
			return getVirtualScreenBounds();
		return getScreenBounds(c);
	}

	/**
	 * @see #getScreenBounds
	 */
	public static final Rectangle getScreenBounds(Component c) {
		return getScreenBounds(c, getGraphicsConfiguration(c), (Insets)null);
	}

	/**
	 * @see #getScreenBounds
	 */
	public static final Rectangle getScreenBounds(Component c, Insets insets) {
		return getScreenBounds(c, getGraphicsConfiguration(c), insets);
	}

	/**
	 * @see #getScreenBounds
	 */
	public static final Rectangle getScreenBounds(Component c, GraphicsConfiguration gConfig) {
		return getScreenBounds(c, gConfig, (Insets)null);
	}
	
	private static GraphicsConfiguration graphicsConfForComponent(Component c) {
		GraphicsConfiguration result = c.getGraphicsConfiguration();
		if (result != null)
			return result;
		// Only components expected to have a configuration already are logged; others fall back to
		// the default screen silently.
		if (c.isDisplayable() && (c instanceof Window || c.getParent() != null)) {
			CDebug.debug("Could not get graphics configuration for component \"" 
					+ c.getName() + "\" - using default");
		}
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		return ge.getDefaultScreenDevice().getDefaultConfiguration();
	}

	private static Rectangle safeGetBounds(GraphicsConfiguration conf, Toolkit toolkit) {
		Rectangle result;
		try {
			// A copy, because callers such as applyInsets change the rectangle in place.
			result = new Rectangle(conf.getBounds());
		} catch (RuntimeException e) {
			// getBounds may throw; fall back to the toolkit's screen size
			// when a toolkit is available.
			if (toolkit == null) {
				// Without a toolkit there is no fallback, and callers must skip the null result.
				result = null;
			} else {
				Point origin = new Point(0, 0);
				Dimension size = toolkit.getScreenSize();
				// The fallback assumes a single screen at the origin.
				result = new Rectangle(origin, size);
			}
		}
		return result;
	}

	private static Rectangle safeGetBounds(GraphicsConfiguration conf) {
		return safeGetBounds(conf, null);
	}
	
	private static void applyInsets(Rectangle r, Insets i) {
		if (i != null) {
			r.x += i.left;
			r.y += i.top;
			r.width -= (i.left + i.right);
			r.height -= (i.top + i.bottom);
		}
	}

	/**
	 * Gets the bounds of the screen in which the component appears.
	 * @param c The component whose placement determines the screen the bounds are returned for.
	 *    May be null, in which case the default screen is used.
	 * @param gConfig A specific screen to position against (required if component not realized).
	 * @param userInsets contain the distances to reserve for the top, left, bottom and right of the screen. 
	 * If null, a default is used.
	 * @return A rectangle representing the rectangle containing the specified component, indicating
	 * the usable portion of a screen. This <b>does not</b> include window elements like
	 * start bars, or a title or system menu bar.
	 */
	public static final Rectangle getScreenBounds(Component c, GraphicsConfiguration gConfig, Insets userInsets) {
		Toolkit toolkit = c != null ? c.getToolkit() : Toolkit.getDefaultToolkit();
		if (gConfig == null) {
			gConfig = graphicsConfForComponent(c);
		}
		Insets i = userInsets != null ? userInsets : DEFAULT_INSETS;
		Rectangle screenBounds = safeGetBounds(gConfig, toolkit);
		// User insets are applied before the screen's reserved areas, so both margins add up.
		// Example: a 1920x1080 screen at the origin with the default insets and a 40-pixel bottom
		// taskbar gives (4,4,1912,1030).
		applyInsets(screenBounds, i);
		Insets screenInsets = toolkit.getScreenInsets(gConfig);
		if (screenInsets != null) {
			// On Linux, when the screen is offset by more than 100 pixels but the reported insets
			// exceed that offset, the insets are taken as absolute coordinates rather than as
			// margins.
			if (CUtils.isLinux 
					&& ((screenBounds.x > 100 && screenInsets.left > screenBounds.x)
					|| (screenBounds.y > 100 && screenInsets.top > screenBounds.y))) {
				screenBounds.width -= (screenInsets.left - screenBounds.x);
				screenBounds.height -= (screenInsets.top - screenBounds.y);
				screenBounds.x = screenInsets.left;
				screenBounds.y = screenInsets.top;
			} else {
				applyInsets(screenBounds, screenInsets);				
			}
		}
		return screenBounds;
	}


	/**
	 * Returns the GraphicsConfiguration instance that contains the Window.
	 * Needed on multiple screen to differentiate between them.
	 */
	public static final GraphicsConfiguration getGraphicsConfiguration(Window theWindow) {
		Window win;
		// Walks up the owner chain to the first visible window. If none is visible, the window's
		// own configuration is used.
		for (win = theWindow; win != null && !win.isVisible(); win = win.getOwner())
			;
		return win != null ?
			getGraphicsConfiguration(win, win.getBounds()) 
			: theWindow.getGraphicsConfiguration();
	}

	/**
	 * Returns the GraphicsConfiguration instance that contains the Component.
	 * Needed on multiple screen to differentiate between them.
	 */
	public static final GraphicsConfiguration getGraphicsConfiguration(Component c) {
		// find an enclosing window or applet
		Container root = null;
		if (c == null) {
			return GraphicsEnvironment.getLocalGraphicsEnvironment(). 
				getDefaultScreenDevice().getDefaultConfiguration();

		} else if (c instanceof Window) {
			return getGraphicsConfiguration((Window)c);

		} else if (!isApplet(c)) {
			for (Container parent = c.getParent(); parent != null; parent = parent.getParent()) {
				if (parent instanceof Window || isApplet(parent)) {
					root = parent;
					break;
				}
			}
		} else {
			root = (Container)c;
		}

		// A component that is not showing, or whose window or applet root is missing or not
		// showing, gets the default screen.
		if (!c.isShowing() || root == null || !root.isShowing()) {
			return GraphicsEnvironment.getLocalGraphicsEnvironment(). 
				getDefaultScreenDevice().getDefaultConfiguration();
		} else {
			Point invokerScreenLocation;
			if (!isApplet(root)) {
				invokerScreenLocation = new Point(0,0);
				// traverse from the component up a parent hierarchy to the root
				// calculating and adding up the window locations in screen coordinates
				for (Component tc = c; tc != null; tc = tc.getParent()) {
					Point tcl = tc.getLocation();
					invokerScreenLocation.x += tcl.x;
					invokerScreenLocation.y += tcl.y;
					if (tc == root) {
						break;
					}
				}
			} else {
				invokerScreenLocation = c.getLocationOnScreen();
			}
			Rectangle bounds = c.getBounds();
			bounds.setLocation(invokerScreenLocation.x, invokerScreenLocation.y);
			return getGraphicsConfiguration(c, bounds);
		}
	}
	
	/**
	 * Gets the GraphicsConfiguration that corresponds to the screen which
	 * has the most intersection with the given rectangle.
	 */
	public static final GraphicsConfiguration getGraphicsConfiguration(Component c, Rectangle winBounds) {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsConfiguration bestFit = null;
		int area = 0;
		// Only each device's default configuration is compared. Ties keep the earlier device
		// because the comparison is strict. With no overlap at all the component's configuration
		// is used, so c must not be null then.
		for (GraphicsDevice gd : ge.getScreenDevices()) {
			GraphicsConfiguration gConfig = gd.getDefaultConfiguration();
			Rectangle deviceBounds = safeGetBounds(gConfig);
			if (deviceBounds != null && deviceBounds.intersects(winBounds)) {
				Rectangle intersection = deviceBounds.intersection(winBounds);
				int intersectionArea = intersection.width*intersection.height;
				if (area < intersectionArea) {
					area = intersectionArea;
					bestFit = gConfig;
				}
			}
		}

		return (bestFit != null ? bestFit : c.getGraphicsConfiguration());
	}

	/**
	 * Gets the GraphicsConfiguration that corresponds to the screen which
	 * contains the given point coordinate.
	 */
	public static final GraphicsConfiguration getGraphicsConfiguration(Component c, int x, int y) {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		for (GraphicsDevice gd : ge.getScreenDevices()) {
			GraphicsConfiguration gConfig = gd.getDefaultConfiguration();
			Rectangle deviceBounds = safeGetBounds(gConfig);
			if (deviceBounds != null && deviceBounds.contains(x, y)) {
				return gConfig;
			}
		}
		// With no screen containing the point the component's own configuration is used, so c must
		// not be null then.
		return c.getGraphicsConfiguration();
	}

	/**
	 * Constrains a point within a specified bounds and a specified size,
	 * believing that the point's (x,y) represents the location
	 * of the upper-left hand corner of the resultant rectangle.
	 */
	public static final Point boundPointAndSize(Point in, Dimension size, Rectangle bounds) {
		int x = (int)in.getX();
		int y = (int)in.getY();
		int w = (int)size.getWidth();
		int h = (int)size.getHeight();
	
		// The right and bottom edges are checked first, so when the size exceeds the bounds the
		// left and top edges win.
		if (x + w >= bounds.x + bounds.width)
			x = bounds.x + bounds.width - w;
		if (x < bounds.x)
			x = bounds.x;
		if (y + h >= bounds.y + bounds.height)
			y = bounds.y + bounds.height - h;
		if (y < bounds.y)
			y = bounds.y;
	
		return new Point(x,y);
	}

	// returns the location that centers an object of the given size
	// within the given field.
	private static Point center(Dimension object, Rectangle field) {
	
		Point result;
		result = new Point(field.getLocation());
		// Integer division rounds toward zero, and an object larger than the field gets a negative
		// offset. Example: field (100,100,800,600) and size 400x300 give (300,250).
		result.x += (field.width  - object.width)/2;
		result.y += (field.height - object.height)/2;
		return result;
	}

	/**
	 * Sets the given child to the parent's location.
	 */
	public static final void setByParent(Window w) {
		setLocationRelativeTo(w.getOwner(), w);
	}

	/**
	 * Sets the given window location relative to the given component.
	 * If the given component is not on the screen, the window is centered on the screen bounds.
	 */
	public static final void setLocationRelativeTo(Component c, final Window win) {

		Container root = null;
		final Rectangle screenBounds;
	
		if (c != null) {
			if (c instanceof Window || isApplet(c)) {
				root = (Container)c;
			} else {
				// search windows or applets up the hierarchy.
				for (Container parent = c.getParent(); parent != null; parent = parent.getParent()) {
					if (parent instanceof Window || isApplet(parent)) {
						root = parent;
						break;
					}
				}
			}
		}
		
		if (c==null) {
			// use the screen that contains the window if that's all we have 
			// to go by.
			screenBounds = getScreenBounds(win);

		} else if (root instanceof Window) {
			// use the screen bounds of the enclosing window.
			screenBounds = getScreenBounds(root);

		} else {
			// no enclosing window; do a very simple centering operation.
			screenBounds = new Rectangle(new Point(), 
					win.getToolkit().getScreenSize());
		}
		
		Dimension dmOldSize = win.getSize();
	
		Dimension winSize = win.getSize();
		Dimension winPreSize = win.getPreferredSize();
		// The window grows to at least its preferred size, then is capped to the screen below.
		if (winSize.width < winPreSize.width)
			winSize.width = winPreSize.width;
		if (winSize.height < winPreSize.height)
			winSize.height = winPreSize.height;
	
		// after this, winSize will contain the window's preferred size fit to the
		// screen size
		if (winSize.width  > screenBounds.width ) winSize.width  = screenBounds.width ;
		if (winSize.height > screenBounds.height) winSize.height = screenBounds.height;
	
		// center on the screen if the component or its root is not showing,
		// otherwise center on the component.
		Point location;
		// && binds tighter than ||, so a null component always centers on the screen because root
		// stays null.
		if (c != null && !c.isShowing() || root == null || !root.isShowing()) {
			location = center(winSize, screenBounds);
			
		} else {			
			Dimension invokerSize;
			if (c != null) invokerSize = c.getSize(); else invokerSize = new Dimension(0,0);
			// for windows, invoker position is absolute, for applets it is local to applet space.
			
			Point invokerScreenLocation;
			if (!isApplet(root) || c == null) {
				invokerScreenLocation = new Point(0,0);
				// traverse from the component up a parent hierarchy to the root
				// calculating and adding up the window locations in screen coordinates
				for (Component tc = c; tc != null; tc = tc.getParent()) {
					Point tcl = tc.getLocation();
					invokerScreenLocation.x += tcl.x;
					invokerScreenLocation.y += tcl.y;
					if (tc == root) {
						break;
					}
				}
			} else {
				invokerScreenLocation = c.getLocationOnScreen();
			}
		
			location = center(winSize, new Rectangle(invokerScreenLocation, invokerSize));
		
			// double-check to make sure the location is within the bounds of the 
			// current screen bounds.
			if (location.x > screenBounds.x) {
				int xd = ((screenBounds.x + screenBounds.width)  -  location.x - winSize.width);
		
				if (xd < 0) location.x += xd;
			}
			else location.x = screenBounds.x;
		
			if (location.y > screenBounds.y) {
				int yd = ((screenBounds.y + screenBounds.height) - location.y - winSize.height);
		
				if (yd < 0) location.y += yd;
			}
			else
				location.y = screenBounds.y;
		}
		
		// If the size is unchanged, only set the location; should the window's
		// size then differ from the expected one, resize it later.
		if (dmOldSize != null &&
				dmOldSize.width == winSize.width && dmOldSize.height == winSize.height) {
			win.setLocation(location.x, location.y);
			Dimension afterSize = win.getSize();
			if (afterSize != null && (afterSize.width != winSize.width || afterSize.height != winSize.height)) {
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						win.setSize(winSize.width, winSize.height + 1);						
					} 					
				});
			}
		} else {
			win.setBounds(location.x, location.y, winSize.width, winSize.height);
		}
	}

	/**
	 * Export the GraphicsDevice list to a PrintWriter.
	 */
	private static class GraphicsDeviceListLogger implements ProfileDetailLogger {
		
		@Override
		public int getOrder() { return 50; }
		
		@Override
		public void logProfileDetails(PrintWriter out) {
			try {
				GraphicsEnvironment graphEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
				if (graphEnv != null) {
					GraphicsDevice[] devices = graphEnv.getScreenDevices();
					GraphicsDevice defaultScreen = graphEnv.getDefaultScreenDevice();
					if (defaultScreen != null) {
						out.println("Default screen device: ");
						printGraphicsDeviceInfo(defaultScreen, out);
					} else {
						out.println("Cannot determine the default screen device.");
					}
					if (devices != null && devices.length > 0) {
						boolean firstDevice = true;
						for (GraphicsDevice device:devices) {
							GraphicsDevice gd = device;
							if (gd != defaultScreen && gd != null) {
								if (firstDevice) {
									firstDevice = false;
									out.println("\nOther screen devices: ");
								}
								printGraphicsDeviceInfo(gd, out);
							}
						}
					}
				} else {
					out.println("Unable to get the local GraphicsEnvironment.");
				}
			} catch (HeadlessException t) {
				out.println("Unable to list GraphicsDevice instances.");
			}
			
			if (CUtils.isWindows) {
				try {
					// Looked up through reflection so the class is needed only at run time. A
					// missing class prints one message; a missing method prints its name with no
					// value.
					Class<?> flagsClass = Class.forName("sun.java2d.windows.WindowsFlags");
					String[] flagsToList =
						{ "isDDEnabled", "isDDOffscreenEnabled", "isD3DEnabled", "isD3DSet",
						  "isOffscreenSharingEnabled", "isOGLEnabled" };
					for (String method:flagsToList) {
						try {
							out.print(method);
							out.print(" : ");
							out.println(
								flagsClass.getDeclaredMethod(method, (Class[])null).invoke(null, (Object[])null));
						} catch (NoSuchMethodException nsme) {
							out.println();
						}
					}
				} catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException 
						| SecurityException | InvocationTargetException t) {
					out.println("Unable to list WindowsFlags.");
				}
			}
		}
		
		private static void printGraphicsDeviceInfo(GraphicsDevice gd, PrintWriter out) {
			out.print(gd.getIDstring());
			out.print(" : ");
			String type;
			switch (gd.getType()) {
			case GraphicsDevice.TYPE_RASTER_SCREEN:
				type = "RASTER_SCREEN";
				break;
			case GraphicsDevice.TYPE_PRINTER:
				type = "PRINTER";
				break;
			case GraphicsDevice.TYPE_IMAGE_BUFFER:
				type = "IMAGE_BUFFER";
				break;
			default:
				type = "<UNKNOWN TYPE>";
				break;
			}
			out.print(type);
			out.print("\t");
			out.println(gd.toString());
			
			GraphicsConfiguration defaultConfig = gd.getDefaultConfiguration();
			if (defaultConfig != null) {
				out.println("\tDefault configuration:");
				out.print("\t\t");
				Rectangle bounds = defaultConfig.getBounds();
				out.print(bounds.x);
				out.print(',');
				out.print(bounds.y);
				out.print(' ');
				out.print(bounds.width);
				out.print('x');
				out.print(bounds.height);
				out.print(" : ");
				out.println(defaultConfig);
				out.println("\tinsets: "+Toolkit.getDefaultToolkit().getScreenInsets(defaultConfig));
			} else {
				out.println("Cannot determine the default configuration for this screen device.");
			}
		}	
	}
}
