package com.dalteren.intermapper.prefs.vertex;

import com.dalteren.intermapper.net.IMConnection;

/**
 * A NetworkStatusPane is the status pane for a Network object.
 */
public class NetworkStatusPane extends VertexStatusPane {
    
    /**
     * Adds no behavior; all status handling comes from VertexStatusPane.
     */
    public NetworkStatusPane(IMConnection server, Object mID, Object vertexID) {
        super(server, mID, vertexID);
    }
    
 }
