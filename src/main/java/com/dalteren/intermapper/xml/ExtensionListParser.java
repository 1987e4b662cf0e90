package com.dalteren.intermapper.xml;

import com.dalteren.CDebug;
import com.dalteren.intermapper.ext.ContextInfo;
import com.dalteren.intermapper.ext.ExtensionInfo;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.ParseException;
import com.dalteren.xml.XMLName;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Constructs a list of Extension information from XML.
 */
public class ExtensionListParser extends KaliElementHandler {
    
    public static final String TAG = "extensionlist";
    private static final int TAG_ID = getNameID(TAG);
    
    /** The top level tag of each extension context. */
    private static final int EXTENSION_ID = getNameID("extension");
    
    private List<ExtensionInfo> extensions;
    private ExtensionInfo currentExtension;
    private String extensionName;
    
    public ExtensionListParser() { super(); }
    
    /**
     * Call when the cursor has advanced past a &lt;extensionlist&gt; tag that met
     * the usage specified by this KaliElementHandler.  This method will end
     * by leaving the reader positioned at the tag following the end of the
     * current entity, or for self-terminating tags, the reader should be at
     * the point where the unary element was found.
     * @param tag The tag that defined this element to be used
     * @param attrs The attributes of this element.
     * @param response The object responding to the start of parsing this
     * element.
     */
    public void parse(XMLName tag, KaliAttributes attrs, Object response) throws ParseException{
        // A fresh list is made on each parse, and endParsing sets it back to null.
        extensions = new LinkedList<>();
        super.parse(tag, attrs, response);
    }
    
    public void startElement(XMLName tag, KaliAttributes attrs){
        if (tag.uniqueID == EXTENSION_ID){
            // Prefetch is true only when the attribute is "true" in any letter case.
            extensionName = attrs.getValue("name");
            currentExtension = new ExtensionInfo(
                    attrs.getValue("id"),
                    attrs.getValue("client"),
                    attrs.getValue("version"),
                    Boolean.valueOf(attrs.getValue("prefetch"))
                    );
            
            extensions.add(currentExtension);
        } else if (currentExtension != null){
            String contextName = attrs.getValue("name");
            // A blank context name, including one of only whitespace, counts as missing. It then
            // falls back to the extension's name, and failing that to the extension's id.
            if ((contextName == null) || (contextName.trim().length() == 0)){
                if ((extensionName != null) && (extensionName.trim().length() > 0)){
                    contextName = extensionName;
                } else {
                    contextName = currentExtension.getID();
                }
            }
            
            ContextInfo context = new ContextInfo(
                    tag.toString(),
                    contextName,
                    currentExtension.getID(),
                    attrs.getValue("class")
                    );
            
            // Every attribute is copied onto the context, including name and class.
            for (Iterator<Map.Entry<XMLName,String>> itr = attrs.entrySet().iterator();itr.hasNext();){
                Map.Entry<XMLName,String> entry = itr.next();
                context.addAttribute(entry.getKey().toString(), entry.getValue());
            }
            
            currentExtension.addContext(context);
        } else {
            // Tags outside an <extension> are logged and skipped.
            CDebug.warn("XML", " Unexpected tag in <extensionlist>: " + tag);
            parser.logBackTrace();
        }
    }
    
    
    public void endElement(XMLName tag){
        if (tag.uniqueID == TAG_ID){
            endParsing();
        } else if (tag.uniqueID == EXTENSION_ID){
            // After </extension>, context tags are rejected until the next <extension> starts.
            extensionName = null;
            currentExtension = null;
        }
    }
    
    public Object getValue() { return extensions; }
    
    protected void endParsing(){
        super.endParsing();
        extensions = null;
        extensionName = null;
    }
}
