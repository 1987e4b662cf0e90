/*
 * Collects server entries from a serverlist element into a ServerList by driving SAX content
 * handling. parse() installs this handler, and each server start tag hands the reader to a
 * ServerEntryParser that shares this buffer. That parser returns control by calling endElement
 * here when the entry closes. The stored url, or name, address and port, then become a ServiceURL
 * or KaliURL added to the list, and the closing serverlist tag hands the reader back to the
 * parent.
 */
package com.dalteren.intermapper.xml;

import com.dalteren.intermapper.KaliURL;
import com.dalteren.intermapper.ServerList;
import com.dalteren.slp.ServiceURL;
import com.dalteren.xml.XMLReader;

import java.io.CharArrayWriter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a list of Server entries from the given XML stream.
 *
 * @see com.dalteren.intermapper.ServerList
 */
public class ServerListParser extends DefaultHandler {

	// XML Element tag names
	public static final String SERVERLIST = "serverlist";
	
	private final CharArrayWriter buffer = new CharArrayWriter();
	private final ServerEntryParser entryParser = new ServerEntryParser();
	
	private XMLReader parser;
	private DefaultHandler parent;
	
	private ServerList servers;
	
	
	public ServerListParser(final ServerList slist) {
		super();
		this.servers = slist;
	}
	
	public void parse(DefaultHandler parent, XMLReader parser) {
		this.parent = parent;
		this.parser = parser;
		this.parser.setContentHandler(this);
	}
	
	///////////////////////////
	// XML Parsing
	///////////////////////////
	
	//--------------------------------------------
	// implements org.xml.sax.ContentHandler
	//--------------------------------------------
	
	public void startElement(final String namespaceURI, final String localName, final String qName, final Attributes atts)
		throws SAXException
	{
		if (ServerEntryParser.TAG.equalsIgnoreCase(localName)) {
			entryParser.parse(this, parser, buffer);
			// Called directly because the reader has already delivered this start tag to us; it
			// resets the shared buffer for the entry.
			entryParser.startElement(namespaceURI, localName, qName, atts);
		}
		else
			buffer.reset();
	}
	
	public void endElement(final String namespaceURI, final String localName, final String qName) throws SAXException {
		
		if (SERVERLIST.equalsIgnoreCase(localName)) {
			if (parent != null) {
				parent.endElement(namespaceURI, localName, qName);
				// The parent sees the closing tag before it is reinstalled as the content handler.
				parser.setContentHandler(parent);
				parent = null;
			}
			parser = null;
			servers = null;
		}
		else if (ServerEntryParser.TAG.equalsIgnoreCase(localName)) {
			// The entry parser has handed control back; build the server from its values
			ServiceURL server;
			final String url = entryParser.url;
			// A url element takes precedence, and address, name and port are then ignored.
			if (url != null) {
				server = new ServiceURL(url, false, true);
			}
			else
			{
				try {
					// A missing port arrives as null, which parseInt also rejects with
					// NumberFormatException, so both cases become a SAXException.
					int port = Integer.parseInt(entryParser.port);
					server = new KaliURL(entryParser.name, entryParser.address, port, false, true);
				} catch (NumberFormatException err) {
					throw new SAXException("Bad PORT value in Server element.", err);
				}
			}
			servers.add(server);
		}
	}
	
	public void characters (final char ch[], final int start, final int length)
		throws SAXException
	{
		buffer.write(ch, start, length);
	}
	
	
}
