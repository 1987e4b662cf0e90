package com.dalteren.intermapper.prefs.vertex;

import com.dalteren.intermapper.EditLabelPane;
import com.dalteren.intermapper.net.IMConnection;

/**
 * The NetworkLabelPane is concerned with manipulating the information
 * about a Network's label. This class implements and responds to changes to
 * the various graphical components of the underlying VertexPreferences
 * class.
 * 
 */
public class NetworkLabelPane extends VertexLabelPane {	

    public NetworkLabelPane(IMConnection server, Object mID, Object vertexID) {
        super(server, mID, vertexID);
    }

	/**
	 * Selects the network variant of the label editor; everything else is inherited from
	 * VertexLabelPane.
	 */
	@Override
	protected EditLabelPane.LabelType getLabelType() {
		return EditLabelPane.LabelType.NETWORK;
	}

}
