package com.dalteren.intermapper.xml;

import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.KaliListParser;
import com.dalteren.kali.KaliParser;
import com.dalteren.kali.ParseException;
import com.dalteren.xml.XMLName;

import java.util.HashMap;
import java.util.Map;

/**
 * Parses a <tt>&lt;preflist&gt;</tt> tag, storing the results in a <tt>Map</tt>
 * of objects.
 * 
 */
public class PrefListParser extends KaliElementHandler {

	/* XML Parsing Stuff */

	public static final String TAG = "preflist";
	private static final int TAG_ID = getNameID(TAG);
	private static final int PREF = getNameID("pref");

	private Map<String, Object> prefs;
	private int tag;
	private String key;
	private Object value;

	/**
	 * new KaliElementHandler to parse a <tt>&lt;preflist&gt;</tt> tag instance.
	 */
	public PrefListParser() {
		super();
	}

	/**
	 * Instantiate our container variables; the first time <tt>parse()</tt> is
	 * invoked, we just initialize our containers.
	 */
	@Override
	public void parse(XMLName name, KaliAttributes attributes, Object obj)
			throws ParseException {
		prefs = new HashMap<String, Object>(10);
		// The opening tag's ID is kept so endElement stops on that tag, whatever it was named.
		tag = name.uniqueID;
		key = null;
		value = null;
		super.parse(name, attributes, obj);
	}

	@Override
	public void startElement(XMLName name, KaliAttributes attributes)
			throws ParseException {
		KaliElementHandler handler;
		int ID;
		ID = name.uniqueID;
		if (ID == PREF) {
			// A non-null key marks that we are inside a pref; nested elements are delegated only
			// while it is set.
			key = attributes.get("key");
			buffer.reset();
		} else {
			// The opening tag needs no action; any other unknown element outside a pref ends
			// parsing of the list.
			if (ID == TAG_ID)
				;// this is what happens at first
			else {
				// a nested element inside a <pref>: delegate it to a matching handler

				if (key != null) {
					handler = null;
					if (parent instanceof KaliParser) {
						handler = ((KaliParser) parent).getParser(name
								.toString());
					} else if (parent instanceof KaliElementHandler) {
						handler = (KaliElementHandler) parent;
					}
					if (handler != null) {
						// The delegate shares this parser and buffer, and its result becomes the
						// pref's value in place of the raw text.
						handler.init(parser, buffer);
						handler.parse(name, attributes, value);
						value = handler.getValue();
					} else {
						parent.startElement(name, attributes);
					}
				} else
					endParsing();
			}
		}
	}

	@Override
	public void endElement(XMLName name) {
		KaliElementHandler handler;
		int ID = name.uniqueID;

		if (ID == PREF) {
			// A pref with no delegated value falls back to its trimmed text, e.g. "  42 " is
			// stored as "42".
			if (value == null)
				value = buffer.toString().trim();
			// A repeated key overwrites the earlier value; key and value are cleared so the next
			// pref starts fresh.
			prefs.put(key, value);
			key = null;
			value = null;
		}

		if (ID == tag)
			endParsing();
		else {
			if (ID != PREF) {
				handler = null;

				if (parent instanceof KaliParser) {
					handler = ((KaliParser) parent).getParser(name.toString());
				} else if (parent instanceof KaliElementHandler) {
					handler = (KaliElementHandler) parent;
				}
				// Only a list handler supplies a value when a nested element closes.
				if (handler instanceof KaliListParser) {
					KaliListParser listparser = (KaliListParser) handler;
					value = listparser.getValue();
				}

			}
		}

	}

	/** Returns the Map of parsed objects. */
	@Override
	public Object getValue() {
		return prefs;
	}

	/** Resets container variables after parsing */
	@Override
	protected void endParsing() {
		super.endParsing();
		// After parsing ends, getValue returns null and no closing tag matches tag.
		prefs = null;
		tag = -1;
	}

}
