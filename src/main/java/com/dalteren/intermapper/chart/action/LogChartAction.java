/*
 * Attaches a new log file to the chart shown in a window. The action wraps the server's log list
 * as a read-only Collection so LogFileDialog.newName can derive a default name from it. It then
 * shows the dialog, copies the chosen settings into a LogFile, and sends that log's XML to
 * attachLog. AttachListener turns the server's reply into an error dialog when attaching fails.
 */
package com.dalteren.intermapper.chart.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.KaliList;
import com.dalteren.intermapper.ListEntry;
import com.dalteren.intermapper.LogFile;
import com.dalteren.intermapper.LogFileDialog;
import com.dalteren.intermapper.LogListEntry;
import com.dalteren.intermapper.chart.StripChartWindow;
import com.dalteren.intermapper.net.LogIMConnection;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

public class LogChartAction extends ChartEditAction
{
    public LogChartAction(StripChartWindow chartWin)
    {
        super("chart-log", chartWin);
    }


    public void actionPerformed(ActionEvent evt)
    {
        // The window's connection must be a LogIMConnection; any other connection type makes these
        // casts throw ClassCastException.
        Collection<?> logList = new KaliListWrapper<LogListEntry>
            (((LogIMConnection)chartWindow.getConnection())
             .getLogManager().getLogList());
        List<String> logNames = ((LogIMConnection)chartWindow.getConnection())
            .getLogManager().getLogNames();

        LogFile log = new LogFile(LogFileDialog.newName(logList));
        LogFileDialog dialog = new LogFileDialog(chartWindow,
                                                 chartWindow.getConnection(),
                                                 chartWindow, logNames, log,
						 1);

        dialog.setVisible(true);
        // The dialog's results are read after setVisible returns and only if the dialog was not
        // cancelled; each setting is copied onto the LogFile before toXML serializes it.
        if (!dialog.cancelled())
            {
                log.setName(dialog.getLogName());
                log.setExpire(dialog.deleteFileAfter());
                log.setRotate(dialog.getRotateInterval());
                log.setUseSyslog(dialog.useSyslogServer());
                log.setSyslogServer(dialog.getSyslogServer());
                log.setSyslogFacility(dialog.getSyslogFacility());
                log.setSyslogSeverity(dialog.getSyslogSeverity());
                // The log name is captured for the listener so that a name clash can be reported
                // by name.
                chartWindow.getConnection()
                    .attachLog(chartWindow.getStripChart().getID(), 
                               log.toXML(), dialog.getUpdateInterval(),
                               new AttachListener(log.getName()));
            }
    }


    /**
     * Adapts a KaliList to the Collection interface for reading only: size, iteration and
     * membership are delegated to the list, and the mutating methods throw
     * UnsupportedOperationException.
     */
    private static class KaliListWrapper<T extends ListEntry>
        extends AbstractCollection<T>
    {
        private final KaliList<T> list;

        KaliListWrapper(KaliList<T> kalilist)  {  list = kalilist;  }

        public int size()  {  return list.getSize();  }

        /**
         * Passing an object that is not a ListEntry throws ClassCastException rather than
         * returning false.
         */
        public boolean contains(Object o)
        {  return (((KaliList)list).indexOf((ListEntry)o) >= 0);  }

        public Iterator<T> iterator()  {  return list.iterator();  }

        public Object[] toArray()
        {
            // The list's lock is held while sizing and copying, so the array length and its
            // contents stay consistent against writers that use the same lock.
            synchronized (list.getLock())
                {
                    return this.toArray(new ListEntry[this.size()]);
                }
        }
        
        public boolean add(ListEntry o)
        {
            throw new UnsupportedOperationException("add is not implemented " +
						    "in KaliListWrapper!");
        }

        public boolean remove(Object o)
        {
            throw new UnsupportedOperationException("remove is not " +
                                                    "implemented in " +
                                                    "KaliListWrapper!");
        }

        public boolean removeAll(Collection<?> c)
        {
            throw new UnsupportedOperationException("removeAll is not " +
						    "implemented in " +
						    "KaliListWrapper!");
        }

        public boolean retainAll(Collection<?> c)
        {
            throw new UnsupportedOperationException("retainAll is not " +
						    "implemented in " +
						    "KaliListWrapper!");
        }

        public void clear()
        {
            throw new UnsupportedOperationException("clear is not " +
						    "implemented in " +
						    "KaliListWrapper!");
        }

        /**
         * Two wrappers are equal when their wrapped lists are equal, and hashCode is derived only
         * from the list's hash, so the two stay consistent.
         */
        public boolean equals(Object o)
        {
            if (o instanceof KaliListWrapper)
                return list.equals(((KaliListWrapper)o).list);
            return false;
        }
        
        public int hashCode()
        {  return (list.hashCode() ^ 0x1111000);  }
    }

    
    private static class AttachListener
        implements KaliEventResponder
    {
        private final String log;

        private AttachListener(String logname)
        {  log = logname;  }

        public void handleKaliResponse(KaliResponse evt)
        {
            int error = evt.getResponseCode();
            String errMsg;

            switch (error)
                {
		// Success and an unimplemented response both end without a message.
		case KaliResponse.OK:
		case KaliResponse.UNIMPLEMENTED:
		    break;
		    
		case KaliResponse.UNAUTHORIZED:
		case KaliResponse.NOT_FOUND:
                    Object value = evt.getValue();
                    if (value != null)
                        errMsg = value.toString();
                    else
                        errMsg = null;
                    OptionDialogFactory.showMessageDialogLater
                        (GUIResources.getText("errors", "Unable to attach log to chart."),
                         errMsg, GUIResources.getText("errors", "Export Error"),
                         JOptionPane.ERROR_MESSAGE);
		    break;
		
	    // A bad parameter without server text is reported as a name clash; for a log named cpu,
	    // the message reads: A log file named "cpu" already exists.
	    case KaliResponse.BAD_PARAMETER:
		value = evt.getValue();
                if (value != null)
		    errMsg = value.toString();
		else
		    {
			errMsg = GUIResources.getText("errors",
						       "A log file named \"{0}\" already exists.");
			errMsg = MessageFormat.format(errMsg, log);
		    }
		OptionDialogFactory.showMessageDialogLater
                    (GUIResources.getText("errors", "Unable to attach log to chart."),
		     errMsg, GUIResources.getText("errors", "Export Error"),
		     JOptionPane.ERROR_MESSAGE);
		break;
		    
		// Any other response code is passed to KaliDebug.handleError.
		default:
		    KaliDebug.handleError(evt);
                }
	}
    }
}
