/*
 * Per-edge action that opens the interface-level DISCARDS threshold dialog for a link. It finds a
 * device vertex among the edge's ends for the device ID and name. On a background thread it asks
 * the server for the interface name. The dialog is then opened on the event dispatch thread,
 * labelled with that name or, if the lookup throws, with the link ID.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.intermapper.AbstractInterfaceThresholdPane;
import com.dalteren.intermapper.Interface;
import com.dalteren.intermapper.InterfaceThresholdDialog;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.graph.graph2d.Edge2D;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.Interfaces;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

public final class Edge2DDiscardsAndOutagesAction extends Edge2DAction
{

	public Edge2DDiscardsAndOutagesAction(Graph2D graph, Edge2D edge)
	{
		super(graph, edge, "interface-discards-outages-action");
	}

	@Override
	public void setEnabled(boolean b)
	{
		Edge2D e = getEdge();
		// A null edge, a user-defined edge or a server older than 6.0 keeps the action disabled.
		super.setEnabled(b && (e != null) && !e.isUserDefined() && isServerMinVersion("6.0"));
	}

	@Override
	public void actionPerformed(ActionEvent evt)
	{
		Map map = getMap();
		Edge2D edge = getEdge();
		openInterfaceDiscardsAndOutagesWindow(edge, map);
		// dispose clears the action's map and edge, but the static method has already captured
		// them for the background thread.
		dispose();
	}

	private static void openInterfaceDiscardsAndOutagesWindow(Edge2D edge, Map map)
	{
		if (map != null && map.isEnabled() && !edge.isUserDefined())
		{
			String deviceId = null;
			String deviceName = null;

			// The end vertex is examined only when the start vertex is a device; with devices at
			// both ends, the end's ID and name are the ones kept.
			Vertex2D vertex = edge.getStart2D();
			if (vertex != null && vertex.getType() == Vertex2D.DEVICE)
			{
				deviceId = vertex.getID().toString();
				deviceName = vertex.getName().trim();
			}
			if (deviceId != null)
			{
				vertex = edge.getEnd2D();
				if (vertex != null && vertex.getType() == Vertex2D.DEVICE)
				{
					deviceId = vertex.getID().toString();
					deviceName = vertex.getName().trim();
				}
			}
			// vertex is whichever end was examined last; when it is null, no thread starts and no
			// dialog opens.
			if (vertex != null)
			{

				final IMConnection connection = map.getServer();
				final String device = deviceId, deviceName2 = deviceName, link = edge.getID().toString();
				final StringBuilder b = new StringBuilder();
				// Fallback label built from the device name and link ID, for example "'core1:
				// 42'". The consumer overwrites it when the interface name arrives.
				b.append("'" + deviceName + ": " + link + "'");
				Consumer<Interface> consumer = new Consumer<Interface>()
				{
					@Override
					public void accept(Interface interphace)
					{
						// The builder is cleared first so the label holds only the interface name
						// and not the fallback text as well.
						b.setLength(0);
						b.append("'" + deviceName2 + ": " + interphace.getName() + "'");
						// The dialog is created on the event dispatch thread because the consumer
						// may be called from the lookup thread.
						SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								InterfaceThresholdDialog.openThresholdDialog(map, device, Arrays.asList(new String[] { link }), b.toString(),
										AbstractInterfaceThresholdPane.ContextLevel.INTERFACE, AbstractInterfaceThresholdPane.ThresholdType.DISCARDS);
							}
						});
					}
				};

				Runnable r = new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							// The lookup runs off the event thread; any exception it throws falls
							// through to opening the dialog with the fallback label.
							Interfaces.edgeToName(consumer, connection, map, device, link);
						}
						catch (Exception e)
						{
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									InterfaceThresholdDialog.openThresholdDialog(map, device, Arrays.asList(new String[] { link }),
											b.toString(), AbstractInterfaceThresholdPane.ContextLevel.INTERFACE, AbstractInterfaceThresholdPane.ThresholdType.DISCARDS);
								}
							});
						}
					}
				};

				new Thread(r).start();
			}
		}
	}
}
