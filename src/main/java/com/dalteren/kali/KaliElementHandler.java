/*
 * Provides the shared plumbing for handlers that each build one object from a Kali element and its
 * children. init sets up a handler. parse makes it the reader's current handler, and characters
 * collects element text into the buffer shared with the parent. When the handler finishes,
 * endParsing restores the parent as the reader's handler and clears the buffer, and end forwards
 * the closing or interrupting tag so the parent still sees it. init must come before parse,
 * because parse, characters and endParsing all use the fields it sets.
 */
package com.dalteren.kali;

import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.xml.XMLName;
import com.dalteren.xml.XMLNameCache;

import java.io.CharArrayWriter;
import java.util.List;

/**
 * Base of the handlers that build an object from one element of the Kali stream and its
 * children. parse() makes the handler the reader's current KaliProtocolHandler; the text of the
 * elements is collected in the buffer it shares with its parent; endParsing() hands the reader
 * back to the parent.
 */
public abstract class KaliElementHandler implements KaliProtocolHandler {

	/** The handler that installed this one, and that gets the reader back when it is done. */
	protected KaliProtocolHandler parent;

	/** The reader whose events this handler receives. */
	protected KaliProtocolReader parser;

	/** Text of the current element, shared with the parent. */
	protected CharArrayWriter buffer;

	/** The connection this handler parses replies for, if one was set. */
	protected IMConnection owningConnection;

	/** The name ID (XMLName.uniqueID) of an element or attribute name. */
	public static int getNameID(String name) {
		return XMLNameCache.getCache().get(name).uniqueID;
	}

	public static int getNameID(char[] name) {
		return XMLNameCache.getCache().get(name).uniqueID;
	}

	/** The value as a List of whatever element type the caller assigns it to. */
	@SuppressWarnings("rawtypes")
	public static List castAsList(Object list) {
		// The cast checks only that the value is a List; a non-List throws ClassCastException
		// here.
		return (List) list;
	}

	public void init(KaliProtocolHandler parentHandler, KaliProtocolReader reader, CharArrayWriter buff) {
		parent = parentHandler;
		parser = reader;
		buffer = buff;
	}

	/** The parent is the reader's current handler. */
	public void init(KaliProtocolReader reader, CharArrayWriter buff) {
		// Must be called before this handler is installed, while getProtocolHandler still returns
		// the handler to come back to.
		init(reader.getProtocolHandler(), reader, buff);
	}

	/**
	 * Starts this handler on the element name; the elements that follow go to it until it ends.
	 * @param parentValue the value the parent has built so far
	 */
	public void parse(XMLName name, KaliAttributes attributes, Object parentValue) throws ParseException {
		// The base part only installs the handler; from here on, the reader's events reach this
		// handler instead of the parent.
		parser.setProtocolHandler(this);
	}

	public void characters(char[] ch, int start, int length) {
		buffer.write(ch, start, length);
	}

	/** The object built by this handler. */
	public Object getValue() {
		return null;
	}

	/**
	 * Ends this handler and passes the tag on to the parent: an end tag (attributes null) while this
	 * handler is still installed, a start tag after the parent has the reader back.
	 */
	protected void end(XMLName tag, KaliAttributes attributes) throws ParseException {
		// The parent is saved before any step because the order differs by case. An end tag
		// reaches the parent while this handler is still installed. For a start tag, the parent
		// must already be current again, so that a child it starts records the parent as its own.
		KaliProtocolHandler handler = parent;
		if (attributes == null) {
			if (handler != null)
				handler.endElement(tag);
			endParsing();
		} else {
			endParsing();
			if (handler != null)
				handler.startElement(tag, attributes);
		}
	}

	/** Gives the reader back to the parent and empties the shared buffer. */
	protected void endParsing() {
		parser.setProtocolHandler(parent);
		// The buffer is shared, so this also clears any text the parent had collected.
		buffer.reset();
	}

	public void setOwningConnection(IMConnection connection) {
		owningConnection = connection;
	}

	/** False when no connection is set or its server version is unknown. */
	protected boolean isServerAtLeastVersion(String version) {
		return owningConnection != null && owningConnection.isServerVersionNewerOrEqualTo(version);
	}
}
