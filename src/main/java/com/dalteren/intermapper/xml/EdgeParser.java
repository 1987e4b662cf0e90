/*
 * Builds one Edge2D for an edge element inside a graph and fills in its display settings from
 * attributes and child elements. parse resolves the start and end vertices through the Graph2D
 * passed as the parent response. If either vertex is missing, the element is skipped through
 * endParsing; otherwise child line, mark and ants elements reach startElement and update the same
 * edge field. The edge's closing tag triggers end, and endParsing clears the edge.
 */
package com.dalteren.intermapper.xml;

import com.dalteren.intermapper.graph.graph2d.Edge2D;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.ParseException;
import com.dalteren.xml.XMLName;

/**
 * Constructs an edge from XML.
 */
public class EdgeParser extends KaliElementHandler {
    
    private static final String TAG = "edge";
    public static final int TAG_ID = getNameID(TAG);
    
    private static final int LEFT_ID = getNameID("left");
    private static final int RIGHT_ID = getNameID("right");
    private static final int START_ID = getNameID("start");
    private static final int END_ID = getNameID("end");
    private static final int SHADOW_ID = getNameID("shadow");
    private static final int MARK_ID = getNameID("mark");
    private static final int LINE_ID = getNameID("line");
    private static final int ANTS_ID = getNameID("ants");
    private static final int COLOR_ID = getNameID("color");
    private static final int LIVE_ID = getNameID("live");
    private static final int VISIBLE_ID = getNameID("visible");
    private static final int WIDTH_ID = getNameID("width");
    private static final int TYPE_ID = getNameID("type");
    private static final int STYLE_ID = getNameID("style");
    private static final int HALO_ID = getNameID("halo");
    private static final int DIMMED_ID = getNameID("dimmed");
    
    /**
     * Edge being built for the current element; it is null before parse, after a failed vertex
     * lookup, and after endParsing.
     */
    protected Edge2D edge;
    
    /**
     * Call this method to start parsing the XML once the cursor has just
     * passed the start tag for this element.
     * @param tag The start tag of this XML element.
     * @param attrs An attributes List containing the includes.
     * @param parentResponse An object that allows this element to respond to
     * the call.
     */
    public void parse(XMLName tag, KaliAttributes attrs, Object parentResponse) throws ParseException {
        Graph2D graph = (Graph2D)parentResponse;
        
        Object id = attrs.getValue("id");
        Object startID = attrs.getValue(START_ID);
        Object endID = attrs.getValue(END_ID);
        // Only a live value of "false", in any letter case, marks the edge as user defined; a
        // missing attribute gives false.
        boolean userDefined = "false".equalsIgnoreCase(attrs.getValue(LIVE_ID));
        
        this.edge = createEdge2D(graph, id, startID, endID, userDefined);
        
        if (edge != null){
            Object shadowed = attrs.getValue(SHADOW_ID);
            // Shadowed only when the attribute is present and is not exactly "false", so "FALSE"
            // or "no" still turn the shadow on.
            edge.setShadowed((shadowed != null) && !"false".equals(shadowed));

            // Unlike shadow, a missing visible attribute leaves the edge visible; only the exact
            // string "false" hides it.
            edge.setVisible(!"false".equals(attrs.getValue(VISIBLE_ID)));
            
            // Child elements are handed to this handler only when the edge was created.
            super.parse(tag, attrs, parentResponse);
        } else {
            endParsing();
        }
    }
    
    public void startElement(XMLName tag, KaliAttributes attrs) {
        int ID = tag.uniqueID;
        if (ID == LINE_ID) {
            // Integer.parseInt throws NumberFormatException when width is absent or not a decimal
            // integer, so each line element needs a numeric width.
            edge.setWidth(Integer.parseInt(attrs.getValue(WIDTH_ID)));
            edge.setStyle(attrs.getValue(STYLE_ID));
            edge.setHalo(attrs.getValue(HALO_ID));
            edge.setDimmed("true".equals(attrs.getValue(DIMMED_ID)));
        } else if (ID == MARK_ID) {
            String color = attrs.getValue(COLOR_ID);
            // A mark without a color is ignored entirely, even when a type is given.
            if (color != null) {
                edge.setMark(attrs.getValue(TYPE_ID), color);
            }
        } else if (ID == ANTS_ID) {
            edge.setLeftAnts(attrs.getValue(LEFT_ID));
            edge.setRightAnts(attrs.getValue(RIGHT_ID));
            edge.setStartDrop(attrs.getValue(START_ID));
            edge.setEndDrop(attrs.getValue(END_ID));
        }
    }
    
    public void endElement(XMLName tag) throws ParseException {
        // Child end tags are ignored; only the edge's own closing tag finishes the element.
        if (tag.uniqueID == TAG_ID) {
            end(tag, null);
        }
    }
    
    public Object getValue() { return edge; }
    
    protected void endParsing() { super.endParsing(); edge = null; }
    
    protected Edge2D createEdge2D(Graph2D graph, Object id,
                                  Object startID, Object endID, boolean userDefined) {
        Edge2D newEdge = null;
        String errMsg = null;
        // The start vertex is resolved first; when it is missing the end vertex is never looked
        // up, so the warning names only the start.
        Vertex2D start = graph.getVertex2D(startID);
        if (start != null) {
            Vertex2D end = graph.getVertex2D(endID);
            if (end != null){
                newEdge = new Edge2D(id, start, end, userDefined);
            } else {
                errMsg = new String(new StringBuilder(90).append("NULL end vertex for edge ").append(id).append(" : ").append(endID).append("\nThis <").append(TAG).append("> element will be ignored."));
            }
        } else {
            errMsg = new String(new StringBuilder(90).append("NULL start vertex for edge ").append(id).append(" : ").append(startID).append("\nThis <").append(TAG).append("> element will be ignored."));
        }
        // Both failure paths share this report, a parser warning with the edge id and the
        // unresolved vertex id followed by a back trace; the method then returns null.
        if (errMsg != null) {
            parser.warning(errMsg);
            parser.logBackTrace();
        }
        return newEdge;
    }
}
