package com.dalteren.intermapper.xml;

import com.dalteren.CDebug;
import com.dalteren.intermapper.AddressData;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.ParseException;
import com.dalteren.xml.XMLName;

import java.util.ArrayList;
import java.util.List;

/**
 * AddressDataParser
 * 
 * Parses <addressdata> tags; the attributes of each tag are parsed as an AddressData object.
 * 
 * @see com.dalteren.intermapper.AddressData
 */
public class AddressDataParser extends KaliElementHandler {
    /**
     * TAG - "addressdata" - The XMLName of the tag that this parser expects.
     */
    public static final String TAG = "addressdata";

    // TAG_ID - unique numeric ID for the tag that this parser expects.
    private static final int TAG_ID = getNameID (TAG);

    /**
     * the list of AddressData objects
     */
    private List<AddressData> dataList;

    /* 
     * @see com.dalteren.kali.KaliElementHandler#parse(com.dalteren.xml.XMLName, 
     *                                                 com.dalteren.kali.KaliAttributes, 
     *                                                 java.lang.Object)
     */
    @Override
    public void parse (XMLName name, KaliAttributes atts, Object context) throws ParseException {
        // Get our own object to work on.
        if (context instanceof List<?>)
            dataList = castAsList (context);
        else
            dataList = new ArrayList<AddressData> (100);
        // The list is chosen before super.parse() and before the opening tag is fed to
        // startElement(), because startElement() adds to it at once. When the caller passes a List
        // as context, entries are appended to that same list.
        super.parse (name, atts, context);

        // call startElement() with your own tag to process
        startElement (name, atts);
    }

    /* 
     * @see com.dalteren.kali.KaliElementHandler#startElement (com.dalteren.xml.XMLName, 
     *                                                         com.dalteren.kali.KaliAttributes)
     */
    @Override
    public void startElement (XMLName name, KaliAttributes atts) {
        // The opening tag also arrives here, through parse(), so one <addressdata> element yields
        // exactly one entry.
        if (name.uniqueID == TAG_ID) {
            dataList.add (parse (atts));
        } else {
            // Any other start tag ends this handler, and control returns to the parent handler.
            CDebug.error ("XML", "Unexpected start tag found in AddressDataParser: " + name +
                          "\nPassing control back to " + parent);
            endParsing ();
        }
    }

    /* 
     * @see com.dalteren.kali.KaliElementHandler#endElement (XMLName name)
     */
    @Override
    public void endElement (XMLName name) {
        // The end of the <addressdata> element ends parsing. Each parse call therefore covers one
        // element, and entries are collected by passing the same List as context.
        if (name.uniqueID == TAG_ID)
            endParsing ();
    }

    /* 
     * @see com.dalteren.kali.KaliElementHandler#getValue()
     */
    @Override
    public Object getValue () {
        // The list can only be read until endParsing() clears it.
        return dataList;
    }

    /*
     * @see com.dalteren.kali.KaliElementHandler#endParsing()
     */
    @Override
    protected void endParsing () {
        super.endParsing ();

        // garbage-collect quicker
        dataList = null;
    }

    /**
     * Create an AddressData object from the attributes of an <addressdata> tag.
     * 
     * @param atts The attributes of the <addressdata> tag
     * @return a new AddressData object
     */
    private static AddressData parse (KaliAttributes atts) {
        return new AddressData (atts.getValue ("name"),
                                atts.getValue ("address"),
                                atts.getValue ("resolve"),
                                atts.getValue ("port"));
    }
}
