/*
 * Maps canonical XMLName keys to attribute values and lets callers look up by a String name or a
 * numeric name ID instead. A String goes through the shared XMLNameCache and an ID through
 * XMLName.getInstance before the HashMap lookup.
 */
package com.dalteren.kali;

import com.dalteren.xml.XMLName;
import com.dalteren.xml.XMLNameCache;

import java.util.HashMap;

/**
 * The attributes of one parsed Kali element, keyed by their canonical XMLName. A value can be
 * looked up by the attribute's name or by its name ID (XMLName.uniqueID).
 */
public class KaliAttributes extends HashMap<XMLName, String> {

	public KaliAttributes() {
		super();
	}

	public KaliAttributes(int initialCapacity) {
		super(initialCapacity);
	}

	public KaliAttributes(KaliAttributes copy) {
		super(copy);
	}

	public String getValue(String name) {
		// Goes through the overridden get, which converts the String to its XMLName.
		return get(name);
	}

	public String getValue(int nameID) {
		return super.get(XMLName.getInstance(nameID));
	}

	/** Takes an XMLName or the attribute's name as a String. */
	@Override
	public String get(Object key) {
		return super.get(toKey(key));
	}

	public String remove(int nameID) {
		return super.remove(XMLName.getInstance(nameID));
	}

	/** Takes an XMLName or the attribute's name as a String, and returns the removed value. */
	@Override
	public String remove(Object key) {
		return super.remove(toKey(key));
	}

	public boolean hasAttribute(int nameID) {
		return containsKey(XMLName.getInstance(nameID));
	}

	private static Object toKey(Object key) {
		// Strings are looked up in the shared cache; any other key is used as is, so a key of
		// another type finds nothing.
		return (key instanceof String) ? XMLNameCache.getCache().get((String) key) : key;
	}
}
