/*
 * Provides a Swing top-level frame that the rest of the GUI builds on. It adds shared keyboard
 * shortcuts, a lazily built map of window commands, bounds persistence through Preferences,
 * ordering between frames, and a wait-cursor helper. A global AWT mouse listener sends presses and
 * releases on look-and-feel decorated windows to a ResizeTracker, which restores the cursor that
 * was in place before a resize. On macOS, full-screen support goes through reflection on the
 * com.apple.eawt classes. A proxy listener there enables or disables the minimize and zoom actions
 * and keeps a flag in step with the window's state. The constructor runs in a fixed order: icons,
 * init, focus and orientation, key bindings, Mac full-screen setup, window-manager attachment,
 * resize tracking, a deferred location-by-platform pass, and registration.
 */
package com.dalteren.gui.swing;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.action.CloseWindowAction;
import com.dalteren.gui.swing.action.ContextualAction;
import com.dalteren.gui.swing.action.HelpAction;
import com.dalteren.gui.swing.action.MinimizeAction;
import com.dalteren.gui.swing.action.NoopAction;
import com.dalteren.gui.swing.action.QuitAction;
import com.dalteren.gui.swing.action.SubmitBugAction;
import com.dalteren.gui.swing.action.SubmitScreenshotAction;
import com.dalteren.gui.swing.action.ToBackAction;
import com.dalteren.gui.swing.action.ToggleDebugAction;
import com.dalteren.gui.swing.action.ZoomWindowAction;
import com.dalteren.intermapper.action.ClientPreferencesAction;
import com.dalteren.intermapper.action.ExportHelperAppsAction;
import com.dalteren.intermapper.action.ImportHelperAppsAction;
import com.dalteren.intermapper.action.RotateWindowsAction;
import com.dalteren.intermapper.action.ServerCommandAction;
import com.dalteren.intermapper.action.ServerDetailsAction;
import com.dalteren.intermapper.action.ServerRemoteAction;
import com.dalteren.mac.AllToFrontAction;
import com.dalteren.util.StringComparator;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MenuBar;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.layout.LayoutUtil;

public class CGenericFrame extends JFrame
		implements Comparable<CGenericFrame>, PrefsSavable, FullScreenable, ResizeTrackable {

	/**
	 * Three variants of Alt+Shift+Z, with Meta, Meta+Ctrl or Ctrl added, all bound to the same
	 * debug-window toggle in the constructor.
	 */
	public static final KeyStroke DEBUG_KEYSTROKE_1 = KeyStroke.getKeyStroke(KeyEvent.VK_Z,
			MenuBuilder.META_KEY | InputEvent.ALT_MASK | InputEvent.SHIFT_MASK);
	public static final KeyStroke DEBUG_KEYSTROKE_2 = KeyStroke.getKeyStroke(KeyEvent.VK_Z, MenuBuilder.META_KEY
			| InputEvent.CTRL_MASK | InputEvent.ALT_MASK | InputEvent.SHIFT_MASK);
	public static final KeyStroke DEBUG_KEYSTROKE_3 = KeyStroke.getKeyStroke(KeyEvent.VK_Z,
			InputEvent.CTRL_MASK | InputEvent.ALT_MASK | InputEvent.SHIFT_MASK);

	/**
	 * Bound to the MigLayout debug action in the constructor.
	 */
	public static final KeyStroke DEBUG_LAYOUT_KEYSTROKE = KeyStroke.getKeyStroke(KeyEvent.VK_L,
			MenuBuilder.META_KEY | InputEvent.ALT_MASK | InputEvent.SHIFT_MASK);

	/**
	 * Three modifier variants of Alt+Shift+B, all bound to the shared bug-report action.
	 */
	public static final KeyStroke BUG_REPORT_KEYSTROKE_1 = KeyStroke.getKeyStroke(KeyEvent.VK_B,
			MenuBuilder.META_KEY | InputEvent.ALT_MASK | InputEvent.SHIFT_MASK);
	public static final KeyStroke BUG_REPORT_KEYSTROKE_2 = KeyStroke.getKeyStroke(KeyEvent.VK_B, MenuBuilder.META_KEY
			| InputEvent.CTRL_MASK | InputEvent.ALT_MASK | InputEvent.SHIFT_MASK);
	public static final KeyStroke BUG_REPORT_KEYSTROKE_3 = KeyStroke.getKeyStroke(KeyEvent.VK_B,
			InputEvent.CTRL_MASK | InputEvent.ALT_MASK | InputEvent.SHIFT_MASK);

	/**
	 * On macOS this gives Meta+Ctrl+F and elsewhere Alt+Ctrl+F, although the constructor installs
	 * the full-screen binding only on macOS.
	 */
	private static final int MODIFIER = CUtils.isMac ? MenuBuilder.META_KEY : InputEvent.ALT_MASK;
	public static final KeyStroke TOGGLE_FULLSCREEN_KEYSTROKE = KeyStroke.getKeyStroke(KeyEvent.VK_F,
			MODIFIER | InputEvent.CTRL_MASK);

	/**
	 * These action instances are static and shared, so every frame's maps hold the same objects,
	 * and changing one's enabled state affects all frames.
	 */
	public static final QuitAction QUIT_ACTION = new QuitAction();
	public static final ToggleDebugAction TOGGLE_DEBUG_WINDOW = new ToggleDebugAction();
	public static final Action TOGGLE_DEBUG_MIGLAYOUT = new ToggleDebugMigLayoutAction();
	public static final Action SHOW_DEBUG_WINDOW = new ShowDebugAction();
	public static final SubmitBugAction SUBMIT_BUG_ACTION = new SubmitBugAction();
	public static final ClientPreferencesAction PREFERENCES_ACTION = new ClientPreferencesAction();
	public static final Action TOGGLE_FULLSCREEN_ACTION = new ToggleFullScreenAction();

	/**
	 * Used as keys into a frame's own action map, so the full-screen listener can find the
	 * minimize and zoom actions and disable them.
	 */
	private static final String MINIMIZE_ACTION_NAME = MinimizeAction.getActionName();
	private static final String ZOOM_ACTION_NAME = ZoomWindowAction.getActionName();

	/**
	 * Set on a component by waitOnComponent until its returned restorer has run the expected
	 * number of times.
	 */
	public static final Cursor DEFAULT_WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

	/**
	 * Assigned once in the static initializer: null on macOS or if loading throws, otherwise the
	 * three icon images.
	 */
	public static final List<? extends Image> ICON_IMAGES;

	// Resize trackers for windows that are not themselves ResizeTrackable
	private final static WeakHashMap<Window, ResizeTrackable> RESIZE_TRACKERS = new WeakHashMap<>();

	//////////////////////////////////////////////////////////////////////////////////
	// BEGIN of resize-tracking code
	public static final void trackResize(Window w, ResizeTrackable t) {
		// Keys are held weakly, so an entry can go away once its window is no longer strongly
		// reachable elsewhere; registering the same window again replaces its tracker.
		RESIZE_TRACKERS.put(w, t);
	}

	/**
	 * Installed once for all windows in the static initializer; it looks only at mouse press and
	 * release events.
	 */
	private static class LAFResizeFixupListener implements AWTEventListener {
		/**
		 * Walks the parent chain to the nearest Dialog or Frame and returns null if none is
		 * reached.
		 */
		private Window getWindow(Component c) {
			while ((c != null) && !(c instanceof Dialog) && !(c instanceof Frame))
				c = c.getParent();
			return ((c instanceof Dialog) || (c instanceof Frame)) ? (Window) c : null;
		}

		private ResizeTrackable trackerForWindow(Window w) {
			// A CGenericFrame is its own tracker; any other window needs an entry made through
			// trackResize, or null is returned and the event is ignored.
			return (w instanceof ResizeTrackable) ? (ResizeTrackable) w : RESIZE_TRACKERS.get(w);
		}

		@Override
		public final void eventDispatched(AWTEvent event) {
			switch (event.getID()) {
			case MouseEvent.MOUSE_PRESSED:
			case MouseEvent.MOUSE_RELEASED:
				// Does nothing unless default look-and-feel window decorations are enabled, which
				// is the only case where Swing itself draws the resize borders.
				if (JFrame.isDefaultLookAndFeelDecorated() && (event instanceof MouseEvent)) {
					MouseEvent m = (MouseEvent) event;
					final Component source = (Component) m.getSource();
					final Window w2 = getWindow(source);
					// When no Dialog or Frame is found in the parent chain, a source that is
					// itself some other kind of Window is used directly.
					final Window w = (w2 == null) && (source instanceof Window) ? (Window) source : w2;
					switch (m.getID()) {
					case MouseEvent.MOUSE_PRESSED: {
						ResizeTrackable t = trackerForWindow(w);
						if (t != null)
							t.resizeTrackableMousePressed(m);
					}
						break;
					case MouseEvent.MOUSE_RELEASED: {
						ResizeTrackable t = trackerForWindow(w);
						if (t != null)
							t.resizeTrackableMouseReleased(m);
					}
						break;
					}
				}
				break;
			}
		}

	}

	/**
	 * The four callbacks follow the macOS full-screen sequence: entering and entered on the way
	 * in, exiting and exited on the way out.
	 */
	protected static interface CFullScreenListener {

		public void windowEnteringFullScreen(Window window);

		public void windowEnteredFullScreen(Window window);

		public void windowExitingFullScreen(Window window);

		public void windowExitedFullScreen(Window window);

	}

	/**
	 * Each frame has its own tracker, attached in the constructor; the two ResizeTrackable methods
	 * below pass mouse events to it, and when a resize completes it puts back the saved cursor.
	 */
	private final ResizeTracker rt = new ResizeTracker() {

		@Override
		public void resizeCompleted() {
			// Ensure this is out of run-loop
			defer(() -> {
				CGenericFrame.this.restoreCursor();
			});
		}

	};

	/**
	 * The last non-resize cursor set while look-and-feel decoration is active; restoreCursor puts
	 * it back after a decorated resize.
	 */
	private Cursor savedCursor = null;

	/**
	 * Set to true only while ToggleFullScreenAction asks for a toggle, and reset in a finally
	 * block; volatile so other threads read the current value.
	 */
	protected static volatile boolean toggling;

	@Override
	public final void resizeTrackableMousePressed(final MouseEvent e) {
		rt.resizeTrackableMousePressed(e);
	}

	@Override
	public final void resizeTrackableMouseReleased(final MouseEvent e) {
		rt.resizeTrackableMouseReleased(e);
	}

	/**
	 * Calls the superclass directly so that restoring does not go through the override below and
	 * overwrite savedCursor.
	 */
	public final void restoreCursor() {
		super.setCursor(savedCursor);
	}

	@Override
	public final void setCursor(final Cursor cursor) {
		// Remember the cursor to restore after a decorated-window resize
		if (WindowManager.usingLAFDecoration() && !WindowManager.isResizeCursor(cursor)) {
			savedCursor = cursor;
		}
		// Resize cursors are still applied, but they are not saved, so restoreCursor returns to
		// the cursor that was set before the drag.
		super.setCursor(cursor);
	}

	// END of resize-tracking code
	//////////////////////////////////////////////////////////////////////////////////

	private static class ToggleFullScreenAction extends AbstractAction {

		/**
		 * The name doubles as the action-map key that installAction binds the keystroke to.
		 */
		private ToggleFullScreenAction() {
			super("toggle-full-screen");
		}

		@Override
		public final void actionPerformed(final ActionEvent evt) {
			// Works out the frame from the event's source component; sources that are not
			// components, windows that are not CGenericFrames, and any platform other than macOS
			// produce no change.
			Object source = evt.getSource();
			if (source instanceof Component) {
				Window w = SwingUtilities.windowForComponent((Component) source);
				if (w instanceof CGenericFrame) {
					toggling = true;
					try {
						CGenericFrame frame = (CGenericFrame) w;
						if (CUtils.isMac) {
							frame.toggleOSXFullScreen();
						}
					} catch (Exception e) {
						throw e;
					} finally {
						toggling = false;
					}
				}
			}
		}

	}

	private boolean closeOnDisableFullScreen = false;

	private static final String EAWT_PATH = "com.apple.eawt.";

	/**
	 * Acts only on platforms other than macOS and Windows, and only when the current look and feel
	 * can draw decorations. setUndecorated must run before the frame becomes displayable, because
	 * AWT throws otherwise.
	 */
	public static void LAFDecorate(final CGenericFrame frame, final int style) {
		if ((!CUtils.isMac) && (!CUtils.isWindows)) {
			final LookAndFeel f = UIManager.getLookAndFeel();
			if (f.getSupportsWindowDecorations()) {
				frame.setUndecorated(true);
				frame.getRootPane().setWindowDecorationStyle(style);
			}
		}
	}

	protected final void LAFDecorate(final int style) {
		LAFDecorate(this, JRootPane.FRAME);
	}

	/**
	 * Uses reflection so that no compile-time dependency on Apple classes is needed. Passing the
	 * class as the receiver is harmless, since invoke ignores the target for a static method. Any
	 * reflective failure, such as running on a non-Apple JVM, returns false.
	 */
	private static boolean controlOSXFullScreen(final Window window, final boolean enabled) {
		try {
			Class<?> clazz = Class.forName("com.apple.eawt.FullScreenUtilities");
			Class<?>[] parameters = { Window.class, boolean.class };
			Method method = clazz.getMethod("setWindowCanFullScreen", parameters);
			method.invoke(clazz, window, enabled);
			return true;
		} catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException
				| SecurityException e) {
			return false;
		}
	}

	/**
	 * Gets the Application singleton, then asks it to toggle full screen for the window; returns
	 * false if any reflective step fails, and callers here ignore the result.
	 */
	private static boolean toggleOSXFullScreen(final Window window) {
		try {
			Class<?> clazz = Class.forName("com.apple.eawt.Application");
			Class<?>[] parameters = {};
			Method getApplicationMethod = clazz.getMethod("getApplication", parameters);
			Object application = getApplicationMethod.invoke(clazz);
			Method requestToggleMethod = application.getClass().getMethod("requestToggleFullScreen", Window.class);
			requestToggleMethod.invoke(application, window);
			return true;
		} catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException
				| SecurityException e) {
			return false;
		}
	}

	/**
	 * Every callback is a no-op unless prefix is set. Only the private constructor can set it, and
	 * the protected constructor that subclasses use passes false, so they get silent callbacks to
	 * override.
	 */
	protected static class FullScreenAdapter implements CFullScreenListener {

		private final String prefix;

		private FullScreenAdapter(final boolean debug) {
			this.prefix = debug ? (getClass().getSimpleName() + ": ") : null;
		}

		protected FullScreenAdapter() {
			this(false);
		}

		/**
		 * Writes the prefix, the event name and the window's name in quotes to standard error.
		 */
		private void verify(final String s, final Window w) {
			System.err.println(prefix + s + " \"" + w.getName() + "\"");
		}

		@Override
		public void windowEnteringFullScreen(final Window w) {
			if (prefix != null)
				verify("EnteringFullScreen", w);
		}

		@Override
		public void windowEnteredFullScreen(final Window w) {
			if (prefix != null)
				verify("EnteredFullScreen", w);
		}

		@Override
		public void windowExitingFullScreen(final Window w) {
			if (prefix != null)
				verify("ExitingFullScreen", w);
		}

		@Override
		public void windowExitedFullScreen(final Window w) {
			if (prefix != null)
				verify("ExitedFullScreen", w);
		}

	}

	/**
	 * Sits behind a dynamic proxy that implements Apple's FullScreenListener interface. It
	 * dispatches on the method name alone, ignores the arguments, and returns null whatever method
	 * is called.
	 */
	private class FSTarget implements InvocationHandler {

		private final CFullScreenListener listener;

		private FSTarget(final CFullScreenListener listener) {
			this.listener = listener;
		}

		@Override
		public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
			Object result = null;
			final CFullScreenListener d = listener;
			// The enclosing frame is always the window reported, whatever window the event object
			// carries.
			Window w = CGenericFrame.this;
			switch (method.getName()) {
			case "windowEnteringFullScreen":
				d.windowEnteringFullScreen(w);
				break;
			case "windowEnteredFullScreen":
				d.windowEnteredFullScreen(w);
				break;
			case "windowExitingFullScreen":
				d.windowExitingFullScreen(w);
				break;
			case "windowExitedFullScreen":
				d.windowExitedFullScreen(w);
				break;
			}

			return result;
		}

	}

	/**
	 * The proxy is created with the listener interface's own class loader, and then registered on
	 * this frame through the static addFullScreenListenerTo; a null receiver is passed because the
	 * method is static. Returns false if any Apple class or method is missing.
	 */
	private boolean addFullScreenListenerHelper(final CFullScreenListener listener) {
		try {
			Class<?> listenerClazz = Class.forName("com.apple.eawt.FullScreenListener");
			InvocationHandler handler = new FSTarget(listener);
			Proxy proxy = (Proxy) Proxy.newProxyInstance(listenerClazz.getClassLoader(),
					new Class[] { listenerClazz }, handler);

			Class<?>[] parameters = { Window.class, listenerClazz };
			Class<?> utilityClazz = Class.forName("com.apple.eawt.FullScreenUtilities"); 
			Method addListenerMethod = utilityClazz.getMethod("addFullScreenListenerTo", parameters);
			Object dummy = null;	// the target object of a static method
			addListenerMethod.invoke(dummy, this, proxy);
			return true;
		} catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException
				| SecurityException e) {
			return false;
		}
	}

	/**
	 * These wrappers drop the boolean result, so on platforms without the Apple classes they
	 * quietly do nothing.
	 */
	public final void enableOSXFullScreen() {
		controlOSXFullScreen(this, true);
	}

	public final void disableOSXFullScreen() {
		controlOSXFullScreen(this, false);
	}

	public final void toggleOSXFullScreen() {
		toggleOSXFullScreen(this);
	}

	protected final void addFullScreenListener(final CFullScreenListener listener) {
		addFullScreenListenerHelper(listener);
	}

	/**
	 * Run by the Mac full-screen listener when a transition in either direction begins; null means
	 * nothing runs.
	 */
	private Runnable modeChange = null;

	/**
	 * Replaces any earlier runnable; the listener reads this field at the time of each event, so
	 * changes made after construction still take effect.
	 */
	protected void onFullScreenModeChange(final Runnable modeChange) {
		this.modeChange = modeChange;
	}

	private void toggleSwingFullScreen() {
		// Swing full-screen mode is not implemented
	}

	/**
	 * Binds each keystroke to the action's NAME in the root pane's WHEN_IN_FOCUSED_WINDOW input
	 * map, and maps that NAME to the action. These are the root pane's maps, not the map from
	 * getActionMap. A null action is ignored, and an action with the same name replaces the
	 * earlier one.
	 */
	protected final void installAction(final Action action, final KeyStroke... keyStrokes) {
		if (action != null) {
			InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
			ActionMap actionMap = getRootPane().getActionMap();
			Object cmd = action.getValue(Action.NAME);
			for (KeyStroke k : keyStrokes) {
				inputMap.put(k, cmd);
			}
			actionMap.put(cmd, action);
		}
	}

	/**
	 * Runs the steps in order. Overrides of init run here, before the subclass's own field
	 * initializers have run.
	 */
	public CGenericFrame(final String title) {
		super(title);

		setDefaultIconImages(this);

		init();

		// The root pane itself never takes focus
		JRootPane rootPanel = super.getRootPane();
		// Keeps focus traversal going to the child components rather than stopping on the root
		// pane.
		rootPanel.setFocusable(false);

		// Orient the content pane for the default locale
		if (!GUIResources.ignoreComponentOrientation()) {
			Container pane = getContentPane();
			pane.applyComponentOrientation(ComponentOrientation.getOrientation(Locale.getDefault()));
		}

		// These bindings live in the root pane's input map, so they fire whenever any component in
		// this window has focus.
		installAction(TOGGLE_DEBUG_WINDOW, DEBUG_KEYSTROKE_1, DEBUG_KEYSTROKE_2, DEBUG_KEYSTROKE_3);
		installAction(TOGGLE_DEBUG_MIGLAYOUT, DEBUG_LAYOUT_KEYSTROKE);
		installAction(SUBMIT_BUG_ACTION, BUG_REPORT_KEYSTROKE_1, BUG_REPORT_KEYSTROKE_2, BUG_REPORT_KEYSTROKE_3);
		installAction(HelpAction.INSTANCE, HelpAction.KEYSTROKE);

		// Full-screen support is set up only on macOS: the keystroke, permission for the window to
		// go full screen, and a listener that keeps actions and the flag in step.
		if (CUtils.isMac) {
			installAction(TOGGLE_FULLSCREEN_ACTION, TOGGLE_FULLSCREEN_KEYSTROKE);
			enableOSXFullScreen();
			addFullScreenListener(new FullScreenAdapter() {

				// Action names looked up in the frame's own lazily built action map; a missing
				// entry is skipped.
				private final String[] keys = { MINIMIZE_ACTION_NAME, ZOOM_ACTION_NAME };

				@Override
				public void windowEnteredFullScreen(final Window w) {
					// While the frame is full screen, minimize and zoom are disabled. The flag set
					// here is what enableFullScreen and disableFullScreen read.
					if (w instanceof CGenericFrame) {
						boolean newFlagValue = true;
						CGenericFrame f = (CGenericFrame) w;
						ActionMap m = f.getActionMap();
						for (final String key : keys) {
							Action a = m.get(key);
							if (a != null)
								a.setEnabled(false);
						}
						f.setFullScreenFlag(newFlagValue);
					}
				}

				@Override
				public void windowEnteringFullScreen(final Window w) {
					if (modeChange != null)
						modeChange.run();
				}

				@Override
				public void windowExitedFullScreen(final Window w) {
					if (w instanceof CGenericFrame) {
						boolean newFlagValue = false;
						CGenericFrame f = (CGenericFrame) w;
						ActionMap m = f.getActionMap();
						for (final String key : keys) {
							Action a = m.get(key);
							if (a != null)
								a.setEnabled(true);
						}
						f.setFullScreenFlag(newFlagValue);
						// The close-on-disable request is cleared before dispose, so it fires only
						// once, on the first exit after it was set.
						if (f.closeOnDisableFullScreen) {
							f.closeOnDisableFullScreen = false;
							f.dispose();
						}
					}
				}

				@Override
				public void windowExitingFullScreen(final Window w) {
					if (modeChange != null)
						modeChange.run();
				}

			});
		}

		// Attaches the WindowManager's listener only after the window has first opened.
		super.addWindowListener(new WindowManagerAttacher());
		// Lets the tracker see this frame, so the delegated mouse events can be matched to it.
		rt.attach(this);

		// Deferred so that the flag is re-applied through the override after subclass construction
		// has finished. That lets a subclass's isPanoramic turn platform placement off.
		SwingUtilities.invokeLater(() -> {
			initializeLocationByPlatform();
		});
		
		
		// Records the frame only when ALL_TOP_FRAMES exists, that is, when GuiUtils.USE_UICOLORING
		// is set.
		registerFrame(this);
		
	}

	public CGenericFrame() {
		this(null);
	}

	/**
	 * Caps the preferred size at the virtual screen size minus the frame insets, then on macOS
	 * raises it to at least 128x37. For example, 3000x900 on a 1920x1080 screen with a 22-pixel
	 * top inset becomes 1920x900. Because the raise comes second, the minimum wins if the screen
	 * is smaller than it.
	 */
	@Override
	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		Rectangle screenBounds = WindowPositioner.getVirtualScreenBounds(this);
		squash(size, applyInsets(screenBounds.getSize(), getInsets()));
		Dimension control = CUtils.isMac ? new Dimension(128, 37) : null;
		stretch(size, control);
		return size;
	}

	/**
	 * Raises each dimension of target to at least the matching control value, changing target in
	 * place; a null control does nothing.
	 */
	protected static final void stretch(final Dimension target, final Dimension control) {
		if (control != null) {
			target.width = Math.max(target.width, control.width);
			target.height = Math.max(target.height, control.height);
		}
	}

	/**
	 * Lowers each dimension of target to at most the matching control value, in place; a null
	 * control does nothing.
	 */
	protected static final void squash(final Dimension target, final Dimension control) {
		if (control != null) {
			target.width = Math.min(target.width, control.width);
			target.height = Math.min(target.height, control.height);
		}
	}

	/**
	 * Returns a new Dimension, so d is left unchanged. The result can be negative when the insets
	 * exceed the size, and null insets return d itself.
	 */
	protected static final Dimension applyInsets(final Dimension d, final Insets i) {
		return (i == null) ? d
				: new Dimension(d.width - (i.left + i.right), d.height - (i.top + i.bottom));
	}

	/**
	 * Drops the action map, several of whose actions were built with this frame, so that a later
	 * getActionMap call builds a fresh one. The field is set to null before the map is cleared.
	 */
	@Override
	public void dispose() {
		super.dispose();
		if (actionmap != null) {
			ActionMap m = actionmap;
			actionmap = null;
			m.clear();
		}
	}

	/**
	 * Synchronized on the class, and storing weak references, so the list does not keep frames
	 * alive.
	 */
	static synchronized void registerFrame(final CGenericFrame frame) {
		if (ALL_TOP_FRAMES != null) {
			ALL_TOP_FRAMES.add(new WeakReference<CGenericFrame>(frame));
		}
	}

	/**
	 * Applies the same locale-based orientation the constructor gave the first content pane to the
	 * replacement pane.
	 */
	@Override
	public void setContentPane(final Container contentpane) {
		super.setContentPane(contentpane);
		Container pane = getContentPane();

		if (!GUIResources.ignoreComponentOrientation()) {
			pane.applyComponentOrientation(ComponentOrientation.getOrientation(Locale.getDefault()));
		}
	}

	public final void updateMaximizedBounds() {
		updateMaximizedBoundsHelper();
	}

	/**
	 * When the frame is showing on macOS, the x and y are set to Integer.MAX_VALUE, a marker that
	 * setMaximizedBounds replaces with the current position. Panoramic frames get the whole
	 * virtual screen size, and others get their preferred size. When the frame is not yet showing,
	 * a ZoomBoundsTracker is added so the work happens on a later show, move or resize.
	 */
	private void updateMaximizedBoundsHelper() {
		if (isShowing()) {
			if (CUtils.isMac) {
				Rectangle bounds;
				if (isPanorama()) {
					bounds = WindowPositioner.getVirtualScreenBounds();
					bounds.x = bounds.y = Integer.MAX_VALUE;
				} else {
					Dimension size = getPreferredSize();
					bounds = new Rectangle(Integer.MAX_VALUE, Integer.MAX_VALUE, size.width, size.height);
				}
				setMaximizedBounds(bounds);
			}
		} else {
			if (zoomBoundsTracker == null) {
				zoomBoundsTracker = new ZoomBoundsTracker();
				addComponentListener(zoomBoundsTracker);
			}
		}
	}

	/**
	 * On macOS, a MAX_VALUE x or y is replaced in the passed rectangle with the frame's current
	 * coordinate. Whether that marker was present decides whether a ZoomBoundsTracker is kept. For
	 * example, with the frame at (100,50), (MAX,MAX,800,600) becomes (100,50,800,600) and tracking
	 * starts, while an explicit (0,0,800,600) removes the tracker.
	 */
	@Override
	public final void setMaximizedBounds(final Rectangle bounds) {
		if (bounds != null && (CUtils.isMac)) {
			boolean wasPositionTracking = (zoomBoundsTracker != null);
			boolean needsPositionTracking = false;
			if (bounds.x == Integer.MAX_VALUE) {
				needsPositionTracking = true;
				bounds.x = getX();
			}
			if (bounds.y == Integer.MAX_VALUE) {
				needsPositionTracking = true;
				bounds.y = getY();
			}
			if (wasPositionTracking != needsPositionTracking) {
				if (wasPositionTracking) {
					removeComponentListener(zoomBoundsTracker);
					zoomBoundsTracker = null;
				} else {
					zoomBoundsTracker = new ZoomBoundsTracker();
					addComponentListener(zoomBoundsTracker);
				}
			}
		}
		super.setMaximizedBounds(bounds);
	}

	/**
	 * By default this method returns false. Subclasses can override this method to achieve "panoramic windows"
	 * on Mac OS X systems. Subclasses will be sent this message ONLY if run in a Virtual Device environment.
	 * 
	 * @see WindowPositioner#isVirtualDeviceEnvironment()
	 * 
	 * @return a boolean
	 */
	protected boolean isPanoramic() {
		return false;
	}

	/**
	 * Returns a boolean indicating if this window should be treated as a "panoramic window."
	 * 
	 * @return a boolean
	 */
	protected final boolean isPanorama() {
		return CUtils.isMac && WindowPositioner.isVirtualDeviceEnvironment() && isPanoramic();
	}

	@Override
	public final void setLocationByPlatform(final boolean locationByPlatform) {
		// A panoramic window never uses platform placement, whatever the caller passes.
		super.setLocationByPlatform(locationByPlatform && !isPanorama());
	}

	/**
	 * Passes the current flag back through the override above, so it is cleared for a panoramic
	 * window.
	 */
	private void initializeLocationByPlatform() {
		setLocationByPlatform(isLocationByPlatform());
	}
	
	/**
	 * Removes all components and menus from this frame.
	 */
	public void close() {
		// remove components, menus from window
		removeAll(getContentPane());
		// Detaches both the AWT menu bar and the Swing menu bar. The frame itself is not disposed.
		removeMenus();
		setMenuBar((MenuBuilder) null);
	}

	/**
	 * Empties the tree depth-first, always removing child 0 after emptying it, until no children
	 * remain; null is ignored.
	 */
	private void removeAll(final Container c) {
		if (c == null) return;
		while (c.getComponentCount() > 0) {
			Component child = c.getComponent(0);
			if (child instanceof Container) {
				removeAll((Container) child);
			}
			c.remove(0);
		}
	}
	
	private void removeMenus() {
		MenuBar menubar = getMenuBar();
		if (menubar != null) {
			// The AWT menu bar is emptied under the tree lock.
			synchronized (getTreeLock()) {
				while (menubar.getMenuCount() > 0) {
					menubar.remove(0);
				}
			}
		}
		
		JMenuBar jmenubar = getJMenuBar();
		if (jmenubar != null) {
			jmenubar.removeAll();
		}
	}
	
	@Override
	@Deprecated
	public final void show() {
		// Always show on the EDT
		if (!SwingUtilities.isEventDispatchThread())
			SwingUtilities.invokeLater(() -> showImpl());
		else
			showImpl();
	}
	
	@Override
	@Deprecated
	public void hide() {
		// Saves the bounds under getKey only on a real change from visible to hidden, so hiding an
		// already hidden frame writes nothing.
		if (isVisible()) {
			super.hide();
			if (!isVisible()) {
				WindowPositioner.storeWindowBounds(getKey(), this);
			}
		}
	}

	@Override
	public void toFront() {
		super.toFront();
		// A frame that is iconified or otherwise not NORMAL is restored first and then raised
		// again.
		if (getState() != NORMAL) {
			setState(NORMAL);
			super.toFront();
		}
	}

	@Override
	public final void setTitle(final String s) {
		super.setTitle(s);
		WindowManager.titleChanged(this);
	}

	/**
	 * A null builder clears both the AWT and the Swing menu bar. A non-null builder only sets the
	 * Swing bar; the cast picks Frame's MenuBar overload.
	 */
	public final void setMenuBar(final MenuBuilder builder) {
		if (builder != null) {
			setJMenuBar(builder.getJMenuBar());
		} else {
			setMenuBar((MenuBar)null);
			setJMenuBar(null);
		}
	} 

	//////////////////////////////////////////////////////////////////////////////////
	// Ordering/comparison, UID assignment, PrefsSavable support

	public int compareTo(final CGenericFrame frame) {
		// Sorts by order, then by title using StringComparator, then by identity hash, then by the
		// sign of the UID difference, so two distinct frames compare equal only if all of these
		// match. For example, order 2 against order 5 gives -3.
		int diff = compareOrder(frame);
		if (diff == 0) {
			diff = StringComparator.INSTANCE.compare(getTitle(), frame.getTitle());
			if (diff == 0 && !equals(frame)) {
				// Break ties by identity hash, then by UID
				diff = System.identityHashCode(this) - System.identityHashCode(frame);
				if (diff == 0) {
					long UID_delta = UID - frame.UID;
					diff = (UID_delta == 0) ? 0 : ((UID_delta > 0) ? 1 : -1);
				}
			}
		}
		return diff;
	}

	/**
	 * Source of the preferences node name; by default it is the title, so frames with the same
	 * title share saved bounds.
	 */
	public String getFrameIdentifier() {
		return getTitle();
	}

	@Override
	public String getKey() {
		String identifier = getFrameIdentifier();
		if (identifier == null)
			identifier = "<untitled frame>";
		return "windows/" + CUtils.escapePreferenceNode(identifier);
	}

	@Override
	public void save(final Preferences prefs) {
		// For a maximized frame, only the extended state is kept, plus a preferred width or height
		// wherever it differs from the current size, and a timestamp. Other states store the full
		// bounds.
		int state = getExtendedState();
		prefs.putInt("frame_state", state);
		if (state == MAXIMIZED_BOTH) {
			// Store the preferred size where it differs from the actual size
			Dimension size = getPreferredSize();
			if (size.width != getWidth())
				prefs.putInt("width", size.width);
			if (size.height != getHeight())
				prefs.putInt("height", size.height);
			WindowPositioner.storeTimestamp(prefs);
		} else
			// Stores location and per-dimension size
			WindowPositioner.storeWindowBounds(prefs, this);
	}

	@Override
	public boolean init(final Preferences prefs) {
		// The extended state is restored only if the bounds were; a missing frame_state gives 0,
		// which is NORMAL.
		boolean inited = WindowPositioner.initWindowBounds(prefs, this);
		if (inited)
			setExtendedState(prefs.getInt("frame_state", 0));
		return inited;
	}

	/**
	 * Built on first call and cached until dispose. Each action is keyed by its NAME, null actions
	 * are skipped, and the rotation action is stored under an explicit key. This map is separate
	 * from the root pane's map that installAction fills.
	 */
	public ActionMap getActionMap() {
		if (actionmap == null) {
			actionmap = new ActionMap();
			addAction(HelpAction.INSTANCE, actionmap);
			addAction(QUIT_ACTION, actionmap);
			addAction(new CloseWindowAction(this), actionmap);
			addAction(new ToBackAction(this), actionmap);
			addAction(ZoomWindowAction.getZoomAction(this), actionmap);
			addAction(new MinimizeAction(this), actionmap);
			addAction(SUBMIT_BUG_ACTION, actionmap);
			addAction(PREFERENCES_ACTION, actionmap);
			addAction(SubmitScreenshotAction.createInstance(this), actionmap);
			addAction(AllToFrontAction.getInstance(), actionmap);
			addAction(new ServerRemoteAction(this), actionmap);
			addAction(new ServerDetailsAction(this), actionmap);
			addAction(new ServerCommandAction(this), actionmap);
			addAction(TOGGLE_DEBUG_WINDOW, actionmap);
			addAction(SHOW_DEBUG_WINDOW, actionmap);
			addAction(ImportHelperAppsAction.getInstance(), actionmap);
			addAction(ExportHelperAppsAction.getInstance(), actionmap);
			addAction(NoopAction.getInstance(), actionmap);
			actionmap.put("toggle-window-rotation", RotateWindowsAction.ROTATE_WINDOWS_ACTION);
			addDefaultContextualActions(actionmap);
		}
		return actionmap;
	}

	public String toString() {
		// Adds the UID so that frames with equal titles can be told apart in logs.
		return new StringBuilder(super.toString()).append(' ').append(UID).toString();
	}

	protected void init() {
		// Closing from the window decoration does nothing by itself; closing has to be handled
		// elsewhere.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	}

	protected final int compareOrder(final CGenericFrame f) {
		// Plain int difference of the order fields, which default to 0.
		return order - f.order;
	}

	/**
	 * Decides whether showImpl notifies WindowManager and honours setRestack.
	 */
	protected boolean isDocumentWindow() { // default to yes
		return true;
	}

	protected final void superShow() {
		super.show();
	}

	/**
	 * One-shot request, consumed by the next showImpl call on a document window.
	 */
	private boolean restack = false;

	public void setRestack() {
		restack = true;
	}

	/**
	 * The frame is placed only when it goes from hidden to shown. For a restack, focus and raising
	 * are deferred to a later EDT turn, while the flag is cleared at once.
	 */
	protected void showImpl() {
		if (!isVisible())
			WindowPositioner.placeNewWindow(this);

		superShow();

		if (isDocumentWindow()) {
			WindowManager.windowOpening(this);

			if (restack) {
				SwingUtilities.invokeLater(() -> {
					requestFocus();
					toFront();
				});

				restack = false;
			}
		}
	}
	protected void showChildren() { }
	protected void hideChildren() { }

	/**
	 * Synchronized so that concurrent constructions get distinct values. Counting starts at
	 * Integer.MIN_VALUE held in a long, so the first UID is -2147483648.
	 */
	protected static synchronized long nextUID() {
		return nextUID++;
	}

	/**
	 * Assigned from the field initializer, after the JFrame constructor and before the body of
	 * this class's constructor.
	 */
	protected final long UID = nextUID();
	protected int order;

	/**
	 * Null until getActionMap first runs, and null again after dispose.
	 */
	protected ActionMap actionmap;

	/**
	 * Non-null while the maximized bounds follow the frame's position, or while the frame waits to
	 * be shown.
	 */
	private ZoomBoundsTracker zoomBoundsTracker;

	private static long nextUID = Integer.MIN_VALUE;
	/**
	 * Exists only when GuiUtils.USE_UICOLORING is set; otherwise registerFrame records nothing.
	 */
	private static final ArrayList<WeakReference<CGenericFrame>> ALL_TOP_FRAMES = GuiUtils.USE_UICOLORING ? new ArrayList<WeakReference<CGenericFrame>>(10) : null;

	/**
	 * Keys by the action's NAME, so a later action with the same name replaces the earlier one; a
	 * null action is ignored.
	 */
	public static void addAction(final Action action, final ActionMap map) {
		if (action != null)
			map.put(action.getValue(Action.NAME), action);
	}

	/**
	 * Each entry is looked up by name through ContextualAction.getInstance and stored under its
	 * own NAME.
	 */
	public static void addDefaultContextualActions(final ActionMap actionmap) {
		addAction(ContextualAction.getInstance("cut-to-clipboard"), actionmap);
		addAction(ContextualAction.getInstance("copy-to-clipboard"), actionmap);
		addAction(ContextualAction.getInstance("paste-from-clipboard"), actionmap);
		addAction(ContextualAction.getInstance("select-all"), actionmap);
		addAction(ContextualAction.getInstance("clear"), actionmap);
		addAction(ContextualAction.getInstance("Undo"), actionmap);
		addAction(ContextualAction.getInstance("Redo"), actionmap);
		addAction(ContextualAction.getInstance("select-unselected"), actionmap);
	}

	public static void setDefaultIconImages(final Window win) {
		// Does nothing when no icons were loaded, as on macOS, where ICON_IMAGES is null.
		if (ICON_IMAGES != null && ICON_IMAGES.size() > 0)
			win.setIconImages(ICON_IMAGES);
	}

	protected static final class ToggleDebugMigLayoutAction extends AbstractAction {

		protected ToggleDebugMigLayoutAction() {
			super("toggle-debug-miglayout");
		}

		@Override
		public final void actionPerformed(final ActionEvent e) {
			// Sets MigLayout's global debug-painting interval to 1000 milliseconds.
			LayoutUtil.setGlobalDebugMillis(1000);
		}

	}

	protected static final class ShowDebugAction extends AbstractAction {

		protected ShowDebugAction() {
			super("show-client-log");
		}

		@Override
		public final void actionPerformed(final ActionEvent e) {
			// Asks CDebug to become visible.
			CDebug.setVisible(true);
		}

	}

	private class WindowManagerAttacher extends WindowAdapter {

		@Override
		public void windowOpened(final WindowEvent e) {
			Window w = CGenericFrame.this;
			// Removes itself so that the WindowManager listener is added only once per frame.
			w.removeWindowListener(this);
			SwingUtilities.invokeLater(() -> {
				w.addWindowListener(WindowManager.getInstance());
			});
		}
	}

	/**
	 * Recomputes maximized bounds after every resize, move or show, so that bounds given as
	 * "current position" follow the frame.
	 */
	protected static class ZoomBoundsTracker extends ComponentAdapter {

		@Override
		public void componentResized(final ComponentEvent e) {
			changeZoomBounds(e.getComponent());
		}

		@Override
		public void componentMoved(final ComponentEvent e) {
			changeZoomBounds(e.getComponent());
		}

		@Override
		public void componentShown(final ComponentEvent e) {
			changeZoomBounds(e.getComponent());
		}

		/**
		 * Finds the enclosing window of the component; only a CGenericFrame has its bounds
		 * updated.
		 */
		private static void changeZoomBounds(final Component c) {
			Window win;

			if (c instanceof Window)
				win = (Window) c;
			else if (c != null)
				win = SwingUtilities.windowForComponent(c);
			else
				win = null;

			if (win instanceof CGenericFrame) {
				CGenericFrame frame = (CGenericFrame) win;
				frame.updateMaximizedBounds();
			}
		}

	}

	/**
	 * Sets the wait cursor at once and returns a restorer that puts back the original cursor on
	 * its expected-th run. With expected 3, the first two runs only count down to 1, and the third
	 * restores the cursor. Further runs go negative and restore nothing. The component is held
	 * weakly. A count of zero or less, or a null component, returns a no-op and leaves the cursor
	 * alone.
	 */
	public static Runnable waitOnComponent(final Component component, final int expected, final boolean debug) {
		Runnable result;
		if (expected > 0 && component != null) {
			final Cursor originalCursor = component.getCursor();
			component.setCursor(DEFAULT_WAIT_CURSOR);
			result = new Runnable() {

				private int count = expected;
				private final Reference<Component> reference = new WeakReference<Component>(component);

				@Override
				public void run() {
					if (--count == 0) {
						final Component target;
						if ((target = reference.get()) != null) {
							reference.clear();
							if (debug) {
								final Class<? extends Component> clazz = target.getClass();
								final String className = clazz.getSimpleName();
								final String name = target.getName();
								System.err.println("Restoring cursor on " + className + (name != null ? (": \"" + name + "\"") : ""));
							}
							target.setCursor(originalCursor);
						} else if (debug) {
							System.err.println("Target component for cursor restoration has been disposed");
						}
					} else if (debug) {
						if(count > 0) {
							System.err.println("Decremented cursor restorer from " + (count + 1) + " to " + count);
						} else {
							System.err.println("Cursor restorer underflowed");
						}
					}
				}
			};
		} else {
			result = () -> {};
		}
		return result;
	}

	/**
	 * Same as the three-argument form, without debug output.
	 */
	public static Runnable waitOnComponent(final Component c, final int count) {
		return waitOnComponent(c, count, false);
	}

	/**
	 * Restores the cursor after a single run.
	 */
	public static Runnable waitOnComponent(final Component c) {
		return waitOnComponent(c, 1);
	}

	static {
		// A single listener serves every window in the process and receives only mouse events.
		Toolkit.getDefaultToolkit().addAWTEventListener(new LAFResizeFixupListener(), AWTEvent.MOUSE_EVENT_MASK);
		toggling = false;

		List<Image> imgList = null;

		// Icons are loaded only off macOS; any Throwable during loading leaves ICON_IMAGES null.
		if (!CUtils.isMac) {
			try {
				imgList = new ArrayList<Image>(3);
				imgList.add(Toolkit.getDefaultToolkit()
						.createImage(CGenericFrame.class.getResource("/com/dalteren/resource/icon_16x16.png")));
				imgList.add(Toolkit.getDefaultToolkit()
						.createImage(CGenericFrame.class.getResource("/com/dalteren/resource/icon_32x32.png")));
				imgList.add(Toolkit.getDefaultToolkit()
						.createImage(CGenericFrame.class.getResource("/com/dalteren/resource/icon_64x64.png")));
			} catch (Throwable t) {
				imgList = null;
			}
		}
		ICON_IMAGES = imgList;
	}

	// FullScreenable implementation

	private boolean inFullScreenFlag = false;

	/**
	 * Called only by the Mac full-screen listener, so the flag follows transitions the system
	 * reports rather than requests.
	 */
	private void setFullScreenFlag(final boolean flag) {
		inFullScreenFlag = flag;
	}

	@Override
	public final void enableFullScreen() {
		// Requests a toggle only if the flag says the frame is not yet full screen. The flag
		// itself changes later, when the entered callback arrives.
		if (CUtils.isMac && !inFullScreenFlag) {
			toggleOSXFullScreen();
		}
	}

	@Override
	public final void disableFullScreen() {
		if (CUtils.isMac && inFullScreenFlag) {
			toggleOSXFullScreen();
		}
	}

	@Override
	public final boolean isEnabledFullScreen() {
		return CUtils.isMac && inFullScreenFlag;
	}

	@Override
	public final boolean hasCloseOnDisableFlag() {
		// True only on macOS; the setter and getter below throw IllegalStateException on other
		// platforms.
		return CUtils.isMac;
	}

	@Override
	public final void setCloseOnDisable(final boolean isCloseOnDisable) {
		if (!hasCloseOnDisableFlag())
			throw new IllegalStateException("Access to unimplemented flag");
		// Read when full screen has been exited: if set, it is cleared and the frame is disposed.
		closeOnDisableFullScreen = isCloseOnDisable;
	}

	@Override
	public final boolean isCloseOnDisable() {
		if (!hasCloseOnDisableFlag())
			throw new IllegalStateException("Access to unimplemented flag");
		return closeOnDisableFullScreen;
	}

}
