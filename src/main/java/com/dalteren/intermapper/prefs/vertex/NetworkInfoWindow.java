/*
 * Shows one network's info panes and keeps them in step with the server. initFields registers one
 * shared NetInfoListParser for the netinfolist, comment and subnet tags and opens a network-info
 * session with this window as the listener. Replies and pushed updates are moved onto the Swing
 * event thread, and the NetworkInfo entry whose target matches this window's vertex is passed to
 * setInfo. dispose closes the session, and CloseInfoListener removes the three tag parsers once
 * the server answers that close.
 */
package com.dalteren.intermapper.prefs.vertex;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.graph.graph2d.Network;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.kali.ParseException;
import com.dalteren.xml.XMLName;

import java.awt.Point;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * The NetworkInfoWindow is a secondary window that displays the info
 * panes of a network within a separate window.
 */
public class NetworkInfoWindow extends VertexInfoWindow
	implements KaliEventListener {

	/**
	 * This constructor creates a NetworkInfoWindow for the supplied
	 * Network and shows it.
	 * 
	 * @param m the document panel
	 * @param d {@link Network} for which the window is to be built.
	 * @param pt {@link Point} specifying location of window
	 */
	public NetworkInfoWindow(CIMDocPanel m, Network d, Point pt) {
		super(m, null);	// Initialize super without data to load between setTitle and setVisible calls
		// A null or empty name falls back to the generic title; the title is set before
		// initAndShow so it is in place when the window appears.
		initTitle(d != null ? d.getName() : null);
        initAndShow(d, pt);
	}

    @Override
    public void dispose() {
        // The connection is read first, the window is then disposed, and only afterwards is the
        // close request sent; the close is skipped when there is no map ID or the connection is
        // down.
        IMConnection server = getConnection();
        super.dispose();
        if (mapID != null && server != null && server.isConnected()) {
            server.closeNetworkInfo(mapID, Collections.singletonList(vertexID), new CloseInfoListener(server));
        }
    }

	//---------------------------------------------------------------
	// KaliEventListener interface

	/* 
	 * Handle a Kali response from the server.
	 * 
	 * @param e The KaliResponse to handle
	 */
	@Override
	public void handleKaliResponse(final KaliResponse e) {
		int error = e.getResponseCode();
		// Only an OK reply is applied to the panes; any other code only produces error feedback
		// and leaves the current info untouched.
		boolean okResponse = (error == KaliResponse.OK);
		if (okResponse) {
			Runnable runner = () -> handleKaliResponseInEDT(e);
			// Runs inline when already on the event thread, otherwise queues it, so pane state is
			// only changed on the event thread.
			if (SwingUtilities.isEventDispatchThread()) {
				runner.run();
			} else {					
				SwingUtilities.invokeLater(runner);
			}
		} else {
			CDebug.provideErrorFeedback(this);
		}
	}

	/* 
	 * Handle a Kali asynchronous update from the server
	 * 
	 * @param e The KaliUpdate to handle
	 */
	@Override
	public void handleKaliUpdate(KaliUpdate e) {
		// Updates carry no response code, so every update is dispatched the same way, inline or
		// queued.
		Runnable runner = () -> handleKaliUpdateInEDT(e);
		if (SwingUtilities.isEventDispatchThread()) {
			runner.run();
		} else {					
			SwingUtilities.invokeLater(runner);
		}
	}

	/* 
	 * Handle a Kali response from the server.
	 * 
	 * @param e The KaliResponse to handle
	 */
	protected void handleKaliResponseInEDT(KaliResponse e) {
		Object nID = getVertexID();
		if (nID != null) {
			List<?> netinfos = (List<?>) e.getValue();
			if (netinfos != null) {
				Iterator<?> itr = netinfos.iterator();
				NetworkInfo netinfo = null;
				// Linear search that stops at the first entry whose target equals this vertex; for
				// targets [5, 7] and vertex 7 it reads the first, misses, then reads the second
				// and stops.
				while (itr.hasNext() && (netinfo == null || !nID.equals(netinfo.getInfo(NetworkInfoWindow.NETWORKINFO_ID))))
					netinfo = (NetworkInfo) itr.next();
				// Rechecked because the loop also ends when the list runs out, leaving the last,
				// possibly non-matching, entry in netinfo.
				if (netinfo != null && nID.equals(netinfo.getInfo(NetworkInfoWindow.NETWORKINFO_ID)))
					setInfo(netinfo);
			}
		}  	
		// Runs whether or not a matching entry was found.
		checkEditing();		
	}

	/**
	 * Handle a Kali asynchronous update on the event dispatch thread.
	 * 
	 * @param e The KaliUpdate to handle
	 */
	protected void handleKaliUpdateInEDT(KaliUpdate e) {
		int type = e.getType();
		if (type == KaliUpdate.NETWORK_INFO_CLOSE) {
			// Hiding then disposing also reaches this class's dispose, which sends a close request
			// if the connection is still up.
			setVisible(false);
			dispose();
		} else {
			KaliAttributes attr = e.getAttributes();
			if (attr != null) {
				Object targetID = attr.get(NETWORKINFO_ID);
				// Updates aimed at other vertices are ignored.
				if (targetID != null && targetID.equals(getVertexID())) {
					NetworkInfo netinfo = new NetworkInfo(attr);
					List<?> infolist = (List<?>) e.getValue();
					if (infolist != null) {
						for (Object value : infolist) {
							// Strings come from comment elements that the parser saw outside any
							// netinfo element; if several arrive, the last one is kept.
							if (value instanceof String)	// comment is a String
								netinfo.setInfo(NETWORKINFO_COMMENT, (String) value);
							else if (value instanceof NetworkInfo.SubnetInfo)
								netinfo.addSubnet((NetworkInfo.SubnetInfo) value);
						}
					}
					// The window gets a fresh NetworkInfo built from the update, not a merge with
					// the earlier one.
					setInfo(netinfo);
				}
			}
		}
	}

	//---------------------------------------------------------------
	// Methods overriding VertexInfoWindow

	@Override
    protected String getPaneListResourcePath() {
        return "com/dalteren/resource/networkinfo";
    }

	@Override
	protected void initFields(Object vertID, Object graphID, IMConnection server) {
		// The session is opened for exactly this one vertex.
		List<Object> idList = Collections.singletonList(vertID);
        NetInfoListParser parser = new NetInfoListParser();
        // One parser instance serves all three tags, so its current-network and buffer state
        // carries across them within one reply.
        server.setTagParser(NetInfoListParser.TAG, parser);
        server.setTagParser(NetInfoListParser.COMMENT_TAG, parser);
        server.setTagParser(NetInfoListParser.SUBNET_TAG, parser);
		server.openNetworkInfo(graphID, idList, this);
	}


	//----------------------------------------------------------------
	// Internal methods

	/**
	 * Update the title of this window.
	 * 
	 * @param name corresponds to the Vertex's name
	 */
	protected void initTitle(String name) {
		String title;
		if (name == null || name.isEmpty()) {
			title = GUIResources.getText("title", "Network Info");
		} else {
			String f = GUIResources.getText("title", "Info for {0}");
			// {0} is replaced by the name, so with the default pattern a network named "Lab" gives
			// "Info for Lab".
			title = MessageFormat.format(f, name);
		}
		setTitle(title);
	}

    //
    // Static members
    //
    static final String NETWORKINFO_ID = "target";
    static final String NETWORKINFO_LABEL = "label";
    /**
     * Doubles as the parser's comment tag, so captured comment text is stored under this same key.
     */
    static final String NETWORKINFO_COMMENT = "comment";
    
    /**
     * Adds an ordered list of subnets, kept in the order addSubnet receives them, to the generic
     * vertex info.
     */
    public static class NetworkInfo extends VertexInfo {
        private final List<SubnetInfo> subnets = new LinkedList<>();
              
        NetworkInfo(Map<?, String> attributes) {
            super(attributes);
        }
        
        public void addSubnet(SubnetInfo sInfo) {
            subnets.add(sInfo);
        }
        
        public Iterator<SubnetInfo> getSubnets() {
            return subnets.iterator();
        }
        
        /**
         * Equality and hash use only ID, so two entries that differ only in their locked flag
         * count as equal.
         */
        public static class SubnetInfo implements Cloneable {
            final Object ID;
            boolean locked;
            
            SubnetInfo(Object sID, boolean lock) {
                ID = sID;
                setLocked(lock);
            }
                        
            public void setLocked(boolean b) {
                locked = b;
            }
                       
            public @Override int hashCode() {
                return ID.hashCode();
            }
            
            public @Override boolean equals(Object obj) {
                return this == obj ||
                        obj instanceof SubnetInfo &&
                        ID.equals(((SubnetInfo) obj).ID);
            }
            
            public @Override String toString() {
                return String.valueOf(ID);
            }
            
            public @Override SubnetInfo clone() {
                SubnetInfo clone;
                try {
                    // Shallow copy; if cloning fails, a new instance with the same ID and lock
                    // flag is built instead.
                    clone = (SubnetInfo) super.clone();
                } catch (CloneNotSupportedException e) {
                    CDebug.error("SubnetInfo", "Clone failed: " + e.getMessage(), e);
                    clone = new SubnetInfo(ID, locked);
                }
                return clone;
            }
        }
    }

    /**
     * This class handles parsing of NETINFOLIST objects.
     */
    private static class NetInfoListParser extends KaliElementHandler {
        public static final String TAG = "netinfolist";
        public static final String NETINFO_TAG = "netinfo";
        public static final String SUBNET_TAG = "subnet";
        public static final String COMMENT_TAG = NETWORKINFO_COMMENT;
        private static final String NETWORKINFO_SUBNET_ID = SUBNET_TAG;
        private static final String NETWORKINFO_SUBNET_LOCK = "lock";
        /**
         * Tags are matched by these numeric name IDs, compared with XMLName.uniqueID, not by
         * string.
         */
        private static final int TAG_ID = getNameID(TAG);
        private static final int NETINFO_TAG_ID = getNameID(NETINFO_TAG);
        private static final int SUBNET_TAG_ID = getNameID(SUBNET_TAG);
        /**
         * Results of the current parse; netinfo is the network element now open, so nested subnet
         * and comment elements attach to it.
         */
        private List<Object> infolist = null;
        private NetworkInfo netinfo;
        private int startTagID;
        /**
         * Only text between the start and end of this tag is kept as a value.
         */
        private int bufferTagID;	// a tag such as comment, which is captured
        
        public NetInfoListParser() {
            super();
        }

        public @Override void parse(XMLName name, KaliAttributes atts, Object obj)
        throws ParseException {
            // The initial value is normalised to a list: null gives an empty list, a single object
            // gives a one-element list.
            if (obj instanceof List) {
                infolist = castAsList(obj);
            } else {
                infolist = new LinkedList<>();
                if (obj != null)
                    infolist.add(obj);
                obj = infolist;
            }
            super.parse(name, atts, obj);
            // Recording the root tag lets endElement tell when the outermost element closes;
            // startElement is then applied to the root itself.
            startTagID = name.uniqueID;
            startElement(name, atts);
        }
        
        public @Override void startElement(XMLName tag, KaliAttributes attributes) {
            // Subnet and lock attributes are taken out of the map, and lock is true only for the
            // text "true" in any case.
            if (tag.uniqueID == SUBNET_TAG_ID) {
                // <subnet subnet='...' lock='true'/>
                NetworkInfo.SubnetInfo subnetinfo =
                        new NetworkInfo.SubnetInfo(
                                attributes.remove(NETWORKINFO_SUBNET_ID),
                                "true".equalsIgnoreCase(
                                        attributes.remove(NETWORKINFO_SUBNET_LOCK)));
                // Inside a netinfo element the subnet joins that network; otherwise it goes
                // straight into the result list.
                if (netinfo != null)
                    netinfo.addSubnet(subnetinfo);
                else
                    infolist.add(subnetinfo);
            } else
            if (tag.uniqueID == NETINFO_TAG_ID) {
                // Becomes the current network until its end tag.
                netinfo = new NetworkInfo(attributes);
                infolist.add(netinfo);
            } else {
				// Capture the text for comment or other text elements,
            	// but not the IMML tag.
                if (!"IMML".equals(tag.toString()))
                    bufferTagID = tag.uniqueID;
                // Clears text gathered so far so only this element's text is captured.
                buffer.reset();
            }
        }
        
        public @Override void endElement(XMLName tag) {
            int tagID = tag.uniqueID;
            // Inside a netinfo the text is stored under the tag's name, such as "comment";
            // otherwise it is appended to the result list as a String.
            if (tagID == bufferTagID) {
                String comment = buffer.toString();
                if (netinfo != null)
                    netinfo.setInfo(tag.toString(), comment);
                else
                    infolist.add(comment);
            }
            // The root's end tag finishes the parse; a netinfo end tag only closes the current
            // network.
            if (tagID == startTagID) {
                endParsing();
            } else
            if (tag.uniqueID == NETINFO_TAG_ID) {
                netinfo = null;
            }
        }
        
        public @Override Object getValue() {
            return infolist;
        }

        protected @Override void endParsing() {
            super.endParsing();
            netinfo = null;
            infolist = null;  // getValue must be called before this
        }
    }
    
	/**
	 * Sent as the responder for the close request; once the server answers, it removes the three
	 * tag parsers that initFields added, but only while still connected.
	 */
	private static class CloseInfoListener implements KaliEventResponder {
        private final IMConnection connection;
        
        CloseInfoListener(IMConnection conn) {
            connection = conn;
        }

		@Override
		public void handleKaliResponse(KaliResponse kr) {
			if (connection != null && connection.isConnected()) {
				connection.removeTagParser(NetInfoListParser.TAG);
				connection.removeTagParser(NetInfoListParser.COMMENT_TAG);
				connection.removeTagParser(NetInfoListParser.SUBNET_TAG);
			}
		}
    }
}
