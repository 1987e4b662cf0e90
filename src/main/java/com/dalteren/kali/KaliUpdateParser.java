/*
 * Turns one KALI update element and its children into a KaliUpdate event and pushes it onto the
 * shared event queue. parse must be called first: it creates the event, records the object id and
 * opening tag, and makes this object the protocol handler. startElement then sends vertex, edge,
 * colour-table and sound-set children to sub-parsers whose results can become the event's value,
 * and it collects vertices and edges text through the shared buffer. When the matching closing tag
 * arrives, endElement chooses the event value, may bypass the queue for single-edge visual
 * changes, returns control to the parent parser and clears the per-update state.
 */
package com.dalteren.kali;

import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.graph.graph2d.Edge2D;
import com.dalteren.intermapper.graph.graph2d.Edge2DProxy;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2DProxy;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.xml.ColorTableParser;
import com.dalteren.intermapper.xml.EdgeParser;
import com.dalteren.intermapper.xml.SoundSetListParser;
import com.dalteren.intermapper.xml.VertexParser;
import com.dalteren.io.Base64Util;
import com.dalteren.util.Queue;
import com.dalteren.xml.XMLName;
import com.dalteren.xml.XMLNameCache;

import java.io.CharArrayWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.Inflater;

import javax.swing.SwingUtilities;

public class KaliUpdateParser extends KaliParser {
	
	/**
	 * Shared XML names for the vertices and edges children; endElement also uses them as attribute
	 * keys when storing the captured text.
	 */
	private static final XMLName VERTICES_NAME
			= XMLNameCache.getCache().get("vertices"); //$NON-NLS-1$
	private static final XMLName EDGES_NAME
			= XMLNameCache.getCache().get("edges"); //$NON-NLS-1$
	
	public static final int VERTICES = VERTICES_NAME.uniqueID;
	public static final int EDGES = EDGES_NAME.uniqueID;
	
	private final IMConnection connection;
	/**
	 * Object id taken from the update's attributes; while it is null, startElement does no graph
	 * lookup and uses no sub-parser.
	 */
	private Object id;
	/**
	 * uniqueID of the element that opened this update; a closing tag with the same ID ends the
	 * update.
	 */
	private int tag;
	/**
	 * Text captured when a vertices or edges child closes, then cleared at the end of each update.
	 */
	private String vertices;
	private String edges;
	/**
	 * Created on first use and kept for the rest of the update, so one list gathers every edge or
	 * vertex; both are discarded when the update ends.
	 */
	private KaliElementHandler edgeProxyParser;
	private KaliElementHandler vertexProxyParser;

	public KaliUpdateParser(KaliProtocolReader read, KaliParser parentParser,
			Queue<KaliEvent> q, IMConnection im, Base64Util b64, Inflater inf, CharArrayWriter buff) {
		super(q,parentParser,read,b64,inf,buff);
		connection = im;
	}

	/**
	 * The event's value starts as null, and endElement only fills it if no child parser has set
	 * it. From here on, elements are delivered to this object until endElement gives control back
	 * to the parent.
	 */
	public KaliEvent parse(XMLName name, KaliAttributes attr) {
		id = attr.getValue(KaliUpdate.OBJECT_ID);
		event = new KaliUpdate(name,id,null,attr);
		buffer.reset();
		parser.setProtocolHandler(this);
		tag = name.uniqueID;
		return event;
	}

	@Override
	public void startElement(XMLName name, KaliAttributes attributes) throws ParseException {
		// Clears the buffer so each child's character data starts empty.
		buffer.reset();
		int ID = name.uniqueID;
		KaliElementHandler elementHandler = null;
		Object currentValue = null;
		boolean setValue = false;
		// The vertex and edge sub-parsers get the graph even when getGraph returns null; the
		// colour table needs a non-null graph because it parses into that graph's existing table.
		if (id != null) {
			Graph2D graph = this.getGraph(id);
			if(ID == VertexParser.TAG_ID) {
				if (vertexProxyParser == null) {
					vertexProxyParser = new Vertex2DProxyParser(connection);
				}
				elementHandler = vertexProxyParser;
				currentValue = graph;
				// Vertex and edge results replace the event's value with the proxy list. The
				// colour table leaves the value unset, because it fills the table in place.
				setValue = true;
			} else if (ID == EdgeParser.TAG_ID) {
				if (edgeProxyParser == null) {
					edgeProxyParser = new Edge2DProxyParser();
				}
				elementHandler = edgeProxyParser;
				currentValue = graph;
				setValue = true;
			} else if (ID == ColorTableParser.TAG_ID && graph != null) {
				elementHandler = new ColorTableParser();
				currentValue = graph.getColorTable();
			}
		}		
		if (elementHandler != null) {
			// Binds the sub-parser to the current protocol handler, which is this object, and to
			// the shared parser and buffer.
			elementHandler.init(parser.getProtocolHandler(),parser,buffer);
			elementHandler.parse(name, attributes, currentValue);
			if (setValue) {
				event.setValue(elementHandler.getValue());
			}
		} else if (ID == SoundSetListParser.SOUND_SET_ID) {
			// Looks up the sound set by the element's id attribute in the connection's media
			// manager and stores the parsed result as the event value.
			event.setValue(SoundSetListParser.parse(connection.getMediaManager().getSoundSet(attributes.get("id")), attributes)); //$NON-NLS-1$
		} else if (ID == VERTICES || ID == EDGES) {
			// Clears the buffer so that, by endElement, it holds only this element's text.
			buffer.reset();
		} else {
			super.startElement(name, attributes);
		}
	}
	
	/**
	 * Returns false when the map is not open or has no edge with that id; otherwise returns
	 * whatever setDirty reports.
	 */
	private boolean dirtyEdge(final int update, final String mapId, final String edgeId, final String color,
			final String left, final String right, final String start, final String end, final String markType) {
		final Map m = getGraph(mapId);
		final Edge2D e = (m == null) ? null : m.getEdge2D(edgeId);
		return (e == null) ? false : e.setDirty(update, color, left, right, start, end, markType);
	}
	
	/**
	 * Returns true only for a halo, ants or mark update whose value names exactly one edge and
	 * whose edge accepted the dirty marking. For example, the value "17" splits into one id and is
	 * tried; "17,18" splits into two and the event is queued as usual. The color attribute is read
	 * for halo and mark updates, the four ants attributes only for ants updates, and a mark update
	 * also passes its color as markType.
	 */
	private boolean preFilter(final KaliEvent e) {
		boolean result = false;
		if (e instanceof KaliUpdate) {
			final KaliUpdate u = (KaliUpdate) e;
			final int updateType = u.getType();
			if (updateType == KaliUpdate.HALO_CHANGE || updateType == KaliUpdate.ANTS_CHANGE || updateType == KaliUpdate.MARK_CHANGE) {
				final KaliAttributes attr = u.getAttributes();
				final String mapId = u.getTargetID().toString();
				final String[] v = u.getValue().toString().split(","); //$NON-NLS-1$
				final String color = updateType != KaliUpdate.HALO_CHANGE && updateType != KaliUpdate.MARK_CHANGE || attr == null ? null : attr.getValue(KaliUpdate.COLOR);
				final String left = updateType == KaliUpdate.ANTS_CHANGE &&  attr != null ? attr.getValue(KaliUpdate.LEFT) : null;
				final String right = updateType == KaliUpdate.ANTS_CHANGE &&  attr != null ? attr.getValue(KaliUpdate.RIGHT) : null;
				final String start = updateType == KaliUpdate.ANTS_CHANGE &&  attr != null ? attr.getValue(KaliUpdate.START) : null;
				final String end = updateType == KaliUpdate.ANTS_CHANGE &&  attr != null ? attr.getValue(KaliUpdate.END) : null;
				final String markType = updateType == KaliUpdate.MARK_CHANGE && attr != null ? attr.getValue(KaliUpdate.COLOR) : null;
				if (v.length == 1 && dirtyEdge(updateType, mapId, v[0], color, left, right, start, end, markType)) {
					result = true;
				}
			}
		}
		return result;
	}

    /**
     * Read once when the class loads, from a system property that defaults to "false"; only when
     * it parses to true does endElement try preFilter.
     */
    private static final String EXPEDITE_EDGE_UPDATES_STRING = System.getProperty("CAS_13824", "false"); //$NON-NLS-1$ //$NON-NLS-2$
    private static final boolean EXPEDITE_EDGE_UPDATES = Boolean.valueOf(EXPEDITE_EDGE_UPDATES_STRING).booleanValue();

    @Override
	public void endElement(XMLName name) throws ParseException {
		int ID = name.uniqueID;
		if(ID == VERTICES) {
			vertices = buffer.toString();
		} else if (ID == ZIP) {
			//do nothing
		} else if (ID == EDGES) {
			edges = buffer.toString();
		} else if(ID == tag) {
			// A value already set by a child parser takes precedence over buffered text.
			if(event.getValue() == null) {
				if (ID == KaliUpdate.COLORTABLE) {
					// A colour-table update gives control back to the parent and returns at once:
					// it is not queued, and the buffer and per-update fields are left as they are.
					parser.setProtocolHandler(parent);
					parent.endElement(name);
					return;
				} else if(ID == KaliUpdate.LOG_UPDATE) {
					event.setValue(buffer.toCharArray());
				} else if (edges != null) {
					final KaliAttributes attributes = ((KaliUpdate)event).getAttributes();
					attributes.put(EDGES_NAME,edges);
					if(vertices != null) {
						attributes.put(VERTICES_NAME,vertices);
					}
				} else if (vertices != null) {
					event.setValue(vertices);
				} else if (buffer.size() > 0) {
					event.setValue(buffer.toString());
				}
			}
			// An update consumed by preFilter is not queued, because its edge has already been
			// marked dirty.
			if(!EXPEDITE_EDGE_UPDATES || !preFilter(event)) {
                queue.push(event);
            }
			// The parent is restored before it receives the closing tag, and the per-update state
			// is then cleared so the next parse starts fresh.
			parser.setProtocolHandler(parent);

			parent.endElement(name);
			id = null;
			edges = null;
			vertices = null;			
			edgeProxyParser = null;
			vertexProxyParser = null;
		} else {
			super.endElement(name);
		}
		buffer.reset();
	}

	/**
	 * Resolves an id to an open map on the connection; callers allow for a null result.
	 */
	private Map getGraph(final Object graphID) {
		return connection.getOpenMapByID(graphID);
	}

	/**
	 * Collects each parsed edge into a list that is returned as the value, and builds Edge2DProxy
	 * objects instead of using the graph argument.
	 */
	private static class Edge2DProxyParser extends EdgeParser {
		private final List<Edge2D> edgeList;

		public Edge2DProxyParser() {
			edgeList = new LinkedList<Edge2D>();
		}

		public Object getValue() {
			return edgeList;
		}

		@Override
		protected void endParsing() {
			if(edge != null) {
				this.edgeList.add(edge);
			}
			super.endParsing();
		}

        @Override
        protected final Edge2D createEdge2D(final Graph2D graph, final Object ID, final Object start, final Object end, final boolean isUserDefined) {
            return new Edge2DProxy(ID, start, end, isUserDefined);
        }
    }

	/**
	 * Collects each parsed vertex into a list and builds Vertex2DProxy objects bound to the given
	 * graph.
	 */
	private static final class Vertex2DProxyParser extends VertexParser {
		private final List<Vertex2D> vertexList;

		private Vertex2DProxyParser(final IMConnection conn) {
			super(conn);
			this.vertexList = new LinkedList<Vertex2D>();
		}

		public Object getValue() {
			return vertexList;
		}

		@Override
		protected void endParsing() {
			// Copies the vertex and its visibility and clears both fields before the superclass
			// finishes, so the same vertex is not handled twice.
			final Vertex2D v = vertex;
			if (v != null) {
				final boolean isVisible = visible;
				vertex = null;
				visible = false;
				vertexList.add(v);
				// Visibility is set at once for a proxy or when already on the EDT; any other
				// vertex has it set later on the EDT.
				if (v instanceof Vertex2DProxy || SwingUtilities.isEventDispatchThread()) {
					v.setVisible(isVisible);
				} else {
					SwingUtilities.invokeLater(() -> v.setVisible(isVisible));
				}
			}
			super.endParsing();
		}

		@Override
        protected final Vertex2D createVertex2D(final Graph2D graph, final Object ID, final Object imid, String type) {
			return new Vertex2DProxy(graph, ID, imid, type);
		}
	}
}
