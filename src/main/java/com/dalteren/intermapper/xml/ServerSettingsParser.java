/*
 * Builds either a ServerInfo with its access list or a bare access list, depending on which tag is
 * the root. parse() clears both containers and replays the root's start tag through startElement,
 * so a server root creates the ServerInfo and an accesslist root creates the list. Each access
 * child is added to the list. The root's closing tag attaches the list where needed and ends
 * parsing, and getValue returns whichever container applies.
 */
package com.dalteren.intermapper.xml;

import com.dalteren.intermapper.prefs.Access;
import com.dalteren.intermapper.prefs.ServerInfo;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.ParseException;
import com.dalteren.xml.XMLName;

import java.util.LinkedList;
import java.util.List;

/** Parser and container for server settings tags */
public class ServerSettingsParser extends KaliElementHandler {

	/* XML Parsing stuff */

	public static final String SERVER = "server";
	public static final String ACCESS_LIST = "accesslist";

	private static final int SERVER_ID = getNameID(SERVER);
	private static final int ACCESS_LIST_ID = getNameID(ACCESS_LIST);
	private static final int ACCESS_ID = getNameID("access");

	private ServerInfo serverInfo;
	private List<Access> accessList;

	/** Resets container variables prior to parsing */
	@Override
	public void parse(XMLName name, KaliAttributes attributes, Object obj)
			throws ParseException {
		serverInfo = null;
		accessList = null;
		super.parse(name, attributes, obj);
		startElement(name, attributes);
	}

	/** Parses server settings and access lists */
	@Override
	public void startElement(XMLName name, KaliAttributes attributes) {
		int id = name.uniqueID;

		if (id == SERVER_ID) {
			// These boolean attributes count as true only for the exact text "true"; anything
			// else, including absence, gives false.
			serverInfo = new ServerInfo(attributes.getValue("kind"),
					"true".equals(attributes.getValue("active")), attributes
							.getValue("url"), attributes.getValue("port"),
					"true".equals(attributes.getValue("secure")),
					"true".equals(attributes.getValue("secureRequired")),
					attributes.getValue("log"), attributes.getValue("refresh"));
		} else if (id == ACCESS_LIST_ID)
			accessList = new LinkedList<Access>();
		else if (id == ACCESS_ID) {
			// allow works the other way round: only the exact text "false" denies, so a missing
			// allow attribute grants access.
			accessList.add(new Access(!"false"
					.equals(attributes.getValue("allow")), attributes
					.getValue("address"), attributes.getValue("user"),
					attributes.getValue("map"), "true".equals(attributes
							.getValue("readwrite"))));
		}

	}

	@Override
	public void endElement(XMLName name) {
		int id = name.uniqueID;

		// For a server root, the access list is attached before parsing ends; it may be null if no
		// accesslist appeared.
		if (id == SERVER_ID) {
			serverInfo.setAccessList(accessList);
			endParsing();
		} else if (id == ACCESS_LIST_ID) {
			// Inside a server the list is attached and parsing continues to the server end tag,
			// while a standalone accesslist ends parsing here.
			if (serverInfo != null)
				serverInfo.setAccessList(accessList);
			else
				endParsing();
		}
	}

	/** Returns the serverInfo, or the access list if there is no serverInfo */
	@Override
	public Object getValue() {
		return (serverInfo != null) ? (Object) serverInfo
				: (Object) accessList;
	}

	/** Resets container variables */
	@Override
	protected void endParsing() {
		super.endParsing();
		serverInfo = null;
		accessList = null;
	}

}
