package com.dalteren.util.logging;

import java.io.File;

/**
 * A <code>FileLogger</code> is implemented by classes that can start, or
 * stop, putting the logs they generate to a file.
 */
public interface FileLogger
{
	public void start();
	public void stop();
	/**
	 * Returns the file that the log output goes to.
	 */
	public File getFile();
}
