/*
 * Offers an edge action that sets the retention policy attribute of one interface that is not
 * user-defined; the static setDataRetention does the same for any list of edge IDs. setMap and
 * propertyChange keep listeners on the current map and on whichever server connection it holds.
 * Each change to the map's server or to the reports-server preference re-runs setEnabled. Running
 * the action shows a dialog that loads the current values, then sends the chosen value over the
 * connection, and SetDataRetentionListener shows an error dialog when the server reports a
 * failure.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.action.DeviceDataRetentionSetAction;
import com.dalteren.intermapper.graph.graph2d.Edge2D;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JOptionPane;

/**
 * Sets the data retention policy of an interface (edge).
 */
public class InterfaceDataRetentionSetAction extends Edge2DEditAction
{
	/**
	 * One attribute name serves the dialog field, the old-value lookup and the server update, so
	 * all three stay in step.
	 */
	private static final String ATTRIBUTE = "reports.retention.policy";
	
	public InterfaceDataRetentionSetAction(Graph2D graph, Edge2D edge)
	{
		super(graph, edge, "set-data-retention");
	}

	/**
	 * Moves the "server" listener from the old map to the new one, and the reports-server
	 * preference listener from the old map's connection to the new one's, before handing the map
	 * to the superclass; passing the map already held does nothing, so listeners are not added
	 * twice.
	 */
	@SuppressWarnings("resource")
	public void setMap(Map graph)
	{
		Map map = getMap();
		
		if(map != graph)
		{
			if(map != null)
			{
				map.removePropertyChangeListener("server", propertyChangeDelegate);
				
				IMConnection conn = map.getServer();
				
				if(conn != null)
					conn.removePropertyChangeListener("pref.reportsserver.enabled", propertyChangeDelegate);
			}
			
			if(graph != null)
			{
				graph.addPropertyChangeListener("server", propertyChangeDelegate);
				
				IMConnection conn = graph.getServer();
				
				if(conn != null)
					conn.addPropertyChangeListener("pref.reportsserver.enabled", propertyChangeDelegate);
			}
			
			super.setMap(graph);
		}
	}

    /**
     * Turns a request to enable into a real check: the map must have a connected server that
     * either has a database configured or supports per-dataset retention, and the edge must exist
     * and not be user-defined; a false request or a missing map always disables.
     */
    public void setEnabled(boolean enabled)
	{
		Map map = getMap();
		
		if(enabled && map != null)
		{
			IMConnection server = map.getServer();
			
			enabled = (server != null && server.isConnected()
					   && (server.isDatabaseConfigured()
						   || server.isPerDatasetRetentionPolicySupported()));
			
			if(enabled)
			{
				Edge2D edge = getEdge();
				
				enabled = (edge != null && !edge.isUserDefined());
			}
		}
		else
			enabled = false;
		
		super.setEnabled(enabled);
    }
    
    /**
     * When the map's server changes, the preference listener moves from the old connection to the
     * new one; both this and a reports-server preference change re-run setEnabled, which applies
     * the full conditions.
     */
    public void propertyChange(PropertyChangeEvent evt)
    {
        String type = evt.getPropertyName();
        
		if("server".equalsIgnoreCase(type))
        {
	    	IMConnection conn = (IMConnection)evt.getOldValue();
	    	
	    	if(conn != null)
			{
	            conn.removePropertyChangeListener("pref.reportsserver.enabled", propertyChangeDelegate);
			}
            
	    	conn = (IMConnection)evt.getNewValue();
	    	
	    	if(conn != null)
			{
	            conn.addPropertyChangeListener("pref.reportsserver.enabled", propertyChangeDelegate);
			}
	    	
            setEnabled(getMap() != null);
        }
		else if("pref.reportsserver.enabled".equalsIgnoreCase(type))
		{
			setEnabled(getMap() != null);
		}
		else
			super.propertyChange(evt);
    }
	
	/**
	 * Wraps the single edge ID in a list so the shared batch method can be used; dispose runs on
	 * every path, even when the edge is user-defined or the map is disabled and nothing is sent.
	 */
	public void actionPerformed(ActionEvent evt)
	{
		Edge2D edge = getEdge();
		
		if(!edge.isUserDefined())
		{
			Map map = getMap();
			
			if(map != null && map.isEnabled())
			{
				LinkedList<Object> edges = new LinkedList<Object>();
				
				edges.add(edge.getID());
				
				setDataRetention(map.getWindowAncestor(), map, edges);
			}
		}
		
		dispose();
	}
	
	/**
	 * Asks for a retention policy and sends it to the server for the given edge IDs.
	 */
	public static void setDataRetention(Component component, Map map, Iterable<?> IDs)
	{
		Edge2DDataRetentionDialog dialog =
			new Edge2DDataRetentionDialog(component, map, IDs, new String[]{ATTRIBUTE});
		
		// A cancelled dialog, or a server that is missing or disconnected by the time the user
		// answers, sends nothing.
		if(!dialog.wasCancelled())
		{
			String value = dialog.getAttributeValue(ATTRIBUTE);
			
			IMConnection connection = map.getServer();
			
			if(connection != null && connection.isConnected())
			{
				Iterator<?> itr = IDs.iterator();
				StringBuilder xmlData = new StringBuilder(128);
				
				xmlData.append("<edges>");
				
				// Every ID is followed by a comma, so IDs 7 and 9 give <edges>7,9,</edges>, and an
				// empty list gives <edges></edges>.
				while(itr.hasNext())
					xmlData.append(itr.next()).append(',');
				
				xmlData.append("</edges>");
				
				connection.setAttribute(map, new String(xmlData), ATTRIBUTE, value,
										new SetDataRetentionListener(component));
			}
		}
	}

	private static class Edge2DDataRetentionDialog extends DeviceDataRetentionSetAction.DataRetentionDialog
	{
		protected Edge2DDataRetentionDialog(Component component, Map map, Iterable<?> IDs, String[] attributes)
		{
			// The superclass gets no connection or device map; the old values are requested
			// instead by showDialogNow, called once the superclass constructor has returned.
			super(component, null, null, attributes);
			
			showDialogNow(map, IDs, attributes);
		}
	
		/**
		 * Only lays out the dialog; it is shown later by showDialogNow.
		 */
		protected void showDialog(Component c, IMConnection connection,
								  java.util.Map<Object, Iterable<?>> devicesByMap,
								  String[] attributes)
		{
			pack();
		}
		
		@SuppressWarnings("resource")
		protected void showDialogNow(Map map, Iterable<?> IDs, String[] attributes)
		{
			// Falls back to the map's window when the dialog has no owner, so it can still be
			// positioned over the map.
			Window owner = getOwner();
			
			if(owner == null)
				owner = map.getWindowAncestor();
			
			WindowPositioner.setLocationRelativeTo(owner, this);
				
			IMConnection connection = map.getServer();
			
			if(connection != null && connection.isConnected())
			{
				// One lookup per attribute, each reply going to the listener created for that
				// attribute; with no connected server the dialog opens without old values.
				for(String attribute : attributes)
					getOldValues(connection, map.getID(), IDs, attribute, createResponseListener(attribute));
			}
			
			setVisible(true);
		}
	}
	
	public static class SetDataRetentionListener implements KaliEventListener
	{
		private final Component component;
		
		public SetDataRetentionListener(Component c)
		{
			component = c;
		}
		
		/**
		 * A not-implemented or bad-parameter code gets a fixed message asking for server 4.5 or
		 * later; any other code uses the response value as the message, and a null value shows
		 * nothing.
		 */
		public void handleKaliResponse(KaliResponse evt)
		{
			int error = evt.getResponseCode();
			String errorMsg;
			
			// 599 and 406 mean the server does not support this request
			if(error == KaliResponse.UNIMPLEMENTED || error == KaliResponse.BAD_PARAMETER)
			{
				String line1 =
					GUIResources.getText("errors",
						"This feature is not implemented in this version of the InterMapper server software.");
				String line2 =
					GUIResources.getText("errors", "Please upgrade the server to {0} or later.");
				
				errorMsg = line1 + "\n" + MessageFormat.format(line2, "4.5");
			}
			else
				errorMsg = (String)evt.getValue();
			
			if(errorMsg != null)
			{
				OptionDialogFactory.showMessageDialog(component,
									 GUIResources.getText("errors", "Unable to set interface data retention."),
									 errorMsg,
									 GUIResources.getText("errors", "Set Retention Policy Failed"),
									 JOptionPane.ERROR_MESSAGE);
			}
		}
	
		/**
		 * Updates are ignored.
		 */
		public void handleKaliUpdate(KaliUpdate evt)
		{
		}
	}
}
