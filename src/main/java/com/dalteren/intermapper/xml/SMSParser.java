package com.dalteren.intermapper.xml;

import com.dalteren.intermapper.prefs.ModemPageSettings;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.ParseException;
import com.dalteren.xml.XMLName;
import com.dalteren.xml.XMLNameCache;

/**
 * Parses an <tt>&lt;smssettings&gt;</tt> tag, generating a pager-settings
 * object.
 * 
 */
public class SMSParser extends KaliElementHandler {

	/* XML Parsing stuff */

	public static final String TAG = "smssettings";
	private static final int TAG_ID = getNameID(TAG);
	private static final int SERVICE_ID = getNameID("smsservice");
	private static final int USER_ID = getNameID("smsuser");

	private ModemPageSettings settings;

	/**
	 * new KaliElementHandler to parse an <tt>&lt;smssettings&gt;</tt> tag
	 * instance.
	 */
	public SMSParser() {
		super();
	}

	/**
	 * Prepares to parse our settings.
	 */
	@Override
	public void parse(XMLName name, KaliAttributes attributes, Object obj)
			throws ParseException {
		settings = new ModemPageSettings();
		super.parse(name, attributes, obj);
	}

	@Override
	public void startElement(final XMLName name, final KaliAttributes attrs) {
		final int ID = name.uniqueID;

		// Service and user elements are read from their attributes alone; no text is collected.
		if (ID == SERVICE_ID)
			settings.addService(attrs);
		else if (ID == USER_ID) {
			final String smsid = attrs.getValue("smsid");
			// An smsid value is copied under the pagerid name before the subscriber is added;
			// attributes without smsid pass through unchanged.
			if (smsid != null)
				attrs.put(XMLNameCache.getCache().get("pagerid"), smsid);
			settings.addSubscriber(attrs);
		}
	}

	/** Ends parsing when the settings tag closes. */
	@Override
	public void endElement(final XMLName name) throws ParseException {
		if (name.uniqueID == TAG_ID)
			end(name, null);
	}

	/** Returns the completed ModemPageSettings object. */
	@Override
	public Object getValue() {
		return settings;
	}

	@Override
	protected void endParsing() {
		super.endParsing();
		// After parsing ends, getValue returns null.
		settings = null;
	}

}
