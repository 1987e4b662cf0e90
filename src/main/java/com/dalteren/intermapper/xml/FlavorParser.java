/*
 * Turns a run of flavor elements into a GenericTransferable holding one data entry per flavor.
 * Each flavor's type attribute selects a DataFlavor, and its text is gathered in the shared
 * buffer. At the flavor's end tag the text is converted to a String, decoded Base64 bytes or a raw
 * char array. The betweenFlavors flag marks the gaps between flavor elements; any other tag seen
 * there ends this handler and hands the buffered text back to the parent.
 */
package com.dalteren.intermapper.xml;

import com.dalteren.CDebug;
import com.dalteren.gui.GenericTransferable;
import com.dalteren.intermapper.MapSelection;
import com.dalteren.io.Base64Util;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.ParseException;
import com.dalteren.xml.XMLName;

import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayInputStream;

public class FlavorParser extends KaliElementHandler {

    public static final String FLAVOR = "flavor";

    private static final int FLAVOR_TAG = getNameID(FLAVOR);

    private static final int TYPE = getNameID("type");

    private static final String TEXT = "text";
    private static final String IMPR = "iM!r";

    private GenericTransferable transferable;

    private DataFlavor flavor;
    private boolean betweenFlavors;

    @Override
    public void parse(XMLName tag, KaliAttributes attrs, Object response) throws ParseException {
        betweenFlavors = true;
        buffer.reset();
        transferable = new GenericTransferable();
        super.parse(tag, attrs, response);
        // The opening tag has already been consumed, so it is passed to startElement here to set
        // up the first flavor.
        startElement(tag, attrs);
    }

    @Override
    public void startElement(XMLName tag, KaliAttributes attrs) throws ParseException {

        int ID = tag.uniqueID;
        if (ID == FLAVOR_TAG) {
            betweenFlavors = false;

            String typeString = attrs.getValue(TYPE);
            // A missing type attribute is treated the same as text.
            if ((typeString == null) || TEXT.equalsIgnoreCase(typeString)) {
                flavor = DataFlavor.stringFlavor;
            } else if (IMPR.equals(typeString)) {
                flavor = MapSelection.MapFlavor;
            } else {
                try {
                    // Any other value is parsed as a MIME type string; on ClassNotFoundException
                    // the error is reported and flavor keeps its earlier value.
                    flavor = new DataFlavor(typeString);
                } catch (ClassNotFoundException err) {
                    CDebug.handleError("FlavorParser", err);
                }
            }

            buffer.reset();
        } else if (betweenFlavors) {
            end(tag, attrs);
        }
    }

    @Override
    public void endElement(XMLName tag) throws ParseException {

        int ID = tag.uniqueID;
        if (ID == FLAVOR_TAG) {
            betweenFlavors = true;

            char[] charData = buffer.toCharArray();
            Object data;

            if (flavor == DataFlavor.stringFlavor) {
                data = new String(charData);
            } else if (flavor == MapSelection.MapFlavor) {
                byte[] bytes = Base64Util.decode(charData);
                // Map data arrives as Base64 text; the decoded bytes are wrapped in a stream when
                // the flavor's representation class is an InputStream.
                if (flavor.isRepresentationClassInputStream()) {
                    data = new ByteArrayInputStream(bytes);
                } else {
                    data = bytes;
                }
            } else {
                data = charData;
            }

            transferable.addTransferData(flavor, data);
            buffer.reset();
        } else if (betweenFlavors) {
            end(tag, null);
        }
    }

    @Override
    public Object getValue() { return transferable; }

    @Override
    protected void end(XMLName tag, KaliAttributes attrs) throws ParseException {
        if (parent != null) {
            // Control returns to the parent, and the text buffered since the last flavor is
            // replayed to it so that character data is not lost.
            parser.setProtocolHandler(parent);
            char[] cdata = buffer.toCharArray();
            parent.characters(cdata, 0, cdata.length);
        }
        super.end(tag, attrs);
    }

    @Override
    protected void endParsing() {
        flavor = null;
        transferable = null;
        parent = null;
        parser = null;
        buffer = null;
    }
}
