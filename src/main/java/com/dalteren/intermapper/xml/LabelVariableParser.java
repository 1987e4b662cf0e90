/*
 * Reads one var element into a LabelVariable holding its name, its text and a placeholder of the
 * form ${id}, then appends it to a list. When the response is a List, the entry is added to the
 * caller's list; otherwise a new list is used. parse forwards its own opening tag to startElement,
 * and the closing tag adds the entry and ends parsing.
 */
package com.dalteren.intermapper.xml;

import com.dalteren.CDebug;
import com.dalteren.intermapper.LabelVariable;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.ParseException;
import com.dalteren.xml.XMLName;

import java.util.ArrayList;
import java.util.List;

public class LabelVariableParser extends KaliElementHandler {

    public static final String TAG = "var";
    private static final int TAG_ID = getNameID(TAG);

    private final StringBuilder varBuf = new StringBuilder(16);

    private List<LabelVariable> variableList;
    private String label;
    private String varName;

    @Override
    public void parse(XMLName tag, KaliAttributes attrs, Object response) throws ParseException {
        if (response instanceof List) {
            this.variableList = castAsList(response);
        } else {
            this.variableList = new ArrayList<>(25);
        }

        super.parse(tag, attrs, response);
        startElement(tag, attrs);
    }

    @Override
    public void startElement(XMLName tag, KaliAttributes attrs) {
        if (tag.uniqueID == TAG_ID) {
            varName = attrs.getValue("id");
            // For id "host" this yields "${host}"; varBuf is reused and emptied afterwards.
            varBuf.append('$').append('{').append(varName).append('}');
            varName = varBuf.toString();
            varBuf.setLength(0);

            label = attrs.getValue("name");
            buffer.reset();
        } else {
            // No nested element is expected, so parsing stops and control goes back to the parent.
            CDebug.error("XML", "Unexpected start tag found in LabelVariableParser: " + tag + "\nPassing control back to " + parent);
            endParsing();
        }
    }

    @Override
    public void endElement(XMLName tag) {
        if (tag.uniqueID == TAG_ID) {
            variableList.add(new LabelVariable(label, buffer.toString(), varName));
            endParsing();
        }
    }

    @Override
    public Object getValue() { return variableList; }

    // end parsing and clean up
    @Override
    protected void endParsing() {
        super.endParsing();
        // After this getValue returns null, so the entry stays reachable only through a list
        // passed in as the response.
        variableList = null;
    }

}
