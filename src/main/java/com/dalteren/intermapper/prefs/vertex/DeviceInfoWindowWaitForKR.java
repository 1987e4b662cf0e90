/*
 * Waits, hidden, for the server's first device info before deciding which kind of info window to
 * open. When the response list arrives, it picks the matching entry. It then builds a
 * ProbeGroupInfoWindow for a "Probe Group" probe, or a plain DeviceInfoWindow otherwise, from the
 * same device or list entry and point, and disposes itself.
 */
package com.dalteren.intermapper.prefs.vertex;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.graph.graph2d.Device;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.kali.KaliResponse;

import java.awt.Point;
import java.util.Iterator;
import java.util.List;

/**
 * Subclass of {@link DeviceInfoWindow} that waits for the Kali response
 * initially. If the probe is of type "Probe Group" then a
 * {@link ProbeGroupInfoWindow} is opened instead.
 *
 * @see #handleKaliResponseInEDT(KaliResponse)
 */
@SuppressWarnings("serial")
public class DeviceInfoWindowWaitForKR extends DeviceInfoWindow {

	/***************************************************************************
	 **** fields ****
	 ***************************************************************************/

	protected final Device device;
	/**
	 * Exactly one of device and entry is set by each constructor. The response handler uses this
	 * to choose the new window's constructor.
	 */
	protected final DeviceListEntry entry;
	protected final Point point;

	/***************************************************************************
	 **** constructors ****
	 ***************************************************************************/

	public DeviceInfoWindowWaitForKR(CIMDocPanel mapPanel, Device device, Point point) {

		super(mapPanel, device, point);

		this.device = device;
		this.entry = null;
		this.point = point;

	}

	public DeviceInfoWindowWaitForKR(CIMDocPanel mapPanel, DeviceListEntry entry, Point point) {

		super(mapPanel, entry, point);

		this.device = null;
		this.entry = entry;
		this.point = point;

	}

	/***************************************************************************
	 **** overridden methods ****
	 ***************************************************************************/

	/**
	 * Overridden so that this window is never shown.
	 */
	@Override
	public void setVisible(boolean visible) {

		// Forces false on every call, so any request to show this window hides it instead.
		super.setVisible(false);

	}

	/**
	 * Called from the EDT.
	 *
	 * @see #handleKaliResponse(KaliResponse)
	 */
	@Override
	protected void handleKaliResponseInEDT(KaliResponse response) {

		// Unlike the superclass handler, this one has no isShowing() check, which this never-shown
		// window would not pass.
		Object vID = getVertexID();
		Object dID = getDeviceID();
		Object responseValue = response.getValue();

		if (responseValue instanceof List) {

			@SuppressWarnings("unchecked")
			List<VertexInfo> infos = (List<VertexInfo>) responseValue;
			Iterator<VertexInfo> itr = infos.iterator();

			VertexInfo devinfo = null;

			// Stops at the first entry whose device ID and target match whichever of dID and vID
			// are set. If none matches, devinfo ends as the last entry. An empty list leaves it
			// null.
			while (itr.hasNext() && ((devinfo == null) || ((dID != null) && !dID.equals(devinfo.getInfo(DeviceInfoWindow.DEVICEINFO_DEVICE_ID))) || ((vID != null) && !vID.equals(devinfo.getInfo(DeviceInfoWindow.DEVICEINFO_TARGET))))) {

				devinfo = itr.next();
			}

			if (devinfo != null) {

				String probe = devinfo.getInfo(DeviceInfoWindow.DEVICEINFO_PROBE);

				VertexInfoWindow win;

				if ("Probe Group".equals(probe)) {

					if (device != null) {
						win = new ProbeGroupInfoWindow(mapPanel, device, point);
					} else {
						win = new ProbeGroupInfoWindow(mapPanel, entry, point);
					}

				} else {

					if (device != null) {
						win = new DeviceInfoWindow(mapPanel, device, point);
					} else {
						win = new DeviceInfoWindow(mapPanel, entry, point);
					}
				}

				if (win.isVisible()) {

					win.toFront(); // bring an already visible window to the front
				}
			}

			// Runs for any list response, even an empty one. Through DeviceInfoWindow.dispose,
			// this also closes the device info on the server when mapID is set.
			dispose();

		}
	}
}
