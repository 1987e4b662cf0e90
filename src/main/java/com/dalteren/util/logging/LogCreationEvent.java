/*
 * Event naming a newly created log, with the CDebug instance as source; a null name is stored as
 * empty, so getLogName and toString never see null. toString renders classname[name] on
 * sourceclassname.
 */
package com.dalteren.util.logging;

import com.dalteren.CDebug;

import java.util.EventObject;

public class LogCreationEvent extends EventObject
{
	private final String logName;
	
	public LogCreationEvent(final CDebug src, final String log)
	{
		super(src);
		logName = ((log != null) ? log : "");
	}
	
	public String getLogName()
	{
		return logName;
	}
	
	/* (non-Javadoc)
	 * @see java.util.EventObject#toString()
	 */
	@Override
	public String toString()
	{
		final String classname = getClass().getName();
		final String srcClassName = ((source != null) ? source.getClass().getName() : "[null source]");
		final StringBuilder buf = new StringBuilder(6+classname.length()+srcClassName.length()+logName.length());
		buf.append(classname).append('[').append(logName).append("] on ").append(srcClassName);
		return new String(buf);
	}
}
