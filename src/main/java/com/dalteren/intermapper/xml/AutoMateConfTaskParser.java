package com.dalteren.intermapper.xml;

import com.dalteren.intermapper.prefs.IMAutoMateTask;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.ParseException;
import com.dalteren.xml.XMLName;

import java.util.ArrayList;
import java.util.List;

/**
 * AutoMateConfTaskParser
 *
 * A KaliElementHandler Parser for Conf Task lists.
 * The parser lumps them together in a List of IMAutoMateTasks that is
 * returned with getValue().
 *
 * @see IMAutoMateTask
 */

public class AutoMateConfTaskParser extends KaliElementHandler {

    public static final String TAG = "automateconftasklist";

    private static final int TAG_ID = getNameID (TAG);
    private static final int TASK_ID = getNameID ("automateconftask");

    // Our working List of AutoMate Tasks
    private List<IMAutoMateTask> tasks;

    /* 
     * @see com.dalteren.kali.KaliElementHandler#parse()
     */
    @Override
    public final void parse (XMLName name, KaliAttributes atts, 
                             Object context) throws ParseException {
        // Get our own object to work on - a List of IMAutoMateTask objects
        tasks = new ArrayList<IMAutoMateTask>();

        // A fresh list is made on every parse call. Unlike some other list parsers, any context
        // object is ignored.
        super.parse (name, atts, context);
    }

    /* 
     * @see com.dalteren.kali.KaliElementHandler#startElement (com.dalteren.xml.XMLName, 
     *                                                         com.dalteren.kali.KaliAttributes)
     */
    @Override
    public final void startElement (XMLName name, KaliAttributes atts) {
        final int ID = name.uniqueID;

        // Only <automateconftask> elements produce tasks. The list tag and any other child tags
        // are ignored.
        if (ID == TASK_ID) {
            // enabled is true only for "true" (any case). byId is false only for "false" (any
            // case) and is true when missing or unrecognised. key is null when missing or not an
            // integer.
            tasks.add(new IMAutoMateTask(
                            Boolean.valueOf(booleanAttribute(atts,"enabled")),
                            atts.getValue("type"),
                            atts.getValue("description"),
                            Boolean.valueOf(booleanAttribute(atts,"byId", true)),
                            atts.getValue("taskId"),
                            atts.getValue("path"),
                            integerAttribute(atts,"key"), 
                            atts.getValue("password"),
                            atts.getValue("server")
                            ) );
        }
    }

    /* 
     * @see com.dalteren.kali.KaliElementHandler#endElement (XMLName name)
     */
    @Override
    public void endElement (XMLName name) {
        // Only the end of <automateconftasklist> ends parsing. Task end tags do not.
        final int ID = name.uniqueID;

        // Reached the end, that's all tasks.
        if (ID == TAG_ID)
            endParsing ();
    }

    /* 
     * @see com.dalteren.kali.KaliElementHandler#getValue()
     */
    @Override
    public final Object getValue () {
        return tasks;
    }

    /*
     * @see com.dalteren.kali.KaliElementHandler#endParsing () 
     */
    @Override
    protected final void endParsing () {
        // Garbage-Collect early
        tasks = null;

        super.endParsing ();
    }

    // Test and extract boolean data from attributes.
    private final boolean booleanAttribute (KaliAttributes atts, String key) {
        // A null value or any value other than "true" (any case) gives false.
        return "true".equalsIgnoreCase(atts.getValue(key));
    }

    // Test and extract boolean data from attributes.
    private final boolean booleanAttribute (KaliAttributes atts, String key, boolean defaultValue) {
        String value = atts.getValue(key);
        if ( value == null ) return defaultValue;
        if ( "true".equalsIgnoreCase(value) ) return true;
        if ( "false".equalsIgnoreCase(value) ) return false;
        // Values other than "true" or "false" fall back to the default, just as a missing
        // attribute does.
        return defaultValue;
    }

    // Test and extract integer data from attributes.
    private final Integer integerAttribute (KaliAttributes atts, String key) {
        try {
            // Integer.parseInt(null) also throws NumberFormatException, so a missing attribute
            // yields null as well.
            return Integer.parseInt(atts.getValue(key));
        }
        catch ( NumberFormatException err ) {
            return null;
        }
    }

}
