/*
 * Turns a KR element of the protocol stream into a KaliResponse and pushes it onto the shared
 * event queue. parse builds the event from the id and response attributes and installs this parser
 * as the protocol handler, so the element callbacks that follow reach it. A mapstatus element sets
 * the value directly, and other elements go to KaliParser. On the closing KR tag the buffered text
 * becomes the value if none was set, the event is queued, and control returns to the parent
 * parser.
 */
package com.dalteren.kali;

import com.dalteren.io.Base64Util;
import com.dalteren.util.Queue;
import com.dalteren.xml.XMLName;

import java.io.CharArrayWriter;
import java.util.zip.Inflater;

public class KaliResponseParser extends KaliParser {
    
    static final int KALI_RESPONSE = KaliParser.getNameID(new char[] { 'K', 'R' });
    private static final int RESPONSE_ID = KaliParser.getNameID(new char[] { 'i', 'd' });
    private static final int RESPONSE_CODE = KaliParser.getNameID(new char[] { 'r', 'e', 's', 'p', 'o', 'n', 's', 'e' });
    private static final int MAP_STATUS = KaliParser.getNameID("mapstatus");
    
    public KaliResponseParser(final KaliProtocolReader protocolReader, final KaliParser parentParser, final Queue<KaliEvent> queue, final Base64Util base64Util, final Inflater inflater, final CharArrayWriter buffer) {
        super(queue, parentParser, protocolReader, base64Util, inflater, buffer);
    }
    
    public KaliEvent parse(final KaliAttributes attributes) {
        // Assume nothing is null or empty!
        event = new KaliResponse(Integer.parseInt(attributes.getValue(KaliResponseParser.RESPONSE_ID)), Integer.parseInt(attributes.getValue(KaliResponseParser.RESPONSE_CODE)));
        buffer.reset();
        parser.setProtocolHandler(this);
        return event;
    }
    
    @Override
    public void startElement(final XMLName name, final KaliAttributes attributes) throws ParseException {
        final int ID = name.uniqueID;
        buffer.reset();
        // Trap <mapstatus>...</mapstatus>
        if (ID == KaliResponseParser.MAP_STATUS) {
            event.setValue(attributes.getValue(KaliUpdate.STATUS_NEW));
        } else {
            super.startElement(name, attributes);
        }
    }
    
    @Override
    public void endElement(final XMLName name) throws ParseException {
        final int ID = name.uniqueID;
        if (ID == KaliResponseParser.KALI_RESPONSE) {
            // Finalize return value if not set at <mapstatus>.
            if (event.getValue() == null && buffer.size() > 0) {
                event.setValue(buffer.toString());
            }
            queue.push(event);
            parser.setProtocolHandler(parent);
            // Notify parent parser for cleanup if necessary.
            parent.endElement(name);
            event = null;
        } else {
            super.endElement(name);
        }
        // Reset value buffer.
        buffer.reset();
    }
    
}
