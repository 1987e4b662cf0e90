/*
 * Builds a list of LogFile entries from a logfilelist element. parse starts a new list before the
 * base parse. Each logfile start tag adds an entry built from its attributes, and the matching end
 * tag sets that entry's description from the buffered text. Any other start tag except
 * logfilelist, and any end tag other than logfile, ends parsing and drops the list.
 */
package com.dalteren.intermapper.xml;

import com.dalteren.intermapper.LogFile;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.kali.ParseException;
import com.dalteren.xml.XMLName;

import java.util.LinkedList;

public class LogFileListParser extends KaliElementHandler
{
	public static final String		TAG = "logfilelist";
	
	private static final int		TAG_ID = getNameID(TAG),
									LOGFILE_ID = getNameID("logfile");
	
	private LinkedList<LogFile>		logs;
	
	@Override
	public void parse(XMLName name, KaliAttributes atts, Object copy) throws ParseException
	{
		// The list is always new here; the copy argument is not merged.
		logs = new LinkedList<LogFile>();
		
		super.parse(name, atts, copy);
	}
	
	@Override
	public void startElement(XMLName name, KaliAttributes atts)
	{
		int ID = name.uniqueID;
		
		if(ID == LOGFILE_ID)
		{
			// Each flag is true only when its attribute equals "true" exactly; an absent attribute
			// or "TRUE" gives false.
			logs.add(new LogFile(atts.getValue("id"), "true".equals(atts.getValue("delete")), "true".equals(atts.getValue("special")),
								 atts.getValue(KaliUpdate.OBJECT_ID), atts.getValue("rotate"), "true".equals(atts.getValue("deletefile")),
								 atts.getValue("deletefileafter"), "true".equals(atts.getValue("usesyslog")),
								 atts.getValue("syslogserver"), atts.getValue("syslogfacility"), atts.getValue("syslogseverity")));
			// Cleared here so the description holds only text inside this logfile element.
			buffer.reset();
		}
		else if(ID != TAG_ID)
		{ endParsing(); }
	}
	
	@Override
	public void endElement(XMLName name)
	{
		if(name.uniqueID == LOGFILE_ID)
		{
			// The description goes to the most recently added entry, which is the one just opened
			// because logfile elements do not nest.
			LogFile logfile = logs.getLast();
			logfile.setDescription(buffer.toString());
		}
		else
		{ endParsing(); }
	}
	
	@Override
	public Object getValue()
	{ return logs; }
	
	@Override
	protected void endParsing()
	{
		super.endParsing();
		logs = null;
	}
	
}
