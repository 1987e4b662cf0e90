package com.dalteren.intermapper.xml;

import com.dalteren.CDebug;
import com.dalteren.intermapper.DeviceBehavior;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.ParseException;
import com.dalteren.xml.XMLName;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>List of DeviceBehavior tags, parsed into a List
 */
public class BehaviorListParser extends KaliElementHandler {

	/**
     * TAG - the tag for the list, "behaviorlist"
     */
    public static final String TAG = "behaviorlist";

    public static final String DATA_TAG = "behavior";

    // TAG_ID - unique numeric ID for the tag that this parser expects.
    private static final int TAG_ID = getNameID (TAG);
    private static final int DATA_ID = getNameID (DATA_TAG);

    // List of DeviceBehaviors
    private List<DeviceBehavior> behaviorList;
    /**
     * The uniqueID of the opening tag. Only its matching end tag ends parsing.
     */
    private int tag;

    /* 
     * @see com.dalteren.kali.KaliElementHandler#parse (com.dalteren.xml.XMLName, 
     *                                                  com.dalteren.kali.KaliAttributes, 
     *                                                  java.lang.Object)
     */
    @Override
    public void parse (XMLName name, KaliAttributes atts, Object context) throws ParseException {
        super.parse (name, atts, context);

        // make our instance variable
        behaviorList = new ArrayList<DeviceBehavior>(20);

        // keep our tag name
        tag = name.uniqueID;
    }

    /* 
     * @see com.dalteren.kali.KaliElementHandler#startElement (com.dalteren.xml.XMLName, 
     *                                                         com.dalteren.kali.KaliAttributes)
     */
    @Override
    public void startElement (XMLName name, KaliAttributes atts) {
        final int ID = name.uniqueID;
        // Each nested <behavior> becomes an entry. A <behaviorlist> start tag is passed over
        // without ending the parse.
        if (ID == DATA_ID) {
            // add a new behavior
            behaviorList.add(parseData (atts));
        } 
        else if (ID == TAG_ID) {
          // ignore
        }
        else {
            CDebug.error ("XML", "Unexpected start tag found in BehaviorListParser: " + name +
                                 "\nPassing control back to " + parent);
            // Any other start tag stops this handler and hands control back to the parent.
            endParsing ();
        }
    }

    /* 
     * @see com.dalteren.kali.KaliElementHandler#endElement (com.dalteren.xml.XMLName)
     */
    @Override
    public void endElement (XMLName name) {
        // When the handler was opened on <behaviorlist>, the </behavior> end tags inside it do not
        // match and do not end parsing.
        if (name.uniqueID == tag)
            endParsing ();
    }

    /* 
     * @see com.dalteren.kali.KaliElementHandler#getValue()
     */
    @Override
    public Object getValue () {
        // The list can only be read until endParsing() clears it.
        return behaviorList;
    }

    /*
     * @see com.dalteren.kali.KaliElementHandler#endParsing()
     */
    @Override
    protected void endParsing () {
        super.endParsing ();
        // Release the resources for garbage collection
        behaviorList = null;
        tag = -1;
    }

    // Create a DeviceBehavior from the attributes of a <behavior> tag.
    private static DeviceBehavior parseData (KaliAttributes atts) {
        // The four display and ignore flags are true only for "true" (any case) and are false when
        // missing. allowreprobe and layer2connect are true unless the value is "false" (any case),
        // so a missing value gives true.
        return new DeviceBehavior(atts.getValue ("mapping"),
                                  Boolean.parseBoolean (atts.getValue ("displayunnumberedinterfaces")),
                                  Boolean.parseBoolean (atts.getValue ("ignorediscards")),
                                  Boolean.parseBoolean (atts.getValue ("ignoreerrors")),
                                  Boolean.parseBoolean (atts.getValue ("ignoreoutages")),
                                  !"false".equalsIgnoreCase(atts.getValue ("allowreprobe")),
                                  !"false".equalsIgnoreCase(atts.getValue ("layer2connect")));

    }
}
