/*
 * Parses a table element into a TableInfo: parse reads id, title and timestamp from the opening
 * tag, then the start and end callbacks turn th, tr, td and caption children into columns, widths,
 * rows and caption text. Text is taken from the shared buffer at each closing tag, so it is reset
 * at every opening th, td and caption. One parser is pooled per connection object and reused, and
 * the table lives only from parse until endParsing.
 */
package com.dalteren.intermapper.xml;

import com.dalteren.CDebug;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.ParseException;
import com.dalteren.xml.XMLName;
import com.dalteren.xml.XMLNameCache;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Sample structure:
 * <table title="Site Temperature" timestamp="1119627600" id="2:32">
 * <tr>
 * <th>Sensor_1</th>
 * <th width="80" tooltip="Click to sort by Node">Node</th>
 * <th>Location</th>
 * ...
 * </tr>
 * <tr>
 * <td>85.5</td>
 * <td>Sentry3</td>
 * <td>LabSwitch7</td>
 * ...
 * </tr>
 * </table>
 */
public final class TableInfoParser extends KaliElementHandler {
    // This XML tag
    public static final String TAG = "table";
    public static final int TAG_ID = KaliElementHandler.getNameID(TAG);

    // Inner tags
    private static final int HEADER_ID = KaliElementHandler.getNameID("th");
    private static final int ROW_ID = KaliElementHandler.getNameID("tr");
    private static final int CELL_ID = KaliElementHandler.getNameID("td");
    private static final int CAPTION_ID = KaliElementHandler.getNameID("caption");

    // Attributes
    private static final XMLName ID = XMLNameCache.getCache().get("id");
    private static final XMLName TITLE = XMLNameCache.getCache().get("title");
    private static final XMLName TIMESTAMP = XMLNameCache.getCache().get("timestamp");
    private static final XMLName WIDTH = XMLNameCache.getCache().get("width");

    private TableInfo table;

    private TableInfoParser() {
    }

    // For setting up the table object
    @Override
    @SuppressWarnings({"AccessingNonPublicFieldOfAnotherObject"})
    public void parse(XMLName name, KaliAttributes attr, Object obj) throws ParseException {
        buffer.reset();
        final String value = attr.get(TIMESTAMP);
        // -1 stands for a missing or non-numeric timestamp; a bad value is logged and parsing
        // carries on.
        long timestamp = -1;
        if (value != null) {
            try {
                timestamp = Long.parseLong(attr.get(TIMESTAMP));
            } catch (NumberFormatException err) {
                CDebug.error("TableInfoParser", "Cannot parse timestamp: " + attr.get(TIMESTAMP));
            }
        }
        table = new TableInfo(attr.get(ID), attr.get(TITLE), timestamp);
        super.parse(name, attr, obj);
    }

    @Override
    public void startElement(XMLName name, KaliAttributes attributes) {
        if (name.uniqueID == HEADER_ID) {
            buffer.reset();
            // Width is -1 when the attribute is absent or not an integer, e.g. width="80" gives 80
            // and width="wide" gives -1; a width is recorded for every header so widths stay in
            // step with columns.
            int w = -1;
            final String width = attributes.get(WIDTH);
            if (width != null) {
                try {
                    w = Integer.parseInt(width);
                } catch (NumberFormatException ignore) {
                    w = -1;
                }
            }
            table.addColumnWidth(w);
        } else if (name.uniqueID == ROW_ID) {
            // A tr commits the cells gathered since the previous one; in the sample the first two
            // tr tags have no cells before them, so each adds a null row.
            table.newRow();
        } else if (name.uniqueID == CELL_ID || name.uniqueID == CAPTION_ID) {
            buffer.reset();
        }
    }

    @Override
    public void endElement(XMLName name) throws ParseException {
        if (name.uniqueID == CELL_ID) {
            table.addCell(buffer.toString());
        } else if (name.uniqueID == CAPTION_ID) {
            table.setCaption(buffer.toString());
        } else if (name.uniqueID == HEADER_ID) {
            table.addColumn(buffer.toString());
        } else if (name.uniqueID == TAG_ID) {
            // The last row has no following tr, so the closing table tag commits it.
            table.newRow();
            end(name, null);
        }
    }

    @Override
    public Object getValue() {
        return table;
    }

    @Override
    protected void endParsing() {
        super.endParsing();
        // Drops the table so the pooled parser does not keep it after the parse.
        table = null;
    }

    /**
     * Weak keys let a pool entry go once its connection object is no longer referenced elsewhere.
     */
    private static final Map<Object, TableInfoParser> instancePool = new WeakHashMap<>(4);

    public static TableInfoParser getInstance(Object connection) {
        // Lookup and insert run under one lock so two threads asking for the same connection get
        // the same parser.
        synchronized (instancePool) {
            TableInfoParser parser = instancePool.get(connection);
            if (parser == null) {
                parser = new TableInfoParser();
                instancePool.put(connection, parser);
            }
            return parser;
        }
    }

}
