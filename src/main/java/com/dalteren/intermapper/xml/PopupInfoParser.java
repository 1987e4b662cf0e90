package com.dalteren.intermapper.xml;

import com.dalteren.CUtils;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.ParseException;
import com.dalteren.xml.XMLName;

/** A Popup-menu configuration tag. */
public class PopupInfoParser extends KaliElementHandler {

    /* XML Parsing stuff */

    public static final String TAG = "popup";
    private static final int TAG_ID = getNameID(TAG);
    private static final int MARKUP_ID = getNameID("IMML");

    /** The currently-parsed popup */
    private PopupInfo popup;
    private final IMConnection connection;

    /**
     * new KaliElementHandler to parse a <tt>&lt;popup&gt;</tt> tag instance.
     */
    public PopupInfoParser(IMConnection connection) {
        super();
        this.connection = (connection);
    }

    /////////////////////////
    // XML Element Parsing
    /////////////////////////

    /**
     * Prepares to parse a popup configuration: creates a new popup and sets
     * its title from the <i>name</i> attribute.
     */
    @Override
    public void parse(XMLName name, KaliAttributes attr, Object obj) throws ParseException {
        // Text left from an earlier element is dropped so the popup text starts empty.
        buffer.reset();
        popup = new PopupInfo(connection);
        popup.setTitle(attr.getValue("name"));
        super.parse(name, attr, obj);
    }

    /** Parses markup tag messages */
    @Override
    public void startElement(final XMLName name, final KaliAttributes attributes) {
        // Each IMML start discards text gathered so far, so only text from the last markup element
        // onward reaches the popup.
        if (name.uniqueID == MARKUP_ID) {
            buffer.reset();
            // Only on Windows is a three-character prefix written before the markup text;
            // elsewhere the markup starts with an empty buffer.
            if (CUtils.isWindows) {
                buffer.write(0x5c);
                buffer.write('-');
                buffer.write(0x5c);
            }
        }
    }

    /**
     * Stores the collected text as the popup's text when the popup tag ends.
     */
    @Override
    public void endElement(final XMLName name) throws ParseException {
        if (name.uniqueID == TAG_ID) {
            // Text is stored only when the popup tag itself closes; closing IMML or other inner
            // tags leaves the buffer as it is.
            popup.setText(buffer.toCharArray());
            end(name, null);
        }
    }

    /** Returns the popup we have parsed. */
    @Override
    public Object getValue() {
        return popup;
    }

    /** Resets member variables after parsing */
    @Override
    protected void endParsing() {
        super.endParsing();
        // After parsing ends, getValue returns null.
        popup = null;
    }

}
