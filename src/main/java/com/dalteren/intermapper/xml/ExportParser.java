/*
 * Flattens a three-level XML document into rows: the first element is the root, each element
 * directly below it starts a row, and each element inside a row becomes one column whose text is
 * collected. getValue returns the list of String arrays, one per row, in document order.
 */
package com.dalteren.intermapper.xml;

import java.io.CharArrayWriter;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ExportParser extends DefaultHandler {

    /**
     * Receives character data from every event and is reset only when a column starts, so a
     * column's text is whatever arrives between its start and end tags.
     */
    private final CharArrayWriter buffer = new CharArrayWriter();

    private List<String[]> rows;
    private List<String> columns;
    private String rootTag, rowTag, currentTag;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        if (!localName.equals(rowTag)) {
            if (rootTag == null) {
                rootTag = localName;
                currentTag = rowTag = null;
                rows = new ArrayList<>();
                columns = new ArrayList<>(10);
            } else if (rowTag == null) {
                rowTag = localName;
                currentTag = null;
            } else {
                currentTag = localName;
                buffer.reset();
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equals(rowTag)) {
            rows.add(columns.toArray(new String[columns.size()]));
            columns.clear();
            // Clearing rowTag lets the next element under the root be taken as a new row, whatever
            // its name.
            rowTag = null;
        } else if (localName.equals(currentTag)) {
            columns.add(buffer.toString());
            currentTag = null;
        } else if (localName.equals(rootTag)) {
            rootTag = null;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        buffer.write(ch, start, length);
    }

    public Object getValue() {
        return rows;
    }
}
