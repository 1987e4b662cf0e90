/*
 * Turns a probelist or probedata element into a flat list. parse() starts or reuses the list,
 * records the root tag and feeds the root's own start tag through startElement, which appends
 * Probe or ProbeData objects as their tags open. Text of param and description children collects
 * in the shared buffer and is attached to the current object in endElement. currentProbe decides
 * where parameters go: while a probe is open its params attach to it, and otherwise they attach to
 * the probedata entry. Parsing ends when the root tag closes.
 */
package com.dalteren.intermapper.xml;

import com.dalteren.CDebug;
import com.dalteren.intermapper.Probe;
import com.dalteren.intermapper.ProbeData;
import com.dalteren.intermapper.ProbeParameterData;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.ParseException;
import com.dalteren.xml.XMLName;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a <tt>&lt;probelist&gt;</tt> or <tt>&lt;probedata&gt;</tt> tag
 * instance, generating a list of <tt>Probe</tt>s or <tt>ProbeData</tt> (plus
 * <tt>ProbeParameter</tt>s) objects.
 */
public class ProbeListParser extends KaliElementHandler {

	/* XML Parsing stuff */

	public static final String TAG = "probelist";
	private static final int TAG_ID = getNameID(TAG);
	public static final String DATA_TAG = "probedata";
	private static final int DATA_TAG_ID = getNameID(DATA_TAG);

	private static final int PROBE_TAG_ID = getNameID("probe");
	private static final int PARAM_ID = getNameID("param");

	private static final int DESCRIPTION_ID = getNameID("description");
	private static final int PARAMETERS_ID = getNameID("parameters");

	/**
	 * Holds mixed entries in document order: the probelist's info attribute value, Probe objects
	 * and ProbeData objects.
	 */
	private List<Object> probeList;
	/**
	 * uniqueID of the root element that opened this parse; endElement ends parsing only when this
	 * tag closes.
	 */
	private int tag;
	private String key;
	private Probe currentProbe;
	private ProbeData probeData;

	/**
	 * new KaliElementHandler to parse a <tt>&lt;probelist&gt;</tt> or
	 * <tt>&lt;probedata&gt;</tt> tag instance.
	 */
	public ProbeListParser() {
		super();
	}

	/**
	 * Initialize the list of Probes or ProbeData instances; the first time
	 * <tt>parse()</tt> is invoked, we just initialize our container.
	 */
	@Override
	public void parse(XMLName name, KaliAttributes attributes, Object obj)
			throws ParseException {
		// A list passed in by the caller is appended to rather than replaced, so several parses
		// can fill one list.
		if (obj instanceof List)
			probeList = castAsList(obj);
		else
			probeList = new ArrayList<Object>(100);

		tag = name.uniqueID;
		super.parse(name, attributes, obj);
		// The root's start tag reaches startElement only through this call. A probelist root
		// contributes its info value, and a probedata root creates its ProbeData entry.
		startElement(name, attributes);
	}

	@Override
	public void startElement(XMLName name, KaliAttributes attributes)
			throws ParseException {
		int ID;

		ID = name.uniqueID;

		if (ID == PARAM_ID) {
			buffer.reset();
			// The parameter name comes from name, else key, else the empty string, so the key
			// given to ProbeParameterData is never null.
			key = attributes.getValue("name");
			if (key == null)
				key = attributes.getValue("key");
			if (key == null)
				key = "";

		} else {
			if (ID == PROBE_TAG_ID) {
				currentProbe = parse(attributes);
				probeList.add(currentProbe);
			} else if (ID == DATA_TAG_ID) {
				probeData = parseData(attributes);
				probeList.add(probeData);
			} else if (ID == DESCRIPTION_ID) {
				buffer.reset();
			} else if (ID == TAG_ID) {
				probeList.add(attributes.getValue("info"));
			}

			else if (ID == PARAMETERS_ID) {
				// do nothing. ignore this tag.

			} else {

				// Any other tag is logged and control passes back through end(), so unknown
				// content stops this parser rather than being skipped.
				CDebug.error("XML",
						"Unexpected start tag found in ProbeListParser: "
								+ name + "\nPassing control back to " + parent);
				end(name, attributes);

			}

		} // else
	}

	@Override
	public void endElement(XMLName name) throws ParseException {
		int ID = name.uniqueID;

		if (ID == PARAM_ID) {
			// A Probe is assignable to ProbeData, so one addParameter call covers both cases; the
			// value is the buffer text exactly as collected, untrimmed.
			ProbeData data = currentProbe != null ? currentProbe : probeData;
			data.addParameter(new ProbeParameterData(key), buffer.toString());
			key = null;
		} else if (ID == DESCRIPTION_ID) {
			currentProbe.setDescription(buffer.toString());
		} else if (ID == PROBE_TAG_ID) {
			// Clearing the current probe makes later params fall through to probeData.
			currentProbe = null;
		} else if (ID == tag) {
			end(name, null);
		}
	}

	/** Returns the List of parsed Probe instances. */
	@Override
	public Object getValue() {
		return probeList;
	}

	/** Resets member variables after parsing */
	@Override
	protected void endParsing() {
		buffer.reset();
		super.endParsing();
		probeList = null;
		probeData = null;
		tag = -1;
	}

	//////////////////////////////////////
	// Attribute extraction
	//////////////////////////////////////

	/** Creates a Probe from the given attributes. */
	private static Probe parse(KaliAttributes attributes) {
		// Arguments are positional: id, name, port, snmp, addrtype, eqclass and display_name must
		// keep this order to match the Probe constructor.
		return new Probe(attributes.getValue("id"), attributes
				.getValue("name"), attributes.getValue("port"), attributes
				.getValue("snmp"), attributes.getValue("addrtype"), attributes
				.getValue("eqclass"), attributes.getValue("display_name"));
	}

	private static ProbeData parseData(KaliAttributes attributes) {
		return new ProbeData(attributes.getValue("id"), attributes
				.getValue("port"), attributes.getValue("community"),
				attributes.getValue("snmpver"), attributes.getValue("username"),
				attributes.getValue("authprotocol"), attributes
						.getValue("authpassword"), attributes
						.getValue("privprotocol"), attributes
						.getValue("privpassword"));
	}
	
}
