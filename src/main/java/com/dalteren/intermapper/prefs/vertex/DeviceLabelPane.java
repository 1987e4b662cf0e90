package com.dalteren.intermapper.prefs.vertex;

import com.dalteren.intermapper.EditLabelPane;
import com.dalteren.intermapper.net.IMConnection;

/**
 * Label pane for devices and subnets.
 */
public class DeviceLabelPane extends VertexLabelPane {

   /***************************************************************************
	****                           constructors                            ****
	***************************************************************************/

   /**
	* Creates a label pane for the given vertex.
	*/

   public DeviceLabelPane(IMConnection server, Object mapID, Object vertexID) {

	  super(server, mapID, vertexID);

   }

   /***************************************************************************
	****                            overrides                              ****
	***************************************************************************/

   /**
	* Returns the device label type.
	*/

   @Override
   protected EditLabelPane.LabelType getLabelType() {

	  // Devices and subnets both use the device label type.
	  return EditLabelPane.LabelType.DEVICE;

   }
}
