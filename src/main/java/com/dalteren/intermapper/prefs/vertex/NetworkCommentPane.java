package com.dalteren.intermapper.prefs.vertex;

import com.dalteren.intermapper.net.IMConnection;

/**
 * A NetworkCommentPane is a {@link VertexCommentPane} that
 * displays and allows editing of the comment for a network icon.
 * 
 */
public class NetworkCommentPane extends VertexCommentPane {

    public NetworkCommentPane(IMConnection server, Object mapID, Object vertexID) {
        super(server, mapID, vertexID);
    }

    @Override
    public void refresh(VertexInfo networkInfo) {
        // A null info leaves the pane unchanged; otherwise the target ID is taken from the info
        // before its comment is applied.
        if (networkInfo != null) {
            setTargetID(networkInfo.getInfo(NetworkInfoWindow.NETWORKINFO_ID));
            Object networkID = networkInfo.getInfo(NetworkInfoWindow.NETWORKINFO_ID);
            if (networkID == null ? (getTargetID() == null) : networkID.equals(getTargetID())) {
                setComment(networkInfo.getInfo(NetworkInfoWindow.NETWORKINFO_COMMENT));
            }
        }
    }


}
