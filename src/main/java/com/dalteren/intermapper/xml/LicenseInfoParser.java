/*
 * Turns "serialnumber" elements into LicenseInfo objects gathered in a list. Each parse call
 * builds one LicenseInfo from the start tag's attributes, appends it to the list and hands on to
 * the base parse. endElement copies the buffered element text into the license built last, then
 * ends parsing, which drops the list and the current license.
 */
package com.dalteren.intermapper.xml;

import com.dalteren.intermapper.prefs.LicenseInfo;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.ParseException;
import com.dalteren.xml.XMLName;

import java.util.LinkedList;
import java.util.List;

public class LicenseInfoParser extends KaliElementHandler
{
	public static final String TAG = "serialnumber";
	
	private static final int TAG_ID = getNameID(TAG);
	
	private List<LicenseInfo> list;
	
	private LicenseInfo license;
	
	public LicenseInfoParser() { /* do nothing */ }
	
	@Override
	public void parse(XMLName name, KaliAttributes atts, Object copy) throws ParseException
	{
		// A List passed as copy is reused, so several serialnumber elements can add to one
		// caller-owned list; anything else starts a fresh list.
		if(copy instanceof List)
		{ list = castAsList(copy); }
		else
		{ list = new LinkedList<>(); }
		
		if(name.uniqueID == TAG_ID)
		{
			list.add(license = parseLicenseInfo(atts));
		}
		
		super.parse(name, atts, copy);
		
		// The inherited text buffer is cleared after the base parse, so endElement reads only text
		// gathered after this point.
		buffer.reset();
	}
	
	@Override
	public void startElement(XMLName name, KaliAttributes atts) { /* do nothing */ }
	
	@Override
	public void endElement(XMLName name)
	{
		// Only the serialnumber end tag stores text, but any end tag ends parsing.
		if(name.uniqueID == TAG_ID)
		{ license.setInfo(buffer.toString()); }
		
		endParsing();
	}
	
	@Override
	public Object getValue() { return list; }
	
	@Override
	protected void endParsing()
	{
		buffer.reset();
		
		super.endParsing();
		
		list = null;
		
		license = null;
	}
	
	/**
	 * Attribute values go to the LicenseInfo constructor in this fixed order, and absent
	 * attributes are passed as whatever getValue returns for them.
	 */
	public static LicenseInfo parseLicenseInfo(KaliAttributes atts)
	{
		return new LicenseInfo
		(
			atts.getValue("product"), atts.getValue("count"), atts.getValue("type"),
			atts.getValue("expires"), atts.getValue("registeredto"), atts.getValue("supportexpires"), atts.getValue("status"),
			atts.getValue("activation"), atts.getValue("activationRequired"), atts.getValue("serialno"), atts.getValue("table")
		);
	}
}
