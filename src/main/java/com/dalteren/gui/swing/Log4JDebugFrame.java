package com.dalteren.gui.swing;

import com.dalteren.CDebug;
import com.dalteren.Log4JDebug;
import com.dalteren.gui.swing.action.LogToFileAction;

import javax.swing.ActionMap;

import org.apache.log4j.Appender;
import org.apache.log4j.Category;

/**
 *	Provides a dialog for the Log4J debug messages that can be brought up or
 *	not brought up.
 */
public class Log4JDebugFrame extends CDebugFrame {

	/**
	 *	The action that toggles file logging.
	 */
	private static final LogToFileAction LOG_TO_FILE_ACTION;

	static {
		// One action is shared by every frame and bound to the root category.
		LOG_TO_FILE_ACTION = new LogToFileAction(Category.getRoot());
		LOG_TO_FILE_ACTION.putValue("Name", "debug-to-file");
	}

	/**
	 *	Creates the frame on the text pane of the debug appender. It is
	 *	preferred that the one parameter constructor is used when creating
	 *	alternate CDebugFrame objects.
	 */
	Log4JDebugFrame() {
		this( CDebug.getAppender().getTextPane() );
	}

	/**
	 *	@param	pane		The pane to use for the resource.
	 */
	Log4JDebugFrame(CGenericLogPane pane) {
		super(pane);

		// Requires Log4JDebug.isLog4J1_1; otherwise the constructor throws after super(pane) has
		// run.
		if (!Log4JDebug.isLog4J1_1) {
			throw new IllegalStateException(
				"Log4J 1.1 is not supported on this platform.");
		}
		initCategoryMenus();

		// The shared action then targets the most recently constructed frame.
		LOG_TO_FILE_ACTION.setFrame(this);
	}

	public void setHandlers() {
		// The cast requires the debug appender to be a Log4J Appender.
		Category.getRoot().addAppender((Appender) CDebug.getAppender());
	}

	public ActionMap getActionMap() {
		// Read before super.getActionMap(), so the action is added only when actionmap was null on
		// entry.
		boolean prepareActions = (actionmap == null);
		ActionMap actionmap = super.getActionMap();

		if (prepareActions)
			addAction(LOG_TO_FILE_ACTION, actionmap);

		return actionmap;
	}
}
