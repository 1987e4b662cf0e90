/*
 * Keeps the event-log windows of one connection in step with an aggregate list of the logs users
 * may open. Each LogList child fills the aggregate list through createListEntry, which reuses an
 * entry with a known ID, and list changes rebind open frames to the current entries. Opening a log
 * sets the frame's entry, registers it as updater and asks the connection to stream the log.
 * Closing the frame's window routes through windowClosed to closeLog, which undoes those steps. A
 * menu action shows the list as checkbox items that follow each entry's open flag.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.WeakPropertyChangeDelegate;
import com.dalteren.gui.GenericListMenu;
import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericMenuFactory;
import com.dalteren.gui.GenericMenuItem;
import com.dalteren.gui.GenericMenuItemFactory;
import com.dalteren.gui.GenericMenuPopulator;
import com.dalteren.gui.swing.CGenericLogFrame;
import com.dalteren.gui.swing.action.ToggleAction;
import com.dalteren.intermapper.net.IMConnection;

import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class LogManager
	implements ListEntryFactory<LogListEntry>, WindowListener, ListDataListener
{
	public static final String DEBUG_LOG = "Debug";		// $NON-NLS-1$

	/**
	 * Holds one frame per entry ID; getEventLog creates frames lazily and closeLog removes them.
	 */
	private final Map<Object, EventLogFrame> logs;
	private final AggregateKaliList<LogListEntry> logList;
	private final IMConnection connection;
	private Action logMenuAction;
	/**
	 * Counts logs opened on the connection: raised only in openLogImpl's registering branch,
	 * lowered in closeLog, reset by closeAllLogs.
	 */
	private int openLogs;

	public LogManager(final IMConnection conn)
	{
		logs = new HashMap<Object, EventLogFrame>(6);
		logList = new AggregateKaliList<LogListEntry>(this);

		logList.addListDataListener(this);	// Keep open log frames in sync with list changes

		connection = conn;
	}

	public IMConnection getConnection()
	{
		return connection;
	}

	/**
	 * Only forgets the frames and the cached menu action; no log is closed on the connection here.
	 */
	public void dispose()
	{
		logs.clear();
		logMenuAction = null;
	}

	/**
	 * Clears open flags and drops the child lists but keeps the frames in logs, so reopenLogs can
	 * open them again with the same frames.
	 */
	public void closeAllLogs()
	{
		for (final Iterator<EventLogFrame> itr = logs.values().iterator(); itr.hasNext();) {
			EventLogFrame log = itr.next();
			LogListEntry entry = log.getLogInfo();
			if (entry != null) {
				entry.setOpen(false);
			}
		}
		logList.removeAllChildLists();
		openLogs = 0;
	}
	public void reopenLogs()
	{
		// Since closeAllLogs cleared the open flags, each frame takes openLogImpl's registering
		// branch again while the connection is connected.
		for (final Iterator<EventLogFrame> itr = logs.values().iterator(); itr.hasNext();) {
			EventLogFrame log = itr.next();
			LogListEntry entry = log.getLogInfo();
			if (entry != null) {
				openLogImpl(entry, log);
			}
		}
	}
	public int countOpenLogs()
	{
		return openLogs;
	}

	public Action getLogMenuAction()
	{
		if (logMenuAction == null) {
			logMenuAction = new LogMenuAction(this);
		}
		return logMenuAction;
	}

	public KaliList<LogListEntry> getLogList()
	{
		return logList;
	}
	public List<String> getLogNames()
	{
		List<String> logNames = new ArrayList<String>();
		for (Iterator iterator = logList.iterator(); iterator.hasNext();) {
			LogListEntry lle = (LogListEntry) iterator.next();
			logNames.add(lle.getName());
		}
		return logNames;
	}

	public void openLogList(User usr)
	{
		if (usr != null) {
			if ((connection != null) && (connection.getUsers() != null)) {
				// The user's old list is cleared before the new LogList joins the aggregate list
				// and the connection fills it.
				usr.setLogList(null);
				final LogList list = new LogList(this);
				logList.addChildList(list);
				connection.openLogList(usr, list, list);
			} else {
				CDebug.out("ASSERT failed in LogManager.openLogList()");
				Thread.dumpStack();
			}
		}
	}
	public void closeLogList(LogList list)
	{
		logList.removeChildList(list);
	}

	/* <implements cref="ListEntryFactory"/>*/
	public LogListEntry createListEntry(final String name, final Object id, final Map<?, String> attributes)
	{
		LogListEntry logInfo = null;

		// Looking up by ID first makes a reloaded list return the same entry object, keeping its
		// open flag and listeners; e.g. an open entry with ID 7 is reused and only its format and
		// special values change.
		if (id != null) {
			logInfo = logList.findID(id);
		}
		if (logInfo == null) {
			logInfo = new LogListEntry(id, name);
		}

		// attributes must not be null; a format such as "abc" is only logged and the entry keeps
		// its earlier format.
		final String format = attributes.get("format");	// $NON-NLS-1$
		if (format != null) {
			try {
				logInfo.setFormat(Integer.parseInt(format));
			} catch (NumberFormatException nan) {
				CDebug.warn("LogManager", "Unexpected 'format' attribute value in loglist: "+format);	// $NON-NLS-1$
			}
		}
		// A missing "special" attribute parses to false.
		logInfo.setSpecial(Boolean.parseBoolean(attributes.get("special")));	// $NON-NLS-1$

		return logInfo;
	}
	/* </implements>*/

	public EventLogFrame openLog(String name)
	{
		// Returns null when no entry has this name.
		final LogListEntry logInfo = logList.findName(name);
		if (logInfo != null) {
			return openLog(logInfo);
		}
		return null;
	}

	public EventLogFrame openLog(final LogListEntry logInfo)
	{
		return openLogImpl(logInfo, getEventLog(logInfo));
	}
	private EventLogFrame openLogImpl(final LogListEntry logInfo, final EventLogFrame log)
	{
		if (connection != null) {
			// A disconnected connection or an entry already open skips registering, but the frame
			// is still shown below.
			if (connection.isConnected() && !logInfo.isOpen()) {	// Already opened?
				final Object id = logInfo.getID();
				// Sequence critical here!
				final LogListEntry oldLogInfo = log.getLogInfo();
				// The frame's old entry equals this one and is still open, so only the open flag
				// moves to the new object and nothing is registered twice.
				if (oldLogInfo != null && oldLogInfo.equals(logInfo) && oldLogInfo.isOpen()) {
					logInfo.setOpen(true);
					log.setInfo(logInfo);
				} else {
					log.setInfo(logInfo);	// Set info before registering the updater and opening the log
					connection.registerUpdater(id, EventLogFrame.KALI_UPDATES, log);
					connection.openLog(id, log, CGenericLogFrame.getGlobalLineLimit());
					logInfo.setOpen(true);
					// Counted only here, so rebinding in the branch above does not inflate the
					// count.
					openLogs++;
				}
			}
			log.setVisible(true);
			return log;
		} else {
			return null;
		}
	}

	public void closeLog(final Object id)
	{
		// Removing first makes a repeated call for the same ID, such as a windowClosed event
		// caused by disposing the frame, do nothing.
		final EventLogFrame log = logs.remove(id);
		if (log != null) {
			final ListEntry entry = logList.findID(id);
			// Only a log open on the connection is closed there, its flag cleared, the count
			// lowered and its updater removed.
			if (entry != null && entry.isOpen()) {
				connection.closeLog(id);
				entry.setOpen(false);
				openLogs--;

				connection.removeUpdater(id, EventLogFrame.KALI_UPDATES);
			}
			if (log.isVisible()) {
				log.setVisible(false);
			}
			log.dispose();
			if (entry != null) {
				// Detaches the frame's listener from the entry so the entry stops notifying a
				// disposed frame.
				entry.removePropertyChangeListener(log.propertyChangeDelegate);
			}
		}
	}

	private EventLogFrame getEventLog(LogListEntry logInfo)
	{
		// A new frame gets this manager as window listener, which sends its close to closeLog.
		EventLogFrame log = logs.get(logInfo.getID());
		if (log == null) {
			log = new EventLogFrame(connection.toString(), this, logInfo);
			log.addWindowListener(this);
			logs.put(logInfo.getID(), log);
		}
		return log;
	}

	/**
	 * After the aggregate list changes, each frame is rebound to the current entry with its ID;
	 * frames with no such entry keep their old one.
	 */
	private void updateOpenLogInfos()
	{
		for (final Iterator<EventLogFrame> itr = logs.values().iterator(); itr.hasNext();) {
			EventLogFrame log = itr.next();
			LogListEntry entry = logList.findID(log.getID());
			if (entry != null)
			{
				final LogListEntry oldLogInfo = log.getLogInfo();
				if (oldLogInfo != entry)
				{
					// Sequence critical here!
					if (oldLogInfo != null && oldLogInfo.equals(entry) && oldLogInfo.isOpen()) {
						entry.setOpen(true);
					}
					log.setInfo(entry);
				}
			}
		}
	}

	public void intervalAdded(ListDataEvent e)
	{
		updateOpenLogInfos();
	}
	public void intervalRemoved(ListDataEvent e)
	{
		updateOpenLogInfos();
	}
	/**
	 * Changes to entries' contents need no rebinding.
	 */
	public void contentsChanged(ListDataEvent e)
	{
	}
	public void windowOpened(WindowEvent e)		{}
	public void windowClosing(WindowEvent e)	{}
	/**
	 * Runs when a log window closes, e.g. by the user, and frees its log and frame.
	 */
	public void windowClosed(WindowEvent e)
	{
		closeLog(((EventLogFrame)e.getSource()).getID());
	}
	public void windowIconified(WindowEvent e)	{}
	public void windowDeiconified(WindowEvent e){}
	public void windowActivated(WindowEvent e)	{}
	public void windowDeactivated(WindowEvent e){}

	/**
	 * Fills a list menu from the aggregate log list, one checkbox item per entry.
	 */
	private static class LogMenuAction
		extends AbstractAction
		implements GenericMenuPopulator, GenericMenuItemFactory
	{
		private final LogManager logManager;
		private GenericMenuFactory factory;

		public LogMenuAction(LogManager l)
		{
			super("log_list");
			logManager = l;
		}
		public void actionPerformed(ActionEvent e)
		{
			// The action command is taken as a log name.
			logManager.openLog(e.getActionCommand());
		}

		public void initMenu(GenericMenu menu, GenericMenuFactory menuFactory)
		{
			final GenericListMenu logMenu = (GenericListMenu)menu;
			// initMenu must run before createMenuItem, which uses this factory.
			factory = menuFactory;
			logMenu.setMenuItemFactory(this);
			logMenu.setListModel(logManager.getLogList());
		}

		public GenericMenuItem createMenuItem(Object model)
		{
			GenericMenuItem item = factory.createCheckboxMenuItem();
			item.setAction(new ShowLogAction(logManager, (LogListEntry)model));
			item.setLabel(((ListEntry)model).getName());
			return item;
		}
	}

	private static class ShowLogAction
		extends ToggleAction
		implements PropertyChangeListener
	{
		/**
		 * Registered on the entry in place of this action.
		 */
		private final PropertyChangeListener weakPropertyChangeDelegate;
		private final LogManager logManager;
		private final LogListEntry logEntry;

		public ShowLogAction(LogManager cm, LogListEntry entry)
		{
			super("show-"+entry.getID());	// $NON-NLS-1$
			weakPropertyChangeDelegate = new WeakPropertyChangeDelegate(this);
			logManager = cm;
			logEntry = entry;
			logEntry.addPropertyChangeListener(weakPropertyChangeDelegate);
			state = getState();
			setSelected(state);
		}

		public boolean getState()
		{
			return logEntry.isOpen();
		}

		public void actionPerformed(ActionEvent evt)
		{
			// Always opens, never closes; the checkbox is then reset from the entry's open flag.
			logManager.openLog(logEntry);
			state = getState();
			setSelected(state);
		}

		public void propertyChange(PropertyChangeEvent evt)
		{
			String type = evt.getPropertyName();
			// A rename updates the item label; an open change updates the checkbox.
			if ("name".equalsIgnoreCase(type)) {
				putValue(AbstractAction.NAME, logEntry.getName());
			}
			else if ("open".equalsIgnoreCase(type)) {
				state = getState();
				setSelected(state);
			}
		}

		/**
		 * Actions are equal when their entries are equal, so two actions for one entry match.
		 */
		public int hashCode()
		{
			return logEntry.hashCode();
		}
		public boolean equals(Object o)
		{
			if (o instanceof ShowLogAction) {
				return logEntry.equals(((ShowLogAction)o).logEntry);
			}
			return false;
		}
	}
}
