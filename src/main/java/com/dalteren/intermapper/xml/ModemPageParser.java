/*
 * Collects modem paging services and subscribers into one ModemPageSettings. parse creates new
 * settings before the base parse. startElement passes each modempageservice or modempageuser tag's
 * attributes to the settings and ignores other tags. The closing modempagesettings tag calls end
 * with no value.
 */
package com.dalteren.intermapper.xml;

import com.dalteren.intermapper.prefs.ModemPageSettings;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.ParseException;
import com.dalteren.xml.XMLName;

public class ModemPageParser extends KaliElementHandler
{
	public static final String		TAG = "modempagesettings";
	
	private static final int		TAG_ID = getNameID(TAG),
									SERVICE_ID = getNameID("modempageservice"),
									USER_ID = getNameID("modempageuser");
	private ModemPageSettings		settings;
	
	@Override
	public void parse(XMLName name, KaliAttributes atts, Object copy) throws ParseException
	{
		// A new object on every parse, so the copy argument is never merged into.
		settings = new ModemPageSettings();
		
		super.parse(name, atts, copy);
	}
	
	@Override
	public void startElement(XMLName name, KaliAttributes atts)
	{
		int ID = name.uniqueID;
		
		if(ID == SERVICE_ID)
		{ settings.addService(atts); }
		else if(ID == USER_ID)
		{ settings.addSubscriber(atts); }
	}
	
	@Override
	public void endElement(XMLName name) throws ParseException
	{
		// End tags of the nested elements are ignored, so only the list's own closing tag stops
		// parsing.
		if(name.uniqueID == TAG_ID)
		{
			end(name, null);
		}
	}
	
	@Override
	public Object getValue() { return settings; }
	
	@Override
	protected void endParsing()
	{
		super.endParsing();
		// The settings are dropped after parsing ends, so getValue returns null from then on.
		settings = null;
	}
}
