/*
 * Opens a server's Debug event log, enabled only while the server is a LogIMConnection whose log
 * list contains an entry named Debug. A weakly held proxy listens to that log list and re-runs
 * setEnabled on every change, so the enabled state follows entries being added or removed.
 */
package com.dalteren.intermapper.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.EventLogFrame;
import com.dalteren.intermapper.LogManager;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.LogIMConnection;

import java.awt.event.ActionEvent;

public class ServerLogAction
	extends ConnectionAction
{
	private LogManager logManager;
	public ServerLogAction(CIMDocPanel panel)
	{
		super("show-server-log", panel);
		
		IMConnection server = docPanel.getServer();
		if (server instanceof LogIMConnection)  {
			logManager = ((LogIMConnection)server).getLogManager();
			if (logManager != null)  {
				logManager.getLogList().addListDataListener(new ListDataListenerProxy(this));
			}
		}
	}
	
	/**
	 * ServerLogAction supports ListView.
	 */
	public boolean supportsListView()
	{
		return true;
	}
	
	/**
	 * The argument is ignored and the state is always recomputed from the server's log list, which
	 * is why the proxy can simply pass true.
	 */
	public void setEnabled(boolean b)
	{
		final IMConnection server = docPanel.getServer();
		setEnabledImpl(server instanceof LogIMConnection &&
					   ((LogIMConnection)server).getLogManager().getLogList().findName("Debug") != null);
	}
	
	public void actionPerformed(ActionEvent e)
	{
		openDebugLog(docPanel.getServer());
	}

	protected void viewChanged()
	{
	}
	
	/**
	 * Returns null when the server is not a LogIMConnection.
	 */
	public static EventLogFrame openDebugLog(IMConnection server)
	{
		EventLogFrame log;
		
		if (server instanceof LogIMConnection)  {
			log = ((LogIMConnection)server).getLogManager().openLog("Debug");
		} else  {
			log = null;
		}
		
		return log;
	}
	
	/**
	 * Holds the action weakly so the log list does not keep it alive; once the action is
	 * collected, the next change event removes this proxy from the list model that sent it.
	 */
	private static class ListDataListenerProxy
		implements javax.swing.event.ListDataListener
	{
		private final java.lang.ref.Reference<javax.swing.Action> actionRef;
		
		ListDataListenerProxy(javax.swing.Action action)
		{
			actionRef = new java.lang.ref.WeakReference<javax.swing.Action>(action);
		}
		
		public void contentsChanged(javax.swing.event.ListDataEvent e)
		{
			listChanged(e);
		}
		
		public void intervalAdded(javax.swing.event.ListDataEvent e)
		{
			listChanged(e);
		}
    	
		public void intervalRemoved(javax.swing.event.ListDataEvent e)
		{
			listChanged(e);
		}
		
		private void listChanged(javax.swing.event.ListDataEvent e)
		{
			javax.swing.Action action = actionRef.get();
			if (action != null)  {
				action.setEnabled(true);
			} else  {
				Object source = e.getSource();
				if (source instanceof javax.swing.ListModel)  {
					((javax.swing.ListModel)source).removeListDataListener(this);
				}
			}
		}
	}
}
