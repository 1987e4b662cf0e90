package com.dalteren.intermapper.xml;

import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.ParseException;
import com.dalteren.xml.XMLName;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a <tt>&lt;serialmodemdevices&gt;</tt> tag, generating a list of
 * devices.<br>
 * <br>
 * This parser collects the names of the contained <tt>&lt;serialmodem&gt;</tt>
 * tags and stops when the containing <tt>&lt;serialmodemdevices&gt;</tt> tag
 * ends.
 * 
 */
public class SerialModemParser extends KaliElementHandler {

	/* XML Parsing stuff */

	public static final String TAG = "serialmodemdevices";
	private static final int TAG_ID = getNameID(TAG);
	private static final int MODEM_ID = getNameID("serialmodem");

	private List<String> list;

	/**
	 * new KaliElementHandler to parse a <tt>&lt;serialmodemdevices&gt;</tt> tag
	 * instance.
	 */
	public SerialModemParser() {
		super();
	}

	/**
	 * Prepares to parse our device list.
	 */
	@Override
	public void parse(XMLName name, KaliAttributes attributes, Object obj)
			throws ParseException {
		list = new ArrayList<String>();
		super.parse(name, attributes, obj);
	}

	@Override
	public void startElement(final XMLName name, final KaliAttributes attrs) {
		// Each serialmodem element adds one entry in document order; duplicate names are kept.
		if (name.uniqueID == MODEM_ID)
			list.add(attrs.getValue("name"));
	}

	/** Ends parsing when the device list tag closes. */
	@Override
	public void endElement(final XMLName name) {
		// Only the closing device-list tag ends parsing, and endParsing clears the list.
		if (name.uniqueID == TAG_ID)
			endParsing();
	}

	/** Returns the completed list of serial modems. */
	@Override
	public Object getValue() {
		return list;
	}

	@Override
	protected void endParsing() {
		super.endParsing();
		list = null;
	}

}
