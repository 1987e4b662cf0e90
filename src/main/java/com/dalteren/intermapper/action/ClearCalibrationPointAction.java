/*
 * Clears a map's latitude/longitude benchmarks. It sends the server a null "terraprojection"
 * attribute for the map, then drops the local benchmarks when the server answers OK. The action
 * follows the map's "context-point" property to enable itself only while at least one benchmark
 * exists.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.graph.graph2d.drawable.Benchmark;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;

import javax.swing.SwingUtilities;

public class ClearCalibrationPointAction extends EditAction 
	implements KaliEventListener
{
	public ClearCalibrationPointAction(CIMDocPanel panel)
	{
		super("clear-lat-long",panel);
	}
	
	/**
	 * Moves the "context-point" listener from the old map to the new one, and does nothing when
	 * the same map is set again.
	 */
	public void setMap(Map graph) 
	{
		if (map != graph)
		{
			if (map != null) 
			{
				map.removePropertyChangeListener("context-point",propertyChangeDelegate);
			}
			if (graph != null) 
			{
				graph.addPropertyChangeListener("context-point",propertyChangeDelegate);
			}
			super.setMap(graph);
		}
	}
	
	/**
	 * Needs both a current map and a connected server. Otherwise it only gives error feedback on
	 * the map or on the event source.
	 */
	public void actionPerformed(ActionEvent evt) 
	{
		Map currentMap = getMap();
		if (currentMap != null)
		{
			IMConnection connection = docPanel.getServer();
			if (connection != null && connection.isConnected())
			{
				doAction(currentMap,connection,this);
			} else {
				CDebug.provideErrorFeedback(currentMap);
			}
		} else {
			CDebug.provideErrorFeedback((Component) evt.getSource());
		}
	}
	
	public void propertyChange(PropertyChangeEvent evt)
	{
		String type = evt.getPropertyName();
		if ("context-point".equals(type))
		{
			// Enabled if any array entry is non-null. For example, {null, b} enables the action,
			// while a null or empty array disables it.
			Benchmark[] benchmarks = map.getBenchmarks();
			boolean isEnabled = false;
			if (benchmarks != null && benchmarks.length > 0)
			{
				for (Benchmark benchmark : benchmarks)
					isEnabled = isEnabled || null != benchmark;
			}
			setEnabled(isEnabled);
		} else {
			super.propertyChange(evt);
		}
	}
	
	public void handleKaliResponse(KaliResponse evt)
	{
		int responseCode = evt.getResponseCode();
		if (responseCode == KaliResponse.OK)
		{
			// Local benchmarks are cleared only after the server accepts the change.
			map.setBenchmarks((String)null);
		} else {
			switch (responseCode)
			{
				// BAD_PARAMETER and UNIMPLEMENTED are ignored silently. Any other failure shows a
				// dialog, posted for later display.
				case KaliResponse.BAD_PARAMETER: 
				case KaliResponse.UNIMPLEMENTED:
					break;
				default:
					OptionDialogFactory.showMessageDialogLater(
						SwingUtilities.windowForComponent(map),
						GUIResources.getText("errors","Unable to clear benchmarks."),
						(String)evt.getValue(),
						GUIResources.getText("errors","Lat./Long. Benchmark Error"),
						0);
					break;
			}
		}
	}
	
	public void handleKaliUpdate(KaliUpdate update)
	{}
	
	/**
	 * Static so other code can clear benchmarks without this action. The listener receives the
	 * server's response.
	 */
	public static void doAction(Map m, IMConnection connection, 
		KaliEventListener listener) 
	{
		connection.setAttribute(m,null,"terraprojection",null,listener);
	}
}
