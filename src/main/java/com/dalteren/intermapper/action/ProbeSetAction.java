package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.EditProbeDialog;
import com.dalteren.intermapper.ProbePane;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.WindowClosingKaliListener;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * <p>Sets the probe settings for the currently selected devices in the doc panel.
 */

public class ProbeSetAction extends SelectedDeviceEditAction {

	public static final String ACTION_COMMAND = "set-device-probe";

	private static final String DEF_AWS_PROBENAME = "AWS-EC2";
	private static final String INSTANCEID_PARAM = "Instance ID";


	public ProbeSetAction(CIMDocPanel panel) {
		super("set-device-probe", panel);
	}

	public void doAction(final Component c, final CIMDocPanel panel, final Iterable<?> IDs) {
		// A single entry keyed by the panel map's ID.
		Map<Object, Iterable<?>> devicesByMap = new HashMap<Object, Iterable<?>>(1);
		devicesByMap.put(panel.getMap().getID(), IDs);
		setProbe(c, panel.getServer(), devicesByMap);
	}

	/**
	 * @param devices - maps of devices, key is mapID, value is Iterable of deviceIDs within that map
	 */
	public static void setProbe(final Component comp,
									final IMConnection server,
									Map<Object, Iterable<?>> devices)
	{
        // Set the global parameter for Amazon's EC2, to get it to list the instances on
        // the AWS account already set up...
        ProbePane.putGlobalParameter(DEF_AWS_PROBENAME, INSTANCEID_PARAM + "[]",
                                        "#dynamiclist#");

		// Without a dialog, only error feedback is given and nothing is sent.
		EditProbeDialog dialog = EditProbeDialog.getInstance(comp, server);
		if (dialog != null) {
			dialog.init(server, devices);
			// The dialog is shown later on the event thread by ProbeSetter.
			SwingUtilities.invokeLater(new ProbeSetter(comp, server, devices, dialog));
		} else {
			CDebug.provideErrorFeedback(comp);
		}
	}

	private static class ProbeSetter implements Runnable {

		private final Component									comp;
		private final IMConnection								connection;
		private final Map<Object, Iterable<?>>					devicesByMap;
		private final EditProbeDialog dialog;


		ProbeSetter(final Component c,
				final IMConnection conn,
				Map<Object, Iterable<?>> devices,
				final EditProbeDialog probeDialog)
		{
			this.comp = c;
			this.connection = conn;
			this.devicesByMap = devices;
			this.dialog = probeDialog;
		}
		
		/**
		 * If the dialog is not ready, waitUntilReadyToShow re-runs this runnable later. Off the
		 * event thread, the runnable is reposted. Otherwise the dialog is shown and its result is
		 * sent.
		 */
		public void run() {
            if (!dialog.isReadyToShow()) {
                // wait here, then re-call this method...
                dialog.waitUntilReadyToShow(this);

            } else if (!SwingUtilities.isEventDispatchThread()) {
           		SwingUtilities.invokeLater(this);
            } else {
				Window win = WindowManager.getActiveWindow(comp);
				String XML = dialog.show(win);
				if (win != null)
					win.toFront();
				if (XML != null) {
					// Fall back to the default ping probe if the AWS EC2 Instance ID is missing
					if (!checkProbeXML(XML)) {
						// Ping probe settings are used when the chosen AWS EC2 probe has an empty
						// Instance ID.
						XML = defaultPingProbeXML;
					}
					if (connection != null && devicesByMap != null && devicesByMap.size() > 0) {
						Iterator<Map.Entry<Object, Iterable<?>>> itr = devicesByMap.entrySet().iterator();
						StringBuilder xmlData = new StringBuilder(60 + XML.length());
						// Use the same listener object for the whole queue of requests
						WindowClosingKaliListener listener = new WindowClosingKaliListener(	dialog,
																							GUIResources.getText("errors", "Probe Unchanged"),
																							GUIResources.getText("errors", "Unable to set probe."));
						// The count starts at 1 as a guard so the listener cannot finish while
						// requests are still being queued. Each request adds one, and the guard is
						// removed after the loop. For two maps: 1+2=3, then 2; if both replies
						// have already arrived, the count reaches 0 and the listener runs here.
						listener.setExpectedResponses(1);
						while (itr.hasNext()) {
							Map.Entry<Object, Iterable<?>> entry = itr.next();
							if (entry != null) {
								Iterable<?> IDs = entry.getValue();
								// Maps with no device IDs are skipped.
								if (IDs != null && IDs.iterator().hasNext()) {
									Object mapID = entry.getKey();
									String verticesXML = createVerticesXML(IDs);

									// The buffer is reused per map: vertex XML followed by the
									// probe XML.
									xmlData.setLength(0);
									xmlData.append(verticesXML);
									xmlData.append(XML);
									synchronized (listener.getLock()) {
										listener.setExpectedResponses(listener.getExpectedResponses()+1);
									}
									connection.setAttribute(mapID, new String(xmlData), "probedata", null, listener);
								}
							}
						}
						synchronized (listener.getLock()) {
							listener.setExpectedResponses(listener.getExpectedResponses()-1);
							if (listener.getExpectedResponses() <= 0) {
								EventQueue.invokeLater(listener);
							}
						}
					}
				}
				// Disposed in every case. A null XML means nothing is sent.
				dialog.dispose();
			}
		}
	}
    
    
    private static String defaultPingProbeXML = "<probedata id=\"com.dalteren.ping\"><parameters><param name=\"Data Pattern (Hexadecimal)\">24</param><param name=\"Number of Data Bytes\">20</param></parameters></probedata>";
    private static String emptyInstDParam = "<param name=\"" + INSTANCEID_PARAM + "\"></param>";
    
    /** Returns false if the XML is for an AWS EC2 probe with an empty Instance ID parameter. */
    private static boolean checkProbeXML(final String currentXML) {
    	
    	// Only XML naming the AWS EC2 probe is checked, and the empty Instance ID parameter must
    	// appear after that id.
    	int index = currentXML.indexOf("id=\"com.elratia.awsec2\"");
    	if (index >= 0) {
    		if (currentXML.indexOf(emptyInstDParam, index) >= 0) {
    			return false;
    		} 
    	}
    	
    	
    	return true;
    }    
    
    
}
