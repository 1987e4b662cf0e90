/*
 * Filters log events by a per-category level and writes each accepted one to a styled log, a plain
 * PrintStream, or both. Levels are indexes 0 to 4 into LEVEL_NAMES; the level table and root level
 * are static, so every instance shares them, and categories with no entry use the root level.
 * Styled output needs a StyledLog set through setStyledLog or getStyledLogger, then start(); the
 * inner file logger swaps the plain stream, which begins as System.err. Writes and stream swaps
 * hold the instance lock.
 */
package com.dalteren.util.logging;

import com.dalteren.CDebug;

import java.awt.font.TextAttribute;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Simple logging facility that prints the requested log events to System.err,
 * a log file or a styled log.
 */
public class GenericDebug extends CDebug implements StyledLogger
{
	private static final String[] LEVEL_NAMES = 
	{
		"DEBUG", "INFO", "WARN", "ERROR", "FATAL"
	};
	
	private static final Map<String, Integer> priorities = new HashMap<String, Integer>(40);
	
	/**
	 * Level for categories with no entry of their own; setLevel with a null category updates it
	 * along with the map's null key.
	 */
	private static int rootPriority = 0;
	
	private StyledLog styledLog = null;
	private PrintStream output = System.err;
	private boolean doStyledLogging = false;

	@Override
	public void log(final String category, final int level, final String msg, final Throwable throwable)
	{
		if (isEnabled(category, level)) {
			String cat;
			// Shown as root, but the level lookup above still used the null key.
			if (category == null) {
				cat = "root";
			}
			else {
				cat = category;
			}
			final int catLen = cat.length();
			final int msgLen = ((msg != null) ? msg.length() : 0);
			
			synchronized (this) {
				if (doStyledLogging && (styledLog != null)) {
					final Map<TextAttribute, Object> textAttributes = getTextAttributes(level);
					String thread = Thread.currentThread().getName();
					// Capacity counts the seven fixed characters around thread, category and
					// message; a null msg appends the text null and just grows the builder.
					final StringBuilder buf = new StringBuilder(7+thread.length()+catLen+msgLen);
					buf.append('[').append(thread).append("] (").append(cat).append(")\n\t").append(msg);
					final char[] chars = new char[buf.length()];
					buf.getChars(0, chars.length, chars, 0);
					
					styledLog.append(chars, textAttributes);
					if (throwable != null) {
						final StackTraceElement[] lines = throwable.getStackTrace();
						final StringBuilder buffer = new StringBuilder(lines.length * 64);
						buffer.append(throwable.getClass().getName());
						// The thread variable is reused for the exception message here and for
						// each frame's file name below.
						thread = throwable.getMessage();
						if (thread != null) {
							buffer.append(':').append(' ').append(thread);
						}
						for (final StackTraceElement elem : lines) {
							// caller.classname.method(filename:lineno)
							buffer.append("\n\tat ").append(elem.getClassName()).append('.').append(elem.getMethodName()).append('(');
							if (elem.isNativeMethod()) {
								buffer.append("Native Method");
							}
							else {
								thread = elem.getFileName();
								if (thread != null) {
									buffer.append(thread);	// Caller.java
									if (elem.getLineNumber() >= 0) {
										buffer.append(':').append(elem.getLineNumber());
									}
								}
								else {
									buffer.append("Unknown Source");
								}
							}
							buffer.append(')');
						}
						buffer.append('\n');
						final char[] trace = new char[buffer.length()];
						buffer.getChars(0, trace.length, trace, 0);
						styledLog.append(trace, textAttributes);
					}
				}
				
				// Don't write the same message to System.err twice
				if (!doStyledLogging || (output != System.err)) {
					final StringBuilder buf = new StringBuilder(3+catLen+msgLen);
					buf.append('(').append(cat).append(')').append('\t').append(msg);
					CDebug.out(buf, output);
					if (throwable != null) {
						CDebug.printStackTrace(throwable, output);
					}
				}
			}
		}
	}

	@Override
	public boolean isEnabled(String category, int level)
	{
		// Example: with root level 2, a level 1 event in a category without its own entry is
		// dropped and a level 2 one passes.
		return (level >= getLevel(category));
	}

	public void readConfiguration(String file)
	{
		if (file != null) {
			warn("Configuration file "+file+" ignored.");
		}
	}

	/**
	 * Maps a name matched ignoring case, such as warn, to its index, here 2. Unknown names change
	 * nothing; a null name removes the category's entry so it falls back to the root level,
	 * without resetting rootPriority itself.
	 */
	public void setLevel(final String category, final String priorityName)
	{
		if (priorityName != null) {
			int level = -1;
			for (int i = 0; i < LEVEL_NAMES.length; i++) {
				if (priorityName.equalsIgnoreCase(LEVEL_NAMES[i])) {
					level = i;
					break;
				}
			}
			if (level >= 0) {
				setLevel(category, level);
			}
		}
		else {
			priorities.remove(category);
		}
	}

	public void setLevel(final String category, final int level)
	{
		priorities.put(category, level);
		if (category == null) {
			rootPriority = level;
		}
	}

	public int getLevel(final String category)
	{
		final Object priority = priorities.get(category);
		return ((priority != null) ? ((Integer)priority).intValue() : rootPriority);
	}

	public String[] getAllLevelNames()
	{
		return LEVEL_NAMES;
	}

	public String getLevelName(final int level)
	{
		return LEVEL_NAMES[level];
	}

	public Iterator<String> getCurrentLoggers()
	{
		return priorities.keySet().iterator();
	}

	public FileLogger getFileLogger(File f) throws IOException
	{
		return new FileOutputStreamLogger(f);
	}

	public StyledLogger getStyledLogger(StyledLog log)
	{
		setStyledLog(log);
		return this;
	}

	@Override
	public synchronized void close()
	{
		styledLog = null;
		if ((output != System.err) && (output != System.out)) {
			output.flush();
			output.close();
			output = System.err;
		}
	}

	/* (non-Javadoc)
	 * @see com.dalteren.util.logging.StyledLogger#start()
	 */
	public synchronized void start()
	{
		// Does nothing unless a styled log was set first, so setStyledLog must come before start.
		if (styledLog != null)
			doStyledLogging = true;
	}

	/* (non-Javadoc)
	 * @see com.dalteren.util.logging.StyledLogger#stop()
	 */
	public synchronized void stop()
	{
		doStyledLogging = false;
		styledLog = null;
	}

	/* (non-Javadoc)
	 * @see com.dalteren.util.logging.StyledLogger#setStyledLog(com.dalteren.util.logging.StyledLog)
	 */
	public void setStyledLog(final StyledLog log)
	{
		styledLog = log;
	}

	/* (non-Javadoc)
	 * @see com.dalteren.util.logging.StyledLogger#getStyledLog()
	 */
	public StyledLog getStyledLog()
	{
		return styledLog;
	}

	private class FileOutputStreamLogger implements FileLogger
	{
		private final PrintStream stream;
		private final File file;
		
		FileOutputStreamLogger(final File f) throws FileNotFoundException {
			file = f;
			// Opens in append mode at construction, so the file exists and keeps earlier content
			// even before start is called.
			stream = new PrintStream(new BufferedOutputStream(new FileOutputStream(file.getAbsolutePath(), true)));
		}

		/* (non-Javadoc)
		 * @see com.dalteren.util.logging.FileLogger#start()
		 */
		public void start() {
			synchronized (GenericDebug.this) {
				output = stream;
			}
		}

		/* (non-Javadoc)
		 * @see com.dalteren.util.logging.FileLogger#stop()
		 */
		public void stop() {
			// Output is switched back under the lock before closing, so any log call that gets the
			// lock afterwards writes to System.err, not the closed stream.
			synchronized (GenericDebug.this) {
				output = System.err;
			}
			stream.flush();
			stream.close();
		}
	    
	    /* (non-Javadoc)
	     * @see com.dalteren.util.logging.FileLogger#getFile()
	     */
	    public File getFile() {
	    	return file;
	    }
	}
	
	private static final Map<TextAttribute, Object> attributes = new HashMap<TextAttribute, Object>(3);
	
	/**
	 * Reuses one static map: the background is cleared each call so only level 4 and above keep
	 * one, and the foreground is overwritten. Example: level 3 gives ERROR_COLOR with no
	 * background. A negative level keeps the previous call's foreground.
	 */
	private static Map<TextAttribute, Object> getTextAttributes(final int level) {
		attributes.remove(TextAttribute.BACKGROUND);
		if (level >= 4) {
			attributes.put(TextAttribute.FOREGROUND, FATAL_FG);
			attributes.put(TextAttribute.BACKGROUND, FATAL_BG);
		}
		else if (level >= 3) {
			attributes.put(TextAttribute.FOREGROUND, ERROR_COLOR);
		}
		else if (level >= 2) {
			attributes.put(TextAttribute.FOREGROUND, WARN_COLOR);
		}
		else if (level >= 1) {
			attributes.put(TextAttribute.FOREGROUND, INFO_COLOR);
		}
		else if (level >= 0) {
			attributes.put(TextAttribute.FOREGROUND, DEBUG_COLOR);
		}
		return attributes;
	}
}
