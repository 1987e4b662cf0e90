/*
 * Builds a Map from a graph element and delegates vertex, edge and color table children to
 * sub-parsers, which receive the map or its color table as their response. While parsing, it
 * advances an optional progress model supplied by the connection, counting finished vertices and
 * edges. Reference and terra projection text is collected in the shared buffer. References are
 * applied to vertices only in endParsing, once all vertices exist, and the map is then cleared.
 */
package com.dalteren.intermapper.xml;

import com.dalteren.CDebug;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.MapFactory;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.ParseException;
import com.dalteren.xml.XMLName;

import java.util.Iterator;

import javax.swing.BoundedRangeModel;

/**
 * Constructs a Map from XML.
 */
public class GraphParser extends KaliElementHandler {
    
    public static final String TAG = "graph";
    
    private static final int TAG_ID = getNameID(TAG);
    private static final int LOCK_TAG_ID = getNameID("lock");
    private static final int POLL_INTERVAL_ID = getNameID("pollinterval");
    private static final int REFERENCE_POINT_ID = getNameID("reference");
    private static final int TERRA_POINT_ID = getNameID("terraprojection");
    
    /**
     * Progress units credited at once when a color table element ends.
     */
    private static final int COLOR_COUNT = 21;
    
    /**
     * Created once in the constructor and reused for every vertex and edge element, while each
     * color table gets a fresh parser.
     */
    private final KaliElementHandler vertexParser;
    private final KaliElementHandler edgeParser;
    private final IMConnection connection;
    
    private BoundedRangeModel progress;
    private Map graph;
    private int step;
    private int stepsPerUpdate;
    private int elemCount;
    private long startTime;
    
    private String references;
    
    public GraphParser(IMConnection im){
        this.connection = im;
        this.vertexParser = new VertexParser(connection);
        this.edgeParser = new EdgeParser();
    }
    
    /**
     * Call when the cursor has advanced past a &lt;graph&gt; tag that met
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
        super.parse(tag, attrs, response);
        
        startTime = System.currentTimeMillis();
        
        Object id = attrs.get("id");
        Object imid = attrs.get("imid");
        
        progress = connection.getProgressMonitor(id);
        if (progress != null){
            Object elems = attrs.get("elems");
            if (elems != null){
                int max = Integer.parseInt((String)elems);
                // The range covers every vertex and edge, the color table block and one starting
                // unit; for elems 400 the maximum is 422 and stepsPerUpdate is 20.
                progress.setMaximum(max + COLOR_COUNT + 1);
                elemCount = 1;
                step = 1;
                // When elems is below 20 this is 0, so every element updates the model.
                stepsPerUpdate = max / 20;
                progress.setValue(elemCount);
            } else {
                // Without an elems count no range can be set, so the monitor is dropped and
                // progress stays off.
                connection.removeProgressMonitor(id);
                progress = null;
            }
        }
        
        try {
            graph = MapFactory.createMap(connection.getHashString(), id, imid);
        } catch (Throwable t) {
            CDebug.warn("GraphParser", "Error creating map in GraphParser!!!", t);
            CDebug.printStackTrace(t);
            graph = new Map(connection.getHashString(), id, imid);
        }
        
        Object value = attrs.get("title");
        if (value != null){
            graph.setName((String)value);
        }
        
        value = attrs.get("bg");
        graph.setBackground((value != null) ? (String)value : "background");
    }
    
    public void startElement(XMLName tag, KaliAttributes attrs) throws ParseException{
        KaliElementHandler subParser = null;
        Object parentResponse = null;
        
        int ID = tag.uniqueID;
        if (ID == VertexParser.TAG_ID){
            subParser = getVertexParser();
            parentResponse = graph;
        } else if (ID == EdgeParser.TAG_ID){
            subParser = getEdgeParser();
            parentResponse = graph;
        } else if (ID == ColorTableParser.TAG_ID){
            subParser = new ColorTableParser();
            parentResponse = graph.getColorTable();
        }
        
        if (subParser != null){
            // Each sub-parser shares this parser's protocol handler, parser and text buffer before
            // taking over the child element.
            subParser.init(parser.getProtocolHandler(), parser, buffer);
            subParser.parse(tag, attrs, parentResponse);
        } else if (ID == POLL_INTERVAL_ID){
            graph.setPollInterval(attrs.get("seconds"));
        } else if (ID == LOCK_TAG_ID){
            graph.setEditable(true);
        } else if ((ID == REFERENCE_POINT_ID) || (ID == TERRA_POINT_ID)){
            buffer.reset();
        }
    }
    
    
    public void endElement(XMLName tag){
        int ID = tag.uniqueID;
        
        // Must be before the check for TAG_ID
        if (progress != null){
            if ((ID == VertexParser.TAG_ID) || (ID == EdgeParser.TAG_ID)){
                step++;
                elemCount++;
                // step starts at 1, so with stepsPerUpdate 20 the first update comes after 19
                // elements and later ones every 20.
                if (step >= stepsPerUpdate){
                    step = 0;
                    progress.setValue(elemCount);
                }
            } else if (ID == ColorTableParser.TAG_ID){
                progress.setValue(elemCount += COLOR_COUNT);
            } else if (ID == TAG_ID){
                // endParsing sets graph to null, so this block reads the graph's id before the
                // TAG_ID branch below runs; the map is also enabled here, but only when progress
                // was tracked.
                connection.removeProgressMonitor(graph.getID());
                progress.setValue(progress.getMaximum());
                progress = null;
                graph.setEnabled(true);
            }
        }
        
        if (ID == TAG_ID){
            endParsing();
        } else if (ID == REFERENCE_POINT_ID){
            // Kept until endParsing, whereas the terra projection text below is applied at once.
            references = buffer.toString();
        } else if (ID == TERRA_POINT_ID){
            graph.setBenchmarks(buffer.toString());
        }
    }
    
    /** Returns the Map previously parsed. */
    public Object getValue() { return graph; }
    
    public KaliElementHandler getVertexParser(){ return vertexParser; }
    public KaliElementHandler getEdgeParser(){ return edgeParser; }
    
    // end parsing and clean up
    protected void endParsing() {
        
        if (references != null){
            Vertex2D v;
            for (Iterator<Vertex2D> itr = graph.getVertices(references);itr.hasNext();){
                v = itr.next();
                // Null entries from getVertices are skipped.
                if (v != null){
                    v.setReference(true);
                }
            }
            references = null;
        }
        
        super.endParsing();
        
        CDebug.debug( connection.getHashString(), graph.getID() + " parsing took " + (System.currentTimeMillis() - startTime) + "ms");
        
        graph = null;
    }
    
    
}
