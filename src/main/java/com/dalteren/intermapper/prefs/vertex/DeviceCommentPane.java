/*
 * Keeps a vertex comment pane in step with incoming device info. Each refresh stores the info's
 * target as the pane's target ID, then shows the info's comment if the device ID or target matches
 * that ID.
 */
package com.dalteren.intermapper.prefs.vertex;

import com.dalteren.intermapper.net.IMConnection;

/**
 * Comment pane for devices and subnets.
 */
public class DeviceCommentPane extends VertexCommentPane {

   /***************************************************************************
	****                           constructors                            ****
	***************************************************************************/

   public DeviceCommentPane(IMConnection server, Object mapID, Object vertexID) {

	  super(server, mapID, vertexID);

   }

   /***************************************************************************
	****                            overrides                              ****
	***************************************************************************/

   /**
	* Refreshes comment from device info.
	*/

   @Override
   public void refresh(VertexInfo deviceInfo) {

	  // A null info leaves both the target ID and the comment unchanged.
	  if (deviceInfo != null) {

		 setTargetID(deviceInfo.getInfo("target"));

		 Object deviceID = deviceInfo.getInfo("deviceid");
		 Object vertexID = deviceInfo.getInfo("target");

		 // The mixed && and || group as (device ID matches) || (target matches). A null ID fails
		 // its own test instead of throwing.
		 if ((deviceID != null) && deviceID.equals(getTargetID()) ||
				 ((vertexID != null) && vertexID.equals(getTargetID()))) {
			setComment(deviceInfo.getInfo("comment"));
		 }
	  }
   }
}
