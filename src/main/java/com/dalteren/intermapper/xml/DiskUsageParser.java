/*
 * Builds DiskEntry objects from disk elements and their usage children, into the caller's list or
 * a new one. parse records the opening tag and passes it to startElement, so a parse begun on a
 * disk element yields that one entry. Each usage element is added to the most recent disk. Closing
 * the matched tag clears the state, and getValue picks the entry or the list by matchTag.
 */
package com.dalteren.intermapper.xml;

import com.dalteren.intermapper.dataset.DiskEntry;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.ParseException;
import com.dalteren.xml.XMLName;

import java.math.BigInteger;
import java.util.LinkedList;
import java.util.List;

public class DiskUsageParser extends KaliElementHandler {
    public static final String DISK_USAGE_LIST_TAG = "diskusagelist";
    public static final String DISK_TAG = "disk";
    private static final int DISK_TAG_ID = getNameID(DISK_TAG);
    private static final int USAGE_TAG_ID = getNameID("usage");
    
    /**
     * uniqueID of the tag parse began on; its end tag finishes parsing.
     */
    private int matchTag;
    private List<DiskEntry> disks;
    private DiskEntry diskInfo;
    
    public void parse(XMLName name, KaliAttributes atts, Object obj) throws ParseException {
        // A caller-supplied list is filled in place; anything else gets a new LinkedList.
        if (obj instanceof List)
            disks = KaliElementHandler.castAsList(obj);
        else
            disks = new LinkedList<DiskEntry>();
        super.parse(name, atts, obj);
        matchTag = name.uniqueID;
        startElement(name, atts);
    }
    
    public void startElement(final XMLName name, KaliAttributes atts) throws ParseException {
        if (name.uniqueID==DISK_TAG_ID){
            this.diskInfo = new DiskEntry(atts.get("id"), atts.get("name"));
            // An absent or non-numeric size makes the BigInteger constructor throw, which is not
            // caught here.
            diskInfo.setSize(new BigInteger(atts.get("size")));
            // Added before its usage children arrive; they mutate the same object through
            // diskInfo.
            disks.add(diskInfo);
        } else if (name.uniqueID==USAGE_TAG_ID) {
            // Requires a disk to have started earlier in this parse, since diskInfo is used
            // without a null check.
            this.diskInfo.addUsage(atts.get("id"), atts.get("name"), new BigInteger(atts.get("size")), atts.get("type"));            
        }
    }

    public void endElement(final XMLName name) throws ParseException {
        final int tagID = name.uniqueID;
        if(tagID==matchTag)
            endParsing();
    }
    
    public Object getValue() {
        return (matchTag==DISK_TAG_ID) ? diskInfo : disks;
    }
    
    protected void endParsing() {
        super.endParsing();
        disks = null;
        diskInfo = null;
    }
}
