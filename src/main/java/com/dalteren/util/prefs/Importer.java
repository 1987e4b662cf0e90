/*
 * Reads a preferences XML document through the reader in parse, with this object receiving the SAX
 * callbacks. A root element selects the system or user tree, node elements move into child nodes
 * (creating them if absent), and entry elements store key/value pairs in the current node. Closing
 * a node element climbs back to its parent. The node field carries the position between callbacks,
 * so events must arrive in document order. Parse errors are rethrown, which stops the import.
 */
package com.dalteren.util.prefs;

import com.dalteren.xml.XMLReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.prefs.Preferences;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Imports the XML representation (DTD as defined by Java) of a
 * {@link Preferences} tree into that tree.
 */
public class Importer extends DefaultHandler {

    private static final String CHARSET = "UTF-8";
    private XMLReader reader;
    private Preferences root;
    private Preferences node;

    public void parse(InputStream in) throws IOException, SAXException {
        // The reader is created on the first call and reused by later calls.
        if (reader == null) {
            reader = new XMLReader();
        }

        reader.setErrorHandler(this);
        reader.setContentHandler(this);
        reader.parse(new InputStreamReader(in, CHARSET));
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {

        // Interning makes the == comparisons below match the interned string literals.
        localName = localName.intern();
        if (localName == "root") {
            String type = attributes.getValue("type");
            if ((type != null) && type.equals("system")) {
                root = Preferences.systemRoot();
            }
            // The user root is taken for any type other than system, whatever an earlier root
            // element chose.
            if ((type == null) || !type.equals("system")) {
                root = Preferences.userRoot();
            }
            node = root;
        } else if (localName == "node") {
            String name = attributes.getValue("name");
            if (node != null) {
                node = node.node(name);
            }
            if (node == null) {
                node = root.node(name);
                if (node == null) {
                    node = root;
                }
            }
        } else if (localName == "entry") {
            String key = attributes.getValue("key");

            // A missing key or value attribute is stored as an empty string rather than skipped.
            if (key == null) {
                key = "";
            }

            String value = attributes.getValue("value");

            if (value == null) {
                value = "";
            }
            node.put(key, value);
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equals("node")) {
            // parent() returns null only at a tree's root, so the position then stays at root.
            node = node.parent();
            if (node == null) {
                node = root;
            }
        }
    }

    public void error(SAXParseException e) throws SAXException {
        throw e;
    }

    public void fatalError(SAXParseException e) throws SAXException {
        throw e;
    }
}
