package com.dalteren.kali;

import com.dalteren.xml.XMLName;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A content parser used for tags that contain a list of &lt;item&gt; tags, 
 * each with a list of attributes.
 * 
 */
public class KaliListParser extends KaliElementHandler {
    protected List<Map<XMLName, String>> items;
    protected int listTag;
    
	/*
	 * starts a new list for the element 'name'
	 */
	public void parse(XMLName name, KaliAttributes attributes, Object list) throws ParseException {
		// The opening tag is remembered so nested item end tags don't close the list.
		listTag = name.uniqueID;
		items = new LinkedList<>();
		super.parse(name, attributes, list);
	}
	
	/*
	 * every nested element adds a copy of its attributes to the list
	 */
	public void startElement(XMLName tag, KaliAttributes attributes) {
		items.add(new KaliAttributes(attributes));
	}

	/*
	 * only pay attention for ending tag = listTag
	 */
	public void endElement(XMLName tag) throws ParseException {
		// Only the list's own closing tag finishes it.
		if (tag.uniqueID == listTag)
			end(tag, null);
	}

	/*
	 * the value to return is the list filled
	 */
	public List<Map<XMLName, String>> getValue() {
		return items;
	}

	/*
	 * drop the list when we're done with it
	 */
	protected void endParsing() {
		super.endParsing();
		// getValue() returns null after parsing ends.
		items = null;
	}
}
