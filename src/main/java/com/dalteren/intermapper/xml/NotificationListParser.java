/*
 * Parses notification lists into one list that mixes notifier definitions (NotificationInfo) with
 * per-target notify entries (NotifyInfo), or, for a ronotification element with no list to reuse,
 * into a single NotificationListEntry. parse picks the result container, records server version
 * flags and reads the map id, target and source alias from the root attributes. startElement
 * creates the current NotificationInfo and fills it from each method child, and builds a
 * NotifyInfo for each notify or notify_default tag. endElement pairs the message just captured
 * with the method element that closes and adds finished notifications to the list. Because
 * subject, attribute and msg are shared across callbacks, a method's message must close before the
 * method does.
 */
package com.dalteren.intermapper.xml;

import com.dalteren.intermapper.NotificationListEntry;
import com.dalteren.intermapper.NotifyInfo;
import com.dalteren.intermapper.prefs.NotificationInfo;
import com.dalteren.intermapper.prefs.NotificationMessage;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.ParseException;
import com.dalteren.util.StringUtils;
import com.dalteren.xml.XMLName;

import java.util.LinkedList;
import java.util.List;

public class NotificationListParser extends KaliElementHandler
{
	public static final String TAG = "notificationlist";
	
	public static final String NOTIFY_LIST = "notifylist",
							   NOTIFY_LIST_lINK = "notifylist_link",
							   RONOTIFICATION = "ronotification"; // read-only stuff
	
	private static final int TAG_ID = getNameID(TAG),
							 NOTIFY_LIST_ID = getNameID(NOTIFY_LIST),
							 NOTIFY_LIST_LINK_ID = getNameID(NOTIFY_LIST_lINK),
							 RONOTIFICATION_ID = getNameID(RONOTIFICATION),
							 NOTIFICATION = getNameID("notification"), NOTIFY = getNameID("notify"),
							 NOTIFY_DEAFULT = getNameID("notify_default"), SCHEDULE = getNameID("weeklyschedule"),
							 MAP_ID = getNameID("mapid");
	private static final int SMTP_MAIL = getNameID("smtpmail"), AUDIBLE = getNameID("audible"),
							 SNMP_TRAP = getNameID("snmptrap"), SNPP_PAGER = getNameID("snpppager"),
							 SMS_TEXT = getNameID("smstext"), MODEM_PAGER = getNameID("modempager"),
							 WIN_POPUP = getNameID("winpopup"), CMD_LINE = getNameID("cmdline"),
							 SYSLOG = getNameID("syslog"), GROUP = getNameID("group"),
							 AUTOMATE = getNameID("automate"), POWERSHELL = getNameID("powershell");
	
	private static final int MESSAGE = getNameID("message");
	
	/**
	 * value is what getValue returns: either the notification list or a single read-only entry.
	 * target is the root element's target attribute.
	 */
	private Object value, target;
	
	/**
	 * An empty or null map id makes the default target fall back to target.
	 */
	private String mapID = "";
	
	private Object sourceAlias;
	
	private List<Object> notificationList;
	
	private NotificationInfo notification;
	
	/**
	 * attribute holds the address, pager, SMS or popup id from a method's start tag until its end
	 * tag pairs it with the message.
	 */
	private String attribute, subject;
	
	private NotificationMessage msg;

	/**
	 * A four-slot buffer for parsing auli4 values, allocated on first use and reused afterwards.
	 */
	private int[] outValues = null;
	
	private boolean serverAtLeast614 = false, serverAtLeast640, useInterfaceAlert = false;
	
	public NotificationListParser() { /* Do nothing */	}
	
	@Override
	public void parse(XMLName name, KaliAttributes atts, Object copy) throws ParseException
	{
		// A supplied List is appended to, so one list can collect several notification elements.
		if(copy instanceof List)
		{ value = notificationList = castAsList(copy); }
		else
		{
			// This branch returns before the version flags and root attributes are read and before
			// the base parse, so no child elements of ronotification are handled here.
			if(name.uniqueID == RONOTIFICATION_ID)
			{
				value = parseNotificationListEntry(atts);
				return;
			}
			value = notificationList = new LinkedList<>();
		}
		
		serverAtLeast614 = isServerAtLeastVersion("6.1.4");
		serverAtLeast640 = isServerAtLeastVersion("6.4");
		useInterfaceAlert = isServerAtLeastVersion("6.0");
		
		// Example: mapid="12" with target="x" makes getDefaultNotificationTarget return "12";
		// without mapid it returns "x".
		mapID = atts.hasAttribute(MAP_ID) ? atts.getValue("mapid") : "";
		target = atts.getValue("target");
		sourceAlias = atts.getValue("sourcealias");
		super.parse(name, atts, copy);
	}
	
	private Object getDefaultNotificationTarget()
	{ return mapID == null || mapID.isEmpty() ? target : mapID; }
	
	@Override
	public void startElement(XMLName name, KaliAttributes atts)
	{
		int ID = name.uniqueID;
		
		// Each notification start replaces the current NotificationInfo; later child tags fill it
		// until its end tag adds it to the list.
		if(ID == NOTIFICATION)
		{ notification = new NotificationInfo(atts.getValue("id"), atts.getValue("name"), atts.getValue("method")); }
		else if(ID == SCHEDULE)
		{ notification.setSchedule(Boolean.parseBoolean(atts.getValue("active")), atts.getValue("bitmap")); }
		else if(ID == MESSAGE)
		{
			subject = atts.getValue("subject");
			// The buffer is cleared here so the message body is only the text inside the message
			// element.
			buffer.reset();
		}
		else if(ID == SMTP_MAIL)
		{ attribute = atts.getValue("address"); }
		else if(ID == SNPP_PAGER || ID == MODEM_PAGER)
		{ attribute = atts.getValue("pagerid"); }
		else if(ID == SMS_TEXT)
		{ attribute = atts.getValue("smsid"); }
		else if(ID == SYSLOG)
		{
			notification.setSyslogSettings(atts.getValue("address"), atts.getValue("facility"), atts.getValue("severity"));
		}
		else if(ID == WIN_POPUP)
		{ attribute = atts.getValue("popupid"); }
		else if(ID == SNMP_TRAP)
		{ notification.setSNMPTrap(atts.getValue("address"), atts.getValue("community")); }
		else if(ID == AUDIBLE)
		{ notification.setSounds(atts.getValue("down"), atts.getValue("up"), atts.getValue("alarm"), atts.getValue("warning"),
								 atts.getValue("critical"), atts.getValue("major"), atts.getValue("minor"), atts.getValue("okay"),
								 atts.getValue("trap")); notification.setNdFlows(atts.getValue("ndflows"));
								 notification.setNdSched(atts.getValue("ndsched"));
		}
		else if(ID == NOTIFY)
		{
			String targetAlias, auliStr, notifyType;
			boolean copyOfDefaultNotify;
			NotifyInfo notify = null;
			
			targetAlias = atts.getValue("id");
			auliStr = atts.getValue("auli4");
			
			// A missing or empty alertable attribute defaults to "device".
			notifyType = atts.getValue("alertable");
			
			if(notifyType == null || notifyType.isEmpty())
			{ notifyType = "device"; }
			
			// Boolean.parseBoolean treats any value other than "true" (case ignored) as false, so
			// an absent defcopy means not a copy.
			copyOfDefaultNotify = Boolean.parseBoolean(atts.getValue("defcopy"));
			
			// When auli4 is present its values replace the individual down, up and other flag
			// attributes.
			if(auliStr != null && !auliStr.isEmpty())
			{
				if(outValues == null || outValues.length < 4)
				{ outValues = new int[4]; }
				
				// Parses the comma-separated auli4 text into the four slots of outValues.
				StringUtils.strToInt32s(outValues, 4, auliStr, ',', 0);
				
				// A target of "default" updates the shared default entry, keyed by the map id when
				// there is one.
				if(target != null && target.toString().equals("default"))
				{ notify = NotifyInfo.updateDefaultNotifyInfo(targetAlias, getDefaultNotificationTarget(), outValues, sourceAlias, notifyType); }
				else
				{
					notify = NotifyInfo.getNotifyInfo(targetAlias, target, outValues, sourceAlias, notifyType);
					
					// Servers older than 6.4 have empty, default-sounds or copy-of-default
					// notifiers replaced by syncWithDefault; otherwise the entry only records the
					// defcopy flag.
					if((!serverAtLeast640) && (notify.isEmptyNotifier() || notify.isSoundsDefault() || NotifyInfo.isCopyOfDefault(notify)))
					{ notify = NotifyInfo.syncWithDefault(notify, target); }
					else
					{ notify.setAsCopyOfDefault(copyOfDefaultNotify); }
				}
			}
			else
			{
				// Without auli4, the alert kinds come from separate boolean attributes, with
				// delay, repeat and count passed on as text.
				notify = NotifyInfo.getNotifyInfo(targetAlias, target, Boolean.parseBoolean(atts.getValue("down")),
												  Boolean.parseBoolean(atts.getValue("up")), Boolean.parseBoolean(atts.getValue("critical")),
												  Boolean.parseBoolean(atts.getValue("alarm")), Boolean.parseBoolean(atts.getValue("warn")),
												  Boolean.parseBoolean(atts.getValue("okay")), Boolean.parseBoolean(atts.getValue("trap")),
												  atts.getValue("delay"), atts.getValue("repeat"), atts.getValue("count"), sourceAlias, notifyType);
				
				if((!serverAtLeast640) && (notify.isEmptyNotifier() || notify.isSoundsDefault() || NotifyInfo.isCopyOfDefault(notify)))
				{ notify = NotifyInfo.syncWithDefault(notify, target); }
				else
				{ notify.setAsCopyOfDefault(copyOfDefaultNotify); }
			}
			
			// Only non-null results are added to the list.
			if(notify != null)
			{ notificationList.add(notify); }
		}
		else if(ID == NOTIFY_DEAFULT)
		{
			NotifyInfo notify;
			String auliStr, notifyType;
			
			auliStr = atts.getValue("auli4");
			
			notifyType = atts.getValue("alertable");
			
			if(notifyType == null || notifyType.isEmpty())
			{ notifyType = "device"; }
			
			if(auliStr != null && !auliStr.isEmpty())
			{
				if(outValues == null || outValues.length < 4)
				{ outValues = new int[4]; }
				
				// This uses the three-argument overload of strToInt32s, unlike the notify branch.
				StringUtils.strToInt32s(outValues, auliStr, ',');
				
				notify = NotifyInfo.updateDefaultNotifyInfo(atts.getValue("id"), getDefaultNotificationTarget(), outValues, sourceAlias, notifyType);
			}
			else
			{
				// Default entries always go to getDefaultNotificationTarget, whatever the target
				// attribute says.
				notify = NotifyInfo.updateDefaultNotifyInfo(atts.getValue("id"), getDefaultNotificationTarget(), Boolean.parseBoolean(atts.getValue("down")),
															Boolean.parseBoolean(atts.getValue("up")), Boolean.parseBoolean(atts.getValue("critical")),
															Boolean.parseBoolean(atts.getValue("alarm")), Boolean.parseBoolean(atts.getValue("warn")),
															Boolean.parseBoolean(atts.getValue("okay")), Boolean.parseBoolean(atts.getValue("trap")),
															atts.getValue("delay"), atts.getValue("repeat"), atts.getValue("count"), sourceAlias, notifyType);
				
			}
			
			if(notify != null)
			{ notificationList.add(notify); }
		}
		else if(ID == CMD_LINE)
		{ notification.setCommandLine(atts.getValue("command"), atts.getValue("success")); }
		else if(ID == POWERSHELL)
		{
			String computername, authentication;
			
			computername = atts.getValue("computername");
			// A missing computername becomes the "${AlertingDevice}" placeholder and a missing
			// authentication becomes "Default"; other attributes pass through as given.
			if(computername == null)
			{ computername = "${AlertingDevice}"; }
			
			authentication = atts.getValue("authentication");
			if(authentication == null)
			{ authentication = "Default"; }
			notification.setPsCmdLine(atts.getValue("command"), atts.getValue("success"),
									  atts.getValue("input"), atts.getValue("execution"),
									  atts.getValue("user"), atts.getValue("password"),
									  computername, authentication);
		}
		else if(ID == GROUP)
		{ buffer.reset(); }
		else if(ID == AUTOMATE)
		{
			notification.setAutoMateSettings(atts.getValue("system"), atts.getValue("taskpath"), atts.getValue("taskid"),
											 atts.getValue("runbyid"), atts.getValue("taskpassword"), atts.getValue("retrylimit"),
											 atts.getValue("retryinterval"), atts.getValue("consolidationlimit"), atts.getValue("consolidationperiod"));
		}
		
		// msg is cleared at every start tag, so in <smtpmail><message>…</message></smtpmail> the
		// message reaches setSMTP only because no tag opens between the two end tags.
		msg = null;
	}
	
	@Override
	public void endElement(XMLName name)
	{
		int id = name.uniqueID;
		
		// Any of the three list tags closing ends parsing for this handler.
		if(id == TAG_ID || id == NOTIFY_LIST_ID || id == NOTIFY_LIST_LINK_ID)
		{ endParsing(); }
		else if(id == NOTIFICATION)
		{
			// A notification is added only at its end tag, after all its method children have
			// filled it.
			notificationList.add(notification);
			notification = null;
		}
		else if(id == MESSAGE)
		{ msg = new NotificationMessage(subject, buffer.toString()); }
		else if(id == SMTP_MAIL)
		{ notification.setSMTP(attribute, msg); }
		else if(id == SNPP_PAGER)
		{ notification.setSNPP(attribute, msg); }
		else if(id == SYSLOG)
		{ notification.setSyslogMessage(msg); }
		else if(id == MODEM_PAGER)
		{ notification.setModem(attribute, msg); }
		else if(id == SMS_TEXT)
		{ notification.setSMS(attribute, msg); }
		else if(id == WIN_POPUP)
		{ notification.setWinPopup(attribute, msg); }
		else if(id == CMD_LINE)
		{ notification.setCommandLineMessage(msg); }
		else if(id == POWERSHELL)
		{ notification.setPsCmdLineMessage(msg); }
		else if(id == GROUP)
		{
			// Collects each piece of the group text that ends in a comma: "a,b," gives [a, b]. A
			// comma at the very start stops the loop at once and gives an empty group.
			int index = 0, comma;
			String notifiers = buffer.toString();
			List<String> notificationGroup = new LinkedList<String>();
			
			comma = notifiers.indexOf(',', index);
			while(comma > 0)
			{
				notificationGroup.add(notifiers.substring(index, comma++));
				index = comma;
				comma = notifiers.indexOf(',', index);
			}
			
			notification.setGroup(notificationGroup);
		}
		else if(id == AUTOMATE)
		{ notification.setAutoMateMessage(msg); }
	}
	
	@Override
	public Object getValue()
	{ return value; }
	
	@Override
	protected void endParsing()
	{
		// The base cleanup runs first, then the per-list state is cleared, so getValue returns
		// null after parsing ends.
		super.endParsing();
		
		notificationList = null;
		target = null;
		value = null;
		notification = null;
		msg = null;
	}
	
	public static NotificationListEntry parseNotificationListEntry(KaliAttributes atts)
	{
		String name = atts.getValue("name");
		
		// A missing name becomes the empty string; active is true only for "true" (case ignored).
		return new NotificationListEntry(atts.getValue("id"), name != null ? name : "", atts.getValue("method"), Boolean.parseBoolean(atts.getValue("active")));
	}
	
}
