/*
 * Tracks the application's top-level windows for window menus, the active frame, child-window
 * hiding, quitting and modal dialogs. A single instance hears the focus manager's activeWindow
 * changes and, once added to a window, that window's events. Opened windows get a ToFrontAction
 * that is inserted into every registered window menu; closing windows trigger checkQuit, which
 * quits when no tracked window, unlisted window or Chooser frame is still visible. setActiveFrame
 * records currentFrame, unless a temporarily "sensitive" window blocks the switch, and hides or
 * shows child windows on the event thread. Helpers also build file dialogs, forward modal
 * runnables to ModalWindowQueue, and on the Mac report changes in a frame's modal children.
 */
package com.dalteren.gui.swing;

import com.dalteren.CDebug;
import com.dalteren.CGenericApp;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericWindowMenu;
import com.dalteren.gui.swing.action.ToBackAction;
import com.dalteren.gui.swing.action.ToFrontAction;
import com.dalteren.gui.swing.action.ToggleAction;
import com.dalteren.intermapper.Chooser;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.IllegalComponentStateException;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The focus listener is registered in the constructor, but the WindowListener side only works once
 * callers add the instance to a window; windowClosed detaches it again.
 */
public final class WindowManager implements WindowListener, PropertyChangeListener {
	/**
	 * Toggle whose state mirrors isHidingChildWindows; performing it passes the new state to
	 * setHideInactiveChildWindows.
	 */
	public static final ToggleHideInactiveChildrenAction HIDE_INACTIVE_CHILDREN_ACTION;
	public static final String HIDE_CHILDREN_PREF_KEY = "windows/hide_children";

	protected static final WindowManager instance;
	/**
	 * Window to menu action for listed windows; weak keys let closed windows be collected, and
	 * checkQuit, fillMenu and titleChanged read it.
	 */
	protected static final WeakHashMap<Window, Action> actions;
	/**
	 * Weak references to windows registered without a menu entry; checkQuit still counts them as
	 * open while they are visible.
	 */
	protected static final List<? super Reference<Window>> unlistedWindows;
	/**
	 * Window menus that receive every action added after the menu was filled.
	 */
	protected static final List<GenericWindowMenu> menus;

	/**
	 * When true, only the children of currentFrame stay shown; changed through
	 * setHideInactiveChildWindows.
	 */
	private static boolean HIDE_INACTIVE_CHILDREN;
	/**
	 * Optional ordering for compare; while null every pair compares as equal.
	 */
	private static Comparator<Window> windowCompare;

	static {
		actions = new WeakHashMap<>(4);
		unlistedWindows = new LinkedList<>();
		menus = new ArrayList<>(4);
		// Creating the instance here registers the focus-manager listener as soon as the class is
		// loaded.
		instance = new WindowManager();
		HIDE_INACTIVE_CHILDREN_ACTION = new ToggleHideInactiveChildrenAction();
		HIDE_INACTIVE_CHILDREN = true;
		windowCompare = null;
	}

	/**
	 * Last CGenericFrame accepted by setActiveFrame; cleared when that window closes and used as a
	 * fallback by getActiveWindow.
	 */
	private static CGenericFrame currentFrame = null;

	private WindowManager() {
		String propertyName = "activeWindow";
		// Only activeWindow changes reach propertyChange; the new value is the newly active
		// window, or null when none is active.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(propertyName, this);
	}

	/**
	 * Sensitive window to its "front" flag; the TRUE/FALSE value drives the inhibit rule in
	 * setActiveFrame, and an entry lives until removeSensitiveWindow runs.
	 */
	private static final Map<Window, Boolean> sensitiveWindows;

	static {
		sensitiveWindows = new HashMap<>();
	}

	/**
	 * A second call for a window that is already sensitive returns at once, so it neither changes
	 * the flag nor restarts the timer; a null window is rejected before anything is recorded.
	 */
	public static void addSensitiveWindow(final Window w, final boolean front) {
		if (w == null) {
			throw new IllegalArgumentException("Cannot enable sensitivity for null window");
		}

		if (isSensitiveWindow(w)) {
			return;
		}

		sensitiveWindows.put(w, front);

		// Each call starts its own thread, which sleeps MAX_DELAY * 1000 = 20000 ms and then ends
		// the sensitivity; an interrupt only cuts the sleep short.
		final Thread enabler = new Thread(new Runnable() {
			public static final int MAX_DELAY = 20;

			@Override
			public void run() {
				try {
					Thread.sleep(MAX_DELAY * 1000);
				} catch (final InterruptedException ix) {
					// ignore
				}
				removeSensitiveWindow(w);
			}
		});
		enabler.start();
	}

	public static void addSensitiveWindow(final Window w) {
		addSensitiveWindow(w, false);
	}

	/**
	 * Synchronized on the singleton so that the timer thread and direct callers remove entries one
	 * at a time.
	 */
	private synchronized void removeSensitiveWindowHelper(final Window w) {
		if (w == null) {
			throw new IllegalArgumentException("Cannot revoke sensitivity for null window");
		}

		Boolean b;
		// remove returns null once the entry is already gone, so a timer firing after an earlier
		// removal does nothing; only a Frame added with front=false is offered for activation
		// again, and setActiveFrame still applies its own checks.
		if (((b = sensitiveWindows.remove(w)) != null) && (w instanceof Frame) && (b.booleanValue() == false)) {
			setActiveFrame((Frame) w, "resumption of management");
		}
	}

	public static void removeSensitiveWindow(final Window w) {
		getInstance().removeSensitiveWindowHelper(w);
	}

	private static boolean isSensitiveWindow(final Window w) {
		return (getSensitiveWindow(w) != null);
	}

	private static Boolean getSensitiveWindow(final Window w) {
		return sensitiveWindows.get(w);
	}

	public static final boolean usingLAFDecoration() {
		return JFrame.isDefaultLookAndFeelDecorated() || JDialog.isDefaultLookAndFeelDecorated();
	}

	public static final boolean isResizeCursor(final Cursor cursor) {
		// Matches on the cursor's name, case-insensitively, so any name containing "resize" in any
		// case counts; a null cursor gives false.
		return ((cursor != null) && (cursor.getName().toLowerCase().contains("resize")));
	}

	public static void setComparator(final Comparator<Window> comp) {
		WindowManager.windowCompare = comp;
	}

	/**
	 * Delegates to the comparator set by setComparator, or returns 0 while none is set.
	 */
	public static int compare(final Window win1, final Window win2) {
		int cmp;
		if (WindowManager.windowCompare != null) {
			cmp = WindowManager.windowCompare.compare(win1, win2);
		} else {
			cmp = 0;
		}
		return cmp;
	}

	/**
	 * A frame can only lose its decorations before it is displayable, so this happens only when
	 * neither the frame nor comp is displayable yet and alpha is below 1; for example 0.9 on a new
	 * frame removes them, while 1.0 keeps them. Any exception is logged, tagged with
	 * className.method, and swallowed: it goes to CDebug.out when debugging is enabled for that
	 * class at level 0, otherwise to CDebug.info.
	 */
	public static void setWindowAlpha(final JFrame frame, final JComponent comp, final float alphaVal, final String className, final String method) {
		try {
			if ((!frame.isDisplayable()) && (!comp.isDisplayable()) && (!frame.isUndecorated()) && (alphaVal < 1.0f)) {
				frame.setUndecorated(true);
			}
			// The alpha is stored as the "Window.alpha" client property on comp, not on the frame.
			comp.putClientProperty("Window.alpha", alphaVal);
		} catch (final IllegalComponentStateException icex) {
			if (CDebug.isEnabledFor(className, 0)) {
				CDebug.out("\n\tGot IllegalComponentStateException in " + className + "." + method + " [IGNORED]: " + icex.getMessage());
			} else {
				CDebug.info("\n\tGot IllegalComponentStateException in " + className + "." + method + " [IGNORED]: " + icex.getMessage());
			}
		} catch (final Exception ex) {
			if (CDebug.isEnabledFor(className, 0)) {
				CDebug.out("\n\tGot Exception in " + className + "." + method + " [IGNORED]: " + ex.getMessage());
			} else {
				CDebug.info("\n\tGot Exception in " + className + "." + method + " [IGNORED]: " + ex.getMessage());
			}
		}
	}

	/**
	 * Same steps as setWindowAlpha, applied to a dialog.
	 */
	public static void setDialogAlpha(final JDialog dialog, final JComponent comp, final float alphaVal, final String className, final String method) {
		try {
			if ((!dialog.isDisplayable()) && (!comp.isDisplayable()) && (!dialog.isUndecorated()) && (alphaVal < 1.0f)) {
				dialog.setUndecorated(true);
			}
			comp.putClientProperty("Window.alpha", alphaVal);
		} catch (final IllegalComponentStateException icex) {
			if (CDebug.isEnabledFor(className, 0)) {
				CDebug.out("\n\tGot IllegalComponentStateException in " + className + "." + method + " [IGNORED]: " + icex.getMessage());
			} else {
				CDebug.info("\n\tGot IllegalComponentStateException in " + className + "." + method + " [IGNORED]: " + icex.getMessage());
			}
		} catch (final Exception ex) {
			if (CDebug.isEnabledFor(className, 0)) {
				CDebug.out("\n\tGot Exception in " + className + "." + method + " [IGNORED]: " + ex.getMessage());
			} else {
				CDebug.info("\n\tGot Exception in " + className + "." + method + " [IGNORED]: " + ex.getMessage());
			}
		}
	}

	/**
	 * Tries in order: comp itself when it is a Frame or Dialog, the focus manager's active window,
	 * the frame holding comp, currentFrame, and finally JOptionPane's root frame.
	 */
	public static Window getActiveWindow(final Component comp) {
		Window win = null;
		if ((comp instanceof Frame) || (comp instanceof Dialog)) {
			win = (Window) comp;
		} else {
			win = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		}

		// Follows owners past Popup windows, so a popup is never returned, only its first
		// non-Popup owner or null.
		while (win instanceof Popup) {
			win = win.getOwner();
		}

		if (win == null) {
			if (comp != null) {
				win = JOptionPane.getFrameForComponent(comp);
			}
			if (win == null) {
				win = WindowManager.currentFrame;
				if (win == null) {
					win = JOptionPane.getRootFrame();
				}
			}
		}

		return win;
	}

	/**
	 * A non-Frame window such as a dialog resolves to its frame through getFrameForComponent.
	 */
	public static Frame getActiveFrame(final Component comp) {
		final Window win = getActiveWindow(comp);
		Frame f;
		if (win instanceof Frame) {
			f = (Frame) win;
		} else if (win != null) {
			f = JOptionPane.getFrameForComponent(win);
		} else {
			f = null;
		}
		return f;
	}

	/**
	 * True on every platform other than the Mac and Windows.
	 */
	public static final boolean PREFER_METAL = !CUtils.isMac && !CUtils.isWindows;

	/**
	 * Each overload returns an IMFileDialog when CLASSIC is set, otherwise an IMFileChooserDialog,
	 * passing the same arguments.
	 */
	public static class FileDialogFactory {
		/**
		 * Read once when the class loads; true only on the Mac or Windows when the system property
		 * equals "true", ignoring case.
		 */
		private static final boolean CLASSIC = (CUtils.isMac || CUtils.isWindows) && "true".equalsIgnoreCase(System.getProperty("com.dalteren.intermapper.useFileDialog", "false"));

		// helper methods -- determine which style of dialog we get
		public static IMJFileDialog getDialog(final Dialog parent, final String title, final int mode) {
			return (FileDialogFactory.CLASSIC ? new IMFileDialog(parent, title, mode) : new IMFileChooserDialog(parent, title, mode));
		}

		public static IMJFileDialog getDialog(final Dialog parent, final String title) {
			return (FileDialogFactory.CLASSIC ? new IMFileDialog(parent, title) : new IMFileChooserDialog(parent, title));
		}

		public static IMJFileDialog getDialog(final Dialog parent) {
			return (FileDialogFactory.CLASSIC ? new IMFileDialog(parent) : new IMFileChooserDialog(parent));
		}

		public static IMJFileDialog getDialog(final Frame parent, final String title, final int mode) {
			return (FileDialogFactory.CLASSIC ? new IMFileDialog(parent, title, mode) : new IMFileChooserDialog(parent, title, mode));
		}

		public static IMJFileDialog getDialog(final Frame parent, final String title) {
			return (FileDialogFactory.CLASSIC ? new IMFileDialog(parent, title) : new IMFileChooserDialog(parent, title));
		}

		public static IMJFileDialog getDialog(final Frame parent) {
			return (FileDialogFactory.CLASSIC ? new IMFileDialog(parent) : new IMFileChooserDialog(parent));
		}
	}

	public static IMJFileDialog getFileDialog() {
		return getFileDialog(null);
	}

	/**
	 * Waits on a new thread so the event thread is not blocked, then posts the runnable to it; an
	 * interrupt during the wait drops the runnable.
	 */
	private static void runAfterOnEDT(final long milliseconds, final Runnable runnable) {
		final Thread t = new Thread(() -> {
			try {
				Thread.sleep(milliseconds);
			} catch (final InterruptedException ie) {
				return;
			}
			SwingUtilities.invokeLater(runnable);
		});
		t.start();
	}

	/**
	 * Owner lookup: c itself if it is a Window, otherwise the window holding c, then
	 * getActiveWindow(c), then the nearest Dialog or Frame up the parent chain, with the root
	 * frame as last resort; every dialog returned is document-modal and is disposed once hidden.
	 */
	public static IMJFileDialog getFileDialog(final Component c) {
		Window w = null;
		if (c instanceof Window) {
			w = (Window) c;
		} else if (c != null) {
			w = SwingUtilities.windowForComponent(c);
		}

		if (w == null) {
			w = getActiveWindow(c);
		}

		IMJFileDialog fileDialog = null;
		if (w != null) {
			// Find the nearest Dialog or Frame to own the file dialog
			Container parent = w;
			// If no Dialog or Frame is found, fileDialog stays null and the root frame becomes the
			// owner below.
			while ((parent != null) && !(parent instanceof Dialog) && !(parent instanceof Frame)) {
				parent = parent.getParent();
			}

			if (parent instanceof Dialog) {
				fileDialog = FileDialogFactory.getDialog((Dialog) parent);
			} else if (parent instanceof Frame) {
				fileDialog = FileDialogFactory.getDialog((Frame) parent);
			}
		}

		if (fileDialog == null) {
			fileDialog = FileDialogFactory.getDialog(JOptionPane.getRootFrame());
		}
		fileDialog.setModality(CGenericDialog.DOCUMENT_MODAL);
		fileDialog.getComponent().addComponentListener(new WindowDisposer());
		// The listener is attached only when the returned object is itself an AWT Dialog, and it
		// acts only for a FileDialog window.
		if (fileDialog instanceof Dialog) {
			((Window) fileDialog).addWindowListener(new WindowAdapter() {
				@Override
				public final void windowOpened(final WindowEvent event) {
					final Window f = event.getWindow();
					if (f instanceof FileDialog) {
						final long delay = 200; // short pause before adjusting the stacking order
						final Component p = f.getParent();
						// On SUSE with a dialog parent, the parent is sent to the back;
						// otherwise the file dialog is brought to the front.
						final boolean back = (p instanceof Dialog) && CUtils.isSUSE;
						// For example, on SUSE with a dialog owner the owner is sent back 200 ms
						// after opening; in every other case the file dialog itself is brought to
						// the front.
						final Dialog d = (Dialog) (back ? p : f);
						runAfterOnEDT(200, () -> {
							if (back) {
								d.toBack();
							} else {
								d.toFront();
							}
						});
					}
				}
			});
		}
		return fileDialog;
	}

	public static WindowManager getInstance() {
		return instance;
	}

	public static void addWindow(final Window win, final Action a) {
		addWindow(win, a, true);
	}

	/**
	 * With addToMenu the action is stored and inserted into every registered menu; without it only
	 * a weak reference is kept, so titleChanged and windowClosed find no action for that window.
	 */
	public static void addWindow(final Window win, final Action a, final boolean addToMenu) {
		if (addToMenu) {
			actions.put(win, a);
			for (int i = 0; i < menus.size(); i++) {
				menus.get(i).insert(a);
			}
		} else {
			unlistedWindows.add(new WeakReference<Window>(win));
		}
	}

	@Override
	public void windowOpened(final WindowEvent e) {
		final Window window = e.getWindow();
		WindowManager.windowOpening(window);
	}

	/**
	 * Turns off auto focus so that showing the window does not take focus, and reuses the window's
	 * existing ToFrontAction before creating a new one.
	 */
	public static void windowOpening(final Window win) {
		boolean autoRequestFocusSetting = false;
		win.setAutoRequestFocus(false);
		ToFrontAction action = (ToFrontAction) actions.get(win);
		if (action == null) {
			action = new ToFrontAction(win, true);
		}
		WindowManager.addWindow(win, action);
	}

	/**
	 * Enables auto focus just long enough for toFront to also focus the window, then restores
	 * false if it was false before.
	 */
	public static void toFrontAndFocus(final Window window) {
		final boolean wasAuto = window.isAutoRequestFocus();
		window.setAutoRequestFocus(true);
		window.toFront();
		if (!wasAuto) {
			window.setAutoRequestFocus(wasAuto);
		}
	}

	/**
	 * Hides the window, forgets it as the current frame, then lets checkQuit decide whether
	 * anything is left open.
	 */
	@Override
	public void windowClosing(final WindowEvent e) {
		final Window win = e.getWindow();
		WindowManager.windowClosing(win);
		if (win == WindowManager.currentFrame) {
			WindowManager.currentFrame = null;
		}
		checkQuit();
	}

	/**
	 * A full-screen window first leaves full screen; when it has a close-on-disable flag, the
	 * close is handed to the full-screen exit, so the window is left visible here and only
	 * currentFrame is cleared.
	 */
	private static void windowClosing(final Window win) {
		if (win instanceof FullScreenable) {
			final FullScreenable f = (FullScreenable) win;
			if (f.isEnabledFullScreen()) {
				final boolean defer = f.hasCloseOnDisableFlag();
				if (defer) {
					f.setCloseOnDisable(true);
				}
				f.disableFullScreen();
				if (defer) {
					if (win == WindowManager.currentFrame) {
						WindowManager.currentFrame = null;
					}
					return;
				}
			}
		}
		if (win.isVisible()) {
			win.setVisible(false);
		}
	}

	/**
	 * Detaches the manager, then removes and disposes the window's menu action before checking for
	 * quit.
	 */
	@Override
	public void windowClosed(final WindowEvent e) {
		final Window win = e.getWindow();
		win.removeWindowListener(this);
		final ToFrontAction action = (ToFrontAction) actions.remove(win);
		if (action != null) {
			action.dispose();
		}
		checkQuit();
	}

	/**
	 * The app stays alive while any enabled ToFrontAction's window, any unlisted window or the
	 * Chooser frame is visible; the first visible window found also gets checkOpenWindows. With
	 * none visible, it calls doQuit on the app, or System.exit(0) when there is no app.
	 */
	private static void checkQuit() {
		if (!actions.isEmpty()) {
			// The values are copied to an array first, so the loop runs over a fixed snapshot of
			// the map.
			Action[] actionsList = new Action[actions.size()];
			actionsList = actions.values().toArray(actionsList);
			for (final Action element : actionsList) {
				final Action action = element;
				if (action.isEnabled() && (action instanceof ToFrontAction)) {
					final Window win = ((ToFrontAction) action).getWindow();
					if ((win != null) && win.isVisible()) {
						checkOpenWindows(win);
						return;
					}
				}
			}
		}
		if (!unlistedWindows.isEmpty()) {
			Reference<Window>[] windows = new Reference[unlistedWindows.size()];
			windows = unlistedWindows.toArray(windows);
			for (final Reference<Window> winRef : windows) {
				final Window win = winRef.get();
				if ((win != null) && (win.isVisible())) {
					checkOpenWindows(win);
					return;
				}
			}
		}
		final Frame f = Chooser.getInstanceNonBlocking();
		if ((f == null) || (!f.isVisible())) {
			final CGenericApp app = CGenericApp.getApp();
			if (app != null) {
				app.doQuit();
			} else {
				System.exit(0);
			}
		}
	}

	/**
	 * Renames the window's menu entry to its current title; unlisted windows have no entry and are
	 * ignored.
	 */
	public static void titleChanged(final Window win) {
		final ToFrontAction action = (ToFrontAction) actions.get(win);
		if (action != null) {
			action.putValue(Action.NAME, getTitle(win));
		}
	}

	@Override
	public void windowIconified(final WindowEvent e) {
	}

	@Override
	public void windowDeiconified(final WindowEvent e) {
	}

	/**
	 * Only frames take part; besides becoming the current frame, on the Mac the frame's ToBack
	 * action is updated.
	 */
	@Override
	public void windowActivated(final WindowEvent e) {
		final Window win = e.getWindow();
		if (win instanceof Frame) {
			setActiveFrame((Frame) win, "window activation");
			checkOpenWindows(win);
		}
	}

	@Override
	public void windowDeactivated(final WindowEvent e) {
	}

	/**
	 * Maps the newly active window to its frame; a dialog resolves to its owning frame.
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent e) {
		final Object o = e.getNewValue();
		final Component win = (o instanceof Component) ? (Component) o : null;
		Frame f;
		if (win == null) {
			f = null;
		} else if (win instanceof Frame) {
			f = (Frame) win;
		} else {
			f = JOptionPane.getFrameForComponent(win);
		}
		setActiveFrame(f, "property change");
	}

	/**
	 * A switch is blocked when the requested frame was made sensitive with front=false, or when
	 * the current frame is sensitive with front=true and the requested one is not. Example:
	 * current frame added with front=true, request for an unmarked frame gives inhibit. An
	 * accepted frame must be an active, showing CGenericFrame.
	 */
	private void setActiveFrame(final Frame f, final String from) {
		if (f == null) {
			if ((from == null) || (!from.equals("property change"))) {
				try {
					throw new IllegalArgumentException("setActiveFrame(null, \"" + from + "\")");
				} catch (final Exception ex) {
					// ignore
				}
			}
		} else {
			final Boolean requestedSensitive = getSensitiveWindow(f);
			final Boolean currentSensitive = getSensitiveWindow(currentFrame);
			final boolean inhibit = ((requestedSensitive == Boolean.FALSE) ||
					((currentSensitive == Boolean.TRUE) && (requestedSensitive != Boolean.TRUE)));
			if (!inhibit && (f instanceof CGenericFrame) && f.isActive() && f.isShowing()) {
				final CGenericFrame oldFrame = (HIDE_INACTIVE_CHILDREN ? WindowManager.currentFrame : null);
				WindowManager.currentFrame = (CGenericFrame) f;
				if (HIDE_INACTIVE_CHILDREN && ((oldFrame != null) || (WindowManager.currentFrame != null))) {
					// Runs later on the event thread, so the hide/show choice is made after
					// activation has settled.
					SwingUtilities.invokeLater(new ShowChildWindowsOnActivation(oldFrame, WindowManager.currentFrame));
				}
			}
		}
	}

	public static void menuRemoved(final GenericMenu m) {
		menus.remove(m);
	}

	/**
	 * Inserts every enabled action, then registers the menu so that later addWindow calls reach
	 * it; the contains check keeps a menu from being registered twice.
	 */
	public static void fillMenu(final GenericWindowMenu menu) {
		if (!actions.isEmpty()) {
			Action[] actionsList = new Action[actions.size()];
			actionsList = actions.values().toArray(actionsList);
			for (final Action element : actionsList) {
				final Action action = element;
				if (action.isEnabled()) {
					menu.insert(action);
				}
			}
		}
		if (!menus.contains(menu)) {
			menus.add(menu);
		}
	}

	/**
	 * Windows that are neither Frame nor Dialog get the localized "title" text, defaulting to
	 * "Untitled".
	 */
	public static String getTitle(final Window win) {
		if (win instanceof Frame) {
			return ((Frame) win).getTitle();
		} else if (win instanceof Dialog) {
			return ((Dialog) win).getTitle();
		}
		return GUIResources.getText("title", "Untitled");
	}

	/**
	 * Mac only: ToBack is disabled when win is the single visible window.
	 */
	private static void checkOpenWindows(final Window win) {
		if (CUtils.isMac) {
			final Action a = ToBackAction.getAction(win);
			if (a != null) {
				a.setEnabled(!isOnlyOpenWindow(win));
			}
		}
	}

	/**
	 * The continuation runs in a finally block, so it runs even if the dialog runnable throws; the
	 * exception still propagates after it.
	 */
	private static class Chained implements Runnable {
		private final Runnable dialog;
		private final Runnable continuation;

		private Chained(final Runnable dialog, final Runnable continuation) {
			this.dialog = dialog;
			this.continuation = continuation;
		}

		@Override
		public void run() {
			try {
				dialog.run();
			} finally {
				continuation.run();
			}
		}
	}

	// queues the dialog runnable; r, if given, runs after it completes
	public static boolean showModalDialogLater(final Runnable run, final Runnable r) {
		return ModalWindowQueue.showLater(((r == null) ? run : new Chained(run, r)));
	}

	public static boolean showModalDialogLater(final Runnable run) {
		return ModalWindowQueue.showLater(run);
	}

	public static void showModalDialogAndWait(final Runnable run) {
		ModalWindowQueue.showAndWait(run);
	}

	public static void clearModalDialogs() {
		ModalWindowQueue.clear();
	}

	public static boolean isQueuedModalDialogShowing() {
		return ModalWindowQueue.isRunning();
	}

	public static boolean isHidingChildWindows() {
		return HIDE_INACTIVE_CHILDREN;
	}

	/**
	 * Does nothing when the value is unchanged. Otherwise it syncs the toggle, then hides the
	 * children of every CGenericFrame except currentFrame, or shows all of them when hiding is
	 * off, and stores the choice in the "/com/dalteren" preferences node.
	 */
	public static void setHideInactiveChildWindows(final boolean b) {
		if (b != HIDE_INACTIVE_CHILDREN) {
			HIDE_INACTIVE_CHILDREN = b;
			WindowManager.HIDE_INACTIVE_CHILDREN_ACTION.setSelected(WindowManager.HIDE_INACTIVE_CHILDREN_ACTION.getState());

			final Frame[] frames = Frame.getFrames();
			if (frames != null) {
				final int numFrames = frames.length;
				for (int i = 0; i < numFrames; i++) {
					final Frame f = frames[i];
					if (f instanceof CGenericFrame) {
						if (HIDE_INACTIVE_CHILDREN && (f != WindowManager.currentFrame)) {
							((CGenericFrame) f).hideChildren();
						} else {
							((CGenericFrame) f).showChildren();
						}
					}
				}
			}

			final Preferences prefs = Preferences.userRoot().node("/com/dalteren");
			prefs.putBoolean(HIDE_CHILDREN_PREF_KEY, HIDE_INACTIVE_CHILDREN);
		}
	}

	/**
	 * Reads a per-window flag from the "hiddenwindows" node; a null key or a missing entry gives
	 * false.
	 */
	public static boolean isUserSuppressed(final String windowKey) {
		boolean suppressed;
		if (windowKey != null) {
			final Preferences prefs = Preferences.userRoot().node("/com/dalteren/hiddenwindows");
			suppressed = prefs.getBoolean(windowKey, false);
		} else {
			suppressed = false;
		}
		return suppressed;
	}

	public static void setUserSuppressed(final String windowKey, final boolean suppress) {
		if (windowKey != null) {
			final Preferences prefs = Preferences.userRoot().node("/com/dalteren/hiddenwindows");
			prefs.putBoolean(windowKey, suppress);
		}
	}

	/**
	 * Removes every per-window flag; a backing-store failure is only logged.
	 */
	public static void clearUserSuppressedWindows() {
		final Preferences prefs = Preferences.userRoot().node("/com/dalteren/hiddenwindows");
		try {
			prefs.clear();
		} catch (final BackingStoreException ex) {
			CDebug.warn("WindowManager", "Cannot clear 'hiddenwindows' preference.", ex);
		}
	}

	/**
	 * True only if every frame is hidden or is win itself and owns no other visible window at any
	 * depth; the loop stops at the first other visible window. Example: win is a dialog of a
	 * visible frame F, so F fails the test and the result is false.
	 */
	private static boolean isOnlyOpenWindow(final Window win) {
		boolean solitary = true;

		final Frame[] frames = Frame.getFrames();
		if (frames != null) {
			final int numFrames = frames.length;
			for (int i = 0; (i < numFrames) && solitary; i++) {
				final Window parent = frames[i];
				solitary = (!parent.isVisible() || (parent == win)) && WindowManager.doesNotOwnOtherOpenWindow(parent, win);
			}
		}

		return solitary;
	}

	/**
	 * Depth-first over owned windows, treating open as the one window allowed to be visible.
	 */
	private static boolean doesNotOwnOtherOpenWindow(final Window parent, final Window open) {
		boolean solitary = true;

		final Window[] children = parent.getOwnedWindows();
		if (children != null) {
			final int numChildren = children.length;
			for (int i = 0; (i < numChildren) && solitary; i++) {
				final Window child = children[i];
				solitary = (!child.isVisible() || (child == open)) && WindowManager.doesNotOwnOtherOpenWindow(child, open);
			}
		}

		return solitary;
	}

	private static final class ToggleHideInactiveChildrenAction extends ToggleAction {
		private ToggleHideInactiveChildrenAction() {
			super("toggle-global-hide-child-windows");
			this.setSelected(getState());
		}

		@Override
		public boolean getState() {
			return WindowManager.isHidingChildWindows();
		}

		/**
		 * super toggles state first, so the value applied here is the new one.
		 */
		@Override
		public void actionPerformed(final ActionEvent evt) {
			super.actionPerformed(evt);
			WindowManager.setHideInactiveChildWindows(this.state);
		}
	}

	/**
	 * Because it runs later, it checks the flag and each frame's activity again: the old frame's
	 * children are hidden only if it is no longer active, and the new frame is raised and shows
	 * its children only while it is still active.
	 */
	private static class ShowChildWindowsOnActivation implements Runnable {
		private final CGenericFrame inactiveFrame;
		private final CGenericFrame activeFrame;

		ShowChildWindowsOnActivation(final CGenericFrame oldFrame, final CGenericFrame newFrame) {
			this.inactiveFrame = oldFrame;
			this.activeFrame = newFrame;
		}

		@Override
		public void run() {
			if (WindowManager.HIDE_INACTIVE_CHILDREN) {
				if (this.activeFrame != null) {
					if (this.activeFrame.isActive()) {
						if ((this.inactiveFrame != null) && !this.inactiveFrame.isActive()) {
							this.inactiveFrame.hideChildren();
						}
						this.activeFrame.toFront();
						this.activeFrame.showChildren();
					}
				} else if ((this.inactiveFrame != null) && !this.inactiveFrame.isActive()) {
					this.inactiveFrame.hideChildren();
				}
			}
		}
	}

	/**
	 * Null windows are ignored; the first call installs the Mac window-event watcher through
	 * getInstance.
	 */
	public static void addDocumentModalChildListener(final Window w, final PropertyChangeListener l) {
		if (w != null) {
			DocumentModalListener.getInstance().addDocumentModalChildListener(w, l);
		}
	}

	public static void removeDocumentModalChildListener(final Window w, final PropertyChangeListener l) {
		if (w != null) {
			DocumentModalListener.getInstance().removeDocumentModalChildListener(w, l);
		}
	}

	public static final String MODAL_CHILDREN_PROPERTY = "hasModalChildren";

	/**
	 * Returns false until DocumentModalListener.getInstance has run and set HACK_NEEDED; it then
	 * searches owned windows depth-first, from last to first, for any visible modal Dialog.
	 */
	public static boolean hasModalChild(final Window w) {
		boolean hasModalChildren = false;
		if (DocumentModalListener.HACK_NEEDED) {
			if (w != null) {
				final Window[] children = w.getOwnedWindows();
				if (children != null) {
					for (int i = children.length - 1; (hasModalChildren == false) && (i >= 0); i--) {
						final Window child = children[i];

						if ((child instanceof Dialog) && child.isVisible() && ((Dialog) child).isModal()) {
							hasModalChildren = true;
						} else {
							hasModalChildren = WindowManager.hasModalChild(child);
						}
					}
				}
			}
		}
		return hasModalChildren;
	}

	/**
	 * Same search as hasModalChild, but only dialogs whose modality is DOCUMENT_MODAL count.
	 */
	public static boolean hasDocumentModalChild(final Window w) {
		boolean hasDocModalChildren = false;
		if (DocumentModalListener.HACK_NEEDED) {
			if (w != null) {
				final Window[] children = w.getOwnedWindows();
				if (children != null) {
					for (int i = children.length - 1; (hasDocModalChildren == false) && (i >= 0); i--) {
						final Window child = children[i];

						if ((child instanceof Dialog) &&
								child.isVisible() &&
								(CGenericDialog.getModality((Dialog) child) == CGenericDialog.DOCUMENT_MODAL)) {
							hasDocModalChildren = true;
						} else {
							hasDocModalChildren = WindowManager.hasDocumentModalChild(child);
						}
					}
				}
			}
		}
		return hasDocModalChildren;
	}

	/**
	 * When installed, it watches windows opening and closing app-wide and, for non-modeless
	 * dialogs, updates the modal-child state of the owning frame and notifies that frame's
	 * listeners.
	 */
	private static class DocumentModalListener extends ComponentAdapter implements AWTEventListener {
		public static boolean HACK_NEEDED;
		private static DocumentModalListener INSTANCE;

		static {
			DocumentModalListener.HACK_NEEDED = false;
			DocumentModalListener.INSTANCE = null;
		}

		/**
		 * Synchronized so that only one instance, and one AWT listener, is created; HACK_NEEDED
		 * becomes true only on the Mac when document and application modality differ.
		 */
		public static synchronized DocumentModalListener getInstance() {
			if (DocumentModalListener.INSTANCE == null) {
				DocumentModalListener.INSTANCE = new DocumentModalListener();

				// Window events are only watched on the Mac when document modality differs from application modality
				boolean hack_required = false;
				if ((CGenericDialog.DOCUMENT_MODAL != CGenericDialog.APPLICATION_MODAL) && CUtils.isMac) {
					Toolkit.getDefaultToolkit().addAWTEventListener(DocumentModalListener.INSTANCE, AWTEvent.WINDOW_EVENT_MASK);
					hack_required = true;
				}
				DocumentModalListener.HACK_NEEDED = hack_required;
			}

			return DocumentModalListener.INSTANCE;
		}

		/**
		 * One counter per top-level frame; weak keys, and every access to the map is guarded by
		 * synchronizing on it.
		 */
		private final Map<Window, ModalChildCounter> counterMap;

		{
			counterMap = new WeakHashMap<>(10); // Windows are weakly referenced...
		}

		/**
		 * Climbs owners to the top-level Frame and creates its counter on demand; when HACK_NEEDED
		 * is false, nothing is recorded.
		 */
		public void addDocumentModalChildListener(Window w, final PropertyChangeListener l) {
			if (DocumentModalListener.HACK_NEEDED) {
				while ((w != null) && !(w instanceof Frame)) {
					w = w.getOwner();
				}
				if (w != null) {
					ModalChildCounter counter;
					synchronized (this.counterMap) {
						counter = this.counterMap.get(w);
						if (counter == null) {
							counter = new ModalChildCounter(w);
							this.counterMap.put(w, counter);
						}
					}

					counter.addListener(l);
				}
			}
		}

		/**
		 * Drops the frame's counter once its last listener is removed, since removeListener then
		 * returns false.
		 */
		public void removeDocumentModalChildListener(Window w, final PropertyChangeListener l) {
			while ((w != null) && !(w instanceof Frame)) {
				w = w.getOwner();
			}
			if (w != null) {
				synchronized (this.counterMap) {
					final ModalChildCounter counter = this.counterMap.get(w);
					if ((counter != null) && !counter.removeListener(l)) {
						this.counterMap.remove(w);
					}
				}
			}
		}

		/**
		 * Hiding without closing also changes the state; the listener then removes itself, so a
		 * dialog is watched once per opening.
		 */
		@Override
		public void componentHidden(final ComponentEvent e) {
			final Component c = e.getComponent();
			if (c != null) {
				Window win;
				if (c instanceof Window) {
					win = (Window) c;
				} else {
					win = SwingUtilities.windowForComponent(c);
				}
				if ((win != null) && !win.isShowing()) {
					setModalityProperty(win);
				}

				c.removeComponentListener(this);
			}
		}

		/**
		 * On open, a visible dialog gets componentHidden tracking; on open or close, a
		 * non-modeless dialog makes its frame's state be recomputed.
		 */
		@Override
		public void eventDispatched(final AWTEvent e) {
			final int eventType = e.getID();
			if ((eventType == WindowEvent.WINDOW_OPENED) ||
					(eventType == WindowEvent.WINDOW_CLOSED)) {
				final Object source = e.getSource();
				if (source instanceof Dialog) {
					final Dialog d = (Dialog) source;
					if (d.isVisible()) {
						d.addComponentListener(this);
					}

					if (CGenericDialog.getModality(d) != CGenericDialog.MODELESS) {
						setModalityProperty(d);
					}
				}
			}
		}

		/**
		 * Only frames with a counter are evaluated; the state comes from hasModalChild, so any
		 * visible modal dialog counts, not just document-modal ones.
		 */
		private void setModalityProperty(Window w) {
			while ((w != null) && !(w instanceof Frame)) {
				w = w.getOwner();
			}
			if (w != null) {
				ModalChildCounter counter;
				synchronized (this.counterMap) {
					counter = this.counterMap.get(w);
				}
				if (counter != null) {
					final boolean hasModalChildren = WindowManager.hasModalChild(w);
					counter.setHasDocModalChildren(hasModalChildren);
				}
			}
		}

		private static class ModalChildCounter {
			private final List<PropertyChangeListener> listeners;
			/**
			 * Weak, so that the counter does not keep its frame alive.
			 */
			private final Reference<?> sourceRef;
			private boolean hasDocModalChildren;

			ModalChildCounter(final Window w) {
				this.listeners = new LinkedList<PropertyChangeListener>();
				this.sourceRef = new WeakReference<>(w);
				this.hasDocModalChildren = false;
			}

			public synchronized void addListener(final PropertyChangeListener l) {
				this.listeners.add(l);
			}

			public synchronized boolean removeListener(final PropertyChangeListener l) {
				this.listeners.remove(l);
				return this.listeners.size() > 0;
			}

			/**
			 * Fires only on a real change, with the old value being the opposite of the new one.
			 */
			public synchronized void setHasDocModalChildren(final boolean b) {
				if (b != this.hasDocModalChildren) {
					this.hasDocModalChildren = b;
					this.fireModalChildrenChanged(!this.hasDocModalChildren, this.hasDocModalChildren);
				}
			}

			/**
			 * Listeners are called from an array copy of the list; if the frame has been
			 * collected, the listeners are dropped instead of notified.
			 */
			private synchronized void fireModalChildrenChanged(final boolean oldValue, final boolean newValue) {
				if ((oldValue != newValue) && (this.listeners != null) && (this.listeners.size() > 0)) {
					final Object source = this.sourceRef.get();
					if (source != null) {
						final PropertyChangeEvent evt = new PropertyChangeEvent(source, WindowManager.MODAL_CHILDREN_PROPERTY, oldValue, newValue);
						final List<PropertyChangeListener> list = this.listeners;
						final PropertyChangeListener[] array = list.toArray(new PropertyChangeListener[list.size()]);
						for (final PropertyChangeListener l : array) {
							l.propertyChange(evt);
						}
					} else {
						this.listeners.clear();
					}
				}
			}
		}
	}

	/**
	 * Disposes a window as soon as it is hidden, so each file dialog built by getFileDialog is
	 * used for one showing only.
	 */
	private static class WindowDisposer extends ComponentAdapter {
		@Override
		public void componentHidden(final ComponentEvent e) {
			final Object source = e.getSource();
			if (source instanceof Window) {
				final Window w = (Window) source;
				w.setVisible(false);
				w.dispose();
			}
		}
	}
}
