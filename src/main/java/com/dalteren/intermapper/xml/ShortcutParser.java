/*
 * Reads one shortcut element, made of a server entry plus an optional map reference, into a
 * Shortcut, and writes the same shape back with createXML. The constructor makes this object the
 * reader's content handler. A nested server tag hands the reader to a ServerEntryParser sharing
 * this buffer, which hands it back at the server end tag. The map element's id attribute and text
 * are kept in fields until the shortcut end tag combines them with the entry's address and port,
 * after which the map fields are cleared.
 */
package com.dalteren.intermapper.xml;

import com.dalteren.CUtils;
import com.dalteren.intermapper.Shortcut;
import com.dalteren.xml.XMLReader;

import java.io.CharArrayWriter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** Parser for individual Shortcut icons on the Faceplate. */
public class ShortcutParser extends DefaultHandler {

	// XML Element tag names
	public static final String SHORTCUT = "shortcut";
	public static final String MAP = "map";

	private final CharArrayWriter buffer = new CharArrayWriter();
	private final ServerEntryParser serverParser = new ServerEntryParser();

	private final XMLReader parser;

	private Shortcut shortcut;
	private String mapID;
	private String mapName;

	/**
	 * Installs this parser as the content handler of the given reader.
	 */
	public ShortcutParser(final XMLReader parser) {
		super();

		this.parser = parser;
		this.parser.setContentHandler(this);
	}

	// /////////////////////////
	// XML Parsing
	// /////////////////////////

	// --------------------------------------------
	// implements org.xml.sax.ContentHandler
	// --------------------------------------------

	@Override
	public void startElement(final String namespaceURI, final String localName, final String qName, final Attributes atts)
		throws SAXException
	{
		if (ServerEntryParser.TAG.equalsIgnoreCase(localName)) {
			serverParser.parse(this, parser, buffer);
			// The reader delivered this start tag to us, so it is forwarded to reset the shared
			// buffer for the entry.
			serverParser.startElement(namespaceURI, localName, qName, atts);
		}
		else if (MAP.equalsIgnoreCase(localName)) {
			mapID = atts.getValue("id");
			// The map text, which is its name, is collected from this point and read at the map
			// end tag.
			buffer.reset();
		}
		else {
			buffer.reset();
		}
	}

	@Override
	public void endElement(final String namespaceURI, final String localName, final String qName) throws SAXException {
		if (SHORTCUT.equalsIgnoreCase(localName)) {
			int port;
			try {
				// A missing port arrives as null, which parseInt also rejects, so both cases
				// become a SAXException.
				port = Integer.parseInt(serverParser.port);
				shortcut = new Shortcut(serverParser.address, port, mapID, mapName);
			} catch (final NumberFormatException err) {
				throw new SAXException("Bad PORT value in Shortcut:Server element.", err);
			}
			mapName = null;
			mapID = null;
		}
		else if (MAP.equalsIgnoreCase(localName)) {
			// The name is unescaped here to mirror the escapeURL call in createXML.
			mapName = CUtils.unescapeURL(buffer.toString());
		}
	}

	@Override
	public void characters(final char ch[], final int start, final int length) throws SAXException {
		buffer.write(ch, start, length);
	}

	public Shortcut getShortcut() {
		return shortcut;
	}

	public static String createXML(String host, int port, Object mapID, String mapName) {
		final StringBuilder buffer = new StringBuilder(256);
		buffer.append('<').append(SHORTCUT).append('>').append('\n');
		// Passing null as the name leaves out the server's name element.
		buffer.append(ServerEntryParser.createXML(host, port, null));
		buffer.append('\n');
		// With mapID 7 and no name this writes <map id='7'/>, and with a name it writes the
		// escaped name between <map id='7'> and </map>. With neither, no map element is written.
		if (mapID != null || mapName != null) {
			buffer.append('<').append(MAP);
			if (mapID != null) {
				buffer.append(" id='").append(mapID).append('\'');
			}
			if (mapName != null) {
				buffer.append('>').append(CUtils.escapeURL(mapName)).append('<').append('/').append(MAP);
			}
			else {
				buffer.append('/');
			}
			buffer.append('>');
		}
		buffer.append('\n').append('<').append('/').append(SHORTCUT).append('>');
		return buffer.toString();
	}

}
