/*
 * Reads an option list into a List whose slot 0 holds the list's message text and whose later
 * slots hold OptionListItem entries, each made of id, icon and label text. parse runs the base
 * parse first, then reuses a list passed as copy or creates one, and remembers the opening tag's
 * id so that the matching end tag finishes parsing. Option icons are looked up through the
 * MediaManager given to the constructor. Any unexpected start tag is logged and ends parsing.
 */
package com.dalteren.intermapper.xml;

import com.dalteren.CDebug;
import com.dalteren.intermapper.MediaManager;
import com.dalteren.intermapper.OptionListItem;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.ParseException;
import com.dalteren.xml.XMLName;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class OptionListParser extends KaliElementHandler
{
	public static final String TAG = "optionlist", MSG_TAG = "message";
	private static final String DATA_TAG = "option";
	
	private static final int TAG_ID = getNameID(TAG), DATA_ID = getNameID(DATA_TAG), MSG_ID = getNameID(MSG_TAG);

	/**
	 * Required; the constructor throws NullPointerException when it is null.
	 */
	private final MediaManager mediaManager;
	
	private List<Object> optionList;
	
	private int tag;
	
	private Object id;
	private Icon icon;
	
	public OptionListParser(MediaManager media)
	{
		mediaManager = media;
		if(mediaManager == null)
		{ throw new NullPointerException("Null MediaManager in OptionListParser constructor!"); }
	}
	
	@Override
	public void parse(XMLName name, KaliAttributes atts, Object copy) throws ParseException
	{
		super.parse(name, atts, copy);
		
		// A reused list that is already non-empty is assumed to have slot 0 reserved; otherwise
		// slot 0 is filled with null before any options are added.
		if(copy instanceof List)
		{ optionList = castAsList(copy); }
		else
		{ optionList = new ArrayList<Object>(20); }
		
		// Ensure there's an attachment point for the message, later.
		if(optionList.isEmpty()) { optionList.add(0, null); }
		
		// The opening tag's id, not TAG_ID, decides when parsing ends, so the handler can also be
		// entered on a different wrapper element.
		tag = name.uniqueID;
	}
	
	@Override
	public void startElement(XMLName name, KaliAttributes atts)
	{
		int ID = name.uniqueID;
		
		if(ID == DATA_ID)
		{
			id = atts.getValue("id");
			
			String iconID = atts.getValue("icon");
			if(iconID != null)
			{
				// A blank icon attribute counts as no icon, so the MediaManager is not asked for
				// it.
				iconID = iconID.trim();
				if(iconID.length() == 0)
				{ iconID = null; }
			}
			
			icon = iconID == null ? null : mediaManager.getIcon(iconID);
			
			// Cleared so the label is only this option's text.
			buffer.reset();
		}
		else if(ID == MSG_ID)
		{ buffer.reset(); }
		else if(ID != TAG_ID)
		{
			// Unexpected tags are logged and parsing ends, handing control back to the parent
			// handler.
			CDebug.error("XML", "Unexpected start tag found in OptionListParser: " + name + "\nPassing control back to " + parent);
			endParsing();
		}
	}
	
	@Override
	public void endElement(XMLName name)
	{
		// A message end tag overwrites slot 0, so a later message replaces an earlier one.
		int ID = name.uniqueID;
		if(ID == DATA_ID)
		{
			// Options without an id are skipped, but the id and icon are still cleared for the
			// next option.
			if(id != null)
			{
				optionList.add(new OptionListItem(id, icon, buffer.toString()));
			}
			icon = null;
			id = null;
		}
		else if(ID == MSG_ID)
		{ optionList.set(0, buffer.toString()); }
		
		// Checked apart from the branches above, so the closing list tag ends parsing whichever
		// branch ran.
		if(ID == tag)
		{ endParsing(); }
	}
	
	@Override
	public Object getValue()
	{ return optionList; }
	
	@Override
	protected void endParsing()
	{
		super.endParsing();
		optionList = null;
		tag = -1;
		icon = null;
		id = null;
	}
}
