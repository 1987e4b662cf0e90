/*
 * Reads the color children of a colortable element into a ColorDefinitions table, and writes such
 * a table back out in the same element form. parse takes the caller's table when one is passed and
 * otherwise starts a new one. Each color start tag then stores one named RGB entry. The closing
 * colortable tag calls endParsing, which clears the table field after the superclass call, so
 * getValue yields the table only until then. createXML is the static inverse: it walks the table's
 * keys and emits one color element for each key that has a color.
 */
package com.dalteren.intermapper.xml;

import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.ParseException;
import com.dalteren.xml.XMLName;

import java.awt.Color;
import java.util.Iterator;

public class ColorTableParser extends KaliElementHandler {

    public static final String TAG = "colortable";
    /**
     * Integer name ID for TAG, compared with name.uniqueID in endElement; COLOR_ID is the same
     * kind of ID for the color tag.
     */
    public static final int TAG_ID = getNameID(ColorTableParser.TAG);
    private static final int COLOR_ID = getNameID("color");
    /**
     * Target of the current parse: set in parse, filled by startElement, set to null in
     * endParsing.
     */
    private ColorDefinitions table;
    
    @Override
    public void parse(XMLName name, KaliAttributes attributes, Object obj) throws ParseException {
        // Passing an existing ColorDefinitions makes the parsed colors land in that object; any
        // other argument, including null, gets a fresh table. The table is assigned before the
        // superclass parse runs.
        table = (obj instanceof ColorDefinitions) ? 
                            (ColorDefinitions) obj :
                                new ColorDefinitions();
        super.parse(name, attributes, obj);
    }

    public void startElement(final XMLName name, final KaliAttributes attributes) {
        if(name.uniqueID==COLOR_ID) {
            // Each component goes through Integer.parseInt, so a missing or non-numeric r, g or b
            // throws NumberFormatException, which is not caught here. Example: name='bg' r='255'
            // g='0' b='0' stores bg as 255, 0, 0.
            table.setColor(attributes.getValue("name"),
                           Integer.parseInt(attributes.getValue("r")),
                           Integer.parseInt(attributes.getValue("g")),
                           Integer.parseInt(attributes.getValue("b")));
        }
    }

    public void endElement(final XMLName name) {
        // Only the closing colortable tag ends parsing; closing color tags are ignored.
        if(name.uniqueID==TAG_ID) {
            endParsing();
        }
    }
    
    public Object getValue() {
        return table;
    }

    protected void endParsing() {
        super.endParsing();
        table = null;
    }


    /** Create a xml representation of a ColorDefinitions object */
    public static String createXML(final ColorDefinitions colors){
        // 256 is only the starting capacity; the builder grows as needed.
        final StringBuilder xml = new StringBuilder(256);
        final String tagName = ColorTableParser.TAG;
        xml.append('<').append(tagName).append('>');
        // Keys whose getColor result is null are skipped. Example: a single key bg set to 255, 0,
        // 0 gives <colortable><color name='bg' r='255' g='0' b='0' /></colortable>.
        for(Iterator<Object> itr=colors.getColors(); itr.hasNext();){
            Object key = itr.next();
            Color color = colors.getColor(key);
            if(color != null){
                xml.append("<color name='").append(key).append("' ")
                    .append("r='").append(color.getRed()).append("' ")
                    .append("g='").append(color.getGreen()).append("' ")
                    .append("b='").append(color.getBlue()).append("' />");
            }
        }
        xml.append('<').append('/').append(tagName).append('>');
        return new String(xml);
    }
}
