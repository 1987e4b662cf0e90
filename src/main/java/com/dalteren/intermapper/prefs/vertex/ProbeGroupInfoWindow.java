/*
 * A device info window that differs from DeviceInfoWindow only by loading its list of panes from a
 * probe-group resource path.
 */
package com.dalteren.intermapper.prefs.vertex;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.graph.graph2d.Device;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;

import java.awt.Point;

public class ProbeGroupInfoWindow extends DeviceInfoWindow {

	public ProbeGroupInfoWindow(CIMDocPanel m, Device d, Point pt) {
		super(m, d, pt);
	}

	public ProbeGroupInfoWindow(CIMDocPanel m, DeviceListEntry d, Point pt) {
		super(m, d, pt);
	}
	
	protected String getPaneListResourcePath()	{	return "com/dalteren/resource/deviceinfo_probegrp";	}
	
}
