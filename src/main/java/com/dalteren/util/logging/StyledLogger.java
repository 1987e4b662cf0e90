package com.dalteren.util.logging;

/**
 * A <code>StyledLogger</code> is one that can push all messages 
 * with some added text styling.
 */
public interface StyledLogger
{
	/**
	 * start() and stop() turn styled output on and off for the log given to setStyledLog.
	 */
	public void start();
	public void stop();
	public void setStyledLog(final StyledLog log);
	public StyledLog getStyledLog();
}
