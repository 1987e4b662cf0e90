/*
 * Builds the client debug log window and the menus for setting per-logger debug levels.
 * getDebugFrame lazily creates one frame, backed by a styled logger writing into its log pane, and
 * holds it only softly. setCategoryMenu must be called first: it stores the shared category menu
 * and factory, then fills the menu with one level submenu per existing logger. It also registers a
 * listener so that loggers created later get their own submenu. All menu changes run on the event
 * dispatch thread.
 */
package com.dalteren.gui.swing;

import com.dalteren.BugWindow;
import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericMenuFactory;
import com.dalteren.gui.GenericSortedMenu;
import com.dalteren.gui.swing.action.AppendToDebugLogAction;
import com.dalteren.gui.swing.action.DebugLevelMenuAction;
import com.dalteren.gui.swing.action.DebugLoggerAction;
import com.dalteren.gui.swing.action.LogToFileAction;
import com.dalteren.gui.swing.action.RedirectStdOutAction;
import com.dalteren.gui.swing.action.ThreadPoolLimitAction;
import com.dalteren.gui.swing.action.TimeZoneAction;
import com.dalteren.gui.swing.action.ToggleAnimationAction;
import com.dalteren.gui.swing.action.ToggleAnimationDebugAction;
import com.dalteren.gui.swing.action.TroubleshootAction;
import com.dalteren.intermapper.CIMDocFrame;
import com.dalteren.intermapper.Chooser;
import com.dalteren.intermapper.action.ClearExtensionCacheAction;
import com.dalteren.intermapper.action.ClearIconCacheAction;
import com.dalteren.intermapper.action.ClearSoundCacheAction;
import com.dalteren.intermapper.action.IconTestAction;
import com.dalteren.intermapper.action.LogBackTraceAction;
import com.dalteren.intermapper.action.SoundTestAction;
import com.dalteren.intermapper.action.ToggleSoundDebugAction;
import com.dalteren.util.logging.LogCreationEvent;
import com.dalteren.util.logging.LogCreationListener;
import com.dalteren.util.logging.StyledLogger;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;

/** Frame showing the client debug log, with menus for the debug categories and debug actions. */
public class CDebugFrame extends CGenericLogFrame {

	/**
	 * Floor for setLineLimit, so the debug log never keeps fewer lines than this.
	 */
	private static final int MINIMUM_LOG_LENGTH = 1500;

	static GenericSortedMenu categoryMenu;
	static GenericMenuFactory menuFactory;
	/**
	 * Soft reference, so the frame can be reclaimed under memory pressure; getDebugFrame then
	 * builds a fresh pane, logger and frame.
	 */
	private static Reference<CDebugFrame> instance;

	protected CDebugFrame(CGenericLogPane pane) {
		super(GUIResources.getText("title", "Client Debug Log"), pane);
		// Keeps the debug window usable while an application-modal dialog is open.
		setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		pack();
	}

	public static CDebugFrame getDebugFrame() {
		CDebugFrame frame = null;
		if (instance != null) {
			frame = instance.get();
		}
		if (frame == null) {
			CGenericLogPane logpane = new CGenericLogPane();
			StyledLogger logger = CDebug.createStyledLogger(logpane);
			if (logger != null) logger.start();
			frame = new CDebugFrame(logpane);
			instance = new SoftReference<CDebugFrame>(frame);
		}
		return frame;
	}

	/**
	 * Does nothing until setCategoryMenu has stored a menu; otherwise runs the creator directly on
	 * the event thread or queues it there.
	 */
	public static final void createCategoryMenu(String cat) {
		if (categoryMenu != null) {
			Runnable creator = new MenuCreator(cat);
			if (EventQueue.isDispatchThread()) creator.run();
			else EventQueue.invokeLater(creator);
		}
	}

	/** convenience method for setting up the menu (do this at app startup) */
	public static final void setCategoryMenu(GenericSortedMenu menu, GenericMenuFactory factory) {
		// The menu must be non-null, since it is configured right away; menuFactory must be set
		// before initCategoryMenus, which uses it through createDebugLevelMenu.
		categoryMenu = menu;
		categoryMenu.setAllowDuplicates(false);
		menuFactory = factory;
		initCategoryMenus();
	}

	/**
	 * Requires setCategoryMenu to have stored menuFactory. The submenu is labelled with the logger
	 * name, which is what MenuCreator and MenuInitter match against.
	 */
	public static final GenericMenu createDebugLevelMenu(String logger) {
		GenericMenu menu = menuFactory.createMenu(logger);
		DebugLevelMenuAction menuAction = new DebugLevelMenuAction(logger);
		menuAction.initMenu(menu, menuFactory);
		return menu;
	}

	private static final void initCategoryMenus() {
		Runnable initter = new MenuInitter();
		if (EventQueue.isDispatchThread()) initter.run();
		else EventQueue.invokeLater(initter);
	}

	@Override
	public void setLineLimit(int numLines) {
		// For example, a request for 200 lines becomes 1500, while 3000 stays 3000.
		super.setLineLimit(Math.max(numLines, MINIMUM_LOG_LENGTH));
	}

	@Override
	public ActionMap getActionMap() {
		// Records whether the inherited action map field was null before the superclass call, so
		// the debug actions below are added only when it was unset beforehand.
		boolean create = (actionmap == null);
		ActionMap actions = super.getActionMap();
		if (create) {
			addAction(Chooser.getWindowAction(), actions);
			addAction(CIMDocFrame.RECENT_MAPS_ACTION, actions);

			addAction(ToggleAnimationAction.INSTANCE, actions);
			addAction(ToggleAnimationDebugAction.INSTANCE, actions);
			addAction(new TestBugWindowAction(), actions);

			addAction(new DebugLoggerAction(), actions);
			addAction(new ToggleSoundDebugAction(), actions);
			addAction(new IconTestAction(), actions);
			addAction(new SoundTestAction(), actions);
			addAction(new ThreadPoolLimitAction(), actions);
			addAction(new TimeZoneAction(), actions);

			LogToFileAction logAction = new LogToFileAction(null);
			logAction.putValue(Action.NAME, "debug-to-file");
			logAction.setFrame(this);
			addAction(logAction, actions);
			RedirectStdOutAction redirectAction = new RedirectStdOutAction();
			redirectAction.setFrame(this);
			addAction(redirectAction, actions);
			addAction(new AppendToDebugLogAction(), actions);

			addAction(new TroubleshootAction(), actions);
			addAction(new LogBackTraceAction(this), actions);
			try {
				// Loads this action by name and builds it with this frame as its component; any
				// failure to load or construct it is swallowed, and the action is then simply
				// absent.
				Action action = (Action)Class.forName("com.dalteren.intermapper.action.PassiveConnectAction")
					.getConstructor(Component.class)
					.newInstance(this);
				addAction(action, actionmap);
			} catch (Throwable t) {
				//ignore
			}
			
			addAction(ClearIconCacheAction.INSTANCE, actionmap);
			addAction(ClearSoundCacheAction.INSTANCE, actionmap);
			addAction(ClearExtensionCacheAction.INSTANCE, actionmap);
		}
		return actions;
	}

	@Override
	protected void init() {
		super.init();
		// The menu bar is built from the action map, so getActionMap must register the debug
		// actions before this runs; calling it here as the argument ensures that.
		setMenuBar(new MenuBuilder(getActionMap(), "debug", "com/dalteren/resource/menu", "com/dalteren/resource/menu_default") );
	}

	private static class TestBugWindowAction extends AbstractAction {
		TestBugWindowAction() {
			super("test-bug-win");
		}

		public void actionPerformed(ActionEvent evt) {
			BugWindow.logError("BugWindow test", new Exception("Test of old Bug Window"));
		}
	}

	private static class TestBugReporterAction extends AbstractAction {
		TestBugReporterAction() {
			super("test-bug-reporter");
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			CDebug.handleException("Test Bug", new Exception("Bug Submitter Test"));
		}
	}

	/** for logging & watching for new categories being created */
	private static class LogMenuCreationListener implements LogCreationListener {
		@Override
		public void logCreated(LogCreationEvent e) {
			CDebugFrame.createCategoryMenu(e.getLogName());
		}
	}

	private static class MenuCreator implements Runnable {
		private final String category;
		MenuCreator(String cat) {
			category = cat;
		}
		@Override
		public void run() {
			int i;
			// Scans labels from the last item down; i ends at -1 only when no existing item
			// matches, which prevents a duplicate submenu for the same logger.
			for (i = categoryMenu.getMenuItemCount() - 1; i >= 0; --i) {
				if (category.equals(categoryMenu.getMenuItem(i).getLabel())) break;
			}
			if (i < 0) {
				categoryMenu.insert(CDebugFrame.createDebugLevelMenu(category));
			}
		}
	}

	private static class MenuInitter implements Runnable {
		@Override
		public void run() {
			Iterator<String> categories = CDebug.getLoggers();
			// The listener is registered before walking the existing loggers, so a logger created
			// during the walk is still caught; the label check then keeps it from being added
			// twice.
			CDebug.addLogCreationListener(new LogMenuCreationListener());
			while (categories.hasNext()) {
				String category = categories.next();
				// Null and empty logger names are skipped, so no unlabeled submenu is created.
				if (category != null && category.length() > 0) {
					CDebug.getLevelFor(category);
					int i;
					for (i = categoryMenu.getMenuItemCount() - 1; i >= 0; --i) {
						if (category.equals(categoryMenu.getMenuItem(i).getLabel())) break;
					}
					if (i < 0) {
						categoryMenu.add(CDebugFrame.createDebugLevelMenu(category));
					}
				}
			}
		}
	}

}
