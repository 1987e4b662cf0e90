/*
 * Builds the info window for a map vertex or a device-list entry, choosing a probe-group, device,
 * waiting-device or network window, and keeps one factory per server and map pair in a static
 * cache. createInstance takes the server key from the panel's server hash string and the map key
 * from the panel ID, asks the cache for a factory and attaches the panel to it. getInstance looks
 * the factory up again by that pair. windowMatches lets the base class find an open window by the
 * window's own ID, its vertex ID or, for device windows, its device ID.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.intermapper.graph.graph2d.Device;
import com.dalteren.intermapper.graph.graph2d.Network;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.prefs.vertex.DeviceInfoWindow;
import com.dalteren.intermapper.prefs.vertex.DeviceInfoWindowWaitForKR;
import com.dalteren.intermapper.prefs.vertex.NetworkInfoWindow;
import com.dalteren.intermapper.prefs.vertex.ProbeGroupInfoWindow;
import com.dalteren.intermapper.prefs.vertex.VertexInfoWindow;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;

import java.awt.Point;
import java.awt.Window;
import java.util.Iterator;

/**
 * One instance per server and map
 */
public class InfoWindowFactory extends
        PerVertexWindowFactory<VertexInfoWindow> {
    
    /**
     * Shared by all factories; it hands out factories for a server ID and map ID pair and builds
     * new ones through InfoWindowManagerCache.instantiate.
     */
    private static final InfoWindowManagerCache  instanceCache = new InfoWindowManagerCache();
    
    /**
     * Package-private, so code outside this package gets factories through createInstance or
     * getInstance.
     */
    InfoWindowFactory() {
    }

    /**
     * An ID matches if it equals the window's own ID or its vertex ID, and DeviceInfoWindows also
     * match on device ID; windows of any other type never match.
     */
    @Override
    protected boolean windowMatches(Window win, Object id) {
        // All the windows we care are VertexInfoWindows
        return win instanceof VertexInfoWindow && 
                (id.equals(((VertexInfoWindow) win).getID())
                || id.equals(((VertexInfoWindow) win).getVertexID())
                || ((win instanceof DeviceInfoWindow)
                    && (id.equals(((DeviceInfoWindow) win).getDeviceID()))));
    }

    /**
     * A list entry wins over a vertex. The probe text picks the window: "Probe Group" gives a
     * probe-group window, any other non-null probe a device window, and a null probe builds a
     * DeviceInfoWindowWaitForKR that is not kept, so null is returned. Network vertices get a
     * network window; other vertex types, or no entry and no vertex, give error feedback and null.
     */
    @Override
    protected VertexInfoWindow createWindow(CIMDocPanel mapPane, DeviceListEntry entry, 
            Vertex2D vertex, Point pt) {
        VertexInfoWindow window;
        if (entry != null) {
            boolean haveProbeInfo = false;
            boolean isProbeGroup = false;
            String probe = entry.getProbe();
            if (probe != null) {
                haveProbeInfo = true;
                if (probe.equals("Probe Group")) {
                    isProbeGroup = true;
                }
            }
            if (isProbeGroup) {
                window = new ProbeGroupInfoWindow(mapPane, entry, pt);
            } else if (haveProbeInfo) {
                window = new DeviceInfoWindow(mapPane, entry, pt);
            } else {
                new DeviceInfoWindowWaitForKR(mapPane, entry, pt);
                window = null;
            }
        } else if (vertex != null) {
            if (vertex.getType() == Vertex2D.DEVICE) {
                boolean haveProbeInfo = false;
                boolean isProbeGroup = false;
                // A device vertex carries no probe here, so it is taken from the panel's selected
                // devices; a matching entry whose probe is null does not end the search, and the
                // first match with a probe does.
                for (Iterator<DeviceListEntry> deviceItr = mapPane.getSelectedDevices(); deviceItr.hasNext();) {
                    DeviceListEntry selectedEntry = deviceItr.next();
                    // Both IMIDs must be non-null and are compared by their toString forms, not by
                    // equals on the objects.
                    if ((vertex.getIMID() != null) && (selectedEntry.getIMID() != null) && 
                            (vertex.getIMID().toString().equals(selectedEntry.getIMID().toString()))) {
                        String probe = selectedEntry.getProbe();
                        if (probe != null) {
                            haveProbeInfo = true;
                            if (probe.equals("Probe Group")) {
                                isProbeGroup = true;
                            }
                            break; //We have probe information so stop looking the device in the selected list
                        }
                    }   
                }
                if (isProbeGroup) {
                    window = new ProbeGroupInfoWindow(mapPane, (Device) vertex, pt);
                    return window;
                }
                if (haveProbeInfo) {
                    window = new DeviceInfoWindow(mapPane, (Device) vertex, pt);
                    return window;
                }
                // No selected entry supplied a probe, so the waiting window is built and null
                // returned, as in the entry branch.
                new DeviceInfoWindowWaitForKR(mapPane, (Device) vertex, pt);
                window = null;
                return window;
            } else if (vertex.getType() == Vertex2D.NETWORK) {
                window = new NetworkInfoWindow(mapPane, (Network) vertex, pt);
            } else {
                // Provide feedback to the user that request can not be
                // satisfied
                window = null;
                // Only device and network vertices can be shown.
                CDebug.provideErrorFeedback(mapPane);
            }
        } else { // entry and vertex are both null
                 // Provide feedback to the user that request can not be
                 // satisfied
            window = null;
            CDebug.provideErrorFeedback(mapPane);
        }
        return window;
    }

	public String getKey() {
	    return "infowindows";
	}

	public static InfoWindowFactory getInstance(final Object serverID, final Object mapID) {
	    return instanceCache.getInstance(serverID, mapID);
	}

	/**
	 * The server's hash string and the panel ID form the key pair handed to the cache.
	 */
	public static InfoWindowFactory createInstance(CIMDocPanel panel)
	{
	    Object serverID = panel.getServer().getHashString();
	    Object mapID = panel.getID();
	    InfoWindowFactory infoWinMgr = instanceCache.createInstance(serverID, mapID);
	    // The panel is attached after the cache builds the factory, because instantiate receives
	    // only the two IDs.
	    infoWinMgr.setDocPanel(panel);
	    
	    return infoWinMgr;
	}
	
    private static class InfoWindowManagerCache extends PerMapInstanceCache<InfoWindowFactory> {
        @Override
        protected InfoWindowFactory instantiate(final Object serverID, final Object mapID) {
            return new InfoWindowFactory();
        }
	}

}
