/*
 * Builds one CSRInfo, or the CertInfo form of it, from a single <csr>, <csrinfo> or <certinfo>
 * element. parse hands the opening tag to startElement, which picks a constructor by tag ID and
 * fills it from the attributes. For <csr>, the inherited buffer collects the tag body, and
 * endElement stores that text with setValue. Closing any of the three tags ends parsing, and
 * endParsing clears info, so getValue has to be read before then.
 */
package com.dalteren.intermapper.xml;

import com.dalteren.intermapper.prefs.CSRInfo;
import com.dalteren.intermapper.prefs.CertInfo;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.ParseException;
import com.dalteren.xml.XMLName;

/**
 * CSRParser
 * 
 * A KaliElementHandler Parser of <csr>, <csrinfo> and <certinfo> tags.
 * getValue() returns the constructed CSRInfo.
 *
 * @see com.dalteren.intermapper.prefs.CSRInfo
 */

public class CSRParser extends KaliElementHandler {
	
	/**
	 * Each of these three tags is a complete result by itself, because closing any one of them
	 * ends parsing.
	 */
	public static final String TAG = "csr";
	public static final String INFO_TAG = "csrinfo";
	public static final String CERT_TAG = "certinfo";

	/**
	 * These IDs are computed once at class load and compared against XMLName.uniqueID, so tags are
	 * not matched by string.
	 */
	private static final int TAG_ID = getNameID (TAG);
	private static final int INFO_ID = getNameID (INFO_TAG);
	private static final int CERT_ID = getNameID (CERT_TAG);
	
	// Our working csr data.  See parse() and getValue().
	private CSRInfo info;
	
	/*
	 * @override com.dalteren.kali.KaliElementHandler#parse
	 */
    @Override
    public void parse(XMLName name, KaliAttributes attributes, Object context)
            throws ParseException {

        super.parse(name, attributes, context);

        // Passes the opening tag on to startElement, so info is built from the element this
        // handler was started for.
        startElement(name, attributes);
    }

	/*
	 * @override com.dalteren.kali.KaliElementHandler#startElement
	 */
    @Override
    public void startElement(XMLName name, KaliAttributes attributes) {
        // Any tag other than the three known ones leaves info untouched, so it cannot replace the
        // current result.
        final int ID = name.uniqueID;
        if (ID == INFO_ID) {
			
			// Allocate a new CSRInfo
			info = new CSRInfo(attributes.getValue("name"),
                          attributes.getValue("organization"),
                          attributes.getValue("unit"),
                          attributes.getValue("country"),
                          attributes.getValue("state"),
                          attributes.getValue("city"),
                          attributes.getValue("keytype"),
                          attributes.getValue("keysize"),
                          attributes.getValue("keydate"),
                          attributes.getValue("digesttype"),
                          attributes.getValue("digestsize"));

		} else if (ID == TAG_ID) {
			
			// The CSR text follows in the tag body
			info = new CSRInfo(attributes.getValue("keytype"),
                          attributes.getValue("keysize"),
                          attributes.getValue("keydate"),
                          attributes.getValue("digesttype"),
                          attributes.getValue("digestsize"));

			// couldn't hurt
			buffer.reset();
		
		} else if (ID == CERT_ID) {
			
			// Allocate a new CertInfo
			info = new CertInfo(attributes.getValue("subjname"),
                           attributes.getValue("subjorg"),
                           attributes.getValue("subjunit"),
                           attributes.getValue("subjcountry"),
                           attributes.getValue("subjstate"),
                           attributes.getValue("subjcity"),
                           attributes.getValue("issuname"),
                           attributes.getValue("issuorg"),
                           attributes.getValue("issuunit"),
                           attributes.getValue("issucountry"),
                           attributes.getValue("issustate"),
                           attributes.getValue("issucity"),
                           attributes.getValue("notbefore"),
                           attributes.getValue("notafter"));

			// couldn't hurt
			buffer.reset();
		}
}

	/*
	 * @override com.dalteren.kali.KaliElementHandler#endElement
	 */
    @Override
    public void endElement(XMLName name) {
        final int ID = name.uniqueID;
        // Only <csr> carries body text; <csrinfo> and <certinfo> keep all of their data in
        // attributes.
        if (ID == TAG_ID) { // text for CSR data
            // This has to run before endParsing below, because endParsing resets the buffer and
            // sets info to null.
            info.setValue(buffer.toString());
        }

        // end if this is one of our tags
        if (ID == TAG_ID || ID == INFO_ID || ID == CERT_ID)
            endParsing();
    }


	/*
	 * @override com.dalteren.kali.KaliElementHandler#getValue
	 */
    @Override
    public Object getValue() {
        // Returns null once endParsing has run, so the result must be taken before that point.
        return info;
    }

	/*
	 * @override com.dalteren.kali.KaliElementHandler#endParsing
	 */
    @Override
    protected void endParsing() {

        // Invalidate our buffer
        buffer.reset();

        // The buffer was already reset above, so no CSR text is left over for the next element
        // this handler parses.
        super.endParsing();

        // Clearing info here means any later getValue call returns null.
        info = null; // garbage-collect quickly
    }


}
