package com.dalteren.intermapper.xml;

import com.dalteren.CUtils;
import com.dalteren.slp.ServiceURL;
import com.dalteren.xml.XMLReader;

import java.io.CharArrayWriter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a Server entry from the given XML stream.
 * 
 * @see com.dalteren.intermapper.ServerList
 */
public class ServerEntryParser extends DefaultHandler {

    // XML Element tag names
    public static final String TAG = "server";
    public static final String URL = "url";
    public static final String ADDRESS = "address";
    public static final String PORT = "port";
    public static final String NAME = "name";

    /**
     * These fields are package-visible so ServerListParser and ShortcutParser can read the values
     * after the entry closes.
     */
    String url;
    String address;
    String port;
    String name;

    private CharArrayWriter buffer;
    private XMLReader parser;
    private DefaultHandler parent;

    public ServerEntryParser() {
        super();
    }

    /** Resets container variables and settings for parsing the next entry */
    public void parse(final DefaultHandler parent, final XMLReader parser, final CharArrayWriter buffer) {
        this.parent = parent;
        this.parser = parser;
        this.buffer = buffer;
        // All values are cleared so a reused instance never carries fields over from the previous
        // entry.
        this.name = null;
        this.port = null;
        this.address = null;
        this.url = null;
        // This takes over the reader's events until the server tag ends, when control returns to
        // parent.
        this.parser.setContentHandler(this);
    }

    // /////////////////////////
    // XML Parsing
    // /////////////////////////

    // --------------------------------------------
    // implements org.xml.sax.ContentHandler
    // --------------------------------------------

    @Override
    public void startElement(final String namespaceURI, final String localName, final String qName,
            final Attributes atts) throws SAXException {
        // Every start tag clears the shared buffer so each end tag sees only its own element's
        // text.
        buffer.reset();
    }

    @Override
    public void endElement(final String namespaceURI, final String localName, final String qName) throws SAXException {
        switch (localName) {
        // end of the entry: hand control back to the parent handler
        case TAG:
            if (parent != null) {
                // The handler is switched back before the end tag is forwarded, so the parent sees
                // the server close and receives every later event.
                parser.setContentHandler(parent);
                parent.endElement(namespaceURI, localName, qName);
                parent = null;
            }
            parser = null;
            break;
        case URL:
            url = buffer.toString();
            break;
        case ADDRESS:
            address = buffer.toString();
            break;
        case PORT:
            port = buffer.toString();
            break;
        case NAME:
            // createXML writes names URL-escaped, so they are unescaped here.
            name = CUtils.unescapeURL(buffer.toString());
            break;
        default:
            break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        buffer.write(ch, start, length);
    }

    // //////////////////////
    // XML Element creation
    // //////////////////////

    /**
     * Creates XML text for the given server entry. May be a KaliURL or a
     * ServiceURL.
     * 
     * @param server
     *            the server entry to use.
     * @return an XML String containing the serialization of the entry.
     */
    public static final String createXML(final ServiceURL server) {
        final String url = server.getURL();
        // A URL entry is written on its own; address, port and name are used only when there is no
        // URL.
        if (url != null) {
            // 32 covers the 31 characters of fixed markup, e.g. a 20-character URL gives capacity
            // 52.
            final StringBuilder buffer = new StringBuilder(32 + url.length());
            buffer.append('<').append(TAG).append('>');
            buffer.append("\n\t<url>").append(url).append("</url>\n");
            buffer.append('<').append('/').append(TAG).append('>');
            return buffer.toString();
        } else {
            final int port = server.getPort();
            final String name = server.getName();
            final String address = server.getAddress();
            return createXML(address, port, name);
        }
    }

    /**
     * Returns an XML String containing the serialization of the given
     * <tt>Server</tt> data.
     * 
     * @param address
     *            the server hostname or address
     * @param port
     *            the server port number
     * @param name
     *            a short, descriptive name for the server
     * @return an XML String containing the serialization of the entry.
     */
    public static final String createXML(final String address, final int port, final String name) {
        // 76 is an initial capacity for the fixed markup and port digits; the builder grows if
        // more is needed.
        final StringBuilder buffer = new StringBuilder(76 + address.length() + ((name != null) ? name.length() : 0));
        buffer.append('<').append(TAG).append('>');
        buffer.append("\n\t<address>");
        buffer.append(address);
        buffer.append("</address>\n");
        // A port of zero or less is left out, so a reader sees no port element.
        if (port > 0) {
            buffer.append("\t<port>");
            buffer.append(port);
            buffer.append("</port>\n");
        }
        // The name is URL-escaped so the parser can restore it with unescapeURL.
        if (name != null)
            buffer.append("\t<name>").append(CUtils.escapeURL(name)).append("</name>\n");
        buffer.append('<').append('/').append(TAG).append('>');
        return buffer.toString();
    }

}
