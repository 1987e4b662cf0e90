/*
 * Listener whose logCreated method receives a LogCreationEvent naming the log.
 */
package com.dalteren.util.logging;

import java.util.EventListener;

public interface LogCreationListener extends EventListener
{
	public void logCreated(LogCreationEvent evt);

}
