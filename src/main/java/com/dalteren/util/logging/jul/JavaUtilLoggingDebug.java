/*
 * Routes CDebug calls into java.util.logging. log and isEnabled convert the CDebug level with
 * toLevel and go to the category's Logger; getLevel walks the logger tree and converts back with
 * fromLevel. File and styled loggers are Handlers that share one DebugFormatter. Their start and
 * stop attach and detach them on the root logger through addHandler and removeHandler, which also
 * record them in handlers. close can then detach and close whatever is still attached.
 */
package com.dalteren.util.logging.jul;

import com.dalteren.CDebug;
import com.dalteren.util.logging.FileLogger;
import com.dalteren.util.logging.StyledLog;
import com.dalteren.util.logging.StyledLogger;

import java.awt.font.TextAttribute;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The default CDebug implementation, over java.util.logging. Each category is the Logger of that
 * name (null is the root logger), and the five CDebug levels map onto JUL levels: DEBUG is FINE,
 * INFO is INFO, WARN is WARNING, ERROR is ERROR_LEVEL (between WARNING and SEVERE), FATAL is
 * SEVERE. File and styled logs are Handlers on the root logger while they are started.
 */
public class JavaUtilLoggingDebug extends CDebug
{
	/** The JUL level of CDebug.ERROR, for code that logs to JUL Loggers directly. */
	public static final Level ERROR_LEVEL = new DebugLevel("ERROR", 950);

	/**
	 * LEVEL_NAMES and LEVELS are parallel arrays indexed by CDebug level. LEVELS must stay in
	 * ascending JUL order, because fromLevel scans it from the top.
	 */
	private static final String[] LEVEL_NAMES =
	{
		"DEBUG", "INFO", "WARN", "ERROR", "FATAL"
	};

	private static final Level[] LEVELS =
	{
		Level.FINE, Level.INFO, Level.WARNING, ERROR_LEVEL, Level.SEVERE
	};

	/**
	 * The subclass exists only to reach Level's protected constructor.
	 */
	private static final class DebugLevel extends Level
	{
		private static final long serialVersionUID = 1L;

		DebugLevel(String name, int value) {
			super(name, value);
		}
	}

	/**
	 * Shared by every file handler and styled handler.
	 */
	private final Formatter formatter = new DebugFormatter();
	/**
	 * Used as a set of the handlers currently attached, with each key equal to its value.
	 */
	private final Map<Handler, Handler> handlers = Collections.synchronizedMap(new HashMap<Handler, Handler>());
	/** Loggers given a level here, kept so the LogManager does not drop them and their level. */
	private final Map<String, Logger> levelledLoggers = Collections.synchronizedMap(new HashMap<String, Logger>());

	private static Logger getLogger(String category) {
		// A null category maps to "", the root logger.
		return Logger.getLogger((category == null) ? "" : category);
	}

	private static Level toLevel(int level) {
		// Out-of-range levels are clamped: -3 gives FINE (DEBUG) and 9 gives SEVERE (FATAL).
		return LEVELS[Math.max(0, Math.min(LEVELS.length - 1, level))];
	}

	/** The highest CDebug level whose JUL level the given one reaches. */
	private static int fromLevel(Level level) {
		// For WARNING (900), SEVERE (1000) and ERROR_LEVEL (950) are both higher, so the scan
		// stops at index 2, WARN. CONFIG (700) falls through to index 0, DEBUG, and OFF gives
		// FATAL.
		int i = LEVELS.length - 1;
		while (i > 0 && level.intValue() < LEVELS[i].intValue()) {
			i--;
		}
		return i;
	}

	@Override
	public void log(String category, int level, String msg, Throwable t)
	{
		// the category stands as the record's source, instead of this class
		getLogger(category).logp(toLevel(level), category, null, msg, t);
	}

	@Override
	public boolean isEnabled(String category, int level)
	{
		// Uses the logger's effective level, which JUL inherits from its ancestors.
		return getLogger(category).isLoggable(toLevel(level));
	}

	/** Reads a logging.properties style file; null keeps the current configuration. */
	@Override
	public void readConfiguration(String filename) throws IOException
	{
		if (filename != null) {
			try (InputStream in = new FileInputStream(filename)) {
				// The LogManager resets its existing loggers' levels and handlers before applying
				// the file.
				LogManager.getLogManager().readConfiguration(in);
			}
		}
	}

	/** An unknown name changes nothing; null makes the category inherit its parent's level. */
	@Override
	public void setLevel(String category, String levelName)
	{
		if (levelName == null) {
			getLogger(category).setLevel(null);
			return;
		}
		for (int i = 0; i < LEVEL_NAMES.length; i++) {
			// The match ignores case, so "warn" maps to index 2.
			if (levelName.equalsIgnoreCase(LEVEL_NAMES[i])) {
				setLevel(category, i);
				return;
			}
		}
	}

	@Override
	public void setLevel(String category, int level)
	{
		Logger logger = getLogger(category);
		logger.setLevel(toLevel(level));
		levelledLoggers.put(category, logger);
	}

	/** The effective level: the category's own or its nearest ancestor's. */
	@Override
	public int getLevel(String category)
	{
		// Stops at the first logger in the chain that has a level of its own. INFO is returned
		// only if none in the chain has one.
		for (Logger logger = getLogger(category); logger != null; logger = logger.getParent()) {
			if (logger.getLevel() != null) {
				return fromLevel(logger.getLevel());
			}
		}
		return INFO;
	}

	@Override
	public String[] getAllLevelNames()
	{
		return LEVEL_NAMES;
	}

	@Override
	public String getLevelName(int level)
	{
		return LEVEL_NAMES[level];
	}

	@Override
	public Iterator<String> getCurrentLoggers()
	{
		// A snapshot of the logger names at the time of the call.
		return Collections.list(LogManager.getLogManager().getLoggerNames()).iterator();
	}

	@Override
	public FileLogger getFileLogger(final File f) throws IOException
	{
		// Opens the file for appending now, so IOException comes from here rather than from start.
		// With Level.ALL, only the loggers' levels filter what reaches this handler.
		final FileHandler handler = new FileHandler(f.getAbsolutePath(), true);
		handler.setFormatter(formatter);
		handler.setLevel(Level.ALL);
		return new FileLogger() {
			public void start() {
				addHandler(handler);
			}

			public void stop() {
				// stop closes the handler, so logging to the file again needs a new FileLogger.
				removeHandler(handler);
				handler.close();
			}

			public File getFile() {
				return f;
			}
		};
	}

	@Override
	public StyledLogger getStyledLogger(StyledLog log)
	{
		// Not attached until start is called.
		StyledLogHandler handler = new StyledLogHandler();
		handler.setStyledLog(log);
		return handler;
	}

	/** Takes the file and styled handlers off the root logger and closes them. */
	@Override
	public void close()
	{
		Handler[] open;
		synchronized (handlers) {
			// Copies and clears under the map's lock, then detaches and closes outside it.
			open = handlers.keySet().toArray(new Handler[0]);
			handlers.clear();
		}
		for (Handler h : open) {
			Logger.getLogger("").removeHandler(h);
			h.close();
		}
		// Handlers not added through this class are only flushed, not closed.
		for (Handler h : Logger.getLogger("").getHandlers()) {
			h.flush();
		}
	}

	private void addHandler(Handler h) {
		handlers.put(h, h);
		Logger.getLogger("").addHandler(h);
	}

	private void removeHandler(Handler h) {
		Logger.getLogger("").removeHandler(h);
		handlers.remove(h);
	}

	/** "[thread] LEVEL (category) message", then the stack trace of a Throwable. */
	private static final class DebugFormatter extends Formatter
	{
		@Override
		public String format(LogRecord record) {
			StringBuilder buf = new StringBuilder(128);
			String cat = record.getLoggerName();
			// For example, "[main] WARN (net)", then a newline and a tab, then the message. The
			// thread name is that of the thread running format.
			buf.append('[').append(Thread.currentThread().getName()).append("] ")
			   .append(LEVEL_NAMES[fromLevel(record.getLevel())]).append(" (")
			   .append((cat == null || cat.isEmpty()) ? "root" : cat).append(")\n\t")
			   .append(formatMessage(record)).append('\n');
			if (record.getThrown() != null) {
				StringWriter trace = new StringWriter();
				record.getThrown().printStackTrace(new PrintWriter(trace));
				buf.append(trace);
			}
			return buf.toString();
		}
	}

	/** Appends each record to a StyledLog, coloured by level as the debug window shows it. */
	private final class StyledLogHandler extends Handler implements StyledLogger
	{
		private volatile StyledLog styledLog;

		StyledLogHandler() {
			setFormatter(formatter);
			setLevel(Level.ALL);
		}

		@Override
		public void publish(LogRecord record) {
			// The volatile field is read once, so a stop or close running at the same time cannot
			// null it halfway through.
			StyledLog log = styledLog;
			if (log != null && isLoggable(record)) {
				Map<TextAttribute, Object> attributes = new HashMap<TextAttribute, Object>(3);
				int level = fromLevel(record.getLevel());
				// FATAL records get both a foreground and a background colour; the other levels
				// get a foreground colour only.
				if (level >= FATAL) {
					attributes.put(TextAttribute.FOREGROUND, FATAL_FG);
					attributes.put(TextAttribute.BACKGROUND, FATAL_BG);
				} else {
					attributes.put(TextAttribute.FOREGROUND,
						(level == ERROR) ? ERROR_COLOR : (level == WARN) ? WARN_COLOR : (level == INFO) ? INFO_COLOR : DEBUG_COLOR);
				}
				log.append(getFormatter().format(record).toCharArray(), attributes);
			}
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
			// Only the log is dropped; a started handler stays on the root logger, and publish
			// then skips records.
			styledLog = null;
		}

		public void start() {
			// Does nothing without a log, as is the case after stop.
			if (styledLog != null) {
				addHandler(this);
			}
		}

		public void stop() {
			removeHandler(this);
			styledLog = null;
		}

		public void setStyledLog(StyledLog log) {
			styledLog = log;
		}

		public StyledLog getStyledLog() {
			return styledLog;
		}
	}
}
